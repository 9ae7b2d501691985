/*
 * Shows a dialog that collects a username, password and callsign, sends a login or new-user
 * request to UploadService, and reacts to the service's reply broadcasts. show() registers the two
 * reply receivers, saves the current auth state, fills the fields from stored preferences and
 * opens the dialog. Each button tags its request with a fresh unique id, and the receivers ignore
 * replies carrying any other id. On success a receiver marks the user authenticated and dismisses
 * the dialog, and callers then read isauthenticated() and authstatuschanged(). Leaving the dialog
 * by back or stop unregisters both receivers and clears the waiting flag.
 */
package com.cylara.geosword.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.cylara.geosword.R;
import com.cylara.geosword.common.Config;
import com.cylara.geosword.common.UploadCompleteBroadcastReceiver;
import com.cylara.geosword.common.UploadService;

import java.security.SecureRandom;
import java.util.Random;

public class AuthenticateDialog {
	
	private static final String TAG = "com.cylara.geosword.activities.AuthenticateActivity";
	
	private Dialog dialog;
	private Context context;
	
	/**
	 * Set to true by a button press and cleared by a matching reply or by the dialog stopping;
	 * while it is true, both buttons only show a toast.
	 */
	private volatile boolean waiting = false;
	private UploadCompleteBroadcastReceiver registrationreceiver = null;
	private UploadCompleteBroadcastReceiver loginreceiver = null;
	
	private EditText[] inputtxt;
	private Button[] btnaccount;
	
	/**
	 * show() copies this into oldauthstatus and then clears it, so only a reply received after
	 * that show() can set it back to true.
	 */
	private volatile boolean authenticated = false;
	private volatile boolean oldauthstatus = false;
	
	/**
	 * Replaced through Config.getUniqueID before every request; the receivers drop any broadcast
	 * whose id differs, so only the reply to the latest press counts.
	 */
	private long uid = 0;
	
	private Random rand = null;
	/**
	 * Each holds 16 random decimal digits; they pre-fill the fields and serve as defaults when no
	 * credentials are stored.
	 */
	private String ruser = "";
	private String rpass = "";
	
