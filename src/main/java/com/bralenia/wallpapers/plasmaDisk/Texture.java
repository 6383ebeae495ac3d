package com.bralenia.wallpapers.plasmaDisk;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import javax.microedition.khronos.opengles.GL10;

public class Texture {
	final GL10 gl;
	final int textureId;
	final int width;
	final int height;

	/**
	 * Loads the bitmap into a new GL texture. The bitmap is read only here: callers recycle it
	 * right after.
	 */
	public Texture(GL10 gl, Bitmap bitmap) {
		this.gl = gl;
		width = bitmap.getWidth();
		height = bitmap.getHeight();
		int[] textureIds = new int[1];
		gl.glGenTextures(1, textureIds, 0);
		textureId = textureIds[0];
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
	}

	/**
	 * GL ignores a name that is already deleted, so a second call is harmless.
	 */
	public void dispose() {
		gl.glDeleteTextures(1, new int[] { textureId }, 0);
	}
}
