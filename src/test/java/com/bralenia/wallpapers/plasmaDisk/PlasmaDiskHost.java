/*
 * Runs the wallpaper as a launcher would under Robolectric, with no assertions. It creates the
 * service and its engine, gives it a 480x800 surface, shows it and lets the main looper run a
 * second of frames. Then it puts a finger down, lifts it, hides the wallpaper and destroys it,
 * printing the service's fields after each step. Last it opens the About activity and prints its
 * text.
 */
package com.bralenia.wallpapers.plasmaDisk;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * The wallpaper in its host, an example and not a test: Robolectric plays Android's wallpaper
 * framework and the launcher. Run it with mvn -B -q test -Dtest=PlasmaDiskHost.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWallpaperEngine.class)
public class PlasmaDiskHost {
	PlasmaWallpaperService service;

	void print(String step) {
		// The finger is printed in the service's own coordinates: for pixel (400, 200), the
		// service test expects (240, 360).
		System.out.printf("%-20s bolts %2d, paused %-5b, finger (%.0f, %.0f), set %s, hue %d%n",
				step, service.VISIBLE_BOLTS, service.IS_PAUSED, service.touchX[0],
				service.touchY[0], service.plasmaAtlasName, service.hue);
	}

	@Test
	public void run() {
		// The shadow's flag is static and outlives earlier tests, so it is set before the engine
		// is made.
		ShadowWallpaperEngine.preview = false;
		service = Robolectric.setupService(PlasmaWallpaperService.class);
		WallpaperService.Engine engine = service.onCreateEngine();
		SurfaceHolder holder = engine.getSurfaceHolder();
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 480, 800);
		engine.onVisibilityChanged(true);
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// idleFor moves the looper clock forward a second and runs every frame callback that falls
		// due within it.
		looper.idleFor(Duration.ofSeconds(1));
		print("a second of frames");
		System.out.println("finger down at pixel (400, 200) of the 480x800 screen");
		// obtain's arguments are downTime, eventTime, action, x, y and metaState.
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400, 200, 0));
		looper.idleFor(Duration.ofMillis(100));
		print("finger down");
		engine.onTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 400, 200, 0));
		looper.idleFor(Duration.ofMillis(100));
		print("finger lifted");
		engine.onVisibilityChanged(false);
		print("hidden");
		engine.onDestroy();
		print("destroyed");
		About about = Robolectric.setupActivity(About.class);
		System.out.println("About: " + ((TextView) about.findViewById(R.id.text)).getText());
	}
}
