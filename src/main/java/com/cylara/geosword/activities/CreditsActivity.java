/*
 * Shows the credits screen in one of two modes chosen in setup. On most days it plays a credits
 * video and polls every 600 ms, after a first check at 2500 ms, finishing once the base class
 * flags the video done. On a day matched by a date suffix it shows text built on a background
 * thread from two raw resources and sets no video, so the poll stops on its first run. Finishing
 * while goingback is true opens the main menu from onPause.
 */
package com.cylara.geosword.activities;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.cylara.geosword.R;
import com.cylara.geosword.common.StandardGameMenuActivity;

import java.io.InputStream;

public class CreditsActivity extends StandardGameMenuActivity {
	
	// if true, doing back action
	private boolean goingback=true;
	
	// if true, activity is paused
	private boolean mpaused=false;

	// true if showing the hidden text instead of the credits video
	private boolean flag=false;
	
	// textbox info
	private TextView txtinfo=null;
	
	// timing
	private Handler handler=null;
	private Runnable chkrun=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	// stateful callbacks
	@Override
	protected void onResume() {
		super.onResume();
		goingback=true;
		// Clearing this lets chkrun act again, but nothing here reposts the poll.
		mpaused=false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		mpaused=true;
		// Only a real finish, not the screen merely going to the background, opens the main menu.
		if (isFinishing() && goingback) {
			onChangeActivity(1);
		}

	}

	@Override
	public void onChangeActivity(int id) {
		super.onChangeActivity(id);
		if (id==1) {
			startActivity(new Intent(this,MainMenuActivity.class));
		}
	}

	@Override
	public void setup() {
		setContentView(R.layout.activity_credits);
		mainview=findViewById(R.id.frmlay_credits);
		
		// Formatted as year-month-day so the suffix test below compares only the month and day.
		String daterecorded=DateFormat.format("yyyy-MM-dd", System.currentTimeMillis()).toString();
		
		flag=false;
		if (daterecorded.endsWith("-06-30")) {
			flag=true;
		}
		
		if (flag) {
			txtinfo=(TextView) findViewById(R.id.txtinfo);
			txtinfo.setVisibility(View.VISIBLE);
			txtinfo.setBackgroundColor(Color.TRANSPARENT);
			// decode the hidden text by xor-ing the bytes of two raw resources
			new Thread(new Runnable() {
				@Override
				public void run() {
					Resources res=getResources();
					InputStream textin=res.openRawResource(R.raw.termsandconditionsprivacy);
					InputStream keyin=res.openRawResource(R.raw.dummy);
					try {
						// Character i of the text is byte i of the first resource xor byte i of
						// the second, so 824 characters are built.
						byte[] textbytes=new byte[824];
						byte[] keybytes=new byte[824];
						textin.read(textbytes);
						keyin.read(keybytes);
						String text="";
						for (int i=0; i<textbytes.length; i++) {
							text+=(char)(textbytes[i]^keybytes[i]);
						}
						final String lastword=text;
						// Views may only be changed on the UI thread, so the finished string is
						// handed over through runOnUiThread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								txtinfo.setText(lastword);
							}
						});

					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// Each stream is closed in its own try, so a failure closing the first
						// still lets the second close.
						if (textin!=null) {
							try {
								textin.close();
							} catch (Exception e2) {
								e2.printStackTrace();
							}
						}
						if (keyin!=null) {
							try {
								keyin.close();
							} catch (Exception e2) {
								e2.printStackTrace();
							}
						}
					}
				}
			}).start();
			
			// With no video, chkrun does nothing on its first run and never reposts, so this
			// screen stays until the user leaves.
			bvideo=null;
		} else {
			bvidresid=R.raw.creditsmov;
			bvideo=(SurfaceView) findViewById(R.id.surfacevidcredits);
		}

		handler=new Handler();
		chkrun=new Runnable() {

			@Override
			public void run() {
				// once the credits video is done, go back
				if (bvideo!=null) {
					// While paused the poll neither finishes nor reposts, so it stops for good.
					if (bvideodone && !mpaused) {
						// exit the credits activity
						goingback=true;
						finish();
					} else {
						// video not done....check again after the specified delay
						if (!mpaused && handler!=null) {
							try {
								// Removing any pending copy first keeps at most one check queued.
								handler.removeCallbacks(chkrun);
							} catch (Exception e) {
							}
							try {
								handler.postDelayed(chkrun, 600);
							} catch (Exception e1) {
							}
						}
					}
				}
			}

		};
		
		// first check after the video has had time to start
		handler.postDelayed(chkrun, 2500);
	}
	
}
