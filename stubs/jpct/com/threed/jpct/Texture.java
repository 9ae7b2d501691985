/*
 * STAND-IN for the jPCT-AE 3D engine (a renderer that is not on any registry here); it draws nothing.
 * Written from the game's calls. Keeps a bitmap's size, or the bytes of an image stream.
 */
package com.threed.jpct;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.InputStream;

public class Texture
{
	private int width;
	private int height;
	private byte[] data;
	private final boolean useAlpha;

	public Texture(Bitmap image, boolean useAlpha)
	{
		// Keeps only the size, not the pixels; jPCT-AE's Texture keeps the bitmap's image data.
		width = image.getWidth();
		height = image.getHeight();
		this.useAlpha = useAlpha;
	}

	public Texture(InputStream in, boolean useAlpha)
	{
		this.useAlpha = useAlpha;
		try
		{
			// Keeps the stream's raw bytes undecoded, so width and height stay 0, unlike jPCT-AE,
			// which decodes the image.
			data = in.readAllBytes();
		}
		catch (IOException e)
		{
			throw new RuntimeException("Texture stream could not be read", e);
		}
	}

	public Texture(InputStream in)
	{
		this(in, false);
	}
}
