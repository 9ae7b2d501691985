/*
 * STAND-IN for the jPCT-AE 3D engine (a renderer that is not on any registry here); it draws nothing.
 * Written from the game's calls.
 */
package com.threed.jpct.util;

public class MemoryHelper
{
	/** The stand-in holds no native or GPU memory, so there is nothing to compact. */
	public static void compact()
	{
	}
}
