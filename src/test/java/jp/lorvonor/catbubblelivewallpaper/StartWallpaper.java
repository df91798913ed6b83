/*
 * Runs the wallpaper through WallpaperHost, one frame and then 60. It then touches 20 pixels left
 * of bubble 0's centre and runs 15 more frames, printing the state at each stop.
 */
package jp.lorvonor.catbubblelivewallpaper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Starts the wallpaper as the home screen would, under Robolectric, and prints what it drew and
 * how the bubbles moved. It asserts nothing. Run: mvn -q test -Dtest=StartWallpaper
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WallpaperHost.TextureUploads.class)
public class StartWallpaper {

	@Test
	public void start() throws Exception {
		WallpaperHost host = new WallpaperHost(false);
		BubbleSystem bs = host.engine.renderer.bs;
		host.frames(1);
		print("after the first frame", host);
		host.frames(60);
		print("after two seconds", host);

		Bubble b = bs.mBubble[0];
		// The inverse of MyEngine's touch mapping turns bubble 0's centre into a pixel: the x
		// range -width..width maps to 0..1080, and y maps from height at the top to -height at the
		// bottom.
		float x = (b.mCenter.mX / bs.width + 1) / 2 * WallpaperHost.WIDTH;
		float y = (1 - b.mCenter.mY / bs.height) / 2 * WallpaperHost.HEIGHT;
		System.out.println("touch at pixel " + x + ", " + y + " beside bubble 0");
		host.touch(x - 20, y);
		host.frames(15);
		print("after the touch", host);
	}

	private static void print(String when, WallpaperHost host) {
		BubbleSystem bs = host.engine.renderer.bs;
		int textures = 0, quads = 0;
		// The counts cover every GL call recorded since the engine started, so they add up over
		// the frames run.
		for (String call : host.engine.glCalls) {
			if (call.startsWith("glGenTextures")) textures++;
			if (call.startsWith("glDrawArrays")) quads++;
		}
		System.out.println("== " + when + ": frame " + bs.time + ", textures loaded " + textures
				+ ", quads drawn " + quads + ", background " + host.background());
		// Only slots below bs.max are listed, and only bubbles that exist are printed.
		for (int i = 0; i < bs.max; i++) {
			Bubble b = bs.mBubble[i];
			if (b.exist) {
				System.out.printf("bubble %d: cat %d colour %d at (%.3f, %.3f) r %.3f moving (%.4f, %.4f)%n", i, b.type,
						b.color, b.mCenter.mX, b.mCenter.mY, b.mRadius, b.mPower.mX, b.mPower.mY);
			}
		}
	}
}
