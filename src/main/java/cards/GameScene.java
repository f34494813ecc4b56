package cards;

import Main.MahjongCanvas;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A game of two-player mahjong between the player and the opponent of {@link #stage}: its rounds,
 * the result page, the story's progress, the stage mode and the pause menu. The player draws first;
 * a hand is complete with four sets (three of a kind or a run of three in one suit) and a pair,
 * melds counted.
 */
public class GameScene
{
	/** Phases: a round being set up, the player's turn, the player's claim, the opponent's turn, the result page. */
	public static final int PHASE_SETUP = 0;
	public static final int PHASE_PLAYER = 1;
	public static final int PHASE_CLAIM = 2;
	public static final int PHASE_OPPONENT = 3;
	public static final int PHASE_RESULT = 21;

	static final int PLAYER = 0;
	static final int OPPONENT = 1;
	static final int NOBODY = -1;

	static final int OFFER_NONE = 0;
	static final int OFFER_WIN = 1;
	static final int OFFER_KONG = 2;
	static final int OFFER_PONG = 3;

	/** Levels of a stage, and stages of the story. */
	static final int LEVELS_PER_STAGE = 3;
	static final int STAGE_COUNT = 4;
	/** Ticks the opponent waits before it acts. */
	private static final int OPPONENT_TICKS = 3;
	/** The play mode of a single stage chosen in the stage picker. */
	private static final int PLAY_MODE_STAGE = 3;

	private static final String[] OFFER_NAMES = {"", "胡", "杠", "碰"};
	private static final String[] PAUSE_ENTRIES = {"继续游戏", "返回主菜单", "退出游戏"};
	private static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public static int phase;
	/** Set when a stage-mode game ends, so that the loading after it opens the stage picker. */
	public static boolean directStart;

	public int stage;
	public int level;
	public boolean paused;

	private CardRenderer renderer = new CardRenderer();
	private boolean loaded;
	private Random random = new Random();

	byte[][] hands = new byte[2][18];
	int[] handSizes = new int[2];
	byte[][] melds = new byte[2][16];
	int[] meldSizes = new int[2];
	int[] meldCounts = new int[2];
	byte[][] discards = new byte[2][70];
	int[] discardCounts = new int[2];
	/** Index of the next tile of the wall. */
	int next;

	int offer;
	/** The tile of a kong or claim offer. */
	byte offerTile;
	int cursor;
	int raiseStep;
	int heldDirection;
	private int opponentTicks;
	/** Whether the opponent draws before it discards; not after a pong. */
	boolean opponentDraws;
	int winner;
	boolean selfDrawn;
	int points;
	private int pauseSelection;
	boolean gameOver;

	/** Starts a game at {@link #stage} and {@link #level} in the given phase, 0 to set up a round. */
	public synchronized void start(int firstPhase)
	{
		phase = firstPhase;
		paused = false;
		gameOver = false;
	}

	public void pause()
	{
		paused = true;
		pauseSelection = 0;
		heldDirection = 0;
	}

	/** One tick; returns 1 once the game has ended. */
	public synchronized int update()
	{
		if (gameOver)
		{
			gameOver = false;
			return 1;
		}
		if (paused)
		{
			return 0;
		}
		switch (phase)
		{
			case PHASE_SETUP:
				setup();
				break;
			case PHASE_PLAYER:
				if (heldDirection != 0)
				{
					moveCursor(heldDirection);
				}
				else if (raiseStep < OffsetTable.offsets.length - 1)
				{
					raiseStep++;
				}
				break;
			case PHASE_OPPONENT:
				if (++opponentTicks >= OPPONENT_TICKS)
				{
					opponentTicks = 0;
					opponentAct();
				}
				break;
		}
		return 0;
	}

	/** Returns 1 to go back to the main menu and 2 to quit. */
	public synchronized int handleKey(int key)
	{
		boolean fire = key == MahjongCanvas.ACTION_FIRE || key == MahjongCanvas.DIGIT_5;
		if (paused)
		{
			if (key == MahjongCanvas.ACTION_UP || key == MahjongCanvas.ACTION_LEFT || key == MahjongCanvas.DIGIT_2 || key == MahjongCanvas.DIGIT_4)
			{
				pauseSelection = (pauseSelection + 2) % 3;
			}
			else if (key == MahjongCanvas.ACTION_DOWN || key == MahjongCanvas.ACTION_RIGHT || key == MahjongCanvas.DIGIT_8 || key == MahjongCanvas.DIGIT_6)
			{
				pauseSelection = (pauseSelection + 1) % 3;
			}
			else if (fire || key == MahjongCanvas.ACTION_SOFT_LEFT)
			{
				if (pauseSelection == 1)
				{
					directStart = false;
				}
				if (pauseSelection > 0)
				{
					return pauseSelection;
				}
				paused = false;
				MahjongCanvas.sound.play(MahjongCanvas.soundNames[1], -1);
			}
			return 0;
		}
		if (key == MahjongCanvas.ACTION_BACK)
		{
			if (phase != PHASE_SETUP && phase != PHASE_RESULT)
			{
				pause();
			}
			return 0;
		}
		switch (phase)
		{
			case PHASE_PLAYER:
				if (key == MahjongCanvas.ACTION_LEFT || key == MahjongCanvas.DIGIT_4)
				{
					heldDirection = -1;
					moveCursor(-1);
				}
				else if (key == MahjongCanvas.ACTION_RIGHT || key == MahjongCanvas.DIGIT_6)
				{
					heldDirection = 1;
					moveCursor(1);
				}
				else if (fire)
				{
					discard(PLAYER, cursor);
				}
				else if (key == MahjongCanvas.ACTION_SOFT_LEFT && offer == OFFER_WIN)
				{
					endRound(PLAYER, true);
				}
				else if (key == MahjongCanvas.ACTION_SOFT_LEFT && offer == OFFER_KONG)
				{
					meld(PLAYER, offerTile, 4, 4);
					startPlayerTurn(true);
				}
				break;
			case PHASE_CLAIM:
				if (key == MahjongCanvas.ACTION_SOFT_LEFT)
				{
					claim(PLAYER, offer);
				}
				else if (fire)
				{
					startPlayerTurn(true);
				}
				break;
			case PHASE_RESULT:
				if (fire || key == MahjongCanvas.ACTION_SOFT_LEFT)
				{
					finishRound();
				}
				break;
		}
		return 0;
	}

	/** Ends what a held key does. */
	public void handleKeyRelease(int key)
	{
		heldDirection = 0;
	}

	private void setup()
	{
		if (!loaded)
		{
			renderer.load();
			loaded = true;
		}
		CardTable.shuffle(random);
		for (int side = 0; side < 2; side++)
		{
			System.arraycopy(CardTable.tiles, side * 13, hands[side], 0, 13);
			handSizes[side] = 13;
			sortHand(side);
			meldSizes[side] = meldCounts[side] = discardCounts[side] = 0;
		}
		next = 26;
		keepPlace();
		MahjongCanvas.sound.play(MahjongCanvas.soundNames[1], -1);
		startPlayerTurn(true);
	}

	/** Keeps the story's place in the game options, so that "continue" starts there. */
	private void keepPlace()
	{
		if (MahjongCanvas.playMode != PLAY_MODE_STAGE)
		{
			MahjongCanvas.gameOptions.stage = stage;
			MahjongCanvas.gameOptions.level = level;
		}
	}

	/** Tiles left in the live wall, which ends before the bonus tiles. */
	int wallLeft()
	{
		return 135 - CardTable.tileCount - next;
	}

	/** Draws a tile for {@code side}; with the wall empty the round ends in a draw. */
	private boolean drawTile(int side)
	{
		if (wallLeft() <= 0)
		{
			endRound(NOBODY, false);
			return false;
		}
		hands[side][handSizes[side]++] = CardTable.tiles[next++];
		MahjongCanvas.sound.playEffect(MahjongCanvas.soundNames[2], 1, false);
		return true;
	}

	private void startPlayerTurn(boolean draw)
	{
		phase = PHASE_PLAYER;
		offer = OFFER_NONE;
		if (draw && !drawTile(PLAYER))
		{
			return;
		}
		cursor = handSizes[PLAYER] - 1;
		raiseStep = 0;
		if (draw && isComplete(hands[PLAYER], handSizes[PLAYER], meldCounts[PLAYER]))
		{
			offer = OFFER_WIN;
		}
		else if ((offerTile = concealedKong(PLAYER)) != 0)
		{
			offer = OFFER_KONG;
		}
	}

	private void moveCursor(int direction)
	{
		cursor = (cursor + direction + handSizes[PLAYER]) % handSizes[PLAYER];
		raiseStep = 0;
	}

	private void discard(int side, int index)
	{
		byte tile = hands[side][index];
		hands[side][index] = hands[side][--handSizes[side]];
		sortHand(side);
		discards[side][discardCounts[side]++] = tile;
		MahjongCanvas.sound.playEffect(MahjongCanvas.soundNames[2], 1, false);
		heldDirection = 0;
		int other = 1 - side;
		offerTile = tile;
		offer = claimOn(other, tile);
		if (other == PLAYER)
		{
			if (offer == OFFER_NONE)
			{
				startPlayerTurn(true);
			}
			else
			{
				phase = PHASE_CLAIM;
			}
			return;
		}
		opponentTicks = 0;
		opponentDraws = true;
		phase = PHASE_OPPONENT;
		if (offer != OFFER_NONE)
		{
			claim(OPPONENT, offer);
		}
	}

	/** The claim that {@code side} may make on a discarded {@code tile}. */
	int claimOn(int side, byte tile)
	{
		hands[side][handSizes[side]] = tile;
		if (isComplete(hands[side], handSizes[side] + 1, meldCounts[side]))
		{
			return OFFER_WIN;
		}
		int held = count(hands[side], handSizes[side], tile);
		if (held == 3 && wallLeft() >= 2)
		{
			return OFFER_KONG;
		}
		return held >= 2 ? OFFER_PONG : OFFER_NONE;
	}

	/** {@code side} takes the last discard, {@link #offerTile}, for the {@code claim}. */
	private void claim(int side, int claim)
	{
		discardCounts[1 - side]--;
		if (claim == OFFER_WIN)
		{
			hands[side][handSizes[side]++] = offerTile;
			endRound(side, false);
			return;
		}
		boolean kong = claim == OFFER_KONG;
		meld(side, offerTile, kong ? 3 : 2, kong ? 4 : 3);
		if (side == PLAYER)
		{
			startPlayerTurn(kong);
		}
		else
		{
			opponentDraws = kong;
		}
	}

	/** Moves {@code fromHand} copies of {@code tile} into a meld of {@code size}; a kong shows one more bonus tile. */
	private void meld(int side, byte tile, int fromHand, int size)
	{
		for (int i = handSizes[side] - 1; i >= 0 && fromHand > 0; i--)
		{
			if (hands[side][i] == tile)
			{
				hands[side][i] = hands[side][--handSizes[side]];
				fromHand--;
			}
		}
		sortHand(side);
		for (int i = 0; i < size; i++)
		{
			melds[side][meldSizes[side]++] = tile;
		}
		meldCounts[side]++;
		if (size == 4)
		{
			CardTable.tileCount++;
		}
	}

	/** A code that {@code side} holds four of, while the wall has a replacement and a bonus tile; else 0. */
	byte concealedKong(int side)
	{
		for (int i = 0; i < handSizes[side]; i++)
		{
			if (count(hands[side], handSizes[side], hands[side][i]) == 4 && wallLeft() >= 2)
			{
				return hands[side][i];
			}
		}
		return 0;
	}

	private void opponentAct()
	{
		if (opponentDraws)
		{
			if (!drawTile(OPPONENT))
			{
				return;
			}
			opponentDraws = false;
			if (isComplete(hands[OPPONENT], handSizes[OPPONENT], meldCounts[OPPONENT]))
			{
				endRound(OPPONENT, true);
				return;
			}
			byte kong = concealedKong(OPPONENT);
			if (kong != 0)
			{
				meld(OPPONENT, kong, 4, 4);
				opponentDraws = true;
				return;
			}
		}
		discard(OPPONENT, opponentDiscard(hands[OPPONENT], handSizes[OPPONENT]));
	}

	/** The index of the opponent's discard: an isolated honour first, then the tile with the fewest neighbours. */
	static int opponentDiscard(byte[] hand, int size)
	{
		int best = 0;
		int fewest = Integer.MAX_VALUE;
		for (int i = 0; i < size; i++)
		{
			int neighbours = 0;
			for (int j = 0; j < size; j++)
			{
				int distance = Math.abs(hand[j] - hand[i]);
				if (j != i && (distance == 0 || hand[i] < 30 && distance <= 2 && hand[j] / 10 == hand[i] / 10))
				{
					neighbours++;
				}
			}
			if (hand[i] > 30 && neighbours == 0)
			{
				return i;
			}
			if (neighbours < fewest)
			{
				fewest = neighbours;
				best = i;
			}
		}
		return best;
	}

	private void endRound(int who, boolean self)
	{
		winner = who;
		selfDrawn = self;
		points = who == NOBODY ? 0 : points(who);
		heldDirection = 0;
		phase = PHASE_RESULT;
		MahjongCanvas.sound.playEffect(MahjongCanvas.soundNames[0], 1, false);
	}

	/** One point for the win and one for each bonus tile in the winning hand, melds included. */
	int points(int side)
	{
		int total = 1;
		for (int i = 0; i < handSizes[side] + meldSizes[side]; i++)
		{
			byte tile = i < handSizes[side] ? hands[side][i] : melds[side][i - handSizes[side]];
			if (CardTable.isBonus(tile))
			{
				total++;
			}
		}
		return total;
	}

	/**
	 * After the result page: a won round raises the level, and past a stage's last level the next
	 * stage starts; a draw replays the level. A loss, the story's last stage won or a stage-mode
	 * stage ended ends the game.
	 */
	void finishRound()
	{
		boolean story = MahjongCanvas.playMode != PLAY_MODE_STAGE;
		boolean ended = winner == OPPONENT;
		if (winner == PLAYER && ++level == LEVELS_PER_STAGE)
		{
			level = 0;
			if (story)
			{
				stage = (stage + 1) % STAGE_COUNT;
			}
			ended = !story || stage == 0;
		}
		keepPlace();
		if (ended)
		{
			directStart = !story;
			gameOver = true;
		}
		else
		{
			phase = PHASE_SETUP;
		}
	}

	/** Whether {@code size} tiles of {@code tiles} with {@code sets} melds make a complete hand. */
	static boolean isComplete(byte[] tiles, int size, int sets)
	{
		if (size != 3 * (4 - sets) + 2)
		{
			return false;
		}
		int[] counts = new int[50];
		for (int i = 0; i < size; i++)
		{
			counts[tiles[i]]++;
		}
		for (int pair = 1; pair < 50; pair++)
		{
			if (counts[pair] >= 2)
			{
				counts[pair] -= 2;
				boolean complete = allSets(counts, 1);
				counts[pair] += 2;
				if (complete)
				{
					return true;
				}
			}
		}
		return false;
	}

	/** Whether the counted tiles from code {@code from} on split into sets. */
	private static boolean allSets(int[] counts, int from)
	{
		while (from < 50 && counts[from] == 0)
		{
			from++;
		}
		if (from == 50)
		{
			return true;
		}
		boolean complete = false;
		if (counts[from] >= 3)
		{
			counts[from] -= 3;
			complete = allSets(counts, from);
			counts[from] += 3;
		}
		if (!complete && from < 30 && from % 10 <= 7 && counts[from + 1] > 0 && counts[from + 2] > 0)
		{
			counts[from]--;
			counts[from + 1]--;
			counts[from + 2]--;
			complete = allSets(counts, from);
			counts[from]++;
			counts[from + 1]++;
			counts[from + 2]++;
		}
		return complete;
	}

	static int count(byte[] tiles, int size, byte tile)
	{
		int copies = 0;
		for (int i = 0; i < size; i++)
		{
			if (tiles[i] == tile)
			{
				copies++;
			}
		}
		return copies;
	}

	private void sortHand(int side)
	{
		byte[] hand = hands[side];
		for (int i = 1; i < handSizes[side]; i++)
		{
			byte tile = hand[i];
			int j = i;
			for (; j > 0 && hand[j - 1] > tile; j--)
			{
				hand[j] = hand[j - 1];
			}
			hand[j] = tile;
		}
	}

	public synchronized void draw(Graphics g)
	{
		MahjongCanvas.clearScreen(g, 0x0b5e2a);
		if (phase == PHASE_SETUP)
		{
			return;
		}
		int width = CardRenderer.cardWidth;
		int right = MahjongCanvas.screenWidth;
		int bottom = MahjongCanvas.screenHeight;
		for (int i = 0; i < handSizes[OPPONENT]; i++)
		{
			if (phase == PHASE_RESULT)
			{
				renderer.drawCardSlotClipped(g, false, false, hands[OPPONENT][i], 4 + i * width, 18, false, 0, true, false);
			}
			else
			{
				renderer.drawCard(g, true, 4 + i * width, 18);
			}
		}
		for (int side = 0; side < 2; side++)
		{
			int meldY = side == PLAYER ? 234 : 44;
			for (int i = 0; i < meldSizes[side]; i++)
			{
				renderer.drawStack(g, melds[side][i], 4 + i * width, meldY, false);
			}
			for (int i = 0; i < discardCounts[side]; i++)
			{
				boolean latest = i == discardCounts[side] - 1 && phase != PHASE_RESULT;
				renderer.drawCardSlot(g, true, false, discards[side][i], 8 + i % 16 * width,
						(side == PLAYER ? 150 : 68) + i / 16 * CardRenderer.cardHeight, false, 0, !latest);
			}
		}
		for (int i = 0; i <= CardTable.tileCount; i++)
		{
			renderer.drawCardBack(g, false, CardTable.tiles[135 - i], right - 4 - (i + 1) * width, 44);
		}
		for (int i = 0; i < handSizes[PLAYER]; i++)
		{
			renderer.drawCardSlot(g, false, false, hands[PLAYER][i], 4 + i * width, 262,
					phase == PHASE_PLAYER && i == cursor, raiseStep, false);
		}
		MahjongCanvas.resetClip(g);
		g.setFont(FONT);
		g.setColor(0xffffff);
		g.drawString("第" + (stage + 1) + "关 第" + (level + 1) + "局", 2, 1, Graphics.TOP | Graphics.LEFT);
		g.drawString("余牌 " + wallLeft(), right - 2, 1, Graphics.TOP | Graphics.RIGHT);
		g.drawString(hint(), 2, bottom - 2, Graphics.BOTTOM | Graphics.LEFT);
		if (phase == PHASE_RESULT)
		{
			String title = winner == NOBODY ? "流局" : (winner == PLAYER ? "你胡了" : "对手胡了") + (selfDrawn ? " 自摸" : " 点炮");
			drawBox(g, new String[]{title, "得分 " + points, "5: 继续"}, -1);
		}
		else if (paused)
		{
			drawBox(g, PAUSE_ENTRIES, pauseSelection);
		}
	}

	/** The keys of the phase, with any offer. */
	private String hint()
	{
		switch (phase)
		{
			case PHASE_PLAYER:
				return (offer == OFFER_NONE ? "" : "左软键: " + OFFER_NAMES[offer] + "  ") + "4/6: 选牌  5: 出牌";
			case PHASE_CLAIM:
				return "左软键: " + OFFER_NAMES[offer] + "  5: 过";
			case PHASE_OPPONENT:
				return "对手出牌中";
		}
		return "";
	}

	/** A box of lines in the middle of the screen; line {@code selected} in yellow. */
	private void drawBox(Graphics g, String[] lines, int selected)
	{
		int lineHeight = FONT.getHeight() + 6;
		int top = MahjongCanvas.centerY - lines.length * lineHeight / 2;
		g.setColor(0x000000);
		g.fillRect(30, top - 6, MahjongCanvas.screenWidth - 60, lines.length * lineHeight + 12);
		for (int i = 0; i < lines.length; i++)
		{
			g.setColor(i == selected ? 0xffff00 : 0xffffff);
			g.drawString(lines[i], MahjongCanvas.centerX, top + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
		}
	}
}
