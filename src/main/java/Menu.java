/*
 * Keeps a list of text ids and a highlighted index. GameCanvas routes every key here while its
 * menu field is non-null and paints the menu over the scene. Choosing the first item sets that
 * field back to null, which also restarts the canvas clock; choosing any other item ends the
 * program through GameCanvas.exit.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A menu over the scene; the canvas hands it the keys while it is open. Type 7 is the pause menu
 * of a race: Continue and Exit.
 */
final class Menu {

    private final GameCanvas canvas;
    private int[] items;
    private int selected;

    Menu(GameCanvas canvas) {
        this.canvas = canvas;
    }

    void open(byte type) {
        switch (type) {
            case 7:
                // Text 37 is item 0 and text 4 is item 1.
                items = new int[] {37, 4};
                break;
        }
        selected = 0;
    }

    /**
     * 2 and 8 move, 5 or the left soft key choose: Continue closes the menu, Exit ends the
     * program.
     */
    void keyPressed(int key) {
        switch (key) {
            case Canvas.KEY_NUM2:
                // Adding length - 1 before the modulo wraps upward without a negative index: with
                // 2 items, 0 goes to 1.
                selected = (selected + items.length - 1) % items.length;
                break;

            case Canvas.KEY_NUM8:
                selected = (selected + 1) % items.length;
                break;

            case -6:
            case Canvas.KEY_NUM5:
                if(selected == 0)
                    canvas.menu = null;
                else
                    canvas.exit();
                break;
        }
    }

    void paint(Graphics g) {
        // The box is centred on (88, 110) and is 120 px wide, with 6 px above and below the rows;
        // each row is one font-0 height plus 4 px.
        int lineHeight = Resources.fontHeights[0] + 4;
        int height = items.length * lineHeight + 12;
        int y = 110 - height / 2 + 6;
        GameCanvas.drawBox(g, 28, 110 - height / 2, 120, height);
        for(int i = 0; i < items.length; i++) {
            String s = Resources.getText(items[i]);
            int x = 88 - Resources.stringWidth(s, 0) / 2;
            if(i == selected) {
                g.setColor(0xc04000);
                g.fillRect(36, y + i * lineHeight, 104, lineHeight);
            }
            Resources.drawString(g, x, y + i * lineHeight + 2, s, 0);
        }
    }
}
