/*
 * Plays one session across five tests run in name order, each picking up on the screen the last
 * one left. The record store is file-based under a fresh user.home, so job14 can start a second
 * JVM with the same home; that JVM runs this class's main and prints what Continue loaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 9, 10, 11, 13 and 14 in one session, as a player goes: buy a car, pick a track, win a
 * normal race, pause and quit the next one, buy a second car and lose a race with it, then start
 * the game again. Tests run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {

    private static File home;

    @BeforeClass
    public static void start() throws Exception {
        home = Files.createTempDirectory("kart").toFile();
        System.setProperty("user.home", home.getPath());
        Phone.start("file");
    }

    @Test
    public void job09_carSelectBuysWhatMoneyCovers() {
        // Three FIREs go from the splash to the main menu, then to mode select, then pick normal
        // mode.
        Phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE);
        Phone.waitFor("car select", () -> Game.screenState == 16);
        // Car select cycles over cars 2 to 4 starting from car 2: LEFT wraps to 4, and RIGHT from
        // 4 wraps to 2 before reaching 3.
        Phone.press(Phone.LEFT);
        assertEquals(4, Game.selectedCar);
        Phone.press(Phone.RIGHT, Phone.RIGHT);
        assertEquals(3, Game.selectedCar);
        // Car 3 brings popup type 0 and takes no money, while car 2 below brings the purchase
        // popup, type 2.
        Phone.press(Phone.FIRE);
        assertTrue(Game.popupOn);
        assertEquals(0, Game.popupType);
        assertEquals(300, Game.money);
        assertEquals(0, Game.cars[3].uses);
        Phone.press(Phone.SOFT_RIGHT, Phone.LEFT, Phone.FIRE);
        assertEquals(2, Game.popupType);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(300, Game.money);
        // Getting car 2 leaves money at 300 and gives the car its full CAR_USES count.
        assertEquals(CarResources.CAR_USES[2], Game.cars[2].uses);
        Phone.press(Phone.FIRE);
        assertEquals(17, Game.screenState);
    }

    @Test
    public void job10_trackSelectOpensOnlyOpenTracks() {
        // LEFT then RIGHT lands on track 2, which is locked, so FIRE only shows a popup and the
        // screen stays at 17.
        Phone.press(Phone.LEFT, Phone.RIGHT);
        assertEquals(2, Game.selectedTrack);
        Phone.press(Phone.FIRE);
        assertTrue(Game.popupOn);
        assertEquals(17, Game.screenState);
        // Back on the open track, SOFT_LEFT starts the race too, and it has two rivals.
        Phone.press(Phone.SOFT_RIGHT, Phone.LEFT, Phone.SOFT_LEFT);
        Phone.waitFor("the race", () -> Game.screenState == 10);
        assertEquals(Game.selectedLap, Phone.track().level);
        assertEquals(2, Game.racers.size());
        Phone.waitFor("the overlay to hand back", () -> Phone.current() == Phone.game());
    }

    @Test
    public void job11_normalRaceToAWin() throws Exception {
        RoadRenderer track = Phone.track();
        assertTrue(Game.countdown > 0);
        assertEquals(0, Game.speed);
        Phone.waitFor("the lights", () -> Game.countdown == 0 && Game.speed > 5);
        assertEquals(10, Game.screenState);

        int pos = Game.trackPos;
        // Holding LEFT raises trackPos, the direction driveToFinish steers against by holding
        // RIGHT above -125.
        Phone.hold(Phone.LEFT);
        Phone.sleep(400);
        Phone.release(Phone.LEFT);
        assertTrue(Game.trackPos > pos);
        // Speed is sampled 300 ms into braking and must drop over the next 400 ms.
        Phone.hold(Phone.DOWN);
        Phone.sleep(300);
        int braking = Game.speed;
        Phone.sleep(400);
        assertTrue(Game.speed < braking);
        Phone.release(Phone.DOWN);
        Phone.press(Phone.UP);
        assertTrue(Game.nitroOn);

        // A roadside object is picked with lift between 60 and 200; since lift is the distance
        // still to come, it must be smaller half a second later.
        RacerSprite tree = null;
        for (int i = 0; i < Game.effects.size(); i++) {
            RacerSprite effect = (RacerSprite) Game.effects.elementAt(i);
            if (effect.lift > 60 && effect.lift < 200) {
                tree = effect;
            }
        }
        int lift = tree.lift;
        Phone.sleep(500);
        assertTrue(tree.lift < lift);

        Phone.waitFor("a rival ahead", () -> Game.playerRank > 1);
        // A held item of type 5 is queued by hand; FIRE uses it, which empties the queue and adds
        // a popup of the same type that clears once it lands.
        Notice item = new Notice();
        item.type = 5;
        Game.pendingEvents.addElement(item);
        Phone.press(Phone.FIRE);
        assertTrue(Game.pendingEvents.isEmpty());
        assertEquals(5, ((RacerSprite) Game.popups.lastElement()).type);
        Phone.waitFor("the item to land", () -> Game.popups.isEmpty());

        Phone.holdRivals();
        Phone.driveToFinish();
        assertTrue(Game.finished);
        assertEquals(1, Game.playerRank);
        assertTrue(track.elapsedTicks - track.speedBase >= 2000);
        Phone.waitFor("the result panel", () -> Game.panelY >= 60);
        assertEquals(0x203060, Phone.pixel(150, 185));
        // Winning opens all of track row 1 and pays 200 on top of 300.
        assertTrue(Game.unlocked[1][0] && Game.unlocked[1][2]);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("car select", () -> Game.screenState == 16);
        assertEquals(500, Game.money);

        RecordStore store = RecordStore.openRecordStore("f1", false);
        // The newest record has the id just below getNextRecordID, and it must hold money 500, car
        // 0, the flag and two open rows, entries 0 to 5.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(store.getNextRecordID() - 1)));
        assertEquals(500, in.readInt());
        assertEquals(0, in.readInt());
        assertTrue(in.readBoolean());
        for (int i = 0; i < 15; i++) {
            assertEquals("track row " + i / 3, i < 6, in.readBoolean());
        }
        store.closeRecordStore();
    }

    @Test
    public void job13_pauseHideAndQuitMenu() {
        Phone.press(Phone.FIRE, Phone.FIRE);
        Phone.waitFor("the race", () -> Game.screenState == 10 && Phone.track().started);
        MusicPlayer music = (MusicPlayer) Phone.field(Phone.game(), "music");
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(14, Game.screenState);
        // Pausing releases the music player, and resuming makes it again.
        assertNull(music.players[0]);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(10, Game.screenState);
        assertNotNull(music.players[0]);

        // Putting another screen over the canvas, as a call would, pauses the race on its own;
        // SOFT_RIGHT resumes it once the canvas is back.
        Display.getDisplay(Phone.midlet()).setCurrent(new Form("call"));
        Phone.waitFor("the pause", () -> Game.screenState == 14);
        Display.getDisplay(Phone.midlet()).setCurrent(Phone.game());
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(10, Game.screenState);

        Phone.press(Phone.SOFT_LEFT);
        assertEquals(13, Game.screenState);
        // The race clock must not move while the in-race menu is open, even when its third item is
        // chosen.
        int ticks = Phone.track().elapsedTicks;
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertFalse(Phone.game().musicOff);
        assertEquals(ticks, Phone.track().elapsedTicks);
        Phone.press(Phone.UP, Phone.FIRE);
        assertEquals(7, Game.screenState);
        // SOFT_RIGHT leaves help for the in-race menu, and two DOWNs from the help item reach the
        // item that asks before going to the main menu.
        Phone.press(Phone.SOFT_RIGHT, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(13, Game.screenState);
        assertTrue(Game.confirmMenu);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the main menu", () -> Game.screenState == 5);
    }

    @Test
    public void job14_progressComesBackAfterARestart() throws Exception {
        // Starting from item 0, DOWN then FIRE chooses Continue, which loads the save from the won
        // race.
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitFor("mode select", () -> Game.screenState == 26);
        Phone.press(Phone.FIRE);
        Phone.waitFor("car select", () -> Game.screenState == 16);
        // RIGHT moves to car 3; getting it leaves 100 of the 500.
        Phone.press(Phone.RIGHT, Phone.FIRE, Phone.SOFT_LEFT);
        assertEquals(100, Game.money);
        Phone.press(Phone.FIRE, Phone.FIRE);
        Phone.waitFor("the race", () -> Game.screenState == 10 && Phone.track().started);
        Phone.holdRivals();
        for (int i = 0; i < Game.racers.size(); i++) {
            ((RacerSprite) Game.racers.elementAt(i)).progress = Phone.track().speedBase + 100;
        }
        Phone.waitFor("the lose panel", () -> Game.showResult && Game.panelY >= 60);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("car select", () -> Game.screenState == 16);
        // The lost race used up one of car 3's uses.
        assertEquals(CarResources.CAR_USES[3] - 1, Game.cars[3].uses);

        // A second JVM with the same user.home runs this class's main, starting the game again
        // from the saved file store.
        Process restart = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Djava.awt.headless=true", "-Duser.home=" + home.getPath(),
            "-cp", System.getProperty("java.class.path"), "RaceTest").start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = restart.getInputStream();
        // Reading to the end of the stream lasts until the child exits, which main forces with
        // System.exit.
        for (int b; (b = in.read()) != -1; ) {
            out.write(b);
        }
        restart.waitFor();
        // The restart must see money 100, track row 1 open, row 2 closed and the uses car 3 has
        // left.
        assertTrue(out.toString(), out.toString().contains("progress 100 true false " + Game.cars[3].uses));
    }

    /** The restarted game: Continue, then what it loaded. */
    public static void main(String[] args) {
        // Splash, DOWN to Continue, FIRE; reaching mode select means the save was loaded.
        Phone.start("file");
        Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE);
        Phone.waitFor("mode select", () -> Game.screenState == 26);
        System.out.println("progress " + Game.money + " " + Game.unlocked[1][0] + " " + Game.unlocked[2][0] + " " + Game.cars[3].uses);
        // Ends the process so that the parent's read reaches the end of the stream.
        System.exit(0);
    }
}
