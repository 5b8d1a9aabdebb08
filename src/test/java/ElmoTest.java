/*
 * Checks that giveShape gives each ball its ox, oy and oz within the shape's bounds even when
 * every coordinate is below zero.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.calronor.engine.sumeamesh;

import org.junit.jupiter.api.Test;

public class ElmoTest
{
	@Test
	void aShapeBelowZeroStillSpansItsBounds()
	{
		sumeamesh mesh = new sumeamesh(0, 0, new float[9], new int[8]);
		Elmo elmo = new Elmo(mesh, mesh, null, new int[42]);
		// The first ball has the larger x and z and the smaller y, so it sits at 1, 0, 1.
		elmo.giveShape(new float[] { -1000, -3000, -500, -3000, -1000, -2500 }, 2, 0);
		MetaBall[] balls = elmo.getBalls();
		assertArrayEquals(new float[] { 1, 0, 1 }, new float[] { balls[0].ox, balls[0].oy, balls[0].oz });
		assertArrayEquals(new float[] { 0, 1, 0 }, new float[] { balls[1].ox, balls[1].oy, balls[1].oz });
	}
}
