/*
 * STAND-IN for the jPCT-AE 3D engine (a renderer that is not on any registry here); it draws nothing.
 * Written from the game's calls.
 *
 * Model files: the stand-in does not read the engine's own model formats. Both loadSerializedObject
 * and load3DS read one plain text format of its own (UTF-8):
 *   - one vertex per line: "x y z u v" (floats separated by spaces or tabs);
 *   - every three vertex lines make one triangle, in order;
 *   - blank lines and lines starting with '#' are skipped.
 * A line without five numbers, or a vertex count that is not a multiple of three, is an error
 * (IllegalArgumentException). load3DS multiplies x, y, z by its scale and returns the one object.
 */
package com.threed.jpct;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Loader
{
	/** The whole stream as UTF-8 text; the stream is closed. */
	public static String loadTextFile(InputStream in)
	{
		try
		{
			try
			{
				return readAll(in);
			}
			finally
			{
				in.close();
			}
		}
		catch (IOException e)
		{
			throw new RuntimeException("Text could not be read", e);
		}
	}

	public static Object3D loadSerializedObject(InputStream in)
	{
		return readTriangles(in, 1f);
	}

	public static Object3D[] load3DS(InputStream in, float scale)
	{
		// jPCT-AE returns one object per part of a 3DS file; here the array always holds the
		// single object read from the text format.
		return new Object3D[] {readTriangles(in, scale)};
	}

	/** Nothing is cached. */
	public static void clearCache()
	{
	}

	private static Object3D readTriangles(InputStream in, float scale)
	{
		String text;
		try
		{
			text = readAll(in);
		}
		catch (IOException e)
		{
			throw new RuntimeException("Model could not be read", e);
		}
		List<float[]> verts = new ArrayList<float[]>();
		int lineNo = 0;
		for (String line : text.split("\n"))
		{
			lineNo++;
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
			{
				continue;
			}
			String[] f = line.split("[ \t]+");
			if (f.length != 5)
			{
				throw new IllegalArgumentException("Model line " + lineNo + ": expected x y z u v");
			}
			float[] v = new float[5];
			for (int i = 0; i < 5; i++)
			{
				v[i] = Float.parseFloat(f[i]);
			}
			verts.add(v);
		}
		if (verts.size() % 3 != 0)
		{
			throw new IllegalArgumentException("Model vertex count " + verts.size() + " is not a multiple of 3");
		}
		Object3D obj = new Object3D(verts.size() / 3);
		for (int i = 0; i < verts.size(); i += 3)
		{
			float[] a = verts.get(i), b = verts.get(i + 1), c = verts.get(i + 2);
			obj.addTriangle(new SimpleVector(a[0] * scale, a[1] * scale, a[2] * scale), a[3], a[4],
					new SimpleVector(b[0] * scale, b[1] * scale, b[2] * scale), b[3], b[4],
					new SimpleVector(c[0] * scale, c[1] * scale, c[2] * scale), c[3], c[4]);
		}
		return obj;
	}

	private static String readAll(InputStream in) throws IOException
	{
		return new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}
}
