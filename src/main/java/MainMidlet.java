import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏入口：创建游戏画布并启动主线程；游戏加载时显示自己的加载画面。
 */
public final class MainMidlet extends MIDlet {

    /** The music player whose finish sound ends a race. */
    public static MusicPlayer sound;
    private static MainMidlet instance;

    /** The loading screen, laid over the game canvas while the game loads. */
    public Overlay overlay;
    private Display display;
    private Game game;
    private Timer timer;

    public MainMidlet() {
        instance = this;
    }

    /** Also called on resume, when the game already runs. */
    protected void startApp() {
        if (game == null) {
            display = Display.getDisplay(this);
            sound = new MusicPlayer();
            overlay = new Overlay();
            timer = new Timer();
            timer.schedule(new TimerTask() {
                public void run() {
                    overlay.repaint();
                }
            }, 100, 100);
            game = new Game(this);
            game.gameThread.start();
        }
    }

    /** The game canvas pauses itself when it is hidden. */
    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        Game.running = false;
        timer.cancel();
    }

    public void showLoading() {
        display.setCurrent(overlay);
    }

    public void hideLoading() {
        display.setCurrent(game);
    }

    /** Hands the game channel's address to the phone. */
    public static void beforeExit() {
        try {
            instance.platformRequest("http://wap.games.example");
        } catch (ConnectionNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    /**
     * Shows Game.loadProgressValue, which climbs to 170. The game canvas gets hideNotify only after
     * this screen's showNotify, so visible is set there and cleared only once the canvas is back.
     */
    public final class Overlay extends Canvas implements Runnable {

        /** True while this screen covers the game canvas. */
        public boolean visible;
        private boolean handBack;

        Overlay() {
            setFullScreenMode(true);
        }

        /** Lays the screen over the game canvas once more; its next paint hands the display back. */
        public void show() {
            handBack = true;
            display.setCurrent(this);
        }

        protected void showNotify() {
            visible = true;
        }

        /** The game canvas's own hideNotify may still be queued behind this one. */
        protected void hideNotify() {
            display.callSerially(this);
        }

        public void run() {
            if (display.getCurrent() != this) {
                visible = false;
            }
        }

        protected void paint(Graphics g) {
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0xFFFFFF);
            g.drawString("加载中...", 88, 90, Graphics.TOP | Graphics.HCENTER);
            g.drawRect(2, 110, 171, 8);
            g.fillRect(3, 111, Game.loadProgressValue, 7);
            if (handBack) {
                handBack = false;
                display.setCurrent(game);
            }
        }
    }
}
