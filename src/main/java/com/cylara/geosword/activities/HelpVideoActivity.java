/*
 * Plays a looping help video behind a back button; finishing while goingback is true opens the
 * main menu from onPause.
 */
package com.cylara.geosword.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import com.cylara.geosword.R;
import com.cylara.geosword.common.StandardGameMenuActivity;

public class HelpVideoActivity extends StandardGameMenuActivity {

	// if true, doing back action
	private boolean goingback=true;
	private Button btnback=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void setup() {
		setContentView(R.layout.activity_helpvideo);
		mainview=findViewById(R.id.helpvideolayout);
		
		// video info
		bvidresid=R.raw.help1;
		bvideo=((SurfaceView) findViewById(R.id.vidhelpinfo));
		bvideolooped=true;

		btnback=(Button)findViewById(R.id.btnbackZZ);
		btnback.setTypeface(font);
		
		btnback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// exit
				goingback=true;
				finish();
			}
		});

	}

	// stateful callbacks
	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onPause() {
		super.onPause();
		// goingback is never cleared in this file, so every finishing pause leads to the main
		// menu, while a plain pause does nothing extra.
		if (isFinishing() && goingback) {
			onChangeActivity(0);
		}

	}

	@Override
	public void onChangeActivity(int id) {
		super.onChangeActivity(id);
		if (id==0) {
			// Starts the menu and finishes this screen, so the id works both from onPause and when
			// called directly.
			startActivity(new Intent(this,MainMenuActivity.class));
			finish();
		}
	}

}
