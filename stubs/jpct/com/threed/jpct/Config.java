/*
 * STAND-IN for the jPCT-AE 3D engine (a renderer that is not on any registry here); it draws nothing.
 * Written from the game's calls. The engine settings the game sets.
 */
package com.threed.jpct;

public class Config
{
	public static float glTransparencyOffset = 0f;
	public static float glTransparencyMul = 1f / 255f;
}
