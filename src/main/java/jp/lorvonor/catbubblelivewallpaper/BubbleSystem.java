/*
 * Simulates and draws a pool of bubbles for an OpenGL scene. It uses a fixed array of 20 reusable
 * slots, where exist marks a live slot and empty separates plain bubbles from animal bubbles; an
 * animal bubble's type picks its animal texture and its color picks its bubble texture.
 * initGlowMode or initViewMode fills the slots from the cat_select preferences. Each update() call
 * applies a pending reinit, spawns empties, moves each live slot, bounces it off the
 * ±width/±height walls and resolves collisions, then advances time, which drives every cycle.
 * draw(gl) renders the live slots. The public static flags are read on the next init, update or
 * draw.
 */
package jp.lorvonor.catbubblelivewallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

public class BubbleSystem {

	/**
	 * In view mode this is the number of slots given animal bubbles, so it must stay at or below
	 * max. It is also the curNum threshold that allows merging.
	 */
	public static int bubbleMaxNum = 10;
	public static float bubbleMaxSize = 0.25f;

	public static boolean glowMode;
	public static boolean makeEmptyNum;

	public static boolean animalView;

	/**
	 * When true, the next update reruns the current mode's init and clears the flag.
	 */
	public static boolean reflesh = false;

	public static boolean rotate3d = false;

	Context mContext;

	/**
	 * max is the slot count, num the number of animal bubbles in glow mode, and animalNum the
	 * number of animal textures and cat_select keys.
	 */
	public final int max = 20;
	public final int num = 6;
	public final int animalNum = 10;

	public float width, height;

	/**
	 * A drift shared by all bubbles during frames 240–299 of each 300-frame cycle, rerolled at
	 * frame 240.
	 */
	private float allPowerX, allPowerY;

	Random rand;
	Bubble mBubble[];

	/**
	 * Each init reloads this from preferences, then clears each entry as its animal is handed out.
	 */
	public boolean animalSelect[] = new boolean[animalNum];
	public int animalSelectNum = 8;
	/**
	 * Counts live animal bubbles: copyAnimalBubble raises it, while mixBubble and checkSameCats
	 * lower it.
	 */
	public int curNum = num;

	public int mBubbleTexture[];
	public int mAnimalTexture[];

	public float maxSpeed = 0.01f, minSpeed = 0.002f;

	public int time = 0;

	int touchCount = 0;

	public BubbleSystem(Context context) {
		mContext = context;

		// These defaults are overwritten, because both init methods reload every entry.
		animalSelect[1] = true;
		animalSelect[2] = true;
		animalSelect[4] = true;
		animalSelect[5] = true;
		animalSelect[6] = true;
		animalSelect[7] = true;

		Global.bs = this;

		mBubbleTexture = new int[8];
		mAnimalTexture = new int[animalNum];
		mBubble = new Bubble[max];

		Bubble[] b = mBubble;
		rand = Global.rand;

		// The first six slots start as animal bubbles with types 0–5 and the rest as empty
		// placeholders; the init call below reassigns them.
		for (int i = 0; i < max; i++) {
			if (i < num) {
				b[i] = new Bubble(false);
				b[i].type = i;
				b[i].color = i + 1;
				b[i].exist = true;
			} else {
				b[i] = new Bubble(true);
			}
		}

		if (glowMode) {
			initGlowMode();
		} else {
			initViewMode();
		}
	}

