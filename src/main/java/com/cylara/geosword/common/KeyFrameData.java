package com.cylara.geosword.common;

import java.io.Serializable;

// Data for each ship for a keyframe.
public class KeyFrameData implements Serializable {
	// UID used for version info.
	private static final long serialVersionUID = 1L;
	
	public float x;
	public float y;
	public float z;
	public short hp;
	/**
	 * Must be non-null before packing. fx through fuz are indexed alongside it.
	 */
	public byte[] firingframe = null;
	public float[] fx;
	public float[] fy;
	public float[] fz;
	public float[] fux;
	public float[] fuy;
	public float[] fuz;
}
