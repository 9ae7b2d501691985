/*
 * Render hook that, before each pass, writes the held cutting plane into the shader's
 * "cuttingplane" uniform. The caller fills the public fields, and every other callback does
 * nothing.
 */
package com.cylara.geosword;

import com.threed.jpct.GLSLShader;
import com.threed.jpct.IRenderHook;
import com.threed.jpct.Object3D;

public class BeamSplitRenderHook implements IRenderHook
{
	public int whichhalf;
	public GLSLShader myshader;
	public float[] cuttingplane;
	
	public BeamSplitRenderHook()
	{
		whichhalf=0;//0-none, 1-front, 2-back
		myshader=null;
		cuttingplane=null;
	}
	@Override
	public void onDispose()
	{}

	@Override
	public void setTransparency(float transparency)
	{}

	@Override
	public boolean repeatRendering()
	{
		return false;
	}

	@Override
	public void beforeRendering(int pass)
	{
		// Skipped when no plane is set or whichhalf is 0, so the uniform is left untouched.
		// Otherwise myshader must already be set.
		if ((cuttingplane!=null)&&(whichhalf!=0))myshader.setUniform("cuttingplane", cuttingplane);
	}
	

	@Override
	public void afterRendering(int pass)
	{}

	@Override
	public void setCurrentObject3D(Object3D object)
	{}

	@Override
	public void setCurrentShader(GLSLShader shader)
	{}
	
}
