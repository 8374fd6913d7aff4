/*
 * Checks the layers under the jobs with the emulator running: recolouring a PNG's palette inside
 * its byte array, the bounds of every animation piece against its images, and how RacerSprite
 * steps through frames and sets animDone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.CRC32;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The parts under the jobs: the palette swap, the .anim files and the sprite's frame steps. */
public class PartsTest {

    @BeforeClass
    public static void start() {
        Phone.start("memory");
    }

    private static byte[] resource(String path) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = PartsTest.class.getResourceAsStream(path);
        for (int b; (b = in.read()) != -1; ) {
            out.write(b);
        }
        return out.toByteArray();
    }

    /**
     * Big-endian 32-bit read, the byte order PNG uses for its lengths and CRCs.
     */
    private static int readInt(byte[] b, int at) {
        return (b[at] & 0xFF) << 24 | (b[at + 1] & 0xFF) << 16 | (b[at + 2] & 0xFF) << 8 | b[at + 3] & 0xFF;
    }

    @Test
    public void paletteSwapChangesOnlyMatchingEntriesAndFixesTheCrc() throws Exception {
        // The checks below read png itself after the call, so they expect the recolour to be
        // written into the array that was passed in.
        byte[] png = resource("/zcg.png");
        int[] from = {GameData.PALETTE_SRC_1[1]};
        int[] to = {0x123456};
        Image image = new ImageLoader().createRecolored(png, from, to);
        // Skips the 8-byte PNG signature, then hops from chunk to chunk (4 length bytes, 4 type
        // bytes, the data and a 4-byte CRC, so 12 plus the length) until the type field equals the
        // constant.
        int at = 8;
        while (readInt(png, at + 4) != 0x504C5445) {
            at += 12 + readInt(png, at);
        }
        int len = readInt(png, at);
        // Reading an int one byte early and keeping the low 24 bits gives one three-byte entry:
        // at+7 yields entry 0 at at+8, which is unchanged, and at+10 yields entry 1 at at+11,
        // which is now 0x123456.
        assertEquals(GameData.PALETTE_SRC_1[0], readInt(png, at + 7) & 0xFFFFFF);
        assertEquals(0x123456, readInt(png, at + 10) & 0xFFFFFF);
        // The CRC covers the type and the data, len + 4 bytes from at+4, and must equal the value
        // stored right after the data.
        CRC32 crc = new CRC32();
        crc.update(png, at + 4, len + 4);
        assertEquals((int) crc.getValue(), readInt(png, at + 8 + len));
        int[] pixel = new int[1];
        // The top-left pixel still shows PALETTE_SRC_1[0], fully opaque.
        image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        assertEquals(0xFF000000 | GameData.PALETTE_SRC_1[0], pixel[0]);
    }

    /** Every piece of every animation lies inside the image it is cut from. */
    @Test
    public void everyAnimationPieceFitsItsImage() {
        // The last argument is the number of actions the file must hold.
        check("/car3.anim", CarResources.CAR_IMAGES_2, 23);
        check("/car4.anim", CarResources.CAR_IMAGES_3, 23);
        check("/car5.anim", CarResources.CAR_IMAGES_4, 23);
        check("/guai01.anim", GameData.RIVAL1_IMAGE_PATHS, 14);
        check("/guai02.anim", GameData.RIVAL2_IMAGE_PATHS, 14);
        check("/guai03.anim", GameData.RIVAL2_IMAGE_PATHS, 14);
        check("/texiao.anim", GameData.POPUP_IMAGE_PATHS, 18);
        check("/daoju.anim", GameData.OBSTACLE_IMAGE_PATHS, 22);
        for (int id = 0; id < GameData.EFFECT_ANIM_PATHS.length; id++) {
            if (GameData.EFFECT_ANIM_PATHS[id] != null) {
                // Effect ids with no animation are skipped; each effect draws from a single image,
                // so its pieces can only use index 0.
                check(GameData.EFFECT_ANIM_PATHS[id], new String[] {GameData.EFFECT_IMAGE_PATHS[id]}, 13);
            }
        }
    }

    private static void check(String anim, String[] imagePaths, int actions) {
        short[][][] frames = Animation.load(anim).frames;
        assertEquals(anim, actions, frames.length);
        Image[] images = new Image[imagePaths.length];
        for (int i = 0; i < images.length; i++) {
            images[i] = load(imagePaths[i]);
        }
        for (int a = 0; a < frames.length; a++) {
            assertTrue(anim + " action " + a, frames[a].length > 0);
            for (int f = 0; f < frames[a].length; f++) {
                short[] p = frames[a][f];
                // Each piece is seven shorts, read the way RacerSprite.drawFrame reads them: image
                // index, source x, y, width and height, then the x and y offsets.
                assertEquals(0, p.length % 7);
                for (int i = 0; i < p.length; i += 7) {
                    Image image = images[p[i]];
                    String where = anim + " action " + a + " frame " + f;
                    // Only the source rectangle is checked against the image; the draw offsets may
                    // lie anywhere.
                    assertTrue(where, p[i + 1] + p[i + 3] <= image.getWidth() && p[i + 2] + p[i + 4] <= image.getHeight());
                }
            }
        }
    }

    private static Image load(String path) {
        try {
            return Image.createImage(path);
        } catch (java.io.IOException e) {
            throw new AssertionError(path);
        }
    }

    @Test
    public void spriteLoopsAnActionAndSetsAnimDoneAfterItsLastFrame() {
        // setAction never touches anim, so it works on a sprite whose anim is still null.
        new RacerSprite(null).setAction(17);
        RacerSprite pickup = new RacerSprite(Animation.load("/daoju.anim"));
        pickup.setAction(21);
        int frames = pickup.anim.frames[21].length;
        // In looping mode with n frames, the first n-1 advances reach steps 1 to n-1 and the nth
        // wraps to 0 and sets animDone; for example, 3 frames give 1, 2, then 0.
        for (int i = 1; i < frames; i++) {
            pickup.advance(false);
            assertFalse(pickup.animDone);
            assertEquals(i, pickup.step);
        }
        pickup.advance(false);
        assertTrue(pickup.animDone);
        assertEquals(0, pickup.step);
        pickup.setAction(21);
        assertFalse(pickup.animDone);
        // With once set, the nth advance sets animDone but stays on the last frame, so 3 frames
        // end on step 2.
        for (int i = 0; i < frames; i++) {
            pickup.advance(true);
        }
        assertTrue(pickup.animDone);
        assertEquals(frames - 1, pickup.step);
    }
}
