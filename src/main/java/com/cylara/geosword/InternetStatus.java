/*
 * Shared checker that reports whether the device's active network is available and connected.
 * getInstance must run before isOnline, because it stores the context that isOnline reads.
 */
package com.cylara.geosword;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class InternetStatus
{
	private static final String TAG = "com.cylara.geosword.InternetStatus";
	ConnectivityManager connectivityManager;
	NetworkInfo wifiInfo, mobileInfo;
	boolean connected = false;
	static Context context;
	private static InternetStatus instance = new InternetStatus();
	 
    public static InternetStatus getInstance(Context ctx) {
        // Holding the application context in the static field avoids keeping a reference to an
        // activity.
        context = ctx.getApplicationContext();
        return instance;
        }
 
    public boolean isOnline()
    {
        try
        {
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            connected = networkInfo != null && networkInfo.isAvailable() &&
                            networkInfo.isConnected();
            return connected;
	} catch (Exception e)
	{
            Log.e(TAG,"Internet Status error checking if online");
	}
        // After an exception this returns the result of the last completed check, or false if
        // there was none.
        return connected;
    }
};
