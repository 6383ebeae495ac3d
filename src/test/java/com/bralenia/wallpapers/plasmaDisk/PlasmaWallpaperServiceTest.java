/*
 * Tests the wallpaper service under Robolectric, with shadows for the host's preview flag and the
 * microphone, and a RecordingGl in place of the device GL. Each test drives either the engine, as
 * the host would, or the renderer directly, as the GL thread would. From the recorder and the
 * service's fields the tests can see which atlases load at which hue, which quads are drawn where
 * and how frames are scheduled on the main looper. They also cover how shared preferences change
 * the service and how dance mode drives the mic.
 */
package com.bralenia.wallpapers.plasmaDisk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.MotionEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaRecorder;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowWallpaperEngine.class, ShadowMic.class })
public class PlasmaWallpaperServiceTest {
	/** Keeps the name and hue of each atlas the wallpaper loads. */
	public static class LoadingService extends PlasmaWallpaperService {
		final List<String> loaded = new ArrayList<>();

		@Override
		public Bitmap loadBitmapWithHue(String texturename, int hue) {
			// The name is recorded before delegating, so a load that throws is still recorded and
			// the real bitmap is still returned.
			loaded.add(texturename + " " + hue);
			return super.loadBitmapWithHue(texturename, hue);
		}
	}

	LoadingService service;
	PlasmaWallpaperService.mEngine engine;
	PlasmaWallpaperService.PlasmaRenderer renderer;
	SharedPreferences prefs;
	// A new recorder for each test numbers textures 1, 2, 3 in load order, and the texture ids
	// asserted below rely on this.
	RecordingGl gl = new RecordingGl();

	@Before
	public void start() {
		// The shadows' fields are static and outlive each test, so every test starts with a shown
		// wallpaper and a silent, free mic.
		ShadowWallpaperEngine.preview = false;
		ShadowMic.level = 0;
		ShadowMic.busy = false;
		service = Robolectric.setupService(LoadingService.class);
		engine = (PlasmaWallpaperService.mEngine) service.onCreateEngine();
		renderer = engine.mRenderer;
		// The same preferences file the service reads, so edits made here reach the service.
		prefs = service.getSharedPreferences(PlasmaWallpaperService.SHARED_PREFS_NAME, 0);
	}

	/** Plays the GL thread on a new 480x800 surface, with a GL that keeps what it is given. */
	void surface() {
		renderer.onSurfaceCreated(gl.gl, null);
		renderer.onSurfaceChanged(gl.gl, 480, 800);
	}

	void assertAt(float x, float y, float[] point) {
		// The 0.01 tolerance absorbs float rounding from the sine and cosine of the sprite
		// rotation.
		assertEquals(x, point[0], 0.01f);
		assertEquals(y, point[1], 0.01f);
	}

	@Test
	public void drawsTheVisibleBoltsAroundTheCentre() {
		surface();
		// The set's atlas, its _2 atlas, then the common atlas, each tinted with the default hue
		// 175.
		assertEquals(List.of("plasmaAtlas15.png 175", "plasmaAtlas15_2.png 175",
				"plasmaAtlasCommon.png 175"), service.loaded);
		// A 480x800 surface gets a 288x480 view: both sides times 0.6.
		assertTrue(gl.calls.contains("glOrthof 0.0 288.0 0.0 480.0 -1.0 1.0"));
		renderer.onDrawFrame(gl.gl);
		// 11 bolts by default: 8 from the first atlas, 3 from the second, then the centre glows.
		assertEquals(3, gl.batches.size());
		// In load order, textures 1, 2 and 3 are the set's atlas, its _2 atlas and the common
		// atlas.
		RecordingGl.Batch first = gl.batches.get(0);
		assertEquals(1, first.texture);
		assertEquals(8, first.quads);
		for (int quad = 0; quad < 8; quad++) {
			float[] centre = first.centre(quad);
			// Each bolt of the first atlas is centred 143 units from (144, 240), the middle of the
			// 288x480 view.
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

		// Density 3 cuts the second atlas's bolts from 3 to 1 while the first still gives 8, and
		// the very next frame shows it.
		prefs.edit().putInt("bolt_density", 3).commit();
		// batches holds every draw since the recorder was made, so it is cleared to count this
		// frame's batches from index 0.
		gl.batches.clear();
		renderer.onDrawFrame(gl.gl);
		assertEquals(8, gl.batches.get(0).quads);
		assertEquals(1, gl.batches.get(1).quads);
	}

	@Test
	public void framesRunEveryWallpaperSpeedWhileVisible() {
		// Goes through the engine instead of the renderer, so surface and visibility calls reach
		// the service's frame scheduling.
		engine.onSurfaceCreated(engine.getSurfaceHolder());
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 480, 800);
		engine.onVisibilityChanged(true);
		shadowOf(getMainLooper()).idle();
		// The test takes glHandle turning non-null again as the sign that a frame callback ran, so
		// it nulls the field and watches for it.
		assertNotNull(service.glHandle);
		service.glHandle = null;
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(PlasmaWallpaperService.WALLPAPER_SPEED - 1));
		// At WALLPAPER_SPEED - 1 ms no frame has run yet; the next millisecond brings one.
		assertNull(service.glHandle);
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
		assertNotNull(service.glHandle);

