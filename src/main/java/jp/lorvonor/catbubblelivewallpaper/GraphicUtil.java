package jp.lorvonor.catbubblelivewallpaper;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class GraphicUtil {

	private static final FloatBuffer vertices = newFloatBuffer(8);
	private static final FloatBuffer coords = newFloatBuffer(8);

	static {
		coords.put(new float[] { 0, 1, 1, 1, 0, 0, 1, 0 }).position(0);
	}

	private static FloatBuffer newFloatBuffer(int n) {
		return ByteBuffer.allocateDirect(n * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}

	// テクスチャ描画: a width by height quad centred on (x, y), tinted by r, g, b, a.
	public static void drawTexture(GL10 gl, float x, float y, float width, float height,
			int texture, float r, float g, float b, float a) {
		float left = x - width / 2, right = x + width / 2;
		float bottom = y - height / 2, top = y + height / 2;
		vertices.put(new float[] { left, bottom, right, bottom, left, top, right, top }).position(0);

		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
		gl.glColor4f(r, g, b, a);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertices);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, coords);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisable(GL10.GL_TEXTURE_2D);
	}

	// テクスチャ読み込み: a new texture name holding the resource's image.
	public static int loadTexture(GL10 gl, Resources res, int resId) {
		int[] textures = new int[1];
		gl.glGenTextures(1, textures, 0);
		Bitmap bitmap = BitmapFactory.decodeResource(res, resId);
		upload(gl, bitmap, textures[0]);
		bitmap.recycle();
		return textures[0];
	}

	// The bitmap goes into the texture named id (MyRenderer frees that name with
	// TextureManager.deleteTexture when it goes back to a template background).
	public static int loadTexture2(GL10 gl, Bitmap bitmap, int id) {
		upload(gl, bitmap, id);
		return id;
	}

	private static void upload(GL10 gl, Bitmap bitmap, int texture) {
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
	}
}
