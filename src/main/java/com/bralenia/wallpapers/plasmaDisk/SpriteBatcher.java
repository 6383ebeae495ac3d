package com.bralenia.wallpapers.plasmaDisk;

import javax.microedition.khronos.opengles.GL10;

public class SpriteBatcher {
	static final float TO_RADIANS = (float) (Math.PI / 180);
	final GL10 gl;
	final float[] verticesBuffer;
	final Vertices3d vertices;
	int bufferIndex;
	int numSprites;

	public SpriteBatcher(GL10 gl, int maxSprites) {
		this.gl = gl;
		// Each sprite is 4 vertices of x, y, z, r, g, b, a, u, v, drawn as 2 triangles.
		verticesBuffer = new float[maxSprites * 4 * 9];
		vertices = new Vertices3d(gl, maxSprites * 4, maxSprites * 6, true, true);
		short[] indices = new short[maxSprites * 6];
		for (int i = 0, j = 0; i < indices.length; i += 6, j += 4) {
			indices[i] = (short) j;
			indices[i + 1] = (short) (j + 1);
			indices[i + 2] = (short) (j + 2);
			indices[i + 3] = (short) (j + 2);
			indices[i + 4] = (short) (j + 3);
			indices[i + 5] = (short) j;
		}
		vertices.setIndices(indices, 0, indices.length);
	}

	public void beginBatch(Texture texture) {
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture.textureId);
		numSprites = 0;
		bufferIndex = 0;
	}

	public void endBatch() {
		vertices.setVertices(verticesBuffer, 0, bufferIndex);
		vertices.bind();
		vertices.draw(GL10.GL_TRIANGLES, 0, numSprites * 6);
		vertices.unbind();
	}

	/**
	 * Adds a width x height quad of the region, tinted r, g, b, a. Its centre sits offsetX,
	 * offsetY from (x, y), and the quad turns about (x, y) by angle degrees, counted
	 * counter-clockwise from straight down: the offset then points down at 0, right at 90 and
	 * up at 180, as the touch bolt's angle is measured. A negative width mirrors the sprite.
	 */
	public void drawSprite(float x, float y, float r, float g, float b, float a, float width,
			float height, float offsetX, float offsetY, float angle, TextureRegion region) {
		float radians = (angle + 180) * TO_RADIANS;
		float cos = (float) Math.cos(radians);
		float sin = (float) Math.sin(radians);
		// Corners counter-clockwise from the bottom left.
		for (int corner = 0; corner < 4; corner++) {
			boolean right = corner == 1 || corner == 2;
			boolean top = corner >= 2;
			float localX = offsetX + (right ? width : -width) / 2;
			float localY = offsetY + (top ? height : -height) / 2;
			verticesBuffer[bufferIndex++] = x + localX * cos - localY * sin;
			verticesBuffer[bufferIndex++] = y + localX * sin + localY * cos;
			verticesBuffer[bufferIndex++] = 0;
			verticesBuffer[bufferIndex++] = r;
			verticesBuffer[bufferIndex++] = g;
			verticesBuffer[bufferIndex++] = b;
			verticesBuffer[bufferIndex++] = a;
			verticesBuffer[bufferIndex++] = right ? region.u2 : region.u1;
			verticesBuffer[bufferIndex++] = top ? region.v1 : region.v2;
		}
		numSprites++;
	}
}
