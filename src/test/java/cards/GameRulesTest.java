/*
 * Tests GameScene's rules directly on a fresh scene, without pressing keys on the emulator. Each
 * setup installs a silent SoundPlayer, default GameOptions, play mode 0, no shown bonus tiles, and
 * a draw position of 26. The helpers write tiles into a hand or call the static isComplete. The
 * tests then call claim, kong, discard, scoring and round-end methods and read the scene's fields
 * and the shared statics.
 */
package cards;

import Main.MahjongCanvas;
import menu.GameOptions;
import menu.MenuScreen;
import menu.SoundPlayer;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/** The rules a round rests on, and the story's progress after it. */
public class GameRulesTest {

    private GameScene scene;

    @Before
    public void newScene() {
        MenuScreen.soundOn = false;
        MahjongCanvas.sound = new SoundPlayer();
        MahjongCanvas.gameOptions = new GameOptions();
        MahjongCanvas.playMode = 0;
        // CardTable.tileCount is static; it is zeroed here so counts such as the claimed-kong
        // test's 1 start from nothing.
        CardTable.tileCount = 0;
        scene = new GameScene();
        // Far from the wall's end; tests that need the end move next to 134, where wallLeft() is
        // 1, or to 135.
        scene.next = 26;
    }

    private void hand(int side, int... tiles) {
        for (int i = 0; i < tiles.length; i++) {
            scene.hands[side][i] = (byte) tiles[i];
        }
        scene.handSizes[side] = tiles.length;
    }

    /**
     * Builds a byte hand of exactly the given tiles; sets is the number of melds already laid down
     * outside those tiles.
     */
    private static boolean complete(int sets, int... tiles) {
        byte[] bytes = new byte[tiles.length];
        for (int i = 0; i < tiles.length; i++) {
            bytes[i] = (byte) tiles[i];
        }
        return GameScene.isComplete(bytes, tiles.length, sets);
    }

    @Test
    public void completeHandsCountMeldsAndIncompleteOnesDoNot() {
        assertTrue(complete(0, 1, 1, 1, 2, 3, 4, 11, 12, 13, 21, 22, 23, 31, 31));
        assertTrue(complete(0, 1, 1, 2, 2, 3, 3, 5, 6, 7, 41, 41, 41, 9, 9));
        // Eleven tiles with one set already melded are complete. The same eleven tiles with zero
        // sets fail on the next line, so the tile count has to match the melds.
        assertTrue(complete(1, 2, 3, 4, 11, 12, 13, 21, 22, 23, 31, 31));
        assertFalse(complete(0, 2, 3, 4, 11, 12, 13, 21, 22, 23, 31, 31));
        assertFalse(complete(0, 31, 32, 33, 2, 3, 4, 11, 12, 13, 21, 22, 23, 5, 5));
        assertFalse(complete(0, 8, 9, 11, 2, 3, 4, 11, 12, 13, 21, 22, 23, 5, 5));
    }

    @Test
    public void claimsAreOfferedOnlyWhenAllowed() {
        hand(GameScene.PLAYER, 5, 5, 5, 7, 11, 12, 13, 21, 22, 23, 31, 31, 31);
        // Three 5s in hand make a kong offer on a 5. A 7 completes 5-5-5, 7-7, two runs and three
        // 31s, so it is offered as a win. An 8 is not offered at all, so no run claims are made.
        assertEquals(GameScene.OFFER_KONG, scene.claimOn(GameScene.PLAYER, (byte) 5));
        assertEquals(GameScene.OFFER_NONE, scene.claimOn(GameScene.PLAYER, (byte) 8));
        assertEquals(GameScene.OFFER_WIN, scene.claimOn(GameScene.PLAYER, (byte) 7));
        scene.next = 134;
        assertEquals(1, scene.wallLeft());
        // With one tile left there is no room for a kong's replacement draw, so the same 5 is only
        // offered as a pong.
        assertEquals(GameScene.OFFER_PONG, scene.claimOn(GameScene.PLAYER, (byte) 5));
        hand(GameScene.PLAYER, 8, 8, 1, 2);
        assertEquals(GameScene.OFFER_PONG, scene.claimOn(GameScene.PLAYER, (byte) 8));
        assertEquals(GameScene.OFFER_NONE, scene.claimOn(GameScene.PLAYER, (byte) 1));
    }

    @Test
    public void aConcealedKongNeedsFourAndRoomForAReplacementAndABonusTile() {
        hand(GameScene.PLAYER, 5, 5, 5, 5, 7);
        // Returns the tile value that has four copies, here 5, or 0 when there is no kong. It
        // gives 0 near the wall's end and with only three copies.
        assertEquals(5, scene.concealedKong(GameScene.PLAYER));
        scene.next = 134;
        assertEquals(0, scene.concealedKong(GameScene.PLAYER));
        hand(GameScene.PLAYER, 5, 5, 5, 7);
        scene.next = 26;
        assertEquals(0, scene.concealedKong(GameScene.PLAYER));
    }

