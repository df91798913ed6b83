package jp.lorvonor.catbubblelivewallpaper;

public class Vector2D {

	public float mX, mY;

	public Vector2D() {
	}

	public Vector2D(float x, float y) {
		mX = x;
		mY = y;
	}

	// 足し込む (this is changed and returned)
	public Vector2D add(Vector2D v) {
		mX += v.mX;
		mY += v.mY;
		return this;
	}

	// subtract, multiply and divide return a new vector and leave both operands as they were.
	public Vector2D subtract(Vector2D v) {
		return new Vector2D(mX - v.mX, mY - v.mY);
	}

	public Vector2D multiply(float f) {
		return new Vector2D(mX * f, mY * f);
	}

	public Vector2D divide(float f) {
		return new Vector2D(mX / f, mY / f);
	}

	public float dotProduct(Vector2D v) {
		return mX * v.mX + mY * v.mY;
	}

	public float getSquareLength() {
		return mX * mX + mY * mY;
	}
}
