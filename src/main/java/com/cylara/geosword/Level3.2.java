package com.cylara.geosword;
import android.util.Log;

import com.cylara.geosword.common.CameraKeyFrame;
import com.cylara.geosword.common.KeyFrame;
import com.cylara.geosword.common.Ship;
import com.threed.jpct.Camera;
import com.threed.jpct.FrameBuffer;
import com.threed.jpct.GLSLShader;
import com.threed.jpct.Matrix;
import com.threed.jpct.Object3D;
import com.threed.jpct.SimpleVector;
import com.threed.jpct.World;
import java.util.Random;

// Replays recorded battle keyframes. The update routine prepares GPU sprites and laser beams,
// applies frame-based visual effects, and moves the camera and playback position.
public class Level3  {
	
	/**
	 * Projectile quad in local space: 2 wide on x and 15 long on +z, so turning +z onto the
	 * movement vector lines it up with its travel.
	 */
	public static final SimpleVector laservert1 = new SimpleVector(-1,0,0);
	public static final SimpleVector laservert2 = new SimpleVector(1,0,0);
	public static final SimpleVector laservert3 = new SimpleVector(1,0,15);
	public static final SimpleVector laservert4 = new SimpleVector(-1,0,15);
	
	/**
	 * Beam quad 41 wide on x and 2000 long on +z; beamvert5..8 build the same quad on y, crossed
	 * with it.
	 */
	public static final SimpleVector beamvert1 = new SimpleVector(-20.5f,0,0);
	public static final SimpleVector beamvert2 = new SimpleVector(20.5f,0,0);
	public static final SimpleVector beamvert3 = new SimpleVector(20.5f,0,2000);
	public static final SimpleVector beamvert4 = new SimpleVector(-20.5f,0,2000);
	
	public static final SimpleVector beamvert5 = new SimpleVector(0,-20.5f,0);
	public static final SimpleVector beamvert6 = new SimpleVector(0,20.5f,0);
	public static final SimpleVector beamvert7 = new SimpleVector(0,20.5f,2000);
	public static final SimpleVector beamvert8 = new SimpleVector(0,-20.5f,2000);
	public Random rand;
	public int irand;
	public World world;
	/**
	 * Divides the erand table and the explosion sprite count; at 1 that is 1000 offsets and 200
	 * sprites.
	 */
	private static int LOWSPECDIV=1;
	/**
	 * One keyframe, camera frame and irand entry per recorded frame; 8000 is the recording limit.
	 */
	public KeyFrame keyframe[] = new KeyFrame[8000];
	private CameraKeyFrame cameraframe[] = new CameraKeyFrame[8000];
	public int irandkeys[] = new int[8000];
	public Object3D loadingscreen=null;
	public int maxframes;
	/**
	 * Projectile pool, filled from index 0; a slot is free when its lifetime is 0 or less.
	 */
	public LaserBeam laserbeams[] = new LaserBeam[1000];
	public int currentframe;
	public Ship ships[] = new Ship[32]; //Global state containing all ships, changes every frame
	
	public SpaceDebris spacedebris[]; //All space debris
	public SimpleVector pos;
	public SimpleVector spawnpos;
	public SimpleVector target;
	public SimpleVector oldt;
	public Matrix adjustmatrix;
	public SimpleVector adjust;
	public Camera camera;
	/**
	 * Frames skipped per update; playback moves skipnum+1 frames each call.
	 */
	public volatile int skipnum=0; 
	public PilotChatter pchatter =null; 
	public volatile boolean musicflag=true; 
	
	public FrameBuffer fbuffer;
	public int i;
	public int j;
	public int k;
	public int size;
	public float angle1;
	public float angle2;
	public Object3D esprites[]=null;
	public int espriteframe[]=null;
	public Matrix espritetexmatrix[]=null;
	public Object3D enginesprites[]=null;
	public int enginespriteframe[]=null;
	public Matrix enginespritetexmatrix[]=null;
	public float erand[]=null;
	public Object3D teamhpsprites[]=null;
	public Matrix teamhptexmatrix[]=null;
	public float teamhpucoord[]=null;
	public float teamhpvcoord[]=null;
	public volatile boolean setframe=false;
	public boolean settingframe=false;
	public volatile boolean showstats=false;
	public volatile float setframex=-1;
	public int fwidth=-1;
	public int fheight=-1;
	public float timepercent=-1;
	public int newframe=-1;
	public int catchupframe=-1;
	public boolean viewmode=false;
	public volatile boolean loading=false;
	public volatile int loadvalue=0;
	public volatile int lprog=0;
	private boolean gpuready=false;
	private int gpureadycount=0;
	public boolean tmpboolean=false;
	public boolean smoking=false;
	public boolean massiveexplosion=false;
	public float camx=0;
	public float camy=0;
	public float camz=0;
	public float camdx=0;
	public float camdy=0;
	public float camdz=1;
	public float mdx=0;
	public float mdy=0;
	public float mdz=0;
	public float mlen=0;
	public float bvx=0;
	public float bvy=0;
	public float bvz=0;
	public float blen=0;
	public GLSLShader shaders[];
	
