/*
 * Plays whole online-game flows in Robolectric: registering users, creating a game, joining it
 * with its key, picking a team in the lobby, continuing a saved game and sending an invite.
 * Screens queue their requests for UploadService. TestSupport.runUploads runs what is queued and
 * returns how many requests ran. Each next screen is built from the intent the current one
 * started. The helpers register, create, join and enter each do one step and return that intent,
 * closing the finished screen as Android would. GameServer runs for the whole of every test, and
 * the signed-in user changes only through register or TestSupport.signIn.
 */
package com.cylara.geosword.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.cylara.geosword.R;
import com.cylara.geosword.TestSupport;
import com.cylara.geosword.common.UploadService;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static com.cylara.geosword.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Create, join, enter, continue and invite, each through the real screens, UploadService and the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class OnlineGamesTest {

	/**
	 * Prefixes of intent extra and action names; a full name is the prefix plus a short name such
	 * as gameid.
	 */
	private static final String LOBBY = "com.cylara.geosword.activities.PreGameLobbyActivity.";
	private static final String WARZONE = "com.cylara.geosword.activities.InGameFrontMenuActivity.enterthewarzone.";
	private static final String SVC = "com.cylara.geosword.common.UploadService.";

	/**
	 * Robolectric's application, shared by register and the invite checks.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void up() {
		GameServer.start();
	}

	@After
	public void down() {
		GameServer.stop();
	}

	@Test
	public void createGameSavesKeyAndOpensLobbyWithFiveTeams() {
		register("alice");
		ActivityController<CreateOnlineGameActivity> create = Robolectric.buildActivity(CreateOnlineGameActivity.class).setup();
		create.get().findViewById(R.id.btn_create).performClick();
		// An empty name is refused on the screen itself: the toast shows and runUploads finds
		// nothing queued.
		assertTrue(ShadowToast.showedToast("Sorry - must specify a game name"));
		assertEquals(0, TestSupport.runUploads());
		// left while the game is being made, its answer is lost: the next click asks again
		((EditText) create.get().findViewById(R.id.input_gamename)).setText("Vega");
		create.get().findViewById(R.id.btn_create).performClick();
		// The request is run while the screen is paused, and the screen is resumed only after it
		// has run.
		create.pause();
		assertEquals(1, TestSupport.runUploads());
		create.resume();

		Intent lobby = create(create, "Orion");
		int gameid = lobby.getIntExtra(LOBBY + "gameid", -1);
		String key = lobby.getStringExtra(LOBBY + "gamekey");
		// A new game gets a positive id and a six-character key; both the key and the name are
		// saved in preferences under keys that end in the game id.
		assertTrue(gameid > 0 && key.length() == 6);
		assertEquals(key, prefs().getString("com.cylara.geosword.gamekey_" + gameid, null));
		assertEquals("Orion", prefs().getString("com.cylara.geosword.gamename_" + gameid, null));
		// "11111": all five teams are offered, since the game was made with five teams and none is
		// taken yet.
		assertEquals("11111", shown(Robolectric.buildActivity(PreGameLobbyActivity.class, lobby).setup().get()));
	}

	@Test
	public void joinGameOpensLobbyWithTheFreeTeams() {
		register("alice");
		Intent lobby = create(Robolectric.buildActivity(CreateOnlineGameActivity.class).setup(), "Orion");
		// The creator enters team 1, so a later lobby shows that team as taken.
		enter(Robolectric.buildActivity(PreGameLobbyActivity.class, lobby).setup(), 1);

		register("bob");
		ActivityController<JoinOnlineGameActivity> join = Robolectric.buildActivity(JoinOnlineGameActivity.class).setup();
		join.get().findViewById(R.id.btn_join).performClick();
		assertTrue(ShadowToast.showedToast("Please enter a name and password for the game"));
		assertEquals(0, TestSupport.runUploads());
		// left while the join is on its way, its answer is lost: the next tap asks again
		((EditText) join.get().findViewById(R.id.txtgamename)).setText("Orion");
		((EditText) join.get().findViewById(R.id.txtpassword)).setText("WRONG1");
		join.get().findViewById(R.id.btn_join).performClick();
		join.pause();
		assertEquals(1, TestSupport.runUploads());
		join.resume();
		// The wrong password starts no lobby and shows a toast instead.
		assertNull(join(join, "Orion", "WRONG1"));
		assertTrue(ShadowToast.showedToast("Incorrect Password for Game."));

		// The real key is sent in lower case and is still accepted.
		Intent joined = join(join, "Orion", lobby.getStringExtra(LOBBY + "gamekey").toLowerCase());
		assertEquals(lobby.getIntExtra(LOBBY + "gameid", -1), joined.getIntExtra(LOBBY + "gameid", -2));
		// "01111": team 1, entered by the creator, is no longer offered.
		assertEquals("01111", shown(Robolectric.buildActivity(PreGameLobbyActivity.class, joined).setup().get()));
	}

	@Test
	public void enterGameOpensFrontMenuAndHidesATakenTeam() {
		register("alice");
		Intent lobby = create(Robolectric.buildActivity(CreateOnlineGameActivity.class).setup(), "Orion");
		int gameid = lobby.getIntExtra(LOBBY + "gameid", -1);
		String[] teams = lobby.getStringArrayExtra(LOBBY + "teaminfo");
		// The changed array reaches this lobby only through a copy of the intent.
		teams[2] = "0|0|-10000|1"; // team 3 has lost all its territory
		ActivityController<PreGameLobbyActivity> alice = Robolectric.buildActivity(PreGameLobbyActivity.class,
				new Intent(lobby).putExtra(LOBBY + "teaminfo", teams)).setup();
		// "11011": the third team is not offered.
		assertEquals("11011", shown(alice.get()));
		// Entering with no team picked is refused before any request is queued.
		alice.get().findViewById(R.id.enter).performClick();
		assertTrue(ShadowToast.showedToast("Please select a team first"));
		assertEquals(0, TestSupport.runUploads());
		// The first lobby is only paused, so its team list stays as it was while the second user
		// takes team 1.
		alice.pause();

		// bob joins and takes team 1 while alice's lobby still offers it
		register("bob");
		ActivityController<JoinOnlineGameActivity> join = Robolectric.buildActivity(JoinOnlineGameActivity.class).setup();
		Intent joined = join(join, "Orion", lobby.getStringExtra(LOBBY + "gamekey"));
		Intent bobmenu = enter(Robolectric.buildActivity(PreGameLobbyActivity.class, joined).setup(), 1);
		assertEquals(1, bobmenu.getIntExtra(WARZONE + "teamid", -1));

		// register left the second user signed in, so the first user's credentials are restored
		// before that lobby resumes.
		TestSupport.signIn("alice");
		alice.resume();
		// The stale lobby still offers team 1, but entering it starts no front menu; afterwards
		// the lobby shows "01011", with teams 1 and 3 gone.
		assertNull(enter(alice, 1));
		assertEquals("01011", shown(alice.get()));
		Intent menu = enter(alice, 2);
		assertEquals(gameid, menu.getIntExtra(WARZONE + "gameid", -1));
		assertEquals(2, menu.getIntExtra(WARZONE + "teamid", -1));
		int playerid = menu.getIntExtra(WARZONE + "playerid", -1);
		// Each user who enters gets a distinct positive player id.
		assertTrue(playerid > 0 && playerid != bobmenu.getIntExtra(WARZONE + "playerid", -1));
		assertFalse(Robolectric.buildActivity(InGameFrontMenuActivity.class, menu).setup().get().isFinishing());
	}

	@Test
	public void continueGameListsTheUsersGamesOrAsksForALogin() {
		// With no user signed in, the continue screen's request ends in a login dialog.
		ActivityController<ContinueGameActivity> anon = Robolectric.buildActivity(ContinueGameActivity.class).setup();
		TestSupport.runUploads();
		assertNotNull(loginDialog());
		anon.pause().stop().destroy();

		register("alice");
		int[] games = new int[2];
		int[] players = new int[2];
		String[] names = {"Orion", "Vega"};
		for (int i = 0; i < 2; i++) {
			Intent lobby = create(Robolectric.buildActivity(CreateOnlineGameActivity.class).setup(), names[i]);
			// The two games are entered on teams 3 and 4, so games[1], Vega, is on team 4, as the
			// continue check expects.
			Intent menu = enter(Robolectric.buildActivity(PreGameLobbyActivity.class, lobby).setup(), 3 + i);
			games[i] = menu.getIntExtra(WARZONE + "gameid", -1);
			players[i] = menu.getIntExtra(WARZONE + "playerid", -1);
		}
		ActivityController<ContinueGameActivity> screen = Robolectric.buildActivity(ContinueGameActivity.class).setup();
		ContinueGameActivity cont = screen.get();
		TestSupport.runUploads();
		Spinner list = cont.findViewById(R.id.spnlistofexistingames);
		// The adapter is set only once the reply has been handled, so the test waits for it with
		// TestSupport.await instead of reading it at once.
		TestSupport.await(() -> list.getAdapter() != null);
		assertEquals(2, list.getAdapter().getCount());
		// The order of the two games is not fixed; vega is the index holding Vega, and the other
		// index must hold Orion.
		int vega = "Vega".equals(list.getAdapter().getItem(1)) ? 1 : 0;
		assertEquals("Orion", list.getAdapter().getItem(1 - vega));
		// logged in again and back on the screen, the list is loaded again: now with a third game
		String rigel = TestSupport.server("data=1&numteams=5&enddate=7&gamename=Rigel&" + TestSupport.user("alice")).split(":")[0];
		TestSupport.server("data=4&gameid=" + rigel + "&teamid=1&" + TestSupport.user("alice"));
		// login() opens the dialog; the login click queues one request, and the pause and resume
		// after it queue one more.
		cont.login();
		Dialog login = ShadowDialog.getLatestDialog();
		((EditText) login.findViewById(R.id.inputusername)).setText("alice");
		((EditText) login.findViewById(R.id.inputuserpass)).setText("alicepw");
		login.findViewById(R.id.btnlogin).performClick();
		assertEquals(1, TestSupport.runUploads());
		screen.pause().resume();
		assertEquals(1, TestSupport.runUploads());
		TestSupport.await(() -> list.getAdapter().getCount() == 3);
		List<Object> titles = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			titles.add(list.getAdapter().getItem(i));
		}
		assertTrue(titles.toString(), titles.contains("Rigel"));
		vega = titles.indexOf("Vega");
		// The selection is made by title, because the three games may come back in any order.
		list.setSelection(vega);
		cont.findViewById(R.id.btncontinuegame).performClick();
		Intent menu = shadowOf(cont).getNextStartedActivity();
		assertEquals(InGameFrontMenuActivity.class.getName(), menu.getComponent().getClassName());
		// The front-menu intent from this screen carries its ids under the UploadService prefix,
		// not the warzone prefix the lobby uses; Vega was entered on team 4.
		assertEquals(games[1], menu.getIntExtra(SVC + "gameid", -1));
		assertEquals(players[1], menu.getIntExtra(SVC + "playerid", -1));
		assertEquals(4, menu.getIntExtra(SVC + "teamid", -1));
		// The front menu must accept this intent and stay open.
		assertFalse(Robolectric.buildActivity(InGameFrontMenuActivity.class, menu).setup().get().isFinishing());
	}

	@Test
	public void inviteShowsNameAndKeyAndSendsThem() throws Exception {
		register("alice");
		Intent lobby = create(Robolectric.buildActivity(CreateOnlineGameActivity.class).setup(), "Orion");
		String key = lobby.getStringExtra(LOBBY + "gamekey");
		Intent menu = enter(Robolectric.buildActivity(PreGameLobbyActivity.class, lobby).setup(), 1);
		InGameFrontMenuActivity front = Robolectric.buildActivity(InGameFrontMenuActivity.class, menu).setup().get();
		View invitebtn = front.findViewById(R.id.btn_invite);
		// The invite button must be visible for a player who has entered a game.
		assertEquals(View.VISIBLE, invitebtn.getVisibility());
		invitebtn.performClick();
		Intent inviteintent = shadowOf(front).getNextStartedActivity();
		assertEquals(InviteActivity.class.getName(), inviteintent.getComponent().getClassName());

		InviteActivity invite = Robolectric.buildActivity(InviteActivity.class, inviteintent).setup().get();
		// The key text is the game name and the key on separate lines.
		assertEquals("Orion\n" + key, ((TextView) invite.findViewById(R.id.txtgamekey)).getText().toString());
		// Installed before the click, so the send intent has an app that can handle it.
		TestSupport.installMailApp();
		invite.findViewById(R.id.btn_sendinvite).performClick();
		Intent chooser = shadowOf(invite).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains("Orion") && text.contains(key));

		// Built without the lobby's extras: the invite screen shows its error texts and hides the
		// send button with INVISIBLE, which keeps the button's space in the layout.
		InviteActivity nokey = Robolectric.buildActivity(InviteActivity.class).setup().get();
		assertTrue(((TextView) nokey.findViewById(R.id.txtgamekey)).getText().toString().contains("Invalid Key"));
		assertEquals(app.getString(R.string.invitescreentxterr), ((TextView) nokey.findViewById(R.id.txtinvitedesc)).getText().toString());
		assertEquals(View.INVISIBLE, nokey.findViewById(R.id.btn_sendinvite).getVisibility());
	}

	// registers a new user through the service's own newuser action, which stores the credentials as a login does
	private void register(String name) {
		// The password is the name plus "pw", which is what the continue test later types into the
		// login dialog; the screen name is the name in upper case.
		app.startService(new Intent(app, UploadService.class).setAction(SVC + "newuser")
			.putExtra("com.cylara.geosword.activities.AuthenticateActivity.newusername", name)
			.putExtra("com.cylara.geosword.activities.AuthenticateActivity.newuserpass", name + "pw")
			.putExtra("com.cylara.geosword.activities.AuthenticateActivity.newscreenname", name.toUpperCase()));
		TestSupport.runUploads();
		// Success is proven by the username stored in the com.cylara.geosword preferences file,
		// which is opened in mode 0, private.
		assertEquals(name, app.getSharedPreferences("com.cylara.geosword", 0).getString("com.cylara.geosword.username", ""));
	}

	// creates a five-team game on the create screen; returns the intent that opens its lobby
	private static Intent create(ActivityController<CreateOnlineGameActivity> create, String name) {
		((EditText) create.get().findViewById(R.id.input_gamename)).setText(name);
		((Spinner) create.get().findViewById(R.id.input_numteams)).setSelection(4);
		// Spinner position 4 is the fifth entry, which gives the five teams every lobby check
		// expects.
		create.get().findViewById(R.id.btn_create).performClick();
		// Exactly one request must run for the click, otherwise the helper fails at once.
		assertEquals(1, TestSupport.runUploads());
		Intent lobby = next(create, PreGameLobbyActivity.class);
		assertNotNull(lobby);
		return lobby;
	}

	// joins on the join screen; returns the intent that opens the lobby, or null when none was started
	private static Intent join(ActivityController<JoinOnlineGameActivity> join, String name, String password) {
		((EditText) join.get().findViewById(R.id.txtgamename)).setText(name);
		((EditText) join.get().findViewById(R.id.txtpassword)).setText(password);
		join.get().findViewById(R.id.btn_join).performClick();
		assertEquals(1, TestSupport.runUploads());
		return next(join, PreGameLobbyActivity.class);
	}

	// picks a team in the lobby and enters; returns the intent that opens the front menu, or null
	private static Intent enter(ActivityController<PreGameLobbyActivity> lobby, int team) {
		// team is counted from 1, but the radio buttons are indexed from 0.
		teams(lobby.get())[team - 1].setChecked(true);
		lobby.get().findViewById(R.id.enter).performClick();
		assertEquals(1, TestSupport.runUploads());
		return next(lobby, InGameFrontMenuActivity.class);
	}

	// the screen's next started activity of that class, or null; a screen that moved on is closed as Android would
	private static Intent next(ActivityController<? extends Activity> screen, Class<?> cls) {
		Intent intent;
		// Started activities of other classes are skipped and removed from the queue; if none
		// matches, null is returned and the screen stays open.
		while ((intent = shadowOf(screen.get()).getNextStartedActivity()) != null) {
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName())) {
				// Only a screen that started cls is torn down, so a refused join or enter leaves
				// its controller ready for another try.
				screen.pause().stop().destroy();
				return intent;
			}
		}
		return null;
	}

	private static RadioButton[] teams(PreGameLobbyActivity lobby) {
		// The team radios are the children of the first RadioGroup found directly under
		// frmlay_gamelobby, in layout order; nested groups are not searched.
		ViewGroup root = lobby.findViewById(R.id.frmlay_gamelobby);
		for (int i = 0; i < root.getChildCount(); i++) {
			if (root.getChildAt(i) instanceof RadioGroup) {
				RadioGroup group = (RadioGroup) root.getChildAt(i);
				RadioButton[] radios = new RadioButton[group.getChildCount()];
				for (int j = 0; j < radios.length; j++) {
					radios[j] = (RadioButton) group.getChildAt(j);
				}
				return radios;
			}
		}
		throw new AssertionError("no team list");
	}

	// one char per team: 1 = offered (visible and enabled)
	private static String shown(PreGameLobbyActivity lobby) {
		StringBuilder b = new StringBuilder();
		for (RadioButton r : teams(lobby)) {
			// A team that is visible but disabled, or enabled but hidden, counts as 0.
			b.append(r.getVisibility() == View.VISIBLE && r.isEnabled() ? '1' : '0');
		}
		return b.toString();
	}

	private static Dialog loginDialog() {
		// Returns the first dialog that is still showing and has a login button; dialogs that were
		// shown and later closed are skipped.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d.findViewById(R.id.btnlogin) != null) {
				return d;
			}
		}
		return null;
	}
}
