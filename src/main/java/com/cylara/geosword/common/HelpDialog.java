/*
 * Builds a help dialog from title and text string resources and shows it on demand. The
 * constructor inflates the layout, fills both text views and wires the OK button, so show() only
 * displays the prepared dialog. Pressing OK increments a per-page counter in private shared
 * preferences, keyed by the help id, then cancels the dialog; back cancels it without touching the
 * counter.
 */
package com.cylara.geosword.common;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cylara.geosword.R;

public class HelpDialog {
	private static final String TAG = "com.cylara.geosword.common.HelpDialog";
	
	private Context dcontext = null;
	
	private Dialog dialoghelp = null;
	private TextView dialoghelptitle = null;
	private TextView dialoghelptext = null;
	private Button dialogokaybutton = null;
	
	private int helpid = 0;
	
	// Initialize attributes, set up controls, assign button handlers.
	public HelpDialog(final Context context, int helptitle, int helptext, final int helpid) {
		dcontext = context;
		
		// Get the dialog controls.
		dialoghelp = new Dialog(context, 0){
			@Override
			public void onBackPressed() {
				super.onBackPressed();
				this.cancel();
			}

			@Override
			public void onStop() {
				super.onStop();
			}
		};
		dialoghelp.setContentView(R.layout.dialog_help);
		dialoghelp.setTitle(null);
		dialoghelptitle = (TextView)dialoghelp.findViewById(R.id.txthelpdialog);
		dialoghelptext = (TextView)dialoghelp.findViewById(R.id.txthelpdialogtext);
		dialogokaybutton = (Button)dialoghelp.findViewById(R.id.btnOk);
		
		// Set the help text since we have a strings resource.
		dialoghelptitle.setText(dcontext.getString(helptitle));
		dialoghelptext.setText(dcontext.getString(helptext));
		
		// Saves counter of this help page and hides.
		dialogokaybutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Increment the help ok counter.
					SharedPreferences prefs = context.getSharedPreferences("com.cylara.geosword.common.HelpDialog.helpok", Context.MODE_PRIVATE);
					// A missing key yields 0, so the first OK stores 1; help id 7 is stored under
					// key "7".
					int okcount = prefs.getInt(Integer.toString(helpid), 0);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt(Integer.toString(helpid), ++okcount);
					// commit() writes synchronously before the dialog closes; any failure here is
					// only logged.
					editor.commit();
					
					// Close the help dialog.
					dialoghelp.cancel();
				} catch (Exception ex) {
					Log.e(TAG, "Error clicking okay on dialog");
				}
			}
		});
	}
	
	public void show() {
		// Display errors are logged rather than thrown to the caller.
		if(dialoghelp!=null) {
			try {
				dialoghelp.show();
			} catch (Exception ex) {
				Log.e(TAG, "Error showing dialog help");
			}
		}
	}
}
