/*
 * Plays back a recorded space battle of 32 ships. The constructor starts a thread that runs
 * loadlevel, which builds textures, effect sprites, debris and ship meshes and parses the replay's
 * keyframes, ship setup text and camera path; update is then called once per rendered frame. It
 * first spends some calls warming up all sprites in front of the camera, then places ships at
 * their recorded positions, spawns explosion and shot sprites from pools, steers guided shots,
 * moves the camera and steps sprite animations. A seek through setframe rewinds and silently
 * replays 200 frames so effects are already in flight.
 */
package com.cylara.geosword;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.util.Log;

import com.cylara.geosword.common.CameraKeyFrame;
import com.cylara.geosword.common.Config;
import com.cylara.geosword.common.HardPoint;
import com.cylara.geosword.common.KeyFrame;
import com.cylara.geosword.common.KeyFrameData;
import com.cylara.geosword.common.Ship;
import com.cylara.geosword.common.Weapon;
import com.threed.jpct.Camera;
import com.threed.jpct.FrameBuffer;
import com.threed.jpct.GLSLShader;
import com.threed.jpct.Logger;
import com.threed.jpct.Matrix;
import com.threed.jpct.Object3D;
import com.threed.jpct.SimpleVector;
import com.threed.jpct.Texture;
import com.threed.jpct.TextureManager;
import com.threed.jpct.World;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Random;

//Level: programmed level

// Replays recorded battle keyframes. The update routine prepares GPU sprites and laser beams,
// applies frame-based visual effects, and moves the camera and playback position.
public class Level3 {

	/**
	 * Shader slots as this class uses them: index 0 goes on debris meshes when frame 0 plays,
	 * index 1 on both meshes of every shot, and index 2 on ship meshes and their highlight hooks,
	 * so the array must hold at least three shaders.
	 */
	public GLSLShader[] shaders;
	/**
	 * Supplied from outside. A seek only starts while it is non-null, because the first seek
	 * caches its width and height, and space debris is only updated while it is set.
	 */
	public FrameBuffer fbuffer;
	private static final String TAG="com.cylara.geosword.Level3";
	/**
	 * Separate tag for the timestamps logged at load start, load end, frame 1 and frame 4000, so
	 * timing lines can be filtered apart from the rest of the log.
	 */
	private static final String TIMERTAG="com.cylara.geosword.Timing";
	//*******************************************************************************************	
	//CONSTANTS	
	//*******************************************************************************************
	
	//Level settings
	public static final float ESPRITESIZE=120.0f; 
	/**
	 * Explosion pool size before LOWSPECDIV: 200 sprites, or 100 when LOWSPECDIV is 2. Every loop
	 * over esprites, espriteframe and espritetexmatrix uses MAXESPRITES/LOWSPECDIV as its bound,
	 * matching the array length createexplosiontex allocates; ESPRITESIZE above is the half-width
	 * of each sprite's quad.
	 */
	public static final int MAXESPRITES=200;		
	/**
	 * Length along z of each engine trail sprite; createenginetex builds the crossed quads of
	 * every trail from z=0 out to this value.
	 */
	public static final float ENGSPRITESIZE=8.0f; 
	/**
	 * Ship i uses engine sprites i*2 and i*2+1, so 64 slots cover all 32 ships; a smaller value
	 * would make update index past the array for the higher ships.
	 */
	public static final int MAXENGSPRITES=64;
	/**
	 * Size of the erand jitter table before LOWSPECDIV; irand wraps modulo MAXRAND/LOWSPECDIV, so
	 * it stays in 0..999, or 0..499 on low-spec devices.
	 */
	public static final int MAXRAND=1000;

	//Vectors
	public static final SimpleVector ROTATE3DS		= new SimpleVector(0,-1,0);	
	/**
	 * Projectile quad: 2 units wide in x and 15 long in z, starting at the origin. After setOrigin
	 * and a translate to the muzzle point the tail of the shot sits at the muzzle, and the
	 * rotation built from the movement vector swings the 15-unit length along the flight
	 * direction.
	 */
	public static final SimpleVector laservert1	= new SimpleVector(-1,0,0);
	public static final SimpleVector laservert2	= new SimpleVector(1,0,0);
	public static final SimpleVector laservert3	= new SimpleVector(1,0,15);
	public static final SimpleVector laservert4	= new SimpleVector(-1,0,15);
	/**
	 * Beam mesh: two crossed quads, 41 units across in x and in y, each 2000 units long in z, so a
	 * beam is drawn as a cross-shaped strip reaching 2000 units from the muzzle along its aimed
	 * direction.
	 */
	public static final SimpleVector beamvert1		= new SimpleVector(-20.5f,0,0);
	public static final SimpleVector beamvert2		= new SimpleVector(20.5f,0,0);
	public static final SimpleVector beamvert3		= new SimpleVector(20.5f,0,2000);
	public static final SimpleVector beamvert4		= new SimpleVector(-20.5f,0,2000);
	public static final SimpleVector beamvert5		= new SimpleVector(0,-20.5f,0);
	public static final SimpleVector beamvert6		= new SimpleVector(0,20.5f,0);
	public static final SimpleVector beamvert7		= new SimpleVector(0,20.5f,2000);
	public static final SimpleVector beamvert8		= new SimpleVector(0,-20.5f,2000);
	
	//Team colours
	public static final float[]	TEAMRED			= {3,2.95f,2.95f,1};
	public static final float[]	TEAMBLUE		= {2.95f,2.95f,3,1};
	public static final float[]	TEAMGREEN		= {2.95f,3,2.95f,1};
	public static final float[]	TEAMYELLOW	= {3,3,2.95f,1};
	public static final float[]	TEAMWHITE		= {3,3,3,1};
	public static final float[]	TEAMBLACK		= {2.7f,2.7f,2.7f,1};
	public static final float[]	TEAMPURPLE	= {3,2.95f,3,1};
	public static final float[]	TEAMORANGE	= {3,2.98f,2.93f,1};
	public static final float[]	TEAMBLANK		= {1,1,1,1};
	
	//Misc settings (set to 2 on low spec devices)
	private static int LOWSPECDIV=1;
	
	
	//*******************************************************************************************
	//VARIABLES
	//*******************************************************************************************
	
	//Misc variables
	public int irand;
	/**
	 * Frames skipped per update: playback advances by skipnum+1 each call, and the explosion
	 * animation test uses it so a step is not lost when the skipped frames contain a multiple of
	 * 3.
	 */
	public volatile int skipnum=0;	
	/**
	 * Sound player created at the end of loadlevel; every sound call in update checks that it is
	 * non-null and that musicflag is set.
	 */
	public PilotChatter pchatter=null;
	public volatile boolean musicflag=true;
	/**
	 * Raised when the replay file is missing, unreadable or fails to close; the loading thread
	 * clears it before it starts work.
	 */
	public volatile boolean failexit=false;
	/**
	 * Abort flag: loadkeyframes raises it on malformed or unreadable replay data, loadlevel checks
	 * it after each step and stops there, and the loading thread then sets safetoexit.
	 */
	public volatile boolean jumpoutimmediately=false;
	public volatile boolean safetoexit=false;
	
	//Textures
	public Texture cachetex=null;
	
	//Animation/vision stuff
	private boolean gpuready=false;
	/**
	 * Warm-up progress: update adds 2 to it on each warm-up call, so it first exceeds 20 on the
	 * 11th call, when all warm-up objects are hidden again.
	 */
	private int gpureadycount=0;			
	/**
	 * Seeded from the clock by whichever of update or createexplosiontex runs first; it only fills
	 * erand, so explosion jitter differs from run to run.
	 */
	public Random rand;
	public int tmpi;
	/**
	 * Loop counters kept as fields and shared by update and the create methods, which also reuse
	 * i, j and k; calling one of those methods inside an update loop would overwrite that loop's
	 * index.
	 */
	public int i, j, k;

	//Lists/arrays
	public KeyFrame[] keyframe=new KeyFrame[8000];
	/**
	 * Fixed at 8000 slots: loadkeyframes rejects a replay file with more frames than this, and the
	 * camera step reads slot 12 or maxframes-12 near the ends of playback.
	 */
	private CameraKeyFrame[] cameraframe=new CameraKeyFrame[8000];	
	/**
	 * The erand index in use when each frame was played, or -1 where no frame has recorded one
	 * yet; update writes it on every call so that a seek can restore irand and repeat the same
	 * jitter.
	 */
	public int irandkeys[]=new int[8000];
	public int splitindex=-1;
	
	
	//Graphics
	// Explosion sprite textures
	public Texture[] explosiontextures=null;
	// Explosion sprites
	public Object3D[] esprites=null;
	/**
	 * Current atlas cell 0..64 of each explosion sprite, or -1 when the sprite is idle; a spawn
	 * claims the first slot holding -1.
	 */
	public int[] espriteframe=null;
	// Texture matrixes for each explosion sprite
	public Matrix[] espritetexmatrix=null;	
	// Engine trail sprite textures
	public Texture[] enginetrailtextures=null;	
	// Engine trail sprites
	public Object3D[] enginesprites=null;
	// Appropriate frames of the animation, for each engine sprite
	public int[] enginespriteframe=null;
	// Appropriate texture matrixes for each engine sprite
	public Matrix[] enginespritetexmatrix=null;	
	/**
	 * MAXRAND/LOWSPECDIV random values in [-1, 1), built by update on its first call after loading
	 * and read at index irand to jitter explosion positions.
	 */
	public float[] erand=null;	
	// HUD teamhp textures, one per team
	public Texture[] teamhptextures=null;
	// HUD teamhp sprites
	public Object3D[] teamhpsprites=null;
	// HUD teamhp texture matrixes
	public Matrix[] teamhptexmatrix=null;
	// HUD teamhp sprite ucoords
	public float[] teamhpucoord=null;
	// HUD teamhp sprite vcoords
	public float[] teamhpvcoord=null;
	/**
	 * Team of the last ship among setup records 0-15 (ateami) and 16-31 (dteami), set by
	 * readfrominput; loadlevel hands ateami to PilotChatter.
	 */
	public volatile int ateami=-1;
	public volatile int dteami=-1;
	public float[] teamphpx=null;
	/**
	 * Seek request: update acts on it when setframe is true, setframex is positive, no seek is
	 * already running and fbuffer is set. setframex is turned into a fraction of the replay by
	 * dividing it by 8002.
	 */
	public volatile boolean setframe=false;
	public boolean settingframe=false;
	/**
	 * When true, each ship's highlight hook is switched on and given team values and its hp
	 * fraction every frame; when false it is switched off.
	 */
	public volatile boolean showstats=false;
	public volatile float setframex=-1;
	public volatile float setframey=-1;
	/**
	 * Frame buffer size, cached on the first seek; the seek proceeds only once the cached width is
	 * positive.
	 */
	public int fwidth=-1;
	public int fheight=-1;
	/**
	 * Seek arithmetic: timepercent is setframex/8002, newframe is that share of maxframes minus
	 * 150, and catchupframe is 200 frames before newframe, where the silent replay starts.
	 */
	public float timepercent=-1;
	public int setframenumber=-1;
	public int newframe=-1;
	public int catchupframe=-1;
	/**
	 * Built by loadlevel; outside view mode the warm-up only completes once this exists, and it is
	 * hidden at that point.
	 */
	public Object3D loadingscreen = null;
	/**
	 * The camera step uses it without a null check, so it must be set before playback starts;
	 * warm-up skips positioning it while it is null.
	 */
	public Camera camera;
	/**
	 * Shot pool. Slots are filled from index 0 upward and never cleared back to null, so the
	 * non-null entries always form a prefix, and the processing loops stop at the first null. A
	 * dead shot (lifetime 0 or less) is reused before a new slot is created, and a shot that finds
	 * all 1000 slots busy is not shown.
	 */
	public LaserBeam[] laserbeams=new LaserBeam[1000];
	//All space debris
	public SpaceDebris[] spacedebris;
	//Global state containing all ships, changes every frame
	public Ship[] ships=new Ship[32];
	/**
	 * Model cache of eight Mesh slots: createallmeshes fills it for the bundled replay, and
	 * loadkeyframes replaces it with fresh slots when it reads a replay file.
	 */
	public Mesh[] mesh;
	public SimpleVector screenvec;
	public int size;
	/**
	 * Scratch matrix and vectors reused throughout update. The jPCT getWorldTransformation and
	 * getTranslation overloads that take an existing object fill and return it, which is why each
	 * site assigns the result back; every step overwrites them before use.
	 */
	public Matrix adjustmatrix;
	public SimpleVector pos;
	public SimpleVector adjust;
	public SimpleVector oldt;
	public World world;
	/**
	 * Scratch: holds the camera's look-at point during warm-up and in the camera step.
	 */
	public SimpleVector spawnpos;
	public SimpleVector target;
	/**
	 * General float scratch whatever the names say: jitter scale, sound volume, hp percentage,
	 * beam swing offset, hp atlas column, and angle2 = 0 as the immediate-explosion marker.
	 */
	public float angle1;
	public float angle2;
	/**
	 * Replay file path from the constructor; null makes loadkeyframes read the bundled
	 * testreplay/replay.dat asset instead.
	 */
	public String rfile=null;	
	/**
	 * In view mode ships are never moved, dead ships stay shown, and only one of ships 0-7 is
	 * visible at a time.
	 */
	public boolean viewmode=false;
	/**
	 * update returns at once while loading is true; levelloaded turns true when the loading thread
	 * ends, even after an aborted load.
	 */
	public volatile boolean levelloaded=false;
	public volatile boolean loading=false;
	/**
	 * Progress for display: loadvalue goes 25, 50, 65, 95 and lprog climbs from 0 up to 99 at
	 * frame 1.
	 */
	public volatile int loadvalue=0;	
	public volatile int lprog=0;
	/**
	 * Per-ship spawn flags reset before each ship's tests: tmpboolean asks for an explosion (and
	 * later marks a shot sound as played), smoking selects the tiny smoke puff, massiveexplosion
	 * the large death burst.
	 */
	public boolean tmpboolean=false;
	public boolean smoking=false;
	public boolean massiveexplosion=false;
	/**
	 * Camera position and look point from the last camera step, used to scale sound volume by
	 * distance and passed to the debris update.
	 */
	public float camx=0,camy=0,camz=0,camdx=0,camdy=0,camdz=1;
	/**
	 * Scratch for guided-shot steering: the unit direction to the target (md), the shot's
	 * direction (bv) and their lengths.
	 */
	public float mdx=0,mdy=0,mdz=0,mlen=0f;
	public float bvx=0,bvy=0,bvz=0,blen=0f;
	/**
	 * currentframe is the playback position; maxframes stays 0 until update copies keyframe.length
	 * into it, because loadkeyframes keeps its frame count in a local variable of the same name.
	 */
	public int currentframe, maxframes;
	public AssetManager assets;
				
		  
	/**
	 * Stores the settings and starts a background thread running loadlevel; the constructor
	 * returns before loading ends, so the caller must watch levelloaded, loadvalue, failexit and
	 * safetoexit rather than assume the level exists.
	 */
	public Level3(int levelnumber, final World world, AssetManager assets, GLSLShader[] shaders, String replayfile, boolean viewmode, boolean musicflag){		
			
		//Check load stats
		if(loading==false){
			this.viewmode = viewmode;	//Track if player is in view mode or not		
			this.assets=assets;
			this.shaders=shaders;
			this.rfile=replayfile;
			this.musicflag=musicflag;
			// LOWSPECDIV is static, so once a low-spec device sets it to 2 it stays 2 for every
			// later instance; it halves the explosion pool and the jitter table.
			if(Config.ISLOWSPECDEVICE==true) LOWSPECDIV=2;
			Log.i(TAG,"Rfile in Level3:"+rfile);
		}else{
			return;
		}

		//Start loading
		new Thread(new Runnable() {
	        // loading is raised before loadlevel so update stays idle while objects are being
	        // built, and lowered only after loadlevel returns.
	        public void run() {
				
				//Reset failure flag
				failexit=false;
				
				//Set timer
				Log.i(TIMERTAG,"TIME:(START LOAD):"+System.currentTimeMillis());
				
				//Start loading
				loading=true;
				levelloaded=false;			
				
				//Prepare the level
				loadvalue=25;
				logmemoryusage();
				lprog=0;	
				// levelloaded is set below even if loadlevel stopped early, so jumpoutimmediately
				// and failexit are what tell a failed load apart from a good one.
				loadlevel(world);				
				logmemoryusage();
				
				//Level loaded
				loadvalue=50;				
				levelloaded=true;
				loading=false;
				// lprog: 1 here, 2 once update has built erand, 5 to 12 during warm-up, and 99 at
				// frame 1.
				lprog=1;
				
				//Reset array
	      for(int i=0;i<8000;i++){
	      	// Starts with no frame holding a recorded erand index.
	      	irandkeys[i]=-1;
	      }
	     
	        //Log timer
	  		Log.i(TIMERTAG,"TIME:(END LOAD):"+System.currentTimeMillis());	 
	        
	  		//Move directly to exit menu
	  		if(jumpoutimmediately==true) safetoexit=true;
	  		
	  		//attempt to run the garbage collector
	  		System.gc();
				
	        }
		  }).start();	  

	}

