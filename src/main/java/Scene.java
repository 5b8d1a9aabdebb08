import com.calronor.engine.sumeaobject;

import java.util.Vector;

public class Scene
{
	public Motion cameraMotion = null;
	public int camTarget = 0;
	public SceneLight[] sLights = null;
	
	public SceneObject[] sObjects;
	public sumeaobject[] objects;

	public int cameraMc;
	public int objectMc;
	public int lightMc;

	public int startFrame;
	public int endFrame;
	
	/**
	 * Drops the arrays; setExtraObjects() cannot be called after this.
	 */
	public void stop()
	{
		sLights = null;
		sObjects = null;
		objects = null;
	}

	//
	// setExtraObjects
	//
	// This function allows the caller to add any extra objects (from CreatureGen or DDC)
	// that he wants to be included in the current scene that is being rendered
	// Does this by expanding the array of sumeaobjects by the length of the vector and placing the new objects there
	public void setExtraObjects(Vector v)
	{
		// Rebuilt from the first sObjects.length entries each call, so earlier extras are
		// replaced, not added; elements are copied out, so the caller may empty the vector
		// afterwards.
		int cnt = v.size();
		sumeaobject new_objects[] = new sumeaobject[sObjects.length + cnt];
		int k=0;
		
		for (int i=0; i<sObjects.length; i++)
			new_objects[k++] = objects[i];
			
		for (int i=0; i<cnt; i++)
		{
			sumeaobject obj = (sumeaobject)v.elementAt(i); 
			new_objects[k++] = obj;
		}
		
		objects = new_objects;
	}
}
