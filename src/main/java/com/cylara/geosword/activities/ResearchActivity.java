/*
 * Runs the research screen of a game, where four buttons pick one of four research kinds and four
 * labels show the bonus each kind gives. setup reads the game, player and team ids from the
 * launching intent, restores the last confirmed choice from preferences, registers two broadcast
 * receivers and asks UploadService for the current research data. UploadService answers by
 * broadcast, and a reply is only acted on when it carries this screen's uid. Clicking a button
 * sends an update request, and the update reply decides which button stays highlighted. Receivers
 * are dropped in onPause and rebuilt in onResume, which also repeats a load whose reply was lost
 * while paused.
 */
package com.cylara.geosword.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cylara.geosword.R;
import com.cylara.geosword.common.StandardGameMenuActivity;
import com.cylara.geosword.common.UploadCompleteBroadcastReceiver;
import com.cylara.geosword.common.UploadService;

@SuppressLint("ClickableViewAccessibility")
public class ResearchActivity extends StandardGameMenuActivity 
	{
	
	/**
	 * Taken from the launching intent, with -1 when an extra is absent; they form the preference
	 * key and are passed back to the in-game front menu.
	 */
	private int gameid = -1;
	private int playerid = -1;
	private int teamid = -1;
	
	/**
	 * When the activity is finishing with this still true, onPause opens the front menu;
	 * onChangeActivity clears it first so its own finish() does not launch the menu a second time.
	 */
	private volatile boolean goingback = true;
	/**
	 * Set while a load request is outstanding, so a second request is refused with a toast. Every
	 * reply, matched or not, clears it, and so does a pause.
	 */
	private volatile boolean waiting = false;
	// Set when the screen paused while a load was outstanding
	private boolean loadlost = false;
	
	/**
	 * Last raw load reply: a research id followed by four numbers, all separated by colons.
	 */
	private String researchinfo = "";
	/**
	 * Preference value read in setup; "none" when nothing has been saved for this game, player and
	 * team.
	 */
	private String currentresearch = "";
	/**
	 * Index 0 to 3 of the confirmed research, or -1 when unknown; clicks on this button are
	 * ignored.
	 */
	private int currentrid = -1;
	
	/**
	 * Entry i of btns and entry i of tx belong to the same research kind, in the order the load
	 * reply lists its four values.
	 */
	private Button[] btns = null;
	private TextView[] tx = null;
	
	/**
	 * Null while unregistered; setreceiver only builds the null ones, so repeated calls never
	 * register a receiver twice.
	 */
	private UploadCompleteBroadcastReceiver loadreceiver = null;
	private UploadCompleteBroadcastReceiver updatereceiver = null;
        
    @Override
    protected void onCreate(Bundle savedInstanceState)
    	{
        super.onCreate(savedInstanceState);    
    	}
    
    @Override
    @SuppressLint("NewApi")
    public void setup()
    	{
    	// mainview, bvidresid, bvideolooped and bvideo are base-class fields naming the root view
    	// and a looping background video on the surface view.
    	setContentView(R.layout.activity_research);
    	mainview = findViewById(R.id.frmlay_research);
    	bvidresid = R.raw.resmov;
    	bvideolooped = true;
    	bvideo = (SurfaceView)findViewById(R.id.vidsurfaceresearch);  	
    	gameid = getIntent().getIntExtra("com.cylara.geosword.common.UploadService.gameid", -1);
    	playerid = getIntent().getIntExtra("com.cylara.geosword.common.UploadService.playerid", -1);  	
    	teamid = getIntent().getIntExtra("com.cylara.geosword.common.UploadService.teamid", -1);
    	btns = new Button[4];
    	btns[0] = (Button)findViewById(R.id.rmob);
    	btns[1] = (Button)findViewById(R.id.roff);
    	btns[2] = (Button)findViewById(R.id.rdef);
    	btns[3] = (Button)findViewById(R.id.rcon);
    	tx = new TextView[4];
    	tx[0] = (TextView)findViewById(R.id.txtspdbonus);
    	tx[1] = (TextView)findViewById(R.id.txtoffbonus);
    	tx[2] = (TextView)findViewById(R.id.txtdefbonus);
    	tx[3] = (TextView)findViewById(R.id.txtconbonus);  	
    	btnback = (Button)findViewById(R.id.btnback10);  	
    	// Back sets goingback so the onPause that follows finish() opens the front menu.
    	btnback.setOnClickListener(new View.OnClickListener()
			{
			public void onClick(View v) 
				{
				goingback = true;
				finish();				
	        	}
			});  	
    	for (int i=0; i < 4; i++)
    		{
        	// The index replaces the layout id, so the click handler can use getId() directly as
        	// an index into btns.
        	btns[i].setId(i);
    		tx[i].setTypeface(font);
    		// Every button starts disabled and unhighlighted until a saved choice or a load reply
    		// enables it.
    		btns[i].setEnabled(false);
    		btns[i].setActivated(false);
    		btns[i].setOnClickListener(new View.OnClickListener()
	    		{
        		public void onClick(View v) 
        			{
        			String rtype = "";
        			final int myid = v.getId();
        			// Clicks on the confirmed research, or on a button already highlighted, send
        			// nothing.
        			if (myid != currentrid)
        				{
        				if (!v.isActivated())
        					{
                			// The clicked button is highlighted at once, before the server
                			// answers; the update receiver later redraws the highlight from
                			// currentrid, which undoes it if the change was refused.
                			runOnUiThread(new Runnable()
                				{    			  		
						    	public void run()
						    		{	    	
                					for (int kk=0; kk < 4; kk++)
	                					{
	                					btns[kk].setActivated(false);
	                					}			           	
				 	            	btns[myid].setActivated(true);
						    		}
						    	}); 
	                		// The id becomes the request string: below 10 it is the decimal digit,
	                		// e.g. button 2 sends "2"; ids 10 to 15 map to the letters A to F.
	                		if (v.getId() < 10)
	                			{
	    	        			rtype = Integer.toString(v.getId());
	                			}
	                		else
	                			{
	                			if (v.getId() == 10)
	                				{
	                				rtype = "A";
	                				}
	                			if (v.getId() == 11)
	        	        			{
	        	    				rtype = "B";
	        	        			}
	                			if (v.getId() == 12)
	        	        			{
	        	    				rtype = "C";
	        	        			}
	                			if (v.getId() == 13)
	        	        			{
	        	    				rtype = "D";
	        	        			}
	                			if (v.getId() == 14)
	        	        			{
	        	    				rtype = "E";
	        	        			}
	                			if (v.getId() == 15)
	        	        			{
	        	    				rtype = "F";
	        	        			}
	                			}
	                		if (!rtype.equals(""))
	                			{
	                			// Unlike requestlist, this does not set waiting, so update
	                			// requests are not held back by a pending load.
	                			updateresearchsettings2(rtype);
	                			}
        					}
        				}
	            	}
	    		});
    		}      
    	setreceiver();
    	// Per-game key, e.g. gameid 5, playerid 12 and teamid 2 give "gameresearchiddata_5_12_2".
    	currentresearch = getprefs("gameresearchiddata_" + Integer.toString(gameid) 
    			+ "_" + Integer.toString(playerid) + "_" + Integer.toString(teamid), "none");
	    if (!currentresearch.equals("none"))
			{
			currentrid = Integer.decode(currentresearch);
			if ((currentrid >= 0) && (currentrid < 4))
				{
				// Only the saved button is enabled and highlighted here; the others stay disabled
				// until the load reply enables all four.
				btns[currentrid].setEnabled(true);
				btns[currentrid].setActivated(true);
				}
			}
    	requestlist();       
		}
    
	@SuppressLint("InlinedApi")
	private void updateresearchsettings2(String rtype)
		{
        Intent serviceintent  = new Intent(this, UploadService.class);
        // FLAG_INCLUDE_STOPPED_PACKAGES exists from API level 12, so older devices send the intent
        // without it.
        if (android.os.Build.VERSION.SDK_INT >= 12)
        	{
        	serviceintent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        	}
        serviceintent.setAction("com.cylara.geosword.common.UploadService.research.update2");		        			        			
        serviceintent.putExtra("com.cylara.geosword.common.UploadService.playerid", playerid);
        serviceintent.putExtra("com.cylara.geosword.common.UploadService.researchid", rtype);
        // The receivers compare the uid echoed in the reply with this value and ignore replies
        // whose uid differs.
        serviceintent.putExtra("com.cylara.geosword.common.UploadService.uniqueid", uid);
        startService(serviceintent);
		}
    
	@SuppressLint("InlinedApi")
	private void requestlist()
		{
    	// A second load is refused with a toast while the first is pending; a reply or onPause
    	// clears waiting.
    	if (waiting == true)
    		{
    		newtoast("Please wait....trying to talk to database");
    	    }
    	else
    		{
    		waiting = true;
	        Intent serviceintent  = new Intent(this, UploadService.class);
	        if (android.os.Build.VERSION.SDK_INT >= 12)
	        	{
	        	serviceintent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
	        	}
	        serviceintent.setAction("com.cylara.geosword.common.UploadService.research.load2");		        			        			
	        serviceintent.putExtra("com.cylara.geosword.common.UploadService.playerid", playerid);
	        serviceintent.putExtra("com.cylara.geosword.common.UploadService.uniqueid", uid);
	        startService(serviceintent);
    		}
		}

    @Override
	protected void onResume() 
    	{
		super.onResume();
		// Receivers were unregistered and nulled in onPause, so this registers fresh ones.
		setreceiver();
		if (isloggedin())
    		{
			if (loginstatuschanged())
				{
		    	requestlist();
				}
			}
		// If the login branch has just sent a request, waiting is already true and this one is
		// skipped, so no duplicate load goes out.
		if (loadlost && !waiting)
			{
			requestlist();
			}
		loadlost = false;
		setuphelp(R.string.htt_research, R.string.htxt_research, R.string.htt_research);
		}
    
    @Override
	protected void onPause() 
    	{
		super.onPause();
		// Each receiver is nulled after unregistering so setreceiver rebuilds it in onResume.
		if (loadreceiver != null)
			{
		    unregisterReceiver(loadreceiver);
			}
		loadreceiver = null;
		if (updatereceiver != null)
			{
		    unregisterReceiver(updatereceiver);
			}
		updatereceiver = null;
		// A load reply that comes while paused is lost with the receiver, so onResume asks again.
		if (waiting)
			{
			waiting = false;
			loadlost = true;
			}
		// Leaving by back or finish() sends the player to the front menu unless onChangeActivity
		// already did.
		if (isFinishing() && goingback)
			{
			onChangeActivity(1);
			}
		}
    
    @Override 
	public void onChangeActivity(int id)
		{
		super.onChangeActivity(id);
		if (id == 1)
			{
			// Cleared before finish() so the onPause it causes does not call this method again.
			goingback = false;
		    startActivity(new Intent(ResearchActivity.this, InGameFrontMenuActivity.class).
			       putExtra("com.cylara.geosword.common.UploadService.gameid", gameid).
			       putExtra("com.cylara.geosword.common.UploadService.playerid", playerid).
			       putExtra("com.cylara.geosword.common.UploadService.teamid", teamid));  
			finish();
			}
		}
     	
    private void setreceiver()
    	{
    	if (loadreceiver == null)
    		{
        	loadreceiver = new UploadCompleteBroadcastReceiver()
    			{ 		
    			@Override
    			public void onReceive(Context context, Intent intent)
    				{
    			    // Both receivers read the result flag and the echoed uid from the reply before
    			    // anything else.
    			    boolean success = intent.getBooleanExtra("com.cylara.geosword.activities.ResearchActivity.resultcode", false);
    			    long tuid = intent.getLongExtra("com.cylara.geosword.common.UploadService.uniqueid", -1);
    			    // A reply for another uid is only logged, but it still clears waiting so a new
    			    // load can be requested.
    			    if (tuid != uid)
    			    	{
    			    	Log.i("com.cylara.geosword.common.StandardGameMenuActivity", "uid does not match");
    			    	goingback = true;
    			    	waiting = false;
    			    	}
    			    else
            			{
            			if (success)
            				{
        			    	researchinfo = intent.getStringExtra("com.cylara.geosword.activities.ResearchActivity.researchinfo");
        			    	// The reply looks like "2:20:3:4:25": field 0 is the research id and
        			    	// fields 1 to 4 are the four values.
        			    	final String rtype = researchinfo.split(":")[0];
        			    	try {
            			    	final int mobval = Integer.decode(researchinfo.split(":")[1]);
            			    	final int offval = Integer.decode(researchinfo.split(":")[2]);
            			    	final int defval = Integer.decode(researchinfo.split(":")[3]);
            			    	final int ecoval = Integer.decode(researchinfo.split(":")[4]);            			    	
            			    	runOnUiThread(new Runnable()
                					{    			  		
        					    	public void run()
        					    		{	    	
	            			    		Log.i("com.cylara.geosword.common.StandardGameMenuActivity", "mobval:" + mobval + " offval:" + offval + " defval:" + defval + " ecoval:" + ecoval);
				    			    	// Each value is scaled and cut toward zero, e.g. 20*0.35
				    			    	// gives 7, 3*2.5 gives 7, 4*3.25 gives 13 and 25*0.4 gives
				    			    	// 10, shown as "+7%", "+7%", "+13%" and "+10%".
				    			    	Integer vv = (int) (mobval * 0.35f);
				    			    	String rr = Integer.toString(vv);
				    			    	tx[0].setText("+" + rr + "%");
				    			    	vv = (int) (offval * 2.5f);
				    			    	rr = Integer.toString(vv);
				    			    	tx[1].setText("+" + rr + "%");
				    			    	vv = (int) (defval * 3.25f);
				    			    	rr = Integer.toString(vv);
				    			    	tx[2].setText("+" + rr + "%");
				    			    	vv = (int) (ecoval * 0.4f);
				    			    	rr = Integer.toString(vv);
				    			    	tx[3].setText("+" + rr + "%");
        					    		}
        					    	}); 
            			    	} catch (Exception e)
                	    			{
            			    		// A missing field or a non-number leaves the labels as they
            			    		// were, and the research id below is still parsed.
            			    		Log.e("com.cylara.geosword.common.StandardGameMenuActivity", "error in result from web re research values");
                	    			}
        			    	// The first field is the research currently in force; an index outside
        			    	// the button range, or no number, shows no button as selected.
        			    	int rid = -1;
        			    	try {
        			    		rid = Integer.decode(rtype);
        			    	} catch (Exception e)
        			    		{
        			    		Log.e("com.cylara.geosword.common.StandardGameMenuActivity", "error in result from web re research id");
        			    		}
        			    	final int id = rid;
        			    	// An id in range is confirmed: all buttons are enabled, only that one
        			    	// is highlighted, and it is saved under the same key setup reads.
        			    	if ((id >= 0) && (id < btns.length))
        			    		{
                				runOnUiThread(new Runnable()
                					{    			  		
                			    	public void run()
                			    		{	    	
        			            		for (int i=0; i < 4; i++)
        			            			{
        			            			btns[i].setEnabled(true);
        			            			if (i != id)
        			            				{
        			            				btns[i].setActivated(false);
        			            				}
        			            			}
        			        				btns[id].setActivated(true);
        			        				currentrid = id;
        			        				saveprefs("gameresearchiddata_" + Integer.toString(gameid) 
        			        		    			+ "_" + Integer.toString(playerid) + "_" + Integer.toString(teamid), Integer.toString(id));
        						    		}
            							});
        			    		}
        			    	else
        			    		{
                				// With no valid id, all buttons are enabled but none is
                				// highlighted, and currentrid keeps its old value.
                				runOnUiThread(new Runnable()
                					{    			  		
                			    	public void run()
                			    		{	    	
        			            		for (int i=0; i < 4; i++)
        			            			{
        			            			btns[i].setEnabled(true);
        			            			btns[i].setActivated(false);
        			            			}
        							    }
            							});
        			    		}
                			// The reply is handled, so a new load request is allowed.
                			goingback = true;
                	    	waiting = false;
            			    }
            			else
            				{
                			goingback = true;
                			waiting = false;
            			    // A LOGIN_NOT_FOUND failure starts a login; any other failure is only
            			    // logged.
            			    int loginerror =  intent.getIntExtra("com.cylara.geosword.activities.ResearchActivity.authenticationerror", -1);
            			    if (loginerror == UploadService.LOGIN_NOT_FOUND)
            			    	{
            	        		login();
            			    	}
            			    else
            			    	{
                				Log.i("com.cylara.geosword.common.StandardGameMenuActivity", "error in research talking to database - probably user too quick");
            			    	}
        			    	}
            			}
    				}
    			};
    		registerReceiver(loadreceiver, new IntentFilter("com.cylara.geosword.activities.ResearchActivity.load"));	
    		}
    	// The update receiver answers the requests sent by updateresearchsettings2.
    	if (updatereceiver == null)
    		{
        	updatereceiver = new UploadCompleteBroadcastReceiver()
    			{ 		
    			@Override
    			public void onReceive(Context context, Intent intent)
    				{
    			    boolean success = intent.getBooleanExtra("com.cylara.geosword.activities.ResearchActivity.resultcode", false);
    			    long tuid = intent.getLongExtra("com.cylara.geosword.common.UploadService.uniqueid", -1);
    			    if (tuid != uid)
    			    	{
    			    	Log.i("com.cylara.geosword.common.StandardGameMenuActivity", "uid does not match");
    	    			goingback = true;
    	    			waiting = false;
    			    	}
    			    else
            			{
            			if (success)
            				{
        			    	// The server's confirmed research index, -1 when the extra is absent.
        			    	int id = intent.getIntExtra("com.cylara.geosword.activities.ResearchActivity.researchid", -1);
        			    	// An id equal to currentrid needs no save; the redraw below still
        			    	// shows it.
        			    	if ((id >= 0) && (id < btns.length) && (id != currentrid))
        			    		{
        			    		currentrid = id;
        			    		final int sid = id;
        			    		runOnUiThread(new Runnable()
        							{    			  		
        					    	public void run()
        					    		{	    	
        			            		btns[sid].setActivated(true);
        			            		saveprefs("gameresearchiddata_" + Integer.toString(gameid) 
        				        		    			+ "_" + Integer.toString(playerid) + "_" + Integer.toString(teamid), Integer.toString(sid));      						    		
            			            	for (int i=0; i < 4; i++)
	        			            		{
	        			            		if (i != sid)
	        			            			{
	        			            			btns[i].setActivated(false);
	        			            			}
	        			            		}
        					    		}
        						});
        			    		}
                			goingback = true;
                	    	waiting = false;
            			    }
            			else
            				{
            	    		goingback = true;
            	    		waiting = false;					        			
            			    int loginerror =  intent.getIntExtra("com.cylara.geosword.activities.ResearchActivity.authenticationerror", -1);
            			    if (loginerror == UploadService.LOGIN_NOT_FOUND)
            			    	{
            	        		login();
            			    	}
            			    else
            			    	{
            			    	// Failures other than a missing login are reported with a toast.
            			    	newtoast("Something went wrong during the upload process.");
            			    	}
            				}
            			// Runs for every reply that carries the matching id, successful or not, so
            			// the buttons never stay disabled after an update attempt, and only the
            			// confirmed research stays highlighted.
            			runOnUiThread(new Runnable()
							{    			  		
					    	public void run()
					    		{
					    		for (int i=0; i < 4; i++)
			            			{
			            			btns[i].setEnabled(true);
			            			btns[i].setActivated(i == currentrid);
			            			}
					    		}
							});
            			}
    				}
    			};
    		registerReceiver(updatereceiver, new IntentFilter("com.cylara.geosword.activities.ResearchActivity.update"));	
    		}
    	}
    }
