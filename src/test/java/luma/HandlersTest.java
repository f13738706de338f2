/*
 * Each test drives the fresh canvas only through press(), which sends one key press and release.
 * It then checks the state, the world object, the dialog flag, the left soft-key label and what
 * the support class recorded from platform requests and the MIDlet's end. In these flows FIRE
 * gives the No or centre answer and LEFT gives Yes. Every key sequence therefore depends on the
 * menu order and the soft-key mapping.
 */
package luma;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The dialogs of the three handlers, CloseAction and the result screens, answered by soft keys.
 */
public class HandlersTest extends GameTestSupport
{
	/**
	 * Clears the entry's lock, starts the level by its id rather than its array index, and returns
	 * the world the canvas now runs.
	 */
	private World startLevel(int index)
	{
		LumaCanvas.levels[index].locked = false;
		LumaCanvas.startLevel(canvas, LumaCanvas.levels[index].id);
		return canvas.world;
	}

	@Test
	public void mainMenuDialogsCloseOnNoAndQuitOnYes()
	{
		// One KEY_NUM8 step and FIRE open this entry's dialog, and the second FIRE is the No that
		// closes it.
		press(Canvas.KEY_NUM8);
		press(FIRE);
		assertTrue(canvas.dialogOpen);
		press(FIRE);
		assertFalse(canvas.dialogOpen);
		// Another KEY_NUM8 moves on from the kept selection, so this No is checked on a second
		// dialog, and that answer must not end the MIDlet.
		press(Canvas.KEY_NUM8);
		press(FIRE);
		press(FIRE);
		assertFalse(canvas.dialogOpen);
		assertFalse(destroyed);

		// KEY_NUM2 steps back up. Yes on this dialog both asks the platform for the URL and ends
		// the MIDlet, and the support class records each one instead of carrying it out.
		press(Canvas.KEY_NUM2);
		press(FIRE);
		press(LEFT);
		assertEquals("http://localhost/games", requested);
		assertTrue(destroyed);
	}

	@Test
	public void inGameDialogsRestartLeaveOrReset()
	{
		World first = playFirstLevel();
		press(RIGHT);
		press(Canvas.KEY_NUM8);
		press(FIRE);
		press(FIRE);
		assertSame("No keeps the level", first, canvas.world);
		// FIRE reopens the dialog and LEFT answers Yes, so the level restarts as a new world at
		// index 0 and play resumes.
		press(FIRE);
		press(LEFT);
		assertNotSame(first, canvas.world);
		assertEquals(0, canvas.levelIndex);
		assertEquals(LumaCanvas.STATE_PLAYING, canvas.state);

		press(LEFT);
		press(RIGHT);
		press(FIRE);
		assertEquals("No in the pause keeps it", LumaCanvas.STATE_PAUSED, canvas.state);

		// Sets progress in the level locks, high scores and achievements so that the reset below
		// has something to clear.
		LumaCanvas.levels[2].locked = false;
		canvas.highScores.setElementAt(new Integer(400), 0);
		canvas.achievements.unlock(5);
		canvas.tick();
		press(RIGHT);
		press(RIGHT);
		press(LEFT);
		for (int i = 0; i < 3; i++)
		{
			press(Canvas.KEY_NUM8);
		}
		press(FIRE);
		assertEquals(LumaCanvas.STATE_ACHIEVEMENTS, canvas.state);
		press(LEFT);
		press(FIRE);
		assertTrue(canvas.achievements.unlocked[5]);
		press(LEFT);
		press(LEFT);
		assertFalse(canvas.achievements.unlocked[5]);
		assertTrue(LumaCanvas.levels[2].locked);
		assertEquals("0", canvas.highScores.elementAt(0).toString());
		// A new canvas rereads the record stores, which shows the reset was written out and not
		// only applied in memory.
		new LumaCanvas(app);
		assertTrue("the reset is kept", LumaCanvas.levels[2].locked);

		press(RIGHT);
		press(Canvas.KEY_NUM2);
		press(FIRE);
		press(LEFT);
		assertNull(canvas.world);
		assertEquals(LumaCanvas.STATE_MAIN_MENU, canvas.state);
	}

