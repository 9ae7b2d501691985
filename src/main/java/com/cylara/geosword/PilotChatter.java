/*
 * Loads and plays the game's sound effects and pilot radio chatter through one SoundPool. The
 * constructor first creates mod folders on external storage and then checks the given team's
 * folders. If both folders hold only numbered .ogg files, chatter is loaded from them; otherwise
 * the built-in chatter clips are loaded from the app assets. In both cases the wind, laser, beam
 * and explosion effects come from assets. playfx and play then pick clips by cycling or random
 * index, sharing one currentIndex. end releases the pool, after which both play methods do
 * nothing. The mod state lives in static fields, so the most recently constructed instance decides
 * it for all.
 */
package com.cylara.geosword;

import android.annotation.SuppressLint;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.Random;

public class PilotChatter 
{
	
	private static final String TAG="com.cylara.geosword.PilotChatter";
	/**
	 * Count of built-in chatter clips, assets chatter/1.ogg to chatter/202.ogg; play splits them
	 * into 42 preparatory and 160 battle clips.
	 */
	public static final int maxbasicchatter=202;
	public static final int maxlaser=2;
	public static final int maxbeam=1;
	public static final int maxexplosion=2;
	/**
	 * The fxtype values select the effect family in playfx, while the matching max constants give
	 * how many asset files each family loads.
	 */
	public static final int fxtype_laser=0;
	public static final int fxtype_beam=1;
	public static final int fxtype_explosion=2;
	public static final int fxtype_wind=3;
	public static final int maxwind=2;
	
	//modded is true when the chatter files exist in the correct folder
	public static boolean modded=false;
	
	/**
	 * Highest clip numbers found in the mod battle and preparatory folders; validfiles only ever
	 * raises them.
	 */
	public static int mybattle=0;
	public static final int maxbattle=0;
	public static int myprep=0;
	public static final int maxprep=0;
	
	/**
	 * Absolute paths of the team's mod folders, set only when validfiles accepts the mod.
	 */
	public static String battlefolder="";
	public static String prepfolder="";
	
	private SoundPool soundPool=null;
	/**
	 * These arrays hold the sound ids returned by SoundPool.load; an entry whose load failed keeps
	 * the default 0.
	 */
	private int[] chatterPrep=null;
	private int[] chatterBattle=null;
	private int[] basicChatter=null;
	private int[] laserFx=null;
	private int[] beamFx=null;
	private int[] explosionFx=null;
	private int[] windFx=null;
	private Random random=null;
	
	/**
	 * previousIndex remembers the last chatter clip played so play can skip an immediate repeat;
	 * currentIndex is shared by play and every playfx family.
	 */
	private int previousIndex=-1;
	private int currentIndex=0;
	
