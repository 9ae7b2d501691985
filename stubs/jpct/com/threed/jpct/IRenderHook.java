/*
 * STAND-IN for the jPCT-AE 3D engine (a renderer that is not on any registry here); it draws nothing.
 * Written from the game's calls. The stand-in never renders, so it never calls these methods.
 */
package com.threed.jpct;

public interface IRenderHook
{
	void beforeRendering(int pass);

	void afterRendering(int pass);

	void setCurrentObject3D(Object3D object);

	void setCurrentShader(GLSLShader shader);

	void setTransparency(float transparency);

	void onDispose();

	boolean repeatRendering();
}
