/*
 * STAND-IN for the jPCT-AE 3D engine (a renderer that is not on any registry here); it draws nothing.
 * Written from the game's calls. A plain perspective projection through the camera.
 */
package com.threed.jpct;

public class Interact2D
{
	public static SimpleVector project3D2D(Camera camera, FrameBuffer buffer, SimpleVector v)
	{
		return project3D2D(camera, buffer, v, new SimpleVector(0f, 0f, 0f));
	}

	/**
	 * Screen x (right), screen y (down) and depth of v, written into fill; null when v is not in
	 * front of the camera. The view is camera.fov wide at distance 1, spread over the buffer's width.
	 */
	public static SimpleVector project3D2D(Camera camera, FrameBuffer buffer, SimpleVector v, SimpleVector fill)
	{
		float[] c = camera.toCameraSpace(v);
		if (c[2] <= 0)
		{
			return null;
		}
		float f = buffer.getWidth() / camera.fov;
		if (fill == null)
		{
			fill = new SimpleVector(0f, 0f, 0f);
		}
		fill.x = buffer.getWidth() / 2f + c[0] / c[2] * f;
		fill.y = buffer.getHeight() / 2f - c[1] / c[2] * f;
		fill.z = c[2];
		return fill;
	}
}
