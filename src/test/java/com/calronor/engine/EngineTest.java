/*
 * Exercises sumeaengine with a sumearenderZ24B renderer at 360 by 240, on .sob meshes read from
 * the working directory. draw runs one whole frame and returns the image as ints, row by row, 360
 * per row. centre averages the positions of non-black pixels, so a projection can be checked
 * against the expected screen point. Other tests cover parenting and targeting, the look-at matrix
 * and its inverse, the depth sort, mesh and level-of-detail loading, and quaternions.
 */
package com.calronor.engine;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Canvas;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * The engine as the applets use it, on the meshes of the code base.
 */
public class EngineTest
{
	/**
	 * JUnit makes a new instance for each test, so each test gets its own renderer and the engine
	 * built on it.
	 */
	private final sumearenderZ24B render = new sumearenderZ24B();
	private final sumeaengine engine = new sumeaengine(render, 360, 240, 50000, new Canvas());

	private sumeamesh load(String name) throws Exception
	{
		return engine.loadMesh(new FileInputStream(name));
	}

	private int[] draw(sumeacamera camera, sumeaobject... objects)
	{
		// One frame in order: begin it, clear the buffers to 0, render the objects, finish it,
		// then rasterize and grab the pixels.
		engine.preRender(0);
		render.clearBuffers(0);
		engine.renderObjects(camera, objects, 4);
		engine.postRender(240);
		return render.grabImage(render.rasterize());
	}

	// the middle of the pixels drawn
	private static float[] centre(int[] pixels)
	{
		float x = 0, y = 0, n = 0;
		for (int i=0; i<pixels.length; i++)
			if ((pixels[i] & 0xffffff) != 0)
			{
				// Column and row of pixel i in a 360-wide image.
				x += i % 360; y += i / 360; n++;
			}
		// With nothing drawn, n stays 0 and both coordinates come out NaN.
		return new float[] { x/n, y/n };
	}

	@Test
	void anObjectShowsWhereACameraAimedAtATargetSeesIt() throws Exception
	{
		sumeacamera camera = new sumeacamera(370, 200, 500000, "cam");
		camera.setPos(0, 20000, -50000);
		sumeanode target = new sumeanode("target");
		target.setPos(0, 20000, 0);
		camera.setTarget(target);

		// a plate turned upright to face the camera, 5000 right of and 3000 above the target
		sumeaobject plate = new sumeaobject(load("dna_abcdef.sob"), "plate");
		plate.setBoth(5000, 23000, 0, 0, (float)-Math.PI/2, 0);
		float[] c = centre(draw(camera, plate));
		// 370 acts as the projection scale. At a depth of 50000, 5000 across is 37 pixels right of
		// centre column 180, and 3000 up is 22.2 rows above row 120, since rows grow downward.
		assertEquals(180 + 5000*370/50000f, c[0], 1.5);
		assertEquals(120 - 3000*370/50000f, c[1], 1.5);
	}

	@Test
	void aChildWithATargetSitsOnItsParentAndFacesIt() throws Exception
	{
		sumeacamera camera = new sumeacamera(370, 200, 500000, "cam");
		camera.setPos(0, 0, -30000);
		sumeamesh eye = load("creatureeye00.sob");
		sumeaobject body = new sumeaobject(eye, "body");
		// A quarter turn on the first angle carries the child's local z of 1000 onto world x, so
		// the child sits at 2000 + 1000 across and 500 up.
		body.setBoth(2000, 0, 0, (float)Math.PI/2, 0, 0);
		sumeaobject child = new sumeaobject(eye, "eye");
		child.setParent(body);
		child.setTarget(camera);
		child.setPos(0, 500, 1000);
		draw(camera, body, child);
		assertArrayEquals(new float[] { 3000, 500, 0 }, child.getPos(), 0.01f);
		float[] f = matrix3x3.normalize(-3000, -500, -30000);
		// The third column must be the unit vector from the child at (3000, 500, 0) toward the
		// camera at (0, 0, -30000).
		assertArrayEquals(f, new float[] { child.RTmatrix.m02, child.RTmatrix.m12, child.RTmatrix.m22 }, 1e-5f);
	}

	@Test
	void lookAtIsUprightAndInverseUndoesIt()
	{
		matrix3x4 m = new matrix3x4(new float[] { 100, 200, 300 }, new float[] { 5000, -4000, 9000 }, new float[] { 0, -1, 0 });
		// right stays level, up points up
		assertEquals(0, m.m10, 1e-6);
		assertTrue(m.m11 > 0);
		// inv3x4 times m must give the identity to within 1e-3.
		matrix3x4 i = matrix3x4.mul3x4(matrix3x4.inv3x4(m), m);
		float[] id = { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0 };
		float[] got = { i.m00, i.m01, i.m02, i.m03, i.m10, i.m11, i.m12, i.m13, i.m20, i.m21, i.m22, i.m23 };
		assertArrayEquals(id, got, 1e-3f);
	}

	@Test
	void sortFBPutsTheNearestFirst()
	{
		int[] dis = { 50, 10, 30, 20, 99 };
		int[] ofs = { 0, 1, 2, 3, 4 };
		// ofs moves with dis, so each offset stays with its distance: 10 came from slot 1 and 20
		// from slot 3.
		sumeautil.sortFB(dis, ofs, 4);
		assertArrayEquals(new int[] { 10, 20, 30, 50, 99 }, dis);
		assertArrayEquals(new int[] { 1, 3, 2, 0, 4 }, ofs);
	}

