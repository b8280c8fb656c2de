/*
 * Checks the race screen's pixels and the scene's state, read by reflection, as the road scrolls
 * and keys 4, 6, 8 and 5 move, brake and collect. Each test first reaches the race through
 * Game.toRace, then steps whole 20 ms frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/**
 * The race screen and the keys that drive the car.
 */
public class RaceTest {

    @Test
    public void roadScrollsUnderTheCar() {
        Game g = new Game().toRace();
        // The car's colour shows at its x on row Screen.carScreenY.
        assertEquals(0xc81e1e, g.pixel(((Integer) Game.get("carX")).intValue(), Screen.carScreenY));
        int[] before = column(g, 112);
        int y = ((Integer) Game.get("scrollY")).intValue();
        g.run(500);
        int moved = ((Integer) Game.get("scrollY")).intValue() - y;
        assertTrue(moved > 0);
        int[] after = column(g, 112);
        // Rows 30 to 119 move down the screen by exactly the scroll distance.
        for(int i = 30; i < 120; i++)
            assertEquals(before[i], after[i + moved]);
        // A road tile rounded up past the screen, 240 px, still fills the top rows.
        Image tall = Image.createImage(132, 240);
        Graphics tile = tall.getGraphics();
        tile.setColor(0x123456);
        tile.fillRect(0, 0, 132, 240);
        ((Image[]) Game.get("tileImages"))[0] = tall;
        Game.set("scrollY", Integer.valueOf(479 - Screen.carScreenY));
        g.canvas.paint(g.screen.getGraphics());
        assertEquals(0x123456, g.pixel(80, 12));
    }

    @Test
    public void crashCostsAndCollectEarns() {
        Game g = new Game().toRace();
        int[] obstacles = (int[]) Game.get("obstacles");
        int first = obstacles.length / 12 * 4;
        long elapsed = ((Long) Game.get("currentTime")).longValue() + 20L - ((long[]) Game.get("stateTimes"))[0];
        int speed = ((int[]) Game.get("laneSpeeds"))[1];
        // Sets the first obstacle's y from the race time elapsed since stateTimes[0] and
        // laneSpeeds[1], so that the next 20 ms frame brings it onto the car; the score is then
        // -22 and driveMode 5.
        obstacles[first + 1] = ((Integer) Game.get("scrollY")).intValue() + 15 + obstacles[first + 3] - (int) (elapsed * speed / 1000L);
        g.run(20);
        assertEquals(-22, ((Integer) Game.get("score")).intValue());
        assertEquals(5, ((Integer) Game.get("driveMode")).intValue());
        // After the crash, 4 takes the car to lane 0, where a left item is placed at the scroll
        // position and 5 collects it for a score of 23.
        g.run(1100).press(52).run(2000);
        assertEquals(0, ((Integer) Game.get("lane")).intValue());
        ((int[]) Game.get("leftItems"))[0] = ((Integer) Game.get("scrollY")).intValue();
        g.press(53);
        assertEquals(23, ((Integer) Game.get("score")).intValue());
    }

    @Test
    public void heldKeysBrakeAndChainLaneChanges() {
        Game g = new Game().toRace();
        int carX = ((Integer) Game.get("carX")).intValue();
        g.canvas.keyPressed(56);
        g.run(100);
        // Holding 8 shows red 22 px below the car's centre; releasing it returns driveMode to 0.
        assertEquals(0xff0000, g.pixel(carX, Screen.carScreenY + 22));
        g.canvas.keyReleased(56);
        g.run(20);
        assertEquals(0, ((Integer) Game.get("driveMode")).intValue());
        // 6 moves one lane right to lane 2; holding 4 chains lane changes back to lane 0 within
        // 4000 ms.
        g.press(54).run(2000);
        assertEquals(2, ((Integer) Game.get("lane")).intValue());
        g.canvas.keyPressed(52);
        g.run(4000);
        assertEquals(0, ((Integer) Game.get("lane")).intValue());
    }

    private static int[] column(Game g, int x) {
        int[] pixels = new int[220];
        for(int y = 0; y < 220; y++)
            pixels[y] = g.pixel(x, y);
        return pixels;
    }
}
