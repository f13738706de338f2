package luma;

/**
 * What a pickup actor carries: its kind (42 to 46), the icon slot of kind 43, the frames it has
 * left (0 or less: it never expires) and the spot it is held at.
 */
final class Pickup
{
	int kind;
	int slot;
	int timer;
	int targetX;
	int targetY;

	/**
	 * slot is not set here and starts at 0.
	 */
	Pickup(int kind, int timer, int x, int y)
	{
		this.kind = kind;
		this.timer = timer;
		this.targetX = x;
		this.targetY = y;
	}
}
