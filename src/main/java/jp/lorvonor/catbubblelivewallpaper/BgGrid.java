/*
 * Lets the user pick a wallpaper background from fourteen thumbnails shown in a grid. BgAdapter
 * both supplies the grid cells and handles taps on them. Each cell's thumbnail is applied by a
 * small AsyncTask once it finishes. A tap stores the chosen index in the "data" preferences and
 * closes the activity.
 */
package jp.lorvonor.catbubblelivewallpaper;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

public class BgGrid extends Activity {
	/**
	 * Holds the activity so the inner adapter can build ImageViews with it.
	 */
	Context mContext;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.bg_grid);
		mContext = this;
		
		GridView mGrid = findViewById(R.id.bgGrid);

		BgAdapter adapter = new BgAdapter();
	    mGrid.setAdapter(adapter);
	    mGrid.setOnItemClickListener(adapter);
	}

	public class BgAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
		// 表示する画像群
		private Integer[] mThumbIds = { 
				R.drawable.thumb_bg00, R.drawable.thumb_bg01, R.drawable.thumb_bg02, 
				R.drawable.thumb_bg03, R.drawable.thumb_bg04, R.drawable.thumb_bg05, 
				R.drawable.thumb_bg06, R.drawable.thumb_bg07, R.drawable.thumb_bg08, 
				R.drawable.thumb_bg09, R.drawable.thumb_bg10, R.drawable.thumb_bg11, 
				R.drawable.thumb_bg12, R.drawable.thumb_bg13, };

		int bgCnt = 0;

		@Override
		public int getCount() {
			return mThumbIds.length;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, boxed, not the drawable id.
			return position;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}

		// 選択した背景を設定
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Choosing a cell saves its position as list_key, clears freeBgFlag and finishes the
			// activity.
			SharedPreferences sp = getSharedPreferences("data",
					Activity.MODE_PRIVATE|Activity.MODE_MULTI_PROCESS);
			SharedPreferences.Editor editor = sp.edit();
			System.out.println("set bg : " + position);
			editor.putInt("list_key", position);
			editor.putBoolean("freeBgFlag", false);
			// commit() writes before returning, so the choice is stored before finish() closes the
			// activity.
			editor.commit();
			finish();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			// convertView is not reused, so every call builds a new 300x300 cell.
			imageView = new ImageView(mContext);
			imageView.setLayoutParams(new GridView.LayoutParams(300, 300));

			// The resource id is looked up in onPostExecute, which runs on the UI thread, for the
			// position passed here.
			SetImageTask task = new SetImageTask(imageView);
			task.execute(position);
			return imageView;
		}

		class SetImageTask extends AsyncTask<Integer, Void, Void> {
			ImageView imageView;
			int param;

			public SetImageTask(ImageView image) {
				imageView = image;
			}

			@Override
			protected Void doInBackground(Integer... params) {
				// Kept in a field because onPostExecute receives only the unused result.
				param = params[0];
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				imageView.setImageResource(mThumbIds[param]);
			}
		}
	}
}
