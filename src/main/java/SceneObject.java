/*
 * Holds a scene object together with the motion of keys that belongs to it.
 */
import com.calronor.engine.sumeaobject;

public class SceneObject
{
	public Motion motion;
	public sumeaobject obj;

	public SceneObject(Motion motion, sumeaobject obj)
	{
		this.motion = motion;
		this.obj = obj;
	}
}
