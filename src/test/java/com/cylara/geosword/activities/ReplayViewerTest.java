/*
 * Robolectric tests that drive TestActivity as a replay viewer, checking what J3D and Level3 show
 * against a battle file that setUp writes with Simulator. The start helper builds the activity and
 * stores controller, j3d and renderer, so draw, playTo and the seek and pause checks may only run
 * after it. draw is one GL frame plus the main-looper work that frame posted, and playTo repeats
 * it until Level3 reaches a frame. Ship state and shots are compared with the file through Replay,
 * whose ship records carry slot, type, team, x, y, z and hp at indexes 0 to 6.
 */
package com.cylara.geosword.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import com.cylara.geosword.J3D;
import com.cylara.geosword.LaserBeam;
import com.cylara.geosword.Level3;
import com.cylara.geosword.R;
import com.cylara.geosword.TestSupport;
import com.cylara.geosword.TestSupport.Replay;
import com.cylara.geosword.common.Config;
import com.cylara.geosword.common.Simulator;
import com.threed.jpct.Object3D;
import com.threed.jpct.SimpleVector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.cylara.geosword.TestSupport.field;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The replay viewer: TestActivity with J3D and Level3 on the jPCT-AE stand-in. The test plays the host's GL thread
 * (onSurfaceCreated, onSurfaceChanged, then onDrawFrame in turn) and its clock: J3D is instrumented so that its
 * clock is Robolectric's, and each drawn frame comes 17 ms after the last, which is one replay frame a draw.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(qualifiers = "w1280dp-h720dp-land-mdpi", instrumentedPackages = "com.cylara.geosword.J3D")
public class ReplayViewerTest {

	/**
	 * Prefix of TestActivity's intent extra keys; a key name such as replayfile or screenviewmode
	 * is appended to it.
	 */
	private static final String EXTRA = "com.cylara.geosword.activities.TestActivity.";
	/**
	 * Prefix of the game, player and team id extras, which the viewer passes on when it opens the
	 * in-game front menu.
	 */
	private static final String IDS = "com.cylara.geosword.common.UploadService.";

