/*
 * Robolectric tests drive the LivePreference settings screen and the BgGrid picker through real
 * clicks and activity results. They then check the wallpaper through a WallpaperHost, whose
 * TextureUploads shadow records which image each texture got. The screen writes settings to shared
 * preferences, which reach the host's engine through its listeners, so each host is created before
 * the screen changes anything. host.frames() then shows the effect. The photo test registers
 * Pictures for several authorities, returns a picked URI as the picker's result, and follows the
 * crop request through to the drawn background.
 */
package jp.lorvonor.catbubblelivewallpaper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.Preference;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.soundcloud.android.crop.CropImageActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import androidx.test.platform.app.InstrumentationRegistry;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WallpaperHost.TextureUploads.class)
public class LivePreferenceTest {

	private final Context app = RuntimeEnvironment.getApplication();

	private LivePreference open() {
		return Robolectric.buildActivity(LivePreference.class).setup().get();
	}

	// Taps a preference's row.
	private static void click(LivePreference activity, Preference preference) {
		// Finds the row by identity in the root adapter and clicks it, so the screen's own click
		// handling runs. A preference that is not a visible row fails the test.
		ListAdapter adapter = activity.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == preference) {
				activity.getListView().performItemClick(null, i, 0);
				return;
			}
		}
		fail("no preference " + preference);
	}

	private static void click(LivePreference activity, String key) {
		click(activity, activity.findPreference(key));
	}

	@Test
	public void opensWithBannerAndPreferences() {
		LivePreference activity = open();
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The banner is expected as the content view's last child, with banner size and a request
		// already made.
		AdView banner = (AdView) content.getChildAt(content.getChildCount() - 1);
		assertSame(AdSize.BANNER, banner.adSize);
		assertNotNull(banner.request);
		assertNotNull(activity.findPreference("cat_select9"));
		assertNotNull(activity.findPreference("bubbleMaxNum"));
	}

	@Test
	public void setLiveWallpaperStartsTheChooserOrSaysThereIsNone() {
		// With activity checking on, a start that no activity resolves fails. So the first click
		// finds no chooser, shows lwp_not_found and leaves the screen open.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		LivePreference activity = open();
		click(activity, "preferenceKeySetLwp");
		assertEquals(app.getString(R.string.lwp_not_found), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());

		// Registers an activity for the live-wallpaper chooser action and default category, so the
		// second click resolves. The screen starts it, shows select_lwp and finishes.
		ComponentName chooser = new ComponentName("android", "Chooser");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(chooser);
		IntentFilter filter = new IntentFilter("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(chooser, filter);
		click(activity, "preferenceKeySetLwp");
		assertEquals("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER",
				shadowOf(activity).getNextStartedActivity().getAction());
		assertEquals(app.getString(R.string.select_lwp), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void storeLinkOpensTheAppsPage() {
		LivePreference activity = open();
		click(activity, "preferenceKey4");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=jp.lorvonor.catbubblelivewallpaper", intent.getDataString());
	}

	/** The picker's providers: every query finds the picked image, every read gives its bytes. */
	public static class Pictures extends ContentProvider {
		/**
		 * The image that every query and read returns. It is set before the providers are
		 * registered.
		 */
		static File image;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { "_data", "document_id", "mime_type" });
			// One row gives the file path in _data, the URI's last segment as document_id, and a
			// JPEG type, whichever URI was asked for.
			cursor.addRow(new Object[] { image.getPath(), uri.getLastPathSegment(), "image/jpeg" });
			return cursor;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) {
			try {
				return ParcelFileDescriptor.open(image, ParcelFileDescriptor.MODE_READ_ONLY);
			} catch (Exception e) {
				// openFile cannot throw checked exceptions, so a failure to open is rethrown
				// unchecked.
				throw new RuntimeException(e);
			}
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	// A 40x20 JPEG photo whose EXIF says it is turned a quarter.
	private static File photo() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		ExifInterface exif = new ExifInterface(file.getPath());
		// The orientation tag is written after compressing, so the stored pixels stay 40x20 while
		// EXIF says they are turned. An upright copy must come out 20x40.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
		exif.saveAttributes();
		return file;
	}

	private static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
		// Runs the main looper and sleeps 10 ms up to 500 times, about five seconds, because the
		// crop screen's work needs real time. It then fails if the condition still does not hold.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	// Picks a photo with the document picker and returns the crop screen's intent.
	private IntentForResult pick(LivePreference activity, String uri) {
		click(activity, "preferenceKey3");
		IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
		assertEquals("image/*", picker.intent.getType());
		// Returns the URI as the picker's result, with read permission. The screen must answer by
		// starting the crop screen.
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse(uri)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
		IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(6709, crop.requestCode);
		assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
		// The crop writes to temp1.png, and its aspect equals the display's real size in pixels.
		assertTrue(crop.intent.getParcelableExtra("output").toString().endsWith("/temp1.png"));
		Point display = new Point();
		activity.getWindowManager().getDefaultDisplay().getRealSize(display);
		assertEquals(display.x, crop.intent.getIntExtra("aspect_x", 0));
		assertEquals(display.y, crop.intent.getIntExtra("aspect_y", 0));
		return crop;
	}

	@Test
	public void ownPhotoIsCroppedAndDrawnAsTheBackground() throws Exception {
		Pictures.image = photo();
		for (String authority : Arrays.asList("media", "com.android.providers.media.documents", "downloads",
				"com.android.providers.downloads.documents", "other.pictures")) {
			// Every authority the screen might resolve a picked URI through is served by the same
			// Pictures provider.
			Robolectric.setupContentProvider(Pictures.class, authority);
		}
		WallpaperHost host = new WallpaperHost(false);
		LivePreference activity = open();
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				app.getString(R.string.app_name));
		File temp = new File(dir, "temp.png");

		// Downloads and other content: the photo is copied to temp.png as it is.
		for (String uri : Arrays.asList("content://com.android.providers.downloads.documents/document/7",
				"content://com.android.providers.downloads.documents/document/msf%3A7",
				"content://other.pictures/photo/7")) {
			// Deleting first makes sure that the compared temp.png comes from this pick.
			temp.delete();
			pick(activity, uri);
			assertArrayEquals(Files.readAllBytes(Pictures.image.toPath()), Files.readAllBytes(temp.toPath()));
		}

		// Media documents: the copy is also turned upright.
		IntentForResult crop = pick(activity, "content://com.android.providers.media.documents/document/image%3A7");
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(temp.getPath(), bounds);
		// The 40x20 photo tagged as turned a quarter is stored as 20x40.
		assertEquals(20, bounds.outWidth);
		assertEquals(40, bounds.outHeight);

		// The crop screen opens; its Done gives the cropped image back.
		ActivityController<CropImageActivity> controller = Robolectric.buildActivity(CropImageActivity.class,
				crop.intent).setup();
		CropImageActivity cropScreen = controller.get();
		// Done is pressed only once the crop view exists, and the result is taken only once the
		// screen is finishing.
		idleUntil(() -> ReflectionHelpers.getField(cropScreen, "cropView") != null);
		cropScreen.findViewById(com.soundcloud.android.crop.R.id.btn_done).performClick();
		idleUntil(cropScreen::isFinishing);
		shadowOf(activity).receiveResult(crop.intent, shadowOf(cropScreen).getResultCode(),
				shadowOf(cropScreen).getResultIntent());

		byte[] png = Files.readAllBytes(temp.toPath());
		// Bytes 1 to 3 of a PNG file spell "PNG", so the cropped result replaced the copied JPEG.
		assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));
		assertTrue(app.getSharedPreferences("data", 0).getBoolean("freeBgFlag", false));
		host.frames(1);
		// The next frame draws the decoded temp.png as its background.
		assertEquals("Bitmap for file:" + temp.getPath(), host.background());
	}

	@Test
	public void templateBackgroundTappedInTheGridIsSavedAndDrawn() throws Exception {
		WallpaperHost host = new WallpaperHost(false);
		LivePreference settings = open();
		ListAdapter adapter = settings.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Clicks every row that carries an intent. The first activity started must be the
			// background grid.
			if (adapter.getItem(i) instanceof Preference && ((Preference) adapter.getItem(i)).getIntent() != null) {
				click(settings, (Preference) adapter.getItem(i));
			}
		}
		Intent intent = shadowOf(settings).getNextStartedActivity();
		assertEquals(BgGrid.class.getName(), intent.getComponent().getClassName());

		// Off touch mode the grid selects its first cell as it lays out, which picks nothing.
		InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
		// Off touch mode, the grid's first cell is selected while it lays out, but the grid stays
		// open and list_key is not written.
		assertFalse(Robolectric.buildActivity(BgGrid.class, intent).setup().get().isFinishing());
		assertFalse(app.getSharedPreferences("data", 0).contains("list_key"));

		// A phone's grid is in touch mode.
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		BgGrid grid = Robolectric.buildActivity(BgGrid.class, intent).setup().get();
		GridView view = grid.findViewById(R.id.bgGrid);
		assertEquals(14, view.getAdapter().getCount());
		// Cell images arrive after layout, so the test waits for cell 2's thumbnail before tapping
		// it.
		idleUntil(() -> ((ImageView) view.getChildAt(2)).getDrawable() != null);
		assertEquals(R.drawable.thumb_bg02, shadowOf(((ImageView) view.getChildAt(2)).getDrawable()).getCreatedFromResId());
		assertFalse(grid.isFinishing());

		View cell = view.getChildAt(2);
		float x = cell.getLeft() + 10, y = cell.getTop() + 10;
		long now = android.os.SystemClock.uptimeMillis();
		// A down and an up 10 pixels inside cell 2, then a second of looper time, let the tap
		// become a click.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(grid.isFinishing());
		assertEquals(2, app.getSharedPreferences("data", 0).getInt("list_key", 0));
		assertFalse(app.getSharedPreferences("data", 0).getBoolean("freeBgFlag", true));
		host.frames(1);
		assertEquals("Bitmap for resource:jp.lorvonor.catbubblelivewallpaper:drawable/bg02", host.background());
	}

	@Test
	public void tickedCatsAreTheBubblesCats() throws Exception {
		WallpaperHost host = new WallpaperHost(false);
		LivePreference activity = open();
		click(activity, "cat_select3");
		click(activity, "cat_select8");
		host.frames(1);
		Bubble[] b = host.engine.renderer.bs.mBubble;
		// With cats 3 and 8 ticked, slots 0 and 1 get cats 3 and 8, and slot 6 is cat 3 again.
		assertEquals(3, b[0].type);
		assertEquals(8, b[1].type);
		assertEquals(3, b[6].type);
	}
}
