/*
 * Lists the player's existing games from the server and lets them pick one to continue. setup()
 * builds the screen with its controls disabled, registers the list receiver and asks UploadService
 * for the list. The receiver parses the reply on a worker thread into parallel arrays of game,
 * player and team ids plus titles, then fills the spinner and enables the controls on the UI
 * thread. Continue passes the selected ids to InGameFrontMenuActivity, while back or finishing
 * goes to MainMenuActivity. A LOGIN_NOT_FOUND reply triggers login(), and onResume then requests
 * the list again.
 */
package com.cylara.geosword.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.cylara.geosword.R;
import com.cylara.geosword.common.StandardGameMenuActivity;
import com.cylara.geosword.common.UploadCompleteBroadcastReceiver;
import com.cylara.geosword.common.UploadService;

import java.util.ArrayList;
import java.util.Arrays;

public class ContinueGameActivity extends StandardGameMenuActivity {
	
	/**
	 * A value of -1 means nothing has been chosen; continuing needs both the game id and the
	 * player id set.
	 */
	private int gameid = -1;
	private int playerid = -1;
	private int teamid = -1;
	
	/**
	 * When true, finishing this activity opens the main menu; starting a game sets it to false so
	 * onPause does not also open the main menu.
	 */
	private volatile boolean goingback = true;
	
	private volatile boolean waiting = false;
	/**
	 * Parallel arrays indexed by spinner position, written by the parsing thread and read on the
	 * UI thread.
	 */
	private volatile int[] gameslist = null;
	private volatile int[] playerlist = null;
	private volatile int[] teamlist = null;
	private String[] gametitles = null;
    private ArrayAdapter<String> gameadapter = null;
    
	private UploadCompleteBroadcastReceiver listreceiver = null;
	
	private Button btncontinue = null;
	private Spinner spngameslist = null;
	private ProgressBar progwheel = null;
	
