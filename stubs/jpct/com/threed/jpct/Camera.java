/*
 * STAND-IN for the jPCT-AE 3D engine (a renderer that is not on any registry here); it draws nothing.
 * Written from the game's calls. A position and an orientation (rows side, up, direction, as in
 * SimpleVector.getRotationMatrix); getters return copies.
 */
package com.threed.jpct;

public class Camera
{
	private final SimpleVector position = new SimpleVector(0f, 0f, 0f);
	/** side, up, direction: 9 floats. Looks along +z with +y up at first. */
	private float[] basis = {1, 0, 0, 0, 1, 0, 0, 0, 1};
	/** Width of the view at distance 1. */
	float fov = 1.25f;

	public void setPosition(SimpleVector v)
	{
		setPosition(v.x, v.y, v.z);
	}

	public void setPosition(float x, float y, float z)
	{
		position.x = x;
		position.y = y;
		position.z = z;
	}

	/** Turns towards target, keeping the up vector as near as it can be; no change when target is the position. */
	public void lookAt(SimpleVector target)
	{
		float dx = target.x - position.x, dy = target.y - position.y, dz = target.z - position.z;
		if (dx != 0 || dy != 0 || dz != 0)
		{
			basis = SimpleVector.basis(dx, dy, dz, basis[3], basis[4], basis[5]);
		}
	}

	public void setFOV(float fov)
	{
		this.fov = fov;
	}

	public SimpleVector getDirection()
	{
		return getDirection(new SimpleVector(0f, 0f, 0f));
	}

	public SimpleVector getDirection(SimpleVector fill)
	{
		fill.x = basis[6];
		fill.y = basis[7];
		fill.z = basis[8];
		return fill;
	}

	public SimpleVector getUpVector()
	{
		return new SimpleVector(basis[3], basis[4], basis[5]);
	}

	public SimpleVector getSideVector()
	{
		return new SimpleVector(basis[0], basis[1], basis[2]);
	}

	/** Looks along dir; up is made perpendicular to it. */
	public void setOrientation(SimpleVector dir, SimpleVector up)
	{
		basis = SimpleVector.basis(dir.x, dir.y, dir.z, up.x, up.y, up.z);
	}

	public void moveCamera(SimpleVector dir, float speed)
	{
		position.x += dir.x * speed;
		position.y += dir.y * speed;
		position.z += dir.z * speed;
	}

	/** Camera-space coordinates of a world point: along side, up and direction. */
	float[] toCameraSpace(SimpleVector v)
	{
		float px = v.x - position.x, py = v.y - position.y, pz = v.z - position.z;
		return new float[] {
				px * basis[0] + py * basis[1] + pz * basis[2],
				px * basis[3] + py * basis[4] + pz * basis[5],
				px * basis[6] + py * basis[7] + pz * basis[8]};
	}
}
