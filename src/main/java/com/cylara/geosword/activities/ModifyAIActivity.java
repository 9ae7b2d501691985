/*
 * Lets the player view and adjust sixteen AI sliders for one ship, in two modes chosen by the
 * worldcampaign extra. In campaign mode each slider is read from and written to local preferences
 * keyed by ship type, with no server traffic. Otherwise setup shows any cached settings string,
 * registers two broadcast receivers and asks UploadService to load the ship's settings; the load
 * reply fills and unlocks the sliders, and each finished drag then sends one slider change back
 * through the service. Replies are matched to requests by the inherited uid, and onPause
 * unregisters the receivers and, when finishing, routes back to the fleet screen.
 */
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
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cylara.geosword.R;
import com.cylara.geosword.common.StandardGameMenuActivity;
import com.cylara.geosword.common.UploadCompleteBroadcastReceiver;
import com.cylara.geosword.common.UploadService;

public class ModifyAIActivity extends StandardGameMenuActivity {

	
	private static final String TAG="com.cylara.geosword.activities.ModifyAIActivity";
	
	/**
	 * Identifiers read from the launching intent in setup; -1 means the extra was absent. Together
	 * they form the preference key for the cached settings.
	 */
	private int gameid = -1;
	private int playerid = -1;
	private int fleetid = -1;
	private int shipid = -1;
	private int teamid = -1;
	/**
	 * Raw settings string from the most recent successful load reply.
	 */
	private String slidervalues = "";
	private int shiptypeid = -1;
	/**
	 * Settings string found in preferences during setup, or empty if none; a load reply equal to
	 * it only unlocks the sliders without reparsing.
	 */
	private String currentaisettings = "";
	
	
	/**
	 * When true, onPause routes back to the fleet screen once the activity is finishing;
	 * onChangeActivity clears it so its own finish() does not trigger a second navigation.
	 */
	private volatile boolean goingback = true;

	/**
	 * True while a load request is outstanding; any reply on either receiver clears it, and
	 * requestlist refuses to send another until then.
	 */
	private volatile boolean waiting = false;

	/**
	 * Raised by every progress change, whether from the user or from setProgress, since fromUser
	 * is not checked; cleared once a finished drag has been saved or sent.
	 */
	private volatile boolean changed = false;
	
	/**
	 * Label and slider views for the sixteen AI settings, indexed alike.
	 */
	private TextView[] txtainame = null;
	private SeekBar[] seekai = null;
	
	private FrameLayout flay = null;
	
	/**
	 * Slider labels taken from field 2 of the parsed settings string.
	 */
	private String[] descs = null;
	
	/**
	 * Stays true until a load reply has been applied; while true, outside campaign mode, focus
	 * styling and sending slider updates are suppressed.
	 */
	private boolean dontupdate = true;
	
	private Button btnshiptype = null;
	
	/**
	 * Non-null exactly while registered; onPause unregisters and clears both so setreceiver builds
	 * fresh ones on the next resume.
	 */
	private UploadCompleteBroadcastReceiver loadreceiver = null;
	private UploadCompleteBroadcastReceiver updatereceiver = null;

	
	
	
	//==============================================================================	
	//==============================================================================	

