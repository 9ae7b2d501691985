/*
 * A plain mutable record of public fields with no constructor, methods or validation; callers read
 * and write every value directly, so any consistency between related counters, such as ammoleft
 * and ammolimit, depends entirely on calling code.
 */
package com.cylara.geosword.common;

public class Weapon {
	public int weapontype;
	public int ammolimit;
	public int ammoleft;
	public int powerdrain;
	public float damageperhit;
	public float optimumrange;
	public int baselifetime;
	public float muzzlevel; // muzzle velocity.
	public boolean isbeam;
	public boolean ismissile;
	public boolean fireorder;
	public int cooldowntimerequired;
	public int cooldownindex;
	public boolean isguided;
	public int targetshipid;
	public float dx;
	public float dy;
	public float dz;
	public int locktimeindex;
	public int locktimerequired;
	public float guidedturnrate;
	public int fireframe;
}
