/*
 * Loads a binary keyframed scene from the applet's code base, then plays it back. The constructor
 * builds the renderer, engine and camera and parses the scene. parseFrame interpolates every
 * object, light and camera motion to a given frame, and render draws the objects into an Image.
 * Meshes are fetched by name relative to the code base and cached in meshes, so objects naming the
 * same file share one mesh array. The scene, renderer and engine are shared state for parseFrame
 * and render, so those calls must follow construction and precede stop.
 */
import com.calronor.engine.sumeacamera;
import com.calronor.engine.sumeaengine;
import com.calronor.engine.sumealight;
import com.calronor.engine.sumeamesh;
import com.calronor.engine.sumeanode;
import com.calronor.engine.sumeaobject;
import com.calronor.engine.sumearender;
import com.calronor.engine.sumearenderZ24B;

import java.applet.Applet;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.MemoryImageSource;
import java.io.DataInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

public class ScenePlayback {
	
	/**
	 * Cache from mesh file name to its one-element mesh array, filled by loadScene; stop does not
	 * clear it, so later loads with the same names reuse the arrays.
	 */
	public Hashtable meshes = new Hashtable();
	/**
	 * Degrees in one radian; keyframe rotations are stored in degrees and divided by this before
	 * reaching setBoth, e.g. 90 / 57.2958 ≈ 1.571.
	 */
	private static float DEGREES_PER_RADIAN = 57.295776f;
	
	private Scene scene;
	private LwSpliner spliner;
	private sumearenderZ24B renderer;
	private sumeaengine engine;
	public sumeacamera camera;
	private Applet applet;
    /**
     * Mesh name of each object read by loadScene, in file order with duplicates included.
     */
    private Vector objNames = new Vector();
	
	/**
	 * Drops the engine, renderer and scene; parseFrame, render and the delegating methods
	 * dereference these, so none may be called afterwards.
	 */
	public void stop() {
		engine = null;
		renderer = null;
		scene.stop();
		scene = null;
    	objNames.removeAllElements();
	}
	
   public ScenePlayback(int xres, int yres, Applet app, String fname) {
	   // The renderer must exist before the engine, which is built around it.
	   renderer = new sumearenderZ24B();
	   engine = new sumeaengine(renderer, xres, yres, 50000, app);
	   sumealight cl = engine.getCameraLight();
       
       // setup the camera light colors
       
	   renderer.setLightColor(cl, 0xa0a0a0, 0x808080, 0, 0.95f);
	   camera = new sumeacamera(370.0f, 200.0f, 500000.0f, "main cam");
	   spliner = new LwSpliner();
	   // applet must be set before loadScene, which resolves the scene URL against its code base.
	   applet = app;
	   
	   scene = loadScene(fname);
   }
   