	/**
	 * Set after the server reports an unknown login, so onResume fetches the list again even if
	 * the login status looks unchanged.
	 */
	private boolean loginaskedfor = false;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	}
	
	@Override
    public void setup() {
        setContentView(R.layout.activity_continuegame);
        
        mainview = findViewById(R.id.frmlay_continuegame);
        bvidresid = R.raw.contmov;
        bvideo = (SurfaceView) findViewById(R.id.vidsurfacecontinuegame);
        
        // Registered before the request is sent so the reply can be caught.
        setreceiver();
        
        progwheel = (ProgressBar) findViewById(R.id.progressbar2);
        progwheel.setVisibility(View.VISIBLE);
        spngameslist = (Spinner) findViewById(R.id.spnlistofexistingames);
        spngameslist.setEnabled(false);
        
        btnback = (Button) findViewById(R.id.btnback1);
        btnback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goingback = true;
				finish();
			}
		});
        
        btncontinue = (Button) findViewById(R.id.btncontinuegame);
        btncontinue.setEnabled(false);
        btncontinue.setOnClickListener(new View.OnClickListener(){
        	@Override
        	public void onClick(View v) {
        		// The button is enabled only after a parsed reply, so the arrays exist by the time
        		// this runs.
        		if(gameslist.length > 0 && playerlist.length > 0 && teamlist.length > 0) {
                	try {
	                	gameid = gameslist[spngameslist.getSelectedItemPosition()];
						playerid = playerlist[spngameslist.getSelectedItemPosition()];
						teamid = teamlist[spngameslist.getSelectedItemPosition()];
                	} catch(Exception e) {}//fail safe invalid selection
                	if(gameid != -1 && playerid != -1) {
	                	onChangeActivity(1);
                	}
        		}
        	}
        });
        
        requestlist();
	}
	
	@SuppressLint("InlinedApi")
	private void requestlist() {
		// Only one request is in flight at a time; the waiting flag is cleared by the receiver.
		if(waiting) {
			newtoast("Please wait....trying to talk to database");
		} else {
			waiting = true;
			
			newtoast("Please wait....retrieving games from server");
			
			Intent serviceintent = new Intent(this,UploadService.class);
    		if(Build.VERSION.SDK_INT >= 12) {
    			serviceintent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
    		}
    		serviceintent.setAction("com.cylara.geosword.common.UploadService.continue.load");
    		serviceintent.putExtra("com.cylara.geosword.common.UploadService.uniqueid",uid);
    		startService(serviceintent);
		}
	}
	
	@SuppressLint("InlinedApi")
	private void requestlist(boolean send) {
		if(send) {
			newtoast("Please wait....retrieving games from server");
			Intent serviceintent = new Intent(this,UploadService.class);
    		if(Build.VERSION.SDK_INT >= 12) {
    			serviceintent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
    		}
    		serviceintent.setAction("com.cylara.geosword.common.UploadService.continue.load");
    		serviceintent.putExtra("com.cylara.geosword.common.UploadService.uniqueid",uid);
    		startService(serviceintent);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		setreceiver();
		// The list is fetched again only when logged in and either the status changed or a login
		// was requested after an auth error.
		if(isloggedin()) {
			if(loginstatuschanged() || loginaskedfor) {
				loginaskedfor = false;
			    requestlist(true);
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// While paused the receiver is unregistered, so replies arriving then are not received;
		// onResume registers it again.
		if(listreceiver != null) unregisterReceiver(listreceiver);
		listreceiver = null;
		if(isFinishing() && goingback) {
			onChangeActivity(0);
		}
	}
	
	@Override
	public void onChangeActivity(int id) {
		super.onChangeActivity(id);
		// Any nonzero id starts the game screen with the three ids; 0 opens the main menu.
		if(id != 0) {
			goingback = false;
			startActivity(new Intent(ContinueGameActivity.this,InGameFrontMenuActivity.class)
            		.putExtra("com.cylara.geosword.common.UploadService.gameid",gameid)
            		.putExtra("com.cylara.geosword.common.UploadService.playerid",playerid)
            		.putExtra("com.cylara.geosword.common.UploadService.teamid",teamid)
            		);
			finish();
		}
		if(id == 0) {
			startActivity(new Intent(this,MainMenuActivity.class));
		}
	}
	
    private void setreceiver() {
		if(listreceiver == null) {
			listreceiver = new UploadCompleteBroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
	        		// A missing result reads as false and takes the failure branch.
	        		boolean success = intent.getBooleanExtra("com.cylara.geosword.activities.ContinueGameActivity.resultcode",false);

	        		if(success) {
	        			final String data = intent.getStringExtra("com.cylara.geosword.activities.ContinueGameActivity.games");
	        			if(data != null) {
	        				if(!data.equals("")) {
	        					//parse the list on a background thread
	        			        new Thread(new Runnable(){
	        			        	public void run() {
	        			        		// Entries are separated by ':' and fields by '|', with
	        			        		// game id at 0, team id at 1, player id at 2 and title at
	        			        		// 4. For example, "12|3|7|x|Alpha:15|1|9|y|Beta" gives
	        			        		// games {12,15}, teams {3,1}, players {7,9} and titles
	        			        		// {Alpha,Beta}.
	        			        		String[] games = data.split(":");
	        			        		if(games != null && games.length > 0) {
	        			        			//data needed: gid, tid, pid, gtitle
	        			        			gametitles = new String[games.length];
	        			        			gameslist = new int[games.length];
	        			        			playerlist = new int[games.length];
	        			        			teamlist = new int[games.length];
	        			        			for(int i = 0; i < games.length;i++) {
	        			        				String[] fields = games[i].split("\\|");
	        			        				if(fields != null && fields.length > 0) {
	        			        					gametitles[i] = fields[4];
	        			        					try {
			        			        				// Integer.decode also accepts hex ("0x1F") and octal
			        			        				// ("010" is 8); a parse failure leaves the rest of
			        			        				// that entry at 0 and parsing moves on to the next
			        			        				// entry.
			        			        				gameslist[i] = Integer.decode(fields[0]);
			        			        				playerlist[i] = Integer.decode(fields[2]);
			        			        				teamlist[i] = Integer.decode(fields[1]);
	        			        					} catch(Exception e) {}
	        			        				}
	        			        			}
	        			        		}
	                					if(gametitles != null && gametitles.length > 0) {
	                						runOnUiThread(new Runnable() {
	                							public void run() {
	                								progwheel.setVisibility(View.INVISIBLE);
	                							    // The first reply creates the adapter and enables
	                							    // the controls; later replies, such as after a
	                							    // re-login, replace its contents in place.
	                							    if(null == gameadapter) {
	                							    	gameadapter = new ArrayAdapter<String>(ContinueGameActivity.this,R.layout.geo_spinner_layout,R.id.geo_spinner_text2,new ArrayList<String>(Arrays.asList(gametitles)));
	                							    	spngameslist.setEnabled(true);
	        				            			btncontinue.setEnabled(true);
	                								    spngameslist.setAdapter(gameadapter);
	                							    } else {
	                							    	gameadapter.clear();
	                							    	for(int i = 0; i < gametitles.length;i++) {
	                							    		gameadapter.add(gametitles[i]);
	                							    	}
	                							    	gameadapter.notifyDataSetChanged();
	                							    }
	                							}
	                						});
	                					}
	                					// Both flags are reset on the worker thread right after
	                					// the UI update is posted.
	                					goingback = true;
	                					waiting = false;
	        					    }}).start();
	        				} else {
	        					// An empty string means the player has no games to continue.
	        					goingback = true;
	        					newtoast("No games currently available");
	        					runOnUiThread(new Runnable() {
	        						public void run() {
	        							progwheel.setVisibility(View.INVISIBLE);
	        						}
	        					});
	        				}
	        			} else {
	        				goingback = true;
		        			newtoast("No games currently available");
	        				runOnUiThread(new Runnable() {
	        					public void run() {
	        						progwheel.setVisibility(View.INVISIBLE);
	        					}
	        				});
	        			}
	        		} else {
	                	goingback = true;
	                	waiting = false;
	                	// This error code separates a missing login from other failures.
	                	int err = intent.getIntExtra("com.cylara.geosword.activities.ContinueGameActivity.authenticationerror",-1);
	                	if(err == UploadService.LOGIN_NOT_FOUND) {
	                		loginaskedfor = true;
	                		login();
	                	} else {
	                		newtoast("Something went wrong during the upload process.");
	                	}
	                	runOnUiThread(new Runnable() {
	    					public void run() {
	    						progwheel.setVisibility(View.INVISIBLE);
	    					}
	    				});
	        		}
				}
			};
			// Listens only for the continue-list load broadcast.
			registerReceiver(listreceiver,new IntentFilter("com.cylara.geosword.activities.ContinueGameActivity.load"));
		}
	}
	
}
