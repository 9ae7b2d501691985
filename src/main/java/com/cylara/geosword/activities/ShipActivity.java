package com.cylara.geosword.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cylara.geosword.J3DMini;
import com.cylara.geosword.R;
import com.cylara.geosword.common.StandardGameMenuActivity;
import com.cylara.geosword.common.UploadCompleteBroadcastReceiver;
import com.cylara.geosword.common.UploadService;

/**
 * This screen shows one ship's stats and 3D model. It shows cached data first and then refreshes
 * from the upload service, except in world campaign mode, which uses neither.
 */
public class ShipActivity extends StandardGameMenuActivity {
	private static final String TAG="com.cylara.geosword.activities.ShipActivity";
	private J3DMini j3dmini=null;	//j3dmini class for 3d rendering of the ship
	private int gameid=-1; 
	private int playerid=-1; 
	private int shipid=-1; 
	private int shiptypeid=-1; 
	private int fleetid=-1;
	private int teamid=-1;
	private int fromai=0;	//boolean int value whether this activity was accessed from modify ai activity or not
	/**
	 * This is volatile because the broadcast receivers write it and onPause reads it.
	 */
	private volatile boolean goingback=true;	//whether to return to the previous activity when this one finishes
	/**
	 * This is volatile because it is set in requestlist and cleared from the receivers.
	 */
	private volatile boolean waiting = false;	//boolean whether currently waiting for upload/download or not
	private String shipinfo="";	//string with info about current ship 
	private String weapinfo="";	//string with info about weapons on the current ship 
	private String currentshipinfo="";	//latest shipinfo loaded from prefs
	private String currentweapinfo="";	//latest weaponinfo loaded from prefs
	
	private TextView txtshiptype=null;	//textview widget for shiptype
	private TextView txthull=null;	//textview widget for hull
	private TextView txtvel=null;	//textview widget for velocity
	private TextView txtaccel=null;	//textview widget for acceleration
	private TextView txtfire=null;	//textview widget for firepower
	private TextView txtshiptext=null;	//textview widget for the description of the ship
	private ProgressBar progwheel=null;	//progressbar widget
	
	//strings for txtviews
	private String[] defstrings=null;	//string array with the default text for various textviews
	private int mcvel=0;	//max velocity copy
	private int mcaccel=0;	//max acceleration copy
	private int mcfire=0;	//max firepower copy
	/**
	 * This is the firepower total from the last received weapon info. It stays 0 until the load
	 * receiver computes it.
	 */
	private int mcfire2=0;	//2nd max firepower copy
	
