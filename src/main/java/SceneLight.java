/*
 * Holds a light together with the motion of keys that belongs to it.
 */
import com.calronor.engine.sumealight;

public class SceneLight
{
	public Motion motion;
	public sumealight light;

	public SceneLight(Motion motion, sumealight light)
	{
		this.motion = motion;
		this.light = light;
	}
}
