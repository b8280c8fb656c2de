/*
 * Keeps its one instance for the static vibrate call. The canvas is created only on the first
 * startApp, so a later startApp after a pause keeps the game as it is. That first call makes the
 * canvas full screen, shows it and starts its loop thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the game canvas full screen and starts it.
 */
public final class SummerHot extends MIDlet {

    private static SummerHot instance;
    private GameCanvas canvas;

    public SummerHot() {
        instance = this;
    }

    protected void startApp() {
        if(canvas != null)
            return;
        canvas = new GameCanvas(this);
        canvas.setFullScreenMode(true);
        Display.getDisplay(this).setCurrent(canvas);
        canvas.start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    static void vibrate(int ms) {
        Display.getDisplay(instance).vibrate(ms);
    }
}