	public void initGlowMode() {
		Bubble[] b = mBubble;
		Random rand = Global.rand;

		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		// これでプリファレンスが取得可能
		// 選択動物をチェック
		for (int i = 0; i < animalNum; i++) {
			animalSelect[i] = false;
			// The default is true here, so without saved preferences the six slots get types 0–5.
			animalSelect[i] = sp.getBoolean("cat_select" + i, true);
			System.out.println(i+":"+animalSelect[i]);
		}

		curNum = num;
		for (int i = 0; i < max; i++) {
			if (i < num) {
				// Each slot takes the lowest animal still selected and clears it, so no type
				// repeats. If fewer than six are selected, later slots keep their previous type.
				for (int j = 0; j < animalNum; j++) {
					if (animalSelect[j]) {
						animalSelect[j] = false;
						b[i].type = j;
						break;
					}
				}
				// Colors cycle through 1–6, because empty bubbles use color 0 and draw uses
				// texture 7 as an overlay.
				b[i].color = 1 + i % 6;
				b[i].exist = true;
				b[i].empty = false;
				b[i].broken = false;
				b[i].mPower = new Vector2D(rand.nextFloat() * 0.01f - 0.005f,
						rand.nextFloat() * 0.01f - 0.005f);
				b[i].mCenter = new Vector2D(rand.nextFloat() * 1.6f - 0.8f,
						rand.nextFloat() * 1.6f - 0.8f);
				b[i].mRadius = 0.2f;
				b[i].addAngle = rand.nextFloat() * 5.0f - 2.5f;
				b[i].addAngle2 = rand.nextFloat() * 5.0f - 2.5f;
				b[i].addAngle3 = rand.nextFloat() * 5.0f - 2.5f;
			} else {
				b[i].type = i;
				b[i].exist = false;
				b[i].empty = true;
			}
		}
	}

	public void initViewMode() {
		Bubble[] b = mBubble;
		Random rand = Global.rand;

		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		// これでプリファレンスが取得可能
		// 選択動物をチェック
		for (int i = 0; i < animalNum; i++) {
			animalSelect[i] = false;
			// The default is false here, so an animal appears only if its key was saved as true.
			animalSelect[i] = sp.getBoolean("cat_select" + i, false);
			System.out.println(i+":"+animalSelect[i]);
		}
		curNum = bubbleMaxNum;
		for (int i = 0; i < max; i++) {
			if (i < bubbleMaxNum) {
				for (int j = 0; j < animalNum; j++) {
					if (animalSelect[j]) {
						animalSelect[j] = false;
						// The animal fills slots i, i+6, i+12 and so on below bubbleMaxNum. With
						// 10 slots and only cats 1 and 3 selected, slots 0 and 6 get type 1 and
						// slots 1 and 7 get type 3, while the other slots keep their earlier type.
						for(int k=i;k<bubbleMaxNum;k+=num){
							b[k].type = j;
						}
						break;
					}
				}
				b[i].color = 1 + i % 6;
				b[i].exist = true;
				b[i].empty = false;
				b[i].broken = false;
				b[i].mPower = new Vector2D(rand.nextFloat() * 0.01f - 0.005f,
						rand.nextFloat() * 0.01f - 0.005f);
				b[i].mCenter = new Vector2D(rand.nextFloat() * 1.6f - 0.8f,
						rand.nextFloat() * 1.6f - 0.8f);
				b[i].mRadius = bubbleMaxSize;
				
				b[i].addAngle = rand.nextFloat() * 5.0f - 2.5f;
				b[i].addAngle2 = rand.nextFloat() * 5.0f - 2.5f;
				b[i].addAngle3 = rand.nextFloat() * 5.0f - 2.5f;
			} else {
				// Kept within the cats' textures: a later, higher bubbleMaxNum brings this slot
				// in with this type when too few cats are selected to cover it.
				b[i].type = i % animalNum;
				b[i].exist = false;
				b[i].empty = true;
			}
		}
	}

	// 空バブルを生成
	public void makeEmptyBubble(int n) {

		int cnt = 0;
		Bubble[] b = mBubble;
		for (int i = 0; i < max; i++) {
			if (!b[i].exist) {
				cnt++;
				// Spawns at a random x in [-width, width) on the edge y = -height, with vertical
				// speed in [-0.015, -0.005) and radius in [0.04, 0.06).
				b[i].mCenter.mX = width * 2 * rand.nextFloat() - width;
				b[i].mCenter.mY = -height;

				b[i].mPower.mX = rand.nextFloat() * 0.02f - 0.01f;
				b[i].mPower.mY = rand.nextFloat() * 0.01f - 0.015f;
				b[i].mRadius = rand.nextFloat() * 0.02f + 0.04f;

				b[i].color = 0;
				b[i].empty = true;
				b[i].exist = true;
				b[i].broken = false;
				// Stops after n slots, or after every free slot if fewer are free. With n of 0 cnt
				// never matches, so every free slot is filled.
				if (cnt == n) {
					return;
				}
			}
		}
	}

