package com.bralenia.wallpapers.plasmaDisk;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/** The mic's stand-in: MediaRecorder reports the peak level that the test sets. */
@Implements(MediaRecorder.class)
public class ShadowMic extends ShadowMediaRecorder {
	public static int level = 0;

	@Implementation
	protected int getMaxAmplitude() {
		return level;
	}
}
