/*
 * Drives a started LumaCanvas through key presses, pointer events and frame ticks, then checks its
 * state fields, its world and the values it persists. Persistence is read back by building a
 * second LumaCanvas, which rebuilds the static level list and reloads the stores.
 */
package luma;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

import org.junit.Test;

import unnamed.Actor;

/**
 * One test a job of the game, driven as a player drives it.
 */
public class GameTest extends GameTestSupport
{
	@Test
	public void startShowsTheMainMenu()
	{
		assertSame(started, Display.getDisplay(app).getCurrent());
		assertEquals(LumaCanvas.STATE_MAIN_MENU, started.state);
		assertNull(started.world);
	}

	@Test
	public void levelListStartsAnOpenLevelAndRefusesALockedOne()
	{
		// Centre on row 0 opens the level list; 8 moves to level 2, which is locked, so centre
		// does nothing.
		press(FIRE);
		assertEquals(LumaCanvas.STATE_LEVELS, canvas.state);
		press(Canvas.KEY_NUM8);
		press(FIRE);
		assertFalse(canvas.dialogOpen);
		assertNull(canvas.world);

		// Back on level 1, its dialog opens and the left key starts it.
		press(Canvas.KEY_NUM2);
		press(FIRE);
		assertTrue(canvas.dialogOpen);
		press(LEFT);
		assertEquals(LumaCanvas.STATE_PLAYING, canvas.state);
		assertNotNull(canvas.world);
		assertEquals(0, canvas.levelIndex);
		assertEquals(0, World.playerType);
		assertFalse(World.bonusRound);
		assertEquals("the viewport is set", 1700 + 140 - canvas.viewWidth, canvas.world.maxCamX);
	}

	@Test
	public void aShotFliesHitsAWalkerAndScores() throws Exception
	{
		World world = readyToChoose();
		press(FIRE);
		assertEquals(1, world.mode);
		assertTrue(world.player.selectedIndex >= 24);
		canvas.pointerPressed(200, 100);
		press(FIRE);
		assertEquals("a launch refused under a held pointer keeps aiming", 1, world.mode);
		canvas.pointerReleased(200, 100);
		// Forty ticks of a held 2, at 140 a tick, reach the player's maximum power.
		canvas.keyPressed(Canvas.KEY_NUM2);
		ticks(40);
		canvas.keyReleased(Canvas.KEY_NUM2);
		assertEquals(world.player.maxPower, world.player.getPower(), 0.01f);
		// Ten ticks of a held 4 turn the aim by 20, up and to the right.
		canvas.keyPressed(Canvas.KEY_NUM4);
		ticks(10);
		canvas.keyReleased(Canvas.KEY_NUM4);
		press(FIRE);

		Ball ball = world.aimedBullet;
		int fromX = ball.x;
		float speed = (float) Math.sqrt(ball.velocityX * ball.velocityX + ball.velocityY * ball.velocityY);
		// Launch speed is the power divided by the ball's mass, within 2.
		assertEquals(world.player.maxPower / ball.mass, speed, 2.0f);
		assertTrue("fired up and right", ball.velocityX > 0 && ball.velocityY < 0);
		timedTicks(3);
		assertTrue("it flies", ball.x > fromX);

		Actor walker = (Actor) world.walkers.elementAt(0);
		// The ball is put on the first walker, so the next frames register a hit.
		ball.posX = walker.x;
		ball.posY = walker.y;
		timedTicks(3);
		assertEquals(500, world.score);
		assertEquals("power for the hit", 50, field(world, "power"));
		assertEquals(0, world.walkers.size());
		assertFalse(world.effects.isEmpty());
	}

	@Test
	public void aFullShotAimedHighFliesItsArc() throws Exception
	{
		World world = readyToChoose();
		press(FIRE);
		canvas.keyPressed(Canvas.KEY_NUM2);
		ticks(40);
		canvas.keyPressed(Canvas.KEY_NUM4);
		ticks(40);
		canvas.keyReleased(Canvas.KEY_NUM4);
		press(FIRE);

		Ball ball = world.aimedBullet;
		int top = ball.y;
		// Steps until the ball dies, starts falling, or 200 frames pass, tracking its highest
		// point as the smallest y.
		for (int i = 0; i < 200 && !ball.isDead() && ball.y <= top; i++)
		{
			top = Math.min(top, ball.y);
			timedTicks(1);
		}
		assertFalse("it lives past its apex", ball.isDead());
		assertTrue("it climbs high, to " + top, top < -400);
		assertTrue("it comes down", ball.y > top);
	}

