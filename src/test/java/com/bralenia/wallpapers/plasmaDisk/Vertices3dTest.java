/*
 * Checks Vertices3d against the recording GL. One quad of 36 floats, with colour and texture
 * coordinates, is bound, drawn with its six indices and unbound. This must give the interleaved
 * pointer setup, a single draw of 6 short indices, and the same floats read back.
 */
package com.bralenia.wallpapers.plasmaDisk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class Vertices3dTest {
	@Test
	public void bindsInterleavedVerticesAndDrawsTheIndices() {
		RecordingGl gl = new RecordingGl();
		Vertices3d vertices = new Vertices3d(gl.gl, 4, 6, true, true);
		float[] quad = new float[36];
		for (int i = 0; i < quad.length; i++) {
			// Each float equals its index, so any float read from the wrong place fails the array
			// compare.
			quad[i] = i;
		}
		vertices.setVertices(quad, 0, 36);
		vertices.setIndices(new short[] { 0, 1, 2, 2, 3, 0 }, 0, 6);
		vertices.bind();
		// Mode 4 is GL_TRIANGLES.
		vertices.draw(4, 0, 6);
		vertices.unbind();
		// Stride 36 bytes: colour starts at float 3 and texture coordinates at float 7.
		assertTrue(gl.calls.containsAll(List.of("glVertexPointer 3 5126 36 @0",
				"glColorPointer 4 5126 36 @3", "glTexCoordPointer 2 5126 36 @7",
				"glDrawElements 4 6 5123 @0", "glDisableClientState 32888")));
		// 5126 is GL_FLOAT, 5123 is GL_UNSIGNED_SHORT and 32888 is GL_TEXTURE_COORD_ARRAY.
		assertEquals(1, gl.batches.get(0).quads);
		assertArrayEquals(quad, gl.batches.get(0).vertices, 0);
	}
}
