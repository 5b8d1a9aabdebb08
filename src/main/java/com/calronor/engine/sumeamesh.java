package com.calronor.engine;

/**
 * A mesh holds the point and polygon data of a model.
 */
public class sumeamesh {

	public float minDist;
	public float maxDist;

	public int numPoints;
	public float points[];

	public int numPolys;
	public int polys[];

	public int numNormals;
	public float normals[];

	public float texCrd[];

	protected float[] polyMap;


/**
 * Creates a mesh with parameters. 
 * @param distmin not stored here, see setDist
 * @param distmax not stored here, see setDist
 * @param points points chunk array
 * @param polys poly chunk array
 */
	public sumeamesh(float distmin, float distmax, float[] points, int[] polys) {
		this.points = points;
		this.polys = polys;
		// points holds x,y,z triples, and each polygon takes 8 ints. Any remainder beyond full
		// entries is not counted.
		numPoints= points.length/3;
		numPolys=polys.length/8;
		// One zeroed texture coordinate per polygon int.
		texCrd = new float[polys.length];
		numNormals=0;
	}

	/**
	 * Indices are offsets of a point's x in points (point number times 3). Returns the
	 * unnormalised cross product (p1-p0)x(p2-p0), which is zero for degenerate triangles.
	 */
	public float[] getNormal(int index0,  int index1,  int index2){
		
		float uxx = points[index1] - points[index0];
		float uyy = points[index1+1] - points[index0+1];
		float uzz = points[index1+2] - points[index0+2];
		
		float vxx = points [index2]-points [index0];
		float vyy = points [index2+1]-points [index0+1];
		float vzz = points [index2+2]-points [index0+2];
		
		float[] result=new float[3];
		
		result[0] = (uyy*vzz)-(uzz*vyy);
		result[1] = (uzz*vxx)-(uxx*vzz);
		result[2] = (uxx*vyy)-(uyy*vxx);
		return result;
	}

	/**
	 * Sets the poly map array.
	 */
	protected void setPolyMap(float[] map) {
		
		polyMap = map;
		
	}
	
	public void setDist(float distmin, float distmax) {
		minDist=distmin;
		maxDist=distmax;
	}

}