	/**
	 * Advances playback by skipnum+1 frames per call and does nothing while loading. Order:
	 * one-time setup, GPU warm-up (returns early until done), optional seek with a 200-frame
	 * replay, ship placement and effect spawning, camera, projectile pass, debris, explosion
	 * animation, sounds, then the frame advance and end-of-recording loop.
	 */
	public void update(){
		if(!loading){
			if(rand==null){
				rand = new Random();
				rand.setSeed(System.currentTimeMillis());	
			}
			// erand holds 1000/LOWSPECDIV offsets in [-1,1), built once, so explosion jitter reads
			// a table instead of drawing from Random each time.
			if(erand==null){
				erand = new float[1000/LOWSPECDIV];
				i = 0;
				while(i < 1000/LOWSPECDIV){
					erand[i] = (rand.nextFloat()-0.5f)*2;
					i++;
				} 	
				// lprog only moves forward: 2 after the table, 5..12 through warm-up, 99 at frame
				// 1.
				if(lprog == 1){
					lprog = 2;
				}
			}
			// The erand index in use at each frame is stored, so a seek can restore it and replay
			// the same jitter.
			if(currentframe < 8000 && currentframe >=0)irandkeys[currentframe] = irand;
			if(currentframe == 1){
				Log.i("com.cylara.geosword.Timing","TIME:(GAME SHOULD HAVE STARTED FRAME:1:" + System.currentTimeMillis());
				if(lprog < 99)lprog = 99;
			} 
			
			if(currentframe == 4000)Log.i("com.cylara.geosword.Level3","TIME:(AT FRAME 4000):" + System.currentTimeMillis());
			// Frame 0 installs a HighlightRenderHook with shaders[2] on each ship's first mesh, so
			// shaders needs at least 3 entries by then.
			if(currentframe==0){
				Log.d("com.cylara.geosword.Level3","Check GC from here");
				i = 0;
				while(i < 32){
					if(ships[i]!=null){ 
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
				Log.d("com.cylara.geosword.Level3","Ship Shader set");  
				}
				
				// An unset maxframes falls back to the whole 8000-entry array.
				if(maxframes==0)maxframes = keyframe.length;
			// Warm-up: until gpuready, every object that may appear later is made visible and
			// parked at z=500. That is straight in front of a camera at the origin looking at
			// (0,0,500), so each object gets drawn. The method returns before any playback.
			if(!gpuready)
			{
				if(lprog < 5)lprog = 5;
				loadvalue = 65; 
				gpureadycount++;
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
						// The negated world translation moves the pivot back to the origin before
						// the (0,0,500) offset, because jPCT translate adds to the current
						// translation. In viewmode ships keep their placement.
						if(pos==null)pos = ships[i].wmatrix.getTranslation();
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
					// Team hp sprites are only made visible during warm-up; unlike the other
					// sprites they are not moved to z=500.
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
			
				while(i < 200/LOWSPECDIV) //Initially, render all Esprites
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
				while(i < 64) //Initially, render all engine sprites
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
				// gpureadycount rises by 2 per call, so the hide step first runs on the 11th call
				// (count 22 > 20).
				gpureadycount++;
				if(gpureadycount > 20)
				{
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
					while(i < 200/LOWSPECDIV)
					{
						if(esprites!=null && esprites[i]!=null) 
						{
							esprites[i].setVisibility(false);	//Now we turn off the esprite once we translate it
						}
						i++;
					}
					i=0;
					while(i < 64)
					{
						if(enginesprites!=null && enginesprites[i]!=null)
						{
							enginesprites[i].setVisibility(false);	//Now we turn off the sprite once we translate it
						}
						i++;
					}
					// Playback only starts once a loading screen object exists, or in viewmode;
					// until then the whole warm-up repeats on every call.
					if(loadingscreen!=null){
						gpuready = true;	//Now this is global and will not need to keep working.
						Log.d("com.cylara.geosword.Level3","gpu now ready");
						logmemoryusage(); 
						loadvalue = 95;
						loadingscreen.setVisibility(false);
					}
					
					if(viewmode){
						gpuready=true;
						Log.d("com.cylara.geosword.Level3","gpu now ready");
						logmemoryusage(); 
					}
				}
				if(lprog < 12)lprog = 12;
				return;
			}
			// A seek needs a positive setframex and a framebuffer. settingframe keeps a second
			// seek from starting while one is in progress. The framebuffer size is read only once
			// and cached.
			if(setframe && !settingframe && setframex > 0 && fbuffer!=null)
			{
				if(fwidth==-1)fwidth=fbuffer.getWidth();
				if(fheight==-1)fheight=fbuffer.getHeight();
				if(fwidth!=-1 && fheight!=-1 && fwidth>0){
				settingframe=true;
				// setframex is mapped onto the recording as a fraction of 8002, then 150 frames
				// are taken off. Example: setframex 4001 gives 0.5; with maxframes 8000 that is
				// 4000, so newframe is 3850 before clamping.
				timepercent = setframex/(8000+2);
				newframe = (int) ((float)maxframes* timepercent)-150;
				// Every projectile is killed and hidden before the replay, so only shots fired
				// inside the 200-frame window reappear. The scan stops at the first empty slot,
				// because slots fill from index 0 and are never set back to null.
				j=0;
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
				// Each pass steps every active explosion one cell with no every-third-frame
				// divider. 65 passes carry any counter from 0 through 64 and back to -1. k records
				// whether any sprite was still active, so the loop ends early once all are idle.
				while(j < 65)
				{
				if(esprites!=null)
				{
					k = 0;
					i=0;
					while(i < 200/LOWSPECDIV){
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
				// Clamping keeps the irandkeys lookup and the end of the replay inside
				// 0..maxframes-1.
				if(newframe < 0)newframe = 0;
				if(newframe > maxframes-1)newframe = maxframes-1;
				if(newframe>=0 && newframe<8000){
					if(irandkeys[newframe]!=-1)irand = irandkeys[newframe]; //Don't even TRY it if the frame does not have DATA
				}
				// Replay starts 200 frames early so explosions and shots already under way at
				// newframe are rebuilt. catchupframe can be negative. Such frames skip the ship
				// work because of the currentframe>0 test, but still tick projectiles and
				// explosion sprites.
				catchupframe = newframe-200;
				currentframe = catchupframe;
				while(currentframe<newframe){	//Replay the frames before newframe so effects and lasers are in flight
					if(currentframe>0 && currentframe < maxframes){
						// Frames replayed without a stored index record the one in use now.
						if(irandkeys[currentframe]==-1)irandkeys[currentframe]=irand;
					   i = 0;
					   while(i < 32){
						   //The following determines whether we need to show the highlights around the ship.
						   if(showstats) {
							   // ff[0..2] get a fixed per-team triple of 0s and 2s; other team
							   // numbers keep the previous triple. ff[3] is hp as a fraction of
							   // fullhp, e.g. 250/1000 = 0.25; the float cast makes it a real
							   // division.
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
						   if((currentframe+50)<maxframes && ships[i].shiptype<3){
							   // Shiptype below 3, with no split frame: damaged but alive now, and
							   // dead 50 frames ahead with hp above -10000, gives a puff every
							   // 10th frame. An hp of exactly -10000 is kept apart from other
							   // non-positive hp throughout.
							   if(keyframe[currentframe+50].shipdata[i].hp<=0 && keyframe[currentframe].shipdata[i].hp<ships[i].fullhp && keyframe[currentframe].shipdata[i].hp > 0 && keyframe[currentframe+50].shipdata[i].hp > -10000 && ships[i].splitframe <= 0)
								{
								if(currentframe%10==0)
									{
									tmpboolean = true;
									}
								}
							   // From 25 frames before to 50 frames after a positive splitframe, a
							   // puff is spawned every 10th frame.
							   if(currentframe-ships[i].splitframe<50 && currentframe-ships[i].splitframe>-25 && currentframe % 10 ==0 && ships[i].splitframe > 0)
							   {
								   tmpboolean = true;
							   }
							   
							   // True only when hp drops to zero or below between 9 and 10 frames
							   // ahead, so the massive explosion fires on a single frame, 10
							   // frames before the recorded death. The +50 bound above keeps the
							   // +10 read in range.
							   if(keyframe[currentframe+10].shipdata[i].hp<=0 && keyframe[currentframe+9].shipdata[i].hp>0) //for detecting massive explosion only on DEATH frame
							   {
								   massiveexplosion=true;
							   }
						   }
						   
						   if((currentframe+200)<maxframes && ships[i].shiptype>2){
							   // Shiptype above 2: damaged and due to die within 200 frames gives
							   // a small smoke puff every 3rd frame.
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
						   // hp goes from positive to non-positive between 14 and 15 frames ahead.
						   // angle2 0 marks an explosion that ignores the frame throttle. The +16
						   // bound keeps the +15 read inside the recording.
						   if((currentframe+16)<maxframes && keyframe[currentframe+14].shipdata[i].hp > 0 && keyframe[currentframe+15].shipdata[i].hp<=0 ){	//Immediate explosion!
							   tmpboolean = true;
								   angle2 = 0;
							   }
						   				   
						   // An explosion spawns when hp changed since the previous frame or a
						   // death flag is set. It is throttled to every 2nd frame for shiptype
						   // above 2 and every 6th for shiptype below 3. An imminent death (angle2
						   // 0) or a massive explosion bypasses the throttle. The first free slot
						   // (espriteframe -1) is taken; if all are busy nothing spawns.
						   if(
								   ( keyframe[currentframe].shipdata[i].hp!=keyframe[currentframe-1].shipdata[i].hp || tmpboolean || massiveexplosion) && esprites!=null && ((currentframe%2==0 && ships[i].shiptype>2) || angle2 ==0  || (currentframe%6==0  && ships[i].shiptype<3) || massiveexplosion)
						   )
						   {
							   j=0;
							   while(j < 200/LOWSPECDIV)
								{
									if(espriteframe[j] ==-1) //Essentially, if the sprite is currently not working...
									{
										// Counter 0 claims the slot; the animation pass then shows
										// the sprite and starts from the first cell.
										espriteframe[j] = 0;
										// The sprite's previous placement is undone before it is
										// positioned again, since translate accumulates.
										if(adjustmatrix==null)adjustmatrix = esprites[j].getWorldTransformation();
										else adjustmatrix = esprites[j].getWorldTransformation(adjustmatrix);
										if(oldt==null)oldt = adjustmatrix.getTranslation();
										else oldt = adjustmatrix.getTranslation(oldt);	
										oldt.scalarMul(-1);
										esprites[j].translate(oldt);
										esprites[j].setScale(1);
										// Smoke is 0.1 and a massive blast is 2.5+0.2*sizetype
										// (sizetype 3 gives 3.1). A ship dead 30 frames ahead gets
										// 1+0.05*sizetype, one at -10000 7 frames ahead gets
										// 0.5+0.1*sizetype, and anything else keeps 1. Near a
										// split, non-massive blasts are overridden to 0.6 below.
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
										// irand walks the erand table and is wrapped after every
										// step, so it stays within 0..999 (1000/LOWSPECDIV).
										irand++;
										irand %= 1000/LOWSPECDIV;
										if(!massiveexplosion){
										// Jitter per axis is angle1*5.5*(sizetype+1)*erand, with
										// erand in [-1,1). Example: sizetype 2 and angle1 1 give
										// up to 16.5 units; within 150 frames of a split angle1 is
										// 0.1, cutting that to 1.65.
										if(Math.abs(ships[i].splitframe-currentframe)<150)
										{
											esprites[j].setScale(0.6f);
											angle1 = 0.1f;
										}
										else angle1 = 1f;
										esprites[j].translate(keyframe[currentframe].shipdata[i].x,keyframe[currentframe].shipdata[i].y,keyframe[currentframe].shipdata[i].z);
										esprites[j].translate(angle1*5.5f*(ships[i].sizetype+1)*erand[irand],0,0);
										irand++;
										irand %= 1000/LOWSPECDIV;
										esprites[j].translate(0,angle1*5.5f*(ships[i].sizetype+1)*erand[irand],0);
										irand++;
										irand %= 1000/LOWSPECDIV;
										esprites[j].translate(0,0,angle1*5.5f*(ships[i].sizetype+1)*erand[irand]);
										}
										else{
											// Massive blasts sit exactly on the recorded ship
											// position, with no jitter.
											esprites[j].translate(keyframe[currentframe].shipdata[i].x,keyframe[currentframe].shipdata[i].y,keyframe[currentframe].shipdata[i].z);
										}
										break;
									}
									j++;
								}
						   }
						   //Laser beams commence here.
						   size = keyframe[currentframe].shipdata[i].firingframe.length;
							k = 0; //for firingframe stuff
						   while(k < size){
							   if(keyframe[currentframe].shipdata[i].firingframe[k]>0)
							   {
								   //find an unused beam and set it going
								   j=0;
								   // Pool search: the first null slot gets new meshes; otherwise
								   // the first slot with lifetime 0 or less is reused. Slots fill
								   // from index 0 and are never set back to null, so the
								   // processing loops can stop at the first null. If all 1000 are
								   // live, the shot is dropped.
								   while(j< 1000)
								   {
									   if(laserbeams[j]==null)
									   {
										   if(pos==null)pos = new SimpleVector(0,0,0);
										   if(adjust==null)adjust = new SimpleVector(0,0,1);
										   if(adjustmatrix==null)adjustmatrix = adjust.getRotationMatrix();
										   if(target==null)target = new SimpleVector(0,0,1);
											laserbeams[j] = new LaserBeam();
								   			// Projectile quad: 2 wide and 15 long along +z, two
								   			// triangles with culling off so it shows from both
								   			// sides. The beam mesh is two crossed quads, 41 wide
								   			// and 2000 long, so a beam is visible from either
								   			// side.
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
								   			// Scale multiplies the projectile step and, in the
								   			// main per-frame pass, its mesh size. Weapontype 4
								   			// gives 4 (8 on shiptype below 3). On shiptype below
								   			// 3, non-beam type 6 and types 3 and 7 give 6, and
								   			// type 1 gives 4. Everything else stays 1; later tests
								   			// overwrite earlier ones.
								   			laserbeams[j].scale=1;
								   			
								   			if(ships[i].hardpoints[k].weapon.weapontype==4)
								   			{
												laserbeams[j].scale=4;
												if(ships[i].shiptype<3)laserbeams[j].scale=8;
								   			}
								   			int weapontype = ships[i].hardpoints[k].weapon.weapontype;
								   			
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
								   			int firedweapontype = ships[i].hardpoints[k].weapon.weapontype;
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
								   			
								   			laserbeams[j].owninghardpointid = k;
								   			// Both meshes get transparency and shader, since the
								   			// slot may later be reused as either kind of shot.
								   			laserbeams[j].mesh.setTransparency(255);
								   			laserbeams[j].mesh.setTransparencyMode(1);
								   			laserbeams[j].beammesh.setTransparency(255);
								   			laserbeams[j].beammesh.setTransparencyMode(1);
								   			Log.d("com.cylara.geosword.Level3","LaserBeam Shader Preparing");
								   			laserbeams[j].mesh.setShader(shaders[(int) (1)]);
								   			laserbeams[j].beammesh.setShader(shaders[(int) (1)]);
								   			
								   			Log.d("com.cylara.geosword.Level3","LaserBeam Shader Set");
								   			// Build and strip happen once per slot. Reused slots
								   			// keep their meshes and only get new transforms,
								   			// textures and flags.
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
								   			// New meshes start at the origin, so translating by
								   			// the muzzle position fx/fy/fz places them absolutely.
								   			laserbeams[j].mesh.translate(pos);
								   			laserbeams[j].beammesh.translate(pos);
								   			
								   			if(laserbeams[j].wmatrix==null)laserbeams[j].wmatrix = laserbeams[j].mesh.getWorldTransformation();
								   			else laserbeams[j].wmatrix = laserbeams[j].mesh.getWorldTransformation(laserbeams[j].wmatrix);
								   			if(laserbeams[j].wmatrixB==null)laserbeams[j].wmatrixB = laserbeams[j].beammesh.getWorldTransformation();
								   			else laserbeams[j].wmatrixB = laserbeams[j].beammesh.getWorldTransformation(laserbeams[j].wmatrixB);
								   			
								   			// firingframe holds target index plus one. Only
								   			// positive values spawn a shot, so targetshipid is at
								   			// least 0 here, and it is still range-checked against
								   			// 32 before indexing ships.
								   			laserbeams[j].targetshipid = keyframe[currentframe].shipdata[i].firingframe[k]-1; 
								
								   			// A beam points from the muzzle straight at the
								   			// target's recorded position. Within 25 frames of the
								   			// target's split frame, angle1 = 6*(frames since
								   			// split) is added sideways, so the beam sweeps across
								   			// the target. Example: 10 frames after gives 60; 10
								   			// before gives -60.
								   			if(laserbeams[j].isbeam && laserbeams[j].targetshipid >=0 && laserbeams[j].targetshipid < 32 ){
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
								   					
								   					// The offset goes onto an axis other than the
								   					// dominant one. If both minor components are under
								   					// 0.01, a fixed axis takes it; if one is, that one
								   					// does. Otherwise it is spread over two components
								   					// by their share of the vector length, skipped when
								   					// the length is 0.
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
								   				// Projectiles use the recorded firing direction
								   				// times scale as their per-frame step. Example:
								   				// (0,0,1) with scale 6 moves 6 units a frame along
								   				// z.
								   				laserbeams[j].movement.x = keyframe[currentframe].shipdata[i].fux[k]*laserbeams[j].scale; 
									   			laserbeams[j].movement.y = keyframe[currentframe].shipdata[i].fuy[k]*laserbeams[j].scale; 
									   			laserbeams[j].movement.z = keyframe[currentframe].shipdata[i].fuz[k]*laserbeams[j].scale;
								   			}
								   			// The rotation turns the mesh's +z length along the
								   			// movement vector. The matrix object is kept on the
								   			// slot and refilled for later shots.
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
								   			
								   			laserbeams[j].team  = keyframe[currentframe].shipteam[i];
								   			laserbeams[j].lifetime = ships[i].hardpoints[k].weapon.baselifetime;
								   			laserbeams[j].guidedturnrate = ships[i].hardpoints[k].weapon.guidedturnrate;
								   			laserbeams[j].isguided = ships[i].hardpoints[k].weapon.isguided;
								   			laserbeams[j].isbeam = ships[i].hardpoints[k].weapon.isbeam;
								   			// Beams last 4 frames and only draw the beam mesh, and
								   			// only with a valid target index. Projectiles show
								   			// only the small mesh and last the weapon's
								   			// baselifetime.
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
								   			laserbeams[j].scale=1;
								   			
								   			if(ships[i].hardpoints[k].weapon.weapontype==4)
								   			{
												laserbeams[j].scale=4;
												if(ships[i].shiptype<3)laserbeams[j].scale=8;
								   			}
								   			int weapontype = ships[i].hardpoints[k].weapon.weapontype;
								   			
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
								   			int firedweapontype = ships[i].hardpoints[k].weapon.weapontype;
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
								   			else {laserbeams[j].mesh.translate(pos);
								   			}
								   			
								   			laserbeams[j].targetshipid = keyframe[currentframe].shipdata[i].firingframe[k]-1;
								   			
								   			// Same beam aiming and split sweep as for a new slot.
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
					
					j=0;
					
					//Process Lasers
					while(j < 1000 && laserbeams[j]!=null)
					{
						// Per-frame pass: lifetime drops by one, guided non-beam shots steer
						// toward a living target, non-beams move by movement, and expired slots
						// are hidden.
						if(laserbeams[j].lifetime > 0)
						{
							laserbeams[j].lifetime--;
							if(laserbeams[j].isguided && !laserbeams[j].isbeam && laserbeams[j].targetshipid >=0 && laserbeams[j].targetshipid < 32 ){
							i = laserbeams[j].targetshipid;
							// The target position comes from the live ships[i] fields, not from
							// the keyframe.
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
									// Steering adds turnrate times the unit vector to the target
									// onto the unit heading, then renormalises. Example: heading
									// (1,0,0), target along (0,1,0), turnrate 0.5 gives (1,0.5,0),
									// then about (0.894,0.447,0). Speed is then set to
									// maxvel*scale, not the recorded step.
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
						// Beams stay where they were placed; only projectiles move by their step.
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
						i=0;
						while(i < 200/LOWSPECDIV){
						if(esprites[i] !=null && espriteframe[i]!=-1)
						{
							if(espriteframe[i]==0){
								esprites[i].setVisibility(true);
							}
							if(currentframe % 3 == 0){
								// The explosion texture is an 8x8 sheet of 0.125 cells, walked one
								// cell per step. It only steps on frames divisible by 3, so one
								// explosion takes 64 steps, about 192 frames. Frame 63 leaves the
								// matrix offset at (0.875,0.875). The (-0.875,-0.875) shift on
								// reaching 64 returns it to the first cell before the slot is
								// marked free with -1.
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
									// Multiples of 8 start a new row: u jumps back 0.875 from
									// column 7 to column 0 and v moves down one 0.125 row. Frame 0
									// keeps the first cell, which the reset left in place.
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
					
					currentframe= newframe; //Now we have the best data...
					settingframe=false;
				}
			}
			
			//Move the ships to the current frame and spawn their effects
			if(currentframe >=0 && currentframe < maxframes && keyframe[currentframe].shipdata!=null)
			{
				i = 0;
				while(i < 32)
				{
					if(keyframe[currentframe].shipdata[i]!=null)
					{
						if(showstats) {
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
						// Dead ships (hp 0 or less) hide their mesh, hp sprite and both engine
						// slots; in viewmode they stay on.
						if(keyframe[currentframe].shipdata[i].hp<=0 && !viewmode)
						{
							ships[i].mesh[0].setVisibility(false);
							if(keyframe[currentframe].shipdata[i].hp==-10000 && currentframe-ships[i].splitframe<600){}
							if(teamhpsprites!=null && teamhpsprites[i]!=null)teamhpsprites[i].setVisibility(false);
							if(enginesprites!=null)
							{
								if(enginesprites[i*2]!=null)enginesprites[i*2].setVisibility(false);
								if(enginesprites[i*2+1]!=null)enginesprites[i*2+1].setVisibility(false);
							}
						}
						else
						{
							ships[i].mesh[0].setVisibility(true);
							if(teamhpsprites!=null && teamhptexmatrix!=null && teamhpucoord!=null && teamhpvcoord!=null)
							{
								// The hp sprite's texture matrix is translated, not set. The last
								// offset (teamhpucoord, teamhpvcoord) is undone first, then the
								// new cell offset is added, so both stored coordinates must always
								// match what was applied.
								teamhptexmatrix[i].translate(-teamhpucoord[i],-teamhpvcoord[i],0);
								// hp percent picks the u column: 75 or more gives 0, 50..74 gives
								// 0.25, 25..49 gives 0.5, below 25 gives 0.75. Example: hp 300 of
								// fullhp 1000 is 30, so column 0.5.
								angle1 = keyframe[currentframe].shipdata[i].hp*100/ships[i].fullhp;
								if(angle1 < 25)angle2 = 0.75f;
								if(angle1 >= 25 && angle1 < 50)angle2 = 0.5f;
								if(angle1 >= 50 && angle1 < 75)angle2 = 0.25f;
								if(angle1 >= 75)angle2 = 0;
								if(currentframe > 0)
								{
									// On a frame where hp changes, the sprite is scaled to 1.1 as
									// a flash. The column is forced to 0.25, or to 0 if the ship
									// was at 75 percent or more.
									if(keyframe[currentframe-1].shipdata[i].hp!=keyframe[currentframe].shipdata[i].hp)
									{
										if(angle2 > 0)angle2 = 0.25f;
										else angle2 = 0;
										teamhpsprites[i].setScale(1.1f);
									}
									else teamhpsprites[i].setScale(1);
								}
								teamhpucoord[i] = angle2;
								// The row comes from shiptype: (shiptype-1)*0.25, so shiptype 1..4
								// map to v 0, 0.25, 0.5 and 0.75.
								teamhpvcoord[i] = (ships[i].shiptype-1)*0.25f;
								teamhptexmatrix[i].translate(angle2,(ships[i].shiptype-1)*0.25f,0);
								teamhpsprites[i].setTextureMatrix(teamhptexmatrix[i]);
								teamhpsprites[i].touch();
								if(keyframe[currentframe].shipdata[i].hp>0)teamhpsprites[i].setVisibility(true);
								else teamhpsprites[i].setVisibility(false);
							}
							if(viewmode)
							{
								// In viewmode only ships 0..7 can show, one per 1000 frames.
								// Example: frame 3500 gives 3500/1000%8 = 3, so ship 3.
								if(currentframe/1000%8 == i%8 && i < 8)
								{
									ships[i].mesh[0].setVisibility(true);
									Log.i("com.cylara.geosword.Level3","Mesh visible:" + i);
								}
								else
								{
									ships[i].mesh[0].setVisibility(false);
									Log.i("com.cylara.geosword.Level3","Mesh invisible:" + i);
								}
							}
							if(ships[i].wmatrix==null)ships[i].wmatrix = ships[i].pivot.getWorldTransformation();
							else ships[i].wmatrix = ships[i].pivot.getWorldTransformation(ships[i].wmatrix);
							if(pos==null)pos = ships[i].wmatrix.getTranslation();
							pos = ships[i].wmatrix.getTranslation(pos);
							pos.scalarMul(-1);
							if(!viewmode){
								// The pivot is reset to the origin, then moved to the recorded
								// position, since translate accumulates.
								ships[i].pivot.translate(pos);
								if(target==null)target = new SimpleVector(0,0,0);
								ships[i].pivot.translate(keyframe[currentframe].shipdata[i].x,keyframe[currentframe].shipdata[i].y,keyframe[currentframe].shipdata[i].z);
							}
							if(currentframe > 0)
							{
								// Heading is the position change since the previous keyframe; it
								// is normalised and becomes the pivot's rotation. In viewmode
								// ships face (0,0,-1) with zero velocity.
								pos.x = keyframe[currentframe].shipdata[i].x - keyframe[currentframe-1].shipdata[i].x;
								pos.y = keyframe[currentframe].shipdata[i].y - keyframe[currentframe-1].shipdata[i].y;
								pos.z = keyframe[currentframe].shipdata[i].z - keyframe[currentframe-1].shipdata[i].z;
								if(!viewmode){
									ships[i].vx = pos.x;
									ships[i].vy = pos.y;
									ships[i].vz = pos.z;
								}
								else{
									pos.x = 0; pos.y = 0; pos.z = -1;
									ships[i].vx = 0;
									ships[i].vy = 0;
									ships[i].vz = 0;
								}
								pos = pos.normalize(pos);
								if(ships[i].rmatrix==null)ships[i].rmatrix = pos.getRotationMatrix();
								else ships[i].rmatrix = pos.getRotationMatrix(ships[i].rmatrix);
								ships[i].pivot.setRotationMatrix(ships[i].rmatrix);
								//Engine sprites
								if(ships[i].shiptype > 2)
								{
									// Teams 2 and 5, and shiptype 3 on teams 1 and 3, use one
									// engine sprite (slot i*2). Other ships with shiptype above 2
									// use both i*2 and i*2+1, so the array needs 64 entries for 32
									// ships.
									if((ships[i].shiptype==3 && ships[i].team==1) || ships[i].team==2 || ships[i].team==5 || (ships[i].team==3 && ships[i].shiptype==3))
									{
										enginesprites[i*2].setVisibility(true);
										if(ships[i].epivot1!=null)
										{
											// The sprite is re-anchored each frame: its current
											// world translation is removed, the engine pivot's
											// world position is added, and it takes the ship's
											// rotation.
											adjustmatrix = enginesprites[i*2].getWorldTransformation(adjustmatrix);
											pos = adjustmatrix.getTranslation(pos);
											pos.scalarMul(-1);
											enginesprites[i*2].translate(pos);
											adjustmatrix = ships[i].epivot1.getWorldTransformation(adjustmatrix);
											pos = adjustmatrix.getTranslation(pos);
											enginesprites[i*2].translate(pos);
											enginesprites[i*2].setRotationMatrix(ships[i].rmatrix);
										}
										// The engine sheet is 4x4 cells of 0.25, advanced on every
										// update. After 16 steps a (-0.75,-0.75) shift returns it
										// to the first cell.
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
								tmpboolean = false;
								smoking = false;
								massiveexplosion=false;
								// Here the split-frame and massive-explosion tests sit inside the
								// dying test, so for shiptype below 3 they only run when that
								// whole condition holds.
								if((currentframe+50)<maxframes && ships[i].shiptype<3 && keyframe[currentframe+50].shipdata[i].hp<=0 && keyframe[currentframe].shipdata[i].hp<ships[i].fullhp && keyframe[currentframe].shipdata[i].hp > 0 && keyframe[currentframe+50].shipdata[i].hp > -10000 && ships[i].splitframe <= 0)
								{
									if(currentframe%10==0)
									{
										tmpboolean = true;
									}
									if(currentframe-ships[i].splitframe<50 && currentframe-ships[i].splitframe>-25 && currentframe % 10 ==0 && ships[i].splitframe > 0)
									{
										tmpboolean = true;
									}
									if(keyframe[currentframe+10].shipdata[i].hp<=0 && keyframe[currentframe+9].shipdata[i].hp>0) //for detecting massive explosion only on DEATH frame
									{
										massiveexplosion=true;
									}
								}
								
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
								if((currentframe+16)<maxframes && keyframe[currentframe+14].shipdata[i].hp > 0 && keyframe[currentframe+15].shipdata[i].hp<=0 ){	//Immediate explosion!
									tmpboolean = true;
									angle2 = 0;
								}
								
								if(
										( keyframe[currentframe].shipdata[i].hp!=keyframe[currentframe-1].shipdata[i].hp || tmpboolean || massiveexplosion) && esprites!=null && ((currentframe%2==0 && ships[i].shiptype>2) || angle2 ==0  || (currentframe%6==0  && ships[i].shiptype<3) || massiveexplosion)
								)
								{
									j=0;
									while(j < 200/LOWSPECDIV)
									{
										if(espriteframe[j] ==-1) //Essentially, if the sprite is currently not working...
										{
											espriteframe[j] = 0;
											Log.i("com.cylara.geosword.Level3","Explosion created!");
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
													if(pchatter!=null && musicflag){
														// Explosion volume falls off with Manhattan distance
														// from the camera over 2000 units, clamped to
														// 0.01..1. Example: 500 away gives 0.75.
														angle1 = 1-(Math.abs(camx-keyframe[currentframe].shipdata[i].x)+Math.abs(camy-keyframe[currentframe].shipdata[i].y)+Math.abs(camz-keyframe[currentframe].shipdata[i].z))/2000;
													if(angle1<0.01f)angle1=0.01f;
													if(angle1>1)angle1=1;
													pchatter.playfx(2,angle1,angle1);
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
											irand %= 1000/LOWSPECDIV;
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
											irand %= 1000/LOWSPECDIV;
											esprites[j].translate(0,angle1*5.5f*(ships[i].sizetype+1)*erand[irand],0);
											irand++;
											irand %= 1000/LOWSPECDIV;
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
							size = keyframe[currentframe].shipdata[i].firingframe.length;
							k = 0;
							while(k < size){
								if(keyframe[currentframe].shipdata[i].firingframe[k]>0)
								{
									// Sounds are only considered on every 10th frame, at most one
									// per ship. Beam sounds also need every 40th frame and use a
									// 4000-unit falloff at 1 percent volume. Other weapons use 800
									// units at 20 percent; example: 400 away gives 0.5*0.2 = 0.1.
									if(currentframe % 10 == 0 && !tmpboolean)
									{
										if(ships[i].hardpoints[k].weapon.isbeam)
										{
											if(pchatter!=null && currentframe % 40 == 0 && musicflag){
												angle1 = 1-(Math.abs(camx-keyframe[currentframe].shipdata[i].x)+Math.abs(camy-keyframe[currentframe].shipdata[i].y)+Math.abs(camz-keyframe[currentframe].shipdata[i].z))/4000;
												if(angle1<0.01f)angle1=0.01f;
												if(angle1>1)angle1=1;
												pchatter.playfx(1,angle1*0.01f,angle1*0.01f);
											}
										}
										else if(pchatter!=null && musicflag){
											angle1 = 1-(Math.abs(camx-keyframe[currentframe].shipdata[i].x)+Math.abs(camy-keyframe[currentframe].shipdata[i].y)+Math.abs(camz-keyframe[currentframe].shipdata[i].z))/800;
											if(angle1<0.01f)angle1=0.01f;
											if(angle1>1)angle1=1;
											pchatter.playfx(0,angle1*0.2f,angle1*0.2f);
										}
										tmpboolean = true;
									}
									//find an unused beam and set it going
									j=0;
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
											
											if(ships[i].hardpoints[k].weapon.weapontype==4)
											{
												laserbeams[j].scale=4;
												if(ships[i].shiptype<3)laserbeams[j].scale=8;
											}
											int weapontype = ships[i].hardpoints[k].weapon.weapontype;
											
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
											int firedweapontype = ships[i].hardpoints[k].weapon.weapontype;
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
											laserbeams[j].mesh.setTransparencyMode(1);
											laserbeams[j].beammesh.setTransparency(255);
											laserbeams[j].beammesh.setTransparencyMode(1);
											Log.d("com.cylara.geosword.Level3","LaserBeam Shader Preparing");
											laserbeams[j].mesh.setShader(shaders[1]);
											laserbeams[j].beammesh.setShader(shaders[1]);
											Log.d("com.cylara.geosword.Level3","LaserBeam Shader Set");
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
											
											if(laserbeams[j].isbeam && laserbeams[j].targetshipid >=0 && laserbeams[j].targetshipid < 32 ){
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
											laserbeams[j].scale=1;
											
											if(ships[i].hardpoints[k].weapon.weapontype==4)
											{
												laserbeams[j].scale=4;
												if(ships[i].shiptype<3)laserbeams[j].scale=8;
											}
											int weapontype = ships[i].hardpoints[k].weapon.weapontype;
											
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
											int firedweapontype = ships[i].hardpoints[k].weapon.weapontype;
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
			
			if(currentframe < maxframes)
			{
				if(pos==null)pos = new SimpleVector(0,0,1);
				if(spawnpos==null)spawnpos = new SimpleVector(0,0,1); 
				// Camera data for the first and last 12 frames is pinned to frame 12 and
				// maxframes-12, so the view holds still at both ends. Recordings of 12 frames or
				// fewer use frame 0.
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
				// camx/camy/camz feed sound falloff, the takeoff distance test and the debris
				// update.
				camx = pos.x; camy = pos.y; camz = pos.z;
				// camdx/camdy/camdz hold the normalised look-at point; debris receives them times
				// 100.
				spawnpos = spawnpos.normalize(spawnpos);
				camdx = spawnpos.x; camdy = spawnpos.y; camdz = spawnpos.z;
			}	
		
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
						// Scale is held at 1 or more before being applied as the mesh size.
						if(laserbeams[j].scale < 1)laserbeams[j].scale=1;
						laserbeams[j].mesh.setScale(laserbeams[j].scale);
					}
				}
				else
				{
					laserbeams[j].beammesh.setVisibility(false);
					laserbeams[j].mesh.setVisibility(false);
				}
				
				j++;
			}
			
			if(spacedebris!=null && world!=null && fbuffer!=null && camera !=null)
			{
				size = spacedebris.length;
				i = 0; 
				while(i < size)
				{
					if(spacedebris[i]!=null)
					{
						// Debris gets shaders[0] on frame 0, so shaders must be filled before
						// playback starts.
						if(currentframe==0) spacedebris[i].mesh[0].setShader(shaders[0]);
						spacedebris[i].update(camera,fbuffer,camx,camy,camz,100*camdx,100*camdy,100*camdz);
					}
					i++;
				}
					
			}
			//Animate explosion sprites
			if(esprites!=null)
			{
				i=0;
				while(i < 200/LOWSPECDIV){
				if(esprites[i] !=null)
				{
					if(espriteframe[i]!=-1)
					{
						// Counter 0 means just spawned: the sprite becomes visible here and shows
						// the first cell before any step.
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
				k=0;
				while(k < 16){
					// One chatter line every 105 frames, from the first living ship in slots
					// 0..15. It only plays after frame 120 and more than 250 frames before the
					// end; after frame 600 the flag passed is true.
					if(keyframe[currentframe].shipdata[k].hp>0 && currentframe % 105 == 0 && currentframe > 120 && currentframe < maxframes - 250)
					{
						if(currentframe>600)pchatter.play(ships[k].team,true); else pchatter.play(ships[k].team,false);
						break;
					
					}
					k++;
				}
				//Play Fighter Takeoff
				k=0;
				while(k < 32){
					// The takeoff sound plays every 150 frames when a living ship with shiptype
					// above 2 is within 80 units (Manhattan) of the camera; one sound at most.
					if(keyframe[currentframe].shipdata[k].hp>0 && currentframe % 150 == 0 && currentframe > 120 && currentframe < maxframes - 250 && ships[k].shiptype>2 && Math.abs(keyframe[currentframe].shipdata[k].x-camx)+Math.abs(keyframe[currentframe].shipdata[k].y-camy)+Math.abs(keyframe[currentframe].shipdata[k].z-camz) < 80)
					{
						pchatter.playfx(3, 0.8f, 0.8f);
						break;
					
					}
					k++;
				}
			}
			//Advance playback
			currentframe+=skipnum+1;
			
			// At the end of a recording longer than 100 frames, 70 passes step every active
			// explosion to completion with no divider, so none stays on screen. Playback then
			// loops to frame 1, so the frame-0 setup does not run again.
			if(currentframe>=maxframes-1 && maxframes>100)	//Done for the purpose of assuring everything that should explode and was part of the keyframes is removed properly;
			{
				k=0;
				while(k < 70)
				{
					if(esprites!=null)
					{
						i=0;
						while(i < 200/LOWSPECDIV){
						if(esprites[i] !=null)
						{
							if(espriteframe[i]!=-1)
							{
								if(espriteframe[i]==0){
									esprites[i].setVisibility(true);
									Log.i("com.cylara.geosword.Level3","esprite should be visible now");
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
				currentframe=1;
			}
			
		}
		
	}

}
