package com.calronor.engine;

public class sumeautil {

	/**
	 * Sorts the first n entries by dis, nearest first, moving ofs along with them.
	 */
	public static void sortFB(int[] dis,int[] ofs,int n) {
		for (int a=1;a<n;a++) {
			int d=dis[a],o=ofs[a];
			int b=a-1;
			while ( (b>=0) && (dis[b]>d) ) {
				dis[b+1]=dis[b]; ofs[b+1]=ofs[b];
				b--;
			}
			dis[b+1]=d; ofs[b+1]=o;
		}
	}
}
