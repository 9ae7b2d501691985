/*
 * Plain data holder for one projectile: position, velocity, lifetime, owning ship and team, scale
 * and damage, guidance settings with target and turn rate, and kind flags.
 */
package com.cylara.geosword.common;

public class Projectile {

	public float x;
	public float y;
	public float z;
	public float vx;
	public float vy;
	public float vz;
	public int lifetime;
	public int owningshipid;
	public int owningshipteam;
	
	public float scale = 1.0f;
	public float damageonhit;
	
	public boolean isguided;
	public float guidedturnrate;
	public int targetshipid;
	public float maxvel;
	
	public boolean isbeam;
	public boolean ismissile;
	public boolean istractor;
	public boolean isdisruptor;
}
