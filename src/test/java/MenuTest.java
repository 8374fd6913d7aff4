/*
 * Runs one emulated session through the main menu. Each test expects the cursor on item 0 and puts
 * it back there, so the fixed name order and those returns set each start position. Saves are
 * written straight into the "f1" record store in the layout the game reads back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 1 to 6 and 8: the start, the main menu and the screens it opens. Tests run in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    /**
     * One MIDlet serves every test in the class, and the first test picks up at the splash that
     * Phone.start waits for.
     */
    @BeforeClass
    public static void start() {
        Phone.start("memory");
    }

    private static int menuIndex() {
        return ((Byte) Phone.field(Phone.game(), "menuIndex")).intValue();
    }

    /** Moves the main menu's cursor from item 0 to item n. */
    private static void selectItem(int n) {
        for (int i = 0; i < n; i++) {
            Phone.press(Phone.DOWN);
        }
        // Fails early if an earlier test left the cursor away from item 0.
        assertEquals(n, menuIndex());
    }

    /** A record as saveGame leaves it: money, car, flag, 5 x 3 open tracks, uses of cars 3 and 4. */
    private static void writeSave(int money, int openRows) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(money);
        out.writeInt(0);
        out.writeBoolean(true);
        for (int i = 0; i < 15; i++) {
            // Row r of three tracks is open when r < openRows: with openRows 3, entries 0 to 8 are
            // true, so unlocked[2][2] is open and unlocked[3][0] is not.
            out.writeBoolean(i / 3 < openRows);
        }
        out.writeInt(0);
        out.writeInt(0);
        // Opening with create set makes the store when none exists, and the record is added beside
        // any record already there.
        RecordStore store = RecordStore.openRecordStore("f1", true);
        store.addRecord(bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
    }

    @Test
    public void job1_loadingScreenThenSplashThenAnyKeyOpensTheMenu() {
        // The bar is full, with 170 pixels filled inside the overlay's 171-wide frame.
        assertEquals(170, Game.loadProgressValue);
        // The overlay clears visible only once the game canvas is current again, so the two checks
        // together mean the hand-back has finished.
        Phone.waitFor("the loading screen to hand back",
                      () -> Phone.current() == Phone.game() && !Phone.midlet().overlay.visible);
        Phone.waitFor("the title to slide in", () -> Game.slideDone);
        assertEquals(4, Game.screenState);
        // The splash takes any key, here LEFT.
        Phone.press(Phone.LEFT);
        Phone.waitFor("the main menu", () -> Game.screenState == 5);
    }

    @Test
    public void job2_menuCursorWrapsOverSevenItems() {
        assertEquals(0, menuIndex());
        // Seven items wrap both ways: UP from 0 gives 6, and DOWN from 6 gives 0.
        Phone.press(Phone.UP);
        assertEquals(6, menuIndex());
        Phone.press(Phone.DOWN);
        assertEquals(0, menuIndex());
        selectItem(6);
        Phone.press(Phone.DOWN);
        assertEquals(0, menuIndex());
    }

    @Test
    public void job2_newGameAsksToClearASaveThenStartsFresh() throws Exception {
        // With a save present, new game first asks, as popup type 1, whether to clear it.
        writeSave(900, 3);
        Phone.press(Phone.FIRE);
        assertTrue(Game.popupOn);
        assertEquals(1, Game.popupType);
        // SOFT_RIGHT declines and leaves the main menu as it was; the next FIRE asks again, and
        // SOFT_LEFT accepts.
        Phone.press(Phone.SOFT_RIGHT);
        assertFalse(Game.popupOn);
        assertEquals(5, Game.screenState);
        Phone.press(Phone.FIRE);
        assertTrue(Game.popupOn);
        Phone.press(Phone.SOFT_LEFT);
        assertFalse(Game.popupOn);
        // Set just before the start, so the expected 300 shows that a new game resets money
        // instead of keeping it.
        Game.money = 900;
        Phone.press(Phone.FIRE);
        Phone.waitFor("mode select", () -> Game.screenState == 26);
        assertEquals(300, Game.money);
        assertTrue(Game.unlocked[0][0]);
        assertFalse(Game.unlocked[1][0]);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the main menu", () -> Game.screenState == 5);
    }

    @Test
    public void job3_continueWithoutASaveSaysSo() {
        // Name order runs continueLoads before this test, because 'L' sorts before 'W', and its
        // deleteRecordStore leaves no save, so Continue shows a popup and stays on the main menu.
        selectItem(1);
        Phone.press(Phone.FIRE);
        assertTrue(Game.popupOn);
        assertEquals(5, Game.screenState);
        // SOFT_RIGHT closes the popup, and UP returns the cursor from item 1 to item 0.
        Phone.press(Phone.SOFT_RIGHT, Phone.UP);
        assertFalse(Game.popupOn);
    }

    @Test
    public void job3_continueLoadsMoneyAndOpenTracks() throws Exception {
        writeSave(1234, 3);
        selectItem(1);
        Phone.press(Phone.FIRE);
        Phone.waitFor("mode select", () -> Game.screenState == 26);
        assertEquals(1234, Game.money);
        assertTrue(Game.unlocked[2][2]);
        assertFalse(Game.unlocked[3][0]);
        // Continuing also fills Game.cars[2].
        assertNotNull(Game.cars[2]);
        Phone.press(Phone.SOFT_RIGHT, Phone.UP);
        Phone.waitFor("the main menu", () -> Game.screenState == 5);
        // Removes the save, so the next test finds none.
        RecordStore.deleteRecordStore("f1");
    }

    @Test
    public void job4_soundItemSwitchesTheMusic() {
        selectItem(3);
        Phone.press(Phone.FIRE);
        Player music = ((MusicPlayer) Phone.field(Phone.game(), "music")).players[0];
        // After one FIRE on the sound item the music is on and playing; a second FIRE switches it
        // off and takes the player out of STARTED.
        assertFalse(Phone.game().musicOff);
        assertEquals(Player.STARTED, music.getState());
        Phone.press(Phone.FIRE);
        assertTrue(Phone.game().musicOff);
        assertTrue(music.getState() != Player.STARTED);
        // Three UPs bring the cursor from item 3 back to item 0.
        Phone.press(Phone.UP, Phone.UP, Phone.UP);
    }

    @Test
    public void job5_helpOpensScrollsAndGoesBack() {
        selectItem(4);
        Phone.press(Phone.FIRE);
        Phone.waitFor("help", () -> Game.screenState == 7);
        // Each key moves the help text by 10: two DOWNs give -20, and one UP brings it back to
        // -10.
        Phone.press(Phone.DOWN, Phone.DOWN);
        assertEquals(-20, Phone.field(Phone.game(), "scrollY"));
        Phone.press(Phone.UP);
        assertEquals(-10, Phone.field(Phone.game(), "scrollY"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(5, Game.screenState);
        // Leaving help drops its text.
        assertSame(null, Phone.field(Phone.game(), "helpLines"));
        Phone.press(Phone.UP, Phone.UP, Phone.UP, Phone.UP);
    }

    @Test
    public void job6_aboutOpensAndGoesBack() {
        selectItem(5);
        Phone.press(Phone.FIRE);
        // creditLines may still be null when FIRE returns, so the test waits for it before
        // checking screen 8.
        Phone.waitFor("the credits", () -> Phone.field(Phone.game(), "creditLines") != null);
        assertEquals(8, Game.screenState);
        Phone.press(Phone.UP);
        // UP at the top keeps scrollY at 0 instead of scrolling past it.
        assertEquals(0, Phone.field(Phone.game(), "scrollY"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(5, Game.screenState);
        Phone.press(Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.UP);
    }

    @Test
    public void job8_modeSelectSetsTheModeAndGoesToCarSelect() {
        // No save is left, so new game goes straight to mode select with no popup.
        Phone.press(Phone.FIRE);
        Phone.waitFor("mode select", () -> Game.screenState == 26);
        // DOWN then FIRE picks the second mode, pro, which also fills Game.cars[4].
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitFor("car select", () -> Game.screenState == 16);
        assertTrue(Game.proMode);
        assertNotNull(Game.cars[4]);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(26, Game.screenState);
        // SOFT_RIGHT backs out to mode select; UP then SOFT_LEFT picks the first mode, normal.
        Phone.press(Phone.UP, Phone.SOFT_LEFT);
        Phone.waitFor("car select", () -> Game.screenState == 16);
        assertFalse(Game.proMode);
    }
}
