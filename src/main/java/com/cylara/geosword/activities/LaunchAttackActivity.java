/*
 * Shows a ten-planet star map, asks UploadService which enemy planets the player can attack, sends
 * the chosen attack and opens the battle replay when a battle file comes back. setup places the
 * buttons and rings on a 560 by 315 virtual grid scaled to the screen, links planets through a 10
 * by 10 adjacency matrix and sends the first load request. Replies arrive as broadcasts on three
 * receivers that setreceiver registers and onPause unregisters; the load and update replies carry
 * a uid, and a mismatch is handled as a failure. The load reply colours planets and enables enemy
 * planets linked to the player's team, a click sends the update request, and the update reply
 * either reloads the map or starts TestActivity. The waiting, goingback and battlefile fields tie
 * these steps to onPause, which returns to the fleet screen only when the activity finishes
 * without a battle.
 */
package com.cylara.geosword.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cylara.geosword.R;
import com.cylara.geosword.common.StandardGameMenuActivity;
import com.cylara.geosword.common.UploadCompleteBroadcastReceiver;
import com.cylara.geosword.common.UploadService;

public class LaunchAttackActivity extends StandardGameMenuActivity {
	private static final String TAG = "com.cylara.geosword.activities.LaunchAttackActivity";
	
	/**
	 * Read from the launching intent in setup and left at -1 when an extra is absent; gameid,
	 * playerid and teamid go to both the fleet and replay screens, fleetid only back to the fleet
	 * screen and into the attack request.
	 */
	private int gameid=-1;
	private int playerid=-1;
	private int fleetid=-1;
	/**
	 * Taken from field 2 of the first target record whose team matches the clicked planet, then
	 * sent with the attack request.
	 */
	private int enemyfleetid = -1;
	private int teamid=-1;
	
	/**
	 * One-based planet slot passed to TestActivity: indexes 0 to 4 give 1 to 5, and indexes 5 to 9
	 * count back down from 5 to 1.
	 */
	volatile private int attplanetindex=-1;
	/**
	 * Path returned by the update reply; empty means no battle has started, which onPause checks
	 * before going back. onResume clears it.
	 */
	private String battlefile="";
	
	/**
	 * Raw target list from the load reply: ':'-separated records of '|'-separated fields, or the
	 * word none. While it is empty a planet click sends nothing.
	 */
	private String targetsresult="";
	/**
	 * One character per planet, positions 0 to 9, each read as that planet's team digit.
	 */
	private String starmapresult="";
	
	private Button[] planetbtns = null;
	private ImageView[] planetrings = null;
	private FrameLayout flay = null;
	private ProgressBar progwheel = null;
	private TextView txthelp = null;
	private TextView txtsimprog = null;
	
	/**
	 * Virtual coordinates of each button's top-left corner on the 560 by 315 grid; the adjacency
	 * matrix is also built from them.
	 */
	private int[] xps=null;
	private int[] yps=null;
	/**
	 * Team 1 to 5 of each planet; setup starts them at (i%5)+1 and the load reply overwrites them
	 * from the star map.
	 */
	private int[] planetteams=null;
	/**
	 * Flat symmetric adjacency matrix, entry i*10+j being 1 when planets i and j are linked; built
	 * once in setup and read by the load receiver.
	 */
	private int[] nodes=null;
	/**
	 * Set to 1 for each enemy planet linked to one of the player's planets, and reset to 0 for all
	 * ten at the start of each successful load reply.
	 */
	private int[] validids=null;
	
	/**
	 * Call sign of the team owning each planet, filled by the load reply; a click copies the
	 * chosen one into defname.
	 */
	private String[] callsigns=null;
	/**
	 * One flag per team, indexed by team minus one; a call sign is written onto a button only
	 * while its team's flag is false.
	 */
	private boolean[] callsignsshown=null;
	
	/**
	 * attname comes from the player's own planet and defname from the clicked one; both go to
	 * TestActivity with the replay.
	 */
	private String attname="";
	private String defname="";
	private String replayfile=""; //replay file path
	
	/**
	 * While true, a finishing activity returns to the fleet screen in onPause; onChangeActivity
	 * clears it before starting another screen itself, so onPause does not start a second one.
	 */
	volatile private boolean goingback=true;
	/**
	 * True from requestlist() until a load or update reply clears it; a second requestlist() call
	 * in between only shows a toast.
	 */
	volatile private boolean waiting=false;
	
