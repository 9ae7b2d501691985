/*
 * Drives the in-game screens as player alice against GameServer. game() registers alice and bob in
 * the game "Orion" and stores its key and name on the device. battle() posts a result and a replay
 * for a battle between them, and the helpers build the intents the fleet screen would start. Each
 * test builds a screen, runs its UploadService commands with runUploads and then checks the views,
 * the preferences and the activities it starts. Pause and resume are used to drop an answer that
 * is still on its way, and the last test covers the campaign screens, which need no server.
 */
package com.cylara.geosword.activities;

import android.app.Application;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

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

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import static com.cylara.geosword.TestSupport.field;
import static com.cylara.geosword.TestSupport.prefs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Front menu, fleet, ship detail, AI settings and research of a player in a game, through the real screens, UploadService and the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class InGameScreensTest {

	private static final String SVC = "com.cylara.geosword.common.UploadService.";
	/**
	 * Same base URL TestSupport.server uses; upload() posts to pg_ep4_transfer.php under it.
	 */
	private static final String SERVER = "http://gamehost.example/convergence/game_php_pg_server2/";
	private static final String ALICE = TestSupport.user("alice");
	private static final String BOB = TestSupport.user("bob");
	/**
	 * The replay's content, uploaded by battle() and compared byte for byte after the menu
	 * downloads it.
	 */
	private static final byte[] REPLAY = "a small replay".getBytes(StandardCharsets.UTF_8);

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * alice and bob hold player ids in this game; gameid and key are set by game().
	 */
	private int gameid, alice, bob;
	private String key;

	@Before
	public void up() {
		GameServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void down() {
		GameServer.stop();
	}

	@Test
	public void frontMenuFetchesTheBattlesListsThemAndPlaysOrSharesOne() throws Exception {
		game();
		String file = battle();
		ActivityController<InGameFrontMenuActivity> menu = Robolectric.buildActivity(InGameFrontMenuActivity.class, ids(InGameFrontMenuActivity.class)).setup();
		InGameFrontMenuActivity first = menu.get();
		// left while the list is on its way, its answer is lost: coming back asks again
		menu.pause();
		// The list request started in setup() runs while the screen is paused, so its answer is
		// not used.
		assertEquals(1, TestSupport.runUploads());
		menu.resume();
		assertEquals(1, TestSupport.runUploads());
		// Still empty: the second command was the new list request, and the replay only downloads
		// in the next one.
		assertEquals(0, ((LinearLayout) first.findViewById(R.id.laybattles)).getChildCount());
		assertEquals(1, TestSupport.runUploads());
		File replay = new File(Environment.getExternalStorageDirectory(), "stardancer/downloadedreplays/" + file);
		assertArrayEquals(REPLAY, Files.readAllBytes(replay.toPath()));
		// The downloaded file's name is added to this game's list, each entry ending in ":".
		assertEquals(file + ":", prefs().getString("com.cylara.geosword.downloadedbattles_" + gameid, ""));
		// the next answer lists the battle, now on the device; its row shares the replay's page
		menu.pause().resume();
		// With the replay now on the device, the list is fetched once more and a row is shown.
		assertEquals(1, TestSupport.runUploads());
		TestSupport.installMailApp();
		// performLongClick returns true only if a long-click listener handled it.
		assertTrue(((LinearLayout) first.findViewById(R.id.laybattles)).getChildAt(0).performLongClick());
		Intent shared = ((Intent) shadowOf(first).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT));
		// The shared text links to the replay's page: the same name with .php instead of .EP4.
		assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("/battle_replays/" + file.replace(".EP4", ".php")));

		InGameFrontMenuActivity next = Robolectric.buildActivity(InGameFrontMenuActivity.class, ids(InGameFrontMenuActivity.class)).setup().get();
		TestSupport.runUploads();
		// Zero: the replay is already listed as downloaded, so the list answer starts no download.
		assertEquals(0, TestSupport.runUploads());
		LinearLayout list = next.findViewById(R.id.laybattles);
		assertEquals(1, list.getChildCount());
		TextView row = (TextView) list.getChildAt(0);
		assertTrue(row.getText().toString(), row.getText().toString().startsWith("BOB fought ALICE on "));
		// The replay scroll area is shown once the list has a row.
		assertEquals(View.VISIBLE, next.findViewById(R.id.scrollreplay2).getVisibility());

		assertTrue(row.performLongClick());
		Intent chooser = shadowOf(next).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("/battle_replays/" + file.replace(".EP4", ".php")));

		row.performClick();
		Intent play = shadowOf(next).getNextStartedActivity();
		assertEquals(TestActivity.class.getName(), play.getComponent().getClassName());
		// Tapping a row plays the local file rather than fetching it again.
		assertEquals(replay.getAbsolutePath(), play.getStringExtra("com.cylara.geosword.activities.TestActivity.replayfile"));
		assertIds(play);
		assertEquals("BOB", play.getStringExtra(SVC + "attname"));
		assertEquals("ALICE", play.getStringExtra(SVC + "defname"));
	}

	@Test
	public void frontMenuButtonsOpenTheirScreensAndTheAudioButtonMutes() {
		game();
		InGameFrontMenuActivity menu = Robolectric.buildActivity(InGameFrontMenuActivity.class, ids(InGameFrontMenuActivity.class)).setup().get();
		Class<?>[] screens = {InspectFleetActivity.class, ResearchActivity.class, InviteActivity.class};
		int[] buttons = {R.id.btn_fleets, R.id.btn_research, R.id.btn_invite};
		Intent opened = null;
		for (int i = 0; i < 3; i++) {
			menu.findViewById(buttons[i]).performClick();
			opened = shadowOf(menu).getNextStartedActivity();
			assertEquals(screens[i].getName(), opened.getComponent().getClassName());
			assertIds(opened);
		}
		// The last screen opened, InviteActivity, gets the game name and key that game() stored.
		assertEquals("Orion", opened.getStringExtra(SVC + "gamename"));
		assertEquals(key, opened.getStringExtra(SVC + "gamekey"));

		Button audio = menu.findViewById(R.id.btntoggleaudio1);
		// Audio is on when no setting has been stored yet.
		assertTrue(audio.isActivated());
		audio.performClick();
		assertFalse(audio.isActivated());
		assertEquals("0", prefs().getString("com.cylara.geosword.toggleaudio", ""));
		List<Intent> services = shadowOf(app).getAllStartedServices();
		// The mute request is the last service started.
		Intent mute = services.get(services.size() - 1);
		assertEquals(MenuMusicService.class.getName(), mute.getComponent().getClassName());
		assertEquals("com.cylara.geosword.common.MenuMusicService.muteon", mute.getAction());
	}

	@Test
	public void fleetShowsEachShipsStateCountsDownAndOpensShipAndAISettings() throws Exception {
		game();
		battle();
		String[] rows = fleet();
		InspectFleetActivity fleet = Robolectric.buildActivity(InspectFleetActivity.class, ids(InspectFleetActivity.class)).setup().get();
		Button attack = fleet.findViewById(R.id.btnattack);
		// Disabled until the fleet answer arrives.
		assertFalse(attack.isEnabled());
		TestSupport.runUploads();
		int[] ready = {R.drawable.ship_1_1_1, R.drawable.ship_1_2_1, R.drawable.ship_1_3_1, R.drawable.ship_1_4_1};
		for (int i = 0; i < 16; i++) {
			// Every slot shows its type's ready icon except slot 8, the fighter lost in battle(),
			// which shows ship_1_4_2.
			assertTrue("slot " + i, shows(icon(fleet, i), i == 8 ? R.drawable.ship_1_4_2 : ready[type(i) - 1]));
		}
		assertTrue(attack.isEnabled());
		assertEquals(View.VISIBLE, fleet.findViewById(R.id.txtrepairs).getVisibility());
		TextView clock = fleet.findViewById(R.id.txtfgtbuildtime);
		// A second on the looper lets the countdown tick at least once; the time left is between 4
		// and 5 minutes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		int left = seconds(clock.getText());
		assertTrue(clock.getText().toString(), left > 240 && left < 300);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// One more second takes exactly one second off the countdown.
		assertEquals(left - 1, seconds(clock.getText()));
		assertEquals(View.INVISIBLE, fleet.findViewById(R.id.txtcapbuildtime).getVisibility());

		// Group ids are 1-based, so ship9 is slot 8; its first child opens ShipActivity and its
		// second ModifyAIActivity.
		ViewGroup fighters = fleet.findViewById(R.id.ship9);
		Class<?>[] screens = {ShipActivity.class, ModifyAIActivity.class};
		for (int b = 0; b < 2; b++) {
			fighters.getChildAt(b).performClick();
			Intent opened = shadowOf(fleet).getNextStartedActivity();
			assertEquals(screens[b].getName(), opened.getComponent().getClassName());
			assertIds(opened);
			// shipid comes from slot 8's row and fleetid from row 0; both rows start with that id.
			assertEquals(Integer.parseInt(rows[8].split("\\|")[0]), opened.getIntExtra(SVC + "shipid", -1));
			assertEquals(4, opened.getIntExtra(SVC + "shiptypeid", -1));
			assertEquals(Integer.parseInt(rows[0].split("\\|")[0]), opened.getIntExtra(SVC + "fleetid", -1));
		}
	}

	@Test
	public void shipDetailShowsTheServersDataAndTheShipView() throws Exception {
		game();
		ActivityController<ShipActivity> controller = Robolectric.buildActivity(ShipActivity.class, ship(ShipActivity.class)).setup();
		ShipActivity ship = controller.get();
		// The progress bar stays shown until the ship's data arrives.
		assertEquals(View.VISIBLE, ship.findViewById(R.id.progressbar5).getVisibility());
		TestSupport.runUploads();
		assertEquals(View.INVISIBLE, ship.findViewById(R.id.progressbar5).getVisibility());
		assertEquals("Cruiser", text(ship, R.id.txtshiptype));
		assertEquals(app.getString(R.string.hullstrength) + "3000", text(ship, R.id.txthull));
		assertEquals(app.getString(R.string.maxvel) + "50", text(ship, R.id.txtmaxvel));
		assertEquals(app.getString(R.string.maxaccel) + "10", text(ship, R.id.txtmaxaccel));
		// four lasers (damage 4, cooldown 3, drain 1) and a beam (10, 0, 3): 4 * 10 + 25
		assertEquals(app.getString(R.string.totfire) + "65", text(ship, R.id.txttotfire));
		assertEquals(app.getString(R.string.sd12), text(ship, R.id.txtshiptext));
		shipview(ship);

		// covered and back: the ship view builds its world again and shows the model
		controller.pause().resume();
		shipview(ship);
		// Follows ship.j3dmini.world.objects: after the resume, the rebuilt world holds the model
		// again.
		assertFalse(((List<?>) field(field(field(ship, "j3dmini"), "world"), "objects")).isEmpty());
	}

	@Test
	public void aiSettingsShowTheServersSlidersAndSendAReleasedOne() {
		game();
		ModifyAIActivity ai = Robolectric.buildActivity(ModifyAIActivity.class, ship(ModifyAIActivity.class)).setup().get();
		// The sliders stay disabled until the server's settings arrive.
		assertFalse(ai.findViewById(0).isEnabled());
		TestSupport.runUploads();
		assertEquals("Bigger Targets", text(ai, R.id.aiindex1));
		assertEquals("Aces", text(ai, R.id.aiindex16));
		for (int i = 0; i < 16; i++) {
			SeekBar slider = ai.findViewById(i);
			assertTrue(slider.isEnabled());
			// Every slider starts at the server's value of 5.
			assertEquals(5, slider.getProgress());
		}
		// slid to the far right
		SeekBar slider = ai.findViewById(3);
		release(slider, slider.getMax());
		// Releasing the slider sends its value as one command.
		assertEquals(1, TestSupport.runUploads());

		ModifyAIActivity next = Robolectric.buildActivity(ModifyAIActivity.class, ship(ModifyAIActivity.class)).setup().get();
		// A new screen shows 5 until its own answer arrives, then the value sent before.
		assertEquals(5, ((SeekBar) next.findViewById(3)).getProgress());
		TestSupport.runUploads();
		assertEquals(slider.getMax(), ((SeekBar) next.findViewById(3)).getProgress());
		// Only slider 3 changed; its neighbour still has the server's 5.
		assertEquals(5, ((SeekBar) next.findViewById(4)).getProgress());
	}

	@Test
	public void researchShowsTheBonusesAndStoresANewChoice() throws Exception {
		game();
		ActivityController<ResearchActivity> controller = Robolectric.buildActivity(ResearchActivity.class, ids(ResearchActivity.class)).setup();
		ResearchActivity research = controller.get();
		assertFalse(research.findViewById(1).isEnabled());
		// left while the bonuses are on their way, their answer is lost: coming back asks again
		controller.pause();
		// The bonuses request started in setup() runs while the screen is paused, so its answer is
		// not used.
		assertEquals(1, TestSupport.runUploads());
		controller.resume();
		assertEquals(1, TestSupport.runUploads());
		int[] bonuses = {R.id.txtspdbonus, R.id.txtoffbonus, R.id.txtdefbonus, R.id.txtconbonus};
		for (int i = 0; i < 4; i++) {
			assertEquals("+0%", text(research, bonuses[i]));
			assertTrue(research.findViewById(i).isEnabled());
			assertFalse(research.findViewById(i).isActivated());
		}
		research.findViewById(1).performClick();
		// Highlighted right away, before the server confirms the choice.
		assertTrue(research.findViewById(1).isActivated());
		assertEquals(1, TestSupport.runUploads());
		// Saved under game, player and the digit 1.
		String saved = "gameresearchiddata_" + gameid + "_" + alice + "_1";
		assertEquals("1", prefs().getString(saved, ""));

		// forty minutes of offense research later, on a device that kept no choice
		prefs().edit().remove(saved).commit();
		// GameServer.start() is used here for the object it returns, whose players map is keyed by
		// player id.
		Object player = ((Map<?, ?>) field(GameServer.start(), "players")).get(alice);
		Field since = player.getClass().getDeclaredField("since");
		since.setAccessible(true);
		// Moves since back by 40 minutes and 1 second.
		since.setLong(player, since.getLong(player) - 40 * 60000L - 1000);
		ResearchActivity next = Robolectric.buildActivity(ResearchActivity.class, ids(ResearchActivity.class)).setup().get();
		TestSupport.runUploads();
		assertTrue(next.findViewById(1).isActivated());
		assertFalse(next.findViewById(0).isActivated());
		assertEquals("+100%", text(next, R.id.txtoffbonus));
		assertEquals("+0%", text(next, R.id.txtspdbonus));
		// The choice the server reports is stored on the device again.
		assertEquals("1", prefs().getString(saved, ""));

		// an answer that is not the research line changes nothing and leaves the buttons usable
		app.sendBroadcast(new Intent("com.cylara.geosword.activities.ResearchActivity.load").putExtra(SVC + "uniqueid", next.uid)
			.putExtra("com.cylara.geosword.activities.ResearchActivity.resultcode", true)
			.putExtra("com.cylara.geosword.activities.ResearchActivity.researchinfo", "fail"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(next.findViewById(2).isEnabled());
		assertEquals("+100%", text(next, R.id.txtoffbonus));

		// a new choice the server never confirms leaves the one in force highlighted
		GameServer.stop();
		next.findViewById(2).performClick();
		assertEquals(1, TestSupport.runUploads());
		assertFalse(next.findViewById(2).isActivated());
		assertTrue(next.findViewById(1).isActivated());
	}

	@Test
	public void campaignScreensFromTheSkirmishWorkWithoutTheServer() throws Exception {
		CreateOnlineGameActivity create = Robolectric.buildActivity(CreateOnlineGameActivity.class).setup().get();
		create.findViewById(R.id.btn_skirmish).performClick();
		PreGameLobbyActivity lobby = Robolectric.buildActivity(PreGameLobbyActivity.class, shadowOf(create).getNextStartedActivity()).setup().get();
		((RadioButton) lobby.findViewById(1)).setChecked(true);
		lobby.findViewById(R.id.enter).performClick();
		Intent opened = shadowOf(lobby).getNextStartedActivity();
		InspectFleetActivity fleet = Robolectric.buildActivity(InspectFleetActivity.class, opened).setup().get();
		int[] ready = {R.drawable.ship_2_1_1, R.drawable.ship_2_2_1, R.drawable.ship_2_3_1, R.drawable.ship_2_4_1};
		for (int i = 0; i < 16; i++) {
			assertTrue("slot " + i, shows(icon(fleet, i), ready[type(i) - 1]));
		}
		ViewGroup cruisers = fleet.findViewById(R.id.ship2);
		cruisers.getChildAt(0).performClick();
		Intent shipintent = shadowOf(fleet).getNextStartedActivity();
		cruisers.getChildAt(1).performClick();
		Intent aiintent = shadowOf(fleet).getNextStartedActivity();
		fleet.findViewById(R.id.btnattack).performClick();
		Intent map = shadowOf(fleet).getNextStartedActivity();
		assertEquals(Map3DActivity.class.getName(), map.getComponent().getClassName());
		assertEquals(2, map.getIntExtra(SVC + "teamid", -1));

		ShipActivity ship = Robolectric.buildActivity(ShipActivity.class, shipintent).setup().get();
		// The ship screen fetches nothing, so its progress bar is never shown.
		assertEquals(View.INVISIBLE, ship.findViewById(R.id.progressbar5).getVisibility());
		assertEquals(app.getString(R.string.sd22), text(ship, R.id.txtshiptext));
		shipview(ship);

		ModifyAIActivity ai = Robolectric.buildActivity(ModifyAIActivity.class, aiintent).setup().get();
		assertEquals(app.getString(R.string.ai1), text(ai, R.id.aiindex1));
		assertTrue(ai.findViewById(3).isEnabled());
		release(ai.findViewById(3), 8);
		// The released value is kept in the device settings instead of being sent.
		assertEquals("8", prefs().getString("com.cylara.geosword.activities.ModifyAIActivity.ai_2_3", ""));
		ModifyAIActivity again = Robolectric.buildActivity(ModifyAIActivity.class, aiintent).setup().get();
		assertEquals(8, ((SeekBar) again.findViewById(3)).getProgress());
		// No UploadService command was queued by any of these campaign screens.
		assertEquals(0, TestSupport.runUploads());
	}

	// the ship view sits in ship3dview, is shown, and draws a frame of the ship's model when the GL thread calls it
	private void shipview(ShipActivity ship) throws Exception {
		FrameLayout frame = ship.findViewById(R.id.ship3dview);
		GLSurfaceView view = (GLSurfaceView) frame.getChildAt(0);
		// Alpha 1 means the GL view is shown, not faded out.
		assertEquals(1f, view.getAlpha(), 0f);
		GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) field(field(ship, "j3dmini"), "renderer");
		// Calls the renderer with nulls as the GL thread would, then draws one frame at 160x140.
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 160, 140);
		renderer.onDrawFrame(null);
	}

	// alice (team 1) and bob (team 2) in one game that alice made; alice is the device's user
	private void game() {
		TestSupport.Game g = TestSupport.game("alice", "bob", "Orion");
		gameid = g.id;
		key = g.key;
		alice = g.first;
		bob = g.second;
		// Stored on the device so that the front menu can pass the game name and key on to the
		// screens it opens.
		prefs().edit().putString("com.cylara.geosword.gamekey_" + gameid, key).putString("com.cylara.geosword.gamename_" + gameid, "Orion").commit();
	}

	// bob attacks alice and wins, alice loses her fighter in slot 8; bob uploads the replay; returns its file name
	private String battle() {
		String fa = TestSupport.server("data=14&ID=" + bob + "&" + BOB).split("\\|")[0];
		String fd = fleet()[0].split("\\|")[0];
		// "2", then per slot its team (2 for bob's slots 0-15, 1 for alice's), its type, "00" and
		// 1, except 0 for slot 24, which is alice's slot 8; 161 characters in all.
		StringBuilder rs = new StringBuilder("2");
		for (int s = 0; s < 32; s++) {
			rs.append(s < 16 ? 2 : 1).append(type(s % 16)).append("00").append(s == 24 ? 0 : 1);
		}
		String q = "FA=" + fa + "&FD=" + fd + "&RS=" + rs + "&" + BOB;
		assertEquals("T", TestSupport.server("data=44&" + q));
		assertEquals("T", upload(q, REPLAY));
		// Fixed name: the file name the multipart upload sends.
		return "spacebattlereplay_1.EP4";
	}

	private String[] fleet() {
		// One row per ship; row 0 starts with the fleet id.
		return TestSupport.server("data=14&ID=" + alice + "&" + ALICE).split(":");
	}

	// the multipart upload of the replay file to pg_ep4_transfer.php
	private static String upload(String query, byte[] file) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(SERVER + "pg_ep4_transfer.php?" + query).openConnection();
			c.setDoOutput(true);
			// The boundary must match the one used in the body below; each part line ends in CRLF.
			c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0undary");
			try (OutputStream out = c.getOutputStream()) {
				out.write(("--b0undary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"spacebattlereplay_1.EP4\"\r\n"
					+ "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
				out.write(file);
				// The closing boundary ends with "--".
				out.write("\r\n--b0undary--\r\n".getBytes(StandardCharsets.UTF_8));
			}
			// getInputStream throws an IOException on an HTTP error status, which ends the test
			// through the AssertionError.
			return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	private Intent ids(Class<?> screen) {
		// The three extras every in-game screen takes.
		return new Intent(app, screen).putExtra(SVC + "gameid", gameid).putExtra(SVC + "playerid", alice).putExtra(SVC + "teamid", 1);
	}

	// the screen for the cruiser group, as the fleet screen opens it
	private Intent ship(Class<?> screen) {
		String[] rows = fleet();
		// Row 1 is the first cruiser, so shiptypeid is 2.
		return ids(screen).putExtra(SVC + "shipid", Integer.parseInt(rows[1].split("\\|")[0])).putExtra(SVC + "shiptypeid", 2)
			.putExtra(SVC + "fleetid", Integer.parseInt(rows[0].split("\\|")[0]));
	}

	private void assertIds(Intent intent) {
		assertEquals(gameid, intent.getIntExtra(SVC + "gameid", -1));
		assertEquals(alice, intent.getIntExtra(SVC + "playerid", -1));
		assertEquals(1, intent.getIntExtra(SVC + "teamid", -1));
	}

	// slot 0 capital ship, 1-3 cruisers, 4-7 bombers, 8-15 fighters
	private static int type(int slot) {
		// Example: slot 5 is a bomber, type 3.
		return slot == 0 ? 1 : slot < 4 ? 2 : slot < 8 ? 3 : 4;
	}

	private View icon(InspectFleetActivity fleet, int slot) {
		// The icon ids are 1-based: slot 0 is imghpicon1.
		return fleet.findViewById(app.getResources().getIdentifier("imghpicon" + (slot + 1), "id", app.getPackageName()));
	}

	private boolean shows(View icon, int drawable) {
		// Drawables loaded from the same resource share one ConstantState, so this tests which
		// image the icon has.
		return icon.getVisibility() == View.VISIBLE && icon.getBackground().getConstantState() == app.getDrawable(drawable).getConstantState();
	}

	private static void release(SeekBar slider, int value) {
		slider.setProgress(value);
		// setProgress does not call onStopTrackingTouch, and the screen acts on release, so the
		// listener is called here directly.
		shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
	}

	private static int seconds(CharSequence clock) {
		String[] ms = clock.toString().split(":");
		// "m:ss" into seconds: "4:35" gives 275.
		return Integer.parseInt(ms[0]) * 60 + Integer.parseInt(ms[1]);
	}

	private static String text(android.app.Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
