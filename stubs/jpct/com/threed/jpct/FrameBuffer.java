/*
 * STAND-IN for the jPCT-AE 3D engine (a renderer that is not on any registry here); it draws nothing.
 * Written from the game's calls. Holds width*height pixels; clear() fills them with opaque black
 * and nothing else ever paints them.
 */
package com.threed.jpct;

public class FrameBuffer
{
	private final int width;
	private final int height;
	private final int[] pixels;

	public FrameBuffer(int width, int height)
	{
		this.width = width;
		this.height = height;
		pixels = new int[width * height];
	}

	public void dispose()
	{
	}

	public void clear()
	{
		java.util.Arrays.fill(pixels, 0xFF000000);
	}

	public void clearZBufferOnly()
	{
	}

	/**
	 * Empty, so nothing is shown, unlike jPCT-AE, which puts the rendered frame on screen.
	 */
	public void display()
	{
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	public int[] getPixels()
	{
		return pixels.clone();
	}

	/** Copies the pixels into fill when it has room for them, else into a new array. */
	public int[] getPixels(int[] fill)
	{
		if (fill == null || fill.length < pixels.length)
		{
			return getPixels();
		}
		System.arraycopy(pixels, 0, fill, 0, pixels.length);
		return fill;
	}
}
