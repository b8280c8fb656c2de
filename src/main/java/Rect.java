/**
 * A rectangle in pixels: a sprite frame, a hit box or a screen area.
 */
final class Rect {

    /**
     * x and y are the top-left corner; Resources.intersects counts the right and bottom edges as
     * outside.
     */
    int x;
    int y;
    int width;
    int height;

    Rect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
