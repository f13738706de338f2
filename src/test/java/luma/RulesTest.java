/*
 * Tests call World, Projectile, Ball, Counter and LumaCanvas directly on a running level and check
 * the numbers the rules produce. They read World's private fields by reflection through field()
 * and fieldObject(). Levels start either through the menus or by id after their lock is cleared.
 * Several expected values are derived from World.tuning entries, so the checks follow that table.
 */
package luma;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import unnamed.Actor;

/**
 * The rules the jobs rest on: shots, power, camera, slots, aim, blasts, units, pickups, drawing and
 * the record store.
 */
public class RulesTest extends GameTestSupport
{
	private World startLevel(int index)
	{
		LumaCanvas.levels[index].locked = false;
		LumaCanvas.startLevel(canvas, LumaCanvas.levels[index].id);
		return canvas.world;
	}

	/**
	 * Linear search by Enemy kind; it returns the first match in vector order, or null when no
	 * actor has that kind.
	 */
	private static Actor unit(Vector units, int kind)
	{
		for (int i = 0; i < units.size(); i++)
		{
			Actor actor = (Actor) units.elementAt(i);
			if (((Enemy) actor.getObject()).kind == kind)
			{
				return actor;
			}
		}
		return null;
	}

	@Test
	public void projectileClampsPowerAndFiresOnlyWhenReady()
	{
		Projectile player = playFirstLevel().player;
		player.setPower(-5);
		assertEquals(0, player.getPower(), 0f);
		player.addPower(1e9f);
		assertEquals(player.maxPower, player.getPower(), 0f);

		player.selectedIndex = -1;
		assertNull("nothing selected", player.fire());
		player.selectedIndex = 24;
		// A fifth of maxPower is below the least firing power, so fire() returns null and keeps
		// the selection.
		player.setPower(player.maxPower * 0.2f);
		assertNull("below the least power", player.fire());

		player.setPower(player.maxPower);
		// 450 degrees has the sine and cosine of 90, the pull straight down, so the ball leaves
		// straight up at maxPower / mass.
		player.setAngle(450);
		Ball ball = player.fire();
		assertEquals(0, ball.velocityX, 1f);
		assertEquals(-player.maxPower / ball.mass, ball.velocityY, 1f);
		assertEquals(-1, player.selectedIndex);
		assertEquals(player.maxPower, player.launchPower, 0f);
		assertNull("one ball a selection", player.fire());
	}

	@Test
	public void powerIsClampedAndAMissCostsAFifth() throws Exception
	{
		World world = readyToChoose();
		// 150 is the cap, so adding 200 to an empty meter gives 150; reaching it counts one
		// milestone, and only once per world.
		world.addPower(200);
		assertEquals(150, field(world, "power"));
		assertEquals("full power is a milestone", 1, canvas.milestoneCount);
		world.addPower(10);
		assertEquals("once a world", 1, canvas.milestoneCount);
		world.addPower(-500);
		assertEquals(0, field(world, "power"));

		// Two FIREs take the slot and shoot, and health 0 makes the shot miss. The next tick moves
		// the world to mode 4 and takes 30, a fifth of the 150 cap, from 100.
		world.addPower(100);
		press(FIRE);
		press(FIRE);
		world.aimedBullet.health = 0;
		canvas.tick();
		assertEquals(4, world.mode);
		assertEquals(70, field(world, "power"));

		world.gameState = World.GS_GAME_OVER;
		world.addPower(50);
		assertEquals(70, field(world, "power"));
	}

	@Test
	public void cameraEasesBackIntoItsBounds()
	{
		World world = playFirstLevel();
		// An overshoot of 200 comes back by 50 in one nudge, while an overshoot of 20 lands
		// exactly on minCamX.
		world.cameraX = world.maxCamX + 200;
		world.nudge(0);
		assertEquals(world.maxCamX + 150, world.cameraX);
		world.cameraX = world.minCamX - 20;
		world.nudge(0);
		assertEquals(world.minCamX, world.cameraX);
	}

	@Test
	public void slotsWrapLockForAMomentAndAreHitByTouch() throws Exception
	{
		World world = readyToChoose();
		// The two calls come with no tick between them, inside the short lock after a change, so
		// the slot moves only to 1. ticks(5) lets the lock run out before each later step, and
		// stepping back from 0 wraps to 4.
		world.selectNextSlot();
		world.selectNextSlot();
		assertEquals(1, field(world, "selectedSlot"));
		ticks(5);
		world.selectPrevSlot();
		ticks(5);
		world.selectPrevSlot();
		assertEquals(4, field(world, "selectedSlot"));

		// Screen point (10, 238) hits slot 1, while (60, 238) and (10, 300) miss the slots.
		assertFalse(world.hitSlot(60, 238));
		assertFalse(world.hitSlot(10, 300));
		assertTrue(world.hitSlot(10, 238));
		assertEquals(1, field(world, "selectedSlot"));
		// FIRE takes the unit type queued in the touched slot as the player's selection and sets
		// the slot back to 0.
		int[] queued = (int[]) fieldObject(world, "queuedUnits");
		int type = queued[1];
		ticks(5);
		press(FIRE);
		assertEquals(type, world.player.selectedIndex);
		assertEquals(0, field(world, "selectedSlot"));
	}

