/*
 * Tests Simulator by building the 32 colon-joined ship records that its constructor reads, running
 * a battle into a temporary folder, and checking two outputs. One is the result string, whose
 * first character is the winning team, followed by five characters per slot. The other is the
 * replay file, read back through Replay. ship builds one record, fleets fills the unnamed slots
 * with wrecks of hp 0, and live pairs slots with records. The last test also passes an
 * UploadService and true, so AI sliders come from shared preferences.
 */
package com.cylara.geosword.common;

import android.content.SharedPreferences;

import com.cylara.geosword.TestSupport;
import com.cylara.geosword.TestSupport.Replay;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The battle rules, through Simulator's constructor on small fleets built here (slots without a given ship are wrecks, hp 0). */
@RunWith(RobolectricTestRunner.class)
public class SimulatorTest {

	/** A beam straight ahead: 10 damage on each of its two frames, cooldown 5, any target in front. */
	private static final String BEAM = "0|0|0|0|0|1|100|0|10|5|0|0|0|1|0|0|1|1|0|0|0.02|15|800|2";
	/**
	 * Preference keys are this prefix plus slot or group, an underscore and the slider index, such
	 * as ai_3_1.
	 */
	private static final String AI = "com.cylara.geosword.activities.ModifyAIActivity.ai_";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** One record as readfrominput parses it: speed 5-10, radius 100, AI sliders 5 except slider 1 (9 makes a kamikaze). */
	private static String ship(int slot, int type, String hp, int team, int slider1, String... mounts) {
		// hp appears twice: once as the fourth field and again after the radius.
		StringBuilder b = new StringBuilder().append(slot).append('|').append(type).append('|').append(hp).append('|').append(team)
				.append("|2|10|5|1|0.5|").append(hp).append("|0|0|200");
		for (int i = 0; i < 16; i++) {
			// Only slider 1 takes the given value; the other fifteen are 5.
			b.append('|').append(i == 1 ? slider1 : 5);
		}
		// The mount count comes before the mounts, so Simulator can tell how many hardpoint
		// records follow.
		b.append('|').append(mounts.length);
		for (String m : mounts) {
			b.append('|').append(m);
		}
		return b.append("|100|0|0|ZZ").toString();
	}

	/** 32 records, team 1 in slots 0-15 and team 2 in 16-31; the given slots replace wrecks. */
	private static String fleets(Map<Integer, String> live) {
		String[] r = new String[32];
		for (int s = 0; s < 32; s++) {
			int t = s % 16;
			// Default wrecks get type 1 in a team's first slot, type 2 in slots 1 to 3, type 3 in
			// slots 4 to 7 and type 4 in slots 8 to 15.
			r[s] = live.getOrDefault(s, ship(s, t == 0 ? 1 : t < 4 ? 2 : t < 8 ? 3 : 4, "0", s < 16 ? 1 : 2, 5));
		}
		return String.join(":", r);
	}

	private static Map<Integer, String> live(Object... slotAndRecord) {
		Map<Integer, String> m = new TreeMap<>();
		for (int i = 0; i < slotAndRecord.length; i += 2) {
			m.put((Integer) slotAndRecord[i], (String) slotAndRecord[i + 1]);
		}
		return m;
	}

	private Simulator fight(String input) throws Exception {
		// null and false mean no UploadService and no local-battle AI from preferences.
		return new Simulator(input, tmp.getRoot().getPath(), null, false);
	}

