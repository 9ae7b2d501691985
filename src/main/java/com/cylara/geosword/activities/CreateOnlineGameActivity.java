package com.cylara.geosword.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.cylara.geosword.R;
import com.cylara.geosword.common.StandardGameMenuActivity;
import com.cylara.geosword.common.UploadCompleteBroadcastReceiver;
import com.cylara.geosword.common.UploadService;

// activity to control creation of game
public class CreateOnlineGameActivity extends StandardGameMenuActivity {

	/**
	 * Upper bound on players per game: 8*2 = 16. Both the team-count check and the
	 * too-many-players check compare against it.
	 */
	private static final int MAXPLAYERS=8*2;
	
	// UI input controls
	private EditText [] txtinput=new EditText [1];
	/**
	 * Only index 3 is assigned, in setup(). The other slots stay null.
	 */
	private Spinner [] spninput=new Spinner [4];
	
	// broadcast receiver for results of an attempt to create a game
	private UploadCompleteBroadcastReceiver uploadreceiver=null;
	
	// game created attributes
	private int gameid=-1;
	/**
	 * This stays empty until a create result arrives. It is set to empty again for single-player
	 * games.
	 */
	private String gamekey="";
	private String gamename="";

	// true if single player local game
	private boolean singleplayer=false;

	// if true, doing back action
	private boolean goingback=true;
	
	// true when waiting for game to be created
	private boolean waiting=false;

	// individual string adapters for spinners
	private ArrayAdapter<String> numteamsadapter=null;
	// individual data structures for spinners
	private MySpinnerData numteamsdata=null;

