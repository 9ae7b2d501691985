package com.cylara.geosword;

import com.threed.jpct.Matrix;
import com.threed.jpct.Object3D;
import com.threed.jpct.SimpleVector;

//Data structure for laser

public class LaserBeam
{
	public static final int DEFAULTLIFE =30;
	

	public Object3D mesh; //Main mesh
	public Object3D beammesh; 
	public float scale;	
	public int team; //Team of the ship
	public SimpleVector movement;
	public boolean isbeam; //Laser beam flag	
	public boolean isguided; //Guided missile
	public boolean ismissile; //Any missile
	//Guided missile data
	public float maxvel;
	/**
	 * targetshipid, targetindex and guidedturnrate are read for guided missiles only; plain beams
	 * may leave them unset.
	 */
	public int targetshipid;
	public int targetindex;//Sector to use for space grid	
	public float guidedturnrate;
	public int owningshipid; //the ship that owns this laser beam
	public int owninghardpointid; //the hardpoint that fired this laser beam
	public int owningshipteam;
	public int lifetime; //Number of frames the beam will last for if no collision detected
	
	public Matrix wmatrix; //World matrix for movement
	public Matrix wmatrixB; //World matrix from last frame (for movement)
	public Matrix rmatrix; //Relative matrix for translation
	public Matrix rmatrixB; //Relative matrix from last frame (movement)


	/**
	 * Movement and all four matrices start null and must be assigned before use. lifetime starts
	 * at DEFAULTLIFE, 30 frames.
	 */
	public LaserBeam()
	{
		scale=1f;
		movement=null;
		wmatrix=null;
		wmatrixB=null;
		rmatrix=null;
		rmatrixB=null;
		lifetime=DEFAULTLIFE;
	}
}
