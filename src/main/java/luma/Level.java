package luma;

/**
 * An entry of the level list: its id (the file /level<id>.dat) and whether it is still locked.
 */
final class Level
{
	int id;
	/**
	 * Set by the canvas from the saved count of open levels.
	 */
	boolean locked;

	Level(int id, boolean locked)
	{
		this.id = id;
		this.locked = locked;
	}
}