	public AuthenticateDialog(Context context) {
		this.context = context;
		rand = new SecureRandom();
		for(int i = 0;i < 16;i++) {
			ruser = ruser + Integer.toString(rand.nextInt(10));
			rpass = rpass + Integer.toString(rand.nextInt(10));
		}
		// Both overrides unregister the receivers so no reply is handled after the dialog goes
		// away, and null them so the next show() registers fresh ones; clearing waiting lets a
		// later attempt send again.
		dialog = new Dialog(context,0) {
			@Override
			public void onBackPressed() {
				super.onBackPressed();
				if(registrationreceiver != null) {
					context.unregisterReceiver(registrationreceiver);
				}
				registrationreceiver = null;
				if(loginreceiver != null) {
					context.unregisterReceiver(loginreceiver);
				}
				loginreceiver = null;
				waiting = false;
				this.cancel();
			}
			@Override
			public void onStop() {
				super.onStop();
				if(registrationreceiver != null) {
					context.unregisterReceiver(registrationreceiver);
				}
				registrationreceiver = null;
				if(loginreceiver != null) {
					context.unregisterReceiver(loginreceiver);
				}
				loginreceiver = null;
				waiting = false;
			}
		};
		dialog.setContentView(R.layout.dialog_authenticate);
		
		dialog.setTitle(null);	
		
		// Index 0 is the username, 1 the password and 2 the callsign; both click handlers and
		// show() rely on this order.
		inputtxt = new EditText[3];
		inputtxt[0] = (EditText) dialog.findViewById(R.id.inputusername);
		inputtxt[1] = (EditText) dialog.findViewById(R.id.inputuserpass);
		inputtxt[2] = (EditText) dialog.findViewById(R.id.inputcallsign);
		//pre-fill with random digits
		inputtxt[0].setText(ruser);
		inputtxt[1].setText(rpass);
		
		btnaccount = new Button[2];
		btnaccount[0] = (Button) dialog.findViewById(R.id.btnlogin);
		btnaccount[1] = (Button) dialog.findViewById(R.id.btnregister);
		btnaccount[0].setOnClickListener(new View.OnClickListener() {
			@SuppressLint("InlinedApi")
			@Override
			public void onClick(View v) {
				if(waiting) {
					newtoast("Please wait....attempting to connect");
				} else {
					waiting = true;
					uid = Config.getUniqueID(uid);
					
		    		Intent serviceintent = new Intent(context,UploadService.class);
		    		// FLAG_INCLUDE_STOPPED_PACKAGES exists only from API 12, so it is added only
		    		// on those versions; the SuppressLint covers the lint warning about the
		    		// inlined constant.
		    		if(Build.VERSION.SDK_INT >= 12) {
		    			serviceintent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		    		}
		    		// A login sends only the username and password; the callsign field is not used
		    		// here.
		    		serviceintent.setAction("com.cylara.geosword.common.UploadService.login");
		    		serviceintent.putExtra("com.cylara.geosword.activities.AuthenticateActivity.username",inputtxt[0].getText().toString());
		    		serviceintent.putExtra("com.cylara.geosword.activities.AuthenticateActivity.userpass",inputtxt[1].getText().toString());
		    		serviceintent.putExtra("com.cylara.geosword.common.UploadService.uniqueid",uid);
		    		context.startService(serviceintent);
				}
			}
		});
		btnaccount[1].setOnClickListener(new View.OnClickListener() {
			@SuppressLint("InlinedApi")
			@Override
			public void onClick(View v) {
				if(waiting) {
					newtoast("Please wait....attempting to connect");
				} else {
					waiting = true;
					uid = Config.getUniqueID(uid);
					
		    		Intent serviceintent = new Intent(context,UploadService.class);
		    		if(Build.VERSION.SDK_INT >= 12) {
		    			serviceintent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		    		}
		    		// A registration sends all three fields, with the callsign carried as the
		    		// screen-name extra.
		    		serviceintent.setAction("com.cylara.geosword.common.UploadService.newuser");
		    		serviceintent.putExtra("com.cylara.geosword.activities.AuthenticateActivity.newusername",inputtxt[0].getText().toString());
		    		serviceintent.putExtra("com.cylara.geosword.activities.AuthenticateActivity.newuserpass",inputtxt[1].getText().toString());
		    		serviceintent.putExtra("com.cylara.geosword.activities.AuthenticateActivity.newscreenname",inputtxt[2].getText().toString());
		    		serviceintent.putExtra("com.cylara.geosword.common.UploadService.uniqueid",uid);
		    		context.startService(serviceintent);
				}
			}
		});
	}
	
	public boolean isauthenticated() {
		return authenticated;
	}
	
	/**
	 * For example, an authenticated user who reopens the dialog and logs in again gets
	 * oldauthstatus true, then false, then authenticated true, so this returns true; if that user
	 * cancels instead, it stays true against false and still returns true. It returns false only
	 * when the user was not authenticated and no login succeeded.
	 */
	public boolean authstatuschanged() {
		return (oldauthstatus != authenticated);
	}
	
	/**
	 * The receivers are registered before the dialog appears so a fast reply is not missed.
	 */
	public void show() {
		setreceiver();
		
		oldauthstatus = authenticated;
		authenticated = false;
		
		SharedPreferences sp = context.getSharedPreferences("com.cylara.geosword",Context.MODE_PRIVATE);
		// Stored values take precedence over the random defaults; the callsign falls back to an
		// empty field.
		final String username = sp.getString("com.cylara.geosword.username",ruser);
		final String password = sp.getString("com.cylara.geosword.userpass",rpass);
		final String callsign = sp.getString("com.cylara.geosword.callsign","");
		((Activity)context).runOnUiThread(new Runnable(){
			@Override
			public void run() {
				inputtxt[0].setText(username);
				inputtxt[1].setText(password);
				inputtxt[2].setText(callsign);
			}
		});
		
		dialog.show();
	}
	
	/**
	 * Posts the toast to the Activity's UI thread, so any caller may use it.
	 */
	private void newtoast(final String txt) {
        ((Activity)context).runOnUiThread(new Runnable(){
        	@Override
        	public void run() {
                Toast.makeText(context,txt,Toast.LENGTH_SHORT).show();
        	}
        });
	}
	
