import com.calronor.engine.sumeamesh;

import java.util.Arrays;

/**
 * The field of the metaballs on a grid, and its surface turned into the triangles of the body
 * mesh by marching cubes. The mesh keeps the surface and shading of its own first polygon.
 */
public class MetaGrid
{
	// A ball adds (1-d*d/(R*R))^2 within R = 2*power. The surface is where the sum reaches
	// (3/4)^2, which is at d = power around a ball on its own.
	private static final float LEVEL = 0.5625f;
	// Room around the ball centres: the reach of a ball at its largest breath (power 1225).
	private static final float ROOM = 2500f;
	private static final float MINCELL = 1000f/3f;
	private static final int MAXCELLS = 48;
	// the polygons that ScenePlayback's engine holds
	private static final int MAXPOLYS = 50000;
	// texels per unit; v is centred on the middle of the body, 6000 up
	private static final float TEXSCALE = 1f/96f;

	// corners c of a cube sit at (c&1, c>>1&1, c>>2&1); EDGES holds the two corners of each edge
	private static final int[][] EDGES = new int[12][];
	// for each of the 256 cases of corners inside, the triangles as triples of edges
	private static final int[][] CASES = new int[256][];

	static
	{
		int[][] edgeOf = new int[8][8];
		int e = 0;
		for (int axis=0; axis<3; axis++)
			for (int a=0; a<8; a++)
				if ((a>>axis & 1) == 0)
				{
					EDGES[e] = new int[] { a, a | 1<<axis };
					edgeOf[a][a | 1<<axis] = edgeOf[a | 1<<axis][a] = e++;
				}

		for (int cs=0; cs<256; cs++)
		{
			// join the crossed edges of each face in pairs; where two corners of a face lie
			// inside across its diagonal, each is cut off on its own
			int[][] link = new int[12][2];
			int[] links = new int[12];
			for (int f=0; f<6; f++)
			{
				int axis = f>>1, u = (axis+1)%3, v = (axis+2)%3;
				int[] q = new int[4];
				for (int k=0; k<4; k++)
					q[k] = (f&1)<<axis | (((k+1)>>1)&1)<<u | (k>>1)<<v;
				int[] cross = new int[4];
				int nc = 0;
				for (int k=0; k<4; k++)
					if ((cs>>q[k] & 1) != (cs>>q[(k+1)%4] & 1))
						cross[nc++] = edgeOf[q[k]][q[(k+1)%4]];
				if (nc == 2)
					join(link, links, cross[0], cross[1]);
				if (nc == 4)
					for (int k=0; k<4; k++)
						if ((cs>>q[k] & 1) == 1)
							join(link, links, edgeOf[q[(k+3)%4]][q[k]], edgeOf[q[k]][q[(k+1)%4]]);
			}

			// walk each loop of crossed edges and fill it with a fan
			int[] tris = new int[36];
			int nt = 0;
			boolean[] done = new boolean[12];
			for (int s=0; s<12; s++)
			{
				if (links[s] == 0 || done[s]) continue;
				int[] loop = new int[12];
				int nl = 0, prev = -1, cur = s;
				do
				{
					loop[nl++] = cur;
					done[cur] = true;
					int next = (link[cur][0] == prev) ? link[cur][1] : link[cur][0];
					prev = cur;
					cur = next;
				} while (cur != s);
				// the loop faces the way its edges step from the corners inside to those outside
				float[] normal = new float[3], out = new float[3];
				for (int k=0; k<nl; k++)
				{
					float[] m0 = mid(loop[k]), m1 = mid(loop[(k+1)%nl]);
					for (int axis=0; axis<3; axis++)
						normal[axis] += m0[(axis+1)%3]*m1[(axis+2)%3] - m0[(axis+2)%3]*m1[(axis+1)%3];
					int[] edge = EDGES[loop[k]];
					out[(edge[0]^edge[1]) >> 1] += ((cs>>edge[0] & 1) == 1) ? 1 : -1;
				}
				float facing = normal[0]*out[0] + normal[1]*out[1] + normal[2]*out[2];
				for (int k=1; k<nl-1; k++)
				{
					tris[nt++] = loop[0];
					tris[nt++] = loop[facing > 0 ? k : k+1];
					tris[nt++] = loop[facing > 0 ? k+1 : k];
				}
			}
			CASES[cs] = Arrays.copyOf(tris, nt);
		}
	}

