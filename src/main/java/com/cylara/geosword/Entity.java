/*
 * Static factories that create invisible dummy objects in a jPCT world to serve as pivots. Each
 * one is added to the world with its origin at zero, and some are then rotated or moved.
 */
package com.cylara.geosword;

import android.util.Log;

import com.threed.jpct.Object3D;
import com.threed.jpct.SimpleVector;
import com.threed.jpct.World;

public class Entity
{
	private static final String TAG = "com.cylara.geosword.Entity";
	public Entity()
	{
		
	}
	
	public static Object3D createEntity(World aworld)
	{
		if (aworld==null)Log.e(TAG,"World null - creating entity");
		Object3D apivot = Object3D.createDummyObj();
		if (apivot==null)Log.e(TAG,"Pivot null - creating pivot");
		aworld.addObject(apivot);
		apivot.setOrigin(SimpleVector.ORIGIN);
		return apivot;
	}
	
	public static Object3D createEntity(World aworld, float xr, float yr, float zr)
	{
		Object3D apivot = Object3D.createDummyObj();
		aworld.addObject(apivot);
		apivot.setOrigin(SimpleVector.ORIGIN);
		apivot.translate(xr, yr, zr);
		return apivot;
	}
	
	/**
	 * Rotations are applied in X, Y, Z order, with angles in radians as jPCT expects, before the
	 * translation by xr, yr, zr.
	 */
	public static Object3D createEntity(World aworld, float xr, float yr, float zr, float xi, float yi, float zi)
	{
		Object3D apivot = Object3D.createDummyObj();
		aworld.addObject(apivot);
		apivot.setOrigin(SimpleVector.ORIGIN);
		apivot.rotateX(xi);
		apivot.rotateY(yi);
		apivot.rotateZ(zi);
		apivot.translate(xr, yr, zr);
		return apivot;
	}
}
