/*
 * Test helpers that act as Android and as a client of the test GameServer. runUploads drains the
 * started-service queue, creates an UploadService for each matching intent and then polls the main
 * looper through await until each one has stopped itself, so callers can assert on the screen
 * right afterwards. game() builds a two-player game through server(), which sends pg_upload.php
 * queries via the app's own HTTPGet, and signs the creator in on the device. Replay parses a
 * battle replay file byte by byte, so tests can check it without the game's reader.
 */
package com.cylara.geosword;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import com.cylara.geosword.common.HTTPGet;
import com.cylara.geosword.common.UploadService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests: plays Android's part (runs the services that the screens started, waits for their answers),
 * sets up users and games on the stand-in game server, and reads replay files.
 */
public final class TestSupport {

	/**
	 * Shared by every runUploads call in the JVM and never reset, so every startCommand gets a
	 * new, increasing id, as distinct start requests do on a device.
	 */
	private static int startId = 0;

	private TestSupport() {
	}

	/**
	 * Hands each recorded UploadService intent to a newly created service, as Android would, waits until every one
	 * has stopped itself (its network thread is done) and delivers the broadcasts it sent. Other services' intents
	 * are dropped. Returns the number of UploadService commands run.
	 */
	public static int runUploads() {
		// 20 s, the same limit the single-argument await uses.
		return runUploads(20000);
	}

