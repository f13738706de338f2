/*
 * Simulates one projectile under gravity that bounces on the ground line at y 0 and on the world's
 * platform, damages turrets and walkers it overlaps, and reacts to pickups. update moves the ball
 * by its velocity, runs collideWith on turrets and then walkers, and resolves ground and platform
 * contact. Only when nothing was hit does it check pickups, which can replace the ball with new
 * sprites that the player creates and the world adds. Float posX and posY carry the motion and are
 * copied into integer x and y at the end of each call. Counters on the canvas trigger
 * Achievements.current.unlock.
 */
package luma;

import java.util.Vector;

import unnamed.Actor;

public final class Ball extends Actor
{
	int frameTimer;
	int frameDelay;
	int health;
	int[] animFrames;
	boolean hasHit = false;
	int frameIndex;
	Vector trail;
	/**
	 * Starts at 1; the first bullet split from a type 42 pickup is set to 2.
	 */
	int mode;
	/**
	 * Grows with each type 45 pickup a type 41 ball takes, and sets how many sparks its burst
	 * releases in collideWith.
	 */
	private int sparkCount;

	public Ball(int x, int y, final int sizeX, final int sizeY, int ballMass, int startHealth)
	{
		super(x, y, 25, 25, 20.f, true);
		health = 30;
		sparkCount = 0;

		frameIndex = 0;
		trail = new Vector();
		mode = 1;
		animFrames = new int[1];
		animFrames[0] = 0;
		frameDelay = 2;
		frameTimer = frameDelay;
	}

	public final boolean isDead()
	{
		// The code kills a ball by setting health to 0.
		if (health <= 0) return true;
		return false;
	}

	public final void setFrames(int[] frames, int nextAttack)
	{
		// equals on arrays compares identity, so any new array instance resets the frame delay
		// and frame index, even with the same contents.
		if (!animFrames.equals(frames))
		{
			frameIndex = 0;
			frameDelay = 2;
			frameTimer = frameDelay;
		}
		this.animFrames = frames;
	}

