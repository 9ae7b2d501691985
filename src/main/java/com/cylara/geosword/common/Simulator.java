/*
 * Runs a whole two-fleet space battle inside the constructor and saves it as a replay. The input
 * string fills up to 32 ship slots, and for local games the stored AI slider values can replace
 * the parsed ones. The frame loops then steer ships, pick targets, fire weapons and resolve
 * projectiles, and every frame is snapshotted into keyframe. gencamera derives a camera path from
 * those snapshots, after which the frame count, keyframes, input string and camera floats are
 * packed into one buffer and written to a file. The file path and winner string are read back
 * through the two getters, and progress is sent out as broadcasts.
 */
package com.cylara.geosword.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.threed.jpct.SimpleVector;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Random;

public class Simulator {

	private static final String TAG = "com.cylara.geosword.common.Simulator";
	/**
	 * Separate tag for the wall-clock millisecond checkpoints logged at each stage of a run, kept
	 * apart from the general TAG messages.
	 */
	private static final String TIMERTAG = "com.cylara.geosword.Timing";
	
	private UploadService srvc = null; // used for preferences and to send back broadcast update messages
	
	// sim setup
	private String outputpath = null;
	
	// output
	private String battlefile = null;
	/**
	 * Shared generator for camera shot choice in gencamera; the AI preference helpers each create
	 * their own Random instead.
	 */
	private Random rand = null;
	/**
	 * Built only after a successful write: the winning team id, then for each ship its team, type,
	 * two-digit kills and an alive flag.
	 */
	private String battleresult = null;
	
	/**
	 * Fixed 32 slots indexed by ship id. Slots 0-15 come from the attacking half of the input and
	 * 16-31 from the defending half. The index is what targetshipid, owningshipid and the keyframe
	 * arrays refer to.
	 */
	private Ship[] ships = new Ship[32];
	/**
	 * Projectile pool. A slot is filled once and then recycled when its lifetime reaches zero, so
	 * occupied slots always form a contiguous prefix. That is what lets the update loop stop at
	 * the first null.
	 */
	private Projectile[] bullets = new Projectile[1000];
	/**
	 * High-water mark of used projectile slots (index of the last used slot plus one); it bounds
	 * the projectile update loop.
	 */
	private int maxbullets = 0;
	
	/**
	 * Index of the frame being simulated and also of its keyframe slot.
	 */
	private int currentframe = 0;
	private boolean gameover = false;
	private boolean retreating = false;
	/**
	 * Reused twice per frame. It first holds the best kill count on the attacking (team1) and
	 * defending (team0) side while aces are found, then the number of living ships on each side
	 * for the game-over test.
	 */
	private int team1count = 0;
	private int team0count = 0;

	/**
	 * 8000 slots cover the longest run. Combat stops once currentframe reaches 7750 and 250
	 * trailing frames follow, so 7750 + 250 = 8000. The first 250 are the approach frames.
	 */
	private KeyFrame[] keyframe = new KeyFrame[8000];
	/**
	 * One camera position and look-at point per keyframe. gencamera fills them, and they are
	 * written after the keyframes.
	 */
	private CameraKeyFrame[] cameraframe = new CameraKeyFrame[8000];
	
	/**
	 * Team ids taken from the input. ateam comes from the last ship in slots 0-15 and dteam from
	 * the last in slots 16-31; both are -1 until readfrominput runs.
	 */
	private int dteam = -1;
	private int ateam = -1;

	// reads the stored ai slider values for the local game
	private void getlocalai()
	{
		// The constructor later hands this same preference file to setlocalai, so the sliders
		// adjusted for ships 16-31 are what the next local run reads back.
		SharedPreferences sp = srvc.getSharedPreferences("com.cylara.geosword.common.stdgameprefs", Context.MODE_PRIVATE);

		// Fills ships 16-31 first. The loop below covers only ships 0-15, overwriting the sliders
		// parsed from the input for those slots. Every slot from 0 to 31 must already hold a ship,
		// or the assignments throw.
		getlocaleai(sp);
		
		// Slider groups: ship 0 reads ai_1, ships 1-3 read ai_2, ships 4-7 read ai_3 and ships
		// 8-15 read ai_4. Ships 16-31 were filled by getlocaleai above.
		for (int jj=0;jj<16;jj++)
		{
			// Values are stored as strings and parsed with Integer.decode. A value with a leading
			// 0 or 0x is therefore read as octal or hex, and a non-numeric value throws
			// NumberFormatException out of the constructor. The default "5" is the neutral slider:
			// each targeting rule adds value minus 5, so 5 contributes nothing.
			if (jj==0)
			{
				ships[0].aislidervalues[0] = Integer.decode(sp.getString("com.cylara.geosword.activities.ModifyAIActivity.ai_1_0", "5")).intValue();
				ships[0].aislidervalues[1] = Integer.decode(sp.getString("com.cylara.geosword.activities.ModifyAIActivity.ai_1_1", "5")).intValue();
				ships[0].aislidervalues[2] = Integer.decode(sp.getString("com.cylara.geosword.activities.ModifyAIActivity.ai_1_2", "5")).intValue();
				ships[0].aislidervalues[3] = Integer.decode(sp.getString("com.cylara.geosword.activities.ModifyAIActivity.ai_1_3", "5")).intValue();
				ships[0].aislidervalues[4] = Integer.decode(sp.getString("com.cylara.geosword.activities.ModifyAIActivity.ai_1_4", "5")).intValue();
				ships[0].aislidervalues[5] = Integer.decode(sp.getString("com.cylara.geosword.activities.ModifyAIActivity.ai_1_5", "5")).intValue();
				ships[0].aislidervalues[6] = Integer.decode(sp.getString("com.cylara.geosword.activities.ModifyAIActivity.ai_1_6", "5")).intValue();
				ships[0].aislidervalues[7] = Integer.decode(sp.getString("com.cylara.geosword.activities.ModifyAIActivity.ai_1_7", "5")).intValue();
				ships[0].aislidervalues[8] = Integer.decode(sp.getString("com.cylara.geosword.activities.ModifyAIActivity.ai_1_8", "5")).intValue();
				ships[0].aislidervalues[9] = Integer.decode(sp.getString("com.cylara.geosword.activities.ModifyAIActivity.ai_1_9", "5")).intValue();
				ships[0].aislidervalues[10] = Integer.decode(sp.getString("com.cylara.geosword.activities.ModifyAIActivity.ai_1_10", "5")).intValue();
				ships[0].aislidervalues[11] = Integer.decode(sp.getString("com.cylara.geosword.activities.ModifyAIActivity.ai_1_11", "5")).intValue();
				ships[0].aislidervalues[12] = Integer.decode(sp.getString("com.cylara.geosword.activities.ModifyAIActivity.ai_1_12", "5")).intValue();
				ships[0].aislidervalues[13] = Integer.decode(sp.getString("com.cylara.geosword.activities.ModifyAIActivity.ai_1_13", "5")).intValue();
				ships[0].aislidervalues[14] = Integer.decode(sp.getString("com.cylara.geosword.activities.ModifyAIActivity.ai_1_14", "5")).intValue();
				ships[0].aislidervalues[15] = Integer.decode(sp.getString("com.cylara.geosword.activities.ModifyAIActivity.ai_1_15", "5")).intValue();
			}
			
			// Slots 1-3 share the second slider group, so all three get identical AI.
			if (jj>0 && jj<4)
			{
				ships[jj].aislidervalues[0] = Integer.decode(sp.getString("com.cylara.geosword.activities.ModifyAIActivity.ai_2_0", "5")).intValue();
				ships[jj].aislidervalues[1] = Integer.decode(sp.getString("com.cylara.geosword.activities.ModifyAIActivity.ai_2_1", "5")).intValue();
				ships[jj].aislidervalues[2] = Integer.decode(sp.getString("com.cylara.geosword.activities.ModifyAIActivity.ai_2_2", "5")).intValue();
				ships[jj].aislidervalues[3] = Integer.decode(sp.getString("com.cylara.geosword.activities.ModifyAIActivity.ai_2_3", "5")).intValue();
				ships[jj].aislidervalues[4] = Integer.decode(sp.getString("com.cylara.geosword.activities.ModifyAIActivity.ai_2_4", "5")).intValue();
				ships[jj].aislidervalues[5] = Integer.decode(sp.getString("com.cylara.geosword.activities.ModifyAIActivity.ai_2_5", "5")).intValue();
				ships[jj].aislidervalues[6] = Integer.decode(sp.getString("com.cylara.geosword.activities.ModifyAIActivity.ai_2_6", "5")).intValue();
				ships[jj].aislidervalues[7] = Integer.decode(sp.getString("com.cylara.geosword.activities.ModifyAIActivity.ai_2_7", "5")).intValue();
				ships[jj].aislidervalues[8] = Integer.decode(sp.getString("com.cylara.geosword.activities.ModifyAIActivity.ai_2_8", "5")).intValue();
				ships[jj].aislidervalues[9] = Integer.decode(sp.getString("com.cylara.geosword.activities.ModifyAIActivity.ai_2_9", "5")).intValue();
				ships[jj].aislidervalues[10] = Integer.decode(sp.getString("com.cylara.geosword.activities.ModifyAIActivity.ai_2_10", "5")).intValue();
				ships[jj].aislidervalues[11] = Integer.decode(sp.getString("com.cylara.geosword.activities.ModifyAIActivity.ai_2_11", "5")).intValue();
				ships[jj].aislidervalues[12] = Integer.decode(sp.getString("com.cylara.geosword.activities.ModifyAIActivity.ai_2_12", "5")).intValue();
				ships[jj].aislidervalues[13] = Integer.decode(sp.getString("com.cylara.geosword.activities.ModifyAIActivity.ai_2_13", "5")).intValue();
				ships[jj].aislidervalues[14] = Integer.decode(sp.getString("com.cylara.geosword.activities.ModifyAIActivity.ai_2_14", "5")).intValue();
				ships[jj].aislidervalues[15] = Integer.decode(sp.getString("com.cylara.geosword.activities.ModifyAIActivity.ai_2_15", "5")).intValue();
			}
			
			// Slots 4-7 share the third slider group.
			if (jj>3 && jj<8)
			{
				ships[jj].aislidervalues[0] = Integer.decode(sp.getString("com.cylara.geosword.activities.ModifyAIActivity.ai_3_0", "5")).intValue();
				ships[jj].aislidervalues[1] = Integer.decode(sp.getString("com.cylara.geosword.activities.ModifyAIActivity.ai_3_1", "5")).intValue();
				ships[jj].aislidervalues[2] = Integer.decode(sp.getString("com.cylara.geosword.activities.ModifyAIActivity.ai_3_2", "5")).intValue();
				ships[jj].aislidervalues[3] = Integer.decode(sp.getString("com.cylara.geosword.activities.ModifyAIActivity.ai_3_3", "5")).intValue();
				ships[jj].aislidervalues[4] = Integer.decode(sp.getString("com.cylara.geosword.activities.ModifyAIActivity.ai_3_4", "5")).intValue();
				ships[jj].aislidervalues[5] = Integer.decode(sp.getString("com.cylara.geosword.activities.ModifyAIActivity.ai_3_5", "5")).intValue();
				ships[jj].aislidervalues[6] = Integer.decode(sp.getString("com.cylara.geosword.activities.ModifyAIActivity.ai_3_6", "5")).intValue();
				ships[jj].aislidervalues[7] = Integer.decode(sp.getString("com.cylara.geosword.activities.ModifyAIActivity.ai_3_7", "5")).intValue();
				ships[jj].aislidervalues[8] = Integer.decode(sp.getString("com.cylara.geosword.activities.ModifyAIActivity.ai_3_8", "5")).intValue();
				ships[jj].aislidervalues[9] = Integer.decode(sp.getString("com.cylara.geosword.activities.ModifyAIActivity.ai_3_9", "5")).intValue();
				ships[jj].aislidervalues[10] = Integer.decode(sp.getString("com.cylara.geosword.activities.ModifyAIActivity.ai_3_10", "5")).intValue();
				ships[jj].aislidervalues[11] = Integer.decode(sp.getString("com.cylara.geosword.activities.ModifyAIActivity.ai_3_11", "5")).intValue();
				ships[jj].aislidervalues[12] = Integer.decode(sp.getString("com.cylara.geosword.activities.ModifyAIActivity.ai_3_12", "5")).intValue();
				ships[jj].aislidervalues[13] = Integer.decode(sp.getString("com.cylara.geosword.activities.ModifyAIActivity.ai_3_13", "5")).intValue();
				ships[jj].aislidervalues[14] = Integer.decode(sp.getString("com.cylara.geosword.activities.ModifyAIActivity.ai_3_14", "5")).intValue();
				ships[jj].aislidervalues[15] = Integer.decode(sp.getString("com.cylara.geosword.activities.ModifyAIActivity.ai_3_15", "5")).intValue();
			}
			
			// Slots 8-15 share the fourth slider group; jj never exceeds 15 in this loop.
			if (jj>7)
			{
				ships[jj].aislidervalues[0] = Integer.decode(sp.getString("com.cylara.geosword.activities.ModifyAIActivity.ai_4_0", "5")).intValue();
				ships[jj].aislidervalues[1] = Integer.decode(sp.getString("com.cylara.geosword.activities.ModifyAIActivity.ai_4_1", "5")).intValue();
				ships[jj].aislidervalues[2] = Integer.decode(sp.getString("com.cylara.geosword.activities.ModifyAIActivity.ai_4_2", "5")).intValue();
				ships[jj].aislidervalues[3] = Integer.decode(sp.getString("com.cylara.geosword.activities.ModifyAIActivity.ai_4_3", "5")).intValue();
				ships[jj].aislidervalues[4] = Integer.decode(sp.getString("com.cylara.geosword.activities.ModifyAIActivity.ai_4_4", "5")).intValue();
				ships[jj].aislidervalues[5] = Integer.decode(sp.getString("com.cylara.geosword.activities.ModifyAIActivity.ai_4_5", "5")).intValue();
				ships[jj].aislidervalues[6] = Integer.decode(sp.getString("com.cylara.geosword.activities.ModifyAIActivity.ai_4_6", "5")).intValue();
				ships[jj].aislidervalues[7] = Integer.decode(sp.getString("com.cylara.geosword.activities.ModifyAIActivity.ai_4_7", "5")).intValue();
				ships[jj].aislidervalues[8] = Integer.decode(sp.getString("com.cylara.geosword.activities.ModifyAIActivity.ai_4_8", "5")).intValue();
				ships[jj].aislidervalues[9] = Integer.decode(sp.getString("com.cylara.geosword.activities.ModifyAIActivity.ai_4_9", "5")).intValue();
				ships[jj].aislidervalues[10] = Integer.decode(sp.getString("com.cylara.geosword.activities.ModifyAIActivity.ai_4_10", "5")).intValue();
				ships[jj].aislidervalues[11] = Integer.decode(sp.getString("com.cylara.geosword.activities.ModifyAIActivity.ai_4_11", "5")).intValue();
				ships[jj].aislidervalues[12] = Integer.decode(sp.getString("com.cylara.geosword.activities.ModifyAIActivity.ai_4_12", "5")).intValue();
				ships[jj].aislidervalues[13] = Integer.decode(sp.getString("com.cylara.geosword.activities.ModifyAIActivity.ai_4_13", "5")).intValue();
				ships[jj].aislidervalues[14] = Integer.decode(sp.getString("com.cylara.geosword.activities.ModifyAIActivity.ai_4_14", "5")).intValue();
				ships[jj].aislidervalues[15] = Integer.decode(sp.getString("com.cylara.geosword.activities.ModifyAIActivity.ai_4_15", "5")).intValue();
			}
		}
		
	}

	// randomly alters stored ai values of ships 16-31, more often on a big shakeup
	private void setlocalai(SharedPreferences sp,boolean bigshakeup)
	{
		// All changes are batched in one editor and written by the single commit at the end.
		SharedPreferences.Editor edit = sp.edit();
		// Keys have the form prefix_ship_slider, the same form getlocaleai reads. Ship 20's slider
		// 3 is therefore stored under the ai_20_3 key.
		String ex = "com.cylara.geosword.activities.ModifyAIActivity.ai";
		Random rand = new Random();

		for (int jj=16;jj<32;jj++)
		{
			for (int pp=0;pp<16;pp++)
			{
				if (bigshakeup==true)
				{
					if (rand.nextInt(100)<40) // 40% chance of changing ai
					{
						// The new value is uniform 0-9 from nextInt(10), so sliders set here stay
						// in 0-9 and the think delay derived from them needs no clamping. Each of
						// the 256 sliders is tested independently, so a big shakeup changes about
						// 102 of them on average and a small one about 26.
						edit.putString(ex + "_" + jj + "_" + pp, Integer.toString(rand.nextInt(10)));
					}
				}else{
					if (rand.nextInt(100)<10) // 10% chance of changing ai
					{
						edit.putString(ex + "_" + jj + "_" + pp, Integer.toString(rand.nextInt(10)));
					}
				}
			}
		}
		// commit writes synchronously, so the values are stored before the constructor returns;
		// its boolean result is not checked.
		edit.commit();
	}

	/**
	 * Loads sliders for ships 16-31 from keys ai_ship_slider. A key that was never stored falls
	 * back to a fresh random 0-9, so ships without saved AI get random sliders on each run until
	 * setlocalai writes some. The random default is drawn even when the key exists.
	 */
	private void getlocaleai(SharedPreferences sp)
	{
		String ex = "com.cylara.geosword.activities.ModifyAIActivity.ai";
		Random rand = new Random();

		for (int jj=16;jj<32;jj++)
		{
			for (int pp=0;pp<16;pp++)
			{
				ships[jj].aislidervalues[pp] = Integer.decode(sp.getString(ex + "_" + jj + "_" + pp, Integer.toString(rand.nextInt(10)))).intValue();
			}
		}
	}

