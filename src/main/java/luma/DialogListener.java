package luma;

/**
 * Right key of an achievement popup: closes it, back to what was on screen.
 */
final class DialogListener extends CommandHandler
{
	DialogListener(LumaCanvas canvas)
	{
		super(canvas);
	}

	final void onCommand(int index)
	{
		// The left and centre keys leave the popup open.
		if (index == 3)
		{
			canvas.closeDialog();
		}
	}
}