	public final boolean update(float deltaT)
	{
		// An inactive parent, or no parent and an inactive ball, freezes the ball for this frame.
		if (parent != null)
		{
			if (!parent.active)
			{
				return false;
			}
		}
		else if (!active)
		{
			return false;
		}

		// Gravity of 125 per second squared; y grows downward and the ground is at 0, so play
		// happens at negative y.
		velocityY += 125.0F * deltaT;

		this.posX += velocityX * deltaT;
		posY += velocityY * deltaT;
		final World w = BaseApp.canvas.world;
		boolean isColliding = false;
		final ObjectType impulse = (ObjectType) getObject();
		isColliding = collideWith(w.turrets, impulse, w);

		// A ball killed by a turret hit is not tested against walkers.
		if (!isDead())
			isColliding |= collideWith(w.walkers, impulse, w);
		if (isColliding)
		{
			health = 0;
		}

		if (!isDead())
		{
			// Crossing y 0 mirrors the position back above ground and keeps 80% of speed, e.g.
			// velocityY 50 becomes -40 and velocityX 30 becomes 24.
			if (posY >= 0)
			{
				posY = -posY;
				velocityY = -(velocityY * 0.8f);
				velocityX = velocityX * 0.8f;
				isColliding = true;
			}

			// The platform test spans from its top down to the ground, because its height argument
			// is -platform.y.
			if (!isColliding
				&& hitsRect(w.platform.x, w.platform.y, w.platform.width, -w.platform.y))
			{
				final int left = w.platform.x - (w.platform.width >> 1);
				final int top = w.platform.y - (w.platform.height >> 1);
				// a deeper horizontal overlap means the ball landed on top
				if (this.x + (width >> 1) - left > y + (this.height >> 1) - top)
				{
					posY = top - (this.height >> 1);
					velocityY = -velocityY;
				}
				else
				{
					// Side hit: the ball is pushed to the platform's left edge and destroyed, with
					// an effect.
					this.posX = left - (width >> 1);
					w.effects.addElement(new Counter(World.actorX(this),
						World.actorY(this), 6, 0));
					health = 0;
				}
				isColliding = true;
			}
		}

		if (!isColliding)
		{
			final LumaCanvas canvas = BaseApp.canvas;
			// Pickups are scanned from the end and only the first overlapping one is handled; it
			// is removed whether or not its kind matched the ball type.
			for (int i = w.pickups.size() - 1; i >= 0; i--)
			{
				final Actor pickupActor = (Actor) w.pickups.elementAt(i);
				if (this.overlaps(pickupActor))
				{
					final Pickup bonus = (Pickup) pickupActor.getObject();

					switch (bonus.kind)
					{
						case 44:
							this.health = 0;
							// Credits the platform as the last hit only when nothing was recorded
							// yet.
							if (w.lastHit == null)
							{
								w.lastHit = w.platform;
							}
							// A type 44 bonus costs a fifth of the max power and kills the ball.
							w.addPower(-(int) World.tuning[World.TUNING_MAX_POWER] / 5);
							w.effects.addElement(new Counter(
								World.actorX(this), World.actorY(this),
								6, 0));
							break;

						case 42:
							if (impulse.type == 26)
							{
								isColliding = true;
								if (++canvas.splitCount >= 10)
									Achievements.current.unlock(3);

								// Splits into types 32 and 33: the first keeps the velocity, gains
								// 100 health and becomes the aimed bullet in mode 2; the second
								// starts 15 higher and moves 40 faster upward.
								final Ball small1 = w.player.createSprite(
									32, this.x,
									this.y);
								small1.health = this.health + 100;
								small1.hasHit = this.hasHit;

								final Ball small2 = w.player.createSprite(
									33, this.x,
									this.y - 15);
								small2.health = this.health;
								small2.hasHit = this.hasHit;

								small2.velocityX = small1.velocityX = this.velocityX;
								small1.velocityY = this.velocityY;
								small2.velocityY = this.velocityY - 40.0f;
								w.addBullet(small1);
								w.addBullet(small2);

								w.aimedBullet = small1;
								small1.mode = 2;
								small1.setFrames(LumaCanvas.bulletFrames[4][2],
									2);

								this.health = 0;
							}
							break;

						case 43:
							if (impulse.type == 31)
							{
								final Ball fire = w.player.createSprite(40, this.x,
										this.y);
								fire.velocityX = this.velocityX;
								fire.velocityY = this.velocityY;
								w.addBullet(fire);
								w.aimedBullet = fire;

								final ObjectType fireType = (ObjectType) fire.getObject();
								// Converting to type 40 adds tuning[56] to the new ball's power; a
								// type 40 ball taking the same pickup gets that boost again and
								// unlocks slot 1.
								fireType.power = (int) (fireType.power + World.tuning[56]);

								isColliding = true;
								this.health = 0;

								canvas.fireBonusCount++;
							}
							else if (impulse.type == 40)
							{
								impulse.power = (int) (impulse.power + World.tuning[56]);
								isColliding = true;
								Achievements.current.unlock(1);
								canvas.fireBonusCount++;
							}
							break;

						case 45:
							if (impulse.type == 29)
							{
								final Ball spark = w.player.createSprite(41, this.x, this.y);
								spark.velocityX = this.velocityX;
								spark.velocityY = this.velocityY;
								w.addBullet(spark);
								w.aimedBullet = spark;
								// The new spark ball starts its burst count here; each further
								// type 45 pickup it takes adds one.
								spark.sparkCount++;
								canvas.sparkSpawns++;
								if (canvas.sparkSpawns >= 50)
									Achievements.current.unlock(6);
								isColliding = true;
								this.health = 0;
							}
							else if (impulse.type == 41)
							{
								this.sparkCount++;
								isColliding = true;
							}
							break;


						case 46:
							if (impulse.type == 30)
							{
								isColliding = true;

								final Ball fire = w.player.createSprite(39,
									this.x, this.y);
								fire.velocityX = this.velocityX;
								fire.velocityY = this.velocityY;
								fire.health = this.health + 150;
								fire.hasHit = this.hasHit;

								w.addBullet(fire);
								w.aimedBullet = fire;
								this.health = 0;
							}
							break;

						default:
							break;
					}
					// Checked after any pickup, because fireBonusCount rises in two branches.
					if (canvas.fireBonusCount >= 20) Achievements.current.unlock(7);

					// Only pickups that changed the ball count toward the combo, and not while a
					// flash is running.
					if (isColliding && w.flashTimer <= 0) w.comboCount++;
					w.removePickup(pickupActor);
					break;
				}
			}
		}
		else
		{
			// Any turret, walker, ground or platform contact this frame marks the ball as having
			// hit.
			hasHit = true;
		}
		this.x = (int) posX;
		y = (int) posY;
		return false;
	}

