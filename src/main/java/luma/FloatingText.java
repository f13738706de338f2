package luma;

/**
 * A score popup that floats by vx, vy each update while it has life left.
 */
final class FloatingText
{
	String text = "";
	int x;
	int y;
	int vx;
	int vy;
	int life;

	FloatingText(World world)
	{
	}

	/**
	 * A popup with zero or negative life is finished.
	 */
	final boolean isActive()
	{
		return life > 0;
	}
}
