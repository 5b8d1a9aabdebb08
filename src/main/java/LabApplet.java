import com.calronor.engine.sumeamesh;
import com.calronor.engine.sumeanode;
import com.calronor.engine.sumeaobject;

import java.applet.Applet;
import java.awt.Cursor;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.io.DataInputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

//	This is the JAVA entry point for the DNA lab applet.
public class LabApplet extends Applet implements Runnable
{
	// constants for object initialization
	private final static float SCALE = 350f;
	/**
	 * Integer copy of SCALE for the plate component, which takes mouse positions as ints scaled
	 * the same way as the tweezers.
	 */
	private final static int ISCALE = (int)SCALE;
	private final static int NUM_MESHES = 25;
	private final static float water_HI = .05f;
	/**
	 * Tweezer height while gripping; also the hexagon size for the sources and target areas.
	 */
	public final static int TW_HI = 7000;
	/**
	 * Tweezer height while hovering with open jaws.
	 */
	public final static int TW_LO = 3500;

	// an implementation of a simple state machine
	private final static int MODE_WAIT1        = 0;
	private final static int MODE_STARTANIM    = 1;
	private final static int MODE_MOVE_BLOCKS  = 2;
	private final static int MODE_SHOWLOADING  = 3;
	private final static int MODE_GENERATING   = 4;
	private final static int MODE_WAIT2        = 5;
	private final static int MODE_SHOCKANIM1   = 6;
	private final static int MODE_SHOCKANIM2   = 7;
	private final static int MODE_MOVEFREELY   = 8;

	private int mode = MODE_WAIT1;

	private Image logo = null;
	private boolean showLoading = true;
	private int xsize, ysize;

	private Thread pth;
	private DdComponent ddc;
	private ScenePlayback sp;
	private CreatureGen creatureGen;
	private Image screenImage;
	private sumeaobject tweezers;
	private float frame = 0.0f;

	private sumeamesh waterTmp;
	private int waterOfs = -1;
	private float ofsU = 0;
	private float waterAmp = 0;

	private long lastMoved = 0;

	private float camDis = 60000f;
	private float camAng = (float)Math.PI;
	private int omx = 0, omy=0;

	private U_Timer timer;

	private float fps = 20.0f;
	private int waitCounter = 0;

	private sumeanode lookAt;

	// the JAVA initializer
	public void init()
	{
		setLayout(null);
		xsize = size().width;
		ysize = size().height;
	}

	private Image loadImage(String url)
	{
	    // waitForAll blocks until the image has loaded, so the logo is complete when first
	    // painted; on failure the image is still returned.
	    Image image = getImage(getCodeBase(), url);
		MediaTracker  tracker = new MediaTracker(this);

		tracker.addImage (image, 0);
		try {
		  tracker.waitForAll();
		} catch (Exception e) { e.printStackTrace(); }

		return image;
	}