	/**
	 * Called once per rendered frame and idle while loading. Each call either does one warm-up
	 * step and returns, or handles any pending seek and then plays currentframe: ship placement,
	 * hp sprites, engine trails, explosions, shots, camera, debris, sprite animation and sounds,
	 * before advancing by skipnum+1 and wrapping to frame 1 at the end.
	 */
	public void update(){
		if(!loading){
			// Created here unless createexplosiontex already did so.
			if(rand==null){
				rand = new Random();
				rand.setSeed(System.currentTimeMillis());	
			}
			// Built once: each entry is (nextFloat-0.5)*2, so a draw of 0.8 gives 0.6 and 0.1
			// gives -0.8, covering [-1, 1).
			if(erand==null){
				erand = new float[MAXRAND/LOWSPECDIV];
				i = 0;
				while(i < MAXRAND/LOWSPECDIV){
					erand[i] = (rand.nextFloat()-0.5f)*2;
					i++;
				} 	
				if(lprog == 1){
					lprog = 2;
				}
			}
			// Records the jitter index for this frame, overwriting any earlier value; a seek reads
			// it back.
			if(currentframe < 8000 && currentframe >=0)irandkeys[currentframe] = irand;
			if(currentframe == 1){
				Log.i(TIMERTAG,"TIME:(GAME SHOULD HAVE STARTED FRAME:1:" + System.currentTimeMillis());
				if(lprog < 99)lprog = 99;
			} 
			
			if(currentframe == 4000)Log.i(TAG,"TIME:(AT FRAME 4000):" + System.currentTimeMillis());
			// currentframe stays 0 through every warm-up call, so each ship's hook is rebuilt on
			// each of those calls and whenever playback lands on frame 0. It needs all 32 ships
			// and shaders[2].
			if(currentframe==0){
				Log.d(TAG,"Check GC from here");
				i = 0;
				while(i < 32){
					if(ships[i]!=null){ 
					// Both branches set up the hook the same way, whatever the shiptype.
					if(ships[i].shiptype < 3){
					 ships[i].hh = new HighlightRenderHook();
					 ships[i].hh.setCurrentShader(shaders[2]);
					 ships[i].hh.myshader=shaders[2];
					 ships[i].hh.highlighton=false; //Initially no HUD text around the ship
					 ships[i].hh.ff = new float[4];
					 ships[i].mesh[0].setRenderHook(ships[i].hh);  //Set the render hook SOMEHOW
					 ships[i].mesh[0].setShader(shaders[2]);
					}
					else {
						ships[i].hh = new HighlightRenderHook();
						 ships[i].hh.setCurrentShader(shaders[2]);
						 ships[i].hh.myshader=shaders[2];
						 ships[i].hh.highlighton=false; //Initially no HUD text around the ship
						 ships[i].hh.ff = new float[4];
						 ships[i].mesh[0].setRenderHook(ships[i].hh);  //Set the render hook SOMEHOW
						 ships[i].mesh[0].setShader(shaders[2]);
					}
					}
				i++;
				} 
				Log.d(TAG,"Ship Shader set");  
				}
				
				// loadkeyframes sizes keyframe to exactly the frame count, so its length is the
				// frame count.
				if(maxframes==0)maxframes = keyframe.length;
			// Warm-up: on the first calls every ship and sprite is shown straight ahead of the
			// camera, and from the 11th call they are hidden and playback may start; nothing below
			// runs until then.
			if(!gpuready)
			{
				if(lprog < 5)lprog = 5;
				loadvalue = 65; 
				gpureadycount++;
				// Camera at the origin looking down +z at (0,0,500), where the warm-up objects are
				// placed.
				if(camera!=null)
				{
					
					if(pos==null)pos = new SimpleVector(0,0,0);  
					if(spawnpos==null)spawnpos = new SimpleVector(0,0,0);
					pos.x =0; pos.y=0; pos.z=0;
					spawnpos.x=0; spawnpos.y=0; spawnpos.z=500;
					camera.setPosition(pos);
					camera.lookAt(spawnpos);
				} 
				i = 0;
				while(i < 32)
				{
					if(ships[i]!=null&&ships[i].mesh!=null&&ships[i].mesh[0]!=null)
					{
						ships[i].mesh[0].setVisibility(true);
						if(ships[i].wmatrix==null)ships[i].wmatrix = ships[i].pivot.getWorldTransformation();
						else ships[i].wmatrix = ships[i].pivot.getWorldTransformation(ships[i].wmatrix);
						if(pos==null)pos = ships[i].wmatrix.getTranslation();
						// Translating by the negated world position brings the pivot to the
						// origin, and (0,0,500) then puts the ship directly in view; view mode
						// leaves ships where they are.
						pos = ships[i].wmatrix.getTranslation(pos);
						pos.scalarMul(-1);
						if(!viewmode){
						ships[i].pivot.translate(pos);
						ships[i].pivot.translate(0,0,500);
						}
					}
					i++;
				}
				
				if(lprog < 6)lprog = 6;
				i = 0;
				while(i < 32)
				{
					// Team hp sprites are only made visible during warm-up; they keep their HUD
					// placement.
					if(teamhpsprites!=null && teamhpsprites[i]!=null)
					{
						teamhpsprites[i].setVisibility(true); //Make her visibile as soon as possible
						if(adjustmatrix==null)adjustmatrix = teamhpsprites[i].getWorldTransformation();
						else adjustmatrix = teamhpsprites[i].getWorldTransformation(adjustmatrix);
						if(oldt==null)oldt = adjustmatrix.getTranslation();
						else oldt = adjustmatrix.getTranslation(oldt);	
						oldt.scalarMul(-1);
					}
					i++;
				}
				if(lprog < 7)lprog = 7;
				i=0; 
			
				// Explosion and engine sprites get the same treatment as ships: translation
				// undone, scale 1, then moved to (0,0,500) and shown.
				while(i < MAXESPRITES/LOWSPECDIV) //Initially, render all Esprites
				{
					if(esprites!=null && esprites[i]!=null)
					{
						esprites[i].setVisibility(true);
						if(adjustmatrix==null)adjustmatrix = esprites[i].getWorldTransformation();
						else adjustmatrix = esprites[i].getWorldTransformation(adjustmatrix);
						if(oldt==null)oldt = adjustmatrix.getTranslation();
						else oldt = adjustmatrix.getTranslation(oldt);	
						oldt.scalarMul(-1);
						esprites[i].translate(oldt);
						esprites[i].setScale(1);
						esprites[i].translate(0,0,500);
					}
					i++;
				}
				i=0; 
				while(i < MAXENGSPRITES) //Initially, render all engine sprites
				{
					if(enginesprites!=null && enginesprites[i]!=null)
					{
						enginesprites[i].setVisibility(true);
						if(adjustmatrix==null)adjustmatrix = enginesprites[i].getWorldTransformation();
						else adjustmatrix = enginesprites[i].getWorldTransformation(adjustmatrix);
						if(oldt==null)oldt = adjustmatrix.getTranslation();
						else oldt = adjustmatrix.getTranslation(oldt);	
						oldt.scalarMul(-1);
						enginesprites[i].translate(oldt);
						enginesprites[i].setScale(1);
						enginesprites[i].translate(0,0,500);
					}
					i++;
				}
				if(lprog < 8)lprog = 8;
				gpureadycount++;
				// Eleventh call or later: everything shown for warm-up is hidden again.
				if(gpureadycount > 20)
				{
					// In view mode ships stay visible, since the view-mode step decides which one
					// to show.
					if(!viewmode)
					{
						i = 0;
						while(i < 32)
						{
							if(ships[i]!=null&&ships[i].mesh!=null&&ships[i].mesh[0]!=null)
							{
								ships[i].mesh[0].setVisibility(false);
							}
							i++;
						}
					}
					i=0;
					while(i < 32)
					{
						if(teamhpsprites!=null && teamhpsprites[i]!=null)
						{
							teamhpsprites[i].setVisibility(false);	//Now we turn off the sprite once we translate it
						}
						i++;
					}
					i=0; 
					while(i < MAXESPRITES/LOWSPECDIV)
					{
						if(esprites!=null && esprites[i]!=null) 
						{
							esprites[i].setVisibility(false);	//Now we turn off the esprite once we translate it
						}
						i++;
					}
					i=0;
					while(i < MAXENGSPRITES)
					{
						if(enginesprites!=null && enginesprites[i]!=null)
						{
							enginesprites[i].setVisibility(false);	//Now we turn off the sprite once we translate it
						}
						i++;
					}
					// Warm-up ends only once the loading screen exists or view mode is on;
					// otherwise these steps repeat on every call.
					if(loadingscreen!=null){
						gpuready = true;	//Now this is global and will not need to keep working.
						Log.d(TAG,"gpu now ready");
						logmemoryusage(); 
						loadvalue = 95;
						loadingscreen.setVisibility(false);
					}
					
					if(viewmode){
						gpuready=true;
						Log.d(TAG,"gpu now ready");
						logmemoryusage(); 
					}
				}
				if(lprog < 12)lprog = 12;
				// Warm-up calls never reach playback, and currentframe stays where it was.
				return;
			}
			// Seek. The target frame comes from setframex, all shots are stopped, running
			// explosions are finished, and the 200 frames before the target are replayed without
			// moving ships, so shots and explosions are already under way when playback resumes.
			if(setframe && !settingframe && setframex > 0 && fbuffer!=null)
			{
				if(fwidth==-1)fwidth=fbuffer.getWidth();
				if(fheight==-1)fheight=fbuffer.getHeight();
				if(fwidth!=-1 && fheight!=-1 && fwidth>0){
				settingframe=true;
				// Example: setframex 2001 with maxframes 4000 gives 2001/8002 = 0.25, so newframe
				// = 1000-150 = 850 and catch-up starts at 650. setframex 100 gives 49-150 = -101,
				// which is clamped to 0 below.
				timepercent = setframex/(8000+2);
				newframe = (int) ((float)maxframes* timepercent)-150;
				j=0;
				// Stops every live shot and hides both meshes of every used slot; the loop ends at
				// the first empty slot, relying on the non-null prefix of the pool.
				while(j < 1000)
				{
					if(laserbeams[j]!=null)
					{
						if(laserbeams[j].lifetime>0)
						{
							laserbeams[j].lifetime = 0;
							laserbeams[j].beammesh.setVisibility(false);
							laserbeams[j].mesh.setVisibility(false);
						}
						else 
						{
							laserbeams[j].beammesh.setVisibility(false);
							laserbeams[j].mesh.setVisibility(false);
						}
					}
					else break;
					j++;
				}
				j=0;	//Run all explosion sprites to the end of their animation
				// Up to 65 passes, each advancing every active sprite by one atlas cell; k records
				// whether any sprite was still active, so the loop ends early once all are idle. A
				// sprite at cell 0 needs 65 steps to be freed, so 65 passes always finish every
				// one.
				while(j < 65)
				{
				if(esprites!=null)
				{
					k = 0;
					i=0;
					while(i < MAXESPRITES/LOWSPECDIV){
					if(esprites[i] !=null)
						{
						esprites[i].setVisibility(false);
						if(espriteframe[i]!=-1)
						{
							k = 1;
							if(espriteframe[i]>=64)
								{
									espriteframe[i] = -1;
									espritetexmatrix[i].translate(-0.875f,-0.875f,0);
									esprites[i].setTextureMatrix(espritetexmatrix[i]);
									esprites[i].touch(); //not sure whether this makes any difference very much...
								}
								else
								{
									if(espriteframe[i]%8 ==0){
										if(espriteframe[i] != 0){
										espritetexmatrix[i].translate(-0.875f,0.125f,0);
										esprites[i].setTextureMatrix(espritetexmatrix[i]);
										esprites[i].touch();}
									}
									else
									{
										espritetexmatrix[i].translate(0.125f,0,0);
										esprites[i].setTextureMatrix(espritetexmatrix[i]);
										esprites[i].touch();
									}
									espriteframe[i]++;
								}
							}
						}
					    i++;
						}
					if(k==0)break;
				}
				j++;
				}
				// Clamped to 0..maxframes-1, so a seek near the start yields a catch-up that
				// begins at a negative frame.
				if(newframe < 0)newframe = 0;
				if(newframe > maxframes-1)newframe = maxframes-1;
				if(newframe>=0 && newframe<8000){
					// Restores the jitter index that was in use when newframe was last played, so
					// replayed explosions land where they did before; frames never played keep the
					// current irand.
					if(irandkeys[newframe]!=-1)irand = irandkeys[newframe]; //Don't even TRY it if the frame does not have DATA
				}
				catchupframe = newframe-200;
				currentframe = catchupframe;
				while(currentframe<newframe){	//Replay the frames before newframe so effects and lasers are in flight
					// Ship processing only runs for frames 1..maxframes-1, because it reads the
					// previous frame; shots and explosion animation below still advance on every
					// catch-up step, negative frames included.
					if(currentframe>0 && currentframe < maxframes){
						// A frame never played yet records the current index, so a later seek to
						// it has a value to restore.
						if(irandkeys[currentframe]==-1)irandkeys[currentframe]=irand;
					   i = 0;
					   while(i < 32){
						   //The following determines whether we need to show the highlights around the ship.
						   if(showstats) {
							   // Slots 0-2 of hh.ff get 2 or 0 by team (team 1: 2,0,0; team 2:
							   // 0,2,2; team 3: 2,2,0; team 4: 0,2,0; team 5: 2,0,2; other teams
							   // keep the old values), and slot 3 gets hp over fullhp, e.g. 300 of
							   // 1200 gives 0.25.
							   ships[i].hh.highlighton=true;	
							   if(ships[i].team==1)
							   {
								   ships[i].hh.ff[0]=2;
								   ships[i].hh.ff[1]=0;
								   ships[i].hh.ff[2]=0;
							   }
							   if(ships[i].team==2)
							   {
								   ships[i].hh.ff[2]=2;
								   ships[i].hh.ff[1]=2;
								   ships[i].hh.ff[0]=0;
							   }
							   if(ships[i].team==3)
							   {
								   ships[i].hh.ff[0]=2;
								   ships[i].hh.ff[1]=2;
								   ships[i].hh.ff[2]=0;
							   }
							   if(ships[i].team==4)
							   {
								   ships[i].hh.ff[1]=2;
								   ships[i].hh.ff[0]=0;
								   ships[i].hh.ff[2]=0;
							   }
							   if(ships[i].team==5)
							   {
								   ships[i].hh.ff[0]=2;
								   ships[i].hh.ff[1]=0;
								   ships[i].hh.ff[2]=2;
							   }
							   ships[i].hh.ff[3] = (float)keyframe[currentframe].shipdata[i].hp/ships[i].fullhp;
						   } 
						   else{
							   ships[i].hh.highlighton=false; //Initially no HUD text around the ship
						   }
						   //Don't even bother with the engine sprites or translation of any kind.
						   tmpboolean = false;	
						   smoking = false;
						   massiveexplosion=false;
						   // Ships of shiptype below 3 that die within the next 50 frames (hp at
						   // +50 at or below 0 but above -10000), are damaged but alive now, and
						   // have no split frame, flare up every 10th frame.
						   if((currentframe+50)<maxframes && ships[i].shiptype<3){
							   if(keyframe[currentframe+50].shipdata[i].hp<=0 && keyframe[currentframe].shipdata[i].hp<ships[i].fullhp && keyframe[currentframe].shipdata[i].hp > 0 && keyframe[currentframe+50].shipdata[i].hp > -10000 && ships[i].splitframe <= 0)
								{
								if(currentframe%10==0)
									{
									tmpboolean = true;
									}
								}
							   // Around a split (from 25 frames before to 50 after splitframe) a
							   // ship of shiptype below 3 flares every 10th frame; e.g. splitframe
							   // 1000 covers frames 980, 990 up to 1040.
							   if(currentframe-ships[i].splitframe<50 && currentframe-ships[i].splitframe>-25 && currentframe % 10 ==0 && ships[i].splitframe > 0)
							   {
								   tmpboolean = true;
							   }
							   
							   // Death exactly 10 frames ahead (alive at +9, dead at +10) marks a
							   // massive explosion. Here the test runs for every ship of shiptype
							   // below 3 with 50 frames left, while the live path runs it only
							   // inside the dying test.
							   if(keyframe[currentframe+10].shipdata[i].hp<=0 && keyframe[currentframe+9].shipdata[i].hp>0) //for detecting massive explosion only on DEATH frame
							   {
								   massiveexplosion=true;
							   }
						   }
						   
						   // Ships of shiptype 3 and above that die within 200 frames while
						   // damaged emit a smoke puff every 3rd frame.
						   if((currentframe+200)<maxframes && ships[i].shiptype>2){
							   if(keyframe[currentframe].shipdata[i].hp>0 && keyframe[currentframe].shipdata[i].hp<ships[i].fullhp && currentframe%3==0 && keyframe[currentframe+200].shipdata[i].hp<=0)
							   {
								   smoking = true;
								   tmpboolean = true;
							   }
						    }
						   
						   // For shiptype 3 and above the death-in-10-frames test requires 50
						   // frames left, though it reads only 10 ahead.
						   if((currentframe+50)<maxframes && ships[i].shiptype>2){
							   if(keyframe[currentframe+10].shipdata[i].hp<=0 && keyframe[currentframe+9].shipdata[i].hp>0)
							   {
								   massiveexplosion=true;
							   }
						    }
						   // angle2 = 0 marks a death exactly 15 frames ahead (alive at +14, dead
						   // at +15), which spawns regardless of the frame-number gating below.
						   angle2 = 1;
						   if((currentframe+16)<maxframes && keyframe[currentframe+14].shipdata[i].hp > 0 && keyframe[currentframe+15].shipdata[i].hp<=0 ){	//Immediate explosion!
							   tmpboolean = true;
								   angle2 = 0;
							   }
						   				   
						   // Spawn when hp changed since the previous frame or a flag is set, but
						   // only on even frames for shiptype 3 and above, on every 6th frame for
						   // shiptype below 3, or at once for an immediate or massive explosion.
						   // Example: a shiptype 1 ship hit on frame 601 gets no burst, but the
						   // same hit on frame 600 does.
						   if(
								   ( keyframe[currentframe].shipdata[i].hp!=keyframe[currentframe-1].shipdata[i].hp || tmpboolean || massiveexplosion) && esprites!=null && ((currentframe%2==0 && ships[i].shiptype>2) || angle2 ==0  || (currentframe%6==0  && ships[i].shiptype<3) || massiveexplosion)
						   )
						   {
							   j=0;
							   while(j < MAXESPRITES/LOWSPECDIV)
								{
									// The first idle sprite is claimed; if all are busy, no
									// explosion is shown for this ship.
									if(espriteframe[j] ==-1) //Essentially, if the sprite is currently not working...
									{
										espriteframe[j] = 0;
										// Undoes the sprite's current translation so the
										// positioning below is absolute.
										if(adjustmatrix==null)adjustmatrix = esprites[j].getWorldTransformation();
										else adjustmatrix = esprites[j].getWorldTransformation(adjustmatrix);
										if(oldt==null)oldt = adjustmatrix.getTranslation();
										else oldt = adjustmatrix.getTranslation(oldt);	
										oldt.scalarMul(-1);
										esprites[j].translate(oldt);
										esprites[j].setScale(1);
										// Scale rules: smoke 0.1; massive 2.5+0.2*sizetype
										// (sizetype 2 gives 2.9); otherwise 1, or 1+0.05*sizetype
										// when death (not -10000) is 30 frames ahead, or
										// 0.5+0.1*sizetype when hp is -10000 seven frames ahead.
										// Near a split the scale is then set to 0.6 below.
										if(!smoking){	//If ship is dying, then explosion becomes significantly larger
											if(massiveexplosion)
											{
												esprites[j].setScale(2.5f+ships[i].sizetype*0.2f);
											}
											else if((currentframe+30)<maxframes)
											{
												if(keyframe[currentframe+30].shipdata[i].hp<=0 && keyframe[currentframe+30].shipdata[i].hp>-10000)
													esprites[j].setScale(1+ships[i].sizetype*0.05f);
												else {
													if(keyframe[currentframe+7].shipdata[i].hp==-10000)
													{
														esprites[j].setScale(0.5f+ships[i].sizetype*0.1f);
													}
												}
											}
										}
										else{
											esprites[j].setScale(0.1f);
										}
										// irand advances before each draw, wrapping at
										// MAXRAND/LOWSPECDIV; a massive explosion takes only this
										// one step.
										irand++;
										irand %= MAXRAND/LOWSPECDIV;
										if(!massiveexplosion){
										// Within 150 frames of the ship's split frame the burst is
										// shrunk to 0.6 and its jitter cut to a tenth.
										if(Math.abs(ships[i].splitframe-currentframe)<150)
										{
											esprites[j].setScale(0.6f);
											angle1 = 0.1f;
										}
										else angle1 = 1f;
										esprites[j].translate(keyframe[currentframe].shipdata[i].x,keyframe[currentframe].shipdata[i].y,keyframe[currentframe].shipdata[i].z);
										// Each axis is offset by
										// angle1*5.5*(sizetype+1)*erand[irand]; for sizetype 2 and
										// angle1 1 that is up to 16.5 units either way.
										esprites[j].translate(angle1*5.5f*(ships[i].sizetype+1)*erand[irand],0,0);
										irand++;
										irand %= MAXRAND/LOWSPECDIV;
										esprites[j].translate(0,angle1*5.5f*(ships[i].sizetype+1)*erand[irand],0);
										irand++;
										irand %= MAXRAND/LOWSPECDIV;
										esprites[j].translate(0,0,angle1*5.5f*(ships[i].sizetype+1)*erand[irand]);
										}
										else{
											// Massive explosions sit exactly on the recorded
											// position with no jitter.
											esprites[j].translate(keyframe[currentframe].shipdata[i].x,keyframe[currentframe].shipdata[i].y,keyframe[currentframe].shipdata[i].z);
										}
										// At most one sprite per ship per frame.
										break;
									}
									j++;
								}
						   }
						   //Laser beams commence here.
						   size = keyframe[currentframe].shipdata[i].firingframe.length;
							k = 0; //for firingframe stuff
						   // Each positive firingframe entry k means hardpoint k fired this frame,
						   // so ships[i].hardpoints must have an entry for every firing k; the
						   // value minus one is the target ship index.
						   while(k < size){
							   if(keyframe[currentframe].shipdata[i].firingframe[k]>0)
							   {
								   //find an unused beam and set it going
								   j=0;
								   while(j< 1000)
								   {
									   // First empty slot: both meshes are created, built and
									   // added to the world once here, and reused by later shots.
									   if(laserbeams[j]==null)
									   {
										   if(pos==null)pos = new SimpleVector(0,0,0);
										   if(adjust==null)adjust = new SimpleVector(0,0,1);
										   if(adjustmatrix==null)adjustmatrix = adjust.getRotationMatrix();
										   if(target==null)target = new SimpleVector(0,0,1);
											laserbeams[j] = new LaserBeam();
								   			// mesh draws projectiles and beammesh draws beams;
								   			// only one of the two is made visible below.
								   			laserbeams[j].mesh = new Object3D(2);
								   			laserbeams[j].mesh.setCulling(false);
								   			laserbeams[j].mesh.addTriangle(laservert1, 0,0,laservert2,1,0,laservert3,1,1); //Add Triangle
								   			laserbeams[j].mesh.addTriangle(laservert3, 1,1,laservert4,0,1,laservert1,0,0); //Add Triangle
								   			laserbeams[j].beammesh = new Object3D(4);
								   			laserbeams[j].beammesh.setCulling(false);
								   			laserbeams[j].beammesh.addTriangle(beamvert1, 0,0,beamvert2,1,0,beamvert3,1,1); //Add Triangle
								   			laserbeams[j].beammesh.addTriangle(beamvert3, 1,1,beamvert4,0,1,beamvert1,0,0); //Add Triangle
								   			laserbeams[j].beammesh.addTriangle(beamvert5, 0,0,beamvert6,1,0,beamvert7,1,1); //Add Triangle
								   			laserbeams[j].beammesh.addTriangle(beamvert7, 1,1,beamvert8,0,1,beamvert5,0,0); //Add Triangle
								   			laserbeams[j].scale=1;
								   			
								   			// Scale by weapon type, later rules overriding earlier
								   			// ones: type 4 gives 4 (8 on shiptype below 3); on
								   			// shiptype below 3, type 6 non-beam and types 3 and 7
								   			// give 6 and type 1 gives 4; everything else stays 1.
								   			// Example: type 4 on shiptype 2 gives 8, on shiptype 4
								   			// gives 4.
								   			if(ships[i].hardpoints[k].weapon.weapontype==4)
								   			{
												laserbeams[j].scale=4;
												if(ships[i].shiptype<3)laserbeams[j].scale=8;
								   			}
								   			
								   			if(ships[i].hardpoints[k].weapon.weapontype == 6 && ships[i].shiptype<3 && !ships[i].hardpoints[k].weapon.isbeam ){
								  				laserbeams[j].scale = 6;
							   				}
								   			
								   			if( (ships[i].hardpoints[k].weapon.weapontype == 7 || ships[i].hardpoints[k].weapon.weapontype == 3) && ships[i].shiptype<3 )
								   			{
								   				laserbeams[j].scale = 6;
								   			}
								   			
								   			if(ships[i].hardpoints[k].weapon.weapontype == 1 && ships[i].shiptype< 3)
								   			{
								   				laserbeams[j].scale = 4;
								   			}
								   			//real textures for the laser beams
								   			if(ships[i].team==1){	
								   				// Team 1 red, 2 blue, 3 yellow, 4 green, 5 purple;
								   				// any other team keeps the mesh's default texture,
								   				// or for a reused slot the last one set.
								   				laserbeams[j].mesh.setTexture("redbeam");
								   		 		laserbeams[j].beammesh.setTexture("redbeam");
							   				}
								   			if(ships[i].team==2){
								   				laserbeams[j].mesh.setTexture("bluebeam");
								   		 		laserbeams[j].beammesh.setTexture("bluebeam");
							   				}
								   			if(ships[i].team==3){
								   				laserbeams[j].mesh.setTexture("yellowbeam");
								   		 		laserbeams[j].beammesh.setTexture("yellowbeam");
							   				}
								   			if(ships[i].team==4){
								   				laserbeams[j].mesh.setTexture("greenbeam");
								   		 		laserbeams[j].beammesh.setTexture("greenbeam");
							   				}
								   			if(ships[i].team==5){
								   				laserbeams[j].mesh.setTexture("purplebeam");
								   		 		laserbeams[j].beammesh.setTexture("purplebeam");
							   				}
								   			
								   			laserbeams[j].owninghardpointid = k;
								   			// Full additive blending, drawn with shaders[1].
								   			laserbeams[j].mesh.setTransparency(255);
								   			laserbeams[j].mesh.setTransparencyMode(Object3D.TRANSPARENCY_MODE_ADD);
								   			laserbeams[j].beammesh.setTransparency(255);
								   			laserbeams[j].beammesh.setTransparencyMode(Object3D.TRANSPARENCY_MODE_ADD);
								   			Log.d(TAG,"LaserBeam Shader Preparing");
								   			laserbeams[j].mesh.setShader(shaders[1]);
								   			laserbeams[j].beammesh.setShader(shaders[1]);
								   			
								   			Log.d(TAG,"LaserBeam Shader Set");
								   			// Built and stripped once per slot; later reuse only
								   			// moves, rotates and retextures the meshes.
								   			laserbeams[j].mesh.build(); 
								   			laserbeams[j].mesh.strip();
								   			laserbeams[j].beammesh.build(); 
								   			laserbeams[j].beammesh.strip();
								   			// Both meshes stay in the world afterwards and are
								   			// only hidden while idle; nothing here removes them.
								   			world.addObject(laserbeams[j].mesh);
								   			world.addObject(laserbeams[j].beammesh);
								   			laserbeams[j].mesh.setOrigin(SimpleVector.ORIGIN);	//Make sure the origin is correct for transform
								   			laserbeams[j].beammesh.setOrigin(SimpleVector.ORIGIN);
								   			// Default +z movement, overwritten below for beams and
								   			// projectiles alike.
								   			laserbeams[j].movement = new SimpleVector(0,0,1);
								   			// The shot starts at the muzzle point stored for this
								   			// hardpoint in the keyframe.
								   			pos.x = keyframe[currentframe].shipdata[i].fx[k];
								   			pos.y = keyframe[currentframe].shipdata[i].fy[k];
								   			pos.z = keyframe[currentframe].shipdata[i].fz[k];
								   			laserbeams[j].mesh.translate(pos);
								   			laserbeams[j].beammesh.translate(pos);
								   			
								   			// wmatrix and wmatrixB are kept on the shot so the
								   			// reuse branch can read back and undo the current
								   			// translation.
								   			if(laserbeams[j].wmatrix==null)laserbeams[j].wmatrix = laserbeams[j].mesh.getWorldTransformation();
								   			else laserbeams[j].wmatrix = laserbeams[j].mesh.getWorldTransformation(laserbeams[j].wmatrix);
								   			if(laserbeams[j].wmatrixB==null)laserbeams[j].wmatrixB = laserbeams[j].beammesh.getWorldTransformation();
								   			else laserbeams[j].wmatrixB = laserbeams[j].beammesh.getWorldTransformation(laserbeams[j].wmatrixB);
								   			
								   			laserbeams[j].targetshipid = keyframe[currentframe].shipdata[i].firingframe[k]-1; 
								
								   			// A beam aims from the muzzle to the target's recorded
								   			// position this frame; a beam with an out-of-range
								   			// target gets no aim and is not shown.
								   			if(ships[i].hardpoints[k].weapon.isbeam && laserbeams[j].targetshipid >=0 && laserbeams[j].targetshipid < 32 ){
								   				laserbeams[j].movement.x = keyframe[currentframe].shipdata[laserbeams[j].targetshipid].x - keyframe[currentframe].shipdata[i].fx[k];
								   				laserbeams[j].movement.y = keyframe[currentframe].shipdata[laserbeams[j].targetshipid].y - keyframe[currentframe].shipdata[i].fy[k];
								   				laserbeams[j].movement.z = keyframe[currentframe].shipdata[laserbeams[j].targetshipid].z - keyframe[currentframe].shipdata[i].fz[k];
								   				angle1 = 0;
								   				// Within 25 frames of the target's split frame the
								   				// aim is pushed off by angle1 =
								   				// 6*(frame-splitframe): 10 frames before gives -60,
								   				// 10 after gives +60, so the beam sweeps across the
								   				// split.
								   				if(ships[laserbeams[j].targetshipid].splitframe > 0)
								   				{
								   					if(Math.abs(currentframe-ships[laserbeams[j].targetshipid].splitframe)<25)
								   					{
								   						angle1 = 6* (currentframe-ships[laserbeams[j].targetshipid].splitframe);
								   					}
								   					
								   					// Which components receive angle1 depends on which
								   					// component is largest and which of the others are
								   					// under 0.01; when neither smaller component is near
								   					// zero, the offset is weighted by a component's
								   					// share of the vector length.
								   					if(Math.abs(laserbeams[j].movement.x)>Math.abs(laserbeams[j].movement.y))
								   					{
								   						if(Math.abs(laserbeams[j].movement.x)>Math.abs(laserbeams[j].movement.z))
								   						{
								   							if((Math.abs(laserbeams[j].movement.z)<0.01f) && Math.abs(laserbeams[j].movement.y)<0.01f)
								   							{
								   								//Beam is going along x
								   								laserbeams[j].movement.y += angle1;
								   							}
								   							else if((Math.abs(laserbeams[j].movement.z)<0.01f))
								   							{
								   								laserbeams[j].movement.z += angle1;
								   							}
								   							else{
								   								angle2 = (float) Math.sqrt((laserbeams[j].movement.x*laserbeams[j].movement.x)+(laserbeams[j].movement.y*laserbeams[j].movement.y)+(laserbeams[j].movement.z*laserbeams[j].movement.z));
								   								if(angle2 > 0)
								   								{
								   									laserbeams[j].movement.z += angle1* (laserbeams[j].movement.y/angle2);
								   									laserbeams[j].movement.y += angle1 *(laserbeams[j].movement.z/angle2);
								   								}
								   							}
								   						}
								   						else{
								   							if(Math.abs(laserbeams[j].movement.x)<0.01f && Math.abs(laserbeams[j].movement.y)<0.01f)
								   							{
								   								//Beam is going along z					
								   								laserbeams[j].movement.y += angle1;
								   							}
								   							else if((Math.abs(laserbeams[j].movement.y)<0.01f ))
								   							{
								   								laserbeams[j].movement.x += angle1;
								   							}
								   							else{
								   								angle2 = (float) Math.sqrt((laserbeams[j].movement.x*laserbeams[j].movement.x)+(laserbeams[j].movement.y*laserbeams[j].movement.y)+(laserbeams[j].movement.z*laserbeams[j].movement.z));
								   								if(angle2 > 0)
								   								{
								   									laserbeams[j].movement.x += angle1* (laserbeams[j].movement.y/angle2);
								   									laserbeams[j].movement.y += angle1 *(laserbeams[j].movement.z/angle2);
								   								}
								   							}
								   							
								   						}
								   					}
								   					else{
								   							if(Math.abs(laserbeams[j].movement.y)>Math.abs(laserbeams[j].movement.z))
								   							{
								   								
								   								if(Math.abs(laserbeams[j].movement.z)<0.01f && Math.abs(laserbeams[j].movement.x)<0.01f)
									   							{
									   								laserbeams[j].movement.x += angle1;
									   							}
									   							else if((Math.abs(laserbeams[j].movement.y)<0.01f ))
									   							{
									   								laserbeams[j].movement.y += angle1;
									   							}
									   							else{
									   								angle2 = (float) Math.sqrt((laserbeams[j].movement.x*laserbeams[j].movement.x)+(laserbeams[j].movement.y*laserbeams[j].movement.y)+(laserbeams[j].movement.z*laserbeams[j].movement.z));
									   								if(angle2 > 0)
									   								{
									   									laserbeams[j].movement.x += angle1* (laserbeams[j].movement.y/angle2);
									   									laserbeams[j].movement.y += angle1 *(laserbeams[j].movement.z/angle2);
									   								}
									   							}
									   							
								   							}
								   							else{
								   								if(Math.abs(laserbeams[j].movement.z)<0.01f && Math.abs(laserbeams[j].movement.x)<0.01f)
									   							{
									   								laserbeams[j].movement.x += angle1;
									   							}
									   							else if((Math.abs(laserbeams[j].movement.z)<0.01f ))
									   							{
									   								laserbeams[j].movement.z += angle1;
									   							}
									   							else{
									   								angle2 = (float) Math.sqrt((laserbeams[j].movement.x*laserbeams[j].movement.x)+(laserbeams[j].movement.y*laserbeams[j].movement.y)+(laserbeams[j].movement.z*laserbeams[j].movement.z));
									   								if(angle2 > 0)
									   								{
									   									laserbeams[j].movement.x += angle1* (laserbeams[j].movement.y/angle2);
									   									laserbeams[j].movement.z += angle1 *(laserbeams[j].movement.z/angle2);
									   								}
									   							}
								   							}
								   					}
								   				}
								   			}
								   			else{
								   				// Projectiles move each frame by the recorded firing
								   				// direction times the scale, so a scale-8 shot also
								   				// travels eight times as far per frame.
								   				laserbeams[j].movement.x = keyframe[currentframe].shipdata[i].fux[k]*laserbeams[j].scale; 
									   			laserbeams[j].movement.y = keyframe[currentframe].shipdata[i].fuy[k]*laserbeams[j].scale; 
									   			laserbeams[j].movement.z = keyframe[currentframe].shipdata[i].fuz[k]*laserbeams[j].scale;
								   			}
								   			// The first use seeds the stored matrix from the mesh,
								   			// after which getRotationMatrix refills it from the
								   			// movement vector, turning the mesh's z axis along the
								   			// direction of travel.
								   			if(laserbeams[j].rmatrix==null){
									   			laserbeams[j].rmatrix = laserbeams[j].mesh.getRotationMatrix();	//Reuse
									   			laserbeams[j].rmatrix = laserbeams[j].movement.getRotationMatrix(laserbeams[j].rmatrix);	
								   			}
								   			else{
								   				laserbeams[j].rmatrix = laserbeams[j].movement.getRotationMatrix(laserbeams[j].rmatrix);
								   			}
								   			if(laserbeams[j].rmatrixB==null){
								   				laserbeams[j].rmatrixB = laserbeams[j].beammesh.getRotationMatrix();	//Reuse
									   			laserbeams[j].rmatrixB = laserbeams[j].movement.getRotationMatrix(laserbeams[j].rmatrixB);
								   			}
								   			else
								   			{
								   				laserbeams[j].rmatrixB = laserbeams[j].movement.getRotationMatrix(laserbeams[j].rmatrixB);
								   			}
								   			laserbeams[j].mesh.setRotationMatrix(laserbeams[j].rmatrix);
								   			laserbeams[j].beammesh.setRotationMatrix(laserbeams[j].rmatrixB);
								   			
								   			// Lifetime comes from the weapon's baselifetime; beams
								   			// are overridden to 4 frames just below.
								   			laserbeams[j].team  = keyframe[currentframe].shipteam[i];
								   			laserbeams[j].lifetime = ships[i].hardpoints[k].weapon.baselifetime;
								   			laserbeams[j].guidedturnrate = ships[i].hardpoints[k].weapon.guidedturnrate;
								   			laserbeams[j].isguided = ships[i].hardpoints[k].weapon.isguided;
								   			laserbeams[j].isbeam = ships[i].hardpoints[k].weapon.isbeam;
								   			// A beam shows only its beam mesh, and only with a
								   			// valid target; a projectile shows only its quad.
								   			if(laserbeams[j].isbeam){
								   				laserbeams[j].lifetime = 4;
								   				if(laserbeams[j].targetshipid >=0 && laserbeams[j].targetshipid < 32 ) laserbeams[j].beammesh.setVisibility(true);
								   				laserbeams[j].mesh.setVisibility(false);
								   				}
								   			else{
								   				laserbeams[j].beammesh.setVisibility(false);
								   				laserbeams[j].mesh.setVisibility(true);
								   			}
								   			laserbeams[j].ismissile = ships[i].hardpoints[k].weapon.ismissile;
								   			laserbeams[j].maxvel = ships[i].hardpoints[k].weapon.muzzlevel;
								   			laserbeams[j].owningshipid = i;	//Who owns this sort of beam
								   			laserbeams[j].owningshipteam = ships[i].team;
								   			break;
									   }
									   
									   else if(laserbeams[j].lifetime <= 0)
									   {
								   			// Reusing a dead slot repeats the setup without
								   			// rebuilding: scale, texture, position, aim, rotation,
								   			// visibility and lifetime are all reset.
								   			laserbeams[j].scale=1;
								   			
								   			if(ships[i].hardpoints[k].weapon.weapontype==4)
								   			{
												laserbeams[j].scale=4;
												if(ships[i].shiptype<3)laserbeams[j].scale=8;
								   			}
								   			
								   			if(ships[i].hardpoints[k].weapon.weapontype == 6 && ships[i].shiptype<3 && !ships[i].hardpoints[k].weapon.isbeam ){
								  				laserbeams[j].scale = 6;
							   				}
								   			
								   			if((ships[i].hardpoints[k].weapon.weapontype == 7 || ships[i].hardpoints[k].weapon.weapontype == 3) && ships[i].shiptype<3 )
								   			{
								   				laserbeams[j].scale = 6;
								   			}
								   			
								   			if(ships[i].hardpoints[k].weapon.weapontype == 1 && ships[i].shiptype< 3)
								   			{
								   				laserbeams[j].scale = 4;
								   			}
								   			//real textures for the laser beams
								   				if(ships[i].team==1){	
									   				laserbeams[j].mesh.setTexture("redbeam");
									   		 		laserbeams[j].beammesh.setTexture("redbeam");
								   				}
									   			if(ships[i].team==2){
									   				laserbeams[j].mesh.setTexture("bluebeam");
									   		 		laserbeams[j].beammesh.setTexture("bluebeam");
								   				}
									   			if(ships[i].team==3){
									   				laserbeams[j].mesh.setTexture("yellowbeam");
									   		 		laserbeams[j].beammesh.setTexture("yellowbeam");
								   				}
									   			if(ships[i].team==4){
									   				laserbeams[j].mesh.setTexture("greenbeam");
									   		 		laserbeams[j].beammesh.setTexture("greenbeam");
								   				}
									   			if(ships[i].team==5){
									   				laserbeams[j].mesh.setTexture("purplebeam");
									   		 		laserbeams[j].beammesh.setTexture("purplebeam");
								   				}
								   			
								   			laserbeams[j].team  = keyframe[currentframe].shipteam[i];
								   			laserbeams[j].owninghardpointid = k;
								   			// Only the mesh about to be used has its old
								   			// translation undone and the muzzle point applied; the
								   			// other stays hidden.
								   			if(ships[i].hardpoints[k].weapon.isbeam){
								   				laserbeams[j].isbeam = true;
								   				if(laserbeams[j].wmatrixB==null)laserbeams[j].wmatrixB = laserbeams[j].beammesh.getWorldTransformation();
								   				else laserbeams[j].wmatrixB = laserbeams[j].beammesh.getWorldTransformation(laserbeams[j].wmatrixB);
								   				if(oldt==null)oldt = laserbeams[j].wmatrixB.getTranslation();
								   				else oldt = laserbeams[j].wmatrixB.getTranslation(oldt);	
								   				oldt.scalarMul(-1);
								   				laserbeams[j].beammesh.translate(oldt);
								   			}
								   			else{
								   				laserbeams[j].isbeam = false;
								   				if(laserbeams[j].wmatrix==null)laserbeams[j].wmatrix = laserbeams[j].mesh.getWorldTransformation();
								   				else laserbeams[j].wmatrix = laserbeams[j].mesh.getWorldTransformation(laserbeams[j].wmatrix);
								   				if(oldt==null)oldt = laserbeams[j].wmatrix.getTranslation();
								   				else oldt = laserbeams[j].wmatrix.getTranslation(oldt);	
								   				oldt.scalarMul(-1);
								   				laserbeams[j].mesh.translate(oldt);
								   			}
								   			pos.x = keyframe[currentframe].shipdata[i].fx[k];
								   			pos.y = keyframe[currentframe].shipdata[i].fy[k];
								   			pos.z = keyframe[currentframe].shipdata[i].fz[k];
								   			if(laserbeams[j].isbeam) laserbeams[j].beammesh.translate(pos);
								   			else {laserbeams[j].mesh.translate(pos);
								   			}
								   			
								   			// targetshipid is refreshed for the reused slot before
								   			// the aim reads it.
								   			laserbeams[j].targetshipid = keyframe[currentframe].shipdata[i].firingframe[k]-1;
								   			
								   			if(laserbeams[j].isbeam && laserbeams[j].targetshipid >=0 && laserbeams[j].targetshipid < 32 ){
									   			laserbeams[j].movement.x =  keyframe[currentframe].shipdata[laserbeams[j].targetshipid].x -  keyframe[currentframe].shipdata[i].fx[k];
									   			laserbeams[j].movement.y =  keyframe[currentframe].shipdata[laserbeams[j].targetshipid].y -  keyframe[currentframe].shipdata[i].fy[k];
									   			laserbeams[j].movement.z =  keyframe[currentframe].shipdata[laserbeams[j].targetshipid].z -  keyframe[currentframe].shipdata[i].fz[k];
									   			angle1 = 0;
								   				if(ships[laserbeams[j].targetshipid].splitframe > 0)
								   				{
								   					
								   					if(Math.abs(currentframe-ships[laserbeams[j].targetshipid].splitframe)<25)
								   					{
								   						angle1 = 6*(currentframe-ships[laserbeams[j].targetshipid].splitframe);
								   					}
								   					if(Math.abs(laserbeams[j].movement.x)>Math.abs(laserbeams[j].movement.y))
								   					{
								   						if(Math.abs(laserbeams[j].movement.x)>Math.abs(laserbeams[j].movement.z))
								   						{
								   							if((Math.abs(laserbeams[j].movement.z)<0.01f) && Math.abs(laserbeams[j].movement.y)<0.01f)
								   							{
								   								//Beam is going along x
								   								laserbeams[j].movement.y += angle1;
								   							}
								   							else if((Math.abs(laserbeams[j].movement.z)<0.01f))
								   							{
								   								laserbeams[j].movement.z += angle1;
								   							}
								   							else{
								   								angle2 = (float) Math.sqrt((laserbeams[j].movement.x*laserbeams[j].movement.x)+(laserbeams[j].movement.y*laserbeams[j].movement.y)+(laserbeams[j].movement.z*laserbeams[j].movement.z));
								   								if(angle2 > 0)
								   								{
								   									laserbeams[j].movement.z += angle1* (laserbeams[j].movement.y/angle2);
								   									laserbeams[j].movement.y += angle1 *(laserbeams[j].movement.z/angle2);
								   								}
								   							}
								   						}
								   						else{
								   							if(Math.abs(laserbeams[j].movement.x)<0.01f && Math.abs(laserbeams[j].movement.y)<0.01f)
								   							{
								   								//Beam is going along z					
								   								laserbeams[j].movement.y += angle1;
								   							}
								   							else if((Math.abs(laserbeams[j].movement.y)<0.01f ))
								   							{
								   								laserbeams[j].movement.x += angle1;
								   							}
								   							else{
								   								angle2 = (float) Math.sqrt((laserbeams[j].movement.x*laserbeams[j].movement.x)+(laserbeams[j].movement.y*laserbeams[j].movement.y)+(laserbeams[j].movement.z*laserbeams[j].movement.z));
								   								if(angle2 > 0)
								   								{
								   									laserbeams[j].movement.x += angle1* (laserbeams[j].movement.y/angle2);
								   									laserbeams[j].movement.y += angle1 *(laserbeams[j].movement.z/angle2);
								   								}
								   							}
								   							
								   						}
								   					}
								   					else{
								   							if(Math.abs(laserbeams[j].movement.y)>Math.abs(laserbeams[j].movement.z))
								   							{
								   								
								   								if(Math.abs(laserbeams[j].movement.z)<0.01f && Math.abs(laserbeams[j].movement.x)<0.01f)
									   							{
									   								laserbeams[j].movement.x += angle1;
									   							}
									   							else if((Math.abs(laserbeams[j].movement.y)<0.01f ))
									   							{
									   								laserbeams[j].movement.y += angle1;
									   							}
									   							else{
									   								angle2 = (float) Math.sqrt((laserbeams[j].movement.x*laserbeams[j].movement.x)+(laserbeams[j].movement.y*laserbeams[j].movement.y)+(laserbeams[j].movement.z*laserbeams[j].movement.z));
									   								if(angle2 > 0)
									   								{
									   									laserbeams[j].movement.x += angle1* (laserbeams[j].movement.y/angle2);
									   									laserbeams[j].movement.y += angle1 *(laserbeams[j].movement.z/angle2);
									   								}
									   							}
									   							
								   							}
								   							else{
								   								if(Math.abs(laserbeams[j].movement.z)<0.01f && Math.abs(laserbeams[j].movement.x)<0.01f)
									   							{
									   								laserbeams[j].movement.x += angle1;
									   							}
									   							else if((Math.abs(laserbeams[j].movement.z)<0.01f ))
									   							{
									   								laserbeams[j].movement.z += angle1;
									   							}
									   							else{
									   								angle2 = (float) Math.sqrt((laserbeams[j].movement.x*laserbeams[j].movement.x)+(laserbeams[j].movement.y*laserbeams[j].movement.y)+(laserbeams[j].movement.z*laserbeams[j].movement.z));
									   								if(angle2 > 0)
									   								{
									   									laserbeams[j].movement.x += angle1* (laserbeams[j].movement.y/angle2);
									   									laserbeams[j].movement.z += angle1 *(laserbeams[j].movement.z/angle2);
									   								}
									   							}
								   							}
								   					}
								   				}
								   				
								   			}
								   			else{
								   				laserbeams[j].movement.x = keyframe[currentframe].shipdata[i].fux[k]*laserbeams[j].scale; 
										   	    laserbeams[j].movement.y = keyframe[currentframe].shipdata[i].fuy[k]*laserbeams[j].scale; 
										   		laserbeams[j].movement.z = keyframe[currentframe].shipdata[i].fuz[k]*laserbeams[j].scale;
								   			}
								   			if(laserbeams[j].rmatrix==null){
									   			laserbeams[j].rmatrix = laserbeams[j].mesh.getRotationMatrix();	//Reuse
									   			laserbeams[j].rmatrix = laserbeams[j].movement.getRotationMatrix(laserbeams[j].rmatrix);	
								   			}
								   			else{
								   				laserbeams[j].rmatrix = laserbeams[j].movement.getRotationMatrix(laserbeams[j].rmatrix);	
								   			}
								   			if(laserbeams[j].rmatrixB==null){
								   				laserbeams[j].rmatrixB = laserbeams[j].beammesh.getRotationMatrix();	//Reuse
								   				laserbeams[j].rmatrixB = laserbeams[j].movement.getRotationMatrix(laserbeams[j].rmatrixB);
								   			}
								   			else{
								   				laserbeams[j].rmatrixB = laserbeams[j].movement.getRotationMatrix(laserbeams[j].rmatrixB);
								   			}
								   			laserbeams[j].mesh.setRotationMatrix(laserbeams[j].rmatrix);
								   			laserbeams[j].beammesh.setRotationMatrix(laserbeams[j].rmatrixB);
								   			
								   			if(laserbeams[j].isbeam){
								   				if(laserbeams[j].targetshipid >=0 && laserbeams[j].targetshipid < 32 ) laserbeams[j].beammesh.setVisibility(true);
								   				laserbeams[j].mesh.setVisibility(false);
								   				laserbeams[j].lifetime = 4;
								   				}
								   			else{
								   				laserbeams[j].beammesh.setVisibility(false);
								   				laserbeams[j].mesh.setVisibility(true);
								   				laserbeams[j].lifetime = ships[i].hardpoints[k].weapon.baselifetime;
								   			}
								   			laserbeams[j].guidedturnrate = ships[i].hardpoints[k].weapon.guidedturnrate;
								   			laserbeams[j].isguided = ships[i].hardpoints[k].weapon.isguided;
								   			laserbeams[j].ismissile = ships[i].hardpoints[k].weapon.ismissile;
								   			laserbeams[j].maxvel = ships[i].hardpoints[k].weapon.muzzlevel;
								   			laserbeams[j].owningshipid = i;	//Who owns this sort of beam
								   			laserbeams[j].owningshipteam = ships[i].team;
								   			break;
									   }
									   j++;
								   }
							   }
						   k++;
						   }
						   i++;
					   }
					   
					}
					
					// The same per-frame shot update as the live path, run for each catch-up
					// frame.
					j=0;
					
					//Process Lasers
					while(j < 1000 && laserbeams[j]!=null)
					{
						if(laserbeams[j].lifetime > 0)
						{
							laserbeams[j].lifetime--;
							// Guided projectiles with a valid target turn toward it while the
							// target ship's hp field is above 0; beams and unguided shots keep
							// their direction.
							if(laserbeams[j].isguided && !laserbeams[j].isbeam && laserbeams[j].targetshipid >=0 && laserbeams[j].targetshipid < 32 ){
							i = laserbeams[j].targetshipid;
							if(ships[i]!=null && ships[i].hp > 0)
							{
							   	if(pos==null)pos = new SimpleVector(0,0,1);
							   	if(adjustmatrix==null)adjustmatrix = laserbeams[j].mesh.getWorldTransformation();
								else adjustmatrix = laserbeams[j].mesh.getWorldTransformation(adjustmatrix);
								pos = adjustmatrix.getTranslation(pos);
							   // The direction to the target runs from the shot's current world
							   // position to the target ship's x, y, z fields.
							   mdx = ships[i].x - pos.x;
							   mdy = ships[i].y - pos.y;
							   mdz = ships[i].z - pos.z;
							   mlen = (float) Math.sqrt(mdx*mdx+mdy*mdy+mdz*mdz);
							   
							   if(mlen>0)
							   {
									mdx = mdx / mlen;
									mdy = mdy / mlen;
									mdz = mdz / mlen;
									
									bvx = laserbeams[j].movement.x;
									bvy = laserbeams[j].movement.y;
									bvz = laserbeams[j].movement.z;
									blen = (float) Math.sqrt(bvx*bvx+bvy*bvy+bvz*bvz);
									if(blen > 0)
									{
										bvx = bvx /blen;
										bvy = bvy /blen;
										bvz = bvz /blen;
									}
									// New heading = old unit heading + unit-to-target *
									// guidedturnrate, normalized again. Example: heading (1,0,0),
									// target along (0,1,0), rate 0.05 gives (1,0.05,0), about
									// (0.9988,0.0499,0), a turn of roughly 2.9 degrees per frame.
									bvx += mdx * laserbeams[j].guidedturnrate;
									bvy += mdy * laserbeams[j].guidedturnrate;
									bvz += mdz * laserbeams[j].guidedturnrate;
									
									//Re-normalise bv and apply back to missile
									blen = (float) Math.sqrt(bvx*bvx+bvy*bvy+bvz*bvz);
									if(blen > 0)
									{
										bvx = bvx /blen;
										bvy = bvy /blen;
										bvz = bvz /blen;
									}
									
									// Speed is reset to muzzle velocity times scale, replacing the
									// recorded firing speed once a shot steers.
									laserbeams[j].movement.x=bvx * laserbeams[j].maxvel * laserbeams[j].scale;
									laserbeams[j].movement.y=bvy * laserbeams[j].maxvel * laserbeams[j].scale;
									laserbeams[j].movement.z=bvz * laserbeams[j].maxvel * laserbeams[j].scale;
									
									if(laserbeams[j].rmatrix==null){
										laserbeams[j].rmatrix = laserbeams[j].mesh.getRotationMatrix();
										laserbeams[j].rmatrix = laserbeams[j].movement.getRotationMatrix(laserbeams[j].rmatrix);
									}
								    else{
								    	laserbeams[j].rmatrix = laserbeams[j].movement.getRotationMatrix(laserbeams[j].rmatrix);
								    }
									
								    laserbeams[j].mesh.setRotationMatrix(laserbeams[j].rmatrix);
							   }
							
							}
						}
						// Beams never translate here; projectiles move by their movement vector
						// every frame, including the one in which their lifetime reaches 0.
						if(!laserbeams[j].isbeam) laserbeams[j].mesh.translate(laserbeams[j].movement);
						if(laserbeams[j].lifetime <= 0) 
							{
							laserbeams[j].beammesh.setVisibility(false);
							laserbeams[j].mesh.setVisibility(false);
							}
						}
						
						j++;
					}
					
					//Animate explosion sprites
					if(esprites!=null)
					{
						// Same atlas stepping as the live animation, on every third catch-up
						// frame.
						i=0;
						while(i < MAXESPRITES/LOWSPECDIV){
						if(esprites[i] !=null && espriteframe[i]!=-1)
						{
							if(espriteframe[i]==0){
								esprites[i].setVisibility(true);
							}
							if(currentframe % 3 == 0){
								if(espriteframe[i]>=64)
								{
									esprites[i].setVisibility(false);
									espriteframe[i] = -1;
									espritetexmatrix[i].translate(-0.875f,-0.875f,0);
									esprites[i].setTextureMatrix(espritetexmatrix[i]);
									esprites[i].touch();
								}
								else
								{
									if(espriteframe[i]%8 ==0){
										if(espriteframe[i] != 0){
										espritetexmatrix[i].translate(-0.875f,0.125f,0);
										esprites[i].setTextureMatrix(espritetexmatrix[i]);
										esprites[i].touch();}
									}
									else
									{
										espritetexmatrix[i].translate(0.125f,0,0);
										esprites[i].setTextureMatrix(espritetexmatrix[i]);
										esprites[i].touch();
									}
									espriteframe[i]++;
								}
							}
						}
						i++;
						}
					}
					currentframe++;
				}
					
					// Playback resumes at newframe with shots and explosions in the state the
					// catch-up left them.
					currentframe= newframe; //Now we have the best data...
					// Cleared so a later seek can run; setframe itself is not changed here.
					settingframe=false;
				}
			}
			
			//Move the ships to the current frame and spawn their effects
			if(currentframe >=0 && currentframe < maxframes && keyframe[currentframe].shipdata!=null)
			{
				// Live step for every ship that has data in this frame.
				i = 0;
				while(i < 32)
				{
					if(keyframe[currentframe].shipdata[i]!=null)
					{
						if(showstats) {
							// Same highlight values as in the catch-up block: team pattern in
							// slots 0-2, hp fraction in slot 3.
							ships[i].hh.highlighton=true;	
							if(ships[i].team==1)
							{
								ships[i].hh.ff[0]=2;
								ships[i].hh.ff[1]=0;
								ships[i].hh.ff[2]=0;
							}
							if(ships[i].team==2)
							{
								ships[i].hh.ff[2]=2;
								ships[i].hh.ff[1]=2;
								ships[i].hh.ff[0]=0;
							}
							if(ships[i].team==3)
							{
								ships[i].hh.ff[0]=2;
								ships[i].hh.ff[1]=2;
								ships[i].hh.ff[2]=0;
							}
							if(ships[i].team==4)
							{
								ships[i].hh.ff[1]=2;
								ships[i].hh.ff[0]=0;
								ships[i].hh.ff[2]=0;
							}
							if(ships[i].team==5)
							{
								ships[i].hh.ff[0]=2;
								ships[i].hh.ff[1]=0;
								ships[i].hh.ff[2]=2;
							}
							ships[i].hh.ff[3] = (float)keyframe[currentframe].shipdata[i].hp/ships[i].fullhp;
						}
						else{
							ships[i].hh.highlighton=false;
						}
						// Dead ships are hidden with their hp and engine sprites; in view mode
						// they fall through to the alive branch and stay shown.
						if(keyframe[currentframe].shipdata[i].hp<=0 && !viewmode)
						{
							ships[i].mesh[0].setVisibility(false);
							if(keyframe[currentframe].shipdata[i].hp==-10000 && currentframe-ships[i].splitframe<600){}
							if(teamhpsprites!=null && teamhpsprites[i]!=null)teamhpsprites[i].setVisibility(false);
							if(enginesprites!=null)
							{
								// The engine sprites of ship i are slots i*2 and i*2+1.
								if(enginesprites[i*2]!=null)enginesprites[i*2].setVisibility(false);
								if(enginesprites[i*2+1]!=null)enginesprites[i*2+1].setVisibility(false);
							}
						}
						else
						{
							ships[i].mesh[0].setVisibility(true);
							// hp sprites exist only after createteamhptex has run; until then this
							// block is skipped.
							if(teamhpsprites!=null && teamhptexmatrix!=null && teamhpucoord!=null && teamhpvcoord!=null)
							{
								// The texture matrix holds only the cell offset, so the previous
								// offset is taken back before the new one is added; afterwards it
								// equals the (u, v) of the current cell.
								teamhptexmatrix[i].translate(-teamhpucoord[i],-teamhpvcoord[i],0);
								// The hp percentage picks the column: 75% and up 0, 50-75% 0.25,
								// 25-50% 0.5, below 25% 0.75. Example: hp 300 of 1200 is 25%,
								// column 0.5.
								angle1 = keyframe[currentframe].shipdata[i].hp*100/ships[i].fullhp;
								if(angle1 < 25)angle2 = 0.75f;
								if(angle1 >= 25 && angle1 < 50)angle2 = 0.5f;
								if(angle1 >= 50 && angle1 < 75)angle2 = 0.25f;
								if(angle1 >= 75)angle2 = 0;
								// On a frame where hp changed, any column past 0 becomes 0.25 and
								// the sprite grows to 1.1; e.g. a ship at 20% shows column 0.75
								// normally but 0.25 on the frame it is hit.
								if(currentframe > 0)
								{
									if(keyframe[currentframe-1].shipdata[i].hp!=keyframe[currentframe].shipdata[i].hp)
									{
										if(angle2 > 0)angle2 = 0.25f;
										else angle2 = 0;
										teamhpsprites[i].setScale(1.1f);
									}
									else teamhpsprites[i].setScale(1);
								}
								teamhpucoord[i] = angle2;
								// Row by shiptype: shiptype 1 row 0, 2 row 0.25, 3 row 0.5, 4 row
								// 0.75.
								teamhpvcoord[i] = (ships[i].shiptype-1)*0.25f;
								teamhptexmatrix[i].translate(angle2,(ships[i].shiptype-1)*0.25f,0);
								teamhpsprites[i].setTextureMatrix(teamhptexmatrix[i]);
								teamhpsprites[i].touch();
								// Visible only while recorded hp is above 0.
								if(keyframe[currentframe].shipdata[i].hp>0)teamhpsprites[i].setVisibility(true);
								else teamhpsprites[i].setVisibility(false);
							}
							if(viewmode)
							{
								// One of ships 0-7 is shown per 1000 frames: frame 2500 gives 2,
								// so only ship 2 is visible.
								if(currentframe/1000%8 == i%8 && i < 8)
								{
									ships[i].mesh[0].setVisibility(true);
									Log.i(TAG,"Mesh visible:" + i);
								}
								else
								{
									ships[i].mesh[0].setVisibility(false);
									Log.i(TAG,"Mesh invisible:" + i);
								}
							}
							// Moves the pivot to the recorded position by undoing its current
							// world translation and then translating to the keyframe x, y, z, so
							// the result does not depend on where it was.
							if(ships[i].wmatrix==null)ships[i].wmatrix = ships[i].pivot.getWorldTransformation();
							else ships[i].wmatrix = ships[i].pivot.getWorldTransformation(ships[i].wmatrix);
							if(pos==null)pos = ships[i].wmatrix.getTranslation();
							pos = ships[i].wmatrix.getTranslation(pos);
							pos.scalarMul(-1);
							if(!viewmode){
								ships[i].pivot.translate(pos);
								if(target==null)target = new SimpleVector(0,0,0);
								ships[i].pivot.translate(keyframe[currentframe].shipdata[i].x,keyframe[currentframe].shipdata[i].y,keyframe[currentframe].shipdata[i].z);
							}
							// From frame 1 on, the ship faces along its per-frame displacement,
							// which is also stored as its velocity.
							if(currentframe > 0)
							{
								pos.x = keyframe[currentframe].shipdata[i].x - keyframe[currentframe-1].shipdata[i].x;
								pos.y = keyframe[currentframe].shipdata[i].y - keyframe[currentframe-1].shipdata[i].y;
								pos.z = keyframe[currentframe].shipdata[i].z - keyframe[currentframe-1].shipdata[i].z;
								if(!viewmode){
									ships[i].vx = pos.x;
									ships[i].vy = pos.y;
									ships[i].vz = pos.z;
								}
								else{
									// View mode ignores the recorded motion: velocity is zero and
									// every ship faces along (0,0,-1).
									pos.x = 0; pos.y = 0; pos.z = -1;
									ships[i].vx = 0;
									ships[i].vy = 0;
									ships[i].vz = 0;
								}
								// normalize fills pos with the unit direction; getRotationMatrix
								// then gives the orientation that turns the pivot's z axis along
								// it.
								pos = pos.normalize(pos);
								if(ships[i].rmatrix==null)ships[i].rmatrix = pos.getRotationMatrix();
								else ships[i].rmatrix = pos.getRotationMatrix(ships[i].rmatrix);
								ships[i].pivot.setRotationMatrix(ships[i].rmatrix);
								//Engine sprites
								if(ships[i].shiptype > 2)
								{
									// A single trail for shiptype 3 of teams 1 and 3 and for any
									// shiptype 3 or above of teams 2 and 5; all other ships of
									// shiptype 3 or above get two.
									if((ships[i].shiptype==3 && ships[i].team==1) || ships[i].team==2 || ships[i].team==5 || (ships[i].team==3 && ships[i].shiptype==3))
									{
										enginesprites[i*2].setVisibility(true);
										if(ships[i].epivot1!=null)
										{
											// The sprite is placed absolutely at the world
											// position of the ship's engine pivot, set up in
											// loadkeyframes, and given the ship's rotation;
											// without an engine pivot it keeps its last position.
											adjustmatrix = enginesprites[i*2].getWorldTransformation(adjustmatrix);
											pos = adjustmatrix.getTranslation(pos);
											pos.scalarMul(-1);
											enginesprites[i*2].translate(pos);
											adjustmatrix = ships[i].epivot1.getWorldTransformation(adjustmatrix);
											pos = adjustmatrix.getTranslation(pos);
											enginesprites[i*2].translate(pos);
											enginesprites[i*2].setRotationMatrix(ships[i].rmatrix);
										}
										// Trail atlas of 4x4 cells, one cell per frame: counter 0
										// leaves the offset, 1-3 each move u by 0.25, 4, 8 and 12
										// move back 0.75 and down a row, and at 16 the counter
										// resets to 0 with a move of -0.75,-0.75, back to the
										// first cell.
										if(enginespriteframe[i*2]>=16)
										{
											enginespriteframe[i*2] = 0;
											enginespritetexmatrix[i*2].translate(-0.75f,-0.75f,0);
											enginesprites[i*2].setTextureMatrix(enginespritetexmatrix[i*2]);
											enginesprites[i*2].touch();
										}
										else
										{
											if(enginespriteframe[i*2]%4 ==0)
											{
												if(enginespriteframe[i*2] != 0){
												enginespritetexmatrix[i*2].translate(-0.75f,0.25f,0);
												enginesprites[i*2].setTextureMatrix(enginespritetexmatrix[i*2]);
												enginesprites[i*2].touch();}
											}
											else
											{
												enginespritetexmatrix[i*2].translate(0.25f,0,0);
												enginesprites[i*2].setTextureMatrix(enginespritetexmatrix[i*2]);
												enginesprites[i*2].touch();
											}
											enginespriteframe[i*2]++;
										}
									}
									else
									{
										// Two-trail ships place sprite i*2 at engine pivot 1 and
										// sprite i*2+1 at engine pivot 2, each with its own
										// animation counter.
										j = 0;
										while(j < 2)
										{
											enginesprites[i*2+j].setVisibility(true);
											if(j==0)
											{
												if(ships[i].epivot1!=null)
												{
													adjustmatrix = enginesprites[i*2].getWorldTransformation(adjustmatrix);
													pos = adjustmatrix.getTranslation(pos);
													pos.scalarMul(-1);
													enginesprites[i*2].translate(pos);
													adjustmatrix = ships[i].epivot1.getWorldTransformation(adjustmatrix);
													pos = adjustmatrix.getTranslation(pos);
													enginesprites[i*2].translate(pos);
													enginesprites[i*2].setRotationMatrix(ships[i].rmatrix);
												}
											}
											else if(ships[i].epivot2!=null)
											{
												adjustmatrix = enginesprites[i*2+1].getWorldTransformation(adjustmatrix);
												pos = adjustmatrix.getTranslation(pos);
												pos.scalarMul(-1);
												enginesprites[i*2+1].translate(pos);
												adjustmatrix = ships[i].epivot2.getWorldTransformation(adjustmatrix);
												pos = adjustmatrix.getTranslation(pos);
												enginesprites[i*2+1].translate(pos);
												enginesprites[i*2+1].setRotationMatrix(ships[i].rmatrix);
											}
											if(enginespriteframe[i*2+j]>=16)
											{
												enginespriteframe[i*2+j] = 0;
												enginespritetexmatrix[i*2+j].translate(-0.75f,-0.75f,0);
												enginesprites[i*2+j].setTextureMatrix(enginespritetexmatrix[i*2+j]);
												enginesprites[i*2+j].touch();
											}
											else
											{
												if(enginespriteframe[i*2+j]%4 ==0)
												{
													if(enginespriteframe[i*2+j] != 0){
													enginespritetexmatrix[i*2+j].translate(-0.75f,0.25f,0);
													enginesprites[i*2+j].setTextureMatrix(enginespritetexmatrix[i*2+j]);
													enginesprites[i*2+j].touch();}
												}
												else
												{
													enginespritetexmatrix[i*2+j].translate(0.25f,0,0);
													enginesprites[i*2+j].setTextureMatrix(enginespritetexmatrix[i*2+j]);
													enginesprites[i*2+j].touch();
												}
												enginespriteframe[i*2+j]++;
											}
											j++;
										}
									}
								}
								// The same spawn tests as in the catch-up replay, run only from
								// frame 1 on since they read the previous frame.
								tmpboolean = false;
								smoking = false;
								massiveexplosion=false;
								// Here the massive-explosion test sits inside the dying test, so for
								// shiptype below 3 it only runs when that whole condition holds.
								if((currentframe+50)<maxframes && ships[i].shiptype<3 && keyframe[currentframe+50].shipdata[i].hp<=0 && keyframe[currentframe].shipdata[i].hp<ships[i].fullhp && keyframe[currentframe].shipdata[i].hp > 0 && keyframe[currentframe+50].shipdata[i].hp > -10000 && ships[i].splitframe <= 0)
								{
									if(currentframe%10==0)
									{
										tmpboolean = true;
									}
									if(keyframe[currentframe+10].shipdata[i].hp<=0 && keyframe[currentframe+9].shipdata[i].hp>0) //for detecting massive explosion only on DEATH frame
									{
										massiveexplosion=true;
									}
								}
								if(ships[i].shiptype<3 && currentframe-ships[i].splitframe<50 && currentframe-ships[i].splitframe>-25 && currentframe % 10 ==0 && ships[i].splitframe > 0)
								{
									tmpboolean = true;
								}
								
								// Smoke puffs as in the catch-up replay.
								if((currentframe+200)<maxframes && ships[i].shiptype>2){
									if(keyframe[currentframe].shipdata[i].hp>0 && keyframe[currentframe].shipdata[i].hp<ships[i].fullhp && currentframe%3==0 && keyframe[currentframe+200].shipdata[i].hp<=0)
									{
										smoking = true;
										tmpboolean = true;
									}
								}
								
								if((currentframe+50)<maxframes && ships[i].shiptype>2){
									if(keyframe[currentframe+10].shipdata[i].hp<=0 && keyframe[currentframe+9].shipdata[i].hp>0)
									{
										massiveexplosion=true;
									}
								}
								angle2 = 1;
								// Immediate explosion 15 frames before death, as in the catch-up
								// replay.
								if((currentframe+16)<maxframes && keyframe[currentframe+14].shipdata[i].hp > 0 && keyframe[currentframe+15].shipdata[i].hp<=0 ){	//Immediate explosion!
									tmpboolean = true;
									angle2 = 0;
								}
								
								// Same gating as the catch-up replay; the live path adds a log
								// line and, for massive explosions, a sound.
								if(
										( keyframe[currentframe].shipdata[i].hp!=keyframe[currentframe-1].shipdata[i].hp || tmpboolean || massiveexplosion) && esprites!=null && ((currentframe%2==0 && ships[i].shiptype>2) || angle2 ==0  || (currentframe%6==0  && ships[i].shiptype<3) || massiveexplosion)
								)
								{
									j=0;
									while(j < MAXESPRITES/LOWSPECDIV)
									{
										if(espriteframe[j] ==-1) //Essentially, if the sprite is currently not working...
										{
											espriteframe[j] = 0;
											Log.i(TAG,"Explosion created!");
											if(adjustmatrix==null)adjustmatrix = esprites[j].getWorldTransformation();
											else adjustmatrix = esprites[j].getWorldTransformation(adjustmatrix);
											if(oldt==null)oldt = adjustmatrix.getTranslation();
											else oldt = adjustmatrix.getTranslation(oldt);	
											oldt.scalarMul(-1);
											esprites[j].translate(oldt);
											esprites[j].setScale(1);
											if(!smoking){	//If ship is dying, then explosion becomes significantly larger
												if(massiveexplosion)
												{
													esprites[j].setScale(2.5f+ships[i].sizetype*0.2f);
													// Volume falls with Manhattan distance from the
													// camera: 1 - (|dx|+|dy|+|dz|)/2000, kept within
													// 0.01..1. Example: offsets 300, 200 and 100 give
													// 1-600/2000 = 0.7.
													if(pchatter!=null && musicflag){
														angle1 = 1-(Math.abs(camx-keyframe[currentframe].shipdata[i].x)+Math.abs(camy-keyframe[currentframe].shipdata[i].y)+Math.abs(camz-keyframe[currentframe].shipdata[i].z))/2000;
													if(angle1<0.01f)angle1=0.01f;
													if(angle1>1)angle1=1;
													pchatter.playfx(PilotChatter.fxtype_explosion,angle1,angle1);
													}
												}
												else if((currentframe+30)<maxframes)
												{
													if(keyframe[currentframe+30].shipdata[i].hp<=0 && keyframe[currentframe+30].shipdata[i].hp>-10000)
														esprites[j].setScale(1+ships[i].sizetype*0.05f);
													else {
														if(keyframe[currentframe+7].shipdata[i].hp==-10000)
														{
															esprites[j].setScale(0.5f+ships[i].sizetype*0.1f);
														}
													}
												}
											}
											else{
												esprites[j].setScale(0.1f);
											}
											irand++;
											irand %= MAXRAND/LOWSPECDIV;
											if(!massiveexplosion){
											if(Math.abs(ships[i].splitframe-currentframe)<150)
											{
												esprites[j].setScale(0.6f);
												angle1 = 0.1f;
											}
											else angle1 = 1f;
											esprites[j].translate(keyframe[currentframe].shipdata[i].x,keyframe[currentframe].shipdata[i].y,keyframe[currentframe].shipdata[i].z);
											esprites[j].translate(angle1*5.5f*(ships[i].sizetype+1)*erand[irand],0,0);
											irand++;
											irand %= MAXRAND/LOWSPECDIV;
											esprites[j].translate(0,angle1*5.5f*(ships[i].sizetype+1)*erand[irand],0);
											irand++;
											irand %= MAXRAND/LOWSPECDIV;
											esprites[j].translate(0,0,angle1*5.5f*(ships[i].sizetype+1)*erand[irand]);
											}
											else{
												esprites[j].translate(keyframe[currentframe].shipdata[i].x,keyframe[currentframe].shipdata[i].y,keyframe[currentframe].shipdata[i].z);
											}
											break;
										}
										j++;
									}
								}
							}
							//Laser beams commence here; tmpboolean now marks a weapon sound already played this frame.
							tmpboolean = false;
							// Shots spawn as in the catch-up replay, but each ship plays at most
							// one shot sound per frame, and only on every 10th frame.
							size = keyframe[currentframe].shipdata[i].firingframe.length;
							k = 0;
							while(k < size){
								if(keyframe[currentframe].shipdata[i].firingframe[k]>0)
								{
									if(currentframe % 10 == 0 && !tmpboolean)
									{
										if(ships[i].hardpoints[k].weapon.isbeam)
										{
											// Beam sounds are rarer and quieter: every 40th frame,
											// distance divided by 4000, volume times 0.01; a beam
											// 2000 units away plays at 0.005.
											if(pchatter!=null && currentframe % 40 == 0 && musicflag){
												angle1 = 1-(Math.abs(camx-keyframe[currentframe].shipdata[i].x)+Math.abs(camy-keyframe[currentframe].shipdata[i].y)+Math.abs(camz-keyframe[currentframe].shipdata[i].z))/4000;
												if(angle1<0.01f)angle1=0.01f;
												if(angle1>1)angle1=1;
												pchatter.playfx(PilotChatter.fxtype_beam,angle1*0.01f,angle1*0.01f);
											}
										}
										else if(pchatter!=null && musicflag){
											// Shot sound: distance divided by 800 and volume times
											// 0.2; a shot 400 units away plays at 0.1.
											angle1 = 1-(Math.abs(camx-keyframe[currentframe].shipdata[i].x)+Math.abs(camy-keyframe[currentframe].shipdata[i].y)+Math.abs(camz-keyframe[currentframe].shipdata[i].z))/800;
											if(angle1<0.01f)angle1=0.01f;
											if(angle1>1)angle1=1;
											pchatter.playfx(PilotChatter.fxtype_laser,angle1*0.2f,angle1*0.2f);
										}
										tmpboolean = true;
									}
									//find an unused beam and set it going
									j=0;
									// Pool search as in the catch-up replay: the first empty slot
									// is built fresh, otherwise the first dead slot is reused.
									while(j< 1000)
									{
										if(laserbeams[j]==null)
										{
											if(pos==null)pos = new SimpleVector(0,0,0);
											if(adjust==null)adjust = new SimpleVector(0,0,1);
											if(adjustmatrix==null)adjustmatrix = adjust.getRotationMatrix();
											if(target==null)target = new SimpleVector(0,0,1);
											laserbeams[j] = new LaserBeam();
											laserbeams[j].mesh = new Object3D(2);
											laserbeams[j].mesh.setCulling(false);
											laserbeams[j].mesh.addTriangle(laservert1, 0,0,laservert2,1,0,laservert3,1,1); //Add Triangle
											laserbeams[j].mesh.addTriangle(laservert3, 1,1,laservert4,0,1,laservert1,0,0); //Add Triangle
											laserbeams[j].beammesh = new Object3D(4);
											laserbeams[j].beammesh.setCulling(false);
											laserbeams[j].beammesh.addTriangle(beamvert1, 0,0,beamvert2,1,0,beamvert3,1,1); //Add Triangle
											laserbeams[j].beammesh.addTriangle(beamvert3, 1,1,beamvert4,0,1,beamvert1,0,0); //Add Triangle
											laserbeams[j].beammesh.addTriangle(beamvert5, 0,0,beamvert6,1,0,beamvert7,1,1); //Add Triangle
											laserbeams[j].beammesh.addTriangle(beamvert7, 1,1,beamvert8,0,1,beamvert5,0,0); //Add Triangle
											laserbeams[j].owninghardpointid = k;
											laserbeams[j].scale=1;
											
											// Same scale rules as the catch-up replay.
											if(ships[i].hardpoints[k].weapon.weapontype==4)
											{
												laserbeams[j].scale=4;
												if(ships[i].shiptype<3)laserbeams[j].scale=8;
											}
											
											if(ships[i].hardpoints[k].weapon.weapontype == 6 && ships[i].shiptype<3 && !ships[i].hardpoints[k].weapon.isbeam ){
												laserbeams[j].scale = 6;
											}
											
											if( (ships[i].hardpoints[k].weapon.weapontype == 7 || ships[i].hardpoints[k].weapon.weapontype == 3) && ships[i].shiptype<3 )
											{
												laserbeams[j].scale = 6;
											}
											
											if(ships[i].hardpoints[k].weapon.weapontype == 1 && ships[i].shiptype< 3)
											{
												laserbeams[j].scale = 4;
											}
											//real textures for the laser beams
											if(ships[i].team==1){	
												laserbeams[j].mesh.setTexture("redbeam");
												laserbeams[j].beammesh.setTexture("redbeam");
											}
											if(ships[i].team==2){
												laserbeams[j].mesh.setTexture("bluebeam");
												laserbeams[j].beammesh.setTexture("bluebeam");
											}
											if(ships[i].team==3){
												laserbeams[j].mesh.setTexture("yellowbeam");
												laserbeams[j].beammesh.setTexture("yellowbeam");
											}
											if(ships[i].team==4){
												laserbeams[j].mesh.setTexture("greenbeam");
												laserbeams[j].beammesh.setTexture("greenbeam");
											}
											if(ships[i].team==5){
												laserbeams[j].mesh.setTexture("purplebeam");
												laserbeams[j].beammesh.setTexture("purplebeam");
											}
											laserbeams[j].mesh.setTransparency(255);
											laserbeams[j].mesh.setTransparencyMode(Object3D.TRANSPARENCY_MODE_ADD);
											laserbeams[j].beammesh.setTransparency(255);
											laserbeams[j].beammesh.setTransparencyMode(Object3D.TRANSPARENCY_MODE_ADD);
											Log.d(TAG,"LaserBeam Shader Preparing");
											laserbeams[j].mesh.setShader(shaders[1]);
											laserbeams[j].beammesh.setShader(shaders[1]);
											Log.d(TAG,"LaserBeam Shader Set");
											laserbeams[j].mesh.build(); 
											laserbeams[j].mesh.strip();
											laserbeams[j].beammesh.build(); 
											laserbeams[j].beammesh.strip();
											world.addObject(laserbeams[j].mesh);
											world.addObject(laserbeams[j].beammesh);
											laserbeams[j].mesh.setOrigin(SimpleVector.ORIGIN);	//Make sure the origin is correct for transform
											laserbeams[j].beammesh.setOrigin(SimpleVector.ORIGIN);
											laserbeams[j].movement = new SimpleVector(0,0,1);
											pos.x = keyframe[currentframe].shipdata[i].fx[k];
											pos.y = keyframe[currentframe].shipdata[i].fy[k];
											pos.z = keyframe[currentframe].shipdata[i].fz[k];
											laserbeams[j].mesh.translate(pos);
											laserbeams[j].beammesh.translate(pos);
											
											if(laserbeams[j].wmatrix==null)laserbeams[j].wmatrix = laserbeams[j].mesh.getWorldTransformation();
											else laserbeams[j].wmatrix = laserbeams[j].mesh.getWorldTransformation(laserbeams[j].wmatrix);
											if(laserbeams[j].wmatrixB==null)laserbeams[j].wmatrixB = laserbeams[j].beammesh.getWorldTransformation();
											else laserbeams[j].wmatrixB = laserbeams[j].beammesh.getWorldTransformation(laserbeams[j].wmatrixB);
											
											laserbeams[j].targetshipid = keyframe[currentframe].shipdata[i].firingframe[k]-1; 
											
											// Beam aim and split sweep as in the catch-up replay.
											if(ships[i].hardpoints[k].weapon.isbeam && laserbeams[j].targetshipid >=0 && laserbeams[j].targetshipid < 32 ){
												laserbeams[j].movement.x = keyframe[currentframe].shipdata[laserbeams[j].targetshipid].x - keyframe[currentframe].shipdata[i].fx[k];
												laserbeams[j].movement.y = keyframe[currentframe].shipdata[laserbeams[j].targetshipid].y - keyframe[currentframe].shipdata[i].fy[k];
												laserbeams[j].movement.z = keyframe[currentframe].shipdata[laserbeams[j].targetshipid].z - keyframe[currentframe].shipdata[i].fz[k];
												angle1 = 0;
												if(ships[laserbeams[j].targetshipid].splitframe > 0)
												{
													if(Math.abs(currentframe-ships[laserbeams[j].targetshipid].splitframe)<25)
													{
														angle1 = 6* (currentframe-ships[laserbeams[j].targetshipid].splitframe);
													}
													
													if(Math.abs(laserbeams[j].movement.x)>Math.abs(laserbeams[j].movement.y))
													{
														if(Math.abs(laserbeams[j].movement.x)>Math.abs(laserbeams[j].movement.z))
														{
															if((Math.abs(laserbeams[j].movement.z)<0.01f) && Math.abs(laserbeams[j].movement.y)<0.01f)
															{
																//Beam is going along x
																laserbeams[j].movement.y += angle1;
															}
															else if((Math.abs(laserbeams[j].movement.z)<0.01f))
															{
																laserbeams[j].movement.z += angle1;
															}
															else{
																angle2 = (float) Math.sqrt((laserbeams[j].movement.x*laserbeams[j].movement.x)+(laserbeams[j].movement.y*laserbeams[j].movement.y)+(laserbeams[j].movement.z*laserbeams[j].movement.z));
																if(angle2 > 0)
																{
																	laserbeams[j].movement.z += angle1* (laserbeams[j].movement.y/angle2);
																	laserbeams[j].movement.y += angle1 *(laserbeams[j].movement.z/angle2);
																}
															}
														}
														else{
															if(Math.abs(laserbeams[j].movement.x)<0.01f && Math.abs(laserbeams[j].movement.y)<0.01f)
															{
																//Beam is going along z					
																laserbeams[j].movement.y += angle1;
															}
															else if((Math.abs(laserbeams[j].movement.y)<0.01f ))
															{
																laserbeams[j].movement.x += angle1;
															}
															else{
																angle2 = (float) Math.sqrt((laserbeams[j].movement.x*laserbeams[j].movement.x)+(laserbeams[j].movement.y*laserbeams[j].movement.y)+(laserbeams[j].movement.z*laserbeams[j].movement.z));
																if(angle2 > 0)
																{
																	laserbeams[j].movement.x += angle1* (laserbeams[j].movement.y/angle2);
																	laserbeams[j].movement.y += angle1 *(laserbeams[j].movement.z/angle2);
																}
															}
														}
													}
													else{
															if(Math.abs(laserbeams[j].movement.y)>Math.abs(laserbeams[j].movement.z))
															{
																if(Math.abs(laserbeams[j].movement.z)<0.01f && Math.abs(laserbeams[j].movement.x)<0.01f)
																{
																	laserbeams[j].movement.x += angle1;
																}
																else if((Math.abs(laserbeams[j].movement.y)<0.01f ))
																{
																	laserbeams[j].movement.y += angle1;
																}
																else{
																	angle2 = (float) Math.sqrt((laserbeams[j].movement.x*laserbeams[j].movement.x)+(laserbeams[j].movement.y*laserbeams[j].movement.y)+(laserbeams[j].movement.z*laserbeams[j].movement.z));
																	if(angle2 > 0)
																	{
																		laserbeams[j].movement.x += angle1* (laserbeams[j].movement.y/angle2);
																		laserbeams[j].movement.y += angle1 *(laserbeams[j].movement.z/angle2);
																	}
																}
															}
															else{
																if(Math.abs(laserbeams[j].movement.z)<0.01f && Math.abs(laserbeams[j].movement.x)<0.01f)
																{
																	laserbeams[j].movement.x += angle1;
																}
																else if((Math.abs(laserbeams[j].movement.z)<0.01f ))
																{
																	laserbeams[j].movement.z += angle1;
																}
																else{
																	angle2 = (float) Math.sqrt((laserbeams[j].movement.x*laserbeams[j].movement.x)+(laserbeams[j].movement.y*laserbeams[j].movement.y)+(laserbeams[j].movement.z*laserbeams[j].movement.z));
																	if(angle2 > 0)
																	{
																		laserbeams[j].movement.x += angle1* (laserbeams[j].movement.y/angle2);
																		laserbeams[j].movement.z += angle1 *(laserbeams[j].movement.z/angle2);
																	}
																}
															}
													}
												}
											}
											else{
												laserbeams[j].movement.x = keyframe[currentframe].shipdata[i].fux[k]*laserbeams[j].scale; 
												laserbeams[j].movement.y = keyframe[currentframe].shipdata[i].fuy[k]*laserbeams[j].scale; 
												laserbeams[j].movement.z = keyframe[currentframe].shipdata[i].fuz[k]*laserbeams[j].scale;
											}
											if(laserbeams[j].rmatrix==null){
												laserbeams[j].rmatrix = laserbeams[j].mesh.getRotationMatrix();	//Reuse
												laserbeams[j].rmatrix = laserbeams[j].movement.getRotationMatrix(laserbeams[j].rmatrix);	
											}
											else{
												laserbeams[j].rmatrix = laserbeams[j].movement.getRotationMatrix(laserbeams[j].rmatrix);
											}
											if(laserbeams[j].rmatrixB==null){
												laserbeams[j].rmatrixB = laserbeams[j].beammesh.getRotationMatrix();	//Reuse
												laserbeams[j].rmatrixB = laserbeams[j].movement.getRotationMatrix(laserbeams[j].rmatrixB);
											}
											else{
												laserbeams[j].rmatrixB = laserbeams[j].movement.getRotationMatrix(laserbeams[j].rmatrixB);
											}
											laserbeams[j].mesh.setRotationMatrix(laserbeams[j].rmatrix);
											laserbeams[j].beammesh.setRotationMatrix(laserbeams[j].rmatrixB);
											
											laserbeams[j].team  = keyframe[currentframe].shipteam[i];
											laserbeams[j].lifetime = ships[i].hardpoints[k].weapon.baselifetime;
											laserbeams[j].guidedturnrate = ships[i].hardpoints[k].weapon.guidedturnrate;
											laserbeams[j].isguided = ships[i].hardpoints[k].weapon.isguided;
											laserbeams[j].isbeam = ships[i].hardpoints[k].weapon.isbeam;
											if(laserbeams[j].isbeam){
												laserbeams[j].lifetime = 4;
												if(laserbeams[j].targetshipid >=0 && laserbeams[j].targetshipid < 32 ) laserbeams[j].beammesh.setVisibility(true);
												laserbeams[j].mesh.setVisibility(false);
											}
											else{
												laserbeams[j].beammesh.setVisibility(false);
												laserbeams[j].mesh.setVisibility(true);
											}
											laserbeams[j].ismissile = ships[i].hardpoints[k].weapon.ismissile;
											laserbeams[j].maxvel = ships[i].hardpoints[k].weapon.muzzlevel;
											laserbeams[j].owningshipid = i;	//Who owns this sort of beam
											laserbeams[j].owningshipteam = ships[i].team;
											break;
										}
										
										else if(laserbeams[j].lifetime <= 0)
										{
											// Reuse of a dead slot, as in the catch-up replay.
											laserbeams[j].scale=1;
											
											if(ships[i].hardpoints[k].weapon.weapontype==4)
											{
												laserbeams[j].scale=4;
												if(ships[i].shiptype<3)laserbeams[j].scale=8;
											}
											
											if(ships[i].hardpoints[k].weapon.weapontype == 6 && ships[i].shiptype<3 && !ships[i].hardpoints[k].weapon.isbeam ){
												laserbeams[j].scale = 6;
											}
											
											if((ships[i].hardpoints[k].weapon.weapontype == 7 || ships[i].hardpoints[k].weapon.weapontype == 3) && ships[i].shiptype<3 )
											{
												laserbeams[j].scale = 6;
											}
											
											if(ships[i].hardpoints[k].weapon.weapontype == 1 && ships[i].shiptype< 3)
											{
												laserbeams[j].scale = 4;
											}
											//real textures for the laser beams
											if(ships[i].team==1){	
												laserbeams[j].mesh.setTexture("redbeam");
												laserbeams[j].beammesh.setTexture("redbeam");
											}
											if(ships[i].team==2){
												laserbeams[j].mesh.setTexture("bluebeam");
												laserbeams[j].beammesh.setTexture("bluebeam");
											}
											if(ships[i].team==3){
												laserbeams[j].mesh.setTexture("yellowbeam");
												laserbeams[j].beammesh.setTexture("yellowbeam");
											}
											if(ships[i].team==4){
												laserbeams[j].mesh.setTexture("greenbeam");
												laserbeams[j].beammesh.setTexture("greenbeam");
											}
											if(ships[i].team==5){
												laserbeams[j].mesh.setTexture("purplebeam");
												laserbeams[j].beammesh.setTexture("purplebeam");
											}
											
											laserbeams[j].team  = keyframe[currentframe].shipteam[i];
											laserbeams[j].owninghardpointid = k;
											if(ships[i].hardpoints[k].weapon.isbeam){
												laserbeams[j].isbeam = true;
												if(laserbeams[j].wmatrixB==null)laserbeams[j].wmatrixB = laserbeams[j].beammesh.getWorldTransformation();
												else laserbeams[j].wmatrixB = laserbeams[j].beammesh.getWorldTransformation(laserbeams[j].wmatrixB);
												if(oldt==null)oldt = laserbeams[j].wmatrixB.getTranslation();
												else oldt = laserbeams[j].wmatrixB.getTranslation(oldt);	
												oldt.scalarMul(-1);
												laserbeams[j].beammesh.translate(oldt);
											}
											else{
												laserbeams[j].isbeam = false;
												if(laserbeams[j].wmatrix==null)laserbeams[j].wmatrix = laserbeams[j].mesh.getWorldTransformation();
												else laserbeams[j].wmatrix = laserbeams[j].mesh.getWorldTransformation(laserbeams[j].wmatrix);
												if(oldt==null)oldt = laserbeams[j].wmatrix.getTranslation();
												else oldt = laserbeams[j].wmatrix.getTranslation(oldt);	
												oldt.scalarMul(-1);
												laserbeams[j].mesh.translate(oldt);
											}
											pos.x = keyframe[currentframe].shipdata[i].fx[k];
											pos.y = keyframe[currentframe].shipdata[i].fy[k];
											pos.z = keyframe[currentframe].shipdata[i].fz[k];
											if(laserbeams[j].isbeam) laserbeams[j].beammesh.translate(pos);
											else laserbeams[j].mesh.translate(pos);
											
											laserbeams[j].targetshipid = keyframe[currentframe].shipdata[i].firingframe[k]-1;
											
											if(laserbeams[j].isbeam && laserbeams[j].targetshipid >=0 && laserbeams[j].targetshipid < 32 ){
												laserbeams[j].movement.x =  keyframe[currentframe].shipdata[laserbeams[j].targetshipid].x -  keyframe[currentframe].shipdata[i].fx[k];
												laserbeams[j].movement.y =  keyframe[currentframe].shipdata[laserbeams[j].targetshipid].y -  keyframe[currentframe].shipdata[i].fy[k];
												laserbeams[j].movement.z =  keyframe[currentframe].shipdata[laserbeams[j].targetshipid].z -  keyframe[currentframe].shipdata[i].fz[k];
												angle1 = 0;
												if(ships[laserbeams[j].targetshipid].splitframe > 0)
												{
													if(Math.abs(currentframe-ships[laserbeams[j].targetshipid].splitframe)<25)
													{
														angle1 = 6*(currentframe-ships[laserbeams[j].targetshipid].splitframe);
													}
													if(Math.abs(laserbeams[j].movement.x)>Math.abs(laserbeams[j].movement.y))
													{
														if(Math.abs(laserbeams[j].movement.x)>Math.abs(laserbeams[j].movement.z))
														{
															if((Math.abs(laserbeams[j].movement.z)<0.01f) && Math.abs(laserbeams[j].movement.y)<0.01f)
															{
																//Beam is going along x
																laserbeams[j].movement.y += angle1;
															}
															else if((Math.abs(laserbeams[j].movement.z)<0.01f))
															{
																laserbeams[j].movement.z += angle1;
															}
															else{
																angle2 = (float) Math.sqrt((laserbeams[j].movement.x*laserbeams[j].movement.x)+(laserbeams[j].movement.y*laserbeams[j].movement.y)+(laserbeams[j].movement.z*laserbeams[j].movement.z));
																if(angle2 > 0)
																{
																	laserbeams[j].movement.z += angle1* (laserbeams[j].movement.y/angle2);
																	laserbeams[j].movement.y += angle1 *(laserbeams[j].movement.z/angle2);
																}
															}
														}
														else{
															if(Math.abs(laserbeams[j].movement.x)<0.01f && Math.abs(laserbeams[j].movement.y)<0.01f)
															{
																//Beam is going along z					
																laserbeams[j].movement.y += angle1;
															}
															else if((Math.abs(laserbeams[j].movement.y)<0.01f ))
															{
																laserbeams[j].movement.x += angle1;
															}
															else{
																angle2 = (float) Math.sqrt((laserbeams[j].movement.x*laserbeams[j].movement.x)+(laserbeams[j].movement.y*laserbeams[j].movement.y)+(laserbeams[j].movement.z*laserbeams[j].movement.z));
																if(angle2 > 0)
																{
																	laserbeams[j].movement.x += angle1* (laserbeams[j].movement.y/angle2);
																	laserbeams[j].movement.y += angle1 *(laserbeams[j].movement.z/angle2);
																}
															}
														}
													}
													else{
															if(Math.abs(laserbeams[j].movement.y)>Math.abs(laserbeams[j].movement.z))
															{
																if(Math.abs(laserbeams[j].movement.z)<0.01f && Math.abs(laserbeams[j].movement.x)<0.01f)
																{
																	laserbeams[j].movement.x += angle1;
																}
																else if((Math.abs(laserbeams[j].movement.y)<0.01f ))
																{
																	laserbeams[j].movement.y += angle1;
																}
																else{
																	angle2 = (float) Math.sqrt((laserbeams[j].movement.x*laserbeams[j].movement.x)+(laserbeams[j].movement.y*laserbeams[j].movement.y)+(laserbeams[j].movement.z*laserbeams[j].movement.z));
																	if(angle2 > 0)
																	{
																		laserbeams[j].movement.x += angle1* (laserbeams[j].movement.y/angle2);
																		laserbeams[j].movement.y += angle1 *(laserbeams[j].movement.z/angle2);
																	}
																}
															}
															else{
																if(Math.abs(laserbeams[j].movement.z)<0.01f && Math.abs(laserbeams[j].movement.x)<0.01f)
																{
																	laserbeams[j].movement.x += angle1;
																}
																else if((Math.abs(laserbeams[j].movement.z)<0.01f ))
																{
																	laserbeams[j].movement.z += angle1;
																}
																else{
																	angle2 = (float) Math.sqrt((laserbeams[j].movement.x*laserbeams[j].movement.x)+(laserbeams[j].movement.y*laserbeams[j].movement.y)+(laserbeams[j].movement.z*laserbeams[j].movement.z));
																	if(angle2 > 0)
																	{
																		laserbeams[j].movement.x += angle1* (laserbeams[j].movement.y/angle2);
																		laserbeams[j].movement.z += angle1 *(laserbeams[j].movement.z/angle2);
																	}
																}
															}
													}
												}
											}
											else{
												laserbeams[j].movement.x = keyframe[currentframe].shipdata[i].fux[k]*laserbeams[j].scale; 
												laserbeams[j].movement.y = keyframe[currentframe].shipdata[i].fuy[k]*laserbeams[j].scale; 
												laserbeams[j].movement.z = keyframe[currentframe].shipdata[i].fuz[k]*laserbeams[j].scale;
											}
											if(laserbeams[j].rmatrix==null){
												laserbeams[j].rmatrix = laserbeams[j].mesh.getRotationMatrix();	//Reuse
												laserbeams[j].rmatrix = laserbeams[j].movement.getRotationMatrix(laserbeams[j].rmatrix);	
											}
											else{
												laserbeams[j].rmatrix = laserbeams[j].movement.getRotationMatrix(laserbeams[j].rmatrix);	
											}
											if(laserbeams[j].rmatrixB==null){
												laserbeams[j].rmatrixB = laserbeams[j].beammesh.getRotationMatrix();	//Reuse
												laserbeams[j].rmatrixB = laserbeams[j].movement.getRotationMatrix(laserbeams[j].rmatrixB);
											}
											else{
												laserbeams[j].rmatrixB = laserbeams[j].movement.getRotationMatrix(laserbeams[j].rmatrixB);
											}
											laserbeams[j].mesh.setRotationMatrix(laserbeams[j].rmatrix);
											laserbeams[j].beammesh.setRotationMatrix(laserbeams[j].rmatrixB);
											
											if(laserbeams[j].isbeam){
												if(laserbeams[j].targetshipid >=0 && laserbeams[j].targetshipid < 32 ) laserbeams[j].beammesh.setVisibility(true);
												laserbeams[j].mesh.setVisibility(false);
												laserbeams[j].lifetime = 4;
											}
											else{
												laserbeams[j].beammesh.setVisibility(false);
												laserbeams[j].mesh.setVisibility(true);
												laserbeams[j].lifetime = ships[i].hardpoints[k].weapon.baselifetime;
											}
											laserbeams[j].guidedturnrate = ships[i].hardpoints[k].weapon.guidedturnrate;
											laserbeams[j].isguided = ships[i].hardpoints[k].weapon.isguided;
											laserbeams[j].ismissile = ships[i].hardpoints[k].weapon.ismissile;
											laserbeams[j].maxvel = ships[i].hardpoints[k].weapon.muzzlevel;
											laserbeams[j].owningshipid = i;	//Who owns this sort of beam
											laserbeams[j].owningshipteam = ships[i].team;
											break;
										}
										j++;
									}
								}
								k++;
							}
						}
					}
					i++;
				}
			}
			
			// The camera follows the recorded camera frames, with the first and last 12 frames
			// held still.
			if(currentframe < maxframes)
			{
				if(pos==null)pos = new SimpleVector(0,0,1);
				if(spawnpos==null)spawnpos = new SimpleVector(0,0,1); 
				// Frames 0-11 use camera frame 12, or frame 0 if the replay has 12 frames or
				// fewer; later frames past maxframes-12 hold that frame, e.g. with 3000 frames
				// every frame past 2988 uses camera frame 2988.
				if(currentframe < 12){
					if(maxframes > 12){
					pos.x = cameraframe[12].x; pos.y = cameraframe[12].y; pos.z = cameraframe[12].z;
					spawnpos.x = cameraframe[12].lookx; spawnpos.y = cameraframe[12].looky; spawnpos.z = cameraframe[12].lookz;
					}
					else{
						pos.x = cameraframe[0].x; pos.y = cameraframe[0].y; pos.z = cameraframe[0].z;
						spawnpos.x = cameraframe[0].lookx; spawnpos.y = cameraframe[0].looky; spawnpos.z = cameraframe[0].lookz;
					}
				}
				else if(currentframe > maxframes-12)
				{
					pos.x = cameraframe[maxframes-12].x; pos.y = cameraframe[maxframes-12].y; pos.z = cameraframe[maxframes-12].z;
					spawnpos.x = cameraframe[maxframes-12].lookx; spawnpos.y = cameraframe[maxframes-12].looky; spawnpos.z = cameraframe[maxframes-12].lookz;
				}
				else{
					pos.x = cameraframe[currentframe].x; pos.y = cameraframe[currentframe].y; pos.z = cameraframe[currentframe].z;
					spawnpos.x = cameraframe[currentframe].lookx; spawnpos.y = cameraframe[currentframe].looky; spawnpos.z = cameraframe[currentframe].lookz;
			
				}
				camera.setPosition(pos);
				camera.lookAt(spawnpos);
				// Kept for sound distances and the debris update.
				camx = pos.x; camy = pos.y; camz = pos.z;
				// camd holds the look-at point scaled to unit length.
				spawnpos = spawnpos.normalize(spawnpos);
				camdx = spawnpos.x; camdy = spawnpos.y; camdz = spawnpos.z;
			}	
		
			// Live shot update: the same steering as in the catch-up replay, plus the scale kept
			// at 1 or more and applied to the visible mesh.
			j=0;
			while(j < 1000 && laserbeams[j]!=null)
			{
				if(laserbeams[j].lifetime > 0)
				{
					laserbeams[j].lifetime--;
					if(laserbeams[j].isguided && !laserbeams[j].isbeam && laserbeams[j].targetshipid >=0 && laserbeams[j].targetshipid < 32 ){
					i = laserbeams[j].targetshipid;
					if(ships[i]!=null && ships[i].hp > 0)
					{
					   	if(pos==null)pos = new SimpleVector(0,0,1);
					   	if(adjustmatrix==null)adjustmatrix = laserbeams[j].mesh.getWorldTransformation();
						else adjustmatrix = laserbeams[j].mesh.getWorldTransformation(adjustmatrix);
					   	pos = adjustmatrix.getTranslation(pos);
					   mdx = ships[i].x - pos.x;
					   mdy = ships[i].y - pos.y;
					   mdz = ships[i].z - pos.z;
					   mlen = (float) Math.sqrt(mdx*mdx+mdy*mdy+mdz*mdz);
					   
					   if(mlen>0)
					   {
							mdx = mdx / mlen;
							mdy = mdy / mlen;
							mdz = mdz / mlen;
							
							bvx = laserbeams[j].movement.x;
							bvy = laserbeams[j].movement.y;
							bvz = laserbeams[j].movement.z;
							blen = (float) Math.sqrt(bvx*bvx+bvy*bvy+bvz*bvz);
							if(blen > 0)
							{
								bvx = bvx /blen;
								bvy = bvy /blen;
								bvz = bvz /blen;
							}
							bvx += mdx * laserbeams[j].guidedturnrate;
							bvy += mdy * laserbeams[j].guidedturnrate;
							bvz += mdz * laserbeams[j].guidedturnrate;
							
							//Re-normalise bv and apply back to missile
							blen = (float) Math.sqrt(bvx*bvx+bvy*bvy+bvz*bvz);
							if(blen > 0)
							{
								bvx = bvx /blen;
								bvy = bvy /blen;
								bvz = bvz /blen;
							}
							
							laserbeams[j].movement.x=bvx * laserbeams[j].maxvel * laserbeams[j].scale;
							laserbeams[j].movement.y=bvy * laserbeams[j].maxvel * laserbeams[j].scale;
							laserbeams[j].movement.z=bvz * laserbeams[j].maxvel * laserbeams[j].scale; 
							
							if(laserbeams[j].rmatrix==null){
								laserbeams[j].rmatrix = laserbeams[j].mesh.getRotationMatrix();
								laserbeams[j].rmatrix = laserbeams[j].movement.getRotationMatrix(laserbeams[j].rmatrix);
							}
						    else{
						    	laserbeams[j].rmatrix = laserbeams[j].movement.getRotationMatrix(laserbeams[j].rmatrix);
						    }
							
						    laserbeams[j].mesh.setRotationMatrix(laserbeams[j].rmatrix);
					   }
					
					}
				}
					
					if(!laserbeams[j].isbeam) laserbeams[j].mesh.translate(laserbeams[j].movement);
					if(laserbeams[j].lifetime <= 0) 
					{
						laserbeams[j].beammesh.setVisibility(false);
						laserbeams[j].mesh.setVisibility(false);
					}
					else {	//Keep the beam scale at least 1
						// setScale scales the projectile quad as a whole, so a scale-8 shot is
						// drawn 16 wide and 120 long.
						if(laserbeams[j].scale < 1)laserbeams[j].scale=1;
						laserbeams[j].mesh.setScale(laserbeams[j].scale);
					}
				}
				else
				{
					// Dead shots are hidden again every frame.
					laserbeams[j].beammesh.setVisibility(false);
					laserbeams[j].mesh.setVisibility(false);
				}
				
				j++;
			}
			
			// Debris runs only with world, frame buffer and camera all present.
			if(spacedebris!=null && world!=null && fbuffer!=null && camera !=null)
			{
				size = spacedebris.length;
				i = 0; 
				while(i < size)
				{
					if(spacedebris[i]!=null)
					{
						// shaders[0] is set on debris meshes when frame 0 is played.
						if(currentframe==0) spacedebris[i].mesh[0].setShader(shaders[0]);
						// Each piece gets the camera, frame buffer, camera position and the unit
						// look point scaled by 100.
						spacedebris[i].update(camera,fbuffer,camx,camy,camz,100*camdx,100*camdy,100*camdz);
					}
					i++;
				}
					
			}
			//Animate explosion sprites
			if(esprites!=null)
			{
				i=0;
				while(i < MAXESPRITES/LOWSPECDIV){
				if(esprites[i] !=null)
				{
					// The sprite becomes visible on its first animation step, not at spawn time.
					if(espriteframe[i]!=-1)
					{
						if(espriteframe[i]==0){
							esprites[i].setVisibility(true);
						}
						// One step whenever the frames this update covers, currentframe to
						// currentframe+skipnum, hold a multiple of 3.
						if(currentframe % 3 == 0 || currentframe % 3 + skipnum >= 3){
							// Explosion atlas of 8x8 cells: cell 0 leaves the offset, cells 1-7
							// each move u by 0.125, cells 8, 16 up to 56 move back 0.875 and down
							// a row, and at 64 the offset returns by -0.875,-0.875 and the sprite
							// is hidden and freed. A sprite thus lives 65 steps, about 195 frames
							// at one step per 3 frames.
							if(espriteframe[i]>=64)
							{
								esprites[i].setVisibility(false);
								espriteframe[i] = -1;
								espritetexmatrix[i].translate(-0.875f,-0.875f,0);
								esprites[i].setTextureMatrix(espritetexmatrix[i]);
								esprites[i].touch(); //not sure whether this makes any difference very much...
							}
							else
							{
								
								if(espriteframe[i]%8 ==0){
									if(espriteframe[i] != 0){
									espritetexmatrix[i].translate(-0.875f,0.125f,0);
									esprites[i].setTextureMatrix(espritetexmatrix[i]);
									esprites[i].touch();}
								}
								else
								{
									espritetexmatrix[i].translate(0.125f,0,0);
									esprites[i].setTextureMatrix(espritetexmatrix[i]);
									esprites[i].touch();
								}
								espriteframe[i]++;
							}
						}
					}
				}
				i++;
				}
			}
			
			//Pilot chatter
			if(pchatter!=null && musicflag){
				// Every 105th frame between frame 120 and 250 frames before the end, the first
				// living ship among 0-15 triggers chatter for its team, with the flag true after
				// frame 600. Frames 210 and 315 qualify, 105 does not.
				k=0;
				while(k < 16){
					if(keyframe[currentframe].shipdata[k].hp>0 && currentframe % 105 == 0 && currentframe > 120 && currentframe < maxframes - 250)
					{
						if(currentframe>600)pchatter.play(ships[k].team,true); else pchatter.play(ships[k].team,false);
						break;
					
					}
					k++;
				}
				//Play Fighter Takeoff
				k=0;
				// Every 150th frame in the same window, a wind effect plays if any living ship of
				// shiptype 3 or above is within 80 units (Manhattan) of the camera.
				while(k < 32){
					if(keyframe[currentframe].shipdata[k].hp>0 && currentframe % 150 == 0 && currentframe > 120 && currentframe < maxframes - 250 && ships[k].shiptype>2 && Math.abs(keyframe[currentframe].shipdata[k].x-camx)+Math.abs(keyframe[currentframe].shipdata[k].y-camy)+Math.abs(keyframe[currentframe].shipdata[k].z-camz) < 80)
					{
						pchatter.playfx(PilotChatter.fxtype_wind, 0.8f, 0.8f);
						break;
					
					}
					k++;
				}
			}
			//Advance playback
			currentframe+=skipnum+1;
			
			if(currentframe>=maxframes-1 && maxframes>100)	//Done for the purpose of assuring everything that should explode and was part of the keyframes is removed properly;
			{
				k=0;
				// Finishes every explosion before the replay restarts: 70 passes, each stepping
				// all active sprites once, cover the 65 steps a sprite needs.
				while(k < 70)
				{
					if(esprites!=null)
					{
						i=0;
						while(i < MAXESPRITES/LOWSPECDIV){
						if(esprites[i] !=null)
						{
							if(espriteframe[i]!=-1)
							{
								if(espriteframe[i]==0){
									esprites[i].setVisibility(true);
									Log.i(TAG,"esprite should be visible now");
								}
	
									if(espriteframe[i]>=64)
									{
										esprites[i].setVisibility(false);
										espriteframe[i] = -1;
										espritetexmatrix[i].translate(-0.875f,-0.875f,0);
										esprites[i].setTextureMatrix(espritetexmatrix[i]);
										esprites[i].touch(); //not sure whether this makes any difference very much...
									}
									else
									{
										
										if(espriteframe[i]%8 ==0){
											if(espriteframe[i] != 0){
											espritetexmatrix[i].translate(-0.875f,0.125f,0);
											esprites[i].setTextureMatrix(espritetexmatrix[i]);
											esprites[i].touch();}
										}
										else
										{
											espritetexmatrix[i].translate(0.125f,0,0);
											esprites[i].setTextureMatrix(espritetexmatrix[i]);
											esprites[i].touch();
										}
										espriteframe[i]++;
									}
								
							}
						}
						i++;
					}
				}
				
				k++;
			}
				// Playback restarts from frame 1; this loop does not play frame 0 again.
				currentframe=1;
			}
			
		}
		
	}