	// 破裂したバブルの周囲に空バブルを4つ生成
	public void brokenMakeEmptyBubble(Bubble bu) {

		int cnt = 0;
		Bubble[] b = mBubble;
		// x and y are never reset, so the offsets build up: first (0,-d), second (-d,-d), third
		// (-d,d), fourth (d,d), each scaled by the parent radius. With radius 0.2 the second
		// spawns at center + (-0.36, -0.36). The first gets no horizontal speed because x is still
		// 0.
		float x = 0, y = 0, d = 1.8f;
		for (int i = 0; i < max; i++) {
			if (!b[i].exist) {
				cnt++;
				if (cnt == 1) {
					y = -d;
				} else if (cnt == 2) {
					x = -d;
				} else if (cnt == 3) {
					y = d;
				} else if (cnt == 4) {
					x = d;
				}
				b[i].mCenter.mX = bu.mCenter.mX + bu.mRadius * x;
				b[i].mCenter.mY = bu.mCenter.mY + bu.mRadius * y;

				b[i].mPower.mX = rand.nextFloat() * x * 0.02f;
				b[i].mPower.mY = rand.nextFloat() * y * 0.02f;
				b[i].mRadius = rand.nextFloat() * 0.02f + 0.04f;

				b[i].color = 0;
				b[i].empty = true;
				b[i].exist = true;
				b[i].broken = false;
				if (cnt == 4) {
					return;
				}
			}
		}
	}

	// 動物の子供を生成 (親のバブルの半径サイズの50％)
	public void copyAnimalBubble(Bubble bu) {
		Bubble[] b = mBubble;
		for (int i = 0; i < max; i++) {
			if (!b[i].exist) {
				b[i].mCenter.mX = bu.mCenter.mX - bu.mRadius;
				b[i].mCenter.mY = bu.mCenter.mY - bu.mRadius;

				b[i].mPower.mX = -bu.mPower.mX;
				b[i].mPower.mY = -bu.mPower.mY;

				// The parent is halved before the child copies its radius, so both end at half
				// size, e.g. 0.6 becomes 0.3 each. The child sits one pre-halving radius
				// down-left, with reversed velocity. With no free slot nothing changes.
				bu.mRadius *= 0.5f;
				b[i].mRadius = bu.mRadius;
				b[i].color = bu.color;
				b[i].type = bu.type;
				b[i].empty = false;
				b[i].exist = true;
				b[i].broken = false;
				curNum++;
				return;
			}
		}
	}

	// バブルをマージする(姿が同じバブルが衝突した場合)
	public void mixBubble(Bubble b1, Bubble b2) {
		// 色とタイプが両方同じならマージ

		b1.mCenter.mX = (b1.mCenter.mX + b2.mCenter.mX) / 2;
		b1.mCenter.mY = (b1.mCenter.mY + b2.mCenter.mY) / 2;
		// b1 moves to the midpoint and grows by a quarter of b2's radius: 0.2 and 0.2 give 0.25.
		b1.mRadius += b2.mRadius / 4;

		b2.exist = false;
		curNum--;
	}