	/**
	 * The AudioAttributes and SoundPool.Builder calls need API 21, and the SDK check below keeps
	 * older devices on the legacy constructor, so the lint warning is suppressed.
	 */
	@SuppressLint("NewApi")
	public PilotChatter(AssetManager am,int team)
	{
		// initfolders runs before checkmod so the team's folders exist when they are inspected;
		// empty folders still leave modded false because validfiles needs at least one numbered
		// file in each.
		initfolders();
		random=new Random();
		// Both branches give a pool of up to 32 simultaneous streams; below API 21 it plays on the
		// music stream, otherwise with game usage attributes.
		if (android.os.Build.VERSION.SDK_INT<21)
			soundPool=new SoundPool(32,AudioManager.STREAM_MUSIC,0);
		else
		{
			AudioAttributes.Builder aab=new AudioAttributes.Builder();
			aab=aab.setUsage(AudioAttributes.USAGE_GAME);
			AudioAttributes aa=aab.build();
			SoundPool.Builder sb=new SoundPool.Builder();
			sb=sb.setAudioAttributes(aa).setMaxStreams(32);
			soundPool=sb.build();
		}
		//checkmod depends on the pilot team
		modded=false;
		// modded, myprep and mybattle are static and validfiles only raises the counts, so they
		// are reset here or a previous instance's values would carry over into this check.
		myprep=0;
		mybattle=0;
		checkmod(team);
		if (!modded)
			{
				// Without a mod the built-in clip table is sized for all 202 clips; with a mod the
				// arrays are sized from the highest clip numbers found.
				chatterPrep=new int[maxprep];
				chatterBattle=new int[maxbattle];
				basicChatter=new int[maxbasicchatter];
			}
			else
			{
				//MOD OPTION
				chatterPrep=new int[myprep];
				chatterBattle=new int[mybattle];
				basicChatter=new int[myprep+mybattle];
			}
		laserFx=new int[maxlaser];
		beamFx=new int[maxbeam];
		explosionFx=new int[maxexplosion];
		windFx=new int[maxwind];
		int i;
		AssetFileDescriptor fd=null;
		// Each effect is opened from assets as a descriptor and handed to SoundPool.load; a
		// missing file is logged and its slot stays 0, and the close is still attempted, with any
		// error from it only logged.
		for (i=0;i<maxwind;i++)
		{
			try
			{
				fd=am.openFd("effects/wind"+(i+1)+".ogg");
				windFx[i]=soundPool.load(fd,1);
			}
			catch (Exception e)
				{Log.w(TAG,"Sound Effect Not Loaded");}
			try{fd.close();}catch (Exception e){Log.e(TAG,"Error closing file descriptor");}
		}
		for (i=0;i<maxlaser;i++)
		{
			try
			{
				fd=am.openFd("effects/laser"+(i+1)+".ogg");
				laserFx[i]=soundPool.load(fd,1);
			}
			catch (Exception e)
				{Log.w(TAG,"Sound Effect Not Loaded");}
			try{fd.close();}catch (Exception e){Log.e(TAG,"Error closing file descriptor");}
		}
		for (i=0;i<maxbeam;i++)
		{
			try
			{
				fd=am.openFd("effects/beam"+(i+1)+".ogg");
				beamFx[i]=soundPool.load(fd,1);
			}
			catch (Exception e)
				{Log.w(TAG,"Sound Effect Not Loaded");}
			try{fd.close();}catch (Exception e){Log.e(TAG,"Error closing file descriptor");}
		}
		for (i=0;i<maxexplosion;i++)
		{
			try
			{
				fd=am.openFd("effects/exp"+(i+1)+".ogg");
				explosionFx[i]=soundPool.load(fd,1);
			}
			catch (Exception e)
				{Log.w(TAG,"Sound Effect Not Loaded");}
			try{fd.close();}catch (Exception e){Log.e(TAG,"Error closing file descriptor");}
		}
		// The h loop tries the five team folders in order earth, aiosenti, mars, hushami and
		// outlander, storing team h's clip i at i+h*maxprep.
		for (i=0;i<maxprep;i++)
		{
			
			for (int h=0;h<5;h++)
			{
				try
				{
				if (h==0){
							fd=am.openFd("chatter/preparatory/earth/"+(i+0)+".ogg");}
				if (h==1){
							fd=am.openFd("chatter/preparatory/aiosenti/"+(i+0)+".ogg");}
				if (h==2){
					 		fd=am.openFd("chatter/preparatory/mars/"+(i+0)+".ogg");}
				if (h==3){
					 		fd=am.openFd("chatter/preparatory/hushami/"+(i+0)+".ogg");}
				if (h==4){
							fd=am.openFd("chatter/preparatory/outlander/"+(i+0)+".ogg");}
				
				chatterPrep[i+(h*maxprep)]=soundPool.load(fd,1);
				}
				catch (Exception e)
					{Log.w(TAG,"Sound effect not found");}
				try{fd.close();}catch (Exception e){Log.e(TAG,"Error closing file descriptor");}
			}
		}
		// Same per-team walk for battle clips, indexed i+h*maxbattle.
		for (i=0;i<maxbattle;i++)
		{
			
			for (int h=0;h<5;h++)
			{
				try
				{
					if (h==0){
								fd=am.openFd("chatter/battley/earth/"+(i+0)+".ogg");}
					if (h==1){
								fd=am.openFd("chatter/battle/aiosenti/"+(i+0)+".ogg");}
					if (h==2){
						 		fd=am.openFd("chatter/battle/mars/"+(i+0)+".ogg");}
					if (h==3){
						 		fd=am.openFd("chatter/battle/hushami/"+(i+0)+".ogg");}
					if (h==4){
								fd=am.openFd("chatter/battle/outlander/"+(i+0)+".ogg");}
					
					chatterBattle[i+(h*maxbattle)]=soundPool.load(fd,1);
				}
					catch (Exception e)
						{Log.w(TAG,"Sound effect not found");}
					try{fd.close();}catch (Exception e){Log.e(TAG,"Error closing file descriptor");}
				}
		}
		if (!modded)
		{
			// Asset names start at 1 while slots start at 0, so chatter/1.ogg lands in
			// basicChatter[0].
			for (i=0;i<maxbasicchatter;i++)
			{
				try
				{
					fd=am.openFd("chatter/"+(i+1)+".ogg");
					basicChatter[i]=soundPool.load(fd,1);
				}
				catch (Exception e)
					{Log.w(TAG,"Sound Effect Not Loaded");}
				try{fd.close();}catch (Exception e){Log.e(TAG,"Error closing file descriptor");}
			}
		}
		else
		{
			// Mod clips are loaded by file path from the folders validfiles accepted, again
			// mapping n.ogg to slot n-1; every number from 1 up to the highest found is tried.
			for (i=0;i<myprep;i++)
			{
				try
				{
					chatterPrep[i]=soundPool.load(prepfolder+"/"+(i+1)+".ogg",1);
				}
				catch (Exception e)
				{
					Log.w(TAG,"could not read chatter prep file");
				}
			}
			for (i=0;i<mybattle;i++)
			{
				try
				{
					chatterBattle[i]=soundPool.load(battlefolder+"/"+(i+1)+".ogg",1);
				}
				catch (Exception e)
				{
					Log.w(TAG,"could not read battle chatter file");
				}
			}
		}
	}
	