	/**
	 * Damages each overlapped actor in v that has positive hp, when the ball has positive power,
	 * and returns whether any overlap occurred; a type 41 ball bursts on its first overlap and
	 * returns at once.
	 */
	private boolean collideWith(final Vector v,
		ObjectType impulse,
		final World w)
	{
		boolean isColliding = false;
		for (int i = v.size() - 1; i >= 0; i--)
		{
			final Actor bad = (Actor) v.elementAt(i);
			if (this.overlaps(bad))
			{
				isColliding = true;
				final Enemy enemy = (Enemy)
					bad.getObject();

				if (enemy.hp > 0 && enemy.maxHp > 0 && impulse.power > 0)
				{
					final float x = this.velocityX - bad.velocityX;
					final float y = this.velocityY - bad.velocityY;
					float impactSpeed;
					// Impact speed is half the relative speed; e.g. relative speed 200, mass 20
					// and power 100 give 100*20*0.01*100/100 = 20 damage, doubled to 40 during a
					// flash.
					if ((impactSpeed = 0.5f
						* ((float) Math
						.sqrt(x * x + y * y))) < 0.0f)
						impactSpeed = -impactSpeed;
					if (impactSpeed > 0.0f)
					{
						int foeHealthLost =
							(int) (impactSpeed * mass * 0.01
								* impulse.power / 100.0);
						if (w.flashTimer > 0)
						{
							foeHealthLost <<= 1;
						}
						// Kinds 8 to 23 take damage scaled by tuning[82].
						if (enemy.kind >= 8 && enemy.kind < 24)
						{
							enemy.hp =
								(int) (enemy.hp - foeHealthLost * World.tuning[82]);
						}
						else
						{
							enemy.hp -= foeHealthLost;
						}
						if (impulse.type == 36)
						{
							// A type 36 ball loses half its power on each damaging hit, so later
							// enemies take less.
							impulse.power /= 2;
						}
						if (enemy.hp <= 0)
						{
							w.score += enemy.score;
							World.showDamagePopup(enemy.score,
								bad.x, bad.y);
						}
						int wear = 1;
						if (enemy.kind >= 8 && enemy.kind < 24)
							wear = 5;
						// Clamping to maxHp limits the power gain from one hit to wear*10; e.g. 40
						// damage on maxHp 100 gives 4, or 20 for kinds 8 to 23.
						if (foeHealthLost > enemy.maxHp) foeHealthLost = enemy.maxHp;
						w.addPower(foeHealthLost * wear * 10 / enemy.maxHp);
						w.lastHit = this;
					}
				}

				w.effects.addElement(new Counter(this.x, y, 3, 1));

				if (impulse.type == 41)
				{
					// Releases sparkCount*3+1 sparks, e.g. 7 for sparkCount 2.
					for (int j = sparkCount * 3; j >= 0; j--)
					{
						final Ball spark =
							w.player.createSprite(38, this.x,
								y);
						spark.health = 100;
						spark.hasHit = hasHit;

						w.addBullet(spark);
						w.blastZones.addElement(spark);
						spark.velocityX = LumaCanvas.randomInt(-50, 50);
						// Horizontal speed is pushed 30 away from zero, so its size is at least
						// 30; the vertical part brings the launch speed to about sqrt(11000),
						// roughly 105, upward.
						if (spark.velocityX < 0)
							spark.velocityX -= 30;
						else spark.velocityX += 30;
						spark.velocityY =
							-(int) Math.sqrt(11000.0f - spark.velocityX * spark.velocityX);
					}
					health = 0;
					return true;
				}
			}
		}
		return isColliding;
	}
}
