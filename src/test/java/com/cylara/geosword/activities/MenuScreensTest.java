/*
 * Exercises the credits, tips, help-video and invite screens and the join screen's help dialog
 * without real media playback. Every MediaPlayer an activity constructs is recorded in players.
 * Raw videos are registered with ShadowMediaPlayer under the same DataSource the screen will open.
 * Robolectric never creates a real surface, so surfaceCreated fires the video surface's callbacks
 * by hand. Time moves only when the main looper is idled, so video lengths and timers are checked
 * by idling exact spans.
 */
package com.cylara.geosword.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.cylara.geosword.R;
import com.cylara.geosword.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Credits, tips, help video and the screens' help dialogs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class MenuScreensTest {

	/**
	 * Filled in construction order by the listener set in setUp; JUnit makes a new test instance
	 * per test, so the list starts empty and index 0 is the first player a screen makes.
	 */
	private final List<MediaPlayer> players = new ArrayList<>();

	@Before
	public void setUp() {
		// The listener is called for every MediaPlayer the shadow creates, including ones made
		// inside the activities.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// file descriptors are named by their offset, so the test can name the raw video a screen opens
		DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);
	}

	@Test
	public void creditsPlayTheVideoThenOpenTheMainMenu() throws Exception {
		// The credits video is registered as 4000 ms long.
		DataSource video = video(R.raw.creditsmov, 4000);
		ActivityController<CreditsActivity> controller = Robolectric.buildActivity(CreditsActivity.class).setup();
		CreditsActivity credits = controller.get();
		// Which branch runs depends on the real system clock, not on the looper's clock.
		if (DateFormat.format("yyyy-MM-dd", System.currentTimeMillis()).toString().endsWith("-06-30")) {
			// the one day a year the hidden text stands in for the video (its content is not looked at)
			assertTrue(credits.findViewById(R.id.txtinfo).isShown());
			return;
		}
		MediaPlayer player = surfaceCreated(credits, R.id.surfacevidcredits);
		assertEquals(video, shadowOf(player).getDataSource());
		assertTrue(player.isPlaying());
		assertFalse(player.isLooping());
		// After 3000 ms of the 4000 ms video the screen is still open; 1600 ms more brings the
		// total to 4600 ms, past the end, so the screen must now be finishing.
		idle(3000);
		assertFalse(credits.isFinishing());
		idle(1600);
		assertTrue(credits.isFinishing());
		controller.pause().stop().destroy();
		assertEquals(MainMenuActivity.class.getName(), shadowOf(credits).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void tipsShowTheNextTipEachVisitLinkToTheGuideAndGoBack() {
		Context app = RuntimeEnvironment.getApplication();
		// The first two visits show geekyinfo1 and then geekyinfo22, so the tip shown depends on
		// what earlier visits left behind.
		assertEquals(app.getString(R.string.geekyinfo1), tip(visit(GeekyStatsActivity.class)));
		assertEquals(app.getString(R.string.geekyinfo22), tip(visit(GeekyStatsActivity.class)));
		// Writing "22" into the saved tip value makes the next visit show geekyinfo23.
		TestSupport.prefs().edit().putString("com.cylara.geosword.activities.GeekyStats.tip", "22").commit();
		assertEquals(app.getString(R.string.geekyinfo23), tip(visit(GeekyStatsActivity.class)));

		// This controller is kept open instead of going through visit, so the guide link and the
		// back button can still be clicked.
		ActivityController<GeekyStatsActivity> controller = Robolectric.buildActivity(GeekyStatsActivity.class).setup();
		GeekyStatsActivity tips = controller.get();
		assertEquals(app.getString(R.string.geekyinfo1), tip(tips));
		tips.findViewById(R.id.guidelink).performClick();
		Intent browser = shadowOf(tips).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// Only the scheme is checked, so the guide's address can change without breaking the test.
		assertEquals("http", browser.getData().getScheme());
		assertBackOpensMainMenu(controller, R.id.btnbackXY);
	}

	@Test
	public void helpVideoPlaysLoopedAndBackOpensTheMainMenu() throws Exception {
		// Registered as 3000 ms long; after 7000 ms of idling, isPlaying holds only if playback
		// loops instead of completing.
		DataSource video = video(R.raw.help1, 3000);
		ActivityController<HelpVideoActivity> controller = Robolectric.buildActivity(HelpVideoActivity.class).setup();
		MediaPlayer player = surfaceCreated(controller.get(), R.id.vidhelpinfo);
		assertEquals(video, shadowOf(player).getDataSource());
		assertTrue(player.isLooping());
		idle(7000);
		assertTrue(player.isPlaying());
		assertBackOpensMainMenu(controller, R.id.btnbackZZ);
	}

	@Test
	public void inviteVideoShowsAgainWhenTheScreenComesBackFromUnderTheShareChooser() throws Exception {
		// The return value is not needed; the call only registers the invite video's length so the
		// shadow player can prepare it.
		video(R.raw.mnumov, 3000);
		ActivityController<InviteActivity> controller = Robolectric.buildActivity(InviteActivity.class).setup();
		assertTrue(surfaceCreated(controller.get(), R.id.surfacevidinvite).isPlaying());
		// covered, not hidden: the screen pauses and resumes while its video surface stays
		controller.pause().resume();
		// Runs what the resume posted; by then the screen must have made a second player, at index
		// 1, that plays and whose private mSurfaceHolder field, read through TestSupport.field, is
		// the SurfaceView's own holder.
		shadowOf(Looper.getMainLooper()).idle();
		MediaPlayer again = players.get(1);
		assertTrue(again.isPlaying());
		assertSame(shadowOf((SurfaceView) controller.get().findViewById(R.id.surfacevidinvite)).getFakeSurfaceHolder(),
				TestSupport.field(again, "mSurfaceHolder"));
	}

	@Test
	public void helpShowsTitleAndTextUntilOkWasPressedTwice() {
		Context app = RuntimeEnvironment.getApplication();
		// The first visit to the join screen must show its help dialog.
		visit(JoinOnlineGameActivity.class);
		Dialog help = ShadowDialog.getLatestDialog();
		assertTrue(help.isShowing());
		assertEquals(app.getString(R.string.htt_join), ((TextView) help.findViewById(R.id.txthelpdialog)).getText().toString());
		assertEquals(app.getString(R.string.htxt_join), ((TextView) help.findViewById(R.id.txthelpdialogtext)).getText().toString());
		help.onBackPressed(); // closing it with back does not count
		assertFalse(help.isShowing());
		// OK is pressed on each of two further visits; after that, a new visit must not add to the
		// list of shown dialogs.
		for (int visit = 0; visit < 2; visit++) {
			visit(JoinOnlineGameActivity.class);
			help = ShadowDialog.getLatestDialog();
			assertTrue(help.isShowing());
			help.findViewById(R.id.btnOk).performClick();
			assertFalse(help.isShowing());
		}
		int shown = ShadowDialog.getShownDialogs().size();
		visit(JoinOnlineGameActivity.class);
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}

	/** Opens a screen and leaves it again, as a visit from the main menu does; returns the screen. */
	private static <T extends Activity> T visit(Class<T> screen) {
		// The returned activity is already destroyed, but its views stay readable for checks such
		// as tip.
		ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
		controller.pause().stop().destroy();
		return controller.get();
	}

	private static String tip(Activity tips) {
		TextView view = tips.findViewById(R.id.geekyinfo);
		// Checking visibility here makes every tip comparison also prove that the text is on
		// screen.
		assertEquals(View.VISIBLE, view.getVisibility());
		return view.getText().toString();
	}

	private static void assertBackOpensMainMenu(ActivityController<? extends Activity> controller, int backId) {
		Activity screen = controller.get();
		screen.findViewById(backId).performClick();
		assertTrue(screen.isFinishing());
		controller.pause().stop().destroy();
		assertEquals(MainMenuActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	/** Gives the media player shadow the raw video, as the device's decoder would know it. */
	private static DataSource video(int rawId, int millis) throws Exception {
		// try-with-resources closes the AssetFileDescriptor; the transform set in setUp turns the
		// descriptor and offset into a name, so this DataSource equals the one the screen opens
		// for the same raw resource.
		try (AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getResources().openRawResourceFd(rawId)) {
			DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			// MediaInfo(millis, 0) gives the video its duration and no preparation delay.
			ShadowMediaPlayer.addMediaInfo(source, new MediaInfo(millis, 0));
			return source;
		}
	}

	/** Plays the host's part: the video view's surface is created; returns the background video's player. */
	private MediaPlayer surfaceCreated(Activity screen, int videoId) {
		// Robolectric's fake holder for the SurfaceView collects the callbacks the screen
		// registered.
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) screen.findViewById(videoId)).getFakeSurfaceHolder();
		// The callbacks are copied first, so a callback that adds or removes callbacks while being
		// called cannot disturb the loop.
		for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
			callback.surfaceCreated(holder);
		}
		// Runs what the callbacks posted, such as preparing and starting the player; exactly one
		// player must exist by then, so a screen that made two players fails here.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, players.size());
		return players.get(0);
	}

	private static void idle(long millis) {
		// idleFor advances the main looper's clock and runs everything that falls due within that
		// span, which is how video durations and delayed tasks pass.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
