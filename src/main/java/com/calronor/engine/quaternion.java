/*
 * Holds a rotation quaternion as public x, y, z, w, built from an array, four components, or a 3x3
 * rotation matrix, and interpolates between two with slerp.
 */
package com.calronor.engine;

public class quaternion {
	public float x,y,z,w;
	
	public quaternion(float[] av){
		x = av[0];y=av[1];z=av[2];w = av[3];
	}
	
	public quaternion(float ax,float ay, float az, float aw){
		x = ax;y = ay; z= az;w= aw;
	}
	
	public quaternion(matrix3x3 m){
		float trace = m.m00+m.m11+m.m22;
		if(trace>0){
			float s = (float)Math.sqrt(trace+1);
			w = s * 0.5f;
			s = 0.5f/s;
			x = (m.m21 - m.m12)  * s;
			y = (m.m02 - m.m20)  * s;
			z = (m.m10 - m.m01)  * s;
			
		}else{
			// Picks the largest diagonal entry as the pivot so the square root stays well away
			// from zero.
			int i = 0;
			if(m.m11>m.m00)i = 1;
			if(m.m22>m.get(i,i))i=2;
			int j = i+1; if(i==2)j=0;
			int k = j+1; if(j==2)k=0;
			float s = (float) Math.sqrt(m.get(i,i)- m.get(j,j) -  m.get(k,k) + 1.0f);
			set (i,  s * 0.5f);
			s = 0.5f/s;
			set (j, s * (m.get(j,i) + m.get(i,j)));
			set (k, s * (m.get(k,i) + m.get(i,k)));
			w =   s * (m.get(k,j) - m.get(j,k));
		}
	}

	/**
	 * Indices 0 to 2 set x, y and z; any other index, w included, is ignored.
	 */
	public void set(int i,float x) {
		switch(i){
		case 0:this.x = x;break;
		case 1:this.y = x;break;
		case 2:this.z = x;break;
		}
		
	}
	private float dot(quaternion q){
		return x*q.x+y*q.y+z*q.z+w*q.w;
	}

	public quaternion slerp( float t, quaternion q){
		quaternion nq = q;
		// A negative dot product means q is on the far side, so its negation is used to take the
		// shorter arc.
		if(dot(q)<0){
			nq = new quaternion(-q.x, -q.y,-q.z,-q.w);
		}
		float dot =dot(nq);
		if(dot<-1)dot = -1;
		else if(dot>1)dot = 1;
		float theta = (float) Math.acos(dot);		
		float ss = (float)Math.sin(theta);

		// When the angle is near zero or pi, the sine is too small to divide by, so a copy of this
		// quaternion is returned.
		if(ss <= Float.MIN_VALUE) return new quaternion(x,y,z,w);

		ss = 1f/ss;

		float c1 = (float) (ss * Math.sin((1-t) * theta));
		float c2 = (float) (ss * Math.sin(    t * theta));

		return	new quaternion(
				x*c1+nq.x*c2, 
				y*c1+nq.y*c2, 
				z*c1+nq.z*c2,
				w*c1+nq.w*c2);		
	}




}
