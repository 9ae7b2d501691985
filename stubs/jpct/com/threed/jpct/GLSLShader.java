/*
 * STAND-IN for the jPCT-AE 3D engine (a renderer that is not on any registry here); it draws nothing.
 * Written from the game's calls. Keeps the two sources and the last value of each uniform.
 */
package com.threed.jpct;

import java.util.HashMap;
import java.util.Map;

public class GLSLShader
{
	private final String vertexSource;
	private final String fragmentSource;
	private final Map<String, float[]> uniforms = new HashMap<String, float[]>();

	public GLSLShader(String vertexSource, String fragmentSource)
	{
		this.vertexSource = vertexSource;
		this.fragmentSource = fragmentSource;
	}

	/**
	 * Values are only stored; jPCT-AE passes them to the GPU program.
	 */
	public void setUniform(String name, float[] values)
	{
		uniforms.put(name, values.clone());
	}
}
