/*
 * A static store for everything the game loads, plus small maths and text helpers. openPackage
 * reads a package's frame table into a Rect[] under each image name; addImage then swaps that
 * array for a SpriteSheet; loadAnimation looks its sheets up through getSheet, so calls must come
 * in that order. Each animation keeps its start time in a one-element array that startAnimation
 * writes and drawAnimation reads. Texts load lazily on the first getText, and every file goes
 * through readLines and split.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Packages of sprite sheets, images, animations, texts, fonts, integer maths and random numbers.
 * <p>
 * The resource files are plain UTF-8 text, one entry a line, fields split by spaces:
 * <ul>
 * <li>A package's frame table: an image's name starts its table, then each frame is
 * "index x y width height".</li>
 * <li>An *.anm2 file: "package image" names the sheet of the animations below it, an
 * animation's name starts it, then each frame is "frame dx dy ms", its top-left at (x + dx,
 * y + dy) for ms milliseconds.</li>
 * <li>texts.txt: the text of id n is line n, counted from 0.</li>
 * </ul>
 */
final class Resources {

    /**
     * Index 0 is plain medium system, 1 bold small; fontColors and fontHeights use the same
     * indexes.
     */
    private static final Font[] fonts = {
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL)
    };
    private static final int[] fontColors = {0xffffff, 0xffff00};
    static final int[] fontHeights = {fonts[0].getHeight(), fonts[1].getHeight()};
    private static final Random random = new Random();
    // Package name to a table of image name to its Rect[] frames, a SpriteSheet once added
    private static final Hashtable packages = new Hashtable();
    // File name to a table of animation name to {SpriteSheet, Vector of int[4] frames, long[1] start}
    private static final Hashtable animations = new Hashtable();
    private static String[] texts;

    static void openPackage(String pkg) {
        Hashtable table = new Hashtable();
        String[] lines = readLines("/" + pkg);
        Vector frames = null;
        for(int i = 0; i < lines.length; i++) {
            String[] t = split(lines[i]);
            // A one-word line opens the next image's frame list; lines with other word counts,
            // blank ones included, are skipped.
            if(t.length == 1) {
                frames = new Vector();
                table.put(t[0], frames);
            } else if(t.length == 5) {
                int index = Integer.parseInt(t[0]);
                // Frames may come in any order: the list grows to the highest index and leaves
                // null where an index is missing, so frames 0 and 2 give a Rect[3] with null at 1.
                if(frames.size() <= index)
                    frames.setSize(index + 1);
                frames.setElementAt(new Rect(Integer.parseInt(t[1]), Integer.parseInt(t[2]), Integer.parseInt(t[3]), Integer.parseInt(t[4])), index);
            }
        }
        // Each frame list becomes a Rect[] for addImage and drawFrame to index.
        for(Enumeration e = table.keys(); e.hasMoreElements();) {
            Object name = e.nextElement();
            Vector v = (Vector) table.get(name);
            Rect[] rects = new Rect[v.size()];
            v.copyInto(rects);
            table.put(name, rects);
        }
        packages.put(pkg, table);
    }

    static void addImage(String pkg, String name, Image image) {
        Hashtable table = (Hashtable) packages.get(pkg);
        // Replaces the image's Rect[] with a SpriteSheet, so getSheet finds a sheet only after
        // this.
        table.put(name, new SpriteSheet(image, (Rect[]) table.get(name)));
    }

    static SpriteSheet getSheet(String pkg, String name) {
        return (SpriteSheet) ((Hashtable) packages.get(pkg)).get(name);
    }

    static void closePackage(String pkg) {
        packages.remove(pkg);
    }

    static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch(IOException e) {
            // A missing image fails at once, with the path in the message.
            throw new RuntimeException(path + ": " + e);
        }
    }

    static Image createImage(int width, int height) {
        return Image.createImage(width, height);
    }

    static void drawFrame(Graphics g, SpriteSheet sheet, int frame, int x, int y) {
        Rect r = sheet.frames[frame];
        // Places the frame's top-left at (x, y), untransformed.
        g.drawRegion(sheet.image, r.x, r.y, r.width, r.height, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }

    static void drawFrameClipped(Graphics g, SpriteSheet sheet, int frame, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight) {
        // Saves the clip, narrows it to the given area, draws, then restores it, so the caller's
        // clip is unchanged.
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(clipX, clipY, clipWidth, clipHeight);
        drawFrame(g, sheet, frame, x, y);
        g.setClip(cx, cy, cw, ch);
    }

    static void loadAnimation(String file) {
        Hashtable table = new Hashtable();
        String[] lines = readLines("/" + file);
        SpriteSheet sheet = null;
        Vector frames = null;
        for(int i = 0; i < lines.length; i++) {
            String[] t = split(lines[i]);
            // A two-word line switches the sheet for the animations that follow; each animation
            // keeps the sheet current at its name line.
            if(t.length == 2) {
                sheet = getSheet(t[0], t[1]);
            } else if(t.length == 1) {
                frames = new Vector();
                // The start time sits in a long[1] so startAnimation can change it in place.
                table.put(t[0], new Object[] {sheet, frames, new long[1]});
            } else if(t.length == 4) {
                frames.addElement(new int[] {Integer.parseInt(t[0]), Integer.parseInt(t[1]), Integer.parseInt(t[2]), Integer.parseInt(t[3])});
            }
        }
        animations.put(file, table);
    }

    static void unloadAnimation(String file) {
        animations.remove(file);
    }

    static void startAnimation(String name, String file, long time) {
        ((long[]) getAnimation(name, file)[2])[0] = time;
    }

    /**
     * Draws the frame due at time. start -1 takes the time given to startAnimation. A looping
     * animation repeats and returns true; any other returns false once past its end, still
     * drawing its last frame.
     */
    static boolean drawAnimation(Graphics g, String name, String file, int x, int y, long time, long start, boolean loop) {
        Object[] animation = getAnimation(name, file);
        Vector frames = (Vector) animation[1];
        if(start == -1L)
            start = ((long[]) animation[2])[0];
        // total is the length of one pass in ms, the sum of the frame durations.
        int total = 0;
        for(int i = 0; i < frames.size(); i++)
            total += ((int[]) frames.elementAt(i))[3];
        long t = time - start;
        // Decided before the modulo, so a non-looping animation reports its end while t still
        // counts from start.
        boolean running = loop || t < total;
        if(loop)
            t %= total;
        int[] frame = null;
        // Walks the frames, subtracting durations until t falls inside one; past the end the walk
        // runs out on the last frame. Example: with frames of 100 and 200 ms, t = 250 draws the
        // second frame, and a time before start draws the first.
        for(int i = 0; i < frames.size(); i++) {
            frame = (int[]) frames.elementAt(i);
            if(t < frame[3])
                break;
            t -= frame[3];
        }
        drawFrame(g, (SpriteSheet) animation[0], frame[0], x + frame[1], y + frame[2]);
        return running;
    }

    private static Object[] getAnimation(String name, String file) {
        return (Object[]) ((Hashtable) animations.get(file)).get(name);
    }

    static int percent(int value, int percent) {
        // Integer maths truncating toward zero: percent(7, 50) is 3.
        return value * percent / 100;
    }

    static int toPercent(int part, int whole) {
        // Truncating, so toPercent(1, 3) is 33; whole must not be 0.
        return part * 100 / whole;
    }

    /**
     * The sine of an angle in degrees, times 1000.
     */
    static int sin(int degrees) {
        // Adding 0.5 before floor rounds to the nearest value: sin(30) is 500 and sin(90) is 1000.
        return (int) Math.floor(Math.sin(Math.toRadians(degrees)) * 1000 + 0.5);
    }

    static int sqrt(int n) {
        // The double root can be off by one after the cast; the two loops settle on the floor
        // root, so sqrt(15) is 3 and sqrt(16) is 4.
        int r = (int) Math.sqrt(n);
        while(r * r > n)
            r--;
        while((r + 1) * (r + 1) <= n)
            r++;
        return r;
    }

    /**
     * A random value in 0…n-1; 0 where n is 0 or less, as the random part of a gap that the
     * scene has already used up.
     */
    static int random(int n) {
        return n > 0 ? random.nextInt(n) : 0;
    }

    /**
     * A random value within percent of base, ends included: side 0 either way, 1 at or above
     * base, -1 at or below.
     */
    static int randomAround(int base, int percent, int side) {
        // Example: base 200 at 10 gives d 20, so side 0 returns 180 to 220, side 1 200 to 220 and
        // side -1 180 to 200; the + 1 makes the far end reachable.
        int d = percent(base, percent);
        switch (side) {
            case 1:
                return base + random(d + 1);
            case -1:
                return base - random(d + 1);
            default:
                return base - d + random(2 * d + 1);
        }
    }

    /**
     * Whether the rectangles overlap; touching edges do not.
     */
    static boolean intersects(Rect a, Rect b) {
        // Strict comparisons: (0, 0, 10, 10) and (10, 0, 10, 10) share an edge and do not overlap.
        return a.x < b.x + b.width && b.x < a.x + a.width && a.y < b.y + b.height && b.y < a.y + a.height;
    }

    static String getText(int id) {
        // texts.txt is read on the first call only.
        if(texts == null)
            texts = readLines("/texts.txt");
        return texts[id];
    }

    static int stringWidth(String s, int font) {
        return fonts[font].stringWidth(s);
    }

    static void drawString(Graphics g, int x, int y, String s, int font) {
        // Sets the font and its colour every time, so text never takes the colour of the last
        // fill.
        g.setFont(fonts[font]);
        g.setColor(fontColors[font]);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    private static String[] readLines(String path) {
        Vector lines = new Vector();
        try {
            InputStream in = Resources.class.getResourceAsStream(path);
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer line = new StringBuffer();
            for(int c = reader.read(); c != -1; c = reader.read()) {
                // Splits on \n and drops \r, so CRLF files give the same lines; blank lines in the
                // middle stay as empty entries, which keeps text ids aligned with line numbers.
                if(c == '\n') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                } else if(c != '\r') {
                    line.append((char) c);
                }
            }
            // A last line with no newline is kept; a trailing newline adds no empty entry.
            if(line.length() > 0)
                lines.addElement(line.toString());
            reader.close();
        } catch(IOException e) {
            throw new RuntimeException(path + ": " + e);
        }
        String[] s = new String[lines.size()];
        lines.copyInto(s);
        return s;
    }

    static String[] split(String line) {
        Vector words = new Vector();
        for(int i = 0; i < line.length();) {
            // Only the space character separates words; runs of spaces give no empty words, so "a
            // b " yields a and b.
            int j = line.indexOf(' ', i);
            if(j < 0)
                j = line.length();
            if(j > i)
                words.addElement(line.substring(i, j));
            i = j + 1;
        }
        String[] s = new String[words.size()];
        words.copyInto(s);
        return s;
    }
}
