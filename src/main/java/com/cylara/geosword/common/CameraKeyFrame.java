/*
 * Holds a serializable camera position (x, y, z) and look values, with a fixed serialVersionUID.
 */
package com.cylara.geosword.common;

import java.io.Serializable;

public class CameraKeyFrame implements Serializable{

	private static final long serialVersionUID = 1L;
	public float x;
	public float y;
	public float z;
	public float lookx;
	public float looky;
	public float lookz;
}