	@Test
	public void eachPickupActsOnTheBallsItMeets() throws Exception
	{
		World world = playFirstLevel();
		world.addPower(100);

		// Each pickup kind is tried in turn against a fresh shot of a chosen type, with the
		// world's power raised first.
		Ball ball = touch(world, 42, 26);
		assertTrue(ball.isDead());
		assertEquals(32, ((ObjectType) world.aimedBullet.getObject()).type);
		assertEquals(1, canvas.splitCount);
		assertTrue(world.pickups.isEmpty());

		touch(world, 43, 31);
		// Kind 43 raises both the aimed bullet and the touching shot to shotPower(40) + 500.
		assertEquals(World.shotPower(40) + 500, ((ObjectType) world.aimedBullet.getObject()).power);
		Ball bolt = touch(world, 43, 40);
		assertEquals(World.shotPower(40) + 500, ((ObjectType) bolt.getObject()).power);
		assertTrue(canvas.achievements.unlocked[1]);
		assertEquals(2, canvas.fireBonusCount);

		int before = field(world, "power");
		ball = touch(world, 44, 24);
		assertTrue(ball.isDead());
		// Kind 44 kills the shot, costs 30 power and records the platform as last hit.
		assertEquals(before - 30, field(world, "power"));
		assertSame(world.platform, world.lastHit);

		touch(world, 45, 29);
		assertEquals(41, ((ObjectType) world.aimedBullet.getObject()).type);
		assertEquals(1, canvas.sparkSpawns);
		// A type-41 shot passes through kind 45 alive.
		assertFalse(touch(world, 45, 41).isDead());

		touch(world, 46, 30);
		assertEquals(39, ((ObjectType) world.aimedBullet.getObject()).type);
		assertEquals(30 + 150, world.aimedBullet.health);
		assertEquals("the combos of the fire, spark and split pickups", 6, world.comboCount);

		// A type-24 shot also lives through kind 42, whose pickup is still used up.
		ball = touch(world, 42, 24);
		assertFalse(ball.isDead());
		assertTrue(world.pickups.isEmpty());
	}

	/** A shot of the given type flying into a pickup of the given kind high in the sky. */
	private Ball touch(World world, int kind, int type)
	{
		// Timer -1 means the pickup never expires; the pickup and the shot start on the same spot.
		Actor pickup = new Actor(400, -300, 30, 30, 0.05f, true);
		pickup.setObject(new Pickup(kind, -1, 400, -300));
		world.objects.addElement(pickup);
		world.pickups.addElement(pickup);
		Ball ball = world.player.createSprite(type, 400, -300);
		world.addBullet(ball);
		ball.velocityX = 100;
		// A tiny dt moves the shot only slightly, so the contact happens at the pickup.
		ball.update(0.001f);
		return ball;
	}

	@Test
	public void aWonRoundOpensTheNextLevelAndKeepsTheHighScore()
	{
		playFirstLevel();
		// 700 beats the stored 0, so won is set and the reread canvas finds 700.
		canvas.world.score = 700;
		endRound(true);
		assertTrue(canvas.dialogOpen);
		assertEquals(Strings.get("LUMA_DIALOGUE_NEXT"), canvas.leftLabel);
		assertTrue(canvas.won);
		assertFalse(LumaCanvas.levels[1].locked);
		assertTrue(LumaCanvas.hintsOff);

		// A second canvas rereads the store: level 2 stays open and level 3 stays locked.
		LumaCanvas reread = new LumaCanvas(app);
		assertFalse(LumaCanvas.levels[1].locked);
		assertTrue(LumaCanvas.levels[2].locked);
		assertEquals("700", reread.highScores.elementAt(0).toString());

		// The left key of the result dialog starts index 1, which gives player type 1 and a bonus
		// round.
		press(LEFT);
		assertEquals(1, canvas.levelIndex);
		assertEquals(LumaCanvas.STATE_PLAYING, canvas.state);
		assertEquals(1, World.playerType);
		assertTrue(World.bonusRound);
	}