	// the middle of an edge in the unit cube
	private static float[] mid(int e)
	{
		float[] m = new float[3];
		for (int axis=0; axis<3; axis++)
			m[axis] = ((EDGES[e][0]>>axis & 1) + (EDGES[e][1]>>axis & 1)) / 2f;
		return m;
	}

	private static void join(int[][] link, int[] links, int a, int b)
	{
		link[a][links[a]++] = b;
		link[b][links[b]++] = a;
	}

	private sumeamesh mesh;
	private int surface, flags;

	private float x0, y0, z0, cell;
	private int nx, ny, nz;
	private float[] field;
	private int[] edgeVert;
	private MetaBall[] balls;

	private float[] points = new float[3000];
	private float[] normals = new float[3000];
	private int numPoints;
	private int[] polys = new int[8000];
	private float[] texCrd = new float[8000];
	private int numPolys;


	public MetaGrid(sumeamesh mesh)
	{
		this.mesh = mesh;
		surface = mesh.polys[3];
		flags = mesh.polys[7];
	}


	public void stop()
	{
		mesh = null;
		field = null;
		edgeVert = null;
		balls = null;
		points = normals = texCrd = null;
		polys = null;
	}


	/**
	 * Fits the grid around the ball centres, {minx, miny, minz, maxx, maxy, maxz}, with room for
	 * the balls' size.
	 */
	public void resetScale(float[] bounds)
	{
		float ex = bounds[3] - bounds[0] + 2*ROOM;
		float ey = bounds[4] - bounds[1] + 2*ROOM;
		float ez = bounds[5] - bounds[2] + 2*ROOM;
		cell = Math.max(MINCELL, Math.max(ex, Math.max(ey, ez)) / MAXCELLS);
		nx = (int)Math.ceil(ex/cell) + 1;
		ny = (int)Math.ceil(ey/cell) + 1;
		nz = (int)Math.ceil(ez/cell) + 1;
		x0 = (bounds[0] + bounds[3] - (nx-1)*cell) / 2;
		y0 = (bounds[1] + bounds[4] - (ny-1)*cell) / 2;
		z0 = (bounds[2] + bounds[5] - (nz-1)*cell) / 2;
		int n = nx*ny*nz;
		if (field == null || field.length < n)
		{
			field = new float[n];
			edgeVert = new int[n*3];
		}
	}


	/**
	 * Sums the field of all balls at every grid point. The outer layer of points is left empty,
	 * so the surface always closes.
	 */
	public void calcPowers(MetaBall[] balls)
	{
		this.balls = balls;
		Arrays.fill(field, 0, nx*ny*nz, 0);
		for (int b=0; b<balls.length; b++)
		{
			MetaBall ball = balls[b];
			float r = 2*ball.power;
			float r2 = r*r;
			int i0 = Math.max(1, (int)Math.ceil((ball.x - r - x0)/cell));
			int i1 = Math.min(nx-2, (int)Math.floor((ball.x + r - x0)/cell));
			int j0 = Math.max(1, (int)Math.ceil((ball.y - r - y0)/cell));
			int j1 = Math.min(ny-2, (int)Math.floor((ball.y + r - y0)/cell));
			int k0 = Math.max(1, (int)Math.ceil((ball.z - r - z0)/cell));
			int k1 = Math.min(nz-2, (int)Math.floor((ball.z + r - z0)/cell));
			for (int k=k0; k<=k1; k++)
			{
				float dz = z0 + k*cell - ball.z;
				for (int j=j0; j<=j1; j++)
				{
					float dy = y0 + j*cell - ball.y;
					int idx = nx*(j + ny*k);
					for (int i=i0; i<=i1; i++)
					{
						float dx = x0 + i*cell - ball.x;
						float d2 = dx*dx + dy*dy + dz*dz;
						if (d2 < r2)
						{
							float t = 1 - d2/r2;
							field[idx + i] += t*t;
						}
					}
				}
			}
		}
	}


