package jp.lorvonor.catbubblelivewallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.opengl.GLUtils;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * The wallpaper host's part, which the system plays on a phone: it creates the service and an
 * engine, attaches the engine (as a preview or not), gives it a 1080x1920 surface, shows it, lets
 * frames run and touches it.
 */
public class WallpaperHost {
	public static final int WIDTH = 1080, HEIGHT = 1920;

	public final MyWallpaperService service;
	public final MyWallpaperService.MyEngine engine;

	public WallpaperHost(boolean preview) throws Exception {
		service = Robolectric.setupService(MyWallpaperService.class);
		engine = (MyWallpaperService.MyEngine) service.onCreateEngine();
		// The system attaches an engine through a wrapper that says whether it is a preview.
		Field unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		unsafe.setAccessible(true);
		Object wrapper = unsafe.get(null).getClass().getMethod("allocateInstance", Class.class).invoke(unsafe.get(null),
				Class.forName("android.service.wallpaper.WallpaperService$IWallpaperEngineWrapper"));
		ReflectionHelpers.setField(wrapper, "mIsPreview", preview);
		ReflectionHelpers.setField(WallpaperService.Engine.class, engine, "mIWallpaperEngine", wrapper);
		TextureUploads.calls = engine.glCalls;

		SurfaceHolder holder = engine.getSurfaceHolder();
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, WIDTH, HEIGHT);
		engine.onVisibilityChanged(true);
	}

	/** Lets the main looper run for about n frames. */
	public void frames(int n) {
		for (int i = 0; i < n; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
		}
	}

	/** Touches the wallpaper at a pixel position. */
	public void touch(float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
		engine.onTouchEvent(event);
		event.recycle();
	}

	/** What the last frame drew as its background: the image uploaded into its first quad's texture. */
	public String background() {
		List<String> calls = engine.glCalls;
		int frame = calls.lastIndexOf("glClear [16384]");
		for (int i = frame; i < calls.size(); i++) {
			if (calls.get(i).startsWith("glBindTexture")) {
				return TextureUploads.images.get(calls.get(i));
			}
		}
		return null;
	}

	/**
	 * Notes which image each texture got: GLUtils uploads into the texture that the renderer
	 * bound last. Tests and the start use it through @Config(shadows = ...).
	 */
	@Implements(GLUtils.class)
	public static class TextureUploads {
		static List<String> calls;
		static final Map<String, String> images = new HashMap<String, String>();

		@Implementation
		public static void texImage2D(int target, int level, Bitmap bitmap, int border) {
			for (int i = calls.size() - 1; i >= 0; i--) {
				if (calls.get(i).startsWith("glBindTexture")) {
					images.put(calls.get(i), shadowOf(bitmap).getDescription());
					return;
				}
			}
		}
	}
}
