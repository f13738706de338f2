package luma;

/**
 * What a shot carries: its object type (24 to 41) and the power of its hits.
 */
final class ObjectType
{
	int type;
	int power;

	/**
	 * Both values are stored as given; no range is checked here.
	 */
	ObjectType(int type, int power)
	{
		this.type = type;
		this.power = power;
	}
}