	/**
	 * Order per frame: the touch cooldown, a pending reinit, glow spawns, movement and collisions
	 * for each slot, then time++.
	 */
	public void update() {

		if (touchCount > 0) {
			touchCount--;
		}

		if (reflesh) {
			if (glowMode) {
				initGlowMode();
			} else {
				initViewMode();
			}
			reflesh = false;
		}

		if (glowMode) {
			// In each 500-frame cycle, empties spawn on frames 80, 120 and 130: 8 at a time with
			// makeEmptyNum, otherwise 4.
			int t = time % 500;
			if (t == 80 || t == 120 || t == 130) {
				if(makeEmptyNum){
					makeEmptyBubble(8);
				}else{
					makeEmptyBubble(4);
				}
			}
		}

		Bubble[] b = mBubble;
		for (int i = 0; i < max; i++) {
			// 使用中バブル→移動
			if (b[i].exist) {

				Vector2D bPow = b[i].mPower;
				Vector2D bPos = b[i].mCenter;

				bPos.mX += bPow.mX;
				bPos.mY += bPow.mY;

				// A broken bubble falls with 0.0004 of gravity per frame and regains life up to
				// 100.
				if (b[i].broken) {
					bPow.mY -= 0.0004f;
					if (b[i].life < 100) {
						b[i].life += 1;
					}
				}
				move(b[i]);
				if (!b[i].empty) {
					if (rotate3d) {
						b[i].angle += b[i].addAngle;
						b[i].angle2 += b[i].addAngle2;
						b[i].angle3 += b[i].addAngle3;
					} else {
						b[i].angle += b[i].addAngle;
					}

				}

				float r = b[i].mRadius;
				// Speed flips only while moving outward, so a bubble already past a wall is not
				// flipped back and forth each frame.
				if (bPos.mX < -width + r && bPow.mX < 0) {
					bPow.mX = -bPow.mX;
				}
				if (bPos.mX > width - r && bPow.mX > 0) {
					bPow.mX = -bPow.mX;
				}
				// A broken bubble reaching the low edge is removed if another live animal of its
				// type exists. Otherwise it is parked at y = 2*height with zero speed and falls
				// back from there.
				if (bPos.mY < -height + r) {
					if (b[i].broken) {
						if (!checkSameCats(b, i)) {
							b[i].mCenter.mY = height * 2;
							bPow.mX = 0;
							bPow.mY = 0;
							System.out.println("上から！！");
						}
					} else if (bPow.mY < 0) {
						bPow.mY = -bPow.mY;
					}
				}
				if (bPos.mY > height - r && bPow.mY > 0) {
					bPow.mY = -bPow.mY;
				}

				// 他バブルとの衝突判定
				for (int j = 0; j < max; j++) {
					// Each j is tested only on frames where time % 30 equals 2*j % 30, so j and j + 15
					// share a frame. With i < j, each pair is checked once on that frame.
					if (time % 30 == j * 2 % 30) {
						// Requiring i < j handles each pair only once.
						if (b[j].exist && i < j) {
							if (b[i].isCollided(b[j])) {
								// 絶対バブルとの処理
								if (b[j].empty) {
									// A broken animal absorbs an empty only once its life is back
									// to 100, which restores it through inBubble(); before that,
									// contact does nothing.
									if (b[i].broken) {
										if (b[i].life >= 100) {
											b[i].inBubble();
											b[j].exist = false;
										}
									} else {
										absoluteBubble(b[j], b[i]);
									}
								} else if (b[i].empty) {
									if (b[j].broken) {
										if (b[j].life >= 100) {
											b[j].inBubble();
											b[i].exist = false;
										}
									} else {
										absoluteBubble(b[i], b[j]);
									}
									// 色違い衝突
								} else if (b[i].color != b[j].color) {
									// Bubbles of different colors bounce, then swap colors.
									bound(b[i], b[j]);
									int col = b[i].color;
									b[i].color = b[j].color;
									b[j].color = col;
									// 色同じ
								} else {
									// タイプも同じなら,完全同一体,合体
									if (b[i].type == b[j].type) {
										// Merging lowers curNum, so merges stop once curNum drops
										// below bubbleMaxNum. With 10 and 10, one merge happens,
										// then none until a split raises the count.
										if (curNum >= bubbleMaxNum) {
											mixBubble(b[i], b[j]);
										}
									}
								}
							}
						}
					}
				}
			}
		}
		time++;
	}

