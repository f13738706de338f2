package luma;

/**
 * Answers the soft keys of the open dialog: onCommand gets 1, 2 or 3 for the left, centre or right
 * key.
 */
abstract class CommandHandler
{
	/**
	 * The canvas whose dialog this handler answers; set once.
	 */
	protected final LumaCanvas canvas;

	CommandHandler(LumaCanvas canvas)
	{
		this.canvas = canvas;
	}

	abstract void onCommand(int index);
}
