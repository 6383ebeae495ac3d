package com.bralenia.wallpapers.plasmaDisk;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * The mic's stand-in: MediaRecorder reports the peak level that the test sets. As on a device,
 * start needs a prepared recorder; while busy, prepare and stop fail.
 */
@Implements(MediaRecorder.class)
public class ShadowMic extends ShadowMediaRecorder {
	public static int level = 0;
	public static boolean busy = false;
	public static ShadowMic last;

	@Implementation
	protected int getMaxAmplitude() {
		return level;
	}

	@Implementation
	protected void prepare() {
		last = this;
		if (busy) {
			throw new IllegalStateException("mic busy");
		}
		super.prepare();
	}

	@Implementation
	protected void start() {
		if (getState() != STATE_PREPARED) {
			throw new IllegalStateException("not prepared");
		}
		super.start();
	}

	@Implementation
	protected void stop() {
		super.stop();
		if (busy) {
			throw new RuntimeException("stop failed");
		}
	}
}
