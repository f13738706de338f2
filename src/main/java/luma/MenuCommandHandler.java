/*
 * Handles two-button confirmation dialogs and picks the action from the screen id given at
 * construction; on each handled screen, index 1 confirms and index 2 only closes the dialog.
 */
package luma;

final class MenuCommandHandler extends CommandHandler
{
	private final LumaCanvas game;
	private int screenId;

	public MenuCommandHandler(LumaCanvas game, LumaCanvas uiController, int screenId)
	{
		super(game);
		this.game = game;
		this.screenId = screenId;
	}

	final void onCommand(int index)
	{
		switch (screenId)
		{
			case 23:
				if (index == 1)
				{
					// Screen 23 stops playback and all sound before quitting.
					LumaCanvas.stopCurrent(game);
					game.sound.stopAll();
					game.midlet.quit();
				}
				else if (index == 2)
				{
					game.closeDialog();
				}
				break;
			case 35:
				if (index == 1)
				{
					game.closeDialog();
					LumaCanvas.confirmAction(game);
				}
				else if (index == 2)
				{
					game.closeDialog();
				}
				break;
			case 31:
				if (index == 1)
				{
					game.closeDialog();

					try
					{
						// The address comes from an application property; a failed request is
						// ignored and the app quits either way.
						game.midlet.platformRequest("http://"
							+ game.midlet.getAppProperty(
							"MoreGames_URLT"));
					}
					catch (final Exception ignored)
					{
					}
					game.midlet.quit();
				}
				else if (index == 2)
				{
					game.closeDialog();
				}
				break;
			case 51:
				if (index == 1)
				{
					game.closeDialog();
					game.setState(LumaCanvas.STATE_INGAME_MENU);
				}
				else if (index == 2)
				{
					game.closeDialog();
				}
				break;
			case 47:
				if (index == 1)
				{
					game.closeDialog();
					LumaCanvas.stopCurrent(game);
					game.setState(LumaCanvas.STATE_MAIN_MENU);
				}
				else if (index == 2)
				{
					game.closeDialog();
				}
				break;
			case 46:
				if (index == 1)
				{
					game.closeDialog();
					LumaCanvas.stopCurrent(game);
					// Restarts the level at the current selection, so selectedIndex must be a
					// valid index into levels.
					LumaCanvas.startLevel(game, LumaCanvas.levels[game.selectedIndex].id);
				}
				else if (index == 2)
				{
					game.closeDialog();
				}
				break;
			default:
				break;
		}
	}
}
