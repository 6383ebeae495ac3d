/*
 * Runs an OpenGL live wallpaper that draws rotating, hue-tinted plasma bolt sprites around the
 * screen centre, a bolt and glow under each touching finger, and a pair of glows at the centre.
 * The engine copies shared preferences into fields of the service, and the renderer reads those
 * same fields each frame, so the service fields are the state shared between the engine's
 * callbacks and the GL thread. Frames are driven by a handler loop: each onDrawFrame cancels the
 * pending draw_run, draws, then reposts draw_run after WALLPAPER_SPEED milliseconds. onResume
 * restarts that loop, while onPause and surface teardown cancel it. In dance mode the bolt count
 * follows the sound level read from the SoundMeter.
 */
package com.bralenia.wallpapers.plasmaDisk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import net.rbgrn.android.glwallpaperservice.GLWallpaperService;

public class PlasmaWallpaperService extends GLWallpaperService {
	/**
	 * Shared source for the random sprite rotations, slice choices and colour jitter drawn each
	 * frame.
	 */
	public static final Random rand = new Random();

	/**
	 * Size of the bolt array: bolts 0..7 are drawn from the first atlas and bolts 8..15 from the
	 * second.
	 */
	public static int NUM_BOLTS = 16;

	public static float DECAY_RATE = 1.0f;

	/**
	 * Used as the postDelayed delay in milliseconds between frames; the preference maps to 50 -
	 * speed, so speed 20 gives 30 ms.
	 */
	public static int WALLPAPER_SPEED = 40; // lower is faster.

	/**
	 * Radians-to-degrees factor (180/π), applied to the atan2 result for touch bolts.
	 */
	public static float TO_DEGREES = 57.295776f;

	public static final String SHARED_PREFS_NAME = "PlasmaWallpaperServiceSettings";

	/**
	 * Number of bolts drawn this frame, capped in practice at NUM_BOLTS by the loops. It is
	 * rewritten by preferences (bolt_density + 6), by dance mode (0..8) and by the first frame of
	 * a touch (2).
	 */
	public int VISIBLE_BOLTS = 8;

	/**
	 * Count saved before a touch drops VISIBLE_BOLTS to 2, and restored on ACTION_UP or
	 * ACTION_CANCEL.
	 */
	public int oldNumVisibleBolts = VISIBLE_BOLTS;

	/**
	 * Packed colour; onDrawFrame uses only its red, green and blue bytes, so alpha has no effect
	 * on the clear colour.
	 */
	public int BG_COLOR = 0x00;
	public boolean PREVIEW_MODE = false;
	public boolean IS_PREVIEW = false;
	public boolean DANCE_MODE = true;
	public boolean SPECTRUM_SHIFT = false;
	/**
	 * Colour jitter width: a shift_factor of 50 gives (50 + 20) / 100 * 0.9 = 0.63, and each
	 * jittered channel then falls in [1 - 0.315, 1).
	 */
	public float SPECTRUM_FACTOR = 0.5f;
	public int DANCE_MODE_SENSITIVITY = 50; // 0 -) 100 input from preferences
	public boolean IS_PAUSED = false;
	/**
	 * Hue rotation in degrees passed to loadBitmapWithHue whenever the atlases are built.
	 */
	public int hue = 180;
	public volatile SoundMeter soundMeter = new SoundMeter();
	/**
	 * Asset base name; the renderer loads name + ".png" and name + "_2.png".
	 */
	volatile String plasmaAtlasName = "plasmaAtlas11";
	public boolean ANIMATE_BACKGROUND = false;

	public int bgColorValue = 0;

	GL10 glHandle = null;

	/**
	 * Set by the preference listener and by onDestroy in preview; the next onDrawFrame rebuilds
	 * all three atlases with the current name and hue, then clears it.
	 */
	boolean settingsUpdated = false;

	/* UI Coordinates */
	public float[] touchX = new float[50];
	/**
	 * Indexed by pointer id; positions are in the virtual coordinate space with y flipped so the
	 * origin is bottom-left, matching glOrthof.
	 */
	public float[] touchY = new float[50];
	public boolean[] touched = new boolean[50];

	/**
	 * Virtual drawing size; onSurfaceChanged replaces these defaults so the shorter side spans the
	 * projection and the longer side is 480.
	 */
	public float screenWidth = 320, screenHeight = 480;

	/**
	 * Real surface size in pixels, used to scale touch positions into the virtual space.
	 */
	public int trueScreenWidth, trueScreenHeight;

	/**
	 * firstTouchDown makes the bolt-count swap to 2 happen on only the first frame of a touch;
	 * ACTION_UP re-arms it.
	 */
	public boolean touchDown = false, firstTouchDown = true;

	@Override
	public WallpaperService.Engine onCreateEngine() {
		// Each engine gets its own renderer, but all engines read and write the same service
		// fields.
		return new mEngine(this);
	}

