/*
 * Unit tests drive BubbleSystem's update() and moveBubble() directly on a hand-built pool of
 * bubbles. The @Before method fixes the static settings, builds a system on a 1 by 16/9
 * half-screen and clears every bubble, so each test places only the bubbles it needs with put().
 * Because those settings are static fields, a test that changes glowMode or bubbleMaxNum relies on
 * the next @Before to reset them. The value put into time before update() picks which pair is
 * compared on that frame.
 */
package jp.lorvonor.catbubblelivewallpaper;

import static org.junit.Assert.*;

import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BubbleSystemTest {

	private BubbleSystem bs;
	private Bubble[] b;

	@Before
	public void portraitScreenWithNoBubbles() {
		BubbleSystem.glowMode = false;
		BubbleSystem.makeEmptyNum = false;
		BubbleSystem.bubbleMaxNum = 10;
		// With reflesh false, update() keeps the bubbles that put() placed instead of starting
		// them afresh.
		BubbleSystem.reflesh = false;
		newSystem();
	}

	private void newSystem() {
		bs = new BubbleSystem(RuntimeEnvironment.getApplication());
		bs.width = 1;
		bs.height = 16 / 9f;
		// b is the system's own array, so bubbles set through put() are the ones update() sees.
		b = bs.mBubble;
		for (Bubble bubble : b) {
			bubble.exist = false;
		}
	}

	// A still bubble; pairs (i, j) meet on frames where time % 30 == 2 * j.
	private Bubble put(int i, float x, float y, float r, int color, int type) {
		b[i].mCenter = new Vector2D(x, y);
		b[i].mPower = new Vector2D();
		b[i].mRadius = r;
		b[i].color = color;
		b[i].type = type;
		// Colour 0 marks an empty bubble, which these tests use as the one to be absorbed.
		b[i].empty = color == 0;
		b[i].exist = true;
		b[i].broken = false;
		b[i].life = 100;
		return b[i];
	}

	private int count() {
		int n = 0;
		for (Bubble bubble : b) {
			n += bubble.exist ? 1 : 0;
		}
		return n;
	}

	@Test
	public void circlesCollideWhenTheyTouch() {
		// Radii 0.5 + 0.25 = 0.75 and the centres are 0.75 apart: 0.5625 <= 0.5625 counts as
		// touching. Lifting one centre by 0.01 gives 0.5626, which is no longer a collision.
		assertTrue(put(0, 0, 0, 0.5f, 1, 0).isCollided(put(1, 0.75f, 0, 0.25f, 1, 0)));
		assertFalse(b[0].isCollided(put(1, 0.75f, 0.01f, 0.25f, 1, 0)));
	}

	@Test
	public void bubblesOfOtherColoursBounceAndSwapColours() {
		put(0, 0, 0, 0.1f, 1, 0).mPower = new Vector2D(0.01f, 0);
		put(1, 0.19f, 0, 0.1f, 2, 1);
		// The radii sum to 0.2 but the centres are only 0.19 apart, so on frame 2 the pair
		// overlaps.
		bs.time = 2;
		bs.update();
		assertEquals(-0.01f, b[0].mPower.mX, 1e-6f);
		assertEquals(2, b[0].color);
		assertEquals(1, b[1].color);
		// Working out the bounce moves neither bubble.
		assertEquals(0.01f, b[0].mCenter.mX, 1e-6f);
		assertEquals(0.19f, b[1].mCenter.mX, 1e-6f);
	}

	@Test
	public void sameBubblesMergeOnlyOnceThePoolIsFull() {
		put(0, 0, 0, 0.25f, 3, 2);
		put(1, 0.3f, 0, 0.25f, 3, 2);
		// With bubbleMaxNum 10, a pool at 9 keeps both bubbles. At 10 they merge.
		bs.curNum = 9;
		bs.time = 2;
		bs.update();
		assertTrue(b[1].exist);

		bs.curNum = 10;
		bs.time = 2;
		bs.update();
		assertFalse(b[1].exist);
		// 0.3125 is 1.25 times 0.25, and 0.15 is the midpoint of 0 and 0.3. curNum falls back to
		// 9.
		assertEquals(0.3125f, b[0].mRadius, 1e-6f);
		assertEquals(0.15f, b[0].mCenter.mX, 1e-6f);
		assertEquals(9, bs.curNum);
	}

	@Test
	public void emptyBubblesAreAbsorbedAndABigCatSplits() {
		put(0, 0, 0, 0.2f, 1, 4).mPower = new Vector2D(0.001f, 0);
		put(1, 0.25f, 0, 0.06f, 0, 0).mPower = new Vector2D(0, 0.002f);
		bs.time = 2;
		bs.update();
		assertFalse(b[1].exist);
		// The cat gains 0.01 in radius, and its motion becomes the sum of both motions: (0.001, 0)
		// + (0, 0.002).
		assertEquals(0.21f, b[0].mRadius, 1e-6f);
		assertEquals(0.001f, b[0].mPower.mX, 1e-6f);
		assertEquals(0.002f, b[0].mPower.mY, 1e-6f);

		put(0, 0, 0, 0.5f, 1, 4);
		put(2, 0.5f, 0, 0.06f, 0, 0);
		bs.time = 4;
		bs.update();
		assertFalse(b[2].exist);
		assertTrue(b[1].exist);
		// A 0.5 cat that grows to 0.51 splits into two cats of 0.255 each. The second cat takes
		// the freed slot 1 and keeps type 4 and colour 1.
		assertEquals(0.255f, b[0].mRadius, 1e-6f);
		assertEquals(0.255f, b[1].mRadius, 1e-6f);
		assertEquals(4, b[1].type);
		assertEquals(1, b[1].color);
	}

	@Test
	public void glowModeSpawnsEmptyBubblesAtItsFrames() {
		BubbleSystem.glowMode = true;
		// glowMode picks the system's start in its constructor, so the system is built again after
		// setting it.
		newSystem();
		bs.time = 79;
		bs.update();
		assertEquals(0, count());
		bs.update();
		// Frame 79 adds nothing and the following frame adds four bubbles.
		assertEquals(4, count());
		BubbleSystem.makeEmptyNum = true;
		// Frame 120 compares no pairs, so no empty bubble is absorbed on it.
		bs.time = 120;
		bs.update();
		assertEquals(12, count());
		assertTrue(b[11].empty && b[11].mCenter.mY < -bs.height + 0.02f);
	}

	@Test
	public void touchInGlowModeWearsABubbleUntilItBreaks() {
		BubbleSystem.glowMode = true;
		// The touch lands 0.1 left of the bubble: its life halves from 50 to 25 and it is pushed
		// right by 0.04.
		put(0, 0, 0, 0.2f, 1, 4).life = 50;
		bs.moveBubble(-0.1f, 0);
		assertEquals(25, b[0].life);
		assertEquals(0.04f, b[0].mPower.mX, 1e-6f);
		bs.moveBubble(-0.1f, 0);
		assertEquals("a touch within ten frames of another is ignored", 25, b[0].life);

		for (int i = 0; i < 10; i++) {
			bs.update();
		}
		// After ten frames the next touch counts again. It breaks the bubble, its radius drops
		// from 0.2 to 0.18, and five bubbles exist afterwards.
		bs.moveBubble(b[0].mCenter.mX - 0.1f, 0);
		assertTrue(b[0].broken);
		assertEquals(0.18f, b[0].mRadius, 1e-6f);
		assertEquals(5, count());
	}

	@Test
	public void aRaisedLimitGivesEveryCatATexture() {
		// reflesh makes the next update() rebuild the pool with the limit of 20 and read the cat
		// ticks again.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("cat_select0", true).commit();
		BubbleSystem.bubbleMaxNum = 20;
		BubbleSystem.reflesh = true;
		bs.update();
		for (Bubble bubble : b) {
			assertTrue(bubble.type < bs.animalNum);
		}
	}

	@Test
	public void brokenBubblesFallAndComeBackOrVanish() {
		Bubble broken = put(0, 0, 0, 0.2f, 1, 4);
		broken.broken = true;
		bs.update();
		// One frame gives a broken bubble a downward motion of 0.0004.
		assertEquals(-0.0004f, broken.mPower.mY, 1e-7f);

		broken.mCenter.mY = -bs.height;
		bs.update();
		assertEquals("no live cat of its kind: parked above the top", 2 * bs.height, broken.mCenter.mY, 0);
		assertTrue(broken.exist);

		broken.mCenter.mY = -bs.height;
		put(5, 0.5f, 0.5f, 0.2f, 2, 4);
		bs.update();
		assertFalse("another cat of its kind lives", broken.exist);
	}
}