	/**
	 * Marches the cubes of the grid and puts the surface into the mesh: points, a unit normal per
	 * point from the field's gradient, triangles facing outward, and their texture coordinates.
	 */
	public void scanVoxels()
	{
		Arrays.fill(edgeVert, 0, nx*ny*nz*3, -1);
		numPoints = 0;
		numPolys = 0;
		int[] cornerOfs = new int[8];
		for (int c=0; c<8; c++)
			cornerOfs[c] = (c&1) + nx*((c>>1&1) + ny*(c>>2&1));
		int[] v = new int[3];

		for (int k=0; k<nz-1; k++)
			for (int j=0; j<ny-1; j++)
				for (int i=0; i<nx-1; i++)
				{
					int base = i + nx*(j + ny*k);
					int cs = 0;
					for (int c=0; c<8; c++)
						if (field[base + cornerOfs[c]] >= LEVEL)
							cs |= 1<<c;
					int[] t = CASES[cs];
					for (int m=0; m<t.length && numPolys<MAXPOLYS; m+=3)
					{
						for (int a=0; a<3; a++)
						{
							int[] edge = EDGES[t[m+a]];
							int c0 = edge[0];
							int g0 = base + cornerOfs[c0];
							int axis = (edge[0]^edge[1]) >> 1;
							int key = g0*3 + axis;
							if (edgeVert[key] < 0)
								edgeVert[key] = addPoint(i + (c0&1), j + (c0>>1&1), k + (c0>>2&1),
									axis, field[g0], field[base + cornerOfs[edge[1]]]);
							v[a] = edgeVert[key];
						}
						addTriangle(v[0], v[1], v[2]);
					}
				}

		mesh.points = points;
		mesh.numPoints = numPoints;
		mesh.normals = normals;
		mesh.numNormals = numPoints;
		mesh.polys = polys;
		mesh.texCrd = texCrd;
		mesh.numPolys = numPolys;
	}


	// the point where the field crosses the level on the grid edge from (i,j,k) along axis
	private int addPoint(int i, int j, int k, int axis, float f0, float f1)
	{
		if (numPoints*3 == points.length)
		{
			points = Arrays.copyOf(points, points.length*2);
			normals = Arrays.copyOf(normals, normals.length*2);
		}
		float t = (LEVEL - f0) / (f1 - f0) * cell;
		float x = x0 + i*cell + (axis == 0 ? t : 0);
		float y = y0 + j*cell + (axis == 1 ? t : 0);
		float z = z0 + k*cell + (axis == 2 ? t : 0);

		// the field falls outward, so the normal is against its gradient
		float gx = 0, gy = 0, gz = 0;
		for (int b=0; b<balls.length; b++)
		{
			MetaBall ball = balls[b];
			float r2 = 4*ball.power*ball.power;
			float dx = x - ball.x, dy = y - ball.y, dz = z - ball.z;
			float d2 = dx*dx + dy*dy + dz*dz;
			if (d2 < r2)
			{
				float w = (1 - d2/r2) / r2;
				gx += w*dx; gy += w*dy; gz += w*dz;
			}
		}
		float l = (float)Math.sqrt(gx*gx + gy*gy + gz*gz);
		int o = numPoints*3;
		points[o] = x; points[o+1] = y; points[o+2] = z;
		normals[o] = gx/l; normals[o+1] = gy/l; normals[o+2] = gz/l;
		return numPoints++;
	}


	private void addTriangle(int a, int b, int c)
	{
		if (numPolys*8 == polys.length)
		{
			polys = Arrays.copyOf(polys, polys.length*2);
			texCrd = Arrays.copyOf(texCrd, texCrd.length*2);
		}
		a *= 3; b *= 3; c *= 3;
		int o = numPolys*8;
		polys[o] = a; polys[o+1] = b; polys[o+2] = c; polys[o+3] = surface;
		polys[o+4] = a; polys[o+5] = b; polys[o+6] = c; polys[o+7] = flags;
		int[] p = { a, b, c };
		for (int n=0; n<3; n++)
		{
			float x = points[p[n]], y = points[p[n]+1], z = points[p[n]+2];
			texCrd[o+n] = (128 + (x + z)*TEXSCALE) * 256;
			texCrd[o+4+n] = (128 + (z - y + 6000)*TEXSCALE) * 65536;
		}
		numPolys++;
	}
}
