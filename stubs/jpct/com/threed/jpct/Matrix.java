/*
 * STAND-IN for the jPCT-AE 3D engine (a renderer that is not on any registry here); it draws nothing.
 * Written from the game's calls. A 4x4 matrix for row vectors (v' = v * M): the upper 3x3 holds the
 * rotation, whose rows are the images of the x, y and z axes; the bottom row (m[12..14]) holds the
 * translation.
 */
package com.threed.jpct;

public class Matrix
{
	final float[] m = new float[16];

	public Matrix()
	{
		m[0] = 1; m[5] = 1; m[10] = 1; m[15] = 1;
	}

	public void translate(float x, float y, float z)
	{
		m[12] += x;
		m[13] += y;
		m[14] += z;
	}

	public SimpleVector getTranslation()
	{
		return new SimpleVector(m[12], m[13], m[14]);
	}

	public SimpleVector getTranslation(SimpleVector fill)
	{
		fill.x = m[12];
		fill.y = m[13];
		fill.z = m[14];
		return fill;
	}

	/** out = a * b (a applied first); out may be a or b. */
	static void mul(Matrix a, Matrix b, Matrix out)
	{
		float[] r = new float[16];
		for (int i = 0; i < 4; i++)
		{
			for (int j = 0; j < 4; j++)
			{
				float s = 0;
				for (int k = 0; k < 4; k++)
				{
					s += a.m[i * 4 + k] * b.m[k * 4 + j];
				}
				r[i * 4 + j] = s;
			}
		}
		System.arraycopy(r, 0, out.m, 0, 16);
	}

	/** Sets the rotation rows to side, up, dir and the translation to zero. */
	void setRows(float[] rows)
	{
		System.arraycopy(rows, 0, m, 0, 3);
		System.arraycopy(rows, 3, m, 4, 3);
		System.arraycopy(rows, 6, m, 8, 3);
		m[3] = 0; m[7] = 0; m[11] = 0;
		m[12] = 0; m[13] = 0; m[14] = 0; m[15] = 1;
	}

	Matrix copy()
	{
		Matrix c = new Matrix();
		System.arraycopy(m, 0, c.m, 0, 16);
		return c;
	}
}
