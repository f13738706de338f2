package luma;

/**
 * Centre key of the campaign-end dialog: closes it and leaves the finished game for the main menu.
 */
final class CloseAction extends CommandHandler
{
	CloseAction(LumaCanvas canvas)
	{
		super(canvas);
	}

	final void onCommand(int index)
	{
		// Only the centre key acts; the left and right keys do nothing.
		if (index == 2)
		{
			canvas.closeDialog();
			LumaCanvas.leaveGame(canvas);
			canvas.showMenu();
		}
	}
}
