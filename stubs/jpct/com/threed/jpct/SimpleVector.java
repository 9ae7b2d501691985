/*
 * STAND-IN for the jPCT-AE 3D engine (a renderer that is not on any registry here); it draws nothing.
 * Written from the game's calls. A 3D vector with real math; rotation matrices follow Matrix's
 * row-vector convention (v' = v * M).
 */
package com.threed.jpct;

public class SimpleVector
{
	/** Only read by callers; every method that takes a vector copies its values. */
	public static final SimpleVector ORIGIN = new SimpleVector(0f, 0f, 0f);

	public float x;
	public float y;
	public float z;

	public SimpleVector(float x, float y, float z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public SimpleVector(double x, double y, double z)
	{
		this((float) x, (float) y, (float) z);
	}

	public SimpleVector(SimpleVector v)
	{
		this(v.x, v.y, v.z);
	}

	public SimpleVector normalize()
	{
		return normalize(new SimpleVector(0f, 0f, 0f));
	}

	/** Writes the unit vector into fill (a zero vector stays zero) and returns fill. */
	public SimpleVector normalize(SimpleVector fill)
	{
		float len = (float) Math.sqrt(x * x + y * y + z * z);
		float nx = 0, ny = 0, nz = 0;
		if (len > 0)
		{
			nx = x / len; ny = y / len; nz = z / len;
		}
		fill.x = nx;
		fill.y = ny;
		fill.z = nz;
		return fill;
	}

	public void scalarMul(float f)
	{
		x *= f;
		y *= f;
		z *= f;
	}

	public void add(SimpleVector v)
	{
		x += v.x;
		y += v.y;
		z += v.z;
	}

	public SimpleVector calcAdd(SimpleVector v)
	{
		return new SimpleVector(x + v.x, y + v.y, z + v.z);
	}

	public Matrix getRotationMatrix()
	{
		return getRotationMatrix(new Matrix());
	}

	/**
	 * Fills fill with the rotation that turns local +z onto this vector's direction, with local +y
	 * kept as near to world +y as it can be (world +z is used instead when this vector is parallel
	 * to +y). No translation. A zero vector gives the identity.
	 */
	public Matrix getRotationMatrix(Matrix fill)
	{
		fill.setRows(basis(x, y, z, 0f, 1f, 0f));
		return fill;
	}

	/** In place: this = this * (rotation part of m). */
	public void rotate(Matrix m)
	{
		float[] a = m.m;
		float nx = x * a[0] + y * a[4] + z * a[8];
		float ny = x * a[1] + y * a[5] + z * a[9];
		float nz = x * a[2] + y * a[6] + z * a[10];
		x = nx;
		y = ny;
		z = nz;
	}

	/**
	 * Orthonormal rows side, up, dir (9 floats) for a view along (dx,dy,dz) with up near (ux,uy,uz):
	 * side = up x dir, up = dir x side, so that the rows form a rotation (determinant 1). When the up
	 * hint is parallel to dir, world +y and then world +z are tried.
	 */
	static float[] basis(float dx, float dy, float dz, float ux, float uy, float uz)
	{
		float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
		if (len == 0 || Float.isNaN(len))
		{
			return new float[] {1, 0, 0, 0, 1, 0, 0, 0, 1};
		}
		dx /= len; dy /= len; dz /= len;
		float[][] hints = {{ux, uy, uz}, {0, 1, 0}, {0, 0, 1}};
		for (float[] h : hints)
		{
			float sx = h[1] * dz - h[2] * dy;
			float sy = h[2] * dx - h[0] * dz;
			float sz = h[0] * dy - h[1] * dx;
			float sl = (float) Math.sqrt(sx * sx + sy * sy + sz * sz);
			if (sl > 1e-5f)
			{
				sx /= sl; sy /= sl; sz /= sl;
				return new float[] {sx, sy, sz,
						dy * sz - dz * sy, dz * sx - dx * sz, dx * sy - dy * sx,
						dx, dy, dz};
			}
		}
		return new float[] {1, 0, 0, 0, 1, 0, 0, 0, 1};
	}
}
