/*
 * Runs the in-game menu screen for one game, identified by game, player and team ids read from the
 * launching intent, and lists the battle replays stored on the device. `setup` builds the buttons
 * and the first replay rows from prefs and files on storage. Each `onResume` registers a broadcast
 * receiver and asks `UploadService` for the battle list. Replies that carry this activity's uid
 * add rows for battles already downloaded and ask the service to fetch the rest. The `goingback`
 * flag decides whether finishing opens the main menu, and `waiting` blocks a second list request
 * while one is pending.
 */
package com.cylara.geosword.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cylara.geosword.R;
import com.cylara.geosword.common.Config;
import com.cylara.geosword.common.MenuMusicService;
import com.cylara.geosword.common.StandardGameMenuActivity;
import com.cylara.geosword.common.UploadCompleteBroadcastReceiver;
import com.cylara.geosword.common.UploadService;

import java.io.File;

public class InGameFrontMenuActivity extends StandardGameMenuActivity {

	/**
	 * Ids default to -1, which stays when no launching extra supplies them.
	 */
	private int gameid = -1;
	private int playerid = -1;
	private int teamid = -1;
	
	private String gamekey = "";
	private String gamename = "";
		
	/**
	 * True when `laybattles` has the content description "tablet"; replay rows then get a top
	 * margin of 30 instead of 60.
	 */
	private boolean istablet = false; //used in dynamically generating the replay list
	
	/**
	 * Cleared before each start of another screen, so `onPause` does not also open the main menu;
	 * set again by the back button and by every service reply.
	 */
	private volatile boolean goingback = true; //when true, finishing this activity returns to the main menu
	
	/**
	 * Set in requestlist and cleared in the receiver, when a reply carrying this activity's uid
	 * arrives, and in onPause. A second request while one is still pending just shows a toast.
	 */
	private volatile boolean waiting = false; //to serialize important requests
	
	private Button btnfleet = null; //button to go to InspectFleetActivity
	private Button btnresearch = null; //button to go to ResearchActivity
	private Button btninvite = null; //button to go to InviteActivity
	
	private LinearLayout laybattles = null; //place to drop links to battes
	private TextView txtreplayhelp1 =  null; //basic replay description
	private TextView txtreplayhelp2 = null; //additional replay help text
	
	private Button btntoggleaudio = null; //toggles the menu music on and off
	private ScrollView scrreplay = null; //the space in which the repays are listed
	
	/**
	 * Has one slot per stored link, and a slot is filled only when its row is added, so skipped
	 * entries stay null; the receiver reads it to avoid adding a row twice.
	 */
	private String[] battlesondevice = null; //id's of battles already downlaoded to device
	