	@Test
	void loadMeshReadsAVersion20MeshWithItsTextureAndSurface() throws Exception
	{
		sumeamesh water = load("water.sob");
		assertEquals(25, water.numPoints);
		assertEquals(24, water.numPolys);
		// The mesh's texture is registered at image offset 0, and its surface is the first in the
		// engine's list.
		assertEquals(0, engine.getImageOffset("water.jpg"));
		assertEquals("water", ((sumeasurface)engine.getSurfaces().elementAt(0)).getName());
		// mapped from above over the disc's 58000 units: u runs from 0 to 255 texels
		float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
		for (int t=0; t<water.numPolys*8; t+=8)
		{
			// The low 12 bits of each polygon's flag slot must be 17.
			assertEquals(17, water.polys[t+7] & 0xfff);
			for (int k=0; k<3; k++)
			{
				// texCrd runs parallel to polys, so t+k picks corner k's coordinate.
				min = Math.min(min, water.texCrd[t+k]);
				max = Math.max(max, water.texCrd[t+k]);
			}
		}
		// Coordinates are stored times 256, so dividing gives texels, about 0 to 255.
		assertEquals(0, min/256, 0.5);
		assertEquals(255, max/256, 0.5);
	}

	@Test
	void loadMeshRefusesAWrongVersionOrAnOversizeCount() throws Exception
	{
		byte[] data = Files.readAllBytes(new File("dna_abcdef.sob").toPath());
		byte[] old = data.clone();
		// ByteBuffer is big-endian, so this rewrites the leading int, the version, to 19; loadMesh
		// must then return null.
		ByteBuffer.wrap(old).putInt(0, 19);
		assertNull(engine.loadMesh(new ByteArrayInputStream(old)));

		// the point count follows the counts and the one surface record
		int points = 4 + 6 + 2 + "dna_abcdef".length() + 14;
		// 4 + 6 + 2 + 10 + 14 = 36. The point count of 12 must sit there before it is raised to
		// 200000.
		assertEquals(12, ByteBuffer.wrap(data).getInt(points));
		ByteBuffer.wrap(data).putInt(points, 200000);
		assertNull(engine.loadMesh(new ByteArrayInputStream(data)));
	}

	@Test
	void loadLODDrawsTheMeshWhoseRangeHoldsTheDistance() throws Exception
	{
		File lod = File.createTempFile("plate", ".lod");
		lod.deleteOnExit();
		// Each mesh gets a file and a distance range, and the two ranges meet at 30000.
		Files.writeString(lod.toPath(), "mesh.count=2\n"
			+ "mesh1.name=dna_abcdef.sob\nmesh1.min=0\nmesh1.max=30000\n"
			+ "mesh2.name=dna_fcabde.sob\nmesh2.min=30000\nmesh2.max=1000000\n");
		sumeamesh[] meshes = engine.loadLOD(new FileInputStream(lod));
		assertEquals(2, meshes.length);

		sumeacamera camera = new sumeacamera(370, 200, 500000, "cam");
		camera.setBoth(0, 0, 0, 0, 0, 0);
		sumeaobject plate = new sumeaobject(meshes, 0, "plate");
		for (int z : new int[] { 20000, 60000 })
		{
			plate.setBoth(0, 0, z, 0, (float)-Math.PI/2, 0);
			// The centre pixel, at row 120 and column 180, as drawn with the mesh chosen by
			// distance.
			int drawn = draw(camera, plate)[120*360 + 180];
			for (int m=0; m<2; m++)
			{
				plate.setDisplayMesh(m);
				// Forcing mesh m must reproduce that pixel only when m's range holds z: mesh 0 at
				// 20000, mesh 1 at 60000. This relies on the two meshes drawing different pixels
				// there.
				assertEquals(z > 30000 == (m == 1), drawn == draw(camera, plate)[120*360 + 180]);
			}
			// Set back to -1 so the next distance is drawn with the mesh picked by range again.
			plate.displayMesh = -1;
		}
	}

	@Test
	void aQuaternionComesFromARotationMatrix()
	{
		sumeanode node = new sumeanode();
		node.setBoth(0, 0, 0, (float)Math.PI/2, 0, 0);
		quaternion q = new quaternion(node.matrix);
		float h = (float)Math.sqrt(0.5);
		// A quarter turn on the first angle is a quarter turn about y: y and w both equal
		// sqrt(0.5), the sine and cosine of 45 degrees.
		assertArrayEquals(new float[] { 0, h, 0, h }, new float[] { q.x, q.y, q.z, q.w }, 1e-5f);

		// half a turn about x has no positive trace
		node.setBoth(0, 0, 0, 0, (float)Math.PI, 0);
		q = new quaternion(node.matrix);
		// The trace is 1 + 2cos(pi) = -1. The sign of x is free, so only its size is checked.
		assertEquals(1, Math.abs(q.x), 1e-5);
		assertEquals(0, q.w, 1e-5);
	}

	@Test
	void slerpTurnsPartWayTheShorterWay()
	{
		float h = (float)Math.sqrt(0.5);
		// Halfway from no turn to a quarter turn about y is an eighth turn: y = sin(pi/8), w =
		// cos(pi/8).
		quaternion q = new quaternion(0, 0, 0, 1).slerp(0.5f, new quaternion(0, h, 0, h));
		float s = (float)Math.sin(Math.PI/8), c = (float)Math.cos(Math.PI/8);
		assertArrayEquals(new float[] { 0, s, 0, c }, new float[] { q.x, q.y, q.z, q.w }, 1e-5f);
		// The negated quaternion is the same rotation, so slerp must take the shorter arc and give
		// the same result.
		q = new quaternion(0, 0, 0, 1).slerp(0.5f, new quaternion(0, -h, 0, -h));
		assertArrayEquals(new float[] { 0, s, 0, c }, new float[] { q.x, q.y, q.z, q.w }, 1e-5f);
	}
}
