/*
 * Preference screen for the cat bubble live wallpaper that also lets the user choose their own
 * background image. onCreate builds the list from XML, adds a banner ad above it and wires three
 * items: the live wallpaper chooser, the store page and an image picker. A chosen image passes
 * through onActivityResult twice. The first result copies the document into temp.png under
 * Pictures/<app name>, corrects its EXIF rotation for media images and starts a crop into
 * temp1.png with the display's aspect. The crop result copies the image back into temp.png as a
 * PNG and sets freeBgFlag in the "data" preferences and in Global. The uri and mFile fields carry
 * the image's location from one callback to the next.
 */
package jp.lorvonor.catbubblelivewallpaper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.Display;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

import org.apache.commons.io.IOUtils;

/**
 * Holds state between callbacks, so the picker result, the crop launch and the crop result must
 * all reach the same instance for uri and mFile to be valid.
 */
public class LivePreference extends PreferenceActivity {

	/**
	 * Request code of the system crop intent on pre-KitKat devices; its result only sets the
	 * background flags, because that crop already wrote temp.png.
	 */
	private static final int REQUEST_GALLERY = 0;
	private static final int REQUEST_GET_CONTENT = 1;
	private static final int PICKER_INTENT = 2;
	/**
	 * Request code of ACTION_OPEN_DOCUMENT, used on KitKat and later; its result starts the Crop
	 * library activity rather than the system crop.
	 */
	private final int REQUEST_GET_CONTENT_KITKAT = 3;
	private AdView adView;

