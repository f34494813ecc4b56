package Main;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import menu.MenuScreen;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Runs the real MIDlet in MicroEmulator's headless phone, once a test JVM, and presses its keys
 * as a player does. Starting it answers the sound prompt with the left soft key.
 */
public class Phone {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, BACK = -7;

    public static MahjongCanvas canvas;
    /** The canvas state right after the sound prompt's key. */
    static int stateAfterPrompt;

    public static synchronized MahjongCanvas start() {
        if (canvas == null) {
            Headless.main(new String[]{"--appclassloader", "system", "Main.MJ13MIDlet"});
            waitUntil(() -> Display.getDisplay(MJ13MIDlet.instance).getCurrent() instanceof MahjongCanvas);
            canvas = (MahjongCanvas) Display.getDisplay(MJ13MIDlet.instance).getCurrent();
            assertTrue(state() == 5);
            canvas.keyPressed(SOFT_LEFT);
            stateAfterPrompt = state();
            waitUntil(() -> state() == 2 && menu().state == 0);
        }
        return canvas;
    }

    /** Presses and releases a key, then waits a tick. */
    public static void press(int key) {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        pause(150);
    }

    public static int state() {
        return ((Integer) get(canvas, "state")).intValue();
    }

    public static MenuScreen menu() {
        return (MenuScreen) get(canvas, "menu");
    }

    /** Waits for the main menu's carousel to stand still. */
    public static void settle() {
        waitUntil(() -> state() == 2 && get(menu(), "displayedIndex").equals(get(menu(), "targetIndex")));
    }

    /** Turns the carousel to {@code entry} (0 new game, 1 continue, 2 help, 3 sound, 4 about, 5 exit, 6 more games). */
    public static void selectEntry(int entry) {
        settle();
        while (menuEntry() != entry) {
            press(RIGHT);
            settle();
        }
    }

    public static int menuEntry() {
        return ((Integer) get(menu(), "targetIndex")).intValue();
    }

    public static Object get(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void set(Object owner, String name, Object value) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(owner, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            pause(20);
        }
    }

    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
