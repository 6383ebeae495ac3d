package com.bralenia.wallpapers.plasmaDisk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWallpaperEngine.class)
public class PlasmaWallpaperServiceTest {
	/** Keeps the name and hue of each atlas the wallpaper loads. */
	public static class LoadingService extends PlasmaWallpaperService {
		final List<String> loaded = new ArrayList<>();

		@Override
		public Bitmap loadBitmapWithHue(String texturename, int hue) {
			loaded.add(texturename + " " + hue);
			return super.loadBitmapWithHue(texturename, hue);
		}
	}

	LoadingService service;
	PlasmaWallpaperService.mEngine engine;
	PlasmaWallpaperService.PlasmaRenderer renderer;
	SharedPreferences prefs;
	RecordingGl gl = new RecordingGl();

	@Before
	public void start() {
		ShadowWallpaperEngine.preview = false;
		service = Robolectric.setupService(LoadingService.class);
		engine = (PlasmaWallpaperService.mEngine) service.onCreateEngine();
		renderer = engine.mRenderer;
		prefs = service.getSharedPreferences(PlasmaWallpaperService.SHARED_PREFS_NAME, 0);
	}

	/** Plays the GL thread on a new 480x800 surface, with a GL that keeps what it is given. */
	void surface() {
		renderer.onSurfaceCreated(gl.gl, null);
		renderer.onSurfaceChanged(gl.gl, 480, 800);
	}

	void assertAt(float x, float y, float[] point) {
		assertEquals(x, point[0], 0.01f);
		assertEquals(y, point[1], 0.01f);
	}

	@Test
	public void drawsTheVisibleBoltsAroundTheCentre() {
		surface();
		assertEquals(List.of("plasmaAtlas15.png 175", "plasmaAtlas15_2.png 175",
				"plasmaAtlasCommon.png 175"), service.loaded);
		assertTrue(gl.calls.contains("glOrthof 0.0 288.0 0.0 480.0 -1.0 1.0"));
		renderer.onDrawFrame(gl.gl);
		// 11 bolts by default: 8 from the first atlas, 3 from the second, then the centre glows.
		assertEquals(3, gl.batches.size());
		RecordingGl.Batch first = gl.batches.get(0);
		assertEquals(1, first.texture);
		assertEquals(8, first.quads);
		for (int quad = 0; quad < 8; quad++) {
			float[] centre = first.centre(quad);
			assertEquals(143, Math.hypot(centre[0] - 144, centre[1] - 240), 0.01);
		}
		assertEquals(2, gl.batches.get(1).texture);
		assertEquals(3, gl.batches.get(1).quads);
		RecordingGl.Batch glows = gl.batches.get(2);
		assertEquals(3, glows.texture);
		assertEquals(2, glows.quads);
		assertAt(144, 240, glows.centre(1));
		// The first glow's bottom-left corner takes its region's (x, y + height) of the 512 atlas.
		assertEquals(1 / 512f, glows.vertices[7], 1e-6f);
		assertEquals(127 / 512f, glows.vertices[8], 1e-6f);

		prefs.edit().putInt("bolt_density", 3).commit();
		gl.batches.clear();
		renderer.onDrawFrame(gl.gl);
		assertEquals(8, gl.batches.get(0).quads);
		assertEquals(1, gl.batches.get(1).quads);
	}

	@Test
	public void framesRunEveryWallpaperSpeedWhileVisible() {
		engine.onSurfaceCreated(engine.getSurfaceHolder());
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 480, 800);
		engine.onVisibilityChanged(true);
		shadowOf(getMainLooper()).idle();
		assertNotNull(service.glHandle);
		service.glHandle = null;
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(PlasmaWallpaperService.WALLPAPER_SPEED - 1));
		assertNull(service.glHandle);
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
		assertNotNull(service.glHandle);

		engine.onVisibilityChanged(false);
		assertTrue(service.IS_PAUSED);
		service.glHandle = null;
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(service.glHandle);

		engine.onVisibilityChanged(true);
		shadowOf(getMainLooper()).idle();
		assertFalse(service.IS_PAUSED);
		assertNotNull(service.glHandle);
	}

	@Test
	public void previewKeepsDrawingWhenHidden() {
		ShadowWallpaperEngine.preview = true;
		engine.onSurfaceCreated(engine.getSurfaceHolder());
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 480, 800);
		engine.onVisibilityChanged(false);
		assertFalse(service.IS_PAUSED);
		service.glHandle = null;
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNotNull(service.glHandle);
	}

}
