import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs MainMidlet in MicroEmulator's headless mode, as a player's phone would, and presses its
 * keys. The system class loader serves the MIDlet, so tests read Game's statics directly.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static MainMidlet midlet;
    private static Game game;

    /** Starts the MIDlet and waits for the splash; rms is "memory" or "file". */
    static void start(String rms) {
        Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "MainMidlet"});
        midlet = (MainMidlet) MIDletBridge.getCurrentMIDlet();
        waitFor("the splash", () -> Game.screenState == 4);
        game = (Game) field(midlet, "game");
    }

    static MainMidlet midlet() {
        return midlet;
    }

    static Game game() {
        return game;
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Presses and releases each key, letting the game take it before the next. */
    static void press(int... keys) {
        for (int key : keys) {
            DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
            display.keyPressed(key);
            display.keyReleased(key);
            sleep(150);
        }
    }

    static void hold(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    }

    static void release(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 180000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (screen " + Game.screenState + ")");
            }
            sleep(20);
        }
    }

    /** From the splash: main menu, new game, the given mode, car 2 bought, track 1 loaded. */
    static void toRace(boolean pro) {
        press(FIRE);
        waitFor("the main menu", () -> Game.screenState == 5);
        press(FIRE);
        waitFor("mode select", () -> Game.screenState == 26);
        if (pro) {
            press(DOWN);
        }
        press(FIRE, FIRE);
        waitFor("the purchase popup", () -> Game.popupOn);
        press(SOFT_LEFT, FIRE);
        waitFor("track select", () -> Game.screenState == 17);
        press(LEFT, FIRE);
        waitFor("the race", () -> Game.screenState == (pro ? 9 : 10));
    }

    /** The game's road, private to Game. */
    static RoadRenderer track() {
        return (RoadRenderer) field(game, "track");
    }

    /** Keeps every rival where it is, however the race goes on. */
    static void holdRivals() {
        for (int i = 0; i < Game.racers.size(); i++) {
            RacerSprite rival = (RacerSprite) Game.racers.elementAt(i);
            rival.cruiseSpeed = 0;
            rival.maxSpeed = 0;
            rival.speedSteps = new int[5];
        }
    }

    /** Steers to the middle of the road, as a player would, until the race ends. */
    static void driveToFinish() {
        long end = System.currentTimeMillis() + 240000;
        int held = 0;
        while (!Game.finished && !Game.showResult) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the race did not end");
            }
            int want = Game.trackPos > -125 ? RIGHT : Game.trackPos < -165 ? LEFT : 0;
            if (want != held) {
                if (held != 0) {
                    release(held);
                }
                if (want != 0) {
                    hold(want);
                }
                held = want;
            }
            sleep(30);
        }
        if (held != 0) {
            release(held);
        }
    }

    /** The colour at x, y of the game's next frame, painted off screen. */
    static int pixel(int x, int y) {
        Image frame = Image.createImage(176, 208);
        game.paint(frame.getGraphics());
        int[] rgb = new int[1];
        frame.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    static Object field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
