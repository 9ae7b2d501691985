/*
 * Robolectric tests that act as Android for MenuMusicService: they send it action intents, supply
 * media through ShadowMediaPlayer and move the clock. The service handles commands on a music
 * thread reached through its static handler, so the tests poll with TestSupport.await instead of
 * asserting at once. The start helper sends start and waits both for a playing player and for a
 * new handler. The finish helper sends finish, advances the clock by 2750 ms and waits for the
 * service to stop itself with its player released.
 */
package com.cylara.geosword.common;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Handler;

import com.cylara.geosword.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Menu music: plays Android's part for MenuMusicService (intents in, media for the player, the clock). */
@RunWith(RobolectricTestRunner.class)
public class MenuMusicServiceTest {

	private static final String ACTION = "com.cylara.geosword.common.MenuMusicService.";
	/**
	 * 1 − ln 80 / ln 100 = 1 − 4.382 / 4.605, which is about 0.0485.
	 */
	private static final float VOLUME = (float) (1.0 - Math.log(80.0) / Math.log(100.0));

	/**
	 * The create listener adds players from the thread that builds them while the test thread
	 * reads the list, so the list is copy-on-write.
	 */
	private final List<MediaPlayer> players = new CopyOnWriteArrayList<>();
	private MenuMusicService service;
	/**
	 * Each send uses a new, rising start id.
	 */
	private int startId = 0;

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// audiomuted is static, so each test resets it.
		MenuMusicService.audiomuted = false;
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	@Test
	public void startPlaysBundledThemeLoopingMutesAndFinishes() throws Exception {
		DataSource theme = TestSupport.bundledSound("music/menutheme1.ogg");

		ShadowMediaPlayer player = start();
		assertEquals(theme, player.getDataSource());
		assertTrue(players.get(0).isLooping());
		assertEquals(VOLUME, player.getLeftVolume(), 1e-6);

		send("muteon");
		TestSupport.await(() -> player.getLeftVolume() == 0f && player.getRightVolume() == 0f);
		assertTrue(MenuMusicService.audiomuted);
		send("muteoff");
		TestSupport.await(() -> player.getRightVolume() == VOLUME);
		assertFalse(MenuMusicService.audiomuted);

		send("finish");
		// Finishing stops the service only after the clock has moved on, so the clock is advanced
		// by hand.
		ShadowSystemClock.advanceBy(Duration.ofMillis(2750));
		TestSupport.await(() -> shadowOf(service).isStoppedBySelf());
		assertEquals(State.END, player.getState());
	}

	@Test
	public void startPrefersCustomMusicAndAStartWithinTheDelayKeepsItPlaying() throws Exception {
		File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "stardancer/menumusic");
		assertTrue(folder.mkdirs());
		// A file that is not music sits beside the song; the service must still choose the song.
		new FileOutputStream(new File(folder, "notes.txt")).close();
		File song = new File(folder, "song.mp3");
		new FileOutputStream(song).close();
		// Gives the shadow player a 5000 ms duration for the song, so that it can prepare it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getAbsolutePath()), new MediaInfo(5000, 0));

		ShadowMediaPlayer player = start();
		assertEquals(DataSource.toDataSource(song.getAbsolutePath()), player.getDataSource());
		assertTrue(players.get(0).isLooping());

		// leaving one screen for the next: instantkill, then the next screen's start
		send("instantkill");
		send("start");
		// An instantkill followed by a start within this second leaves the player running and the
		// service alive.
		ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
		Thread.sleep(200);
		assertFalse(shadowOf(service).isStoppedBySelf());
		assertTrue(player.isReallyPlaying());

		send("instantkill");
		// With no start after it, the same 1000 ms leads to the stop.
		ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
		TestSupport.await(() -> shadowOf(service).isStoppedBySelf());
		assertEquals(State.END, player.getState());
	}

	@Test
	public void aStartWhileTheThemeIsPreparingLetsItPlayOnceReady() throws Exception {
		TestSupport.bundledSound("music/menutheme1.ogg");
		Handler before = musicHandler();
		send("start");
		// the music thread takes commands while the theme is still preparing (its ready call waits for the main thread)
		long deadline = System.currentTimeMillis() + 20000;
		// Waits until a player exists and the music thread has published a new handler.
		while (players.isEmpty() || musicHandler() == before || musicHandler() == null) {
			assertTrue(System.currentTimeMillis() < deadline);
			Thread.sleep(5);
		}
		ShadowMediaPlayer player = shadowOf(players.get(0));
		player.setInvalidStateBehavior(InvalidStateBehavior.EMULATE); // a device's player refuses a call in the wrong state
		assertEquals(State.PREPARING, player.getState());
		send("start"); // the next screen's start
		CountDownLatch handled = new CountDownLatch(1);
		// Once this runnable runs, the start sent just before it has been handled, since the
		// looper runs posts in order.
		new Handler(musicHandler().getLooper()).post(handled::countDown); // its own handler: commands clear only theirs
		assertTrue(handled.await(20, TimeUnit.SECONDS));
		TestSupport.await(() -> player.getState() == State.STARTED);
		finish(player);
	}

	@Test
	public void aReadyCallArrivingAfterTheMusicEndedStartsNothing() throws Exception {
		TestSupport.bundledSound("music/menutheme1.ogg");
		ShadowMediaPlayer player = start();
		finish(player);
		// the player's ready call, on its way on the main thread while the music thread released the player
		player.invokePreparedListener();
		assertNotEquals(State.STARTED, player.getState());
	}

	/** Sends finish and waits, on the clock, until the service has released the player and stopped. */
	private void finish(ShadowMediaPlayer player) {
		send("finish");
		ShadowSystemClock.advanceBy(Duration.ofMillis(2750));
		TestSupport.await(() -> shadowOf(service).isStoppedBySelf());
		assertEquals(State.END, player.getState());
	}

	/** Sends start, waits until the player plays and the music thread takes commands. */
	private ShadowMediaPlayer start() throws Exception {
		Handler before = musicHandler();
		send("start");
		TestSupport.await(() -> players.size() == 1 && shadowOf(players.get(0)).getState() == State.STARTED);
		// Compared with the handler from before the send, since an earlier handler may still be
		// set.
		TestSupport.await(() -> musicHandler() != before);
		return shadowOf(players.get(0));
	}

	private void send(String action) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MenuMusicService.class).setAction(ACTION + action);
		if (service == null) {
			// The first send creates the service and delivers its first command. Later sends call
			// onStartCommand on that same instance.
			service = Robolectric.buildService(MenuMusicService.class, intent).create().startCommand(0, ++startId).get();
		} else {
			service.onStartCommand(intent, 0, ++startId);
		}
	}

	private static Handler musicHandler() {
		try {
			// Reads the service's static handler field; it is null until a music thread exists.
			Field field = MenuMusicService.class.getDeclaredField("handler");
			field.setAccessible(true);
			return (Handler) field.get(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
