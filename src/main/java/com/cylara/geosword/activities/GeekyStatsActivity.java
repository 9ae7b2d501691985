/*
 * Shows one stats tip per visit, along with a strategy-guide link, a back button and a background
 * video. The tip comes from 23 string resources, chosen by a counter kept in preferences. Each
 * setup reads the counter, saves it incremented and reduces it modulo 23, so the tips cycle in
 * turn across visits. Finishing while goingback is true opens the main menu through
 * onChangeActivity(0).
 */
package com.cylara.geosword.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cylara.geosword.R;
import com.cylara.geosword.common.StandardGameMenuActivity;

public class GeekyStatsActivity extends StandardGameMenuActivity {

	/**
	 * Never cleared in this file, so every finishing pause leads back to the main menu.
	 */
	volatile private boolean goingback=true;
	
	private TextView geekinfo=null;
	private TextView guidelink=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void setup() {
		setContentView(R.layout.activity_geekystats);
		mainview=findViewById(R.id.geekystatslayout);
		
		
		guidelink=(TextView) findViewById(R.id.guidelink);
		guidelink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// link to strategy guide
				gotostrategyguide();
			}
		});
		
		
		geekinfo=(TextView) findViewById(R.id.geekyinfo);
		// geeky stats tip number
		try {
			// The counter defaults to "0" on first use; a stored value that cannot be decoded
			// throws to the catch below, skipping both the save and the text.
			int index=Integer.decode(getprefs("com.cylara.geosword.activities.GeekyStats.tip","0"));
			// increment so it moves to the next one
			saveprefs("com.cylara.geosword.activities.GeekyStats.tip",Integer.toString(index+1));
			geekinfo.setVisibility(View.VISIBLE);
			// the number of 'geeky facts' available
			index=index%23;
			switch (index) {
				case 0:
					geekinfo.setText(getString(R.string.geekyinfo1));
					break;
				case 1:
					geekinfo.setText(getString(R.string.geekyinfo22));
					break;
				case 2:
					geekinfo.setText(getString(R.string.geekyinfo2));
					break;
				case 3:
					geekinfo.setText(getString(R.string.geekyinfo3));
					break;
				case 4:
					geekinfo.setText(getString(R.string.geekyinfo4));
					break;
				case 5:
					geekinfo.setText(getString(R.string.geekyinfo5));
					break;
				case 6:
					geekinfo.setText(getString(R.string.geekyinfo6));
					break;
				case 7:
					geekinfo.setText(getString(R.string.geekyinfo7));
					break;
				case 8:
					geekinfo.setText(getString(R.string.geekyinfo8));
					break;
				case 9:
					geekinfo.setText(getString(R.string.geekyinfo9));
					break;
				case 10:
					geekinfo.setText(getString(R.string.geekyinfo10));
					break;
				case 11:
					geekinfo.setText(getString(R.string.geekyinfo11));
					break;
				case 12:
					geekinfo.setText(getString(R.string.geekyinfo12));
					break;
				case 13:
					geekinfo.setText(getString(R.string.geekyinfo13));
					break;
				case 14:
					geekinfo.setText(getString(R.string.geekyinfo14));
					break;
				case 15:
					geekinfo.setText(getString(R.string.geekyinfo15));
					break;
				case 16:
					geekinfo.setText(getString(R.string.geekyinfo16));
					break;
				case 17:
					geekinfo.setText(getString(R.string.geekyinfo17));
					break;
				case 18:
					geekinfo.setText(getString(R.string.geekyinfo18));
					break;
				case 19:
					geekinfo.setText(getString(R.string.geekyinfo19));
					break;
				case 20:
					geekinfo.setText(getString(R.string.geekyinfo20));
					break;
				case 21:
					geekinfo.setText(getString(R.string.geekyinfo21));
					break;
				case 22:
					geekinfo.setText(getString(R.string.geekyinfo23));
					break;
				// Reached only by a negative index, which % keeps negative, as after the saved
				// counter overflows.
				default:
					geekinfo.setText(getString(R.string.geekyinfo1));
					break;
			}
		} catch (Exception e) {
			Log.w("com.cylara.geosword.common.StandardGameMenuActivity","error reading geekystats info");
		}
		
		
		// back button
		btnback=(Button)findViewById(R.id.btnbackXY);
		btnback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				goingback=true;
				finish();
			}
		});
		
		bvidresid=R.raw.backinfo;
		bvideo=(SurfaceView) findViewById(R.id.vidbackinfo);
		bhidevidonfinish=false;

	}
	
	// stateful callbacks
	@Override
	protected void onResume() {
		super.onResume();

	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Only a finishing pause redirects, so sending the screen to the background leaves the
		// main menu unopened.
		if (isFinishing() && goingback) {
			onChangeActivity(0);
		}
		
	}
	
	@Override
	public void onChangeActivity(int id) {
		super.onChangeActivity(id);
		if (id==0) {
			// The finish call here lets this id also close the screen when it is called from
			// somewhere other than onPause.
			startActivity(new Intent(this,MainMenuActivity.class));
			finish();
		}
	}
	
}
