/*
 * Drives the running MIDlet through the Phone helpers, pressing keys on the shared canvas and
 * reading private fields by reflection to check canvas and menu states. The emulator is started
 * once per JVM, so the tests share one canvas. The setup step puts each test back on the main menu
 * (canvas state 2, menu state 0) with the carousel standing still. Tests that go deeper into other
 * screens back out, or reset the state, at their own end.
 */
package Main;

import menu.MenuScreen;
import menu.TextBox;
import org.junit.Before;
import org.junit.Test;

import static Main.Phone.*;
import static org.junit.Assert.*;

/** The sound prompt, intro, loading, menu pages, pickers and key map, by the canvas's key events. */
public class MenuScreensTest {

    @Before
    public void onMainMenu() {
        start();
        // Only a menu page inside canvas state 2 is undone here, with one BACK. Any other screen a
        // test leaves open stays open, which is why later tests clean up after themselves.
        if (state() == 2 && menu().state != 0) {
            press(BACK);
        }
        // Waits until displayedIndex has caught up with targetIndex; until then menuEntry()
        // reports a carousel that is still turning.
        settle();
    }

    @Test
    public void soundPromptGoesThroughIntroAndLoadingToTheMenu() {
        // The left soft key on the sound prompt (state 5) leaves the canvas in state 0 at once and
        // turns sound on. By the time the menu is up, loadStep has reached 101.
        assertEquals(0, stateAfterPrompt);
        assertTrue(MahjongCanvas.soundOn);
        assertEquals(101, MahjongCanvas.loadStep);
        assertEquals(0, menu().state);
    }

    @Test
    public void carouselCyclesSevenEntriesAndLightsTheHeldArrow() {
        selectEntry(0);
        // RIGHT from entry 0 visits 1, 2, 6, 3, 4, 5 and returns to 0, so seven presses make one
        // full turn.
        int[] order = {1, 2, 6, 3, 4, 5, 0};
        for (int i = 0; i < order.length; i++) {
            canvas.keyPressed(RIGHT);
            // Slot 1 of arrowPressed lights while RIGHT is held and clears on release,
            // independently of the carousel move.
            assertTrue(((boolean[]) get(menu(), "arrowPressed"))[1]);
            canvas.keyReleased(RIGHT);
            assertFalse(((boolean[]) get(menu(), "arrowPressed"))[1]);
            settle();
            assertEquals(order[i], menuEntry());
        }
        // LEFT from entry 0 goes back to 5, the last entry before 0 in that order.
        press(LEFT);
        settle();
        assertEquals(5, menuEntry());
        press(BACK);
        assertEquals(0, menu().state);
        assertEquals(2, state());
    }

    @Test
    public void helpScrollsByLineAndStartsAtTheTopAgain() {
        selectEntry(2);
        press(FIRE);
        assertEquals(1, menu().state);
        TextBox help = (TextBox) get(menu(), "dialog");
        // RIGHT and FIRE each move the help text down one line, giving scrollLine 2; LEFT moves it
        // back up.
        press(RIGHT);
        press(FIRE);
        assertEquals(2, help.scrollLine);
        press(LEFT);
        assertEquals(1, help.scrollLine);
        press(BACK);
        selectEntry(2);
        press(FIRE);
        assertEquals(0, ((TextBox) get(menu(), "dialog")).scrollLine);
    }

    @Test
    public void aboutHasTwoPages() {
        selectEntry(4);
        press(FIRE);
        assertEquals(2, menu().state);
        press(RIGHT);
        assertEquals(2, get(menu(), "aboutPage"));
        press(LEFT);
        assertEquals(1, get(menu(), "aboutPage"));
        press(BACK);
        assertEquals(0, menu().state);
    }

    @Test
    public void soundEntryFlipsTheSoundFlag() {
        selectEntry(3);
        // The flag is forced on first so that one FIRE has a known result; a second FIRE turns it
        // back on.
        MenuScreen.soundOn = true;
        press(FIRE);
        assertFalse(MenuScreen.soundOn);
        assertNull("the menu music stops", get(MahjongCanvas.sound, "music"));
        assertEquals(0, menu().state);
        press(FIRE);
        assertTrue(MenuScreen.soundOn);
    }

    @Test
    public void moreGamesAndExitConfirmAndGoBack() {
        selectEntry(6);
        press(FIRE);
        assertEquals(9, menu().state);
        press(SOFT_LEFT);
        assertEquals(0, menu().state);
        selectEntry(5);
        press(FIRE);
        assertEquals(12, menu().state);
        press(SOFT_LEFT);
        assertEquals(0, menu().state);
        // The carousel still rests on exit, so FIRE reopens the confirmation, and BACK there leads
        // to menu state 10.
        press(FIRE);
        press(BACK);
        assertEquals(10, menu().state);
        // Put back by hand, because the setup only presses BACK once and expects that to reach the
        // carousel.
        menu().state = 0;
    }

    @Test
    public void modeSelectionTogglesAndGoesBack() {
        selectEntry(0);
        press(FIRE);
        assertEquals(22, state());
        press(RIGHT);
        assertEquals(8, get(canvas, "menuSelection"));
        press(LEFT);
        assertEquals(7, get(canvas, "menuSelection"));
        press(BACK);
        assertEquals(2, state());
    }

    @Test
    public void stagePickerWrapsAndSwapsTheDescription() {
        selectEntry(0);
        press(FIRE);
        press(RIGHT);
        press(FIRE);
        assertEquals(222, state());
        // LEFT from the first of four stages wraps to index 3; RIGHT from 3 wraps back to 0.
        press(LEFT);
        assertEquals(3, get(canvas, "selectedIndex"));
        // The shown description follows activeIndex, which trails selectedIndex, so the test waits
        // for it before pressing again.
        waitUntil(() -> get(canvas, "activeIndex").equals(3));
        press(RIGHT);
        assertEquals(0, get(canvas, "selectedIndex"));
        press(BACK);
        assertEquals(22, state());
        press(BACK);
    }

    @Test
    public void continueStartsFromTheStoredPlace() {
        MahjongCanvas.gameOptions.stage = 1;
        MahjongCanvas.gameOptions.level = 2;
        selectEntry(1);
        press(FIRE);
        assertEquals(3, state());
        assertEquals(1, MahjongCanvas.playMode);
        GameRoundTest.leaveGame();
    }

    @Test
    public void keysMapToActionsDigitsAndSwappedSoftKeys() {
        assertEquals(MahjongCanvas.ACTION_SOFT_LEFT, MahjongCanvas.mapKeyCode(-6));
        assertEquals(MahjongCanvas.ACTION_BACK, MahjongCanvas.mapKeyCode(-7));
        assertEquals(MahjongCanvas.DIGIT_5, MahjongCanvas.mapKeyCode('5'));
        assertEquals(MahjongCanvas.ACTION_HASH, MahjongCanvas.mapKeyCode('#'));
        assertEquals(0, MahjongCanvas.mapKeyCode(999));
        // softKeysSwapped is static, so the finally block restores it for every later test that
        // maps keys.
        MahjongCanvas.softKeysSwapped = true;
        try {
            assertEquals(MahjongCanvas.ACTION_DOWN, MahjongCanvas.mapKeyCode(-6));
            assertEquals(MahjongCanvas.ACTION_RIGHT, MahjongCanvas.mapKeyCode(-5));
        } finally {
            MahjongCanvas.softKeysSwapped = false;
        }
    }
}
