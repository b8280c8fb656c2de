/*
 * Runs the game on one full-screen canvas. A loop thread moves a canvas clock on by real elapsed
 * time and repaints about every 20 ms, while RoadRaceScene runs the game itself through the static
 * fields and helpers here. step's scene update, paint and the key handlers share the canvas lock,
 * so the scene is never updated during a paint or key. An open Menu takes every key and freezes
 * the clock. Only one dialog exists at a time; showDialog stores it in static fields that
 * drawDialog reads on each paint.
 */
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Runs the road race on a full-screen canvas: the loop thread with the canvas clock, the loading
 * bar, keys, the rounds from level to level, the dialogs, the soft-key labels and the time bar.
 */
final class GameCanvas extends Canvas implements Runnable {

    /**
     * Every dialog is this wide and centred on the x given to drawDialog; wrapped text gets this
     * width less two borders.
     */
    private static final int DIALOG_WIDTH = 168;
    /**
     * A dialog that does not open at once grows from nothing to full height over this many ms of
     * canvas clock.
     */
    private static final long DIALOG_OPENING = 300L;

    /**
     * Static so Menu and the static drawing helpers can reach the interface frames without a
     * canvas; set once in the constructor.
     */
    static SpriteSheet interfaceSheet;
    static Rect[] interfaceFrames;
    /**
     * Set by finishGame and cleared whenever step starts a new level.
     */
    static boolean exitReady;
    /**
     * True once the dialog has finished opening: set by showDialog with atOnce, or by the first
     * drawDialog at or past the opening time; cleared by hideDialog.
     */
    static boolean dialogReady;
    /**
     * Which dialog choice is highlighted: true the left, false the right.
     */
    static boolean retrySelected;
    /**
     * Dialog-relative heights: textTop to textBottom is the text area, and textBottom is also the
     * top of the frame-80 row.
     */
    static int dialogHeight;
    static int textTop;
    static int textBottom;
    // The canvas clock in ms; it stands still while a menu is open.
    private static long time;
    /**
     * From 0 to 4; step raises it after each round that scored.
     */
    private static int level;
    /**
     * The last round's score from submitScore; step reads it when a round ends.
     */
    private static int score;
    private static String dialogTitle;
    private static String[] dialogLines;
    /**
     * Index of the top visible wrapped line, kept between 0 and lines minus visible lines by
     * scrollDialog.
     */
    private static int firstLine;
    /**
     * Canvas-clock time at which the opening animation ends.
     */
    private static long dialogOpened;
    private static boolean dialogArrows;
    private static int leftChoice;
    private static int rightChoice;
    /**
     * Text ids of the soft-key labels; 0 draws none.
     */
    private static int leftSoftKey;
    private static int rightSoftKey;

    /**
     * Non-null while a menu is open; Menu sets it back to null on Continue, which restarts the
     * clock.
     */
    Menu menu;
    private final SummerHot midlet;
    private final RoadRaceScene scene;
    /**
     * Below 100, paint shows the loading bar and keys are dropped; volatile because the loop
     * thread and the UI thread both use it.
     */
    private volatile int progress;
    /**
     * Cleared by exit; the loop checks it on each pass.
     */
    private volatile boolean running = true;

    GameCanvas(SummerHot midlet) {
        this.midlet = midlet;
        // The frame table must come first: addImage looks up the Rect[] under the image name and
        // wraps it in a SpriteSheet.
        Resources.openPackage("interface.obj");
        Resources.addImage("interface.obj", "interface.png", Resources.loadImage("/interface.png"));
        interfaceSheet = Resources.getSheet("interface.obj", "interface.png");
        interfaceFrames = interfaceSheet.frames;
        // Animation files resolve their sheets while loading, so this runs after the interface
        // sheet exists.
        Resources.loadAnimation("pre.anm2");
        // The clock and level are static, so a new canvas resets them here.
        time = 0L;
        level = 0;
        exitReady = false;
        scene = new RoadRaceScene(this);
    }

    void start() {
        new Thread(this).start();
    }

