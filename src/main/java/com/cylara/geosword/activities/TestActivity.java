/*
 * Runs the replay viewer screen. onCreate reads the launch extras and, for a file opened from a
 * file browser, its path; it then picks either a replay or a 3D viewing test and builds and starts
 * the J3D engine. Touch events update the static Input fields and post messages to a Handler,
 * which on the main thread sets the current level's setframey and pushes seekbarhidetime ten
 * seconds ahead. onResume resumes the engine and its music. onPause releases the music, tells the
 * level to stop, pauses the engine, opens a menu screen and finishes, so the activity never comes
 * back from the background.
 */
package com.cylara.geosword.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.cylara.geosword.Input;
import com.cylara.geosword.J3D;
import com.cylara.geosword.common.Config;

import java.io.File;

// This class is for all my test codes
public class TestActivity extends Activity {

	private static final String TAG = "com.cylara.geosword.activities.TestActivity";
	
	/**
	 * Static, so it outlives this activity instance; onCreate resets it to false and sets it true
	 * only for a viewed file whose path contains getvid.
	 */
	public static boolean capmovie = false;
	
	private AssetManager assets;
	private J3D j3d;
	private Handler handler;
	
	/**
	 * Message codes for the Handler built in onCreate; onTouchEvent sends the first three.
	 */
	private static final int MSGTOUCHED = 1;
	private static final int MSGTOUCHMOVE = 2;
	private static final int MSGNOTTOUCHING = 3;
	private static final int MSGLOADINGUPDATE = 4;
	
	/**
	 * -1 means the extra was not supplied; onPause opens the in-game front menu only when all
	 * three ids are set.
	 */
	private int gameid = -1;
	private int playerid = -1;
	private int teamid = -1;
	
	private String attname = "";
	private String defname = "";
	private int attplanet = -1;
	
	private String rfile = null; // this is the filepath of the replay file
	private String erfile; // for someone who downloads an external replay file (outside sword)
	
	private boolean musicon = false;
	
	@SuppressLint({ "InlinedApi", "HandlerLeak", "NewApi" })
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        System.gc();
        
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		{
			// identify if the android device has lots of memory or not
			// so the game can adjust performance to match the hardware
			Config.ISLOWSPECDEVICE = false;
			// 360 MB is 377,487,360 bytes, so a device whose maximum heap is 256 MB is flagged low
			// spec, while one with 512 MB is not.
			if(Runtime.getRuntime().maxMemory() < 360L * 1024L * 1024L)
            {
        		// android device has less than 360MB of maximum heap memory
        		Config.ISLOWSPECDEVICE = true;
        		Log.w(TAG, "warning possibly low spec device");
        		Toast.makeText(this, "Low Spec Device", Toast.LENGTH_SHORT).show();
            }
			else
			{
        		Log.w(TAG, "should be correct spec device");
        		Toast.makeText(this, "Recommended Spec Device", Toast.LENGTH_SHORT).show();
            }
		}
		
		{
			// check if the music should be muted
			SharedPreferences sp = getSharedPreferences("com.cylara.geosword.common.stdgameprefs", Context.MODE_PRIVATE);
			// An unset preference defaults to "1", so music is on unless another value has been
			// stored.
			String p = sp.getString("com.cylara.geosword.toggleaudio", "1");
			if(p.equals("1"))
			{
				musicon = true;
			}
		}
        
        if (Build.VERSION.SDK_INT >= 18) {
            // 18 is Jelly Bean 4.3
        	try {
        		this.setImmersive(true);
        	} catch(Exception e) {
        		Log.w(TAG, "Failed to set Immersive Mode");
        	}
        }
        
        // Reset on every launch because the static field keeps its value from an earlier instance
        // in the same process.
        capmovie = false;
        
        gameid = getIntent().getIntExtra("com.cylara.geosword.common.UploadService.gameid", -1);
        playerid = getIntent().getIntExtra("com.cylara.geosword.common.UploadService.playerid", -1);
        teamid = getIntent().getIntExtra("com.cylara.geosword.common.UploadService.teamid", -1);
        attplanet = getIntent().getIntExtra("com.cylara.geosword.common.UploadService.attplanetid", -1);
        attname = getIntent().getStringExtra("com.cylara.geosword.common.UploadService.attname");
        defname = getIntent().getStringExtra("com.cylara.geosword.common.UploadService.defname");
        
        // Missing name extras become empty strings, so J3D is never given a null name from here.
        if(attname==null)
        {
        	attname = "";
        }
        if(defname==null)
        {
        	defname = "";
        }
		
        Log.i(TAG, "TIME:" + System.currentTimeMillis());
        
        assets = getAssets();
        
