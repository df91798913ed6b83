/*
 * Tests circle contact by comparing the squared centre distance with the squared sum of radii, so
 * no square root is taken.
 */
package jp.lorvonor.catbubblelivewallpaper;

public class Circle {

	public Vector2D mCenter;
	public float mRadius;

	// 接触または重なっていれば衝突
	public boolean isCollided(Circle c) {
		float r = mRadius + c.mRadius;
		return mCenter.subtract(c.mCenter).getSquareLength() <= r * r;
	}
}
