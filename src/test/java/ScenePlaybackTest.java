/*
 * Checks scene playback and the key-frame spline behind it. One test steps ScenePlayback through
 * the camera keys of lab.ssc and the frames between them. Another writes a minimal scene with
 * DataOutputStream and reads the camera back. The rest evaluate one channel through LwSpliner on a
 * Motion of KeyFrames: the curve must meet each key, hold past the ends, follow tension, honour
 * linear keys and ignore key order.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.applet.Applet;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.jupiter.api.Test;

public class ScenePlaybackTest
{
	/**
	 * Takes the frame first, while KeyFrame takes the values first.
	 */
	private static KeyFrame key(int step, float... values)
	{
		return new KeyFrame(values, step);
	}

	private static float at(float frame, KeyFrame... keys)
	{
		// Evaluates at one frame and keeps only the first channel of the returned values.
		return new LwSpliner().calcStep(new Motion(keys, keys.length, 0), frame, 1)[0];
	}

	@Test
	void theSceneTakesEveryKeyAtItsFrame() throws Exception
	{
		ScenePlayback sp = new ScenePlayback(360, 240, AppletHost.host(new Applet(), 360, 240), "lab.ssc");
		// Each row is a frame followed by the camera x, y, z expected there, within half a unit.
		float[][] keys = { {0, 0, 40000, -160000}, {200, 0, 108850, -91980}, {220, 0, 108850, -91980},
			{407, 0, 40000, -90000}, {599, 0, 28000, -60000} };
		for (float[] k : keys)
		{
			sp.parseFrame(k[0]);
			assertArrayEquals(new float[] { k[1], k[2], k[3] }, sp.camera.getPos(), 0.5f);
		}
		sp.parseFrame(100);
		float y = sp.camera.getPos()[1];
		// Frame 100 lies between the keys at 0 and 200, so y must fall between their heights.
		assertTrue(y > 40000 && y < 108850);
		sp.parseFrame(210);
		// Frames 200 and 220 share one position, so the camera must hold it at 210.
		assertArrayEquals(new float[] { 0, 108850, -91980 }, sp.camera.getPos(), 0.5f);
		assertArrayEquals(new float[] { 0, -100, 0 }, sp.getObjects()[0].getPos());
	}

	@Test
	void aSceneWithNoObjectsReadsItsCameraKeysByTheCameraChannelCount() throws Exception
	{
		File f = File.createTempFile("camera", ".ssc");
		f.deleteOnExit();
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(f)))
		{
			out.writeShort(20);
			out.writeShort(0);	// objects
			out.writeShort(0);	// lights
			out.writeShort(1);	// camera type, start and end frame, no target
			out.writeInt(0);
			out.writeInt(10);
			out.writeShort(0);
			// Six channels per key; the reader must use this count to stay aligned with the keys
			// that follow.
			out.writeByte(6);
			out.writeBoolean(false);
			// Two keys at frames 0 and 10, each a frame number, six floats and a flag. The first
			// three floats are k*10 + c + 1, giving 1, 2, 3, then 11, 12, 13.
			out.writeShort(2);
			for (int k=0; k<2; k++)
			{
				out.writeInt(k*10);
				for (int c=0; c<6; c++)
					out.writeFloat(c < 3 ? k*10 + c + 1 : 0);
				out.writeBoolean(false);
			}
		}
		ScenePlayback sp = new ScenePlayback(360, 240, AppletHost.host(new Applet(), 360, 240), f.toURI().toString());
		sp.parseFrame(10);
		// Frame 10 is the second key, so the position is exactly its first three channels.
		assertArrayEquals(new float[] { 11, 12, 13 }, sp.camera.getPos());
	}

	@Test
	void theSplinePassesThroughTheKeysAndHoldsBeyondThem()
	{
		KeyFrame[] keys = { key(0, 0), key(10, 4), key(20, 6), key(30, 20) };
		// Only the second key gets non-zero tension, continuity and bias, yet the curve must still
		// meet every key to within 1e-4.
		keys[1].tens = 0.5f; keys[1].cont = -0.3f; keys[1].bias = 0.7f;
		for (KeyFrame k : keys)
			assertEquals(k.data[0], at(k.step, keys), 1e-4);
		// Before the first key the value holds at 0; after the last it holds at 20.
		assertEquals(0, at(-5, keys));
		assertEquals(20, at(45, keys));
	}

	@Test
	void zeroTcbGivesCatmullRomAndFullTensionStopsAtTheKeys()
	{
		// tangents (6-0)/2 and (20-4)/2 at the middle keys
		assertEquals(4.375f, at(15, key(0, 0), key(10, 4), key(20, 6), key(30, 20)), 1e-4);
		// With tension 1 at both ends of the segment the tangents vanish, leaving 0.5*4 + 0.5*6 =
		// 5 at the midpoint instead of 4.375.
		KeyFrame[] keys = { key(0, 0), key(10, 4), key(20, 6), key(30, 20) };
		keys[1].tens = 1;
		keys[2].tens = 1;
		assertEquals(5, at(15, keys), 1e-4);
	}

	@Test
	void aLinearKeyIsReachedInAStraightLine()
	{
		KeyFrame[] keys = { key(0, 0), key(10, 4), key(20, 10), key(30, 0) };
		keys[2].linear = true;
		// A quarter of the way from frame 10 to the linear key at 20 gives 4 + 0.25*(10-4) = 5.5.
		assertEquals(5.5f, at(12.5f, keys), 1e-4);
	}

	@Test
	void keysInAnyOrderGiveTheSameCurve()
	{
		// The same keys shuffled must still give the Catmull-Rom value 4.375.
		assertEquals(4.375f, at(15, key(20, 6), key(0, 0), key(30, 20), key(10, 4)), 1e-4);
	}
}
