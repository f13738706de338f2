/*
 * Routes a dialog's three soft keys and acts only when the matching label is non-empty. The left
 * key resumes the world on screens 101 and 103, or restarts the selected level on 102 and 105. The
 * centre key opens the in-game menu, and the right key goes to the in-game or main menu depending
 * on returnToGame.
 */
package luma;

public final class ScreenKeyHandler extends CommandHandler
{
	private final LumaCanvas game;

	private int screenId = -1;

	public ScreenKeyHandler(LumaCanvas game, int screenId)
	{
		super(game);
		this.game = game;
		this.screenId = screenId;
	}

	final void onCommand(int index)
	{
		switch (index)
		{
			case 1:
				if (game.leftLabel.length() > 0)
				{
					game.closeDialog();
					if (screenId == 101 || screenId == 103)
					{
						game.world.resume();
					}
					else if (screenId == 102 || screenId == 105)
					{
						LumaCanvas.stopCurrent(game);
						LumaCanvas.startLevel(game, LumaCanvas.levels[game.selectedIndex].id);
					}
					return;
				}
				break;
			case 2:
				if (game.centerLabel.length() > 0)
				{
					game.closeDialog();
					game.setState(LumaCanvas.STATE_INGAME_MENU);
				}
				break;
			case 3:
				if (game.rightLabel.length() > 0)
				{
					game.closeDialog();
					if (game.returnToGame)
					{
						game.setState(LumaCanvas.STATE_INGAME_MENU);
					}
					else
					{
						game.setState(LumaCanvas.STATE_MAIN_MENU);
					}
					return;
				}
				break;
			default:
				break;
		}

		return;
	}
}
