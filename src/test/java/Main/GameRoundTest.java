/*
 * Drives whole games through the canvas's key events and checks the results in GameScene's fields,
 * many of them private and read or written by name. Each test starts from the main menu and waits
 * on GameScene.phase, whose numbers 1, 2 and 21 are PHASE_PLAYER, PHASE_CLAIM and PHASE_RESULT.
 * GameScene.directStart is static and outlives a test, so a test that sets it puts it back.
 */
package Main;

import cards.GameScene;
import org.junit.Before;
import org.junit.Test;

import static Main.Phone.*;
import static org.junit.Assert.*;

/** Rounds, story and stage progress and the pause menu, through the canvas's key events. */
public class GameRoundTest {

    /**
     * Four sets (1 1 1, 2 3 4, 11 12 13, 21 22 23) and the pair 31 31: 14 tiles, which is 3 * (4 -
     * 0) + 2 with no melds, so isComplete accepts it.
     */
    private static final byte[] COMPLETE = {1, 1, 1, 2, 3, 4, 11, 12, 13, 21, 22, 23, 31, 31};

    @Before
    public void onMainMenu() {
        start();
        settle();
    }

    static GameScene scene() {
        return (GameScene) get(canvas, "gameScene");
    }

    /** Waits for the first turn of a round. */
    static void waitForTurn() {
        waitUntil(() -> state() == 3 && GameScene.phase == 1);
    }

    /** Leaves a game through the pause menu's second entry. */
    static void leaveGame() {
        waitForTurn();
        press(BACK);
        assertTrue(scene().paused);
        // DOWN moves the pause selection from 0 to 1, and FIRE on entry 1 makes handleKey return 1
        // and clear directStart.
        press(DOWN);
        press(FIRE);
        waitUntil(() -> state() == 2 && menu().state == 0);
    }

    /** Gives the player a complete hand and takes the self-drawn win. */
    static void winRound() {
        waitForTurn();
        System.arraycopy(COMPLETE, 0, (byte[]) ((byte[][]) get(scene(), "hands"))[0], 0, 14);
        ((int[]) get(scene(), "handSizes"))[0] = 14;
        ((int[]) get(scene(), "meldCounts"))[0] = 0;
        set(scene(), "offer", 1);
        press(SOFT_LEFT);
        assertEquals(21, GameScene.phase);
    }

    static void startStory() {
        selectEntry(0);
        press(FIRE);
        press(FIRE);
        assertEquals(3, state());
        assertEquals(0, MahjongCanvas.playMode);
    }

    @Test
    public void aRoundIsPlayedToItsResult() {
        startStory();
        while (GameScene.phase != 21) {
            waitUntil(() -> GameScene.phase == 1 || GameScene.phase == 2 || GameScene.phase == 21);
            if (GameScene.phase != 21) {
                // Takes any win offer; otherwise FIRE discards the tile under the cursor on a turn
                // or passes a claim.
                canvas.keyPressed(get(scene(), "offer").equals(1) ? SOFT_LEFT : FIRE);
            }
        }
        int winner = ((Integer) get(scene(), "winner")).intValue();
        // Only a drawn round (winner -1) scores 0, since a win starts from 1 point.
        assertEquals(winner == -1, get(scene(), "points").equals(0));
        press(BACK);
        assertEquals(21, GameScene.phase);
        assertFalse(scene().paused);
        press(FIRE);
        if (winner == 1) {
            waitUntil(() -> state() == 2);
        } else {
            assertEquals(winner == 0 ? 1 : 0, scene().level);
            leaveGame();
        }
    }

    @Test
    public void storyMovesToTheNextStageAndALossEndsIt() {
        startStory();
        waitForTurn();
        // With level 2, the win makes ++level reach 3, so level goes back to 0 and the story moves
        // to stage 1.
        scene().level = 2;
        winRound();
        press(FIRE);
        assertEquals(1, scene().stage);
        assertEquals(0, scene().level);
        assertEquals(1, MahjongCanvas.gameOptions.stage);
        waitForTurn();
        byte[][] hands = (byte[][]) get(scene(), "hands");
        // The opponent waits on 41. The player discards 41 from index 0, so claimOn finds a win
        // and the result page opens at once.
        System.arraycopy(new byte[]{1, 2, 3, 11, 12, 13, 21, 22, 23, 31, 31, 31, 41}, 0, hands[1], 0, 13);
        ((int[]) get(scene(), "handSizes"))[1] = 13;
        ((int[]) get(scene(), "meldCounts"))[1] = 0;
        hands[0][0] = 41;
        set(scene(), "cursor", 0);
        press(FIRE);
        assertEquals(21, GameScene.phase);
        press(FIRE);
        waitUntil(() -> state() == 2 && menu().state == 0);
        assertEquals(1, MahjongCanvas.gameOptions.stage);
        assertFalse(GameScene.directStart);
    }

    @Test
    public void aStageModeGameReturnsToTheStagePicker() {
        selectEntry(0);
        press(FIRE);
        press(RIGHT);
        press(FIRE);
        press(RIGHT);
        press(FIRE);
        assertEquals(3, state());
        assertEquals(3, MahjongCanvas.playMode);
        assertEquals(1, scene().stage);
        waitForTurn();
        scene().level = 2;
        winRound();
        press(FIRE);
        waitUntil(() -> state() == 222);
        assertTrue(GameScene.directStart);
        GameScene.directStart = false;
        press(BACK);
        press(BACK);
        assertEquals(2, state());
    }

    @Test
    public void pauseMenuResumesAndLeavingTheAppPauses() {
        startStory();
        waitForTurn();
        canvas.hideNotify();
        assertTrue(scene().paused);
        press(FIRE);
        assertFalse(scene().paused);
        press(BACK);
        press(UP);
        // UP then DOWN gives (0 + 2) % 3 = 2, then (2 + 1) % 3 = 0, so FIRE resumes play.
        press(DOWN);
        press(FIRE);
        assertFalse(scene().paused);
        leaveGame();
    }
}
