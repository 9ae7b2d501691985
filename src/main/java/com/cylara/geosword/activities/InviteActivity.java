/*
 * Shows a game's name and passkey, and lets the player share them through any app that accepts a
 * plain-text send. The game ids, key and name arrive as intent extras. The ids are only held so
 * that leaving this screen can pass them back to the in-game front menu. The goingback flag
 * decides whether finishing opens that menu: back sets it, a send clears it, and onResume sets it
 * again.
 */
package com.cylara.geosword.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cylara.geosword.R;
import com.cylara.geosword.common.StandardGameMenuActivity;

public class InviteActivity extends StandardGameMenuActivity {
	private static final String TAG = "com.cylara.geosword.activities.InviteActivity";
	private int gameid = -1;
	private int playerid = -1;
	private int teamid = -1;
	private String gamekey = "";
	private String gamename = "";
	/**
	 * True means a finish should lead onPause to open the in-game front menu; onChangeActivity
	 * clears it before finishing the activity itself.
	 */
	private boolean goingback = true;
	private Button btnsendinvite = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
	}
	@Override
	public void setup() {
		setContentView(R.layout.activity_invite);
		mainview = findViewById(R.id.frmlay_invitelayout);
		
		bvidresid = R.raw.mnumov;
		bvideolooped = true;
		bvideo = (SurfaceView)findViewById(R.id.surfacevidinvite);
		
		gameid  = getIntent().getIntExtra("com.cylara.geosword.common.UploadService.gameid",-1);
		playerid = getIntent().getIntExtra("com.cylara.geosword.common.UploadService.playerid",-1);
		teamid = getIntent().getIntExtra("com.cylara.geosword.common.UploadService.teamid",-1);
		gamekey = getIntent().getStringExtra("com.cylara.geosword.common.UploadService.gamekey");
		gamename = getIntent().getStringExtra("com.cylara.geosword.common.UploadService.gamename");
		// If either extra is missing, the key becomes "Invalid Key" and the error text is shown,
		// and no invite can be sent.
		if(gamekey == null||gamename == null){
			gamekey = "Invalid Key";
			TextView txtview2 = (TextView)findViewById(R.id.txtinvitedesc);
			txtview2.setText(this.getString(R.string.invitescreentxterr));
		}
				
		TextView txtview = (TextView)findViewById(R.id.txtgamekey);
		txtview.setText(gamename+"\n"+gamekey);
		btnback = (Button)findViewById(R.id.btnback5);
		btnback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goingback = true;
				InviteActivity.this.finish();
			}
		});
		
		btnsendinvite = (Button)findViewById(R.id.btn_sendinvite);
		btnsendinvite.setTypeface(font);
		
		// The extra is read again because gamekey was replaced above when missing, so the button
		// only becomes visible and gets a listener when both extras were supplied.
		if (getIntent().getStringExtra("com.cylara.geosword.common.UploadService.gamekey") != null && gamename!=null){
			// Built once here, so the message holds the name and key as they were when setup ran.
			final String emailmsg = "You have been invited to join a game session of Star Dancer, the cinematic space opera for Android mobile.\n\n"+
									"The name of the session is:"+gamename+" and the passkey to connect is:"+gamekey+ ".  \n\n\nDownload the lite version from google play at "+Uri.parse("https://play.google.com/store/apps/details?id=com.cylara.geoswordlite")+
									" or the full version from "+ Uri.parse("https://play.google.com/store/apps/details?id=com.cylara.geosword")+"\n\n";
			btnsendinvite.setVisibility(View.VISIBLE);
			btnsendinvite.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
					sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.invitesubject));
					sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailmsg );
					  sendIntent.setType("text/plain");
					  String title = InviteActivity.this.getResources().getString(R.string.sendchooser);
					  Intent chooser = Intent.createChooser(sendIntent, title);
					  // resolveActivity returns null when no installed app handles a text/plain
					  // send, and then the tap does nothing; otherwise goingback stays cleared
					  // while the chooser is open.
					  if (sendIntent.resolveActivity(getPackageManager()) != null) {
						  goingback = false;
						  startActivity(chooser);						  
					  }
					
				}
			});						
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG,"invite resumed");
		// Restores the default after returning from the share chooser, so a later back or finish
		// still leads to the in-game menu.
		goingback = true;
		resumevideo (TAG);
		setuphelp(R.string.htt_invite,R.string.htxt_invite,R.string.htt_invite);
	}
	@Override
	protected void onPause() {		
		super.onPause();
		Log.i(TAG,"invite paused");				
		// Only a real finish with goingback set opens the menu; an ordinary pause, such as the
		// chooser covering this screen, does not.
		if (isFinishing()&&goingback){
			onChangeActivity(0);
		}
	}
	
	/**
	 * Changes to a new activity.
	 */
	@Override
	public void onChangeActivity(int newactivity){
		super.onChangeActivity(newactivity);

		if (newactivity==0){			
			// Cleared before finish so that an onPause running during the finish does not start
			// the menu a second time.
			goingback = false;
			startActivity(new Intent(this,InGameFrontMenuActivity.class)
				.putExtra("com.cylara.geosword.common.UploadService.gameid", gameid)
				.putExtra("com.cylara.geosword.common.UploadService.playerid", playerid)
				.putExtra("com.cylara.geosword.common.UploadService.teamid", teamid)
				);

			finish();
			}

	}
	
	
}
