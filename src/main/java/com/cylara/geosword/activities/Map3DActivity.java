/*
 * Runs a 3D map screen for one team. The attack button asks UploadService to start a skirmish,
 * tagged with the team id and the uid inherited from the parent activity. Progress broadcasts
 * become status text, and a result broadcast that carries the same uid opens the replay screen
 * with the returned battle file. Receivers are registered in setup and onResume and removed in
 * onPause. The goingback flag decides whether finishing the activity should reopen the fleet
 * screen.
 */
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
import android.widget.TextView;

import com.cylara.geosword.R;
import com.cylara.geosword.common.StandardGameMenuActivity;
import com.cylara.geosword.common.UploadCompleteBroadcastReceiver;
import com.cylara.geosword.common.UploadService;


public class Map3DActivity extends StandardGameMenuActivity 
{
	
	private static final String TAG="com.cylara.geosword.activities.Map3DActivity";

	private int teamid=-1;
	/**
	 * Read in onPause. Every explicit switch to another activity clears it, so a finishing
	 * activity does not also open the fleet screen.
	 */
	private volatile boolean goingback=true;
	private Button btnback=null;
	private Button btnattack=null;
	
	/**
	 * Stays empty until a successful result broadcast fills it. It is then handed to TestActivity.
	 */
	private String replayfile="";
	private TextView txtprogress=null;
	