	private Button btngo=null;
	private Button btnskirmish=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public void setup() {
		setContentView(R.layout.activity_createonlinegame);
		mainview=findViewById(R.id.frmlay_creategame);
		
		// set up video
		bvideolooped=true;
		bvidresid=R.raw.grnmov;
		bvideo=(SurfaceView) findViewById(R.id.surfacevidcreategame);
		
		//initialise broadcast receiver to pick up results of attempt to create a new game
		setreceiver();

		// set up spinners for game configuration
		txtinput[0]=(EditText)findViewById(R.id.input_gamename);
		txtinput[0].setTypeface(font);
		spninput[3]=(Spinner)findViewById(R.id.input_numteams);
		
		// set up number of teams spinner
		numteamsdata=new MySpinnerData(new int []{1,2,3,4,5}, 
				new String []{"Single Player","2 Teams","3 Teams","4 Teams","5 Teams"});
		// The adapter shows numteamsdata.txt, so a spinner position indexes the same slot in
		// numteamsdata.value.
		numteamsadapter=new ArrayAdapter<String>(this, R.layout.geo_spinner_layout, R.id.geo_spinner_text2, numteamsdata.txt);
		spninput[3].setAdapter(numteamsadapter);

		// back button
		btnback=(Button) findViewById(R.id.btnback2);
		btnback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				goingback=true;
				finish();
			}
		});
		
		// skirmish button
		btnskirmish=(Button) findViewById(R.id.btn_skirmish);
		btnskirmish.setTypeface(font);
		btnskirmish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onChangeActivity(9);
			}
		});
		
		// the go button
		btngo=(Button) findViewById(R.id.btn_create);
		btngo.setOnClickListener(new View.OnClickListener() {
			// on clicking the create game button
			@Override
			@SuppressLint("InlinedApi")
			public void onClick(View arg0) {
				// if currently attempting to create a game, can't do yet
				if (waiting) {
					// game is presumably being created...please wait
					newtoast("Please wait....trying to talk to database");
					return;
				}

				// now take setup info from the spinners
				int numteams,numfleets,minexp,maxexp,maxplayers,gameprivate;
				String gamename,gamepassword;
				long enddate;
				// Any exception here ends in the generic invalid-input toast. One example is a
				// spinner position of -1 (nothing selected) indexing the value array.
				try {
					// Position 0 maps to 1 team, which is treated as single player below. Position
					// n maps to n+1 teams.
					numteams=numteamsdata.value[spninput[3].getSelectedItemPosition()];
					gamename=txtinput[0].getText().toString();
					gamepassword="dummypass";
					// temp data:
					numfleets=1;
					minexp=0;
					maxexp=99999999;
					maxplayers=MAXPLAYERS;
					gameprivate=1;
					enddate=60;
					// set the game name display variable
					CreateOnlineGameActivity.this.gamename=gamename;
					// end data entry

					// validate input...
					if ((maxplayers<numteams)) {
						// must have enough players for the teams specified
						newtoast("Sorry - not enough players for the teams chosen!");
						return;
					}
					if (gamepassword.equals("")) {
						// private but no password...
						newtoast("Sorry - must specify password if game is private");
						return;
					}
					// Only an exactly empty name is rejected, so a name of spaces passes.
					if (gamename.equals("")) {
						// bad game name
						newtoast("Sorry - must specify a game name");
						return;
					}
					if (maxplayers>MAXPLAYERS) {
						// bad number of players
						newtoast("Too many players..");
						return;
					}
					if (maxexp<minexp) {
						// bad experience settings
						newtoast("Experience settings are incorrect");
						return;
					}
				} catch (Exception e) {
					// invalid inputs for some reason
					newtoast("Sorry - some of your inputs were invalid!");
					return;
				}
				
				// ok, can start the game creation process
				waiting=true;
				// The receiver reads singleplayer to blank the game key, so it must be set before
				// the service is started.
				if (numteams==1) {
					singleplayer=true;
				} else {
					singleplayer=false;
				}
				
				Intent serviceintent=new Intent(CreateOnlineGameActivity.this,UploadService.class);
				// FLAG_INCLUDE_STOPPED_PACKAGES exists from API 12, hence the version guard and
				// the InlinedApi suppression.
				if (Build.VERSION.SDK_INT>=12) {
					serviceintent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
				}
				// The action selects the request type in the service. The password extra is only
				// added when gameprivate is 1.
				serviceintent.setAction("com.cylara.geosword.common.UploadService.makenewgame");
				serviceintent.putExtra("com.cylara.geosword.common.UploadService.numteams",numteams);
				serviceintent.putExtra("com.cylara.geosword.common.UploadService.numfleets",numfleets);
				serviceintent.putExtra("com.cylara.geosword.common.UploadService.minexp",minexp);
				serviceintent.putExtra("com.cylara.geosword.common.UploadService.maxexp",maxexp);
				serviceintent.putExtra("com.cylara.geosword.common.UploadService.maxplayers",maxplayers);
				serviceintent.putExtra("com.cylara.geosword.common.UploadService.gameprivate",gameprivate);
				serviceintent.putExtra("com.cylara.geosword.common.UploadService.enddate",enddate);
				serviceintent.putExtra("com.cylara.geosword.common.UploadService.gamename",gamename);
				if (gameprivate==1) {
					serviceintent.putExtra("com.cylara.geosword.common.UploadService.gamepassword",gamepassword);
				}
				// The service echoes uid back, and the receiver treats any result carrying a
				// different uid as a failure.
				serviceintent.putExtra("com.cylara.geosword.common.UploadService.uniqueid", uid);
				// waiting stays true until a broadcast reaches the receiver or the screen pauses.
				// Until then every click only shows the wait toast.
				startService(serviceintent);
				newtoast("Uploading game data to server - please wait for a response....");
			}
		});
	}

	// set up broadcast receiver to obtain results create game attempt
	// inner broadcast receiver class - overrides onReceive()
	private void setreceiver() {
		// A create succeeds only with the result flag set, a matching uid, and a "gameid:gamekey"
		// string whose id part decodes.
		uploadreceiver=new UploadCompleteBroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// read the receiver extras
				boolean success=intent.getBooleanExtra("com.cylara.geosword.activities.CreateOnlineGameActivity.resultcode",false);
				// A missing uid extra reads as -1.
				long tuid=intent.getLongExtra("com.cylara.geosword.common.UploadService.uniqueid",-1);
				if (tuid!=uid) {
					Log.i("com.cylara.geosword.common.StandardGameMenuActivity","uid does not match");
					success=false;
				}
				final String createresult=intent.getStringExtra("com.cylara.geosword.activities.CreateOnlineGameActivity.gameid");
				// game was created if no error occurs and a gameid and game key are specified
				// check if something is returned in the createresult string
				if (createresult!=null) {
					if (success) {
						if (createresult.contains(":")) {
							try {
								// Integer.decode also accepts 0x, # and leading-0 forms. For
								// example, "42:abc" gives gameid 42 and key "abc". A non-numeric
								// id resets gameid to -1.
								gameid=Integer.decode(createresult.substring(0,createresult.indexOf(":")));
							} catch (Exception e) {
								gameid=-1;
							}
						}
					}
				}
				if (success && (gameid!=-1)) {
					try {
						gamekey=createresult.substring(createresult.indexOf(":")+1);
						Log.i("com.cylara.geosword.common.StandardGameMenuActivity","game key ok");
						// if it's a single player game, the key doesn't really matter
						// so just set it to an empty string instead
						if (singleplayer) {
							gamekey="";
						}
						// Key and name are stored per game id, for example under
						// "com.cylara.geosword.gamekey_42".
						saveprefs("com.cylara.geosword.gamekey_"+gameid,gamekey);
						// save the name as well so don't have to bother looking up from the server
						saveprefs("com.cylara.geosword.gamename_"+gameid, gamename);
					} catch (Exception e) {
						gamekey="invalid";
						Log.i("com.cylara.geosword.common.StandardGameMenuActivity","Invalid gamekey");
					}
					// attempt to launch the pre-game lobby activity now
					goingback=false;
					onChangeActivity(0);
				} else {
					// something went wrong
					goingback=true;
					// Authentication error 2 is checked before failure reason 8. Both read as -1
					// when absent.
					if (intent.getIntExtra("com.cylara.geosword.activities.CreateOnlineGameActivity.authenticationerror",-1)==UploadService.LOGIN_NOT_FOUND) {
						// failed because not logged in, so make user log in
						login();
					} else if (intent.getIntExtra("com.cylara.geosword.activities.CreateOnlineGameActivity.failurereasoncode",-1)==UploadService.CREATEERROR_TOOMANY) {
						newtoast("Warning - You have created too many games created in a short space of time.");
					} else {
						// some other problem
						newtoast("Something went wrong during the upload process.");
					}
				}
				// no longer waiting
				waiting=false;
			}
		};// end of inner class definition for broadcast receiver

		// register the receiver for this activity, attached to the intent launched by the upload service
		registerReceiver(uploadreceiver,new IntentFilter("com.cylara.geosword.activities.CreateOnlineGameActivity.makenewgame"));
	}

	// stateful callbacks
	@Override
	protected void onResume() {
		super.onResume();
		// set up the broadcast receivers
		if (uploadreceiver==null) {
			setreceiver();
		}
		setuphelp(R.string.htt_create,R.string.htxt_create,R.string.htt_create);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// destroy the broadcast receivers
		if (uploadreceiver!=null) {
			unregisterReceiver(uploadreceiver);
		}
		uploadreceiver=null;
		// a reply that comes while paused is lost, so the next click may ask again
		waiting=false;

		// if making the pre-game activity, don't do the exit routine
		if (isFinishing() && goingback) {
			// Only a finish with goingback still true returns to the main menu. Lobby transitions
			// clear it first.
			onChangeActivity(1);
		}
	}

	@Override
	public void onChangeActivity(int id) {
		super.onChangeActivity(id);
		// id 0 opens the lobby for the created game. id 9 opens it as a world campaign with no
		// game id or key. id 1 opens the main menu.
		if (id==0) {
			// change to pre-game lobby activity
			String [] teaminfo=new String[8];
			// Eight team slots: the first five end in "1" and the last three in "-1".
			for (int i=0; i<teaminfo.length; i++) {
				if (i<5) {
					teaminfo[i]="0|0|8|1";
				} else {
					teaminfo[i]="0|0|8|-1";
				}
			}
			startActivity(new Intent(this,PreGameLobbyActivity.class)
			.putExtra("com.cylara.geosword.activities.PreGameLobbyActivity.gameid", gameid)
			.putExtra("com.cylara.geosword.activities.PreGameLobbyActivity.teaminfo",teaminfo)
			.putExtra("com.cylara.geosword.activities.PreGameLobbyActivity.gamekey", gamekey)
			.putExtra("com.cylara.geosword.activities.PreGameLobbyActivity.gamename", gamename));
			finish();
		}
		if (id==9) {
			// change to pre-game lobby activity
			String [] teaminfo=new String[8];
			for (int i=0; i<teaminfo.length; i++) {
				if (i<5) {
					teaminfo[i]="0|0|8|1";
				} else {
					teaminfo[i]="0|0|8|-1";
				}
			}
			goingback=false;
			startActivity(new Intent(this,PreGameLobbyActivity.class)
			.putExtra("com.cylara.geosword.activities.PreGameLobbyActivity.teaminfo",teaminfo)
			.putExtra("com.cylara.geosword.activities.PreGameLobbyActivity.worldcampaign", true));
			finish();
		}
		if (id==1) {
			startActivity(new Intent(this,MainMenuActivity.class));
		}
	}

	// inner class MySpinnerData
	// Note - provides an int value and corresponding descriptive text attached to the int value
	// values are returned to the spinner selection object, and descriptions are used in the adapter
	private class MySpinnerData {
		public int [] value;
		public String [] txt;

		/**
		 * The arrays are stored as given. value[i] and txt[i] must describe the same option.
		 */
		public MySpinnerData(int[] vals, String[] strs) {
			super();
			value=vals;
			txt=strs;
		}
	}

}
