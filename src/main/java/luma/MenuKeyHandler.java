/*
 * Handles keys on the achievements, in-game menu and paused screens. Index 1, or index 2 when
 * paused, leaves the game and goes to the level list if paused or back to the menu otherwise.
 * Index 2 on the first two screens returns to the in-game menu.
 */
package luma;

public final class MenuKeyHandler extends CommandHandler
{
	private final LumaCanvas game;

	public MenuKeyHandler(LumaCanvas game)
	{
		super(game);
		this.game = game;
	}

	final void onCommand(int index)
	{

		if (((game.state == LumaCanvas.STATE_ACHIEVEMENTS) || (game.state == LumaCanvas.STATE_INGAME_MENU)) && (index == 1)
			|| (game.state == LumaCanvas.STATE_PAUSED) && (index == 2))
		{
			game.closeDialog();
			LumaCanvas.leaveGame(game);
			game.sound.play(8);

			if (game.state == LumaCanvas.STATE_PAUSED) {
				game.setState(LumaCanvas.STATE_LEVELS);
			}else {
				game.selectedIndex = -1;
				game.showMenu();
			}

		}
		else if (game.state == LumaCanvas.STATE_ACHIEVEMENTS || game.state == LumaCanvas.STATE_INGAME_MENU)
		{
			if (index == 2)
			{
				game.closeDialog();
				game.setState(LumaCanvas.STATE_INGAME_MENU);
			}
		}
	}
}
