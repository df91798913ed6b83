/*
 * Draws each frame of a GL live wallpaper: a full-screen background texture, then the bubbles and
 * cats held in a BubbleSystem. onSurfaceChanged sizes an orthographic view from the surface's
 * aspect ratio, copies that size into the bubble system, reads the display rotation and loads
 * every texture. onDrawFrame checks flags shared through Global to decide whether textures must be
 * reloaded before drawing. The background comes either from a numbered drawable resource or from
 * an image file decoded from the public pictures folder, as chosen by Global.freeBgFlag.
 */
package jp.lorvonor.catbubblelivewallpaper;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import net.rbgrn.android.glwallpaperservice.GLWallpaperService;

public class MyRenderer implements GLWallpaperService.Renderer {

    /**
     * Receives the view size from onSurfaceChanged and its bubble and cat texture ids from
     * loadTextures; it is stepped and drawn once per frame.
     */
    public BubbleSystem bs;
    public int bgNum = 0;


    // 縦横サイズ
    private float height;
    /**
     * These are half-extents in GL units: the shorter screen side spans -1 to 1 and the longer
     * side spans minus the aspect ratio to plus it.
     */
    private float width;
    public boolean portrait;

    /**
     * Picks which background texture onDrawFrame draws; selectFreeBg sets it and selectTempleteBg
     * clears it.
     */
    private boolean selectFreeBg = false;
    private boolean start = true;
    public boolean bgChanged = false;
    private int rotate = Surface.ROTATION_0;
    private Context mContext;

    private int mWidth;
    private int mHeight;
    public int mOffsetX;
    private int mOffsetY;

    // テクスチャ
    private int mBgTexture;
    private int freeBgTexture;
    /**
     * Passed as the id to loadTexture2 for the file background and to deleteTexture when switching
     * back to a template background.
     */
    private int freeResId = 488;

    /**
     * Kept from onSurfaceChanged because selectFreeBg loads its texture through this handle rather
     * than its own argument.
     */
    GL10 myGL;


    public MyRenderer(Context context) {
        mContext = context;
        this.bs = new BubbleSystem(mContext);
    }

    @Override
    public void onDrawFrame(GL10 gl) {

    	// プレビュー変更
	    if (Global.previewFinish && !Global.preview) {
	    	if (Global.previewFinish) {
	    		System.out.println("previewFinish");
		    	Global.previewFinish = false;
	    	}
	    	if (Global.bgChanged) {
		    	loadTextures(gl);
		    	Global.bgChanged = false;
	    	}
	    }

	    // 背景選択
	    if (Global.previewChanged) {
	        System.out.println("previewChanged");
	        if (Global.bgChanged) {
	        	System.out.println("sg");
				loadTextures(gl);
	        }
			Global.bgChanged = false;
			Global.previewChanged = false;
	    }

	   gl.glEnable(GL10.GL_LINE_SMOOTH);

       //画面クリア
        gl.glViewport(mOffsetX, mOffsetY, mWidth, mHeight);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        gl.glOrthof(-width, width, -height, height, 0.5f, -0.5f);

        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();

        gl.glClearColor(0f, 0f, 0f, 1);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);

        // 背景描画
        if (selectFreeBg) {
        	// At 90 or 270 degrees the quad is drawn with its sides swapped and then turned. For
        	// example, at 1920x1080, width is 1.78 and height is 1, so a 2 by 3.56 quad rotated
        	// becomes 3.56 by 2 and still fills the view.
        	if (rotate == Surface.ROTATION_90 || rotate == Surface.ROTATION_270) {
        		gl.glPushMatrix();
        		gl.glRotatef(90, 0, 0, 1);
        		GraphicUtil.drawTexture(gl, 0, 0, height * 2, width * 2, freeBgTexture, 1.0f, 1.0f, 1.0f, 1.0f);
        		gl.glPopMatrix();
        	} else {
        		GraphicUtil.drawTexture(gl, 0, 0, width * 2, height * 2, freeBgTexture, 1.0f, 1.0f, 1.0f, 1.0f);
        	}
        } else {
        	if (rotate == Surface.ROTATION_90 || rotate == Surface.ROTATION_270) {
        		gl.glPushMatrix();
        		gl.glRotatef(90, 0, 0, 1);
        		GraphicUtil.drawTexture(gl, 0, 0, height * 2, width * 2, mBgTexture, 1.0f, 1.0f, 1.0f, 1.0f);
        		gl.glPopMatrix();
        	} else {
        		GraphicUtil.drawTexture(gl, 0, 0, width * 2, height * 2, mBgTexture, 1.0f, 1.0f, 1.0f, 1.0f);
        	}
        }

        //　泡、猫の移動 (one step per drawn frame) と描画
        this.bs.update();
        this.bs.draw(gl);