	/**
	 * Returns true after removing b[i] if any other live animal slot shares its type; otherwise it
	 * changes nothing.
	 */
	private boolean checkSameCats(Bubble[] b, int i) {

		for (int j = 0; j < max; j++) {
			if (i != j) {
				if (!b[j].empty) {
					if (b[j].exist) {
						if (b[j].type == b[i].type) {
							b[i].exist = false;
							curNum--;
							System.out.println(b[i].type + ":" + b[j].type
									+ " 轟沈！！！！");
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	// 絶対バブル(白バブル)と衝突時
	public void absoluteBubble(Bubble b1, Bubble b2) {
		// 白バブルを(b2)にマージ
		b2.mRadius += b1.mRadius / 6;
		// 衝突後の移動量は単に足す
		b2.mPower.add(b1.mPower);
		// b1は消滅
		b1.exist = false;
		// 動物バブルの子供生成
		if (!b2.empty) {
			// For example 0.495 plus 0.06/6 gives 0.505, which is past 0.5, so the bubble splits
			// into two of 0.2525.
			if (b2.mRadius > 0.5f) {
				copyAnimalBubble(b2);
			}
		}
	}

	// 一般色バブル同士の衝突
	public void bound(Bubble b1, Bubble b2) {

		damage(b1, 1);
		damage(b2, 1);
		// 衝突計算
		Vector2D ans2, ans1 = boundBubble(b1, b2);
		ans2 = boundBubble(b2, b1);
		b2.mPower = ans2;
		b1.mPower = ans1;

		// 衝突後に回転
		rotate(b1);
		rotate(b2);
	}

	// 衝突後の移動量を求める
	public Vector2D boundBubble(Bubble b1, Bubble b2) {

		Vector2D vAns;
		// This projects b1's velocity onto the center line. If b1 moves toward b2 (d1 > 0), that
		// component is reflected (v - 2p); otherwise it is added again (v + p). With b1 at (0,0),
		// b2 at (1,0) and v = (0.01,0.005), p = (0.01,0) and the result is (-0.01,0.005).
		Vector2D lineVec = b2.mCenter.subtract(b1.mCenter); // V - PStart:P1P2の始点から終点へのベクトルを求める
		float d1 = b1.mPower.dotProduct(lineVec); // D1 - O2O1→ と V→ の内積を求める
		lineVec = lineVec.multiply(d1).divide(lineVec.getSquareLength());

		if (d1 > 0)
			vAns = b1.mPower.subtract(lineVec.multiply(2.0f));
		else
			vAns = b1.mPower.add(lineVec.multiply(1.0f));

		return vAns;
	}

	public void move(Bubble b) {
		Vector2D bPow = b.mPower;

		int t = time % 3000;
		int tt = time % 300;

		// In each 3000-frame cycle the first 1500 frames use a speed limit of 0.01 and the rest
		// 0.002.
		if (t < 1500) {
			maxSpeed = 0.01f;
			minSpeed = 0.0025f;
		} else {
			maxSpeed = 0.002f;
			minSpeed = 0.0005f;
		}
		if (tt == 240) {
			allPowerX = rand.nextFloat() * 0.0004f - 0.0002f;
			allPowerY = rand.nextFloat() * 0.0004f - 0.0002f;
		}
		if (tt >= 240) {
			b.mPower.mX += allPowerX;
			b.mPower.mY += allPowerY;
		}

		// 衝突の超回復や速度があがったときの減衰
		if (bPow.mX > maxSpeed * 4 || bPow.mX < -maxSpeed * 4) {
			b.mPower.mX *= 0.7f;
		} else if (bPow.mX > maxSpeed || bPow.mX < -maxSpeed) {
			b.mPower.mX *= 0.98f;
		}

		if (bPow.mY > maxSpeed * 4 || bPow.mY < -maxSpeed * 4) {
			b.mPower.mY *= 0.7f;
		} else if (bPow.mY > maxSpeed || bPow.mY < -maxSpeed) {
			b.mPower.mY *= 0.98f;
		}

	}

	public void rotate(Bubble b) {
		b.addAngle = rand.nextFloat() * 3.0f - 1.5f;
	}

	/**
	 * This applies only in glow mode and only to animal bubbles. At life 100 it takes 100 bounces
	 * or 4 touches of 25; the bubble then shrinks 10%, breaks and spawns four empties.
	 */
	public void damage(Bubble bu, int h) {
		if (glowMode) {
			if (!bu.empty) {
				bu.life -= h;
				if (bu.life <= 0) {
					bu.mRadius *= 0.9f;
					bu.broken = true;
					brokenMakeEmptyBubble(bu);
				}
			}
		}
	}

	public void moveBubble(final float x, final float y) {

		// After a touch is handled, further touches are ignored for the next 10 update calls.
		if (touchCount < 1) {
			Bubble[] b = mBubble;
			for (int i = 0; i < max; i++) {
				if (b[i].exist) {
					// The touch circle of 0.1 is tested against twice the bubble radius. A hit
					// bubble is pushed straight away from the touch at speed 0.04.
					if (intersects(x, y, 0.1f, b[i].mCenter.mX, b[i].mCenter.mY,
							b[i].mRadius * 2) == true) {

						damage(b[i], 25);
						System.out.println("touch: " + x + ":" + y);
						System.out.println("bubble: " + b[i].mCenter.mX + ":"
								+ b[i].mCenter.mY);
						float angle = (float) Math.atan2(b[i].mCenter.mY - y,
								b[i].mCenter.mX - x);
						b[i].mPower.mX = (float) (Math.cos(angle) * 0.04f);
						b[i].mPower.mY = (float) (Math.sin(angle) * 0.04f);

						System.out.println("speed: " + b[i].mPower.mX + ":"
								+ b[i].mPower.mY);
					}
				}
			}
			touchCount = 10;
		}
	}

	public boolean intersects(float x, float y, float r1, float x2, float y2,
			float r2) {
		// Comparing squared distances avoids a square root; circles that just touch count as hits.
		return (r1 + r2) * (r1 + r2) >= (x - x2) * (x - x2) + (y - y2)
				* (y - y2);
	}

	// 描画する
	public void draw(GL10 gl) {
		Bubble[] b = mBubble;
		// The outer push and pop restore the matrix after the whole pass.
		gl.glPushMatrix();
		gl.glEnable(GL10.GL_BLEND);
		for (int i = 0; i < max; i++) {
			if (b[i].exist) {
				// An animal texture is drawn at 1.5×radius, rotated about its own center. Unless
				// broken, a faint overlay (texture 7 at alpha 0.2) and then the color texture
				// follow.
				if (animalView && !b[i].empty) {
					gl.glPushMatrix();
					gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
					gl.glTranslatef(b[i].mCenter.mX, b[i].mCenter.mY, 0);
					if (rotate3d) {
						gl.glRotatef(b[i].angle, 0, 0, 0.1f);
						gl.glRotatef(b[i].angle2, 0, 0.7f, 0.0f);
						gl.glRotatef(b[i].angle3, 1.0f, 0, 0);
					} else {
						gl.glRotatef(b[i].angle, 0, 0, 1.0f);
					}
					GraphicUtil.drawTexture(gl, 0, 0, 1.5f * b[i].mRadius, 1.5f * b[i].mRadius,
							mAnimalTexture[b[i].type], 1.0f, 1.0f, 1.0f, 1.0f);
					gl.glPopMatrix();
					if (!b[i].broken) {
						GraphicUtil.drawTexture(gl, b[i].mCenter.mX, b[i].mCenter.mY, 2 * b[i].mRadius,
								2 * b[i].mRadius, mBubbleTexture[7], 1.0f, 1.0f, 1.0f, 0.2f);
						gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
						GraphicUtil.drawTexture(gl, b[i].mCenter.mX, b[i].mCenter.mY, 2 * b[i].mRadius,
								2 * b[i].mRadius, mBubbleTexture[b[i].color], 1.0f, 1.0f, 1.0f, 0.5f);
					}
				} else {
					// GL_SRC_ALPHA with GL_ONE blends additively, so overlapping empties brighten.
					gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
					GraphicUtil.drawTexture(gl, b[i].mCenter.mX, b[i].mCenter.mY, 2 * b[i].mRadius,
							2 * b[i].mRadius, mBubbleTexture[b[i].color], 1.0f, 1.0f, 1.0f, 1.0f);
				}
			}
		}

		gl.glDisable(GL10.GL_BLEND);
		gl.glPopMatrix();
	}

}
