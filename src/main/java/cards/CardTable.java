package cards;

import java.util.Random;

/**
 * The 136 tiles of a round, four of each code 1–9, 11–19, 21–29, 31–34 and 41–43. The round
 * draws from the front; the last {@link #tileCount} + 1 tiles, from index 135 down, are the bonus
 * tiles.
 */
public class CardTable
{
	public static byte[] tiles = new byte[136];
	/** Bonus tiles shown, less one: 0 at the deal, one more for each kong. */
	public static int tileCount;

	/** Lays out the four of each code and shuffles them. */
	public static void shuffle(Random random)
	{
		int i = 0;
		for (int code = 1; code < 44; code++)
		{
			if (code % 10 != 0 && (code < 35 || code > 40))
			{
				for (int copy = 0; copy < 4; copy++)
				{
					tiles[i++] = (byte) code;
				}
			}
		}
		for (i = tiles.length - 1; i > 0; i--)
		{
			int j = random.nextInt(i + 1);
			byte tile = tiles[i];
			tiles[i] = tiles[j];
			tiles[j] = tile;
		}
		tileCount = 0;
	}

	/** Whether {@code tile} is among the bonus tiles shown, from index 135 down. */
	public static boolean isBonus(byte tile)
	{
		// Checks tileCount + 1 entries. With tileCount 3 it reads indices 135 to 132, so tileCount
		// must stay at most 135.
		for (int i = 0; i <= tileCount; i++)
		{
			if (tiles[135 - i] == tile)
			{
				return true;
			}
		}
		return false;
	}
}
