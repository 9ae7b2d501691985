/*
 * Robolectric tests of MyWallpaperService: one checks that the merged manifest offers it to
 * wallpaper pickers, and the others drive its engine one frame at a time. show() starts the
 * service, puts a BitmapHolder into the engine's private holder field by reflection, runs onCreate
 * and then makes the engine visible. Each next() moves the main looper clock on by 7 seconds,
 * which the tests expect to advance the picture by exactly one step. Pixels are then sampled from
 * the holder's bitmap.
 */
package com.cylara.geosword.wallpaper;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.Surface;

import com.android.internal.view.BaseSurfaceHolder;
import com.cylara.geosword.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Live wallpaper: the engine draws into the canvas its surface holder hands out, as on a home screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyWallpaperServiceTest {

	// the placeholder art's colours (src/main/res/drawable/*.png)
	private static final int BACK1 = Color.rgb(0x0a, 0x14, 0x32);
	private static final int MAPBK1 = Color.rgb(0x08, 0x24, 0x14);
	private static final int LOADING1BK = Color.rgb(0x28, 0x0a, 0x30);

	@Test
	public void theWallpaperPickerFindsIt() {
		// GET_META_DATA is needed for info.metaData to be filled; without it the last assertion
		// would fail on null.
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentServices(new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
		assertEquals(1, found.size());
		ServiceInfo info = found.get(0).serviceInfo;
		assertEquals(MyWallpaperService.class.getName(), info.name);
		assertEquals(Manifest.permission.BIND_WALLPAPER, info.permission);
		assertEquals(R.xml.wallpaper, info.metaData.getInt(WallpaperService.SERVICE_META_DATA));
	}

	@Test
	public void drawsScreenshotsThenBuiltInArtTurnedOnAPortraitCanvas() throws Exception {
		File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "stardancer/screengrabs");
		// mkdirs returns false when the folder already exists, so this relies on each test
		// starting with empty storage.
		assertTrue(folder.mkdirs());
		// a landscape screenshot: left half red, right half blue
		Bitmap grab = Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(grab);
		c.drawColor(Color.RED);
		// The clip limits the next fill to x 80 to 160, so only the right half turns blue.
		c.clipRect(80, 0, 160, 90);
		c.drawColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(new File(folder, "grab1.png"))) {
			grab.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// An empty file that is not an image, in the same folder; the cycle checked below has four
		// pictures, so this file does not count as one.
		new FileOutputStream(new File(folder, "notes.txt")).close();

		BitmapHolder holder = show(180, 320);
		// turned a quarter clockwise and filling the canvas: the image's left half on top
		assertColour(Color.RED, holder.screen, 90, 40);
		// Worked example: turned, the 160x90 image becomes 90x160 and fills 180x320 at scale 2, so
		// red covers y 0 to 160 and blue covers y 160 to 320; these points sit in the middle and
		// at the far corners of each half.
		assertColour(Color.RED, holder.screen, 2, 2);
		assertColour(Color.BLUE, holder.screen, 90, 280);
		assertColour(Color.BLUE, holder.screen, 177, 317);
		// After the screenshot come the three built-in pictures, starting with MAPBK1, and then
		// the cycle returns to the screenshot.
		for (int art : new int[] {MAPBK1, LOADING1BK, BACK1}) {
			next();
			assertFilled(art, holder.screen);
		}
		next();
		assertColour(Color.RED, holder.screen, 90, 40);
	}

	@Test
	public void withoutScreenshotsCyclesBuiltInArtStretchedOnALandscapeCanvasUntilHidden() throws Exception {
		BitmapHolder holder = show(320, 180);
		assertFilled(BACK1, holder.screen);
		next();
		assertFilled(MAPBK1, holder.screen);
		next();
		assertFilled(LOADING1BK, holder.screen);
		next();
		// There are three built-in pictures, so the fourth step is back at the first.
		assertFilled(BACK1, holder.screen);

		// frames counts lockCanvas calls; once the engine is hidden, a further 7 seconds must
		// bring no new lock.
		int frames = holder.frames;
		holder.engine.onVisibilityChanged(false);
		next();
		assertEquals(frames, holder.frames);
	}

	/** Creates the engine on a surface of the given size and makes it visible, as the wallpaper host does. */
	private static BitmapHolder show(int width, int height) throws Exception {
		// External storage must report as mounted for the screenshot folder on it to be usable.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		WallpaperService service = Robolectric.setupService(MyWallpaperService.class);
		WallpaperService.Engine engine = service.onCreateEngine();
		BitmapHolder holder = new BitmapHolder(engine, width, height);
		set(engine, "mSurfaceHolder", holder);
		engine.onCreate(holder);
		shadowOf(Looper.getMainLooper()).idle();
		set(engine, "mReportedVisible", true);
		engine.onVisibilityChanged(true);
		shadowOf(Looper.getMainLooper()).idle();
		return holder;
	}

	private static void next() {
		// Moves the paused looper clock on by 7 s and runs every callback due by then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7000));
	}

	private static void set(WallpaperService.Engine engine, String name, Object value) throws Exception {
		Field field = WallpaperService.Engine.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(engine, value);
	}

	/**
	 * Samples one pixel in from the top-left corner, the centre, and one pixel in from the
	 * bottom-right corner.
	 */
	private static void assertFilled(int colour, Bitmap screen) {
		int w = screen.getWidth(), h = screen.getHeight();
		assertColour(colour, screen, 1, 1);
		assertColour(colour, screen, w / 2, h / 2);
		assertColour(colour, screen, w - 2, h - 2);
	}

	private static void assertColour(int expected, Bitmap screen, int x, int y) {
		int actual = screen.getPixel(x, y);
		// Allows 2 of rounding per channel but requires full alpha, so a pixel left erased by
		// lockCanvas fails.
		assertTrue(String.format("pixel %d,%d: expected %08x, drawn %08x", x, y, expected, actual),
				Math.abs(Color.red(expected) - Color.red(actual)) <= 2 && Math.abs(Color.green(expected) - Color.green(actual)) <= 2
				&& Math.abs(Color.blue(expected) - Color.blue(actual)) <= 2 && Color.alpha(actual) == 255);
	}

	/** A surface holder whose canvas draws into a Bitmap; each lock starts from a cleared buffer. */
	private static class BitmapHolder extends BaseSurfaceHolder {
		final WallpaperService.Engine engine;
		final Bitmap screen;
		/**
		 * Incremented by each lockCanvas, so it counts the frames the engine began to draw.
		 */
		int frames = 0;
		private final Surface surface = new Surface() {
			@Override
			public boolean isValid() {
				return true;
			}
		};

		BitmapHolder(WallpaperService.Engine engine, int width, int height) {
			this.engine = engine;
			screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}

		@Override
		public Canvas lockCanvas() {
			frames++;
			// A frame that draws nothing leaves alpha 0 here, which assertColour rejects.
			screen.eraseColor(Color.TRANSPARENT);
			return new Canvas(screen);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
		}

		@Override
		public Surface getSurface() {
			return surface;
		}

		@Override
		public Rect getSurfaceFrame() {
			// The engine sees the bitmap's size, so the portrait and landscape tests differ only
			// in the sizes passed to show.
			return new Rect(0, 0, screen.getWidth(), screen.getHeight());
		}

		@Override
		public boolean isCreating() {
			return false;
		}

		@Override
		public void setKeepScreenOn(boolean screenOn) {
		}

		@Override
		public void onUpdateSurface() {
		}

		@Override
		public void onRelayoutContainer() {
		}

		@Override
		public boolean onAllowLockCanvas() {
			return true;
		}
	}
}