    /**
     * Builds everything the replay needs, in order: a placeholder texture and loading screen, ship
     * models, shot textures, explosion and engine sprites, debris, the replay data with its ships
     * and camera path, and the sound player. It stops after any step that leaves
     * jumpoutimmediately set. Team hp sprites are not built here.
     */
    public void loadlevel(World world)
    {
    	// Sets the jPCT log level to 0 before any objects are created.
    	Logger.setLogLevel(0);
    	
    	// first, create the cache texture
		Bitmap bitmap = Bitmap.createBitmap(64,64,Bitmap.Config.ARGB_8888);
		// Every one of the 4096 pixels gets the same colour, since i + j*64 visits each index
		// exactly once.
		int[] pix = new int[64*64];
		bitmap.getPixels(pix, 0, 64, 0, 0, 64, 64);
		for(i = 0; i < 64; i++) {
			for(j = 0; j < 64; j++) {
	    		pix[i + j*64] = 0xFF303040;
	    	}
		}
		bitmap.setPixels(pix, 0, 64, 0, 0, 64, 64);
    	// Registered as "cachetex", the loading screen's texture.
    	cachetex = new Texture(bitmap,true);
    	TextureManager.getInstance().addTexture("cachetex",cachetex);
    	
    	// Create a loading screen
    	
    	loadingscreen = new Object3D(2);
    	// A 4000 by 4000 quad at z=200, billboarded so it faces the camera and tinted by
    	// setAdditionalColor; warm-up hides it when done.
    	loadingscreen.setCulling(false);
    	loadingscreen.addTriangle(new SimpleVector(-2000,-2000,200),
								 0, 0,
								 new SimpleVector(2000,-2000,200),
								 1, 0,
								 new SimpleVector(2000,2000,200),
								 1, 1);
    	loadingscreen.addTriangle(new SimpleVector(2000,2000,200),
    			 				 1, 1,
								 new SimpleVector(-2000,2000,200),
								 0, 1,
								 new SimpleVector(-2000,-2000,200),
								 0, 0);
	    loadingscreen.setAdditionalColor(32,96,128);
	    loadingscreen.setBillboarding(true);
	    loadingscreen.setOrigin(SimpleVector.ORIGIN);
	    loadingscreen.setTexture("cachetex");
	    loadingscreen.build();
	    loadingscreen.strip();
	    loadingscreen.setVisibility(true);
	    world.addObject(loadingscreen);
	    
	    // createallmeshes fills the model cache the bundled replay uses; loadkeyframes replaces it
	    // when a replay file is read.
	    createallmeshes(world);
	    
	    if(jumpoutimmediately == true) {
	    	return;
	    }
	    
	    createlasertex();
	    	    
	    if(jumpoutimmediately == true) {
	    	return;
	    }
	    
	    createexplosiontex(world);
	    
	    if(jumpoutimmediately == true) {
	    	return;
	    }
	    
	    createenginetex(world);
	    
	    if(jumpoutimmediately == true) {
	    	return;
	    }
	    	    
	    createspacedebris(world);
	    
	    if(jumpoutimmediately == true) {
	    	return;
	    }
	    
	    loadkeyframes(world);    
	    
	    if(jumpoutimmediately == true) {
	    	return;
	    }
	    
	    // Created last because ateami is only known after loadkeyframes has parsed the ship setup
	    // text.
	    pchatter = new PilotChatter(assets,ateami);
	    
	    if(jumpoutimmediately == true) {
	    	return;
	    }
	    
	    Log.i(TAG,"End of load level");
    }
    
    
    /**
     * Builds the HUD hp sprites, one per ship, in the given world. It reads ships[j].team for all
     * 32 ships, so it must run after readfrominput has filled them; textures are loaded only for
     * teams 1-5 that have a ship.
     */
    public void createteamhptex(World uiworld)
    {
    	teamhptextures = new Texture[5];
    	InputStream intex = null;
	    // The texture for team i goes in slot i-1 and is registered as "teamhp" + i.
	    for(i = 1; i < 6; i++) {
	    	boolean foundship = false;
	    	for(j = 0; j < 32; j++) {
	    		if(i == ships[j].team) {
	    			foundship = true;
	    		}
	    	}
	    	if(foundship == true) {
	    		try {
			    	intex = assets.open("hud/team_hp_" + i + ".png");
		    		teamhptextures[i-1] = new Texture(intex,true);
		    		TextureManager.getInstance().addTexture("teamhp" + i,teamhptextures[i-1]);
	    		}
		    	catch (IOException e) {
		    		Log.e(TAG,"Error opening team hud texture");
		    		e.printStackTrace();
		    	}
		    	finally {
		    		// Errors from close, including a null stream when the first open fails, are
		    		// caught and logged.
		    		try { intex.close(); }
		    		catch(Exception e) {
		    			Log.e(TAG,"Error closing intex");
		    		}
		    	}
	    	}
	    }
	    
	    // Sprites are created once; a second call only reloads textures.
	    if(teamhpsprites == null) {
		    teamhpsprites = new Object3D[32];
		    teamhptexmatrix = new Matrix[32];
		    teamhpucoord = new float[32];
		    teamhpvcoord = new float[32];
		    for(i = 0; i < 32; i++) {
		    	teamhpsprites[i] = new Object3D(2);
			    // A 4x4 quad whose UVs span 0..0.25, one cell of a 4x4 atlas; update picks the
			    // cell by translating the texture matrix.
			    teamhpsprites[i].addTriangle(new SimpleVector(-2,-2,0),
						 						 	 0, 0,
						 						 	 new SimpleVector(2,-2,0),
						 						 	 0.25f, 0,
						 						 	 new SimpleVector(2,2,0),
						 						 	 0.25f, 0.25f);
			    teamhpsprites[i].addTriangle(new SimpleVector(2,2,0),
							 					 		 0.25f, 0.25f,
							 					 		 new SimpleVector(-2,2,0),
							 					 		 0, 0.25f,
							 					 		 new SimpleVector(-2,-2,0),
							 					 		 0, 0);
			    teamhpucoord[i] = 0;
			    teamhpvcoord[i] = 0;
			    teamhpsprites[i].setCulling(false);
			    teamhpsprites[i].setBillboarding(true);
			    teamhpsprites[i].setTransparencyMode(Object3D.TRANSPARENCY_MODE_DEFAULT);
			    teamhpsprites[i].setTransparency(250);
			    teamhpsprites[i].setAdditionalColor(255,255,255);
			    teamhpsprites[i].setTexture("teamhp" + ships[i].team);
			    teamhptexmatrix[i] = new Matrix();
			    teamhpsprites[i].setTextureMatrix(teamhptexmatrix[i]);
			    teamhpsprites[i].compile(true, false);
			    teamhpsprites[i].build(false);
			    teamhpsprites[i].setVisibility(false);
			    teamhpsprites[i].setOrigin(SimpleVector.ORIGIN);
			    // Ships 0-15 sit on the left, starting at x = -42 and stepping 4.4 to the right;
			    // ships 16-31 mirror them from x = 42 leftward. Rows are y -28 for ships 0-7 and
			    // 16-23 and y -24.5 for the rest, all at z 90. Example: ship 7 at x -11.2, ship 23
			    // at x 11.2.
			    if(i < 16) {
			    	if(i < 8) {
			    		teamhpsprites[i].translate(-42 + 4.4f*i,-28.0f,90);
			    	}
			    	else {
			    		teamhpsprites[i].translate(-42 + 4.4f*(i - 8),-24.5f,90);
			    	}
			    }
			    else {
			    	if(i < 24) {
			    		teamhpsprites[i].translate(50-(8+4.4f*(i-16)),-28.0f,90);
			    	}
			    	else {
			    		teamhpsprites[i].translate(50-(8+4.4f*(i-24)),-24.5f,90);
			    	}
			    }
			    // Added to the world passed in, not necessarily the one holding the ships.
			    uiworld.addObject(teamhpsprites[i]);
			    Log.i(TAG,"teamhudhp sprite created");
		    }
	    }
    }
    
    
    /**
     * Loads the trail texture as "etrail" and creates the 64 engine trail sprites on the first
     * call; later calls only reset their animation counters.
     */
    public void createenginetex(World world)
    {

    	enginetrailtextures = new Texture[1];
    	InputStream intex = null;
	    
	    try {
			intex = assets.open("effects/trailtex.png");
    		enginetrailtextures[0] = new Texture(intex,true);
    		TextureManager.getInstance().addTexture("etrail",enginetrailtextures[0]);
		}
    	catch(IOException e) {
    		Log.e(TAG,"Error opening engine tex");
    		e.printStackTrace();
    	}
    	finally {
    		// Errors from close, including a null stream after a failed open, are caught and
    		// logged.
    		try { intex.close(); }
    		catch(Exception e) {
    			Log.e(TAG,"error closing engine tex");
    		}
    	}
		
	    if(enginesprites == null) {
	    	Log.i(TAG,"Enginesprites creation");
	    	
	    	// Ship thrust sprites, created once only
	    	enginespriteframe = new int[MAXENGSPRITES];
	    	
	    	enginesprites = new Object3D[MAXENGSPRITES];
	    	enginespritetexmatrix = new Matrix[MAXENGSPRITES];
	    	
	    	angle1 = 1.0f;
	    	
	    	for(i = 0; i < MAXENGSPRITES; i++) {
	    		enginespriteframe[i] = -1;
			    // Four crossed quads per sprite, in the xz plane, the yz plane and the two
			    // diagonal planes, each from z=0 to ENGSPRITESIZE, with UVs covering one 0.25
			    // cell.
			    enginesprites[i] = new Object3D(8);
			    enginesprites[i].disableLazyTransformations();
			    enginesprites[i].addTriangle(new SimpleVector(-1,0,0),0, 0,new SimpleVector(1,0,0),0.25f, 0,new SimpleVector(1,0,ENGSPRITESIZE),0.25f, 0.25f);
			    enginesprites[i].addTriangle(new SimpleVector(1,0,ENGSPRITESIZE),0.25f, 0.25f,new SimpleVector(-1,0,ENGSPRITESIZE),0, 0.25f,new SimpleVector(-1,0,0),0, 0);			    
			    enginesprites[i].addTriangle(new SimpleVector(0,-1,0),0, 0,new SimpleVector(0,1,0),0.25f, 0,new SimpleVector(0,1,ENGSPRITESIZE),0.25f, 0.25f);
			    enginesprites[i].addTriangle(new SimpleVector(0,1,ENGSPRITESIZE),0.25f, 0.25f,new SimpleVector(0,-1,ENGSPRITESIZE),0, 0.25f,new SimpleVector(0,-1,0),0, 0);
			    enginesprites[i].addTriangle(new SimpleVector(-1,-1,0),0, 0,new SimpleVector(1,1,0),0.25f, 0,new SimpleVector(1,1,ENGSPRITESIZE),0.25f, 0.25f);
			    enginesprites[i].addTriangle(new SimpleVector(1,1,ENGSPRITESIZE),0.25f, 0.25f,new SimpleVector(-1,-1,ENGSPRITESIZE),0, 0.25f,new SimpleVector(-1,-1,0),0, 0);
			    enginesprites[i].addTriangle(new SimpleVector(-1,1,0),0, 0,new SimpleVector(1,-1,0),0.25f, 0,new SimpleVector(1,-1,ENGSPRITESIZE),0.25f, 0.25f);
			    enginesprites[i].addTriangle(new SimpleVector(1,-1,ENGSPRITESIZE),0.25f, 0.25f,new SimpleVector(-1,1,ENGSPRITESIZE),0, 0.25f,new SimpleVector(-1,1,0),0, 0);
			    enginesprites[i].setCulling(false);
			    // Additive blending at transparency 127, hidden until update shows it.
			    enginesprites[i].setTransparencyMode(Object3D.TRANSPARENCY_MODE_ADD);
			    enginesprites[i].setTransparency(127);
			    enginesprites[i].setAdditionalColor(255,255,255);
			    enginesprites[i].setTexture("etrail");
			    enginespritetexmatrix[i] = new Matrix();
			    enginesprites[i].setTextureMatrix(enginespritetexmatrix[i]);
			    enginesprites[i].compile(true, false);
			    enginesprites[i].build(false);
			    enginesprites[i].setVisibility(false);
			    enginesprites[i].setOrigin(SimpleVector.ORIGIN);
			    world.addObject(enginesprites[i]);
		    	Log.i(TAG,"enginesprite mesh created");
	    	}
	    }
	    else {
	    	for(i = 0; i < MAXENGSPRITES; i++) {
	    		// Engine sprites kept from the last load start without an animation frame again.
	    		enginespriteframe[i] = -1;
	    	}
	    }
    }
    
    
    /**
     * Loads the eight explosion textures and creates the explosion sprite pool on the first call;
     * later calls only mark every sprite idle.
     */
    public void createexplosiontex(World world)
    {
    	if(rand == null) {
    		rand = new Random();
    		rand.setSeed(System.currentTimeMillis());
    	}
    	
    	explosiontextures = new Texture[8];
    	InputStream intex = null;
	    for(i = 0; i < 8; i++) {
	    	// texture files are numbered from 1
	    	j = i + 1;
	    	try {
	    		// Low-spec devices read the same file names from the lowspec folder.
	    		if(Config.ISLOWSPECDEVICE == true) {
					intex = assets.open("effects/lowspec/etex" + j + ".png");
	    		}
	    		else {
					intex = assets.open("effects/etex" + j + ".png");
	    		}
	    		explosiontextures[i] = new Texture(intex,true);
	    		TextureManager.getInstance().addTexture("etex" + i,explosiontextures[i]);
			}
	    	catch(IOException e) {
	    		Log.e(TAG,"Error opening explosion texture");
	    		e.printStackTrace();
	    	}
	    	finally {
	    		try { intex.close(); }
	    		catch(Exception e) {
	    			Log.e(TAG,"Error closing intex");
	    		}
	    	}
	    }
	    
	    // Pool of MAXESPRITES/LOWSPECDIV sprites, all idle (-1) and hidden at start.
	    if(esprites == null) {
	    	Log.i(TAG,"Esprites creation");
	    	
		    // Explosion sprites, created once only
		    espriteframe = new int[MAXESPRITES / LOWSPECDIV];
		    
		    esprites = new Object3D[MAXESPRITES / LOWSPECDIV];
		    espritetexmatrix = new Matrix[MAXESPRITES / LOWSPECDIV];
		    
		    angle1 = 1.0f;
		    
		    for(i = 0; i < MAXESPRITES / LOWSPECDIV; i++) {
		    	// Per-sprite size factor 1 + 0.25*(i - N/2)/200/LOWSPECDIV for pool size N. With N
		    	// = 200, sprite 0 gets 0.875, sprite 100 gets 1 and sprite 199 about 1.124.
		    	angle1 = 1.0f + 0.25f * (i - ((MAXESPRITES / LOWSPECDIV) / 2)) / 200.0f / LOWSPECDIV;
			    espriteframe[i] = -1;
			    esprites[i] = new Object3D(2);
			    esprites[i].disableLazyTransformations();
			    // Only the first and third corners of each triangle use the factor; the other
			    // corners use plain ESPRITESIZE. UVs span 0..0.125, one cell of the 8x8 atlas.
			    esprites[i].addTriangle(new SimpleVector(-ESPRITESIZE * angle1,-ESPRITESIZE * angle1,0),
						 						 	0, 0,
						 						 	new SimpleVector(ESPRITESIZE,-ESPRITESIZE,0),
						 						 	0.125f, 0,
						 						 	new SimpleVector(ESPRITESIZE * angle1,ESPRITESIZE * angle1,0),
						 						 	0.125f, 0.125f);
			    esprites[i].addTriangle(new SimpleVector(ESPRITESIZE * angle1,ESPRITESIZE * angle1,0),
							 					 	0.125f, 0.125f,
							 					 	new SimpleVector(-ESPRITESIZE,ESPRITESIZE,0),
							 					 	0, 0.125f,
							 					 	new SimpleVector(-ESPRITESIZE * angle1,-ESPRITESIZE * angle1,0),
							 					 	0, 0);
			    esprites[i].setCulling(false);
			    esprites[i].setBillboarding(true);
			    esprites[i].setTransparencyMode(Object3D.TRANSPARENCY_MODE_ADD);
			    esprites[i].setTransparency(255);
			    esprites[i].setAdditionalColor(255,255,255);
			    // Sprites cycle through the eight textures: sprite 9 uses etex1.
			    esprites[i].setTexture("etex" + (i%8));
			    espritetexmatrix[i] = new Matrix();
			    esprites[i].setTextureMatrix(espritetexmatrix[i]);
			    esprites[i].compile(true, false);
			    esprites[i].build(false);
			    esprites[i].setVisibility(false);
			    esprites[i].setOrigin(SimpleVector.ORIGIN);
			    world.addObject(esprites[i]);
			    Log.i(TAG,"esprite mesh created");
		    }
	    }
	    else {
	    	for(i = 0; i < MAXESPRITES / LOWSPECDIV; i++) {
	    		espriteframe[i] = -1;
	    	}
	    }
    }