	/**
	 * Does all the work: parse, simulate, build the camera path, write the replay and the result.
	 * inputstr is the ship description read by readfrominput and opath the base directory.
	 * runlocal makes the simulator read and later adjust the stored AI sliders. Callers read the
	 * outcome through getBattleFile and getBattleResult once construction returns.
	 */
	public Simulator(String inputstr,String opath,UploadService _service,boolean runlocal)
	{
		srvc = _service; // get reference to upload service for broadcast messages

		// Created without a seed, so camera shot choices vary between runs of the same input.
		rand = new Random();
		
		Log.i(TAG,"Entering simulator. Reading Input");
		Log.i(TIMERTAG,"TIME(START SIMULATOR):"+System.currentTimeMillis());

		// Adds a trailing slash so the subfolder can be appended; the write step repeats this
		// check.
		if (opath!=null)
		{
			outputpath = opath;
			if (outputpath.endsWith("/")==false)
			{
				outputpath+="/";
			}
		}

		// A parse failure returns before any frame is simulated, so no replay is written and both
		// getters return empty strings.
		if (readfrominput(inputstr)==false)
		{
			Log.i(TAG,"Dodgy data in input");
			return;
		}
		
		// get localai
		if (runlocal==true)
		{
			// Must come after parsing, because it writes into the Ship objects that readfrominput
			// created.
			getlocalai();
		}
		
		Log.i(TIMERTAG,"TIME:(INPUT READ SIMULATOR):"+System.currentTimeMillis());

		// at this point all lists should be setup and data read..
		Log.i(TAG,"Starting Simulator...");

		// do dummy frames first (ships only move along z)
		int ii=0;
		// Approach phase: for 250 frames each ship only adds vz to z, with no AI, weapons or
		// damage. readfrominput set vz to plus or minus the mean of minvel and maxvel. With minvel
		// 2 and maxvel 6, a defender moves from z -2500 to -1500 while an attacker moves from 3700
		// to 2700.
		for (ii=0;ii<250;ii++)
		{
			// move ships
			for (int jj=0;jj<32;jj++)
			{
				if (ships[jj] != null)
				{
					ships[jj].z+=ships[jj].vz;
				}
			}

			// Keyframes always have 32 entries. A null ship slot leaves id, team and type at zero
			// and its shipdata entry null.
			keyframe[ii] = new KeyFrame();
			int ssize = 32;
			keyframe[ii].shipids = new byte[ssize];
			keyframe[ii].shipteam = new byte[ssize];
			keyframe[ii].shiptypes = new byte[ssize];

			keyframe[ii].shipdata = new KeyFrameData[ssize];
			for (int pp=0;pp<ssize;pp++)
			{
				if (ships[pp] != null)
				{
					// Masking with 0xFF and casting keeps the low 8 bits, so values 128-255 read
					// back negative as Java bytes.
					keyframe[ii].shipids[pp] = (byte) (pp&0xFF);
					keyframe[ii].shipteam[pp] = (byte) (ships[pp].team&0xFF);
					keyframe[ii].shiptypes[pp] = (byte) (ships[pp].shiptype&0xFF);
					keyframe[ii].shipdata[pp] = new KeyFrameData();
					keyframe[ii].shipdata[pp].x = ships[pp].x;
					keyframe[ii].shipdata[pp].y = ships[pp].y;
					keyframe[ii].shipdata[pp].z = ships[pp].z;
					keyframe[ii].shipdata[pp].firingframe = new byte[ships[pp].hardpoints.length];
					for (int kk=0;kk<ships[pp].hardpoints.length;kk++)
					{
						// All firing flags are zero during the approach, because no weapon can
						// fire yet.
						keyframe[ii].shipdata[pp].firingframe[kk] = 0;
					}
					// Stored as a short. The mask keeps the low 16 bits, so any hp from -32768 to
					// 32767 round-trips, including the -10000 marker that cambigship looks for.
					keyframe[ii].shipdata[pp].hp = (short) (ships[pp].hp&0xFFFF);
				}
			}
		}
		// Combat continues the same frame numbering, so the keyframe index and currentframe stay
		// equal.
		currentframe = 250;

		// set every living ship to CPU controlled
		for (int jj=0;jj<32;jj++)
		{
			if (ships[jj]!=null)
			{
				if (ships[jj].hp>0)
				{
					// A cpuindex of 1 is decremented to 0 on the first combat frame, which makes
					// every living ship pick a target immediately. Dead ships keep their parsed
					// value but are skipped anyway.
					ships[jj].cpuindex = 1;
				}
			}
		}

		// send first one so user progress bar show something
		sendprogressupdate(0.10f);

		// while not gameover and game time not reached max
		while (currentframe<7750 && gameover==false)
		{

			// send progess update
			if ((currentframe%300)==0)
			{
				// Combat progress maps frames into the 0.10-0.75 band of the bar. Frame 3000 sends
				// 0.1 + 0.65 * 3000 / 8100, about 0.34, and the last possible report, at frame
				// 7500, is about 0.70, below the 0.75 sent afterwards.
				sendprogressupdate(0.1f+0.65f*((float)currentframe/8100));
			}

			// find the ace (most kills) of each team first
			team1count = 0;
			// The strict greater-than means an ace needs at least one kill, and on a tie the
			// lowest slot index keeps the title.
			team0count = 0;
			int aace = -1;
			int dace = -1;
			for (int jj0=0;jj0<32;jj0++)
			{
				if (ships[jj0]==null)
				{
					continue;
				}
				if (ships[jj0].hp>0)
				{
					// Ace flags are cleared only on living ships before the new aces are marked.
					ships[jj0].isace = false;

					if (ships[jj0].kills>team1count && ships[jj0].team==ateam)
					{
						team1count = ships[jj0].kills;
						aace = jj0;
					}

					if (ships[jj0].kills>team0count && ships[jj0].team==dteam)
					{
						team0count = ships[jj0].kills;
						dace = jj0;
					}
				}
			}

			// At most one ace per side per frame. The flag feeds the slider 15 targeting rule and
			// is recomputed every frame.
			if (aace!=-1)
			{
				ships[aace].isace = true;
			}

			if (dace!=-1)
			{
				ships[dace].isace = true;
			}
			
			// The counters now switch to counting living ships. Any living ship that is not on
			// dteam counts as the attacking side.
			team1count = 0;
			team0count = 0;

			for (int jj0=0;jj0<32;jj0++)
			{
				if (ships[jj0]==null)
				{
					continue;
				}
				if (ships[jj0].hp>0)
				{
					if (ships[jj0].team==ateam && ships[jj0].iscap==true && ships[jj0].hp*10<ships[jj0].fullhp && ships[jj0].hp>0)
					{
					}

					// count ships on each team
					if (ships[jj0].team==dteam)
					{
						team0count++;
					}else{
						team1count++;
					}

					boolean kamikaze;
					// is it a kamikaze?
					if (ships[jj0].aislidervalues[1]>=8)
					{
						// Slider 1 at 8 or more makes the ship a rammer: collision avoidance then
						// holds course into enemies instead of veering away.
						kamikaze = true;

						// Logged only on the second combat frame, so each kamikaze is reported
						// once.
						if (currentframe==251)
						{
							Log.i(TAG,"Ship:"+jj0+" is a kamikaze");
						}
					}else{
						kamikaze = false;
					}

					// do intelligence - update intelligence less frequently..
					if (ships[jj0].cpuindex>0)
					{
						// cpuindex counts down once per frame toward the next retargeting and is
						// reset to the think delay after each choice.
						ships[jj0].cpuindex--;
					}

					// if targeted ship has died select new target
					if (ships[jj0].targetshipid>=0 && ships[jj0].targetshipid<32 && ships[ships[jj0].targetshipid].hp<=0)
					{
						// A dead target is dropped, so the retarget block below runs in this same
						// frame.
						ships[jj0].targetshipid=-1;
					}
					
					// choose a new target when the think timer runs out or no target
					if (ships[jj0].cpuindex<=0 || ships[jj0].targetshipid==-1)
					{
						// topscore starts far below any reachable score, so the first living enemy
						// always becomes a candidate. Later ones must beat it strictly, so ties
						// keep the earlier one in scan order.
						int besttargetid=-1; int topscore=-10000; 
						int optr = 0;
						for (int step=0;step<16;step++) // considers the 16 ships of the other fleet
						{
							// Scans only the opposite half of the slot table, starting at an
							// offset from the ship's own index. Ship 3 checks 19..31 and then
							// 16..18; ship 20 checks 4..15 and then 0..3. Because ties keep the
							// first candidate, this starting offset decides tied picks. The team
							// test below still filters out friendlies.
							int jj = (jj0 + step) % 16;
							if (jj0<16)
							{
								jj+=16;
							}
							
							if (ships[jj]!=null)
							{
								if (ships[jj].hp>0 && ships[jj].team!=ships[jj0].team)
								{
									// The score is stored on the candidate and overwritten
									// whenever another ship evaluates it; only the running
									// topscore matters for this choice.
									ships[jj].targetingscore = 0;

									// each ai slider value adds or removes (value-5) from the target score
									
									// 1 target different size
									if (ships[jj].sizetype>ships[jj0].sizetype)
									{
										// Worked example with slider 0 at 8: a target one size
										// class larger scores +3, and two or more classes larger
										// +6. One class smaller scores -3, and two or more smaller
										// -6. Equal sizes score nothing.
										ships[jj].targetingscore+=(ships[jj0].aislidervalues[0]-5);
										if (ships[jj].sizetype>ships[jj0].sizetype+1)
										{
											ships[jj].targetingscore+=(ships[jj0].aislidervalues[0]-5);
										}
									}else{
										if (ships[jj].sizetype!=ships[jj0].sizetype)
										{
											ships[jj].targetingscore-=(ships[jj0].aislidervalues[0]-5);
										if (ships[jj].sizetype<ships[jj0].sizetype-1)
										{
											ships[jj].targetingscore-=(ships[jj0].aislidervalues[0]-5);
										}
										}
									}
									
									// 2 close range (<250)
									float shipdist = (float) Math.sqrt((ships[jj0].x-ships[jj].x)*(ships[jj0].x-ships[jj].x)+(ships[jj0].y-ships[jj].y)*(ships[jj0].y-ships[jj].y)+(ships[jj0].z-ships[jj].z)*(ships[jj0].z-ships[jj].z));
									// Speeds are magnitudes of the per-frame velocity vectors.
									// They feed the direction, faster-target and zero-speed checks
									// below.
									float myvel = (float) Math.sqrt(ships[jj0].vx*ships[jj0].vx+ships[jj0].vy*ships[jj0].vy+ships[jj0].vz*ships[jj0].vz);
									float jvel = (float) Math.sqrt(ships[jj].vx*ships[jj].vx+ships[jj].vy*ships[jj].vy+ships[jj].vz*ships[jj].vz);
									// A rule that is not met subtracts the amount it would have
									// added, so each slider pushes the score both ways. For
									// example, slider 1 at 9 gives +4 under 250 units and -4
									// beyond.
									if (shipdist<250)
									{
										ships[jj].targetingscore+=(ships[jj0].aislidervalues[1]-5);
									}else{
										ships[jj].targetingscore-=(ships[jj0].aislidervalues[1]-5);
									}
									
									// 3 preferred range band between 250 and twice the combined radii (at least 600)
									optr = (int) ((ships[jj].xr+ships[jj0].xr))*2; if (optr<600) { optr = 600; }
									// optr is twice the combined radii, with a minimum of 600.
									// With radii 200 and 150 it is 700, so 250-700 units earns
									// slider 2 once and 525-700 earns it twice. Anything nearer
									// than 250, or at 700 and beyond, subtracts it once.
									if (shipdist<optr && shipdist>250)
									{									
										ships[jj].targetingscore+=(ships[jj0].aislidervalues[2]-5);
										if (shipdist<optr && shipdist>(optr*3/4))
										{
											ships[jj].targetingscore+=(ships[jj0].aislidervalues[2]-5);
										}
									}else{
										ships[jj].targetingscore-=(ships[jj0].aislidervalues[2]-5);									
									}
									
									// direction checks
									if (shipdist>0 && myvel>0 && jvel>0)
									{
										// The direction rules need both ships moving and apart;
										// otherwise sliders 4, 5, 6 and 10 add nothing to this
										// target's score.
										float relposx = (ships[jj].x-ships[jj0].x)/shipdist; 
										float relposy = (ships[jj].y-ships[jj0].y)/shipdist; 
										float relposz = (ships[jj].z-ships[jj0].z)/shipdist; 
										// Cosine between this ship's heading and the direction to
										// the target. Above 0.8 is within about 37 degrees, above
										// 0.1 within about 84 degrees, and below -0.1 beyond about
										// 96 degrees. A target dead ahead therefore collects
										// sliders 4 and 5 and loses slider 6.
										float dotahead = (ships[jj0].vx*relposx+ships[jj0].vy*relposy+ships[jj0].vz*relposz) / myvel;
										// target is nearly straight ahead
										if (dotahead>0.8)
										{
											ships[jj].targetingscore+=(ships[jj0].aislidervalues[4]-5);
										}else{
											ships[jj].targetingscore-=(ships[jj0].aislidervalues[4]-5);
										}
										
										// target is roughly ahead of my ship
										if (dotahead>0.1)
										{
											ships[jj].targetingscore+=(ships[jj0].aislidervalues[5]-5);
										}else{
											ships[jj].targetingscore-=(ships[jj0].aislidervalues[5]-5);
										}
										
										// target is behind my ship
										if (dotahead<-0.1)
										{
											ships[jj].targetingscore+=(ships[jj0].aislidervalues[6]-5);
										}else{
											ships[jj].targetingscore-=(ships[jj0].aislidervalues[6]-5);
										}

										// is target moving towards me
										relposx*=-1; relposy*=-1; relposz*=-1; 
										// After negating the offset, this is the cosine between
										// the target's heading and the direction back to this
										// ship. Above 0.7 means the target is flying within about
										// 46 degrees of straight at us.
										dotahead = (ships[jj].vx*relposx+ships[jj].vy*relposy+ships[jj].vz*relposz) / jvel;															
										if (dotahead>0.7 && jvel>0)
										{
											ships[jj].targetingscore+=(ships[jj0].aislidervalues[10]-5);
										}else{
											ships[jj].targetingscore-=(ships[jj0].aislidervalues[10]-5);
										}
									}
									
									// target is targeting me
									if (ships[jj].targetshipid==jj0)
									{
										// The ship-level targeting check counts once either way.
										// Each of the target's weapons aimed at this ship then
										// adds slider 7 again with no matching penalty. A target
										// that aims both itself and three weapons at this ship
										// therefore earns slider 7 four times.
										ships[jj].targetingscore+=(ships[jj0].aislidervalues[7]-5);
									}else{
										ships[jj].targetingscore-=(ships[jj0].aislidervalues[7]-5);										
									}
									
									if (ships[jj].hardpoints!=null) // do for targets weapons
									{
										for (int j2=0;j2<ships[jj].hardpoints.length;j2++)
										{
											if (ships[jj].hardpoints[j2].weapon!=null)
											{
												if (ships[jj].hardpoints[j2].weapon.targetshipid==jj0)
												{
													ships[jj].targetingscore+=(ships[jj0].aislidervalues[7]-5);
												}
											}
										}
									}
									
									// damaged targets
									if (ships[jj].hp*10<ships[jj].fullhp*9)
									{
										// Below 90 percent hp earns slider 8, and below a third
										// also earns slider 9. With fullhp 1000: hp 800 earns
										// slider 8 and loses slider 9, hp 300 earns both, and hp
										// 950 loses both.
										ships[jj].targetingscore+=(ships[jj0].aislidervalues[8]-5);
										
										if (ships[jj].hp*3<ships[jj].fullhp)
										{
											ships[jj].targetingscore+=(ships[jj0].aislidervalues[9]-5);									
										}else{
											ships[jj].targetingscore-=(ships[jj0].aislidervalues[9]-5);									
										}
									}else{
										ships[jj].targetingscore-=(ships[jj0].aislidervalues[8]-5);	
										ships[jj].targetingscore-=(ships[jj0].aislidervalues[9]-5);									
									}
									
									// target is attacking one of my capital ships
									if (ships[jj].targetshipid!=-1)
									{
										// Slider 11 is rewarded only when the target is chasing a
										// living capital ship of this ship's team. Chasing
										// anything else, a dead ship or nothing subtracts it.
										int m = ships[jj].targetshipid;
										if (ships[m]==null || ships[m].hp<=0)
										{
											ships[jj].targetingscore-=(ships[jj0].aislidervalues[11]-5);									
										}else{
											if (ships[m].team==ships[jj0].team)
											{
												if (ships[m].iscap==true)
												{
													ships[jj].targetingscore+=(ships[jj0].aislidervalues[11]-5);									
												}else{
													ships[jj].targetingscore-=(ships[jj0].aislidervalues[11]-5);									
												}
											}else{
												ships[jj].targetingscore-=(ships[jj0].aislidervalues[11]-5);									
											}
										}
									}else{
										ships[jj].targetingscore-=(ships[jj0].aislidervalues[11]-5);									
									}

									// long range targets
									if (shipdist>1000)
									{									
										// Beyond 1000 units earns slider 12, and beyond 2000 earns
										// it twice; within 1000 subtracts it once.
										ships[jj].targetingscore+=(ships[jj0].aislidervalues[12]-5);
										if (shipdist>2000)
										{										
											ships[jj].targetingscore+=(ships[jj0].aislidervalues[12]-5);
										}
									}else{
										ships[jj].targetingscore-=(ships[jj0].aislidervalues[12]-5);										
									}
									
									// faster targets
									if (jvel>myvel)
									{
										// Compares speed magnitudes here and maxaccel below. Equal
										// values count as neither faster nor more agile.
										ships[jj].targetingscore+=(ships[jj0].aislidervalues[13]-5);
									}else{
										ships[jj].targetingscore-=(ships[jj0].aislidervalues[13]-5);										
									}
									
									// more manueverable targets
									if (ships[jj].maxaccel>ships[jj0].maxaccel)
									{		
										ships[jj].targetingscore+=(ships[jj0].aislidervalues[14]-5);
									}else{
										ships[jj].targetingscore-=(ships[jj0].aislidervalues[14]-5);									
									}
									
									// aces
									if (ships[jj].isace==true)
									{
										// Aces were marked at the start of this frame, at most one
										// per side.
										ships[jj].targetingscore+=(ships[jj0].aislidervalues[15]-5);
									}else{
										ships[jj].targetingscore-=(ships[jj0].aislidervalues[15]-5);									
									}

									if (ships[jj].targetingscore>topscore)
									{
										topscore = ships[jj].targetingscore;
										besttargetid = jj;
									}
								}
							}
						}
						
						// alter target based on what ships think is best
						if (besttargetid!=-1)
						{
							// Switching target clears any forced wait, so the ship starts steering
							// at the new target straight away.
							if (besttargetid!=ships[jj0].targetshipid)
							{
								ships[jj0].forcewait=false;
							}
							
							// When no living enemy was found, the old target is kept; the think
							// delay below still resets. The delay is 600 + (slider 3 - 5) * 100:
							// slider 3 at 8 gives 900 frames, and at 0 it gives exactly the 100
							// floor.
							ships[jj0].targetshipid = besttargetid;
						}
						
						// think again after 100-1000 frames depending on slider 3
						ships[jj0].cpuindex=600+((ships[jj0].aislidervalues[3]-5)*100); if (ships[jj0].cpuindex<100) { ships[jj0].cpuindex = 100; } if (ships[jj0].cpuindex>1000) { ships[jj0].cpuindex = 1000; }
					}

					// Candidate velocity for the clamp steps below. Each steering block rescales
					// it to lie between minvel and maxvel.
					float ndx = 0, ndy = 0, ndz = 0; float nlen = 0;

					// turn back towards origin if too far away
					float distfromorigin = (float) Math.sqrt(ships[jj0].x*ships[jj0].x+ships[jj0].y*ships[jj0].y+ships[jj0].z*ships[jj0].z);
					float myvel = (float) Math.sqrt(ships[jj0].vx*ships[jj0].vx+ships[jj0].vy*ships[jj0].vy+ships[jj0].vz*ships[jj0].vz);
					// Beyond 10000 units from the origin, the velocity is pulled back by position
					// * maxaccel / 10000. That is a pull of exactly maxaccel at 10000 units and
					// twice that at 20000. The result is then rescaled into the minvel-maxvel
					// range, and a zero result becomes a tiny diagonal so later normalisations
					// never divide by zero.
					if (distfromorigin>10000 && myvel>0)
					{
						// move toward origin...
						ndx = ships[jj0].vx - ships[jj0].x*ships[jj0].maxaccel/10000;
						ndy = ships[jj0].vy - ships[jj0].y*ships[jj0].maxaccel/10000;
						ndz = ships[jj0].vz - ships[jj0].z*ships[jj0].maxaccel/10000;

						nlen = (float) Math.sqrt(ndx*ndx+ndy*ndy+ndz*ndz);							
						if (nlen>ships[jj0].maxvel) // clamp to max vel
						{
							ndx/=nlen; ndy/=nlen; ndz/=nlen;
							ndx*=ships[jj0].maxvel;
							ndy*=ships[jj0].maxvel;
							ndz*=ships[jj0].maxvel;							
						}else{
							if (nlen>0 && nlen<ships[jj0].minvel)
							{
								ndx/=nlen; ndy/=nlen; ndz/=nlen;
								ndx*=ships[jj0].minvel;
								ndy*=ships[jj0].minvel;
								ndz*=ships[jj0].minvel;
							}else{
								if (nlen==0)
								{
									ndx = 0.001f;
									ndy = 0.001f;
									ndz = 0.001f;
								}
							}
						}
						ships[jj0].vy = ndy;
						ships[jj0].vz = ndz;
						ships[jj0].vx = ndx;								
					}

					if (ships[jj0].forcewait==true)
					{
						// lastshotframe doubles as the start of a forced wait, which collision
						// avoidance sets. The wait ends 200 frames later or when a new target is
						// picked.
						if ((currentframe-ships[jj0].lastshotframe)>200)
						{ // stop waiting 200 frames after the wait started
							ships[jj0].forcewait = false;
						}
					}

					// steer towards target
					if (ships[jj0].targetshipid!=-1)
					{
						// targetshipid is only ever -1 or a slot index 0-31, so m can index ships
						// directly.
						int m = ships[jj0].targetshipid;
						if (ships[m]==null)
						{
							ships[jj0].targetshipid = -1;
						}else{
							if (ships[m].hp>0)
							{
								// move towards target
								if (ships[jj0].forcewait==false)
								{
									// Each frame adds maxaccel along the unit vector to the
									// target, then clamps. With velocity (0,0,5), maxaccel 1 and
									// the target along +x, the result (1,0,5) has length about
									// 5.10. With maxvel 5 it is scaled back to length 5, so the
									// heading turns by about 11 degrees that frame.
									float shipdist = (float) Math.sqrt((ships[jj0].x-ships[m].x)*(ships[jj0].x-ships[m].x)+(ships[jj0].y-ships[m].y)*(ships[jj0].y-ships[m].y)+(ships[jj0].z-ships[m].z)*(ships[jj0].z-ships[m].z));

									if (shipdist>0)
									{
										float tdx = (ships[m].x-ships[jj0].x)/shipdist;
										float tdy = (ships[m].y-ships[jj0].y)/shipdist;
										float tdz = (ships[m].z-ships[jj0].z)/shipdist;

										ndx = ships[jj0].vx + ships[jj0].maxaccel*tdx;
										ndy = ships[jj0].vy + ships[jj0].maxaccel*tdy;
										ndz = ships[jj0].vz + ships[jj0].maxaccel*tdz;

										nlen = (float) Math.sqrt(ndx*ndx+ndy*ndy+ndz*ndz);
										if (nlen>ships[jj0].maxvel) // clamp to max vel
										{
											ndx/=nlen; ndy/=nlen; ndz/=nlen;
											ndx*=ships[jj0].maxvel;
											ndy*=ships[jj0].maxvel;
											ndz*=ships[jj0].maxvel;					
										}else{
											if (nlen<ships[jj0].minvel && nlen>0)
											{
												ndx/=nlen; ndy/=nlen; ndz/=nlen;
												ndx*=ships[jj0].minvel;
												ndy*=ships[jj0].minvel;
												ndz*=ships[jj0].minvel;
											}else{
												if (nlen==0)
												{
													ndx = 0.001f;
													ndy = 0.001f;
													ndz = 0.001f;
												}
											}
										}										
										ships[jj0].vy = ndy;
										ships[jj0].vz = ndz;
										ships[jj0].vx = ndx;
									}
								}
							}else{
								ships[jj0].targetshipid = -1;
							}
						}
					}

					// avoid collisions with other ships (kamikazes ram enemies instead)
					for (int jj=0;jj<32;jj++)
					{
						// Every other living ship is tested every frame, so each ship makes 31
						// prediction checks per frame.
						if (jj0!=jj && ships[jj]!=null)
						{
							if (ships[jj].hp>0)
							{
								float shipdist = (float) Math.sqrt((ships[jj0].x-ships[jj].x)*(ships[jj0].x-ships[jj].x)+(ships[jj0].y-ships[jj].y)*(ships[jj0].y-ships[jj].y)+(ships[jj0].z-ships[jj].z)*(ships[jj0].z-ships[jj].z));
							
								// close work out whether they're on a collision course
								if (shipdist>0)
								{
									// Prediction, not distance, decides here; iwillcollidewithyou
									// sets the time window used for each ship type.
									if (iwillcollidewithyou(jj0,jj)==true)
									{
										// Non-kamikazes avoid every ship; kamikazes avoid only
										// their own side and hold course into enemies.
										if (kamikaze==false || ships[jj].team==ships[jj0].team)
										{
											// steer away from the other ship
											float relx = (ships[jj0].x-ships[jj].x)/shipdist;
											// Pushes the velocity by maxaccel straight away from
											// the other ship. Only the upper speed clamp is
											// applied here, so avoidance can leave a ship below
											// minvel until its next steering step.
											float rely = (ships[jj0].y-ships[jj].y)/shipdist;
											float relz = (ships[jj0].z-ships[jj].z)/shipdist; 
											ships[jj0].vx += ships[jj0].maxaccel*relx;
											ships[jj0].vy += ships[jj0].maxaccel*rely;
											ships[jj0].vz += ships[jj0].maxaccel*relz;

											float ndx1 = ships[jj0].vx;
											float ndy1 = ships[jj0].vy;
											float ndz1 = ships[jj0].vz;
											float nlen1 = (float) Math.sqrt(ndx1*ndx1+ndy1*ndy1+ndz1*ndz1);

											if (nlen1>ships[jj0].maxvel) // clamp to max vel
											{
												ndx1/=nlen1; ndy1/=nlen1; ndz1/=nlen1;
												ndx1*=ships[jj0].maxvel;
												ndy1*=ships[jj0].maxvel;
												ndz1*=ships[jj0].maxvel;					
											}

											if (nlen1==0)
											{
												ndx1 = 0.001f;
												ndy1 = 0.001f;
												ndz1 = 0.001f;
											}
											
											ships[jj0].vx = ndx1; ships[jj0].vy = ndy1; ships[jj0].vz = ndz1;
											
											// if currently targeting other ship make sure we wait here for a while
											if (ships[jj0].targetshipid==jj)
											{
												// Avoiding the current target starts a forced wait.
												// This stops the target-steering step from pulling
												// the ship straight back toward it for up to 200
												// frames.
												ships[jj0].forcewait=true; ships[jj0].lastshotframe=currentframe;
											}
										}else{
											// kamikaze rams within 30% of the combined radii, ships of type >2 are destroyed
											if (shipdist<(((ships[jj0].xr+ships[jj].xr)*0.3f)))
											{
												// Ram damage scales with the other ship's bulk and
												// top speed: an enemy with fullhp 500 and maxvel 6
												// takes 3000 off this ship's hp. A ram happens only
												// inside 30 percent of the combined radii, for
												// example within 60 units for two radius-100 ships.
												// Ship types above 2 are always destroyed by it.
												ships[jj0].hp = (int) (ships[jj0].hp - ships[jj].fullhp*ships[jj].maxvel);
												ships[jj].hp = (int) (ships[jj].hp - ships[jj0].fullhp*ships[jj0].maxvel);
												
												if (ships[jj0].shiptype>2)
												{
													ships[jj0].hp=0;
												}
												if (ships[jj].shiptype>2)
												{
													ships[jj].hp=0;
												}
											}
										}
									}
								}
							}
						}
					}

					// power recharge
					if (ships[jj0].powerlevel<100)
					{
						// Recharge can overshoot: at 99 with the parsed rate of 2 it reaches 101,
						// and the next frame sets it to exactly 100.
						ships[jj0].powerlevel+=ships[jj0].rechargerate;
					}else{
						ships[jj0].powerlevel=100;
					}

					// do weapon loops
					for (int k=0;k<ships[jj0].hardpoints.length;k++)
					{
						// A hardpoint does nothing, not even cool down, while the ship lacks the
						// weapon's powerdrain. Cooldown only ticks on frames where this whole test
						// passes.
						if (ships[jj0].hardpoints[k]!=null && ships[jj0].hp>0 && ships[jj0].hardpoints[k].hp>0 && ships[jj0].hardpoints[k].weapon!=null && ships[jj0].powerlevel>=ships[jj0].hardpoints[k].weapon.powerdrain)
						{
							if (ships[jj0].hardpoints[k].weapon.ammolimit>0 && ships[jj0].hardpoints[k].weapon.ammoleft<=0)
							{ // do nothing since no ammo remaining

							}else if (ships[jj0].hardpoints[k].weapon.cooldownindex<=0)
							{
								// if no target at all then no fire cos no lock
								ships[jj0].hardpoints[k].weapon.targetshipid = -1;
								// targetcalc may set targetshipid. The lock counter grows on every
								// frame in which it succeeds and is not cleared when it fails.
								// With locktimerequired 3 and a counter starting at 0, the weapon
								// fires on the fourth successful frame, whether or not the frames
								// are consecutive.
								if (targetcalc(jj0,k)==true)
								{
									if (ships[jj0].hardpoints[k].weapon.locktimeindex>=ships[jj0].hardpoints[k].weapon.locktimerequired)
									{
										ships[jj0].hardpoints[k].weapon.locktimeindex = 0;

										// do firing
										if (ships[jj0].hardpoints[k].weapon.ammolimit>0)
										{
											ships[jj0].hardpoints[k].weapon.ammoleft--;
										}

										// reinit cooldown
										ships[jj0].powerlevel-=ships[jj0].hardpoints[k].weapon.powerdrain;
										
										// Power and ammo are spent before a projectile slot is
										// searched. With cooldowntimerequired 10, the next ten
										// qualifying frames count down to 0, and the one after
										// that may fire again.
										ships[jj0].hardpoints[k].weapon.cooldownindex = ships[jj0].hardpoints[k].weapon.cooldowntimerequired;
										// fireframe marks this frame, so the keyframe writer
										// records the shot and its target.
										ships[jj0].hardpoints[k].weapon.fireframe = currentframe;

										// Takes the first null or expired slot. If all 1000 hold
										// live projectiles no shot is created, although power,
										// ammo and cooldown are already spent.
										for (int j=0;j<1000;j++)
										{
											if (bullets[j]==null)
											{
												// add new projectile with details of weapon
												Projectile b = new Projectile();

												// Filling the first null slot keeps used slots
												// contiguous, which the update loop relies on when
												// it stops at the first null.
												if ((j+1)>maxbullets)
												{
													maxbullets = (j + 1);
												}

												// calc shot
												b.damageonhit = ships[jj0].hardpoints[k].weapon.damageperhit;
												b.lifetime = ships[jj0].hardpoints[k].weapon.baselifetime;
												if (ships[jj0].hardpoints[k].weapon.weapontype==5)
												{
													b.istractor = true;
												}
												if (ships[jj0].hardpoints[k].weapon.weapontype==6)
												{
													b.isdisruptor = true;
												}
												// calc position of hardpoint rotated to ship heading
												SimpleVector vec = new SimpleVector(ships[jj0].hardpoints[k].x,ships[jj0].hardpoints[k].y,ships[jj0].hardpoints[k].z);
												SimpleVector vec2 = new SimpleVector(ships[jj0].vx,ships[jj0].vy,ships[jj0].vz);
												// The hardpoint's ship-space offset and barrel
												// direction are rotated by the matrix that
												// SimpleVector derives from the normalised velocity,
												// so mounts follow the ship's direction of travel.
												// targetcalc repeats the same transform to aim.
												vec2 = vec2.normalize(vec2);
												vec.rotate(vec2.getRotationMatrix());
												b.x = ships[jj0].x + vec.x;
												b.y = ships[jj0].y + vec.y;
												b.z = ships[jj0].z + vec.z;

												// direction of travel vel
												SimpleVector vec1 = new SimpleVector(ships[jj0].hardpoints[k].dx,ships[jj0].hardpoints[k].dy,ships[jj0].hardpoints[k].dz);
												vec1.rotate(vec2.getRotationMatrix());
												// Projectile velocity is the ship's velocity plus
												// muzzlevel along the rotated barrel. maxvel keeps
												// only the muzzle speed, which guidance uses as a
												// missile's cruising speed.
												b.vx = ships[jj0].vx + vec1.x*ships[jj0].hardpoints[k].weapon.muzzlevel;
												b.vy = ships[jj0].vy + vec1.y*ships[jj0].hardpoints[k].weapon.muzzlevel;
												b.vz = ships[jj0].vz + vec1.z*ships[jj0].hardpoints[k].weapon.muzzlevel;
												b.maxvel = ships[jj0].hardpoints[k].weapon.muzzlevel;

												b.owningshipid = jj0;
												b.owningshipteam = ships[jj0].team;

												// short lived projectiles are treated as beams
												b.isbeam = ships[jj0].hardpoints[k].weapon.isbeam;
												// Any projectile with a lifetime under 2 is also
												// handled as a beam. This adds to the weapons
												// readfrominput already marks as beams: type 5, and
												// type 6 with a lifetime under 3.
												if (b.lifetime<2 && ships[jj0].hardpoints[k].weapon.isbeam==false)
												{
													b.isbeam=true;
												}

												b.isguided = ships[jj0].hardpoints[k].weapon.isguided;
												b.targetshipid = ships[jj0].hardpoints[k].weapon.targetshipid;
												b.guidedturnrate = ships[jj0].hardpoints[k].weapon.guidedturnrate;
												b.ismissile = ships[jj0].hardpoints[k].weapon.ismissile;

												bullets[j] = b;

												if (b.isbeam==true)
												{
													Log.i(TAG,"Beam fired");
													// A beam lives 2 frames and never moves; its
													// velocity field holds the full vector from muzzle
													// to target for the replay. The update loop applies
													// damageonhit to the target on each of those 2
													// frames, so damageperhit 10 deals 20 per shot.
													b.lifetime=2;
													b.vx = ships[b.targetshipid].x - b.x;
													b.vy = ships[b.targetshipid].y - b.y;
													b.vz = ships[b.targetshipid].z - b.z;
													b.maxvel = 1000;
												}

												// store shot for keyframe data
												ships[jj0].hardpoints[k].fx = b.x;
												// The muzzle point and initial velocity are kept on
												// the hardpoint, and the keyframe writer copies them
												// for this frame's shot.
												ships[jj0].hardpoints[k].fy = b.y;
												ships[jj0].hardpoints[k].fz = b.z;
												ships[jj0].hardpoints[k].fux = b.vx;
												ships[jj0].hardpoints[k].fuy = b.vy;
												ships[jj0].hardpoints[k].fuz = b.vz;

												break;
											}else{
												// reuse slot of expired projectile
												if (bullets[j].lifetime<=0)
												{
													// Reuses the expired object, so each field is
													// reassigned here. The tractor and disruptor flags
													// are explicitly cleared when they do not apply.
													Projectile b = bullets[j];

													// recalc shot
													b.damageonhit = ships[jj0].hardpoints[k].weapon.damageperhit;
													b.lifetime = ships[jj0].hardpoints[k].weapon.baselifetime;

													// calc position of hardpoint rotated to ship heading
													SimpleVector vec = new SimpleVector(ships[jj0].hardpoints[k].x,ships[jj0].hardpoints[k].y,ships[jj0].hardpoints[k].z);
													SimpleVector vec2 = new SimpleVector(ships[jj0].vx,ships[jj0].vy,ships[jj0].vz);
													vec2 = vec2.normalize(vec2);
													vec.rotate(vec2.getRotationMatrix());
													b.x = ships[jj0].x + vec.x;
													b.y = ships[jj0].y + vec.y;
													b.z = ships[jj0].z + vec.z;

													// direction of travel vel
													SimpleVector vec1 = new SimpleVector(ships[jj0].hardpoints[k].dx,ships[jj0].hardpoints[k].dy,ships[jj0].hardpoints[k].dz);
													vec1.rotate(vec2.getRotationMatrix());
													b.vx = ships[jj0].vx + vec1.x*ships[jj0].hardpoints[k].weapon.muzzlevel;
													b.vy = ships[jj0].vy + vec1.y*ships[jj0].hardpoints[k].weapon.muzzlevel;
													b.vz = ships[jj0].vz + vec1.z*ships[jj0].hardpoints[k].weapon.muzzlevel;
													b.maxvel = ships[jj0].hardpoints[k].weapon.muzzlevel;

													b.owningshipid = jj0;
													b.owningshipteam = ships[jj0].team;
													b.targetshipid = ships[jj0].hardpoints[k].weapon.targetshipid;

													// short lived projectiles are treated as beams
													b.isbeam = ships[jj0].hardpoints[k].weapon.isbeam;
													if (b.lifetime<2 && ships[jj0].hardpoints[k].weapon.isbeam==false)
													{
														b.isbeam=true;
													}

													if (ships[jj0].hardpoints[k].weapon.weapontype==5)
													{
														b.istractor = true;
													}else{
														b.istractor = false;
													}
													if (ships[jj0].hardpoints[k].weapon.weapontype==6)
													{
														b.isdisruptor = true;
													}else{
														b.isdisruptor = false;
													}

													if (b.isbeam==true)
													{
														Log.i(TAG,"Beam fired");
														
														b.vx = ships[b.targetshipid].x - b.x;
														b.vy = ships[b.targetshipid].y - b.y;
														b.vz = ships[b.targetshipid].z - b.z;

														b.lifetime=2;
														b.maxvel = 1000;
													}

													b.isguided = ships[jj0].hardpoints[k].weapon.isguided;
													b.guidedturnrate = ships[jj0].hardpoints[k].weapon.guidedturnrate;
													b.ismissile = ships[jj0].hardpoints[k].weapon.ismissile;

													bullets[j] = b;

													// store shot for keyframe data
													ships[jj0].hardpoints[k].fx = b.x;
													ships[jj0].hardpoints[k].fy = b.y;
													ships[jj0].hardpoints[k].fz = b.z;
													ships[jj0].hardpoints[k].fux = b.vx;
													ships[jj0].hardpoints[k].fuy = b.vy;
													ships[jj0].hardpoints[k].fuz = b.vz;

													break;
												}
											}


										}
									}else{
										// still acquiring lock
										ships[jj0].hardpoints[k].weapon.locktimeindex++;
									}
								}
							}else{
								// dont fire this time decrement timer
								ships[jj0].hardpoints[k].weapon.cooldownindex--;
							}
						}

					}

					// move ship
					ships[jj0].x+=ships[jj0].vx;
					ships[jj0].y+=ships[jj0].vy;
					ships[jj0].z+=ships[jj0].vz;
				}
			}

			// move projectiles and check hits
			for (int k=0;k<maxbullets && bullets[k]!=null;k++)
			{
				// The loop stops at maxbullets or at the first never-used slot. Expired
				// projectiles stay in place and are skipped until a weapon recycles them.
				if (bullets[k].lifetime>0)
				{
					// Lifetime drops before the move, so a projectile with 1 frame left still
					// moves and can hit this frame.
					bullets[k].lifetime--;							
					boolean ismissile = bullets[k].ismissile;

					// move bullet
					if (bullets[k].isbeam==false)
					{
						// Beams stay at their muzzle point; they hit by target id rather than by
						// distance.
						bullets[k].x += bullets[k].vx;
						bullets[k].y += bullets[k].vy;
						bullets[k].z += bullets[k].vz;
					}

					// guidance - aim at target
					if (bullets[k].isguided==true && bullets[k].ismissile==true && bullets[k].targetshipid!=-1)
					{
						// Only missiles with a target steer; other guided shots fly straight.
						// Guidance blends the unit heading with guidedturnrate times the unit
						// vector to the target, renormalises, and restores maxvel speed. Heading
						// (0,0,1), a target along +x and rate 0.05 give (0.05,0,1), a turn of
						// about 2.9 degrees per frame. Plain missiles get 0.01, about 0.57
						// degrees.
						int j = bullets[k].targetshipid;
						if (ships[j]!=null && ships[j].hp>0)
						{
							float dx = ships[j].x - bullets[k].x;
							float dy = ships[j].y - bullets[k].y;
							float dz = ships[j].z - bullets[k].z;
							float l = (float) Math.sqrt(dx*dx+dy*dy+dz*dz);

							if (l>0)
							{
								dx/=l; dy/=l; dz/=l;

								// direction bullet is currently moving in
								float bvx = bullets[k].vx;
								float bvy = bullets[k].vy;
								float bvz = bullets[k].vz;
								float bl = (float) Math.sqrt(bvx*bvx+bvy*bvy+bvz*bvz);
								if (bl>0)
								{
									bvx/=bl; bvy/=bl; bvz/=bl;
								}

								// turn towards target by the turn rate
								float nvx = bvx+bullets[k].guidedturnrate*dx;
								float nvy = bvy+bullets[k].guidedturnrate*dy;
								float nvz = bvz+bullets[k].guidedturnrate*dz;
								float nl = (float) Math.sqrt(nvx*nvx+nvy*nvy+nvz*nvz);
								if (nl>0)
								{
									nvx/=nl; nvy/=nl; nvz/=nl;	
								}

								bullets[k].vx = bullets[k].maxvel*nvx;
								bullets[k].vy = bullets[k].maxvel*nvy;
								bullets[k].vz = bullets[k].maxvel*nvz;
							}
						}
					}

					// check collisions here (if still good at all)
					for (int j=0;j<32;j++)
					{
						if (ships[j] == null)
						{
							continue;
						}

						if (ships[j].hp<=0)
						{
							continue;
						}

						// do beam calcs here
						if (bullets[k].isbeam==true)
						{
							// A beam damages only its recorded target, at any range and with no
							// team check.
							if (bullets[k].targetshipid==j)
							{
								ships[j].hp-=bullets[k].damageonhit;
								if (ships[j].hp>0)
								{
									Log.i(TAG,"Ship Damaged by BEAM!");
								}else{
									Log.i(TAG,"Ship Destroyed by BEAM!:"+j+" Ship Type:"+ships[j].shiptype+" Ship Size:"+ships[j].sizetype+" Ship full Hp:"+ships[j].fullhp);
									// Ship types below 3 get hp -10000 on death. cambigship scores
									// frames carrying that exact value as a destruction.
									if (ships[j].shiptype<3)
									{
										ships[j].hp = -10000;
									}
									if (bullets[k].owningshipid>=0 && bullets[k].owningshipid<32)
									{
										ships[bullets[k].owningshipid].kills++;
										// A kill adds 3 hits here and 1 more below, 4 in all,
										// while a damaging beam frame alone adds 1.
										ships[bullets[k].owningshipid].hits+=3;
									}
								}	

								if (bullets[k].owningshipid>=0 && bullets[k].owningshipid<32)
								{
									ships[bullets[k].owningshipid].hits+=1;
								}

								if (bullets[k].istractor==true)
								{
									// tractor slows target to half its min vel
									float svel = (float) Math.sqrt(ships[j].vx*ships[j].vx+ships[j].vy*ships[j].vy+ships[j].vz*ships[j].vz);
									// A tractor hit scales the target's speed down to half its
									// minvel, keeping its heading: with minvel 4, a ship at speed
									// 6 is set to speed 2. Ships already slower, or with no
									// positive minvel, keep their speed.
									if (svel>(ships[j].minvel*0.5f) && ships[j].minvel>0)
									{
										ships[j].vx*=((ships[j].minvel*0.5f)/svel);
										ships[j].vy*=((ships[j].minvel*0.5f)/svel);
										ships[j].vz*=((ships[j].minvel*0.5f)/svel);
									}

									if (ships[j].minvel<=0)
									{
										Log.i(TAG,"min vel not set right... for ship type:"+ships[j].shiptype+" on team:"+ships[j].team);
									}
								}

								if (bullets[k].isdisruptor==true)
								{
									// A disruptor removes 1 power per hitting frame, never going
									// below 0, which can hold the target's weapons under their
									// powerdrain.
									ships[j].powerlevel--;
									if (ships[j].powerlevel<0)
									{
										ships[j].powerlevel=0;
									}
								}

							}
						}else{
							if (ships[j] == null)
							{
								continue;
							}

							if (ships[j].hp<=0)
							{
								continue;
							}

							// Projectiles pass through ships of the firing team.
							if (ships[j].team==bullets[k].owningshipteam)
							{
								// no friendly fire
							}else{
								// check for collision..
								float dist = (float) Math.sqrt((bullets[k].x-ships[j].x)*(bullets[k].x-ships[j].x)+(bullets[k].y-ships[j].y)*(bullets[k].y-ships[j].y)+(bullets[k].z-ships[j].z)*(bullets[k].z-ships[j].z));
								// The hit test checks the projectile's new position against a
								// sphere of the target's radius xr; the firing ship's radius plays
								// no part.
								if (dist<ships[j].xr)
								{
									// then collision occurs
									if (bullets[k].owningshipid>=0 && bullets[k].owningshipid<32)
									{
										ships[bullets[k].owningshipid].hits+=1;
									}

									ships[j].hp-=bullets[k].damageonhit;

									if (bullets[k].isbeam==false)
									{
										// Non-beam projectiles expire on their first hit, which
										// frees the slot for reuse.
										bullets[k].lifetime = 0; // set to be removed
									}

									if (ships[j].hp>0)
									{
										if (bullets[k].ismissile==true)
										{
											Log.i(TAG,"Ship Damaged by MISSILE!");
										}else{
											if (ships[bullets[k].owningshipid].shiptype<3)
											{
												Log.i(TAG,"Ship Damaged by FLAK!");
											}
										}

										if (bullets[k].istractor==true)
										{
											// tractor slows target to half its min vel
											float svel = (float) Math.sqrt(ships[j].vx*ships[j].vx+ships[j].vy*ships[j].vy+ships[j].vz*ships[j].vz);
											if (svel>(ships[j].minvel*0.5f) && ships[j].minvel>0)
											{
												ships[j].vx*=((ships[j].minvel*0.5f)/svel);
												ships[j].vy*=((ships[j].minvel*0.5f)/svel);
												ships[j].vz*=((ships[j].minvel*0.5f)/svel);
											}

											if (ships[j].minvel<=0)
											{
												Log.i(TAG,"min vel not set right... for ship type:"+ships[j].shiptype+" on team:"+ships[j].team);
											}
										}

										if (bullets[k].isdisruptor==true)
										{
											ships[j].powerlevel--;
											if (ships[j].powerlevel<0)
											{
												ships[j].powerlevel=0;
											}
										}
									}else{
										// A kill is credited here for any ship type; only beam
										// kills on types below 3 set the -10000 marker.
										Log.i(TAG,"Ship Destroyed!:"+j+" Ship Type:"+ships[j].shiptype+" Ship Size:"+ships[j].sizetype+" Ship full Hp:"+ships[j].fullhp);
										if (bullets[k].owningshipid>=0 && bullets[k].owningshipid<32)
										{
											ships[bullets[k].owningshipid].kills++;
											ships[bullets[k].owningshipid].hits+=3;
										}
									}

									// A projectile damages at most one ship per frame: the first
									// live enemy, in slot order, whose sphere contains it.
									break;
								}
							}
						}
					}
				}
			}

			// The counts were taken during the ship step, before this frame's projectiles moved,
			// so a side wiped out by projectiles is detected one frame later.
			if (team0count==0 || team1count==0)
			{
				gameover=true;
			}					

			// still set keyframe data even if destroyed
			int ssize = 32;
			// Unlike the approach frames, this writer reads every slot without a null check, so it
			// relies on all 32 ships having been parsed. Dead ships are still written each frame
			// with their hp.
			keyframe[currentframe] = new KeyFrame();
			keyframe[currentframe].shipids = new byte[ssize];
			keyframe[currentframe].shipteam = new byte[ssize];
			keyframe[currentframe].shiptypes = new byte[ssize];
			keyframe[currentframe].shipdata = new KeyFrameData[ssize];
			for (int pp=0;pp<ssize;pp++)
			{
				keyframe[currentframe].shipids[pp] = (byte) (pp&0xFF);
				keyframe[currentframe].shipteam[pp] = (byte) (ships[pp].team&0xFF);
				keyframe[currentframe].shiptypes[pp] = (byte) (ships[pp].shiptype&0xFF);
				keyframe[currentframe].shipdata[pp] = new KeyFrameData();
				keyframe[currentframe].shipdata[pp].x = ships[pp].x;
				keyframe[currentframe].shipdata[pp].y = ships[pp].y;
				keyframe[currentframe].shipdata[pp].z = ships[pp].z;

				keyframe[currentframe].shipdata[pp].firingframe = new byte[ships[pp].hardpoints.length];
				boolean isfiring = false;
				for (int kk=0;kk<ships[pp].hardpoints.length;kk++)
				{
					// firing frame stores target id + 1 (0 means not firing)
					if (ships[pp].hardpoints[kk].weapon.fireframe==currentframe)
					{
						// Firing entries hold the weapon's target id plus 1, so ids 0-31 become
						// 1-32. 33 means the weapon fired with no recorded target, and 0 means it
						// did not fire. targetcalc's shortcut for a close, stationary target fires
						// without recording a target.
						if (ships[pp].hardpoints[kk].weapon.targetshipid!=-1)
						{
							keyframe[currentframe].shipdata[pp].firingframe[kk] = (byte) ((ships[pp].hardpoints[kk].weapon.targetshipid + 1)&0xFF);
						}else{
							keyframe[currentframe].shipdata[pp].firingframe[kk] = (byte) (33&0xFF);	// assume targeted nobody
						}

						if (isfiring==false)
						{
							// Muzzle arrays are allocated only on frames where at least one
							// hardpoint fired, so they stay null on all other frames.
							keyframe[currentframe].shipdata[pp].fx = new float[ships[pp].hardpoints.length];
							keyframe[currentframe].shipdata[pp].fy = new float[ships[pp].hardpoints.length];
							keyframe[currentframe].shipdata[pp].fz = new float[ships[pp].hardpoints.length];
							keyframe[currentframe].shipdata[pp].fux = new float[ships[pp].hardpoints.length];
							keyframe[currentframe].shipdata[pp].fuy = new float[ships[pp].hardpoints.length];
							keyframe[currentframe].shipdata[pp].fuz = new float[ships[pp].hardpoints.length];
						}

						keyframe[currentframe].shipdata[pp].fx[kk] = ships[pp].hardpoints[kk].fx;
						keyframe[currentframe].shipdata[pp].fy[kk] = ships[pp].hardpoints[kk].fy;
						keyframe[currentframe].shipdata[pp].fz[kk] = ships[pp].hardpoints[kk].fz;
						keyframe[currentframe].shipdata[pp].fux[kk] = ships[pp].hardpoints[kk].fux;
						keyframe[currentframe].shipdata[pp].fuy[kk] = ships[pp].hardpoints[kk].fuy;
						keyframe[currentframe].shipdata[pp].fuz[kk] = ships[pp].hardpoints[kk].fuz;

						isfiring=true;
					}else{
						keyframe[currentframe].shipdata[pp].firingframe[kk] = (byte) (0&0xFF);
					}
				}

				keyframe[currentframe].shipdata[pp].hp = (short) (ships[pp].hp&0xFFFF);
			}

			currentframe++;
		}

		Log.i(TAG,"Team1Count:"+team1count+" team0Count:"+team0count);
		// Trailing frames extend the replay by 250. A battle ending at frame 3000 records up to
		// index 3249; one reaching the 7750 cap ends exactly at 8000, the array size.
		int FINALFRAME = currentframe+250;

		// record 250 more frames after the battle
		while (currentframe<FINALFRAME)
		{
			// still set keyframe data even if destroyed
			int ssize = 32;
			// No simulation runs here, so ships are frozen at their final state. Firing flags in
			// this phase are 1 rather than a target id, and weapons fire only in the combat loop,
			// which set fireframe to earlier frames.
			keyframe[currentframe] = new KeyFrame();
			keyframe[currentframe].shipids = new byte[ssize];
			keyframe[currentframe].shipteam = new byte[ssize];
			keyframe[currentframe].shiptypes = new byte[ssize];
			keyframe[currentframe].shipdata = new KeyFrameData[ssize];
			for (int pp=0;pp<ssize;pp++)
			{
				keyframe[currentframe].shipids[pp] = (byte) (pp&0xFF);
				keyframe[currentframe].shipteam[pp] = (byte) (ships[pp].team&0xFF);
				keyframe[currentframe].shiptypes[pp] = (byte) (ships[pp].shiptype&0xFF);
				keyframe[currentframe].shipdata[pp] = new KeyFrameData();
				keyframe[currentframe].shipdata[pp].x = ships[pp].x;
				keyframe[currentframe].shipdata[pp].y = ships[pp].y;
				keyframe[currentframe].shipdata[pp].z = ships[pp].z;
				keyframe[currentframe].shipdata[pp].firingframe = new byte[ships[pp].hardpoints.length];
				for (int kk=0;kk<ships[pp].hardpoints.length;kk++)
				{
					if (ships[pp].hardpoints[kk].weapon.fireframe==currentframe)
					{
						keyframe[currentframe].shipdata[pp].firingframe[kk] = (byte) (1&0xFF);
					}else{
						keyframe[currentframe].shipdata[pp].firingframe[kk] = (byte) (0&0xFF);
					}
				}
				keyframe[currentframe].shipdata[pp].hp = (short) (ships[pp].hp&0xFFFF);

			}

			currentframe++;
		}

		// add camera data per frame!
		int MAXFRAMES = currentframe;
		
		sendprogressupdate(0.75f);
		
		Log.i(TAG,"Final frame:"+currentframe);
		
		Log.i(TIMERTAG,"Camera Gen Time:"+System.currentTimeMillis());
		// Must run before the buffer is built. Besides filling cameraframe, it rewrites dead
		// ships' positions inside keyframe, and those edited positions are what gets serialised.
		gencamera(MAXFRAMES);

		sendprogressupdate(0.95f);
		
		Log.i(TIMERTAG,"Time to create outputbuffer:start:"+System.currentTimeMillis());

		int filelength = 0; byte[] bytes = null;

		// Layout: a 4-byte frame count, all keyframes, a 4-byte input length, the input bytes,
		// then 24 bytes of camera floats per frame. The total must be exact because the array is
		// sized once.
		filelength += 4; // for maxframes data
		
		for (int noo=0;noo<MAXFRAMES;noo++)
		{
			// getsizeinbytes must agree with what writetobuffer writes; otherwise the offsets
			// below overrun the array or leave a gap.
			filelength += keyframe[noo].getsizeinbytes(); 
		}
		
		// input string plus its length
		byte[] strbytes = inputstr.getBytes();
		// getBytes uses the platform default charset, so the stored length counts bytes, not
		// characters.
		filelength += strbytes.length + 4;
		
		// Six floats of four bytes each per frame: 3250 frames add 78000 bytes.
		filelength+=MAXFRAMES*6*4; // float data for camera positions x,y,z and look at x,y,z
		
		byte[] outputbuffer = new byte[filelength];

		// ByteBuffer is big-endian by default, so the order call after putInt changes nothing. The
		// frame count is written most significant byte first, as are all the ints and floats
		// below.
		bytes = ByteBuffer.allocate(4).putInt(MAXFRAMES).order(ByteOrder.BIG_ENDIAN).array();
		for (ii=0;ii<4;ii++)
		{
			outputbuffer[ii] = bytes[ii];
		}
		int offset = 4;
		
		for (int noo=0;noo<MAXFRAMES;noo++)
		{
			// writetobuffer returns the offset just past what it wrote, which chains the frames
			// together.
			offset = keyframe[noo].writetobuffer(outputbuffer,offset);
		}
		
		bytes = ByteBuffer.allocate(4).putInt(strbytes.length).order(ByteOrder.BIG_ENDIAN).array();
		
		for (ii=0;ii<4;ii++)
		{
			outputbuffer[offset] = bytes[ii]; offset++;
		}

		for (ii=0;ii<strbytes.length;ii++)
		{
			outputbuffer[offset] = strbytes[ii]; offset++;
		}

		for (ii=0;ii<MAXFRAMES;ii++)
		{
			// Each frame writes x, y and z, then lookx, looky and lookz, in that order.
			bytes = ByteBuffer.allocate(4).putFloat(cameraframe[ii].x).order(ByteOrder.BIG_ENDIAN).array();
			for (int j=0;j<4;j++)
			{
				outputbuffer[offset] = bytes[j]; offset++;
			}
			
			bytes = ByteBuffer.allocate(4).putFloat(cameraframe[ii].y).order(ByteOrder.BIG_ENDIAN).array();
			for (int j=0;j<4;j++)
			{
				outputbuffer[offset] = bytes[j]; offset++;
			}

			bytes = ByteBuffer.allocate(4).putFloat(cameraframe[ii].z).order(ByteOrder.BIG_ENDIAN).array();
			for (int j=0;j<4;j++)
			{
				outputbuffer[offset] = bytes[j]; offset++;
			}

			bytes = ByteBuffer.allocate(4).putFloat(cameraframe[ii].lookx).order(ByteOrder.BIG_ENDIAN).array();
			for (int j=0;j<4;j++)
			{
				outputbuffer[offset] = bytes[j]; offset++;
			}

			bytes = ByteBuffer.allocate(4).putFloat(cameraframe[ii].looky).order(ByteOrder.BIG_ENDIAN).array();
			for (int j=0;j<4;j++)
			{
				outputbuffer[offset] = bytes[j]; offset++;
			}

			bytes = ByteBuffer.allocate(4).putFloat(cameraframe[ii].lookz).order(ByteOrder.BIG_ENDIAN).array();
			for (int j=0;j<4;j++)
			{
				outputbuffer[offset] = bytes[j]; offset++;
			}
		}
		Log.i(TIMERTAG,"Time to create outputbuffer:end:"+System.currentTimeMillis());
		
		// create name of file and write 
		String rname;
		FileOutputStream outputstream = null; BufferedOutputStream bos = null;
		try {
			Log.i(TIMERTAG,"Time to save outputstream:start:"+System.currentTimeMillis());

			// outputpath is null when no directory was given; the endsWith call then throws, and
			// the outer catch logs it, leaving no replay and no result.
			if (outputpath.endsWith("/")==false)
			{
				outputpath+="/";
			}
			
			// check if it exists if not make it
			outputpath+="stardancer/replays/";
			// The replays subfolder is appended to outputpath itself, so battlefile ends up
			// holding the full folder path.
			File replayfolder = new File(outputpath);
			if (replayfolder.exists()==false)
			{
				// The result of mkdirs is not checked; a folder that cannot be created shows up as
				// a FileNotFoundException when the stream is opened.
				replayfolder.mkdirs();
			}
			
			// The file name is the current time in milliseconds, giving
			// spacebattlereplay_millis.EP4.
			rname = Long.toString(System.currentTimeMillis());
			rname = rname.substring(0, rname.length());

			try {
				outputstream = new FileOutputStream(outputpath+"spacebattlereplay_"+rname+".EP4");
				// Uses a 16 KB buffer; the whole replay is written in one call and flushed before
				// the close.
				bos = new BufferedOutputStream(outputstream, 16 * 1024);

				bos.write(outputbuffer);
				bos.flush();

			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
				// a failed write leaves no replay to report, as a stream never opened does
				outputstream = null;
			}
			finally {
				// If the stream was never opened or the write failed these closes throw. The
				// second is caught below and returns before battlefile and the result are set.
				try {
					// Closing the buffered stream also closes the file stream, and closing a
					// FileOutputStream a second time has no further effect. The second close
					// therefore fails only when the stream reference is null.
					bos.close();
				} catch (Exception e) {
					Log.e(TAG,"Error closing bos");
				}
				try {
					outputstream.close();
	
					// Reached only when the close succeeded, so a non-empty battlefile means the
					// replay was written.
					battlefile = outputpath+"spacebattlereplay_"+rname+".EP4";
	
					Log.i(TAG,"TIME:(SUCCESSFULLY WRITTEN BATTLEFILE):"+System.currentTimeMillis());
					Log.i(TIMERTAG,"Time to save outputstream:end:"+System.currentTimeMillis());
	
					// determine who won (either one)
					int winningteam = ateam; // default
					// Winner rule: if any defender is alive, the defenders win; otherwise the
					// attackers win if any of theirs is alive. If nobody is alive, the defenders
					// are named. A timeout with both sides alive therefore goes to the defenders.
					for (int jj=0;jj<32;jj++)
					{
						if (ships[jj].hp>0 && ships[jj].team==dteam)
						{
							winningteam = dteam;
						}
					}
					if (winningteam==ateam)
					{
						winningteam = dteam;
						for (int jj=0;jj<32;jj++)
						{
							if (ships[jj].hp>0 && ships[jj].team==ateam)
							{
								winningteam = ateam;
							}
						}
					}
	
					// adjust local ai - big changes when the attackers won
					if (runlocal==true)
					{
						// Same preference file that getlocalai read, so the adjusted sliders apply
						// from the next local run.
						SharedPreferences sp = srvc.getSharedPreferences("com.cylara.geosword.common.stdgameprefs", Context.MODE_PRIVATE);
	
						if (winningteam!=ateam)
						{
							// small adjustments as the defenders won
							setlocalai(sp,false);
						}else{
							// defenders lost so shake up their ai
							setlocalai(sp,true);
						}
					}
	
					// Ships are appended in slot order with no separators. Winner 1 followed by a
					// ship on team 0, type 3, with 4 kills and alive gives 1 then 03041. Single
					// digits keep each ship at 5 characters, but teams or types above 9 and kills
					// above 99 widen the fields.
					String hstatus = Integer.toString(winningteam);
					for (int jj=0;jj<32;jj++)
					{
						hstatus+=Integer.toString(ships[jj].team);
	
						hstatus+=Integer.toString(ships[jj].shiptype);
	
						// kills padded to two digits
						if (ships[jj].kills<10)
						{
							hstatus+="0";
							hstatus+=Integer.toString(ships[jj].kills);
						}else{
							hstatus+=Integer.toString(ships[jj].kills);
						}
	
						if (ships[jj].hp>0)
						{
							hstatus+="1";
						}else{
							hstatus+="0";
						}
	
					}
	
					battleresult = hstatus;
	
					sendprogressupdate(0.99f);
	
	
				}catch(Exception e)
				{
					Log.e(TAG,"Problem writing file");
					// Returns after battlefile may already be set but before battleresult is, so a
					// caller can see a file path together with an empty result.
					return;
				}
			}
			
		}catch(Exception e)
		{
			// unable to create file
			Log.i(TAG,"Exception creating folder");
		}
	}

