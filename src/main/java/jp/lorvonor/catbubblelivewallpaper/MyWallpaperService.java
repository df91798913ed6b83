package jp.lorvonor.catbubblelivewallpaper;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import net.rbgrn.android.glwallpaperservice.GLWallpaperService;

/**
 * The live wallpaper: each engine draws through its own MyRenderer. The settings of pref.xml and
 * the background choice in "data" are read when the engine starts and whenever they change.
 */
public class MyWallpaperService extends GLWallpaperService {

	@Override
	public void onCreate() {
		super.onCreate();
		Global.service = this;
	}

	@Override
	public WallpaperService.Engine onCreateEngine() {
		return new MyEngine();
	}

	public class MyEngine extends GLEngine implements SharedPreferences.OnSharedPreferenceChangeListener {
		public final MyRenderer renderer;
		private final SharedPreferences sp, data;
		// 画面サイズ (pixels), for touches
		private int mWidth, mHeight;

		public MyEngine() {
			sp = PreferenceManager.getDefaultSharedPreferences(MyWallpaperService.this);
			data = getSharedPreferences("data", MODE_MULTI_PROCESS);
			// glowMode picks BubbleSystem's init path in its constructor, so settings come first.
			readSettings();
			sp.registerOnSharedPreferenceChangeListener(this);
			data.registerOnSharedPreferenceChangeListener(this);

			renderer = new MyRenderer(MyWallpaperService.this);
			setRenderer(renderer);
			setRenderMode(RENDERMODE_CONTINUOUSLY);
			setTouchEventsEnabled(true);
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			readSettings();
		}

		// 設定読み込み
		private void readSettings() {
			// Defaults as in pref.xml.
			BubbleSystem.glowMode = sp.getBoolean("glowMode", false);
			BubbleSystem.makeEmptyNum = sp.getBoolean("makeEmptyNum", false);
			BubbleSystem.bubbleMaxNum = Integer.parseInt(sp.getString("bubbleMaxNum", "10"));
			BubbleSystem.bubbleMaxSize = Float.parseFloat(sp.getString("bubbleMaxSize", "0.25"));
			BubbleSystem.animalView = sp.getBoolean("animalView", false);
			BubbleSystem.rotate3d = sp.getBoolean("rotate3d", false);
			// update() re-initialises the bubbles (and re-reads the cats) on the next frame.
			BubbleSystem.reflesh = true;

			int bgNum = data.getInt("list_key", 0);
			boolean freeBgFlag = data.getBoolean("freeBgFlag", false);
			if (bgNum != Global.bgNum || freeBgFlag != Global.freeBgFlag) {
				System.out.println("bg : " + bgNum + " free : " + freeBgFlag);
				Global.bgNum = bgNum;
				Global.freeBgFlag = freeBgFlag;
				Global.bgChanged = true;
				Global.previewChanged = true;
			}
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			mWidth = width;
			mHeight = height;
			super.onSurfaceChanged(holder, format, width, height);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			if (visible) {
				// Touches and the preview flag follow the engine shown now.
				Global.preview = isPreview();
				Global.bs = renderer.bs;
			}
			super.onVisibilityChanged(visible);
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			// Pixels to the renderer's units: x from -width (left) to width, y from height (top)
			// to -height.
			BubbleSystem bs = Global.bs;
			float x = (event.getX() * 2 / mWidth - 1) * bs.width;
			float y = (1 - event.getY() * 2 / mHeight) * bs.height;
			bs.moveBubble(x, y);
			super.onTouchEvent(event);
		}

		@Override
		public void onDestroy() {
			if (isPreview()) {
				Global.preview = false;
				Global.previewFinish = true;
			}
			sp.unregisterOnSharedPreferenceChangeListener(this);
			data.unregisterOnSharedPreferenceChangeListener(this);
			super.onDestroy();
		}
	}
}
