package luma;

/**
 * A default enemy has 100 hp, kind 0 and size 0; speed and score start at 0.
 */
public final class Enemy extends Entity
{
	int speed;
	int score;
	int cooldown;

	public Enemy()
	{
		super(100, 0, 0);
		this.speed = 0;
		this.score = 0;
	}

	public Enemy(int health, int speed, int score, int kind, int size)
	{
		// The size argument is ignored; this constructor always passes 8.
		super(health, kind, 8);
		this.speed = speed;
		this.score = score;
		this.cooldown = 0;
	}
}