	// result string is the winning team then per ship: team, shiptype, kills (2 digits), alive flag
	
	public String getBattleResult() {
		// Returns the string built after the replay was written, or an empty string when parsing,
		// writing or building the result failed.
		String s="";
		
		if (battleresult!=null)
		{
			s = battleresult;
		}
		
		return s;
	}

	public String getBattleFile() {
		// Empty string unless the replay file was written and closed.
		String s="";
		
		if (battlefile!=null)
		{
			s = battlefile;
		}
		
		return s;
	}

	/**
	 * Decides whether hardpoint k of ship i fires this frame. It scans enemies in slot order and
	 * returns true at the first living one that is inside the firing arc and either in beam range
	 * or interceptable within the weapon's lifetime. That ship is recorded in the weapon's
	 * targetshipid. It reads all 32 slots, so every slot must hold a ship.
	 */
	private boolean targetcalc(int i,int k)
	{
		// calc vector of weapon
		SimpleVector vec = new SimpleVector(ships[i].hardpoints[k].x,ships[i].hardpoints[k].y,ships[i].hardpoints[k].z);
		SimpleVector vec2 = new SimpleVector(ships[i].vx,ships[i].vy,ships[i].vz);
		vec2 = vec2.normalize(vec2);
		vec.rotate(vec2.getRotationMatrix());
		// Same rotation as at firing time, giving the muzzle in world space and the barrel as a
		// unit direction.
		float gunposx = ships[i].x + vec.x;
		float gunposy = ships[i].y + vec.y;
		float gunposz = ships[i].z + vec.z;
		SimpleVector vec1 = new SimpleVector(ships[i].hardpoints[k].dx,ships[i].hardpoints[k].dy,ships[i].hardpoints[k].dz);
		vec1.rotate(vec2.getRotationMatrix());
		float gunposdx = vec1.x;
		float gunposdy = vec1.y;
		float gunposdz = vec1.z;
		float glen = (float) Math.sqrt(gunposdx*gunposdx+gunposdy*gunposdy+gunposdz*gunposdz);
		if (glen>0)
		{
			gunposdx/=glen; gunposdy/=glen; gunposdz/=glen;
		}else{
			// A zero-length barrel direction means this hardpoint never fires.
			return false;
		}

		// for each target ship calculate impact
		for (int j=0;j<32;j++)
		{
			if (ships[i].team==ships[j].team)
			{
				continue; // friendly
			}

			if (ships[j].hp<=0)
			{
				continue;
			}

			// relative velocity
			float relvelx = ships[j].vx - ships[i].vx;
			float relvely = ships[j].vy - ships[i].vy;
			float relvelz = ships[j].vz - ships[i].vz;

			// target must be within the hardpoint's firing arc
			float relposx = ships[j].x - gunposx;
			float relposy = ships[j].y - gunposy;
			float relposz = ships[j].z - gunposz;
			float relposdist = (float) Math.sqrt(relposx*relposx+relposy*relposy+relposz*relposz);
			if (relposdist<=0)
			{
				// An enemy sitting exactly on the muzzle ends the whole scan with no shot, rather
				// than skipping to the next enemy.
				return false;
			}
			// gundot is the cosine between the barrel direction and the target, so mintargetingdot
			// is the cosine of the firing-arc half-angle. A target outside the arc is passed over
			// and the next enemy is tried.
			float gundot = (gunposdx*relposx+gunposdy*relposy+gunposdz*relposz) / relposdist;
			if (gundot<ships[i].hardpoints[k].mintargetingdot)
			{
				continue;
			}

			if (ships[i].hardpoints[k].weapon.isbeam==true)
			{
				// beams fire at ship types below 3 (tractor beams at anything) within 2250
				if (ships[j].shiptype<3 || ships[i].hardpoints[k].weapon.weapontype==5)
				{
					// Beams ignore relative motion: any in-arc enemy within 2250 units qualifies.
					// Ship types 3 and above qualify only for tractor weapons.
					Log.i(TAG,"BEAM POSSIBLE ENEMY:"+relposdist);
					if (relposdist<2250)
					{
						ships[i].hardpoints[k].weapon.targetshipid = j;
						return true;
					}
				}
			}else{
				// relveldist feeds only the shortcut below; the intercept uses the separate
				// components.
				float relveldist = (float) Math.sqrt(relvelx*relvelx+relvely*relvely+relvelz*relvelz);

				// nearly stationary target straight ahead and close
				if (relveldist<0.1f && gundot>0.925f && relposdist<550)
				{
					// Shortcut: an almost motionless enemy within 550 units and within about 22
					// degrees of the barrel is fired on at once, without setting targetshipid.
					return true;
				}

				// Intercept: find T with |D + V*T| = L*T, where D is the offset from muzzle to
				// target, V the relative velocity and L the muzzle speed. Squaring gives (L*L -
				// V*V)T^2 - 2(D.V)T - D*D = 0. Its roots are (D.V +/- sqrt((D.V)^2 + (L*L -
				// V*V)D*D)) / (L*L - V*V); BB and AC below are the two terms under the root.
				float DxDx = relposx*relposx;
				float DyDy = relposy*relposy;
				float DzDz = relposz*relposz;

				float DxVDx = relposx*relvelx;
				float DyVDy = relposy*relvely;
				float DzVDz = relposz*relvelz;
				
				float VDxVDx = relvelx*relvelx;
				float VDyVDy = relvely*relvely;
				float VDzVDz = relvelz*relvelz;
				
				float L = ships[i].hardpoints[k].weapon.muzzlevel;
				float LL = L*L;
				
				float T = -1; // time when we collide
				// Equal speeds make the leading coefficient zero, and the root formula would then
				// divide by zero.
				if ((LL) == (VDxVDx + VDyVDy + VDzVDz))
				{ // no solution when speeds are equal
					return false;
				}
				
				float BB = (DxVDx + DyVDy + DzVDz)*(DxVDx + DyVDy + DzVDz);
				float AC = (LL - (VDxVDx + VDyVDy + VDzVDz))*(DxDx + DyDy + DzDz);
				
				// Worked example: a stationary target 100 units dead ahead with muzzle speed 10
				// gives BB 0, AC 1000000, a root of 1000, T1 = 10 and T2 = -10, so T is 10 frames.
				if ((BB+AC)>=0)
				{
					float sqrBBAC = (float) Math.sqrt(BB + AC);
					
					
					float T1 = (DxVDx + DyVDy + DzVDz+sqrBBAC) / (LL - (VDxVDx + VDyVDy + VDzVDz));
					float T2 = (DxVDx+DyVDy+DzVDz-sqrBBAC) / (LL - (VDxVDx + VDyVDy + VDzVDz));
											
					// Keeps the smallest positive root. With no positive root T stays -1, and this
					// enemy is passed over.
					if (T1<0 && T2>0)
					{
						T = T2;
					}
					
					if (T2<0 && T1>0)
					{
						T = T1;
					}
					
					if (T1>0 && T2>0)
					{
						if (T1<T2)
						{
							T = T1;
						}else{
							T = T2;
						}
					}
					
				}
				// hits within the projectile lifetime
				if (T>0 && T<ships[i].hardpoints[k].weapon.baselifetime)
				{
					// work out aiming form
					float bulvx = ((relvelx*T+relposx)/T);
					// (V*T + D)/T is the relative velocity a projectile needs to meet the target
					// at time T. Its length equals the muzzle speed by construction, so the +1
					// margin only absorbs rounding; in the example it is (0,0,10), length 10. The
					// direction is not stored: the shot still leaves along the barrel, so this
					// test only decides whether to fire.
					float bulvy = ((relvely*T+relposy)/T);
					float bulvz = ((relvelz*T+relposz)/T);
					float bulv = (float) Math.sqrt(bulvx*bulvx+bulvy*bulvy+bulvz*bulvz);
					
					if (bulv>(ships[i].hardpoints[k].weapon.muzzlevel+1.0)) // soft limit - can't aim
					{
						return false;
					}
					
					if (bulv>0)
					{
						ships[i].hardpoints[k].weapon.targetshipid = j;
						// Returning on the first qualifying enemy means lower slot indices win
						// over nearer enemies.
						return true; // fire - dont check further
					}else{
						return false;
					}

				}
			}
		}
		return false;
	}
	
