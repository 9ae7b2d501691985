/*
 * STAND-IN for the jPCT-AE 3D engine (a renderer that is not on any registry here); it draws nothing.
 * Written from the game's calls. Keeps the log level; the stand-in logs nothing.
 */
package com.threed.jpct;

public class Logger
{
	private static int level;

	public static void setLogLevel(int level)
	{
		Logger.level = level;
	}
}