	class mEngine extends GLEngine implements
			SharedPreferences.OnSharedPreferenceChangeListener {

		/**
		 * Preferences
		 */
		private SharedPreferences mPrefs;

		PlasmaRenderer mRenderer;

		/**
		 * The renderer is installed before the render mode is set. Preferences are then read
		 * directly, because the listener ignores a null key.
		 */
		public mEngine(GLWallpaperService glws) {
			super();

			setTouchEventsEnabled(true);
			mRenderer = new PlasmaRenderer(glws, this);

			setRenderer(mRenderer);

			// frames are requested explicitly through draw_run
			setRenderMode(RENDERMODE_WHEN_DIRTY);

			/**
			 * Load Preferences before we start to draw anything
			 */
			mPrefs = PlasmaWallpaperService.this.getSharedPreferences(
					SHARED_PREFS_NAME, Context.MODE_PRIVATE);
			mPrefs.registerOnSharedPreferenceChangeListener(this);
			// With a null key this call changes nothing; the reads below do the actual loading.
			onSharedPreferenceChanged(mPrefs, null);
			hue = mPrefs.getInt("color", 175);
			BG_COLOR = mPrefs.getInt("bg_color", 0x00);
			// bolt_density 5 gives 11 bolts, so three bolts come from the second atlas.
			VISIBLE_BOLTS = (mPrefs.getInt("bolt_density", 5) + 6);
			// A larger speed preference gives a shorter delay: speed 10 gives 40 ms and speed 20
			// gives 30 ms.
			WALLPAPER_SPEED = (30 - mPrefs.getInt("speed", 20) + 20);
			DANCE_MODE = mPrefs.getBoolean("dance_mode", false);
			DANCE_MODE_SENSITIVITY = mPrefs.getInt("sensitivity", 50);
			SPECTRUM_SHIFT = mPrefs.getBoolean("spectrum_shift", false);
			SPECTRUM_FACTOR = ((float) mPrefs.getInt("shift_factor", 50) + 20) / 100 * 0.9f;
			// Reads "atlasName", the key into which the listener copies the plasma_set choice, so
			// a chosen preset survives a restart.
			plasmaAtlasName = mPrefs.getString("atlasName", "plasmaAtlas15");
		}

		@Override
		public void onTouchEvent(MotionEvent e) {
			if (mRenderer != null) {
				// ACTION_DOWN falls through to the pointer-down case and ACTION_UP and
				// ACTION_CANCEL to the pointer-up case, so the first and last finger are handled
				// like any other.
				// Pointer ids index the 50-entry arrays, and only ids 0..9 are drawn.
				int action = e.getAction() & MotionEvent.ACTION_MASK;
				// For pointer up and down events the pointer index is packed into the action bits,
				// and the pointer id is then looked up from that index.
				int pointerIndex = (e.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
				int pointerId = e.getPointerId(pointerIndex);

				switch (action) {
				case MotionEvent.ACTION_DOWN:
					touchDown = true;
				case MotionEvent.ACTION_POINTER_DOWN: {
					// Pixel to virtual space: on a 1080x1920 surface (virtual 270x480), a touch at
					// (540, 480) becomes x = 540/1080*270 = 135 and y = (1 - 480/1920)*480 = 360.
					touched[pointerId] = true;
					touchX[pointerId] = e.getX(pointerIndex)
							/ trueScreenWidth * screenWidth;
					touchY[pointerId] = (1 - e.getY(pointerIndex)
							/ trueScreenHeight)
							* screenHeight;
					break;
				}
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					// The last finger leaving ends the touch and restores the bolt count saved on
					// its first frame.
					touchDown = false;
					firstTouchDown = true;
					VISIBLE_BOLTS = oldNumVisibleBolts;
				case MotionEvent.ACTION_POINTER_UP: {
					// The position is still recorded, but an untouched id is skipped when drawing.
					touched[pointerId] = false;
					touchX[pointerId] = e.getX(pointerIndex)
							/ trueScreenWidth * screenWidth;
					touchY[pointerId] = (1 - e.getY(pointerIndex)
							/ trueScreenHeight)
							* screenHeight;
					break;
				}
				case MotionEvent.ACTION_MOVE: {
					// Move events carry every active pointer, so all of them are updated, not only
					// the one named in the action bits.
					int pointerCount = e.getPointerCount();
					for (int i = 0; i < pointerCount; i++) {
						pointerIndex = i;
						pointerId = e.getPointerId(pointerIndex);
						touchX[pointerId] = e.getX(pointerIndex)
								/ trueScreenWidth * screenWidth;
						touchY[pointerId] = (1 - e.getY(pointerIndex)
								/ trueScreenHeight)
								* screenHeight;
					}
					break;
				}

				}
			}
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);

			if (mRenderer != null) {
				// Pending frame requests are cancelled before the textures are disposed, so no
				// queued frame draws with released textures.
				mRenderer.draw_handler.removeCallbacks(mRenderer.draw_run);
				mRenderer.release();
			}
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);

			if (isPreview()) {
				IS_PREVIEW = true;
			} else {
				IS_PREVIEW = false;
			}
		}

		@Override
		public void onPause() {
			// In preview the wallpaper keeps animating while paused. Otherwise IS_PAUSED makes
			// onDrawFrame return before it reposts, which stops the loop.
			if (!isPreview()) {
				IS_PAUSED = true;
				mRenderer.draw_handler.removeCallbacks(mRenderer.draw_run);
			} else {
				IS_PAUSED = false;
			}
			if (DANCE_MODE) {
				// Stops the recorder only if one exists; when none exists onDrawFrame creates it
				// lazily.
				if (soundMeter.mRecorder != null) {
					soundMeter.stop();
				}
			}
		}