	/** As runUploads(), waiting up to millis for the commands to finish (a battle takes long on a slow host). */
	public static int runUploads(long millis) {
		List<Service> started = new ArrayList<>();
		Intent intent;
		// getNextStartedService removes each intent as it returns it, so this loop empties the
		// queue; dropped intents of other services do not pile up for later calls.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			// Intents without an explicit component are dropped as well.
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(UploadService.class.getName())) {
				// A new service instance for each intent, created and then handed the intent with
				// flags 0, as the system would do.
				started.add(Robolectric.buildService(UploadService.class, intent).create().startCommand(0, ++startId).get());
			}
		}
		// With no UploadService intents, allMatch on an empty list is true, so this returns after
		// a single looper pass and the method returns 0.
		await(() -> started.stream().allMatch(s -> shadowOf(s).isStoppedBySelf()), millis);
		return started.size();
	}

	/** Runs the main looper until the condition holds; fails after 20 s. */
	public static void await(BooleanSupplier done) {
		await(done, 20000);
	}

	/** Runs the main looper until the condition holds; fails after millis. */
	public static void await(BooleanSupplier done, long millis) {
		// Wall-clock deadline; each pass runs the main looper first, so results posted by
		// background threads get delivered before the condition is checked.
		long deadline = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				// A second pass delivers work posted by the step that made the condition true,
				// such as a broadcast sent just before stopSelf, before the caller starts
				// asserting.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
			try {
				// The 10 ms pause gives the services' network threads time to run between polls.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// fail throws an AssertionError, so reaching the deadline ends the test.
		fail("timed out waiting");
	}

	/**
	 * Lets Robolectric's MediaPlayer play a bundled asset: file descriptors are named by their offset, so each asset
	 * is known by its own, and the asset's data source gets a 5 s length. Returns that data source.
	 */
	public static DataSource bundledSound(String asset) throws IOException {
		// The transform is global to DataSource and stays in effect for later calls; naming by
		// offset keeps apart assets that share one packed file and so one descriptor.
		DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);
		try (AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd(asset)) {
			DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			// A 5000 ms duration and no preparation delay.
			ShadowMediaPlayer.addMediaInfo(source, new MediaInfo(5000, 0));
			return source;
		}
	}

	/** The game's settings store (stdgameprefs) that the screens and services read and write. */
	public static SharedPreferences prefs() {
		// Read from the application context, so it is the same store the screens and services use.
		return RuntimeEnvironment.getApplication().getSharedPreferences("com.cylara.geosword.common.stdgameprefs", Context.MODE_PRIVATE);
	}

	/** Signs name in on the device as a login stores it; the password is name + "pw", as user(name) sends it. */
	public static void signIn(String name) {
		// commit() writes synchronously, so a screen built right after this already finds the
		// login.
		RuntimeEnvironment.getApplication().getSharedPreferences("com.cylara.geosword", 0).edit()
				.putString("com.cylara.geosword.username", name).putString("com.cylara.geosword.userpass", name + "pw").commit();
	}

	/** The credentials part of a server request for name (password name + "pw"). */
	public static String user(String name) {
		// Names go into the query unescaped, so they must not contain &, = or spaces.
		return "encodedusername=" + name + "&encodeduserpass=" + name + "pw";
	}

	/** The stand-in server's answer to a pg_upload.php request, asked the way the game asks (HTTPGet). */
	public static String server(String query) {
		// The full URL the game uses, so the request goes through whatever HTTP handling the test
		// setup puts behind GameServer.
		return HTTPGet.GetURL("http://gamehost.example/convergence/game_php_pg_server2/pg_upload.php?" + query);
	}

	/** A game on the stand-in server: its id and key, and the player ids of its creator (team 1) and the other user (team 2). */
	public static final class Game {
		/**
		 * first and second are the players' ids in this game, not the user names.
		 */
		public int id, first, second;
		public String key;
	}

	/**
	 * Registers first and second on the stand-in server (callsign: the name in capitals), lets first create a
	 * five-team game called name, first enter team 1 and second team 2, and signs first in on the device.
	 */
	public static Game game(String first, String second, String name) {
		for (String u : new String[] {first, second}) {
			// data=6 registers the user; anything other than "true" fails setup right here.
			assertEquals("true", server("data=6&encodedscreenname=" + u.toUpperCase() + "&" + user(u)));
		}
		Game g = new Game();
		// The answer is "id:key"; numteams=5 makes the five-team game, enddate=7 is passed through
		// as given.
		String[] made = server("data=1&numteams=5&enddate=7&gamename=" + name + "&" + user(first)).split(":");
		g.id = Integer.parseInt(made[0]);
		g.key = made[1];
		// The first four characters of the join answer come before the player id and are cut off
		// before parsing.
		g.first = Integer.parseInt(server("data=4&gameid=" + g.id + "&teamid=1&" + user(first)).substring(4));
		g.second = Integer.parseInt(server("data=4&gameid=" + g.id + "&teamid=2&" + user(second)).substring(4));
		// Signed in last, so the device's user is the game's creator.
		signIn(first);
		return g;
	}

	/** Puts a mail app on the device that takes plain text (ACTION_SEND), so that the game's share choosers have a target. */
	public static void installMailApp() throws Exception {
		ComponentName mail = new ComponentName("mail.example", "mail.example.Send");
		// IfNotPresent lets a test call this more than once without registering the activity
		// twice.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(mail);
		IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
		send.addCategory(Intent.CATEGORY_DEFAULT);
		send.addDataType("text/plain");
		// The filter needs CATEGORY_DEFAULT as well as the action and the MIME type, or implicit
		// ACTION_SEND intents do not resolve to this activity.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(mail, send);
	}

	/** The value of a field the object's own class declares, private or not. */
	public static Object field(Object owner, String name) throws Exception {
		// getDeclaredField searches only the runtime class itself, not its superclasses, and
		// throws NoSuchFieldException for an inherited field.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/** A replay file read independently of Level3, in the layout Simulator writes and Level3.loadkeyframes reads. */
	public static final class Replay {
		/**
		 * Number of frames, taken from the file's first int; ship and camera both hold this many
		 * entries.
		 */
		public final int frames;
		public final float[][][] ship; // [frame][slot] = id, type, team, x, y, z, hp
		public final List<List<float[]>> shots = new ArrayList<>(); // [frame] = shots fired: ship, hard point, muzzle x, y, z
		public final String input; // the battle's input records
		public final float[][] camera; // [frame] = x, y, z, look x, y, z

		/**
		 * ByteBuffer reads big-endian. For each frame and each of 32 slots: 3 bytes, 3 floats, a
		 * short, an unsigned mount count, then one flag byte per mount; a firing mount is followed
		 * by 24 more bytes. A slot with 2 mounts that fire nothing takes 3+12+2+1+2 = 20 bytes.
		 */
		public Replay(byte[] data) {
			ByteBuffer b = ByteBuffer.wrap(data);
			frames = b.getInt();
			ship = new float[frames][32][];
			for (int f = 0; f < frames; f++) {
				List<float[]> fired = new ArrayList<>();
				for (int s = 0; s < 32; s++) {
					// Bytes are read signed, so id, type or team values above 127 come out
					// negative; hp is a signed short widened to float.
					ship[f][s] = new float[] {b.get(), b.get(), b.get(), b.getFloat(), b.getFloat(), b.getFloat(), b.getShort()};
					// Masked to 0-255, so a count byte such as 0x90 means 144 mounts, not a
					// negative number.
					int mounts = b.get() & 0xFF;
					for (int k = 0; k < mounts; k++) {
						// Only a positive flag is followed by muzzle and velocity data; a zero or
						// negative flag stands alone.
						if (b.get() > 0) {
							fired.add(new float[] {s, k, b.getFloat(), b.getFloat(), b.getFloat()});
							b.position(b.position() + 12); // the shot's velocity
						}
					}
				}
				shots.add(fired);
			}
			byte[] text = new byte[b.getInt()];
			b.get(text);
			// Decoded with the platform default charset.
			input = new String(text);
			// After the input text come frames times 6 floats, one camera row per frame.
			camera = new float[frames][6];
			for (int f = 0; f < frames; f++) {
				for (int i = 0; i < 6; i++) {
					camera[f][i] = b.getFloat();
				}
			}
			// Any layout mismatch either runs past the end (BufferUnderflowException) or leaves
			// bytes over and fails here.
			assertEquals("nothing after the camera frames", 0, b.remaining());
		}

		public static Replay read(String file) throws Exception {
			// Reads the whole file into memory before parsing.
			return new Replay(Files.readAllBytes(new File(file).toPath()));
		}
	}
}
