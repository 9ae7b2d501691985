/*
 * Plays looping menu music on its own background thread, driven by intents whose action is this
 * class's tag plus a suffix such as start, play, pause, muteon, muteoff or finish. onStartCommand
 * turns each action into a message for a handler that lives on that thread, and the handler cases
 * make the player calls. The first start builds the thread, which picks a track (a random readable
 * audio file from a public music folder, else a bundled asset) and prepares it asynchronously;
 * playback then begins in the prepared callback. The player, handler, running flag and mute flag
 * are static and shared between the main thread and the music thread. Finish quits the looper,
 * releases the player and stops the service, so the next start must rebuild everything.
 */
package com.cylara.geosword.common;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Random;

@SuppressLint("HandlerLeak")
public class MenuMusicService extends Service {

	/**
	 * Read whenever a volume is applied, so a player that is prepared or restarted while muted
	 * stays silent; only the mute handlers change it here.
	 */
	public static volatile boolean audiomuted = false;
	
	private final static String packagename = "com.cylara.geosword.common";
	/**
	 * Prefix of every intent action this service reacts to, for example TAG + ".play", and also
	 * the log tag.
	 */
	private final static String TAG = packagename +".MenuMusicService";

	/**
	 * True from the moment a start spawns the music thread until finish has run; a start while it
	 * is true does not build a second thread but cancels any pending finish and queues play.
	 */
	private volatile static boolean threadrunning = false;
	/**
	 * Null until the music thread has built it, and again once CMD_FINISH has quit its looper.
	 * Meanwhile every command except start is dropped.
	 */
	private static Handler handler;
	
	/**
	 * Message codes for the music thread's handler; onStartCommand also stores the same values in
	 * cmd.
	 */
	private final static int CMD_PLAY = 0;
	private final static int CMD_PAUSE = 1;
	private final static int CMD_FADEOUT = 2;
	private final static int CMD_FADEIN = 3;
	private final static int CMD_FINISH = 4;
	private final static int CMD_START = 5;
	
	private final static int CMD_MUTEON = 6;
	private final static int CMD_MUTEOFF = 7;
	
	/**
	 * Last command code set by onStartCommand on the main thread; volatile because the music
	 * thread reads it too.
	 */
	private volatile int cmd = -1;
	
	// volume at which to turn music up when not muted
	private final float volume = (float) (1.0 - Math.log(80.0) / Math.log(100.0));


	// if the custom music folder exists, use that instead of the standard music files
	private volatile boolean usecustommusic = false;
	/**
	 * Absolute path chosen by checkcustommusic; used only while usecustommusic is true, when it is
	 * passed to setDataSource.
	 */
	private String custommusicfilename = "";
	
    /**
     * The single player; initmusic replaces it and finishmusic releases and clears it.
     */
    private static MediaPlayer menumediaplayer;
    // Set once the current player has finished preparing
    private static volatile boolean musicprepared = false;
    
    /**
     * Fetched on first use by loadaudiotrack and, being static, kept for later service instances.
     */
    private static AssetManager assetmgr = null;
    
    public MenuMusicService() {
	}
    
    public void onCreate() {

     }

