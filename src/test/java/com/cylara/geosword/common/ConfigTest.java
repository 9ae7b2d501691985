/*
 * Saves an account through Config, then checks two things: nothing appears at ACCOUNTFOLDER under
 * external storage, and readuserdata fills Config's static user, password and call sign back in.
 */
package com.cylara.geosword.common;

import android.content.Context;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The account file, which holds the password. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

	@Test
	public void accountIsKeptOutOfSharedStorageAndReadBack() {
		// External storage is mounted, so the folder's absence is not just a side effect of
		// missing storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Context app = RuntimeEnvironment.getApplication();
		Config.saveuserdata(app, "pilot", "secret", "Ace");
		assertFalse(new File(Environment.getExternalStorageDirectory(), Config.ACCOUNTFOLDER).exists());
		Config.readuserdata(app);
		assertEquals("pilot secret Ace", Config.accuser + " " + Config.accpass + " " + Config.acccall);
	}
}
