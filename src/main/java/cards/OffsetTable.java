package cards;

/**
 * How far the tile under the cursor is raised on each step after the cursor reaches it.
 */
public class OffsetTable
{
	public static final int[] offsets = {0, 2, 4, 6, 7, 8};
}
