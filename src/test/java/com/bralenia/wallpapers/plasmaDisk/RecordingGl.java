/*
 * Builds a GL10 from a dynamic proxy that logs each call as its name and arguments. It keeps just
 * enough GL state for the asserts: texture names counted from 1, the bound texture and the last
 * vertex pointer. For each glDrawElements it stores a Batch that copies the vertices that draw
 * would use.
 */
package com.bralenia.wallpapers.plasmaDisk;

import java.lang.reflect.Proxy;
import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/** A GL10 that keeps what reaches it: each call, and each indexed draw with its vertices. */
class RecordingGl {
	static class Batch {
		int texture;
		int quads;
		float[] vertices;

		/** Centre of a quad's four vertices of 9 floats. */
		float[] centre(int quad) {
			float x = 0, y = 0;
			for (int k = 0; k < 4; k++) {
				// Vertex k of a quad starts at float (quad * 4 + k) * 9; floats 0 and 1 are x and
				// y, so quad 1 reads floats 36, 45, 54 and 63.
				x += vertices[(quad * 4 + k) * 9] / 4;
				y += vertices[(quad * 4 + k) * 9 + 1] / 4;
			}
			return new float[] { x, y };
		}
	}

	final List<String> calls = new ArrayList<>();
	final List<Batch> batches = new ArrayList<>();
	int boundTexture, lastTexture;
	FloatBuffer vertexPointer;

	final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
			new Class<?>[] { GL10.class }, (proxy, method, args) -> {
				StringBuilder call = new StringBuilder(method.getName());
				for (Object arg : args == null ? new Object[0] : args) {
					// Buffers appear as @position, so asserts can name an attribute's offset: @3
					// for colour, @7 for texture coordinates.
					call.append(' ').append(arg instanceof Buffer ? "@" + ((Buffer) arg).position()
							: arg instanceof int[] ? Arrays.toString((int[]) arg) : arg);
				}
				calls.add(call.toString());
				switch (method.getName()) {
				// Writes ++lastTexture into the slot the caller passed, so the ids follow load
				// order.
				case "glGenTextures":
					((int[]) args[1])[(int) args[2]] = ++lastTexture;
					break;
				case "glBindTexture":
					boundTexture = (int) args[1];
					break;
				case "glVertexPointer":
					vertexPointer = (FloatBuffer) args[3];
					break;
				case "glDrawElements":
					Batch batch = new Batch();
					batch.texture = boundTexture;
					// Six indices make a quad, so a 48-index draw gives 8 quads.
					batch.quads = (int) args[1] / 6;
					batch.vertices = new float[batch.quads * 4 * 9];
					// duplicate leaves the caller's buffer position alone, and reading from 0
					// assumes each quad is four consecutive vertices.
					vertexPointer.duplicate().position(0).get(batch.vertices);
					batches.add(batch);
					break;
				}
				// A proxy must return a non-null value for an int method, or unboxing throws; void
				// methods get null.
				return method.getReturnType() == int.class ? (Object) 0 : null;
			});
}