	//  ONCREATE
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        

    }		// oncreate()
    
    
    /**
     * Builds the screen from the intent extras, then either binds the sliders to local campaign
     * preferences or shows cached server settings and starts a load request.
     */
    @SuppressLint("NewApi")
	@Override
	public void setup()
    {
        //Setup Content View
        setContentView(R.layout.activity_modifyai); 
        mainview=findViewById(R.id.frmlay_modifyai); 
        
        
        //Get Extras
        worldcampaign = getIntent().getBooleanExtra("com.cylara.geosword.activities.PreGameLobbyActivity.worldcampaign",false);
        gameid=getIntent().getIntExtra("com.cylara.geosword.common.UploadService.gameid", -1);
        playerid=getIntent().getIntExtra("com.cylara.geosword.common.UploadService.playerid", -1);
        fleetid=getIntent().getIntExtra("com.cylara.geosword.common.UploadService.fleetid", -1);
        shipid=getIntent().getIntExtra("com.cylara.geosword.common.UploadService.shipid", -1);
        teamid=getIntent().getIntExtra("com.cylara.geosword.common.UploadService.teamid", -1);
        shiptypeid=getIntent().getIntExtra("com.cylara.geosword.common.UploadService.shiptypeid",-1);
        
        // When every id is present, records a marker under a key joining the ids in game, player,
        // team, fleet, ship, shiptype order, e.g. ids 3, 7, 1, 2, 9, 4 give
        // "game_data_aiids_3_7_1_2_9_4".
        if (gameid!=-1 && playerid!=-1 && fleetid!=-1 && teamid!=-1 && fleetid!=-1 && shipid!=-1 && shiptypeid!=-1) 
        { saveprefs("game_data_aiids_"+Integer.toString(gameid)+"_"+Integer.toString(playerid)+"_"+Integer.toString(teamid)+"_"+Integer.toString(fleetid)+"_"+Integer.toString(shipid)+"_"+Integer.toString(shiptypeid),Integer.toString(1)); }
        
        
        
        
        // Sixteen slots, matching the fixed aiindex1..16 and ai1..16 layout ids.
        txtainame = new TextView[16];
        seekai = new SeekBar[16];
        
        //=================================================================
        btnshiptype = (Button)findViewById(R.id.aishiptype);
    	// Ship types 1 to 4 each pick their own button art; any other value keeps the layout's
    	// default background.
    	if (shiptypeid==1) { btnshiptype.setBackgroundResource(R.drawable.full_menu_button_left_blue_cap); }
    	if (shiptypeid==2) { btnshiptype.setBackgroundResource(R.drawable.full_menu_button_left_blue_cruiser); }
    	if (shiptypeid==3) { btnshiptype.setBackgroundResource(R.drawable.full_menu_button_left_blue_bomber); }
    	if (shiptypeid==4) { btnshiptype.setBackgroundResource(R.drawable.full_menu_button_left_blue_fighter); }
    	btnshiptype.setVisibility(View.VISIBLE);
        btnshiptype.setOnClickListener(new View.OnClickListener() 
        {
          	@Override
          	public void onClick(View v)
          	{
          		// The ship screen is reachable only outside campaign mode and only when a ship id
          		// was passed in.
          		if (shipid!=-1 && worldcampaign==false) {  onChangeActivity(4); }
          	}
        });

        
        btnback = (Button)findViewById(R.id.btnback8);
        btnback.setOnClickListener(new View.OnClickListener() 
        {
         	@Override
          	public void onClick(View v)
          	{
         		// Makes onPause perform the back navigation once finish() pauses the activity.
         		goingback=true;
          		finish();
          	}
        });
        
                
        //=================================================================
        //Sliders
        txtainame[0] = (TextView)findViewById(R.id.aiindex1);
        txtainame[1] = (TextView)findViewById(R.id.aiindex2);
        txtainame[2] = (TextView)findViewById(R.id.aiindex3);
        txtainame[3] = (TextView)findViewById(R.id.aiindex4);
        txtainame[4] = (TextView)findViewById(R.id.aiindex5);
        txtainame[5] = (TextView)findViewById(R.id.aiindex6);
        txtainame[6] = (TextView)findViewById(R.id.aiindex7);
        txtainame[7] = (TextView)findViewById(R.id.aiindex8);
        txtainame[8] = (TextView)findViewById(R.id.aiindex9);
        txtainame[9] = (TextView)findViewById(R.id.aiindex10);
        txtainame[10] = (TextView)findViewById(R.id.aiindex11);
        txtainame[11] = (TextView)findViewById(R.id.aiindex12);
        txtainame[12] = (TextView)findViewById(R.id.aiindex13);
        txtainame[13] = (TextView)findViewById(R.id.aiindex14);
        txtainame[14] = (TextView)findViewById(R.id.aiindex15);
        txtainame[15] = (TextView)findViewById(R.id.aiindex16);
        
        // Campaign mode uses fixed label resources; otherwise labels come from field 2 of the
        // settings string.
        if (worldcampaign==true)
        {
        	txtainame[0].setText(getString(R.string.ai1));
        	txtainame[1].setText(getString(R.string.ai2));
        	txtainame[2].setText(getString(R.string.ai3));
        	txtainame[3].setText(getString(R.string.ai4));
        	txtainame[4].setText(getString(R.string.ai5));
        	txtainame[5].setText(getString(R.string.ai6));
        	txtainame[6].setText(getString(R.string.ai7));
        	txtainame[7].setText(getString(R.string.ai8));
        	txtainame[8].setText(getString(R.string.ai9));
        	txtainame[9].setText(getString(R.string.ai10));
        	txtainame[10].setText(getString(R.string.ai11));
        	txtainame[11].setText(getString(R.string.ai12));
        	txtainame[12].setText(getString(R.string.ai13));
        	txtainame[13].setText(getString(R.string.ai14));
        	txtainame[14].setText(getString(R.string.ai15));
        	txtainame[15].setText(getString(R.string.ai16));
        }
        

        
        seekai[0] = (SeekBar)findViewById(R.id.ai1);
        seekai[1] = (SeekBar)findViewById(R.id.ai2);
        seekai[2] = (SeekBar)findViewById(R.id.ai3);
        seekai[3] = (SeekBar)findViewById(R.id.ai4);
        seekai[4] = (SeekBar)findViewById(R.id.ai5);
        seekai[5] = (SeekBar)findViewById(R.id.ai6);
        seekai[6] = (SeekBar)findViewById(R.id.ai7);
        seekai[7] = (SeekBar)findViewById(R.id.ai8);
        seekai[8] = (SeekBar)findViewById(R.id.ai9);
        seekai[9] = (SeekBar)findViewById(R.id.ai10);
        seekai[10] = (SeekBar)findViewById(R.id.ai11);
        seekai[11] = (SeekBar)findViewById(R.id.ai12);
        seekai[12] = (SeekBar)findViewById(R.id.ai13);
        seekai[13] = (SeekBar)findViewById(R.id.ai14);
        seekai[14] = (SeekBar)findViewById(R.id.ai15);
        seekai[15] = (SeekBar)findViewById(R.id.ai16);
      
        // Every slider starts disabled with its thumb invisible; only campaign mode or an applied
        // load reply enables them.
        for (int i=0; i<16; i++)
        {
        	seekai[i].setEnabled(false);
     
        	
        	// SeekBar.getThumb exists only from API 16, hence the guard.
        	if (Build.VERSION.SDK_INT>=16) { seekai[i].getThumb().setAlpha(0); }
        	// The slider index doubles as its view id
        	seekai[i].setId(i);
           	seekai[i].setEnabled(false);

         	
        	// Campaign values are stored per ship type and slider index as decimal strings,
        	// defaulting to "5", e.g. key suffix ai_4_0 for type 4, slider 0; the slider is
        	// editable immediately.
        	if (worldcampaign==true)  { int ii=Integer.decode(getprefs("com.cylara.geosword.activities.ModifyAIActivity.ai_"+shiptypeid+"_"+i,"5" )); seekai[i].setProgress(ii); seekai[i].setEnabled(true); }
        	
        	
        	seekai[i].setOnFocusChangeListener(new View.OnFocusChangeListener() 
        	{
				@Override
				public void onFocusChange(View v,boolean hasFocus)
				{
					// The focused slider is drawn fully opaque and the others at 70%, but only
					// once editing is allowed.
					if ((dontupdate==false) || (worldcampaign==true)) { if (hasFocus) { v.setAlpha(1.0f); } else { v.setAlpha(0.7f); } }
				}
			});
        	
        	
        	seekai[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
    		{
    			public void onStopTrackingTouch(SeekBar seekBar)
    			{
    	        	// Saving happens when a drag ends rather than on each progress step, so one
    	        	// gesture produces one preference write or one service request.
    	        	if (((dontupdate==false) || (worldcampaign==true)) && (changed==true))
    	        	{ 
    	        	// seekBar.getId() is the slider index set above, so the key matches the one
    	        	// read during setup.
    	        	if (worldcampaign==true)  { saveprefs("com.cylara.geosword.activities.ModifyAIActivity.ai_"+shiptypeid+"_"+seekBar.getId(),Integer.toString(seekBar.getProgress())); }
    	    		else { updateslidersettings(seekBar.getId(),seekBar.getProgress()); }
    	        	// Cleared only after a save or send, so a release ignored because of
    	        	// dontupdate keeps the flag for the next drag.
    	        	changed=false;
    	        	} 
    			}
    			public void onStartTrackingTouch(SeekBar seekBar) 
    			{
    			}
    			public void onProgressChanged(SeekBar seekBar,int progress,boolean fromUser)
    			{
    				changed=true;
    			} 
    		});
        	
        	
        	
        }      
        
        // Receivers are registered before requestlist below so the load reply cannot arrive
        // unheard.
        if (!worldcampaign) { setreceiver(); }
        
        if (worldcampaign==false)
        {
        	        
        	
        // Cached copy under the same key the load receiver writes; "none" marks an empty cache.
        String aiinfo = getprefs("gameaidata_"+Integer.toString(gameid)+"_"+Integer.toString(playerid)+"_"+Integer.toString(teamid)+"_"+Integer.toString(fleetid)+"_"+Integer.toString(shipid)+"_"+Integer.toString(shiptypeid),"none");
        if (aiinfo.equals("none")==false)
        { 
        	currentaisettings=aiinfo;
        		
        		// 16 sliders separated by ':', each with '|'-separated fields (2 = name, 6 = value)
        		String[] sliderarray = currentaisettings.split(":");
        		// A string that does not split into exactly sixteen entries leaves the default
        		// labels and values in place.
        		if ((sliderarray!=null) && (sliderarray.length==16))
        		{
        			descs = new String[16];
        			for (int i=0; i<16; i++)
        			{
        			// Example: "a|b|Label|c|d|e|7" shows "Label" at progress 7; an entry with
        			// fewer than seven fields throws, and Integer.decode reads a 0x prefix as hex
        			// and a leading zero as octal.
        			String[] fields = sliderarray[i].split("\\|");
        			if (fields!=null)
        			{
        				Log.i(TAG,"Fields Length:"+fields.length);
        				Log.i(TAG,"fields txt:"+sliderarray[i]);
        				
           				descs[i]= fields[2];
           				txtainame[i].setText(fields[2]);
        				seekai[i].setProgress(Integer.decode(fields[6]));
        			}
        			}
        		}
       		
        		
        } else
        {
        
        // With no cache yet, the frame is covered by a full-screen video surface and the wait text
        // until a load reply schedules the text's removal.
        flay = (FrameLayout)findViewById(R.id.frmlay_modifyai);
        //Configure Video
		bvidresid = R.raw.aimov;
        // These inherited video fields are filled before the surface is added to the frame.
        bhidevidonfinish = true;
        
        bvideo = new SurfaceView(this);
        bvideo.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        flay.addView(bvideo);
        
        txtwait = (TextView)findViewById(R.id.txtpleasewait3);
        txtwait.setTypeface(font);
        txtwait.setVisibility(View.VISIBLE);
        
            // The wait text must sit above the surface just added; requestLayout and invalidate
            // make the new child order take effect.
            txtwait.bringToFront();
            try
            {
            flay.requestLayout();
            flay.invalidate();
          
            }
            catch (Exception e)
            {
            	Log.w(TAG,"error bringing to front");
            }
            
       
        }
        
        // Runs even when cached values are shown; the reply either confirms them or replaces them.
        requestlist();
        }
        
    }		// setup()

    
    /**
     * Sends one slider change to UploadService; the reply is handled by updatereceiver.
     */
    @SuppressLint("InlinedApi")
	private void updateslidersettings(int geindex,int valint)
    {
    	// The index is expected in 0..15, one per slider, and the value in 0..9; these checks only
    	// log.
    	if ((geindex<0) || (geindex>15)) { Log.i(TAG,"GE INDEX ERROR:"+geindex); }
    	if ((valint<0) || (valint>9)) { Log.i(TAG,"VALINT ERROR:"+valint); }
    	
        	Intent serviceintent = new Intent(this, UploadService.class);
        	// The flag exists only from API 12, hence the version guard.
        	if (Build.VERSION.SDK_INT>=12) { serviceintent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES); }
        	serviceintent.setAction("com.cylara.geosword.common.UploadService.modifyai.update");
        	serviceintent.putExtra("com.cylara.geosword.common.UploadService.playerid", playerid);
        	serviceintent.putExtra("com.cylara.geosword.common.UploadService.shipid", shipid);
        	serviceintent.putExtra("com.cylara.geosword.common.UploadService.geindex", geindex);
        	serviceintent.putExtra("com.cylara.geosword.common.UploadService.valint", valint);
        	// The inherited uid comes back in the reply, letting the receivers ignore replies that
        	// carry another id.
        	serviceintent.putExtra("com.cylara.geosword.common.UploadService.uniqueid", uid);
        	startService(serviceintent); 
    }
    
    
    
   
    /**
     * Asks UploadService for the ship's current AI settings; the answer arrives on loadreceiver.
     */
    @SuppressLint("InlinedApi")
	private void requestlist()
    {
    		// Only one load may be in flight; waiting is cleared by either receiver on any reply.
    		if (waiting==true) { newtoast("Please wait....trying to talk to database"); } else
    		{ 
    			waiting=true;
    			Intent serviceintent = new Intent(this, UploadService.class);
            	if (Build.VERSION.SDK_INT>=12) { serviceintent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES); }
            	serviceintent.setAction("com.cylara.geosword.common.UploadService.modifyai.load");
            	serviceintent.putExtra("com.cylara.geosword.common.UploadService.shipid", shipid);
            	serviceintent.putExtra("com.cylara.geosword.common.UploadService.uniqueid", uid);
            	startService(serviceintent); 
    		}
    }
    
    
    
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // Campaign mode needs no receivers; otherwise they are registered again here because
        // onPause drops them.
        if (worldcampaign==false)
        {
        	setreceiver();
        	
        	// Reloads only when isloggedin and loginstatuschanged both return true.
        	if ((isloggedin()==true) && (loginstatuschanged()==true)) { requestlist(); }
        }
        
        //Help
        setuphelp(R.string.htt_ai, R.string.htxt_ai, R.string.htt_ai);

    }		// onResume()
    
	@Override
	protected void onPause() {
		    	super.onPause();
		    	
		    	// Unregistering and nulling lets setreceiver build new receivers on the next
		    	// resume; unregistering the same receiver twice would throw.
		    	if (loadreceiver!=null) { unregisterReceiver(loadreceiver); }
		    	loadreceiver=null;
		    	if (updatereceiver!=null) { unregisterReceiver(updatereceiver); }
		    	updatereceiver=null;
		    	
		    	

		    	// A finish that did not go through onChangeActivity still has goingback true, so
		    	// it returns to the fleet screen: route 1 normally, 11 in campaign mode.
		    	if (isFinishing() && goingback)
		    	{   if (worldcampaign==false) { onChangeActivity(1);  } 
		    	    else { onChangeActivity(11);  } }

		}		// onPause()
	
	
    // SEND TO ANOTHER ACTIVITY
	@Override
	public void onChangeActivity(int id)
	{
		// Only ids 1, 4 and 11 start a screen here; each clears goingback first so onPause does
		// not navigate a second time.
		super.onChangeActivity(id);
		
		if (id==1) { goingback=false; 
			// Returns to the fleet inspector with the full set of server ids.
			startActivity(new Intent(this, InspectFleetActivity.class)
            .putExtra("com.cylara.geosword.common.UploadService.gameid", gameid)
            .putExtra("com.cylara.geosword.common.UploadService.playerid", playerid)
            .putExtra("com.cylara.geosword.common.UploadService.fleetid", fleetid)
            .putExtra("com.cylara.geosword.common.UploadService.teamid", teamid)
        	.putExtra("com.cylara.geosword.common.UploadService.shiptypeid", shiptypeid));
			finish();
		} 
		

	   	if (id==4) { goingback=false;
	   	Log.d(TAG,"ShipTypeID:"+shiptypeid);
	        // Passes every id plus a fromai value of 1.
	        startActivity(new Intent(this, ShipActivity.class)
	            .putExtra("com.cylara.geosword.common.UploadService.gameid", gameid)
	            .putExtra("com.cylara.geosword.common.UploadService.playerid", playerid)
	            .putExtra("com.cylara.geosword.common.UploadService.shipid", shipid)
	            .putExtra("com.cylara.geosword.common.UploadService.shiptypeid", shiptypeid)
	            .putExtra("com.cylara.geosword.common.UploadService.fleetid", fleetid)
	            .putExtra("com.cylara.geosword.common.UploadService.teamid", teamid)
	            .putExtra("com.cylara.geosword.common.UploadService.fromai", 1));
			finish();
		} 
	   	if (id==11) { goingback=false; 
	   	// The campaign return carries only team, ship type and the campaign flag, with no game,
	   	// player or fleet ids.
	   	startActivity(new Intent(this, InspectFleetActivity.class)
	   		.putExtra("com.cylara.geosword.common.UploadService.teamid", teamid)
	   		.putExtra("com.cylara.geosword.common.UploadService.shiptypeid", shiptypeid)
	   		.putExtra("com.cylara.geosword.activities.PreGameLobbyActivity.worldcampaign",true));
		    finish();
		    } 
	}
    
    
	
	/**
	 * Creates and registers each receiver only while its field is null, so calls from both setup
	 * and onResume do not register twice.
	 */
	private void setreceiver()
	{
		if (loadreceiver==null)
		{
    	   loadreceiver = new UploadCompleteBroadcastReceiver() 
    	   {
    	        @Override
    	        public void onReceive(Context context, Intent intent) 
    	       {
    	            boolean success = intent.getBooleanExtra("com.cylara.geosword.activities.ModifyAIActivity.resultcode",false);
    	            long tuid = intent.getLongExtra("com.cylara.geosword.common.UploadService.uniqueid",-1);
    	            // A reply carrying a different uid only clears the flags; the sliders stay as
    	            // they were.
    	            if (tuid!=uid) { Log.i(TAG,"uid does not match"); goingback=true; waiting=false; } else
    	           {
    	            if (success==true)
    	            {
    	            	slidervalues = intent.getStringExtra("com.cylara.geosword.activities.ModifyAIActivity.shipinfo");
    	        		
    	        		// A reply matching the cached string only unlocks the sliders; nothing is
    	        		// reparsed or saved.
    	        		if (slidervalues.equals(currentaisettings))
    	        		{ 
    	        			runOnUiThread(new Runnable() { public void run() { for (int i=0; i<16; i++) { seekai[i].setEnabled(true); } dontupdate=false; } });
    	        			
    	        		} else
    	        			
    	        		{
    	        		
    	        		// Split before posting so the Runnable can capture the final array.
    	        		final String[] sliderarray = slidervalues.split(":");
    	        		
    	        		runOnUiThread(new Runnable() 
    	        		{
    	        			public void run()
    	        			{
    	                		
    	        		// If the reply lacks sixteen entries the sliders stay disabled and
    	        		// dontupdate stays true, so no updates can be sent.
    	        		if ((sliderarray!=null) && (sliderarray.length==16))
    	        		{
    	        			
    	        			descs = new String[16];
    	        			for (int i=0; i<16; i++)
    	        			{
    	        			String[] fields = sliderarray[i].split("\\|");
    	        			if (fields!=null)
    	        			{
    	        				Log.i(TAG,"Fields Length:"+fields.length);
    	        				Log.i(TAG,"fields txt:"+sliderarray[i]);
    	        				
    	           				descs[i]= fields[2];
    	           				txtainame[i].setText(fields[2]);
    	        				seekai[i].setProgress(Integer.decode(fields[6]));
    	        				seekai[i].setEnabled(true);
    	        				
    	        			}
    	        			}
    	        			// From here on, slider releases send updates to the service.
    	        			dontupdate=false;
    	        			
    	        			//Save
    	        			saveprefs("gameaidata_"+Integer.toString(gameid)+"_"+Integer.toString(playerid)+"_"+Integer.toString(teamid)+"_"+Integer.toString(fleetid)+"_"+Integer.toString(shipid)+"_"+Integer.toString(shiptypeid),slidervalues);
    	        			
    	        			
    	        		}
    	        			}
    	        		});

    	        		}
    	        		
    	        		goingback=true; waiting=false;
    	        		// Sets the inherited fade flag and hides the wait text nine seconds
    	        		// (9*1000 ms) after the reply.
    	        		bbeginfade=true;
                        if (txtwait!=null) { txtwait.postDelayed(new Runnable() { @Override public void run() { txtwait.setVisibility(View.INVISIBLE); } }, 9*1000); }
    	        		
    	           } else { goingback=true; waiting=false;
    	            // A failed reply whose authenticationerror equals LOGIN_NOT_FOUND starts
    	            // login(); other failures only clear the flags.
    	            if (intent.getIntExtra("com.cylara.geosword.activities.ModifyAIActivity.authenticationerror", -1)==UploadService.LOGIN_NOT_FOUND)
    	           		{  login(); }
    	           }
    	       }
    	       }
    	   };
    	   // Load replies are broadcast with this action.
    	   registerReceiver(loadreceiver, new IntentFilter("com.cylara.geosword.activities.ModifyAIActivity.load"));
		}
	    
	    if (updatereceiver==null)
		{
	    	// Update replies only clear the flags and may start login; the slider already shows
	    	// the sent value, so nothing is redrawn.
	    	updatereceiver = new UploadCompleteBroadcastReceiver() 
	    	   {
	    	        @Override
	    	        public void onReceive(Context context, Intent intent) 
	    	       {
	    	            boolean success = intent.getBooleanExtra("com.cylara.geosword.activities.ModifyAIActivity.resultcode",false);
	    	            long tuid = intent.getLongExtra("com.cylara.geosword.common.UploadService.uniqueid",-1);
	    	            if (tuid!=uid) { Log.i(TAG,"uid does not match"); goingback=true; waiting=false; } else
	    	           {
	    	            if (success==true)
	    	            {
	    	            	goingback=true; waiting=false;
		                    
	    	           } else { goingback=true; waiting=false;
	    	            if (intent.getIntExtra("com.cylara.geosword.activities.ModifyAIActivity.authenticationerror", -1)==UploadService.LOGIN_NOT_FOUND)
	    	           		{  login(); }
	    	           }
	    	       }
	    	       }
	    	   };
	    	   registerReceiver(updatereceiver, new IntentFilter("com.cylara.geosword.activities.ModifyAIActivity.update"));
		}
		
	}
    
	
}		// Class
//===========================================================================================
