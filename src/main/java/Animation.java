import java.io.DataInputStream;
import java.io.IOException;

/**
 * 精灵动画，读自 .anim 资源。
 *
 * <p>The file is read with DataInputStream, every number a big-endian short: the action count;
 * for each action its frame count; for each frame its piece count; for each piece seven numbers:
 * the index of the image in the draw call's image array, the source rectangle's x, y, width and
 * height, and the x and y offset of the piece's top-left corner from the sprite's anchor.
 */
public final class Animation {

    /** frames[action][frame] holds that frame's pieces, seven numbers each, in file order. */
    public short[][][] frames;

    /** Returns null when the resource cannot be read. */
    public static Animation load(String path) {
        Animation anim = new Animation();
        try {
            DataInputStream in = new DataInputStream(Animation.class.getResourceAsStream(path));
            anim.frames = new short[in.readShort()][][];
            for (int a = 0; a < anim.frames.length; a++) {
                anim.frames[a] = new short[in.readShort()][];
                for (int f = 0; f < anim.frames[a].length; f++) {
                    short[] pieces = new short[in.readShort() * 7];
                    for (int i = 0; i < pieces.length; i++) {
                        pieces[i] = in.readShort();
                    }
                    anim.frames[a][f] = pieces;
                }
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println(path + e.toString());
            return null;
        }
        return anim;
    }
}
