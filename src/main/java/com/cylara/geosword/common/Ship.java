/*
 * Mutable record for one ship with only public fields: identity and team, hardpoints, motion
 * limits and current motion, hit points, targeting and firing data, jPCT scene objects and
 * matrices, and render hooks for split and highlight effects. boundingbox holds six floats and
 * aislidervalues sixteen ints, both allocated per instance; the mesh, matrix and hook fields start
 * null and the counters zero until other code fills them.
 */
package com.cylara.geosword.common;

import com.cylara.geosword.BeamSplitRenderHook;
import com.cylara.geosword.HighlightRenderHook;
import com.threed.jpct.Matrix;
import com.threed.jpct.Object3D;

public class Ship {
	
	public int id;
	public int team;
	public int cpuindex;
	public int shiptype;
	public int sizetype;
	public HardPoint[] hardpoints;
	public float minrotaccel;
	public float maxrotaccel;
	public float minaccel;
	public float maxaccel;
	public float minvel;
	public float maxvel;
	public Object3D pivot;
	public int inithp;
	public int hp;
	public int fullhp;
	public float triggerhappiness;
	public boolean isace;
	public int cputime;
	public int powerlevel;
	public int bcountmodulus;
	public boolean firing;
	public int aislidervalues[] = new int[16];
	public int targetingscore;
	public int targetshipid;
	public boolean iscap;
	public int rechargerate;
	
	public float x;
	public float y;
	public float z;
	public float vx;
	public float vy;
	public float vz;
	public float xr;
	public float yr;
	public float zr;
	public float roll;

	public float[] boundingbox = new float[6];
	public int hits = 0;
	public int kills = 0;
	public int ranking = 0;
	public int lastshotframe = 0;
	public boolean forcewait = false;
	public Matrix wmatrix = null;
	public Matrix rmatrix = null;
	public Object3D[] mesh = null;
	
	public Object3D epivot1 = null;
	public Object3D epivot2 = null;
	
	public Object3D meshhalfA = null;
	public Object3D meshhalfB = null;
	
	public BeamSplitRenderHook aa = null;
	public BeamSplitRenderHook bb = null;

	public HighlightRenderHook hh = null;
	
	public int splitframe = 0;
}
