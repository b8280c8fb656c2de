/*
 * Pairs an image with its frame rectangles; Resources.drawFrame cuts frame i from the image using
 * frames[i].
 */
import javax.microedition.lcdui.Image;

/**
 * An image and the frames cut from it, indexed as in its package's frame table.
 */
final class SpriteSheet {

    Image image;
    Rect[] frames;

    SpriteSheet(Image image, Rect[] frames) {
        this.image = image;
        this.frames = frames;
    }
}
