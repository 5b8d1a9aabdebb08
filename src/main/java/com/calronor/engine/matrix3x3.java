package com.calronor.engine;

/**
 * A rotation: mRC is row R, column C, and a vector turns as v' = M*v.
 */
public class matrix3x3 {

	public float m00=1,m01,m02;
	public float m10,m11=1,m12;
	public float m20,m21,m22=1;

	public matrix3x3() {
	}

	/**
	 * The frame of a light at from shining at to, taking world vectors into it: row 2 is the
	 * direction of the light, so a normal facing the light gets z = -1.
	 */
	public matrix3x3(float[] from,float[] to) {
		float[] up={0,-1,0};
		setLook(from,to,up);
		float t;
		t=m01; m01=m10; m10=t;
		t=m02; m02=m20; m20=t;
		t=m12; m12=m21; m21=t;
	}

	/**
	 * Columns 0, 1 and 2 become the right, up and forward axes of a view from pos to target; up
	 * is only a hint and is crossed with forward, so (0,-1,0) gives an upright view.
	 */
	protected void setLook(float[] pos,float[] target,float[] up) {
		float[] f=normalize(target[0]-pos[0],target[1]-pos[1],target[2]-pos[2]);
		float[] r=normalize(f[1]*up[2]-f[2]*up[1],f[2]*up[0]-f[0]*up[2],f[0]*up[1]-f[1]*up[0]);
		// looking along the hint: any right angle to it will do
		if ( (r[0]==0) && (r[1]==0) && (r[2]==0) ) r=normalize(f[1]+f[2],-f[0],-f[0]);
		m00=r[0]; m10=r[1]; m20=r[2];
		m01=f[1]*r[2]-f[2]*r[1]; m11=f[2]*r[0]-f[0]*r[2]; m21=f[0]*r[1]-f[1]*r[0];
		m02=f[0]; m12=f[1]; m22=f[2];
	}

	public float get(int row,int col) {
		switch (row*3+col) {
		case 0: return(m00);
		case 1: return(m01);
		case 2: return(m02);
		case 3: return(m10);
		case 4: return(m11);
		case 5: return(m12);
		case 6: return(m20);
		case 7: return(m21);
		}
		return(m22);
	}

	/**
	 * The vector scaled to length 1; a zero vector stays zero.
	 */
	public static float[] normalize(float x,float y,float z) {
		float[] v=new float[3];
		float l=(float)Math.sqrt(x*x+y*y+z*z);
		if ( l>0 ) {
			v[0]=x/l; v[1]=y/l; v[2]=z/l;
		}
		return(v);
	}

	/**
	 * a*b: b applied first.
	 */
	public static matrix3x3 mul3x3(matrix3x3 a,matrix3x3 b) {
		matrix3x3 m=new matrix3x3();
		mul(a,b,m);
		return(m);
	}

	protected static void mul(matrix3x3 a,matrix3x3 b,matrix3x3 m) {
		m.m00=a.m00*b.m00+a.m01*b.m10+a.m02*b.m20;
		m.m01=a.m00*b.m01+a.m01*b.m11+a.m02*b.m21;
		m.m02=a.m00*b.m02+a.m01*b.m12+a.m02*b.m22;
		m.m10=a.m10*b.m00+a.m11*b.m10+a.m12*b.m20;
		m.m11=a.m10*b.m01+a.m11*b.m11+a.m12*b.m21;
		m.m12=a.m10*b.m02+a.m11*b.m12+a.m12*b.m22;
		m.m20=a.m20*b.m00+a.m21*b.m10+a.m22*b.m20;
		m.m21=a.m20*b.m01+a.m21*b.m11+a.m22*b.m21;
		m.m22=a.m20*b.m02+a.m21*b.m12+a.m22*b.m22;
	}
}
