/*
 * Shows one spaceship model on an Android GLSurfaceView with jPCT, in front of a random sky made
 * of a planet sprite and two nested nebula cubes, while the camera orbits the model. init3D puts
 * the view into a FrameLayout and starts MyRenderer. On the GL thread, onSurfaceCreated compiles
 * the shaders, onSurfaceChanged builds the frame buffer and the three worlds, and the first
 * onDrawFrame after that builds the sky and loads the model. After that, each frame moves the
 * camera and draws the sky world, the model world and the UI world in that order. Pause disposes
 * the GL objects and clears issetup, so the same sequence runs again after Resume.
 */
package com.cylara.geosword;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.widget.FrameLayout;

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

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

@SuppressLint("NewApi") public class J3DMini {
	
	//mesh specific
	private int meshid = -1;
	/**
	 * Replaced by a new Mesh on every setup in onDrawFrame.
	 */
	private Mesh mymesh = null;
	/**
	 * Orbit radius of the camera, set by model kind in onDrawFrame. It stays 100 when meshid is
	 * outside 0 to 19.
	 */
	private float camdist = 100;
	/**
	 * Null until the first timed update. It is not cleared by Pause, so the orbit continues after
	 * a resume.
	 */
	private SimpleVector campos = null;
	
	/**
	 * Gate for the one-time setup in onDrawFrame. Pause resets it so the sky and model are rebuilt
	 * in the new worlds.
	 */
	private boolean issetup = false;
	
	/**
	 * Receives the GL view. init3D only looks it up when state is 1; for other states it must
	 * already have been assigned from outside.
	 */
	public FrameLayout flay = null;
	private Context context = null;
	public volatile boolean doupdateframe = false;
	/**
	 * True until the first timed update of this instance. It forces that update and the one-off
	 * cache clearing, and is never set back.
	 */
	private boolean firstupdate = true;
	/**
	 * Becomes true at the first timed update. Together with firstupdate it keeps the draw step
	 * from running before the camera has been placed.
	 */
	private boolean dodraw = false;
	
	//generic mini 3d engine stuff here
	private static final String TAG = "com.cylara.geosword.J3DMini";
	
	/**
	 * Holds the model. Its camera orbits the origin, and its clipping planes are 10 to 10000.
	 */
	private World world = null;
	private FrameBuffer fbuffer;
	/**
	 * Camera of skyboxworld. Its position is never moved here; only its orientation copies the
	 * main camera, so the sky turns with the view but never comes nearer.
	 */
	private Camera skyboxcam;
	/**
	 * Nineteen slots. initplanet fills index 6, initnebulacube fills 7 to 12 for the large cube
	 * and 13 to 18 for the small one.
	 */
	private Object3D[] skybox;
	/**
	 * Holds only the sky objects, so it can be drawn first with its own camera and its depth
	 * cleared before the model.
	 */
	private World skyboxworld;
	//world to draw ui-stuff in
	private World uiworld;	
	/**
	 * Seeded with the current time, so each instance gets its own nebula pair and cube rotation.
	 */
	private Random irand = null;
	/**
	 * Counts timed updates, not frames. It drives the orbit angle and the height wave.
	 */
	private int cframe = 0;
	
	//glSLhader	
	private GLSLShader shaderbasic;
	private GLSLShader shaderlighting;
	private GLSLShader shaderlightingbump;
	private GLSLShader shaderbasicwcolor;
	private GLSLShader shaderlightingbumpwcolor;
	private GLSLShader shadercorona;
	private GLSLShader shaderbasiccoloronly;
	/**
	 * Holds the seven shaders in the order assigned in onSurfaceCreated. Index 2 is
	 * shaderlightingbump, which the model uses.
	 */
	private GLSLShader[] shaders;
	
	private SimpleVector upVector;
	/**
	 * Reused through getDirection(direction), so the direction vector is filled in place instead
	 * of allocated on every update.
	 */
	private SimpleVector direction;
	
	public AssetManager assets;
	public GLSurfaceView glview;
	private MyRenderer renderer;
	/**
	 * Taken from world when null. Pause clears it, so the camera of the rebuilt world is fetched
	 * again.
	 */
	public Camera camera;
	
	/**
	 * Leaves meshid at -1. That skips the model-loading branches, and in initplanet -1-(-1%4) is
	 * 0, so the planet is planet1.
	 */
	public J3DMini(AssetManager assets)
	{
		this.assets = assets;		
		irand = new Random();
		irand.setSeed(System.currentTimeMillis());
	}
	
	/**
	 * A meshid from 0 to 19 selects both the ship model and, through its group of four, the planet
	 * texture.
	 */
	public J3DMini(AssetManager assets, int meshid)
	{
		this.meshid = meshid;
		this.assets = assets;		
		irand = new Random();
		irand.setSeed(System.currentTimeMillis());
	}	
	
