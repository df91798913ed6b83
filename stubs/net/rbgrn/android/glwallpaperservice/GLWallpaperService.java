/*
 * Stand-in for the GL wallpaper base library (net.rbgrn.android.glwallpaperservice), which no
 * registry serves. The GPU is not rebuilt: it sets up no EGL. The engine calls its renderer's
 * onSurfaceCreated and onSurfaceChanged as the surface comes, and onDrawFrame about 30 times a
 * second on the main thread while it is visible. The GL10 it hands over draws nothing; it keeps
 * each call it gets in glCalls, answers glGenTextures with new names, and 0, false or null
 * otherwise.
 */
package net.rbgrn.android.glwallpaperservice;

import android.os.Handler;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public abstract class GLWallpaperService extends WallpaperService {

	public interface Renderer {
		void onSurfaceCreated(GL10 gl, EGLConfig config);

		void onSurfaceChanged(GL10 gl, int width, int height);

		void onDrawFrame(GL10 gl);
	}

	public class GLEngine extends Engine {
		public static final int RENDERMODE_CONTINUOUSLY = 1;

		private int textureCount;
		// Each GL call as "name [arguments]", in order.
		public final List<String> glCalls = new ArrayList<String>();
		public final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
				new Class<?>[] { GL10.class }, (proxy, method, args) -> {
					String name = method.getName();
					if (method.getDeclaringClass() == Object.class) {
						return name.equals("equals") ? proxy == args[0]
								: name.equals("hashCode") ? System.identityHashCode(proxy) : "GL10 stand-in";
					}
					glCalls.add(name + " " + Arrays.deepToString(args));
					if (name.equals("glGenTextures")) {
						int[] textures = (int[]) args[1];
						for (int i = 0; i < (Integer) args[0]; i++) {
							textures[(Integer) args[2] + i] = ++textureCount;
						}
					}
					Class<?> type = method.getReturnType();
					return type == int.class ? (Object) 0 : type == boolean.class ? (Object) false : null;
				});

		private final Handler handler = new Handler(Looper.getMainLooper());
		private final Runnable frame = new Runnable() {
			@Override
			public void run() {
				renderer.onDrawFrame(gl);
				handler.postDelayed(this, 33);
			}
		};
		private Renderer renderer;
		private int renderMode = RENDERMODE_CONTINUOUSLY;
		private boolean hasSurface, visible;

		public void setRenderer(Renderer renderer) {
			this.renderer = renderer;
		}

		public void setRenderMode(int renderMode) {
			this.renderMode = renderMode;
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
			renderer.onSurfaceCreated(gl, null);
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			renderer.onSurfaceChanged(gl, width, height);
			hasSurface = true;
			drawWhileVisible();
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			super.onVisibilityChanged(visible);
			this.visible = visible;
			drawWhileVisible();
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			hasSurface = false;
			drawWhileVisible();
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			visible = false;
			drawWhileVisible();
		}

		private void drawWhileVisible() {
			handler.removeCallbacks(frame);
			if (visible && hasSurface && renderMode == RENDERMODE_CONTINUOUSLY) {
				handler.post(frame);
			}
		}
	}
}
