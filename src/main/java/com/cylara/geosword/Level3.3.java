package com.cylara.geosword;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.util.Log;
import com.cylara.geosword.common.Config;
import com.cylara.geosword.common.Ship;
import com.threed.jpct.Logger;
import com.threed.jpct.Matrix;
import com.threed.jpct.Object3D;
import com.threed.jpct.SimpleVector;
import com.threed.jpct.Texture;
import com.threed.jpct.TextureManager;
import com.threed.jpct.World;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public class Level3 {

	/**
	 * Shared loop counters for every method here, so none of these methods may be called from
	 * inside another's loop.
	 */
	public int i;
	public int j;
	/**
	 * Divisor for the explosion sprite count. At 1 it gives 200 sprites.
	 */
	private static int LOWSPECDIV = 1;
	public float angle1;
	public int[] espriteframe = null;
	
	public Texture cachetex = null;
	public AssetManager assets;

	public PilotChatter pchatter = null;
	public volatile boolean jumpoutimmediately = false;


	// Explosion sprite textures
	public Texture[] explosiontextures = null;

	// Explosion sprites
	public Object3D[] esprites = null;

	// Texture matrixes for each explosion sprite
	public Matrix[] espritetexmatrix = null;

	// Engine trail sprite textures
	public Texture[] enginetrailtextures = null;
	
	// Engine trail sprites
	public Object3D[] enginesprites = null;

	// Appropriate frames of the animation, for each engine sprite
	public int[] enginespriteframe = null;

	// Appropriate texture matrixes for each engine sprite
	public Matrix[] enginespritetexmatrix = null;
	
	// HUD teamhp textures, one per team
	public Texture[] teamhptextures = null;
	
	// HUD teamhp sprites
	public Object3D[] teamhpsprites = null;
	
	// HUD teamhp texture matrixes
	public Matrix[] teamhptexmatrix = null;
	
	// HUD teamhp sprite ucoords
	public float[] teamhpucoord = null;
	
	// HUD teamhp sprite vcoords
	public float[] teamhpvcoord = null;
	
	public Random rand;
	
	public Object3D loadingscreen = null;
	
	public volatile int ateami = -1;
	
	/**
	 * Fixed at 32 slots, matching the 32 HUD sprites and the loops in createteamhptex.
	 */
	public Ship[] ships = new Ship[32];
	

    public void loadlevel(World world)
    {
    	Logger.setLogLevel(0);
    	
    	// first, create the cache texture
		Bitmap bitmap = Bitmap.createBitmap(64,64,Bitmap.Config.ARGB_8888);
		int[] pix = new int[64*64];
		bitmap.getPixels(pix, 0, 64, 0, 0, 64, 64);
		for(i = 0; i < 64; i++) {
			for(j = 0; j < 64; j++) {
	    		// Every pixel gets the same colour, so the index order has no effect.
	    		pix[i + j*64] = 0xFF303040;
	    	}
		}
		bitmap.setPixels(pix, 0, 64, 0, 0, 64, 64);
    	cachetex = new Texture(bitmap,true);
    	TextureManager.getInstance().addTexture("cachetex",cachetex);
    	
    	// Create a loading screen
    	
    	loadingscreen = new Object3D(2);
    	loadingscreen.setCulling(false);
    	// Two triangles form one 4000x4000 quad at z = 200. Culling is off so it shows from either
    	// side.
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
	    // Stripped after build, so this mesh can no longer be changed.
	    loadingscreen.strip();
	    loadingscreen.setVisibility(true);
	    world.addObject(loadingscreen);
	    
	    createallmeshes(world);
	    
	    // Another thread can set jumpoutimmediately to abandon loading between steps. Later steps
	    // are then skipped and pchatter stays null.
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
	    
	    // ateami must be set before loadlevel runs.
	    pchatter = new PilotChatter(assets,ateami);
	    
	    if(jumpoutimmediately == true) {
	    	return;
	    }
	    
	    Log.i("com.cylara.geosword.Level3","End of load level");
    }
    
    
    public void createteamhptex(World uiworld)
    {
    	teamhptextures = new Texture[5];
    	InputStream intex = null;
	    // Teams are numbered 1 to 5 and stored at index team-1. A team's texture is loaded only
	    // when some ship belongs to it.
	    for(i = 1; i < 6; i++) {
	    	boolean foundship = false;
	    	for(j = 0; j < 32; j++) {
	    		// Every one of the 32 ships must be non-null here.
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
		    		Log.e("com.cylara.geosword.Level3","Error opening team hud texture");
		    		e.printStackTrace();
		    	}
		    	finally {
		    		// intex is still null if open failed, so the catch also absorbs the resulting
		    		// NullPointerException.
		    		try { intex.close(); }
		    		catch(Exception e) {
		    			Log.e("com.cylara.geosword.Level3","Error closing intex");
		    		}
		    	}
	    	}
	    }
	    
	    if(teamhpsprites == null) {
		    teamhpsprites = new Object3D[32];
		    teamhptexmatrix = new Matrix[32];
		    teamhpucoord = new float[32];
		    teamhpvcoord = new float[32];
		    for(i = 0; i < 32; i++) {
		    	teamhpsprites[i] = new Object3D(2);
			    // The UVs cover a quarter of the texture in each axis. The texture matrix shifts
			    // this window to pick one of the 4x4 cells.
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
			    // This relies on every ship's team having a texture registered above. The sprites
			    // are built once only, so a later call does not rebind them when teams change.
			    teamhpsprites[i].setTexture("teamhp" + ships[i].team);
			    teamhptexmatrix[i] = new Matrix();
			    teamhpsprites[i].setTextureMatrix(teamhptexmatrix[i]);
			    teamhpsprites[i].compile(true, false);
			    teamhpsprites[i].build(false);
			    teamhpsprites[i].setVisibility(false);
			    teamhpsprites[i].setOrigin(SimpleVector.ORIGIN);
			    // Four rows of eight. Slots 0-15 fill the left side from x = -42 rightward (slot 7
			    // at -11.2). Slots 16-31 mirror them from x = 42 leftward (slot 23 at 11.2). The
			    // upper row is at y = -28 and the lower at -24.5.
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
			    uiworld.addObject(teamhpsprites[i]);
			    Log.i("com.cylara.geosword.Level3","teamhudhp sprite created");
		    }
	    }
    }
    
    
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
    		Log.e("com.cylara.geosword.Level3","Error opening engine tex");
    		e.printStackTrace();
    	}
    	finally {
    		try { intex.close(); }
    		catch(Exception e) {
    			Log.e("com.cylara.geosword.Level3","error closing engine tex");
    		}
    	}
		
	    if(enginesprites == null) {
	    	Log.i("com.cylara.geosword.Level3","Enginesprites creation");
	    	
	    	// Ship thrust sprites, created once only
	    	enginespriteframe = new int[64];
	    	
	    	enginesprites = new Object3D[64];
	    	enginespritetexmatrix = new Matrix[64];
	    	
	    	angle1 = 1.0f;
	    	
	    	for(i = 0; i < 64; i++) {
	    		// -1 marks a sprite with no animation frame yet.
	    		enginespriteframe[i] = -1;
			    enginesprites[i] = new Object3D(8);
			    // These sprites are moved every frame, so their transforms must not be cached
			    // lazily.
			    enginesprites[i].disableLazyTransformations();
			    // Four quads from z = 0 to z = 8, crossed along x, y and both diagonals, so the
			    // trail has width from any side without billboarding.
			    enginesprites[i].addTriangle(new SimpleVector(-1,0,0),0, 0,new SimpleVector(1,0,0),0.25f, 0,new SimpleVector(1,0,8),0.25f, 0.25f);
			    enginesprites[i].addTriangle(new SimpleVector(1,0,8),0.25f, 0.25f,new SimpleVector(-1,0,8),0, 0.25f,new SimpleVector(-1,0,0),0, 0);			    
			    enginesprites[i].addTriangle(new SimpleVector(0,-1,0),0, 0,new SimpleVector(0,1,0),0.25f, 0,new SimpleVector(0,1,8),0.25f, 0.25f);
			    enginesprites[i].addTriangle(new SimpleVector(0,1,8),0.25f, 0.25f,new SimpleVector(0,-1,8),0, 0.25f,new SimpleVector(0,-1,0),0, 0);
			    enginesprites[i].addTriangle(new SimpleVector(-1,-1,0),0, 0,new SimpleVector(1,1,0),0.25f, 0,new SimpleVector(1,1,8),0.25f, 0.25f);
			    enginesprites[i].addTriangle(new SimpleVector(1,1,8),0.25f, 0.25f,new SimpleVector(-1,-1,8),0, 0.25f,new SimpleVector(-1,-1,0),0, 0);
			    enginesprites[i].addTriangle(new SimpleVector(-1,1,0),0, 0,new SimpleVector(1,-1,0),0.25f, 0,new SimpleVector(1,-1,8),0.25f, 0.25f);
			    enginesprites[i].addTriangle(new SimpleVector(1,-1,8),0.25f, 0.25f,new SimpleVector(-1,1,8),0, 0.25f,new SimpleVector(-1,1,0),0, 0);
			    enginesprites[i].setCulling(false);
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
		    	Log.i("com.cylara.geosword.Level3","enginesprite mesh created");
	    	}
	    }
	    else {
	    	for(i = 0; i < 64; i++) {
	    		// Clears espriteframe, not enginespriteframe, so engine sprite frames keep their
	    		// old values when this method runs again.
	    		espriteframe[i] = -1;
	    	}
	    }
    }
    
    
    public void createexplosiontex(World world)
    {
    	if(rand == null) {
    		rand = new Random();
    		// Seeded only on the first call. Later calls keep the same generator.
    		rand.setSeed(System.currentTimeMillis());
    	}
    	
    	explosiontextures = new Texture[8];
    	InputStream intex = null;
	    for(i = 0; i < 8; i++) {
	    	// texture files are numbered from 1
	    	j = i + 1;
	    	try {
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
	    		Log.e("com.cylara.geosword.Level3","Error opening explosion texture");
	    		e.printStackTrace();
	    	}
	    	finally {
	    		try { intex.close(); }
	    		catch(Exception e) {
	    			Log.e("com.cylara.geosword.Level3","Error closing intex");
	    		}
	    	}
	    }
	    
	    if(esprites == null) {
	    	Log.i("com.cylara.geosword.Level3","Esprites creation");
	    	
		    // Explosion sprites, created once only
		    espriteframe = new int[200 / LOWSPECDIV];
		    
		    esprites = new Object3D[200 / LOWSPECDIV];
		    espritetexmatrix = new Matrix[200 / LOWSPECDIV];
		    
		    angle1 = 1.0f;
		    
		    for(i = 0; i < 200 / LOWSPECDIV; i++) {
		    	// With LOWSPECDIV = 1, angle1 runs from 0.875 at i = 0 to about 1.124 at i = 199.
		    	// Only two opposite corners are scaled, so the sprites vary slightly in shape.
		    	angle1 = 1.0f + 0.25f * (i - ((200 / LOWSPECDIV) / 2)) / 200.0f / LOWSPECDIV;
			    espriteframe[i] = -1;
			    esprites[i] = new Object3D(2);
			    esprites[i].disableLazyTransformations();
			    // UVs of 0.125 select one cell of an 8x8 frame grid, chosen through
			    // espritetexmatrix.
			    esprites[i].addTriangle(new SimpleVector(-120 * angle1,-120 * angle1,0),
						 						 	0, 0,
						 						 	new SimpleVector(120,-120,0),
						 						 	0.125f, 0,
						 						 	new SimpleVector(120 * angle1,120 * angle1,0),
						 						 	0.125f, 0.125f);
			    esprites[i].addTriangle(new SimpleVector(120 * angle1,120 * angle1,0),
							 					 	0.125f, 0.125f,
							 					 	new SimpleVector(-120,120,0),
							 					 	0, 0.125f,
							 					 	new SimpleVector(-120 * angle1,-120 * angle1,0),
							 					 	0, 0);
			    esprites[i].setCulling(false);
			    esprites[i].setBillboarding(true);
			    esprites[i].setTransparencyMode(Object3D.TRANSPARENCY_MODE_ADD);
			    esprites[i].setTransparency(255);
			    esprites[i].setAdditionalColor(255,255,255);
			    // Cycles through the eight textures. File etex1.png is registered as "etex0".
			    esprites[i].setTexture("etex" + (i%8));
			    espritetexmatrix[i] = new Matrix();
			    esprites[i].setTextureMatrix(espritetexmatrix[i]);
			    esprites[i].compile(true, false);
			    esprites[i].build(false);
			    esprites[i].setVisibility(false);
			    esprites[i].setOrigin(SimpleVector.ORIGIN);
			    world.addObject(esprites[i]);
			    Log.i("com.cylara.geosword.Level3","esprite mesh created");
		    }
	    }
	    else {
	    	for(i = 0; i < 200 / LOWSPECDIV; i++) {
	    		espriteframe[i] = -1;
	    	}
	    }
    }
}