    @Test
    public void aClaimedKongShowsAnotherBonusTileAndDrawsAReplacement() {
        hand(GameScene.PLAYER, 5, 5, 5, 7, 11, 12, 13, 21, 22, 23, 31, 31, 31);
        scene.discards[GameScene.OPPONENT][0] = 5;
        scene.discardCounts[GameScene.OPPONENT] = 1;
        scene.offer = scene.claimOn(GameScene.PLAYER, (byte) 5);
        scene.offerTile = 5;
        GameScene.phase = GameScene.PHASE_CLAIM;
        // Accepting the offer moves three 5s from hand and the opponent's discard into a four-tile
        // meld. One bonus tile is shown and the replacement draw moves next from 26 to 27, so the
        // hand is 13 - 3 + 1 = 11.
        scene.handleKey(MahjongCanvas.ACTION_SOFT_LEFT);
        assertEquals(1, CardTable.tileCount);
        assertEquals(4, scene.meldSizes[GameScene.PLAYER]);
        assertEquals(0, scene.discardCounts[GameScene.OPPONENT]);
        assertEquals(11, scene.handSizes[GameScene.PLAYER]);
        assertEquals(27, scene.next);
        assertEquals(GameScene.PHASE_PLAYER, GameScene.phase);
    }

    @Test
    public void opponentDiscardsAnIsolatedHonourFirstThenTheLoneliestTile() {
        byte[] withHonour = {1, 2, 3, 9, 31, 31, 41};
        // The result is an index: 6 is the lone 41 honour, chosen over the isolated suited 9. In
        // the second hand, index 4 is the 19, which has no suited neighbour within two, while 5
        // sits two from 3.
        assertEquals(6, GameScene.opponentDiscard(withHonour, withHonour.length));
        byte[] suited = {1, 2, 3, 5, 19, 31, 31};
        assertEquals(4, GameScene.opponentDiscard(suited, suited.length));
    }

    @Test
    public void aWinScoresOnePlusEachBonusTileInTheHand() {
        CardTable.tiles[135] = 5;
        CardTable.tiles[134] = 31;
        CardTable.tileCount = 1;
        hand(GameScene.PLAYER, 5, 5, 6, 7, 8);
        scene.melds[GameScene.PLAYER][0] = scene.melds[GameScene.PLAYER][1] = scene.melds[GameScene.PLAYER][2] = 31;
        scene.meldSizes[GameScene.PLAYER] = 3;
        // The expected 6 matches one point plus one for each of the two 5s in hand and each of the
        // three 31s in the meld, with 5 and 31 in tiles 135 and 134.
        assertEquals(6, scene.points(GameScene.PLAYER));
    }

    @Test
    public void keysOutOfTheirPhaseDoNothingAndAnEmptyWallIsADraw() {
        hand(GameScene.PLAYER, 1, 2, 3, 11, 12, 13, 21, 22, 23, 31, 31, 32, 41, 43);
        hand(GameScene.OPPONENT, 4, 7, 14, 17, 24, 27, 33, 34, 42, 1, 11, 21, 9);
        scene.next = 135;
        GameScene.phase = GameScene.PHASE_PLAYER;
        scene.cursor = 13;
        // With cursor 13 the player discards the 14th tile, 43, and play passes to the opponent.
        scene.handleKey(MahjongCanvas.ACTION_FIRE);
        assertEquals(GameScene.PHASE_OPPONENT, GameScene.phase);
        // FIRE and the left soft key during the opponent's phase change neither the hand size nor
        // the discard count.
        scene.handleKey(MahjongCanvas.ACTION_FIRE);
        scene.handleKey(MahjongCanvas.ACTION_SOFT_LEFT);
        assertEquals(13, scene.handSizes[GameScene.PLAYER]);
        assertEquals(1, scene.discardCounts[GameScene.PLAYER]);
        // With next at 135 the opponent has nothing to draw, so a few updates end the round with
        // no winner.
        for (int tick = 0; tick < 3; tick++) {
            scene.update();
        }
        assertEquals(GameScene.PHASE_RESULT, GameScene.phase);
        assertEquals(GameScene.NOBODY, scene.winner);
    }

    private void finish(int winner, int stage, int level) {
        scene.stage = stage;
        scene.level = level;
        scene.winner = winner;
        scene.finishRound();
    }

    @Test
    public void theStoryMovesOnAfterAStagesLastLevelAndEndsAfterTheLastStage() {
        // Winning the last level of a stage stores the next stage at level 0. The draw that
        // follows stores level 1 for stage 1, the level it was on.
        finish(GameScene.PLAYER, 0, GameScene.LEVELS_PER_STAGE - 1);
        assertEquals(1, MahjongCanvas.gameOptions.stage);
        assertEquals(0, MahjongCanvas.gameOptions.level);
        assertFalse(scene.gameOver);
        finish(GameScene.NOBODY, 1, 1);
        assertEquals(1, MahjongCanvas.gameOptions.level);
        assertFalse(scene.gameOver);
        finish(GameScene.PLAYER, GameScene.STAGE_COUNT - 1, GameScene.LEVELS_PER_STAGE - 1);
        assertTrue(scene.gameOver);
        assertFalse(GameScene.directStart);
        // After the final stage's last level the game is over, directStart stays off, and update()
        // returns 1.
        assertEquals(1, scene.update());
    }

    @Test
    public void aStageModeGameEndsWithItsStageAndOpensThePicker() {
        // Play mode 3 keeps the game on one stage. A win only moves on within stage 2, and the
        // loss at level 1 ends the game with directStart set and the stored story stage at 0.
        MahjongCanvas.playMode = 3;
        finish(GameScene.PLAYER, 2, 0);
        assertFalse(scene.gameOver);
        assertEquals(2, scene.stage);
        finish(GameScene.OPPONENT, 2, 1);
        assertTrue(scene.gameOver);
        assertTrue(GameScene.directStart);
        assertEquals(0, MahjongCanvas.gameOptions.stage);
        // directStart is static; it is cleared so later tests start without it.
        GameScene.directStart = false;
    }
}
