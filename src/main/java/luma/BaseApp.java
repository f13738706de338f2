/*
 * Builds one LumaCanvas, keeps it in a static field and shows it. Pausing only flags the canvas,
 * and destroying ends its frame loop and stops every sound player.
 */
package luma;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: makes the one canvas and shows it.
 */
public final class BaseApp extends MIDlet
{
	static LumaCanvas canvas;

	protected final void startApp()
	{
		// Rebuilt when the static canvas belongs to an earlier MIDlet instance.
		if (canvas == null || canvas.midlet != this)
		{
			canvas = new LumaCanvas(this);
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected final void pauseApp()
	{
		canvas.paused = true;
	}

	protected final void destroyApp(boolean unconditional)
	{
		canvas.stop();
		canvas.sound.stopAll();
	}

	final void quit()
	{
		destroyApp(true);
		notifyDestroyed();
	}
}
