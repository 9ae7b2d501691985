/*
 * Handler subclass whose handleMessage ignores every message it receives.
 */
package com.cylara.geosword.common;

import android.os.Handler;
import android.os.Message;

public class MyHandler extends Handler {

	@Override
    public void handleMessage(Message msg) {
		
	}
	
}
