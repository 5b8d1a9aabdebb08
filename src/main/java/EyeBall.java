import com.calronor.engine.sumeaobject;

/**
 * A eyeball is simply a ball pointed to a target. It has a x,y,z position that often
 * will match exactly with the MetaBall tag but only to simplify for some to use both
 * balls and eyes at the same time   
 *
 */
public class EyeBall {
	public float x,y,z;
	public float ox,oy,oz;	/*Offset variables for initializing*/
	public sumeaobject obj;
	public EyeBall(float x, float y, float z, sumeaobject obj) {
		this.x=x;
		this.y=y;
		this.z=z;
		this.obj=obj;
	}
	/**
	 * x,y,z reach the engine object only here, so every change must be followed by update().
	 */
	public void update() {
		obj.setPos(x,y,z);
	}
}
