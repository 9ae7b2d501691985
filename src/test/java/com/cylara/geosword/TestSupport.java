package com.cylara.geosword;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.cylara.geosword.common.UploadService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Plays Android's part for the tests: runs the services that the screens started, and waits for their answers. */
public final class TestSupport {

	private static int startId = 0;

	private TestSupport() {
	}

	/**
	 * Hands each recorded UploadService intent to a newly created service, as Android would, waits until every one
	 * has stopped itself (its network thread is done) and delivers the broadcasts it sent. Other services' intents
	 * are dropped. Returns the number of UploadService commands run.
	 */
	public static int runUploads() {
		List<Service> started = new ArrayList<>();
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(UploadService.class.getName())) {
				started.add(Robolectric.buildService(UploadService.class, intent).create().startCommand(0, ++startId).get());
			}
		}
		await(() -> started.stream().allMatch(s -> shadowOf(s).isStoppedBySelf()));
		return started.size();
	}

	/** Runs the main looper until the condition holds; fails after 20 s. */
	public static void await(BooleanSupplier done) {
		long deadline = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("timed out waiting");
	}
}