	    gl.glDisable(GL10.GL_LINE_SMOOTH);

    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {

        mWidth = width;
        mHeight = height;

        mOffsetX = 0;
        mOffsetY = 0;

        // Example: a 1080x1920 surface is portrait, so width is 1 and height is 1920/1080 = 1.78;
        // a 1920x1080 surface gives width 1.78 and height 1.
        if (width < height) {
            this.portrait = true;
            this.bs.width = 1;
            this.width = 1;
            this.bs.height = (float) height / width;
            this.height = (float) height / width;
        } else {
            this.portrait = false;
            this.bs.width = (float) width / height;
            this.width = (float) width / height;
            this.bs.height = 1;
            this.height = 1;
        }

    	myGL = gl;

    	// 画面回転
        WindowManager wm = (WindowManager)Global.service.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        rotate = display.getRotation();
    	System.out.println(rotate);
    	// Every texture is reloaded for the new surface, and both pending flags are cleared
    	// because the fresh load already reflects them.
    	loadTextures(gl);
    	Global.bgChanged = false;
    	Global.previewChanged = false;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {

    }

    // テクスチャ読み込み
    private void loadTextures(GL10 gl) {
    	System.out.println("load texture");

    	Resources res = mContext.getResources();

    	this.bs.mBubbleTexture[0] = GraphicUtil.loadTexture(gl, res, R.drawable.bubble0);
    	this.bs.mBubbleTexture[1] = GraphicUtil.loadTexture(gl, res, R.drawable.bubble1);
    	this.bs.mBubbleTexture[2] = GraphicUtil.loadTexture(gl, res, R.drawable.bubble2);
    	this.bs.mBubbleTexture[3] = GraphicUtil.loadTexture(gl, res, R.drawable.bubble3);
    	this.bs.mBubbleTexture[4] = GraphicUtil.loadTexture(gl, res, R.drawable.bubble4);
    	this.bs.mBubbleTexture[5] = GraphicUtil.loadTexture(gl, res, R.drawable.bubble5);
    	this.bs.mBubbleTexture[6] = GraphicUtil.loadTexture(gl, res, R.drawable.bubble6);
    	this.bs.mBubbleTexture[7] = GraphicUtil.loadTexture(gl, res, R.drawable.bubble7);

    	this.bs.mAnimalTexture[0] = GraphicUtil.loadTexture(gl, res, R.drawable.neko0);
    	this.bs.mAnimalTexture[1] = GraphicUtil.loadTexture(gl, res, R.drawable.neko1);
    	this.bs.mAnimalTexture[2] = GraphicUtil.loadTexture(gl, res, R.drawable.neko2);
    	this.bs.mAnimalTexture[3] = GraphicUtil.loadTexture(gl, res, R.drawable.neko3);
    	this.bs.mAnimalTexture[4] = GraphicUtil.loadTexture(gl, res, R.drawable.neko4);
    	this.bs.mAnimalTexture[5] = GraphicUtil.loadTexture(gl, res, R.drawable.neko5);
    	this.bs.mAnimalTexture[6] = GraphicUtil.loadTexture(gl, res, R.drawable.neko6);
    	this.bs.mAnimalTexture[7] = GraphicUtil.loadTexture(gl, res, R.drawable.neko7);
    	this.bs.mAnimalTexture[8] = GraphicUtil.loadTexture(gl, res, R.drawable.neko8);
    	this.bs.mAnimalTexture[9] = GraphicUtil.loadTexture(gl, res, R.drawable.neko9);

    	if (!Global.freeBgFlag) {
    		selectTempleteBg(gl);
    	} else {
	    	selectFreeBg(gl);
    	}

    }

    boolean bgTexture = false;

    public void selectFreeBg(GL10 gl) {
    	// The template texture is deleted first, so only the file background stays loaded.
    	TextureManager.deleteTexture(gl, mBgTexture);
    	
    	System.out.println("Select free bg");

    	// The image path is the public Pictures directory, then a folder named after the app_name
    	// string, then temp.png.
    	String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + Global.service.getString(R.string.app_name) + "/" + "temp.png";
		Bitmap bitmap = BitmapFactory.decodeFile(filePath);
		System.out.println("Read : " + filePath);

		// テクスチャ読み込み
		freeBgTexture = GraphicUtil.loadTexture2(this.myGL, bitmap, freeResId);

		selectFreeBg = true;
    }
    
    public void selectTempleteBg(GL10 gl) {
    	System.out.println("Select templete bg");
    	Resources res = mContext.getResources();

    	TextureManager.deleteTexture(gl, freeResId);
    	bgTexture = true;

    	// Values 0 to 13 map to bg00 to bg13; any other value loads nothing and leaves mBgTexture
    	// holding its previous id.
    	switch(Global.bgNum) {
		case 0:
			mBgTexture = GraphicUtil.loadTexture(gl, res, R.drawable.bg00);
			break;
		case 1:
			mBgTexture = GraphicUtil.loadTexture(gl, res, R.drawable.bg01);
			break;
		case 2:
			mBgTexture = GraphicUtil.loadTexture(gl, res, R.drawable.bg02);
			break;
		case 3:
			mBgTexture = GraphicUtil.loadTexture(gl, res, R.drawable.bg03);
			break;
		case 4:
			mBgTexture = GraphicUtil.loadTexture(gl, res, R.drawable.bg04);
			break;
		case 5:
			mBgTexture = GraphicUtil.loadTexture(gl, res, R.drawable.bg05);
			break;
		case 6:
			mBgTexture = GraphicUtil.loadTexture(gl, res, R.drawable.bg06);
			break;
		case 7:
			mBgTexture = GraphicUtil.loadTexture(gl, res, R.drawable.bg07);
			break;
		case 8:
			mBgTexture = GraphicUtil.loadTexture(gl, res, R.drawable.bg08);
			break;
		case 9:
			mBgTexture = GraphicUtil.loadTexture(gl, res, R.drawable.bg09);
			break;
		case 10:
			mBgTexture = GraphicUtil.loadTexture(gl, res, R.drawable.bg10);
			break;
		case 11:
			mBgTexture = GraphicUtil.loadTexture(gl, res, R.drawable.bg11);
			break;
		case 12:
			mBgTexture = GraphicUtil.loadTexture(gl, res, R.drawable.bg12);
			break;
		case 13:
			mBgTexture = GraphicUtil.loadTexture(gl, res, R.drawable.bg13);
			break;
        }
    	
    	// Cleared last so that onDrawFrame switches to mBgTexture only after it has been reloaded.
    	selectFreeBg = false;
    }
}
