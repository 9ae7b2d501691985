/*
 * Callback interface for changing activity, selected by an integer code.
 */
package com.cylara.geosword.common;

public interface MyActivityLoader {

	public void onChangeActivity(int code);
}
