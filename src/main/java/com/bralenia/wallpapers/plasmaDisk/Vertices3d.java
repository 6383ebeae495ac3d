/*
 * Packs interleaved vertex data (position, optional RGBA color, optional texture coordinates) and
 * optional 16-bit indices into direct native-order buffers for OpenGL ES 1.x. Callers fill them
 * with setVertices and setIndices, call bind() to point the client arrays into them, draw() as
 * often as needed, then unbind().
 */
package com.bralenia.wallpapers.plasmaDisk;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

public class Vertices3d {
	final GL10 gl;
    final int vertexSize;
    final FloatBuffer vertices;
    final ShortBuffer indices;
    final boolean hasColor;
    final boolean hasTexCoords;
    
    public Vertices3d(GL10 gl, int maxVertices, int maxIndices, boolean hasColor, boolean hasTexCoords) {
            this.gl = gl;
            this.hasColor = hasColor;
            this.hasTexCoords = hasTexCoords;
            // Stride in bytes: 3 position floats plus 4 color and 2 texture floats when present,
            // times 4 bytes; with color and no texture that is 28.
            vertexSize = (3 + (hasColor?4:0) + (hasTexCoords?2:0)) * 4;

            ByteBuffer buffer = ByteBuffer.allocateDirect(maxVertices * vertexSize);
            buffer.order(ByteOrder.nativeOrder());
            vertices = buffer.asFloatBuffer();

            if(maxIndices > 0) {
                    buffer = ByteBuffer.allocateDirect(maxIndices * Short.SIZE / 8);
                    buffer.order(ByteOrder.nativeOrder());
                    indices = buffer.asShortBuffer();
            } else {
                    indices = null;
            }
    }
    
    /**
     * offset and length count floats, not vertices; flip() sets the limit to what was written and
     * rewinds to 0.
     */
    public void setVertices(float[] vertices, int offset, int length) {
    	this.vertices.clear();
    	this.vertices.put(vertices, offset, length);
    	this.vertices.flip();
    }

    public void setIndices(short[] indices, int offset, int length) {
            this.indices.clear();
            this.indices.put(indices, offset, length);
            this.indices.flip();
    }
    
    public void bind() {
    	gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
    	
    	vertices.position(0);
    	gl.glVertexPointer(3, GL10.GL_FLOAT, vertexSize, vertices);
    	if(hasColor) {
            gl.glEnableClientState(GL10.GL_COLOR_ARRAY);                    
            // Position counts floats, so 3 skips x,y,z and 7 also skips the color; the stride
            // keeps each pointer on the same field of every vertex.
            vertices.position(3);
            gl.glColorPointer(4, GL10.GL_FLOAT, vertexSize, vertices);
    	}

    	if(hasTexCoords) {
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);                    
            vertices.position(hasColor?7:3);
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, vertexSize, vertices);
    	}
    }
    
    public void draw(int primitiveType, int offset, int numVertices) {
            if(indices != null) {
            	// Here offset selects the first index and numVertices is the index count; without
            	// indices both select vertices directly.
            	indices.position(offset);
            	gl.glDrawElements(primitiveType, numVertices, GL10.GL_UNSIGNED_SHORT, indices);
            } else {
            	gl.glDrawArrays(primitiveType, offset, numVertices);
            }
    }
    
    /**
     * The vertex array stays enabled; only the optional arrays are turned off.
     */
    public void unbind() {
            if(hasTexCoords)
                    gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            if(hasColor)
                    gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
    }
	
}
