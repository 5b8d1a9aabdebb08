/*
 * Stores one material's mapping, colour, texture, transparency and specular settings, clamping
 * each input into range as it is set. The constructor routes specular and transparency through
 * their setters so the derived fields and the transparent bit start consistent.
 */
package com.calronor.engine;

public class sumeasurface {

	protected String name;
	protected float uSize;
	protected float vSize;
	protected float uCenter;
	protected float vCenter;
	protected float smoothAngle;

	protected int surfType;
	protected int mapType;
	
	protected int texMap;
	protected int envMap;
	protected int texCacheOfs;
	
	protected int rgb;
	protected int trn;
	protected float spc;
	protected float spcMF;
	protected float spcMG;
	
	public sumeasurface(String name,int surfType,int mapType,float uSize,float vSize, float uCenter,float vCenter){
		this.name = name;
		this.uSize = uSize;
		this.vSize = vSize;
		this.uCenter = uCenter;
		this.vCenter = vCenter;
		this.mapType = mapType;
		this.surfType = surfType;
		this.rgb=0x808080;
		this.smoothAngle=80f;
		
		setSpecular(0.0f);
		setTransparency(0.0f);
	}
	
	public String getName(){
		return name;
	}

	/**
	 * Keeps a 10-bit index. Bits 8-9 pick a band that sets the cache offset: band 0 uses the low
	 * byte; band 1 uses (low byte>>2)+256, so 0x1A4 gives 41+256=297; bands 2 and 3 shift by 4 and
	 * 6 and add 512 and 768.
	 */
	public void setTexture(int texture) {
		
		 texMap=texture&0x3FF;
		 
		 if ((texture&0x300)==0)
			 texCacheOfs=(texture&0xff);

		 if ((texture&0x300)==256)
			 texCacheOfs=((texture&0xff)>>2)+256;
		
		 if ((texture&0x300)==512)
			 texCacheOfs=((texture&0xff)>>4)+512;

		 if ((texture&0x300)==768)
			 texCacheOfs=((texture&0xff)>>6)+768;
	}

	public void setEnv(int env) {
		envMap=(env&0xff);
	}

	public void setSurfType(int st) {
		// Because + binds before &, the mask is 0x80000FFF, keeping the double-sided bit and the
		// low 12 bits.
		surfType=(st&sumearender.DOUBLESIDED+0xfff);

	}
	
	public void setMapType(int st) {
		mapType=st;
	}

	public void setRGB(int rgb) {
		this.rgb=rgb&0xffffff;
	}

	public void setTransparency(float tp) {
		
		if (tp<=0.0f){
			tp=0.0f;
			surfType&=~sumearender.TP_TRANSPARENT;
		}
		else{
			if (tp>1.0f)
				tp=1.0f;
			surfType|=sumearender.TP_TRANSPARENT;
		}
		
		// trn runs from 0 to 256; tp=0.5 gives 128.
		trn=(int)(tp*256f);
	}
	
	public void setSpecular(float sp) {
		
		if (sp<0.0f)
			sp=0.0f;
		if (sp>1.0f)
			sp=1.0f;
		
		spc=sp;
		// spcMG ranges from 16100 to 32200 and spcMF from 126 to 252 as sp goes from 0 to 1.
		spcMG=16100f+(16100f*sp);
		spcMF=126f+(126f*sp);
	}

	public void setSmoothAngle(float ang) {
		
		if (ang<0.0f)
			ang=0.0f;
		if (ang>180.0f)
			ang=180.0f;
			
		smoothAngle=ang;
	}
}
