/*
 * Reads resource bundles through ResourceLoader and checks each kind of entry: shorts, strings,
 * rows of bytes, raw bytes and images. It then checks AnimSprite's part bounds and frame timing by
 * drawing into an offscreen image and sampling one pixel.
 */
package engine.gfx.sprite;

import engine.gfx.core.ResourceLoader;

import javax.microedition.lcdui.Image;

import Main.Phone;
import org.junit.Test;

import static org.junit.Assert.*;

public class AnimSpriteTest {

    @Test
    public void eachKindOfBundleEntryReadsBackAsWritten() {
        // Resources and images need the running emulator; start() does nothing after its first
        // call in the JVM.
        Phone.start();
        ResourceLoader loader = new ResourceLoader();
        loader.open("/ScreenWH");
        assertArrayEquals(new short[]{240, 320, 0}, loader.getShorts(0));
        loader.open("/TextIntro");
        assertEquals(4, loader.getStrings(0).length);
        loader.open("/DataMenu");
        assertArrayEquals(new byte[]{4, 5, 1, 3, 2, 12, -1, 0}, loader.getData(8)[0]);
        assertEquals((byte) 0x89, loader.read(6)[0]);
        loader.open("/DataLoad");
        assertEquals(16, loader.getImage(1).getWidth());
        loader.close();
    }

    @Test
    public void framePartBoundsAndAnimationsRepeat() {
        Phone.start();
        ResourceLoader loader = new ResourceLoader();
        loader.open("/DataMenu");
        int[] rect = new int[4];
        new AnimSprite(loader, 16).getBounds(rect, 10, 1, 0);
        assertArrayEquals(new int[]{-100, -20, -50, 20}, rect);
        AnimSprite arrow = new AnimSprite(loader, 23);
        arrow.setData(loader.read(29));
        // The arrow's frame 0 shows for ticks 0-2 at y -34, frame 1 for ticks 3-5 at y -31.
        assertTrue(arrowAtTop(arrow, 6));
        assertFalse(arrowAtTop(arrow, 3));
        // Frames repeat every six ticks, so tick 6 shows frame 0 again and tick 11 falls in frame
        // 1's span.
        assertFalse(arrowAtTop(arrow, 11));
    }

    private static boolean arrowAtTop(AnimSprite arrow, int tick) {
        Image image = Image.createImage(100, 100);
        AnimSprite.setClip(0, 0, 100, 100);
        arrow.draw(0, 50, 0, tick, 0, image.getGraphics());
        int[] pixel = new int[1];
        // Samples 33 pixels above the anchor at y 50. A frame drawn from y -34 covers that pixel,
        // one from -31 does not, and an untouched pixel stays the mutable image's white.
        image.getRGB(pixel, 0, 1, 20, 50 - 33, 1, 1);
        return (pixel[0] & 0xffffff) != 0xffffff;
    }
}
