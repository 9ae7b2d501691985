/*
 * Boots the launcher screen under Robolectric with GameServer running, lets the uploads the menu
 * queued at startup run to completion, and then draws the window's decor view into an ARGB bitmap.
 * The image is saved as a PNG and the visible texts are printed. The server is started before the
 * activity and stopped in the finally block, so a failed step never leaves it running for the next
 * test in the same JVM.
 */
package com.cylara.geosword;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cylara.geosword.activities.MainMenuActivity;
import com.cylara.geosword.server.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): runs the launcher activity in Robolectric with the stand-in game server up and external
 * storage mounted, saves a PNG of the screen to target/mainmenu.png and prints the texts the screen shows.
 * Run with: mvn test -Dtest=StartMainMenu
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class StartMainMenu {

	@Test
	public void start() throws Exception {
		GameServer.start();
		try {
			// Set before setup() so the activity sees mounted storage from its first lifecycle
			// call.
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			MainMenuActivity activity = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
			// Without this the UploadService intents started during onCreate are never run, so the
			// screen would be drawn before any server answer arrived.
			TestSupport.runUploads();
			// Delivers whatever the finished services posted to the main thread, so the views show
			// those answers before they are drawn.
			shadowOf(Looper.getMainLooper()).idle();
			View root = activity.getWindow().getDecorView();
			// The decor view has been laid out by setup(), so its size is the configured screen
			// size; createBitmap rejects a zero width or height.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			// A relative path, resolved against the working directory, which is the project root
			// under Maven.
			try (FileOutputStream out = new FileOutputStream("target/mainmenu.png")) {
				// PNG is lossless, so the quality argument of 100 has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Main menu (" + root.getWidth() + "x" + root.getHeight() + ") saved to target/mainmenu.png; texts:");
			printTexts(root);
			// Null when the run showed no toast at all.
			String toast = org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
			System.out.println(toast == null ? "(no toast)" : "Toast: " + toast);
		} finally {
			GameServer.stop();
		}
	}

	/**
	 * Depth-first walk in layout order; an INVISIBLE or GONE view is skipped together with all of
	 * its children, so only what is actually on screen gets printed.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) return;
		// Buttons are TextViews too, so their labels print as well; empty texts are left out.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
