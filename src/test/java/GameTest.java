/*
 * Drives whole games through Game with real key codes (53 is 5, 56 is 8, 50 is 2, negative codes
 * are device keys) and checks the scene's state codes, read by reflection, along with screen
 * pixels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A game as a user plays it: the dialogs, the countdown, the end of a round and the pause menu.
 */
public class GameTest {

    private static final int TIME_BAR = 0xf0b400;

    @Test
    public void introLeadsThroughLevelDialogAndCountdownToRace() {
        Game g = new Game();
        // State 1 is the intro; each check below follows the keys a user would press.
        assertEquals(1, g.state());
        g.press(53);
        assertEquals(2, ((int[]) Game.get("stateCodes"))[1]);
        g.press(53);
        assertEquals(2, g.state());
        // 300 ms let the level dialog open before 5 is taken; the countdown lasts more than 2900
        // ms and at most 3100 ms.
        g.run(300).press(53);
        assertEquals(3, g.state());
        g.run(2900);
        assertEquals(3, g.state());
        g.run(200);
        assertEquals(4, g.state());
    }

    @Test
    public void dialogsScrollHoldThePictureAndOpenBeforeTakingKeys() {
        // Key 8 scrolls the intro text down one line; two presses of 2 stop at 0 through the clamp
        // in scrollDialog.
        Game g = new Game().press(56);
        assertEquals(1, firstLine());
        g.press(50, 50);
        assertEquals(0, firstLine());
        g.press(53);
        Rect picture = Resources.getSheet("gfx_picup.obj", "interface_detali.png").frames[19];
        // The picture dialog's text area is the picture's height plus 4 px, and its middle shows
        // the picture.
        assertEquals(picture.height + 4, GameCanvas.textBottom - GameCanvas.textTop);
        int middle = 110 - GameCanvas.dialogHeight / 2 + (GameCanvas.textTop + GameCanvas.textBottom) / 2;
        assertEquals(0xfaaa3c, g.pixel(88, middle));
        // Keys during the 300 ms opening are ignored, since dialogReady stays false until a paint
        // past the opening.
        g.press(53, 53);
        assertFalse(GameCanvas.dialogReady);
        assertEquals(2, g.state());
        g.run(300);
        assertTrue(GameCanvas.dialogReady);
    }

    @Test
    public void finishedRoundScoresAndStartsNextLevel() {
        Game g = new Game().toRace().press(52).run(1000);
        // Fakes three collected items and a left-lane item at the scroll position; key -5 then
        // brings state 5 with a positive score.
        Game.set("collected", Integer.valueOf(3));
        ((int[]) Game.get("leftItems"))[0] = ((Integer) Game.get("scrollY")).intValue();
        g.press(-5).run(20);
        assertEquals(5, g.state());
        assertTrue(((Integer) Game.get("score")).intValue() > 0);
        g.run(300).press(53);
        assertEquals(1, g.state());
        // Text 31 shows that the level is now 1 and that the program runs on.
        assertEquals(31, GameCanvas.levelTextId());
        assertFalse(g.ended());
    }

    @Test
    public void timeUpOffersRetryOrExit() {
        Game g = new Game().toRace().run(20000);
        // After 20000 ms of racing, the time bar covers x 83 but not x 99.
        assertEquals(TIME_BAR, g.pixel(83, 2));
        assertNotEquals(TIME_BAR, g.pixel(99, 2));
        g.run(20100);
        assertEquals(5, g.state());
        // 8 then 2 moves the choice away and back to the left one; 5 then retries the level from
        // state 2.
        g.run(300).press(56, 50);
        assertTrue(GameCanvas.retrySelected);
        g.press(53);
        assertEquals(2, g.state());
        // At a second time-up, 8 highlights the right choice and 5 ends the program.
        g.run(300).press(53).run(3100).run(40100).press(56);
        assertEquals(5, g.state());
        g.run(300).press(53);
        assertTrue(g.ended());
    }

    @Test
    public void pauseMenuHoldsTheRaceUntilContinueAndExitEnds() {
        Game g = new Game().toRace().run(1000);
        long time = ((Long) Game.get("currentTime")).longValue();
        // -6 opens the pause menu, and 5000 ms with it open leave the race clock where it was.
        g.press(-6);
        assertNotNull(g.canvas.menu);
        g.run(5000).press(56, 50, 53);
        assertNull(g.canvas.menu);
        // Only the frame after Continue moved the clock, by 20 ms.
        assertEquals(time + 20L, ((Long) Game.get("currentTime")).longValue());
        assertEquals(4, g.state());
        // -6, then 8 to Exit and 5, ends the program.
        g.press(-6, 56, 53);
        assertTrue(g.ended());
    }

    private static int firstLine() {
        return ((Integer) Game.read(GameCanvas.class, null, "firstLine")).intValue();
    }
}