	/**
	 * getDeclaredField sees only fields declared on owner's runtime class itself, not inherited
	 * ones.
	 */
	private static Object fieldObject(Object owner, String name) throws Exception
	{
		java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	@Test
	public void dragFromTheSlingSetsAngleAndPowerAndReleaseFires() throws Exception
	{
		World world = readyToChoose();
		Projectile player = world.player;
		// The sling's screen point is its offset from originX and originY scaled by 0.6, then
		// shifted by the camera and, vertically, by groundY.
		int x = (int) ((int) (player.x - player.originX) * 0.6f) - world.cameraX;
		int y = (int) ((int) (player.y - player.originY) * 0.6f)
			+ field(world, "groundY") - field(world, "cameraY");
		canvas.pointerPressed(x, y);
		assertEquals("the press takes the slot", 1, world.mode);
		canvas.pointerDragged(x - 60, y);
		assertEquals("straight left aims at 0 degrees", -1, player.cosAngle, 0.001f);
		// A 60-pixel drag is 60 / 0.6 = 100 world units, and the power is that times tuning[5].
		assertEquals(60 / 0.6f * World.tuning[5], player.getPower(), 1f);
		canvas.pointerDragged(x + 60, y);
		assertEquals("straight right aims at 180 degrees", 1, player.cosAngle, 0.001f);
		canvas.pointerDragged(x, y + 40);
		assertEquals("straight down aims at 90 degrees", 1, player.sinAngle, 0.001f);
		canvas.pointerReleased(x, y + 40);
		Ball shot = world.aimedBullet;
		assertNotNull(shot);
		assertEquals(3, world.mode);

		canvas.pointerPressed(200, 100);
		canvas.pointerDragged(150, 100);
		canvas.pointerReleased(150, 100);
		assertSame("a pan fires nothing", shot, world.aimedBullet);
	}

	@Test
	public void ballsBounceOnTheGroundAndOnThePlatformTopAndDieOnItsSide()
	{
		World world = playFirstLevel();
		world.turrets.removeAllElements();
		world.walkers.removeAllElements();
		// From y -1, after 0.02 s velocityY is 100 plus 2.5 from gravity. The bounce reverses it
		// and keeps 0.8 of each component, so (100, 100) becomes (80, -82).
		Ball ball = world.player.createSprite(24, 300, -1);
		ball.velocityX = 100;
		ball.velocityY = 100;
		ball.update(0.02f);
		assertEquals(80, ball.velocityX, 0.01f);
		assertEquals(-102.5f * 0.8f, ball.velocityY, 0.01f);
		assertTrue(ball.y <= 0);

		Actor platform = world.platform;
		// On the platform top the bounce only reverses velocityY, so 50 plus 2.5 becomes -52.5,
		// and the ball's lower edge is set on the top.
		ball = world.player.createSprite(24, platform.x, platform.y - 15);
		ball.velocityY = 50;
		ball.update(0.02f);
		assertEquals(-52.5f, ball.velocityY, 0.01f);
		assertEquals(platform.y - platform.height / 2 - ball.height / 2, ball.y);
		assertFalse(ball.isDead());

		ball = world.player.createSprite(24, platform.x - platform.width / 2 - 5, platform.y);
		ball.update(0.02f);
		assertTrue(ball.isDead());
		assertFalse(world.effects.isEmpty());
	}

	@Test
	public void aBallInFlightSplitsByItsType()
	{
		World world = readyToChoose();
		// A straight-up type 25 ball splits into three: the middle becomes type 34 with its speed
		// kept, and a side ball differs from it only by 50 in velocityX.
		flying(world, 25, 0, -200);
		int count = world.objects.size();
		press(FIRE);
		assertEquals("one ball becomes three", count + 2, world.objects.size());
		Ball middle = world.aimedBullet;
		Ball side = (Ball) world.objects.lastElement();
		assertEquals(34, ((ObjectType) middle.getObject()).type);
		assertEquals(-200, middle.velocityY, 0f);
		assertEquals("a straight-up ball spreads sideways by 50", 50, side.velocityX - middle.velocityX, 0.01f);
		assertEquals(middle.velocityY, side.velocityY, 0.01f);

		// Type 27 becomes 35 and speeds up by about half again, so (30, -21) becomes (45, -32);
		// type 28 becomes 36 with velocityX cut from 100 to 60.
		flying(world, 27, 30, -21);
		press(FIRE);
		assertEquals(35, ((ObjectType) world.aimedBullet.getObject()).type);
		assertEquals(45, world.aimedBullet.velocityX, 0f);
		assertEquals(-32, world.aimedBullet.velocityY, 0f);

		flying(world, 28, 100, -50);
		press(FIRE);
		assertEquals(36, ((ObjectType) world.aimedBullet.getObject()).type);
		assertEquals(60, world.aimedBullet.velocityX, 0f);

		flying(world, 25, 100, -50).hasHit = true;
		assertFalse("a ball that has hit stays whole", world.fireSelected());
	}

	/** A ball of the given type in flight as the aimed one. */
	private static Ball flying(World world, int type, float vx, float vy)
	{
		// Registers the ball through addBullet, then makes it the aimed ball in mode 3, the mode a
		// sling release leads to.
		Ball ball = world.player.createSprite(type, 400, -200);
		ball.velocityX = vx;
		ball.velocityY = vy;
		world.addBullet(ball);
		world.aimedBullet = ball;
		world.mode = 3;
		return ball;
	}

	@Test
	public void aBlastHurtsUnitsByDistanceOnTheNextFrame()
	{
		World world = startLevel(1);
		ticks(1);
		Actor near = unit(world.walkers, 8);
		Actor far = unit(world.walkers, 11);
		int nearHp = ((Enemy) near.getObject()).hp;
		int farHp = ((Enemy) far.getObject()).hp;
		((Enemy) unit(world.turrets, 3).getObject()).hp = 0;
		// The kind-3 turret now at hp 0 sets off a blast zone on this tick, but walker hp stays as
		// it is until the tick after.
		ticks(1);
		assertEquals("not on the frame it goes off", nearHp, ((Enemy) near.getObject()).hp);
		assertEquals(1, world.blastZones.size());
		Actor zone = (Actor) world.blastZones.elementAt(0);
		int nearDamage = blast(zone, near);
		int farDamage = blast(zone, far);
		// The near kind-8 walker takes at least its hp and the far kind-11 walker less, so only
		// the near one dies.
		assertTrue(nearDamage >= nearHp && farDamage < farHp);
		ticks(1);
		assertFalse("the near walker is blown up", world.walkers.contains(near));
		assertEquals(500, world.score);
		assertEquals(farHp - farDamage, ((Enemy) far.getObject()).hp);
	}

	/** The damage falls off with the squared distance from the blast, to none at its reach. */
	private static int blast(Actor zone, Actor unit)
	{
		// distance holds the squared distance and tuning[20] the squared reach. At half of
		// tuning[20], the damage is (1 - 0.5) times tuning[21], truncated.
		int dx = unit.x - zone.x;
		int dy = unit.y - zone.y;
		float distance = dx * dx + dy * dy;
		return distance > World.tuning[20] ? 0
			: (int) ((1.0f - distance / World.tuning[20]) * World.tuning[21]);
	}

	@Test
	public void unitsStackOnThePlatformAndRideIt() throws Exception
	{
		World world = startLevel(2);
		Actor base = unit(world.walkers, 10);
		Actor top = unit(world.turrets, 4);
		Actor platform = world.platform;
		// The kind-10 walker rests its lower edge on the platform top, and the kind-4 turret rests
		// on the walker.
		assertEquals(platform.y - platform.height / 2, base.y + base.height / 2);
		assertEquals(base.y - base.height / 2, top.y + top.height / 2);
		float from = top.posX;
		float behind = platform.posX - top.posX;
		// Real time must pass here because the platform moves by frame time. The turret keeps its
		// offset from the platform within 0.5 and stays over the walker within 1.
		timedTicks(10);
		assertTrue(top.posX < from);
		assertEquals(behind, platform.posX - top.posX, 0.5f);
		assertEquals(base.x, top.x, 1);
	}

	@Test
	public void timedPickupsAreHeldThenExpire()
	{
		World world = playFirstLevel();
		Actor held = new Actor(300, -200, 30, 30, 0.05f, true);
		held.setObject(new Pickup(43, 3, 300, -200));
		held.velocityY = 50;
		world.objects.addElement(held);
		world.pickups.addElement(held);
		// Despite velocityY 50, the pickup holds at -200; with 3 as its second Pickup argument, it
		// is still there after two ticks and gone from both vectors after the third.
		ticks(2);
		assertTrue(world.pickups.contains(held));
		assertEquals(-200, held.posY, 1f);
		ticks(1);
		assertFalse(world.pickups.contains(held));
		assertFalse(world.objects.contains(held));
	}

	@Test
	public void countersRunUntilTheirLimit()
	{
		Counter counter = new Counter(0, 0, 3, 1);
		counter.count = 2;
		assertTrue(counter.isRunning());
		counter.count = 3;
		assertFalse(counter.isRunning());
		assertFalse(new Counter(0, 0, 0, 0).isRunning());
	}

	@Test
	public void rectanglesTakeTheirCornersInEitherOrder()
	{
		// The first pair is the point, tested against the rectangle spanned by the other two
		// corners in either order; edges count and one unit outside does not.
		assertTrue(World.rectOverlaps(5, 5, 0, 10, 10, 0));
		assertTrue(World.rectOverlaps(5, 5, 10, 0, 0, 10));
		assertTrue(World.rectOverlaps(10, 0, 0, 10, 10, 0));
		assertFalse(World.rectOverlaps(11, 5, 0, 10, 10, 0));
		assertFalse(World.rectOverlaps(5, -1, 0, 10, 10, 0));
	}

	@Test
	public void everyScreenAndUnitDraws()
	{
		// Only checks that painting throws nothing: menus, level 4 after 120 ticks, aiming at full
		// power, a shot in flight, each listed state and a dialog whose text wraps.
		Graphics g = Image.createImage(240, 320).getGraphics();
		canvas.paint(g);
		World world = startLevel(4);
		for (int i = 0; i < world.walkers.size(); i++)
		{
			Enemy walker = (Enemy) ((Actor) world.walkers.elementAt(i)).getObject();
			walker.hp = walker.kind == 14 ? 80 : walker.kind == 15 ? 40 : walker.hp;
		}
		ticks(120);
		canvas.paint(g);
		LumaCanvas.startLevel(canvas, 1);
		world = readyToChooseHere();
		world.addPower(150);
		for (int i = 0; i < 20; i++)
		{
			canvas.tick();
			canvas.paint(g);
		}
		press(FIRE);
		for (int i = 0; i < 20; i++)
		{
			canvas.tick();
			canvas.paint(g);
		}
		int[] states = {LumaCanvas.STATE_PLAYING, LumaCanvas.STATE_PAUSED,
			LumaCanvas.STATE_INGAME_MENU, LumaCanvas.STATE_ACHIEVEMENTS, LumaCanvas.STATE_LEVELS};
		for (int i = 0; i < states.length; i++)
		{
			canvas.setState(states[i]);
			canvas.paint(g);
		}
		canvas.showDialog("t", "a long line of text that has to wrap over the width\nand one more",
			120, 160, 0, "l", "c", "r", -1, -1, new DialogListener(canvas));
		canvas.paint(g);
	}

	private World readyToChooseHere()
	{
		for (int i = 0; i < 200 && canvas.world.mode != 0; i++)
		{
			canvas.tick();
		}
		return canvas.world;
	}

	@Test
	public void recordLinesRoundTripAndFailQuietly() throws Exception
	{
		// Two lines come back in order. Deleting a store twice and reading or writing with no
		// store open raise nothing, and the write is dropped.
		canvas.openRecord("TEST");
		canvas.writeRecordLine("a");
		canvas.writeRecordLine("b");
		canvas.closeRecord();
		canvas.openRecord("TEST");
		Vector lines = canvas.readRecordLines();
		canvas.closeRecord();
		assertEquals(2, lines.size());
		assertEquals("b", lines.elementAt(1));
		LumaCanvas.deleteRecord("TEST");
		LumaCanvas.deleteRecord("TEST");
		canvas.openRecord("TEST");
		assertTrue(canvas.readRecordLines().isEmpty());
		canvas.closeRecord();
		assertTrue("no store open", canvas.readRecordLines().isEmpty());
		canvas.writeRecordLine("lost");
		canvas.closeRecord();

		// Each store gets a record the reader cannot use: one line each in LUMALEVELS and
		// ACHIEVENTS, and a SCLNTWRKNG record of the int 2, the int 10 and ten true flags. The
		// fresh canvas must ignore all three.
		canvas.openRecord("LUMALEVELS");
		canvas.writeRecordLine("5");
		canvas.closeRecord();
		canvas.openRecord("ACHIEVENTS");
		canvas.writeRecordLine("7");
		canvas.closeRecord();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		data.writeInt(2);
		data.writeInt(10);
		for (int i = 0; i < 10; i++)
		{
			data.writeBoolean(true);
		}
		RecordStore store = RecordStore.openRecordStore("SCLNTWRKNG", true);
		store.addRecord(bytes.toByteArray(), 0, bytes.size());
		store.closeRecordStore();

		LumaCanvas reread = new LumaCanvas(app);
		assertTrue("a short level store is ignored", LumaCanvas.levels[1].locked);
		assertEquals("a short counter record is ignored", 0, reread.progressCount);
		assertFalse("another format is rejected", reread.achievements.unlocked[0]);
	}
}
