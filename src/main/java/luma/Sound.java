package luma;

import java.util.Hashtable;
import java.util.Enumeration;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the shipped sounds /snd<id>.mid through MMAPI; where the machine has no audio device the
 * players fail and the game goes on silently.
 */
final class Sound
{
	static Sound instance;
	/**
	 * One realized player per sound id, made on the first play and reused after.
	 */
	final Hashtable players = new Hashtable();

	Sound()
	{
		instance = this;
	}

	final void play(int id)
	{
		try
		{
			Integer key = new Integer(id);
			Player player = (Player) players.get(key);
			if (player == null)
			{
				player = Manager.createPlayer(getClass().getResourceAsStream("/snd" + id + ".mid"),
					"audio/midi");
				player.realize();
				players.put(key, player);
			}
			// Stopped and rewound first, so a sound already playing starts over.
			player.stop();
			player.setMediaTime(0);
			player.start();
		}
		catch (Exception e)
		{
		}
	}

	final void stopAll()
	{
		for (Enumeration e = players.elements(); e.hasMoreElements();)
		{
			try
			{
				((Player) e.nextElement()).stop();
			}
			catch (Exception ignored)
			{
			}
		}
	}
}
