package com.cylara.geosword;

import android.content.res.AssetManager;
import android.util.Log;

import com.cylara.geosword.common.CameraKeyFrame;
import com.cylara.geosword.common.Config;
import com.cylara.geosword.common.KeyFrame;
import com.cylara.geosword.common.Ship;
import com.threed.jpct.Camera;
import com.threed.jpct.FrameBuffer;
import com.threed.jpct.GLSLShader;
import com.threed.jpct.Matrix;
import com.threed.jpct.Object3D;
import com.threed.jpct.SimpleVector;
import com.threed.jpct.Texture;
import com.threed.jpct.World;
import java.util.Random;

//Level: programmed level

public class Level3 {

	public GLSLShader[] shaders;
	public FrameBuffer fbuffer;
	private static final String TAG="com.cylara.geosword.Level3";
	/**
	 * Timing logs use their own tag so they can be filtered apart from general logs.
	 */
	private static final String TIMERTAG="com.cylara.geosword.Timing";
	//*******************************************************************************************	
	//CONSTANTS	
	//*******************************************************************************************
	
	//Level settings
	public static final float ESPRITESIZE=120.0f; 
	public static final int MAXESPRITES=200;		
	public static final float ENGSPRITESIZE=8.0f; 
	public static final int MAXENGSPRITES=64;
	public static final int MAXRAND=1000;

	//Vectors
	public static final SimpleVector ROTATE3DS		= new SimpleVector(0,-1,0);	
	public static final SimpleVector laservert1	= new SimpleVector(-1,0,0);
	public static final SimpleVector laservert2	= new SimpleVector(1,0,0);
	/**
	 * The laser is a flat quad in the XZ plane, 2 units wide and 15 long along z.
	 */
	public static final SimpleVector laservert3	= new SimpleVector(1,0,15);
	public static final SimpleVector laservert4	= new SimpleVector(-1,0,15);
	public static final SimpleVector beamvert1		= new SimpleVector(-20.5f,0,0);
	public static final SimpleVector beamvert2		= new SimpleVector(20.5f,0,0);
	public static final SimpleVector beamvert3		= new SimpleVector(20.5f,0,2000);
	public static final SimpleVector beamvert4		= new SimpleVector(-20.5f,0,2000);
	/**
	 * beamvert5 to beamvert8 form a second quad in the YZ plane at right angles to the first, both
	 * 41 units across and 2000 long.
	 */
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
	public volatile int skipnum=0;	
	public PilotChatter pchatter=null;
	public volatile boolean musicflag=true;
	public volatile boolean failexit=false;
	public volatile boolean jumpoutimmediately=false;
	public volatile boolean safetoexit=false;
	
	//Textures
	public Texture cachetex=null;
	
	//Animation/vision stuff
	private boolean gpuready=false;
	private int gpureadycount=0;			
	public Random rand;
	public int tmpi;
	public int i, j, k;

	//Lists/arrays
	public KeyFrame[] keyframe=new KeyFrame[8000];
	private CameraKeyFrame[] cameraframe=new CameraKeyFrame[8000];	
	public int irandkeys[]=new int[8000];
	public int splitindex=-1;
	
	
	//Graphics
	public Texture[] explosiontextures=null;
	public Object3D[] esprites=null;
	public int[] espriteframe=null;
	public Matrix[] espritetexmatrix=null;	
	public Texture[] enginetrailtextures=null;	
	public Object3D[] enginesprites=null;
	public int[] enginespriteframe=null;
	public Matrix[] enginespritetexmatrix=null;	
	public float[] erand=null;	
	public Texture[] teamhptextures=null;
	public Object3D[] teamhpsprites=null;
	public Matrix[] teamhptexmatrix=null;
	public float[] teamhpucoord=null;
	public float[] teamhpvcoord=null;
	public volatile int ateami=-1;
	public volatile int dteami=-1;
	public float[] teamphpx=null;
	public volatile boolean setframe=false;
	public boolean settingframe=false;
	public volatile boolean showstats=false;
	public volatile float setframex=-1;
	public volatile float setframey=-1;
	public int fwidth=-1;
	public int fheight=-1;
	public float timepercent=-1;
	public int setframenumber=-1;
	public int newframe=-1;
	public int catchupframe=-1;
	public Object3D loadingscreen = null;
	public Camera camera;
	public LaserBeam[] laserbeams=new LaserBeam[1000];
	public SpaceDebris[] spacedebris;
	public Ship[] ships=new Ship[32];
	public Mesh[] mesh;
	public SimpleVector screenvec;
	public int size;
	public Matrix adjustmatrix;
	public SimpleVector pos;
	public SimpleVector adjust;
	public SimpleVector oldt;
	public World world;
	public SimpleVector spawnpos;
	public SimpleVector target;
	public float angle1;
	public float angle2;
	public String rfile=null;	
	public boolean viewmode=false;
	public volatile boolean levelloaded=false;
	public volatile boolean loading=false;
	public volatile int loadvalue=0;	
	public volatile int lprog=0;
	public boolean tmpboolean=false;
	public boolean smoking=false;
	public boolean massiveexplosion=false;
	public float camx=0,camy=0,camz=0,camdx=0,camdy=0,camdz=1;
	public float mdx=0,mdy=0,mdz=0,mlen=0f;
	public float bvx=0,bvy=0,bvz=0,blen=0f;
	public int currentframe, maxframes;
	public AssetManager assets;
				
		  
	/**
	 * Construction returns at once; the level loads on the thread started below, so callers must
	 * poll levelloaded, loading and loadvalue before using it.
	 */
	public Level3(int levelnumber, final World world, AssetManager assets, GLSLShader[] shaders, String replayfile, boolean viewmode, boolean musicflag){		
			
		//Check load stats
		if(loading==false){
			this.viewmode = viewmode;	//Track if player is in view mode or not		
			this.assets=assets;
			this.shaders=shaders;
			this.rfile=replayfile;
			this.musicflag=musicflag;
			// LOWSPECDIV is static and nothing here sets it back to 1, so once a low spec device
			// is seen every later level in the process uses 2.
			if(Config.ISLOWSPECDEVICE==true) LOWSPECDIV=2;
			Log.i(TAG,"Rfile in Level3:"+rfile);
		}else{
			return;
		}

		//Start loading
		new Thread(new Runnable() {
	        public void run() {
				
				//Reset failure flag
				failexit=false;
				
				//Set timer
				Log.i(TIMERTAG,"TIME:(START LOAD):"+System.currentTimeMillis());
				
				//Start loading
				loading=true;
				// These flags are volatile so that another thread polling them sees the writes
				// made on the loading thread.
				levelloaded=false;			
				
				//Prepare the level
				loadvalue=25;
				logmemoryusage();
				lprog=0;	
				loadlevel(world);				
				logmemoryusage();
				
				//Level loaded
				loadvalue=50;				
				// levelloaded is set before loading is cleared, so a poller never sees both false
				// once loading has begun.
				levelloaded=true;
				loading=false;
				lprog=1;
				
				//Reset array
	      for(i=0;i<8000;i++){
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

}