	/**
	 * Plays one effect of the given family, rotating through its clips: with currentIndex 5 and
	 * two laser clips the index becomes 6 % 2 = 0. Since currentIndex is shared, calls for other
	 * families or play change which clip comes next. Left volume is fixed at 0 and vr sets the
	 * right; priorities are wind 4, explosion 3, laser 2, beam 1, which SoundPool uses to choose a
	 * stream to stop when all 32 are busy.
	 */
	public void playfx(int fxtype,float vl,float vr)
	{
		if (fxtype==fxtype_wind)
		{
			if (soundPool!=null)
			{
				currentIndex=currentIndex+1;
				currentIndex=currentIndex%maxwind;
				soundPool.play(windFx[currentIndex],0.0f,vr,4,0,1.0f);
			}
		}
		if (fxtype==fxtype_laser)
		{
			if (soundPool!=null)
			{
				currentIndex=currentIndex+1;
				currentIndex=currentIndex%maxlaser;
				soundPool.play(laserFx[currentIndex],0.0f,vr,2,0,1.0f);
			}
		}
		if (fxtype==fxtype_beam)
		{
			if (soundPool!=null)
			{
				currentIndex=currentIndex+1;
				currentIndex=currentIndex%maxbeam;
				soundPool.play(beamFx[currentIndex],0.0f,vr,1,0,1.0f);
			}
		}
		if (fxtype==fxtype_explosion)
		{
			if (soundPool!=null)
			{
			currentIndex=currentIndex+1;
			currentIndex=currentIndex%maxexplosion;
			soundPool.play(explosionFx[currentIndex],0.0f,vr,3,0,1.0f);
			}
		}
	}
	
