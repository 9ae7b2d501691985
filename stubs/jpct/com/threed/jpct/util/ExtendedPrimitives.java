/*
 * STAND-IN for the jPCT-AE 3D engine (a renderer that is not on any registry here); it draws nothing.
 * Written from the game's calls.
 */
package com.threed.jpct.util;

import com.threed.jpct.Object3D;
import com.threed.jpct.SimpleVector;

public class ExtendedPrimitives
{
	/** A width x height quad in the x/y plane, centred on the origin, as two triangles. */
	public static Object3D createSprite(float width, float height)
	{
		float w = width / 2, h = height / 2;
		Object3D sprite = new Object3D(2);
		sprite.addTriangle(new SimpleVector(-w, -h, 0f), 0, 1, new SimpleVector(w, -h, 0f), 1, 1, new SimpleVector(w, h, 0f), 1, 0);
		sprite.addTriangle(new SimpleVector(w, h, 0f), 1, 0, new SimpleVector(-w, h, 0f), 0, 0, new SimpleVector(-w, -h, 0f), 0, 1);
		return sprite;
	}
}