		engine.onVisibilityChanged(false);
		assertTrue(service.IS_PAUSED);
		service.glHandle = null;
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		// While paused, a whole second passes with no frame.
		assertNull(service.glHandle);

		engine.onVisibilityChanged(true);
		// idle() runs only what is already due, so the frame runs at once when the wallpaper is
		// shown.
		shadowOf(getMainLooper()).idle();
		assertFalse(service.IS_PAUSED);
		assertNotNull(service.glHandle);
	}

	@Test
	public void previewKeepsDrawingWhenHidden() {
		// In a preview, hiding neither pauses the wallpaper nor stops its frames.
		ShadowWallpaperEngine.preview = true;
		engine.onSurfaceCreated(engine.getSurfaceHolder());
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 480, 800);
		engine.onVisibilityChanged(false);
		assertFalse(service.IS_PAUSED);
		service.glHandle = null;
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNotNull(service.glHandle);
	}

	@Test
	public void touchDrawsABoltFromTheCentreToTheFinger() {
		surface();
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400, 200, 0));
		renderer.onDrawFrame(gl.gl);
		// While the finger is down, only 2 bolts are shown, so the first atlas draws 2 quads.
		assertEquals(2, service.VISIBLE_BOLTS);
		// Pixel (400, 200) maps into the 288x480 view with y flipped: 400 × 0.6 = 240 and (800 −
		// 200) × 0.6 = 360.
		assertAt(240, 360, new float[] { service.touchX[0], service.touchY[0] });
		assertEquals(2, gl.batches.get(0).quads);
		// The touch bolt, its two glows on the finger, then the two centre glows.
		RecordingGl.Batch touch = gl.batches.get(1);
		assertEquals(5, touch.quads);
		// The bolt quad sits at the midpoint between the centre (144, 240) and the finger (240,
		// 360): (192, 300).
		assertAt(192, 300, touch.centre(0));
		assertAt(240, 360, touch.centre(1));
		assertAt(240, 360, touch.centre(2));

		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 400, 200, 0));
		// Lifting the finger restores the default 11 bolts and clears the touch flag.
		assertEquals(11, service.VISIBLE_BOLTS);
		assertFalse(service.touched[0]);
	}

	@Test
	public void settingsTakeEffect() {
		surface();
		service.loaded.clear();
		prefs.edit().putString("plasma_set", "plasmaAtlas16").commit();
		// Choosing set 16 sets hue 170, speed 40, background 0xff003344 and density 1 (7 bolts) at
		// once, before any frame.
		assertEquals(170, service.hue);
		assertEquals(40, PlasmaWallpaperService.WALLPAPER_SPEED);
		assertEquals(0xff003344, service.BG_COLOR);
		assertEquals(1, prefs.getInt("bolt_density", 0));
		assertEquals(7, service.VISIBLE_BOLTS);
		renderer.onDrawFrame(gl.gl);
		assertEquals(List.of("plasmaAtlas16.png 170", "plasmaAtlas16_2.png 170",
				"plasmaAtlasCommon.png 170"), service.loaded);
		// Each colour byte over 255 gives the clear colour: 0x33 is 51, and 51 / 255 = 0.2; 0x44
		// is 68, and 68 / 255 = 0.26666668.
		assertTrue(gl.calls.contains("glClearColor 0.0 0.2 0.26666668 1.0"));

		service.loaded.clear();
		prefs.edit().putInt("color", 90).putInt("speed", 30).putInt("shift_factor", 80).commit();
		assertEquals(20, PlasmaWallpaperService.WALLPAPER_SPEED);
		// Speed 30 gives a frame delay of 20 ms, and shift_factor 80 gives 0.9.
		assertEquals(0.9f, Bolt.shiftFactor, 0.0001f);
		renderer.onDrawFrame(gl.gl);
		assertEquals("plasmaAtlas16.png 90", service.loaded.get(0));

		LoadingService next = Robolectric.setupService(LoadingService.class);
		next.onCreateEngine();
		// The new service reads plasma_set when its engine is made, so the choice outlives the
		// service.
		assertEquals("plasmaAtlas16", next.plasmaAtlasName);
	}

	@Test
	public void everyPlasmaSetLoadsItsAtlases() {
		for (String set : new String[] { "plasmaAtlas9", "plasmaAtlas11", "plasmaAtlas13",
				"plasmaAtlas14", "plasmaAtlas15", "plasmaAtlas16", "plasmaAtlas23" }) {
			prefs.edit().putString("plasma_set", set).commit();
			service.loaded.clear();
			// Calls the renderer directly, so each set's atlases load with the hue in effect for
			// that set.
			renderer.onSurfaceCreated(gl.gl, null);
			assertEquals(List.of(set + ".png " + service.hue, set + "_2.png " + service.hue,
					"plasmaAtlasCommon.png " + service.hue), service.loaded);
		}
	}

	@Test
	public void danceModeFollowsTheMic() {
		surface();
		prefs.edit().putBoolean("dance_mode", true).commit();
		renderer.onDrawFrame(gl.gl);
		assertEquals(SoundMeter.PLAYING, service.soundMeter.STATE);
		ShadowMic.level = 8192;
		renderer.onDrawFrame(gl.gl);
		// A peak of 8192 shows 5 bolts, and 32767, the top of a 16-bit level, shows 8.
		assertEquals(5, service.VISIBLE_BOLTS);
		ShadowMic.level = 32767;
		renderer.onDrawFrame(gl.gl);
		assertEquals(8, service.VISIBLE_BOLTS);

		engine.onVisibilityChanged(false);
		// Hiding the wallpaper releases the recorder; showing it again and drawing a frame starts
		// the mic again.
		assertNull(service.soundMeter.mRecorder);
		engine.onVisibilityChanged(true);
		renderer.onDrawFrame(gl.gl);
		assertEquals(SoundMeter.PLAYING, service.soundMeter.STATE);

		prefs.edit().putBoolean("dance_mode", false).commit();
		// Turning dance mode off stops the mic at once, with no frame needed.
		assertNull(service.soundMeter.mRecorder);
		assertEquals(SoundMeter.STOPPED, service.soundMeter.STATE);
	}

	@Test
	public void soundMeterSmoothsTheLevel() {
		SoundMeter meter = new SoundMeter();
		meter.start();
		ShadowMic.level = 16384;
		// A peak of 16384 gives 0.3; silence then takes the average to 0.12, which is 0.4 of 0.3.
		assertEquals(0.3, meter.getAmplitudeEMA(), 1e-9);
		ShadowMic.level = 0;
		assertEquals(0.12, meter.getAmplitudeEMA(), 1e-9);
	}

	@Test
	public void soundMeterStartsAgainAfterTheMicFails() {
		SoundMeter meter = new SoundMeter();
		ShadowMic.busy = true;
		meter.start();
		assertNull(meter.mRecorder);
		// When prepare fails, the meter releases the recorder and drops it, so a later start can
		// build a new one.
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, ShadowMic.last.getState());
		ShadowMic.busy = false;
		meter.start();
		assertEquals(SoundMeter.PLAYING, meter.STATE);

		ShadowMic.busy = true;
		meter.stop();
		ShadowMic.busy = false;
		// A stop that throws must not leave the meter unable to start again.
		meter.start();
		assertNotNull(meter.mRecorder);
		assertEquals(SoundMeter.PLAYING, meter.STATE);
	}

	@Test
	public void surfaceDestroyedFreesTheTexturesAndStopsFrames() {
		surface();
		engine.onVisibilityChanged(true);
		engine.onSurfaceDestroyed(engine.getSurfaceHolder());
		// Tearing down the surface deletes all three texture names, 1, 2 and 3.
		assertTrue(gl.calls.containsAll(List.of("glDeleteTextures 1 [1] 0",
				"glDeleteTextures 1 [2] 0", "glDeleteTextures 1 [3] 0")));
		// An idle looper means no frame callback is left queued.
		assertTrue(shadowOf(getMainLooper()).isIdle());
	}

	@Test
	public void loadBitmapWithHueTurnsTheColour() {
		Bitmap red = service.loadBitmapWithHue("plasmaAtlas9.png", 180);
		assertEquals(Color.argb(255, 0, 152, 153), red.getPixel(100, 300));
		// A missing asset is reported by throwing, not by returning null.
		RuntimeException missing = assertThrows(RuntimeException.class,
				() -> service.loadBitmapWithHue("missing.png", 180));
		assertTrue(missing.getMessage().startsWith("Couldn't load texture"));
	}
}