        // The Handler runs on the thread that created it, the main thread here, so level state is
        // changed from queued messages and not inside onTouchEvent. Each case checks j3d and
        // currentlevel because a touch can arrive before the level exists.
        handler = new Handler() {
    		@Override
    		public void handleMessage(Message msg) {
    			switch (msg.what)
    			{
    				case MSGTOUCHED:
    				{
    					if(j3d!=null)
    					{
    						if(j3d.currentlevel!=null)
    						{
    							// Stays at 1.0f while a finger is down or moving and is set to
    							// -1.0f after release.
    							j3d.currentlevel.setframey = 1.0f;
								Log.i(TAG, "Touched!");
								// messing around to allow the seekbar menu to only
        		            	// appear at a set time after touching
	    		            	j3d.seekbarhidetime = System.currentTimeMillis()+
	    		            			10000L;
    						}
    					}
    					
    					break;
    				}
    				
    				case MSGTOUCHMOVE:
    				{
    					if(j3d!=null)
    					{
    						if(j3d.currentlevel!=null)
    						{
    							j3d.currentlevel.setframey = 1.0f;
    							// messing around to allow the seekbar menu to only
    							// appear at a set time after touching
    			            	j3d.seekbarhidetime = System.currentTimeMillis()+
    			            			10000L;
								Log.i(TAG, "Moving fingers");
    						}
    					}
    					
    	            	break;
    				}
    				
    				case MSGNOTTOUCHING:
    				{
    					if(j3d!=null)
    					{
    						if(j3d.currentlevel!=null)
    						{
    							j3d.currentlevel.setframey = -1.0f;
								Log.i(TAG, "Stopped touching");
    						}
    					}
    					
    	            	break;
    				}
    			}
    		}
        };
        