	/**
	 * Reads a replay into keyframe, ships, mesh and cameraframe. A replay file is read whole into
	 * a ByteBuffer and checked; without one the bundled asset is read byte by byte. Both share one
	 * big-endian layout: int frame count, 32 ship records per frame, int text length and setup
	 * text, then six camera floats per frame. Any parse failure sets jumpoutimmediately; a missing
	 * or unreadable file also sets failexit.
	 */
	public void loadkeyframes(World world)
	{
		
		InputStream in=null;
		FileChannel fc=null;
		String testinginput=null;
		final String METHODTAG="com.cylara.geosword.Level3";
		try
		{		
			int meshid;
			long fcsize=0;
			
			if(rfile==null)
			{
				//no replay file given: use the bundled replay asset
				tmpboolean=false;
				// tmpboolean was cleared just above, so the bundled asset is always opened here.
				if(!tmpboolean)
				{
					in=assets.open("testreplay/replay.dat");
					Log.i(METHODTAG,"Standard file loaded");
				}
				
			}else{
	
				//read replay file from the file system:
				fc=new FileInputStream(rfile).getChannel();
				fcsize=fc.size();
				Log.i(METHODTAG,"File read from system");
			}
			
			if(fc!=null)
			{
				// Holds the whole file; the size is cast to int.
				ByteBuffer fbuffer=ByteBuffer.allocate((int)fcsize);
				Log.i(TIMERTAG,"Start Reading Fc:"+System.currentTimeMillis());
				
				// A short read skips the parsing entirely but still closes the channel.
				if(fc.read(fbuffer)==fcsize)
				{
					Log.i(TIMERTAG,"End reading fc:"+System.currentTimeMillis());
					Log.i(TIMERTAG,"Begin interpreting keyframes:Time:"+System.currentTimeMillis());
					
					// Local frame count that hides the field; update later sets the field from
					// keyframe.length.
					int maxframes=0;
					try
					{
						
						fbuffer.rewind();
						// ByteBuffer reads big-endian by default, so a count stored as 00 00 0B B8
						// is 3000.
						maxframes=fbuffer.getInt();
						
						//each keyframe holds at least 18 bytes for each of the 32 ships,
						//and there is one camera frame slot per keyframe
						final int MINKEYFRAMEBYTES=32*18;
						// Reject the frame count before allocating anything. There must be at least
						// one frame (ship setup reads the first), it must fit the 8000
						// camera slots, and every keyframe needs at least 576 bytes (32 ships of
						// 18 bytes each: three id/type/team bytes, three floats, one short and one
						// count byte). For example, 10000 remaining bytes allow at most 17 frames.
						if(maxframes<1||maxframes>cameraframe.length||maxframes>fbuffer.remaining()/MINKEYFRAMEBYTES)
						{
							this.jumpoutimmediately=true;
							return;
						}
						
						// keyframe is replaced by an array of exactly maxframes entries.
						this.keyframe=new KeyFrame[maxframes];
						for(int i=0;i<maxframes;i++)
						{
							
							if(this.jumpoutimmediately){return;}
							
							this.keyframe[i]=new KeyFrame();
							
							this.keyframe[i].shipids=new byte[32];
							this.keyframe[i].shiptypes=new byte[32];
							this.keyframe[i].shipteam=new byte[32];
							this.keyframe[i].shipdata=new KeyFrameData[32];
							
							// Each ship record: id, type and team bytes, x, y, z floats, hp short,
							// an unsigned firing count, then one byte per firing entry, followed
							// by six floats (muzzle x, y, z and direction x, y, z) only when that
							// byte is positive.
							for(int j=0;j<32;j++)
							{
								
								this.keyframe[i].shipids[j]=fbuffer.get();
								this.keyframe[i].shiptypes[j]=fbuffer.get();
								this.keyframe[i].shipteam[j]=fbuffer.get();
								this.keyframe[i].shipdata[j]=new KeyFrameData();
								
								this.keyframe[i].shipdata[j].x=fbuffer.getFloat();
								this.keyframe[i].shipdata[j].y=fbuffer.getFloat();
								this.keyframe[i].shipdata[j].z=fbuffer.getFloat();
								this.keyframe[i].shipdata[j].hp=fbuffer.getShort();
								int firinglength=fbuffer.get();
								
								//the count is stored as an unsigned byte
								if(firinglength<0)
								{
									// A stored 0xC8 is read as -56 and becomes 200.
									firinglength+=256;
								}
								this.keyframe[i].shipdata[j].firingframe=new byte[firinglength];
								this.keyframe[i].shipdata[j].fx=new float[firinglength];
								this.keyframe[i].shipdata[j].fy=new float[firinglength];
								this.keyframe[i].shipdata[j].fz=new float[firinglength];
								this.keyframe[i].shipdata[j].fux=new float[firinglength];
								this.keyframe[i].shipdata[j].fuy=new float[firinglength];
								this.keyframe[i].shipdata[j].fuz=new float[firinglength];
								
								for(int k=0;k<this.keyframe[i].shipdata[j].firingframe.length;k++)
								{
									this.keyframe[i].shipdata[j].firingframe[k]=fbuffer.get();
									
									// Non-firing entries carry no coordinates, so their fx to fuz
									// values stay 0.
									if(this.keyframe[i].shipdata[j].firingframe[k]>0)
									{
										this.keyframe[i].shipdata[j].fx[k]=fbuffer.getFloat();
										this.keyframe[i].shipdata[j].fy[k]=fbuffer.getFloat();
										this.keyframe[i].shipdata[j].fz[k]=fbuffer.getFloat();
										this.keyframe[i].shipdata[j].fux[k]=fbuffer.getFloat();
										this.keyframe[i].shipdata[j].fuy[k]=fbuffer.getFloat();
										this.keyframe[i].shipdata[j].fuz[k]=fbuffer.getFloat();
									}
								}
							}
							
						}

					}catch(Exception e)
					{
						// Any underflow or bad value while reading frames aborts the load.
						this.jumpoutimmediately=true;
					}
					
					if(this.jumpoutimmediately){return;}
					try
					{
						//finished reading ships
					
						int txtlength=fbuffer.getInt();
						// Rejects a text length beyond the remaining bytes before allocating.
						if(txtlength<0||txtlength>fbuffer.remaining())
						{
							this.jumpoutimmediately=true;
							return;
						}
						byte[] txtbuffer=new byte[txtlength];
					
						fbuffer.get(txtbuffer, 0, txtlength);
					
					
						StringBuilder str=new StringBuilder();
						char tmpchar;
					
						for(int i=0;i<txtlength;i++)
						{
							tmpchar=(char)txtbuffer[i];
							str.append(tmpchar);
						}
					
						testinginput=str.toString();
					
						Log.d(METHODTAG,"Testing Input:"+testinginput);
					}catch(Exception e)
					{
						this.jumpoutimmediately=true;
					}
					if(this.jumpoutimmediately){return;}
					
					
					// Fills ships from the setup text; the result is not checked here.
					this.readfrominput(testinginput);
					
					
					//each model will replicate a mesh, the model ID will be
					//based on 4 x (shipteam-1) + shiptype-1
					mesh=new Mesh[8];
					
					// Fresh slots replace the array createallmeshes filled; models are then loaded
					// on demand.
					for(k=0;k<8;k++)
					{
						this.mesh[k]=new Mesh();
					}
					
					for(int i=0;i<32;i++)
					{
						if(this.jumpoutimmediately){return;}
						
						// Every one of the 32 ships gets a pivot, so the setup text must have
						// produced 32 ships.
						ships[i].pivot=Entity.createEntity(world);
						
						// Shiptype 3 and above get two engine pivots at fixed offsets per team and
						// type, mostly along negative z, parented to the ship's pivot so they
						// follow it; update places trail sprites at them.
						if(this.ships[i].shiptype>2)
						{
							this.ships[i].epivot1=Entity.createEntity(world);
							this.ships[i].epivot2=Entity.createEntity(world);
							
							if(this.keyframe[0].shipteam[i]==1 && this.ships[i].shiptype==3)
							{
								ships[i].epivot1.translate(1.0f,0,-17.5f);
								ships[i].epivot2.translate(1.0f,0,-17.5f);
							}
							if(this.keyframe[0].shipteam[i]==1 && this.ships[i].shiptype==4)
							{
								ships[i].epivot1.translate(4.0f,1.0f,-17.5f);
								ships[i].epivot2.translate(-3.0f,1.0f,-17.5f);
							}
							if(this.keyframe[0].shipteam[i]==2 && this.ships[i].shiptype==3)
							{
								ships[i].epivot1.translate(2.0f,0,-19f);
								ships[i].epivot2.translate(2.0f,0,-19f);
							}
							if(this.keyframe[0].shipteam[i]==2 && this.ships[i].shiptype==4)
							{
								ships[i].epivot1.translate(4.0f,0,-13f);
								ships[i].epivot2.translate(4.0f,0,-13f);
							}
							if(this.keyframe[0].shipteam[i]==3 && this.ships[i].shiptype==3)
							{
								ships[i].epivot1.translate(3.0f,0,-16f);
								ships[i].epivot2.translate(3.0f,0,-16f);
							}
							if(this.keyframe[0].shipteam[i]==3 && this.ships[i].shiptype==4)
							{
								ships[i].epivot1.translate(3f,0,-16f);
								ships[i].epivot2.translate(3f,0,-16f);
							}
							if(this.keyframe[0].shipteam[i]==4 && this.ships[i].shiptype==3)
							{
								ships[i].epivot1.translate(4.0f,0,-13f);
								ships[i].epivot2.translate(-5.0f,0,-13f);
							}
							if(this.keyframe[0].shipteam[i]==4 && this.ships[i].shiptype==4)
							{
								ships[i].epivot1.translate(7.0f,0,-13f);
								ships[i].epivot2.translate(-6.0f,0,-13f);
							}
							if(this.keyframe[0].shipteam[i]==5 && this.ships[i].shiptype==3)
							{
								ships[i].epivot1.translate(2.0f,0,-11f);
								ships[i].epivot2.translate(2.0f,0,-11f);
							}
							if(this.keyframe[0].shipteam[i]==5 && this.ships[i].shiptype==4)
							{
								ships[i].epivot1.translate(4.0f,0,-11f);
								ships[i].epivot2.translate(4.0f,0,-11f);
							}
							
							this.ships[i].epivot1.addParent(this.ships[i].pivot);
							this.ships[i].epivot2.addParent(this.ships[i].pivot);
						}
						
						this.ships[i].mesh=new Object3D[1];
						// Model index from shiptype and first-frame team: team 3 with shiptype 2
						// gives 1+8 = 9. Ships of the same team and type share one model.
						meshid=this.ships[i].shiptype-1+(this.keyframe[0].shipteam[i]-1)*4;
						
						// Clamped to 0..19, so team 6 with shiptype 1 would give 20 and load as
						// 19.
						if(meshid<0) {Log.i(METHODTAG,"Error...negative meshid"); meshid=0;}
						if(meshid>19) {Log.i(METHODTAG,"Error...meshid too big"); meshid=19;}
						if(meshid>=0&&meshid<20)
						{
							Log.i(METHODTAG,"meshid:"+meshid);
							String myext=".jpg";
							
							// meshid mod 4 picks the model family (0 cap, 1 crs, 2 bmbr, 3 fgtr)
							// and (meshid - meshid%4)/4 + 1 the team number in the file name;
							// meshid 9 loads crs3.
							if(meshid%4==0)
							{
								if(meshid==8){myext=".jpg";}
								else{myext=".jpg";}
								
								//reuse a mesh that is already loaded
								for(j=0;j<8;j++)
								{
									// A slot already holding this meshid is cloned instead of
									// being loaded again.
									if(mesh[j].index==meshid)
									{
										ships[i].mesh[0]=mesh[j].obj.cloneObject();
										break;
									}
								}
								if(ships[i].mesh[0]==null)
								{		
									//load mesh from assets into the first free slot
									for(j=0;j<8;j++)
									{
										// Otherwise the first slot whose index is -1 is loaded;
										// with eight slots, at most eight different models can be
										// loaded.
										if(mesh[j].index==-1)
										{
											if(Config.ISLOWSPECDEVICE)
											{
												mesh[j].loadencryptedserializedobj(assets,
														"3dmodels/spaceships/cap"+(((meshid-(meshid%4))/4)+1)+".dat",
														"3dmodels/spaceships/lowspec/cap"+(((meshid-(meshid%4))/4)+1)+myext,meshid,111);	
											}else{
												mesh[j].loadencryptedserializedobj(assets,
													"3dmodels/spaceships/cap"+(((meshid-(meshid%4))/4)+1)+".dat",
													"3dmodels/spaceships/cap"+(((meshid-(meshid%4))/4)+1)+myext,meshid,111);
											}
											ships[i].mesh[0]=mesh[j].obj.cloneObject();
											break;
										}
									}
								}
							}
							
							// The same lookup and load for the other three families.
							if(meshid%4==1)
							{
								if(meshid==9){myext=".jpg";}
								else{myext=".jpg";}
								for(j=0;j<8;j++)
								{
									if(mesh[j].index==meshid)
									{
										ships[i].mesh[0]=mesh[j].obj.cloneObject();
										break;
									}
								}
								if(ships[i].mesh[0]==null)
								{		
									//load mesh from assets
									for(j=0;j<8;j++)
									{
										if(mesh[j].index==-1)
										{
											if(Config.ISLOWSPECDEVICE)
											{
												mesh[j].loadencryptedserializedobj(assets,
														"3dmodels/spaceships/crs"+(((meshid-(meshid%4))/4)+1)+".dat",
														"3dmodels/spaceships/lowspec/crs"+(((meshid-(meshid%4))/4)+1)+myext,meshid,111);
											}else{
													mesh[j].loadencryptedserializedobj(assets,
														"3dmodels/spaceships/crs"+(((meshid-(meshid%4))/4)+1)+".dat",
														"3dmodels/spaceships/crs"+(((meshid-(meshid%4))/4)+1)+myext,meshid,111);
											}
											ships[i].mesh[0]=mesh[j].obj.cloneObject();
											break;
										}
									}
								}
							}
							
							if(meshid%4==2)
							{
								if(meshid==18||meshid==14){myext=".jpg";}
								else{myext=".jpg";}
								for(j=0;j<8;j++)
								{
									if(mesh[j].index==meshid)
									{
										ships[i].mesh[0]=mesh[j].obj.cloneObject();
										break;
									}
								}
								if(ships[i].mesh[0]==null)
								{
									//load mesh from assets
									for(j=0;j<8;j++)
									{
										if(mesh[j].index==-1)
										{
											if(Config.ISLOWSPECDEVICE)
											{
												mesh[j].loadencryptedserializedobj(assets,
														"3dmodels/spaceships/bmbr"+(((meshid-(meshid%4))/4)+1)+".dat",
														"3dmodels/spaceships/lowspec/bmbr"+(((meshid-(meshid%4))/4)+1)+myext,meshid,111);
											}else{
													mesh[j].loadencryptedserializedobj(assets,
														"3dmodels/spaceships/bmbr"+(((meshid-(meshid%4))/4)+1)+".dat",
														"3dmodels/spaceships/bmbr"+(((meshid-(meshid%4))/4)+1)+myext,meshid,111);
											}
											ships[i].mesh[0]=mesh[j].obj.cloneObject();
											break;
										}
									}
								}
							}
							
							if(meshid%4==3)
							{
								if(meshid==15||meshid==19){myext=".jpg";}
								else{myext=".jpg";}
								for(j=0;j<8;j++)
								{
									if(mesh[j].index==meshid)
									{
										ships[i].mesh[0]=mesh[j].obj.cloneObject();
										break;
									}
								}
								
								
								if(ships[i].mesh[0]==null)
								{		
									//load mesh from assets
									for(j=0;j<8;j++)
									{
										if(mesh[j].index==-1)
										{
											if(Config.ISLOWSPECDEVICE)
											{
												mesh[j].loadencryptedserializedobj(assets,
														"3dmodels/spaceships/fgtr"+(((meshid-(meshid%4))/4)+1)+".dat",
														"3dmodels/spaceships/lowspec/fgtr"+(((meshid-(meshid%4))/4)+1)+myext,meshid,111);
											}else{
													mesh[j].loadencryptedserializedobj(assets,
														"3dmodels/spaceships/fgtr"+(((meshid-(meshid%4))/4)+1)+".dat",
														"3dmodels/spaceships/fgtr"+(((meshid-(meshid%4))/4)+1)+myext,meshid,111);
											}
											ships[i].mesh[0]=mesh[j].obj.cloneObject();
											break;
										}
									}
								}
							}
							
						}
						
						Log.i(METHODTAG,"meshid:"+meshid);
						if(this.ships[i].mesh==null)
						{
							Log.i(METHODTAG,"ship mesh = null");
						}
						if(this.ships[i].mesh.length<=0)
						{
							Log.i(METHODTAG,"ship mesh length <= 0");
						}
						
						// Built and stripped per ship, then attached to the pivot; the ROTATE3DS
						// rotation turns the model within the pivot, while the pivot carries
						// position and heading.
						this.ships[i].mesh[0].build();
						this.ships[i].mesh[0].strip();
						
						this.ships[i].mesh[0].addParent(this.ships[i].pivot);
						this.ships[i].mesh[0].setVisibility(true);
						world.addObject(this.ships[i].mesh[0]);
						
						
						this.ships[i].mesh[0].setRotationMatrix(ROTATE3DS.getRotationMatrix());
					
						//place the ship at its position in the first keyframe
						this.ships[i].pivot.translate(new SimpleVector(keyframe[0].shipdata[i].x,
						keyframe[0].shipdata[i].y,
						keyframe[0].shipdata[i].z));
					
						// The pivot starts facing +z.
						SimpleVector rot=new SimpleVector(0,0,1);
						this.ships[i].pivot.setRotationMatrix(rot.getRotationMatrix());
						
					} //for each of 32 ships
					
					
					//read camera frames:
					for(int i=0;i<maxframes;i++)
					{
						try
						{
							if(this.jumpoutimmediately){return;}
							cameraframe[i]=new CameraKeyFrame();
						
							// Each camera frame is six floats: position, then look-at point.
							cameraframe[i].x=fbuffer.getFloat();
							cameraframe[i].y=fbuffer.getFloat();
							cameraframe[i].z=fbuffer.getFloat();
							cameraframe[i].lookx=fbuffer.getFloat();
							cameraframe[i].looky=fbuffer.getFloat();
							cameraframe[i].lookz=fbuffer.getFloat();
							
						}catch(Exception e)
						{
							// A file that ends early stops reading and aborts the load.
							this.jumpoutimmediately=true;
							break;
						}
					}
					if(this.jumpoutimmediately){return;}
					
				}
				Log.i(TIMERTAG,"End interpreting keyframes:Time:"+System.currentTimeMillis());
				
				try
				{
					// Closing an already closed channel has no effect, so the close in finally is
					// harmless.
					fc.close();
				}catch(Exception e)
				{
					Log.e(METHODTAG,"fc close failed");
				}
				Log.i(TIMERTAG,"oin method: your time ends here:"+System.currentTimeMillis());
				
			}else{
				// Bundled asset path: each value is rebuilt from single read() calls in the same
				// big-endian layout.
				Log.i(METHODTAG,"Reading slow way");
				
				int a=0,b=0,c=0,d=0;
				// read returns 0-255, or -1 at end of stream; the byte cast keeps the low 8 bits
				// for the 4-byte buffer.
				a=(byte)in.read();
				b=(byte)in.read();
				c=(byte)in.read();
				d=(byte)in.read();
				
				byte[] buffer=new byte[4];
				
				buffer[0]=(byte)a;
				buffer[1]=(byte)b;
				buffer[2]=(byte)c;
				buffer[3]=(byte)d;
				
				
				ByteBuffer wrapped=ByteBuffer.wrap(buffer);
				int maxframes=wrapped.getInt();
				
				
				// keyframe sized to the frame count.
				this.keyframe=new KeyFrame[maxframes];
				for(int i=0;i<maxframes;i++)
				{
								
					this.keyframe[i]=new KeyFrame();
								
					this.keyframe[i].shipids=new byte[32];
					this.keyframe[i].shiptypes=new byte[32];
					this.keyframe[i].shipteam=new byte[32];
					this.keyframe[i].shipdata=new KeyFrameData[32];
								
								
					for(int j=0;j<32;j++)
					{
								
						this.keyframe[i].shipids[j]=(byte)in.read();
						this.keyframe[i].shiptypes[j]=(byte)in.read();
						this.keyframe[i].shipteam[j]=(byte)in.read();
						this.keyframe[i].shipdata[j]=new KeyFrameData();
								
						a=(byte)in.read();
						b=(byte)in.read();
						c=(byte)in.read();
						d=(byte)in.read();
						byte[] bytebuffer=new byte[4];
						bytebuffer[0]=(byte)a;
						bytebuffer[1]=(byte)b;
						bytebuffer[2]=(byte)c;
						bytebuffer[3]=(byte)d;
						wrapped=ByteBuffer.wrap(bytebuffer);
						this.keyframe[i].shipdata[j].x=wrapped.getFloat();
						
						
						a=(byte)in.read();
						b=(byte)in.read();
						c=(byte)in.read();
						d=(byte)in.read();
						bytebuffer[0]=(byte)a;
						bytebuffer[1]=(byte)b;
						bytebuffer[2]=(byte)c;
						bytebuffer[3]=(byte)d;
						wrapped=ByteBuffer.wrap(bytebuffer);
						this.keyframe[i].shipdata[j].y=wrapped.getFloat();
						
						
						a=(byte)in.read();
						b=(byte)in.read();
						c=(byte)in.read();
						d=(byte)in.read();
						bytebuffer[0]=(byte)a;
						bytebuffer[1]=(byte)b;
						bytebuffer[2]=(byte)c;
						bytebuffer[3]=(byte)d;
						wrapped=ByteBuffer.wrap(bytebuffer);
						this.keyframe[i].shipdata[j].z=wrapped.getFloat();
						
						
						// Only two bytes are read for hp; getShort reads the first two bytes of
						// the 4-byte buffer, so the bytes left over from z do not matter.
						a=(byte)in.read();
						b=(byte)in.read();
					
						bytebuffer[0]=(byte)a;
						bytebuffer[1]=(byte)b;
						
						wrapped=ByteBuffer.wrap(bytebuffer);
						this.keyframe[i].shipdata[j].hp=wrapped.getShort();
								
					
						a=(byte)in.read();
						
						//the count is stored as an unsigned byte
						if(a<0) {a=256+a;}
								
						this.keyframe[i].shipdata[j].firingframe=new byte[a];
						this.keyframe[i].shipdata[j].fx=new float[a];
						this.keyframe[i].shipdata[j].fy=new float[a];
						this.keyframe[i].shipdata[j].fz=new float[a];
						this.keyframe[i].shipdata[j].fux=new float[a];
						this.keyframe[i].shipdata[j].fuy=new float[a];
						this.keyframe[i].shipdata[j].fuz=new float[a];
						
						
						for(int k=0;k<this.keyframe[i].shipdata[j].firingframe.length;k++)
						{
							this.keyframe[i].shipdata[j].firingframe[k]=(byte)in.read();
								
							if(this.keyframe[i].shipdata[j].firingframe[k]>0)
							{
								a=(byte)in.read();
								b=(byte)in.read();
								c=(byte)in.read();
								d=(byte)in.read();
									
								bytebuffer=new byte[4];
								bytebuffer[0]=(byte)a;
								bytebuffer[1]=(byte)b;
								bytebuffer[2]=(byte)c;
								bytebuffer[3]=(byte)d;
									
								wrapped=ByteBuffer.wrap(bytebuffer);
								this.keyframe[i].shipdata[j].fx[k]=wrapped.getFloat();
									
								a=(byte)in.read();
								b=(byte)in.read();
								c=(byte)in.read();
								d=(byte)in.read();
									
								bytebuffer[0]=(byte)a;
								bytebuffer[1]=(byte)b;
								bytebuffer[2]=(byte)c;
								bytebuffer[3]=(byte)d;
									
								wrapped=ByteBuffer.wrap(bytebuffer);
								this.keyframe[i].shipdata[j].fy[k]=wrapped.getFloat();
									
									
								a=(byte)in.read();
								b=(byte)in.read();
								c=(byte)in.read();
								d=(byte)in.read();
									
								bytebuffer[0]=(byte)a;
								bytebuffer[1]=(byte)b;
								bytebuffer[2]=(byte)c;
								bytebuffer[3]=(byte)d;
									
								wrapped=ByteBuffer.wrap(bytebuffer);
								this.keyframe[i].shipdata[j].fz[k]=wrapped.getFloat();
									
									
								a=(byte)in.read();
								b=(byte)in.read();
								c=(byte)in.read();
								d=(byte)in.read();
									
								bytebuffer[0]=(byte)a;
								bytebuffer[1]=(byte)b;
								bytebuffer[2]=(byte)c;
								bytebuffer[3]=(byte)d;
									
								wrapped=ByteBuffer.wrap(bytebuffer);
								this.keyframe[i].shipdata[j].fux[k]=wrapped.getFloat();
									
									
								a=(byte)in.read();
								b=(byte)in.read();
								c=(byte)in.read();
								d=(byte)in.read();
									
								bytebuffer[0]=(byte)a;
								bytebuffer[1]=(byte)b;
								bytebuffer[2]=(byte)c;
								bytebuffer[3]=(byte)d;
									
								wrapped=ByteBuffer.wrap(bytebuffer);
								this.keyframe[i].shipdata[j].fuy[k]=wrapped.getFloat();
									
									
								a=(byte)in.read();
								b=(byte)in.read();
								c=(byte)in.read();
								d=(byte)in.read();
									
								bytebuffer[0]=(byte)a;
								bytebuffer[1]=(byte)b;
								bytebuffer[2]=(byte)c;
								bytebuffer[3]=(byte)d;
									
								wrapped=ByteBuffer.wrap(bytebuffer);
								this.keyframe[i].shipdata[j].fuz[k]=wrapped.getFloat();
									
							}
						} //for each firing frame
					} //for each of 32 ships
					
				} //for each keyframe
				
				a=(byte)in.read();
				b=(byte)in.read();
				c=(byte)in.read();
				d=(byte)in.read();		
				
				buffer[0]=(byte)a;
				buffer[1]=(byte)b;
				buffer[2]=(byte)c;
				buffer[3]=(byte)d;
				
				
				wrapped=ByteBuffer.wrap(buffer);
				int txtlength=wrapped.getInt();
				
				
				// Text length, then the text itself, as in the file path.
				byte[] txtbuffer=new byte[txtlength];
				
				// A single read may return fewer bytes than requested, so it is read in full.
				new DataInputStream(in).readFully(txtbuffer);
				
				
				StringBuilder str=new StringBuilder();
				char tmpchar;
				
				for(int i=0;i<txtlength;i++)
				{
					tmpchar=(char)txtbuffer[i];
					str.append(tmpchar);
				}
				
				
				testinginput=str.toString();
				
				Log.d(METHODTAG,"Testing Input:"+testinginput);
				
				this.readfrominput(testinginput);
				
				
				// Ships use the cache from createallmeshes: even teams take slot shiptype-1 and
				// odd teams slot shiptype+3. No engine pivots are made, so update leaves trail
				// sprites where they are.
				for(int i=0;i<32;i++)
				{
					this.ships[i].pivot=Entity.createEntity(world);
					
					this.ships[i].mesh=new Object3D[1];
					if(this.keyframe[0].shipteam[i]%2==0)
					{
						this.ships[i].mesh[0]=this.mesh[this.ships[i].shiptype-1].obj.cloneObject();
					}else{
						this.ships[i].mesh[0]=this.mesh[this.ships[i].shiptype+4-1].obj.cloneObject();
					}
					
					
					this.ships[i].mesh[0].build();
					this.ships[i].mesh[0].strip();
					
					
					this.ships[i].mesh[0].addParent(this.ships[i].pivot);
					this.ships[i].mesh[0].setVisibility(true);
					world.addObject(this.ships[i].mesh[0]);
					
					this.ships[i].mesh[0].setRotationMatrix(ROTATE3DS.getRotationMatrix());
				
					
					this.ships[i].pivot.translate(new SimpleVector(keyframe[0].shipdata[i].x,
					keyframe[0].shipdata[i].y,
					keyframe[0].shipdata[i].z));
				
					
					SimpleVector rot=new SimpleVector(0,0,1);
					this.ships[i].pivot.setRotationMatrix(rot.getRotationMatrix());
					
				}
				
				
				//read camera frames:
				for(int i=0;i<maxframes;i++)
				{
					// Camera frames follow, six floats each.
					cameraframe[i]=new CameraKeyFrame();
						
					a=(byte)in.read();
					b=(byte)in.read();
					c=(byte)in.read();
					d=(byte)in.read();		
						
					buffer[0]=(byte)a;
					buffer[1]=(byte)b;
					buffer[2]=(byte)c;
					buffer[3]=(byte)d;
						
						
					wrapped=ByteBuffer.wrap(buffer);
					cameraframe[i].x=wrapped.getFloat();
						
						
					a=(byte)in.read();
					b=(byte)in.read();
					c=(byte)in.read();
					d=(byte)in.read();		
						
					buffer[0]=(byte)a;
					buffer[1]=(byte)b;
					buffer[2]=(byte)c;
					buffer[3]=(byte)d;
						
						
					wrapped=ByteBuffer.wrap(buffer);
					cameraframe[i].y=wrapped.getFloat();	
						
						
					a=(byte)in.read();
					b=(byte)in.read();
					c=(byte)in.read();
					d=(byte)in.read();		
						
					buffer[0]=(byte)a;
					buffer[1]=(byte)b;
					buffer[2]=(byte)c;
					buffer[3]=(byte)d;
						
						
					wrapped=ByteBuffer.wrap(buffer);
					cameraframe[i].z=wrapped.getFloat();
						
						
					a=(byte)in.read();
					b=(byte)in.read();
					c=(byte)in.read();
					d=(byte)in.read();		
						
					buffer[0]=(byte)a;
					buffer[1]=(byte)b;
					buffer[2]=(byte)c;
					buffer[3]=(byte)d;
						
						
					wrapped=ByteBuffer.wrap(buffer);
					cameraframe[i].lookx=wrapped.getFloat();
						
						
					a=(byte)in.read();
					b=(byte)in.read();
					c=(byte)in.read();
					d=(byte)in.read();		
						
					buffer[0]=(byte)a;
					buffer[1]=(byte)b;
					buffer[2]=(byte)c;
					buffer[3]=(byte)d;
						
						
					wrapped=ByteBuffer.wrap(buffer);
					cameraframe[i].looky=wrapped.getFloat();
						
						
					a=(byte)in.read();
					b=(byte)in.read();
					c=(byte)in.read();
					d=(byte)in.read();		
						
					buffer[0]=(byte)a;
					buffer[1]=(byte)b;
					buffer[2]=(byte)c;
					buffer[3]=(byte)d;
						
						
					wrapped=ByteBuffer.wrap(buffer);
					cameraframe[i].lookz=wrapped.getFloat();
						
				}
				
			}
			
		}catch(FileNotFoundException e)
		{
			// A missing file aborts the load and marks it as failed.
			this.jumpoutimmediately=true;
			this.failexit=true;
			Log.e(METHODTAG,"Replay file not found failexit");
		}catch(IOException e)
		{
			this.jumpoutimmediately=true;
			this.failexit=true;
			Log.e(METHODTAG,"IO Exception in replay file failexit");
			e.printStackTrace();
		}finally
		{
			// Only one of the two was opened; an early return also closes it here.
			try
			{
				if(fc!=null) fc.close();
				if(in!=null) in.close();
			} catch(Exception e)
			{
				Log.e(METHODTAG,"Could not close replay file failexit ");
				// A failed close also marks the load as failed.
				failexit=true;
			}
		}
		
		Log.i(METHODTAG, "Completed loading keyframes");
		
	}

