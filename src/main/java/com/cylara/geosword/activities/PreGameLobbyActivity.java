/*
 * Team-selection lobby shown before a game starts. Setup reads team rows from the launching intent
 * and shows up to five colored radio buttons. The enter button either opens fleet inspection
 * directly (world campaign) or asks UploadService to join the game. The service answers with a
 * broadcast, handled by the receiver built in setreceiver, which re-enables the radios and then
 * either moves on through onChangeActivity or hides teams the server reports as unavailable. A
 * handler ticks once a second until exittime, TIMEOUT after the latest resume, and shows an
 * entering message while a join request is pending; the flags waiting, entering and goingback are
 * shared by the click handlers, the receiver and onPause.
 */
package com.cylara.geosword.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.cylara.geosword.R;
import com.cylara.geosword.common.MyHandler;
import com.cylara.geosword.common.StandardGameMenuActivity;
import com.cylara.geosword.common.UploadCompleteBroadcastReceiver;
import com.cylara.geosword.common.UploadService;

public class PreGameLobbyActivity extends StandardGameMenuActivity
{
	private static final String TAG = "com.cylara.geosword.activities.PreGameLobbyActivity"; 
	
	/**
	 * Stays -1 when the intent carries no game id, and setup then refuses to continue unless world
	 * campaign mode is on.
	 */
	private int gameid = -1;
	/**
	 * Filled by the receiver on a successful join and forwarded to the in-game menu; stays -1
	 * otherwise, like playerid.
	 */
	private int teamid = -1;
	private int playerid = -1;
	/**
	 * One past the index of the last offered team slot, not a count of offered slots: if slots 0
	 * and 2 are offered, this is 3, and hidden slot 1 stays inside every loop bounded by it.
	 */
	private int maxteams = 0;
	
	/**
	 * Starts true and is cleared only by forward navigation, so onPause can tell a back-out, which
	 * routes to the main menu, from a move onward.
	 */
	private volatile boolean goingback = true;
	/**
	 * Set when a join request goes out and cleared by the receiver; while set, the enter button
	 * refuses to send another request.
	 */
	private volatile boolean waiting = false;
	private RadioButton[] radios = null;
	
	/**
	 * Wall-clock deadline after which the timer handler stops rescheduling itself.
	 */
	private long exittime = 0;
	private TextView timeleft = null;
	
	/**
	 * Set once a join request is sent from the enter button; while set, each timer tick shows the
	 * entering text, and the receiver clears it when the server returns a team mask.
	 */
	private volatile boolean entering = false;
	
	private static final long TIMEOUT = 60*1000; //one minute
	/**
	 * A team whose territory score is at or below this is shown but cannot be selected.
	 */
	private static final int DEADTERRITORY = -10000;
	private static final int UPDATETIMER = 0;
	
	/**
	 * Each row is pipe-separated: field 0 is the player count, field 2 the territory score and
	 * field 3 is read into inct.
	 */
	private String[] teaminfo = null;
	private int[] territoryscore = null;
	
	/**
	 * Registered only outside world campaign mode and dropped in onPause, so it must be set again
	 * on resume.
	 */
	private UploadCompleteBroadcastReceiver enterreceiver;
	
	private Button btnenter;
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Nulling the field lets setreceiver register a fresh receiver on the next resume.
		if (enterreceiver != null){unregisterReceiver(enterreceiver);}
		enterreceiver = null;
		
		handler.removeCallbacksAndMessages(null);
		
