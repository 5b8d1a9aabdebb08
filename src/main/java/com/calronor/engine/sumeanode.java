package com.calronor.engine;

/**
 * A node of the scene: a position and rotation of its own, and the transform it has in the world.
 */
public class sumeanode {

	protected String name;

	// position set by setPos/setBoth (under the parent, for a child)
	protected float x,y,z;

	/**
	 * matrix is the node's own transform. RTmatrix is its world transform: for a node with neither
	 * parent nor target it is the same object as matrix, otherwise sumeaengine.transformNode
	 * computes it.
	 */
	protected matrix3x4 matrix=new matrix3x4();
	protected matrix3x4 RTmatrix=matrix;

	protected sumeanode parent=null;
	protected sumeanode target=null;
	protected boolean invalid=true;

	public sumeanode() {
	}

	public sumeanode(String name) {
		this.name=name;
	}

	/**
	 * The world position: a root node's own, a child's as placed by its parent's last transform.
	 */
	public float[] getPos() {
		float[] pos=new float[3];
		if ( parent==null ) {
			pos[0]=x; pos[1]=y; pos[2]=z;
		}
		else {
			pos[0]=RTmatrix.m03; pos[1]=RTmatrix.m13; pos[2]=RTmatrix.m23;
		}
		return(pos);
	}

	public void setPos(float x,float y,float z) {
		this.x=x; this.y=y; this.z=z;
		matrix.m03=x; matrix.m13=y; matrix.m23=z;
		invalid=true;
	}

	/**
	 * Position and rotation in radians: the point is banked about z, pitched about x, then turned
	 * by heading about y. Heading turns +z towards +x, pitch tips +z down.
	 */
	public void setBoth(float x,float y,float z,float heading,float pitch,float bank) {
		float ch=(float)Math.cos(heading),sh=(float)Math.sin(heading);
		float cp=(float)Math.cos(pitch),sp=(float)Math.sin(pitch);
		float cb=(float)Math.cos(bank),sb=(float)Math.sin(bank);
		matrix.m00=ch*cb-sh*sp*sb; matrix.m01=ch*sb+sh*sp*cb; matrix.m02=sh*cp;
		matrix.m10=-cp*sb;         matrix.m11=cp*cb;          matrix.m12=-sp;
		matrix.m20=-sh*cb-ch*sp*sb; matrix.m21=-sh*sb+ch*sp*cb; matrix.m22=ch*cp;
		setPos(x,y,z);
	}

	public void setParent(sumeanode parent) {
		this.parent=parent;
		invalid=true;
	}

	public void setTarget(sumeanode target) {
		this.target=target;
		invalid=true;
	}
}
