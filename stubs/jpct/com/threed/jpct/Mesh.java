/*
 * STAND-IN for the jPCT-AE 3D engine (a renderer that is not on any registry here); it draws nothing.
 * Written from the game's calls. The triangles of an Object3D: per vertex x, y, z, u, v.
 */
package com.threed.jpct;

import java.util.Arrays;

public class Mesh
{
	float[] data = new float[0];
	int floats = 0;

	Mesh()
	{
	}

	void addVertex(float x, float y, float z, float u, float v)
	{
		if (floats + 5 > data.length)
		{
			data = Arrays.copyOf(data, Math.max(15, data.length * 2));
		}
		data[floats++] = x;
		data[floats++] = y;
		data[floats++] = z;
		data[floats++] = u;
		data[floats++] = v;
	}

	/** minX, maxX, minY, maxY, minZ, maxZ over all vertices; all 0 when there are none. */
	public float[] getBoundingBox()
	{
		float[] box = new float[6];
		for (int i = 0; i < floats; i += 5)
		{
			for (int a = 0; a < 3; a++)
			{
				float c = data[i + a];
				if (i == 0 || c < box[a * 2]) box[a * 2] = c;
				if (i == 0 || c > box[a * 2 + 1]) box[a * 2 + 1] = c;
			}
		}
		return box;
	}

	Mesh copy()
	{
		Mesh c = new Mesh();
		c.data = Arrays.copyOf(data, floats);
		c.floats = floats;
		return c;
	}
}
