package unnamed;

/**
 * A moving box: x, y is its centre and width, height its size. update integrates the float
 * position posX, posY by the velocity and copies it into x, y.
 */
public class Actor
{
	public int x;
	public int y;
	public int width;
	public int height;
	public float posX;
	public float posY;
	public float velocityX;
	public float velocityY;
	public float mass;
	public Actor parent;
	public boolean active;
	public boolean anchored;
	public boolean rotated;
	private Object object;

	public Actor(int x, int y, int width, int height, float mass, boolean active)
	{
		this.x = x;
		this.y = y;
		this.posX = x;
		this.posY = y;
		this.width = width;
		this.height = height;
		this.mass = mass;
		this.active = active;
	}

	public final Object getObject()
	{
		return object;
	}

	public final void setObject(Object object)
	{
		this.object = object;
	}

	/**
	 * Strict overlap of the two boxes: boxes that only touch do not overlap.
	 */
	public final boolean overlaps(Actor other)
	{
		return hitsRect(other.x, other.y, other.width, other.height);
	}

	/**
	 * Strict overlap with the box of size w, h centred on x, y.
	 */
	public final boolean hitsRect(int x, int y, int w, int h)
	{
		// Doubling the centre distance avoids halving the sizes: boxes 10 and 20 wide with centres
		// 15 apart touch (30 < 30 fails) but do not overlap.
		return (this.x - x) * 2 < this.width + w && (x - this.x) * 2 < this.width + w
			&& (this.y - y) * 2 < this.height + h && (y - this.y) * 2 < this.height + h;
	}

	/**
	 * Moves by the velocity only while active is set; a child follows its parent's flag. Returns
	 * whether it moved.
	 */
	public boolean update(float dt)
	{
		// A child moves only while its parent is active, whatever its own flag says.
		if (!(parent != null ? parent.active : active))
		{
			return false;
		}
		posX += velocityX * dt;
		posY += velocityY * dt;
		// The cast rounds toward zero: a posX of -0.5 gives x 0, not -1.
		x = (int) posX;
		y = (int) posY;
		return true;
	}
}
