package luma;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Enumeration;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

/**
 * Starts the MIDlet once in MicroEmulator without a window (memory record store), stops its loop,
 * and gives each test a new canvas on a cleared record store; the tests drive it by keys, pointer
 * and tick(). Platform requests and the MIDlet's end are recorded instead of carried out.
 */
public abstract class GameTestSupport
{
	/**
	 * Key codes the tests send as the left and right soft keys; HandlersTest answers dialogs with
	 * them.
	 */
	static final int LEFT = -6;
	static final int RIGHT = -7;
	static final int FIRE = Canvas.KEY_NUM5;

	static BaseApp app;
	static LumaCanvas started;
	static MIDletContext context;
	static String requested;
	static boolean destroyed;
	/** Whether every player was stopped when the MIDlet ended. */
	static boolean silentAtEnd;
	LumaCanvas canvas;

	@Before
	public final void startGame() throws Exception
	{
		// The MIDlet starts only once, for the first test. Later tests reuse the static app and
		// context and only get a fresh canvas.
		if (app == null)
		{
			Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320",
				"--propertiesjad", "src/main/jad/luma.jad", "luma.BaseApp"});
			// Waits at most 100 × 50 ms = 5 s for the MIDlet to publish its canvas.
			for (int i = 0; i < 100 && BaseApp.canvas == null; i++)
			{
				Thread.sleep(50);
			}
			started = BaseApp.canvas;
			// With the canvas's own loop stopped, frames advance only through the tests' tick()
			// calls.
			started.stop();
			Thread.sleep(100);
			app = started.midlet;
			context = MIDletBridge.getMIDletContext(app);
			final MicroEmulator host = MIDletBridge.getMicroEmulator();
			// Every call is passed to the original host except three. Ending the MIDlet,
			// destroying its context and platform requests are only recorded, so the MIDlet
			// survives a test that quits it.
			MIDletBridge.setMicroEmulator(new MicroEmulator()
			{
				public RecordStoreManager getRecordStoreManager()
				{
					return host.getRecordStoreManager();
				}

				public Launcher getLauncher()
				{
					return host.getLauncher();
				}

				public String getAppProperty(String key)
				{
					return host.getAppProperty(key);
				}

				public InputStream getResourceAsStream(String name)
				{
					return host.getResourceAsStream(name);
				}

				public void notifyDestroyed(MIDletContext ended)
				{
					destroyed = true;
					// Starts true, and any player still in STARTED clears it.
					silentAtEnd = true;
					for (Enumeration e = Sound.instance.players.elements(); e.hasMoreElements();)
					{
						silentAtEnd &= ((Player) e.nextElement()).getState() != Player.STARTED;
					}
				}

				// Left empty so the context is not torn down; startGame registers it again after a
				// test ended the MIDlet.
				public void destroyMIDletContext(MIDletContext context)
				{
				}

				public int checkPermission(String permission)
				{
					return host.checkPermission(permission);
				}

				public boolean platformRequest(String url)
				{
					requested = url;
					// In MIDP, false means the MIDlet need not exit before the request is served.
					return false;
				}
			});
		}
		if (destroyed)
		{
			MIDletBridge.registerMIDletContext(context);
		}
		requested = null;
		destroyed = false;
		// These stores are cleared before the canvas is built, so every test starts from default
		// progress.
		LumaCanvas.deleteRecord("LUMALEVELS");
		LumaCanvas.deleteRecord("ACHIEVENTS");
		LumaCanvas.deleteRecord("SCLNTWRKNG");
		canvas = new LumaCanvas(app);
		// Keeps the static reference pointing at the canvas under test rather than at the stopped
		// first one.
		BaseApp.canvas = canvas;
	}

	final void press(int keyCode)
	{
		canvas.keyPressed(keyCode);
		canvas.keyReleased(keyCode);
	}

	final void ticks(int count)
	{
		for (int i = 0; i < count; i++)
		{
			canvas.tick();
		}
	}

	/** Ticks with real time passing, for what moves by the frame time. */
	final void timedTicks(int count) throws InterruptedException
	{
		for (int i = 0; i < count; i++)
		{
			// The 20 ms pause gives each tick a nonzero frame time.
			Thread.sleep(20);
			canvas.tick();
		}
	}

	/** Main menu, Play, level 1, Play: the first level runs. */
	final World playFirstLevel()
	{
		press(FIRE);
		press(FIRE);
		press(LEFT);
		return canvas.world;
	}

	/** Ticks through the intro pan until the slot panel takes input. */
	final World readyToChoose()
	{
		World world = playFirstLevel();
		for (int i = 0; i < 200 && world.mode != 0; i++)
		{
			canvas.tick();
		}
		return world;
	}

	/** Plays the running level to its end (walkers gone, or the platform at the launcher). */
	final void endRound(boolean win)
	{
		World world = canvas.world;
		if (win)
		{
			// Zero hp on every walker counts as a won round.
			for (int i = 0; i < world.walkers.size(); i++)
			{
				((Enemy) ((unnamed.Actor) world.walkers.elementAt(i)).getObject()).hp = 0;
			}
		}
		else
		{
			// Puts the platform's left edge 5 past the launcher. With width 40, posX is player.x +
			// 25 and the edge is at player.x + 5.
			world.platform.posX = world.player.x + world.platform.width / 2 + 5;
		}
		// Gives up after 60 ticks, so a missing result dialog fails the test's asserts instead of
		// hanging.
		for (int i = 0; i < 60 && !canvas.dialogOpen; i++)
		{
			canvas.tick();
		}
	}

	static int field(Object owner, String name) throws Exception
	{
		// getDeclaredField looks only at the runtime class itself, not at its superclasses.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.getInt(owner);
	}
}
