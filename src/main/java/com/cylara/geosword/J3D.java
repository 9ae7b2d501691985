/*
 * Runs a replay viewer. init3D swaps in a layout, adds a jPCT-rendered GLSurfaceView with overlay
 * widgets on top, and initmusic prepares a looping MediaPlayer. The GL thread drives the rest
 * through MyRenderer: shaders load on surface creation, and the framebuffer and three worlds on
 * surface change. Each frame builds the skybox and Level3 once, steps the level, fades music and
 * renders the sky, scene and UI worlds in that order. UI listeners and the GL thread share
 * volatile flags, and widget changes from the GL thread are posted to the UI thread. Since context
 * is set only in init3D, initmusic and the UI helpers must come after it.
 */
package com.cylara.geosword;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.threed.jpct.Camera;
import com.threed.jpct.Config;
import com.threed.jpct.FrameBuffer;
import com.threed.jpct.GLSLShader;
import com.threed.jpct.Loader;
import com.threed.jpct.Object3D;
import com.threed.jpct.SimpleVector;
import com.threed.jpct.Texture;
import com.threed.jpct.TextureManager;
import com.threed.jpct.World;
import com.threed.jpct.util.ExtendedPrimitives;
import com.threed.jpct.util.MemoryHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class J3D{
	
	private static final String TAG="com.cylara.geosword.J3D";
	
	/**
	 * Assigned only in init3D. Every runOnUiThread call and the preferences read in initmusic go
	 * through it, so those methods need init3D to have run first.
	 */
	private Context context;	
	/**
	 * Holds the GL view and every overlay added in init3D. A FrameLayout draws later children over
	 * earlier ones, which is why the widgets are added after the GL view.
	 */
	public FrameLayout flay=null;
	private GLSurfaceView glview;
	/**
	 * Replaced on every onSurfaceChanged with the new size and handed to the level. The draw loop,
	 * freelook and the screenshot worker all read the frame size from it.
	 */
	private FrameBuffer fbuffer;
	private MyRenderer renderer;
	/**
	 * Created on the first onSurfaceChanged together with skyboxworld and uiworld. While it is
	 * null, onDrawFrame neither builds the level nor takes the camera.
	 */
	private World world=null;
	/**
	 * Seeded from the clock in every constructor. It picks the bundled music track, the planet,
	 * the two nebula boxes and the inner cube's rotation.
	 */
	private Random irand=null;
	public Camera camera;
	/**
	 * Built on the GL thread in onDrawFrame, then read from the UI thread by the seek bar
	 * listener, setnamecolor and updatetimeslider. Pause sets it back to null.
	 */
	public Level3 currentlevel;
	public AssetManager assets;
	/**
	 * When true, the seek bar and loading bar start hidden, and the sky pass is wiped from the
	 * colour buffer before the main world is drawn.
	 */
	public boolean viewmode=false;
	public MediaPlayer musicplayer=null;
	/**
	 * Stays true until the first posted setnamecolor runnable finishes, so later frames stop
	 * posting. It is cleared even when the colouring failed.
	 */
	private volatile boolean cnotsetyet=true;
	/**
	 * Raised by the prepared listener. musicstartedplaying is raised by the draw loop when it
	 * first calls start, so the first start happens once per prepared player.
	 */
	public volatile boolean musicisreadytoplay=false;
	public volatile boolean musicstartedplaying=false;
	/**
	 * Chosen by checkcustommusic and read by loadaudiotrack to pick between a file on external
	 * storage and a bundled asset.
	 */
	private volatile boolean usecustommusic=false;
	private String custommusicfilename="";
	
	/**
	 * The sky is rendered in its own world. Its camera gets only the main camera's direction and
	 * up vector, never its position, so moving the main camera does not bring the sky closer.
	 */
	private World skyboxworld;
	/**
	 * Sized 19 by createskybox. Slot 6 holds the planet sprite, 7 to 12 the outer nebula cube and
	 * 13 to 18 the inner cube, which is built only when the device is not flagged low spec.
	 */
	private Object3D[] skybox;
	private Camera skyboxcam;
	private SimpleVector cameraDirection;
	private SimpleVector cameraUpVector;
	
	/**
	 * Drawn last, after the depth buffer is cleared, so its objects sit over the scene. Its camera
	 * is placed at the origin looking along +z once the level has loaded.
	 */
	private World uiworld;
	private Camera uicam;
	
	/**
	 * Scratch vectors reused by freelook for the camera's direction, side and up axes.
	 */
	private SimpleVector lookDirection=null;
	private SimpleVector lookOrientation=null;
	private SimpleVector upVector=null;
	private SimpleVector upVectorCopy=null;	
	
	/**
	 * Loaded in onSurfaceCreated. The array below keeps them in a fixed order, and that array is
	 * what the Level3 constructor receives.
	 */
	private GLSLShader shaderbasic;
	private GLSLShader shaderlighting;
	private GLSLShader shaderlightingbump;
	private GLSLShader shaderbasicwcolor;
	private GLSLShader shaderlightingbumpwcolor;
	private GLSLShader shadercorona;
	private GLSLShader shaderbasiccoloronly;
	private GLSLShader shaderbeambisect;
	private GLSLShader[] shaders;
	
	/**
	 * Overwritten by initmusic from the stored preference, so 0.65 applies only until that call.
	 * The draw loop fades toward this value.
	 */
	public volatile float maxmusicvolume=0.65f;
	/**
	 * With false, the player is still created, prepared and started, but every volume call sets 0.
	 */
	private boolean musicflag=true;//use music
	
	public static boolean isHD=true;
	
	//Gui elements
	public SeekBar guiseektime=null;
	/**
	 * Sits in the same place as the seek bar and is hidden by clearBackground when the replay
	 * begins. Its range is 0 to 10000.
	 */
	public SeekBar loadingbar=null;
	public TextView txtloadstatus=null;
	public Button mediaplaypause=null;
	public Button mediatakepicture=null;
	public Button btnhighlight=null;
	/**
	 * Toggled by the highlight button on the UI thread and copied into currentlevel.showstats on
	 * each drawn frame.
	 */
	private volatile boolean highlight=false;
	
	
	public TextView attcallsign=null;
	public TextView defcallsign=null;
	private String attackercallsign="";
	private String defendercallsign="";
	public volatile int loadingvalue=1;
	/**
	 * Eases toward the loading bar's maximum frame by frame in onDrawFrame and is pushed to the
	 * bar through setLoadingBar.
	 */
	public volatile int loadingprogress=1;
	public volatile long seekbarhidetime=-1;
	/**
	 * Raised once, when the level reaches frame 10. It ends the loading updates, shows the HUD and
	 * lets the slider and music run.
	 */
	public volatile boolean startedreplay=false;
	public volatile boolean sliderstatus=false;
	/**
	 * Flipped by the play/pause button on the UI thread and read on each step by the draw loop.
	 * ijustpaused is also raised by seek bar moves while paused, so a dragged position gets drawn.
	 */
	public volatile boolean replaymode=true;//true if playing false if paused
	public volatile boolean ijustpaused=false;//set so one frame is updated while paused
	/**
	 * takeshot asks the GL thread for one capture. takingshot blocks new requests from the button
	 * until the capture thread or the draw loop clears it.
	 */
	public volatile boolean takeshot=false;
	public volatile boolean takingshot=false;
	/**
	 * While takevideo is true, the draw loop leaves a takeshot request untouched.
	 */
	public volatile boolean takevideo=false;
	public volatile boolean takingvideo=false;
	public volatile int takingvideoframe=0;
	/**
	 * True while the user drags the seek bar. It stops updatetimeslider from moving the thumb and
	 * lets onProgressChanged forward positions to the level.
	 */
	public volatile boolean doupdateframe=false;
	/**
	 * Values 1 to 5 choose the background planet image. Any other value, including the default -1,
	 * leaves the choice random.
	 */
	private int attplanetid=-1;//for custom background planet
	
	/**
	 * Pixel buffer read from the framebuffer for screenshots. It is allocated on the first shot
	 * and refilled on later ones.
	 */
	private int[] glpixels=null;
	
	/**
	 * firstupdate makes the first loaded frame step the level at once and clear caches. Together
	 * with dodraw, it keeps rendering off until that first step has run.
	 */
	private boolean firstupdate=true;
	private boolean dodraw=false;
	
	public String replayfile=null;
	public int cframe=1;
	
	/**
	 * starttime times init3D, and timetoready times the span from level construction to replay
	 * start. skipnum and frametime come from the gap between level steps.
	 */
	private long starttime=0;
	private long timetoready=0;		
	private int skipnum=0;
	private long frametime=0;
	
	
	/**
	 * Each constructor stores the asset manager and seeds irand from the clock. None of them sets
	 * context, which init3D supplies.
	 */
	public J3D(AssetManager assetmanager)
	{
		assets=assetmanager;
		irand=new Random();
		irand.setSeed(System.currentTimeMillis());
	}
	
	/**
	 * rfile is passed on to Level3 as the replay to load.
	 */
	public J3D(AssetManager assetmanager,String rfile)//for replay file
	{		
		assets=assetmanager;
		replayfile=rfile;
		irand=new Random();
		irand.setSeed(System.currentTimeMillis());		
	}
	
	/**
	 * planetid fills attplanetid for initplanet, and mflag decides whether music is audible.
	 */
	public J3D(AssetManager assetmanager,String rfile,int planetid,boolean mflag)
	{
		assets=assetmanager;
		replayfile=rfile;
		irand=new Random();
		irand.setSeed(System.currentTimeMillis());	
		attplanetid=planetid;
		musicflag=mflag;
	}
	
	/**
	 * init3D upper-cases the two names into the call sign views, and setnamecolor colours them by
	 * team.
	 */
	public J3D(AssetManager assetmanager,String rfile,int planetid,boolean mflag,String attname,String defname)
	{
		assets=assetmanager;
		replayfile=rfile;
		irand=new Random();
		irand.setSeed(System.currentTimeMillis());	
		attplanetid=planetid;
		musicflag=mflag;
		attackercallsign=attname;
		defendercallsign=defname;
	}
	
	/**
	 * viewmodeon sets viewmode and leaves replayfile null.
	 */
	public J3D(AssetManager assetmanager,boolean viewmodeon) {
		assets=assetmanager;
		viewmode=viewmodeon;
		irand=new Random();
		irand.setSeed(System.currentTimeMillis());
	}

	/**
	 * Does nothing before init3D has built the GL view. Otherwise it posts a runnable that sets
	 * the loading drawable as the view's background.
	 */
	public void setBackground()
	{
		if(glview!=null)
		{
			((Activity) context).runOnUiThread(new Runnable(){
				public void run(){
					glview.setBackgroundResource(R.drawable.loading1bk);
				}
			});
		}
	}
	
	/**
	 * Called on every frame from the GL thread until the replay starts, so each call posts one
	 * runnable. The bar clamps values beyond its 0 to 10000 range.
	 */
	public void setLoadingBar(final int val)
	{
		((Activity) context).runOnUiThread(new Runnable(){
			public void run(){
				if(loadingbar!=null)
				{	
					loadingbar.setProgress(val);
				}
			}
			});
	}
	
	/**
	 * 0 means the replay file is still being read. 2, 13 and 100 show fixed percentages, and any
	 * other value is appended as a raw number. The draw loop passes lprog+1, so lprog 12 shows the
	 * 80% text and lprog 5 shows the text ending in 6.
	 */
	public void setLoadingStatus(final int val)
	{
		((Activity) context).runOnUiThread(new Runnable(){
			public void run(){
				if(txtloadstatus!=null)
				{
					if(val==0){txtloadstatus.setText("Reading Replay File");}					
					else
					{
						if(val==2){txtloadstatus.setText("Preparing 3D Environment..35%");}
						if(val==13){txtloadstatus.setText("Preparing 3D Environment..80%");}
						if(val==100){txtloadstatus.setText("Preparing 3D Environment 99%");}
						if(!(val==2 || val==13 || val==100)){txtloadstatus.setText("Preparing 3D Environment.."+val);}	
					}
				}
			}
			});
	}
	
	/**
	 * Runs once, when the replay starts. Each overlay that exists is brought above the GL view and
	 * made visible. The seek bar and buttons are enabled here because init3D creates them hidden
	 * and the seek bar disabled. A failed layout request is only logged.
	 */
	public void enabledHUD(){
		((Activity) context).runOnUiThread(new Runnable(){
			public void run(){
				if(attcallsign!=null)
				{
					attcallsign.bringToFront();
					attcallsign.setVisibility(TextView.VISIBLE);
					try
					{
						flay.requestLayout();
					}
					catch(Exception ex)
					{
						Log.e(TAG,"Exception in layout request");
					}
					flay.invalidate();
				}
				if(defcallsign!=null)
				{
					defcallsign.bringToFront();
					defcallsign.setVisibility(TextView.VISIBLE);
					try
					{
						flay.requestLayout();
					}
					catch(Exception ex)
					{
						Log.e(TAG,"Exception in layout request");
					}
					flay.invalidate();
				}
				if(guiseektime!=null)
				{
					guiseektime.bringToFront();
					guiseektime.setEnabled(true);
					guiseektime.setVisibility(SeekBar.VISIBLE);
					try
					{
						flay.requestLayout();
					}
					catch(Exception ex)
					{
						Log.e(TAG,"Exception in layout request");
					}
					flay.invalidate();
				}
				if(btnhighlight!=null)
				{
					btnhighlight.bringToFront();
					btnhighlight.setEnabled(true);
					btnhighlight.setVisibility(Button.VISIBLE);
					try
					{
						flay.requestLayout();
					}
					catch(Exception ex)
					{
						Log.e(TAG,"Exception in layout request");
					}
					flay.invalidate();
				}
				if(mediaplaypause!=null)
				{
					mediaplaypause.bringToFront();
					mediaplaypause.setEnabled(true);
					mediaplaypause.setVisibility(Button.VISIBLE);
					try
					{
						flay.requestLayout();
					}
					catch(Exception ex)
					{
						Log.e(TAG,"Exception in layout request");
					}
					flay.invalidate();
				}
				if(mediatakepicture!=null)
				{
					mediatakepicture.bringToFront();
					mediatakepicture.setEnabled(true);
					mediatakepicture.setVisibility(Button.VISIBLE);
					try
					{
						flay.requestLayout();
					}
					catch(Exception ex)
					{
						Log.e(TAG,"Exception in layout request");
					}
					flay.invalidate();
				}
			}
		});
	}
	
	/**
	 * Checks sliderstatus on the calling thread, so repeated calls post nothing. The posted
	 * runnable only sets the flag and changes no view.
	 */
	public void showtimeslider()
	{
		if(sliderstatus==false)
		{
			((Activity) context).runOnUiThread(new Runnable(){
				public void run(){
					if(guiseektime!=null)
					{
						Log.i(TAG,"Showing slider");
						sliderstatus=true;
					}
				}
				});
		}
	}
	
	/**
	 * Mirror of showtimeslider: it clears sliderstatus on the UI thread when the seek bar exists.
	 */
	public void hidetimeslider()
	{
		if(sliderstatus==true)
		{
			((Activity) context).runOnUiThread(new Runnable(){
				public void run(){
		        		if(guiseektime!=null)
		        		{
		        			Log.i(TAG,"Hiding slider");
		        			sliderstatus=false;
		        		}
				}
				});
		}
	}
	
	/**
	 * Called from the draw loop while loading. It keeps posting until the first posted runnable
	 * clears cnotsetyet, so a few frames may post the same colouring. Team values of -1 or outside
	 * 1 to 5 leave the text white.
	 */
	public void setnamecolor()
	{		
		if(cnotsetyet)
		{
			((Activity) context).runOnUiThread(new Runnable(){
				public void run(){
					try
					{
						// Any exception, such as currentlevel still being null, is logged, and the
						// flag below is still cleared, so the colouring is not retried.
						if(currentlevel.ateami!=-1)
						{
							int atm=currentlevel.ateami;
							if(attcallsign!=null)
							{
								// 1=red, 2=cyan, 3=yellow, 4=green, 5=magenta
								if(atm==1)attcallsign.setTextColor(0xFFFF0000);
								if(atm==2)attcallsign.setTextColor(0xFF00FFFF);
								if(atm==3)attcallsign.setTextColor(0xFFFFFF00);
								if(atm==4)attcallsign.setTextColor(0xFF00FF00);
								if(atm==5)attcallsign.setTextColor(0xFFFF00FF);
							}
						}
						if(currentlevel.dteami!=-1)
						{
							int dtm=currentlevel.dteami;
							if(defcallsign!=null)
							{
								if(dtm==1) defcallsign.setTextColor(0xFFFF0000);
								if(dtm==2) defcallsign.setTextColor(0xFF00FFFF);
								if(dtm==3) defcallsign.setTextColor(0xFFFFFF00);
								if(dtm==4) defcallsign.setTextColor(0xFF00FF00);
								if(dtm==5) defcallsign.setTextColor(0xFFFF00FF);
							}
						}
					}
					catch(Exception ex)
					{
						Log.w(TAG,"warning could not set color of text fields");
					}
					cnotsetyet=false;
				}
			});
		}
	}
	
	/**
	 * Maps the level frame onto the seek bar's 0 to 8000 scale. Frame 1500 of 3000 gives
	 * 8000*1500/3000.01, truncated to 3999. The 0.01 keeps a zero maxframes from dividing by zero.
	 * Nothing is posted while the user drags, so the thumb follows the finger.
	 */
	public void updatetimeslider()
	{
		float nowframe=currentlevel.currentframe;
		float totframe=currentlevel.maxframes;
		final int progress=(int)(8000.0*nowframe/(0.01f+totframe));
		if(!doupdateframe)
		{
			((Activity) context).runOnUiThread(new Runnable(){
				public void run(){
					if(guiseektime!=null)
					{
						guiseektime.setProgress(progress);
					}
				}
			});
		}				
	}
	
	
	/**
	 * Called once, when the replay starts. It drops the loading drawable behind the GL view and
	 * hides the loading bar and status text.
	 */
	public void clearBackground()
	{
		Log.i(TAG,"clear Background called");
		if(glview!=null)
		{
			((Activity) context).runOnUiThread(new Runnable(){
				public void run(){
					glview.setBackgroundResource(0);
						if(loadingbar!=null)
						{
							loadingbar.setVisibility(View.INVISIBLE);
						}
						if(txtloadstatus!=null)
						{
							txtloadstatus.setVisibility(View.INVISIBLE);
						}
				}
			});
		}
	}
	
	/**
	 * Reads the stored volume (0.8 if none is stored) and rebuilds the player from scratch,
	 * releasing any previous player first. It starts at 0.1 on both channels, or 0 with music
	 * off, and the draw loop raises it later.
	 */
	public void initmusic()
	{
		// The volume stored under musicvolume becomes maxmusicvolume, the ceiling the draw loop
		// fades toward.
		SharedPreferences settingsfile=context.getSharedPreferences("com.cylara.geosword.prefs",Context.MODE_PRIVATE);	
		maxmusicvolume=settingsfile.getFloat("musicvolume", 0.8f);
		
		// Any earlier player is released before a new one replaces it, so calling initmusic again
		// does not leave two players behind.
		if(musicplayer!=null)
		{
			Log.i(TAG,"Releasing music player");
			musicplayer.release();
			musicplayer=null;
		}
		// Reset so the draw loop waits for this player's onPrepared before calling start on it.
		musicisreadytoplay=false;
		musicstartedplaying=false;
		
		Log.i(TAG,"new media player");
		musicplayer=new MediaPlayer();
		musicplayer.reset();											
		Log.i(TAG,"setting stream type and volume music player");
		musicplayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		if(musicflag)
		{
			musicplayer.setVolume(0.1f, 0.1f);
		}
		else
		{
			musicplayer.setVolume(0.0f, 0.0f);
		}
		
		// Returning true tells MediaPlayer the error is handled, so no completion callback
		// follows. The error is only logged.
		musicplayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra)
            {
                Log.e(TAG,"Error with media player:what:"+what+" extra:"+extra);                  
                return true;
            }
        });
		//see if there are custom music files to play instead
		checkcustommusic();
        // loadaudiotrack reads usecustommusic and custommusicfilename, which checkcustommusic has
        // just set, so these two calls must keep this order.
        loadaudiotrack();
	}
	
	/**
	 * Looks in the public Music folder under stardancer/battlemusic. If it holds readable files
	 * whose paths end in mp3, ogg or m4a, it picks one at random for loadaudiotrack.
	 */
	private void checkcustommusic()
	{
		// Cleared first, so an empty folder or any exception leaves the bundled tracks in use.
		usecustommusic=false;
		try
		{
			File ffiles=new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC) + "/stardancer/battlemusic");
			try
			{							
				// Creates the folder when it is missing. A failure is only logged, and the
				// directory and read checks below decide what happens.
				ffiles.mkdirs();							
			}
			catch(Exception exf)
			{
				Log.w(TAG,"error mkdir");
			}
			
			if(ffiles.isDirectory() && ffiles.canRead())
		    {
				File[] folderfiles=ffiles.listFiles();
				// listFiles returns null when the folder cannot be listed, which skips the choice.
				if(folderfiles!=null)
				{
					int ss=folderfiles.length;
					File f;
					int mcount=0;
					for(int i=0;i<ss;i++)
					{				
						f=folderfiles[i];
						if(f.isFile() && f.canRead())
						{
							if(f.getAbsolutePath().endsWith("mp3") || f.getAbsolutePath().endsWith("ogg") || f.getAbsolutePath().endsWith("m4a"))
							{
								mcount++;
							}
						}
					}
					if(mcount>0)
					{
						//pick one of the viable tracks at random
						Random mrand=new Random();
						// mindex runs from 1 to mcount. The second pass counts it down over files
						// that pass the same tests as the first, so it stops on the mindex-th
						// match. With three matches and a draw of 2, the second matching file is
						// used.
						int mindex=mrand.nextInt(mcount)+1;
						for(int i=0;i<ss;i++)
						{				
							f=folderfiles[i];
							if(f.isFile() && f.canRead())
							{
								if(f.getAbsolutePath().endsWith("mp3") || f.getAbsolutePath().endsWith("ogg") || f.getAbsolutePath().endsWith("m4a"))
								{
									mindex--;
									if(mindex==0)
									{
										custommusicfilename=f.getAbsolutePath();
										usecustommusic=true;
										return;
									}
								}
							}
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			Log.e(TAG,"error checking custom music");
		}
	}
	
	/**
	 * Gives the current player a data source and starts asynchronous preparation. The prepared
	 * listener then raises musicisreadytoplay, and the draw loop starts playback. Without a player
	 * it does nothing.
	 */
	public void loadaudiotrack()
	{
		if(musicplayer!=null)
		{										
	        
	        //Play one of our 3 default music tracks for the game		            
	        int musictrack=0;
	        // The value 0 to 2 becomes the asset names track1.ogg to track3.ogg. It is drawn even
	        // when a custom file is used, in which case it appears only in the log.
	        musictrack=irand.nextInt(3);
			AssetFileDescriptor fd = null;
			Log.i(TAG,"attempting to open raw resource track "+musictrack);
						        
	        if(usecustommusic==false)
	        {
	        	try
	        	{
	        		fd=assets.openFd("music/track"+(musictrack+1)+".ogg");
	        	}
	        	catch(IOException ex)
	        	{
	        		ex.printStackTrace();
	        	}
	        }
	        
	        // If the asset could not be opened and no custom file is set, nothing is loaded.
	        // musicisreadytoplay then stays false, so the replay runs without music.
	        if(fd!=null || usecustommusic==true)
	        {	     
	        	try
	        	{					        		
	        		Log.i(TAG,"setting data source for music");
					if(usecustommusic==false)
					{
						// An asset opened with openFd lives inside the package file, so its offset
						// and length must be passed along with the descriptor.
						musicplayer.setDataSource(fd.getFileDescriptor(),fd.getStartOffset(),fd.getLength());
						fd.close();
					}
					else
					{
						musicplayer.setDataSource(custommusicfilename);
					}				        		
					
					musicplayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() 
					{	    		    
					    public void onPrepared(MediaPlayer mp) 
					    {	    		    	 
					    	 musicisreadytoplay=true;
					    }
					});			
					
					// Looping keeps the track going for replays longer than it.
					musicplayer.setLooping(true); // Set looping
					// Returns at once. setDataSource must come before it, and start must wait for
					// onPrepared, which is why start sits in the draw loop.
					musicplayer.prepareAsync();
				}							
	        	catch (IllegalArgumentException e1)
	        	{						
	        		e1.printStackTrace();
	        		Log.e(TAG,"Error opening music file - illegala rgument");
				}
	        	catch(IllegalStateException e)
	        	{							
	        		Log.e(TAG,"Error opening music file- illegal state");
	        		e.printStackTrace();
				}
	        	catch (IOException e1)
	        	{
	        		Log.e(TAG,"Error opening music file - io exception");
	        		e1.printStackTrace();
	        	}
	        							
				// Closes the descriptor also when setDataSource threw before the close inside the
				// try. A close that fails here is logged at info level.
				if(fd!=null)
				{
					try
					{
						fd.close();
					}
					catch (IOException e)
					{
						Log.i(TAG,"Error closing audio file - potentially already closed");
					}
				}
			}
		}
	}
	
	
	/**
	 * Runs on the UI thread, since it replaces the content view and creates views. It builds the
	 * GL view first, then the overlays in stacking order: seek bar, two call signs, highlight,
	 * play/pause and screenshot buttons, loading bar and status text. If anything throws, it logs
	 * the stack and returns false.
	 */
	@SuppressLint("NewApi")
    public boolean init3D(Context cx)
	{
		try
		{
			starttime=System.currentTimeMillis();
			
			// Stored first, since the rest of this class reaches the activity through it.
			context=cx;
			
			//Setup custom layout
			((Activity) context).setContentView(R.layout.activity_test);
			
			flay=(FrameLayout)((Activity) context).findViewById(R.id.flaygl);
			
			if(flay!=null)
			{
				Log.d(TAG,"mainview not null setting layout nav stuff");
		        // Lays the content out as if the navigation bar were hidden, keeping the layout
		        // stable when the system bars change.
		        flay.setSystemUiVisibility(
		                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
		                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
			}
			
			// The multiplier 3/(255*3) reduces to 1/255 and the offset is 0, applied to the
			// transparency values set on objects, such as 254 on the sky objects.
			Config.glTransparencyOffset=0.0f;
			Config.glTransparencyMul=3.0f/(255.0f*3.0f);
			
			//Create OpenglesView and add it to our Framelayout
			glview=new GLSurfaceView((Activity) context);
			
			if(flay==null)
			{
				Log.e(TAG,"flay = null");
			}
			// The shaders loaded in onSurfaceCreated need an OpenGL ES 2.0 context, and the
			// version must be set before setRenderer.
			glview.setEGLContextClientVersion(2);
						
			renderer=new MyRenderer();
			
			// setRenderer starts the GL thread, so renderer callbacks may already run while the
			// rest of init3D builds widgets. The runnables posted from the draw loop test the
			// widgets they touch for null first.
			glview.setRenderer(renderer);
			
			// If the layout lacks flaygl, flay is null and this call throws, so init3D returns
			// false through the catch.
			flay.addView(glview);

				     
			//GUI Elements below...
			
			guiseektime=new SeekBar((Activity) context);
			// Created disabled and enabled in enabledHUD. The maximum of 8000 is the scale that
			// updatetimeslider and the level's setframex use.
			guiseektime.setEnabled(false);
			guiseektime.setMax(8000);
			guiseektime.setBackgroundResource(R.drawable.menu_seekbar_selector3);
			guiseektime.setProgressDrawable(guiseektime.getBackground());
			
			// getThumb exists from API 16 on. With alpha 0 the thumb is invisible and only the bar
			// shows.
			if(Build.VERSION.SDK_INT>=16)
			{
				guiseektime.getThumb().setAlpha(0);
			}
			
			DisplayMetrics metrics=new DisplayMetrics();
			((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(metrics);					
			int actualWidth = metrics.widthPixels;
            int actualHeight = metrics.heightPixels;
		        
            // Sized from the screen: on 1920 by 1080 this gives left 48, top 972, width 1824 and
            // height 70 pixels.
            FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
    				LayoutParams.MATCH_PARENT);
        	params.gravity=Gravity.START | Gravity.TOP;
        	params.leftMargin=(int) (actualWidth*0.025f);
        	params.topMargin=(int)(actualHeight*0.9f);
        	params.width=(int) (actualWidth*0.95f);
        	params.height=(int)(actualHeight*0.065f);
        	guiseektime.setLayoutParams(params);
        
        	// getLayoutParams returns the same params object set above, so these lines repeat the
        	// same width and height.
        	guiseektime.getLayoutParams().width=(int) (actualWidth*0.95f);
        	guiseektime.getLayoutParams().height=(int)(actualHeight*0.065f);
        	if(viewmode==true)
			{
				guiseektime.setVisibility(View.INVISIBLE);
			}
			flay.addView(guiseektime);
			
			// Dragging sets doupdateframe and asks the level to seek through setframe and
			// setframex. Progress changes are forwarded only during a drag, so updatetimeslider's
			// own setProgress calls are not fed back. Releasing clears the request with setframex
			// -1.
			guiseektime.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){				  
				   public void onStopTrackingTouch(SeekBar seekBar) {
					   	doupdateframe=false;
					   	currentlevel.setframe=false;
				   		currentlevel.setframex=-1.0f;
				   }
				   public void onStartTrackingTouch(SeekBar seekBar) {
				   		doupdateframe=true;
				   		if(currentlevel!=null)
				   		{
					   		currentlevel.setframe=true;
					   		currentlevel.setframex=seekBar.getProgress(); 
					   		// While paused, raising ijustpaused lets the draw loop run one level
					   		// update, so the sought frame is drawn.
					   		if(replaymode==false)
							{
					   			ijustpaused=true;
							}
				   		}
				   }
				   public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {    
				    if(doupdateframe)
				    {
					    if(currentlevel!=null)
					    {				    
						   		currentlevel.setframe=true;
						   		currentlevel.setframex=progress;
						   		if(replaymode==false)
								{
						   			ijustpaused=true;
								}
					    }
				    }
				   }
				});
			
			
			// Upper-casing with Locale.ENGLISH keeps the result independent of the device
			// language. The view stays hidden until enabledHUD.
			attcallsign=new TextView((Activity) context);
			attcallsign.setTextColor(0xFFFFFFFF);
			attcallsign.setVisibility(TextView.INVISIBLE);
			attcallsign.setText(attackercallsign.toUpperCase(Locale.ENGLISH));
			FrameLayout.LayoutParams paramsTT=new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			paramsTT.gravity=Gravity.START | Gravity.TOP;
			paramsTT.leftMargin=(int) (actualWidth*0.1f);
			paramsTT.topMargin=(int) (actualHeight*0.17f);
			paramsTT.width=LayoutParams.WRAP_CONTENT;
			paramsTT.height=LayoutParams.WRAP_CONTENT;
			attcallsign.setLayoutParams(paramsTT);
			flay.addView(attcallsign);
			
			defcallsign=new TextView((Activity) context);
			defcallsign.setTextColor(0xFFFFFFFF);
			defcallsign.setVisibility(TextView.INVISIBLE);
			defcallsign.setText(defendercallsign.toUpperCase(Locale.ENGLISH));
			FrameLayout.LayoutParams paramsTT2=new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			paramsTT2.gravity=Gravity.START | Gravity.TOP;
			// Placed at 60% of the width, against 10% for the other call sign, with both at 17% of
			// the height.
			paramsTT2.leftMargin=(int) (actualWidth*0.6f);
			paramsTT2.topMargin=(int) (actualHeight*0.17f);
			paramsTT2.width=LayoutParams.WRAP_CONTENT;
			paramsTT2.height=LayoutParams.WRAP_CONTENT;
			defcallsign.setLayoutParams(paramsTT2);
			flay.addView(defcallsign);
			
			
			btnhighlight=new Button((Activity) context);
			btnhighlight.setEnabled(true);
			btnhighlight.setActivated(false);
			btnhighlight.setVisibility(Button.INVISIBLE);
			btnhighlight.setBackgroundResource(R.drawable.battle_highlight);
			FrameLayout.LayoutParams paramsF3=new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
        	paramsF3.gravity=Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        	paramsF3.topMargin=(int) (actualHeight*0.025f);
        	paramsF3.width=(int)(actualWidth*0.085f);
        	// Height follows the width: 0.085 of 1920 is 163 pixels, and 163*1.0204081632653 gives
        	// 166.
        	paramsF3.height=(int)(paramsF3.width*1.0204081632653f);
        	btnhighlight.setLayoutParams(paramsF3);
        	btnhighlight.getLayoutParams().width=(int) (actualWidth*0.085f);
        	btnhighlight.getLayoutParams().height=(int)(paramsF3.width*1.0204081632653f);								        	
			flay.addView(btnhighlight);
			
			// The click runs on the UI thread. The GL thread reads highlight on each drawn frame
			// to set showstats, and the activated state selects the button's drawable.
			btnhighlight.setOnClickListener(new View.OnClickListener() {
		         public void onClick(View v) {
		        //Toggle highlight
		        highlight=!highlight;
		        if(highlight==true)
			    {
		        	btnhighlight.post(new Runnable() {
		   	         public void run() {		   	        
		   	     		btnhighlight.setActivated(true);//set true
		   	         }
		   	     	});
		        	
			    }
		        else
			    {
		        	btnhighlight.post(new Runnable() {
			   	         public void run() {
			   	            btnhighlight.setActivated(false);
			   	         }
			   	    });
			    }
		         }
		      });
			
			////Button for pause/play media
			mediaplaypause=new Button((Activity) context);
			// Starts activated, to match the initial true value of replaymode.
			mediaplaypause.setEnabled(true);
			mediaplaypause.setActivated(true);
			mediaplaypause.setVisibility(Button.INVISIBLE);
			mediaplaypause.setBackgroundResource(R.drawable.media_button_play_pause);
			FrameLayout.LayoutParams paramsF=new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
        	paramsF.gravity=Gravity.START | Gravity.TOP;
        	paramsF.leftMargin=(int) (actualWidth*0.02f);
        	paramsF.topMargin=(int) (actualHeight*0.025f);
        	paramsF.width=(int)(actualWidth*0.065f);
        	paramsF.height=(int)(paramsF.width*0.91f);
        	mediaplaypause.setLayoutParams(paramsF);
			// getLayoutParams returns paramsF, so this widens it to 10% of the width, and the next
			// line's height uses that new width. On 1920 pixels this gives width 192 and height
			// 174.
			mediaplaypause.getLayoutParams().width=(int) (actualWidth*0.1f);
			mediaplaypause.getLayoutParams().height=(int)(paramsF.width*0.91f);														        	
			flay.addView(mediaplaypause);
			
			// Pausing also raises ijustpaused, so the next step still updates the level once. The
			// draw loop then pauses or restarts the music from replaymode.
			mediaplaypause.setOnClickListener(new View.OnClickListener() {
		         public void onClick(View v) {
		        //Toggle Replay/Paused
		        replaymode=!replaymode;
		        if(replaymode==true)
			    {
		        	mediaplaypause.post(new Runnable() {
		   	         public void run() {		   	        
		   	     		mediaplaypause.setActivated(true);//set true
		   	         }
		   	     	});
		        	
			    }
		        else
			    {
		        	ijustpaused=true;//also set flag high so we update 1 frame
		        	mediaplaypause.post(new Runnable() {
			   	         public void run() {
			   	            mediaplaypause.setActivated(false);
			   	         }
			   	    });
			    }
		         }
		      });
			
			mediatakepicture=new Button((Activity) context);
			mediatakepicture.setEnabled(true);
			mediatakepicture.setActivated(false);
			mediatakepicture.setVisibility(Button.INVISIBLE);
			mediatakepicture.setBackgroundResource(R.drawable.media_button_screenshot);
			FrameLayout.LayoutParams paramsG=new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			paramsG.gravity=Gravity.START | Gravity.TOP;
        	paramsG.leftMargin=(int) (actualWidth*0.895f);
        	paramsG.topMargin=(int) (actualHeight*0.025f);
        	paramsG.width=(int)(actualWidth*0.065f);
        	paramsG.height=(int)(paramsG.width*1.0f);
			mediatakepicture.setLayoutParams(paramsG);
			// As with the play/pause button, this replaces paramsG's width with 10% of the screen,
			// and the height below copies it, giving a square.
			mediatakepicture.getLayoutParams().width=(int) (actualWidth*0.1f);
			mediatakepicture.getLayoutParams().height=(int)(paramsG.width*1.0f);
			
			flay.addView(mediatakepicture);
			
			mediatakepicture.setOnClickListener(new View.OnClickListener() {
		         public void onClick(View v) {
		        	// A click is ignored while a capture is in flight. Otherwise takeshot and
		        	// takingshot are raised together, and the GL thread picks up takeshot after
		        	// its next display.
		        	if(takingshot==false)
		        	{
		        		takeshot=true;	
		        		takingshot=true;
		        		mediatakepicture.post(new Runnable() {
			   	         public void run() {
			   	            mediatakepicture.setActivated(true);
			   	         }
			   	    	});
		        	}
		         }
		      });
				
			// Shares the seek bar's position. The loading code eases loadingprogress toward its
			// maximum of 10000.
			loadingbar=new SeekBar((Activity) context);
			loadingbar.setEnabled(false);
			loadingbar.setMax(10000);		
			loadingbar.setBackgroundResource(R.drawable.menu_seekbar_selector3);
			loadingbar.setProgressDrawable(loadingbar.getBackground());
			
			if(Build.VERSION.SDK_INT>=16)
			{
				loadingbar.getThumb().setAlpha(0);
			}
			
			FrameLayout.LayoutParams params2=new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
        			LayoutParams.MATCH_PARENT);
	       	params2.gravity=Gravity.START | Gravity.TOP;
	       	params2.leftMargin=(int) (actualWidth*0.025f);
	       	params2.topMargin=(int)(actualHeight*0.9f);	       	
	       	params2.width=(int) (actualWidth*0.95f);
	       	params2.height=(int)(actualHeight*0.065f);
	       	loadingbar.setLayoutParams(params2);
	       
	       	loadingbar.getLayoutParams().width=(int) (actualWidth*0.95f);
	       	loadingbar.getLayoutParams().height=(int)(actualHeight*0.065f);
	       	if(viewmode==true)
			{
				loadingbar.setVisibility(View.INVISIBLE);
			}
			flay.addView(loadingbar);
			
			txtloadstatus=new TextView((Activity) context);
			txtloadstatus.setText("Loading...");
			txtloadstatus.setTextSize(18);
			txtloadstatus.setTextColor(0xFFFFFFFF);
			FrameLayout.LayoutParams params3=new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
	       	params3.gravity=Gravity.CENTER;
	       	txtloadstatus.setLayoutParams(params3);
	       
	       	txtloadstatus.setVisibility(View.VISIBLE);
	       	txtloadstatus.setGravity(Gravity.CENTER);
			flay.addView(txtloadstatus);
			
			// Logs whole seconds only: an elapsed 2700 ms is logged as 2s.
			long elapsedtime;
			elapsedtime=System.currentTimeMillis()-starttime;
			if(elapsedtime>1000)
			{
				Log.i(TAG,"Time taken to init3D:"+(elapsedtime/1000)+"s.");
			}
			else
			{
				Log.i(TAG,"Time taken to init3D:less than 1 second.");
			}
			
			return true;
		}
		catch(Exception ex)
		{
			// Logs one line per stack frame, with class, method and line number, before reporting
			// the failure.
			for(int ii=0;ii<ex.getStackTrace().length;ii++)
			{
				Log.e(TAG, ex.getStackTrace()[ii].getClassName()+" "+ex.getStackTrace()[ii].getMethodName()+" "+ex.getStackTrace()[ii].getLineNumber());
			}
			Log.e(TAG,"Unable to initialise 3D environment");
			return false;
		}
	}
	
	/**
	 * Its callbacks run on the GL thread and write fbuffer, world, camera and currentlevel, which
	 * UI-thread code also reads.
	 */
	class MyRenderer implements GLSurfaceView.Renderer
	{
		/**
		 * Time of the last level step. 0 means no frame has run yet.
		 */
		public long updatetime=0;
		public MyRenderer()
		{
			
		}
		
		/**
		 * Loads eight vertex and fragment shader pairs from raw resources and rebuilds the array.
		 * It runs on every surface creation, before any world exists.
		 */
		public void onSurfaceCreated(javax.microedition.khronos.opengles.GL10 gl, EGLConfig config) {					
			
			Resources res=context.getResources();
			
			long elapsedtime=System.currentTimeMillis();
			//Shaders
			Log.i(TAG,"TIME:(READING SHADERS):"+System.currentTimeMillis());
			shaderbasic=new GLSLShader(Loader.loadTextFile(res.openRawResource(R.raw.vertexshader_vbasic)),
					Loader.loadTextFile(res.openRawResource(R.raw.fragmentshader_vbasic)));
			
			shaderlighting = new GLSLShader(
					Loader.loadTextFile(res.openRawResource(R.raw.vertexshader_laser)),
					Loader.loadTextFile(res.openRawResource(R.raw.fragmentshader_laser)));
			
			shaderlightingbump=new GLSLShader(
					Loader.loadTextFile(res.openRawResource(R.raw.vertexshader_cbump2)),
					Loader.loadTextFile(res.openRawResource(R.raw.fragmentshader_diffspecbump2)));
			
			shaderbasicwcolor=new GLSLShader(Loader.loadTextFile(res.openRawResource(R.raw.vertexshader_vbasicwcolor)),
					Loader.loadTextFile(res.openRawResource(R.raw.fragmentshader_vbasicwcolor)));
			
			shaderlightingbumpwcolor=new GLSLShader(
					Loader.loadTextFile(res.openRawResource(R.raw.vertexshader_cbumpwcolor)),					
					Loader.loadTextFile(res.openRawResource(R.raw.fragmentshader_diffspecbumpwcolor)));
			
			shadercorona=new GLSLShader(
					Loader.loadTextFile(res.openRawResource(R.raw.vertexshader_corona)),					
					Loader.loadTextFile(res.openRawResource(R.raw.fragmentshader_corona)));
			
			shaderbasiccoloronly=new GLSLShader(
					Loader.loadTextFile(res.openRawResource(R.raw.vertexshader_vbasiccoloronly)),					
					Loader.loadTextFile(res.openRawResource(R.raw.fragmentshader_vbasiccoloronly)));
			
			shaderbeambisect=new GLSLShader(Loader.loadTextFile(res.openRawResource(R.raw.vertexshader_cbumpbisect)),					
				Loader.loadTextFile(res.openRawResource(R.raw.fragmentshader_diffspecbumpbisect)));
			
			//Put all shaders into a array
			shaders=new GLSLShader[8];
			// This index order is the one Level3 receives.
			shaders[0]=shaderbasic;
			shaders[1]=shaderlighting;
			shaders[2]=shaderlightingbump;
			shaders[3]=shaderbasicwcolor;
			shaders[4]=shaderlightingbumpwcolor;
			shaders[5]=shadercorona;
			shaders[6]=shaderbasiccoloronly;
			shaders[7]=shaderbeambisect;
			
			elapsedtime=System.currentTimeMillis()-elapsedtime;
			if(elapsedtime>1000)
			{
				Log.i(TAG,"Time taken to load shaders:"+(elapsedtime/1000)+"s.");
			}
			else
			{
				Log.i(TAG,"Time taken to load shaders:less than 1 second.");
			}
		}
				
		/**
		 * Disposes any old framebuffer, builds one of the new size and hands it to an existing
		 * level. The three worlds are built only on the first call.
		 */
		public void onSurfaceChanged(javax.microedition.khronos.opengles.GL10 gl, int width, int height)
		{
			if(fbuffer!=null){fbuffer.dispose();}
			
			fbuffer=new FrameBuffer(width,height);
			if(currentlevel!=null)
			{
				currentlevel.fbuffer=fbuffer;
			}
			
			if(world==null)
			{
				world=new World();
				world.setClippingPlanes(10.0f, 10000.0f);
				
				skyboxworld=new World();
				// The outer cube's corners lie 600*sqrt(3), about 1039 units, from the sky camera,
				// well inside this 5000 far plane.
				skyboxworld.setClippingPlanes(5.0f, 5000.0f);
				
				//for loading and being ready
				uiworld=new World();
			
				// The UI world only needs a short range in front of its camera.
				uiworld.setClippingPlanes(0.1f, 100.0f);
				
				// Asks the jPCT helper to reclaim memory once the worlds are created.
				MemoryHelper.compact();
			
			}
		}
		
		/**
		 * On each frame it updates the loading UI until the replay starts, builds the skybox and
		 * level once, and steps the level only when more than 15 ms have passed. It then manages
		 * the music, renders the three worlds and handles any screenshot request.
		 */
		public void onDrawFrame(GL10 gl)
		{	
						
			//before ready update textview
			if(startedreplay==false)
			{	
				// loadingprogress eases by 0.85% of the remaining gap per frame: from 1 it grows
				// by 84, to 85. The int cast drops steps below 1, so it stops 117 short of its
				// target, at 9883 once loaded and 9683 before. Until the level object exists the
				// bar stays at 1.
				try
				{
					setLoadingBar(loadingprogress);
					if(currentlevel!=null)
					{
						if(currentlevel.levelloaded==true)
						{
							loadingprogress+=(int)((10000-loadingprogress)*0.0085f);
							setLoadingStatus(currentlevel.lprog+1);
							setnamecolor();
						}
						else
						{
							//otherwise show 0% if we havent started loading yet
							loadingprogress+=(int)((9800-loadingprogress)*0.0085f);
							setLoadingStatus(0);
						}
					}
				}
				catch(Exception ex)
				{
					Log.e(TAG,"Error setting loading bar");
				}
			}
			
			//create skybox and camera now
			if(currentlevel==null && world!=null && fbuffer!=null)
			{
				// The level and skybox are built on the GL thread, on the first frame that has
				// both a world and a framebuffer, since they need the shaders and skyboxworld made
				// by the earlier callbacks.
				timetoready=System.currentTimeMillis();
				
				createskybox();
				
				skyboxcam=skyboxworld.getCamera();
								
				skyboxcam.setFOV(1.5f);								

				//Construct level
				currentlevel=new Level3(1,world,assets,shaders,replayfile,viewmode,musicflag);
			}
			
			if(updatetime==0){updatetime=System.currentTimeMillis();}
			//Set camera to self...
			if(camera==null && world!=null)
			{
				// The main camera comes from world once world exists. freelook and the sky
				// orientation copy both use it.
				camera=world.getCamera();
			}
										
			if(currentlevel!=null)
			{
				// Once the level reports it is safe to exit, nothing more is updated or drawn.
				// With failexit the activity is also finished.
				if(currentlevel.safetoexit==true)
				{
					if(currentlevel.failexit==true)
					{
						Log.w(TAG, "Fail Exit signalled");
						try
						{
							((Activity)context).finish();
						}
						catch(Exception ex)
						{
							Log.e(TAG, "fail exit failed to finish");
						}
						return;
					}
					return;
				}
				
				if(currentlevel.levelloaded==true)
				{		
					// A level built before a framebuffer or camera existed is given them here.
					if(currentlevel.world==null)currentlevel.world=world;				
		    		if(currentlevel.fbuffer==null)currentlevel.fbuffer=fbuffer;
		    		if(currentlevel.camera==null)currentlevel.camera=camera;    		    	   
		    		// Runs once, on the first loaded frame, because firstupdate is cleared in the
		    		// step below.
		    		if(firstupdate==true)
		    		{
		    			// clear the loader's cache
		    			com.threed.jpct.Loader.clearCache();		    			
		    			// release as much memory as possible
		    			com.threed.jpct.util.MemoryHelper.compact();		    			
		    		}		    		
		    		
	    			// The level steps only when more than 15 ms have passed since the last step,
	    			// or at once on the first loaded frame.
	    			if(Math.abs(System.currentTimeMillis()-updatetime)>15 || firstupdate==true)
		    		{
	    				frametime=Math.abs(System.currentTimeMillis()-updatetime);
	    				if(firstupdate==false)
	    				{
	    					// Counts the frames lost since the last step. 50 ms gives (50-16)/16 =
	    					// 2, 20 ms gives 0, and 100 ms gives 5, which is capped to 4.
	    					skipnum=(int)((frametime-16)/16);
	    					if(skipnum>4)skipnum=4;
	    					if(skipnum<0)skipnum=0;
	    					currentlevel.skipnum=skipnum;
	    				}
	    				
	    				updatetime=System.currentTimeMillis();
	    				//update levels 3d info only at this interval
	    				if(firstupdate)firstupdate=false;	    		    		
	    		    	    		    	
	    		    	// When paused with no pending single-frame request, the level stays frozen
	    		    	// and touch steers the camera. Otherwise the level steps, and while paused
	    		    	// the request is used up, so only one step runs.
	    		    	if(startedreplay==true && replaymode==false && ijustpaused==false)
	    		    	{
	    		    		freelook();
	    		    	}
	    		    	else
	    		    	{
	    		    		currentlevel.update();
	    		    		if(replaymode==false)
		    		    	{
	    		    			ijustpaused=false;
		    		    	}
	    		    	}
	    		    	
	    		    	// The replay starts at level frame 10. The loading UI goes, the HUD
	    		    	// appears, and the time since level construction is logged.
	    		    	if(currentlevel.currentframe>=10 && startedreplay==false)
	    		    	{
	    		    		clearBackground();
	    		    		startedreplay=true;
	    		    		enabledHUD();//make gui elements visible
	    		    				    		    			    		    	
	        				long elapsedtime;	        				
	        				elapsedtime=System.currentTimeMillis()-timetoready;
	        				if(elapsedtime>1000)
	        				{
	        					Log.i(TAG,"Time taken to prepare 3d scene and be ready:"+(elapsedtime/1000)+"s.");
	        				}
	        				else
	        				{
	        					Log.i(TAG,"Time taken to prepare 3d scene and be ready:less than 1 second.");
	        				}
	    		    	}
	    		    	if(startedreplay==true)
	    		    	{
	    		    		updatetimeslider();		    				    		    	
	    		    		// The first start comes only after the replay has begun and the player
	    		    		// is prepared. The flag is raised before start, so a start that throws
	    		    		// is retried by the restart branch below while replay runs.
	    		    		if(musicisreadytoplay==true && musicstartedplaying==false)
	    		    		{	    		    			
	    		    			musicstartedplaying=true;
	    		    			if(musicplayer!=null)
	    		    			{
	    		    				try
	    		    				{
	    		    					musicplayer.start();
	    		    				}
	    		    				catch(Exception ex)
	    		    				{
	    		    					Log.e(TAG,"error starting audio playback");
	    		    				}
	    		    			}
	    		    		}
	    		    	}		    				        	
	    		    	
	    		    	//update music player volume (but only if playing!)
	    		    	if(musicstartedplaying==true && musicplayer!=null)
	    		    	{
	    		    		// Volume is set on every step while the track plays. A state error
	    		    		// from the player is caught and logged.
	    		    		try
	    		    		{		    		    				    		    				
	    		    			if(musicplayer.isPlaying())
	    		    			{
	    		    				//between frames 400-1000 music volume fades in until it reaches the max volume
	    		    				//over the last 300 frames it fades back out towards 0.1f
	    		    				if(replaymode==true)
	    		    				{
	    		    					if(currentlevel!=null)
		    		    				{
		    		    					// The fade-in test comes first, so in a replay shorter
		    		    					// than 1300 frames, frames that fall in both windows
		    		    					// fade in. With maxframes 1000, frame 800 fades in
		    		    					// although it lies within the last 300.
		    		    					if(currentlevel.currentframe<1000 && currentlevel.currentframe>400)
		    		    					{
		    		    							if(musicflag)
		    		    							{
		    		    								// Fade-in over frames 401..999, from 0.1 at frame
		    		    								// 400 rising linearly to maxmusicvolume at 1000.
		    		    								// With a maximum of 0.65, frame 700 gives
		    		    								// 0.1+0.55*300/600 = 0.375.
		    		    								float fadevolume=0.1f+(maxmusicvolume-0.1f)*(currentlevel.currentframe-400)/600.0f;
		    		    								musicplayer.setVolume(fadevolume, fadevolume);
		    		    							}
		    		    							else
		    		    							{
		    		    								musicplayer.setVolume(0.0f,0.0f);
		    		    							}
		    		    					}
		    		    					else if(currentlevel.currentframe>(currentlevel.maxframes-300))
			    		    				{		    		    					
			    		    						if(musicflag)
			    		    						{
			    		    							// With a maximum of 0.8 and maxframes 3000, frame
			    		    							// 2850 gives 0.1+0.7*150/300 = 0.45, and the last
			    		    							// frame gives 0.1.
			    		    							float fadevolume=0.1f+(maxmusicvolume-0.1f)*(currentlevel.maxframes-currentlevel.currentframe)/(300.0f);
			    		    							musicplayer.setVolume(fadevolume, fadevolume);
			    		    						}
			    		    						else
			    		    						{
			    		    							musicplayer.setVolume(0.0f,0.0f);
			    		    						}
			    		    				}
		    		    					else if(currentlevel.currentframe<=400)
		    		    					{
		    		    							if(musicflag)
		    		    							{
		    		    								musicplayer.setVolume(0.1f, 0.1f);
		    		    							}
		    		    							else
		    		    							{
		    		    								musicplayer.setVolume(0.0f,0.0f);
		    		    							}
		    		    					}
		    		    					else
				    		    			{		    		    				
				    		    					// Between frame 1000 and the last 300 frames, the
				    		    					// track plays at the full stored volume.
				    		    					if(musicflag)
				    		    					{
				    		    						musicplayer.setVolume(maxmusicvolume, maxmusicvolume);
				    		    					}
				    		    					else
				    		    					{
				    		    						musicplayer.setVolume(0.0f,0.0f);
				    		    					}
				    		    			}		    		    					
		    		    				}
	    		    				}
	    		    				else //paused
	    		    				{
	    		    					//pause the track
	    		    					try
	    		    					{
	    		    						// Pausing the replay pauses the track, and the branch
	    		    						// below restarts it when replay resumes.
	    		    						musicplayer.pause();
	    		    					}
	    		    					catch(Exception ex)
	    		    					{
	    		    						Log.i(TAG,"Error pausing track");
	    		    					}
	    		    				}
	    		    			}
	    		    			else
	    		    			{
	    		    				//restart if paused
	    		    				if(replaymode==true)
	    		    				{
	    		    					// Whenever the track is not playing while replay runs,
	    		    					// start is called again.
	    		    					try
	    		    					{		    					
	    		    						musicplayer.start();
	    		    					}
	    		    					catch(Exception  ex)
	    		    					{
	    		    						Log.i(TAG,"Error restarting track");
	    		    					}
	    		    				}
	    		    			}
	    		    		}		    				    		    				
	        				catch(Exception ex)
	    		    		{
	        					Log.e(TAG,"Music player most likely in wrong state.");
	    		    		}
	    		    	}
	    		    	    		    	
			        	if(skyboxcam!=null && camera!=null)
			            {
			        		// After the first step, cameraDirection is reused and filled in place.
			        		if(cameraDirection==null)
			                {
			                        cameraDirection=camera.getDirection();
			                }   
			        		else
			        		{
			        			cameraDirection=camera.getDirection(cameraDirection);
			        		}
			                // Only the orientation is copied. The sky camera keeps its own
			                // position.
			                cameraUpVector=camera.getUpVector();   
			        		skyboxcam.setOrientation(cameraDirection,cameraUpVector);
			        		
			        		// Ambient light is reset to full white on every step.
			        		world.setAmbientLight(255, 255, 255);								
						}			        								
			
						// From here on, frames are drawn even on calls that skip the level step.
						dodraw=true;
						
					}
				}			
			}			
			
			// Nothing is rendered until the level has loaded and taken its first step.
			if(firstupdate==false || dodraw==true)
			{
			 	if(currentlevel!=null)
			 	{	
					 if(highlight==true)
					 {
						 currentlevel.showstats=true;
					 }
					 else
					 {
						 currentlevel.showstats=false;
					 }
			 	}				
			 			                 
			    // Render order: clear, draw the sky, then clear depth only, so the scene draws
			    // over the sky whatever its depth. In viewmode the colour buffer is wiped too,
			    // which hides the sky. A second depth clear puts the UI world over everything.
			    fbuffer.clear();
				if(skyboxworld!=null)
				{					
					skyboxworld.renderScene(fbuffer);
					skyboxworld.draw(fbuffer);											
				}										
				
				if(viewmode==true)
				{
					fbuffer.clear();		
				}
				else
				{
					fbuffer.clearZBufferOnly();								
				}						
									
				world.renderScene(fbuffer);
				world.draw(fbuffer);
							
				fbuffer.clearZBufferOnly();
				
				if(uiworld!=null)
				{
					if(currentlevel!=null)
					{
						// The UI camera and the team HP texture are set up once, on the first
						// drawn frame after the level loads.
						if(currentlevel.levelloaded==true && uicam==null)
						{
							uicam=uiworld.getCamera();
							uiworld.setAmbientLight(255, 255, 255);
							uicam.setPosition(0,0,0);
							uicam.lookAt(new SimpleVector(0,0,1));
							
							currentlevel.createteamhptex(uiworld);						
						}
					}
					uiworld.renderScene(fbuffer);//Must render scene for ui world
					uiworld.draw(fbuffer);
				}
				
				fbuffer.display();
				
				// Pixels are read on the GL thread right after display, and only for frames 3 to
				// maxframes-2. The colour conversion and file write run on a worker thread.
				if(takeshot==true && takevideo==false)
				{
					takeshot=false;
					boolean shotstarted=false;
					if(currentlevel!=null)
					{
						int cframe=currentlevel.currentframe;
						if(cframe>2 && cframe<(currentlevel.maxframes-1))
						{
							try
							{
								Log.i(TAG,"Taking screenshot");
								if(glpixels==null)
								{
									glpixels=fbuffer.getPixels();
								}
								else
								{
									glpixels=fbuffer.getPixels(glpixels);
								}
								// glpixels is reused between shots. The click handler raises
								// takeshot only while takingshot is false, and this thread clears
								// takingshot only when it is done, so the buffer is not refilled
								// while it is still being converted. A shot that starts no thread
								// clears takingshot below.
								final int[] glpixels2=glpixels;
								Thread thr1=new Thread(new Runnable() {						
							    public void run(){
									// Convert from abgr to argb with full alpha
							    	try
									{
										final int[] pix =new int[glpixels2.length];
										int alpha = 0xFF << 24;
										int red, green, blue, colour;
										for(int ii = 0; ii < pix.length; ii++){
											colour = glpixels2[ii];
											// Worked example: 0x11223344 gives red 0x22, green
											// 0x3300 and blue 0x440000, so the result is
											// 0xFF443322.
											red = (colour & 0x00FF0000) >> 16;
											green = (colour & 0x0000FF00);
											blue = (colour & 0x000000FF) << 16;
											pix[ii] = alpha | red | green | blue;
										}
									
										// The bitmap takes the framebuffer's current width and
										// height, which must match the pixel count read above.
										Bitmap bmp1=Bitmap.createBitmap(pix,fbuffer.getWidth(),fbuffer.getHeight(),Bitmap.Config.ARGB_8888);
										FileOutputStream fos=null;
										BufferedOutputStream bos=null;
													
										//Save file
										File picfolder;												
										// Saved under Pictures/stardancer/screengrabs, which is
										// created on first use.
										picfolder=new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/stardancer/screengrabs/");
										if(!picfolder.exists())
										{												
											picfolder.mkdirs();
										}
										
										if(picfolder.isDirectory())
										{	
											// The file name is img, then the current milliseconds,
											// an underscore and the replay frame, with a png
											// extension.
											File picfile=new File(picfolder,"img"+System.currentTimeMillis()+"_"+cframe+".png");
											try
											{
												fos=new FileOutputStream(picfile);
												// PNG is lossless, so the quality of 100 has no
												// effect on it.
												bmp1.compress(Bitmap.CompressFormat.PNG,100,fos);
												bos=new BufferedOutputStream(fos,8196);
												bos.flush();
											}
											catch(Exception ex)
											{
												Log.e(TAG,"Error opening file for writing");
											}
											finally
											{
												if(fos!=null){try {fos.close();} catch (Exception e) {Log.e(TAG,"Error with pic fos");}}
												if(bos!=null){try {bos.close();} catch (Exception e) {Log.e(TAG,"Error with pic bos");}}
												// Recycling frees the bitmap's pixel memory at once
												// rather than waiting for collection.
												try {bmp1.recycle();} catch(Exception e_bitmap) {Log.e(TAG,"Error recycling bitmap...");}
											}
										}
									}
									catch(Exception ex)
									{
										Log.e(TAG,"Something's wrong, something's amiss - I fear something terrible has happened...like the sound of a million voices crying out in terror and then were suddenly silenced....");
									}
                                    // Cleared after the worker finishes, whether or not the save
                                    // worked, which re-arms the button.
                                    takingshot=false;
                                    if(mediatakepicture!=null)
                                    {
                                    	mediatakepicture.post(new Runnable() {
      			   	         			public void run() {
      			   	            			mediatakepicture.setActivated(false);
      			   	         			}
      			   	    			});                                    	
                                    }
							   	}
							 });
					// shotstarted becomes true only once the thread has started. Otherwise the
					// block below resets the gate.
					thr1.start();
					shotstarted=true;
					}
						catch(Exception ex)
						{
							Log.e(TAG,"Error with screen grab");
						}
					}
				}
				// No capture thread runs to clear the gate, so it is cleared here and the
				// button turns back to its idle look.
				if(!shotstarted)
				{
					takingshot=false;
					if(mediatakepicture!=null)
					{
						mediatakepicture.post(new Runnable() {
							public void run() {
								mediatakepicture.setActivated(false);
							}
						});
					}
				}
			}
		}
	}				    

	
	}
	/**
	 * Pauses the GL view, disposes the framebuffer and all three worlds, flushes every texture and
	 * drops the level. The first exception silently ends the sequence.
	 */
	public void Pause()
	{
		try
		{
			glview.onPause();
			fbuffer.dispose();
			world.dispose();
			skyboxworld.dispose();
			uiworld.dispose();
			TextureManager.getInstance().flush();
			currentlevel=null;
		}
		catch(Exception ex)
		{
		}
	}
	
	/**
	 * Only resumes the GL thread. Worlds and textures are not rebuilt here.
	 */
	public void Resume()
	{
		glview.onResume();
	}

	/**
	 * Always reports the view as fully opaque.
	 */
	public boolean isFullScreenOpaque() {
		return true;
	}
		
	/**
	 * Loads one planet image, with alpha, as texture ptex and shows it as a billboard sprite in
	 * the sky world at slot 6.
	 */
	private void initplanet()
	{
		InputStream intex1=null;
		try
        {
			// ppi is 1 to 5 at random, unless attplanetid is already in that range.
			int ppi=1+irand.nextInt(5);
			if(attplanetid>0 && attplanetid<6)
			{
				ppi=attplanetid;
			}
			intex1=assets.open("environment/planet"+ppi+".png");            
            
            Texture ptex;
            ptex = new Texture(intex1,true);
            TextureManager.getInstance().addTexture("ptex", ptex);
        } catch (IOException e) {
            Log.e(TAG,"Error opening texture for galaxy");
            e.printStackTrace();
        }
	    finally {
	        // If open threw, intex1 is still null and close throws. That exception is caught and
	        // logged.
	        try {
	        	intex1.close();
	        } catch (Exception e) {
	        	Log.e(TAG,"Error closing intex1");
	        }
	    }
		
		 // A 30 by 30 sprite turned to face the camera, drawn with shaderbasic and placed at (14,
		 // 13, -55) in the sky world.
		 skybox[6]=ExtendedPrimitives.createSprite(30, 30);
		 skybox[6].setBillboarding(true);
		 skybox[6].setTexture("ptex");
		 skybox[6].setTransparencyMode(Object3D.TRANSPARENCY_MODE_DEFAULT);
		 skybox[6].setTransparency(254);
		 skybox[6].setShader(shaderbasic);
		 skybox[6].build();
		 skybox[6].strip();
		 skybox[6].setVisibility(true);			   		
		   		 		   
		 skyboxworld.addObject(skybox[6]);
		 skybox[6].translate(14,13,-55);
	}
    
    /**
     * Builds one or two textured cubes around the sky camera from the asset folders box1 to box3.
     * The outer cube has half size 600. When the device is not flagged low spec, an inner cube of
     * half size 375 is built from a second folder and given a random tilt.
     */
    private void initnebulacube()
	{
    	Texture bk;
        
        // nc2 is bumped when it equals nc, wrapping from 3 to 1, so the two cubes use different
        // folders: nc 3 and nc2 3 give nc2 1.
        int nc=1+irand.nextInt(3);
        int nc2=1+irand.nextInt(3);
        if(nc2==nc)
        {
        	nc2++;
        	if(nc2>3)
        	{
        		nc2=1;
        	}
        }
        
        InputStream intex1=null;
        
        String sfile="/skybox";
		if(isHD==false)
		{
			sfile="/skybox";
		}
			
		//load the textures
		try
        {
        	// Each face texture is registered in the global TextureManager under a fixed name,
        	// which the faces below select.
        	intex1=assets.open("environment/box"+nc+sfile+"bk.jpg");
            
            bk = new Texture(intex1,false);
            
            TextureManager.getInstance().addTexture("skybk", bk);
        } catch (IOException e) {
            Log.e(TAG,"Error opening texture for bk");
            e.printStackTrace();
        }
	    finally {
	        try {
	        	intex1.close();
	        } catch (Exception e) {
	        	Log.e(TAG,"Error closing intex1");
	        }
	    }
		
		try
        {
			intex1=assets.open("environment/box"+nc+sfile+"dn.jpg");
            
            Texture dn = new Texture(intex1,false);
            
            TextureManager.getInstance().addTexture("skydn", dn);
        } catch (IOException e) {
            Log.e(TAG,"Error opening texture for dn");
            e.printStackTrace();
        }
	    finally {
	        try {
	        	intex1.close();
	        } catch (Exception e) {
	        	Log.e(TAG,"Error closing intex1");
	        }
	    }
		
		try
        {
			intex1=assets.open("environment/box"+nc+sfile+"fr.jpg");
            
            Texture fr = new Texture(intex1,false);
            
            TextureManager.getInstance().addTexture("skyfr", fr);
        } catch (IOException e) {
            Log.e(TAG,"Error opening texture for fr");
            e.printStackTrace();
        }
	    finally {
	        try {
	        	intex1.close();
	        } catch (Exception e) {
	        	Log.e(TAG,"Error closing intex1");
	        }
	    }
		
		try
        {
			intex1=assets.open("environment/box"+nc+sfile+"lf.jpg");
            
            Texture lf = new Texture(intex1,false);
            
            TextureManager.getInstance().addTexture("skylf", lf);
        } catch (IOException e) {
            Log.e(TAG,"Error opening texture for lf");
            e.printStackTrace();
        }
	    finally {
	        try {
	        	intex1.close();
	        } catch (Exception e) {
	        	Log.e(TAG,"Error closing intex1");
	        }
	    }
		
		try
        {
			intex1=assets.open("environment/box"+nc+sfile+"rt.jpg");
            
            Texture rt = new Texture(intex1,false);
            
            TextureManager.getInstance().addTexture("skyrt", rt);
        } catch (IOException e) {
            Log.e(TAG,"Error opening texture for rt");
            e.printStackTrace();
        }
	    finally {
	        try {
	        	intex1.close();
	        } catch (Exception e) {
	        	Log.e(TAG,"Error closing intex1");
	        }
	    }
		
		try
        {
			intex1=assets.open("environment/box"+nc+sfile+"up.jpg");
            
            Texture up = new Texture(intex1,false);
            
            TextureManager.getInstance().addTexture("skyup", up);
        } catch (IOException e) {
            Log.e(TAG,"Error opening texture for up");
            e.printStackTrace();
        }
	    finally {
	        try {
	        	intex1.close();
	        } catch (Exception e) {
	        	Log.e(TAG,"Error closing intex1");
	        }
	    }
		
		// The second texture set is loaded only when the device is not flagged low spec, matching
		// the inner cube built later.
		if(com.cylara.geosword.common.Config.ISLOWSPECDEVICE==false)
		{
			try
	        {
				intex1=assets.open("environment/box"+nc2+sfile+"bk.jpg");
	            
	            Texture bk2 = new Texture(intex1,false);
	            
	            TextureManager.getInstance().addTexture("skybk2", bk2);
	        } catch (IOException e) {
	            Log.e(TAG,"Error opening texture for bk2");
	            e.printStackTrace();
	        }
		    finally {
		        try {
		        	intex1.close();
		        } catch (Exception e) {
		        	Log.e(TAG,"Error closing intex1");
		        }
		    }
			
			try
	        {
				intex1=assets.open("environment/box"+nc2+sfile+"dn.jpg");
	            
	            Texture dn2 = new Texture(intex1,false);
	            
	            TextureManager.getInstance().addTexture("skydn2", dn2);
	        } catch (IOException e) {
	            Log.e(TAG,"Error opening texture for dn2");
	            e.printStackTrace();
	        }
		    finally {
		        try {
		        	intex1.close();
		        } catch (Exception e) {
		        	Log.e(TAG,"Error closing intex1");
		        }
		    }
			
			try
	        {
				intex1=assets.open("environment/box"+nc2+sfile+"fr.jpg");
	            
	            Texture fr2 = new Texture(intex1,false);
	            
	            TextureManager.getInstance().addTexture("skyfr2", fr2);
	        } catch (IOException e) {
	            Log.e(TAG,"Error opening texture for fr2");
	            e.printStackTrace();
	        }
		    finally {
		        try {
		        	intex1.close();
		        } catch (Exception e) {
		        	Log.e(TAG,"Error closing intex1");
		        }
		    }
			
			try
	        {
				intex1=assets.open("environment/box"+nc2+sfile+"lf.jpg");
	            
	            Texture lf2 = new Texture(intex1,false);
	            
	            TextureManager.getInstance().addTexture("skylf2", lf2);
	        } catch (IOException e) {
	            Log.e(TAG,"Error opening texture for lf2");
	            e.printStackTrace();
	        }
		    finally {
		        try {
		        	intex1.close();
		        } catch (Exception e) {
		        	Log.e(TAG,"Error closing intex1");
		        }
		    }
			
			try
	        {
				intex1=assets.open("environment/box"+nc2+sfile+"rt.jpg");
	            
	            Texture rt2 = new Texture(intex1,false);
	            
	            TextureManager.getInstance().addTexture("skyrt2", rt2);
	        } catch (IOException e) {
	            Log.e(TAG,"Error opening texture for rt2");
	            e.printStackTrace();
	        }
		    finally {
		        try {
		        	intex1.close();
		        } catch (Exception e) {
		        	Log.e(TAG,"Error closing intex1");
		        }
		    }
			
		    try
		    {
		    	intex1=assets.open("environment/box"+nc2+sfile+"up.jpg");
		            
		        Texture up2 = new Texture(intex1,false);
		            
		        TextureManager.getInstance().addTexture("skyup2", up2);
		    } catch (IOException e) {
		        Log.e(TAG,"Error opening texture for up2");
		        e.printStackTrace();
		    }
			finally {
			    try {
			        intex1.close();
			    } catch (Exception e) {
			    	Log.e(TAG,"Error closing intex1");
			    }
			}
	    }
		
		// Each face is a square at distance ds from the origin, made of two triangles with culling
		// off so it shows from inside. Additive blending lets the layers add their light together.
		float ds=600.0f;
		
		// The face at z = +ds uses skyfr. The next faces use x = +ds (skylf), z = -ds (skybk), x =
		// -ds (skyrt), y = -ds (skydn) and y = +ds (skyup).
		skybox[7]=new Object3D(2);
		skybox[7].setCulling(false);
		skybox[7].addTriangle(new SimpleVector(-1.0f*ds,-1.0f*ds,1.0f*ds), 0.0f, 1.0f, new SimpleVector(1.0f*ds,-1.0f*ds,1.0f*ds), 1.0f, 1.0f, new SimpleVector(1.0f*ds,1.0f*ds,1.0f*ds), 1.0f, 0.0f);						
		skybox[7].addTriangle(new SimpleVector(1.0f*ds,1.0f*ds,1.0f*ds), 1.0f, 0.0f, new SimpleVector(-1.0f*ds,1.0f*ds,1.0f*ds), 0.0f, 0.0f, new SimpleVector(-1.0f*ds,-1.0f*ds,1.0f*ds), 0.0f, 1.0f);
		skybox[7].setTexture("skyfr");
		skybox[7].setTransparencyMode(Object3D.TRANSPARENCY_MODE_ADD);
		skybox[7].setTransparency(254);
		skybox[7].setShader(shaderbasic);
		skybox[7].build();
		skybox[7].strip();
		skybox[7].setVisibility(true);		    
		
		skyboxworld.addObject(skybox[7]);
		
		skybox[8]=new Object3D(2);
		skybox[8].setCulling(false);				
		skybox[8].addTriangle(new SimpleVector(1.0f*ds,-1.0f*ds,-1.0f*ds), 1.0f, 1.0f, new SimpleVector(1.0f*ds,-1.0f*ds,1.0f*ds), 0.0f, 1.0f, new SimpleVector(1.0f*ds,1.0f*ds,1.0f*ds), 0.0f, 0.0f);						
		skybox[8].addTriangle(new SimpleVector(1.0f*ds,1.0f*ds,1.0f*ds), 0.0f, 0.0f, new SimpleVector(1.0f*ds,1.0f*ds,-1.0f*ds), 1.0f, 0.0f, new SimpleVector(1.0f*ds,-1.0f*ds,-1.0f*ds), 1.0f, 1.0f);
		skybox[8].setTexture("skylf");
		skybox[8].setTransparencyMode(Object3D.TRANSPARENCY_MODE_ADD);
		skybox[8].setTransparency(254);						
		skybox[8].setShader(shaderbasic);
		skybox[8].build();
		skybox[8].strip();
		skybox[8].setVisibility(true);
		
		skyboxworld.addObject(skybox[8]);
		
		skybox[9]=new Object3D(2);
		skybox[9].setCulling(false);
		skybox[9].addTriangle(new SimpleVector(-1.0f*ds,-1.0f*ds,-1.0f*ds), 1.0f, 1.0f, new SimpleVector(1.0f*ds,-1.0f*ds,-1.0f*ds), 0.0f, 1.0f, new SimpleVector(1.0f*ds,1.0f*ds,-1.0f*ds), 0.0f, 0.0f);						
		skybox[9].addTriangle(new SimpleVector(1.0f*ds,1.0f*ds,-1.0f*ds), 0.0f, 0.0f, new SimpleVector(-1.0f*ds,1.0f*ds,-1.0f*ds), 1.0f, 0.0f, new SimpleVector(-1.0f*ds,-1.0f*ds,-1.0f*ds), 1.0f, 1.0f);
		skybox[9].setTexture("skybk");
		skybox[9].setTransparencyMode(Object3D.TRANSPARENCY_MODE_ADD);
		skybox[9].setTransparency(254);						
		skybox[9].setShader(shaderbasic);
		skybox[9].build();
		skybox[9].strip();
		skybox[9].setVisibility(true);
		
		skyboxworld.addObject(skybox[9]);
		
		skybox[10]=new Object3D(2);
		skybox[10].setCulling(false);						
		skybox[10].addTriangle(new SimpleVector(-1.0f*ds,-1.0f*ds,-1.0f*ds), 0.0f, 1.0f, new SimpleVector(-1.0f*ds,-1.0f*ds,1.0f*ds), 1.0f, 1.0f, new SimpleVector(-1.0f*ds,1.0f*ds,1.0f*ds), 1.0f, 0.0f);						
		skybox[10].addTriangle(new SimpleVector(-1.0f*ds,1.0f*ds,1.0f*ds), 1.0f, 0.0f, new SimpleVector(-1.0f*ds,1.0f*ds,-1.0f*ds), 0.0f, 0.0f, new SimpleVector(-1.0f*ds,-1.0f*ds,-1.0f*ds), 0.0f, 1.0f);
		skybox[10].setTexture("skyrt");
		skybox[10].setTransparencyMode(Object3D.TRANSPARENCY_MODE_ADD);
		skybox[10].setTransparency(254);						
		skybox[10].setShader(shaderbasic);
		skybox[10].build();
		skybox[10].strip();
		skybox[10].setVisibility(true);				
		
		skyboxworld.addObject(skybox[10]);
				
		skybox[11]=new Object3D(2);
		skybox[11].setCulling(false);
		skybox[11].addTriangle(new SimpleVector(-1.0f*ds,-1.0f*ds,-1.0f*ds), 1.0f, 0.0f, new SimpleVector(1.0f*ds,-1.0f*ds,-1.0f*ds), 0.0f, 0.0f, new SimpleVector(1.0f*ds,-1.0f*ds,1.0f*ds), 0.0f, 1.0f);						
		skybox[11].addTriangle(new SimpleVector(1.0f*ds,-1.0f*ds,1.0f*ds), 0.0f, 1.0f, new SimpleVector(-1.0f*ds,-1.0f*ds,1.0f*ds), 1.0f, 1.0f, new SimpleVector(-1.0f*ds,-1.0f*ds,-1.0f*ds), 1.0f, 0.0f);
		skybox[11].setTexture("skydn");
		skybox[11].setTransparencyMode(Object3D.TRANSPARENCY_MODE_ADD);
		skybox[11].setTransparency(254);
		skybox[11].setShader(shaderbasic);
		skybox[11].build();
		skybox[11].strip();
		skybox[11].setVisibility(true);
		
		skyboxworld.addObject(skybox[11]);
		
		skybox[12]=new Object3D(2);
		skybox[12].setCulling(false);						
		skybox[12].addTriangle(new SimpleVector(-1.0f*ds,1.0f*ds,-1.0f*ds), 1.0f, 1.0f, new SimpleVector(1.0f*ds,1.0f*ds,-1.0f*ds), 0.0f, 1.0f, new SimpleVector(1.0f*ds,1.0f*ds,1.0f*ds), 0.0f, 0.0f);						
		skybox[12].addTriangle(new SimpleVector(1.0f*ds,1.0f*ds,1.0f*ds), 0.0f, 0.0f, new SimpleVector(-1.0f*ds,1.0f*ds,1.0f*ds), 1.0f, 0.0f, new SimpleVector(-1.0f*ds,1.0f*ds,-1.0f*ds), 1.0f, 1.0f);
		skybox[12].setTexture("skyup");
		skybox[12].setTransparencyMode(Object3D.TRANSPARENCY_MODE_ADD);
		skybox[12].setTransparency(254);
		skybox[12].setShader(shaderbasic);
		skybox[12].build();
		skybox[12].strip();
		skybox[12].setVisibility(true);
		
		skyboxworld.addObject(skybox[12]);
		
		if(com.cylara.geosword.common.Config.ISLOWSPECDEVICE==false)
		{
			// The inner cube uses half size 375, which keeps it inside the outer one.
			ds=375.0f;
			
			skybox[13]=new Object3D(2);
			skybox[13].setCulling(false);
			skybox[13].addTriangle(new SimpleVector(-1.0f*ds,-1.0f*ds,1.0f*ds), 0.0f, 1.0f, new SimpleVector(1.0f*ds,-1.0f*ds,1.0f*ds), 1.0f, 1.0f, new SimpleVector(1.0f*ds,1.0f*ds,1.0f*ds), 1.0f, 0.0f);						
			skybox[13].addTriangle(new SimpleVector(1.0f*ds,1.0f*ds,1.0f*ds), 1.0f, 0.0f, new SimpleVector(-1.0f*ds,1.0f*ds,1.0f*ds), 0.0f, 0.0f, new SimpleVector(-1.0f*ds,-1.0f*ds,1.0f*ds), 0.0f, 1.0f);
			skybox[13].setTexture("skyfr2");
			skybox[13].setTransparencyMode(Object3D.TRANSPARENCY_MODE_ADD);
			skybox[13].setTransparency(254);
			skybox[13].setShader(shaderbasic);
			skybox[13].build();
			skybox[13].strip();
			skybox[13].setVisibility(true);		    
			
			skyboxworld.addObject(skybox[13]);				
			
			skybox[14]=new Object3D(2);
			skybox[14].setCulling(false);				
			skybox[14].addTriangle(new SimpleVector(1.0f*ds,-1.0f*ds,-1.0f*ds), 1.0f, 1.0f, new SimpleVector(1.0f*ds,-1.0f*ds,1.0f*ds), 0.0f, 1.0f, new SimpleVector(1.0f*ds,1.0f*ds,1.0f*ds), 0.0f, 0.0f);						
			skybox[14].addTriangle(new SimpleVector(1.0f*ds,1.0f*ds,1.0f*ds), 0.0f, 0.0f, new SimpleVector(1.0f*ds,1.0f*ds,-1.0f*ds), 1.0f, 0.0f, new SimpleVector(1.0f*ds,-1.0f*ds,-1.0f*ds), 1.0f, 1.0f);
			skybox[14].setTexture("skylf2");
			skybox[14].setTransparencyMode(Object3D.TRANSPARENCY_MODE_ADD);
			skybox[14].setTransparency(254);						
			skybox[14].setShader(shaderbasic);
			skybox[14].build();
			skybox[14].strip();
			skybox[14].setVisibility(true);
			
			skyboxworld.addObject(skybox[14]);				
			
			skybox[15]=new Object3D(2);
			skybox[15].setCulling(false);
			skybox[15].addTriangle(new SimpleVector(-1.0f*ds,-1.0f*ds,-1.0f*ds), 1.0f, 1.0f, new SimpleVector(1.0f*ds,-1.0f*ds,-1.0f*ds), 0.0f, 1.0f, new SimpleVector(1.0f*ds,1.0f*ds,-1.0f*ds), 0.0f, 0.0f);						
			skybox[15].addTriangle(new SimpleVector(1.0f*ds,1.0f*ds,-1.0f*ds), 0.0f, 0.0f, new SimpleVector(-1.0f*ds,1.0f*ds,-1.0f*ds), 1.0f, 0.0f, new SimpleVector(-1.0f*ds,-1.0f*ds,-1.0f*ds), 1.0f, 1.0f);
			skybox[15].setTexture("skybk2");
			skybox[15].setTransparencyMode(Object3D.TRANSPARENCY_MODE_ADD);
			skybox[15].setTransparency(254);						
			skybox[15].setShader(shaderbasic);
			skybox[15].build();
			skybox[15].strip();
			skybox[15].setVisibility(true);
			
			skyboxworld.addObject(skybox[15]);				
			
			skybox[16]=new Object3D(2);
			skybox[16].setCulling(false);						
			skybox[16].addTriangle(new SimpleVector(-1.0f*ds,-1.0f*ds,-1.0f*ds), 0.0f, 1.0f, new SimpleVector(-1.0f*ds,-1.0f*ds,1.0f*ds), 1.0f, 1.0f, new SimpleVector(-1.0f*ds,1.0f*ds,1.0f*ds), 1.0f, 0.0f);						
			skybox[16].addTriangle(new SimpleVector(-1.0f*ds,1.0f*ds,1.0f*ds), 1.0f, 0.0f, new SimpleVector(-1.0f*ds,1.0f*ds,-1.0f*ds), 0.0f, 0.0f, new SimpleVector(-1.0f*ds,-1.0f*ds,-1.0f*ds), 0.0f, 1.0f);
			skybox[16].setTexture("skyrt2");
			skybox[16].setTransparencyMode(Object3D.TRANSPARENCY_MODE_ADD);
			skybox[16].setTransparency(254);						
			skybox[16].setShader(shaderbasic);
			skybox[16].build();
			skybox[16].strip();
			skybox[16].setVisibility(true);				
			
			skyboxworld.addObject(skybox[16]);
					
			skybox[17]=new Object3D(2);
			skybox[17].setCulling(false);
			skybox[17].addTriangle(new SimpleVector(-1.0f*ds,-1.0f*ds,-1.0f*ds), 1.0f, 0.0f, new SimpleVector(1.0f*ds,-1.0f*ds,-1.0f*ds), 0.0f, 0.0f, new SimpleVector(1.0f*ds,-1.0f*ds,1.0f*ds), 0.0f, 1.0f);						
			skybox[17].addTriangle(new SimpleVector(1.0f*ds,-1.0f*ds,1.0f*ds), 0.0f, 1.0f, new SimpleVector(-1.0f*ds,-1.0f*ds,1.0f*ds), 1.0f, 1.0f, new SimpleVector(-1.0f*ds,-1.0f*ds,-1.0f*ds), 1.0f, 0.0f);
			skybox[17].setTexture("skydn2");
			skybox[17].setTransparencyMode(Object3D.TRANSPARENCY_MODE_ADD);
			skybox[17].setTransparency(254);
			skybox[17].setShader(shaderbasic);
			skybox[17].build();
			skybox[17].strip();
			skybox[17].setVisibility(true);
			
			skyboxworld.addObject(skybox[17]);
			
			skybox[18]=new Object3D(2);
			skybox[18].setCulling(false);						
			skybox[18].addTriangle(new SimpleVector(-1.0f*ds,1.0f*ds,-1.0f*ds), 1.0f, 1.0f, new SimpleVector(1.0f*ds,1.0f*ds,-1.0f*ds), 0.0f, 1.0f, new SimpleVector(1.0f*ds,1.0f*ds,1.0f*ds), 0.0f, 0.0f);						
			skybox[18].addTriangle(new SimpleVector(1.0f*ds,1.0f*ds,1.0f*ds), 0.0f, 0.0f, new SimpleVector(-1.0f*ds,1.0f*ds,1.0f*ds), 1.0f, 0.0f, new SimpleVector(-1.0f*ds,1.0f*ds,-1.0f*ds), 1.0f, 1.0f);
			skybox[18].setTexture("skyup2");
			skybox[18].setTransparencyMode(Object3D.TRANSPARENCY_MODE_ADD);
			skybox[18].setTransparency(254);
			skybox[18].setShader(shaderbasic);
			skybox[18].build();
			skybox[18].strip();
			skybox[18].setVisibility(true);
			
			skyboxworld.addObject(skybox[18]);
			
			//rotate the inner cube randomly
			float angleX=irand.nextFloat()*4.0f;
			// Angles are drawn between 0 and 4 radians about x and y.
			float angleY=irand.nextFloat()*4.0f;
			
			// The six inner faces share a dummy parent, so the single rotation of the dummy turns
			// the whole inner cube.
			Object3D dummy=Object3D.createDummyObj();
			for(int i=13;i<19;i++)
			{
			    skybox[i].addParent(dummy);
			}
			dummy.rotateX(angleX);
			dummy.rotateY(angleY);					
		}
	}

    /**
     * Built only once, while skybox is still null. Both steps need shaderbasic from
     * onSurfaceCreated and skyboxworld from onSurfaceChanged.
     */
    private void createskybox()
    {
            Log.i(TAG,"TIME:(BEGIN SKYBOX):"+System.currentTimeMillis());
            if(skybox==null)
            {
                    skybox=new Object3D[19];
                    initplanet();
                    initnebulacube();
            }
            Log.i(TAG,"TIME:(END SKYBOX):"+System.currentTimeMillis());
    }
    
    /**
     * Touch steering while paused, run once per level step. A held touch in the left or right 40%
     * turns the camera sideways, in the top or bottom 40% tilts it, and inside the central box
     * moves it forward. Corners both turn and tilt. On a frame 1920 wide, x below 768 or above
     * 1152 turns.
     */
    private void freelook()
    {
	        // A coordinate of -1 means no position, so nothing moves.
	        if(Input.xpos!=-1.0f && Input.ypos!=-1.0f)
	        {	        	
	        	if(Input.down==true)
        		{
		    	if(Input.xpos<(fbuffer.getWidth()*(2.0f)/(5.0f)))
		        {		        	
		            lookDirection=camera.getDirection();	            	
		            lookOrientation=camera.getSideVector();
		            upVector=camera.getUpVector();
		            // The new direction is normalize(direction - 0.05*side), a turn of about 2.9
		            // degrees per step. The up vector is kept as it is.
		            lookOrientation.scalarMul(-0.05f);
		            lookOrientation.add(lookDirection);
		            lookOrientation=lookOrientation.normalize(lookOrientation);
		            camera.setOrientation(lookOrientation,upVector);
		        }
		        // The same turn with +0.05*side, in the other direction.
		        if(Input.xpos>(fbuffer.getWidth()*(3.0f)/(5.0f)))
		        {
		            lookDirection=camera.getDirection();
		            lookOrientation=camera.getSideVector();
		            upVector=camera.getUpVector();
		            lookOrientation.scalarMul(0.05f);		            
		            lookOrientation.add(lookDirection);		            
		            lookOrientation=lookOrientation.normalize(lookOrientation);
		            camera.setOrientation(lookOrientation,upVector);
		        }
		        if(Input.ypos<(fbuffer.getHeight()*(2.0f)/(5.0f)))
		        {
		            lookDirection=camera.getDirection();
		            lookOrientation=camera.getUpVector();
		            upVector=camera.getDirection();
		            upVectorCopy=camera.getUpVector();		            
		            // Pitch: direction gains 0.05*up and up loses 0.05*direction. For
		            // perpendicular unit vectors the results stay perpendicular before
		            // normalizing, since 0.05 - 0.05 = 0.
		            upVector.scalarMul(-0.05f);
		            upVectorCopy.scalarMul(0.05f);
		            lookDirection.add(upVectorCopy);
		            lookOrientation.add(upVector);
		            lookDirection=lookDirection.normalize();
		            lookOrientation=lookOrientation.normalize();
		            
		            camera.setOrientation(lookDirection, lookOrientation);
		        }
		        // The same tilt in the opposite direction, with the signs swapped.
		        if(Input.ypos>(fbuffer.getHeight()*(3.0f)/(5.0f)))
		        {
		            lookDirection=camera.getDirection();
		            lookOrientation=camera.getUpVector();
		            upVector=camera.getDirection();
		            upVectorCopy=camera.getUpVector();
		            upVector.scalarMul(0.05f);
		            upVectorCopy.scalarMul(-0.05f);
		            lookDirection.add(upVectorCopy);
		            lookOrientation.add(upVector);		            
		            lookDirection=lookDirection.normalize();
		            lookOrientation=lookOrientation.normalize();
		           
		            camera.setOrientation(lookDirection, lookOrientation);
		        }
		        //now if we are inbetween 20% of screen in x and y we can move forward
		        if(Input.xpos>(fbuffer.getWidth()*(2.0f)/(5.0f)) && 
		         Input.xpos<(fbuffer.getWidth()*(3.0f)/(5.0f)) &&
		         Input.ypos>(fbuffer.getHeight()*(2.0f)/(5.0f)) &&
		         Input.ypos<(fbuffer.getHeight()*(3.0f)/(5.0f)))
		        {		
		        	// Moves 2 units along the view direction per step while the touch stays in the
		        	// central 20% box.
		        	camera.moveCamera(camera.getDirection(), 2.0f);
		        }
        		}
	        }
    }
	
}
