/*
 * Runnable whose run method does nothing when it is executed.
 */
package com.cylara.geosword.common;

public class MyRunnable implements Runnable {

	@Override
	public void run() {
		
	}
}
