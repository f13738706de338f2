/*
 * Holds current hit points, which start at maxHp, plus a kind and a size.
 */
package luma;

public class Entity
{
	int hp;
	int maxHp;
	int kind;
	int size;

	public Entity(int maxHp, int kind, int size)
	{
		this.hp = maxHp;
		this.maxHp = maxHp;
		this.kind = kind;
		this.size = size;
	}
}