	@Test
	public void readsTheInputAndRejectsAMalformedRecord() throws Exception {
		String defender = ship(17, 2, "80.9", 2, 5);
		String input = fleets(live(17, defender));
		Simulator sim = fight(input);
		Replay r = Replay.read(sim.getBattleFile());
		// slot 0 (team 1, capital) starts at z 3700 raised 250 in y, slot 17 (team 2) at z -2500, each closing at (5+10)/2 a frame
		assertEquals("[0.0, 1.0, 1.0, 0.0, 250.0, 3692.5, 0.0]", Arrays.toString(r.ship[0][0]));
		assertEquals("[17.0, 2.0, 2.0, 150.0, 600.0, -2492.5, 80.0]", Arrays.toString(r.ship[0][17]));
		// The first character is 2, the defenders' team number, because only slot 17 is alive.
		assertTrue(sim.getBattleResult().startsWith("211000"));
		// Slot 17's five characters start at 1 + 5 × 17 = 86.
		assertEquals("22001", sim.getBattleResult().substring(1 + 5 * 17, 1 + 5 * 18));

		String[] bad = {
				input.replaceFirst("\\|ZZ", "|Z"), // end marker missing
				input.replace(defender, defender.replace("|0|100|0|0|ZZ", "|0|" + BEAM + "|100|0|0|ZZ")), // a hardpoint given, none announced
				input.replaceFirst("\\|200\\|", "|2x0|")}; // a field that is no number
		for (String in : bad) {
			File out = tmp.newFolder();
			Simulator rejected = new Simulator(in, out.getPath(), null, false);
			// Bad input gives an empty file path and an empty result, and nothing is written to
			// the folder.
			assertEquals("", rejected.getBattleFile());
			assertEquals("", rejected.getBattleResult());
			assertEquals(0, out.list().length);
		}
	}

	@Test
	public void defendersWinOnTimeoutAndOnMutualLossAttackersWhenNoDefenderIsLeft() throws Exception {
		Simulator noDefenders = fight(fleets(live(0, ship(0, 1, "100", 1, 5))));
		assertEquals('1', noDefenders.getBattleResult().charAt(0));
		// With no defender alive, the battle lasts 501 frames.
		assertEquals(250 + 1 + 250, Replay.read(noDefenders.getBattleFile()).frames);

		// unarmed ships: two attackers and one defender alive when the time runs out
		Simulator timeout = fight(fleets(live(0, ship(0, 1, "100", 1, 5), 1, ship(1, 2, "100", 1, 5), 16, ship(16, 1, "100", 2, 5))));
		assertEquals('2', timeout.getBattleResult().charAt(0));
		// Unarmed fleets run until the time limit, giving 8000 frames.
		assertEquals(7750 + 250, Replay.read(timeout.getBattleFile()).frames);

		// two kamikaze bombers ram each other; neither side has a ship left
		Simulator rammed = fight(fleets(live(4, ship(4, 3, "100", 1, 9), 20, ship(20, 3, "100", 2, 9))));
		String rs = rammed.getBattleResult();
		assertEquals('2', rs.charAt(0));
		assertEquals("13000", rs.substring(1 + 5 * 4, 1 + 5 * 5));
		assertEquals("23000", rs.substring(1 + 5 * 20, 1 + 5 * 21));
		// The battle ends before the time limit once both ships are gone.
		assertTrue(Replay.read(rammed.getBattleFile()).frames < 7750);
	}

	@Test
	public void aShipDiesAtZeroHpItsKillerIsCreditedAndTheReplayHasTheLayoutLevel3Reads() throws Exception {
		// slot 3 carries a beam (2 x 10 damage), slot 0 is unarmed; the defender has exactly 20 hp
		String input = fleets(live(0, ship(0, 1, "500", 1, 5), 3, ship(3, 2, "500", 1, 5, BEAM), 21, ship(21, 2, "20", 2, 5)));
		Simulator sim = fight(input);
		String rs = sim.getBattleResult();
		assertEquals('1', rs.charAt(0));
		assertEquals("11001", rs.substring(1, 6));
		assertEquals("12011", rs.substring(1 + 5 * 3, 1 + 5 * 4));
		assertEquals("22000", rs.substring(1 + 5 * 21, 1 + 5 * 22));
		Replay r = Replay.read(sim.getBattleFile());
		// The defender ends with hp at or below zero, and the beam carrier takes no damage.
		assertTrue(r.ship[r.frames - 1][21][6] <= 0);
		assertEquals(500f, r.ship[r.frames - 1][3][6], 0f);

		// The replay keeps the input text exactly as it was given.
		assertEquals(input, r.input);
		assertTrue(r.shots.stream().anyMatch(fired -> !fired.isEmpty()));
		for (int f = 0; f < r.frames; f++) {
			for (int s = 0; s < 32; s++) {
				assertEquals(s, (int) r.ship[f][s][0]);
				// Every frame keeps each slot's index and its team: 1 for slots 0 to 15 and 2 for
				// slots 16 to 31.
				assertEquals(s < 16 ? 1 : 2, (int) r.ship[f][s][2]);
			}
		}
		// the first and last ten frames keep the default camera at the origin looking along +z; the others follow the fleets
		assertEquals("[0.0, 0.0, 0.0, 0.0, 0.0, 1.0]", Arrays.toString(r.camera[0]));
		assertEquals("[0.0, 0.0, 0.0, 0.0, 0.0, 1.0]", Arrays.toString(r.camera[r.frames - 1]));
		assertNotEquals(0f, r.camera[100][2], 0f);
	}

