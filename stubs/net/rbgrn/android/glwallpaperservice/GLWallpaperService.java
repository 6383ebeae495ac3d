/*
 * Stand-in for the GLWallpaperService library, which no registry serves: not that library, and
 * no EGL context or GL thread. A GLEngine hands the wallpaper host's surface calls on to its
 * Renderer on the calling thread, draws one frame for each requestRender() while a surface
 * exists and one when the surface takes its size, as a GL thread does, and turns visibility into
 * onResume() and onPause(). The GL10 it gives the renderer
 * stands in for the device: every call does nothing, and a call that asks for a number gets 0.
 */
package net.rbgrn.android.glwallpaperservice;

import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public abstract class GLWallpaperService extends WallpaperService {

	public interface Renderer {
		void onSurfaceCreated(GL10 gl, EGLConfig config);

		void onSurfaceChanged(GL10 gl, int width, int height);

		void onDrawFrame(GL10 gl);
	}

	public class GLEngine extends Engine {
		public static final int RENDERMODE_WHEN_DIRTY = 0;

		private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
				new Class<?>[] { GL10.class },
				(proxy, method, args) -> method.getReturnType() == int.class ? (Object) 0 : null);
		private Renderer renderer;
		private boolean hasSurface = false;

		public void setRenderer(Renderer renderer) {
			this.renderer = renderer;
		}

		/** Frames are only drawn on request here, so the mode changes nothing. */
		public void setRenderMode(int renderMode) {
		}

		public void requestRender() {
			if (hasSurface) {
				renderer.onDrawFrame(gl);
			}
		}

		public void onPause() {
		}

		public void onResume() {
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			if (visible) {
				onResume();
			} else {
				onPause();
			}
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			hasSurface = true;
			renderer.onSurfaceCreated(gl, null);
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			renderer.onSurfaceChanged(gl, width, height);
			requestRender();
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			hasSurface = false;
		}
	}
}