	/**
	 * context must be an Activity, because it is cast to one for the view lookup and for the
	 * GLSurfaceView. Any exception, including the one from flay.addView when flay is still null,
	 * is logged frame by frame and returns false.
	 */
	public boolean init3D(Context context, int state)
	{
		try {
	        this.context = context;
	        
	        if(state == 1)
	        	flay = (FrameLayout)((Activity)this.context).findViewById(R.id.ship3dview);	        
	        
	    	// With offset 0 and a multiplier of 1/255, a jPCT transparency level maps linearly
	    	// onto 0 to 1. The level 254 used for every sky object gives 254/255.
	    	Config.glTransparencyOffset = 0;
	    	Config.glTransparencyMul = 1f / 255f; 
	    	
	        glview = new GLSurfaceView(((Activity) this.context));	         
        	
	        if(flay == null)
        		Log.e(TAG, "flay = null");
	        
	        // OpenGL ES 2 is required for the GLSLShader programs. It is set before setRenderer,
	        // because GLSurfaceView does not accept this call after the renderer is set.
	        glview.setEGLContextClientVersion(2);
	        glview.setZOrderOnTop(false);
	        
	        renderer = new MyRenderer();
			// Setting the renderer starts the GL thread. From here on, MyRenderer's callbacks run
			// concurrently with calls made on the UI thread.
			glview.setRenderer(renderer);
			glview.setAlpha(0);
			flay.addView(glview);
			 
			// Only state 2 forces the whole view hierarchy to redraw after the view is added.
			if(state == 2)
				 flay.getRootView().invalidate();
			
			Log.e(TAG, "3d stuff should actually be working!");
		} catch (Exception ex) {
			// Logs class, method and line number for each stack frame, because the exception
			// itself is not rethrown.
			for(int i = 0;i<ex.getStackTrace().length;i++)
				Log.e(TAG, ex.getStackTrace()[i].getClassName() + " " + ex.getStackTrace()[i].getMethodName() + " " + ex.getStackTrace()[i].getLineNumber());
			Log.e(TAG, "Unable to initialise 3D environment");
			
		 return false;
		} 
		return true;
	}	
	
	/**
	 * Pausing the view first stops the render thread before its buffer and worlds are disposed. An
	 * exception, such as a null fbuffer before the first surface change, is logged and skips the
	 * remaining steps. Flushing the TextureManager drops every registered texture, including ptex
	 * and the sky textures, so the worlds, sky and setup are dropped too and built again on resume.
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
			
			world = null;
			skyboxworld = null;
			uiworld = null;
			skybox = null;
			// campos, cframe and firstupdate are not reset here, so the camera resumes its orbit
			// where it left off.
			camera = null;
			issetup = false;
		}
		catch(Exception ex)
		{
			Log.e(TAG, "Error destroying gl stuff");
		}
	}
	
	
	/**
	 * Restarts the render thread. A newly created surface rebuilds the shaders in onSurfaceCreated,
	 * the frame buffer and worlds in onSurfaceChanged, and the next frame the sky and mesh.
	 */
	public void Resume()
	{
		try
		{			
			glview.onResume();		
		}
		catch(Exception ex)
		{
			Log.e(TAG, "Error resuming glview");
		}
	}

	
	public boolean isFullScreenOpaque()
	{
		return true;
	}
	
	
	
	/*
	 * Some 3d/gl related stuff
	 */
	
	private void initplanet()
	{
		InputStream intex1 = null;
		
		try
	    {
			// Random planet from 1 to 4. It is used only when the group number below is outside 0
			// to 4, that is, for meshid 20 or more, or -4 or less.
			int ptexid = irand.nextInt(4)+1;
			
			// Group of four ids, from 0 to 4 for meshid 0 to 19. Java's remainder keeps the sign,
			// so -1 gives (-1+1)/4 = 0.
			int ptexmodid = (meshid-meshid%4)/4;
			
			// Groups 0 to 4 map to planets 1, 3, 2, 4, 5. For example, meshid 6 is in group 1 and
			// gets planet3. Group 4 is the only path to planet5, because the random draw stops at
			// 4.
			if(ptexmodid >= 0 && ptexmodid < 5)
			{
				ptexid = ptexmodid + 1;
				if(ptexmodid == 1) ptexid = 3;
				if(ptexmodid == 2) ptexid = 2;
			}
			
			intex1 = assets.open("environment/planet"+ptexid+".png");
			// The planet image is loaded with its alpha channel. The sky faces below are loaded
			// without one.
			Texture planettex = new Texture(intex1, true);
			
			// Registered as "ptex". Pause flushes the TextureManager, so the name is free again
			// the next time this runs.
			TextureManager.getInstance().addTexture("ptex", planettex);
	    }
	    catch(IOException e)
	    {
	    	Log.e(TAG, "Error opening texture for galaxy");
	    	e.printStackTrace();
	    }
	    finally
	    {
	    	try
	        {
	        	// If open failed, intex1 is null here, and the NullPointerException is caught and
	        	// logged like a close error.
	        	intex1.close();
	        }
	        catch(Exception e)
	        {
	        	Log.e(TAG, "Error closing intex1");
	        }
	    }
		
		// A 30 by 30 billboard, so the planet always faces the sky camera whatever way it turns.
		skybox[6] = ExtendedPrimitives.createSprite(30,30);
		skybox[6].setBillboarding(true);
		skybox[6].setTexture("ptex");		
		skybox[6].setTransparencyMode(Object3D.TRANSPARENCY_MODE_DEFAULT);
		
		skybox[6].setTransparency(254);
		skybox[6].setShader(shaderbasic);
		skybox[6].build();
		skybox[6].strip();
		skybox[6].setVisibility(true);
		skyboxworld.addObject(skybox[6]);
		// Placed at (14,13,-55), close to the sky world's origin and well inside both nebula cubes
		// (half-sizes 375 and 600), so it is drawn in front of them.
		skybox[6].translate(14, 13,-55);
	
	}
	
