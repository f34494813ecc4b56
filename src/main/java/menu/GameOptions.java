package menu;

/**
 * The place in the story that "continue" starts from; the game keeps it current.
 */
public class GameOptions
{
	public int stage;
	public int level;
}