        try {
	        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
		    	Intent intent = getIntent();
		        if(intent.getAction().compareTo(Intent.ACTION_VIEW) == 0){
		        	String scheme = intent.getScheme();
		        	if (scheme.compareTo("content") == 0){
		        		// content uris are not supported
		        	}
		        	else if(scheme.compareTo("file") == 0){
		        		Uri uri = intent.getData();
		        		File fi;
	        			fi = new File(uri.getPath());
	        			erfile = fi.getAbsolutePath();
		        		
	        			// A path such as /sdcard/getvid_battle.rep switches to movie capture; any
	        			// other file path is loaded as a plain replay.
	        			if(erfile.contains("getvid"))
	        			{
	        				// if this contains the word getvid then put it into record movie mode
	        				capmovie = true;
		        			Toast.makeText(this, "Making recording of:"+erfile, Toast.LENGTH_SHORT).show();
	        			}
	        			else
	        			{
	        				capmovie = false;
		        			Toast.makeText(this, "Loading replay:"+erfile, Toast.LENGTH_SHORT).show();
	        			}
		        	}
		        	else if(scheme.compareTo("http") == 0){
		        		// direct http viewing is not supported
		        	}
		        	else if(scheme.compareTo("ftp") == 0){
		        			// ftp viewing is not supported
		        	}
		        }
	        }
        } catch(Exception e) {
        	Log.e(TAG, "Oops something went wrong on passing the file in from the file browser!");
        }

		try
		{
        	// An explicit replayfile extra takes priority; the file-browser path is used only when
        	// that extra is absent.
        	rfile = getIntent().getStringExtra("com.cylara.geosword.activities.TestActivity.replayfile");
        	Log.i(TAG, "Rfile:"+rfile);
		} catch(Exception e) {
        	rfile = null;
		}
		
		if(rfile==null)
		{
			// if rfile is null then im guessing this is the standalone viewer app
			// that got passed the file in the data section
			if(erfile!=null)
			{
				// if this is not null then the data passed in the intent was a file
				// and its path is used directly
				rfile = erfile;
				Log.i(TAG, "Starting activity from file browser...ain't that great!");
			}
		}
		
        // Mode 1 needs no replay file. Any other value, including a missing extra, requires rfile,
        // or the activity finishes.
        if(getIntent().getIntExtra("com.cylara.geosword.activities.TestActivity.screenviewmode", 0)==1)
		{
			// if this is true then we are doing a 3d viewing test
			j3d = new J3D(assets, true);
			if(!j3d.init3D(TestActivity.this))
			{
				Log.w(TAG, "Could not start 3d mode");
				finish();
			}
		}
		else
		{
			// this is normal replay mode
			if(rfile!=null)
			{
				Log.i(TAG, "TIME:" + System.currentTimeMillis());
				j3d = new J3D(assets, rfile, attplanet, musicon, attname, defname);
				if(j3d.init3D(TestActivity.this))
				{
					if(handler!=null)
					{
						Message msg = new Message();
		        	     msg.what = MSGLOADINGUPDATE;
		        	     handler.sendMessageDelayed(msg, 4000);
					}
					j3d.setBackground();
				}
				else
				{
					Log.w(TAG, "Could not start 3d mode");
					finish();
				}
			}
			else
			{
				Log.w(TAG, " ----- NO FILE SENT TO TestActivity ------ EXITING");
				Toast.makeText(this, "Error - no file passed in", Toast.LENGTH_SHORT).show();
				
				finish();
			}
		}
	}
	
	//Called when the activity is paused
	@Override
	protected void onPause() {
		super.onPause();
		
		// Drops queued touch messages so that none change the level after it has been told to
		// stop.
		handler.removeCallbacksAndMessages(null);
		
		if(j3d!=null)
		{
			if(j3d.musicplayer!=null)
    		{
				// The player is released and set to null here; onResume calls initmusic after
				// Resume to start music again.
				j3d.musicplayer.release();
				j3d.musicplayer = null;
    		}
			if(j3d.currentlevel!=null)
			{
				// The level is flagged to stop at once and its chatter is ended before the engine
				// is paused.
				j3d.currentlevel.jumpoutimmediately = true;
				if(j3d.currentlevel.pchatter!=null)
				{
					j3d.currentlevel.pchatter.end();
				}
			}
			j3d.Pause();
		}
		// If any id is still -1, the user goes to the main menu; otherwise the three ids are
		// passed on to the in-game front menu.
		if(gameid==-1 || playerid==-1 || teamid==-1)
		{
			startActivity(new Intent(TestActivity.this, MainMenuActivity.class));
		}
		else
		{
			startActivity(new Intent(TestActivity.this, InGameFrontMenuActivity.class)
			.putExtra("com.cylara.geosword.common.UploadService.gameid", gameid)
			.putExtra("com.cylara.geosword.common.UploadService.playerid", playerid)
			.putExtra("com.cylara.geosword.common.UploadService.teamid", teamid));
		}
		// Because the activity finishes on every pause, showing it again means a new launch
		// through onCreate.
		if(!isFinishing())finish();
	}

	@SuppressLint("InlinedApi")
	//Called when the application is started or returns
	//from being paused
	@Override
	protected void onResume() {
		super.onResume();
		
		// Clears pending messages before the engine resumes.
		handler.removeCallbacksAndMessages(null);
		
		// better if we hide the system bar at all times
		if (Build.VERSION.SDK_INT >= 14) {

        	// Hide the navigation bar.
        	try {
        		View decorView = getWindow().getDecorView();
        		// Only the navigation bar is hidden here; the status bar is already hidden by
        		// FLAG_FULLSCREEN, which was set in onCreate.
        		int uioptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        		decorView.setSystemUiVisibility(uioptions);  
        	} catch(Exception e) {
        		Log.e(TAG, "Cannot remove status and navigation bars");
        	}
        }
		
		try
		{
			if(j3d!=null)
			{
				// j3d is null when onCreate found no replay file, and then nothing is resumed. An
				// exception from Resume or initmusic finishes the activity.
				j3d.Resume();
				Log.i(TAG, "init music in onresume");
				j3d.initmusic();
			}
		} catch (Exception e1)
		{
			Log.e(TAG, "Error resuming j3d engine. This activity will finish.");
			finish();
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	// This is used to receive touch information
	@Override
    public boolean onTouchEvent(MotionEvent me) {
		// getAction is compared without masking, so down and up events of a second pointer fall to
		// the last branch and go to super.
		if (me.getAction() == MotionEvent.ACTION_DOWN) {
			Input.xpos = me.getX();
			Input.ypos = me.getY();
			
			Input.touched = true;
			Input.down = true;
			
			if(j3d != null) {
				if(j3d.currentlevel != null) {
					// Pending touch messages are removed first, so the Handler only sees the
					// latest touch state.
					handler.removeMessages(MSGTOUCHED);
					handler.removeMessages(MSGTOUCHMOVE);
					Message msg = new Message();
					msg.what = MSGTOUCHED;
	    			handler.sendMessage(msg);
				}
			}
    	} 
		else if (me.getAction() == MotionEvent.ACTION_UP) {
			// -1 marks that there is no touch position.
			Input.xpos = -1;
			Input.ypos = -1;
			
			Input.touched = false;
			Input.down = false;
			
			if(j3d != null) {
				if(j3d.currentlevel != null) {
					handler.removeMessages(MSGTOUCHED);
					handler.removeMessages(MSGTOUCHMOVE);
					handler.removeMessages(MSGNOTTOUCHING);
					Message msg = new Message();
					msg.what = MSGNOTTOUCHING;
	    			handler.sendMessage(msg);
				}
			}
    	} 
		else if (me.getAction() == MotionEvent.ACTION_MOVE) {
    		Input.xpos = me.getX();
			Input.ypos = me.getY();
			
			// A move keeps down true but clears touched, so touched is true only between a down
			// event and the next move or up.
			Input.touched = false;
			Input.down = true;
			
			if(j3d != null) {
				if(j3d.currentlevel != null) {
					handler.removeMessages(MSGTOUCHED);
					handler.removeMessages(MSGTOUCHMOVE);
					Message msg = new Message();
					msg.what = MSGTOUCHMOVE;
	    			handler.sendMessage(msg);
				}
			}
    	} 
		else {
    		return super.onTouchEvent( me );
    	}
    	
    	// Down, up and move are always consumed, even when no level is loaded.
    	return true;
    }
}
