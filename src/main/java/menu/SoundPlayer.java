package menu;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's MIDI sounds from the JAR root: one player for music, one for effects. Where the
 * phone has no audio device a sound is left out and the game goes on.
 */
public class SoundPlayer
{
	private Player music;
	private Player effect;

	/** Stops what plays and, while the sound flag is on, plays {@code name}; -1 loops for ever. */
	public void play(String name, int loops)
	{
		stop(true);
		if (MenuScreen.soundOn)
		{
			this.music = start(name, loops);
		}
	}

	/** Plays an effect while the sound flag is on, or with {@code force} before it is set. */
	public void playEffect(String name, int loops, boolean force)
	{
		if (force || MenuScreen.soundOn)
		{
			close(this.effect);
			this.effect = start(name, loops);
		}
	}

	/** Stops the music and the effect; {@code release} also lets their players go. */
	public void stop(boolean release)
	{
		try
		{
			if (this.music != null)
			{
				this.music.stop();
			}
			if (this.effect != null)
			{
				this.effect.stop();
			}
		}
		catch (Exception e)
		{
		}
		if (release)
		{
			close(this.music);
			close(this.effect);
			this.music = this.effect = null;
		}
	}

	private static void close(Player player)
	{
		if (player != null)
		{
			player.close();
		}
	}

	private Player start(String name, int loops)
	{
		try
		{
			Player player = Manager.createPlayer(getClass().getResourceAsStream("/" + name + ".mid"), "audio/midi");
			player.setLoopCount(loops);
			player.start();
			return player;
		}
		catch (Throwable e)
		{
			return null;
		}
	}
}