	/**
	 * The service is start-only and cannot be bound; clients drive it solely through startService
	 * intents.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
    /**
     * Each action is tested in its own if; an action that matches none, a null intent or a null
     * action is ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	
    	
    	// After the system recreates this sticky service it may deliver a null intent, which is
    	// skipped, so nothing plays until the next start.
    	if (intent != null) {
    		String action = intent.getAction();
    		if (action != null) {
    			
    			if (action.equals(TAG + ".start")) {
    				cmd = CMD_START;
    				// Only the first start, or the first after a finish has run, creates the
    				// thread; the flag is set before the thread starts so a second start meanwhile
    				// does not spawn another.
    				if (!threadrunning) {
    					threadrunning = true;
    				new Thread(new Runnable() {
	   					public void run() { 
	   						
	   						// The player is set up before the looper exists, so the first track
	   						// begins in onPrepared without any play message.
	   						initmusic();
	       					
	        				// Gives this thread a message queue so the Handler built below is
	        				// bound to it rather than to the main thread.
	        				Looper.prepare();
	        				
	        				handler = new Handler() { 
	                			public void handleMessage(Message msg) {
	                				switch(msg.what) {
		                				case CMD_FINISH:
		                					
		                					// The player is released before the queue is cleared
		                					// and the looper quit, so no later message reaches it.
		                					finishmusic();
				                    		handler.removeCallbacksAndMessages(null); 												// remove any other messages in the handler queue
		                					// Quitting makes Looper.loop below return, which lets
		                					// the thread end.
		                					handler.getLooper().quit();								
				                    		// The next start builds a new thread and handler, so no
				                    		// command is sent to this quit looper meanwhile.
				                    		handler = null;
				                    		threadrunning = false;
				                    		// Stops the service; static fields such as audiomuted
				                    		// and assetmgr keep their values into the next start.
				                    		MenuMusicService.this.stopSelf();
				                    		break;
		                					
		
		                				case CMD_PLAY:
				                    		// Clearing the queue also cancels a delayed finish
				                    		// posted by the finish or instantkill actions, so play
				                    		// keeps the music alive.
				                    		handler.removeCallbacksAndMessages(null); 												// remove any other messages in the handler queue
	                						if (menumediaplayer != null) { // menu player active
	                							try {
				                					// A player still preparing is started by onPrepared;
				                					// start here would put it in its error state.
				                					if (musicprepared && !menumediaplayer.isPlaying()) {
				                						
				                						menumediaplayer.start(); 
				           
				                						// volume is 1 - ln80/ln100, about 1 - 0.952 = 0.048
				                						// of full scale.
				                						if (!audiomuted) menumediaplayer.setVolume(volume, volume);
				                						else menumediaplayer.setVolume(0, 0);
				                					}
				                				} catch (Exception e) {
				                					// A player exception only drops this command; the
				                					// thread keeps running.
				                					Log.e(TAG, "music player in wrong state");
				                				}	                						
	                						}
	                						else { Log.w(TAG, "Music player should be available but isn't"); }
		                					
				                    		break;
		                					
		                					
		                					
		                				case CMD_PAUSE:
		                					
				                    		// Pause also empties the queue, including a pending
				                    		// finish.
				                    		handler.removeCallbacksAndMessages(null); 												// remove any other messages in the handler queue
	                						if (menumediaplayer != null) { 					// menu player active
	                							try {
													if (menumediaplayer.isPlaying()) {
														menumediaplayer.pause(); 
													}
												} catch (Exception e) { Log.e(TAG, "music player in wrong state"); }
	                								
	                						}
	                						else { Log.w(TAG, "Music player should be available but isn't"); }
	
				                    		break;
				                    		
		                				// Unlike play and pause, mute leaves the queue alone, so a
		                				// pending finish still fires.
		                				case CMD_MUTEON:
		                					if (menumediaplayer != null) {
		                						
		                						try {
			                						Log.i(TAG, "muting audio");
			                						// The flag changes before setVolume, so later plays
			                						// and prepares stay silent even if this call throws.
			                						audiomuted = true;
			                						menumediaplayer.setVolume(0,0);
			                						Log.i(TAG, "audio muted");
		                						}
		                						catch (Exception e) {
		                							Log.e(TAG, "music player in wrong state");
		                						}
		                					}
		                					
		                					else { Log.w(TAG, "Music player should be available but isn't"); }
		                					
		                					break;
		                					 
		                					
		                				case CMD_MUTEOFF:
		                					if (menumediaplayer != null) {
		                						try {
			                						Log.i(TAG, "unmuting audio");
			                						// Cleared before setVolume, so later plays use the
			                						// normal volume even if this call throws.
			                						audiomuted = false;
			                						menumediaplayer.setVolume(volume,volume);
			                						Log.i(TAG, "audio unmuted");
		                						}
		                						catch (Exception e) {
		                							Log.e(TAG, "music player in wrong state");
		                						}
		                					}
		                					
		                					else { Log.w(TAG, "Music player should be available but isn't"); }
		                					
		                					break;
		                					
		                					
		                							
		                							
		                				// Any code without its own case only empties the queue.
		                				default:
				                    		
				                    		handler.removeCallbacksAndMessages(null); 												// for the default case, remove any other messages in the handler queue
		
		                					break;
	                				}
	                			}
	                		};
	                		
	                	    Looper.loop(); 
	                		
	                	    // runs once the looper has quit
	                        Message msg = new Message();
	                        msg.what = cmd;
	                        if (handler != null) handler.sendMessage(msg);
	        
	    				}}).start();
    				
    				} else { // already running 

	                	// Null while the thread has not yet built its handler or has just quit;
	                	// the start then sends nothing.
	                	if (handler != null) { // set in the loop before music starts..
		                    
		                        try {
		                            // Cancels a finish still waiting out its delay, so a start
		                            // within that window keeps the current player.
		                            handler.removeMessages(CMD_FINISH);
		                        }
		                        catch (Exception e) {
		                        	Log.e(TAG, "Error - failed to cancel finish command");
		                        }
		                        
		                        try {
			                        Message msgplay = new Message();
			                        msgplay.what = CMD_PLAY;
			                        // Resumes a paused player; the musicprepared and isPlaying
			                        // checks in the play case leave a preparing or playing one
			                        // untouched.
			                        handler.sendMessage(msgplay);
	                        
		                        }
		                        catch (Exception e) {
		                        	Log.e(TAG, "Error - failed to play music 123");
		                        }
	                	}
    					
    				}
    				
    			}
    			
    			
    			
	    		// Mute changes are queued to the music thread like other commands; with no handler
	    		// the request is dropped and audiomuted keeps its value.
	    		if (action.equals(TAG + ".muteon")) {   			
	                    try {
	                    	cmd = CMD_MUTEON; 
	                        Message msg = new Message();
	                        msg.what = cmd;
	                        if (handler != null) handler.sendMessage(msg);
	                    	
	                    } catch (Exception e) { Log.w(TAG, "handler problem when muting"); }
	                    
	    		}		    	
	    		

	    		if (action.equals(TAG + ".muteoff")) {   			
	                    try {
	                    	cmd = CMD_MUTEOFF; 
	                        Message msg = new Message();
	                        msg.what = cmd;
	                        if (handler != null) handler.sendMessage(msg);
	                    	
	                    } catch (Exception e) { Log.w(TAG, "handler problem when unmuting");}
	                    
	    		}		 

	    		
	    		if (action.equals(TAG + ".play")) {   			
                    cmd = CMD_PLAY; 
                    Message msg = new Message();
                    msg.what = cmd;
                    if (handler != null) handler.sendMessage(msg);
	    		}
	    		
	    		if (action.equals(TAG + ".pause")) {
                    cmd = CMD_PAUSE;

                    Message msg = new Message();
                    msg.what = cmd;
                    if (handler != null) handler.sendMessage(msg);
	    		}
	    		
                        			                    		
	    		if (action.equals(TAG + ".fadeout")) {
                    cmd = CMD_FADEOUT;

                    Message msg = new Message();
                    msg.what = cmd;
                    if (handler != null) handler.sendMessage(msg);
	    		}

	    		if (action.equals(TAG + ".fadein")) {
                    cmd = CMD_FADEIN;

                    Message msg = new Message();
                    msg.what = cmd;
                    if (handler != null) handler.sendMessage(msg);
	    		}
	    		

	    		// Finish is posted with a 2750 ms delay, instantkill with 1000 ms, so a start,
	    		// play or pause arriving in that window cancels it.
	    		if (action.equals(TAG + ".finish")) {
                    cmd = CMD_FINISH;

                    Message msg = new Message();
                    msg.what = cmd;
                    if (handler != null) {
                    	handler.sendMessageDelayed(msg, 2750);
                    }
	    		}
	    		
	    		if (action.equals(TAG + ".instantkill")) {
                    cmd = CMD_FINISH;

                    Message msg = new Message();
                    msg.what = cmd;
                    if (handler != null) {
                    	handler.sendMessageDelayed(msg, 1000);
                    }
	    		}
	    		
    			
    		}
    	}
    	
    	// START_STICKY asks the system to recreate the service after it is killed; the recreated
    	// call may carry a null intent, which the check above ignores.
    	return START_STICKY;
    }

    
    /**
     * Does nothing without a player; stop is tried only while playing, and release and clearing
     * still follow if stop throws.
     */
    private static void finishmusic() {
		if (menumediaplayer != null) {
            Log.i(TAG, "ending any music");
            try {
            	if (menumediaplayer.isPlaying()) menumediaplayer.stop();
            }
            catch (Exception e) {
            	Log.e(TAG, "Music player not in right state");
            }
            
            Log.i(TAG, "Releasing music player");
            menumediaplayer.release();		                            		// release resources to avoid memory being held
            menumediaplayer = null;
		}    	
    }
    
    
    /**
     * Runs on the music thread before its looper starts; it first discards any earlier player, so
     * one exists at a time.
     */
    private void initmusic() {
    	
		if (menumediaplayer != null) {
            Log.i(TAG, "Releasing music player");
            menumediaplayer.release();		                            					// release resources to avoid memory being held
            menumediaplayer = null;
		}	            		
        
        Log.i(TAG, "new media player");
        // Cleared before the new player is made so the play case cannot start it until onPrepared
        // marks it ready.
        musicprepared = false;
        menumediaplayer = new MediaPlayer();
    	// Leaves the fresh player in the idle state that setDataSource needs.
    	menumediaplayer.reset();

    	
        Log.i(TAG, "setting stream type and volume music player");
    	menumediaplayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    	
    	// Either way the player ends up at zero volume here; onPrepared applies the real level
    	// when playback starts.
    	if (!audiomuted) menumediaplayer.setVolume(volume, volume); // first ensure some volume	                                        
    	menumediaplayer.setVolume(0, 0); // then mute                                        

    	// Returning true marks the error handled, so the completion listener is not called; the
    	// error is only logged.
    	menumediaplayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
    		public boolean onError(MediaPlayer mp, int what, int extra) {
    			Log.e(TAG,"Error with media player:what:" + what+ " extra:" + extra);
    			return true;
    		}
    	});
     
    	
    	// Must come before loading, since loadaudiotrack reads usecustommusic and
    	// custommusicfilename.
    	checkcustommusic();
    	
		loadaudiotrack();
    	
    }
    
    
    /**
     * Chooses one readable file ending in mp3, ogg or m4a at random in two passes: the first
     * counts matches, the second walks to the chosen one; any exception leaves the bundled asset
     * in use.
     */
    private void checkcustommusic() {

    	// Reset on each start so a folder emptied since the last run falls back to the bundled
    	// track.
    	usecustommusic = false;
    	
    	try {
    		
    	    File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC) + "/stardancer" + "/menumusic");
    	    
    	    try {
    	    	// Creates the folder if it is missing; a failure is only logged and the
    	    	// isDirectory check below decides.
    	    	folder.mkdirs();
    	    } catch (Exception e) {
    	    	Log.w(TAG, "error mkdir");
    	    }
    	    
    	    
    	    if (folder.isDirectory()) {

    	    	if (folder.canRead()) {
    	    		Log.d(TAG, "custom folder exists");

    	    		File[] flist = folder.listFiles();
    	    		if (flist != null) {
    	    		
    	    		Log.d(TAG, "files in folder");
    	    		
    	    		int mcount = 0;
    	    		
    	    		int i, is = flist.length;
    	    		
    	    		for (i = 0; i < is; i++) {
    	    			Log.d(TAG, "looping files");
    	    			
    	    			File f = flist[i];
    	    			if (f.isFile() && f.canRead()) {
    	    				Log.d(TAG, "file is a file");
    	    				// Suffix test is on the full path, case-sensitive and without a dot.
    	    				if ( (f.getAbsolutePath().endsWith("mp3")) || (f.getAbsolutePath().endsWith("ogg")) || (f.getAbsolutePath().endsWith("m4a")) ) {
    	    					Log.d(TAG, "file is audio");
    	    					mcount++;
    	    				}
    	    			}
    	    		}
    	    		
    	    		if (mcount > 0){ // at least one audio file available
    	    			Log.d(TAG, "mcount more than zero");
    	    			
		    	    	Random mrand = new Random();
		    	    	// nextInt(mcount) gives 0 to mcount-1, so mindex runs 1 to mcount; with 3
		    	    	// audio files and nextInt returning 1, mindex is 2.
		    	    	int mindex = mrand.nextInt(mcount) + 1;
		    	    	
    	    			for (i = 0; i < is; i++) {
    	    				Log.d(TAG, "counting again");
    	    				
    	    				File f = flist[i];
   	    					if (f.isFile() && f.canRead()) {
   	    						Log.d(TAG, "is a file again");
   	    					// This filter must match the counting pass exactly, or mindex might
   	    					// never reach zero and no file would be chosen.
   	    					if ( (f.getAbsolutePath().endsWith("mp3")) || (f.getAbsolutePath().endsWith("ogg")) || (f.getAbsolutePath().endsWith("m4a")) ) {
   	    						Log.d(TAG, "is audio files");
	    		   				// Counts down through matching files; with mindex 2 the second
	    		   				// match is taken.
	    		   				mindex--;
	    		   				if (mindex == 0) { 
	    		   					custommusicfilename = f.getAbsolutePath();
	    		   					usecustommusic = true; 
	    		   					break;
	    		   				}
	    		   			}
   	    					}
    	    			}
    	    		}
    	    		}
    	    	}
    	    }
           	    
    	    
		} catch (Exception e) {
			Log.e(TAG, "error checking custom music");
		}
    	
    
    }
    
    /**
     * Gives the player its data source, the custom file or the bundled asset, then starts
     * asynchronous preparation; if neither source opens, the player stays idle and nothing plays.
     */
    private void loadaudiotrack() {
    	
		if (menumediaplayer != null) {
			
	    	AssetFileDescriptor fd = null;
	    	if (!usecustommusic) {
				try {
					String fn = "music/menutheme1.ogg";

					// getAssets needs this service as a Context, so loading cannot be static like
					// finishmusic.
					if (assetmgr == null) assetmgr = getAssets();
					fd = assetmgr.openFd(fn);
					
				} catch (IOException e) {
					e.printStackTrace();
				}
	    	}

	    	if ( (fd != null) || (usecustommusic) ) {
            
	            try { 
	            	Log.i(TAG, "setting data source for music");
                      if (fd != null) { 
	                    	// The asset is passed as an offset and length inside the packaged file
	                    	// rather than as a path.
	                    	menumediaplayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(),fd.getLength());  // open connection to file track
	                    	fd.close();
                      }
                      else {
	                    	menumediaplayer.setDataSource(custommusicfilename);
                      }
                      
	                  	// Set before prepareAsync so the ready event cannot be missed.
	                  	menumediaplayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
	        	    		@Override
	        	    		public void onPrepared(MediaPlayer mp) {
	        	    			// A player that has since been replaced by initmusic or released
	        	    			// by finishmusic must not start.
	        	    			if (menumediaplayer == mp) {
	        	    				musicprepared = true;
	    	            			mp.start();
	
	    							if (!audiomuted) mp.setVolume(volume, volume);
	    	            							
	    	        				else mp.setVolume(0, 0);
	        	    			}
	        	    		}
	                  	});
         	    		         	    	       	                    
	                  	// The one chosen track repeats; a new random pick happens only when a new
	                  	// thread starts.
	                  	menumediaplayer.setLooping(true);
	                  	// Returns at once; playback begins in onPrepared.
	                  	menumediaplayer.prepareAsync();

	            }
	            catch (IllegalArgumentException e) { e.printStackTrace(); Log.e(TAG, "Error opening music file - illegala rgument"); }
	            catch (IllegalStateException e) { Log.e(TAG, "Error opening music file- illegal state"); e.printStackTrace(); }
				catch (IOException e) { Log.e(TAG, "Error opening music file - io exception"); e.printStackTrace();}
            
	            if (fd != null) try {
	            	fd.close();
	            } catch (IOException e) { Log.i(TAG, "Error closing audio file - potentially already closed"); }
            
	    	}
	    }
	}

}
