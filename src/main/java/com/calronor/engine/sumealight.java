package com.calronor.engine;

/**
 * A light is a node with a colour.
 */
public class sumealight extends sumeanode{
	
	/**
	 * Defaults are black back and mid colours with a mid-grey front. The constructor replaces all
	 * three.
	 */
	protected int rgbBack=0;
	protected int rgbMid=0;
	protected int rgbFront=0x808080;
	protected float spotShape=0.5f;
	protected int[] preCalcI;
	protected byte[]	preCalcB;
	protected int preNoShd;
	

	
/**
 * Create a new light object.
 * @param x x position
 * @param y y position
 * @param z z position
 * @param cF RGB light colour facing the light
 * @param cM RGB surround light colour (edges)
 * @param cB RGB light colour to the reverse side
 * @param spotshape spot shape
 * @param name name of the light
 */
	public sumealight(float x, float y, float z, int cF, int cM, int cB,
			float spotshape,String name) {
		
		super(name);
		
		// x, y and z are inherited from sumeanode. The preCalc fields are left unset by this
		// constructor.
		this.x=x;
		this.y=y;
		this.z=z;
		
		rgbFront=cF;
		rgbMid=cM;
		rgbBack=cB;
		
		spotShape = spotshape;

	}

}
