/*
 * A scene node holding one or more meshes plus their bounds, flags, a target light and the mesh to
 * display. Both mesh-taking constructors compute a bounding box and radius from a single chosen
 * mesh through updateBounds. setRadius and setBox let callers override those bounds afterward.
 */
package com.calronor.engine;

public class sumeaobject extends sumeanode {

	// light
	protected sumealight targetLight=null;
	protected matrix3x4 ocm;
	
	// geometry
	protected sumeamesh[] meshes;
	protected float bRadius;
	protected float[] bBox;//8 corner points.
	
	// flags
	protected boolean box=false;
	protected boolean ent=true;

	protected int flags;
	public static int FLG_OB_BOX=1;
	public static int FLG_OB_ENT=2;
	public static int FLG_OB_ENW=4;
	
	protected int displayMesh=-1;
	protected float nz;
	
	protected int id=0;
	
	public sumeaobject() {
	}
	
	public sumeaobject(sumeamesh[] meshes,int startMesh,String name) {
		
		super(name);
		
		this.meshes=meshes;
		
		// Bounds come only from meshes[startMesh], not from every mesh.
		updateBounds(startMesh);
	}
	public sumeaobject(sumeamesh mesh,String name) {
		
		super(name);
		
		this.meshes=new sumeamesh[1];
		this.meshes[0]=mesh;
		
		updateBounds(0);
	}
	
	public void updateBounds(int startMesh){
		float minx=Float.MAX_VALUE,miny=Float.MAX_VALUE,minz=Float.MAX_VALUE;
		float maxx=-Float.MAX_VALUE,maxy=-Float.MAX_VALUE,maxz=-Float.MAX_VALUE;
		float sx,sy,sz;
		float bradius=0;
		float rad;
		int i=0,ic=0;
		
		// When startMesh is out of range, the radius becomes 0 and bBox holds 24 zeros.
		if (meshes.length>startMesh)
		{
			//get footprint
			sumeamesh m=meshes[startMesh];
			float[] p=m.points;
			ic=m.numPoints*3;
			
			while(ic>i)
			{
				sx=p[i++];
				sy=p[i++];
				sz=p[i++];
				
				if (sx<minx)
					minx=sx;
				if (sy<miny)
					miny=sy;
				if (sz<minz)
					minz=sz;
				
				if (sx>maxx)
					maxx=sx;
				if (sy>maxy)
					maxy=sy;
				if (sz>maxz)
					maxz=sz;

				// The radius is the distance from the local origin, not from the box centre; a
				// point (3,4,0) gives 5.
				rad=(float)Math.sqrt((sx*sx)+(sy*sy)+(sz*sz));
				
				if (rad>bradius)
					bradius=rad;
			}
			
			setBox(minx,miny,minz,maxx,maxy,maxz);
			bRadius=bradius;
		}
		else
		{
			bRadius=0.0f;
			bBox=new float[24];
		}
		
		System.out.println("Rad : "+bRadius);
	}
	
	public void setTargetLight(sumealight targetLight) {
		this.targetLight = targetLight;
	}
	
	public void setDisplayMesh(int m) {
		// Only an index below meshes.length is accepted; otherwise the previous value, initially
		// -1, stays.
		if (meshes.length>m)
			displayMesh=m;
	}
		
	public void setFlags(int flags) {
		// Flags can only switch box and ent on; clear bits leave them as they were.
		if ((flags & FLG_OB_BOX)==FLG_OB_BOX)
			box=true;
		if ((flags & FLG_OB_ENT)==FLG_OB_ENT)
			ent=true;
	}
	
	public void setID(int id) {
		this.id=id;
	}
	
	public sumeamesh[] getMeshes() {
		return meshes;
	}
	
	public void setRadius(float rad) {
		bRadius = rad;
	}
	
	public void setBox(float minx,float miny,float minz,float maxx,float maxy,float maxz) {
		bBox =new float[24];
		//8 corners: minx,miny,minz, maxx,miny,minz, maxx,maxy,minz, minx,maxy,minz, then the same at maxz
		bBox[0]=minx;bBox[1]=miny;bBox[2]=minz;  bBox[3]=maxx;bBox[4]=miny;bBox[5]=minz;  bBox[6]=maxx;bBox[7]=maxy;bBox[8]=minz;  bBox[9]=minx;bBox[10]=maxy;bBox[11]=minz;
		bBox[12]=minx;bBox[13]=miny;bBox[14]=maxz;  bBox[15]=maxx;bBox[16]=miny;bBox[17]=maxz;  bBox[18]=maxx;bBox[19]=maxy;bBox[20]=maxz;  bBox[21]=minx;bBox[22]=maxy;bBox[23]=maxz;
	}

}