	/**
	 * Each receiver is created and registered only while its field is null, so repeated show()
	 * calls do not register it twice.
	 */
	private void setreceiver() {
		if(registrationreceiver == null) {
			registrationreceiver = new UploadCompleteBroadcastReceiver() {
	            @Override
	        	public void onReceive(Context context,Intent intent) {
	        		// A missing id reads as -1; a mismatch returns without clearing waiting, so
	        		// the dialog keeps waiting for its own reply.
	        		long tuid = intent.getLongExtra("com.cylara.geosword.common.UploadService.uniqueid",-1);
	        		if(tuid != uid) {
	        			Log.i(TAG,"uid does not match");
	        			return;
	        		}
	        		boolean resultcode = intent.getBooleanExtra("com.cylara.geosword.activities.AuthenticateActivity.resultcode",false);
	        		int reason = intent.getIntExtra("com.cylara.geosword.activities.AuthenticateActivity.reason",-1);

	            	if(!resultcode) {
	        			//handle failure
	        			switch(reason) {
	        			default:
	        				newtoast("Unspecified error");
	        				break;
	        			case UploadService.REGISTER_WEB_ERROR:
	        				newtoast("Network error");
	        				break;
	        			case UploadService.REGISTER_INVALID_USER:
				            newtoast("Username, Password or Callsign are invalid");
				            break;
	        			case UploadService.REGISTER_BAD_CREDENTIALS:
	        				newtoast("Username, Password or Callsign are invalid");
	        				break;
	        			}
	        		} else {
	        			newtoast("Registered and Logged in...");
	        			// oldauthstatus receives false here because show() cleared authenticated,
	        			// so authstatuschanged() becomes true.
	        			oldauthstatus = authenticated;
	        			authenticated = true;
	        			// Any exception from dismiss is only logged; the authenticated flags are
	        			// already set.
	        			try {
	        				dialog.dismiss();
	        			} catch(Exception e) {
	        				Log.e(TAG,"Dialog either null or not showing");
	        			}
	        		}
	            	// Cleared on both success and failure so the user can try again.
	            	waiting = false;
	        	}
	        };
	        context.registerReceiver(registrationreceiver,new IntentFilter("com.cylara.geosword.activities.AuthenticateActivity.newuser"));
		}
        if(loginreceiver == null) {
        	loginreceiver = new UploadCompleteBroadcastReceiver() {
	            @Override
	        	public void onReceive(Context context,Intent intent) {
	        		long tuid = intent.getLongExtra("com.cylara.geosword.common.UploadService.uniqueid",-1);
	        		if(tuid != uid) {
	        			Log.i(TAG,"uid does not match");
	        			return;
	        		}
	        		boolean resultcode = intent.getBooleanExtra("com.cylara.geosword.activities.AuthenticateActivity.resultcode",false);
	        		int reason = intent.getIntExtra("com.cylara.geosword.activities.AuthenticateActivity.reason",-1);

	            	if(!resultcode) {
	        			// LOGIN_NOT_FOUND reports the same message as a registration with invalid
	        			// details.
	        			switch(reason) {
	        			default:
	        				newtoast("Unspecified error");
	        				break;
	        			case UploadService.LOGIN_WEB_ERROR:
	        				newtoast("Network error");
	        				break;
	        			case UploadService.LOGIN_NOT_FOUND:
	        				newtoast("Username, Password or Callsign are invalid");
	        				break;
	        			}
	        		} else {
	        			newtoast("Logged in...");
	        			try {
	        				dialog.dismiss();
	        			} catch(Exception e) {
	        				Log.e(TAG,"Dialog either null or not showing");
	        			}
	        			// Unlike registration, the status here is updated only after the dismiss
	        			// attempt.
	        			oldauthstatus = authenticated;
	        			authenticated = true;
	        		}
	            	waiting = false;
	        	}
	        };
	        context.registerReceiver(loginreceiver,new IntentFilter("com.cylara.geosword.activities.AuthenticateActivity.login"));
        }
	}
	
}
