/*
 * Plain mutable record of a ship hard point's position, weapon, hit points and vector fields; it
 * has no methods.
 */
package com.cylara.geosword.common;

// Hard points for ships.
public class HardPoint {
	public float x;
	public float y;
	public float z;
	public float mintargetingdot;
	public Weapon weapon;
	public float dx;
	public float dy;
	public float dz;
	
	public int hp;
	
	public float fx;
	public float fy;
	public float fz;
	
	public float fux;
	public float fuy;
	public float fuz;
}