	//= = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = =
	public void createallmeshes(World world)
	{
		// The bundled replay reads mesh[shiptype-1] for ships of an even team and mesh[shiptype+3]
		// for an odd team: the four models of team 2 fill slots 0-3 and those of team 1 slots 4-7,
		// numbered like loadkeyframes' meshid (team-1)*4+shiptype-1.
		String[] names={"cap","crs","bmbr","fgtr"};
		// Low-spec devices read textures from the lowspec folder; model data comes from the same
		// path either way.
		String texfolder=Config.ISLOWSPECDEVICE?"3dmodels/spaceships/lowspec/":"3dmodels/spaceships/";
		mesh=new Mesh[8];
		for(int m=0;m<8;m++)
		{
			// Example: slot 5 is team 1, family crs, so it loads crs1.dat with index (1-1)*4+1 =
			// 1.
			int team=(m<4)?2:1;
			mesh[m]=new Mesh();
			mesh[m].loadencryptedserializedobj(assets,"3dmodels/spaceships/"+names[m%4]+team+".dat",
					texfolder+names[m%4]+team+".jpg",(team-1)*4+m%4,111);
		}
	}
	//= = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = =
	public void createspacedebris(World world)
	{
		// Builds MAXDEBRIS debris pieces sharing one small "dust" texture and one triangle mesh,
		// each placed at a random position.
		spacedebris = new SpaceDebris[SpaceDebris.MAXDEBRIS];
		Bitmap bmp = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);								
		int pixcolors[] = new int[16*16];
		bmp.getPixels(pixcolors, 0, 16, 0, 0, 16, 16);
		// Starts fully transparent black.
		for (j=0; j<16*16; j++){pixcolors[j] = 0;}
								
