package com.bralenia.wallpapers.plasmaDisk;

public class TextureRegion {
	final float u1, v1;
	final float u2, v2;

	/**
	 * x, y, width and height are in pixels of the texture and are kept as texture coordinates:
	 * on a 512-wide atlas, x = 128 gives u1 = 0.25.
	 */
	public TextureRegion(Texture texture, float x, float y, float width, float height) {
		u1 = x / texture.width;
		v1 = y / texture.height;
		u2 = u1 + width / texture.width;
		v2 = v1 + height / texture.height;
	}
}