    public void run() {
        // The first round starts before the first step, with the clock at 0 as the constructor set
        // it.
        RoadRaceScene.startGame(time, level);
        long last = System.currentTimeMillis();
        while(running) {
            long now = System.currentTimeMillis();
            // Passing wall-clock elapsed time keeps the game at the same speed even when a pass
            // takes longer than the 20 ms sleep.
            step(now - last);
            last = now;
            repaint();
            // serviceRepaints waits for the paint, so each frame is drawn before the next step
            // runs.
            serviceRepaints();
            try {
                Thread.sleep(20L);
            } catch(InterruptedException e) {
                // An interrupt ends the loop thread.
                return;
            }
        }
    }

    /**
     * Moves the clock on by elapsed ms and updates the scene, unless a menu is open. A round that
     * has ended starts the next level if it scored, else the program ends.
     */
    void step(long elapsed) {
        synchronized(this) {
            // While a menu is open the clock stands still, so the scene's timers pause too.
            if(menu != null)
                return;
            time += elapsed;
            // update returns true only when the round is over; otherwise the step is done.
            if(!scene.update(time))
                return;
            // Puts paint back on the loading bar and blocks keys until setLoadingProgress reaches
            // 100 again.
            progress = 0;
        }
        // Example: a round at level 3 with score 15 moves to level 4; a round at level 4, or one
        // scoring 0 or less, ends the program.
        if(score > 0 && level < 4) {
            level++;
            exitReady = false;
            RoadRaceScene.startGame(time, level);
        } else {
            exit();
        }
    }

    void exit() {
        // The loop stops after its current pass; notifyDestroyed ends the MIDlet without
        // destroyApp being called.
        running = false;
        midlet.notifyDestroyed();
    }

    /**
     * Repaints and waits, so the bar shows each value before the caller goes on.
     */
    void setLoadingProgress(int percent) {
        progress = percent;
        repaint();
        serviceRepaints();
    }

    protected synchronized void paint(Graphics g) {
        // Loading screen: black, with a white outline near the centre of the 176×220 screen and a
        // fill progress - 2 px wide.
        if(progress < 100) {
            g.setColor(0);
            g.fillRect(0, 0, 176, 220);
            g.setColor(0xffffff);
            g.drawRect(37, 104, 101, 11);
            g.fillRect(39, 106, progress - 2, 8);
            return;
        }
        scene.paint(g);
        // Soft-key labels sit on the bottom row, one font-0 height above 220; the right label is
        // right-aligned to x 174.
        int y = 220 - Resources.fontHeights[0];
        if(leftSoftKey != 0)
            Resources.drawString(g, 2, y, Resources.getText(leftSoftKey), 0);
        if(rightSoftKey != 0)
            Resources.drawString(g, 174 - Resources.stringWidth(Resources.getText(rightSoftKey), 0), y, Resources.getText(rightSoftKey), 0);
        // The menu is drawn last, over the scene and the labels.
        if(menu != null)
            menu.paint(g);
    }

    protected synchronized void keyPressed(int key) {
        if(progress < 100)
            return;
        if(menu != null) {
            menu.keyPressed(key);
            return;
        }
        // Negative codes are device keys; one whose game action is FIRE reaches the scene as
        // Canvas.FIRE, so the scene gets one code for it on every device. Digit keys pass as their
        // character codes, such as 53 for 5.
        if(key < 0 && getGameAction(key) == FIRE)
            key = FIRE;
        RoadRaceScene.onKey(key);
    }

    protected synchronized void keyReleased(int key) {
        // Any release clears the scene's held key, but only while playing with no menu open.
        if(progress == 100 && menu == null)
            RoadRaceScene.clearKey();
    }

    static void finishGame() {
        exitReady = true;
    }

    static void submitScore(int score) {
        GameCanvas.score = score;
    }

    /**
     * Always text id 28.
     */
    static int introTextId() {
        return 28;
    }

    /**
     * Texts 30 to 34 tell what each level asks, as RoadRaceScene.setDifficulty sets it.
     */
    static int levelTextId() {
        return 30 + level;
    }

    String formatScore(int score) {
        // Text 36 directly followed by the number.
        return Resources.getText(36) + score;
    }