		// A finish with goingback still true means the user backed out, so this returns them to
		// the main menu; forward moves clear the flag first.
		if (isFinishing() && goingback){onChangeActivity(0);}
	}//end onPause
	
	@SuppressLint("InlinedApi")
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Each resume restarts the one-minute tick window.
		exittime=System.currentTimeMillis() + TIMEOUT;		
		
		if (!worldcampaign)
		{
			// setreceiver does nothing if a receiver is already held, so this only re-registers
			// after onPause dropped it.
			setreceiver();	
			
			if (isloggedin())
			{
				//re-send the enter request after a login change
				if (loginstatuschanged())
				{
					int tn = 0;
					// The team number is the 1-based position of the first checked radio: checking
					// the third radio gives 3.
					for (int i=0; i<maxteams; i++){if (radios[i].isChecked()){tn = i+1; break;}}
					
					// Returning here also skips restarting the timer and the help setup below.
					if (tn == 0){newtoast("Please select a team first"); return;}
					final int teamnumber = tn;
					
					waiting = true;
					runOnUiThread(new Runnable() {
						public void run() 
						{
							for (int i=0; i<maxteams; i++){radios[i].setEnabled(false);}
						}});
			        
			        Intent serviceintent=new Intent(this,UploadService.class);
			        if (Build.VERSION.SDK_INT >= 12) {serviceintent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);}		
			        serviceintent.setAction("com.cylara.geosword.common.UploadService.enterthewarzone");		
			        serviceintent.putExtra("com.cylara.geosword.common.UploadService.enterthewarzone.gameid",gameid);		
			        serviceintent.putExtra("com.cylara.geosword.common.UploadService.enterthewarzone.teamid",teamnumber);
			        // The unique id ties the reply broadcast to this request; the receiver ignores
			        // replies carrying another id.
			        serviceintent.putExtra("com.cylara.geosword.common.UploadService.uniqueid",uid);			
			        startService(serviceintent);
				}
			}
		}
		
		// Clearing first keeps a single pending tick, so repeated resumes do not speed up the
		// timer.
		handler.removeCallbacksAndMessages(null);
		Message msg = new Message();
		msg.what=UPDATETIMER;
		handler.sendMessageDelayed(msg,1000);
		
       	setuphelp(R.string.htt_enter,R.string.htxt_enter,R.string.htt_enter);
        
	}//end onResume
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{	
		super.onCreate(savedInstanceState);		
	}//end onCreate	
		
	@Override
	public void setup()
	{		
        setContentView(R.layout.activity_pregamelobby);		
		mainview = findViewById(R.id.frmlay_gamelobby);
        
        bvidresid = R.raw.faction;
        bvideolooped = true;
        bvideo = (SurfaceView)findViewById(R.id.surfacevidfaction);		
        
		worldcampaign=getIntent().getBooleanExtra("com.cylara.geosword.activities.PreGameLobbyActivity.worldcampaign", false);
		if (!worldcampaign){setreceiver();}

		gameid=getIntent().getIntExtra("com.cylara.geosword.activities.PreGameLobbyActivity.gameid", -1);
		
		// Both world campaign mode and a known game id let the lobby proceed; anything else falls
		// to the error branch at the end.
		if (gameid!=-1 || worldcampaign)
		{
			exittime=System.currentTimeMillis() + TIMEOUT;
			timeleft=(TextView)findViewById(R.id.timeremaining);
			timeleft.setTypeface(font);
			timeleft.setVisibility(View.INVISIBLE);
			
			// The five slots are fixed; team colors follow slot order: red, cyan, yellow, green,
			// magenta.
			radios=new RadioButton[5];
			radios[0]=(RadioButton)findViewById(R.id.team1);
			radios[1]=(RadioButton)findViewById(R.id.team2);
			radios[2]=(RadioButton)findViewById(R.id.team3);
			radios[3]=(RadioButton)findViewById(R.id.team4);
			radios[4]=(RadioButton)findViewById(R.id.team5);
			for (int i=0; i<5; i++){radios[i].setTypeface(font);}
			radios[0].setTextColor(Color.RED);
			radios[1].setTextColor(Color.CYAN);
			radios[2].setTextColor(Color.YELLOW);
			radios[3].setTextColor(Color.GREEN);
			radios[4].setTextColor(Color.MAGENTA);
			
			btnback=(Button)findViewById(R.id.btnback9);
			btnback.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v)
				{
					// Leaves goingback true so the finish below makes onPause route to the main
					// menu.
					goingback = true;		
					
					finish();
				}				
			});	
				
	        //determine available teams
	        territoryscore = new int[8];
	        teaminfo = getIntent().getStringArrayExtra("com.cylara.geosword.activities.PreGameLobbyActivity.teaminfo");	        
	        
	        if (teaminfo == null){newtoast("error team info empty");}
	        else
	        {
		        int length = teaminfo.length;
		        // At most five rows are read, one per radio.
		        if (length > 5){length = 5;}
		        
		        for (int i=0; i<length; i++)
		        {
		        	// The pipe is escaped because split takes a regex. A row "0|a|-10000|2" gives
		        	// player count "0", score -10000 and inct 2, so that slot is shown but
		        	// disabled.
		        	String[] teamrowdata = teaminfo[i].split("\\|");
		        	final String pcount = teamrowdata[0];
		        	territoryscore[i] = Integer.decode(teamrowdata[2]); //-10000 = dead territory
		        	final int inct = Integer.decode(teamrowdata[3]);
		        	
		        	final int index = i;
		        	if (index >= 0 && index < 5)
		        	{
		        		runOnUiThread(new Runnable() {
						public void run() 
						{
			        		// A slot is offered only when inct is not -1 and the player count text
			        		// is exactly "0"; otherwise its radio is hidden.
			        		if (inct != -1 && pcount.equals("0")){maxteams = index+1;
			        			if (territoryscore[index] <= DEADTERRITORY){radios[index].setEnabled(false);}
			        			else {radios[index].setEnabled(true);}
			        		}
			        		else{radios[index].setVisibility(View.INVISIBLE);}
			        		radios[index].invalidate();
			        	}});
		        	}
		        	else{newtoast("error 1");}			        	
		        }
	        }
	        
	        // Offered radios get ids 0 to maxteams-1 in slot order.
	        for (int i=0; i<maxteams; i++){radios[i].setId(i);}
			
			btnenter=(Button)findViewById(R.id.enter);
			btnenter.setOnClickListener(new OnClickListener(){
				@SuppressLint("InlinedApi")
				@Override
				public void onClick(View v)
				{
					if (!waiting)
					{
						int tn = 0;
						for (int i=0; i<maxteams; i++){if (radios[i].isChecked()){tn = i+1; break;}}
						
						// Nothing is sent and the radios stay enabled when no team is checked.
						if (tn == 0){newtoast("Please select a team first"); entering = false; return;}
						final int teamnumber = tn;
						
						waiting = true;
						runOnUiThread(new Runnable() {
							public void run() 
							{
								for (int i=0; i<maxteams; i++){radios[i].setEnabled(false);}
							}});
						
						// Adding 10 selects fleet inspection in onChangeActivity: team 2 becomes
						// id 12, which passes team id 2 onward.
						if (worldcampaign){onChangeActivity(teamnumber+10);}
						else
						{
							Intent serviceintent=new Intent(PreGameLobbyActivity.this,UploadService.class);
					        if (Build.VERSION.SDK_INT >= 12) {serviceintent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);}		
					        serviceintent.setAction("com.cylara.geosword.common.UploadService.enterthewarzone");		
					        serviceintent.putExtra("com.cylara.geosword.common.UploadService.enterthewarzone.gameid",gameid);		
					        serviceintent.putExtra("com.cylara.geosword.common.UploadService.enterthewarzone.teamid",teamnumber);
					        serviceintent.putExtra("com.cylara.geosword.common.UploadService.uniqueid",uid);			
					        startService(serviceintent);
					        // The next timer tick shows the entering message.
					        entering = true;
						}
					}//check if not waiting for network reply
					else{newtoast("Please wait...connecting to database");}	
				}//end onClick (btnenter)				
			});//end set onClick (btnenter)		        
    
			handler=new MyHandler(){
			@Override
			public void handleMessage(Message msg)
			{							
				if (msg.what==UPDATETIMER)
				{
			    	runOnUiThread(new Runnable(){@Override public void run()
			        {
			    		if (entering)
			    		{
				        	timeleft.setVisibility(View.VISIBLE);
				        	timeleft.setText("Entering game.....");
				        	timeleft.invalidate();
			    		}
			        	}});				
				}
				
	        	// Clearing before rescheduling keeps one pending tick; once exittime passes, the
	        	// chain stops until the next onResume.
	        	removeCallbacksAndMessages(null);
	        	if (exittime-System.currentTimeMillis()>0)
	        	{
	        		Message msg2 = new Message();
	        		msg.what=UPDATETIMER;
	        		sendMessageDelayed(msg2,1000);
	        	}
			}//end handle message
			};//end handler
			
			handler.removeCallbacksAndMessages(null);
			Message msg = new Message();
			msg.what=UPDATETIMER;
			handler.sendMessageDelayed(msg,1000);
			
			//developer notes
	        int scount = Integer.decode(getprefs("com.cylara.geosword.activities.PreGameLobbyActivity.scount","0"));
	        saveprefs("com.cylara.geosword.activities.PreGameLobbyActivity.scount",Integer.toString(scount + 1));	
	        switch (scount)
	        {			
			case 3: Toast.makeText(this,getString(R.string.dev1),Toast.LENGTH_LONG).show(); break;
			case 4: Toast.makeText(this,getString(R.string.dev2),Toast.LENGTH_LONG).show(); break;
			case 6: Toast.makeText(this,getString(R.string.dev3),Toast.LENGTH_LONG).show(); break;
			case 7: Toast.makeText(this,getString(R.string.dev4),Toast.LENGTH_LONG).show(); break;
			case 10: Toast.makeText(this,getString(R.string.dev5),Toast.LENGTH_LONG).show(); break;
			case 16: Toast.makeText(this,getString(R.string.dev6),Toast.LENGTH_LONG).show(); break;
			case 20: Toast.makeText(this,getString(R.string.dev7),Toast.LENGTH_LONG).show(); break;
			case 24: Toast.makeText(this,getString(R.string.dev8),Toast.LENGTH_LONG).show(); break;
			case 32: Toast.makeText(this,getString(R.string.dev9),Toast.LENGTH_LONG).show(); break;
			case 40: Toast.makeText(this,getString(R.string.dev10),Toast.LENGTH_LONG).show(); break;
			case 50: Toast.makeText(this,getString(R.string.dev11),Toast.LENGTH_LONG).show(); break;
			case 60: Toast.makeText(this,getString(R.string.dev12),Toast.LENGTH_LONG).show(); break;
			case 80: Toast.makeText(this,getString(R.string.dev13),Toast.LENGTH_LONG).show(); break;
			case 100: Toast.makeText(this,getString(R.string.dev14),Toast.LENGTH_LONG).show(); break;
			}  			
		}//end gameid!=-1
		else{newtoast("Error - game not found - should not happen");finish();}
	}//end setup	
	
	private void setreceiver()
	{
		// The guard prevents registering a second receiver while one is held.
		if (enterreceiver == null)
		{
			//'Enter the warzone' service result receiver
		    enterreceiver=new UploadCompleteBroadcastReceiver()
		    {
		    	@Override
				public void onReceive(Context context, Intent intent)
		    	{
		    		long tuid = intent.getLongExtra("com.cylara.geosword.common.UploadService.uniqueid",-1l);
		    		if (tuid != uid){Log.i(TAG,"uid does not match"); return;}
		    		
					// Any matching reply unlocks the enter button, whatever its result.
					waiting = false;	
					runOnUiThread(new Runnable() {
						public void run() 
						{
							// Teams with dead territory stay disabled, as setup left them
							for (int i=0; i<maxteams; i++){radios[i].setEnabled(territoryscore[i] > DEADTERRITORY);}
						}});	
					
					boolean result=intent.getBooleanExtra("com.cylara.geosword.activities.PreGameLobbyActivity.resultcode", false);
					
					if (result)
					{
						teamid=intent.getIntExtra("com.cylara.geosword.activities.PreGameLobbyActivity.teamid", -1); 
						playerid=intent.getIntExtra("com.cylara.geosword.activities.PreGameLobbyActivity.playerid", -1);			
						Log.d(TAG,"PreGameLobby PlayerId in Receiver:"+playerid);
						
						// A successful reply with both ids at -1 carries no join; instead a
						// five-character team mask follows, where '0' at position i hides and
						// disables radio i, so "10110" removes teams 2 and 5.
						if (teamid==-1 && playerid==-1)
						{
							final String goodteams = intent.getStringExtra("com.cylara.geosword.activities.PreGameLobbyActivity.teams");
							if (goodteams != null && goodteams.length() >= 5)
							{
								runOnUiThread(new Runnable() {
									public void run() 
									{
										for (int i=0; i<5; i++)
										{
											if (goodteams.substring(i,i+1).equals("0"))
											{
												radios[i].setVisibility(View.INVISIBLE);
												radios[i].setEnabled(false);
											}
										}	
										
										entering = false;
									}});
							}							
						}
						else
						{
							// Id 1 opens the in-game menu with the team and player ids just
							// stored.
							onChangeActivity(1);
						}
					}//end if result code is true
					else
					{
						//handle errors
						int authenticationerror=intent.getIntExtra("com.cylara.geosword.activities.PreGameLobbyActivity.authenticationerror", -1);
						if (authenticationerror == UploadService.LOGIN_NOT_FOUND){login();}
						
						int ec = intent.getIntExtra("com.cylara.geosword.activities.PreGameLobbyActivity.failurereasoncode", -1);					
						// Before leaving for the main menu on a full or finished game, the timer
						// is stopped.
						if (ec == UploadService.JOINERROR_GAMEFULL)
						{
							newtoast("Game has filled. Sorry - cannot enter this game now.");								
							handler.removeCallbacksAndMessages(null);
							onChangeActivity(0);
						}	
						if (ec == UploadService.JOINERROR_GAMEOVER)
						{
							newtoast("Game has finished. Sorry - cannot enter this game now.");								
							handler.removeCallbacksAndMessages(null);
							onChangeActivity(0);
						}
					}//end if result code is false
				}//end onReceive
		    };//end receiver
		    
		    registerReceiver(enterreceiver,new IntentFilter("com.cylara.geosword.activities.PreGameLobbyActivity.entergame"));
		}//end if already set
	}//end setreceiver
	
	@Override
	public void onChangeActivity(int id)
	{
		super.onChangeActivity(id);
		
		// Id 0 opens the main menu, ids of 10 and above open fleet inspection for team id-10, and
		// any other id below 10, negatives included, opens the in-game menu.
		if (id!=0 && id<10)
		{
			//Switch Activity - In Game Menu
			Log.d(TAG,"Entering game proper");
			// Clearing goingback before finish stops onPause from also sending the user to the
			// main menu.
			goingback=false;
			startActivity(new Intent(this,InGameFrontMenuActivity.class)
				.putExtra("com.cylara.geosword.activities.InGameFrontMenuActivity.enterthewarzone.gameid",gameid)
				.putExtra("com.cylara.geosword.activities.InGameFrontMenuActivity.enterthewarzone.teamid",teamid)
				.putExtra("com.cylara.geosword.activities.InGameFrontMenuActivity.enterthewarzone.playerid",playerid)				
			);	
			finish();
		}
		// Unlike the other branches, this one does not call finish itself; when reached from
		// onPause, the activity is already finishing.
		if (id==0)
		{
			//Switch Activity - Main Menu
			startActivity(new Intent(this,MainMenuActivity.class));
		}
		if (id>=10)
		{
			//Switch Activity - Inspect Fleet
			goingback=false;
			startActivity(new Intent(this,InspectFleetActivity.class)
				.putExtra("com.cylara.geosword.common.UploadService.teamid", id-10)
				.putExtra("com.cylara.geosword.activities.PreGameLobbyActivity.worldcampaign", true)
			);			
			finish();
		}
	}//end onChangeActivity
	
}//end PreGameLobbyActivity
