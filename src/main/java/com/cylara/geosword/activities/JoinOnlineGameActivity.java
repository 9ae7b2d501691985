/*
 * Sends a join request for a named online game to UploadService and reacts to the broadcast reply.
 * A tap on join checks both fields, sets the waiting flag and starts the service with the name,
 * the upper-cased password and the uid field. The receiver from setreceiver treats a reply as a
 * success only when it carries that same uid. A success opens the pre-game lobby with the game id
 * and team info, while a failure shows a toast or calls login. The receiver is dropped in onPause
 * and made again in onResume.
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
import android.widget.EditText;

import com.cylara.geosword.R;
import com.cylara.geosword.common.StandardGameMenuActivity;
import com.cylara.geosword.common.UploadCompleteBroadcastReceiver;
import com.cylara.geosword.common.UploadService;

import java.util.Locale;

public class JoinOnlineGameActivity extends StandardGameMenuActivity {
	/**
	 * Overwritten by every reply, failed ones included; -1 when the reply has no game id.
	 */
	private int gameid = -1;
	private volatile boolean goingback = true;
	/**
	 * Set while a join request is outstanding, so repeated taps only toast. The receiver clears it
	 * for every reply, including ones rejected for a uid mismatch, and so does onPause.
	 */
	private volatile boolean waiting = false;
	private UploadCompleteBroadcastReceiver joinreceiver = null;
	private Button btnjoin = null;
	private EditText txtpass = null;
	private EditText txtgamename = null;
	/**
	 * Team info from a successful reply, handed to the lobby unchanged.
	 */
	private String[] teaminfo = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
	}

	@Override
	public void setup(){
		setContentView(R.layout.activity_joinonlinegame);
		mainview = findViewById(R.id.frmlay_joingame);
		bvideolooped = true;
		bvidresid = R.raw.grnmov;		
		bvideo = (SurfaceView)findViewById(R.id.surfacevidjoingame);
		
		// setreceiver does nothing while a receiver exists, so calling it here and again in
		// onResume never registers two.
		setreceiver();

		
	
		txtpass = (EditText)findViewById(R.id.txtpassword);
		txtgamename = (EditText)findViewById(R.id.txtgamename);
		txtpass.setTypeface(font);
		txtgamename.setTypeface(font);
		
		btnback = (Button)findViewById(R.id.btnback6);
		btnback.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				goingback=true;
				JoinOnlineGameActivity.this.finish();

			}
		});
		btnjoin = (Button)findViewById(R.id.btn_join);
		btnjoin.setOnClickListener(new Button.OnClickListener(){
			@SuppressLint("InlinedApi")
			@Override
			public void onClick(View v) {				
				// Only empty text is rejected; a field holding just spaces counts as filled in.
				if (!(txtpass.getText().toString().equals(""))&&!(txtgamename.getText().toString().equals(""))){
					if (waiting == true){
						newtoast("Please wait....trying to talk to database");
						return;
					}
					else {
						waiting = true;
					}
					Intent serviceintent = new Intent(JoinOnlineGameActivity.this, UploadService.class);
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1){
						serviceintent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
					}
					serviceintent.setAction("com.cylara.geosword.common.UploadService.joingame");
					serviceintent.putExtra("com.cylara.geosword.common.UploadService.gamename", txtgamename.getText().toString());
					// Upper-cased with a fixed locale so the result does not depend on the device
					// language, for example "abc" is sent as "ABC".
					serviceintent.putExtra("com.cylara.geosword.common.UploadService.gamepassword", txtpass.getText().toString().toUpperCase(Locale.ENGLISH));
					serviceintent.putExtra("com.cylara.geosword.common.UploadService.uniqueid", uid);
					startService(serviceintent);
					}
				else newtoast("Please enter a name and password for the game");					
			}
			});
		
	}
	@Override
	protected void onResume() {
		super.onResume();
		
		setreceiver(); 
				
		setuphelp(R.string.htt_join,R.string.htxt_join,R.string.htt_join);		
	}

	@Override
	protected void onPause() {
			super.onPause();		
			if (joinreceiver!=null){
				unregisterReceiver(joinreceiver);
				}
			// Nulled so onResume registers a fresh receiver. A reply that comes meanwhile is lost,
			// so the next tap may ask again.
			joinreceiver = null;
			waiting = false;
			// A finish with goingback still set, as after the back button, returns to the main
			// menu; a successful join has already cleared goingback.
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
		// Any value other than 0 is taken as a game id and opens the lobby; 0 means the main menu.
		if (newactivity != 0){
			startActivity(new Intent(this,PreGameLobbyActivity.class)
					.putExtra("com.cylara.geosword.activities.PreGameLobbyActivity.gameid", gameid)
					.putExtra("com.cylara.geosword.activities.PreGameLobbyActivity.teaminfo", teaminfo)
					);
			
			finish();
		}
		if (newactivity==0){
			// No finish here, because this branch is reached from onPause while the activity is
			// already finishing.
			startActivity(new Intent(this,MainMenuActivity.class));
		}
	}
	private void setreceiver(){
		if (joinreceiver==null){
			joinreceiver = new UploadCompleteBroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					boolean tt = intent.getBooleanExtra("com.cylara.geosword.activities.JoinOnlineGameActivity.resultcode", false);
					long tuid = intent.getLongExtra("com.cylara.geosword.common.UploadService.uniqueid", -1);
					// A mismatch forces failure, so a reply to some other request shows an error
					// instead of opening its game.
					if(tuid != uid) {
						Log.i("com.cylara.geosword.common.StandardGameMenuActivity","uid does not match");
						tt = false;
					}
					gameid = intent.getIntExtra("com.cylara.geosword.activities.JoinOnlineGameActivity.gameid", -1);
					int reasoncode = intent.getIntExtra("com.cylara.geosword.activities.JoinOnlineGameActivity.failurereasoncode", -1);
					// Success needs both the result flag and a game id; a true flag without an id
					// extra is handled as a failure.
					if (tt == true && (gameid != -1)){
						teaminfo=intent.getStringArrayExtra("com.cylara.geosword.activities.JoinOnlineGameActivity.teaminfo");
						goingback = false;
						onChangeActivity(gameid);						
						}
					else {				
						goingback = true;
						// A value of -1 means the reply had no reason extra. Otherwise a not-found
						// login comes before the reason code, and a code matched by none of the
						// checks below shows nothing.
						if (reasoncode != -1){
							int authint = intent.getIntExtra("com.cylara.geosword.activities.JoinOnlineGameActivity.authenticationerror",-1);
							if (authint == UploadService.LOGIN_NOT_FOUND){
								login();
							}
							else {							
								if (reasoncode==UploadService.JOINERROR_GAMEFULL) newtoast("Sorry - game has filled up. No more spots left.");
								if (reasoncode==UploadService.JOINERROR_BADPASS) newtoast("Incorrect Password for Game.");
								if (reasoncode==UploadService.JOINERROR_CONTINUE) newtoast("Already in game. Choose continue instead");
								if (reasoncode==0) newtoast("Unspecified network failure");
							}
						}
						else {
							newtoast("Unspecified network error");
						}
					}
					waiting = false;
				}				
			};
			registerReceiver(joinreceiver,
					new IntentFilter("com.cylara.geosword.activities.JoinOnlineGameActivity.joingame"));
			
		}
	}

}
