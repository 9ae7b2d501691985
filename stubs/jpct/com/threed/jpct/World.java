/*
 * STAND-IN for the jPCT-AE 3D engine (a renderer that is not on any registry here); it draws nothing.
 * Written from the game's calls. Keeps its objects and one camera; rendering does nothing.
 */
package com.threed.jpct;

import java.util.ArrayList;
import java.util.List;

public class World
{
	private final Camera camera = new Camera();
	private final List<Object3D> objects = new ArrayList<Object3D>();
	private float near;
	private float far;
	private int[] ambient = {0, 0, 0};

	public void setClippingPlanes(float near, float far)
	{
		this.near = near;
		this.far = far;
	}

	public Camera getCamera()
	{
		return camera;
	}

	public synchronized void addObject(Object3D obj)
	{
		objects.add(obj);
	}

	public void setAmbientLight(int r, int g, int b)
	{
		ambient = new int[] {r, g, b};
	}

	/**
	 * Empty here, as is draw below; in jPCT-AE they render the objects into the buffer and paint
	 * them.
	 */
	public void renderScene(FrameBuffer buffer)
	{
	}

	public void draw(FrameBuffer buffer)
	{
	}

	public synchronized void dispose()
	{
		objects.clear();
	}
}
