/*
 * Declares the renderer contract: setup, surface and texture registration, per-frame clear, render
 * and post passes, and rasterizing to an Image. Its constants pack a polygon descriptor into one
 * int and name the bit flags that preRender and postRender take.
 */
package com.calronor.engine;

import java.awt.Component;
import java.awt.Image;

public interface sumearender {

	//	This is the polygon descriptors
	static public final int MD_NONE=0;
	static public final int MD_SIDE=1;
	static public final int MD_TOP=2;
	static public final int MD_FRONT=3;
	static public final int MD_MAPCRD=4;

	static public final int TX_NONE=0;
	static public final int TX_AFFINE=1;
	static public final int TX_PERSPECTIVE=2;

	/**
	 * Shading values are single bits (16, 32, 64), so they can be OR-ed with a mapping type.
	 */
	static public final int SH_NONE=0; 	// None
	static public final int SH_FLAT=16; 	// Simple light
	static public final int SH_REFL=32; 	// Environment mapping
	static public final int SH_GOUR=64; // Gouraud shading	

	static public final int TP_TRANSPARENT=256;
	/**
	 * The top bit, so any descriptor with it set is a negative int.
	 */
	static public final int DOUBLESIDED=0x80000000; //2 Sides

	//renderer modes
	static public final int TXOF= 0x3FF000;
	static public final int ENOF= 0x3FC00000;

	//preRender flags
	static public final int FLG_PRE_CLEARZ=1;
	static public final int FLG_PRE_CLEARC=2;
	/**
	 * FLG_PRE_ALL is CLEARZ|CLEARC, and FLG_POST_ALL (240) is the four post flags 16+32+64+128.
	 */
	static public final int FLG_PRE_ALL=3;
	static public final int FLG_REND_SORT_OBJ=4;
	static public final int FLG_REND_SORT_TP=8;
	static public final int FLG_POST_TP=16;	//draw transparent items
	static public final int FLG_POST_FLARES=32;
	static public final int FLG_POST_PARTICLES=64;
	static public final int FLG_POST_DOF=128;
	static public final int FLG_POST_ALL=240;

	
	public void init(int h, int v, int tps, Component c);
	public void setSurfaces(sumeasurface[] surfs);
	public void preRender(int flags);
	public void postRender(int flags);
	public void renderPolygons(int tricount, float vertices[], int triangles[], float texcoords[], float premap[],int[] trisort,	sumealight light,int renderFlags);
	public boolean isHidden(float minx,float miny,float maxx,float maxy,float zplane);
	public int addTexture(Image texture);
	public int replaceTexture(Image texture, int index);
	public int addEnvMap(Image envMap);
	
	public int int2tex(int desc);
	public int int2shd(int desc);

	public void clearBuffers(int color);
	public void clearBuffers(int[] rgb);
	public Image rasterize();
	
	public void initLight(sumealight light);
	public void setLightColor(sumealight light,int cF,int cM,int cB, float shape);

}
