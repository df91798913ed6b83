/*
 * Tests the wallpaper end to end through WallpaperHost: frames move the bubbles over the template
 * background, a pixel touch pushes a bubble, settings written to shared preferences take effect on
 * the next frame, and the preview flags in Global follow which engine is shown or destroyed.
 */
package jp.lorvonor.catbubblelivewallpaper;

import static org.junit.Assert.*;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WallpaperHost.TextureUploads.class)
public class WallpaperTest {

	@Test
	public void framesMoveTheBubblesOverTheBackground() throws Exception {
		WallpaperHost host = new WallpaperHost(false);
		BubbleSystem bs = host.engine.renderer.bs;
		host.frames(1);
		float x = bs.mBubble[0].mCenter.mX, y = bs.mBubble[0].mCenter.mY;
		host.frames(5);
		// One update() per drawn frame.
		assertEquals(bs.time, host.engine.glCalls.stream().filter(c -> c.startsWith("glClear ")).count());
		assertTrue(bs.mBubble[0].mCenter.mX != x || bs.mBubble[0].mCenter.mY != y);
		// With nothing chosen in "data", the background is template bg00.
		assertEquals("Bitmap for resource:jp.lorvonor.catbubblelivewallpaper:drawable/bg00", host.background());
	}

	@Test
	public void touchPushesTheBubbleAway() throws Exception {
		WallpaperHost host = new WallpaperHost(false);
		host.frames(1);
		BubbleSystem bs = host.engine.renderer.bs;
		Bubble b = bs.mBubble[0];
		b.mCenter = new Vector2D(0.5f, 1.0f);
		b.mPower = new Vector2D();
		// 20 pixels left of the bubble's centre: (0.5, 1.0) is pixel (810, 420) on 1080x1920.
		host.touch(790, 420);
		// A push of 0.04 away from the touch, along x only, as in BubbleSystemTest's touch.
		assertEquals(0.04f, b.mPower.mX, 1e-4f);
		assertEquals(0, b.mPower.mY, 1e-4f);
	}

	@Test
	public void changedSettingsAreInForceOnTheNextFrames() throws Exception {
		WallpaperHost host = new WallpaperHost(false);
		host.frames(1);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("bubbleMaxNum", "20").putString("bubbleMaxSize", "0.3").commit();
		host.frames(1);
		Bubble[] b = host.engine.renderer.bs.mBubble;
		for (Bubble bubble : b) {
			assertTrue(bubble.exist);
			assertEquals(0.3f, bubble.mRadius, 0);
		}

		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("glowMode", true).commit();
		host.frames(1);
		// Glow mode starts with six bubbles of radius 0.2.
		assertTrue(BubbleSystem.glowMode);
		assertEquals(0.2f, b[5].mRadius, 0);
		assertFalse(b[6].exist);
	}

	@Test
	public void previewFlagsFollowTheShownEngine() throws Exception {
		WallpaperHost preview = new WallpaperHost(true);
		assertTrue(Global.preview);
		// Destroying the preview engine clears Global.preview and sets previewFinish.
		preview.engine.onDestroy();
		assertFalse(Global.preview);
		assertTrue(Global.previewFinish);
		// One frame of a shown non-preview engine is enough to clear previewFinish again.
		new WallpaperHost(false).frames(1);
		assertFalse(Global.previewFinish);
	}
}
