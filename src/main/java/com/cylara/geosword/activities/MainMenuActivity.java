/*
 * Builds the main menu: five navigation buttons, a help button, an audio mute toggle kept in
 * preferences, and a scrolling list of replay files found on storage. Every navigation path goes
 * through onChangeActivity, which starts the chosen activity and finishes this one. On each resume
 * it registers a receiver and asks UploadService whether the server is alive, sending the uid
 * field along. A reply with the same uid and a dead flag shows a network-unavailable toast. The
 * receiver is unregistered on pause.
 */
package com.cylara.geosword.activities;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.cylara.geosword.R;
import com.cylara.geosword.common.Config;
import com.cylara.geosword.common.MenuMusicService;
import com.cylara.geosword.common.StandardGameMenuActivity;
import com.cylara.geosword.common.UploadCompleteBroadcastReceiver;
import com.cylara.geosword.common.UploadService;

import java.io.File;

public class MainMenuActivity extends StandardGameMenuActivity {

	private Button[] imgswitchers;
	private Button btntoggleaudio=null;
	private Button btnmainhelp=null;
	/**
	 * Set from the replay layout's content description; tablets get a smaller gap above each
	 * replay entry.
	 */
	private boolean istablet = false;
	private ScrollView scrreplay = null;
	private UploadCompleteBroadcastReceiver loadreceiver = null;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
	}
	
	@Override
	public void setup() {
		setContentView(R.layout.activity_mainmenu);
		mainview = findViewById(R.id.frmlay_mainmenu);

		btnback = (Button)findViewById(R.id.btnbackZ);		
		btnback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		scrreplay = (ScrollView)findViewById(R.id.scrollreplay1);
		
		imgswitchers = new Button[5];
		imgswitchers[0] = (Button)findViewById(R.id.btn_new_game);
		imgswitchers[1] = (Button)findViewById(R.id.btn_join_game);
		imgswitchers[2] = (Button)findViewById(R.id.btn_cont_game);
		imgswitchers[3] = (Button)findViewById(R.id.btn_options_game);
		imgswitchers[4] = (Button)findViewById(R.id.btn_stats);

		btntoggleaudio = (Button)findViewById(R.id.btntoggleaudio);
		
		// The preference defaults to "1", so audio is shown as on until the player mutes it.
		if (getprefs("com.cylara.geosword.toggleaudio","1").equals("1")){
			btntoggleaudio.setActivated(true);
		}
		else {
			btntoggleaudio.setActivated(false);
		}

		btntoggleaudio.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				runOnUiThread(new Runnable() {						
					@Override
					public void run() {
						// The button's activated state is the current setting: a tap flips it,
						// stores "0" or "1", and tells MenuMusicService to mute or unmute.
						if (btntoggleaudio.isActivated()){
							btntoggleaudio.setActivated(false);
							saveprefs("com.cylara.geosword.toggleaudio","0");
							Intent serviceintent = new Intent(MainMenuActivity.this, MenuMusicService.class);
							if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1){
								serviceintent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
							}
							serviceintent.setAction("com.cylara.geosword.common.MenuMusicService.muteon");
							startService(serviceintent);
						}
						else {
							btntoggleaudio.setActivated(true);
							saveprefs("com.cylara.geosword.toggleaudio","1");
							Intent serviceintent = new Intent(MainMenuActivity.this, MenuMusicService.class);
							if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1){
								serviceintent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
							}

							serviceintent.setAction("com.cylara.geosword.common.MenuMusicService.muteoff");
							startService(serviceintent);							
						}
					}
				});
				
			}
		});		
		
		imgswitchers[3].setTypeface(font);
		imgswitchers[4].setTypeface(font);
		
		for (int i=0; i<5; i++){
			// Ids are replaced by the array index so one listener can switch on getId; after this,
			// lookups by their layout ids will not find these buttons.
			imgswitchers[i].setId(i);
			imgswitchers[i].setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					int id = v.getId();
					switch (id) {
					case 0:
						txt = "Create game...";
						onChangeActivity(0);
						break;
					case 1:
						txt = "Join game...";
						onChangeActivity(1);
						break;
					case 2:
						txt = "Continue game...";
						onChangeActivity(2);
						break;
					// The options button leads to CreditsActivity through code 3.
					case 3:
						txt = "Options game...";
						onChangeActivity(3);
						break;					
					// The stats button maps to code 5, not 4; code 4 in onChangeActivity opens
					// TestActivity in screen view mode 1.
					case 4:
						onChangeActivity(5);
						break;
					}

				}
			});
		}	
		btnmainhelp = (Button)findViewById(R.id.btnmainhelp);
		btnmainhelp.setTypeface(font);
		btnmainhelp.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				onChangeActivity(7);			
				}			
			});
		bvidresid = R.raw.mainmov;
		bvideo = (SurfaceView)findViewById(R.id.vidmainmenu);
		bvideolooped = true;
		bhidevidonfinish = false;
		getdevicebattles();	
	}
		
	/**
	 * Lists replay files from two folders under the storage folder: downloaded replays at index 0,
	 * then local replays at index 1. Each entry shows the file's last-modified time and keeps its
	 * absolute path in the content description, which the click handler passes to TestActivity.
	 */
	private void getdevicebattles(){
		LinearLayout lay = (LinearLayout)findViewById(R.id.laybattles2);
		if (lay!= null && lay.getContentDescription().equals("tablet")) istablet = true;
		
		String outputpath = Config.getStorageFolder(this);		
		File folder1 = new File(outputpath+"stardancer/downloadedreplays/");
		File folder2 = new File(outputpath+"stardancer/replays/");		
		File flist1[] = null;
		Log.i("com.cylara.geosword.common.StandardGameMenuActivity","folders");
		for (int folderindex=0; folderindex<2; folderindex++){
			File folder=null;
			if (folder1.isDirectory()&&folderindex==0) folder = folder1;
			if (folder2.isDirectory()&&folderindex==1) folder=folder2;
			if (folder==null) Log.i("com.cylara.geosword.common.StandardGameMenuActivity","folder is null:"+folder1.getAbsolutePath());
			else if (folder.isDirectory()) {
				Log.i("com.cylara.geosword.common.StandardGameMenuActivity","folders2");
				// Entries appear in the order listFiles returns, which is not guaranteed to be
				// sorted.
				File filelist[] = folder.listFiles();
				// The downloaded list is kept so local replays can be compared with it; if that
				// folder is absent, flist1 stays null and no local file is skipped.
				if (folderindex==0) flist1 = folder.listFiles();
				if (filelist!=null){				
				for (int fileindex = 0; fileindex<filelist.length; fileindex++) {
					boolean skipit = false;	
										
					File f = filelist[fileindex];
					// Byte length alone decides, for example a 4096-byte local replay is hidden
					// when any readable downloaded file is also 4096 bytes.
					if (folderindex==1 && flist1!=null) { //filter out duplicates based on file size
						for (int otherindex = 0; otherindex<flist1.length; otherindex++) {
							File otherfile = flist1[otherindex];
							if (otherfile != null && otherfile.isFile()&&
									f.isFile()&& otherfile.canRead()&&f.canRead()){
								if (otherfile.length()==f.length()) {
									skipit = true;	
									break;
								}
							}
						}
					}
					// The suffix match is case-sensitive, so a file ending in .ep4 is not listed.
					if (!skipit) if (f.getName().endsWith(".EP4")){						
						// The 24-hour pattern gives year-month-day then hours:minutes after the
						// "Replay - " prefix.
						String daterecorded = (DateFormat.format("yyyy-MM-dd HH:mm", f.lastModified()).toString());
						TextView txt = new TextView(this);
						txt.setSingleLine();
						txt.setEllipsize(TextUtils.TruncateAt.MARQUEE);
						txt.setTypeface(font);
						txt.setTextColor(Color.rgb(0xC0, 0xC0, 0xC0));
						txt.setBackgroundColor(Color.rgb(48,48,80));
						txt.setText("Replay - "+daterecorded);
						txt.setTextSize(18);
						txt.setContentDescription(f.getAbsolutePath());	
						txt.setFocusable(true);
						txt.setFocusableInTouchMode(true);
						// Selecting the view lets the marquee scroll, and the repeat limit of -1
						// makes it scroll without end.
						txt.setSelected(true);
						txt.setHorizontallyScrolling(true);
						txt.setMarqueeRepeatLimit(-1);
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); 	
						if (istablet) params.topMargin=30; else params.topMargin=60;
						params.leftMargin=2;
						txt.setLayoutParams(params);
						txt.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								startActivity(new Intent(MainMenuActivity.this,TestActivity.class)
													.putExtra("com.cylara.geosword.activities.TestActivity.replayfile", v.getContentDescription()));
								finish();
							}
							});
						// The replay scroll view only becomes visible once at least one entry is
						// made.
						scrreplay.setVisibility(View.VISIBLE);
						if (txt!=null && txt.getText().toString().contains("Replay")) lay.addView(txt);
					}

				}
			}
		}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (loadreceiver!=null){
			unregisterReceiver(loadreceiver);
		}
		// Nulled so the next onResume registers a new receiver through setreceiver.
		loadreceiver=null;
		
	}
	@Override
	protected void onResume() {
		super.onResume();
		// The receiver is registered before the request is sent, so an early reply is not missed.
		setreceiver();
		Intent serviceintent = new Intent(this, UploadService.class);	
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1){
			serviceintent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		}

		serviceintent.setAction("com.cylara.geosword.common.UploadService.isserveralive");
		// The receiver compares this uid with the reply's and ignores the dead flag when they
		// differ.
		serviceintent.putExtra("com.cylara.geosword.common.UploadService.uniqueid", uid);
		startService(serviceintent);		
	}
	
	
	/**
	 * Changes to a new activity.
	 */
	@Override
	public void onChangeActivity(int newactivity){
		super.onChangeActivity(newactivity);
		// Codes with no branch below, such as 6, start nothing and leave this activity open.
		logmemoryusage();
		if (newactivity==0){
			startActivity(new Intent(this,CreateOnlineGameActivity.class));
			finish();
		}

		if (newactivity==1){
			startActivity(new Intent(this,JoinOnlineGameActivity.class));
			finish();
		}
		if (newactivity==2){
			startActivity(new Intent(this,ContinueGameActivity.class));
			finish();
		}
		if (newactivity==3){
			startActivity(new Intent(this,CreditsActivity.class));
			finish();
		}
		if (newactivity==4){
			startActivity(new Intent(this,TestActivity.class)
				.putExtra("com.cylara.geosword.activities.TestActivity.screenviewmode",1));
			finish();
		}
		if (newactivity==5){
			startActivity(new Intent(this,GeekyStatsActivity.class));
			finish();
		}
		if (newactivity==7){
			startActivity(new Intent(this,HelpVideoActivity.class));
			finish();
		}
	}
	
	private void setreceiver(){
		// The null check keeps a single registration between a resume and the next pause.
		if (loadreceiver==null){
			loadreceiver = new UploadCompleteBroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					boolean serverdead = intent.getBooleanExtra("com.cylara.geosword.activities.MainMenuActivity.serverdeadresult", false);
					long tuid = intent.getLongExtra("com.cylara.geosword.common.UploadService.uniqueid", -1);
					if(tuid != uid) {
						Log.i("com.cylara.geosword.common.StandardGameMenuActivity","uid does not match");
						serverdead = false;
					}					
					if (serverdead == true){
						runOnUiThread(new Runnable(){

							@Override
							public void run() {
								Toast.makeText(MainMenuActivity.this, R.string.networkunavailable, Toast.LENGTH_SHORT).show();
							}
							
						});
					}
				}				
			};
			registerReceiver(loadreceiver,
					new IntentFilter("com.cylara.geosword.activities.MainMenuActivity.serverdead"));			
		}
	}	
	
}