	/**
	 * Null whenever unregistered; `setreceiver` creates and registers it only while null, so
	 * `setup` and `onResume` both calling it registers it once.
	 */
	private UploadCompleteBroadcastReceiver receiver = null; //deals with callback from service
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void setup() {
		setContentView(R.layout.activity_ingamefrontmenu);
		mainview = findViewById(R.id.frmlay_ingamemenulayout);
		
		bvidresid = R.raw.mnumov; 
		bvideolooped = true;
		bvideo = (SurfaceView) findViewById(R.id.surfacevidingamefrontmenu);
				
		setreceiver();
		
		btnfleet = (Button) findViewById(R.id.btn_fleets);
		btnresearch = (Button) findViewById(R.id.btn_research);
		btninvite = (Button) findViewById(R.id.btn_invite);
		
		laybattles = (LinearLayout) findViewById(R.id.laybattles);
		if (laybattles!=null) {
			if (laybattles.getContentDescription().equals("tablet")) { istablet=true; }
		}
		
		scrreplay = (ScrollView) findViewById(R.id.scrollreplay2);
		txtreplayhelp1 = (TextView) findViewById(R.id.txtreplayhelp1);
		txtreplayhelp2 = (TextView) findViewById(R.id.txtreplayhelp2);
		
		btntoggleaudio = (Button) findViewById(R.id.btntoggleaudio1);
		// The pref defaults to "1", so music counts as on when the toggle was never used.
		String audiostatus = getprefs("com.cylara.geosword.toggleaudio","1");
		if (audiostatus.equals("1")) { btntoggleaudio.setActivated(true); } else { btntoggleaudio.setActivated(false); }
		
		btnback = (Button) findViewById(R.id.btnback3);
		btnback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goingback = true;
				finish();
			}
		});
		
		// Each click flips the activated state, saves it as "1" or "0" and sends the matching mute
		// action to the music service.
		btntoggleaudio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (btntoggleaudio.isActivated()) { 
							btntoggleaudio.setActivated(false); 
							saveprefs("com.cylara.geosword.toggleaudio","0");
							Intent serviceintent = new Intent(InGameFrontMenuActivity.this,MenuMusicService.class);
					    	// The stopped-packages flag is added only on API level 12 and above,
					    	// where it exists.
					    	if (Build.VERSION.SDK_INT>=12) { serviceintent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES); }
					    	serviceintent.setAction("com.cylara.geosword.common.MenuMusicService.muteon");
					    	startService(serviceintent);
						} else { 
							btntoggleaudio.setActivated(true); 
							saveprefs("com.cylara.geosword.toggleaudio","1"); 
							Intent serviceintent = new Intent(InGameFrontMenuActivity.this,MenuMusicService.class);
					    	if (Build.VERSION.SDK_INT>=12) { serviceintent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES); }
					    	serviceintent.setAction("com.cylara.geosword.common.MenuMusicService.muteoff");
					    	startService(serviceintent);
						}
					}
				});
			}
		});
		
		//Get the ids from the intent and remember them in the prefs if all are known
		
		gameid = getIntent().getIntExtra("com.cylara.geosword.common.UploadService.gameid",-1);
		// Each id is read first under the `UploadService` key, `gameid` just above included, then
		// through the fallback keys in order; the first value other than -1 wins.
		playerid = getIntent().getIntExtra("com.cylara.geosword.common.UploadService.playerid",-1);
		teamid = getIntent().getIntExtra("com.cylara.geosword.common.UploadService.teamid",-1);
		if (gameid==-1) { gameid = getIntent().getIntExtra("com.cylara.geosword.activities.InGameFrontMenuActivity.enterthewarzone.gameid",-1); }
		if (playerid==-1) { playerid = getIntent().getIntExtra("com.cylara.geosword.activities.PreGameLobbyActivity.playerid",-1); }
		if (playerid==-1) { playerid = getIntent().getIntExtra("com.cylara.geosword.activities.PreGameLobbyActivity.enterthewarzone.playerid",-1); }
		if (playerid==-1) { playerid = getIntent().getIntExtra("com.cylara.geosword.activities.InGameFrontMenuActivity.enterthewarzone.playerid",-1); }
		if (teamid==-1) { teamid = getIntent().getIntExtra("com.cylara.geosword.activities.InGameFrontMenuActivity.enterthewarzone.teamid",-1); }
		
		// Only a full trio is recorded, e.g. game 7, player 3, team 2 sets
		// "game_data_basicids_7_3_2" to "1".
		if ((gameid!=-1)&&(playerid!=-1)&&(teamid!=-1)) {
			String value = Integer.toString(gameid)+"_"+Integer.toString(playerid)+"_"+Integer.toString(teamid);
			saveprefs("game_data_basicids_"+value,"1"); 
		} 
		
		gamekey = getprefs("com.cylara.geosword.gamekey_"+gameid,"");
		gamename = getprefs("com.cylara.geosword.gamename_"+gameid,"");

		//see if there is any research going on; if not enable the research button
		if (getprefs("gameresearchiddata_"+Integer.toString(gameid)+"_"+Integer.toString(playerid)+"_"+Integer.toString(teamid),"none").equals("none")) { 
			// Research counts as idle when the key for this id trio is absent and reads back as
			// "none"; only then is the button activated.
			btnresearch.setActivated(true);
		}
		
		//populate the replay list in the scroll view
				
		String downloadedbattles = getprefs("com.cylara.geosword.downloadedbattles_"+gameid,"");
		// Both prefs hold colon-separated lists in the same order, e.g. links "x:y" with
		// descriptions "d1:d2" give two candidate rows, link x shown with text d1.
		String downloadedbattlesdesc = getprefs("com.cylara.geosword.downloadedbattlesdesc_"+gameid,"");
		
		if (!(downloadedbattles.equals("")||downloadedbattlesdesc.equals(""))) {
			String[] battlelinks = downloadedbattles.split(":");
			String[] battledescs = downloadedbattlesdesc.split(":");
			// If the two lists differ in length, no row is built from them.
			if (!(battlelinks==null)&&!(battledescs==null)&&(battlelinks.length==battledescs.length)) {
				battlesondevice = new String[battlelinks.length]; //these are already downloaded
				for (int i=0;i<battlelinks.length;i++) { //display
					boolean alreadylisted = false;
					// A link already shown is recognised by a child whose content description
					// equals it.
					for (int mm=0;mm<laybattles.getChildCount();mm++) { //make sure the link is not displayed 
						try {
							TextView txt1 = (TextView) laybattles.getChildAt(mm);
							if ((!(txt1==null))&&txt1.getContentDescription().equals(battlelinks[i])) { alreadylisted = true; break; }
						} catch (Exception e) { Log.i("com.cylara.geosword.common.StandardGameMenuActivity","unusual...laybattles cant find textveiw"); }
					}
					//check if file exists in the storage folder
					try {
						// Replay files live under the storage folder, with a slash added when
						// missing, in a fixed subfolder named after the link.
						String outputpath = Config.getStorageFolder(this); if (!outputpath.endsWith("/")) { outputpath = outputpath+"/"; }
						outputpath = outputpath+"stardancer/downloadedreplays/"+battlelinks[i]; //TODO: constant
						File tf = new File(outputpath);
						// A missing, non-file or unreadable entry is skipped by `continue`, so it
						// gets no row and its slot stays null.
						if (tf.exists()&&tf.isFile()) { 
							//check the file is readable
							if (!tf.canRead()) { continue; }
						} else { continue; }
					} catch (Exception e) {
						Log.w("com.cylara.geosword.common.StandardGameMenuActivity","problem checking replay");
					}				
					if (!alreadylisted) {
						TextView txt = new TextView(this);
						txt.setText(battledescs[i]);
						txt.setTextColor(Color.WHITE);
						txt.setBackgroundColor(Color.rgb(48, 48, 80)); //TODO no hard codes
						txt.setTypeface(font);
						txt.setSingleLine();
						// Single line, selected state and a repeat limit of -1 make a long
						// description scroll as a marquee without end.
						txt.setEllipsize(TextUtils.TruncateAt.MARQUEE);
						txt.setFocusable(true);
						txt.setFocusableInTouchMode(true);
						txt.setSelected(true);
						txt.setTextSize(18);
						txt.setHorizontallyScrolling(true);
						txt.setMarqueeRepeatLimit(-1);
						// The content description holds the file name; clicks, long clicks and the
						// duplicate checks all read it back.
						txt.setContentDescription(battlelinks[i]);
						battlesondevice[i] = battlelinks[i];
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					            LinearLayout.LayoutParams.WRAP_CONTENT,  // width
					            LinearLayout.LayoutParams.WRAP_CONTENT,  // height
					            1.0f);                                     // weight
						if (istablet) { params.topMargin = 30; } else { params.topMargin = 60; }
						params.leftMargin = 2;	
						txt.setLayoutParams(params);
						
						// Copied to a final local so the click listener can read this row's
						// description.
						final String battledescription = battledescs[i];
						
						txt.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) { //do something, start the replaying of the battle					
								// Cleared so that the `finish` below does not also open the main
								// menu in `onPause`.
								goingback = false;
								String outputpath = Config.getStorageFolder(InGameFrontMenuActivity.this); if (!outputpath.endsWith("/")) { outputpath = outputpath+"/"; }
								outputpath = outputpath+"stardancer/downloadedreplays/";
								String attname = "";
								String defname = "";
								try {
									// Names come from the text around " fought" and " on ", e.g.
									// "Alpha fought Beta on Mars" gives "Alpha" and "Beta";
									// without " fought" the substring throws and both stay empty.
									attname = battledescription.substring(0, battledescription.indexOf(" fought"));
									defname = battledescription.substring(battledescription.indexOf(" fought")+" fought ".length(), battledescription.indexOf(" on "));
								} catch (Exception e) {
									Log.e("com.cylara.geosword.common.StandardGameMenuActivity","error parsing battle description");
								}
								// The replay screen gets the folder path plus the row's file name,
								// the id trio and the two names.
								startActivity(new Intent(InGameFrontMenuActivity.this,TestActivity.class)
								.putExtra("com.cylara.geosword.activities.TestActivity.replayfile",outputpath+v.getContentDescription()) //the name of the file
								.putExtra("com.cylara.geosword.common.UploadService.gameid",gameid)
								.putExtra("com.cylara.geosword.common.UploadService.playerid",playerid)
								.putExtra("com.cylara.geosword.common.UploadService.teamid",teamid)
								.putExtra("com.cylara.geosword.common.UploadService.attname",attname)
								.putExtra("com.cylara.geosword.common.UploadService.defname",defname)
								);
								finish();
							}
						});
						// A long click offers a plain-text share of a link built from the file
						// name with ".EP4" replaced by ".php".
						txt.setOnLongClickListener(new View.OnLongClickListener() { //do something, start the sharing of the replay
							@Override
							public boolean onLongClick(View v) {
								Intent sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.sharesubject));
								String emailmsg = "Link to Star Dancer battle replay:  http://replays.example/convergence/battle_replays/"+v.getContentDescription().toString().replace(".EP4", ".php")+"\n\n"+"\n Download the full game from google play at "
								+Uri.parse("https://play.google.com/store/apps/details?id=com.cylara.geosword")+"\n\n";
								sendIntent.putExtra(Intent.EXTRA_TEXT,emailmsg);
								sendIntent.setType("text/plain");
								String title = getResources().getString(R.string.sharereplay);
								Intent chooser = Intent.createChooser(sendIntent, title);
								// Verify the original intent will resolve to at least one activity
							    if (sendIntent.resolveActivity(getPackageManager()) != null) {
							    	goingback = false;
							        startActivity(chooser);
							    }
								return true;
							}
						});
						// The scroll view and both help texts are made visible only once at least
						// one row is added.
						scrreplay.setVisibility(ScrollView.VISIBLE);
						txtreplayhelp1.setVisibility(TextView.VISIBLE);
						txtreplayhelp2.setVisibility(TextView.VISIBLE);
						txtreplayhelp1.invalidate();
						txtreplayhelp2.invalidate();
						if (!(txt==null)) { 
							laybattles.addView(txt);
							laybattles.invalidate();
						}
						scrreplay.invalidate();
					}
				}
			}
		}
		
		// Invite needs both the key and the name, so the button is shown and wired only when both
		// prefs are non-empty.
		if (!gamekey.equals("")&&!gamename.equals("")) {
			//if game key and game name are known then show the invite button
			btninvite.setVisibility(Button.VISIBLE);
			btninvite.setTypeface(font);
			btninvite.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onChangeActivity(4);
				}
			});
		}
		
		// Fleet maps to 1 and research to 2 in `onChangeActivity`; invite above is 4.
		btnfleet.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onChangeActivity(1);
			}
		});
		
		btnresearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onChangeActivity(2);
			}
		});
		
	}
	
	@SuppressLint("InlinedApi")
	private void requestlist() { //gathers the game info from the server
		if (waiting) {
			newtoast("Please wait....trying to talk to database");
		} else { 
			waiting = true;
			Intent serviceintent = new Intent(this,UploadService.class);
	    	if (Build.VERSION.SDK_INT>=12) { serviceintent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES); }
	    	serviceintent.setAction("com.cylara.geosword.common.UploadService.ingamefrontmenu.load");
	    	serviceintent.putExtra("com.cylara.geosword.common.UploadService.gameid",gameid);
	    	serviceintent.putExtra("com.cylara.geosword.common.UploadService.playerid",playerid);
	    	serviceintent.putExtra("com.cylara.geosword.common.UploadService.uniqueid",uid);
	    	startService(serviceintent); //all info sent to the broadcast receiver	
		}
	}
	
	@Override
	protected void onResume() {
		// Re-registers the receiver that `onPause` dropped, before sending the request whose reply
		// it must catch.
		super.onResume();
		setreceiver();	
		requestlist();
		setuphelp(R.string.htt_ingf,R.string.htxt_ingf,R.string.htt_ingf);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
    	// While paused no receiver is registered, so replies that arrive then are not handled.
    	// waiting is cleared so that onResume asks again.
    	if (!(receiver==null)) {
    		// Clearing `receiver` lets the next `setreceiver` call register a fresh one.
    		unregisterReceiver(receiver);
    	}    	
    	receiver = null;
    	waiting = false;
    	// Only a finish with `goingback` still true, such as the back button, opens the main menu.
    	if (isFinishing()&&goingback) {
    		onChangeActivity(0);
    	}
	}
	
	@Override
	public void onChangeActivity(final int id) {
		super.onChangeActivity(id);
		
		if (id==1) { 
			goingback = false;
			startActivity(new Intent(this,InspectFleetActivity.class)
			.putExtra("com.cylara.geosword.common.UploadService.gameid",gameid)
			.putExtra("com.cylara.geosword.common.UploadService.playerid",playerid)
			.putExtra("com.cylara.geosword.common.UploadService.teamid",teamid));
			finish();
			}
		if (id==2) { 
			goingback = false;
			startActivity(new Intent(this,ResearchActivity.class)			
			.putExtra("com.cylara.geosword.common.UploadService.gameid",gameid)
			.putExtra("com.cylara.geosword.common.UploadService.playerid",playerid)
			.putExtra("com.cylara.geosword.common.UploadService.teamid",teamid)
			); 
			finish();
		}
		if (id==4) { 
			goingback = false;
			startActivity(new Intent(this,InviteActivity.class)			
			.putExtra("com.cylara.geosword.common.UploadService.gameid",gameid)
			.putExtra("com.cylara.geosword.common.UploadService.playerid",playerid)
			.putExtra("com.cylara.geosword.common.UploadService.teamid",teamid)
			.putExtra("com.cylara.geosword.common.UploadService.gamekey",gamekey)
			.putExtra("com.cylara.geosword.common.UploadService.gamename",gamename));
			finish();
		}
		if (id==0) {
			startActivity(new Intent(this,MainMenuActivity.class));
		}
	}
	
	//sets up what broadcastreceiver should do when callback received
	private void setreceiver() {
		if (receiver==null) {
			receiver = new UploadCompleteBroadcastReceiver() {
				public void onReceive(Context context, Intent intent) {
					boolean success = intent.getBooleanExtra("com.cylara.geosword.activities.InGameFrontMenuActivity.resultcode",false);
					// A reply whose uniqueid differs from this activity's uid, or is missing and
					// read as -1, is ignored and leaves `waiting` unchanged.
					long tuid = intent.getLongExtra("com.cylara.geosword.common.UploadService.uniqueid", -1); //make sure uid checks out
					if (tuid!=uid) {
						Log.i("com.cylara.geosword.common.StandardGameMenuActivity","uid does not match");
						return;
					}
					
					if (success) {
						String battlelist = intent.getStringExtra("com.cylara.geosword.activities.InGameFrontMenuActivity.battlelist");
						if (!(battlelist==null)) {
							// The pipe is escaped because `split` takes a regular expression; each
							// entry is a link and a description joined by a colon.
							String[] battlelistarray = battlelist.split("\\|");
							Log.i("com.cylara.geosword.common.StandardGameMenuActivity","battlelist1:"+battlelist);
							if (!(battlelistarray==null)) {
								Log.i("com.cylara.geosword.common.StandardGameMenuActivity","11");
								String gettheseones = new String("");
								String gettheseonesdesc = new String("");
								for (int i=0;i<battlelistarray.length;i++) {
									Log.i("com.cylara.geosword.common.StandardGameMenuActivity","22:"+i);
									String[] fields = battlelistarray[i].split(":");
									if (!(fields==null)) {
										Log.i("com.cylara.geosword.common.StandardGameMenuActivity","33:"+i);
										// Entries with fewer than two fields are skipped; fields
										// past the second are ignored.
										if (fields.length>=2) {
											Log.i("com.cylara.geosword.common.StandardGameMenuActivity","44:"+i);
											String battleurl = fields[0];
											final String battledescription = fields[1];
											Log.i("com.cylara.geosword.common.StandardGameMenuActivity","battleurl:"+battleurl);
											//TODO:can add the battle links and desc to the views here too
											String downloadedbattles = getprefs("com.cylara.geosword.downloadedbattles_"+gameid,"");
											Log.i("com.cylara.geosword.common.StandardGameMenuActivity","downloaded:"+downloadedbattles);
											String[] dbattles = downloadedbattles.split(":");
											boolean exitearly = false;
											if (!(dbattles==null)) {
												for (int j=0;j<dbattles.length;j++) {
													// A link found in the downloaded list sets
													// `exitearly`, so it is shown if needed but never
													// requested again.
													if (dbattles[j].equals(battleurl)) { exitearly = true; 
														//add the downloaded battles to the scrollview
														boolean skip = false;
														// Skips links that `setup` already placed on screen.
														if (!(battlesondevice==null)) {
															for (int k=0;k<battlesondevice.length;k++) {
																if (battleurl.equals(battlesondevice[k])) { skip = true; break; }
															}
														}
														if (!skip) {
															// Rows are built inside `runOnUiThread`, and the
															// duplicate check runs again at that point against
															// the current children.
															runOnUiThread(new Runnable() {
																@Override
																public void run() {
																	if (!(laybattles==null)) {
																		boolean alreadylisted = false;
																		for (int mm=0;mm<laybattles.getChildCount();mm++) { //make sure the link is not displayed 
																			try {
																				TextView txt1 = (TextView) laybattles.getChildAt(mm);
																				if ((!(txt1==null))&&txt1.getContentDescription().equals(battleurl)) { alreadylisted = true; break; }
																			} catch (Exception e) { Log.i("com.cylara.geosword.common.StandardGameMenuActivity","unusual...laybattles cant find textveiw"); }
																		}	
																		if (alreadylisted) { return; }
																		TextView txt = new TextView(InGameFrontMenuActivity.this);
																		txt.setText(battledescription);
																		txt.setTextColor(Color.WHITE);
																		txt.setTypeface(font);
																		txt.setSingleLine();
																		txt.setEllipsize(TextUtils.TruncateAt.MARQUEE);
																		txt.setSingleLine();
																		txt.setBackgroundColor(Color.rgb(48, 48, 80)); //TODO no hard codes
																		txt.setFocusable(true);
																		txt.setFocusableInTouchMode(true);
																		txt.setSelected(true);
																		txt.setTextSize(18);
																		txt.setHorizontallyScrolling(true);
																		txt.setMarqueeRepeatLimit(-1);
																		txt.setContentDescription(battleurl);
																		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
																		LinearLayout.LayoutParams.WRAP_CONTENT,  // width
																		LinearLayout.LayoutParams.WRAP_CONTENT,  // height
																		1.0f);                  // weight
																		if (istablet) { params.topMargin = 30; } else { params.topMargin = 60; }
																		params.leftMargin = 2;	
																		txt.setLayoutParams(params);			
																		txt.setOnClickListener(new View.OnClickListener() {
																			public void onClick(View v) { //do something, start the replaying of the battle
																				goingback = false;
																				String outputpath = Config.getStorageFolder(InGameFrontMenuActivity.this); if (!outputpath.endsWith("/")) { outputpath = outputpath+"/"; }
																				outputpath = outputpath+"stardancer/downloadedreplays/";
																				String attname = "";
																				String defname = "";
																				try {
																					attname = battledescription.substring(0, battledescription.indexOf(" fought"));
																					defname = battledescription.substring(battledescription.indexOf(" fought")+" fought ".length(), battledescription.indexOf(" on "));
																				} catch (Exception e) {
																					Log.e("com.cylara.geosword.common.StandardGameMenuActivity","error parsing battle description");
																				}
																				startActivity(new Intent(InGameFrontMenuActivity.this,TestActivity.class)
																				.putExtra("com.cylara.geosword.activities.TestActivity.replayfile",outputpath+v.getContentDescription()) //the name of the file
																				.putExtra("com.cylara.geosword.common.UploadService.gameid",gameid)
																				.putExtra("com.cylara.geosword.common.UploadService.playerid",playerid)
																				.putExtra("com.cylara.geosword.common.UploadService.teamid",teamid)
																				.putExtra("com.cylara.geosword.common.UploadService.attname",attname)
																				.putExtra("com.cylara.geosword.common.UploadService.defname",defname)																				
																				);
																				finish();
																			}
																		});
																		txt.setOnLongClickListener(new View.OnLongClickListener() { //do something, start the sharing of the replay
																			@Override
																			public boolean onLongClick(View v) {
																				Intent sendIntent = new Intent(Intent.ACTION_SEND);
																				sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.sharesubject));
																				String emailmsg = "Link to Star Dancer battle replay:  http://replays.example/convergence/battle_replays/"+v.getContentDescription().toString().replace(".EP4", ".php")+"\n\n"+"\n Download the full game from google play at "
																				+Uri.parse("https://play.google.com/store/apps/details?id=com.cylara.geosword")+"\n\n";
																				sendIntent.putExtra(Intent.EXTRA_TEXT,emailmsg);
																				sendIntent.setType("text/plain");
																				String title = getResources().getString(R.string.sharereplay);
																				Intent chooser = Intent.createChooser(sendIntent, title);
																				// Verify the original intent will resolve to at least one activity
																			    if (sendIntent.resolveActivity(getPackageManager()) != null) {
																			    	goingback = false;
																			        startActivity(chooser);
																			    }
																				return true;
																			}
																		});
																		scrreplay.setVisibility(ScrollView.VISIBLE);
																		txtreplayhelp1.setVisibility(TextView.VISIBLE);
																		txtreplayhelp2.setVisibility(TextView.VISIBLE);
																		txtreplayhelp1.invalidate();
																		txtreplayhelp2.invalidate();
																		laybattles.addView(txt);
																		laybattles.invalidate();
																		scrreplay.invalidate();
																	}
																}
															});
															// Stops scanning the downloaded list after the first
															// match that posts a row.
															break;
														}
													}
												}
											}
											if (!exitearly) {
												// Each missing link is appended with a leading
												// colon, e.g. links a then b give ":a:b", with the
												// descriptions built the same way in step.
												gettheseones = gettheseones+":"+battleurl;
												gettheseonesdesc = gettheseonesdesc+":"+battledescription;
												Log.i("com.cylara.geosword.common.StandardGameMenuActivity","gettheseones:"+gettheseones);
												Log.i("com.cylara.geosword.common.StandardGameMenuActivity","getheseonesdesc:"+gettheseonesdesc);
											}
										}
									}
								}							
								// The getbattles request goes out only when at least one battle is
								// missing; it carries the uid so its reply passes the same check.
								if (!gettheseones.equals("")&&!gettheseonesdesc.equals("")) {
									//must get these ones
									Intent serviceintent = new Intent(InGameFrontMenuActivity.this,UploadService.class);
							    	if (Build.VERSION.SDK_INT>=12) { serviceintent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES); }
							    	serviceintent.setAction("com.cylara.geosword.common.UploadService.ingamefrontmenu.getbattles");
							    	serviceintent.putExtra("com.cylara.geosword.common.UploadService.gameid",gameid);
							    	serviceintent.putExtra("com.cylara.geosword.common.UploadService.playerid",playerid);
							    	serviceintent.putExtra("com.cylara.geosword.common.UploadService.battlefiles",gettheseones);
							    	serviceintent.putExtra("com.cylara.geosword.common.UploadService.battlefilesdesc",gettheseonesdesc);
							    	serviceintent.putExtra("com.cylara.geosword.common.UploadService.uniqueid",uid);				    	
							    	startService(serviceintent);
							    	Log.i("com.cylara.geosword.common.StandardGameMenuActivity","starting download service");
								}
							}
						}
						// Both outcomes reset `goingback` to true and clear `waiting`, so
						// `requestlist` can send again.
						goingback = true;
						waiting = false;
					} else {
						goingback = true;
						waiting = false;
						// A login-not-found reason starts the inherited login flow; any other
						// failure only shows a toast.
						int reason = intent.getIntExtra("com.cylara.geosword.activities.InGameFrontMenuActivity.authenticationerror",-1);
						if (reason==UploadService.LOGIN_NOT_FOUND) {
							login();
						} else {
							newtoast("Something went wrong during the upload process.");
						}
					}
				}
			};
			registerReceiver(receiver,new IntentFilter("com.cylara.geosword.activities.InGameFrontMenuActivity.load"));
		}
	}
}
