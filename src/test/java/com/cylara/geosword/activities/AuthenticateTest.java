/*
 * Starts ContinueGameActivity with no one signed in, so the first list request is refused and the
 * login dialog opens. The tests then fill that dialog's fields and click its buttons. After each
 * click, submit runs the single UploadService command it queued, and the test checks the toast,
 * whether the dialog is still shown, and what ended up in the login preferences.
 */
package com.cylara.geosword.activities;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.widget.EditText;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Registering and logging in through the login dialog that a screen needing a login shows. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class AuthenticateTest {

	/**
	 * The same toast for every refusal, whether the service refused locally or the server said no.
	 */
	private static final String REFUSED = "Username, Password or Callsign are invalid";

	private ContinueGameActivity screen;
	private Dialog dialog;

	@Before
	public void setUp() {
		GameServer.start();
		// not logged in: the screen's list request is refused and the screen shows the login dialog
		screen = Robolectric.buildActivity(ContinueGameActivity.class).setup().get();
		// Runs the refused list request, which is what makes the screen open the dialog.
		TestSupport.runUploads();
		dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
	}

	@After
	public void tearDown() {
		GameServer.stop();
	}

	@Test
	public void register() {
		GameServer.stop(); // the service's own check refuses an empty callsign without asking the server
		submit(R.id.btnregister, "pilot", "secret", "");
		assertEquals(REFUSED, ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		// Back up before the valid registration, which has to reach the server.
		GameServer.start();

		submit(R.id.btnregister, "pilot", "secret", "Ace");
		assertEquals("Registered and Logged in...", ShadowToast.getTextOfLatestToast());
		assertFalse(dialog.isShowing());
		SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("com.cylara.geosword", 0);
		assertEquals("pilot", sp.getString("com.cylara.geosword.username", null));
		assertEquals("secret", sp.getString("com.cylara.geosword.userpass", null));

		// The checks below keep using the dialog field, so they rely on login() showing that same
		// dialog again.
		screen.login();
		// The name is already registered, so a second registration is refused even with a new
		// callsign.
		submit(R.id.btnregister, "pilot", "other", "Ace2");
		assertEquals(REFUSED, ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
	}

	@Test
	public void logIn() {
		// Registers and signs in pilot first, so the later login attempts have an account to test
		// against.
		submit(R.id.btnregister, "pilot", "secret", "Ace");
		screen.login();
		submit(R.id.btnlogin, "pilot", "wrong", "");
		assertEquals(REFUSED, ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());

		// Cleared so that only this submit's log lines and toast are checked; otherwise the
		// REFUSED toast from the wrong password would make the assert pass anyway.
		ShadowLog.clear();
		ShadowToast.reset();
		submit(R.id.btnlogin, "pilot", "", "");
		assertEquals(REFUSED, ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		// A login request is logged under the service's tag with a message that starts
		// "testlogin()", so no such line means the empty password was refused before any request
		// was sent.
		assertTrue("no login request", ShadowLog.getLogsForTag("com.cylara.geosword.common.UploadService").stream()
				.noneMatch(l -> l.msg.startsWith("testlogin()")));

		submit(R.id.btnlogin, "pilot", "secret", "");
		assertEquals("Logged in...", ShadowToast.getTextOfLatestToast());
		assertFalse(dialog.isShowing());
		assertTrue(screen.isloggedin());
	}

	/**
	 * All three fields are set on every call, so a field is never left over from the submit
	 * before.
	 */
	private void submit(int button, String name, String pass, String callsign) {
		((EditText) dialog.findViewById(R.id.inputusername)).setText(name);
		((EditText) dialog.findViewById(R.id.inputuserpass)).setText(pass);
		((EditText) dialog.findViewById(R.id.inputcallsign)).setText(callsign);
		dialog.findViewById(button).performClick();
		// Exactly one UploadService command per click, even when the service refuses the input
		// without contacting the server.
		assertEquals(1, TestSupport.runUploads());
	}
}