	@Test
	public void aLostRoundCanBeReplayed()
	{
		World lost = playFirstLevel();
		endRound(false);
		assertEquals(World.GS_GAME_OVER, lost.gameState);
		assertEquals(Strings.get("LUMA_DIALOGUE_REPLAY"), canvas.leftLabel);
		press(LEFT);
		assertNotSame(lost, canvas.world);
		assertEquals(World.GS_PLAYING, canvas.world.gameState);
		assertEquals(0, canvas.levelIndex);
		assertTrue(LumaCanvas.levels[1].locked);
	}

	@Test
	public void pauseStopsTheWorldAndTheMenuResumesIt() throws Exception
	{
		World world = playFirstLevel();
		timedTicks(5);
		press(LEFT);
		assertEquals(LumaCanvas.STATE_PAUSED, canvas.state);
		float stopped = world.platform.posX;
		timedTicks(5);
		assertEquals(stopped, world.platform.posX, 0f);

		// Right on the pause screen asks to open the menu, and left confirms.
		press(RIGHT);
		press(LEFT);
		assertEquals(LumaCanvas.STATE_INGAME_MENU, canvas.state);
		timedTicks(5);
		assertEquals(stopped, world.platform.posX, 0f);
		// Centre on row 0 resumes, after which the platform moves to a smaller x.
		press(FIRE);
		assertEquals(LumaCanvas.STATE_PLAYING, canvas.state);
		timedTicks(5);
		assertTrue(world.platform.posX < stopped);

		canvas.hideNotify();
		assertEquals(LumaCanvas.STATE_PAUSED, canvas.state);
		assertTrue(canvas.paused);
		// showNotify clears paused with no dialog open; stop then ends the loop thread it started.
		canvas.showNotify();
		canvas.stop();
		assertFalse(canvas.paused);
	}

	@Test
	public void achievementsPopUpOnceAndAreReadBack()
	{
		canvas.splitCount = 9;
		canvas.achievements.unlock(3);
		// A second unlock of slot 3 must not queue a second popup.
		canvas.achievements.unlock(3);
		// The press opens the level list, and the popup appears over it on the next tick.
		press(FIRE);
		ticks(1);
		assertTrue(canvas.dialogOpen);
		assertEquals(Strings.get("LUMA_MENU_CLOSE"), canvas.rightLabel);
		press(LEFT);
		assertTrue("only the right key closes it", canvas.dialogOpen);
		press(RIGHT);
		assertFalse(canvas.dialogOpen);
		assertEquals(LumaCanvas.STATE_LEVELS, canvas.state);
		ticks(1);
		assertFalse("one popup for a twice-unlocked slot", canvas.dialogOpen);

		LumaCanvas reread = new LumaCanvas(app);
		assertTrue(reread.achievements.unlocked[3]);
		assertFalse(reread.achievements.unlocked[2]);
		assertEquals(9, reread.splitCount);
	}

	@Test
	public void soundPlaysFromTheThirdMilestoneAndStopsOnQuit()
	{
		World world = playFirstLevel();
		for (int i = 0; i < 2; i++)
		{
			// Two ticks with combo 3 play nothing; the third milestone starts a player.
			world.comboCount = 3;
			ticks(1);
		}
		assertTrue(canvas.sound.players.isEmpty());
		world.comboCount = 3;
		ticks(1);
		assertEquals(3, canvas.milestoneCount);
		Player player = (Player) canvas.sound.players.elements().nextElement();
		assertEquals(Player.STARTED, player.getState());

		// Right opens the in-game menu, right asks to leave and left confirms, back to the main
		// menu. Two 8s then reach the quit row, and centre then left end the MIDlet.
		press(RIGHT);
		press(RIGHT);
		press(LEFT);
		assertEquals(LumaCanvas.STATE_MAIN_MENU, canvas.state);
		press(Canvas.KEY_NUM8);
		press(Canvas.KEY_NUM8);
		press(FIRE);
		press(LEFT);
		assertTrue(destroyed);
		assertTrue(silentAtEnd);
	}
}
