/*
 * Holds process-wide settings: a low-spec flag set by the viewer, development switches, server
 * endpoints, and folder names that are relative to a storage root. getStorageFolder chooses that
 * root. saveuserdata stores the user name, password and callsign in a fixed 300-byte file under
 * the app's private files directory, and readuserdata loads them back into the static acc fields.
 */
package com.cylara.geosword.common;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class Config {
	
	// This is identifying if the device should play at lower quality
	public static boolean ISLOWSPECDEVICE = false;
	
	// This class is for accessing any global variables
	public static final boolean DEVELOPMENTMODE = true;
	public static final boolean INDEVMODE = true;
	
	public static final boolean DEVMOVIECAPTUREMODE = false;
	public static final boolean DEVSCREENSHOTMODE = false;
	
	public static final String WEBPATH = "http://studio.example/convergence/game_php_pg_server2/pg_upload.php";
	public static final String WEBREPLAYTRANSFERPATH = "http://studio.example/convergence/game_php_pg_server2/pg_ep4_transfer.php";
	public static final String WEBREPLAYDOWNLOADPATH = "http://studio.example/convergence/battle_replays/";
	
	public static final String SUPPORTEMAIL = "contactus@studio.example";
	
	public static final String ACCOUNTFOLDER = "stardancer/user";
	
	/**
	 * Folder constants end in "/" so that file names can be appended directly; MENUMUSICFOLDER and
	 * BATTLEMUSICFOLDER do not end in one.
	 */
	public static final String GAMEFOLDER = "stardancer/";
	public static final String MODFOLDER = GAMEFOLDER + "mods/";
	
	public static final String DOWNLOADEDREPLAYFOLDER = GAMEFOLDER + "downloadedreplays/";
	public static final String INVITEFOLDER = GAMEFOLDER + "invites/";
	public static final String REPLAYFOLDER = GAMEFOLDER + "replays/";
	
	public static final String INVITEPREFIX = "spacebattleinvite_";
	public static final String REPLAYPREFIX = "spacebattlereplay_";
	
	public static final String DEBUGFOLDER = GAMEFOLDER + "debug/";

	public static final String SCREENSHOTFOLDER = GAMEFOLDER + "screengrabs/";
	public static final String MOVIECAPTUREFOLDER = GAMEFOLDER + "movieframes/";
	
	public static final String MENUMUSICFOLDER = GAMEFOLDER + "menumusic";
	public static final String BATTLEMUSICFOLDER = GAMEFOLDER + "battlemusic";
	
	public static final String AIOSENTICHATTER = GAMEFOLDER + "aiosenti/";
	/**
	 * BATTLECHATTER and PREPCHATTER have no GAMEFOLDER prefix, unlike the faction chatter folders
	 * around them.
	 */
	public static final String BATTLECHATTER = "battle";
	public static final String PREPCHATTER = "preparatory";
	public static final String HUSHAMICHATTER = GAMEFOLDER + "hushami/";
	public static final String EARTHHOPECHATTER = GAMEFOLDER + "earthhope/";
	public static final String OUTLANDERCHATTER = GAMEFOLDER + "outlander/";
	public static final String MARSCHATTER = GAMEFOLDER + "mars/";
	

	/**
	 * These stay empty until readuserdata finds a readable account file.
	 */
	public static String accuser = "";
	public static String accpass = "";
	public static String acccall = "";
	
	/**
	 * Returns the external storage root when media is mounted, and otherwise the app's private
	 * localstorage directory; the result always ends in "/" so folder constants can be appended to
	 * it.
	 */
	public static String getStorageFolder(Context c)
	{
		String s = Environment.MEDIA_MOUNTED;
        if(Environment.getExternalStorageState().equals(s)) 
        {
        	s = Environment.getExternalStorageDirectory().getAbsolutePath();
    		if(!s.endsWith("/"))
    		{
    			s = s+"/";
    		}
        }
        else
        {
        	File fd = c.getDir("localstorage", Context.MODE_PRIVATE);
        	s = fd.getAbsolutePath();
    		if(!s.endsWith("/"))
    		{
    			s = s+"/";
    		}
        }
        
        return s;
    }
	
	
	static public long getUniqueID(long curID)
	{
		// Adds the current time in milliseconds to curID. Two calls in the same millisecond with
		// the same curID return the same value.
		return System.currentTimeMillis() + curID;
	}
	
	static public long getUniqueID()
	{
		return System.currentTimeMillis();
	}
    
    public static void readuserdata(Context c)
    {
    	try {
			// create the output path just in case it doesnt exist
			File fd = null;
			fd = new File(c.getFilesDir().getAbsolutePath()+"/"+ACCOUNTFOLDER);
			fd.mkdirs();
			// If the folder cannot be created, the acc fields keep their previous values.
			if(!fd.exists() || !fd.isDirectory())
			{
				return;
			}
			else
			{
				FileInputStream in = null;
				try {
					File fi = new File(fd.getAbsolutePath()+"/"+"user.txt");
					in = new FileInputStream(fi);
					
					// Three 100-byte slots are read in the same order that saveuserdata writes
					// them.
					byte[] b = new byte[100];
					
					byte[] b2 = new byte[100];
					byte[] b3 = new byte[100];
					
					in.read(b);
					in.read(b2);
					in.read(b3);
					
					String s = new String(b, "UTF-8");
					String s2 = new String(b2, "UTF-8");
					String s3 = new String(b3, "UTF-8");
					
					// trim removes every char up to U+0020, which includes the zero padding. A
					// slot holding "bob" followed by 97 zero bytes becomes "bob".
					s = s.trim();
					s2 = s2.trim();
					s3 = s3.trim();
					
					// A missing file throws before these assignments run, so the fields stay
					// unchanged.
					accuser = s;
					accpass = s2;
					acccall = s3;
				} catch (Exception e) {
				}
				finally
				{
					if(in!=null)
					{
						try {
							in.close();
						} catch (Exception e) {
						}
					}
				}
			}
    	} catch (Exception e) {
		}
    }
    
    // The account file holds the password, so it is kept in the app's private storage
    public static void saveuserdata(Context c, String username, String userpass, String callsign)
    {
    	try {
			// create the output path just in case it doesnt exist
			File fd = null;
			String outputpath = ACCOUNTFOLDER;
			fd = new File(c.getFilesDir().getAbsolutePath()+"/"+outputpath);
			fd.mkdirs();
			if(!fd.exists() || !fd.isDirectory())
			{
				return;
			}
			else
			{
				File fo = new File(fd.getAbsolutePath()+"/"+"user.txt");
				
				FileOutputStream out = null;
				
				try {
					// fixed 100 byte slots for user name, password and callsign
					byte[] buffer = new byte[300];

					// Each value's bytes are copied in at offset 0, 100 or 200. Unused bytes stay
					// zero, and readuserdata trims them off.
					for(int i = 0; i < username.getBytes().length; i++)
					{
						buffer[i] = username.getBytes()[i];
					}
					for(int i = 0; i < userpass.getBytes().length; i++)
					{
						buffer[i+100] = userpass.getBytes()[i];
					}
					for(int i = 0; i < callsign.getBytes().length; i++)
					{
						buffer[i+200] = callsign.getBytes()[i];
					}
					
					// The file is opened, and so truncated, only after the buffer is filled; an
					// exception while copying leaves any existing file untouched.
					out = new FileOutputStream(fo);
					
					out.write(buffer);
				} catch (Exception e) {
				}
				finally
				{
					if(out!=null)
					{
						try {
							out.close();
						} catch (Exception e) {
						}
					}
				}
			}
    	} catch (Exception e) {
		}
    }

}