	/**
	 * Plays one random chatter clip for the current phase, unless it equals the last one played,
	 * in which case nothing plays on this call.
	 */
	public void play(int team, boolean inbattle)
	{
		if (soundPool!=null)
		{
			if (!modded)
			{
				//the first 42 basic clips are preparatory chatter, the rest battle chatter
				currentIndex=random.nextInt(maxbasicchatter);
				if (inbattle)
				{
					currentIndex%=160;
					currentIndex+=42;
				}
				else
				{
					currentIndex%=42;
				}
				if (currentIndex!=previousIndex)
				{
					previousIndex=currentIndex;
					soundPool.play(basicChatter[currentIndex],0.0f,0.1f,1,0,1.0f);
				}
			}
			else
			{
				if (inbattle)
				{
					// validfiles requires mybattle and myprep to be at least 1 before it sets
					// modded, so nextInt always gets a positive bound here.
					currentIndex=random.nextInt(mybattle);
					if (currentIndex!=previousIndex)
					{
						soundPool.play(chatterBattle[currentIndex],0.0f,0.25f,1,0,1.0f);
						previousIndex=currentIndex;
					}
				}
				else
				{
					currentIndex=random.nextInt(myprep);
					if (currentIndex!=previousIndex)
					{
						soundPool.play(chatterPrep[currentIndex],0.0f,0.25f,1,0,1.0f);
						previousIndex=currentIndex;
					}
				}
			}
		}
		
	}
	
	/**
	 * Releasing frees the loaded sounds; nulling the field turns later play and playfx calls into
	 * no-ops and makes a second end call harmless.
	 */
	public void end()
	{
		if (soundPool!=null)
		{
			try
			{
				soundPool.release();				
				soundPool=null;
			}
			catch (Exception e)
				{Log.w(TAG,"could not release sound pool");}
		}
	}
	