	/**
	 * Each receiver is registered only while its field is non-null; setreceiver creates one only
	 * when the field is null and onPause sets it back to null after unregistering.
	 */
	private UploadCompleteBroadcastReceiver loadreceiver=null;
	private UploadCompleteBroadcastReceiver updatereceiver=null;
	private UploadCompleteBroadcastReceiver simprogressreceiver=null;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.gc();
	}
	
	/**
	 * Builds the whole screen from the intent and the layout, then sends the first load request.
	 * setreceiver runs before requestlist so the load broadcast has a registered receiver. It uses
	 * font, uid, mainview, btnback and the video fields that the class inherits.
	 */
	public void setup(){
		//setup activity layout and variables
		//set view
		setContentView(R.layout.activity_launchattack2);
		mainview=findViewById(R.id.frmlay_launchattack2);
		
		//setup receivers
		setreceiver();
		
		//get intent data
		Intent mintent=getIntent();
		// These are the same keys onChangeActivity writes when it goes back to
		// InspectFleetActivity.
		gameid=mintent.getIntExtra("com.cylara.geosword.common.UploadService.gameid", -1);
		playerid=mintent.getIntExtra("com.cylara.geosword.common.UploadService.playerid", -1);
		fleetid=mintent.getIntExtra("com.cylara.geosword.common.UploadService.fleetid", -1);
		teamid=mintent.getIntExtra("com.cylara.geosword.common.UploadService.teamid", -1);
		
		Log.i(TAG,"Team ID:"+teamid);
		
		//progress wheel
		progwheel = (ProgressBar) findViewById(R.id.progressbar3);
		progwheel.setVisibility(View.VISIBLE);
		
		txtsimprog = (TextView) findViewById(R.id.txtsimprog);
		txtsimprog.setTypeface(font);
		txtsimprog.setText("0.0%");
		
		//layout the planet buttons
		//define layout
		flay=(FrameLayout) findViewById(R.id.frmlay_launchattack2);
				
		//add buttons
		planetbtns=new Button[10];
		// Array index i is the planet index used by every per-planet array in this class.
		planetbtns[0]=(Button)findViewById(R.id.btnplanet1);
		planetbtns[1]=(Button)findViewById(R.id.btnplanet2);
		planetbtns[2]=(Button)findViewById(R.id.btnplanet3);
		planetbtns[3]=(Button)findViewById(R.id.btnplanet4);
		planetbtns[4]=(Button)findViewById(R.id.btnplanet5);
		planetbtns[5]=(Button)findViewById(R.id.btnplanet6);
		planetbtns[6]=(Button)findViewById(R.id.btnplanet7);
		planetbtns[7]=(Button)findViewById(R.id.btnplanet8);
		planetbtns[8]=(Button)findViewById(R.id.btnplanet9);
		planetbtns[9]=(Button)findViewById(R.id.btnplanet10);
		
		txthelp = (TextView)findViewById(R.id.txtplanethelp1);
		
		btnback=(Button)findViewById(R.id.btnback7);
		// Finishing with goingback true lets onPause open the fleet screen, provided battlefile is
		// still empty.
		btnback.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	goingback=true;
            	finish();
            }
        });
		
		planetrings=new ImageView[10];
	
		//convert scalecomp to this virtual resolution
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int actualWidth = metrics.widthPixels;
		int actualHeight = metrics.heightPixels;
		
		//make star graphic
		xps=new int[10];
		yps=new int[10];
		planetteams=new int[10];
		callsigns=new String[10];
		callsignsshown=new boolean[5];
		for(int i=0;i<5;i++){
			callsignsshown[i]=false;
		}
		
		nodes=new int[100];
		validids=new int[10];
		for(int i=0;i<100;i++){
			nodes[i]=0;
		}
		for(int i=0;i<10;i++){
			// Base position: column (i+1)%3 in steps of 192 and row i/3 in steps of 80, both
			// offset by 40. For i=0 this is (232,40), which the adjustments below turn into
			// (235,55).
			int xi=(32+8)+(((i+1)%3)*192);
			int yi=(32+8)+(((i-i%3)/3)*80);
			
			// Row 1 shifts right by half a column; i=3 goes from (232,120) to (328,120), and the
			// later nudges make it (326,123).
			if(yi==120){
				xi+=96;
			}
			// Each adjustment here targets one slot by its index or by its exact base coordinates,
			// so changing the grid steps changes which planets they move.
			if(i==6){
				xi-=(96-60);
			}
			if(i==0){
				yi+=12;
			}
			if(xi==40&&yi==200){
				xi+=24;
				yi+=24;
			}
			if(xi==424&&yi==40){
				xi-=24;
				yi+=16;
			}
			if(i==7){
				xi+=12;
				yi+=12;
			}
			if(i==9){
				xi+=80;
				yi=220;
			}
			// Keeps the left edge at no more than 490 so a 48-unit button stays inside the
			// 560-unit width; i=4 reaches 520 after the row shift and is clamped to 490.
			if(xi>=512){
				xi=512-22;
			}
			// Interior positions are nudged: x below 256 moves right by 3, otherwise left by 2; y
			// above 128 moves up by 2, otherwise down by 3. Positions at x of 100 or less or 490
			// and above, and y of 50 or less or 230 and above, stay put.
			if(xi>100&&xi<490){
				if(xi<256){
					xi+=3;
				}
				else{
					xi-=2;
				}
			}
			if(yi>50&&yi<230){
				if(yi>128){
					yi-=2;
				}
				else{
					yi+=3;
				}
			}
			
			xps[i]=xi;
			yps[i]=yi;
			planetteams[i]=(i%5)+1;
				
			//create button
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		    params.gravity = Gravity.START | Gravity.TOP;
		    // Virtual units scale by actualWidth/560 and actualHeight/315; on a 1120-pixel-wide
		    // screen x=235 becomes a 470-pixel left margin.
		    params.leftMargin=(int)((xi)*(float)actualWidth/(float)560);
		    params.topMargin=(int)((yi)*(float)actualHeight/(float)315);
		    // 0.08571429 equals 48/560 and 0.15238096 equals 48/315, so each button spans 48 by 48
		    // virtual units at any screen size.
		    params.width=(int)(0.08571429f*(float)actualWidth);
		    params.height=(int)(0.15238096f*(float)actualHeight);
		    
		    planetbtns[i].setLayoutParams(params);
		    planetbtns[i].getLayoutParams().width=(int)(0.08571429f*(float)actualWidth);
		    planetbtns[i].getLayoutParams().height=(int)(0.15238096f*(float)actualHeight);
			planetbtns[i].setVisibility(View.VISIBLE);
			planetbtns[i].setTypeface(font);
			planetbtns[i].setTextColor(android.graphics.Color.WHITE);
			planetbtns[i].invalidate();
		    
			//add ring
			FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		    params2.gravity = Gravity.START | Gravity.TOP;
		    // The ring spans 80 by 80 units (80/560 and 80/315) and starts 16 units above and left
		    // of the button, so both share a centre: -16 + 80/2 = 24 = 48/2.
		    params2.leftMargin=(int)((xi-16)*(float)actualWidth/(float)560);
		    params2.topMargin=(int)((yi-16)*(float)actualHeight/(float)315);
		    params2.width=(int)(0.14285715f*(float)actualWidth);
		    params2.height=(int)(0.25396827f*(float)actualHeight);
		    
		    planetrings[i] = new ImageView(this);
		    // Rings stay hidden until the load reply colours and shows them.
		    planetrings[i].setVisibility(View.INVISIBLE);
		    planetrings[i].setEnabled(true);
		    
		    flay.addView(planetrings[i]);
		    planetrings[i].setLayoutParams(params2);
		    
		    planetrings[i].invalidate();
		}
		
		// Each planet links to its nearest and then its next-nearest planet by Manhattan distance,
		// skipping itself, planets sharing its x or its y, and pairs already linked. Links are
		// written in both directions, so a planet can hold more than two links when other planets
		// pick it.
		int ddmin1=100000;
		int nj=-1;
		
		int ddmin2=100000;
		int dd=0;
		
		for(int i=0;i<10;i++){
			ddmin1=100000;
			nj=-1;
			ddmin2=100000;
			dd=0;
			//loop again for minimum
			for(int j=0;j<10;j++){
				//add to matrix
				dd=Math.abs(xps[i]-xps[j])+Math.abs(yps[i]-yps[j]);
				// Strict < keeps the lowest j when two candidates are equally close.
				if(dd<ddmin1&&i!=j&&xps[i]!=xps[j]&&yps[i]!=yps[j]&&nodes[(j*10)+i]!=1&&nodes[(i*10)+j]!=1){
					ddmin1=dd;
					nj=j;
				}
			}
			// nj stays -1 when every candidate is excluded; ddmin1 then stays 100000 and the
			// second pass, which needs dd > ddmin1, links nothing either.
			if(nj!=-1){
				nodes[(nj*10)+i]=1;
				nodes[(i*10)+nj]=1;
			}
			nj=-1;
			//loop again for second minimum
			for(int j=0;j<10;j++){
				//add to matrix
				dd=Math.abs(xps[i]-xps[j])+Math.abs(yps[i]-yps[j]);
				// dd > ddmin1 makes the second link strictly farther than the first, so a planet
				// at the same distance as the first link is not taken here.
				if(dd<ddmin2&&i!=j&&xps[i]!=xps[j]&&yps[i]!=yps[j]&&dd>ddmin1&&nodes[(j*10)+i]!=1&&nodes[(i*10)+j]!=1){
					ddmin2=dd;
					nj=j;
				}
			}
			if(nj!=-1){
				nodes[(nj*10)+i]=1;
				nodes[(i*10)+nj]=1;
			}
			
			//set enabled do not enable for own planets
			planetbtns[i].setEnabled(false);
			// The view id is replaced by the array index so the click listener can index planetteams,
			// callsigns and the buttons with v.getId(). After this, the R.id.btnplanet ids no
			// longer find these buttons.
			planetbtns[i].setId(i);
			// A click picks the target team from planetteams, records defname and the planet slot,
			// and sends the attack for the first target record of that team. It then locks all
			// buttons until the update reply reloads the map.
			planetbtns[i].setOnClickListener(new OnClickListener() {
	            public void onClick(View v) {
	            	int teamchosen=planetteams[v.getId()];
	        		if(callsigns!=null){
	        			if(callsigns.length>v.getId()&&v.getId()>=0){
	                		defname=callsigns[v.getId()];
	                	}
	        		}
	        		// Example: index 7 gives 8, then 11-8=3; index 2 gives 3 and stays 3.
	        		attplanetindex=v.getId()+1;
	        		if(attplanetindex>5){
	        			attplanetindex=11-attplanetindex;
	        		}
	        		
	        		// Until a load reply has filled targetsresult a click changes only defname and
	        		// the slot and sends nothing.
	        		if(targetsresult.equals("")==false){
	        			String[] records=targetsresult.split(":");
	            		for(int i=0;i<records.length;i++){
	            			//get target
	            			String[] fields=records[i].split("\\|");
	            			// Target records are ':'-separated and their fields are '|'-separated.
	            			// Field 0 is the team and field 2 the enemy fleet id. Integer.decode
	            			// reads a leading 0 as octal and 0x as hex. The first record matching
	            			// the chosen team is attacked.
	            			if(teamchosen==Integer.decode(fields[0])){
	            				//found
	            				enemyfleetid=Integer.decode(fields[2]);
	            				//attack given target info id
	            				Intent serviceintent=new Intent(LaunchAttackActivity.this, UploadService.class);
	            				// FLAG_INCLUDE_STOPPED_PACKAGES exists from API 12, so it is added
	            				// only there; the update reply comes back on the update broadcast
	            				// with this uid.
	            				if(Build.VERSION.SDK_INT>=12){
	            					serviceintent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
	            				}
	            				serviceintent.setAction("com.cylara.geosword.common.UploadService.launchattack.update");
	            				serviceintent.putExtra("com.cylara.geosword.common.UploadService.myfleetid", fleetid); 
	            				serviceintent.putExtra("com.cylara.geosword.common.UploadService.enemyfleetid", enemyfleetid);
	            				// Both coordinate extras carry the planet index.
	            				serviceintent.putExtra("com.cylara.geosword.common.UploadService.xcoord", v.getId());
	            				serviceintent.putExtra("com.cylara.geosword.common.UploadService.ycoord", v.getId());
	            				serviceintent.putExtra("com.cylara.geosword.common.UploadService.uniqueid", uid);
	            				startService(serviceintent);	
	            			
	            				// All buttons are disabled so a second attack cannot be sent while
	            				// this one is pending; only the chosen ring is activated and the
	            				// rest are disabled.
	            				for(int j=0;j<10;j++){
	            					planetbtns[j].setEnabled(false);
	            					if(j==v.getId()){
	            						planetrings[j].setActivated(true);
	            					}
	            					else{
	            						planetrings[j].setEnabled(false);
	            					}
	            				}
	            				//bring waiting wheel
	            				runOnUiThread(new Runnable() {
	            					public void run() {
	            						progwheel.setVisibility(View.VISIBLE);
	            					}
	            				});
	            				break;
	            			}
	            		}
	        		}
	            }
	        });
		}
		
		//video time
		bvidresid=R.raw.mapmov;
		bhidevidonfinish=true;
		bvideo=new SurfaceView(this);
		bvideo.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		flay.addView(bvideo);
		
		txtwait=(TextView) findViewById(R.id.txtpleasewait2);
		txtwait.setTypeface(font);
		txtwait.setVisibility(View.VISIBLE);
		txtwait.bringToFront();
		
		try{
			flay.requestLayout();
		    flay.invalidate();
		}
		catch(Exception e){
			Log.w(TAG,"error bringing to front");
		}
		
		//load data
		requestlist();
	}
	
	/**
	 * Sends the load action at most once at a time: waiting stays true until a receiver clears it,
	 * and calls in between only toast. The reply arrives on the load broadcast and must carry this
	 * uid.
	 */
	@SuppressLint("InlinedApi")
	private void requestlist(){
		if(waiting){
			newtoast("Please wait....trying to talk to database");
		}
		else{
			waiting=true;
			
			//load the data
			Intent serviceintent=new Intent(this, UploadService.class);
			if(Build.VERSION.SDK_INT>=12){
				serviceintent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			}
			serviceintent.setAction("com.cylara.geosword.common.UploadService.launchattack.load");
			serviceintent.putExtra("com.cylara.geosword.common.UploadService.playerid", playerid);
			serviceintent.putExtra("com.cylara.geosword.common.UploadService.gameid", gameid);
			serviceintent.putExtra("com.cylara.geosword.common.UploadService.uniqueid", uid);
			startService(serviceintent);		
		}
	}
	
	/**
	 * Sends the same load request without checking or setting waiting; the update receiver uses it
	 * to reload the map after a result. With false it does nothing.
	 */
	@SuppressLint("InlinedApi")
	private void requestlist(boolean send){
		if(send){
			//load the data
			Intent serviceintent=new Intent(this, UploadService.class);
			if(Build.VERSION.SDK_INT>=12){
				serviceintent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			}
			serviceintent.setAction("com.cylara.geosword.common.UploadService.launchattack.load");
			serviceintent.putExtra("com.cylara.geosword.common.UploadService.playerid", playerid);
			serviceintent.putExtra("com.cylara.geosword.common.UploadService.gameid", gameid);
			serviceintent.putExtra("com.cylara.geosword.common.UploadService.uniqueid", uid);
			startService(serviceintent);		
		}
	}
	
	/**
	 * Clears battlefile so a return here counts as no battle, re-registers the receivers onPause
	 * dropped, and reloads only when isloggedin and loginstatuschanged both hold.
	 */
	protected void onResume(){
		super.onResume();
		
		//reset battlefile
		battlefile="";
		
		//add receivers
		setreceiver();
		
		//load data
		if(isloggedin()&&loginstatuschanged()){
			requestlist();
		}
		
		//help function
		setuphelp(R.string.htt_map,R.string.htxt_map,R.string.htt_map);
	}
	
	/**
	 * Unregisters and nulls all three receivers, so the next setreceiver builds new ones;
	 * broadcasts sent while paused reach none of them.
	 */
	protected void onPause(){
		super.onPause();
		
		//remove receivers
		if(loadreceiver!=null){
			unregisterReceiver(loadreceiver);
		}
		loadreceiver=null;
		
		//remove receivers
		if(updatereceiver!=null){
			unregisterReceiver(updatereceiver);
		}
		updatereceiver=null;
		
		//remove receivers
		if(simprogressreceiver!=null){
			unregisterReceiver(simprogressreceiver);
		}
		simprogressreceiver=null;
		
		// battlefile stays set once a battle file arrives, so this check holds even though the
		// update receiver sets goingback back to true after starting the battle.
		if(this.isFinishing()&&goingback&&battlefile.equals("")){
			onChangeActivity(1);
		}
	}
	
	/**
	 * id 1 returns to InspectFleetActivity and finishes, id 0 opens the main menu without
	 * finishing, id 3 opens TestActivity with the replay and finishes; the base version runs first
	 * for every id.
	 */
	public void onChangeActivity(int id){
		super.onChangeActivity(id);
		if(id==1){
			//go back
			goingback=false;
			startActivity(new Intent(LaunchAttackActivity.this, InspectFleetActivity.class).putExtra("com.cylara.geosword.common.UploadService.gameid", gameid).putExtra("com.cylara.geosword.common.UploadService.playerid", playerid).putExtra("com.cylara.geosword.common.UploadService.fleetid", fleetid).putExtra("com.cylara.geosword.common.UploadService.teamid", teamid));
	    	finish();
		}
		
		if(id==0){
			//go home
			startActivity(new Intent(LaunchAttackActivity.this, MainMenuActivity.class));
		}
		
		// Passes the replay path, the one-based planet slot and both call signs along with the
		// ids.
		if(id==3){
			//replay
			goingback=false; 
			Log.i(TAG,"Replay file sent to test activity:"+replayfile);
			Log.i(TAG,"TIME:(START REPLAY ACTIVITY):"+System.currentTimeMillis());
			startActivity(new Intent(LaunchAttackActivity.this, TestActivity.class).putExtra("com.cylara.geosword.activities.TestActivity.replayfile", replayfile).putExtra("com.cylara.geosword.common.UploadService.gameid", gameid).putExtra("com.cylara.geosword.common.UploadService.playerid", playerid).putExtra("com.cylara.geosword.common.UploadService.teamid", teamid).putExtra("com.cylara.geosword.common.UploadService.attplanetid", attplanetindex).putExtra("com.cylara.geosword.common.UploadService.attname",attname).putExtra("com.cylara.geosword.common.UploadService.defname",defname));
			finish();
		}
	}
	
	/**
	 * Each receiver is created and registered only when its field is null, so calls from both
	 * setup and onResume register each once. They listen on the simprogress, load and update
	 * actions of this class.
	 */
	private void setreceiver(){
		if(simprogressreceiver==null){
			simprogressreceiver=new UploadCompleteBroadcastReceiver() {
            	public void onReceive(Context content, Intent intent) {
            		// The extra is a fraction turned into a percent here: 0.42 becomes 42.0; a
            		// missing extra gives 0.
            		float simprog=intent.getFloatExtra("com.cylara.geosword.activities.LaunchAttackActivity.simprogvalue", 0.0f)*100.0f;
            		Log.i(TAG,"Sim progress:"+simprog);
            		runOnUiThread(new Runnable() {
            			float simprog;
        	            // init stores the value in the Runnable's own field and returns the
        	            // Runnable, so run reads that copy.
        	            public Runnable init(float progress) {
        	            	this.simprog=progress;
        	                return this;
        	            }
        				public void run() {
        					try{
        						int prg=(int)simprog;
        						String strsp=Integer.toString(prg);
        						String status="Preparing for Battle";
        						// The truncated percent picks a stage label and the ranges cover
        						// every int: 42 gives 'Arming Weapons And Shields 42%', and 19.9
        						// truncates to 19, still the first stage.
        						if(prg<20){
        							status="Preparing for Warp Jump "+strsp+"%";
        						}
        						if(prg>=20&&prg<30){
        							status="Entering System "+strsp+"%";
        						}
        						if(prg>=30&&prg<50){
        							status="Arming Weapons And Shields "+strsp+"%";
        						}
        						if(prg>=50&&prg<85){
        							status="Checking Comms "+strsp+"%";
        						}
        						if(prg>=85&&prg<95){
        							status="Engaging "+strsp+"%";
        						}
        						if(prg>=95){
        							status="Visual Contact Established "+strsp+"%";
        						}
        					
        						txtsimprog.setText(status);
        						txtsimprog.setVisibility(View.VISIBLE);
        						txtsimprog.bringToFront();
	    	    		    
	    	        		    flay.requestLayout();
	    	        		    flay.invalidate();	
        					}
        					catch(Exception e){
        						Log.e(TAG,"error converting simprog to string");
        					}
        				}
        			}.init(simprog));
            	}
            };
            registerReceiver(simprogressreceiver, new IntentFilter("com.cylara.geosword.activities.LaunchAttackActivity.simprogress"));
		}
		
		if(loadreceiver==null){ 
			loadreceiver=new UploadCompleteBroadcastReceiver() {
            	public void onReceive(Context content, Intent intent) {
            		boolean success=intent.getBooleanExtra("com.cylara.geosword.activities.LaunchAttackActivity.resultcode",false);
            		
            		long tuid=intent.getLongExtra("com.cylara.geosword.common.UploadService.uniqueid",-1);
            		// A reply for another uid goes down the failure path, so it still clears
            		// waiting and may show the toast or start login.
            		if(tuid!=uid){
            			Log.i(TAG,"uid does not match");
            			success=false;
            		}
            		
        			// The wheel is hidden for every load reply, matching uid or not.
        			runOnUiThread(new Runnable() {
    					public void run() {
    						progwheel.setVisibility(View.INVISIBLE);
    					}
    				});
            		if(success){
            			targetsresult=intent.getStringExtra("com.cylara.geosword.activities.LaunchAttackActivity.attacktargets");
            			starmapresult=intent.getStringExtra("com.cylara.geosword.activities.LaunchAttackActivity.starmap");
            			String nameresult=intent.getStringExtra("com.cylara.geosword.activities.LaunchAttackActivity.callsigns");
            			
            			Log.i(TAG,"gettargets:"+targetsresult+" getstarmap:"+starmapresult+" nameresult:"+nameresult);
            			//process starmap
            			
            			//name result
            			String[] cteam=new String[5];
            			// One call sign per team 1 to 5, left empty when the reply names none for
            			// that team.
            			for(int t=0;t<5;t++){
        					cteam[t]="";
        				}
        				// Name records are 'callsign|team'; 'Alpha|2:Beta|4' sets cteam[1] to
        				// Alpha and cteam[3] to Beta. A record that fails to parse is logged and
        				// skipped, and a team outside 1 to 5 is ignored. The list is read only
        				// when the string contains ':'.
        				if(nameresult.contains(":")){
        					String[] nlist=nameresult.split(":");
        					if(nlist!=null){
        						for(int t=0;t<nlist.length;t++){
        							try{
        								String[] fields=nlist[t].split("\\|");
        								String callsign=fields[0];
        								int callsignteam=Integer.decode(fields[1]);
        								
        								if(callsignteam>=1&&callsignteam<=5){
        									cteam[callsignteam-1]=callsign;
        								}
        							}
        							catch(Exception e){
        								Log.i(TAG,"no data in teamresult:"+t);
        							}
        						}
        					}
        				}
            			
            			// Character t is planet t's team: '3' makes it team 3 with cteam[2] as its
            			// call sign. Each of the first ten characters must be a digit from 1 to 5
            			// for the decode and the cteam index to succeed.
            			for(int t=0;t<10;t++){
            				planetteams[t]=Integer.decode(starmapresult.substring(t,t+1));
            				callsigns[t]=cteam[planetteams[t]-1];	
            				
            				validids[t]=0;
            			}    
            			
            			
            			// For each planet of the player's team, every linked planet of another
            			// team is a candidate; it is enabled only when some target record names
            			// its team, and with targets none it stays disabled with its ring hidden.
            			for(int i=0;i<10;i++){
            				if(planetteams[i]==teamid){
            					//highligh the paths
            					for(int j=0;j<10;j++){
            						if(planetteams[j]!=teamid){
            							if(nodes[(j*10)+i]==1){
            								validids[j]=1;
            								final int jtarget=j;
            								if(targetsresult.equals("none")){
            									runOnUiThread(new Runnable() {
													public void run() {
														planetbtns[jtarget].setEnabled(false);
														planetbtns[jtarget].setVisibility(View.VISIBLE);
														planetrings[jtarget].setVisibility(View.INVISIBLE);
													}
												});
            								}
            								else{
            									// Each matching record posts its own UI update, so a
            									// team listed twice styles the same planet twice
            									// with the same result.
            									String[] records=targetsresult.split(":");
        										for(int ti=0;ti<records.length;ti++){
        											String[] fields=records[ti].split("\\|");
        											if(fields!=null){
        												if(fields.length>0){
        													if(planetteams[jtarget]==Integer.decode(fields[0])){
        														runOnUiThread(new Runnable() {
        															public void run() {
        																planetbtns[jtarget].setEnabled(true);
            															// Team colours: 1 red, 2 cyan text on a blue ring, 3
            															// yellow, 4 green, 5 magenta text on a purple ring.
            															if(planetteams[jtarget]==1){
            																planetrings[jtarget].setBackgroundResource(R.drawable.full_red_pt);
                    														planetbtns[jtarget].setTextColor(android.graphics.Color.RED);
                    													}
                    													if(planetteams[jtarget]==2){
            																planetrings[jtarget].setBackgroundResource(R.drawable.full_blue_pt);
                    														planetbtns[jtarget].setTextColor(android.graphics.Color.CYAN);
                    													}
                    													if(planetteams[jtarget]==3){
            																planetrings[jtarget].setBackgroundResource(R.drawable.full_yellow_pt);
                    														planetbtns[jtarget].setTextColor(android.graphics.Color.YELLOW);
                    													}
                    													if(planetteams[jtarget]==4){
            																planetrings[jtarget].setBackgroundResource(R.drawable.full_green_pt);
                    														planetbtns[jtarget].setTextColor(android.graphics.Color.GREEN);
                    													}
                    													if(planetteams[jtarget]==5){
            																planetrings[jtarget].setBackgroundResource(R.drawable.full_purple_pt);
                    														planetbtns[jtarget].setTextColor(android.graphics.Color.MAGENTA);
                    													}
                    													planetbtns[jtarget].setVisibility(View.VISIBLE);
                    													planetrings[jtarget].setVisibility(View.VISIBLE);
                    													// The button shows the call sign only when one is
                    													// known for that team and the team's shown flag is
                    													// false.
                    													if(callsigns[jtarget].equals("")==false&&planetteams[jtarget]>=1&&planetteams[jtarget]<=5&&callsignsshown[planetteams[jtarget]-1]==false){
                    														planetbtns[jtarget].setText(callsigns[jtarget]);
                    														planetbtns[jtarget].invalidate();
                    													}
                    													
                    													try{
                    														txthelp.bringToFront();
                    														flay.requestLayout();
                    													    flay.invalidate();
                    													}
                    													catch(Exception e1){
                    														Log.i(TAG,"cant bring txtview to front");
                    													}
                    													
                    												}
        															
        														});
        													}
        												}
        											}
        										}
        									}
            								
            							}
            						}
            						
            						//colour the own planet
            						final int myi=i;
            						// The player's own planets get the same colouring and a
            						// visible ring but stay disabled from setup; their call sign
            						// becomes attname.
            						runOnUiThread(new Runnable() {
            							public void run() {
            								if(planetteams[myi]==1){
            									planetrings[myi].setBackgroundResource(R.drawable.full_red_pt);
            									planetbtns[myi].setTextColor(android.graphics.Color.RED);
            								}
            								if(planetteams[myi]==2){
            									planetrings[myi].setBackgroundResource(R.drawable.full_blue_pt);
            									planetbtns[myi].setTextColor(android.graphics.Color.CYAN);
            								}
            								if(planetteams[myi]==3){
            									planetrings[myi].setBackgroundResource(R.drawable.full_yellow_pt);
            									planetbtns[myi].setTextColor(android.graphics.Color.YELLOW);
            								}
            								if(planetteams[myi]==4){
            									planetrings[myi].setBackgroundResource(R.drawable.full_green_pt);
            									planetbtns[myi].setTextColor(android.graphics.Color.GREEN);
            								}
            								if(planetteams[myi]==5){
            									planetrings[myi].setBackgroundResource(R.drawable.full_purple_pt);
            									planetbtns[myi].setTextColor(android.graphics.Color.MAGENTA);
            								}
            								planetbtns[myi].setVisibility(View.VISIBLE);
            								planetrings[myi].setVisibility(View.VISIBLE);
            								if(callsigns[myi].equals("")==false&&planetteams[myi]>=1&&planetteams[myi]<=5&&callsignsshown[planetteams[myi]-1]==false){
            									planetbtns[myi].setText(callsigns[myi]);
            									attname=callsigns[myi];
            									planetbtns[myi].invalidate();
            								}
            								
            								try{
            									txthelp.bringToFront();
            									flay.requestLayout();
            									flay.invalidate();
            								}
            								catch(Exception e1){
            									Log.i(TAG,"cant bring txtview to front");
            								}
            							}
            						});
            					}
            				}
            			}
            					
            		// Clears waiting so requestlist() can send again, and sets goingback because a
            		// loaded map has started no battle.
            		goingback=true;
            		waiting=false;
            		return;
            				
            	}
	           	
            	//there was a problem do something...
        		goingback=true;
        		waiting=false;
            	// LOGIN_NOT_FOUND leads to login(); any other failure, including a uid mismatch,
            	// only shows the toast.
            	int reason=intent.getIntExtra("com.cylara.geosword.activities.LaunchAttackActivity.authenticationerror", -1);
            	if(reason==UploadService.LOGIN_NOT_FOUND){
            		login();
            	}
            	else{
            		//something went wrong
        			newtoast("Something went wrong during the upload process.");
            	}
            }	
		};
		this.registerReceiver(loadreceiver, new IntentFilter("com.cylara.geosword.activities.LaunchAttackActivity.load"));
		}
		
		if(updatereceiver==null){
		updatereceiver=new UploadCompleteBroadcastReceiver() {
        	public void onReceive(Context content, Intent intent) {
            	boolean success=intent.getBooleanExtra("com.cylara.geosword.activities.LaunchAttackActivity.resultcode",false);
            	
            	long tuid=intent.getLongExtra("com.cylara.geosword.common.UploadService.uniqueid",-1);
            	if(tuid!=uid){
            		Log.i(TAG,"uid does not match");
            		success=false;
            	}
            	
            	// Success needs both the result flag and a matching uid.
            	if(success){
            		runOnUiThread(new Runnable() {
        				public void run() {
        					progwheel.setVisibility(View.INVISIBLE);
        				}
        			});
            		String attresult=intent.getStringExtra("com.cylara.geosword.activities.LaunchAttackActivity.attresult");
            		boolean playbattle=true;
            		if(attresult!=null){
            			// For the codes A0 and D0 no battle is played: the help text changes, all
            			// buttons and rings are disabled and deactivated, and the map is reloaded
            			// through requestlist(true), which ignores waiting.
            			if(attresult.equals("A0")){
            				runOnUiThread(new Runnable() {
    	            			public void run() {  
    	            				//display message
    	            				txthelp.setText(R.string.planethelp2);
        			  			    txthelp.invalidate();
    	            				
        			  			    //reset planets
    	            				for(int i=0;i<planetbtns.length;i++){
    	            					planetbtns[i].setEnabled(false);
    	            					planetbtns[i].invalidate();	
    	            				}
        			  			    for(int i=0;i<planetrings.length;i++){
        			  			    	planetrings[i].setEnabled(false);
        			  			    	planetrings[i].setActivated(false);
        			  			    	planetrings[i].invalidate();
        			  			    }   
        			  			    
        			  			    //reload planet data
            					   	requestlist(true);
    	            			}
    	            		});
    	            		playbattle=false;
            			}
            			if(attresult.equals("D0")){
            				runOnUiThread(new Runnable() {
    	            			public void run() {  
    	            				//display message
    	            				txthelp.setText(R.string.planethelp3);
        			  			    txthelp.invalidate();
    	            				
        			  			    //reset planets
    	            				for(int i=0;i<planetbtns.length;i++){
    	            					planetbtns[i].setEnabled(false);
    	            					planetbtns[i].invalidate();	
    	            				}
        			  			    for(int i=0;i<planetrings.length;i++){
        			  			    	planetrings[i].setEnabled(false);
        			  			    	planetrings[i].setActivated(false);
        			  			    	planetrings[i].invalidate();
        			  			    }  
        			  			  
        			  			    //reload planet data
            					   	requestlist(true);
    	            			}
    	            		});
    	            		playbattle=false;
            			}
            		}
            		
            		// Any other code, or no code at all, is treated as a battle to play.
            		if(playbattle){
	            		// replayfile keeps the path that onChangeActivity(3) hands to
	            		// TestActivity.
	            		battlefile=intent.getStringExtra("com.cylara.geosword.activities.LaunchAttackActivity.battlefile");
	            		replayfile=battlefile;
	            		
	            		runOnUiThread(new Runnable() {
	            			public void run() {   
	            				//start the battle
	            				if(battlefile.equals("")==false){
				    	    		goingback=false;
				    	    		waiting=false;
				    	    		onChangeActivity(3);
				    	    	}
				    	    	else{
				    	    		newtoast("Battle file error");
				    	    	}
	            			}
						});
            		}
              		// onReceive runs on the main thread, so the posted battle start has already
              		// run when these lines execute; onPause still stays put because battlefile is
              		// now non-empty.
              		goingback=true;
              		waiting=false;
            	}
            	else{
            		// For this uid the wheel is hidden and, unless login is needed, the map is
            		// reloaded; a reply for another uid only clears the flags and shows the toast
            		// or starts login.
            		if(tuid==uid){
              			runOnUiThread(new Runnable() {
            				public void run() {
            					progwheel.setVisibility(View.INVISIBLE);
            				}
            			});
              		}
            		goingback=true;
            		waiting=false;
            		int reason=intent.getIntExtra("com.cylara.geosword.activities.LaunchAttackActivity.authenticationerror", -1);
                	if(reason==UploadService.LOGIN_NOT_FOUND){
                		login();
                	}
                	else{
                		//something went wrong
            			newtoast("Something went wrong during the upload process.");
            			// the planets were disabled for this attack: reload them so another target
            			// can be chosen
            			if(tuid==uid){
            				runOnUiThread(new Runnable() {
            					public void run() {
            						for(int i=0;i<planetrings.length;i++){
            							planetrings[i].setActivated(false);
            						}
            						requestlist(true);
            					}
            				});
            			}
                	}
            	}
        	}
    	};
		// Registered last; all three receivers now wait for broadcasts until onPause removes them.
		this.registerReceiver(updatereceiver, new IntentFilter("com.cylara.geosword.activities.LaunchAttackActivity.update"));
		}
	}
}