	// the JAVA startup routine
	// shows the loading graphics, loads the scene and
	// starts the thread
	public void start()
	{
		logo = loadImage("loading300kb.gif");
		showLoading = true;
		resize(xsize,ysize);
		invalidate();
		show();
		// The host calls start() on the event thread, which paints nothing until start() returns.
		paint(getGraphics());

		// Created first because the tweezer, water and plate setup below all load through it.
		sp = new ScenePlayback(xsize, ysize, this, "lab.ssc");
		sp.parseFrame(0.0f);

		sumeamesh tw[] = new sumeamesh[2];
		tw[0] = sp.loadMesh("tweezers1.sob");
		tw[1] = sp.loadMesh("tweezers2.sob");

		tweezers = new sumeaobject(tw,0,"tweezers");
		tweezers.setDisplayMesh(0);

		initWater();
		initDDC();

		// use a crosshair cursor over the applet
		setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));

		// The plates join the scene right away so they are visible during the intro; the vector is
		// emptied once handed over.
		Vector v = ddc.getObjects();
		sp.setExtraObjects( v );
		v.removeAllElements();
		lookAt = new sumeanode("no name");
		lookAt.setPos(0,1000,0);

		// From here paint() draws the rendered frame instead of the logo.
		showLoading = false;

		timer = new U_Timer();
		timer.sample();//first sample...

		//-- start the rendering thread
		running = true;
		pth = new Thread(this, "SingleCell");
		pth.start();
	}

	// kills our thread
	// and frees applet resources
	public void stop()
	{
		// interrupt() cuts the 1 ms sleep short, and join() waits for the loop to see running ==
		// false before the scene is stopped.
		if (pth!=null) {
			running = false;
			try {
				pth.interrupt();
				pth.join();
				pth = null;
			} catch (Exception e) { e.printStackTrace(); }
		}
		sp.stop();
		// creatureGen exists only once the creature has been generated.
		if (creatureGen!=null) creatureGen.stop();
		System.gc();
	}

	// initialize the plate/source system
	public void initDDC()
	{
		// randomize the DNAs
		String dnas[] = randomizeDNAs();
		// load them up from file
		sumeaobject[] pdnas = loadDNAs(dnas);
		Vector vv = new Vector();

		DdPlate p1 = new DdPlate(pdnas[0], dnas[0]);
		vv.addElement( new DdSource(
				new Hexagon(-6100*7, 6750*7, TW_HI), p1) );
		DdPlate p2 =  new DdPlate(pdnas[1], dnas[1]);
		vv.addElement( new DdSource(
				new Hexagon(500*7, 6650*7, TW_HI), p2) );
		DdPlate p3 = new DdPlate(pdnas[2], dnas[2]);
		vv.addElement( new DdSource(
				new Hexagon(-5700*7, 3050*7, TW_HI), p3) );
		DdPlate p4 = new DdPlate(pdnas[3], dnas[3]);
		vv.addElement( new DdSource(
				new Hexagon(2850*7, 8050*7, TW_HI), p4) );
		DdPlate p5 = new DdPlate(pdnas[4], dnas[4]);
		vv.addElement( new DdSource(
				new Hexagon(6500*7, 4500*7, TW_HI), p5) );
		DdPlate p6 = new DdPlate(pdnas[5], dnas[5]);
		vv.addElement( new DdSource(
				new Hexagon(5200*7, -3500*7, TW_HI), p6));
		DdPlate p7 = new DdPlate(pdnas[6], dnas[6]);
		vv.addElement( new DdSource(
				new Hexagon(8150*7, -2000*7, TW_HI), p7));
		DdPlate p8 = new DdPlate(pdnas[7], dnas[7]);
		vv.addElement( new DdSource(
				new Hexagon(650*7, -6500*7, TW_HI), p8));
		DdPlate p9 = new DdPlate(pdnas[8], dnas[8]);
		vv.addElement( new DdSource(
				new Hexagon(-6550*7, -5050*7, TW_HI), p9));
		DdPlate p10 = new DdPlate(pdnas[9], dnas[9]);
		vv.addElement( new DdSource(
				new Hexagon(-7800*7, 800*7, TW_HI), p10));

		// the target areas the plates can be dropped on
		Vector vv2 = new Vector();

		// Seven target areas: a centre cell plus a ring of six. The offsets (0, 13300) and (11550,
		// 6650) both lie about 13300 from the centre.
		vv2.addElement( new DdArea( new Hexagon(0,0, TW_HI) ) );
		vv2.addElement( new DdArea( new Hexagon(0,(int)(1.9*TW_HI), TW_HI) ) );
		vv2.addElement( new DdArea( new Hexagon((int)(1.65*TW_HI),(int)(0.95*TW_HI), TW_HI) ) );
		vv2.addElement( new DdArea( new Hexagon((int)(1.65*TW_HI),-(int)(0.95*TW_HI), TW_HI) ) );
		vv2.addElement( new DdArea( new Hexagon(0,-(int)(1.9*TW_HI), TW_HI) ) );
		vv2.addElement( new DdArea( new Hexagon(-(int)(1.65*TW_HI),-(int)(0.95*TW_HI), TW_HI) ) );
		vv2.addElement( new DdArea( new Hexagon(-(int)(1.65*TW_HI),(int)(0.95*TW_HI), TW_HI) ) );

		// now the whole thing
		ddc = new DdComponent(vv,vv2) ;
	}

	public void run()
	{
		float dt;
		// Minimum priority plus the 1 ms sleep leave room for the mouse event handlers.
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
		while (running)
		{
			// yield briefly, then sample time
			try {
				Thread.sleep(1);
			}
			catch(InterruptedException ie) { /* don't care !*/ }

			// frame advances by dt*fps on each pass of an animated mode.
			dt = timer.sample();

			morphWater();

			// The mode blocks are tested in turn within one pass, so a mode set by an earlier
			// block already runs in a later block of the same pass.
			if (mode==MODE_WAIT1)
			{
				sp.parseFrame(0.0f);
				waitCounter++;
				// More than 20 passes, so frame 0 is held for 21 passes.
				if (waitCounter>20) {
					mode = MODE_STARTANIM;
					waitCounter = 0;
				}
			}
			// run first part of animation (frames 0-200)
			if (mode==MODE_STARTANIM)
			{
				// The switch to MOVE_BLOCKS is caught later in this same pass, so the plates
				// become movable at once.
				if (frame>=200.0f) {
					frame = 200.0f;
					mode = MODE_MOVE_BLOCKS;
				}
				//-- generate current frame
				sp.parseFrame(frame);
				frame += dt*fps;
			}
			// let the user move the plates (paused at frame 200)
			if (mode==MODE_MOVE_BLOCKS)
			{
				ddc.movePlates();
				Vector v = ddc.getObjects();
				// The tweezers are rendered only in this mode.
				v.addElement( tweezers );
				sp.setExtraObjects( v );
				v.removeAllElements();

				// Advances only when every area holds a plate and there has been no mouse move or
				// drag for over 4000 ms.
				if (System.currentTimeMillis() - lastMoved > 4000 && ddc.isFull())
				{
					frame = 200.0f;
					mode = MODE_SHOWLOADING;
				}
			}
			if (mode==MODE_SHOWLOADING) // continue from f= 200
			{
				Vector v = ddc.getObjects();
				sp.setExtraObjects( v );
				v.removeAllElements();

				if (frame>=220.0f) {
					frame = 220.0f;
					mode = MODE_GENERATING;
				} // else run animation to (220)

				sp.parseFrame(frame);
				frame += dt*fps;
			}
			// hold at frame 220 for a while, then
			// kickstart second animation sequence
			if (mode==MODE_WAIT2)
			{
				frame = 220.0f;
				sp.parseFrame(frame);
				waitCounter++;
				if (waitCounter>20) {
					mode = MODE_SHOCKANIM1;
					waitCounter = 0;
				}
			}
			if (mode==MODE_SHOCKANIM1)
			{
				sp.setExtraObjects(ddc.getObjects());

				if (frame>=407.0f) {
					// From frame 407 on, the camera points at lookAt, 1000 units above the origin.
					sp.setCameraTarget(lookAt);
					frame = 407.0f;
					mode = MODE_SHOCKANIM2;
				} // else run animation to 407

				sp.parseFrame(frame);
				frame += dt*fps;
			}
			// run the animation on to frame 599 with the creature shown
			if (mode==MODE_SHOCKANIM2)
			{
				Vector v = new Vector();
				// Passing 0 shows the creature without advancing it while the scripted animation
				// runs.
				sumeaobject r[] = creatureGen.live(0.0f);
				for (int i=0; i<r.length; i++) v.addElement( r[i] );
				sp.setExtraObjects(v);
				v.removeAllElements();

				if (frame>=599.0f) {
					frame = 599.0f;
					mode = MODE_MOVEFREELY;
					// Hands the camera to the mouse, starting from camAng and camDis.
					updateCameraPos(camAng,camDis);
				}
				sp.parseFrame(frame);
				frame += dt*fps;
			}
			// here they can move freely around the creature with
			// mouse-drag
			if (mode==MODE_MOVEFREELY)
			{
				Vector v = new Vector();
				// No parseFrame here: the scene stays at frame 599 and only the creature and the
				// mouse-driven camera move.
				sumeaobject r[] = creatureGen.live(dt);
				if( creatureGen.didMove() )
				{
					waterAmp = water_HI;
				}
				for (int i=0; i<r.length; i++) {
					v.addElement( r[i] );
				}
				sp.setExtraObjects(v);
				v.removeAllElements();
			}
			//-- finally, render this frame
			screenImage = sp.render();
			repaint();

			// generate the creature once frame 220 has been rendered
			if (mode==MODE_GENERATING) {
				// Runs after rendering, so frame 220 is on screen before the creature is built;
				// WAIT2 then holds for 21 passes.
				generateCreature();
				mode = MODE_WAIT2;
			}
			System.gc();
		}

	}

	// since we don't use paint/update combo, override "update" to prevent
	// unneeded cls
	public void update(Graphics g)
	{
		// Skips the default background clear; the rendered frame covers the applet, so the clear
		// would only cause flicker.
		paint(g);
	}

	// shows the loading image while loading, otherwise main img
	public void paint(Graphics g)
	{
		if (showLoading)
		{
			// The logo's top left sits 107 by 77 pixels in from the lower right corner.
			if (logo!=null) g.drawImage(logo, xsize-107, ysize-77, this);
		} else {
			g.drawImage( screenImage, 0, 0, this);
		}
	}

	// find the waters mesh
	// get a temporary clone
	public void initWater()
	{
		// -1 when the scene has no water object, which turns morphWater() off.
		waterOfs =  sp.getObjectNames().indexOf("water.sob");
		// Separate copy whose texture coordinates stay unchanged and serve as the base each frame,
		// so offsets never accumulate.
		waterTmp = sp.loadMesh("water.sob");
	}

	// changes the actual mesh coordinates of "water" mesh
	// simply find the water mesh and offset it's UV's so that is looks
	// like the water is undulating
	public void morphWater()
	{
		if (waterOfs==-1) return;

		sumeaobject water = sp.getObjects()[waterOfs];
		float[] src = waterTmp.texCrd;
		float[] dst = water.getMeshes()[0].texCrd;
		int N = src.length;
		int i;
		// At water_HI (0.05), amp1 = 3276.8 and amp2 = 838860.8.
		float amp1 = 65536.0f * waterAmp;
		float amp2 = 16777216.0f * waterAmp;

		// 8 values per step; the 4th and 8th are left untouched
		for(i=0; i<N; i++)
		{
			// Together with the loop's own i++, each pass consumes 8 values, so N must be a
			// multiple of 8 for the indexes to stay in range.
			float period;
			float U;
			period = 4096.0f;
			U = 1048576.0f;
			dst[i] = src[i] + (float)( amp1*Math.sin(src[i]/period+ofsU));i++;
			dst[i] = src[i] + (float)( amp1*Math.sin(src[i]/period+ofsU));i++;
			dst[i] = src[i] + (float)( amp1*Math.sin(src[i]/period+ofsU));i++;
			i++;
			dst[i] = src[i] + (float)( amp2*Math.cos(src[i]/U+ofsU));i++;
			dst[i] = src[i] + (float)( amp2*Math.cos(src[i]/U+ofsU));i++;
			dst[i] = src[i] + (float)( amp2*Math.cos(src[i]/U+ofsU));i++;
		}

		ofsU += 0.7f;
		// From water_HI the ripple dies out after about 50 frames.
		if (waterAmp>0) waterAmp-=0.001f;
	}

	// every dna is a string of the 6 letters [a,b,c,d,e,f]
	private String[] dnaList = {
		"abcdef", "acbdef", "acdbef", "acdebf", "acdefb", "bacdef", "bcadef",
		"bcdaef", "bcdeaf", "bcdefa", "cabdef", "cbdefa", "cdbefa", "cdebfa",
		"cdefab", "dcefab", "decfab", "defabc", "defacb", "defcab", "ecfabd",
		"efabcd", "efabdc", "efacbd", "efcabd", "fabcde", "fabdce", "fabdec",
		"facbde", "fcabde", };

	/**
	 * Indices already handed out by newRand().
	 */
	private Hashtable randHash = new Hashtable();

	// 10 random DNA's
	// function chooses them random, but let's them only appear once.
	public String[] randomizeDNAs()
	{
		String str[] = new String[10];
		int x;
		// Clearing makes the ten picks distinct within this call only; dnaList needs at least ten
		// entries or newRand() never returns.
		randHash.clear();
		for (int i=0; i<10; i++)
		{
		 	x = newRand( dnaList.length );
			str[i] = dnaList[x];
		}
		return str;
	}

	// private function to get a new random index not yet in the
	// used table
	private int newRand(int max)
	{
		int v = (int)(Math.random()*max);
	 	Integer vl = new Integer(v);
		while ( randHash.containsKey(vl) )
		{
		  v = (int)(Math.random()*max);
		  vl = new Integer(v);
		}
		randHash.put(vl, vl);
		return v;
	}

	// load the dna objects from their files
	public sumeaobject[] loadDNAs(String[] n)
	{
		// Fixed at 10, so n must not hold more than ten names.
		sumeaobject z[] = new sumeaobject[10];
		for (int i=0; i<n.length; i++)
		{
		 	z[i] = sp.loadObject( "dna_"+n[i]+".sob" );
		}
		return z;
	}

	// mouse move
	// reposition the tweezers
	public boolean mouseMove(Event e, int x, int y)
	{
		int mx =  cx( x );
		int my =  cy( y );

		if (tweezers!=null) tweezers.setPos(mx*SCALE, TW_LO, my*SCALE);
		// Resets the idle time that MOVE_BLOCKS waits on.
		lastMoved = System.currentTimeMillis();
		return true;
	}

	// mouse down: move tweezers
	public boolean mouseDown(Event e, int x, int y)
	{
		// Recorded in every mode; mouseDrag() turns the camera by the distance from here.
		omx = x;
		omy = y;

		if (mode==MODE_MOVE_BLOCKS)
		{
			int mx =  cx( x );
			int my =  cy( y );
			if (tweezers!=null) {
				// Mesh 1 at TW_HI is the gripping pose; mouseUp() returns to mesh 0 at TW_LO.
				tweezers.setDisplayMesh(1);
				tweezers.setPos(mx*SCALE, TW_HI, my*SCALE);
			}

			if (ddc.mouseDown(e, mx*ISCALE, my*ISCALE)) {
				waterAmp = water_HI;
			}
		} else {
			hideTweezers();
		}

		return true;
	}

	// mouseup event: tweezers should open, move blocks
	public boolean mouseUp(Event e, int x, int y)
	{
		if (mode==MODE_MOVE_BLOCKS)
		{
			int mx =  cx( x );
			int my =  cy( y );
			if (tweezers!=null) {
				tweezers.setDisplayMesh(0);
				tweezers.setPos(mx*SCALE, TW_LO, my*SCALE);
			}
			if (ddc.mouseUp(e, mx*ISCALE, my*ISCALE)) {
				waterAmp = water_HI;
			}
		} else {
			hideTweezers();
		}
		return true;
	}

	// mouse drag.. move tweezers or rotate/zoom the camera
	public boolean mouseDrag(Event e, int x, int y)
	{
		if (mode==MODE_MOVEFREELY)
		{
			// 100 pixels sideways turn the camera by one radian; each pixel up or down changes the
			// distance by 100 units.
			camAng += (x-omx)/100.0f;
			camDis += (y-omy)*100.0f;

			if (camDis<2000.0f) camDis = 2000.0f;
			if (camDis>80000.0f) camDis = 80000.0f;
			updateCameraPos(camAng, camDis);
			// Updated only in this mode; elsewhere the drag start comes from mouseDown().
			omx = x;
			omy = y;
		}

		// Strict bounds: a drag on or past the applet edge hides the tweezers instead of moving
		// them.
		if (x>0 && x<xsize && y>0 && y<ysize && mode==MODE_MOVE_BLOCKS)
		{
			int mx =  cx( x );
			int my =  cy( y );
			tweezers.setDisplayMesh(1);
			tweezers.setPos(mx*SCALE, TW_HI, my*SCALE);

			if (ddc.mouseDrag(e, mx*ISCALE, my*ISCALE))
				waterAmp = water_HI/2.0f;

		} else {
			hideTweezers();
		}

		// Any drag, even outside the applet, counts as activity for the 4000 ms idle check.
		lastMoved = System.currentTimeMillis();
		return true;
	}
	//-----------------------------------------------------------
	public boolean mouseExit(Event e, int x, int y)
	{
		hideTweezers();
		return true;
	}
	//-----------------------------------------------------------

	// "main" public interface to update camera pos
	public void updateCameraPos(float rads, float y)
	{
		// The camera lands at (-sin(rads)*y, cos(rads)*y); camAng = PI and camDis = 60000 give
		// about (0, -60000), always at height 28000.
		float[] rxz = rot(rads, 0, y);
		sp.camera.setPos(rxz[0], 28000f, rxz[1]);
	}

	// rotate by view vector
	private float[] rot(float ang, float x, float z)
	{
		float[] r = new float[2];
		// rotate ground
		r[0] = (float)(Math.cos(ang)* x - Math.sin(ang)*z);
		r[1] = (float)(Math.sin(ang)*x  + Math.cos(ang)*z);
		return r;
	}

	private void hideTweezers()
	{
		// Parks the tweezers at height 700000 rather than removing them from the scene.
		if (tweezers!=null)
			tweezers.setPos(0, 700000, 0);
	}

	/**
	 * Pixel (180, 120) maps to (0, 0); y is stretched by 3/2 with integer division and flipped so
	 * that screen up is positive.
	 */
	private int cx(int x) { return (x - 180); }
	private int cy(int y) { return -((y*3/2) - 180); }

	private boolean running;
	private void generateCreature()
	{
		// Each plate adds 6 genes; 42 slots hold up to 7 plates, one per target area.
		Vector v = ddc.getPlates();
		int[] nums = new int[42];
		int gene = 0;
		for (int i=0;i<v.size(); i++)
		{
			String dna = ((DdPlate)v.elementAt(i)).getDNA();

			for (int j=0; j<6; j++)
			{
				// Letters a to h give 0 to 7; any other character gives 0.
				switch( dna.charAt(j) )
				{
					case 'a': nums[gene] = 0; gene++; break;
					case 'b': nums[gene] = 1; gene++; break;
					case 'c': nums[gene] = 2; gene++; break;
					case 'd': nums[gene] = 3; gene++; break;
					case 'e': nums[gene] = 4; gene++; break;
					case 'f': nums[gene] = 5; gene++; break;
					case 'g': nums[gene] = 6; gene++; break;
					case 'h': nums[gene] = 7; gene++; break;
					default: nums[gene] = 0; gene++;break;
				}
			}
		}

		// mutate
		for(int i=0; i<12; i++)
			nums[i] = ((int)(Math.random()*255))& 7;

		// Genes 0 to 11 now hold random values 0 to 7, replacing what the first two plates gave.
		DNA.print( nums );

		// pick random barba
		int num = (int)(Math.random()*255)%NUM_MESHES;
		// num is 0 to 24, selecting files barba0 to barba24.
		String barba = ""+num;

		// creator
		SourceMesh sm = loadSource("srcmsh/barba"+barba+".blb" );
		creatureGen = new CreatureGen(sp);
		creatureGen.create( nums, sm );
	}

	private SourceMesh loadSource(String fname)
	{
		System.out.println( fname );

		// Any read error is printed and null is returned.
		SourceMesh srcmsh = null;
		try
		{
			// Layout: two big-endian shorts nPoints and nEdges, then 3*(nPoints + nEdges) floats.
			DataInputStream fh = new DataInputStream(
					new URL( this.getCodeBase(), fname ).openStream()
					);

			short nPoints = fh.readShort();
			short nEdges = fh.readShort();
			float[] coords = new float[3*(nPoints + nEdges)];

			for (int i=0; i<3*(nPoints+nEdges); i++)
			{
				coords[i] = fh.readFloat();
			}
			fh.close();
			srcmsh = new SourceMesh(coords, nPoints, nEdges);

			return srcmsh;
		}
		catch(Exception e) { e.printStackTrace(); }

		return srcmsh;
	}
}