	/**
	 * Builds a preparatory and a battle folder for each of the five teams under the public Music
	 * directory; mkdirs leaves existing folders alone, and any failure is only logged so
	 * construction continues.
	 */
	private void initfolders()
	{
		//make sure the mod folders for every team are present on external storage
		try 
		{
		File myfile=new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)+"/stardancer/earthhope/preparatory");
		try{myfile.mkdirs();}catch (Exception e){Log.w(TAG,"error mkdir");}
		File myfile2=new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)+"/stardancer/earthhope/battle");
		try{myfile2.mkdirs();}catch (Exception e){Log.w(TAG,"error mkdir");}
		File myfile3=new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)+"/stardancer/aiosenti/preparatory");
		try{myfile3.mkdirs();}catch (Exception e){Log.w(TAG,"error mkdir");}
		File myfile4=new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)+"/stardancer/aiosenti/battle");
		try{myfile4.mkdirs();}catch (Exception e){Log.w(TAG,"error mkdir");}
		File myfile5=new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)+"/stardancer/mars/preparatory");
		try{myfile5.mkdirs();}catch (Exception e){Log.w(TAG,"error mkdir");}
		File myfile6=new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)+"/stardancer/mars/battle");
		try{myfile6.mkdirs();}catch (Exception e){Log.w(TAG,"error mkdir");}
		File myfile7=new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)+"/stardancer/hushami/preparatory");
		try{myfile7.mkdirs();}catch (Exception e){Log.w(TAG,"error mkdir");}
		File myfile8=new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)+"/stardancer/hushami/battle");
		try{myfile8.mkdirs();}catch (Exception e){Log.w(TAG,"error mkdir");}
		File myfile9=new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)+"/stardancer/outlander/preparatory");
		try{myfile9.mkdirs();}catch (Exception e){Log.w(TAG,"error mkdir");}
		File myfile10=new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)+"/stardancer/outlander/battle");
		try{myfile10.mkdirs();}catch (Exception e){Log.w(TAG,"error mkdir");}
		}
		catch (Exception e)
			{Log.w(TAG,"unable to setup folders for pilot chatter");}
	}
	
	/**
	 * Teams 1 to 5 map to earthhope, aiosenti, mars, hushami and outlander; any other team number
	 * leaves modded false, so the built-in chatter is used.
	 */
	private void checkmod(int team)
	{
		//check the team's folders on external storage for files named 1.ogg, 2.ogg, 3.ogg, ...
		//the mod is used when both folders hold only such files
		
		modded=false;
		if (team==1)
		{
			File file=new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)+"/stardancer/earthhope/preparatory");
			File file2=new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)+"/stardancer/earthhope/battle");
			validfiles(file,file2);
		}
		if (team==2)
		{
			File file=new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)+"/stardancer/aiosenti/preparatory");
			File file2=new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)+"/stardancer/aiosenti/battle");
			validfiles(file,file2);
		}
		if (team==3)
		{
			File file=new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)+"/stardancer/mars/preparatory");
			File file2=new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)+"/stardancer/mars/battle");
			validfiles(file,file2);
		}
		if (team==4)
		{
			File file=new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)+"/stardancer/hushami/preparatory");
			File file2=new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)+"/stardancer/hushami/battle");
			validfiles(file,file2);
		}
		if (team==5)
		{
			File file=new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)+"/stardancer/outlander/preparatory");
			File file2=new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)+"/stardancer/outlander/battle");
			validfiles(file,file2);
		}
	}
	
	/**
	 * Scans both folders and records the highest clip number in each. The mod is accepted only if
	 * both are readable directories, every entry ends in .ogg, and each folder yields a number of
	 * at least 1. For a battle folder holding 1.ogg, 2.ogg and 7.ogg, mybattle becomes 7.
	 */
	private void validfiles(File pfolder,File bfolder)
	{
		boolean foldersokay=true;
		if (pfolder.canRead()&&bfolder.canRead()&&pfolder.isDirectory()&&bfolder.isDirectory())
		{
			File[] blist=bfolder.listFiles();
			File[] plist=pfolder.listFiles();
			if (blist!=null)
			{
				int i;
				for (i=0;i<blist.length;i++)
				{
					String bfilename=blist[i].getName();
					if (bfilename!=null)
					{
						if (bfilename.endsWith(".ogg"))
						{
							//how many tracks do we have?
							String prefix=bfilename.substring(0,bfilename.length()-4);
							// Stripping the four characters of .ogg leaves the number; a name that
							// does not parse is only logged and does not reject the folder, and
							// numbers of 200 or more are ignored.
							try
							{
								int myint=Integer.decode(prefix);
								if (myint>mybattle&&myint<200)
								{
									mybattle=myint;
								}
							}
							catch (Exception e)
							{
								Log.w(TAG,"invalid file in folder");
							}
						}
						else
						{
							// Any entry not ending in .ogg, such as a subfolder, rejects the mod.
							foldersokay=false;
						}
					}
					else
					{
						foldersokay=false;
					}
				}
			}
			else
				{foldersokay=false;}
			if (plist!=null)
			{
				int i;
				for (i=0;i<plist.length;i++)
				{
					String pfilename=plist[i].getName();
					if (pfilename!=null)
					{
						if (pfilename.endsWith(".ogg"))
						{
							//how many tracks do we have?
							String prefix=pfilename.substring(0,pfilename.length()-4);
							try
							{
								int myint=Integer.decode(prefix);
								if (myint>myprep&&myint<200)
								{
									myprep=myint;
								}
							}
							catch (Exception e)
							{
								Log.w(TAG,"invalid file in folder");
							}
						}
						else
						{
							foldersokay=false;
						}
					}
					else
					{
						foldersokay=false;
					}
				}
			}
			else
				{foldersokay=false;}
		}
		else
			{foldersokay=false;}
		
		// The folder paths are set only here, so the constructor's modded branch always has both
		// paths and positive counts.
		if (foldersokay&&myprep>0&&mybattle>0)
		{
			modded=true;
			prepfolder=pfolder.getAbsolutePath();
			battlefolder=bfolder.getAbsolutePath();
		}
	}
}
