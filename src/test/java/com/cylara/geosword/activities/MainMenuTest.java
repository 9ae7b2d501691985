/*
 * Drives MainMenuActivity through Robolectric at a fixed landscape screen size. It checks the five
 * numbered buttons plus the help and audio buttons, the screen each button launches, and the audio
 * toggle's saved value and music-service intent. It also checks the network toast shown on resume.
 * Every test runs with GameServer started and external storage reported as mounted, and the server
 * is stopped again afterwards.
 */
package com.cylara.geosword.activities;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.Button;

import com.cylara.geosword.R;
import com.cylara.geosword.TestSupport;
import com.cylara.geosword.common.MenuMusicService;
import com.cylara.geosword.server.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import static com.cylara.geosword.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main menu: its buttons, the screens they open, the audio toggle and the server check on resume. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class MainMenuTest {

	@Before
	public void setUp() {
		// Set before any activity is built, so any storage-state check made while a screen is
		// created sees storage as available.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		GameServer.start();
	}

	@After
	public void tearDown() {
		GameServer.stop();
	}

	@Test
	public void menuShowsItsButtons() {
		// setup() runs create, start and resume, so the buttons are attached and laid out when
		// isShown is asked.
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		int[] texts = {R.string.newgame, R.string.joingame, R.string.contgame, R.string.opts, R.string.geekystats};
		for (int i = 0; i < 5; i++) {
			// The five main buttons are looked up by the plain ids 0 to 4, in the same order as
			// the texts array; a missing id gives null and the text check fails with a
			// NullPointerException.
			Button b = menu.findViewById(i);
			assertEquals(menu.getString(texts[i]), b.getText().toString());
			assertTrue(b.isShown());
		}
		assertTrue(menu.findViewById(R.id.btnmainhelp).isShown());
		assertTrue(menu.findViewById(R.id.btntoggleaudio).isShown());
	}

	@Test
	public void eachButtonStartsItsScreenAndFinishesTheMenu() {
		// Entries 0 to 4 belong to the views with ids 0 to 4; the sixth entry, HelpVideoActivity,
		// belongs to the help button.
		Class<?>[] screens = {CreateOnlineGameActivity.class, JoinOnlineGameActivity.class, ContinueGameActivity.class,
				CreditsActivity.class, GeekyStatsActivity.class, HelpVideoActivity.class};
		for (int i = 0; i < screens.length; i++) {
			// A fresh menu is built for each button, because every click finishes the menu it was
			// made on.
			MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
			// For i = 5 the ternary switches from the numeric id to R.id.btnmainhelp.
			menu.findViewById(i < 5 ? i : R.id.btnmainhelp).performClick();
			Intent started = shadowOf(menu).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
			// The simple name is the failure message, so a failure tells which button left the
			// menu open.
			assertTrue(screens[i].getSimpleName(), menu.isFinishing());
		}
	}

	@Test
	public void audioButtonFlipsSavesAndTellsTheMusicService() {
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		View audio = menu.findViewById(R.id.btntoggleaudio);
		// In a fresh test environment the audio button must start switched on.
		assertTrue(audio.isActivated());
		audio.performClick();
		assertFalse(audio.isActivated());
		assertEquals("0", prefs().getString("com.cylara.geosword.toggleaudio", null));
		// lastMusicAction drains every started service, so each click is checked only against the
		// action of the latest MenuMusicService intent.
		assertEquals("com.cylara.geosword.common.MenuMusicService.muteon", lastMusicAction());
		audio.performClick();
		assertTrue(audio.isActivated());
		assertEquals("1", prefs().getString("com.cylara.geosword.toggleaudio", null));
		assertEquals("com.cylara.geosword.common.MenuMusicService.muteoff", lastMusicAction());
	}

	@Test
	public void eachScreenOpens() {
		// Each row pairs a screen with a view id that its layout must contain; finding that view
		// proves the screen inflated its content instead of failing or finishing during setup.
		Object[][] screens = {{CreateOnlineGameActivity.class, R.id.btn_create}, {JoinOnlineGameActivity.class, R.id.btn_join},
				{ContinueGameActivity.class, R.id.btncontinuegame}, {CreditsActivity.class, R.id.surfacevidcredits},
				{GeekyStatsActivity.class, R.id.geekyinfo}, {HelpVideoActivity.class, R.id.btnbackZZ}};
		for (Object[] s : screens) {
			@SuppressWarnings("unchecked")
			Activity a = Robolectric.buildActivity((Class<? extends Activity>) s[0]).setup().get();
			assertFalse(a.toString(), a.isFinishing());
			assertNotNull(a.toString(), a.findViewById((Integer) s[1]));
		}
	}

	@Test
	public void serverCheckOnResumeToastsOnlyWhenServerIsDown() {
		ActivityController<MainMenuActivity> menu = Robolectric.buildActivity(MainMenuActivity.class).setup();
		// The resume in setup queues exactly one server check; it runs here while the server is
		// up, so no toast appears.
		assertEquals(1, TestSupport.runUploads());
		assertNull(ShadowToast.getTextOfLatestToast());

		GameServer.stop();
		// Pause then resume queues the check again; with the server stopped, it fails and the
		// networkunavailable string appears as a toast.
		menu.pause().resume();
		assertEquals(1, TestSupport.runUploads());
		assertEquals(menu.get().getString(R.string.networkunavailable), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Drains the application's whole started-service queue, so intents for other services are
	 * dropped too, and returns the action of the last MenuMusicService intent, or null if there
	 * was none.
	 */
	private static String lastMusicAction() {
		Application app = RuntimeEnvironment.getApplication();
		String action = null;
		Intent i;
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			if (i.getComponent().getClassName().equals(MenuMusicService.class.getName())) {
				action = i.getAction();
			}
		}
		return action;
	}
}
