/*
 * Boots the headless emulator, builds a real GameCanvas and drives it the way GameCanvas.run does,
 * but by hand: each 20 ms frame is one clock step plus a paint into an off-screen 176×220 image.
 * Tests press keys by code, read pixels from that image and read or write the private static
 * fields of RoadRaceScene, and GameCanvas's too, by reflection. Because no loop thread runs, test
 * time is exact and independent of the wall clock.
 */
import java.lang.reflect.Field;
import javax.microedition.lcdui.Image;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;

/**
 * Runs the game as SummerHot and the canvas's loop do, on the headless emulator, stepping the
 * canvas clock by hand, and reads the scene's state.
 */
final class Game {

    static {
        // The emulator and the MIDlet context must exist before any MIDlet or canvas is built;
        // static initializers run before the instance fields below.
        org.microemu.app.Headless.main(new String[0]);
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
    }

    /**
     * Building the canvas loads the interface resources but starts no loop thread; run drives it
     * instead.
     */
    final GameCanvas canvas = new GameCanvas(new SummerHot());
    final Image screen = Image.createImage(176, 220);

    Game() {
        // Does what GameCanvas.run does before its loop.
        RoadRaceScene.startGame(0L, 0);
    }

    /**
     * Frames of 20 ms: a step of the clock, then a paint.
     */
    Game run(long ms) {
        for(long t = 0; t < ms; t += 20) {
            canvas.step(20L);
            // Painting is needed as well as stepping, since dialogs become ready only when drawn.
            canvas.paint(screen.getGraphics());
        }
        return this;
    }

    Game press(int... keys) {
        for(int key : keys) {
            // Each key is pressed, released and then given one frame, like a tap.
            canvas.keyPressed(key);
            canvas.keyReleased(key);
            run(20L);
        }
        return this;
    }

    /**
     * The intro, its picture, the level dialog and the countdown.
     */
    Game toRace() {
        // 53 is key 5: it passes the intro and its picture, 400 ms let the level dialog open, 5
        // closes it, and 3100 ms cover the countdown.
        return press(53, 53).run(400L).press(53).run(3100L);
    }

    int state() {
        return ((int[]) get("stateCodes"))[0];
    }

    int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is masked off so colours compare as 0xRRGGBB.
        return rgb[0] & 0xffffff;
    }

    boolean ended() {
        return !((Boolean) read(GameCanvas.class, canvas, "running")).booleanValue();
    }

    static Object get(String name) {
        return read(RoadRaceScene.class, null, name);
    }

    static Object read(Class<?> owner, Object instance, String name) {
        try {
            return field(owner, name).get(instance);
        } catch(IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static void set(String name, Object value) {
        try {
            field(RoadRaceScene.class, name).set(null, value);
        } catch(IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class<?> owner, String name) {
        try {
            // Reaches private fields; a wrong name fails the test with AssertionError.
            Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch(NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }
}