	private void initnebulacube()
	{
		InputStream intex1 = null;
		
		// pick the texture sets for the two nebula cubes
		int ctexid1 = irand.nextInt(3)+1;
		// Two texture sets from 1 to 3, one per cube.
		int ctexid2 = irand.nextInt(3)+1;
		
		//make ctexid2 different to ctexid1
		if(ctexid2 == ctexid1)
		{	
			// Stepping up with wraparound keeps the value in 1 to 3 and different from ctexid1: 1
			// becomes 2, 2 becomes 3, 3 becomes 1.
			ctexid2 =  ctexid2 <= 2 ? ctexid2+1 : 1;
		}
		
	    // Each of the twelve blocks below opens environment/boxN/skyboxXX.jpg, registers it under
	    // a face name (suffix 2 for the second cube), and closes the stream. A failed face only
	    // logs, and loading continues with the next one.
	    try
	    {
	    	intex1 = assets.open("environment/box"+ctexid1+"/skyboxbk.jpg");
			Texture fxtex = new Texture(intex1, false);					
			
			TextureManager.getInstance().addTexture("skybk", fxtex);
	    }
	    catch(IOException e)
	    {
	    	Log.e(TAG, "Error opening texture for bk");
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
	    
	    try
	    {
	    	intex1 = assets.open("environment/box"+ctexid1+"/skyboxdn.jpg");
			Texture fxtex = new Texture(intex1, false);					
			
			TextureManager.getInstance().addTexture("skydn", fxtex);
	    }
	    catch(IOException e)
	    {
	    	Log.e(TAG, "Error opening texture for dn");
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
	    
	    try
	    {
	    	intex1 = assets.open("environment/box"+ctexid1+"/skyboxfr.jpg");
			Texture fxtex = new Texture(intex1, false);					
			
			TextureManager.getInstance().addTexture("skyfr", fxtex);
	    }
	    catch(IOException e)
	    {
	    	Log.e(TAG, "Error opening texture for fr");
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
	    
	    try
	    {
	    	intex1 = assets.open("environment/box"+ctexid1+"/skyboxlf.jpg");
			Texture fxtex = new Texture(intex1, false);					
			
			TextureManager.getInstance().addTexture("skylf", fxtex);
	    }
	    catch(IOException e)
	    {
	    	Log.e(TAG, "Error opening texture for lf");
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
	    
	    try
	    {
	    	intex1 = assets.open("environment/box"+ctexid1+"/skyboxrt.jpg");
			Texture fxtex = new Texture(intex1, false);					
			
			TextureManager.getInstance().addTexture("skyrt", fxtex);
	    }
	    catch(IOException e)
	    {
	    	Log.e(TAG, "Error opening texture for rt");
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
	    
	    try
	    {
	    	intex1 = assets.open("environment/box"+ctexid1+"/skyboxup.jpg");
			Texture fxtex = new Texture(intex1, false);					
			
			TextureManager.getInstance().addTexture("skyup", fxtex);
	    }
	    catch(IOException e)
	    {
	    	Log.e(TAG, "Error opening texture for up");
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
	    
	    //other nebula textures		    
	    try
	    {
	    	intex1 = assets.open("environment/box"+ctexid2+"/skyboxbk.jpg");
			Texture fxtex = new Texture(intex1, false);					
			
			TextureManager.getInstance().addTexture("skybk2", fxtex);
	    }
	    catch(IOException e)
	    {
	    	Log.e(TAG, "Error opening texture for bk2");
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
	    
	    try
	    {
	    	intex1 = assets.open("environment/box"+ctexid2+"/skyboxdn.jpg");
			Texture fxtex = new Texture(intex1, false);					
			
			TextureManager.getInstance().addTexture("skydn2", fxtex);
	    }
	    catch(IOException e)
	    {
	    	Log.e(TAG, "Error opening texture for dn2");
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
	    
	    try
	    {
	    	intex1 = assets.open("environment/box"+ctexid2+"/skyboxfr.jpg");
			Texture fxtex = new Texture(intex1, false);					
			
			TextureManager.getInstance().addTexture("skyfr2", fxtex);
	    }
	    catch(IOException e)
	    {
	    	Log.e(TAG, "Error opening texture for fr2");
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
	    
	    try
	    {
	    	intex1 = assets.open("environment/box"+ctexid2+"/skyboxlf.jpg");
			Texture fxtex = new Texture(intex1, false);					
			
			TextureManager.getInstance().addTexture("skylf2", fxtex);
	    }
	    catch(IOException e)
	    {
	    	Log.e(TAG, "Error opening texture for lf2");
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
	    
	    try
	    {
	    	intex1 = assets.open("environment/box"+ctexid2+"/skyboxrt.jpg");
			Texture fxtex = new Texture(intex1, false);					
			
			TextureManager.getInstance().addTexture("skyrt2", fxtex);
	    }
	    catch(IOException e)
	    {
	    	Log.e(TAG, "Error opening texture for rt2");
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
	    
	    try
	    {
	    	intex1 = assets.open("environment/box"+ctexid2+"/skyboxup.jpg");
			Texture fxtex = new Texture(intex1, false);					
			
			TextureManager.getInstance().addTexture("skyup2", fxtex);
	    }
	    catch(IOException e)
	    {
	    	Log.e(TAG, "Error opening texture for up2");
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
		
		//add in first cube!	    
	    float skyboxdim = 600.0f;
	    // Each face is one quad of two triangles sharing a diagonal, with UV corners (0,1), (1,1),
	    // (1,0) and (0,0).
	    skybox[7] = new Object3D(2);	    
	    // Culling is off so the faces are visible from inside the cube, where the sky camera sits.
	    skybox[7].setCulling(false);
	    skybox[7].addTriangle(new SimpleVector(-1*skyboxdim,-1*skyboxdim,1*skyboxdim), 0, 1, new SimpleVector(1*skyboxdim,-1*skyboxdim,1*skyboxdim), 1, 1,
				new SimpleVector((1*skyboxdim),1*skyboxdim,1*skyboxdim), 1, 0);	
		skybox[7].addTriangle(new SimpleVector((1*skyboxdim),1*skyboxdim,1*skyboxdim), 1, 0, new SimpleVector((-1*skyboxdim),1*skyboxdim,1*skyboxdim), 0, 0,
				new SimpleVector(-1*skyboxdim,-1*skyboxdim,1*skyboxdim), 0, 1);		
		// Face mapping, the same for both cubes: z=+d uses fr, x=+d uses lf, z=-d uses bk, x=-d
		// uses rt, y=-d uses dn and y=+d uses up.
		skybox[7].setTexture("skyfr");
		// Additive blending lets both cubes and the planet show through each other instead of the
		// nearer one covering the rest.
		skybox[7].setTransparencyMode(Object3D.TRANSPARENCY_MODE_ADD);	
		skybox[7].setTransparency(254);
		skybox[7].setShader(shaderbasic);
		skybox[7].build();
		skybox[7].strip();
		skybox[7].setVisibility(true);
		skyboxworld.addObject(skybox[7]);
		
		skybox[8] = new Object3D(2);
		skybox[8].setCulling(false);
		skybox[8].addTriangle(new SimpleVector(1*skyboxdim,-1*skyboxdim,-1*skyboxdim), 1, 1, new SimpleVector(1*skyboxdim,-1*skyboxdim,1*skyboxdim), 0, 1,
				new SimpleVector((1*skyboxdim),1*skyboxdim,1*skyboxdim), 0, 0);	
		skybox[8].addTriangle(new SimpleVector((1*skyboxdim),1*skyboxdim,1*skyboxdim), 0, 0, new SimpleVector((1*skyboxdim),1*skyboxdim,-1*skyboxdim), 1, 0,
				new SimpleVector(1*skyboxdim,-1*skyboxdim,-1*skyboxdim), 1, 1);	
		skybox[8].setTexture("skylf");
		skybox[8].setTransparencyMode(Object3D.TRANSPARENCY_MODE_ADD);	
		skybox[8].setTransparency(254);
		skybox[8].setShader(shaderbasic);
		skybox[8].build();
		skybox[8].strip();
		skybox[8].setVisibility(true);
		skyboxworld.addObject(skybox[8]);
		
		skybox[9] = new Object3D(2);
		skybox[9].setCulling(false);
		skybox[9].addTriangle(new SimpleVector(-1*skyboxdim,-1*skyboxdim,-1*skyboxdim), 1, 1, new SimpleVector(1*skyboxdim,-1*skyboxdim,-1*skyboxdim), 0, 1,
				new SimpleVector((1*skyboxdim),1*skyboxdim,-1*skyboxdim), 0, 0);	
		skybox[9].addTriangle(new SimpleVector((1*skyboxdim),1*skyboxdim,-1*skyboxdim), 0, 0, new SimpleVector((-1*skyboxdim),1*skyboxdim,-1*skyboxdim), 1, 0,
				new SimpleVector(-1*skyboxdim,-1*skyboxdim,-1*skyboxdim), 1, 1);	
		skybox[9].setTexture("skybk");
		skybox[9].setTransparencyMode(Object3D.TRANSPARENCY_MODE_ADD);	
		skybox[9].setTransparency(254);
		skybox[9].setShader(shaderbasic);
		skybox[9].build();
		skybox[9].strip();
		skybox[9].setVisibility(true);
		skyboxworld.addObject(skybox[9]);
		
		skybox[10] = new Object3D(2);
		skybox[10].setCulling(false);
		skybox[10].addTriangle(new SimpleVector(-1*skyboxdim,-1*skyboxdim,-1*skyboxdim), 0, 1, new SimpleVector(-1*skyboxdim,-1*skyboxdim,1*skyboxdim), 1, 1,
				new SimpleVector((-1*skyboxdim),1*skyboxdim,1*skyboxdim), 1, 0);	
		skybox[10].addTriangle(new SimpleVector((-1*skyboxdim),1*skyboxdim,1*skyboxdim), 1, 0, new SimpleVector((-1*skyboxdim),1*skyboxdim,-1*skyboxdim), 0, 0,
				new SimpleVector(-1*skyboxdim,-1*skyboxdim,-1*skyboxdim), 0, 1);	
		skybox[10].setTexture("skyrt");
		skybox[10].setTransparencyMode(Object3D.TRANSPARENCY_MODE_ADD);	
		skybox[10].setTransparency(254);
		skybox[10].setShader(shaderbasic);
		skybox[10].build();
		skybox[10].strip();
		skybox[10].setVisibility(true);
		skyboxworld.addObject(skybox[10]);
		
		skybox[11] = new Object3D(2);
		skybox[11].setCulling(false);
		skybox[11].addTriangle(new SimpleVector(-1*skyboxdim,-1*skyboxdim,-1*skyboxdim), 1, 0, new SimpleVector(1*skyboxdim,-1*skyboxdim,-1*skyboxdim), 0, 0,
				new SimpleVector((1*skyboxdim),-1*skyboxdim,1*skyboxdim), 0, 1);	
		skybox[11].addTriangle(new SimpleVector((1*skyboxdim),-1*skyboxdim,1*skyboxdim), 0, 1, new SimpleVector((-1*skyboxdim),-1*skyboxdim,1*skyboxdim), 1, 1,
				new SimpleVector(-1*skyboxdim,-1*skyboxdim,-1*skyboxdim), 1, 0);	
		skybox[11].setTexture("skydn");
		skybox[11].setTransparencyMode(Object3D.TRANSPARENCY_MODE_ADD);	
		skybox[11].setTransparency(254);
		skybox[11].setShader(shaderbasic);
		skybox[11].build();
		skybox[11].strip();
		skybox[11].setVisibility(true);
		skyboxworld.addObject(skybox[11]);
		
		skybox[12] = new Object3D(2);
		skybox[12].setCulling(false);
		skybox[12].addTriangle(new SimpleVector(-1*skyboxdim,1*skyboxdim,-1*skyboxdim), 1, 1, new SimpleVector(1*skyboxdim,1*skyboxdim,-1*skyboxdim), 0, 1,
				new SimpleVector((1*skyboxdim),1*skyboxdim,1*skyboxdim), 0, 0);	
		skybox[12].addTriangle(new SimpleVector((1*skyboxdim),1*skyboxdim,1*skyboxdim), 0, 0, new SimpleVector((-1*skyboxdim),1*skyboxdim,1*skyboxdim), 1, 0,
				new SimpleVector(-1*skyboxdim,1*skyboxdim,-1*skyboxdim), 1, 1);
		skybox[12].setTexture("skyup");
		skybox[12].setTransparencyMode(Object3D.TRANSPARENCY_MODE_ADD);	
		skybox[12].setTransparency(254);
		skybox[12].setShader(shaderbasic);
		skybox[12].build();
		skybox[12].strip();
		skybox[12].setVisibility(true);
		skyboxworld.addObject(skybox[12]);
		
		//add in second cube!	    
	    skyboxdim = 375.0f;
	    // The second cube has half-size 375 and sits inside the first. Its faces use the textures
	    // of set ctexid2.
	    skybox[13] = new Object3D(2);	    
	    skybox[13].setCulling(false);
	    skybox[13].addTriangle(new SimpleVector(-1*skyboxdim,-1*skyboxdim,1*skyboxdim), 0, 1, new SimpleVector(1*skyboxdim,-1*skyboxdim,1*skyboxdim), 1, 1,
				new SimpleVector((1*skyboxdim),1*skyboxdim,1*skyboxdim), 1, 0);	
		skybox[13].addTriangle(new SimpleVector((1*skyboxdim),1*skyboxdim,1*skyboxdim), 1, 0, new SimpleVector((-1*skyboxdim),1*skyboxdim,1*skyboxdim), 0, 0,
				new SimpleVector(-1*skyboxdim,-1*skyboxdim,1*skyboxdim), 0, 1);		
		skybox[13].setTexture("skyfr2");
		skybox[13].setTransparencyMode(Object3D.TRANSPARENCY_MODE_ADD);	
		skybox[13].setTransparency(254);
		skybox[13].setShader(shaderbasic);
		skybox[13].build();
		skybox[13].strip();
		skybox[13].setVisibility(true);
		skyboxworld.addObject(skybox[13]);		
		
		skybox[14] = new Object3D(2);
		skybox[14].setCulling(false);
		skybox[14].addTriangle(new SimpleVector(1*skyboxdim,-1*skyboxdim,-1*skyboxdim), 1, 1, new SimpleVector(1*skyboxdim,-1*skyboxdim,1*skyboxdim), 0, 1,
				new SimpleVector((1*skyboxdim),1*skyboxdim,1*skyboxdim), 0, 0);	
		skybox[14].addTriangle(new SimpleVector((1*skyboxdim),1*skyboxdim,1*skyboxdim), 0, 0, new SimpleVector((1*skyboxdim),1*skyboxdim,-1*skyboxdim), 1, 0,
				new SimpleVector(1*skyboxdim,-1*skyboxdim,-1*skyboxdim), 1, 1);	
		skybox[14].setTexture("skylf2");
		skybox[14].setTransparencyMode(Object3D.TRANSPARENCY_MODE_ADD);	
		skybox[14].setTransparency(254);
		skybox[14].setShader(shaderbasic);
		skybox[14].build();
		skybox[14].strip();
		skybox[14].setVisibility(true);
		skyboxworld.addObject(skybox[14]);
		
		skybox[15] = new Object3D(2);
		skybox[15].setCulling(false);
		skybox[15].addTriangle(new SimpleVector(-1*skyboxdim,-1*skyboxdim,-1*skyboxdim), 1, 1, new SimpleVector(1*skyboxdim,-1*skyboxdim,-1*skyboxdim), 0, 1,
				new SimpleVector((1*skyboxdim),1*skyboxdim,-1*skyboxdim), 0, 0);	
		skybox[15].addTriangle(new SimpleVector((1*skyboxdim),1*skyboxdim,-1*skyboxdim), 0, 0, new SimpleVector((-1*skyboxdim),1*skyboxdim,-1*skyboxdim), 1, 0,
				new SimpleVector(-1*skyboxdim,-1*skyboxdim,-1*skyboxdim), 1, 1);	
		skybox[15].setTexture("skybk2");
		skybox[15].setTransparencyMode(Object3D.TRANSPARENCY_MODE_ADD);	
		skybox[15].setTransparency(254);
		skybox[15].setShader(shaderbasic);
		skybox[15].build();
		skybox[15].strip();
		skybox[15].setVisibility(true);
		skyboxworld.addObject(skybox[15]);
		
		skybox[16] = new Object3D(2);
		skybox[16].setCulling(false);
		skybox[16].addTriangle(new SimpleVector(-1*skyboxdim,-1*skyboxdim,-1*skyboxdim), 0, 1, new SimpleVector(-1*skyboxdim,-1*skyboxdim,1*skyboxdim), 1, 1,
				new SimpleVector((-1*skyboxdim),1*skyboxdim,1*skyboxdim), 1, 0);	
		skybox[16].addTriangle(new SimpleVector((-1*skyboxdim),1*skyboxdim,1*skyboxdim), 1, 0, new SimpleVector((-1*skyboxdim),1*skyboxdim,-1*skyboxdim), 0, 0,
				new SimpleVector(-1*skyboxdim,-1*skyboxdim,-1*skyboxdim), 0, 1);	
		skybox[16].setTexture("skyrt2");
		skybox[16].setTransparencyMode(Object3D.TRANSPARENCY_MODE_ADD);	
		skybox[16].setTransparency(254);
		skybox[16].setShader(shaderbasic);
		skybox[16].build();
		skybox[16].strip();
		skybox[16].setVisibility(true);
		skyboxworld.addObject(skybox[16]);
		
		skybox[17] = new Object3D(2);
		skybox[17].setCulling(false);
		skybox[17].addTriangle(new SimpleVector(-1*skyboxdim,-1*skyboxdim,-1*skyboxdim), 1, 0, new SimpleVector(1*skyboxdim,-1*skyboxdim,-1*skyboxdim), 0, 0,
				new SimpleVector((1*skyboxdim),-1*skyboxdim,1*skyboxdim), 0, 1);	
		skybox[17].addTriangle(new SimpleVector((1*skyboxdim),-1*skyboxdim,1*skyboxdim), 0, 1, new SimpleVector((-1*skyboxdim),-1*skyboxdim,1*skyboxdim), 1, 1,
				new SimpleVector(-1*skyboxdim,-1*skyboxdim,-1*skyboxdim), 1, 0);	
		skybox[17].setTexture("skydn2");
		skybox[17].setTransparencyMode(Object3D.TRANSPARENCY_MODE_ADD);	
		skybox[17].setTransparency(254);
		skybox[17].setShader(shaderbasic);
		skybox[17].build();
		skybox[17].strip();
		skybox[17].setVisibility(true);
		skyboxworld.addObject(skybox[17]);
		
		skybox[18] = new Object3D(2);
		skybox[18].setCulling(false);
		skybox[18].addTriangle(new SimpleVector(-1*skyboxdim,1*skyboxdim,-1*skyboxdim), 1, 1, new SimpleVector(1*skyboxdim,1*skyboxdim,-1*skyboxdim), 0, 1,
				new SimpleVector((1*skyboxdim),1*skyboxdim,1*skyboxdim), 0, 0);	
		skybox[18].addTriangle(new SimpleVector((1*skyboxdim),1*skyboxdim,1*skyboxdim), 0, 0, new SimpleVector((-1*skyboxdim),1*skyboxdim,1*skyboxdim), 1, 0,
				new SimpleVector(-1*skyboxdim,1*skyboxdim,-1*skyboxdim), 1, 1);
		skybox[18].setTexture("skyup2");
		skybox[18].setTransparencyMode(Object3D.TRANSPARENCY_MODE_ADD);	
		skybox[18].setTransparency(254);
		skybox[18].setShader(shaderbasic);
		skybox[18].build();
		skybox[18].strip();
		skybox[18].setVisibility(true);
		skyboxworld.addObject(skybox[18]);
		
		// Two random angles in [0,4) radians.
		float rot1 = irand.nextFloat()*4;		
		float rot2 = irand.nextFloat()*4;		
		
		// The six faces of the smaller cube become children of a dummy object. Rotating the dummy
		// turns that cube as a whole about its centre, while the larger cube keeps its axes.
		Object3D dummy1 = Object3D.createDummyObj();
		
		// Indices 13 to 18 inclusive, the six faces of the smaller cube.
		for(int i = 13;i < 19;i++)
		{
			skybox[i].addParent(dummy1);
		}
		
		dummy1.rotateX(rot1);
		dummy1.rotateY(rot2);
	}
	
	private void createskybox()
	{
		Log.i(TAG, "TIME:(BEGIN SKYBOX):"+System.currentTimeMillis());
		// Built once per setup: Pause drops it with the worlds. This is called from the first
		// onDrawFrame after world and fbuffer exist, by which point shaderbasic and skyboxworld
		// are set.
		if (skybox == null) {
			skybox = new Object3D[19];
			
			initplanet();
			
			initnebulacube();
		}
		Log.i(TAG, "TIME:(END SKYBOX):"+System.currentTimeMillis());
	}
	 

    
    /**
     * Runs on the GL thread created by glview. It reads and writes the outer object's fields,
     * including those that Pause also changes from the UI thread.
     */
    class MyRenderer implements GLSurfaceView.Renderer {
    	
    	/**
    	 * Time of the last timed update in milliseconds. Zero means no frame has been drawn yet.
    	 */
    	public long updatetime = 0;    	
		
    	public MyRenderer() {

    	}
    	
    	/**
    	 * Runs when a new GL context exists, which is first and after a resume. The shaders from
    	 * the old context are not reused.
    	 */
    	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    		
    		Resources resources = context.getResources();
    		
    		Log.i(TAG, "TIME:(READING SHADERS):"+System.currentTimeMillis());
    		// Each shader pairs a vertex and a fragment source read as text from raw resources.
    		// Only shaderbasic (sky) and shaderlightingbump (model) are assigned to objects in
    		// this class.
    		shaderbasic = new GLSLShader(Loader.loadTextFile(resources.openRawResource(R.raw.vertexshader_vbasic)),
    				  Loader.loadTextFile(resources.openRawResource(R.raw.fragmentshader_vbasic)));
    		
    		shaderlighting = new GLSLShader(Loader.loadTextFile(resources.openRawResource(R.raw.vertexshader_wnormal)),						
    				  Loader.loadTextFile(resources.openRawResource(R.raw.fragmentshader_diffspec)));
    		
    		shaderlightingbump = new GLSLShader(Loader.loadTextFile(resources.openRawResource(R.raw.vertexshader_cbump)),						
  				  Loader.loadTextFile(resources.openRawResource(R.raw.fragmentshader_diffspecbump)));
    		
    		shaderbasicwcolor = new GLSLShader(Loader.loadTextFile(resources.openRawResource(R.raw.vertexshader_vbasicwcolor)),
				  Loader.loadTextFile(resources.openRawResource(R.raw.fragmentshader_vbasicwcolor)));
    		
    		shaderlightingbumpwcolor = new GLSLShader(Loader.loadTextFile(resources.openRawResource(R.raw.vertexshader_cbumpwcolor)),
 				  Loader.loadTextFile(resources.openRawResource(R.raw.fragmentshader_diffspecbumpwcolor)));
    		
    		shadercorona = new GLSLShader(Loader.loadTextFile(resources.openRawResource(R.raw.vertexshader_corona)),
				  Loader.loadTextFile(resources.openRawResource(R.raw.fragmentshader_corona)));
    		
    		shaderbasiccoloronly = new GLSLShader(Loader.loadTextFile(resources.openRawResource(R.raw.vertexshader_vbasiccoloronly)),
    				  Loader.loadTextFile(resources.openRawResource(R.raw.fragmentshader_vbasiccoloronly)));
    		
    		
    		shaders = new GLSLShader[7];
    		
    		shaders[0] = shaderbasic;
    		shaders[1] = shaderlighting;
    		shaders[2] = shaderlightingbump;
    		shaders[3] = shaderbasicwcolor;
    		shaders[4] = shaderlightingbumpwcolor;
    		shaders[5] = shadercorona;
    		shaders[6] = shaderbasiccoloronly;
    		
    		Log.i(TAG, "TIME:(SHADERS READ):"+System.currentTimeMillis());
		}

		/**
		 * The frame buffer is rebuilt for every new size, disposing the old one first. The worlds
		 * are created when there are none: first, and after Pause.
		 */
		public void onSurfaceChanged(GL10 gl, int w, int h) {

			if (fbuffer != null) {
				fbuffer.dispose();
			}
			fbuffer = new FrameBuffer(w,h);
						
			if (world == null) {
				world = new World();
				// The larger sky cube's corners lie 600·√3 ≈ 1039 from the origin, inside the sky
				// world's far plane of 5000. The model world gets its own planes.
				world.setClippingPlanes(10.0F,10000.0F);
				skyboxworld = new World();
				skyboxworld.setClippingPlanes(5.0F,5000.0F);
				uiworld = new World();
				// Asks for a garbage collection after the old worlds have been dropped and the new
				// ones allocated.
				MemoryHelper.compact();						
			}			
		}

		/**
		 * The setup runs on the first frame where world and fbuffer exist, and again after Pause.
		 * issetup is set first, so a setup that fails part way is not retried.
		 */
		public void onDrawFrame(GL10 gl) {
									
			if(world != null && fbuffer != null && !issetup)
			{
				issetup = true;
				
				//set up skybox here
				createskybox();
				// Taken from the newly built sky world each setup, so its orientation updates go
				// to the camera actually used for drawing.
				skyboxcam = skyboxworld.getCamera();
				skyboxcam.setFOV(1.5f);
						
				//set up mesh here
				mymesh = new Mesh();		
			
				// Outside 0 to 19, no model file is loaded and camdist keeps its previous value.
				if(meshid >= 0 && meshid < 20)
				{
					if(meshid%4 == 0)
					{						
						// Loads capN.dat with the matching capN.jpg. For example, meshid 4 gives
						// cap2 with radius 200; the other capital ships use 300.
						mymesh.loadencryptedserializedobj(assets, "3dmodels/spaceships/cap"+((meshid-meshid%4)/4+1)+".dat", 
								"3dmodels/spaceships/cap"+((meshid-meshid%4)/4+1)+((meshid == 8) ? ".jpg" : ".jpg"), 0,111);
						camdist = 300;
						if(meshid == 4)
							camdist = 200;
					}					
					
					if(meshid%4 == 1)
					{		
						// Loads crsN. For example, meshid 5 gives crs2 with radius 150; the others
						// use 200.
						mymesh.loadencryptedserializedobj(assets, "3dmodels/spaceships/crs"+((meshid-meshid%4)/4+1)+".dat", 
								"3dmodels/spaceships/crs"+((meshid-meshid%4)/4+1)+((meshid == 9) ? ".jpg" : ".jpg"), 0,111);
						camdist = 200;
						if(meshid == 5)
							camdist = 150;
					}
					
					if(meshid%4 == 2)
					{						
						// Loads bmbrN, always with radius 40.
						mymesh.loadencryptedserializedobj(assets, "3dmodels/spaceships/bmbr"+((meshid-meshid%4)/4+1)+".dat", 
								"3dmodels/spaceships/bmbr"+((meshid-meshid%4)/4+1)+((meshid == 18 || meshid == 14) ? ".jpg" : ".jpg"), 0,111);
						camdist = 40;
					}
					
					if(meshid%4 == 3)
					{						
						// Loads fgtrN, always with radius 35.
						mymesh.loadencryptedserializedobj(assets, "3dmodels/spaceships/fgtr"+((meshid-meshid%4)/4+1)+".dat", 
								"3dmodels/spaceships/fgtr"+((meshid-meshid%4)/4+1)+((meshid == 15 || meshid == 19) ? ".jpg" : ".jpg"), 0,111);
						camdist = 35;
					}
				}
				
				// The model's orientation is copied from the matrix of Level3.ROTATE3DS.
				mymesh.obj.setRotationMatrix(Level3.ROTATE3DS.getRotationMatrix());
				mymesh.obj.setVisibility(true);			
				
				// Index 2 is shaderlightingbump.
				mymesh.obj.setShader(shaders[2]);
				world.addObject(mymesh.obj);	
			}
			
			if(updatetime == 0)
				updatetime = System.currentTimeMillis();

			// Fetched after Pause as well, because Pause clears camera and the world is rebuilt.
			if (camera == null && world != null) {
				camera = world.getCamera();
			}	
			
			// Runs on the first frame only. jPCT's loader cache is cleared and memory is compacted
			// once the model has been loaded.
			if(firstupdate)
			{
				Log.i(TAG, "TIME:(FIRST UPDATE CLEARING):"+System.currentTimeMillis());
				Loader.clearCache();
				MemoryHelper.compact();
				Log.i(TAG, "TIME:(FIRST UPDATE CLEARED?):"+System.currentTimeMillis());
			}
			
			// Updates happen when more than 15 ms have passed, so at 60 fps every frame updates,
			// and at 10 ms frames every second frame does. The orbit speed therefore follows
			// update count, not wall time. Math.abs also lets a clock that jumps backwards trigger
			// an update.
			if (Math.abs(System.currentTimeMillis() - updatetime) > 15 || firstupdate)
			{
				updatetime = System.currentTimeMillis();
				
				if(firstupdate)		
					firstupdate = false;							
			
				if (camera != null) {
					
					if(campos == null)
					{
						// First position: straight out on +z at a tenth of the radius high. For
						// example, camdist 200 gives (0,20,200).
						campos = new SimpleVector(0, 0.1f*camdist, camdist);						
					}
					else
					{
						// orbit the camera around the mesh
						cframe++;
						// Orbit angle cframe/200 radians, so a full circle takes about 2π·200 ≈
						// 1257 updates.
						campos.x = camdist*(float)Math.sin((float)cframe/200.0);
						campos.z = camdist*(float)Math.cos((float)cframe/200.0);
						// Height swings by a quarter of the radius around -30+0.1·camdist over
						// about 1571 updates. For example, camdist 200 gives y from -60 to 40.
						campos.y = -30+0.1f*camdist+(0.25f*camdist*(float)Math.sin((float)cframe/250.0));
					}
					
					camera.setPosition(campos);
					// The model sits at the origin of the view, whatever the orbit position.
					camera.lookAt(SimpleVector.ORIGIN);
				}
				
				if(skyboxcam != null && camera != null)
				{
					if (direction == null) {
						direction = camera.getDirection();						
					} else {
						direction = camera.getDirection(direction);							
					}
					
					upVector = camera.getUpVector();
		
					// Only the orientation is copied, so the sky camera sees the same directions
					// as the main camera without moving.
					skyboxcam.setOrientation(direction, upVector);
					// Full white ambient light is reapplied on every timed update.
					world.setAmbientLight(255, 255, 255);
				}
				
				dodraw = true;
				
			}
			
			// After the first timed update, this draws every frame, including frames that skip the
			// camera update.
			if(!firstupdate || dodraw)
			{
			
				// Drawing order is sky, model, then UI. The depth buffer is cleared between them,
				// so each later world is drawn over the earlier one even though their cameras and
				// depth ranges differ.
				fbuffer.clear();
				
				if(skyboxworld != null)
				{
					skyboxworld.renderScene(fbuffer);
					skyboxworld.draw(fbuffer);
				}
				
				fbuffer.clearZBufferOnly();				
				
				world.renderScene(fbuffer);
				world.draw(fbuffer);
				
				fbuffer.clearZBufferOnly();	
				
				if(uiworld != null)
				{
					uiworld.renderScene(fbuffer);			
					uiworld.draw(fbuffer);				 					
				}
				
				// Presents the finished frame. Nothing is shown if this point is not reached.
				fbuffer.display();
			
			}
			
		}
	}
	

}
