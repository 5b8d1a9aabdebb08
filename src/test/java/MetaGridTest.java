/*
 * Builds metaball surfaces with MetaGrid and checks their shape. surface gives MetaGrid a mesh
 * holding one template polygon, fits the grid to the box around the ball centres, computes the
 * field and scans the voxels, and the generated triangles land in that same mesh. pieces checks
 * that the triangles close up with consistent winding, and counts the connected parts by
 * union-find.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.calronor.engine.sumeamesh;

import java.util.HashMap;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

public class MetaGridTest
{
	// the surface of the balls, in a mesh whose first polygon has surface 5 and flags 0x1041
	private static sumeamesh surface(MetaBall... balls)
	{
		// Polygons take eight ints each: three point offsets (0, 3, 6, multiples of three), the
		// surface at slot 3 and flags at slot 7. Every generated polygon is expected to carry this
		// 5 and 0x1041.
		sumeamesh mesh = new sumeamesh(0, 0, new float[9], new int[] { 0, 3, 6, 5, 0, 0, 0, 0x1041 });
		MetaGrid grid = new MetaGrid(mesh);
		// b holds minimum x, y, z, then maximum x, y, z, starting inverted so the first centre
		// sets both ends.
		float[] b = { Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE };
		for (MetaBall ball : balls)
		{
			float[] p = { ball.x, ball.y, ball.z };
			for (int i=0; i<3; i++)
			{
				b[i] = Math.min(b[i], p[i]);
				b[i+3] = Math.max(b[i+3], p[i]);
			}
		}
		grid.resetScale(b);
		grid.calcPowers(balls);
		grid.scanVoxels();
		return mesh;
	}

	// the number of separate pieces; each edge must be met once each way, or the surface is open
	private static int pieces(sumeamesh mesh)
	{
		HashSet<Long> edges = new HashSet<>();
		int[] piece = new int[mesh.numPoints];
		for (int i=0; i<piece.length; i++) piece[i] = i;
		for (int t=0; t<mesh.numPolys*8; t+=8)
			for (int k=0; k<3; k++)
			{
				// Polys hold point offsets, so dividing by three gives point indices.
				int a = mesh.polys[t+k]/3, b = mesh.polys[t+(k+1)%3]/3;
				// The key packs the start point in the high 32 bits and the end point in the low
				// 32. Adding the same directed edge twice means two triangles run it the same way,
				// so their windings disagree.
				assertTrue(edges.add((long)a << 32 | b), "an edge met twice the same way");
				while (piece[a] != a) a = piece[a];
				while (piece[b] != b) b = piece[b];
				piece[a] = b;
			}
		// Swapping the halves reverses an edge, so 1<<32|2 becomes 2<<32|1. Every edge needs that
		// reverse from the neighbouring triangle.
		for (long e : edges)
			assertTrue(edges.contains(e >>> 32 | (e & 0xffffffffL) << 32), "an open edge");
		int n = 0;
		for (int i=0; i<piece.length; i++)
			if (piece[i] == i) n++;
		return n;
	}

	@Test
	void aBallOnItsOwnIsClosedAtItsSizeAndFacesOutward()
	{
		sumeamesh mesh = surface(new MetaBall(500, 2000, -300, 1000));
		assertEquals(1, pieces(mesh));
		for (int p=0; p<mesh.numPoints*3; p+=3)
		{
			float dx = mesh.points[p]-500, dy = mesh.points[p+1]-2000, dz = mesh.points[p+2]+300;
			assertEquals(1000, Math.sqrt(dx*dx + dy*dy + dz*dz), 15);
			// With the distance near 1000, a dot product near 1000 means a unit normal pointing
			// straight out.
			assertEquals(1, (mesh.normals[p]*dx + mesh.normals[p+1]*dy + mesh.normals[p+2]*dz) / 1000, 0.02);
		}
		for (int t=0; t<mesh.numPolys*8; t+=8)
		{
			float[] n = mesh.getNormal(mesh.polys[t], mesh.polys[t+1], mesh.polys[t+2]);
			int a = mesh.polys[t];
			// A positive dot of the face normal with the first corner's offset from the centre
			// means the triangle winds outward.
			assertTrue(n[0]*(mesh.points[a]-500) + n[1]*(mesh.points[a+1]-2000) + n[2]*(mesh.points[a+2]+300) > 0);
			assertEquals(5, mesh.polys[t+3]);
			assertEquals(0x1041, mesh.polys[t+7]);
			assertEquals(a, mesh.polys[t+4]);
		}
	}

	@Test
	void nearBallsJoinAndFarBallsStayApart()
	{
		// With radius 1000, centres 2500 apart leave 500 between the spheres, yet the summed field
		// joins them into one piece. At 3000 they stay two.
		assertEquals(1, pieces(surface(new MetaBall(0, 0, 0, 1000), new MetaBall(2500, 0, 0, 1000))));
		assertEquals(2, pieces(surface(new MetaBall(0, 0, 0, 1000), new MetaBall(3000, 0, 0, 1000))));
	}
}