	/**
	 * Written fresh by setUp for every test.
	 */
	private File replay;
	/**
	 * These three are set by start; a second start in one test replaces all of them.
	 */
	private ActivityController<TestActivity> controller;
	private J3D j3d;
	private GLSurfaceView.Renderer renderer;

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowChoreographer.setPaused(true); // screen frames come with the test's clock steps only
		// Each test gets a new battle from the Simulator run, so no test depends on a file another
		// test left behind.
		replay = simulate();
	}

	/**
	 * A short battle from the Simulator, written where the game keeps its replays: 16 ships of team 2 with laser
	 * shots and beams meet one capital ship of team 1 (its 15 other ships are wrecks from the start).
	 */
	private static File simulate() {
		// Holds 32 ship records; each one ends in ZZ followed by a colon.
		StringBuilder in = new StringBuilder();
		for (int s = 0; s < 32; s++) {
			// hard point: x y z, direction, hp, min dot, damage, cool down, index, ammo, ammo left, power, lock, lock
			// index, life, beam, missile, guided, turn rate, muzzle speed, range, weapon type
			String shot = "0|0|5|0|0|1|100|0.5|2|7|7|0|0|5|1|1|150|0|0|0|0.02|15|800|1";
			// By the field list above, both mounts are identical except for their ammo, their beam
			// and missile fields and their last field, which is 1 for the shot and 2 for the beam.
			String beam = "0|0|5|0|0|1|100|0.5|2|20|20|0|0|5|1|1|2|1|0|0|0.02|15|800|2";
			// For s from 0 to 15 the record is team 2 with hp 60. s = 16 gives first field 0, type
			// 1, hp 60 and team 1. s from 17 to 31 are team 1 with hp 0. For example, s = 5 starts
			// with 5|2|60|2.
			in.append(s % 16).append('|').append(s % 4 + 1).append('|').append(s <= 16 ? 60 : 0).append('|').append(s < 16 ? 2 : 1)
					.append("|1|8|6|0.2|0.05|60|0|0|200|").append("5|".repeat(16)).append("2|").append(shot).append('|').append(beam)
					.append("|20|0|0|ZZ:");
		}
		// The constructor runs the whole battle and writes the replay into Config's storage
		// folder.
		Simulator sim = new Simulator(in.toString(), Config.getStorageFolder(RuntimeEnvironment.getApplication()), null, false);
		File file = new File(sim.getBattleFile());
		// If the battle did not write a replay, the failure shows up here with its path, not later
		// as a stall in playback.
		assertTrue(file.getPath(), file.isFile());
		return file;
	}

	private TestActivity start(Intent intent) throws Exception {
		// setup() runs the activity through create, start and resume; the GL thread is not
		// running, so the surface callbacks are made by hand below.
		controller = Robolectric.buildActivity(TestActivity.class, intent).setup();
		j3d = (J3D) field(controller.get(), "j3d");
		renderer = (GLSurfaceView.Renderer) field(j3d, "renderer");
		renderer.onSurfaceCreated(null, null);
		// 640 by 360 is the frame-buffer size the screenshot in seekBarPauseAndScreenshotButtons
		// must have.
		renderer.onSurfaceChanged(null, 640, 360);
		return controller.get();
	}

	private Intent replayIntent() {
		return new Intent(RuntimeEnvironment.getApplication(), TestActivity.class).putExtra(EXTRA + "replayfile", replay.getPath());
	}

	/** One frame of the GL thread, 17 ms after the last one; then the posted UI work runs. */
	private Level3 draw() {
		// The clock moves before the draw so that J3D, which reads Robolectric's clock, sees
		// exactly one 17 ms replay frame pass.
		ShadowSystemClock.advanceBy(Duration.ofMillis(17));
		renderer.onDrawFrame(null);
		// Runs the UI work the frame posted, such as status text and seek-bar updates, before the
		// caller reads views.
		shadowOf(Looper.getMainLooper()).idle();
		return j3d.currentlevel;
	}

	/** Draws until the replay has reached the frame (the level loads on its own thread meanwhile). */
	private Level3 playTo(int frame) throws Exception {
		// This is a real wall-clock limit because the level loads on its own thread, which the
		// fake clock cannot hurry.
		long deadline = System.currentTimeMillis() + 20000;
		while (j3d.currentlevel == null || j3d.currentlevel.currentframe < frame) {
			draw();
			// While the level is still loading, the pause gives the loader thread time to run.
			if (j3d.currentlevel != null && !j3d.currentlevel.levelloaded) Thread.sleep(2);
			assertTrue("replay stalled", System.currentTimeMillis() < deadline);
		}
		return j3d.currentlevel;
	}

	private static boolean visible(Object3D o) throws Exception {
		return (Boolean) field(o, "visible");
	}

	private static SimpleVector at(Object3D o) {
		return o.getWorldTransformation().getTranslation();
	}

	/** The object stands at the x, y, z of the replay's ship record. */
	private static void assertAt(float[] ship, SimpleVector actual) {
		// Indexes 3 to 5 of a ship record are its x, y and z, matched here to within 0.01.
		assertArrayEquals(Arrays.copyOfRange(ship, 3, 6), new float[] {actual.x, actual.y, actual.z}, 0.01f);
	}

	/** Living ships stand where the file says for this frame and show; ships with hp <= 0 are hidden. */
	private static void assertShips(Replay file, Level3 level, int frame) throws Exception {
		for (int s = 0; s < 32; s++) {
			// Index 6 is hp: a ship shows exactly when its hp is above 0 at this frame.
			assertEquals("ship " + s + " frame " + frame, file.ship[frame][s][6] > 0, visible(level.ships[s].mesh[0]));
			if (file.ship[frame][s][6] > 0) assertAt(file.ship[frame][s], at(level.ships[s].pivot));
		}
	}

	@Test
	public void playsReplayFromFirstFrameToLast() throws Exception {
		Replay file = Replay.read(replay.getPath());
		// Registers the three battle tracks as bundled media so that the viewer's music player can
		// prepare one of them.
		for (int t = 1; t <= 3; t++) TestSupport.bundledSound("music/track" + t + ".ogg"); // the battle music
		// Opens the file through an ACTION_VIEW Uri, while the other tests pass its path in the
		// replayfile extra.
		TestActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(replay)));
		assertSame(j3d.flay, activity.findViewById(R.id.flaygl));
		assertTrue(j3d.flay.getChildAt(0) instanceof GLSurfaceView);

		List<String> statuses = new ArrayList<>();
		List<String> steps = Arrays.asList("Loading...", "Reading Replay File", "Preparing 3D Environment..35%",
				"Preparing 3D Environment..80%", "Preparing 3D Environment 99%");
		int shown = 0, shots = 0, beams = 0, deaths = 0;
		long deadline = System.currentTimeMillis() + 30000;
		Level3 level = playTo(0);
		while (true) {
			int before = level.currentframe;
			String status = j3d.txtloadstatus.getText().toString();
			// Records a status only when it is visible and differs from the last one recorded, so
			// a message held over many draws counts once.
			if (j3d.txtloadstatus.getVisibility() == View.VISIBLE && (statuses.isEmpty() || !status.equals(statuses.get(statuses.size() - 1)))) {
				statuses.add(status);
			}
			level = draw();
			if (!level.levelloaded) Thread.sleep(2);
			assertTrue("replay stalled", System.currentTimeMillis() < deadline);
			// No frame advance happened, which means the level was still loading or warming up.
			if (level.currentframe == before) continue; // loading and warming up
			// frame `before` is now on screen, and the replay has moved on by one frame
			assertEquals(shown++, before);
			assertEquals(file.frames, level.maxframes);
			assertShips(file, level, before);
			if (before > 0) {
				// Counts a death each time a ship's hp goes from above 0 at one frame to at most 0
				// at the next.
				for (int s = 0; s < 32; s++) deaths += file.ship[before - 1][s][6] > 0 && file.ship[before][s][6] <= 0 ? 1 : 0;
			}
			// Every shot that the file records at this frame must match a live LaserBeam from the
			// same ship and hardpoint.
			for (float[] shot : file.shots.get(before)) {
				LaserBeam fired = null;
				for (LaserBeam b : level.laserbeams) {
					if (b == null || b.owningshipid != (int) shot[0] || b.owninghardpointid != (int) shot[1]) continue;
					// a beam stays at its muzzle; a shot has made its first step from there
					SimpleVector start = b.isbeam ? at(b.beammesh) : at(b.mesh).calcAdd(new SimpleVector(-b.movement.x, -b.movement.y, -b.movement.z));
					// The match uses the sum of the absolute x, y and z differences. A start 0.02
					// off on each axis sums to 0.06 and fails the 0.05 limit.
					if (Math.abs(start.x - shot[2]) + Math.abs(start.y - shot[3]) + Math.abs(start.z - shot[4]) < 0.05f) fired = b;
				}
				assertNotNull("shot of ship " + (int) shot[0] + " at frame " + before, fired);
				if (fired.isbeam) beams++; else shots++;
			}
			// A frame number lower than the one just shown means playback wrapped around.
			if (level.currentframe < before) break; // the end: playback starts again at frame 1
			assertEquals(before + 1, level.currentframe);
			if (j3d.startedreplay) {
				// The slider runs from 0 to 8000. With maxframes 1000 at frame 500, the value is
				// 8000 × 500 / 1000.01 = 3999.96, which casts to 3999.
				assertEquals((int) (8000.0 * level.currentframe / (0.01f + level.maxframes)), j3d.guiseektime.getProgress());
			}
		}
		// shown counts frames 0 to frames − 2, which is frames − 1 frames; the last frame is never
		// drawn before the wrap.
		assertEquals(file.frames - 1, shown); // frames 0 .. maxframes-2, then frame 1 again
		assertEquals(1, level.currentframe);
		assertTrue(shots > 10 && beams > 0 && deaths > 0);
		assertEquals(View.INVISIBLE, j3d.txtloadstatus.getVisibility());
		assertTrue("battle music plays", j3d.musicplayer.isPlaying());
		assertTrue(shadowOf(j3d.musicplayer).getRightVolume() > 0);
		assertEquals("on both sides", shadowOf(j3d.musicplayer).getLeftVolume(), shadowOf(j3d.musicplayer).getRightVolume(), 0f);
		assertFalse("the replay read from its file counts as loaded", level.failexit);
		assertTrue("sound effects and chatter loaded", ShadowLog.getLogsForTag("com.cylara.geosword.PilotChatter").stream()
				.noneMatch(l -> l.msg.equals("Sound Effect Not Loaded")));
		// Keeps only the expected loading steps, in the order they were seen. Each must come later
		// in steps than the one before it, the first two must be Loading and Reading, and the last
		// must be the 99% step.
		statuses.retainAll(steps); // the loading steps shown, in their order
		for (int i = 1; i < statuses.size(); i++) assertTrue(statuses.toString(), steps.indexOf(statuses.get(i - 1)) < steps.indexOf(statuses.get(i)));
		assertEquals(steps.subList(0, 2), statuses.subList(0, 2));
		assertEquals(steps.get(4), statuses.get(statuses.size() - 1));
	}

	@Test
	public void seekBarPauseAndScreenshotButtons() throws Exception {
		Replay file = Replay.read(replay.getPath());
		start(replayIntent());
		// a tap before frame 3 takes no shot and leaves the button ready for the next
		TestSupport.await(() -> draw().levelloaded);
		draw();
		// The tap below therefore falls before frame 3.
		assertTrue(j3d.currentlevel.currentframe <= 2);
		j3d.mediatakepicture.performClick();
		draw();
		assertFalse(j3d.takingshot);
		assertFalse(j3d.mediatakepicture.isActivated());
		Level3 level = playTo(20);
		assertEquals(View.VISIBLE, j3d.guiseektime.getVisibility());

		// the user drags the time slider to 3/4 and lets go: playback jumps there
		SeekBar.OnSeekBarChangeListener seek = shadowOf(j3d.guiseektime).getOnSeekBarChangeListener();
		seek.onStartTrackingTouch(j3d.guiseektime);
		// The change lands between start and stop tracking, as it would during a drag.
		j3d.guiseektime.setProgress(6000);
		draw();
		seek.onStopTrackingTouch(j3d.guiseektime);
		// With maxframes 1000, the slider point is 1000 × 6000 / 8002 = 749.8, which truncates to
		// 749, and 749 − 150 gives a target of 599. The ships are at target, and currentframe is
		// already one past it.
		int target = (int) ((float) level.maxframes * (6000f / (8000 + 2))) - 150;
		assertEquals(target + 1, level.currentframe);
		assertShips(file, level, target);
		draw();
		assertEquals(target + 2, level.currentframe);

		// pause: one more frame is drawn, then the replay stands still; play goes on from there
		j3d.mediaplaypause.performClick();
		draw();
		for (int i = 0; i < 5; i++) draw();
		// Six draws after the pause click, the frame has moved only once: from target + 2 to
		// target + 3.
		assertEquals(target + 3, level.currentframe);
		assertFalse(j3d.mediaplaypause.isActivated());
		j3d.mediaplaypause.performClick();
		draw();
		assertEquals(target + 4, level.currentframe);

		// screenshot: a PNG of the frame buffer under Pictures/stardancer/screengrabs
		File grabs = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "stardancer/screengrabs");
		j3d.mediatakepicture.performClick();
		draw();
		TestSupport.await(() -> !j3d.takingshot);
		File[] pngs = grabs.listFiles();
		assertEquals(1, pngs.length);
		// The name is img, then digits, then an underscore and the frame number, which is target +
		// 5 here.
		assertTrue(pngs[0].getName(), pngs[0].getName().matches("img\\d+_" + (target + 5) + "\\.png"));
		Bitmap shot = BitmapFactory.decodeFile(pngs[0].getPath());
		// Matches the 640 by 360 given to onSurfaceChanged in start.
		assertEquals(640, shot.getWidth());
		assertEquals(360, shot.getHeight());
		draw();
		assertFalse(j3d.mediatakepicture.isActivated());
	}

	@Test
	public void explosionsGoOnWhenSlowFramesSkipAhead() throws Exception {
		start(replayIntent());
		Level3 level = playTo(1);
		int sprite = -1;
		// The loop stops once an explosion sprite is active and the current frame is not a
		// multiple of 3. It is capped at 2000 draws.
		for (int n = 0; sprite < 0 || level.currentframe % 3 == 0; n++) { // an explosion shows, off the three-frame beat
			assertTrue("no explosion", n < 2000);
			level = draw();
			// Picks the first explosion slot whose sprite frame is 0 or more.
			for (int e = 0; sprite < 0 && e < level.espriteframe.length; e++) if (level.espriteframe[e] >= 0) sprite = e;
		}
		int step = level.espriteframe[sprite];
		for (int i = 0; i < 10; i++) { // frames drawn 50 ms late: the replay moves on three frames a draw
			// Each draw comes about three 17 ms frames after the last, so the level must skip
			// frames to keep up.
			ShadowSystemClock.advanceBy(Duration.ofMillis(50));
			renderer.onDrawFrame(null);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(2, level.skipnum);
		// The explosion's sprite frame must still advance while frames are being skipped.
		assertTrue(level.espriteframe[sprite] > step);
	}

	@Test
	public void leavingReturnsToMainMenuOrToTheGamesFrontMenu() throws Exception {
		TestActivity activity = start(replayIntent());
		// Pausing the viewer finishes it, and it then starts the next screen.
		controller.pause();
		assertTrue(activity.isFinishing());
		assertEquals(MainMenuActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// With game, player and team ids present, the viewer returns to the in-game front menu and
		// hands all three ids on.
		activity = start(replayIntent().putExtra(IDS + "gameid", 7).putExtra(IDS + "playerid", 3).putExtra(IDS + "teamid", 2));
		controller.pause();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(InGameFrontMenuActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(7, next.getIntExtra(IDS + "gameid", -1));
		assertEquals(3, next.getIntExtra(IDS + "playerid", -1));
		assertEquals(2, next.getIntExtra(IDS + "teamid", -1));
	}

	@Test
	public void noFileGivenShowsErrorAndFinishes() {
		// Only create runs, with no intent extras at all, so there is no replay to open.
		TestActivity activity = Robolectric.buildActivity(TestActivity.class).create().get();
		assertEquals("Error - no file passed in", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void viewModeShowsTheBundledReplaysShipModels() throws Exception {
		Replay file;
		// View mode plays the replay bundled in the assets, so the expected records are read from
		// that same asset.
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("testreplay/replay.dat")) {
			file = new Replay(in.readAllBytes());
		}
		start(new Intent(RuntimeEnvironment.getApplication(), TestActivity.class).putExtra(EXTRA + "screenviewmode", 1));
		Level3 level = playTo(2);
		// The seek slider stays hidden in view mode.
		assertEquals(View.INVISIBLE, j3d.guiseektime.getVisibility());
		for (int s = 0; s < 32; s++) {
			// mesh[0..3] hold the models of an even team, mesh[4..7] those of an odd team, by ship type
			int type = (int) file.ship[0][s][1], team = (int) file.ship[0][s][2];
			// For example, type 3 of team 2 uses slot 2, and type 3 of team 1 uses slot 6.
			int slot = type - 1 + (team % 2 == 0 ? 0 : 4);
			// Slot 2 for team 2, type 3 holds model index (2 − 1) × 4 + 3 − 1 = 6.
			assertEquals((team - 1) * 4 + type - 1, level.mesh[slot].index);
			// The ship's own mesh must have the same bounding box as the slot's model.
			assertArrayEquals(level.mesh[slot].meshbox, level.ships[s].mesh[0].getMesh().getBoundingBox(), 0);
			// ships keep their first recorded place; the first 1000 frames show ship 0 only
			assertAt(file.ship[0][s], at(level.ships[s].pivot));
			assertEquals(s == 0, visible(level.ships[s].mesh[0]));
		}
	}
}