		@Override
		public void onResume() {
			if (!isPreview()) {
				IS_PAUSED = false;
				// One post is enough to restart the loop, because every drawn frame reposts
				// draw_run.
				mRenderer.draw_handler.post(mRenderer.draw_run);
			}
			if (DANCE_MODE) {
				if (soundMeter.mRecorder != null) {
					soundMeter.start();
				}
			}
		}

		public void onSharedPreferenceChanged(SharedPreferences prefs,
				String key) {
			// A null key, as passed from the constructor, does nothing here. For any real key all
			// values below are reread, and key-specific side effects follow.
			if (key != null) {
				/**
				 * So we don't get extra calls to this method while it's
				 * executing
				 */
				prefs.unregisterOnSharedPreferenceChangeListener(this);
				SharedPreferences.Editor editor = prefs.edit();
				hue = prefs.getInt("color", 0);
				BG_COLOR = prefs.getInt("bg_color", 0x00);
				DANCE_MODE = prefs.getBoolean("dance_mode", false);
				DANCE_MODE_SENSITIVITY = prefs.getInt("sensitivity", 50);
				SPECTRUM_SHIFT = prefs.getBoolean("spectrum_shift", false);
				SPECTRUM_FACTOR = ((float) prefs.getInt("shift_factor", 50) + 20) / 100 * 0.9f;
				String atlasName = prefs.getString("plasma_set",
						"plasmaAtlas15");
				plasmaAtlasName = atlasName;
				// The speed is applied only when the speed key itself changed, so preset writes
				// below are not overridden here.
				if (key.equals("speed")) {
					WALLPAPER_SPEED = (30 - prefs.getInt("speed", 20) + 20);
				}
				if (key.equals("visibleBolts")) {
					oldNumVisibleBolts = VISIBLE_BOLTS;
				}
				if (key.equals("shift_factor")) {
					// Pushes the new factor into Bolt's static field, which the renderer also sets
					// when its surface is created.
					Bolt.shiftFactor = SPECTRUM_FACTOR;
				}
				// A colour change needs the atlases rebuilt with the new hue, and that rebuild
				// must happen on the GL thread in onDrawFrame.
				if (key.matches("color")) {
					settingsUpdated = true;
				}
				// A preset writes its hue, speed, density and background both to the fields and
				// back into preferences. Because the listener is unregistered, those writes do not
				// call back into this method.
				if (key.matches("plasma_set")) {
					plasmaAtlasName = atlasName;
					editor.putString("atlasName", atlasName);
					if (plasmaAtlasName.equals("plasmaAtlas11")) {
						hue = 180;
						WALLPAPER_SPEED = 40;
						VISIBLE_BOLTS = 5;
						oldNumVisibleBolts = VISIBLE_BOLTS;
						BG_COLOR = 0x00000000;
						editor.putInt("speed", 10);
						editor.putInt("bolt_density", 2);
						editor.putInt("bg_color", BG_COLOR);
						editor.putInt("color", hue);
					}
					if (plasmaAtlasName.equals("plasmaAtlas9")) {
						hue = 330;
						WALLPAPER_SPEED = 40;
						VISIBLE_BOLTS = 5;
						oldNumVisibleBolts = VISIBLE_BOLTS;
						BG_COLOR = 0x00000000;
						editor.putInt("speed", 10);
						editor.putInt("bolt_density", 2);
						editor.putInt("bg_color", BG_COLOR);
						editor.putInt("color", hue);
					}
					if (plasmaAtlasName.equals("plasmaAtlas13")) {
						hue = 135;
						WALLPAPER_SPEED = 30;
						VISIBLE_BOLTS = 8;
						oldNumVisibleBolts = VISIBLE_BOLTS;
						BG_COLOR = 0x00000000;
						editor.putInt("speed", 20);
						editor.putInt("bolt_density", 5);
						editor.putInt("bg_color", BG_COLOR);
						editor.putInt("color", hue);
					}

					if (plasmaAtlasName.equals("plasmaAtlas14")) {
						hue = 270;
						WALLPAPER_SPEED = 40;
						VISIBLE_BOLTS = 5;
						oldNumVisibleBolts = VISIBLE_BOLTS;
						BG_COLOR = 0x00000000;
						editor.putInt("speed", 10);
						editor.putInt("bolt_density", 2);
						editor.putInt("bg_color", BG_COLOR);
						editor.putInt("color", hue);
					}
					if (plasmaAtlasName.equals("plasmaAtlas15")) {
						hue = 170;
						WALLPAPER_SPEED = 30;
						VISIBLE_BOLTS = 8;
						oldNumVisibleBolts = VISIBLE_BOLTS;
						BG_COLOR = 0x00000000;
						editor.putInt("speed", 20);
						editor.putInt("bolt_density", 5);
						editor.putInt("bg_color", BG_COLOR);
						editor.putInt("color", hue);
					}
					if (plasmaAtlasName.equals("plasmaAtlas16")) {
						hue = 170;
						WALLPAPER_SPEED = 40;
						VISIBLE_BOLTS = 4;
						oldNumVisibleBolts = VISIBLE_BOLTS;
						BG_COLOR = 0xff003344;
						editor.putInt("speed", 10);
						editor.putInt("bolt_density", 1);
						editor.putInt("bg_color", BG_COLOR);
						editor.putInt("color", hue);
					}
					if (plasmaAtlasName.equals("plasmaAtlas23")) {
						hue = 40;
						WALLPAPER_SPEED = 40;
						VISIBLE_BOLTS = 6;
						oldNumVisibleBolts = VISIBLE_BOLTS;
						BG_COLOR = 0xff330060;
						editor.putInt("speed", 10);
						editor.putInt("bolt_density", 3);
						editor.putInt("bg_color", BG_COLOR);
						editor.putInt("color", hue);
					}
					editor.putBoolean("settingChanged", true);
					settingsUpdated = true;
				}
				if (DANCE_MODE) {
					editor.putInt("speedSetting", 0);
				}
				if (key.equals("dance_mode")) {
					if (DANCE_MODE == false) {
						if (soundMeter.mRecorder != null) {
							soundMeter.stop();
						}
					}
				}
				// Commit runs before the density is read below, so a preset's bolt_density takes
				// effect. For example, a density of 2 gives 8 bolts, not the preset's own
				// VISIBLE_BOLTS value.
				editor.commit();
				VISIBLE_BOLTS = (prefs.getInt("bolt_density", 2) + 6);
				prefs.registerOnSharedPreferenceChangeListener(this);
			}
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// Removes the listener so preference changes no longer reach a destroyed engine.
			mPrefs.unregisterOnSharedPreferenceChangeListener(this);

			if (mRenderer != null) {
				mRenderer.draw_handler.removeCallbacks(mRenderer.draw_run);
				mRenderer.release();
			}
			if (isPreview()) {
				// Marks the shared flag so the next frame drawn after a preview closes rebuilds
				// its atlases from the current settings.
				settingsUpdated = true;
			}

			if (soundMeter.mRecorder != null) {
				soundMeter.stop();
			}
		}
	}

	/**
	 * Dance-mode state: amplitude is the raw reading, and scaledAmplitude and lastAmplitude are
	 * the current and previous scaled levels compared each frame.
	 */
	double amplitude, lastAmplitude, beforeLastAmplitude, beforeLastAmplitude2,
			beforeLastAmplitude3, scaledAmplitude;

	/**
	 * Builds the textures and slices when the surface is created, then draws one frame per
	 * draw_run request.
	 */
	public class PlasmaRenderer implements Renderer {

		Bolt[] bolts;

		/**
		 * Atlas 1 and atlas 2 hold the bolt slices for bolts 0..7 and 8..15; atlas 3 holds the
		 * glows and the touch-bolt slices.
		 */
		volatile Texture plasmaAtlas = null;
		volatile Texture plasmaAtlas_2 = null;
		volatile Texture plasmaAtlas_3 = null;

		volatile Bitmap plasmaAtlasBitmap = null;
		volatile Bitmap plasmaAtlasBitmap_2 = null;
		volatile Bitmap plasmaAtlasBitmap_3 = null;

		volatile TextureRegion[] plasmaRegions = null;
		volatile TextureRegion[] plasmaRegions_2 = null;
		volatile TextureRegion[] plasmaRegions_3 = null;

		volatile TextureRegion glowRegion1 = null;
		volatile TextureRegion glowRegion2 = null;

		volatile SpriteBatcher batcher = null;
		Vertices3d clearModel = null;
		public int rot;
		public float touchBoltAngle;
		public float touchBoltSize;
		float color;
		float colorChange = 0.01f;
		public float ratio;

		GLEngine engine;

		public PlasmaRenderer(Context context, GLEngine engine) {
			// The engine is kept so that draw_run can request frames from it.
			this.engine = engine;
		}

		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			// Three bitmaps are tinted by the current hue, uploaded as textures and recycled, so a
			// later hue change needs a full reload in onDrawFrame.
			plasmaAtlasBitmap = loadBitmapWithHue(plasmaAtlasName + ".png", hue);
			plasmaAtlasBitmap_2 = loadBitmapWithHue(plasmaAtlasName + "_2.png",
					hue);
			plasmaAtlasBitmap_3 = loadBitmapWithHue("plasmaAtlasCommon.png",
					hue);

			plasmaRegions = null;
			plasmaRegions_2 = null;
			plasmaRegions_3 = null;
			batcher = null;
			plasmaAtlas = new Texture(gl, plasmaAtlasBitmap);
			plasmaAtlas_2 = new Texture(gl, plasmaAtlasBitmap_2);
			plasmaAtlas_3 = new Texture(gl, plasmaAtlasBitmap_3);

			plasmaAtlasBitmap.recycle();
			plasmaAtlasBitmap_2.recycle();
			plasmaAtlasBitmap_3.recycle();

			// Atlases 1 and 2 are cut into a 4-by-2 grid of 128-wide slices, at x = 0, 128, 256,
			// 384 and y = 0, 256.
			plasmaRegions = new TextureRegion[8];
			plasmaRegions_2 = new TextureRegion[8];
			plasmaRegions_3 = new TextureRegion[7];

			plasmaRegions[0] = new TextureRegion(plasmaAtlas, 0, 0, 128, 255);
			plasmaRegions[1] = new TextureRegion(plasmaAtlas, 128, 0, 128, 255);
			plasmaRegions[2] = new TextureRegion(plasmaAtlas, 256, 0, 128, 255);
			plasmaRegions[3] = new TextureRegion(plasmaAtlas, 384, 0, 128, 255);
			plasmaRegions[4] = new TextureRegion(plasmaAtlas, 0, 256, 128, 255);
			plasmaRegions[5] = new TextureRegion(plasmaAtlas, 128, 256, 128,
					255);
			plasmaRegions[6] = new TextureRegion(plasmaAtlas, 256, 256, 128,
					255);
			plasmaRegions[7] = new TextureRegion(plasmaAtlas, 384, 256, 128,
					255);

			plasmaRegions_2[0] = new TextureRegion(plasmaAtlas_2, 0, 0, 128,
					255);
			plasmaRegions_2[1] = new TextureRegion(plasmaAtlas_2, 128, 0, 128,
					255);
			plasmaRegions_2[2] = new TextureRegion(plasmaAtlas_2, 256, 0, 128,
					255);
			plasmaRegions_2[3] = new TextureRegion(plasmaAtlas_2, 384, 0, 128,
					255);
			plasmaRegions_2[4] = new TextureRegion(plasmaAtlas_2, 0, 256, 128,
					255);
			plasmaRegions_2[5] = new TextureRegion(plasmaAtlas_2, 128, 256,
					128, 255);
			plasmaRegions_2[6] = new TextureRegion(plasmaAtlas_2, 256, 256,
					128, 255);
			plasmaRegions_2[7] = new TextureRegion(plasmaAtlas_2, 384, 256,
					128, 255);

			// The common atlas uses its first column for the two glows and its other seven cells
			// for touch-bolt slices.
			glowRegion1 = new TextureRegion(plasmaAtlas_3, 1, 1, 126, 126);
			glowRegion2 = new TextureRegion(plasmaAtlas_3, 0, 128, 128, 128);
			plasmaRegions_3[0] = new TextureRegion(plasmaAtlas_3, 128, 0, 128,
					255);
			plasmaRegions_3[1] = new TextureRegion(plasmaAtlas_3, 256, 0, 128,
					255);
			plasmaRegions_3[2] = new TextureRegion(plasmaAtlas_3, 384, 0, 128,
					255);
			plasmaRegions_3[3] = new TextureRegion(plasmaAtlas_3, 0, 256, 128,
					255);
			plasmaRegions_3[4] = new TextureRegion(plasmaAtlas_3, 128, 256,
					128, 255);
			plasmaRegions_3[5] = new TextureRegion(plasmaAtlas_3, 256, 256,
					128, 255);
			plasmaRegions_3[6] = new TextureRegion(plasmaAtlas_3, 384, 256,
					128, 255);

			batcher = new SpriteBatcher(gl, 100);
			bolts = new Bolt[NUM_BOLTS];
			for (int i = 0; i < NUM_BOLTS; i++) {
				bolts[i] = new Bolt(160, 240);
			}
			bolts[0].setNumBolts(NUM_BOLTS);
			// Only a start value; onDrawFrame sets the clear colour from BG_COLOR every frame.
			gl.glClearColorx(0, 0, 0, 255);

			gl.glEnable(GL10.GL_BLEND);
			gl.glEnable(GL10.GL_TEXTURE_2D);
			// Additive blending (GL_ONE, GL_ONE) makes overlapping bolts and glows brighten each
			// other instead of covering them.
			gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE);

			clearModel = new Vertices3d(gl, 4, 12, true, false);

			Bolt.shiftFactor = SPECTRUM_FACTOR;
		}

		/**
		 * A plain Handler binds to the looper of the thread that constructs the renderer, so
		 * draw_run runs there and not on the GL thread.
		 */
		private Handler draw_handler = new Handler();

		/**
		 * With RENDERMODE_WHEN_DIRTY, these render requests are the only thing that produces new
		 * frames.
		 */
		public final Runnable draw_run = new Runnable() {
			public void run() {
				engine.requestRender();
			}
		};

		public void onDrawFrame(GL10 gl) {
			glHandle = gl;

			// Clears any request still queued, so each frame leaves exactly one pending request,
			// which it posts at the end.
			draw_handler.removeCallbacks(draw_run);

			// Returning here skips the repost, so a paused wallpaper stops drawing until onResume
			// posts again.
			if (IS_PAUSED && !IS_PREVIEW) {
				return;
			}
			// For example, 0xff003344 gives a clear colour of (0, 0.2, about 0.267).
			gl.glClearColor(((BG_COLOR >> 16) & 0xFF) / 255f,
					((BG_COLOR >> 8) & 0xFF) / 255f,
					(BG_COLOR & 0xFF) / 255f, 1.0f);
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
			if (settingsUpdated) {
				plasmaAtlas.dispose();
				plasmaAtlas_2.dispose();
				plasmaAtlas_3.dispose();
				plasmaAtlasBitmap = loadBitmapWithHue(plasmaAtlasName + ".png",
						hue);
				plasmaAtlasBitmap_2 = loadBitmapWithHue(plasmaAtlasName
						+ "_2.png", hue);
				plasmaAtlasBitmap_3 = loadBitmapWithHue("plasmaAtlasCommon.png",
						hue);
				while (plasmaAtlasBitmap == null || plasmaAtlasBitmap_2 == null
						|| plasmaAtlasBitmap_3 == null) {
				}
				plasmaAtlas = new Texture(gl, plasmaAtlasBitmap);
				plasmaAtlas_2 = new Texture(gl, plasmaAtlasBitmap_2);
				plasmaAtlas_3 = new Texture(gl, plasmaAtlasBitmap_3);

				plasmaAtlasBitmap.recycle();
				plasmaAtlasBitmap_2.recycle();
				plasmaAtlasBitmap_3.recycle();
				settingsUpdated = false;
			}

			// Equivalent to dance mode being on while either not paused or in preview.
			if ((DANCE_MODE && !IS_PAUSED) || (DANCE_MODE && IS_PREVIEW)) {
				if (soundMeter.mRecorder != null) {
					try {
						amplitude = soundMeter.getAmplitude();
					} catch (IllegalStateException e) {
						amplitude = 0;
					}
					if (amplitude > 0) {
						// With sensitivity 50 the multiplier is 50/100*30 + 8 = 23; a reading of
						// 0.2 gives 4.6, so 4 bolts, and 0.5 gives 11.5, capped to 8.
						scaledAmplitude = amplitude
								* (DANCE_MODE_SENSITIVITY / 100.0 * 30.0 + 8.0);
						VISIBLE_BOLTS = (int) scaledAmplitude;
						if (VISIBLE_BOLTS > 8) {
							VISIBLE_BOLTS = 8;
						}
						// When the level falls, each bolt's delay is zeroed and it is advanced one
						// extra step.
						if (scaledAmplitude < lastAmplitude) {
							for (int i = 0; i < NUM_BOLTS; i++) {
								bolts[i].delay = 0.0f;
								bolts[i].update();
							}
						}
						lastAmplitude = scaledAmplitude;
					} else {
						// A zero reading right after a level below 1 hides all bolts; otherwise
						// the previous level, capped at 8, stays as the bolt count.
						if (scaledAmplitude > 0 && scaledAmplitude < 1) {
							VISIBLE_BOLTS = 0;
							for (int i = 0; i < NUM_BOLTS; i++) {
								bolts[i].delay = 0.0f;
								bolts[i].update();
							}
						} else {
							VISIBLE_BOLTS = (int) Math.min(lastAmplitude, 8);
						}
					}
				} else {
					// No recorder yet, so this frame starts one and readings begin on later
					// frames.
					soundMeter.start();
				}
			}
			if (touchDown) {
				if (firstTouchDown) {
					// Outside dance mode the first touch frame saves the count and shows only 2
					// bolts; in dance mode the sound level keeps control.
					if (!DANCE_MODE) {
						oldNumVisibleBolts = VISIBLE_BOLTS;
						VISIBLE_BOLTS = 2;
					}
					firstTouchDown = false;
				}
			}

			// Each drawn bolt is advanced after it is drawn, so hidden bolts stay frozen. For 11
			// visible bolts this draws 8 from atlas 1 and 3 from atlas 2; region % 8 keeps the
			// index inside the 8 slices.
			if (VISIBLE_BOLTS > 0) {
				batcher.beginBatch(plasmaAtlas);
				for (int i = 0; i < 8; i++) {
					if (i < VISIBLE_BOLTS) {
						if (SPECTRUM_SHIFT) {
							batcher.drawSprite(screenWidth / 2, screenHeight / 2, bolts[i].r,
									bolts[i].g, bolts[i].b,
									1f,
									bolts[i].flipped * 145, 290, 0, 143,
									bolts[i].angle,
									plasmaRegions[bolts[i].region % 8]);
						} else {
							batcher.drawSprite(screenWidth / 2, screenHeight / 2, 1, 1, 1,
									1f,
									bolts[i].flipped * 145, 290, 0, 143,
									bolts[i].angle,
									plasmaRegions[bolts[i].region % 8]);
						}
						bolts[i].update();
					} else {
						break;
					}
				}
				batcher.endBatch();

				if (VISIBLE_BOLTS > 8) {
					batcher.beginBatch(plasmaAtlas_2);
					for (int i = 8; i < NUM_BOLTS; i++) {
						if (i < VISIBLE_BOLTS) {
							if (SPECTRUM_SHIFT) {
								batcher.drawSprite(screenWidth / 2, screenHeight / 2,
										bolts[i].r, bolts[i].g, bolts[i].b,
										1f,
										bolts[i].flipped * 145, 290, 0, 143,
										bolts[i].angle,
										plasmaRegions_2[bolts[i].region % 8]);
							} else {
								batcher.drawSprite(screenWidth / 2, screenHeight / 2, 1,
										1, 1,
										1f,
										bolts[i].flipped * 145, 290, 0, 143,
										bolts[i].angle,
										plasmaRegions_2[bolts[i].region % 8]);
							}
							bolts[i].update();
						} else {
							break;
						}
					}
					batcher.endBatch();
				}
			}

			batcher.beginBatch(plasmaAtlas_3);
			// Only pointer ids 0..9 get a touch bolt and two glows.
			for (int i = 0; i < 10; i++) {
				if (touched[i]) {
					int rotation = rand.nextInt(360);
					// atan2(dx, cy - y) gives the angle between the centre and the finger, shifted
					// into [0, 360). With the centre at (135, 240), a touch at (255, 240) gives
					// 90°, a touch at (135, 360) gives 180°, and both are 120 units away.
					touchBoltAngle = (float) (Math.atan2(touchX[i]
							- (screenWidth / 2), (screenHeight / 2)
							- touchY[i]))
							* TO_DEGREES;
					if (touchBoltAngle < 0) {
						touchBoltAngle += 360;
					}
					float distX = (screenWidth / 2) - touchX[i];
					float distY = (screenHeight / 2) - touchY[i];
					touchBoltSize = (float) Math.sqrt(distX * distX + distY * distY);
					if (SPECTRUM_SHIFT) {
						batcher.drawSprite(screenWidth / 2, screenHeight / 2, // Not
																				// the
																				// same
																				// size/spot
																				// as
																				// touch!
								rand.nextFloat() * (SPECTRUM_FACTOR * 0.5f) + (1.0f - SPECTRUM_FACTOR * 0.5f),
								rand.nextFloat() * (SPECTRUM_FACTOR * 0.5f) + (1.0f - SPECTRUM_FACTOR * 0.5f),
								rand.nextFloat() * (SPECTRUM_FACTOR * 0.5f) + (1.0f - SPECTRUM_FACTOR * 0.5f), 1f, // spectrumshift
								145, touchBoltSize, 0, touchBoltSize / 2,
								touchBoltAngle,
								plasmaRegions_3[rand.nextInt(7)]);
						batcher.drawSprite(touchX[i], touchY[i], rand.nextFloat() * (SPECTRUM_FACTOR * 0.5f) + (1.0f - SPECTRUM_FACTOR * 0.5f),
								rand.nextFloat() * (SPECTRUM_FACTOR * 0.5f) + (1.0f - SPECTRUM_FACTOR * 0.5f), 
								rand.nextFloat() * (SPECTRUM_FACTOR * 0.5f) + (1.0f - SPECTRUM_FACTOR * 0.5f), 1f, // spectrumshift
								200, 200, 0, 0, rand.nextInt(360), // circular spectrum shift
								glowRegion2);
						batcher.drawSprite(touchX[i], touchY[i],rand.nextFloat() * (SPECTRUM_FACTOR * 0.5f) + (1.0f - SPECTRUM_FACTOR * 0.5f),
								rand.nextFloat() * (SPECTRUM_FACTOR * 0.5f) + (1.0f - SPECTRUM_FACTOR * 0.5f), 
								rand.nextFloat() * (SPECTRUM_FACTOR * 0.5f) + (1.0f - SPECTRUM_FACTOR * 0.5f), 1f, // spectrumshift
								230, 230, 0, 0, rotation, glowRegion1);
					} else {
						batcher.drawSprite(screenWidth / 2, screenHeight / 2, 1, 1, 1,
								1f, 145, touchBoltSize, 0, touchBoltSize / 2,
								touchBoltAngle,
								plasmaRegions_3[rand.nextInt(7)]);
						batcher.drawSprite(touchX[i], touchY[i], 1, 1, 1, 1f, 200,
								200, 0, 0, rand.nextInt(360), glowRegion2);
						batcher.drawSprite(touchX[i], touchY[i], 1, 1, 1, 1f, 230,
								230, 0, 0, rotation, glowRegion1);
					}
				}
			}
			// The two centre glows are drawn every frame, touch or not, with a fresh random
			// rotation each.
			if (SPECTRUM_SHIFT) {
				batcher.drawSprite(screenWidth / 2, screenHeight / 2, rand.nextFloat() * (SPECTRUM_FACTOR * 0.5f) + (1.0f - SPECTRUM_FACTOR * 0.5f),
						rand.nextFloat() * (SPECTRUM_FACTOR * 0.5f) + (1.0f - SPECTRUM_FACTOR * 0.5f),
						rand.nextFloat() * (SPECTRUM_FACTOR * 0.5f) + (1.0f - SPECTRUM_FACTOR * 0.5f), 1.0f, // spectrumshift
						128, 128, 0, 0, rand.nextFloat() * 360, glowRegion1);
				batcher.drawSprite(screenWidth / 2, screenHeight / 2, rand.nextFloat() * (SPECTRUM_FACTOR * 0.5f) + (1.0f - SPECTRUM_FACTOR * 0.5f),
						rand.nextFloat() * (SPECTRUM_FACTOR * 0.5f)	+ (1.0f - SPECTRUM_FACTOR * 0.5f),
						rand.nextFloat() * (SPECTRUM_FACTOR * 0.5f) + (1.0f - SPECTRUM_FACTOR * 0.5f), 1.0f, // spectrumshift
						128, 128, 0, 0, rand.nextInt(360), glowRegion2); // circularspectrumshift
			} else {
				batcher.drawSprite(screenWidth / 2, screenHeight / 2, 1, 1, 1, 1f,
						128, 128, 0, 0, rand.nextFloat() * 360, glowRegion1);
				batcher.drawSprite(screenWidth / 2, screenHeight / 2, 1, 1, 1, 1f,
						128, 128, 0, 0, rand.nextInt(360), glowRegion2);
			}
			batcher.endBatch();

			// Schedules the next frame; a larger WALLPAPER_SPEED means fewer frames per second.
			draw_handler.postDelayed(draw_run, WALLPAPER_SPEED);
		}

		public void onSurfaceChanged(GL10 gl, int width, int height) {
			gl.glViewport(0, 0, width, height);
			// The shorter side is scaled from 480 by the aspect ratio: 1080x1920 gives 270x480,
			// and 1920x1080 gives 480x270.
			ratio = (float) width / height;
			// Take into account device orientation
			trueScreenHeight = height;
			trueScreenWidth = width;

			if (height > width) {
				screenHeight = 480;
				screenWidth = ratio * 480;
			} else {
				screenHeight = 480 / ratio;
				screenWidth = 480;
			}

			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glLoadIdentity();
			// Origin at the bottom-left, which is why touch y values are flipped.
			gl.glOrthof(0, screenWidth, 0, screenHeight, -1, 1);
		}

		public void release() {
			// Assumes onSurfaceCreated has already built the textures.
			plasmaAtlas.dispose();
			plasmaAtlas_2.dispose();
			plasmaAtlas_3.dispose();
			batcher = null;
			plasmaRegions = null;
			plasmaRegions_2 = null;
			plasmaRegions_3 = null;
			System.gc();
		}
	}

	// Loads a bitmap from the assets and rotates its hue
	public Bitmap loadBitmapWithHue(String texturename, int hue) {
		InputStream iStream = null;
		Bitmap texBM = null;
		AssetManager assetManager = getApplicationContext().getAssets();
		try {
			iStream = assetManager.open(texturename);
			texBM = BitmapFactory.decodeStream(iStream);
		} catch (IOException e) {
			throw new RuntimeException("Couldn't load texture'" + texturename
					+ "'", e);
		} finally {
			if (iStream != null) {
				try {
					iStream.close();
				} catch (IOException e) {
				}
			}
		}
		float red, green, blue;
		float rF, gF, bF;
		int rOut, gOut, bOut;
		float V = 1.0f, S = 1.0f, VSU, VSW;
		rOut = gOut = bOut = 0;

		int x, y, size;
		int[] pix;
		int bmpW = texBM.getWidth();
		int bmpH = texBM.getHeight();
		size = bmpW * bmpH;
		pix = new int[size];

		float a;

		texBM.getPixels(pix, 0, bmpW, 0, 0, bmpW, bmpH);
		for (y = 0; y < bmpH; y++) {
			for (x = 0; x < bmpW; x++) {
				a = (pix[x + y * bmpW] >> 24) & 0xFF;
				// fully transparent pixels keep the last computed color
				if (a != 0) {
					red = Color.red(pix[x + y * bmpW]);
					green = Color.green(pix[x + y * bmpW]);
					blue = Color.blue(pix[x + y * bmpW]);
					
					// Only the local parameter changes: a hue of 0 becomes 1 and rotates by 359°.
					// A hue of 360 rotates by 0°, where the matrix is the identity.
					if (hue == 0) {
						hue = 1;
					}
					
					// At hue 180, VSU is -1 and VSW is about 0, so pure red (255, 0, 0) maps to
					// about (-102, 152, 153), which is clamped to (0, 152, 153).
					VSU = (V * S * (float) Math.cos((float) (((360 - hue) * Math.PI) / 180.0f)));
					VSW = (V * S * (float) Math.sin((float) ((((360 - hue) * Math.PI) / 180.0f))));

					rF = (float) (((.299 * V + .701 * VSU + .168 * VSW) * red)
							+ ((.587 * V - .587 * VSU + .330 * VSW) * green) + ((.114 * V
							- .114 * VSU - .497 * VSW) * blue));
					gF = (float) (((.299 * V - .299 * VSU - .328 * VSW) * red)
							+ ((.587 * V + .413 * VSU + .035 * VSW) * green) + ((.114 * V
							- .114 * VSU + .292 * VSW) * blue));
					bF = (float) (((.299 * V - .3 * VSU + 1.25 * VSW) * red)
							+ ((.587 * V - .588 * VSU - 1.05 * VSW) * green) + ((.114 * V
							+ .886 * VSU - .203 * VSW) * blue));

					rOut = Math.round(rF);
					gOut = Math.round(gF);
					bOut = Math.round(bF);

					// The matrix can overshoot either way, so each channel is clamped into 0..255
					// before packing.
					if (rOut < 0) {
						rOut = 0;
					}
					if (gOut < 0) {
						gOut = 0;
					}
					if (bOut < 0) {
						bOut = 0;
					}
					if (rOut > 255) {
						rOut = 255;
					}
					if (gOut > 255) {
						gOut = 255;
					}
					if (bOut > 255) {
						bOut = 255;
					}
				}
				// The source alpha is kept, so transparency and glow edges are preserved.
				pix[x + y * bmpW] = Color.argb((int) a, rOut, gOut, bOut);
			}
		}
		// The tinted pixels are written into a new ARGB_8888 bitmap, which is returned in place of
		// the decoded one.
		texBM = Bitmap.createBitmap(bmpW, bmpH, Bitmap.Config.ARGB_8888);
		texBM.setPixels(pix, 0, bmpW, 0, 0, bmpW, bmpH);
		pix = null;
		return texBM;
	}
}