    static void setSoftKeys(int left, int right) {
        leftSoftKey = left;
        rightSoftKey = right;
    }

    /**
     * A title box over a text box. Heights of 0 are no bound. The text box holds the text
     * word-wrapped in font 0 and, under it, the row of frame 80 with the choices and scroll marks.
     */
    static void showDialog(int minHeight, int maxHeight, String title, String text, long time, boolean atOnce, boolean arrows, int leftChoice, int rightChoice) {
        // border is the frame-26 edge plus 2 px of padding. Example: with frame 26 3 px high, font
        // 0 16 px and frame 80 12 px, a titled dialog of 5 lines is 26 + 22 + 80 = 128 px before
        // the bounds apply.
        int border = 2 + interfaceFrames[26].height;
        int titleHeight = title.length() > 0 ? Resources.fontHeights[0] + 2 * border : 0;
        int frame = interfaceFrames[80].height + 2 * border;
        dialogTitle = title;
        dialogLines = wrap(text, DIALOG_WIDTH - 2 * border);
        dialogHeight = titleHeight + frame + dialogLines.length * Resources.fontHeights[0];
        if(minHeight > 0 && dialogHeight < minHeight)
            dialogHeight = minHeight;
        // The max bound is checked second, so it wins when both apply; text that no longer fits
        // scrolls.
        if(maxHeight > 0 && dialogHeight > maxHeight)
            dialogHeight = maxHeight;
        // The text area runs from one border below the title down to the frame-80 row, which sits
        // one border above the bottom.
        textTop = titleHeight + border;
        textBottom = dialogHeight - border - interfaceFrames[80].height;
        firstLine = 0;
        // With atOnce the opening is already over; otherwise drawDialog grows the box for
        // DIALOG_OPENING ms from time.
        dialogOpened = atOnce ? time : time + DIALOG_OPENING;
        dialogReady = atOnce;
        dialogArrows = arrows;
        GameCanvas.leftChoice = leftChoice;
        GameCanvas.rightChoice = rightChoice;
        // Each dialog starts with the left choice highlighted.
        retrySelected = true;
    }

    static void hideDialog() {
        // With no lines, drawDialog draws nothing.
        dialogLines = null;
        dialogReady = false;
        setSoftKeys(0, 0);
    }

    static void scrollDialog(int direction) {
        // Example: 10 lines with 6 visible allow 0 to 4; 4 lines with 6 visible keep 0 through the
        // outer max.
        firstLine = Math.max(0, Math.min(firstLine + direction, dialogLines.length - visibleLines()));
    }

    private static int visibleLines() {
        // Counts whole lines only; a partial line at the bottom is left out.
        return (textBottom - textTop) / Resources.fontHeights[0];
    }

    static void drawDialog(Graphics g, int centreX, int centreY, long time) {
        if(dialogLines == null)
            return;
        int x = centreX - DIALOG_WIDTH / 2;
        // While opening, only the empty box is drawn, its height growing linearly around centreY;
        // 150 ms into a 300 ms opening a 128 px dialog is 128 * 150 / 300 = 64 px high.
        if(time < dialogOpened) {
            int height = (int) (dialogHeight * (DIALOG_OPENING - dialogOpened + time) / DIALOG_OPENING);
            drawBox(g, x, centreY - height / 2, DIALOG_WIDTH, height);
            return;
        }
        // Readiness comes from painting: a dialog that is never drawn never becomes ready.
        dialogReady = true;
        int y = centreY - dialogHeight / 2;
        int border = 2 + interfaceFrames[26].height;
        // showDialog set textTop to titleHeight + border, so the title height is recovered here.
        int titleHeight = textTop - border;
        int fontHeight = Resources.fontHeights[0];
        if(titleHeight > 0) {
            drawBox(g, x, y, DIALOG_WIDTH, titleHeight);
            Resources.drawString(g, centreX - Resources.stringWidth(dialogTitle, 0) / 2, y + border, dialogTitle, 0);
        }
        drawBox(g, x, y + titleHeight, DIALOG_WIDTH, dialogHeight - titleHeight);
        int lines = visibleLines();
        // Stops early when fewer lines remain below firstLine than fit.
        for(int i = 0; i < lines && firstLine + i < dialogLines.length; i++)
            Resources.drawString(g, x + border, y + textTop + i * fontHeight, dialogLines[firstLine + i], 0);
        int rowY = y + textBottom;
        int rowHeight = interfaceFrames[80].height;
        tile(g, 80, x + border, rowY, DIALOG_WIDTH - 2 * border, rowHeight);
        if(dialogArrows) {
            g.setColor(0xffffff);
            // An up arrow when lines are hidden above, a down arrow when lines are hidden below,
            // each inset 2 px within the row.
            if(firstLine > 0)
                g.fillTriangle(centreX - 5, rowY + rowHeight - 2, centreX + 5, rowY + rowHeight - 2, centreX, rowY + 2);
            if(firstLine + lines < dialogLines.length)
                g.fillTriangle(centreX - 5, rowY + 2, centreX + 5, rowY + 2, centreX, rowY + rowHeight - 2);
        }
        // Choices show only when leftChoice is set; the right one is right-aligned inside the
        // border and highlighted when retrySelected is false.
        if(leftChoice != 0) {
            drawChoice(g, x + border, rowY, leftChoice, retrySelected);
            drawChoice(g, x + DIALOG_WIDTH - border - Resources.stringWidth(Resources.getText(rightChoice), 0), rowY, rightChoice, !retrySelected);
        }
    }