	@Test
	public void aWeaponPassesOverAnEnemyOutsideItsArcAndFiresAtOneInside() throws Exception {
		// slot 3's beam reaches only about 8 degrees off straight ahead: the capital in slot 16, the first enemy it
		// tries, stays out of that arc while the cruiser in slot 19 comes into it
		String narrow = BEAM.replace("|100|0|10|", "|100|0.99|10|");
		Simulator sim = fight(fleets(live(3, ship(3, 2, "5000", 1, 5, narrow), 16, ship(16, 1, "5000", 2, 5), 19, ship(19, 2, "5000", 2, 5))));
		float[][][] frames = Replay.read(sim.getBattleFile()).ship;
		float[][] last = frames[frames.length - 1];
		// The capital outside the arc ends with full hp, while the cruiser inside it is hit.
		assertEquals(5000f, last[16][6], 0f);
		assertTrue(last[19][6] < 5000f);
	}

	@Test
	public void localBattlesReadThePlayersGroupAiAndTheEnemyAiTheyWrote() throws Exception {
		// A local battle needs a live UploadService, which is handed to Simulator.
		UploadService service = Robolectric.buildService(UploadService.class).create().get();
		SharedPreferences prefs = TestSupport.prefs();
		SharedPreferences.Editor edit = prefs.edit().putString(AI + "3_1", "9"); // the bomber group (slots 4-7) turns kamikaze
		// All sixteen sliders of each enemy slot are stored as 5, so any later change shows that
		// Simulator rewrote them.
		for (int s = 16; s < 32; s++) {
			for (int i = 0; i < 16; i++) {
				edit.putString(AI + s + "_" + i, "5");
			}
		}
		edit.commit();
		Map<Integer, String> all = new TreeMap<>();
		for (int s = 0; s < 32; s++) {
			// Every record gives slider 1 as 0, so a kamikaze can come only from the preferences.
			all.put(s, ship(s, s % 16 == 0 ? 1 : 4, "100", s < 16 ? 1 : 2, 0));
		}
		String input = fleets(all);

		ShadowLog.clear();
		new Simulator(input, tmp.getRoot().getPath(), service, true);
		for (int s = 0; s < 32; s++) {
			assertEquals("ship " + s, s >= 4 && s <= 7, kamikaze(s));
		}
		boolean changed = false;
		for (int s = 16; s < 32; s++) {
			for (int i = 0; i < 16; i++) {
				// Any enemy slider no longer equal to 5 counts as adjusted.
				changed |= !prefs.getString(AI + s + "_" + i, "").equals("5");
			}
		}
		assertTrue("the enemy AI was adjusted where it is read", changed);

		// A snapshot of the values the first run wrote; the second run must act on them.
		Map<String, ?> written = new TreeMap<>(prefs.getAll());
		ShadowLog.clear();
		new Simulator(input, tmp.getRoot().getPath(), service, true);
		for (int s = 16; s < 32; s++) {
			// An enemy slot is a kamikaze exactly when its stored slider 1 is 8 or more.
			assertEquals("ship " + s, Integer.parseInt((String) written.get(AI + s + "_1")) >= 8, kamikaze(s));
		}
	}

	private static boolean kamikaze(int slot) {
		// The battle is detected as a kamikaze by the line Simulator logs for that slot under its
		// own tag.
		return ShadowLog.getLogsForTag("com.cylara.geosword.common.Simulator").stream()
				.anyMatch(l -> l.msg.equals("Ship:" + slot + " is a kamikaze"));
	}
}
