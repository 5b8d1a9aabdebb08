/*
 * Runs its tests in a fixed order against one shared applet, each test starting from the state the
 * previous one left: the intro must reach mode 2 before plates are dragged, seven filled cells
 * bring on mode 7 and then the free view in mode 8, and stop comes last. The applet's private
 * fields are read and written through AppletHost, and the render thread is awaited by polling mode
 * or by short sleeps.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.calronor.engine.matrix3x4;
import com.calronor.engine.sumeamesh;
import com.calronor.engine.sumeaobject;

import java.awt.Event;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * One applet's life, as its host and a user drive it: start, the plates, the creature, the free
 * view and stop. The applet's clock runs twenty times fast.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class LabAppletTest
{
	// world (x, z) of the sources and cells, as LabApplet.initDDC lays them
	private static final int[][] SOURCES = { {-42700, 47250}, {3500, 46550}, {-39900, 21350},
		{19950, 56350}, {45500, 31500}, {36400, -24500}, {57050, -14000}, {4550, -45500},
		{-45850, -35350}, {-54600, 5600} };
	/**
	 * A centre cell and six around it, each about 13300 from the centre.
	 */
	private static final int[][] CELLS = { {0, 0}, {0, 13300}, {11550, 6650}, {11550, -6650},
		{0, -13300}, {-11550, -6650}, {-11550, 6650} };

	private static LabApplet lab;

	@BeforeAll
	static void start() throws Exception
	{
		lab = AppletHost.host(new LabApplet(), 360, 240);
		lab.start();
		// 400 frames per second against the 20 that the free-view test sets back.
		AppletHost.set(lab, "fps", 400f);
	}

	@AfterAll
	static void end() throws Exception
	{
		// Stops only if the render thread is still recorded, since the last test has already
		// stopped it.
		if (AppletHost.get(lab, "pth") != null) lab.stop();
	}

	private static Object get(Object o, String name) throws Exception
	{
		return AppletHost.get(o, name);
	}

	// the pixel that LabApplet's cx and cy turn into world (x, z)
	private static int px(int[] w) { return 180 + w[0]/350; }
	/**
	 * Example: CELLS[1] at (0, 13300) gives px 180 and py (180-38)*2/3 = 94.
	 */
	private static int py(int[] w) { return (180 - w[1]/350)*2/3; }

	private static Event ev(int x, int y)
	{
		// Every event is built as MOUSE_DOWN; the handlers also get x and y as arguments.
		return new Event(lab, 0, Event.MOUSE_DOWN, x, y, 0, 0);
	}

	private static void drag(int[] from, int[] to)
	{
		// Moves over the start point before pressing, as a user's mouse would.
		lab.mouseMove(ev(px(from), py(from)), px(from), py(from));
		lab.mouseDown(ev(px(from), py(from)), px(from), py(from));
		lab.mouseDrag(ev(px(to), py(to)), px(to), py(to));
		lab.mouseUp(ev(px(to), py(to)), px(to), py(to));
	}

	private static void waitForMode(int mode) throws Exception
	{
		// Gives the applet up to a minute, polling every 10 ms.
		long end = System.currentTimeMillis() + 60000;
		while ((Integer)get(lab, "mode") != mode)
		{
			assertTrue(System.currentTimeMillis() < end, "mode " + mode + " not reached");
			Thread.sleep(10);
		}
	}

	private static float[] camera() throws Exception
	{
		return ((ScenePlayback)get(lab, "sp")).camera.getPos();
	}

	@Test
	@Order(1)
	void startLoadsTheLabAndPlaysTheIntro() throws Exception
	{
		assertEquals(100, ((java.awt.Image)get(lab, "logo")).getWidth(null));
		ScenePlayback sp = (ScenePlayback)get(lab, "sp");
		assertTrue(sp.getObjectNames().contains("water.sob"));
		HashSet dnas = new HashSet();
		for (Object s : (Vector)get(get(lab, "ddc"), "m_sources"))
			dnas.add(((DdSource)s).getPlate().getDNA());
		// The ten sources hold ten different plates.
		assertEquals(10, dnas.size());
		assertNotNull(((sumeaobject)get(lab, "tweezers")).getMeshes()[1]);

		// Mode 2 is the end of the intro; the frame then stands near 200 and the camera at its
		// opening place.
		waitForMode(2);
		assertEquals(200f, (Float)get(lab, "frame"), 20f);
		assertArrayEquals(new float[] { 0, 108850, -91980 }, camera(), 1f);
		assertNotNull(get(lab, "screenImage"));
	}

	@Test
	@Order(2)
	void tweezersFollowTheMouseGripAndHide() throws Exception
	{
		sumeaobject tweezers = (sumeaobject)get(lab, "tweezers");
		lab.mouseMove(ev(300, 100), 300, 100);
		// Pixel (300, 100) maps back to x = (300-180)*350 = 42000 and z = (180-150)*350 = 10500,
		// with the tweezers at their low height.
		assertArrayEquals(new float[] { 42000, LabApplet.TW_LO, 10500 }, tweezers.getPos());

		lab.mouseDown(ev(300, 100), 300, 100);
		// Gripping shows mesh 1 and lifts the tweezers to TW_HI; releasing undoes both.
		assertEquals(1, get(tweezers, "displayMesh"));
		assertEquals(LabApplet.TW_HI, tweezers.getPos()[1]);
		lab.mouseUp(ev(300, 100), 300, 100);
		assertEquals(0, get(tweezers, "displayMesh"));
		assertEquals(LabApplet.TW_LO, tweezers.getPos()[1]);
		Thread.sleep(100);
		assertTrue(Arrays.asList(((ScenePlayback)get(lab, "sp")).getObjects()).contains(tweezers));

		lab.mouseExit(ev(400, 100), 400, 100);
		// Leaving the applet moves the tweezers up to 700000.
		assertEquals(700000, tweezers.getPos()[1]);
	}

	@Test
	@Order(3)
	void platesGoFromSourcesIntoCellsAndBack() throws Exception
	{
		DdComponent ddc = (DdComponent)get(lab, "ddc");
		// waterAmp is zeroed first, so a value above zero after the drop can only come from the
		// drop itself.
		AppletHost.set(lab, "waterAmp", 0f);
		drag(SOURCES[0], CELLS[0]);
		assertEquals(1, ddc.getPlates().size());
		assertTrue((Float)get(lab, "waterAmp") > 0);

		// the render thread slides the dropped plate into its cell
		DdPlate plate = (DdPlate)ddc.getPlates().elementAt(0);
		// At 400 frames per second, 300 ms is time enough for the plate to reach its cell.
		Thread.sleep(300);
		assertEquals(new java.awt.Point(0, 0), plate.getPos());

		// Pressing on a filled cell takes its plate off the table; dropping it on CELLS[1] puts
		// back the same object.
		lab.mouseDown(ev(px(CELLS[0]), py(CELLS[0])), px(CELLS[0]), py(CELLS[0]));
		assertEquals(0, ddc.getPlates().size());
		lab.mouseUp(ev(px(CELLS[1]), py(CELLS[1])), px(CELLS[1]), py(CELLS[1]));
		assertSame(plate, ddc.getPlates().elementAt(0));
	}

	@Test
	@Order(4)
	void sevenPlatesMakeTheCreature() throws Exception
	{
		DdComponent ddc = (DdComponent)get(lab, "ddc");
		// Sources 1 to 6 go into cells 1 to 6, filling all seven with the plate already on the
		// table.
		for (int i=1; i<7; i++)
			drag(SOURCES[i], CELLS[i]);
		assertTrue(ddc.isFull());
		// Setting lastMoved to 0 dates the last plate move far back before waiting for mode 7.
		AppletHost.set(lab, "lastMoved", 0L);
		waitForMode(7);

		CreatureGen gen = (CreatureGen)get(lab, "creatureGen");
		ScenePlayback sp = (ScenePlayback)get(lab, "sp");
		int[] skin = ((int[][])get(get(sp, "renderer"), "textures"))[sp.getImageOffset("envmap.jpg")];
		assertTrue(Arrays.stream(skin).distinct().count() > 1, "the skin replaces the blank envmap.jpg");
		assertTrue(gen.getElmo().getMeshes()[0].numPolys > 0);
		assertSame(get(lab, "lookAt"), get(sp.camera, "target"));

		Thread.sleep(100);
		sumeaobject[] eyes = ((Elmo)get(gen, "elmo")).getObjects();
		assertTrue(eyes.length > 1);
		float[] cam = camera();
		for (int i=1; i<eyes.length; i++)
		{
			assertTrue(Arrays.asList(sp.getObjects()).contains(eyes[i]));
			float[] p = eyes[i].getPos();
			matrix3x4 m = (matrix3x4)get(eyes[i], "RTmatrix");
			// look is the eye's z axis (column 2 of its world rotation) dotted with the vector to
			// the camera; divided by the distance it gives the cosine between them, 1 when the eye
			// faces the camera.
			float look = m.m02*(cam[0]-p[0]) + m.m12*(cam[1]-p[1]) + m.m22*(cam[2]-p[2]);
			float dis = (float)Math.sqrt((cam[0]-p[0])*(cam[0]-p[0]) + (cam[1]-p[1])*(cam[1]-p[1]) + (cam[2]-p[2])*(cam[2]-p[2]));
			assertEquals(1, look/dis, 0.01, "the eye looks at the camera");
		}
	}

	@Test
	@Order(5)
	void freeViewTurnsAndZoomsAroundTheLivingCreature() throws Exception
	{
		waitForMode(8);
		AppletHost.set(lab, "fps", 20f);
		// The free view starts 60000 behind the creature and 28000 up.
		assertArrayEquals(new float[] { 0, 28000, -60000 }, camera(), 1f);

		lab.mouseDown(ev(100, 100), 100, 100);
		lab.mouseDrag(ev(200, 100), 200, 100);
		float[] c = camera();
		// Dragging 100 pixels right turns the view by one radian from its start at π: x =
		// -sin(π+1)*60000, z = cos(π+1)*60000.
		assertEquals(-Math.sin(Math.PI + 1)*60000, c[0], 1);
		assertEquals(Math.cos(Math.PI + 1)*60000, c[2], 1);
		// A drag far down is expected to stop the distance at 80000, one far up at 2000.
		lab.mouseDrag(ev(200, 1000), 200, 1000);
		c = camera();
		assertEquals(80000, Math.hypot(c[0], c[2]), 1);
		lab.mouseDrag(ev(200, -2000), 200, -2000);
		c = camera();
		assertEquals(2000, Math.hypot(c[0], c[2]), 1);

		sumeamesh body = ((CreatureGen)get(lab, "creatureGen")).getElmo().getMeshes()[0];
		float[] before = Arrays.copyOf(body.points, body.numPoints*3);
		// Waits up to two seconds for the body's points to change.
		long end = System.currentTimeMillis() + 2000;
		while (Arrays.equals(before, Arrays.copyOf(body.points, body.numPoints*3)))
		{
			assertTrue(System.currentTimeMillis() < end, "the creature moves");
			Thread.sleep(10);
		}
	}

	@Test
	@Order(6)
	void stopEndsTheThreadAndFreesSceneAndCreature() throws Exception
	{
		Thread thread = (Thread)get(lab, "pth");
		ScenePlayback sp = (ScenePlayback)get(lab, "sp");
		CreatureGen gen = (CreatureGen)get(lab, "creatureGen");
		// After stop the render thread is dead and both the scene and the creature's grid are
		// released.
		lab.stop();
		assertFalse(thread.isAlive());
		assertNull(get(sp, "scene"));
		assertNull(get(gen, "metaGrid"));
	}
}