	@Test
	public void menuKeyDialogsLeaveTheLevelOrStay()
	{
		World world = playFirstLevel();
		press(RIGHT);
		press(RIGHT);
		press(FIRE);
		assertFalse(canvas.dialogOpen);
		assertEquals(LumaCanvas.STATE_INGAME_MENU, canvas.state);
		assertSame(world, canvas.world);
		press(RIGHT);
		press(LEFT);
		assertNull(canvas.world);
		assertEquals(LumaCanvas.STATE_MAIN_MENU, canvas.state);
		assertEquals(-1, canvas.selectedIndex);

		playFirstLevel();
		press(RIGHT);
		// STATE_ACHIEVEMENTS is forced while a level runs: its No returns to the in-game menu and
		// its Yes leaves for the main menu.
		canvas.setState(LumaCanvas.STATE_ACHIEVEMENTS);
		press(FIRE);
		press(FIRE);
		assertEquals(LumaCanvas.STATE_INGAME_MENU, canvas.state);
		canvas.setState(LumaCanvas.STATE_ACHIEVEMENTS);
		press(FIRE);
		press(LEFT);
		assertEquals(LumaCanvas.STATE_MAIN_MENU, canvas.state);

		playFirstLevel();
		press(LEFT);
		press(FIRE);
		assertEquals("", canvas.leftLabel);
		press(FIRE);
		assertNull(canvas.world);
		assertEquals(LumaCanvas.STATE_LEVELS, canvas.state);
	}

	@Test
	public void levelDialogPlaysOrGoesBack()
	{
		press(FIRE);
		press(FIRE);
		press(RIGHT);
		assertEquals("back to the main menu with no level running", LumaCanvas.STATE_MAIN_MENU,
			canvas.state);

		World first = playFirstLevel();
		press(RIGHT);
		press(Canvas.KEY_NUM8);
		press(Canvas.KEY_NUM8);
		press(FIRE);
		assertEquals(LumaCanvas.STATE_LEVELS, canvas.state);
		press(FIRE);
		press(RIGHT);
		assertEquals(LumaCanvas.STATE_INGAME_MENU, canvas.state);
		press(Canvas.KEY_NUM8);
		press(Canvas.KEY_NUM8);
		press(FIRE);
		press(FIRE);
		press(FIRE);
		assertEquals(LumaCanvas.STATE_INGAME_MENU, canvas.state);
		assertSame(first, canvas.world);
		canvas.setState(LumaCanvas.STATE_LEVELS);
		press(FIRE);
		press(LEFT);
		assertNotSame(first, canvas.world);
		assertEquals(LumaCanvas.STATE_PLAYING, canvas.state);
	}

	@Test
	public void resultDialogsFollowTheScoreAndTheLevel()
	{
		// A stored best of 9999 cannot be beaten, so won stays false, yet the dialog still offers
		// the next level.
		canvas.highScores.setElementAt(new Integer(9999), 0);
		playFirstLevel();
		endRound(true);
		assertFalse(canvas.won);
		assertEquals("103: the next level is open", Strings.get("LUMA_DIALOGUE_NEXT"),
			canvas.leftLabel);
		assertEquals("9999", canvas.highScores.elementAt(0).toString());
		press(FIRE);
		assertEquals(LumaCanvas.STATE_INGAME_MENU, canvas.state);

		canvas.highScores.setElementAt(new Integer(9999), 4);
		startLevel(4);
		endRound(true);
		assertEquals("104: no level after the last", "", canvas.leftLabel);
		press(LEFT);
		assertTrue(canvas.dialogOpen);
		press(FIRE);
		assertEquals(LumaCanvas.STATE_INGAME_MENU, canvas.state);

		// With the last level's best at 0, a score of 100 beats it; finishing the last level ends
		// the campaign and stores 100 in slot 4.
		canvas.highScores.setElementAt(new Integer(0), 4);
		startLevel(4).score = 100;
		endRound(true);
		assertTrue(canvas.campaignOver);
		press(FIRE);
		assertFalse(canvas.dialogOpen);
		assertNull(canvas.world);
		assertEquals(LumaCanvas.STATE_MAIN_MENU, canvas.state);
		assertEquals("100", canvas.highScores.elementAt(4).toString());

		// endRound(false) loses the round by moving the platform to the launcher; after the
		// in-game menu, the lost round's dialog comes back on the next tick.
		startLevel(0);
		endRound(false);
		press(FIRE);
		assertEquals(LumaCanvas.STATE_INGAME_MENU, canvas.state);
		press(FIRE);
		canvas.tick();
		assertTrue("the lost round asks again", canvas.dialogOpen);
	}
}