	//broadcast receivers
	private UploadCompleteBroadcastReceiver loadreceiver=null;
	private UploadCompleteBroadcastReceiver updatereceiver=null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); // always call the super routine
        
        worldcampaign = 
       		 getIntent().getBooleanExtra("com.cylara.geosword.activities.PreGameLobbyActivity.worldcampaign", false);

		gameid = 
				getIntent().getIntExtra("com.cylara.geosword.common.UploadService.gameid", -1);
		playerid = 
				getIntent().getIntExtra("com.cylara.geosword.common.UploadService.playerid", -1);
		shipid = 
				getIntent().getIntExtra("com.cylara.geosword.common.UploadService.shipid", -1);
		shiptypeid = 
				getIntent().getIntExtra("com.cylara.geosword.common.UploadService.shiptypeid", -1);
		fleetid = 
				getIntent().getIntExtra("com.cylara.geosword.common.UploadService.fleetid", -1);
		teamid = 
				getIntent().getIntExtra("com.cylara.geosword.common.UploadService.teamid", -1);
		fromai = 
				getIntent().getIntExtra("com.cylara.geosword.common.UploadService.fromai", 0);

		//create the J3DMini and initialize/start it
    	int meshid=0;
    	// meshid = (shiptypeid-1) + 4*(teamid-1) for types 1-4 and teams 1-5, giving 0 to 19. For
    	// example type 3 on team 2 gives 2+4=6. Any other id adds nothing, so it falls back to the
    	// type 1 or team 1 mesh.
    	if (shiptypeid==2){meshid+=1;}
    	if (shiptypeid==3){meshid+=2;}
    	if (shiptypeid==4){meshid+=3;}
    	
	         if (teamid==2){meshid+=4;}
	         if (teamid==3){meshid+=8;}
	         if (teamid==4){meshid+=12;}
	         if (teamid==5){meshid+=16;}
        
    	// The extras are read above before this because the mesh choice depends on shiptypeid and
    	// teamid.
    	j3dmini=new J3DMini(assetmgr,meshid);
    	j3dmini.init3D(this, 1);
    	try{
    		if (j3dmini.glview!=null){
    			// This places the GL surface above the window so the ship is drawn over the
    			// layout. glview may be null, hence the check.
    			j3dmini.glview.setZOrderOnTop(true);
    		}
    	}catch(Exception ex){
    		Log.i(TAG, "Error z ordering 3d");
    	}
		//setup j3dmini view
		try{
			j3dmini.glview.setAlpha(1f);
		}catch(Exception e){
			Log.e(TAG,"error setting glview alpha");
		}
    }
    
	@Override
	public void setup() {
		
		//setup view
		setContentView(R.layout.activity_shipdetail);
		mainview = findViewById(R.id.frmlay_shipdetail);
		
		//get extras from Intent
        worldcampaign = 
           		 getIntent().getBooleanExtra("com.cylara.geosword.activities.PreGameLobbyActivity.worldcampaign", false);

		gameid = 
				getIntent().getIntExtra("com.cylara.geosword.common.UploadService.gameid", -1);
		playerid = 
				getIntent().getIntExtra("com.cylara.geosword.common.UploadService.playerid", -1);
		shipid = 
				getIntent().getIntExtra("com.cylara.geosword.common.UploadService.shipid", -1);
		shiptypeid = 
				getIntent().getIntExtra("com.cylara.geosword.common.UploadService.shiptypeid", -1);
		fleetid = 
				getIntent().getIntExtra("com.cylara.geosword.common.UploadService.fleetid", -1);
		teamid = 
				getIntent().getIntExtra("com.cylara.geosword.common.UploadService.teamid", -1);
		
		
		//Retrieve ship and weapon info strings from local prefs
		
		currentshipinfo=getprefs("gamedata_shipactinfo_"+Integer.toString(gameid)+"_"+Integer.toString(playerid)+"_"+
				Integer.toString(teamid)+"_"+Integer.toString(fleetid)+"_"+Integer.toString(shipid)+"_"+Integer.toString(shiptypeid),"none");
		currentweapinfo=getprefs("gamedata_weapactinfo_"+Integer.toString(gameid)+"_"+Integer.toString(playerid)+"_"+
				Integer.toString(teamid)+"_"+Integer.toString(fleetid)+"_"+Integer.toString(shipid)+"_"+Integer.toString(shiptypeid),"none");
      
        //get the fromai boolean data
        fromai = getIntent().getIntExtra("com.cylara.geosword.common.UploadService.fromai", 0);
        
        //get all the text views from the xml layout
        txtshiptype=(TextView) findViewById(R.id.txtshiptype);
        txthull=(TextView) findViewById(R.id.txthull);
        txtvel=(TextView) findViewById(R.id.txtmaxvel);
        txtaccel=(TextView) findViewById(R.id.txtmaxaccel);
        txtfire=(TextView) findViewById(R.id.txttotfire);
        txtshiptext=(TextView) findViewById(R.id.txtshiptext);
        
		//set the proper text based on ship type and team
        if (teamid==1){
        	if(shiptypeid==1){txtshiptext.setText(getString(R.string.sd11));}
	        if(shiptypeid==2){txtshiptext.setText(getString(R.string.sd12));}
	        if(shiptypeid==3){txtshiptext.setText(getString(R.string.sd13));}
	        if(shiptypeid==4){txtshiptext.setText(getString(R.string.sd14));}
        }
        if(teamid==2){
        	if(shiptypeid==1){txtshiptext.setText(getString(R.string.sd21));}
	        if(shiptypeid==2){txtshiptext.setText(getString(R.string.sd22));}
	        if(shiptypeid==3){txtshiptext.setText(getString(R.string.sd23));}
	        if(shiptypeid==4){txtshiptext.setText(getString(R.string.sd24));}	
        }
        if(teamid==3){
        	if(shiptypeid==1){txtshiptext.setText(getString(R.string.sd31));}
	        if(shiptypeid==2){txtshiptext.setText(getString(R.string.sd32));}
	        if(shiptypeid==3){txtshiptext.setText(getString(R.string.sd33));}
	        if(shiptypeid==4){txtshiptext.setText(getString(R.string.sd34));}           	
        }
        if(teamid==4){
        	if(shiptypeid==1){txtshiptext.setText(getString(R.string.sd41));}
	        if(shiptypeid==2){txtshiptext.setText(getString(R.string.sd42));}
	        if(shiptypeid==3){txtshiptext.setText(getString(R.string.sd43));}
	        if(shiptypeid==4){txtshiptext.setText(getString(R.string.sd44));}
        }
        if(teamid==5){
        	if(shiptypeid==1){txtshiptext.setText(getString(R.string.sd51));}
	        if(shiptypeid==2){txtshiptext.setText(getString(R.string.sd52));}
	        if(shiptypeid==3){txtshiptext.setText(getString(R.string.sd53));}
	        if(shiptypeid==4){txtshiptext.setText(getString(R.string.sd54));}
        }
        
        //set typeface for the text views
        txtshiptype.setTypeface(font);
        txthull.setTypeface(font);
        txtvel.setTypeface(font);
        txtaccel.setTypeface(font);
        txtfire.setTypeface(font);
		
        //setup back button listener
		btnback=(Button) findViewById(R.id.btnback11);
		btnback.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				goingback=true;
				finish();
			}
		});
		
		//load some strings for setting the text for the textviews
		defstrings=new String[8];
		// These capture the layout's label text before any setText replaces it. Values are later
		// appended to these labels, so this must stay ahead of the cached display below.
		defstrings[0]=txtshiptype.getText().toString();
		defstrings[1]=txthull.getText().toString();
		defstrings[2]=txtvel.getText().toString();
		defstrings[3]=txtaccel.getText().toString();
		defstrings[4]=txtfire.getText().toString();
		
		//get progress bar widget
		progwheel=(ProgressBar) this.findViewById(R.id.progressbar5);
		// The wheel stays visible until a reply arrives or cached data is shown below. World
		// campaign never downloads, so it is hidden there.
		if (!worldcampaign){
			progwheel.setVisibility(View.VISIBLE);
		}else{
			progwheel.setVisibility(View.INVISIBLE);
		}
		//setup upload complete broadcast receiver
		if (!worldcampaign){
			setreceiver();
		}
		
		//if currentshipinfo and currentweapinfo are set, show the stored data
		if (!currentshipinfo.equals("none")&&!currentweapinfo.equals("none")&&!worldcampaign){
			progwheel.setVisibility(View.INVISIBLE);
			String sinfo=currentshipinfo;
			String winfo=currentweapinfo;
			
			mcvel=0;
		    mcfire=0;
		    mcaccel=0;
			//Get progress, hp, name, movement data from local storage
			String buildprog=sinfo.substring(sinfo.indexOf("progress")+9, sinfo.indexOf("aigroupid")-1);			
			String hullstr=sinfo.substring(sinfo.indexOf("defaulthp=")+10, sinfo.indexOf("defaultbuildtime")-1);
			String shipname=sinfo.substring(sinfo.indexOf("name")+5, sinfo.indexOf("sizetype")-1);
			String maxvel=sinfo.substring(sinfo.indexOf("maxvelocity")+12, sinfo.indexOf("minvelocity")-1);
			String maxaccel=sinfo.substring(sinfo.indexOf("maxacceleration")+16, sinfo.indexOf("minacceleration")-1);					
			//as retreived from local storage is a float in string format, just convert to an int

			if(buildprog.contains(".")){ 
				try{
					buildprog=buildprog.substring(0, buildprog.indexOf("."));
				}catch(Exception e){
					//do nothing
				}
			}
			//as retreived from local storage is a float in string format, we need to convert to an int
			float fullhp=Float.parseFloat(hullstr);
			hullstr=Integer.toString((int) fullhp);
			
			try{
				Log.i(TAG,"maxvel:"+maxvel);
				// The value is scaled by 25 and truncated, so 0.5 shows as 12. On a parse failure
				// the raw substring is displayed and mcvel stays 0.
				mcvel=(int) (25*Float.parseFloat(maxvel));
				maxvel=Integer.toString(mcvel);
				Log.i(TAG,"calced maxvel:"+maxvel);
			}catch(Exception e){
				Log.e(TAG,"error reading maxvel");
			}
			
			try{
				Log.i(TAG,"maxaccel:"+maxaccel);
				// The value is scaled by 1000 and truncated, so 0.0035 shows as 3.
				mcaccel=(int) (1000*Float.parseFloat(maxaccel));
				maxaccel=Integer.toString(mcaccel);
				Log.i(TAG,"calced maxaccel:"+maxaccel);
			}catch(Exception e){
				Log.e(TAG,"error reading maxaccel");
			}
			
			txthull.setText(defstrings[1]+hullstr);
			txtshiptype.setText(shipname);
			txtvel.setText(defstrings[2]+maxvel);
			txtaccel.setText(defstrings[3]+maxaccel);
			
			//calculate the total firepower
			String[] weapons=winfo.split(":");
			
			if (weapons!=null){
				mcfire=0;
				for (int i1=0;i1<weapons.length;i1++){
					// split takes a regex, so the pipe is escaped; a bare "|" would split between
					// every character.
					String[] fields=weapons[i1].split("\\|");
					if (fields!=null){
						// Fields 12, 13 and 15 are read, so a record needs at least 16 entries.
						// split drops trailing empty strings, so a record ending in empty fields
						// can fall short and is skipped, and an empty winfo adds nothing.
						if (fields.length>=16){
							try{
								float dg=Float.parseFloat(fields[12]);
								float pd=Float.parseFloat(fields[15]);
								float cd=Float.parseFloat(fields[13]);
								
								Log.i(TAG,"dg:"+dg+" pd:"+pd+" cd:"+cd);
								
								if (pd<=0){pd=1f;}
								if (cd<=0){cd=1f;}
								if (dg<=0){dg=1f;}
								
								// Non-positive values were replaced by 1 above, so the divisor is
								// at least 2 and never zero. For example pd=1, cd=4, dg=20 gives
								// 10/(1+4)*20 = 40.
								float nums=(10f/(pd+cd));
								float firepower=(nums*dg);
								// mcfire is an int, so each += truncates the running sum; two
								// weapons of 2.5 each give 0+2.5 to 2, then 2+2.5 to 4, for a
								// total of 4, not 5.
								mcfire+=firepower;
								Log.i(TAG,"mcfire:"+mcfire);
							}catch(Exception e){
								//do nothing, malformed line or something
								Log.w(TAG,"could not parse weapon info");
							}
						}
					}
				} //for i1 loop
				
				// mcfire2 is only set by the load receiver, so the cached total is shown only
				// until a received total has been computed and never overwrites it.
				if (mcfire2==0){
					txtfire.setText(defstrings[4]+mcfire);
				}
			}
		}
			
			
		//handle any initial stuff that needs to be done (eg downloading the list)
		if(!worldcampaign){requestlist();}
	
	}
	
	
	
	
	/**Sends an intent to the upload service to download info about the current ship */
	@SuppressLint("InlinedApi")
	private void requestlist() {
		if (!worldcampaign){
			if (waiting){
				newtoast("Please wait....trying to talk to database");
			}else{
				// waiting is cleared only by the receivers. Until a reply arrives, further
				// requests just show a toast.
				waiting=true;					
				Intent serviceintent=new Intent(this,UploadService.class);
	
				// The flag constant exists only from API 12, so it is added only there.
				if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB_MR1){
					serviceintent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
				}
			
				serviceintent.setAction("com.cylara.geosword.common.UploadService.shipdetails.load");
				serviceintent.putExtra("com.cylara.geosword.common.UploadService.shipid", shipid);
				serviceintent.putExtra("com.cylara.geosword.common.UploadService.shiptypeid", shiptypeid);
				// uid goes with the request so the receivers can ignore replies meant for another
				// request.
				serviceintent.putExtra("com.cylara.geosword.common.UploadService.uniqueid", uid);
				startService(serviceintent);
			}
		}
	}
    
    
    
    @Override
	protected void onResume() {
		super.onResume();
		//Init stuff
		if(j3dmini!=null){j3dmini.Resume();}	//resume the glview
		if (!worldcampaign){
			// setreceiver does nothing for a receiver that is already non-null, so calling it here
			// and in setup registers each one only once. onPause nulls them so this re-registers
			// after a pause.
			setreceiver();
		
			if (isloggedin()&&loginstatuschanged()){
				requestlist();
			}
		}
		
		setuphelp(R.string.htt_shipdetail,R.string.htxt_shipdetail,R.string.htt_shipdetail);	//set up the help implementation
	}
    
    @Override
    protected void onPause()  // app moved to background, stop background threads
    {
       super.onPause();  
       if(j3dmini!=null){j3dmini.Pause();}	//pause the glview
       //unregister receiver
       if (loadreceiver!=null){
    	   // Both receivers are unregistered and nulled on every pause, which lets onResume
    	   // register fresh ones.
    	   unregisterReceiver(loadreceiver);
       }
       loadreceiver=null;
       //unregister update receiver
       if (updatereceiver!=null){
    	   unregisterReceiver(updatereceiver);
       }
       updatereceiver=null;
       //return to the previous activity when finishing
       if (isFinishing()&&goingback){
    	   if (!worldcampaign){
    		    onChangeActivity(1);
    	   }else{
    		   onChangeActivity(11);
    	   }
       }
       
    }
    
    @Override
    public void onChangeActivity(int id){
    	super.onChangeActivity(id);
     	Intent myIntent=null;
    	
    	//go to inspect fleet activity or modify ai activity
		if (id==1){
			// The flag is cleared before finish so onPause does not call back into this method.
			goingback=false;
			if (fromai==0){	
			// Create intent
				myIntent = new Intent(this, InspectFleetActivity.class);
				myIntent.putExtra("com.cylara.geosword.common.UploadService.gameid", gameid);
				myIntent.putExtra("com.cylara.geosword.common.UploadService.playerid", playerid);
				myIntent.putExtra("com.cylara.geosword.common.UploadService.fleetid", fleetid);
				myIntent.putExtra("com.cylara.geosword.common.UploadService.teamid", teamid);
				startActivity(myIntent);
			}else{
				myIntent = new Intent(this, ModifyAIActivity.class);
				myIntent.putExtra("com.cylara.geosword.common.UploadService.gameid", gameid);
				myIntent.putExtra("com.cylara.geosword.common.UploadService.playerid", playerid);
				myIntent.putExtra("com.cylara.geosword.common.UploadService.shipid", shipid);
				myIntent.putExtra("com.cylara.geosword.common.UploadService.fleetid", fleetid);
				myIntent.putExtra("com.cylara.geosword.common.UploadService.teamid", teamid);
				myIntent.putExtra("com.cylara.geosword.common.UploadService.shiptypeid", shiptypeid);
				startActivity(myIntent);
			} 
			finish();
		}
		
		// The world campaign return passes only teamid and the campaign flag, not game, player or
		// fleet ids.
		if (id==11){
			goingback=false;
			myIntent = new Intent(this, InspectFleetActivity.class);
			myIntent.putExtra("com.cylara.geosword.common.UploadService.teamid", teamid);
			myIntent.putExtra("com.cylara.geosword.activities.PreGameLobbyActivity.worldcampaign", true);
			startActivity(myIntent);
			finish();
		}
	}
	
	/** Update broadcast receivers. */
	private void setreceiver() {
		//load the info about the current ship
		if (loadreceiver==null){
	    	if (!worldcampaign){	
	    		loadreceiver= new UploadCompleteBroadcastReceiver(){
		    		@Override
		    		public void onReceive(Context context, Intent intent) {	    			
		    			boolean success = intent.getBooleanExtra("com.cylara.geosword.activities.ShipActivity.resultcode",false);
		    			long tuid=intent.getLongExtra("com.cylara.geosword.common.UploadService.uniqueid",-1);
		    			// A reply for another request still clears waiting, so the next
		    			// requestlist is not blocked forever.
		    			if (tuid!=uid){
		    				Log.i(TAG,"uid does not match");
		    				
		    				goingback=true;
		    				waiting=false;
		    			}else{
			    			// Success
			    			if (success) {	    				    				    				
			    				//toggle progressbar
			    				runOnUiThread(new Runnable(){
			    					@Override
			    					public void run(){
			    						progwheel.setVisibility(View.INVISIBLE);		    	
			    					}
			    				});
			    				
			    				shipinfo=intent.getStringExtra("com.cylara.geosword.activities.ShipActivity.shipinfo");
			    				weapinfo=intent.getStringExtra("com.cylara.geosword.activities.ShipActivity.weaponinfo");
			    				// These are final copies for the runnable, taken before the fields
			    				// can be overwritten by a later broadcast.
			    				final String sinfo=shipinfo;
			    				final String winfo=weapinfo;
			    			
			    				//only refresh the display when the received info differs from the stored info
			    				if (!sinfo.equals(currentshipinfo)||!winfo.equals(currentweapinfo)){
		    				    runOnUiThread(new Runnable(){
			    					@Override
			    					public void run(){	
			    						
			    						try{
			    							// glview can be null, as the check in onCreate allows,
			    							// so the exception is caught and logged.
			    							j3dmini.glview.setAlpha(1f);
			    						}catch(Exception e){
			    							Log.e(TAG,"error setting glview alpha");
			    						}
			    						
			    						//Get progress, hp, name, movement data from the received info
			    						String buildprog=sinfo.substring(sinfo.indexOf("progress")+9, sinfo.indexOf("aigroupid")-1);			
			    						String hullstr=sinfo.substring(sinfo.indexOf("defaulthp=")+10, sinfo.indexOf("defaultbuildtime")-1);
			    						String shipname=sinfo.substring(sinfo.indexOf("name")+5, sinfo.indexOf("sizetype")-1);
			    						String maxvel=sinfo.substring(sinfo.indexOf("maxvelocity")+12, sinfo.indexOf("minvelocity")-1);
			    						String maxaccel=sinfo.substring(sinfo.indexOf("maxacceleration")+16, sinfo.indexOf("minacceleration")-1);					
			    						//as received it is a float in string format, just convert to an int

			    						if(buildprog.contains(".")){ 
			    							try{
					    						buildprog=buildprog.substring(0, buildprog.indexOf("."));
			    							}catch(Exception e){
			    								//do nothing
			    							}
			    						}
			    						//as received it is a float in string format, we need to convert to an int
			    						mcvel=0;
			    						mcaccel=0;
			    						float fullhp=Float.parseFloat(hullstr);
			    						hullstr=Integer.toString((int) fullhp);
			    						
			    						try{
			    							Log.i(TAG,"maxvel:"+maxvel);
			    							mcvel=(int) (25*Float.parseFloat(maxvel));
			    							maxvel=Integer.toString(mcvel);
			    							Log.i(TAG,"calced maxvel:"+maxvel);
			    						}catch(Exception e){
			    							Log.e(TAG,"error reading maxvel");
			    						}
			    						
			    						try{
			    							Log.i(TAG,"maxaccel:"+maxaccel);
			    							mcaccel=(int) (1000*Float.parseFloat(maxaccel));
			    							maxaccel=Integer.toString(mcaccel);
			    							Log.i(TAG,"calced maxaccel:"+maxaccel);
			    						}catch(Exception e){
			    							Log.e(TAG,"error getting maxaccel");
			    						}
			    						
			    						txthull.setText(defstrings[1]+hullstr);
			    						txtshiptype.setText(shipname);
			    						txtvel.setText(defstrings[2]+maxvel);
			    						txtaccel.setText(defstrings[3]+maxaccel);
			    						//calculate the total firepower
			    						String[] weapons=winfo.split(":");
			    						
			    						if (weapons!=null){
			    							mcfire2=0;
				    						for (int i=0;i<weapons.length;i++){
				    							String[] fields=weapons[i].split("\\|");
				    							if (fields!=null){
				    								if (fields.length>=16){
					    								try{
					    									float dg=Float.parseFloat(fields[12]);
					    									float pd=Float.parseFloat(fields[15]);
					    									float cd=Float.parseFloat(fields[13]);
					    									
					    									Log.i(TAG,"dg:"+dg+" pd:"+pd+" cd:"+cd);
					    									
					    									if (pd<=0){pd=1f;}
					    									if (cd<=0){cd=1f;}
					    									if (dg<=0){dg=1f;}
					    									
					    									float nums=(10f/(pd+cd));
					    									float firepower=(nums*dg);
					    									mcfire2+=firepower;
					    									Log.i(TAG,"mcfire2:"+mcfire2);
					    								}catch(Exception e){
					    									//do nothing, malformed line or something
					    									Log.w(TAG,"could not parse weapon info");
					    								}
						    						}
				    							}
				    						} //for i loop
		    								
				    						txtfire.setText(defstrings[4]+mcfire2);	 
			    						}
			    						
			    						//update stored data
			    						saveprefs("gamedata_shipactinfo_"+Integer.toString(gameid)+"_"+Integer.toString(playerid)+"_"+
			    								Integer.toString(teamid)+"_"+Integer.toString(fleetid)+"_"+Integer.toString(shipid)+"_"+Integer.toString(shiptypeid),sinfo);
			    		      
			    						saveprefs("gamedata_weapactinfo_"+Integer.toString(gameid)+"_"+Integer.toString(playerid)+"_"+
			    								Integer.toString(teamid)+"_"+Integer.toString(fleetid)+"_"+Integer.toString(shipid)+"_"+Integer.toString(shiptypeid),winfo);
			    						
			    					}
			    				});
			    				}
			    				
			    				goingback=true;
			    				waiting=false;
			    		    }else{ //failure
			    			if (tuid==uid){
			    				runOnUiThread(new Runnable(){
			    					@Override
			    					public void run(){
			    						progwheel.setVisibility(View.INVISIBLE);		    	
			    					}
			    				});
			    			}
			    			goingback=true;
			    			waiting=false;
			    			int autherror=intent.getIntExtra("com.cylara.geosword.activities.ShipActivity.authenticationerror",-1);
			    			// An authentication error code of 2 triggers a login instead of the
			    			// generic toast.
			    			if (autherror==UploadService.LOGIN_NOT_FOUND){
				    			//reauthenticate
					    		login();		    				
			    			}else{
			    				if (!worldcampaign){
			    					newtoast("Something went wrong during the upload process.");
			    				}
			    			}
				    	}
		    			}
		    		}
		    	};
		    	
		    	registerReceiver(loadreceiver,new IntentFilter("com.cylara.geosword.activities.ShipActivity.load"));
		    }
		}
		
		if (updatereceiver==null){
	    	if (!worldcampaign){
	    		// This receiver changes no display. It only releases the waiting and goingback
	    		// flags, or handles an authentication failure.
	    		updatereceiver= new UploadCompleteBroadcastReceiver(){
		    		@Override
		    		public void onReceive(Context context, Intent intent) {
		    			boolean success = intent.getBooleanExtra("com.cylara.geosword.activities.ShipActivity.resultcode",false);
		    			long tuid=intent.getLongExtra("com.cylara.geosword.common.UploadService.uniqueid",-1);
		    			if (tuid!=uid){
		    				Log.i(TAG,"uid does not match");
		    				goingback=true;
		    				waiting=false;
		    			}else{
		    				//Success
			    			if (success){
			    				goingback=true;
			    				waiting=false;
			    			}else{
			    				goingback=true;
			    				waiting=false;
			    				int autherror=intent.getIntExtra("com.cylara.geosword.activities.ShipActivity.authenticationerror",-1);
			    				if (autherror==UploadService.LOGIN_NOT_FOUND){
					    			//reauthenticate
						    		login();		    				
				    			}else{
				    				if (!worldcampaign){
				    					newtoast("Something went wrong during the upload process.");
				    				}
				    			}
			    			}
		    			}
		    		}
		    	};
		    	registerReceiver(updatereceiver,new IntentFilter("com.cylara.geosword.activities.ShipActivity.update"));
		    	
		    }
		}
	}
}