	private UploadCompleteBroadcastReceiver loadreceiver=null;
	/**
	 * Null means not registered. setreceiver only registers null receivers and onPause unregisters
	 * and nulls them, so each registration is matched by one unregistration.
	 */
	private UploadCompleteBroadcastReceiver updatereceiver=null;
	private UploadCompleteBroadcastReceiver simprogressreceiver=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}
	

	@Override
	@SuppressLint("InlinedApi") public void setup()
	{
		setContentView(R.layout.activity_map3d);
		mainview=findViewById(R.id.flayglmap);
				
		// Falls back to -1 when the extra is absent. The value is forwarded both to the service
		// request and to the fleet screen.
		teamid=getIntent().getIntExtra("com.cylara.geosword.common.UploadService.teamid",-1);

		btnback=(Button)findViewById(R.id.btnbackmap);
		btnback.setTypeface(font);
		btnback.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				// Left true so that onPause, which runs as finish proceeds, sends the player to
				// the fleet screen.
				goingback=true;
				finish();
			}
			
		});
		
		txtprogress=(TextView)findViewById(R.id.txtsimprog3d);
		txtprogress.setTypeface(font);
	
		btnattack=(Button)findViewById(R.id.btnlaunchskirmish);
		btnattack.setTypeface(font);		
		btnattack.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) 
			{
						Intent serviceintent=new Intent(Map3DActivity.this,UploadService.class);
						// FLAG_INCLUDE_STOPPED_PACKAGES exists only from API level 12, hence the
						// version check.
						if(android.os.Build.VERSION.SDK_INT>=12)
							serviceintent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
						serviceintent.setAction("com.cylara.geosword.common.UploadService.map3d.update");
						serviceintent.putExtra("com.cylara.geosword.common.UploadService.worldattack.teamid", teamid);
						// The update receiver compares this uid against the broadcast's uid to
						// ignore results belonging to other requests.
						serviceintent.putExtra("com.cylara.geosword.common.UploadService.uniqueid", uid);
						Map3DActivity.this.startService(serviceintent);
						
						Map3DActivity.this.runOnUiThread(new Runnable(){
							@Override public void run()
							{
								btnattack.setEnabled(false);
								
								txtprogress.bringToFront();
								
								// Any exception from forcing the redraw is swallowed. The button
								// has already been disabled at that point.
								try
								{
									txtprogress.invalidate();
									txtprogress.getParent().requestLayout();
								}
								catch(Exception e)
								{
									
								}
							}						
						});
			}
		});
		
		// setreceiver skips receivers that already exist, so the extra call from onResume does not
		// register anything twice.
		setreceiver();
		
		requestlist();
	}
	
	
	
	
	@Override
	protected void onResume()
	{
		super.onResume(); 
		
		setreceiver();
		requestlist();
	}
	
	protected void onPause()
	{
		super.onPause(); //onPause is called BEFORE onStop and onDestroy
		
		if(loadreceiver!=null) unregisterReceiver(loadreceiver);
		loadreceiver=null;
		if(updatereceiver!=null) unregisterReceiver(updatereceiver);
		updatereceiver=null;
		if(simprogressreceiver!=null) unregisterReceiver(simprogressreceiver);
		simprogressreceiver=null;
		
		// This fires only when the activity is really closing and no other screen was started, for
		// example after the back button.
		if(isFinishing()&&goingback) this.onChangeActivity(0);
	}
	
	/**
	 * Id 0 opens the fleet screen in world-campaign mode and id 13 opens the replay. Any other id
	 * only reaches the superclass. Both branches clear goingback before finish so that onPause
	 * does not launch the fleet screen a second time.
	 */
	public void onChangeActivity(int id)
	{
		super.onChangeActivity(id);
		
		if(id==0)
		{
			goingback=false;
			
			Intent fleetintent=new Intent(this,InspectFleetActivity.class);
			fleetintent.putExtra("com.cylara.geosword.common.UploadService.teamid", teamid);
			fleetintent.putExtra("com.cylara.geosword.activities.PreGameLobbyActivity.worldcampaign", true);
			startActivity(fleetintent);
			
			finish();
		}
		if(id==13)
		{
			goingback=false;
			startActivity(new Intent(this,TestActivity.class).putExtra("com.cylara.geosword.activities.TestActivity.replayfile", replayfile));
			finish();
		}
	}
	
	
	private void setreceiver()
	{
		if(simprogressreceiver==null)
		{
			simprogressreceiver=new UploadCompleteBroadcastReceiver(){
				@Override
				public void onReceive(Context context, Intent intent) 
				{
					// The extra is scaled by 100, and a missing extra gives 0. For example, 0.42
					// becomes 42.0.
					final float simprog=intent.getFloatExtra("com.cylara.geosword.activities.LaunchAttackActivity.simprogvalue", 0.0f)*100.0f;
					Log.i(TAG,"Sim progress:"+simprog);
					Map3DActivity.this.runOnUiThread((new Runnable(){
						@Override public void run()
						{
							try
							{
								Log.i(TAG,"skirmishprogress:"+simprog);
								// The value is truncated toward zero. Continuing the example, 42
								// falls in 30 to 49 and shows "Arming Weapons And Shields 42%".
								// Values of 95 or more, including those above 100, use the last
								// label.
								int prg=((int)simprog);
								String status;
								String strsp=Integer.toString(prg);
								status="Preparing for Battle";
								if(prg<20) status="Preparing for Warp Jump "+strsp+"%";
								if(prg>=20&&prg<30) status="Entering System "+strsp+"%";
								if(prg>=30&&prg<50) status="Arming Weapons And Shields "+strsp+"%";
								if(prg>=50&&prg<85) status="Checking Comms "+strsp+"%";
								if(prg>=85&&prg<95) status="Engaging "+strsp+"%";
								if(prg>=95) status="Visual Contact Established "+strsp+"%";
								
								txtprogress.setText(status);
								txtprogress.setVisibility(View.VISIBLE);
							}
							catch(Exception e)
							{
								Log.e(TAG,"error converting simprog to string");
							}

						}
					}));
				}						
			};
			registerReceiver(simprogressreceiver, new IntentFilter("com.cylara.geosword.activities.LaunchAttackActivity.simprogress"));
		}
		
		if(updatereceiver==null)
		{
			updatereceiver=new UploadCompleteBroadcastReceiver(){
				@Override
				public void onReceive(Context context, Intent intent) 
				{
					// A missing result extra counts as failure.
					boolean success=intent.getBooleanExtra("com.cylara.geosword.activities.Map3DActivity.resultcode", false);
					
					long tuid=intent.getLongExtra("com.cylara.geosword.common.UploadService.uniqueid", -1);
					// A missing uid reads as -1. A mismatch downgrades the broadcast to a failure,
					// which only resets goingback.
					if(tuid!=uid)
					{
						Log.i(TAG,"uid does not match");
						success=false;
					}
										
					if(success==true)
					{
						replayfile=intent.getStringExtra("com.cylara.geosword.activities.Map3DActivity.battlefile");
					
						Map3DActivity.this.runOnUiThread(new Runnable(){
							public void run()
							{
								// An empty file name shows a toast and keeps the player on this
								// screen with goingback set, instead of opening the replay.
								if(!replayfile.equals(""))
								{
									goingback=false;
									onChangeActivity(13);
								}
								else
								{
									 Map3DActivity.this.newtoast("Battle file error");
									 goingback=true;
									 
								}
							}
						});
					}
					else goingback=true;

				}						
			};	
			registerReceiver(updatereceiver, new IntentFilter("com.cylara.geosword.activities.Map3DActivity.update"));
		}
		
	}
	
	@SuppressLint("InlinedApi") private void requestlist()
	{
		
	}
	
}
