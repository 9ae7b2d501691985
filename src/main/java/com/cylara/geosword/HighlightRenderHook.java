/*
 * Render hook that sets the shader's "hudstat" uniform before each pass: the caller's values in ff
 * while highlighted, otherwise all ones.
 */
package com.cylara.geosword;

import com.threed.jpct.GLSLShader;
import com.threed.jpct.IRenderHook;
import com.threed.jpct.Object3D;

public class HighlightRenderHook implements IRenderHook
{
	public GLSLShader myshader=null;
	public boolean highlighton=false;
	public float[] ff=null;

	/**
	 * Neutral all-ones value written whenever highlighting is off.
	 */
	private final float[] defff={1,1,1,1};


	@Override
	public void onDispose()
	{
	}

	@Override
	public void setTransparency(float transparency)
	{
	}

	@Override
	public boolean repeatRendering()
	{
		return false;
	}

	@Override
	public void beforeRendering(int pass)
	{
		if (myshader!=null)
		{
			if (highlighton)
			{
			 // With highlighting on but ff null, the uniform keeps whatever value it last held.
			 if (ff!=null)myshader.setUniform("hudstat",ff);
			}
			else myshader.setUniform("hudstat",defff);
		}
	}

	@Override
	public void afterRendering(int pass)
	{
	}

	@Override
	public void setCurrentObject3D(Object3D object)
	{
	}

	@Override
	public void setCurrentShader(GLSLShader shader)
	{
	}
	
}
