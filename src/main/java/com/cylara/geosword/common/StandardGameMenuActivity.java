/*
 * Base screen for the game's menus. On creation it sets a fullscreen, screen-on window, copies the
 * stored audio toggle into MenuMusicService, loads the shared font and calls the overridable
 * setup() hook, then styles btnback and mainview. onResume asks MenuMusicService to start and,
 * when bvideo is set, registers this activity as the surface callback and creates a MediaPlayer.
 * The surface callbacks hand the surface to that player and call startvideo, which prepares the
 * raw resource in bvidresid asynchronously. onPause and surfaceDestroyed stop and release the
 * player, and onPause sends the music service an instant-kill or finish action chosen by the
 * instantkill flag.
 */
package com.cylara.geosword.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cylara.geosword.activities.AuthenticateDialog;

import java.io.FileDescriptor;
import java.io.IOException;

public class StandardGameMenuActivity extends Activity implements
		MyActivityLoader, SurfaceHolder.Callback {

	public static final String TAG = "com.cylara.geosword.common.StandardGameMenuActivity";

	public MyHandler handler = null;
	public MyRunnable runnable = null;
	private MyRunnable toastrunnable = null;
	private boolean mPause = false;
	private SharedPreferences prefs = null;
	private SharedPreferences.Editor prefsedit = null;
	public volatile boolean isrunnablerunning = false;
	/**
	 * Set and cleared around showing one toast inside the UI-thread runnable.
	 */
	private volatile boolean istoastrunnablerunning =false;

	/**
	 * Chooses the stop action onPause sends to MenuMusicService: true sends instantkill, false
	 * sends finish. It starts true, onChangeActivity clears it and setkillmusicflag sets it again.
	 */
	private boolean instantkill = true;
	
	public AssetManager assetmgr = null;
	public Typeface font = null;
	
	/**
	 * Text for the next newtoast() call; while it is empty no toast is shown.
	 */
	public String txt = "";

	public View mainview = null;
	public boolean mvisflag = false;

	public Button btnback = null;

	// video player
	public SurfaceView bvideo = null;
	private SurfaceHolder bholder = null;
	private MediaPlayer bplayer = null;
	public TextView txtwait = null;
	
	/**
	 * Set to true on the UI thread when playback reaches completion.
	 */
	public boolean bvideodone = false;
	/**
	 * Passed to setLooping before start, and also makes the completion listener start the video
	 * again.
	 */
	public boolean bvideolooped = false;
	/**
	 * When true, the fade loop is posted one second after prepare and the video is hidden on
	 * completion.
	 */
	public boolean bhidevidonfinish = false;
	/**
	 * The fade loop only lowers alpha while this is true; otherwise it checks again every 2000 ms.
	 */
	public boolean bbeginfade = false;
	/**
	 * Becomes true only after a prepare has finished and playback was started; resumevideo
	 * requires it.
	 */
	private boolean bvidcanplay = false;
	/**
	 * Current video alpha, lowered by 0.125 on each fade step.
	 */
	public float bvidalpha = 1.0f;
	private Runnable bfadevid = null;
	/**
	 * Raw resource id of the background video; 0 makes startvideo do nothing.
	 */
	public int bvidresid = 0;

	private AuthenticateDialog authdialog = null;
	private HelpDialog helpdialog = null;
	/**
	 * Design size used by setelementposition; coordinates given for 1280x720 are scaled to the
	 * real display.
	 */
	private int screenwidth = 1280;
	private int screenheight = 720;

	public long uid = 0;
	
	public boolean worldcampaign = false;
		
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Log.i(TAG, "onCreate");
		// Activity.setImmersive exists from API 18, and a failure here is only logged.
		if(Build.VERSION.SDK_INT>=18){
			try{
				setImmersive(true);
			}catch(Exception e){
				Log.w(TAG,"Failed to set Immersive Mode");
			}
		}
		uid = Config.getUniqueID(uid);
		prefs = getSharedPreferences("com.cylara.geosword.common.stdgameprefs", Context.MODE_PRIVATE);
		// A missing key defaults to "1", so audio stays on until another value is saved; any value
		// other than "1" mutes it.
		if(getprefs("com.cylara.geosword.toggleaudio","1").equals("1")){
			MenuMusicService.audiomuted = false;
		}else{
			MenuMusicService.audiomuted = true;
		}
		Log.i(TAG,"onCreate - music would normally be created here");
		assetmgr = this.getAssets();
		font = Typeface.createFromAsset( assetmgr, "font/spaceranger.ttf" );
		// The runnable reads txt when it runs, not when it is posted. It is always sent through
		// runOnUiThread because Toast must be shown from the UI thread.
		toastrunnable = new MyRunnable() {
			@Override
			public void run() {
				if (!istoastrunnablerunning) {
					istoastrunnablerunning = true;
					Toast.makeText(getApplicationContext(), txt,
							Toast.LENGTH_SHORT).show();
					istoastrunnablerunning = false;
				}
			}
		};
		authdialog = new AuthenticateDialog(this);
		// Self-reposting fade loop for the video. While bbeginfade is false it re-posts itself
		// every 2000 ms. While fading it lowers alpha by 0.125 and re-posts every 200 ms until
		// alpha reaches 0, so from 1.0 it takes eight steps, about 1.6 s. While paused it neither
		// acts nor re-posts, so the loop ends.
		bfadevid = new Runnable(){
			@Override
			public void run(){
				if(bvideo!=null){
					if(!mPause){
							runOnUiThread(new Runnable(){
								@Override
								public void run(){
									if(bbeginfade){
										bvidalpha = bvidalpha-0.125f;
										if(bvidalpha<0.0f){
											bvidalpha = 0.0f;
										}
										bvideo.setAlpha(bvidalpha);
										if(bvidalpha>0.0f){
											Handler h = bvideo.getHandler();
											// Removing pending copies before posting keeps at most
											// one fade step queued, even when onPrepared has also
											// posted the runnable.
											h.removeCallbacks(bfadevid);
											bvideo.postDelayed(bfadevid,200);
										}
										if(txtwait!=null){
											try{
												txtwait.setVisibility(View.INVISIBLE);
											}catch(Exception e){
												Log.w(TAG,"error hiding txtview");
											}
										}
									}else{
										Handler h = bvideo.getHandler();
										h.removeCallbacks(bfadevid);
										bvideo.postDelayed(bfadevid,2000);										
									}
								}
							});
						
					}
				}
			}
		};
		// setup() runs after the font, toast runnable, auth dialog and fade loop exist, so a
		// subclass can use them there. btnback and mainview are read only after it returns.
		setup();
		if (btnback != null) {
			btnback.setTypeface(font);
		}
		if (mainview != null) {
			Log.d(TAG,"mainview not null setting layout nav stuff");
				// Lets content lay out under the navigation bar while keeping the insets stable as
				// the bars show and hide.
				mainview.setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					);
		}
	}	

	/**
	 * Creates a fresh editor on each call; commit() writes synchronously before returning.
	 */
	public void saveprefs(String name,String value){
		prefsedit = prefs.edit();
		prefsedit.putString(name, value);
		prefsedit.commit();
	}
	
	public String getprefs(String name,String defvalue){
		return prefs.getString(name, defvalue);
	}
	
	/**
	 * Does nothing before onCreate has built the runnable, or when txt is empty.
	 */
	public void newtoast() {
		if (toastrunnable != null && txt.equals("") == false) {
			this.runOnUiThread(toastrunnable);
		}
	}

	public void newtoast(String txt) {
		this.txt = txt;
		newtoast();
	}

	/**
	 * Empty hook run from onCreate; subclasses override it to build their views and assign the
	 * shared view and video fields.
	 */
	public void setup() {
		
	}
	
	public void login(){
		if(authdialog!=null){
			authdialog.show();
		}
	}
	
	/**
	 * Returns false when no dialog exists, so this is safe to call before onCreate.
	 */
	public boolean isloggedin(){
		if(authdialog!=null){
			return authdialog.isauthenticated();
		}else{
			return false;
		}
	}
	
	public boolean loginstatuschanged(){
		if(authdialog!=null){
			return authdialog.authstatuschanged();
		}
		else return false;
	}

	@SuppressLint({ "InlinedApi", "RtlHardcoded" })
	public void setelementposition(View v,int x, int y, int w, int h){
		try{
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int actualX = (int) (((1.0f*metrics.widthPixels)/screenwidth)*x);
			int actualY = (int) (((1.0f*metrics.heightPixels)/screenheight)*y);
			int actualWidth = (int) (((1.0f*metrics.widthPixels)/screenwidth)*w);
			int actualHeight = (int) (((1.0f*metrics.heightPixels)/screenheight)*h);
			int actualGravity;
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            // Gravity.START exists from API 14; older versions fall back to LEFT, and both anchor
            // to the top.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                actualGravity = Gravity.START | Gravity.TOP;
                params.gravity = actualGravity;
            } else {
            	actualGravity = Gravity.LEFT | Gravity.TOP;
                params.gravity = actualGravity;
            }
            params.leftMargin = actualX;
            params.topMargin = actualY;
            params.width = actualWidth;
            params.height = actualHeight;            
            v.setLayoutParams(params);
			v.getLayoutParams().width=actualWidth;
			v.getLayoutParams().height=actualHeight;
			v.invalidate();
		}catch(Exception e){
			Log.e(TAG,"Error setting element position");
		}
	}
	
	@Override
	public void onChangeActivity(int ID) {
		instantkill = false;
	}

	/**
	 * Used heap in bytes, total minus free; returns 0 if reading the runtime throws.
	 */
	public long getmemoryusage(){
		long mem = 0;
		try{
			long totalmemory = Runtime.getRuntime().totalMemory();
			long freememory = Runtime.getRuntime().freeMemory();
			mem = totalmemory - freememory;		
		}catch(Exception e){
			Log.e(TAG,"Error getting memory usage");
		}
		return mem;
	}
	
	public void logmemoryusage(){
		try{
			long totalmemory = Runtime.getRuntime().totalMemory();
			long freememory = Runtime.getRuntime().freeMemory();
			Log.d(TAG,"Memory usage:"+(totalmemory-freememory));
		}catch(Exception e){
			Log.e(TAG,"Error getting memory usage");
		}
	}
	
	public void logmemoryusage(String txt){
		try{
			long totalmemory = Runtime.getRuntime().totalMemory();
			long freememory = Runtime.getRuntime().freeMemory();
			Log.d(TAG,txt+".Memory usage:"+(totalmemory-freememory));
		}catch(Exception e){
			Log.e(TAG,"Error getting memory usage");
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();		
		if(this.isFinishing()==false){
			finish();
		}
	}

	@SuppressLint("InlinedApi")
	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG,"onResume");
		mPause = false;
		Log.i(TAG,"onResume starting music");
		// Every resume sends the start action again, because every pause sends a stop action.
		Intent serviceintent = new Intent(this,MenuMusicService.class);
		if(Build.VERSION.SDK_INT>=12){
			serviceintent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		}
		serviceintent.setAction("com.cylara.geosword.common.MenuMusicService.start");
		startService(serviceintent);
		if(bvideo!=null){
			Log.i(TAG,"bvideo is not null in resume");
			// bholder is never reset to null, so the callback is registered only once and stays
			// attached across pauses.
			if(bholder==null){
				bholder = bvideo.getHolder();
				bholder.addCallback(this);
				// Push-buffer type was needed for video surfaces on old platforms; newer ones set
				// it automatically.
				bholder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
				Log.i(TAG,"bholder created again");				
			}
			else{
				Log.i(TAG,"bholder already exists");
			}
			// onPause and surfaceDestroyed release and null the player, so each resume builds a
			// new one. Returning true from onError marks the error handled, so no completion
			// callback follows it.
			if(bplayer==null){
				bplayer = new MediaPlayer();
				bplayer.reset();
				bplayer.setOnErrorListener(new OnErrorListener(){
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra){
						Log.e(TAG,"bplayer error:"+what+", "+extra);
						return true;
					}
				});
				Log.i(TAG,"created bplayer in resume");
			}
			else{
				Log.i(TAG,"bplayer is not null");
			}			
		}
		else{
			Log.i(TAG,"bvideo is null in resume");
		}
	}

	// Restarts the background video, only when called from the invite screen.
	public void resumevideo(String eTAG){
		Log.i(TAG,"resumevideo called");
		if(eTAG.equals("com.cylara.geosword.activities.InviteActivity")){
			if(bvideo!=null){
				if(bholder!=null){
					if(bplayer!=null){
						try{
							if(bvidcanplay){
								Log.i(TAG,"resumevideo attempting to play again");
								// The surface outlived the pause, so surfaceCreated does not come
								// to hand it to the player made in onResume.
								bplayer.setDisplay(bholder);
								startvideo();
							}
						}catch(Exception e){
							Log.e(TAG,"Error resuming video playback most likely in invite screen");
						}
					}
				}				
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Log.i(TAG,"onPause");
		// Stops the fade loop at its next run.
		mPause = true;
		// The player is released on every pause and rebuilt in onResume.
		if(bplayer!=null){
			Log.i(TAG,"on pause - bplayer");
			try{
				if( bplayer.isPlaying()){
					bplayer.stop();
				}
			}catch (Exception e) {
				Log.e(TAG, "Error closing video 1");
			}
			try{
				bplayer.release();
				bplayer = null;
			}catch (Exception e) {
				Log.e(TAG, "Error closing video 2");
			}
		}
		Intent serviceintent = new Intent(this,MenuMusicService.class);
		if(Build.VERSION.SDK_INT>=12){
			serviceintent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		}
		// The music service gets instantkill unless onChangeActivity ran after the last
		// setkillmusicflag.
		if(instantkill){
			serviceintent.setAction("com.cylara.geosword.common.MenuMusicService.instantkill");
		}else{
			serviceintent.setAction("com.cylara.geosword.common.MenuMusicService.finish");
		}
		startService(serviceintent);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.i(TAG,"surf created");
		if(bplayer!=null){
			try{
				bplayer.setDisplay(holder);
				Log.i(TAG,"bplayer has had holder set in surface created");
				startvideo();
			}catch(Exception e){
				Log.e(TAG,"Error on surf created");
			}
		}
		else{
			Log.i(TAG,"bplayer is null in surfacecreated");
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Log.i(TAG,"surf changed");
		if(bplayer!=null){
			Log.i(TAG,"bplayer not null in surf chagned");
			try{
				Log.i(TAG,"setting display holder in surf changed");
				bplayer.setDisplay(holder);
				// startvideo returns early once playback is running, so later size changes do not
				// restart it.
				startvideo();
			}catch(Exception e){
				Log.e(TAG,"Error on surf changed");
			}
		}
		else{
			Log.i(TAG,"bplayer is null in surf changed");
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.i(TAG,"surf destroyed");
		if(bplayer!=null){
			try{
				if(bplayer.isPlaying()){
					bplayer.stop();
				}
			}catch(Exception e){
				Log.e(TAG,"Video player exception on stop");
			}
			// The player is released along with the surface it was drawing to. Nulling it lets
			// onPause and later callbacks skip it.
			bplayer.release();
			bplayer = null;
		}
		else{
			Log.i(TAG,"bplayer already null surf dest");
		}
	}

	/**
	 * Does nothing unless bvideo, a nonzero bvidresid and a live player all exist. It opens the
	 * raw resource as a slice of the package file (offset and length), then prepares
	 * asynchronously; onPrepared shows the view and starts playback.
	 */
	private void startvideo() {
		Log.i(TAG,"start video ");
		if(bvideo!=null){
			if(bvidresid!=0){
				if(bplayer!=null){
					try{
						// isPlaying can throw in some player states; that is treated as not
						// playing and setup goes on.
						if(bplayer.isPlaying()){
							Log.i(TAG,"video already playing.");
							return;
						}
					}catch(Exception e){
						Log.i(TAG,"expected error");
					}
					Resources res = getResources();
					AssetFileDescriptor afd = res.openRawResourceFd(bvidresid);
					FileDescriptor fd = afd.getFileDescriptor();
					long fdoff = afd.getStartOffset();
					long fdlen = afd.getLength();
					if(fd!=null){
						try{
							Log.i(TAG,"attempting to read fd");
							// reset returns the player to the idle state, so setDataSource is
							// legal even if the player was used before.
							bplayer.reset();
							bplayer.setDataSource(fd,fdoff,fdlen);
							Log.i(TAG,"data source set");
							bplayer.setOnPreparedListener(new OnPreparedListener(){
								@Override
								public void onPrepared(MediaPlayer mp){
									Log.i(TAG,"video prepared");
									try{
										// Ignores callbacks from a player that has since been
										// replaced by a newer one.
										if(bplayer==null||bplayer==mp){
												runOnUiThread(new Runnable(){
													@Override
													public void run(){
														bvideo.setVisibility(View.VISIBLE);
														try{
															// Starts the fade loop one second after prepare, but
															// only for videos that hide when finished.
															if(bhidevidonfinish){
																Handler h = bvideo.getHandler();
														 		h.postDelayed(bfadevid,1000);
															}																					
														}catch(Exception e){
															Log.e(TAG,"coudl not get handler");
														}																												
													}
												});												
												// On completion the video is marked done, hidden if
												// requested and the wait text hidden; the player
												// starts again when looping is on.
												mp.setOnCompletionListener(new OnCompletionListener(){
													@Override
													public void onCompletion(MediaPlayer mp){
														if(bplayer==null||bplayer==mp){
																runOnUiThread(new Runnable(){
																	@Override
																	public void run(){
																		bvideodone = true;
																		if(bhidevidonfinish==true){
																			bvideo.setVisibility(View.INVISIBLE);
																		}
																		if(txtwait!=null){
																			try{
																				txtwait.setVisibility(View.INVISIBLE);
																			}catch(Exception e){
																				Log.w(TAG,"error hiding txtview");
																			}
																		}
																	}
																});
																try{
																	if(bvideolooped==true){
																		mp.start();
																	}
																}catch(Exception e){
																	Log.w(TAG,"error restarting video");
																}
														}
													}
												});
												Log.i(TAG,"attempting to loop and start video");
												mp.setLooping(bvideolooped);
												mp.start();
												Log.i(TAG,"video ought to have started");
												bvidcanplay = true;
										}
									}catch(Exception e){
										Log.e(TAG,"error after video prepared trying to start");
									}
								}
							});
							// Returns at once; onPrepared runs later. The finally block then
							// closes the descriptor, which MediaPlayer allows once setDataSource
							// has returned.
							bplayer.prepareAsync();							
						}catch(IllegalArgumentException e){
							Log.e(TAG,"iae fd");
							e.printStackTrace();
						}catch(IllegalStateException e){
							Log.e(TAG,"ise fd");
							e.printStackTrace();
						}catch(IOException e){
							Log.e(TAG,"io fd");
							e.printStackTrace();
						}finally{
							try{
								afd.close();
							}catch(Exception e){
								Log.e(TAG, "Error closing fd");
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Restores the starting state, so the next pause kills the music at once.
	 */
	public void setkillmusicflag(){
		instantkill = true;
	}

	public void gotostrategyguide(){
		// Opens the guide in an external browser; if the intent fails, for example because no app
		// can handle it, the failure is only logged.
		try{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("http://strategy-guide.example/"));
			startActivity(intent);
		}catch(Exception e){
			Log.e(TAG,"could not open browser");
		}
	}
	
	/**
	 * The dialog is built on every call but shown only while the count stored under the decimal
	 * helpid key is below 2. A missing key counts as 0, so 0 or 1 shows the dialog and 2 or more
	 * skips it.
	 */
	public void setuphelp(int helptitleid,int helptextid,int helpid){
		helpdialog = new HelpDialog(this,helptitleid,helptextid,helpid);
		SharedPreferences sp1 = this.getSharedPreferences("com.cylara.geosword.common.HelpDialog.helpok",Context.MODE_PRIVATE);
		if (sp1.getInt(Integer.toString(helpid),0)<2){		
			helpdialog.show();
		}
	}
}
