/*
 * Runs a pro race: the start shows nitro at 96 and boost phase 1, FIRE after the start moves to
 * phase 2, and with rivals frozen and the leader set 2400 past speedBase the player can only
 * finish second.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 12: a pro race with the nitro gauge and the boost, won in second place. */
public class ProRaceTest {

    private static int nitro() {
        return ((Byte) Phone.field(Phone.game(), "nitroAmount")).intValue();
    }

    @Test
    public void job12_proRaceBoostsAndPaysSecondPlace() {
        Phone.start("memory");
        Phone.toRace(true);
        assertEquals(96, nitro());
        assertEquals(1, Game.boostPhase);
        Phone.waitFor("the start", () -> Phone.track().started);
        Phone.press(Phone.FIRE);
        assertTrue(Game.shakeOn);
        assertEquals(2, Game.boostPhase);
        // Boost level 1 with nitro under 90 means the boost is burning, and no obstacles are out
        // yet.
        Phone.waitFor("nitro to burn", () -> Game.boostLevel == 1 && nitro() < 90);
        assertTrue(Game.obstacles.isEmpty());

        RoadRenderer track = Phone.track();
        RacerSprite leader = (RacerSprite) Game.racers.elementAt(0);
        Phone.holdRivals();
        leader.progress = track.speedBase + 2400;
        Phone.driveToFinish();
        assertTrue(Game.finished);
        assertEquals(2, Game.playerRank);
        Phone.waitFor("the result panel", () -> Game.panelY >= 60);
        Phone.press(Phone.FIRE);
        Phone.waitFor("car select", () -> Game.screenState == 16);
        // Second place pays 170 on top of the 300 left after getting car 2.
        assertEquals(300 + 170, Game.money);
    }
}