   /**
    * Parses the version-20 format in order: objects, then lights, then camera. Each block reads
    * its count and, when nonzero, a motion-channel count byte and per-entry key lists. Any
    * exception is printed and the partly filled scene is returned; a version other than 20 returns
    * a scene with no arrays set.
    */
   private Scene loadScene(String sceneName) {
	   Scene scene = new Scene();
	   try(DataInputStream in = new DataInputStream(new URL(applet.getCodeBase(), sceneName).openStream())) {
		   short version = in.readShort();
		   System.out.println(version);
		   if(version == 20) {
			   short numObjs = in.readShort();
			   System.out.println("numObjs " + numObjs);
			   int j = 0;
			   if(numObjs > 0) {
				   scene.objects = new sumeaobject[numObjs];
				   scene.sObjects = new SceneObject[numObjs];
				   scene.objectMc = in.readByte();
				   System.out.println("objMc " + scene.objectMc);
				   for(int i = 0; i < numObjs; i++ ) {
					// Loading meshname
					   String meshKey = in.readUTF();
					   objNames.addElement(meshKey);
					// skipping refname
					   in.readUTF();
					   System.out.println("mesh name " + meshKey);
					   // loading mesh
					   sumeamesh mesh[] = null;
					   // Reuse the cached array when the same mesh name appeared earlier, in this
					   // or a previous load.
					   if(!meshes.containsKey(meshKey)) {
						   mesh = loadLodMesh(meshKey);
						   meshes.put(meshKey, mesh);
					   } else {
						   mesh = (sumeamesh[])meshes.get(meshKey);
					   }
					   // creating an object.
					   short parent = in.readShort();
					   sumeaobject obj = new sumeaobject(mesh, 0, "");
					   // A parent must come earlier in the file, because only objects already read
					   // are stored in scene.objects.
					   if(parent != 0)
						   obj.setParent(scene.objects[parent-1]); // we need to subtract one here since the parent index is 1-based..
					   boolean tcb = in.readBoolean();
					   System.out.println("tcb " + tcb);
					   short keyFrames = in.readShort();
					   System.out.println("keys " + keyFrames);
					   KeyFrame keys[] = new KeyFrame[keyFrames];
					   // Tracks the largest key step so Motion receives it; the keys need not be
					   // in step order for this.
					   int maxStep = 0;
					   for(int k=0;k<keyFrames;k++) {
						   keys[k] = loadKey(in, scene.objectMc, tcb);
						   if(keys[k].step > maxStep)
							   maxStep = keys[k].step;
						   keys[k].printMe();
					   }
					   Motion motion = new Motion(keys, keyFrames, maxStep);
					   SceneObject sobj = new SceneObject(motion, obj);
					   
					   scene.objects[j] = obj;
					   scene.sObjects[j++] = sobj;
				   }
			   }
			   short numLights = in.readShort();
			   System.out.println("numLights " + numLights);
			   j = 0;
			   if(numLights > 0) {
				   scene.sLights = new SceneLight[numLights];
				   scene.lightMc = in.readByte();
				   System.out.println("lightMc " + scene.lightMc);
				   for(int i = 0; i < numLights; i++) {
					   int back = in.readInt();
					   int mid = in.readInt();
					   int front = in.readInt();
					   // The stored value is subtracted from 255 and later scaled to 0..1: a
					   // stored 55 gives 200 and an intensity of 200/255 ≈ 0.78.
					   int intensity = 255-in.readShort();
					   System.out.println("Light colors " + back + "  " + mid + " " + front + " spot " + intensity);
					   
					   // Colors are passed in front, mid, back order, the reverse of how they are
					   // read; the light starts at the origin until parseFrame moves it.
					   sumealight light = new sumealight(0, 0, 0, front, mid, back, intensity / 255.0f, "valo");
					   
					   renderer.initLight(light);
					   
					   
					   // creating a light.					   
					   short target = in.readShort();
					   System.out.println("target " + target);
					   // A nonzero target attaches this light to the object at that 1-based index,
					   // which must already be loaded.
					   if(target != 0)
						   scene.objects[target-1].setTargetLight(light); // we need to subtract one here since the target index is 1-based..
					   boolean tcb = in.readBoolean();
					   System.out.println("tcb " + tcb);
					   short keyFrames = in.readShort();
					   System.out.println("keys " + keyFrames);
					   KeyFrame keys[] = new KeyFrame[keyFrames];
					   int maxStep = 0;
					   for(int k=0;k<keyFrames;k++) {
						   keys[k] = loadKey(in, scene.lightMc, tcb);
						   if(keys[k].step > maxStep)
							   maxStep = keys[k].step;
						   keys[k].printMe();
					   }
					   Motion motion = new Motion(keys, keyFrames, maxStep);
					   SceneLight sl = new SceneLight(motion, light);
					   
					   scene.sLights[j++] = sl;
				   }
			   }
			   short cameraType = in.readShort();
			   System.out.println("camtype " + cameraType);
			   // Camera data is present only for a nonzero type; otherwise cameraMotion stays
			   // unset and parseFrame leaves the camera where it is.
			   if(cameraType != 0) {
				   scene.startFrame = in.readInt();
				   scene.endFrame = in.readInt();
				   scene.camTarget = in.readShort();
				   System.out.println("Camera target : " + scene.camTarget);
				   scene.cameraMc = in.readByte();
				   boolean usesTcb = in.readBoolean();
				   short numFrames = in.readShort();
				   System.out.println("Camera keys "+numFrames);
				   KeyFrame keys[] = new KeyFrame[numFrames];
				   int ms = 0;
				   for(int i = 0; i < numFrames; i++) {
					   keys[i] = loadKey(in, scene.cameraMc, usesTcb);
					   if(keys[i].step > ms)
						   ms = keys[i].step;
					   keys[i].printMe();
				   }
				   scene.cameraMotion = new Motion(keys, numFrames, ms);
			   }

		   } else {
			   System.out.println("Error loading scene!! Version mismatch.");
		   }
	   } catch(Exception e) {
		   e.printStackTrace();
	   }
	   return scene;
   }
   
   /**
    * Reads one key: the frame int, motionChannelCount floats, the tension, continuity and bias
    * floats only when readTCB is set, then the linear flag. Returns null when a read fails.
    */
   private KeyFrame loadKey(DataInputStream in, int motionChannelCount, boolean readTCB) {
		try {
			int frame = in.readInt();
			float mcdata[] = new float[motionChannelCount];
			for(int j=0;j<motionChannelCount;j++)
				mcdata[j] = in.readFloat();
			KeyFrame key = new KeyFrame(mcdata, frame);
			if(readTCB) {
				key.tens = in.readFloat();
				key.cont = in.readFloat();
				key.bias = in.readFloat();
			}
			key.linear = in.readBoolean();
			return key;
		} catch(Exception e) {
			e.printStackTrace();
		}
		return null;
   }
   
   /**
    * Builds an object from the mesh file directly, bypassing the meshes cache.
    */
   public sumeaobject loadObject(String name) {
	   sumeamesh mesh[] = loadLodMesh(name);

       return new sumeaobject(mesh, 0, "");
   }

