package engine.gfx.sprite;

import engine.gfx.core.ResourceLoader;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite sheet read from six bundle entries: module rectangles, the part count of each frame,
 * the frame parts, the length of each animation, the frames of the animations and how many ticks
 * each of those frames shows. Its image is set apart, from the entry after them.
 */
public class AnimSprite {

    /** Four shorts a module: x, y, width and height in the image. */
    public short[] modules;

    /** Four shorts a part: module, flags, x and y from the drawing point. */
    public short[][] frames;

    /** The frame indices of each animation. */
    public short[][] animations;

    /** Ticks that each frame of each animation shows. */
    private short[][] durations;

    private Image image;

    private static int clipX;
    private static int clipY;
    private static int clipWidth = Short.MAX_VALUE;
    private static int clipHeight = Short.MAX_VALUE;

    public AnimSprite(ResourceLoader loader, int first) {
        modules = loader.getShorts(first);
        frames = split(loader.getShorts(first + 1), loader.getShorts(first + 2), 4);
        short[] animationLengths = loader.getShorts(first + 3);
        animations = split(animationLengths, loader.getShorts(first + 4), 1);
        durations = split(animationLengths, loader.getShorts(first + 5), 1);
    }

    /** Cuts {@code values} into rows of {@code counts[i] * width} values. */
    private static short[][] split(short[] counts, short[] values, int width) {
        short[][] rows = new short[counts.length][];
        int start = 0;
        for (int i = 0; i < counts.length; i++) {
            rows[i] = new short[counts[i] * width];
            System.arraycopy(values, start, rows[i], 0, rows[i].length);
            start += rows[i].length;
        }
        return rows;
    }

    /** Sets the image from its PNG bytes. */
    public void setData(byte[] png) {
        image = Image.createImage(png, 0, png.length);
    }

    /** Sets the area that the sprites of every sheet draw in. */
    public static void setClip(int x, int y, int width, int height) {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
    }

    /**
     * Puts the left, top, right and bottom of a frame's part, from the drawing point, into
     * {@code rect}. The game draws untransformed, so {@code flags} is 0.
     */
    public void getBounds(int[] rect, int frame, int part, int flags) {
        short[] parts = frames[frame];
        int module = parts[part * 4] * 4;
        rect[0] = parts[part * 4 + 2];
        rect[1] = parts[part * 4 + 3];
        rect[2] = rect[0] + modules[module + 2];
        rect[3] = rect[1] + modules[module + 3];
    }

    /** Draws every part of {@code frame} at (x, y). */
    public void drawFrame(int x, int y, int frame, int flags, Graphics g) {
        short[] parts = frames[frame];
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        for (int part = 0; part < parts.length; part += 4) {
            int module = parts[part] * 4;
            g.drawRegion(image, modules[module], modules[module + 1], modules[module + 2],
                    modules[module + 3], Sprite.TRANS_NONE, x + parts[part + 2], y + parts[part + 3],
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws the frame of {@code animation} that shows at tick {@code tick}; the animation repeats
     * when its ticks run out.
     */
    public void draw(int x, int y, int animation, int tick, int flags, Graphics g) {
        short[] ticks = durations[animation];
        int total = 0;
        for (int i = 0; i < ticks.length; i++) {
            total += ticks[i];
        }
        tick %= total;
        int index = 0;
        while (tick >= ticks[index]) {
            tick -= ticks[index++];
        }
        drawFrame(x, y, animations[animation][index], flags, g);
    }
}
