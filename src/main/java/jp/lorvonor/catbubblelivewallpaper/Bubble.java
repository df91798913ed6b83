package jp.lorvonor.catbubblelivewallpaper;

import java.util.Random;

public class Bubble extends Circle {

	public float angle, angle2, angle3;
	public float addAngle, addAngle2, addAngle3;
	public Vector2D mPower;
	public int color, type, life;
	public boolean empty, exist, broken;

	/**
	 * empty true gives an empty placeholder with no random state. Otherwise radius is 0.1, position
	 * within ±0.8 and drift at most ±0.005 per axis.
	 */
	public Bubble(boolean empty) {
		if (empty) {
			mPower = new Vector2D();
			mCenter = new Vector2D();
		} else {
			Random rand = Global.rand;
			mPower = new Vector2D(rand.nextFloat() * 0.01f - 0.005f,
					rand.nextFloat() * 0.01f - 0.005f);
			mCenter = new Vector2D(rand.nextFloat() * 1.6f - 0.8f,
					rand.nextFloat() * 1.6f - 0.8f);
			mRadius = 0.1f;

			addAngle = rand.nextFloat() * 5.0f - 2.5f;
			addAngle2 = rand.nextFloat() * 5.0f - 2.5f;
			addAngle3 = rand.nextFloat() * 5.0f - 2.5f;
			inBubble();
		}
		this.empty = empty;
	}

	public void inBubble() {
		broken = false;
		life = 100;
	}
}
