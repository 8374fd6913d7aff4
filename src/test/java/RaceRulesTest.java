/*
 * Shares one normal race across four tests run in name order a to d. The rivals are frozen once,
 * and then each test moves their progress by hand to check palettes, places, the edge slowdown and
 * a finish the rivals win.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The rules a normal race rests on: palettes, places, edges and the losing finish. Name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceRulesTest {

    private static RacerSprite first;
    private static RacerSprite second;

    @BeforeClass
    public static void start() {
        Phone.start("memory");
        Phone.toRace(false);
        first = (RacerSprite) Game.racers.elementAt(0);
        second = (RacerSprite) Game.racers.elementAt(1);
        Phone.holdRivals();
    }

    private static void expectPlace(int place) {
        Phone.waitFor("place " + place, () -> Game.playerRank == place);
    }

    @Test
    public void a_rivalsWearTheirNewPalettes() {
        // Each of the six rival images is checked by its top-left pixel: two images each wear
        // palettes 1 and 2, and one each wears palettes 3 and 4.
        Image[] images = (Image[]) Phone.field(Phone.game(), "rival1Images");
        int[] expected = {GameData.PALETTE_DST_1[0], GameData.PALETTE_DST_1[0], GameData.PALETTE_DST_2[0],
                          GameData.PALETTE_DST_2[0], GameData.PALETTE_DST_3[0], GameData.PALETTE_DST_4[0]};
        int[] pixel = new int[1];
        for (int i = 0; i < images.length; i++) {
            images[i].getRGB(pixel, 0, 1, 0, 0, 1, 1);
            assertEquals(GameData.RIVAL1_IMAGE_PATHS[i], 0xFF000000 | expected[i], pixel[0]);
        }
    }

    @Test
    public void b_placeCountsRivalsAheadOrLessThan500Behind() {
        Phone.waitFor("the start", () -> Phone.track().started);
        // With first 3000 behind and second 3000 ahead of elapsedTicks the player is second and
        // racers puts second first; moving first to 300 behind, within 500, counts it as ahead
        // too, giving third.
        int ticks = Phone.track().elapsedTicks;
        first.progress = ticks - 3000;
        second.progress = ticks + 3000;
        expectPlace(2);
        assertEquals(second, Game.racers.firstElement());
        first.progress = ticks - 300;
        expectPlace(3);
        first.progress = ticks - 3000;
        second.progress = ticks - 3000;
        expectPlace(1);
    }

    @Test
    public void c_steeringIntoTheEdgeSlowsTheCar() {
        Phone.waitFor("speed", () -> Game.speed > 40);
        Phone.hold(Phone.LEFT);
        Phone.waitFor("the edge", () -> Game.cars[Game.selectedCar].atLeftEdge);
        Phone.sleep(200);
        // Speed is sampled 200 ms after the car reaches the edge and must fall over the next 300
        // ms while action 22 shows.
        int speed = Game.speed;
        Phone.sleep(300);
        assertTrue(Game.speed < speed);
        assertEquals(22, Game.cars[Game.selectedCar].getAction());
        Phone.release(Phone.LEFT);
    }

    @Test
    public void d_rivalsPastTheLineLoseTheRace() {
        // Both rivals past speedBase end the race as a loss: the panel shows, finished stays
        // false, and neither money nor the next track row changes.
        first.progress = Phone.track().speedBase + 100;
        second.progress = Phone.track().speedBase + 100;
        Phone.waitFor("the lose panel", () -> Game.showResult && Game.panelY >= 60);
        assertEquals(0x203060, Phone.pixel(150, 185));
        assertFalse(Game.finished);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("car select", () -> Game.screenState == 16);
        assertEquals(300, Game.money);
        assertFalse(Game.unlocked[1][0]);
    }
}
