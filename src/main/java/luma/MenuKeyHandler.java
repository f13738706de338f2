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

		// Index 1 in state 35 or 10, or index 2 in state 31, leaves the game; index 2 in state 35
		// or 10 only closes the dialog and goes back to state 10.
		if (((game.state == 35) || (game.state == 10)) && (index == 1)
			|| (game.state == 31) && (index == 2))
		{
			game.closeDialog();
			LumaCanvas.leaveGame(game);
			game.sound.play(8);

			// State is read after leaveGame, so this branch follows whatever state leaveGame
			// leaves behind.
			if (game.state == 31) {
				game.setState(40);
			}else {
				game.selectedIndex = -1;
				game.showMenu();
			}

		}
		else if (game.state == 35 || game.state == 10)
		{
			if (index == 2)
			{
				game.closeDialog();
				game.setState(10);
			}
		}
	}
}