		for (int x=6; x<9; x++)
		{
			for (int y=6; y<9; y++)
			{
			// Within the 3x3 block at columns and rows 6-8, only the centre cross is painted: the
			// centre pixel gets 0xffffffff and its four neighbours another constant, while the
			// diagonal corners stay 0. Example: x=7, y=6 is index 103, an arm pixel.
			j = y*16 + x;
			if ( (x==7 || y==7) )
				{
				if (x==7 && y==7)
					{
					pixcolors[j] = 0xffffffff;
					}
				else
					{
					pixcolors[j] = 0xc0c0c0ff;
					}
				}
			}
		}
								
		bmp.setPixels(pixcolors, 0, 16, 0, 0, 16, 16);
	    Texture tex = new Texture(bmp, true);
	    TextureManager.getInstance().addTexture("dust", tex);
								
		for (j=0; j<SpaceDebris.MAXDEBRIS; j++)
			{
			spacedebris[j] = new SpaceDebris(world, j);
			spacedebris[j].mesh = new Object3D[1];
			// Piece 0 builds the triangle; all others clone its pivot and mesh.
			if (j==0)
				{
				spacedebris[j].mesh[0] = new Object3D(2);
				spacedebris[j].mesh[0].addTriangle(new SimpleVector(0, 0, 0), 0, 0, new SimpleVector(0, 1.25, 0), 0.5f, 1, new SimpleVector(1.25, 0, 0), 1, 0);
				spacedebris[j].mesh[0].setTexture("dust");
				spacedebris[j].mesh[0].setTransparencyMode(Object3D.TRANSPARENCY_MODE_DEFAULT);
				spacedebris[j].mesh[0].setTransparency(250);
				spacedebris[j].mesh[0].setCulling(false);
				spacedebris[j].mesh[0].build();
				spacedebris[j].mesh[0].strip();
				world.addObject(spacedebris[j].mesh[0]);
				spacedebris[j].mesh[0].addParent(spacedebris[j].pivot);
				}
			else
				{
				spacedebris[j].pivot = spacedebris[0].pivot.cloneObject();
				spacedebris[j].mesh[0] = spacedebris[0].mesh[0].cloneObject();
				// Build failures on clones are ignored.
				try{
					spacedebris[j].mesh[0].build();
					spacedebris[j].mesh[0].strip();
				}catch(Exception e){}
				spacedebris[j].mesh[0].addParent(spacedebris[j].pivot);
				world.addObject(spacedebris[j].mesh[0]);
				}
				spacedebris[j].mesh[0].setVisibility(true);
				// Each piece starts at whatever getrandomposition returns.
				spacedebris[j].pivot.translate(spacedebris[j].getrandomposition());
			}	
	}
	//= = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = =
	public void createlasertex()
	{
		// Loads five shot textures under the names update uses: greenbeam (from
		// lightgreenbeam.png), redbeam, purplebeam, bluebeam and yellowbeam. Each has its own try,
		// so one failure leaves the others loaded.
		InputStream intex1 = null;
		try
		{
		intex1 = assets.open("effects/lightgreenbeam.png");
		Texture gtex = new Texture(intex1);
		TextureManager.getInstance().addTexture("greenbeam", gtex);
		}
		catch(IOException e)
		{
		Log.e(TAG, "Error opening texture for green laser");
		e.printStackTrace();
		}
		finally
		{
			try
			{
			// Errors from close, including a null stream after a failed open, are caught and
			// logged.
			intex1.close();
			}
			catch(Exception e)
			{
			Log.e(TAG, "Error closing intex1");
			}
		}
		
		intex1 = null;
		try
		{
		intex1 = assets.open("effects/redbeam.png");
		Texture gtex = new Texture(intex1);
		TextureManager.getInstance().addTexture("redbeam", gtex);
		}
		catch(IOException e)
		{
		Log.e(TAG, "Error opening texture for red laser");
		e.printStackTrace();
		}
		finally
		{
			try
			{
			intex1.close();
			}
			catch(Exception e)
			{
			Log.e(TAG, "Error closing intex1");
			}
		}
		
		intex1 = null;
		try
		{
		intex1 = assets.open("effects/purplebeam.png");
		Texture gtex = new Texture(intex1);
		TextureManager.getInstance().addTexture("purplebeam", gtex);
		}
		catch(IOException e)
		{
		Log.e(TAG, "Error opening texture for purple laser");
		e.printStackTrace();
		}
		finally
		{
			try
			{
			intex1.close();
			}
			catch(Exception e)
			{
			Log.e(TAG, "Error closing intex1");
			}
		}
		
		intex1 = null;
		try
		{
		intex1 = assets.open("effects/bluebeam.png");
		Texture gtex = new Texture(intex1);
		TextureManager.getInstance().addTexture("bluebeam", gtex);
		}
		catch(IOException e)
		{
		Log.e(TAG, "Error opening texture for bluebeam");
		e.printStackTrace();
		}
		finally
		{
			try
			{
			intex1.close();
			}
			catch(Exception e)
			{
			Log.e(TAG, "Error closing intex1");
			}
		}
		
		intex1 = null;
		try
		{
		intex1 = assets.open("effects/yellowbeam.png");
		Texture gtex = new Texture(intex1);
		TextureManager.getInstance().addTexture("yellowbeam", gtex);
		}
		catch(IOException e)
		{
		Log.e(TAG, "Error opening texture for yellowbeam");
		e.printStackTrace();
		}
		finally
		{
			try
			{
			intex1.close();
			}
			catch(Exception e)
			{
			Log.e(TAG, "Error closing intex1");
			}
		}
	}
	//= = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = =
	public boolean readfrominput(String input){
		// Parses the ship setup text into ships[0..31], returning false on a malformed record.
		// Records are separated by ':' and fields by '|', laid out as listed below; each ship also
		// gets a starting formation position and velocity.
		try{
		String shipstr[] = input.split(":");
		int n;
		int m; 
		float f;
		int team1=-1; // ships of this team start on the near side
		int offset=0;
		if (shipstr!=null && shipstr.length>0)
			{			
			// At most 32 records are read; fewer leave the remaining ships as they were.
			int size = shipstr.length;
			if (size>32)
				{
				size = 32;
				}
			for (int s=0; s<size; s++)
				{
				Ship ship;
				// An existing Ship object is updated in place; a new one is stored only after its
				// record passes the end check.
				if (ships[s]==null){ ship = new Ship();}
				else {ship=ships[s];}
				// split takes a regex, so the pipe must be escaped.
				String str[] = shipstr[s].split("\\|");	
				if (str!=null)
					{
					//pos	var details			#
					//0		id					1
					//1		shiptype			1
					//2		hp					1
					//3		team				1
					//4		sizetype			1
					//5		maxvel				1
					//6		minvel				1
					//7		maxaccel			1
					//8		minaccel			1
					//9		shipfullhp			1
					//10    (not read)			1
					//11    (not read)			1
					//12    cpuindex			1
					//13	aitabs				16
						//13	aislider1
						//14	aislider2
						//15	aislider3
						//16	aislider4
						//17	aislider5
						//18	aislider6
						//19	aislider7
						//20	aislider8
						//21	aislider9
						//22	aislider10
						//23	aislider11
						//24	aislider12
						//25	aislider13
						//26	aislider14
						//27	aislider15
						//28	aislider16
					//29	hardpoint count		1		hard point count for this ship	
						//30 x	hp1					24  // 24 values per hard point
						//31 y	hp1					
						//32 z	hp1
						//33 xr hp1
						//34 yr hp1
						//35 zr hp1
						//36 hitpoints hp1
						//37	mintdot hp1
						//38	damage per shot hp1
						//39	cooltimereq hp1
						//40	cooltimeindx hp1
						//41	ammolimit hp1
						//42	ammoleft hp1
						//43	powerdrain hp1
						//44	locktimereq hp1
						//45	locktimecnt hp1
						//46	wlifeb hp1
						//47	isbeam hp1
						//48	ismissile hp1
						//49	isguided hp1
						//50	homtr hp1
						//51	musle hp1
						//52	opt range hp1
						//53	weap Type hp1
					//positions below assume a single hard point
					//54	xr	1
					//55	can be captured	1
					//56	is ace ship		1
					//57	end marker "ZZ"	1
					
					n = 0;
					// Integer.decode accepts "0x" or "#" hex and treats a leading 0 as octal, so
					// "010" reads as 8.
					m = Integer.decode(str[n]); n++;
					ship.id = m;
					
					n = 1;
					m = Integer.decode(str[n]); n++;
					ship.shiptype = m;
					
					n = 2;
					f = Float.parseFloat(str[n]); n++;
					// Float values are truncated toward zero, e.g. "99.9" gives 99.
					ship.hp = (int) f;
										
					//can be negative because we can only know the team relative to the level eventualy
					n = 3;
					m = Integer.decode(str[n]); n++;
					ship.team = m;
					// ateami ends as the team of the last record below 16 and dteami as that of
					// the last record read.
					if (s<16){ateami = ship.team;}
					else{dteami = ship.team;}
					
					n = 4;
					m = Integer.decode(str[n]); n++;
					ship.sizetype = m;
					
					n = 5;       
					f = Float.parseFloat(str[n]); n++;
					ship.maxvel = f;
					
					n = 6;       
					f = Float.parseFloat(str[n]); n++;
					ship.minvel = f;
					
					n = 7;       
					f = Float.parseFloat(str[n]); n++;
					ship.maxaccel = f;
					
					n = 8;       
					f = Float.parseFloat(str[n]); n++;
					ship.minaccel = f;
					
					n = 9;
					f = Float.parseFloat(str[n]); n++;
					ship.fullhp = (int) f;
					
					// Fields 10 and 11 are skipped; field 12 sets both cputime and cpuindex.
					n = 12;
					ship.cputime = Integer.decode(str[n]);
					ship.cpuindex = Integer.decode(str[n]); n++; //cpu time and index are the same at the start
					ship.powerlevel = 100;
					ship.rechargerate = 1;
										
					//read in the ai tab sliders
					offset = 13; //position offset for the ai slider data
					// Fields 13-28 are the sixteen slider values.
					for (int i=0; i<16; i++)
						{
						ship.aislidervalues[i] = Integer.decode(str[offset+i]);
						}
					offset += 16; // offset added by the ammount of aitabs (16)
					
					//read in the number of harpoints on the ship
					int numh = Integer.decode(str[offset]);
					// Hardpoints start at field 30 with 24 fields each, so with two hardpoints the
					// trailer (xr, capture flag, ace flag, "ZZ") starts at field 78 and "ZZ" sits
					// at 81.
					offset += 1;
					ship.hardpoints = new HardPoint[numh];
					for (int i=0; i<numh; i++)
						{
						ship.hardpoints[i] = new HardPoint();
						
						n = offset+0;
						ship.hardpoints[i].x = Float.parseFloat(str[n]); //array offset+0 = position x of mesh node
						
						n = offset+1;
						ship.hardpoints[i].y = Float.parseFloat(str[n]); //array offset+1 = position y of mesh node
						
						n = offset+2;
						ship.hardpoints[i].z = Float.parseFloat(str[n]); //array offset+2 = position z of mesh node
						
						n = offset+3;
						ship.hardpoints[i].dx = Float.parseFloat(str[n]);//array offset+3 = xr of mesh node
						
						n = offset+4;
						ship.hardpoints[i].dy = Float.parseFloat(str[n]);//array offset+4 = yr of mesh node
						
						n = offset+5;
						ship.hardpoints[i].dz = Float.parseFloat(str[n]);//array offset+5 = zr of mesh node
						
						n = offset+6;
						ship.hardpoints[i].hp = Integer.decode(str[n]);//array offset+6 = hitpoints of mesh node
						
						n = offset+7;
						ship.hardpoints[i].mintargetingdot = Float.parseFloat(str[n]); //array offset+7
						
						ship.hardpoints[i].weapon = new Weapon();						
						n = offset+8;
						ship.hardpoints[i].weapon.damageperhit = (Float.parseFloat(str[n])); //array offset+8
						if (ship.hardpoints[i].weapon.damageperhit<1.0f){ship.hardpoints[i].weapon.damageperhit=1.0f;} //enfroce at least 1 damage
						
						n = offset+9;
						ship.hardpoints[i].weapon.cooldowntimerequired = (Integer.decode(str[n])); //array offset+9
						
						n = offset+10;
						ship.hardpoints[i].weapon.cooldownindex = (Integer.decode(str[n])); //array offset+10
						
						n = offset+11;
						ship.hardpoints[i].weapon.ammolimit = (Integer.decode(str[n])); //array offset+11
						
						n = offset+12;
						ship.hardpoints[i].weapon.ammoleft = (Integer.decode(str[n])); //array offset+12
						
						n = offset+13;
						ship.hardpoints[i].weapon.powerdrain = (Integer.decode(str[n])); //array offset+13
						
						n = offset+14;
						ship.hardpoints[i].weapon.locktimerequired = (Integer.decode(str[n])); //array offset+14

						n = offset+15;
						ship.hardpoints[i].weapon.locktimeindex = (Integer.decode(str[n])); //array offset+15
						
						
						n = offset+16;
						ship.hardpoints[i].weapon.baselifetime = (Integer.decode(str[n])); //baselifetime //array offset+16
						
						//is beam (this will be overridden later if the weapon type equals a specific setting)
						n = offset+17;
						m = Integer.decode(str[n]);
						if (m==1){ship.hardpoints[i].weapon.isbeam = true;}
						else{ship.hardpoints[i].weapon.isbeam = false;}
						
						//is missile (this will be overridden later if the weapon type equals a specific setting)
						n = offset+18;
						m = Integer.decode(str[n]);
						if (m==1){ship.hardpoints[i].weapon.ismissile = true;}
						else{ship.hardpoints[i].weapon.ismissile = false;}
						
						//is guided (this will be overridden later if the weapon type equals a specific setting)
						n = offset+19;
						m = Integer.decode(str[n]);
						if (m==1){ship.hardpoints[i].weapon.isguided = true;}
						else{ship.hardpoints[i].weapon.isguided = false;}
						
						n = offset+20;
						ship.hardpoints[i].weapon.guidedturnrate = (Float.parseFloat(str[n])); //array offset+20 //guidedturnrate
						
						n = offset+21;
						ship.hardpoints[i].weapon.muzzlevel = (Float.parseFloat(str[n])); //array offset+21 //muzzlevel
						
						n = offset+22;
						ship.hardpoints[i].weapon.optimumrange = (Float.parseFloat(str[n])); //array offset+22 //optimum range
						
						//weapon type
						n = offset+23;
						ship.hardpoints[i].weapon.weapontype =  (Integer.decode(str[n])); //array offset+23
						
						//weapontype is known now, so force the flags that depend on it
						if (ship.hardpoints[i].weapon.weapontype==5 || ship.hardpoints[i].weapon.weapontype==6) //set to beam regardless of whatever was written to the input
							{
							// Order matters: the type 6 lifetime test below runs after this and
							// can undo it.
							ship.hardpoints[i].weapon.isbeam = true;						
							}
						//now for type 6 //time delayed lasers (have a lifetime +3 or bigger and are not beams)	
						if (ship.hardpoints[i].weapon.weapontype==6 && ship.hardpoints[i].weapon.baselifetime>=3) //is type 6 beam and has a lifetime of 3 or greater
							{
							ship.hardpoints[i].weapon.isbeam = false; //override --> delayed laser is just a fancy projectile
							}
						if (ship.hardpoints[i].weapon.weapontype==4) //set to missile regardless
							{
							ship.hardpoints[i].weapon.ismissile = true; //override --> missile
							ship.hardpoints[i].weapon.isguided = false;
							}
						if (ship.hardpoints[i].weapon.weapontype==7) //set to guided missile regardless
							{
							ship.hardpoints[i].weapon.ismissile = true; //override --> missile
							ship.hardpoints[i].weapon.isguided = true;
							ship.hardpoints[i].weapon.guidedturnrate =0.05f; //override --> guidedturnrate
							}
						// Moves past this hardpoint's 24 fields.
						offset = offset + 24; //number of data values used per hard point
						}
					
					n = offset; offset++;
					f = Float.parseFloat(str[n]);
					ship.xr = f; // exclusion range
										
					n = offset; offset++;
					m = Integer.decode(str[n]);
					// 1 means true; any other number means false.
					if (m==1){ship.iscap = true;}
					else{ship.iscap = false;}
									
					n = offset;  offset++;
					m = Integer.decode(str[n]);
					if (m==1){ship.isace = true;}
					else{ship.isace = false;}
					
					//the record must end with the "ZZ" marker
					n = offset; 
					String test = str[n];
					// Any value other than "ZZ" rejects the record; earlier records stay applied
					// and later ones are not read.
					if (test.equals("ZZ"))
						{
						
						}
					else
						{return false;} //invalid data
														
					// Ships whose team equals team1 (-1 here) form up around z -2500 moving +z;
					// all others around z 3700 moving -z. The grid is four ships per row, 150
					// apart.
					if (ship.team==team1)
						{//place in order (column,row), four per row
						// Example: record 5 with shiptype 3 gets x = 1*150 = 150 and y = 1*150 =
						// 150; then x = (150-225)*3 = -225 and y flips to -150.
						ship.x  = (s%4)*150;
						ship.y = (((s-(s%4))/4))*150;
						ship.z = -2500;
							if (ship.shiptype==4)
								{
								ship.z += 300f;
								}
						if (ship.shiptype==1)
							{
							// Subtracting -250 raises shiptype 1 ships by 250.
							ship.y -= -250f;
							}
						if (ship.shiptype>2) //for ship types above 2; allign them better
							{
							ship.x -= 225f; //center the line before we scale x 
							ship.x *= 3f;
								if (ship.shiptype==3)
									{
									ship.y *= -1f; //reverse the y
									}
							}			
						//initial velocity
						ship.vx=0;
						ship.vy=0;
						// Starting speed is the mean of minvel and maxvel, e.g. 2 and 6 give 4.
						ship.vz=(ship.minvel+ship.maxvel)*0.5f;
						}
					else
						{//place in order (column,row), four per row
						ship.x  = (s%4)*150;
						ship.y = (((s-(s%4))/4))*150;
						ship.z = 3700;
							if (ship.shiptype==4)
								{
								ship.z -= 300f;
								}
							if (ship.shiptype==1)
							{
							ship.y -= -250f;
							}
						if (ship.shiptype>2) //for ship types above 2 allign them better
							{
							ship.x -= 225f; //center the line before we scale x
							ship.x *= 3f;
								if (ship.shiptype==3)
									{
									ship.y *= -1f; //reverse the y
									}
							}										
						//initial velocity
						ship.vx=0;
						ship.vy=0;
						ship.vz=-( (ship.minvel+ship.maxvel)*0.5f);					
						}
					}
				ships[s] = ship;
				}			
			
			}
		return true;
		}
		catch(Exception e)
		{
		// Any parse error, or a record too short for its field count, returns false with earlier
		// ships already applied.
		return false;
		}
	}
	//= = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = =
	public void logmemoryusage()
	{
		try
		{
		// Logs total heap, free heap and their difference as used memory.
		long totalmemory = Runtime.getRuntime().totalMemory();
		Log.d(TAG, "Total MEM:"+totalmemory);
		long freememory = Runtime.getRuntime().freeMemory();
		Log.d(TAG, "Free MEM:"+freememory);
		Log.d(TAG, "Memory usage:"+(totalmemory-freememory));
		}
		catch(Exception e)
		{
		Log.e(TAG, "Error getting memory usage");
		}
	}
	//= = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = =

}