    private static void drawChoice(Graphics g, int x, int y, int id, boolean selected) {
        String s = Resources.getText(id);
        if(selected) {
            // The highlight bar spans the text plus 1 px on each side and one font-0 height.
            g.setColor(0xc04000);
            g.fillRect(x - 1, y, Resources.stringWidth(s, 0) + 2, Resources.fontHeights[0]);
        }
        Resources.drawString(g, x, y, s, 0);
    }

    /**
     * The part of duration left since since, on the canvas clock, while running; else full.
     */
    static void drawTimeBar(Graphics g, long since, long duration, boolean running) {
        int width = 176;
        if(running)
            width = (int) Math.max(0L, 176L * (duration - (time - since)) / duration);
        tile(g, 33, 0, 0, width, interfaceFrames[33].height);
    }

    /**
     * A box in the dialog colour inside a border of frame 26.
     */
    static void drawBox(Graphics g, int x, int y, int width, int height) {
        // Fills first, then draws the frame-26 edges as thick as frame 26 is high, so the border
        // covers the fill's rim.
        int border = interfaceFrames[26].height;
        g.setColor(0x203060);
        g.fillRect(x, y, width, height);
        tile(g, 26, x, y, width, border);
        tile(g, 26, x, y + height - border, width, border);
        tile(g, 26, x, y, border, height);
        tile(g, 26, x + width - border, y, border, height);
    }

    private static void tile(Graphics g, int frame, int x, int y, int width, int height) {
        // Covers the area with whole copies of the frame from its top-left, each clipped to the
        // area, so the last column and row are cut rather than overhanging; width 10 with a 4 px
        // frame draws at x, x + 4 and x + 8, the last trimmed to 2 px.
        Rect r = interfaceFrames[frame];
        for(int i = x; i < x + width; i += r.width)
            for(int j = y; j < y + height; j += r.height)
                Resources.drawFrameClipped(g, interfaceSheet, frame, i, j, x, y, width, height);
    }

    private static String[] wrap(String text, int width) {
        String[] words = Resources.split(text);
        Vector lines = new Vector();
        String line = "";
        for(int i = 0; i < words.length; i++) {
            // Greedy wrap: words join the current line while it still fits width in font 0.
            String joined = line.length() == 0 ? words[i] : line + " " + words[i];
            // An empty line always takes its word, so a word wider than width gets a line of its
            // own.
            if(line.length() > 0 && Resources.stringWidth(joined, 0) > width) {
                lines.addElement(line);
                line = words[i];
            } else {
                line = joined;
            }
        }
        // Empty or all-space text gives no lines.
        if(line.length() > 0)
            lines.addElement(line);
        String[] s = new String[lines.size()];
        lines.copyInto(s);
        return s;
    }
}
