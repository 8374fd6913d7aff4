/*
 * Walks the exit item twice: the first confirmation is declined and returns to the main menu, and
 * the second is accepted and leads through screen 24 to the end of the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 7: the exit item asks, shows the game channel, then the MIDlet ends. */
public class LeavingTest {

    @Test
    public void job7_exitAsksThenShowsTheChannelThenEnds() {
        Phone.start("memory");
        // From the splash, FIRE opens the menu, UP wraps the cursor from item 0 to the last item,
        // and FIRE chooses it.
        Phone.press(Phone.FIRE, Phone.UP, Phone.FIRE);
        assertTrue(Game.confirmExit);
        Phone.press(Phone.SOFT_RIGHT);
        assertFalse(Game.confirmExit);
        assertEquals(5, Game.screenState);
        Phone.press(Phone.FIRE, Phone.SOFT_LEFT);
        assertEquals(24, Game.screenState);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != Phone.midlet());
        assertFalse(Game.running);
    }
}
