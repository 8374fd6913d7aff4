import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * 赛车、对手、路边物体、障碍物与特效共用的精灵：动画的当前动作与帧，以及比赛数据。
 */
public final class RacerSprite {

    /** May be null until something draws the sprite. */
    public Animation anim;
    /** Set once the current action's last frame has been shown; setAction clears it. */
    public boolean animDone;
    public boolean active;
    public boolean hidden;
    public boolean flipped;
    public boolean atLeftEdge;
    public boolean atRightEdge;

    /** Screen position of the anchor. */
    public int posX;
    public int posY;
    /** Distance along the track. */
    public int progress;
    /** Height above the road, or for roadside objects the distance still to come. */
    public int lift;
    /** Rival lane, roadside object kind, popup effect. */
    public int type;
    /** Obstacle kind 1 to 4. */
    public int kind;
    public short spriteId;
    public int state;
    /** Thirds of the race a rival has passed; 4 is past the line. */
    public int stage;
    /** Frame within the current action. */
    public int step;

    public int maxSpeed;
    public int cruiseSpeed;
    public int[] speedSteps = new int[5];
    public int power;
    public int grip;
    public int handling;
    public int gear;
    public int width;
    public int baseLine;
    public int uses;
    public int hitCount;
    public int lifeTicks;
    /** Obstacle lane. */
    public int offset;

    public int speedStage;
    public int roadPos;
    public int roadPosFine;
    public int position;

    private int action;

    public RacerSprite(Animation anim) {
        this.anim = anim;
    }

    /** Starts action n at its first frame. */
    public void setAction(int n) {
        action = n;
        step = 0;
        animDone = false;
    }

    public int getAction() {
        return action;
    }

    /**
     * Moves to the next frame; after the last one animDone is set and the action starts again, or
     * with once set it stays on its last frame.
     */
    public void advance(boolean once) {
        if (++step >= anim.frames[action].length) {
            animDone = true;
            step = once ? step - 1 : 0;
        }
    }

    /** Draws the current frame with its anchor at x, y, each piece from its image, then advances. */
    public void draw(Graphics g, Image[] images, int x, int y, boolean once) {
        drawFrame(g, images, null, x, y);
        advance(once);
    }

    /** Draws the current frame with every piece from one image, then advances. */
    public void draw(Graphics g, Image image, int x, int y, boolean once) {
        drawFrame(g, null, image, x, y);
        advance(once);
    }

    private void drawFrame(Graphics g, Image[] images, Image image, int x, int y) {
        short[] p = anim.frames[action][step];
        for (int i = 0; i < p.length; i += 7) {
            g.drawRegion(images != null ? images[p[i]] : image, p[i + 1], p[i + 2], p[i + 3], p[i + 4],
                         Sprite.TRANS_NONE, x + p[i + 5], y + p[i + 6], Graphics.TOP | Graphics.LEFT);
        }
    }
}