	Crop crop;
	String dirPath;
	private final boolean adExist = true;
	/**
	 * Destination file of the crop: temp.png for the system crop intent, temp1.png for the Crop
	 * library.
	 */
	File mFile;
	/**
	 * Current image location, replaced step by step: the picked content URI, then the temp.png
	 * copy, then the temp1.png crop output, which the crop-result branch reads.
	 */
	Uri uri;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref);

		// Global keeps the application context rather than the activity, so it does not hold this
		// screen after it closes.
		Global.context = this.getApplicationContext();

		adView = new AdView(this);
		adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		adView.setAdSize(AdSize.BANNER);

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		// addContentView lays the banner over the preference list instead of replacing it, pinned
		// top-centre.
		addContentView(adView, params);

		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

		PreferenceScreen nextMoveSet = (PreferenceScreen)findPreference("preferenceKeySetLwp");
		nextMoveSet.setOnPreferenceClickListener(new PreferenceScreen.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference){
				try {
					Intent intent = new Intent();
					intent.setAction("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER");
					startActivity(intent);
					Toast.makeText(LivePreference.this.getApplication(), R.string.select_lwp, Toast.LENGTH_LONG).show();
					// Closing the screen hands the user to the chooser; if no activity handles the
					// action, the catch shows a toast and the screen stays open.
					finish();
				} catch (android.content.ActivityNotFoundException e) {
					Toast.makeText(getApplicationContext(), R.string.lwp_not_found, Toast.LENGTH_LONG).show();
				}
				// Returning false leaves the click to the preference's default handling after the
				// listener runs.
				return false;
			}
		});

		PreferenceScreen nextMove2 = (PreferenceScreen)findPreference("preferenceKey4");
		nextMove2.setOnPreferenceClickListener(new PreferenceScreen.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference){
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=jp.lorvonor.catbubblelivewallpaper"));
				startActivity(intent);

				return false;
			}
		});

		PreferenceScreen nextMove = (PreferenceScreen)findPreference("preferenceKey3");
		nextMove.setOnPreferenceClickListener(new PreferenceScreen.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference){
				// Below KitKat the generic content picker is used; from KitKat on, the document
				// picker is used because its URI can get a persistable read grant in
				// onActivityResult.
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			        intent.setType("image/*");
			        startActivityForResult(intent, REQUEST_GET_CONTENT);
				}else{
					Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			        intent.addCategory(Intent.CATEGORY_OPENABLE);
			        intent.setType("image/*");
			        startActivityForResult(intent, REQUEST_GET_CONTENT_KITKAT);
				}
				return false;
			}
		});
	}

	@SuppressLint("NewApi") @SuppressWarnings("resource")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Any result other than RESULT_OK, such as a cancelled picker or crop, ends here, so the
		// branches below can assume data was returned.
		switch(resultCode)
		{
			case Activity.RESULT_OK:
				break;

			default:
				System.out.println("return");
				return;
		}


		if(requestCode == REQUEST_GET_CONTENT){
			uri = data.getData();
			System.out.println(uri);
			int classtype = 0;
	        Intent intent = new Intent("com.android.camera.action.CROP");

        	if (classtype >= 0) {
        		String fileName = "temp.png";
        		String dirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
		        		+ "/" + getString(R.string.app_name);

        		System.out.println(dirPath);
		        File dir = new File(dirPath);
		        if (!dir.exists()) {
		        	if (!dir.mkdirs()) {
		        		System.out.println("aaaaaaaaaaaaa");
		        	}
        		}

        		// getSize gives the usable area, without system bars, so on this path the crop
        		// aspect follows the app window rather than the physical panel.
        		android.view.Display disp = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        		Point p = new Point();
        		disp.getSize(p);

        		// The legacy crop writes straight to temp.png, so its result needs no copy step.
        		mFile = new File(dirPath + "/" + fileName);
        		intent.setType("image/*");
	            intent.setData(uri);
	            // The crop's longer side is 2048 px and its aspect follows the display, so a
	            // 1080x1920 screen asks for a 1152x2048 crop.
	            intent.putExtra("outputX", 2048 * p.x / Math.max(p.x, p.y));
	            intent.putExtra("outputY", 2048 * p.y / Math.max(p.x, p.y));
	            intent.putExtra("aspectX", p.x);
	            intent.putExtra("aspectY", p.y);
	            intent.putExtra("scale", true);
	            intent.putExtra("noFaceDetection", true);
	            // The cropped image is written to temp.png, which MyRenderer reads, and the result
	            // comes back with REQUEST_GALLERY.
	            intent.putExtra("output", Uri.fromFile(mFile));
	            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.name());
	            System.out.println(p.x);
	            System.out.println(p.y);

	            startActivityForResult(intent, REQUEST_GALLERY);
	        }else{
				System.out.println("トリミングに失敗しました");
			}
		}else if(requestCode == REQUEST_GET_CONTENT_KITKAT){
			uri = data.getData();
			dirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
	        		+ "/" + getString(R.string.app_name);

			File dir = new File(dirPath);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			    // The mask keeps only the read-grant bit of the returned flags, the one bit passed
			    // on to takePersistableUriPermission.
			    int takeFlags = data.getFlags();
			    takeFlags &= Intent.FLAG_GRANT_READ_URI_PERMISSION;
			    getApplicationContext().getContentResolver().takePersistableUriPermission(uri, takeFlags);
			}
			System.out.println("uri:"+uri);

			// Media documents are images from the device's media store; only this branch applies
			// EXIF rotation before cropping.
			if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
				String wholeID = DocumentsContract.getDocumentId(data.getData());
				// Media document ids have the form "type:number", so "image:42" gives the row id
				// "42" used in the MediaStore selection.
				String id = wholeID.split(":")[1];

				String column = "_data";
				String[] projection = { column };

				String selection = MediaStore.Images.Media._ID + "=?";
				String[] selectionArgs = { id };

				Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				                                           projection,
				                                           selection,
				                                           selectionArgs,
				                                           null);

				int columnIndex = 0;

				String filePath = "";
				if (cursor.moveToFirst()) {
				    columnIndex = cursor.getColumnIndex(projection[0]);
				    filePath = cursor.getString(columnIndex);
				}

				cursor.close();

				cursor = getContentResolver().query(uri, null, null, null, null);
				cursor.moveToFirst();

				String document_id = cursor.getString(cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DOCUMENT_ID));
				String mimeType = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE));
				cursor.close();
				String cachePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
		        		+ "/" +
		        		getString(R.string.app_name)
		        		+ "/" +
		        		"temp.png";

		    	File cacheFile = new File(cachePath);
				// The document is copied to a local file because rotateImage and ExifInterface
				// work on a file path, not a content URI. If the copy fails, uri keeps the content
				// URI and the crop reads the original.
				try
				{
				    InputStream input = getContentResolver().openInputStream(uri);
				    OutputStream output = new FileOutputStream(cacheFile);
				    IOUtils.copy(input, output);
				    output.flush();
				    input.close();
				    output.close();

					uri = Uri.fromFile(cacheFile);
					System.out.println("get uri:"+uri);
				}
				catch (Exception e)
				{
				    e.printStackTrace();
				}

				// Runs after the copy, so it reads and rewrites temp.png, and the crop below
				// starts from the upright image.
				int degree = rotateImage(cachePath);
				System.out.println("rotate" + degree);

				android.view.Display disp = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
				Point p = new Point();
				mFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
		        		+ "/" +
		        		getString(R.string.app_name)
		        		+ "/" +
		        		"temp1.png");

				// getRealSize returns the full panel size, including system bars, on API 17 and
				// later. On API 13 to 16 the raw size comes from getRawWidth and getRawHeight,
				// found by reflection; if that throws, p stays (0, 0).
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					disp.getRealSize(p);

				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				    try {
				        Method mGetRawW = Display.class.getMethod("getRawWidth");
				        Method mGetRawH = Display.class.getMethod("getRawHeight");
				        int realWidth = (Integer) mGetRawW.invoke(disp);
				        int realHeight = (Integer) mGetRawH.invoke(disp);
				        p.set(realWidth, realHeight);
				    } catch (Exception e) {
				        e.printStackTrace();
				    }
				} else{
					disp.getSize(p);
				}
	            System.out.println("crop:" + p.x + ", " +p.y);
	            // Crop.of takes the source and destination URIs; start launches the crop activity,
	            // whose result returns to onActivityResult with Crop.REQUEST_CROP.
	            crop = Crop.of(uri, Uri.fromFile(mFile));
				crop.withAspect(p.x, p.y).start(this);
				// Set after start because the crop result arrives later; that branch copies from
				// this temp1.png URI into temp.png.
				uri = Uri.fromFile(mFile);

			} else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
				String id = DocumentsContract.getDocumentId(data.getData());
				String filePath = "";

				// Newer Downloads ids such as "msf:12" or "raw:/..." are no row numbers; they skip
				// this lookup, and the copy below reads the document itself.
				if (id.matches("[0-9]+")) {
					Uri contentUri = ContentUris.withAppendedId(
							Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));

					String[] projection = { MediaStore.Images.Media.DATA };

					Cursor cursor = getContentResolver().query(contentUri, projection, null, null, null);
					int columnIndex = 0;

					if (cursor.moveToFirst()) {
						columnIndex = cursor.getColumnIndex(projection[0]);
						filePath = cursor.getString(columnIndex);
					}

					cursor.close();
				}

		    	// Same copy into temp.png as the media branch, but no EXIF rotation follows for
		    	// downloaded files.
		    	File cacheFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
		        		+ "/" +
		        		getString(R.string.app_name)
		        		+ "/" + "temp.png");
				try
				{
				    InputStream input = getContentResolver().openInputStream(uri);
				    OutputStream output = new FileOutputStream(cacheFile);
				    IOUtils.copy(input, output);
				    output.flush();
				    input.close();
				    output.close();

					uri = Uri.fromFile(cacheFile);
					System.out.println("get uri:"+uri);
				}
				catch (Exception e)
				{
				    e.printStackTrace();
				}
				android.view.Display disp = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
				Point p = new Point();
				mFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
		        		+ "/" +
		        		getString(R.string.app_name)
		        		+ "/" +
		        		"temp1.png");

				// Same display measurement as the media branch: full panel on API 17 and later,
				// reflection on API 13 to 16, window size below that.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					disp.getRealSize(p);

				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				    try {
				        Method mGetRawW = Display.class.getMethod("getRawWidth");
				        Method mGetRawH = Display.class.getMethod("getRawHeight");
				        int realWidth = (Integer) mGetRawW.invoke(disp);
				        int realHeight = (Integer) mGetRawH.invoke(disp);
				        p.set(realWidth, realHeight);
				    } catch (Exception e) {
				        e.printStackTrace();
				    }
				} else{
					disp.getSize(p);
				}
	            System.out.println("crop:" + p.x + ", " +p.y);
	            System.out.println("uri:"+uri);
	            crop = Crop.of(uri, Uri.fromFile(mFile));
				crop.withAspect(p.x, p.y).start(this);
				uri = Uri.fromFile(mFile);
	        }else if ("content".equalsIgnoreCase(uri.getScheme())) {

				// The provider is assumed to return a row; moveToFirst's result is not checked
				// before the columns are read.
				Cursor cursor = getContentResolver().query(uri, null, null, null, null);
				cursor.moveToFirst();
				String document_id = cursor.getString(cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DOCUMENT_ID));
				String mimeType = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE));
				cursor.close();

				File cacheFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
		        		+ "/" +
		        		getString(R.string.app_name)
		        		+ "/temp.png");

				try
				{
				    InputStream input = getContentResolver().openInputStream(uri);
				    OutputStream output = new FileOutputStream(cacheFile);
				    IOUtils.copy(input, output);
				    output.flush();
				    input.close();
				    output.close();
					uri = Uri.fromFile(cacheFile);
					System.out.println("get uri:"+uri);
				}
				catch (Exception e)
				{
				    e.printStackTrace();
				}

				android.view.Display disp = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
				Point p = new Point();
				mFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
		        		+ "/" +
		        		getString(R.string.app_name)
		        		+ "/" +
		        		"temp1.png");

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					disp.getRealSize(p);

				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				    try {
				        Method mGetRawW = Display.class.getMethod("getRawWidth");
				        Method mGetRawH = Display.class.getMethod("getRawHeight");
				        int realWidth = (Integer) mGetRawW.invoke(disp);
				        int realHeight = (Integer) mGetRawH.invoke(disp);
				        p.set(realWidth, realHeight);
				    } catch (Exception e) {
				        e.printStackTrace();
				    }
				} else{
					disp.getSize(p);
				}
	            System.out.println("crop:" + p.x + ", " +p.y);
	            System.out.println("uri:"+uri);
	            crop = Crop.of(uri, Uri.fromFile(mFile));
				crop.withAspect(p.x, p.y).start(this);
				uri = Uri.fromFile(mFile);
	        }else{
	        	// URIs that are not content URIs, such as file URIs, end with a toast asking the
	        	// user to pick the image through another app.
	        	Toast.makeText(getApplicationContext(), "他のアプリから画像を選んでください。", Toast.LENGTH_LONG).show();
	        }
		}else if(requestCode != PICKER_INTENT){
			// Crop.REQUEST_CROP (6709) is the request code of the Crop activity
			if(requestCode == Crop.REQUEST_CROP && resultCode == RESULT_OK)
	        {
				Context context;
				try {
			    	File cacheFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
		        		+ "/" +
		        		getString(R.string.app_name)
		        		+ "/temp.png");

			    	String imageName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
			        		+ "/" + getString(R.string.app_name)
			        		+ "/temp.png";
		    		// A package context with MODE_MULTI_PROCESS makes the "data" file be reread
		    		// across processes, so the wallpaper, which may run in another process, sees
		    		// the new freeBgFlag.
		    		context = createPackageContext("jp.lorvonor.catbubblelivewallpaper",
		    				Context.MODE_MULTI_PROCESS);
		    		SharedPreferences.Editor editor = context.getSharedPreferences("data", Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE).edit();

	        		editor.putBoolean("freeBgFlag", true);
	        		editor.commit();
	        		// These flags are set before the file copy; if the copy throws, the flags and
	        		// the preference stay set while temp.png keeps its previous contents.
	        		Global.previewChanged = true;
	        		Global.bgChanged = true;
					// uri is temp1.png from the crop, so the cropped image replaces the earlier
					// uncropped copy in temp.png.
					InputStream input = getContentResolver().openInputStream(uri);
				    OutputStream output = new FileOutputStream(cacheFile);
				    IOUtils.copy(input, output);
				    output.flush();
				    input.close();
				    output.close();
				    // Decoding and recompressing into the same temp.png stores it as a lossless
				    // PNG, whatever format the crop wrote.
				    Bitmap b = BitmapFactory.decodeFile(imageName);
			    	int screenRotation = ((WindowManager) Global.service.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
	                        .getRotation();
		            FileOutputStream fos = new FileOutputStream(
		                    new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
			        		+ "/" +
			        		getString(R.string.app_name)
			        		+ "/" + "temp.png"));
		            b.compress(Bitmap.CompressFormat.PNG, 100, fos);
		            fos.close();
	        		System.out.println("get uri:"+uri);

	        		Toast.makeText(getApplicationContext(), "選択した画像を背景にしました．", Toast.LENGTH_LONG).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
	        }
			else if(requestCode == REQUEST_GALLERY && resultCode == RESULT_OK){
				Context context;
				try {
					context = createPackageContext("jp.lorvonor.catbubblelivewallpaper",
							Context.MODE_MULTI_PROCESS);
					// Unlike the crop branch, this also sets Global.freeBgFlag directly, and it
					// catches only a missing package, so other exceptions propagate.
					SharedPreferences.Editor editor = context.getSharedPreferences("data", Context.MODE_MULTI_PROCESS).edit();

	        		editor.putBoolean("freeBgFlag", true);
	        		Global.bgChanged = true;
	        		Global.freeBgFlag = true;
	        		editor.commit();

	        		Toast.makeText(this, "選択した画像を背景にしました．", Toast.LENGTH_LONG).show();
				} catch (PackageManager.NameNotFoundException e) {
					Toast.makeText(this, "失敗しました．", Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
			}
		}
	}

  /**
   * Turns the image at path upright, using the EXIF orientation, and returns the degrees read: 0
   * when no rotation is tagged, -1 when the EXIF data cannot be read, and in both cases the file
   * is left alone.
   */
  public int rotateImage(String path) {
    String filePath = path.replace("file://", "");

    int degree = getRotateDegree(filePath);
    if (degree > 0) {
      OutputStream out = null;
      Bitmap bitmap = null, rotated = null;
      try {
        Matrix mat = new Matrix();
        mat.postRotate(degree);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only the size is read, without pixels, to choose a sample
        // size before the full decode.
        BitmapFactory.decodeFile(filePath, options);
        int width = options.outWidth;

        int scale = 1;
        if(width > 2048){
        	// Images wider than 2048 px are subsampled: a width of 4000 gives 4000 / 2048 + 2 = 3,
        	// and one of 2048 gives scale 1.
        	scale = (width / 2048) + 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = scale;

        bitmap = BitmapFactory.decodeFile(filePath, options);
        // The filter flag smooths the rotated pixels; for 90 and 270 degrees the result has width
        // and height swapped.
        rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);

        // The rotated bitmap overwrites the source file as a JPEG at quality 100, whatever the
        // file name suggests.
        out = new FileOutputStream(filePath);

        rotated.compress(Bitmap.CompressFormat.JPEG, 100, out);

      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        if (out != null) {
          try {
            out.close();
          } catch (IOException e) {
          }
        }
        // Both bitmaps are recycled in finally so the native pixel memory is freed even when
        // compress or the file write fails.
        if(bitmap != null) bitmap.recycle();
        if(rotated != null) rotated.recycle();
      }
    }
    return degree;
  }

  /**
   * Maps the EXIF orientation tag to 90, 180 or 270 degrees, and to 0 for every other value,
   * including a missing tag.
   */
  private int getRotateDegree(String path) {
    ExifInterface exif;

    try {
      exif = new ExifInterface(path);
      int degree = 0;
      int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                             ExifInterface.ORIENTATION_UNDEFINED);
      if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
        degree = 90;
      } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
        degree = 180;
      } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
        degree = 270;
      }
      // Resets the tag once the rotation is known, so a later read of this file does not report
      // the same rotation again.
      if(degree != 0){
      	exif.setAttribute(ExifInterface.TAG_ORIENTATION, "0");
      	exif.saveAttributes();
      }
      return degree;

    } catch (IOException e) {
      e.printStackTrace();
    }

    // Reached only when ExifInterface throws an IOException; the negative value makes rotateImage
    // skip the rotation.
    return -1;
  }
}