   /**
    * Returns null if opening or parsing fails; the exception is printed.
    */
   public sumeamesh loadMesh(String name) {
       sumeamesh mesh = null;

       try {
    	   InputStream in = new URL(applet.getCodeBase(), name).openStream();
    	   mesh = engine.loadMesh(in);
       }  catch(Exception e) {
           e.printStackTrace();
       }
       return mesh;
   }

   /**
    * Always returns a one-element array; its entry stays null when loading fails.
    */
   public sumeamesh[] loadLodMesh(String name) {
       sumeamesh mesh[] = new sumeamesh[1];

       try {
    	   InputStream in = new URL(applet.getCodeBase(), name).openStream();
           mesh[0] = engine.loadMesh(in);
       }  catch(Exception e) {
           e.printStackTrace();

       }

       return mesh;
   }
	
	
	/**
	 * Moves every object, light and the camera to their interpolated state at frame. Objects use
	 * channels 0..2 as position and 3..5 as rotation in degrees, so objectMc must be at least 6;
	 * lights use only the position channels.
	 */
	public void parseFrame(float frame) {
        SceneObject sobjs[] = scene.sObjects;
                
        for(int i = 0; sobjs != null && i < sobjs.length; i++) {
			SceneObject current = sobjs[i];
			
			float stepped[] = spliner.calcStep(current.motion, frame, scene.objectMc);
			// set movement matrix: position in 0..2, rotation in degrees in 3..5
			current.obj.setBoth(stepped[0], stepped[1], stepped[2], stepped[3] / DEGREES_PER_RADIAN, 
					stepped[4] / DEGREES_PER_RADIAN, stepped[5] / DEGREES_PER_RADIAN);
		}
        
        SceneLight slights[] = scene.sLights;
        if(slights != null) {
	        for(int i = 0; i < slights.length; i++) {
	        	SceneLight current = slights[i];
	        	float stepped[] = spliner.calcStep(current.motion, frame, scene.lightMc);
	        	current.light.setPos(stepped[0], stepped[1], stepped[2]);
	        }
        }
        
        // camera
        if(scene.cameraMotion != null) {
	        float stepped[] = spliner.calcStep(scene.cameraMotion, frame, scene.cameraMc);
	        // With camTarget 0 the camera takes position and rotation from the keys; otherwise it
	        // aims at object camTarget-1 (1-based like the other indices) and only the position
	        // channels are used.
	        if(scene.camTarget == 0)
	        	camera.setBoth(stepped[0], stepped[1], stepped[2], stepped[3] / DEGREES_PER_RADIAN, 
					stepped[4] / DEGREES_PER_RADIAN, stepped[5] / DEGREES_PER_RADIAN);
	        else {
	        	sumeaobject tgt = scene.objects[scene.camTarget-1]; 
	        	camera.setTarget(tgt);
	        	camera.setPos(stepped[0], stepped[1], stepped[2]);
	        }
        }
	}
	
	/**
	 * Steps run in a fixed order: pre-render, clear to the background color, draw scene.objects
	 * sorted, post-process, then rasterize the buffer into an Image.
	 */
	public Image render() {
        engine.preRender(0);
        renderer.clearBuffers(0x1C2931);
        engine.renderObjects(camera, scene.objects, sumearender.FLG_REND_SORT_OBJ);
        engine.postRender(sumearender.FLG_POST_ALL);
        return renderer.rasterize();
	}
	
	public void setExtraObjects(Vector objs) {
		scene.setExtraObjects(objs);
	}
	
	public Vector getObjectNames() {
		return objNames;
	}

	public sumeaobject[] getObjects() {
		return scene.objects;
	}
	
	public Vector getSurfaces() {
		return engine.getSurfaces();
	}
   
    public int getImageOffset(String name) {
    	return engine.getImageOffset(name);
    }
    
	public void replaceTexture(Image tex, int offset) {
		renderer.replaceTexture(tex, offset);
	}
	
	public void setCameraTarget(sumeanode node) {
		camera.setTarget(node);
	}
	
	public sumeacamera getCamera() {
		return camera;
	}
	
   /**
    * Forces every pixel opaque in place, changing the caller's array, then wraps it as a 256x256
    * image, so pix must hold at least 65536 values.
    */
   public Image createImage(int pix[]) {
	   for(int i=0; i < pix.length; i++) {
		   pix[i] |= 0xff000000; 
	   }
	   return applet.createImage(new MemoryImageSource(256, 256, pix, 0, 256));
   }
   
   /**
    * Blocks until the image finishes loading via a MediaTracker; if waiting is interrupted the
    * exception is printed and the possibly incomplete image is returned.
    */
   public Image getImage(String filename) {
		Image img = applet.getImage(applet.getCodeBase(), filename);
		MediaTracker tracker = new MediaTracker(applet);
		tracker.addImage(img, 0);
		try {
			tracker.waitForAll();
		} catch(Exception e) {
			e.printStackTrace();
		}
		return img;
	}
   
   public int[] grabImage(Image img) {
	   return renderer.grabImage(img);
   }
}
