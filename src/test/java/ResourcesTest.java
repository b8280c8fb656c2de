/*
 * Checks the integer maths and random helpers in Resources, then animation drawing, using the Game
 * only for its screen graphics and pixel reads. The random test samples many draws and compares
 * the observed extremes with the expected bounds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import org.junit.Test;

/**
 * The integer maths, random ranges and animation timing the scene rests on.
 */
public class ResourcesTest {

    private final Game game = new Game();

    @Test
    public void integerMathsAndEmptyRandomRanges() {
        // Worked values: 40 percent of 380 is 152, 58 of 116 is 50 percent, sin is scaled by 1000,
        // and sqrt rounds down, so 99 gives 9.
        assertEquals(152, Resources.percent(40, 380));
        assertEquals(50, Resources.toPercent(58, 116));
        assertEquals(1000, Resources.sin(90));
        assertEquals(500, Resources.sin(30));
        assertEquals(800, Resources.sqrt(1000000 - 600 * 600));
        assertEquals(9, Resources.sqrt(99));
        // Zero or negative bounds yield 0.
        assertEquals(0, Resources.random(0));
        assertEquals(0, Resources.random(-3));
        // Rectangles sharing only an edge do not intersect, but one shared pixel does.
        assertTrue(Resources.intersects(new Rect(0, 0, 10, 10), new Rect(9, 9, 10, 10)));
        assertFalse(Resources.intersects(new Rect(0, 0, 10, 10), new Rect(10, 0, 10, 10)));
        assertFalse(Resources.intersects(new Rect(10, 0, 10, 10), new Rect(0, 0, 10, 10)));
        assertFalse(Resources.intersects(new Rect(0, 0, 10, 10), new Rect(0, 10, 10, 10)));
    }

    @Test
    public void randomAroundReachesBothEndsOfItsSide() {
        // Each row holds a side argument and the lowest and highest values expected around 100
        // with spread 25.
        int[][] ranges = {{0, 75, 125}, {1, 100, 125}, {-1, 75, 100}};
        for(int[] range : ranges) {
            int low = 1000, high = 0;
            for(int i = 0; i < 5000; i++) {
                int v = Resources.randomAround(100, 25, range[0]);
                low = Math.min(low, v);
                high = Math.max(high, v);
            }
            assertEquals(range[1], low);
            assertEquals(range[2], high);
        }
    }

    @Test
    public void animationsLoopOrHoldTheirLastFrame() {
        Graphics g = game.screen.getGraphics();
        Resources.startAnimation("10", "pre.anm2", 1000L);
        // Started at 1000, the animation still reports true at 3999 but false by 9000, leaving its
        // last frame drawn.
        assertTrue(Resources.drawAnimation(g, "10", "pre.anm2", 88, 110, 3999L, -1L, false));
        assertFalse(Resources.drawAnimation(g, "10", "pre.anm2", 88, 110, 9000L, -1L, false));
        assertEquals(0x28c83c, game.pixel(88, 110));
        // With 1000L and true as the last arguments, the same animation still reports true at
        // 10000 and leaves a different pixel.
        assertTrue(Resources.drawAnimation(g, "10", "pre.anm2", 88, 110, 10000L, 1000L, true));
        assertEquals(0xdc2828, game.pixel(88, 110));
    }
}
