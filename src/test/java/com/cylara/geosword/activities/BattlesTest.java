/*
 * Runs whole battles through the real screens, with GameServer answering the requests.
 * attackScreen sets up Ann and Bob in one game and opens Ann's attack map. A tap on Bob's planet
 * starts one UploadService command, which fights the battle, writes a replay under external
 * storage and opens TestActivity. The test then reads the replay with TestSupport.Replay and
 * checks it against the fleets the server stored. The other tests cover an attack with no ship
 * ready, an attack on a target that is gone, and the offline campaign skirmish, which opens a
 * replay the same way.
 */
package com.cylara.geosword.activities;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.cylara.geosword.R;
import com.cylara.geosword.TestSupport;
import com.cylara.geosword.server.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static com.cylara.geosword.TestSupport.server;
import static com.cylara.geosword.TestSupport.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An online attack and a campaign skirmish, through the real screens, UploadService, Simulator and the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class BattlesTest {

	/**
	 * Prefix for the intent extra keys the screens pass to each other and to UploadService.
	 */
	private static final String SVC = "com.cylara.geosword.common.UploadService.";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled in by attackScreen; the tests that need these values call it first.
	 */
	private int gameid, annplayer, bobplayer, annfleet, bobfleet;

	@Before
	public void up() {
		GameServer.start();
		// Needed because the battle writes its replay under the external storage directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void down() {
		GameServer.stop();
	}

	@Test
	public void onlineAttackFightsTheNeighboursFleetUploadsTheReplayAndOpensIt() throws Exception {
		LaunchAttackActivity map = attackScreen();
		// team 1 holds planets 0 and 5; of the planets next to them only 6 belongs to a player (team 2)
		for (int p = 0; p < 10; p++) {
			// The planet buttons use the ids 0 to 9, so view p is planet p; only 6 is expected to
			// be enabled.
			assertEquals("planet " + p, p == 6, map.findViewById(p).isEnabled());
		}
		assertEquals("BOB", ((TextView) map.findViewById(6)).getText().toString());
		assertEquals("ANN", ((TextView) map.findViewById(5)).getText().toString());

		List<String> progress = watch(map.findViewById(R.id.txtsimprog));
		map.findViewById(6).performClick();
		// 300000 ms, fifteen times the default limit.
		assertEquals(1, TestSupport.runUploads(300000)); // the battle: time for a whole one on a slow host
		assertTrue(progress.toString(), progress.stream().anyMatch(t -> t.matches("Checking Comms \\d+%")));
		String file = replayOpenedBy(map);

		// the stand-in keeps the result and the replay: both players see the battle, and each fleet its losses
		String name = new File(file).getName();
		// data=47 answers with the replay file's name, then ":" and the battle's line, and both
		// players get the same answer.
		assertTrue(server("data=47&GID=" + gameid + "&PID=" + annplayer + "&" + user("ann")).startsWith(name + ":ANN fought BOB on "));
		assertTrue(server("data=47&GID=" + gameid + "&PID=" + bobplayer + "&" + user("bob")).startsWith(name + ":ANN fought BOB on "));
		// Each answer splits into 16 ship rows; slots 0-15 are Ann's and 16-31 are Bob's, so slot
		// 17 reads bob[1].
		String[] ann = server("data=14&ID=" + annplayer + "&" + user("ann")).split(":");
		String[] bob = server("data=14&ID=" + bobplayer + "&" + user("bob")).split(":");
		String lost = "";
		for (int s = 0; s < 32; s++) {
			String[] row = (s < 16 ? ann : bob)[s % 16].split("\\|");
			// Row 0 starts with extra fields, so its hp is field 5 while every other row has it at
			// field 2; "0" hp counts as lost.
			lost += row[s % 16 == 0 ? 5 : 2].equals("0") ? "x" : "-";
		}
		// The server's losses must match the replay's last frame slot by slot, for all 32 slots.
		assertEquals(lastFrameLosses(file), lost);
		// Makes sure the battle had at least one loss, so the comparison is not two strings of "-"
		// only.
		assertTrue(lost.contains("x"));
	}

	@Test
	public void noBattleWhenDefenderOrAttackerHasNoShipReady() {
		LaunchAttackActivity map = attackScreen();
		TextView help = map.findViewById(R.id.txtplanethelp1);
		// Bob's fleet, the defender, is reported fully lost before the tap.
		wipe("bob", bobfleet, annfleet);
		map.findViewById(6).performClick();
		assertEquals(1, TestSupport.runUploads());
		// planethelp3 tells the player the defender has nothing to fight with.
		assertEquals(map.getString(R.string.planethelp3), help.getText().toString());
		assertEquals(1, TestSupport.runUploads()); // the map is loaded again
		assertTrue(map.findViewById(6).isEnabled());

		// This time Ann's own fleet is reported lost, so the refusal is for the attacker.
		wipe("ann", annfleet, bobfleet);
		map.findViewById(6).performClick();
		assertEquals(1, TestSupport.runUploads());
		assertEquals(map.getString(R.string.planethelp2), help.getText().toString());
		assertEquals(1, TestSupport.runUploads());
		// Neither refused attack opened a battle replay.
		assertNull(shadowOf(map).getNextStartedActivity());
	}

	@Test
	public void aTapAttacksOneFleetAndAFailedAttackLeavesTheMapUsable() {
		LaunchAttackActivity map = attackScreen();
		// the map's answer once more, now naming two fleets of team 2: first one gone since (999), then Bob's
		Intent load = null;
		// Keeps the last load broadcast, so its extras can be sent again with only the target list
		// changed.
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			if (sent.getAction().equals("com.cylara.geosword.activities.LaunchAttackActivity.load")) load = sent;
		}
		// Two targets separated by ":", each a "|"-separated entry with the fleet id last.
		app.sendBroadcast(new Intent(load).putExtra("com.cylara.geosword.activities.LaunchAttackActivity.attacktargets", "2|1|999:2|1|" + bobfleet));
		shadowOf(Looper.getMainLooper()).idle();
		map.findViewById(6).performClick();
		assertEquals(1, TestSupport.runUploads()); // one attack, on the first fleet, which the server no longer has
		assertEquals(1, TestSupport.runUploads()); // the map is loaded again
		assertTrue(map.findViewById(6).isEnabled());
		assertNull(shadowOf(map).getNextStartedActivity());
	}

	@Test
	public void campaignSkirmishFightsTheBuiltInFleetsAndOpensTheReplay() throws Exception {
		CreateOnlineGameActivity create = Robolectric.buildActivity(CreateOnlineGameActivity.class).setup().get();
		create.findViewById(R.id.btn_skirmish).performClick();
		PreGameLobbyActivity lobby = Robolectric.buildActivity(PreGameLobbyActivity.class, next(create, PreGameLobbyActivity.class)).setup().get();
		lobby.findViewById(2).performClick(); // team 3 (the team buttons are numbered 0-4)
		lobby.findViewById(R.id.enter).performClick();
		InspectFleetActivity fleet = Robolectric.buildActivity(InspectFleetActivity.class, next(lobby, InspectFleetActivity.class)).setup().get();
		fleet.findViewById(R.id.btnattack).performClick();
		Intent skirmish = next(fleet, Map3DActivity.class);
		// The team picked in the lobby is passed on to the skirmish map.
		assertEquals(3, skirmish.getIntExtra(SVC + "teamid", -1));
		Map3DActivity map = Robolectric.buildActivity(Map3DActivity.class, skirmish).setup().get();

		List<String> progress = watch(map.findViewById(R.id.txtsimprog3d));
		map.findViewById(R.id.btnlaunchskirmish).performClick();
		// Disabled at once, so a second tap cannot start a second battle while this one runs.
		assertFalse(map.findViewById(R.id.btnlaunchskirmish).isEnabled());
		assertEquals(1, TestSupport.runUploads(300000)); // the battle: time for a whole one on a slow host
		// The last progress text shown before the replay opens.
		assertEquals("Visual Contact Established 99%", progress.get(progress.size() - 1));
		replayOpenedBy(map);
	}

	/** Ann (team 1) and Bob (team 2) in one game; Ann signed in on the device, on her attack screen with the map loaded. */
	private LaunchAttackActivity attackScreen() {
		TestSupport.Game game = TestSupport.game("ann", "bob", "Rim");
		gameid = game.id;
		annplayer = game.first;
		bobplayer = game.second;
		// The first "|" field of a data=14 answer is the fleet id.
		annfleet = Integer.parseInt(server("data=14&ID=" + annplayer + "&" + user("ann")).split("\\|")[0]);
		bobfleet = Integer.parseInt(server("data=14&ID=" + bobplayer + "&" + user("bob")).split("\\|")[0]);

		InspectFleetActivity fleet = Robolectric.buildActivity(InspectFleetActivity.class, new Intent(app, InspectFleetActivity.class)
				.putExtra(SVC + "gameid", gameid).putExtra(SVC + "playerid", annplayer).putExtra(SVC + "teamid", 1)).setup().get();
		// Loads the fleet; the fleet test shows the attack button stays disabled until that answer
		// arrives.
		TestSupport.runUploads();
		fleet.findViewById(R.id.btnattack).performClick();
		Intent attack = next(fleet, LaunchAttackActivity.class);
		assertEquals(annfleet, attack.getIntExtra(SVC + "fleetid", -1));
		LaunchAttackActivity map = Robolectric.buildActivity(LaunchAttackActivity.class, attack).setup().get();
		// Exactly one command, the map's load request.
		assertEquals(1, TestSupport.runUploads());
		return map;
	}

	/** Reports (as that player's client would) a battle in which all 16 ships of the first fleet were lost. */
	private void wipe(String name, int fleet, int other) {
		// Builds "0" and then 32 five-character groups, 161 characters in all; the groups' last
		// character is 0 for the first 16 slots and 1 for the rest.
		String rs = "0";
		for (int s = 0; s < 32; s++) {
			rs += s < 16 ? "1100" + "0" : "2100" + "1";
		}
		// data=44 stores the battle result and answers "T".
		assertEquals("T", server("data=44&FA=" + fleet + "&FD=" + other + "&RS=" + rs + "&" + user(name)));
	}

	private static Intent next(Activity from, Class<?> to) {
		// Removes and returns the next started activity, so each call checks a new one.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(to.getName(), next.getComponent().getClassName());
		return next;
	}

	/** Checks that the battle ended in TestActivity opened on a new replay file; returns its path. */
	private static String replayOpenedBy(Activity screen) {
		String file = next(screen, TestActivity.class).getStringExtra("com.cylara.geosword.activities.TestActivity.replayfile");
		String folder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/stardancer/replays/";
		// The file must sit directly in stardancer/replays/ and be named spacebattlereplay_
		// followed by digits and .EP4.
		assertTrue(file, file.startsWith(folder) && file.substring(folder.length()).matches("spacebattlereplay_\\d+\\.EP4"));
		assertTrue(new File(file).length() > 0);
		return file;
	}

	/** Per slot "x" when the ship has no hp left in the replay's last frame, else "-". */
	private static String lastFrameLosses(String file) throws Exception {
		TestSupport.Replay replay = TestSupport.Replay.read(file);
		String lost = "";
		for (float[] ship : replay.ship[replay.frames - 1]) {
			// Field 6 of a slot is hp; zero or below counts as lost.
			lost += ship[6] <= 0 ? "x" : "-";
		}
		return lost;
	}

	/** Every text the view is given from now on. */
	private static List<String> watch(TextView view) {
		List<String> shown = new ArrayList<>();
		// afterTextChanged runs on every setText, so the list records each progress text in order
		// as the main looper delivers it.
		view.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				shown.add(s.toString());
			}
		});
		return shown;
	}
}
