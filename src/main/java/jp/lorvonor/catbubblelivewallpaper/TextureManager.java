/*
 * Frees one GL texture name by wrapping it in a one-element array.
 */
package jp.lorvonor.catbubblelivewallpaper;

import javax.microedition.khronos.opengles.GL10;

public class TextureManager {

	// テクスチャを解放
	public static void deleteTexture(GL10 gl, int texture) {
		gl.glDeleteTextures(1, new int[] { texture }, 0);
	}
}