	// input: ships separated by ':' with '|' separated fields:
	// id|shiptype|hp|team|sizetype|maxvel|minvel|maxaccel|minaccel|fullhp|-|-|cputime|16 ai values|hardpoint count|
	// 24 fields per hardpoint|radius|iscap|isace|ZZ
	private boolean readfrominput(String inst)
	{
		// Any malformed number or missing field throws inside the try and returns false; ships
		// stored before the failure stay in the array.
		try
		{
			// Ship records are separated by ':' and fields by '|'. Entries past the 32nd are
			// ignored.
			String[] shipstr = inst.split(":");
			
			int team1 = -1;
			
			if (shipstr!=null)
			{
				if (shipstr.length>0)
				{
					Log.i(TAG,"Shipstr length:"+shipstr.length);
					
					int size = shipstr.length;
					if (size>32)
					{
						size = 32;
					}
						
					for (int s=0;s<size;s++)
					{
						Ship tship = new Ship();
						// split takes a regular expression, so the pipe must be escaped.
						String[] fields = shipstr[s].split("\\|");
						
						if (fields!=null)
						{
							int offset = 0;
							
					    	// Integer.decode treats a leading 0 as octal and 0x or # as hex, so a
					    	// field written as 010 is read as 8.
					    	tship.id = Integer.decode(fields[offset]); 
					    	
					    	offset++;
					    	
					    	tship.shiptype = Integer.decode(fields[offset]);
					    	offset++;
					    	// hp and fullhp may be written as decimals; they are truncated toward
					    	// zero.
					    	tship.hp = (int) Float.parseFloat(fields[offset]);
					    	if (tship.hp<=0)
					    	{
					    		tship.inithp = 0;
					    	}else{
					    		tship.inithp = 1;
					    	}
					    	offset++;
					    	tship.team = Integer.decode(fields[offset]);
					    	
					    	// Slot position, not the team field, decides which id becomes ateam or
					    	// dteam, and the last ship in each half sets it. team1, set from the
					    	// defending half as it is parsed, decides which ships start on the
					    	// negative-z side.
					    	if (s<16)
					    	{
					    		ateam = tship.team;
					    	}else{
					    		dteam = tship.team;
					    		team1 = dteam;
					    	}
					    	
					    	offset++;
					    	
					    	tship.sizetype = Integer.decode(fields[offset]);
					    	offset++;
					    	
					    	tship.maxvel = Float.parseFloat(fields[offset]);
					    	offset++;
					    	tship.minvel = Float.parseFloat(fields[offset]);
					    	offset++;

					    	tship.maxaccel = Float.parseFloat(fields[offset]);
					    	offset++;
					    	tship.minaccel = Float.parseFloat(fields[offset]);
					    	offset++;
					    	
					    	tship.fullhp = (int) Float.parseFloat(fields[offset]);
					    	offset++;
					    	
					    	offset++; // fields 10 and 11 are not used
					    	offset++;
					    	// The same field seeds both cputime and cpuindex; the constructor
					    	// later sets cpuindex to 1 for every living ship.
					    	tship.cputime = Integer.decode(fields[offset]);
					    	tship.cpuindex = Integer.decode(fields[offset]);
					    	offset++;
					    	// Every ship starts at full power and recharges 2 per frame, whatever
					    	// the input says.
					    	tship.powerlevel = 100;
					    	tship.rechargerate = 2;

							// update with AI levels
							for (int p=0;p<16;p++)
							{
								tship.aislidervalues[p]= Integer.decode(fields[offset]); offset++;
							}
					    
							// Field layout: fields 0-9 run from id to fullhp, 10-11 are skipped,
							// 12 is cputime, 13-28 are the sliders, 29 is the hardpoint count, and
							// hardpoints take 24 fields each from 30. With two hardpoints, the
							// radius is field 78, iscap 79, isace 80 and the ZZ marker 81.
							int numh = Integer.decode(fields[offset]); offset++;
								tship.hardpoints = new HardPoint[numh];
								for (int j=0;j<numh;j++)
								{
									tship.hardpoints[j] = new HardPoint();
	
									tship.hardpoints[j].x = Float.parseFloat(fields[offset]); 
									tship.hardpoints[j].y = Float.parseFloat(fields[offset+1]); 
									tship.hardpoints[j].z = Float.parseFloat(fields[offset+2]);
									tship.hardpoints[j].dx = Float.parseFloat(fields[offset+3]); 
									tship.hardpoints[j].dy = Float.parseFloat(fields[offset+4]);
									tship.hardpoints[j].dz = Float.parseFloat(fields[offset+5]); 	
		
									// Within each hardpoint's 24 fields: 0-2 position, 3-5
									// direction, 6 hp, 7 arc cosine, 8 damage, 9 cooldown, 11-12
									// ammo, 13 power, 14-15 lock, 16 lifetime, 17-19 the beam,
									// missile and guided flags, 20 turn rate, 21 muzzle speed, 22
									// optimum range, 23 weapon type. Field 10 is not read.
									tship.hardpoints[j].hp = Integer.decode(fields[offset+6]);
		
									if (tship.hardpoints[j].hp<=0)
									{
										Log.i(TAG,"Error hp of hard point is zero!! FIXING");
										tship.hardpoints[j].hp=100;
									}

									tship.hardpoints[j].mintargetingdot = Float.parseFloat(fields[offset+7]);
		
									tship.hardpoints[j].weapon = new Weapon();
									tship.hardpoints[j].weapon.damageperhit = Float.parseFloat(fields[offset+8]);
									
									// Damage is raised to at least 1 here; weapon type 5 later
									// sets it to 0.
									if (tship.hardpoints[j].weapon.damageperhit<1)
									{
										tship.hardpoints[j].weapon.damageperhit = 1f;
									}
									
									tship.hardpoints[j].weapon.cooldowntimerequired = Integer.decode(fields[offset+9]);
									// Cooldown starts at 0, so any weapon with power and a lock
									// can fire on the first combat frame.
									tship.hardpoints[j].weapon.cooldownindex = 0;
									
									tship.hardpoints[j].weapon.ammolimit = Integer.decode(fields[offset+11]); 
									tship.hardpoints[j].weapon.ammoleft = Integer.decode(fields[offset+12]);
									
									tship.hardpoints[j].weapon.powerdrain = Integer.decode(fields[offset+13]);
									tship.hardpoints[j].weapon.locktimerequired = Integer.decode(fields[offset+14]);
									tship.hardpoints[j].weapon.locktimeindex = Integer.decode(fields[offset+15]);

									tship.hardpoints[j].weapon.baselifetime = Integer.decode(fields[offset+16]); 
									
									// Only a field equal to exactly 1 sets a flag.
									if (Integer.decode(fields[offset+17])==1)
									{
										tship.hardpoints[j].weapon.isbeam = true;
									}else{
										tship.hardpoints[j].weapon.isbeam = false;
									}
									
									if (Integer.decode(fields[offset+18])==1)
									{
										tship.hardpoints[j].weapon.ismissile = true;
									}else{
										tship.hardpoints[j].weapon.ismissile = false;
									}
									
									if (Integer.decode(fields[offset+19])==1)
									{
										tship.hardpoints[j].weapon.isguided = true;
									}else{
										tship.hardpoints[j].weapon.isguided = false;
									}

									tship.hardpoints[j].weapon.guidedturnrate = Float.parseFloat(fields[offset+20]); 

									// Every missile is made guided with turn rate 0.01, overriding
									// fields 19 and 20. The weapon-type rules below run afterwards
									// and can override this again.
									if (tship.hardpoints[j].weapon.ismissile==true)
									{
										tship.hardpoints[j].weapon.isguided = true;
										tship.hardpoints[j].weapon.guidedturnrate = 0.01f;
									}

									tship.hardpoints[j].weapon.muzzlevel = Float.parseFloat(fields[offset+21]);
									tship.hardpoints[j].weapon.optimumrange = Float.parseFloat(fields[offset+22]);							
									tship.hardpoints[j].weapon.weapontype = Integer.decode(fields[offset+23]);
									
									if (tship.hardpoints[j].weapon.weapontype==5)
									{
										tship.hardpoints[j].weapon.damageperhit = 0;
										tship.hardpoints[j].weapon.isbeam = true;
									}

									if (tship.hardpoints[j].weapon.weapontype==6)
									{
										if (tship.hardpoints[j].weapon.baselifetime<3)
										{
											tship.hardpoints[j].weapon.isbeam = true;
										}else{
											tship.hardpoints[j].weapon.isbeam = false;											
										}
									}

									// Because this runs after the missile rule, type 4 always ends
									// up as an unguided missile, even when its guided field is 1.
									if (tship.hardpoints[j].weapon.weapontype==4)
									{
										tship.hardpoints[j].weapon.ismissile = true;
										tship.hardpoints[j].weapon.isguided = false;
									}

									if (tship.hardpoints[j].weapon.weapontype==7)
									{
										tship.hardpoints[j].weapon.ismissile = true;
										tship.hardpoints[j].weapon.isguided = true;
										// Type 7 is a guided missile turning at 0.05, five times
										// the default missile rate.
										tship.hardpoints[j].weapon.guidedturnrate = 0.05f;
									}

									// Advances past this hardpoint's 24 fields.
									offset+=24;
							}

							
					    	// xr is the hit radius for projectiles and also feeds the ram distance
					    	// and the preferred-range band.
					    	tship.xr = Float.parseFloat(fields[offset]); offset++;
					    	
					    	if (Integer.decode(fields[offset])==1)
					    	{
					    		tship.iscap = true;
					    	}else{
					    		tship.iscap = false;
					    	}

					    	if (tship.shiptype==1)
					    	{
					    		// Ship type 1 is never a capital ship, whatever its flag says.
					    		tship.iscap = false;
					    	}					    	
					    	offset++;
					    	
					    	if (Integer.decode(fields[offset])==1)
					    	{
					    		tship.isace = true;
					    	}else{
					    		tship.isace = false;
					    	}
					    	offset++;					    	
					    	
					    	// The ZZ marker checks that the field count matched. A wrong hardpoint
					    	// count shifts every later field, so a mismatch stops parsing and
					    	// fails the whole input.
					    	if (fields[offset].equals("ZZ")==true)
					    	{
					    		Log.i(TAG,"Data good!");
					    	}else{
								Log.i(TAG,"Data bad:"+s);
								return false;
					    	}
					    	
					    	// set initial position
					    	if (tship.team==team1)
					    	{
					    		// defenders start at negative z moving +z
					    		tship.x = (s%4)*150;
					    		// Ships sit on a 4-wide grid with 150-unit spacing by slot: slot 5
					    		// is at x 150, y 150, and slot 21 at x 150, y 750.
					    		tship.y = (((s - (s%4)) / 4))*150;
					    		tship.z = -2500;
					    		if (tship.shiptype==4)
								{
									tship.z+=300;
								}
					    		// Subtracting -250 raises type 1 ships by 250.
					    		if (tship.shiptype==1) { tship.y-=-250; }
								// spread out ship types above 2
								if (tship.shiptype>2)
								{
									// Types above 2 are spread three times wider around x 0:
									// columns 0-3 become x -675, -225, 225 and 675. Type 3 also
									// has its y flipped.
									tship.x-=225;
									tship.x*=3;
									if (tship.shiptype==3)
									{
										tship.y*=-1;
									}
								}
								
								tship.vx = 0;
								tship.vy = 0;
								// Defenders start at z -2500 (type 4 at -2200), heading +z at the
								// mean of minvel and maxvel. Attackers mirror this from z 3700
								// (type 4 at 3400), so the fleets start 6200 apart on z.
								tship.vz = (tship.minvel + tship.maxvel)*0.5f;
								
					    	}else{
					    		// attackers start at positive z moving -z
					    		tship.x = (s%4)*150;
					    		tship.y = (((s - (s%4)) / 4))*150;
					    		tship.z = 3700;
					    		if (tship.shiptype==4)
					    		{
					    			tship.z-=300;
					    		}
					    		if (tship.shiptype==1) { tship.y-=-250; }
								
								if (tship.shiptype>2)
								{
									tship.x-=225;
									tship.x*=3;
									if (tship.shiptype==3)
									{
										tship.y*=-1;
									}
								}
								
								tship.vx = 0;
								tship.vy = 0;
								tship.vz = -(tship.minvel + tship.maxvel)*0.5f;
					    	}
						}
						
						ships[s] = tship;
					}
				}
			}
			
			Log.i(TAG,"System got here should be okay!");
			
		}catch(Exception e)
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Builds the camera path after the battle, reading only keyframe data, the ships' fixed
	 * attributes and the shared rand. Frames before 750 use a wide shot. Later frames switch shot
	 * style at fixed intervals, and each helper returns the ship it followed, which carries over
	 * to the next frame.
	 */
	private void gencamera(int MAXFRAMES)
	{
		int cinamode = 0; // 0-b.ship 1-s.ship 2-action 3-fullshot
		int focusid = -1;
		int modechoicestart = 0;
		// tmid starts negative, so shots favour the attacking team until mode 0 is first chosen.
		// It flips each time mode 0 is chosen, alternating which team the shot helpers prefer.
		int tmid = -1; int pktm = ateam;

		Log.i(TAG,"ateam:"+ateam+" dteam:"+dteam);
		
		// for each frame generate camera position and angle
		for (int ii=0;ii<MAXFRAMES;ii++)
		{
			// send message to service every 300 frames
			if ((ii%300)==0) { sendprogressupdate(0.75f + 0.20f*((float)ii/MAXFRAMES)); }

			cameraframe[ii] = new CameraKeyFrame();

			for (int j=0;j<32;j++)
			{
				// Frames 0 and 1 are skipped because the position repair below reads two earlier
				// frames.
				if (ii<=1)
					break;

				// dead ships keep their previous position
				if (keyframe[ii].shipdata[j].hp <= 0)
				{
					// The two ii-2 terms cancel, so a dead ship simply keeps the previous frame's
					// position. This edits keyframe itself, and the edited positions are what the
					// replay stores.
					keyframe[ii].shipdata[j].x = keyframe[ii-2].shipdata[j].x + keyframe[ii-1].shipdata[j].x - keyframe[ii-2].shipdata[j].x;
					keyframe[ii].shipdata[j].y = keyframe[ii-2].shipdata[j].y + keyframe[ii-1].shipdata[j].y - keyframe[ii-2].shipdata[j].y;					
					keyframe[ii].shipdata[j].z = keyframe[ii-2].shipdata[j].z + keyframe[ii-1].shipdata[j].z - keyframe[ii-2].shipdata[j].z;	
				}
			}
			
			// default
			cameraframe[ii].x = 0;
			cameraframe[ii].y = 0;
			cameraframe[ii].z = 0;
			cameraframe[ii].looky = 0;
			cameraframe[ii].lookx = 0;
			cameraframe[ii].lookz = 1;
			
			// first 10 and last 10 frames keep the default camera
			if (ii>10 && ii<(MAXFRAMES-10))
			{
				// first 750 frames stay wide on the defender
				if (ii<750)
				{
					// modechoicestart 11 makes frame 11 place the camera directly; later frames
					// ease toward the moving target point.
					camwideshot(ii, MAXFRAMES, dteam,11);
				}else{
					// pick shot type from list
					if (cinamode<0 || cinamode>3)
					{
						cinamode = 0;
					}

					// A new shot starts every 500 frames after 750, and also every 350 frames
					// while in wide mode 3. That means frames 750, 1250 and 1750 always, and 1100,
					// 1450 and 1800 when mode 3 is active.
					if (((ii-750)%500)==0 || (((ii-750)%350)==0 && cinamode==3))
					{
						modechoicestart = ii; // reset timer
						int changem = cinamode;
						cinamode = rand.nextInt(4);
						cinamode = cinamode % 4;
						// A repeat of the current mode is bumped to the next one, so consecutive
						// shots always differ; mode 3 wraps to 0.
						if (changem==cinamode)
						{
							cinamode+=1;
							cinamode = cinamode % 4;
						}
						// Clearing focusid makes the chosen helper search for a fresh subject on
						// the first frame of the shot.
						focusid = -1; // reset focusid
						if (cinamode==0)
						{
							tmid*=-1; // alternate teams
						}
						if (tmid<0)
						{
							pktm = ateam;
						}else{
							pktm = dteam;
						}
					}

					if (cinamode==0)
					{
						focusid = cambigship(ii, MAXFRAMES, focusid,modechoicestart,pktm);
					}

					if (cinamode==1)
					{
						focusid = camlittleship(ii, MAXFRAMES, focusid,modechoicestart,pktm);
					}

					if (cinamode==3)
					{
						camwideshot(ii, MAXFRAMES, pktm,modechoicestart);
					}else{
						// Mode 2, or mode 0 or 1 that found no suitable ship, falls through to
						// camaction. Setting mode 2 sends the following frames straight there.
						if (cinamode==2 || focusid==-1)
						{
							if (focusid==-1) cinamode = 2;

							focusid = camaction(ii, MAXFRAMES, modechoicestart, focusid,pktm);
						}

						if (focusid==-1)
						{
							// With no subject at all, the camera falls back to the wide shot and
							// stays in mode 3 until the next change.
							cinamode = 3;
							camwideshot(ii, MAXFRAMES, pktm,modechoicestart);
						}else{
							// focused ship died, extrapolate camera
							if (keyframe[ii].shipdata[focusid].hp<=0)
							{
								focusid = -1;
								// The subject died this frame, so the position is extrapolated
								// linearly from the last two frames and the look point is held:
								// previous x 100 and x 90 before that give 110. Clearing focusid
								// makes the next frame search again.
								cameraframe[ii].x = (2*cameraframe[ii-1].x) - cameraframe[ii-2].x;
								cameraframe[ii].y = (2*cameraframe[ii-1].y) - cameraframe[ii-2].y;
								cameraframe[ii].z = (2*cameraframe[ii-1].z) - cameraframe[ii-2].z;

								cameraframe[ii].lookx = cameraframe[ii-1].lookx;
								cameraframe[ii].looky = cameraframe[ii-1].looky;
								cameraframe[ii].lookz = cameraframe[ii-1].lookz;
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Follows a ship of type above 2, choosing the one with the most activity over frames start+30
	 * to start+249. Each hp change scores 3 and each firing hardpoint-frame 4, each plus 1 for the
	 * preferred team. A score of 0 is never chosen, so a quiet field returns -1.
	 */
	private int camlittleship(int ii,int MAXFRAMES,int focusid,int modechoicestart, int pktm)
	{
		// pick the busiest ship of type above 2
		int maxscore = 0; int jj = focusid;
		// An existing subject is kept unless it is dead now and was already dead 150 frames ago,
		// so a recently destroyed ship can still be kept.
		if (focusid!=-1 && keyframe[ii].shipdata[focusid].hp<=0 && keyframe[ii-150].shipdata[focusid].hp<=0)
		{
			focusid = -1;
		}
		
		if (focusid==-1)
		{
			jj=0;
			while (jj<32)
			{	
				int score = 0;
				if (keyframe[ii].shiptypes[jj]>2)
				{
					for (int jjj=modechoicestart+30;jjj<modechoicestart+250;jjj++)
					{
						if (jjj<MAXFRAMES)
						{					
							if (keyframe[jjj].shipdata[jj].hp!=keyframe[jjj-1].shipdata[jj].hp)
							{
								score+=3;
								if (ships[jj].team==pktm)
								{
									score+=1;
								}
							}
							
							for (int kk=0;kk<keyframe[jjj].shipdata[jj].firingframe.length;kk++)
							{
								if (keyframe[jjj].shipdata[jj].firingframe[kk]>0)
								{
									score+=4;
									if (ships[jj].team==pktm)
									{
										score+=1; // prefer to get our teams shots
									}
								}
							}
						}
					}
				}

				if (score>maxscore)
				{
					maxscore=score;
					focusid = jj;
				}
				
				jj++;
			}		
		}
		
		if (focusid!=-1)
		{

			// (start + id) % 9 picks the style: residues 0-3 get a tracking side shot and 4-8 a
			// chase shot. Start 1250 with ship 20 gives 1270 % 9 = 1, the side shot.
			if ((modechoicestart+focusid)%9<4)
			{
				// look at ship
				cameraframe[ii].lookx = keyframe[ii].shipdata[focusid].x;
				cameraframe[ii].looky = keyframe[ii].shipdata[focusid].y;
				cameraframe[ii].lookz = keyframe[ii].shipdata[focusid].z;							
				if (ii<(MAXFRAMES-10))
				{
					// The look point leads the ship by 6-9 frames, with a different lag on each
					// axis.
					cameraframe[ii].lookx = keyframe[ii+7].shipdata[focusid].x;
					cameraframe[ii].looky = keyframe[ii+9].shipdata[focusid].y;
					cameraframe[ii].lookz = keyframe[ii+6].shipdata[focusid].z;											
				}

				// fly alongside ship using its motion over 200 frames
				int i0=0,i1=0;
				float sx=0,sy=0,sz=0,fx=0,fy=0,fz=0;
				i0 = ii - 100; i1 = ii+100;
				// The travel direction comes from the ship's positions 100 frames before and
				// after. Near the end, the window is pulled back to finish 50 frames before the
				// last frame.
				if (i1>=(MAXFRAMES-50)) { i1 = MAXFRAMES-50; i0 = i1-50; }

				sx = keyframe[i0].shipdata[focusid].x;
				fx = keyframe[i1].shipdata[focusid].x;
				sy = keyframe[i0].shipdata[focusid].y;
				fy = keyframe[i1].shipdata[focusid].y;
				sz = keyframe[i0].shipdata[focusid].z;
				fz = keyframe[i1].shipdata[focusid].z;

				// find vec perpendicular to travel direction
				float vx=fx-sx,vy=fy-sy,vz=fz-sz;
				float vlen = (float) Math.sqrt(vx*vx+vy*vy+vz*vz);
				if (vlen>0)
				{
					vx/=vlen; vy/=vlen; vz/=vlen;
				}								

				// (vy, -vx, 0) is perpendicular to the travel direction within the xy plane. A
				// ship moving purely along z gives a zero vector, and the camera goal then sits on
				// the ship.
				float bx=vy,by=-vx,bz=0;
				// The offset grows 0.35 units per frame: 315 at the start of the shot, 350 after
				// 100 frames and 490 after 500.
				float bfactor=350+(ii - (modechoicestart+100))*0.35f;
				if (ii==modechoicestart)
				{
					cameraframe[ii].x = keyframe[ii].shipdata[focusid].x + bfactor*bx;
					cameraframe[ii].y = keyframe[ii].shipdata[focusid].y + bfactor*by;
					cameraframe[ii].z = keyframe[ii].shipdata[focusid].z + bfactor*bz;						
				}else{
					// Eases 0.5 percent of the remaining gap per frame toward the goal; only the
					// shot's first frame snaps straight to it.
					cameraframe[ii].x = cameraframe[ii-1].x + ((keyframe[ii].shipdata[focusid].x + bfactor*bx - cameraframe[ii-1].x)*0.005f);
					cameraframe[ii].y = cameraframe[ii-1].y + ((keyframe[ii].shipdata[focusid].y + bfactor*by - cameraframe[ii-1].y)*0.005f);
					cameraframe[ii].z = cameraframe[ii-1].z + ((keyframe[ii].shipdata[focusid].z + bfactor*bz - cameraframe[ii-1].z)*0.005f);
				}								

			}else{
				if (ii==modechoicestart && ii<(MAXFRAMES-10))
				{
					cameraframe[ii].lookx = keyframe[ii+5].shipdata[focusid].x;
					cameraframe[ii].looky = keyframe[ii+9].shipdata[focusid].y;
					cameraframe[ii].lookz = keyframe[ii+7].shipdata[focusid].z;
				}else if (ii<(MAXFRAMES-10))
				{
					// The look point eases 15 percent per frame toward the ship's positions 5-9
					// frames ahead.
					cameraframe[ii].lookx = cameraframe[ii-1].lookx + ((keyframe[ii+5].shipdata[focusid].x - cameraframe[ii-1].x)*0.15f);
					cameraframe[ii].looky = cameraframe[ii-1].looky + ((keyframe[ii+9].shipdata[focusid].y - cameraframe[ii-1].y)*0.15f);
					cameraframe[ii].lookz = cameraframe[ii-1].lookz + ((keyframe[ii+7].shipdata[focusid].z - cameraframe[ii-1].z)*0.15f);
				}
				
				// camera on the ship's path behind or ahead of it
				int ddd = (modechoicestart + focusid)%3;
				// ddd 0 puts the camera where the ship was 20 frames ago, a chase view. 1 puts it
				// where the ship will be 25 frames later, facing the oncoming ship, with a fixed
				// offset near the end. 2 uses staggered earlier positions with small offsets.
				if (ddd==0)
				{
					cameraframe[ii].x = keyframe[ii-20].shipdata[focusid].x;
					cameraframe[ii].y = keyframe[ii-20].shipdata[focusid].y;
					cameraframe[ii].z = keyframe[ii-20].shipdata[focusid].z;
				}
				if (ddd==1 && (ii+25)<MAXFRAMES)
				{
					cameraframe[ii].x = keyframe[ii+25].shipdata[focusid].x;
					cameraframe[ii].y = keyframe[ii+25].shipdata[focusid].y;
					cameraframe[ii].z = keyframe[ii+25].shipdata[focusid].z;
				}
				if (ddd==1 && (ii+25)>=MAXFRAMES && ii<MAXFRAMES)
				{
					cameraframe[ii].x = keyframe[ii].shipdata[focusid].x + 50;
					cameraframe[ii].y = keyframe[ii].shipdata[focusid].y + 50;
					cameraframe[ii].z = keyframe[ii].shipdata[focusid].z + 250;
				}
				if (ddd!=0 && ddd!=1)
				{
					cameraframe[ii].x = keyframe[ii-10].shipdata[focusid].x + 50;
					cameraframe[ii].y = keyframe[ii-15].shipdata[focusid].y - 50;
					cameraframe[ii].z = keyframe[ii-20].shipdata[focusid].z + 50;
				}
			}
		}	
			
		return focusid;
	}
	
	/**
	 * Films a living ship of type below 3, scored over frames start+30 to start+219. Each hp
	 * change scores 5, each firing hardpoint-frame 4 and each dead frame 1. Each frame carrying
	 * the -10000 destruction marker adds 10 more, and each event adds 1 for the preferred team.
	 */
	private int cambigship(int ii,int MAXFRAMES,int focusid,int modechoicestart, int pktm)
	{
		// pick the busiest living ship of type below 3
		int maxscore = 0; int jj = focusid;
		if (focusid!=-1 && keyframe[ii].shipdata[focusid].hp<=0 && keyframe[ii-150].shipdata[focusid].hp<=0)
		{
			focusid = -1;
		}

		// shotscore tallies damage (1), firing (2) and death (3) events across every candidate
		// scanned so far, not per ship. It decides the shot style whenever a new best ship is
		// found. shotchosen is local, so frames that keep an existing subject skip the search and
		// use case 0.
		int[] shotscore = new int[4];
		int shotchosen = 0;
		
		if (focusid==-1)
		{
			jj=0;
			while (jj<32)
			{	
				int score = 0;
				if (keyframe[ii].shiptypes[jj]<3 && keyframe[ii].shipdata[jj].hp>0)
				{
					for (int jjj=modechoicestart+30;jjj<modechoicestart+220;jjj++)
					{
						if (jjj<MAXFRAMES)
						{					
							if (keyframe[jjj].shipdata[jj].hp!=keyframe[jjj-1].shipdata[jj].hp)
							{
								score+=5;
								shotscore[1]++;
								if (ships[jj].team==pktm) { score+=1; shotscore[1]++; }
							}
							
							for (int kk=0;kk<keyframe[jjj].shipdata[jj].firingframe.length;kk++)
							{
								if (keyframe[jjj].shipdata[jj].firingframe[kk]>0)
								{
									score+=4;
									shotscore[2]++; 
									if (ships[jj].team==pktm) { score+=1; shotscore[2]++; }
								}
							}
							
							if (keyframe[jjj].shipdata[jj].hp<=0)
							{
								score+=1;
								shotscore[3]++; 
								if (ships[jj].team==pktm) { score+=1; shotscore[3]++; }
							}
							
							if (keyframe[jjj].shipdata[jj].hp==-10000)
							{
								score+=10;
								shotscore[3]+=3; 								
								if (ships[jj].team==pktm) { score+=1; shotscore[3]++; }
							}
						}
					}
				}

				if (score>maxscore)
				{
					maxscore= score;
					if (shotscore[1]>shotscore[2])
					{
						shotchosen = 1;
					}else{
						shotchosen = 2;
					}
					
					// Death events matching or beating the chosen tally switch to the death shot,
					// which is the default case.
					if (shotscore[shotchosen]<=shotscore[3])
					{
						shotchosen = 3;
					}
					focusid = jj;
				}
				
				jj++;
			}		
		}
		
		if (focusid!=-1)
		{

				switch(shotchosen)
				{
				case 0: // slow pull back from the ship
					if ((ii+20)<MAXFRAMES)
					{
						cameraframe[ii].lookx = keyframe[ii+10].shipdata[focusid].x;
						cameraframe[ii].looky = keyframe[ii+15].shipdata[focusid].y;
						cameraframe[ii].lookz = keyframe[ii+12].shipdata[focusid].z;										
					}else{
						cameraframe[ii].lookx = keyframe[ii].shipdata[focusid].x;
						cameraframe[ii].looky = keyframe[ii].shipdata[focusid].y;
						cameraframe[ii].lookz = keyframe[ii].shipdata[focusid].z;																
					}
					
					// The camera is offset negatively on every axis by 200, 250 and 150, drifting
					// 0.05 units further each frame.
					cameraframe[ii].x = keyframe[ii].shipdata[focusid].x - (200 + ((ii-modechoicestart)*0.05f));
					cameraframe[ii].y = keyframe[ii].shipdata[focusid].y - (250 + ((ii-modechoicestart)*0.05f));
					cameraframe[ii].z = keyframe[ii].shipdata[focusid].z - (150 + ((ii-modechoicestart)*0.05f));
					
					break;
				case 1: // slow pass side run
					
					if ((ii+50)<MAXFRAMES)
					{
						cameraframe[ii].lookx = keyframe[ii+40].shipdata[focusid].x;
						cameraframe[ii].looky = keyframe[ii+35].shipdata[focusid].y;
						cameraframe[ii].lookz = keyframe[ii+45].shipdata[focusid].z;										
					}else{
						cameraframe[ii].lookx = keyframe[ii].shipdata[focusid].x;
						cameraframe[ii].looky = keyframe[ii].shipdata[focusid].y;
						cameraframe[ii].lookz = keyframe[ii].shipdata[focusid].z;																
					}
					// fly alongside ship using its motion over 40 frames
					int i0=0,i1=0;
					float sx=0,sy=0,sz=0,fx=0,fy=0,fz=0;
					i0 = ii - 20; i1 = ii+20;
					if (i1>=(MAXFRAMES-50)) { i1 = MAXFRAMES-50; i0 = i1-50; }

					sx = keyframe[i0].shipdata[focusid].x;
					fx = keyframe[i1].shipdata[focusid].x;
					sy = keyframe[i0].shipdata[focusid].y;
					fy = keyframe[i1].shipdata[focusid].y;
					sz = keyframe[i0].shipdata[focusid].z;
					fz = keyframe[i1].shipdata[focusid].z;

					// find vec perpendicular to travel direction
					float vx=fx-sx,vy=fy-sy,vz=fz-sz;
					float vlen = (float) Math.sqrt(vx*vx+vy*vy+vz*vz);
					if (vlen>0)
					{
						vx/=vlen; vy/=vlen; vz/=vlen;
					}								

					float bx=vy,by=-vx,bz=0;
					// The side distance is 530 at the shot's start and 700 after 200 frames,
					// growing 0.85 per frame.
					float bfactor=700+(ii - (modechoicestart+200))*0.85f;
					
					if (ii==modechoicestart)
					{
						cameraframe[ii].x = keyframe[ii].shipdata[focusid].x + bfactor*bx;
						cameraframe[ii].y = keyframe[ii].shipdata[focusid].y + bfactor*by;
						cameraframe[ii].z = keyframe[ii].shipdata[focusid].z + bfactor*bz;						
					}else{
						cameraframe[ii].x = cameraframe[ii-1].x + ((keyframe[ii].shipdata[focusid].x + bfactor*bx - cameraframe[ii-1].x)*0.005f);
						cameraframe[ii].y = cameraframe[ii-1].y + ((keyframe[ii].shipdata[focusid].y + bfactor*by - cameraframe[ii-1].y)*0.005f);
						cameraframe[ii].z = cameraframe[ii-1].z + ((keyframe[ii].shipdata[focusid].z + bfactor*bz - cameraframe[ii-1].z)*0.005f);
					}								

					break;
				case 2: // follow behind the ship looking ahead
					sx = keyframe[ii].shipdata[focusid].x;
					sy = keyframe[ii].shipdata[focusid].y;
					sz = keyframe[ii].shipdata[focusid].z;
					// With fewer than 10 frames left, the heading defaults to +z; otherwise it
					// comes from the ship's position 8 frames ahead.
					fx=sx; fy=sy; fz=sz+0.1f;
					if ((ii+10)<MAXFRAMES)
					{
						fx = keyframe[ii+8].shipdata[focusid].x;
						fy = keyframe[ii+8].shipdata[focusid].y;
						fz = keyframe[ii+8].shipdata[focusid].z;
					}

					float len=0;
					float vdx = fx-sx;
					float vdy = fy-sy;
					float vdz = fz-sz;
					len = (float) Math.sqrt(vdx*vdx+vdy*vdy+vdz*vdz);
					if (len>0)
					{
						vdx/=len; vdy/=len; vdz/=len;
					}else{
						vdx=0; vdy=0; vdz=1;
					}								

					if (ii==modechoicestart)
					{
						cameraframe[ii].lookx = sx + (vdx*700);
						cameraframe[ii].looky = sy + (vdy*700);
						cameraframe[ii].lookz = sz + (vdz*700);
					}else{
						// The look point, 700 ahead of the ship, eases 10 percent per frame. The
						// camera, 300 behind with small fixed offsets, eases 7 percent per frame.
						cameraframe[ii].lookx = cameraframe[ii-1].lookx + ((sx + (vdx*700)  - cameraframe[ii-1].lookx)*0.1f);
						cameraframe[ii].looky = cameraframe[ii-1].looky + ((sy + (vdy*700)  - cameraframe[ii-1].looky)*0.1f);
						cameraframe[ii].lookz = cameraframe[ii-1].lookz + ((sz + (vdz*700)  - cameraframe[ii-1].lookz)*0.1f);
					}								
					
					if (ii==modechoicestart)
					{
						cameraframe[ii].x = sx - 15 - (vdx*300);
						cameraframe[ii].y = sy - 10 - (vdy*300);
						cameraframe[ii].z = sz - 50 - (vdz*300);
					}else{
						cameraframe[ii].x = cameraframe[ii-1].x + (((sx - 15 - (vdx*300))  - cameraframe[ii-1].x)*0.07f);
						cameraframe[ii].y = cameraframe[ii-1].y + (((sy - 10 - (vdy*300))  - cameraframe[ii-1].y)*0.07f);
						cameraframe[ii].z = cameraframe[ii-1].z + (((sz - 50 - (vdz*300))  - cameraframe[ii-1].z)*0.07f);
					}								
					
					break;
				default: // look at the ship from below while slowly pulling away
					if ((ii+20)<MAXFRAMES)
					{
						cameraframe[ii].lookx = keyframe[ii+10].shipdata[focusid].x;
						cameraframe[ii].looky = keyframe[ii+15].shipdata[focusid].y;
						cameraframe[ii].lookz = keyframe[ii+15].shipdata[focusid].z;										
					}else{
						cameraframe[ii].lookx = keyframe[ii].shipdata[focusid].x;
						cameraframe[ii].looky = keyframe[ii].shipdata[focusid].y;
						cameraframe[ii].lookz = keyframe[ii].shipdata[focusid].z;																
					}
					
					cameraframe[ii].x = keyframe[ii].shipdata[focusid].x - 300;
					// The camera sits 300 back on x and z and 650 below, sinking 0.25 further each
					// frame.
					cameraframe[ii].y = keyframe[ii].shipdata[focusid].y - (650 + ((ii-modechoicestart)*0.25f));
					cameraframe[ii].z = keyframe[ii].shipdata[focusid].z - 300;
					
					break;
				}
				
		}
		
		return focusid;
		
	}
	
	/**
	 * Looks for a living ship near an enemy where either of them loses hp within the next 274
	 * frames, then frames the fight from beside the subject, looking at the enemy. Without such a
	 * pair it follows the subject alone, at a distance that depends on its size.
	 */
	private int camaction(int ii,int MAXFRAMES,int modechoicestart,int focusid,int pktm)
	{
		int jj = focusid; int jjj = 0; 
		if (focusid!=-1 && keyframe[ii].shipdata[focusid].hp<=0 && keyframe[ii-150].shipdata[focusid].hp<=0)
		{
			focusid = -1;
		}

		// find a nearby enemy where either ship takes damage within the next 275 frames
		int targetid = -1; jj=focusid;
		if (focusid==-1)
		{
			jjj=ii;
			// This loop runs for the current frame only.
			while (jjj<(ii+1))
			{
				if (jjj<MAXFRAMES)
				{
					jj = 0;
					while (jj<32)
					{					
						if (keyframe[jjj].shipdata[jj].hp>0)
						{
							focusid = jj;
							float x1 = keyframe[jjj].shipdata[jj].x;
							float y1 = keyframe[jjj].shipdata[jj].y;
							float z1 = keyframe[jjj].shipdata[jj].z;

							// look for targets
							int jj2 = 0;
							while (jj2<32)
							{
								if (keyframe[jjj].shipdata[jj2].hp>0)
								{
									// is enemy fleet
									if (ships[jj].team==ships[jj2].team)
									{
										
									}else{
										// could be engaging each other
										float x2 = keyframe[jjj].shipdata[jj2].x;
										float y2 = keyframe[jjj].shipdata[jj2].y;
										float z2 = keyframe[jjj].shipdata[jj2].z;
										
										// not too far away
										if (Math.abs(x1-x2)<600 && Math.abs(y1-y2)<600 && Math.abs(z1-z2)<600)
										{
											// Nearness is a 600-unit box per axis, so ships up to
											// about 1039 apart on the diagonal still count. Any
											// drop in either ship's hp compared with this frame
											// over the following 274 frames marks the enemy as the
											// target.
											int j = jjj + 1;
											while (j<(jjj+275))
											{
												if (j<MAXFRAMES)
												{									
													if (keyframe[jjj].shipdata[jj].hp>keyframe[j].shipdata[jj].hp || keyframe[jjj].shipdata[jj2].hp>keyframe[j].shipdata[jj2].hp)
													{
														targetid = jj2; // hp declining!
													}
												}
												j++;
											}
										}
									}
								}

								jj2++;
							}
						}

						jj++;
					}
				}
			
				jjj++;
			}
		}else{
			// keep the current focus ship
			jjj=ii;
			// An existing subject is kept while it is alive, and only its enemies are searched.
			while (jjj<(ii+1))
			{
				if (jjj<MAXFRAMES)
				{
					jj = focusid;
					if (keyframe[jjj].shipdata[jj].hp>0)
					{
						focusid = jj;
						float x1 = keyframe[jjj].shipdata[jj].x;
						float y1 = keyframe[jjj].shipdata[jj].y;
						float z1 = keyframe[jjj].shipdata[jj].z;

						// look for targets
						int jj2 = 0;
						while (jj2<32)
						{
							if (keyframe[jjj].shipdata[jj2].hp>0)
							{
								// is enemy fleet
								if (ships[jj].team==ships[jj2].team)
								{
									
								}else{
									// could be engaging each other
									float x2 = keyframe[jjj].shipdata[jj2].x;
									float y2 = keyframe[jjj].shipdata[jj2].y;
									float z2 = keyframe[jjj].shipdata[jj2].z;
									
									// not too far away
									if (Math.abs(x1-x2)<600 && Math.abs(y1-y2)<600 && Math.abs(z1-z2)<600)
									{
										int j = jjj + 1;
										while (j<(jjj+275))
										{
											if (j<MAXFRAMES)
											{									
												if (keyframe[jjj].shipdata[jj].hp>keyframe[j].shipdata[jj].hp || keyframe[jjj].shipdata[jj2].hp>keyframe[j].shipdata[jj2].hp)
												{
													targetid = jj2;
												}
											}
											j++;
										}
									}
								}
							}

							jj2++;
						}
					}
				}
			
				jjj++;
			}
		}	

		if (targetid!=-1)
		{
			if (ii==modechoicestart)
			{
				// determine side attack vector
				cameraframe[ii].x = keyframe[ii].shipdata[focusid].x + 40 + ((keyframe[ii].shipdata[focusid].x - keyframe[ii].shipdata[targetid].x)*0.5f);
				// The camera sits on the far side of the subject from the enemy, half their
				// separation back, plus a fixed (40, 20, 60) offset.
				cameraframe[ii].y = keyframe[ii].shipdata[focusid].y + 20 + ((keyframe[ii].shipdata[focusid].y - keyframe[ii].shipdata[targetid].y)*0.5f);
				cameraframe[ii].z = keyframe[ii].shipdata[focusid].z + 60 + ((keyframe[ii].shipdata[focusid].z - keyframe[ii].shipdata[targetid].z)*0.5f);

				// For target ship types below 3 the look point is 30-45 frames ahead of the
				// target; for larger types it is 6-9 frames ahead.
				if (ships[targetid].shiptype<3)
				{
					// look ahead
					if ((ii+100)<MAXFRAMES)
					{
						cameraframe[ii].lookx = keyframe[ii+30].shipdata[targetid].x;
						cameraframe[ii].looky = keyframe[ii+35].shipdata[targetid].y;
						cameraframe[ii].lookz = keyframe[ii+40].shipdata[targetid].z;										
					}else{
						cameraframe[ii].lookx = keyframe[ii].shipdata[targetid].x;
						cameraframe[ii].looky = keyframe[ii].shipdata[targetid].y;
						cameraframe[ii].lookz = keyframe[ii].shipdata[targetid].z;																
					}
				}else{
					if ((ii+10)<MAXFRAMES)
					{
						cameraframe[ii].lookx = keyframe[ii+6].shipdata[targetid].x;
						cameraframe[ii].looky = keyframe[ii+7].shipdata[targetid].y;
						cameraframe[ii].lookz = keyframe[ii+8].shipdata[targetid].z;
					}else{
						cameraframe[ii].lookx = keyframe[ii].shipdata[targetid].x;
						cameraframe[ii].looky = keyframe[ii].shipdata[targetid].y;
						cameraframe[ii].lookz = keyframe[ii].shipdata[targetid].z;										
					}
				}
			}else{
				cameraframe[ii].x = keyframe[ii].shipdata[focusid].x + 40 + ((keyframe[ii].shipdata[focusid].x - keyframe[ii].shipdata[targetid].x)*0.5f);
				cameraframe[ii].y = keyframe[ii].shipdata[focusid].y + 20 + ((keyframe[ii].shipdata[focusid].y - keyframe[ii].shipdata[targetid].y)*0.5f);
				cameraframe[ii].z = keyframe[ii].shipdata[focusid].z + 60 + ((keyframe[ii].shipdata[focusid].z - keyframe[ii].shipdata[targetid].z)*0.5f);
				if (ships[targetid].shiptype<3)
				{
					// look ahead
					if ((ii+100)<MAXFRAMES)
					{
						cameraframe[ii].lookx = keyframe[ii+35].shipdata[targetid].x;
						cameraframe[ii].looky = keyframe[ii+30].shipdata[targetid].y;
						cameraframe[ii].lookz = keyframe[ii+45].shipdata[targetid].z;										
					}else{
						cameraframe[ii].lookx = keyframe[ii].shipdata[targetid].x;
						cameraframe[ii].looky = keyframe[ii].shipdata[targetid].y;
						cameraframe[ii].lookz = keyframe[ii].shipdata[targetid].z;																
					}
				}else{
					if ((ii+10)<MAXFRAMES)
					{
						cameraframe[ii].lookx = keyframe[ii+7].shipdata[targetid].x;
						cameraframe[ii].looky = keyframe[ii+6].shipdata[targetid].y;
						cameraframe[ii].lookz = keyframe[ii+9].shipdata[targetid].z;
					}else{
						cameraframe[ii].lookx = keyframe[ii].shipdata[targetid].x;
						cameraframe[ii].looky = keyframe[ii].shipdata[targetid].y;
						cameraframe[ii].lookz = keyframe[ii].shipdata[targetid].z;										
					}
				}
			}
		}else{
			if (focusid!=-1)
			{
				// no engagement found, follow the focus ship
				float camlen = 2;
				
				// Ships with sizetype above 4 get the camera twice as far away.
				if (ships[focusid].sizetype>4) // larger camera dist
				{
					camlen = 4.0f;
				}else{
					camlen = 2.0f;
				}
				
				if (ii==modechoicestart)
				{	
					cameraframe[ii].x = keyframe[ii].shipdata[focusid].x-(camlen*100);
					cameraframe[ii].y = keyframe[ii].shipdata[focusid].y+(camlen*50);
					cameraframe[ii].z = keyframe[ii].shipdata[focusid].z+(camlen*125);
				}else{
					// Goal offsets change in three phases measured from the shot start: before 200
					// frames, after 475 frames, and in between. With camlen 2 the first goal is
					// (+350, -250, +400) from the ship, eased 10 percent per frame.
					if ((ii-modechoicestart)<200)
					{
						cameraframe[ii].x = cameraframe[ii-1].x + (((keyframe[ii].shipdata[focusid].x + (camlen*175)) - cameraframe[ii-1].x)*0.1f);
						cameraframe[ii].y = cameraframe[ii-1].y + (((keyframe[ii].shipdata[focusid].y - (camlen*125)) - cameraframe[ii-1].y)*0.1f);
						cameraframe[ii].z = cameraframe[ii-1].z + (((keyframe[ii].shipdata[focusid].z + (camlen*200)) - cameraframe[ii-1].z)*0.1f);
					}else if ((ii-modechoicestart)>(250+225))
					{
						cameraframe[ii].x = cameraframe[ii-1].x + (((keyframe[ii].shipdata[focusid].x - (camlen*75)) - cameraframe[ii-1].x)*0.1f);
						cameraframe[ii].y = cameraframe[ii-1].y + (((keyframe[ii].shipdata[focusid].y + (camlen*100)) - cameraframe[ii-1].y)*0.1f);
						cameraframe[ii].z = cameraframe[ii-1].z + (((keyframe[ii].shipdata[focusid].z - (camlen*120)) - cameraframe[ii-1].z)*0.1f);
					}else{
						cameraframe[ii].x = cameraframe[ii-1].x + (((keyframe[ii].shipdata[focusid].x - (camlen*80)) - cameraframe[ii-1].x)*0.1f);
						cameraframe[ii].y = cameraframe[ii-1].y + (((keyframe[ii].shipdata[focusid].y - (camlen*165)) - cameraframe[ii-1].y)*0.1f);
						cameraframe[ii].z = cameraframe[ii-1].z + (((keyframe[ii].shipdata[focusid].z + (camlen*155)) - cameraframe[ii-1].z)*0.1f);
					}
				}
				if (ii<(MAXFRAMES-10))
				{
					cameraframe[ii].lookx = keyframe[ii+7].shipdata[focusid].x;
					cameraframe[ii].looky = keyframe[ii+5].shipdata[focusid].y;
					cameraframe[ii].lookz = keyframe[ii+6].shipdata[focusid].z;
				}else{
					cameraframe[ii].lookx = keyframe[ii].shipdata[focusid].x;
					cameraframe[ii].looky = keyframe[ii].shipdata[focusid].y;
					cameraframe[ii].lookz = keyframe[ii].shipdata[focusid].z;										
				}				
			}		
		}
		return focusid;

	}
	
	/**
	 * The look point is the centroid of living ships 150 frames ahead, with sizetype above 4 and
	 * defenders weighted 3. The camera heads for the centroid of living attackers 150 frames
	 * earlier, offset to the side and below.
	 */
	private void camwideshot(int ii,int MAXFRAMES,int team,int modechoicestart)
	{
		float sumx = 0,sumy = 0,sumz = 0,count=0f; int jjj = 0;
		float minx = 99999,maxx = -99999,miny = 99999,maxy = -99999,minz = 99999,maxz = -99999;
			
		for (int jj=0;jj<32;jj++)
		{
			if (keyframe[ii].shipdata[jj].hp>0)
			{
				// Which ships count is decided by hp at the current frame, but their positions are
				// read from frame ii+150, capped at the last frame.
				jjj = ii + 150;
				if (jjj>=MAXFRAMES) { jjj = MAXFRAMES - 1; }

				// big ships and defenders count 3 times
				sumx += keyframe[jjj].shipdata[jj].x;
				sumy += keyframe[jjj].shipdata[jj].y;
				sumz += keyframe[jjj].shipdata[jj].z;
				count++;

				// Weighting example: a small attacker at z 0 and a defender at z 1000 average to
				// (0 + 3*1000) / 4 = 750.
				if (ships[jj].sizetype>4 || ships[jj].team==dteam)
				{
					sumx += 2*keyframe[jjj].shipdata[jj].x;
					sumy += 2*keyframe[jjj].shipdata[jj].y;
					sumz += 2*keyframe[jjj].shipdata[jj].z;
					count+=2;
				}
				
				if (keyframe[jjj].shipdata[jj].x<minx) { minx = keyframe[jjj].shipdata[jj].x; }
				if (keyframe[jjj].shipdata[jj].x>maxx) { maxx = keyframe[jjj].shipdata[jj].x; }
				if (keyframe[jjj].shipdata[jj].y<miny) { miny = keyframe[jjj].shipdata[jj].y; }
				if (keyframe[jjj].shipdata[jj].y>maxy) { maxy = keyframe[jjj].shipdata[jj].y; }
				if (keyframe[jjj].shipdata[jj].z<minz) { minz = keyframe[jjj].shipdata[jj].z; }
				if (keyframe[jjj].shipdata[jj].z>maxz) { maxz = keyframe[jjj].shipdata[jj].z; }
			}
		}
		
		// With no living ships the sums stay 0 and the look point is the origin.
		if (count>0)
		{
			sumx/=count;
			sumy/=count;
			sumz/=count;
		}
		
		cameraframe[ii].lookx = sumx;
		cameraframe[ii].looky = sumy;
		cameraframe[ii].lookz = sumz;
		
		sumx = 0; sumy = 0; sumz = 0; count=0f; jjj = 0;
		minx = 99999; maxx = -99999; miny = 99999; maxy = -99999; minz = 99999; maxz = -99999;
		for (int jj=0;jj<32;jj++)
		{
			if (keyframe[ii].shipdata[jj].hp>0 && ships[jj].team==ateam)
			{
				jjj = ii - 150;
				// Positions come from 150 frames earlier, but never before frame 11, the first
				// camera frame.
				if (jjj<11) { jjj = 11; } // attackers 150 frames ago
				if (jjj>=MAXFRAMES) { jjj = MAXFRAMES - 1; }

				sumx += keyframe[jjj].shipdata[jj].x;
				sumy += keyframe[jjj].shipdata[jj].y;
				sumz += keyframe[jjj].shipdata[jj].z;
				count++;
				
				if (ships[jj].sizetype>4)
				{
					sumx += 2*keyframe[jjj].shipdata[jj].x;
					sumy += 2*keyframe[jjj].shipdata[jj].y;
					sumz += 2*keyframe[jjj].shipdata[jj].z;
					count+=2;
				}
				
				if (keyframe[jjj].shipdata[jj].x<minx) { minx = keyframe[jjj].shipdata[jj].x; }
				if (keyframe[jjj].shipdata[jj].x>maxx) { maxx = keyframe[jjj].shipdata[jj].x; }
				if (keyframe[jjj].shipdata[jj].y<miny) { miny = keyframe[jjj].shipdata[jj].y; }
				if (keyframe[jjj].shipdata[jj].y>maxy) { maxy = keyframe[jjj].shipdata[jj].y; }
				if (keyframe[jjj].shipdata[jj].z<minz) { minz = keyframe[jjj].shipdata[jj].z; }
				if (keyframe[jjj].shipdata[jj].z>maxz) { maxz = keyframe[jjj].shipdata[jj].z; }
			}
		}
		
		if (count>0)
		{
			sumx/=count;
			sumy/=count;
			sumz/=count;
		}
		
		if (ii>modechoicestart)
		{
			// After the first frame, the camera eases 1 percent per frame toward a goal offset by
			// +275 on x and -500 on y.
			cameraframe[ii].x = cameraframe[ii-1].x + ((sumx+275 - cameraframe[ii-1].x)*0.01f);
			cameraframe[ii].y= cameraframe[ii-1].y + ((sumy-500 - cameraframe[ii-1].y)*0.01f);
			
			// z is pushed past the attackers by 1.25 percent of their z distance from the look
			// point: attackers at z 2000 with the look point at 0 give a goal z of 2025.
			float szdd = (sumz - cameraframe[ii].lookz)*0.0125f;
			
			cameraframe[ii].z = cameraframe[ii-1].z + (((sumz + szdd) - cameraframe[ii-1].z)*0.01f);
		}else{
			// On the shot's first frame the camera is placed directly and further out, at +300 on
			// x and -850 on y, with a quarter of the z distance added: 500 in the same example.
			cameraframe[ii].x = sumx+300;
			cameraframe[ii].y = sumy-850;
			
			float szdd = (sumz - cameraframe[ii].lookz)*0.25f;

			cameraframe[ii].z = sumz + (szdd);
		}
	}
	
	/**
	 * Predicts whether ship me is about to collide with ship you. It solves the same intercept
	 * equation as targetcalc, using me's maxvel as the speed, and tests whether the chosen time
	 * falls within a short window.
	 */
	private boolean iwillcollidewithyou(int me,int you)
	{
		// relative velocity
		float VDx = ships[you].vx - ships[me].vx;
		float VDy = ships[you].vy - ships[me].vy;
		float VDz = ships[you].vz - ships[me].vz;
		
		// relative position
		float Dx = ships[you].x - ships[me].x;
		float Dy = ships[you].y - ships[me].y;
		float Dz = ships[you].z - ships[me].z;
		
		float DxDx = Dx*Dx;
		float DyDy = Dy*Dy;
		float DzDz = Dz*Dz;

		float DxVDx = Dx*VDx;
		float DyVDy = Dy*VDy;
		float DzVDz = Dz*VDz;
		
		float VDxVDx = VDx*VDx;
		float VDyVDy = VDy*VDy;
		float VDzVDz = VDz*VDz;
		
		float LL = (ships[me].maxvel)*(ships[me].maxvel);
		
		// Equal speeds make the leading coefficient zero; this case counts as no collision.
		if (LL==(VDxVDx + VDyVDy + VDzVDz))
		{
			return false;
		}
		
		float BB = ((DxVDx + DyVDy + DzVDz)*(DxVDx + DyVDy + DzVDz));
		float AC = ((LL - VDxVDx - VDyVDy - VDzVDz)*(DxDx + DyDy + DzDz));
		
		float T1=0,T2=0,T=0;
		
		// real check
		if ((BB+AC)<0)
		{
			return false; // not real roots so won't collide
		}else{
			float sqrBBAC = (float) Math.sqrt(BB + AC);
			
			T1 = (DxVDx + DyVDy + DzVDz+sqrBBAC) / (LL - (VDxVDx + VDyVDy + VDzVDz));
			T2 = (DxVDx+DyVDy+DzVDz-sqrBBAC) / (LL - (VDxVDx + VDyVDy + VDzVDz));									

			if (T1<0 && T2>0)
			{
				T=T2;
			}

			if (T2<0 && T1>0)
			{
				T=T1;
			}
			
			// The later assignments take precedence. Whenever T2 is positive it is the time used;
			// otherwise T1 is used when it is positive and T2 is negative. In every other case T
			// is not positive and the answer is false.
			if (T1<T2)
			{
				T=T1;
			}

			if (T2>0)
			{
				T = T2;
			}
		}
		
		// Warning window in frames: 90 by default, 15 for ship types above 2 and 10 for type 4.
		// For example, T = 50 triggers avoidance for a type 1 ship but not for a type 3 ship.
		float minF = 90;
		
		if (ships[me].shiptype>2)
		{
			minF = 15;

			if (ships[me].shiptype==4)
			{
				minF = 10;
			}
		}
		
		if (ships[me].shiptype>2 || ships[you].shiptype>2)
		{
		}
		
		// collision predicted within minF frames
		if (T>0 && T<minF)
		{
			return true;								
		}else{
			return false;
		}		
	}
	
	
	/**
	 * Broadcasts a progress fraction between 0 and 1. The constructor sends 0.10 at combat start,
	 * up to about 0.70 during combat, 0.75-0.95 during camera generation and 0.99 once the result
	 * exists. Any exception, including one from a null service, is only logged, so progress
	 * reporting never stops the simulation.
	 */
	private void sendprogressupdate(float f)
	{
		try
		{
			Intent broadcastintent = new Intent("com.cylara.geosword.activities.LaunchAttackActivity.simprogress");
			broadcastintent.putExtra("com.cylara.geosword.activities.LaunchAttackActivity.simprogvalue", f);
			srvc.sendBroadcast(broadcastintent);
		}catch(Exception e)
		{
			Log.e(TAG,"broadcast failed from simulator");
		}		
	}
	
}
