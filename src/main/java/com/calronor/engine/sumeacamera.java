package com.calronor.engine;

public class sumeacamera extends sumeanode{

	protected float fov = 350f;
	protected float farClip = 20f;
	protected float nearClip = 200000f;

	/**
	 * Creates a camera with parameters.
	 * @param fov camera field of View
	 * @param nearclip the near clip value
	 * @param farclip the far clip value
	 * @param name the name of the node
	 */
	public sumeacamera(float fov, float nearclip,float farclip, String name) {

		super(name);

		// The constructor and setFov both overwrite all three values, replacing the field
		// defaults.
		this.fov=fov;
		nearClip = nearclip;
		farClip= farclip;
	}

	public void setFov(float fov,float nearclip, float farclip) {
		this.fov=fov;
		nearClip = nearclip;
		farClip= farclip;
		
	}


	
}
