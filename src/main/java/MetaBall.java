/**
 * One ball of the creature's body. Its surface lies at distance power from x,y,z, where it stands
 * alone.
 */
public class MetaBall
{
	public float x, y, z;
	public float ox, oy, oz;	/*Place within the shape's bounds, 0..1*/
	public float power;

	public MetaBall(float x, float y, float z, float power)
	{
		this.x = x;
		this.y = y;
		this.z = z;
		this.power = power;
	}
}
