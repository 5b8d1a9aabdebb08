package com.calronor.engine;

/**
 * A rotation and a translation: p' = M*p + (m03,m13,m23).
 */
public class matrix3x4 extends matrix3x3 {

	public float m03,m13,m23;

	public matrix3x4() {
	}

	/**
	 * A view placed at pos and looking at target; see matrix3x3.setLook for up.
	 */
	public matrix3x4(float[] pos,float[] target,float[] up) {
		setLook(pos,target,up);
		m03=pos[0]; m13=pos[1]; m23=pos[2];
	}

	/**
	 * a*b: b applied first.
	 */
	public static matrix3x4 mul3x4(matrix3x4 a,matrix3x4 b) {
		matrix3x4 m=new matrix3x4();
		mul(a,b,m);
		m.m03=a.m00*b.m03+a.m01*b.m13+a.m02*b.m23+a.m03;
		m.m13=a.m10*b.m03+a.m11*b.m13+a.m12*b.m23+a.m13;
		m.m23=a.m20*b.m03+a.m21*b.m13+a.m22*b.m23+a.m23;
		return(m);
	}

	/**
	 * The inverse of a rotation and translation: the transposed rotation, and the translation
	 * turned back by it.
	 */
	public static matrix3x4 inv3x4(matrix3x4 a) {
		matrix3x4 m=new matrix3x4();
		m.m00=a.m00; m.m01=a.m10; m.m02=a.m20;
		m.m10=a.m01; m.m11=a.m11; m.m12=a.m21;
		m.m20=a.m02; m.m21=a.m12; m.m22=a.m22;
		m.m03=-(m.m00*a.m03+m.m01*a.m13+m.m02*a.m23);
		m.m13=-(m.m10*a.m03+m.m11*a.m13+m.m12*a.m23);
		m.m23=-(m.m20*a.m03+m.m21*a.m13+m.m22*a.m23);
		return(m);
	}
}
