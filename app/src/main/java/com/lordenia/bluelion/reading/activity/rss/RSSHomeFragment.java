/*
 * Home screen that shows six feed tiles in a grid, built from three static arrays that are read by
 * the same position. Each time the adapter binds a tile, it starts a RetrieveFeedsTask for that
 * feed. The task loads news from the server when online or from SQLite when offline, caches the
 * list in newsList under the feed code, and starts a DownloadImageTask for the first http lead
 * image, which replaces the tile's cover icon. Tapping a tile plays a shrink animation and then
 * opens RSSFeedListActivity with the feed's code, label and cached list. The isDestroyed flag
 * stops both tasks from touching views after the fragment is destroyed.
 */
package com.lordenia.bluelion.reading.activity.rss;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.lordenia.bluelion.reader.api.BluelionApiException;
import com.lordenia.bluelion.reader.api.Paging;
import com.lordenia.bluelion.reader.config.Config;
import com.lordenia.bluelion.reader.download.ImageDownloader;
import com.lordenia.bluelion.reader.network.BluelionAuthenticationException;
import com.lordenia.bluelion.reader.network.HttpClientFactory;
import com.lordenia.bluelion.reader.persist.PersistenceException;
import com.lordenia.bluelion.reader.persist.SQLitePersistenceServiceImpl;
import com.lordenia.bluelion.reader.util.Util;
import com.lordenia.bluelion.reading.BaseFragment;
import com.lordenia.bluelion.reading.xihudushu.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Displays the RSS home screen.
 */
public class RSSHomeFragment extends BaseFragment {

	private static final String TAG = "RSSHomeActivity";

	/**
	 * Labels of the RSS feed category button
	 */
	private static Integer[] feedNames = {
		R.string.rss_society,
		R.string.rss_sports,
		R.string.rss_ent,
		R.string.rss_finance,
		R.string.rss_international,
		R.string.rss_leisure
	};

	/**
	 * The codes of the feeds
	 */
	private static String[] feedCodes = {
		"society",
		"sports",
		"entertainment",
		"finance",
		"world",
		"leisure"
	};

	/**
	 * The icons of the feed buttons
	 */
	private static int[] iconIds = {
		R.drawable.rss_society_cover,
		R.drawable.rss_sports_cover,
		R.drawable.rss_ent_cover,
		R.drawable.rss_finance_cover,
		R.drawable.rss_international_cover,
		R.drawable.rss_leisure_cover
	};

	private RSSFeedViewAdapter adapter;
	private Handler handler = new Handler();

	/**
	 * Records the rss newsList
	 */
	public Map<String, ArrayList<Map<String,Object>>> newsList = new HashMap<String, ArrayList<Map<String, Object>>>();
	
	/**
	 * Width and height of the feed button image view.
	 */
	private int iconWidth, iconHeight;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Cleared on each new view, so tasks started for the fresh view can update it; onDestroy
		// sets it again.
		isDestroyed = false;
		mView = inflater.inflate(R.layout.rss_home_view, null);
		mContext = (SherlockFragmentActivity) getActivity();
		configActionBar();

		// Must run before configGridView, because the column width and tile size come from
		// iconWidth and iconHeight.
		calcWindowSize();
		configGridView();
		
		return mView;
	}

	@Override
	public void configActionBar() {
		mContext.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mContext.getSupportActionBar().setTitle(R.string.rssnews);
		mContext.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	}
	
	/**
	 * Configures the grid view
	 */
	private void configGridView() {
		final GridView grid = (GridView) mView.findViewById(R.id.gridview);
		grid.setColumnWidth(iconWidth);
		grid.setHorizontalSpacing(10);
		grid.setVerticalSpacing(10);

		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// Display the animation of shrink, which must be retrieved from resource folder
				Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.image_shrink);
				view.setAnimation(anim);
				anim.start();
				// The listener fires once the shrink ends, so navigation waits for the animation.
				// If a feed's list has not loaded yet, the "newsList" extra is null and
				// RSSFeedListActivity loads the feed itself.
				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) { }
					@Override
					public void onAnimationRepeat(Animation animation) { }
					
					@Override
					public void onAnimationEnd(Animation animation) {
						Intent intent = new Intent(mContext, RSSFeedListActivity.class);
						intent.putExtra("code", feedCodes[position]);
						intent.putExtra("name", getString(feedNames[position].intValue()));
						intent.putExtra("newsList", newsList.get(feedCodes[position]));
						startActivity(intent);
					}
				});
			}
		});
		
		if(adapter == null) {
			adapter = new RSSFeedViewAdapter();
			grid.setAdapter(adapter);
		}
		else {
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Calculates the size of the feed button icons from the window size of the device display.
	 */
	private void calcWindowSize() {
		int windowWidth = mContext.getWindowManager().getDefaultDisplay().getWidth();
		int windowHeight = mContext.getWindowManager().getDefaultDisplay().getHeight();
		// Two columns share the width left after a 30 dp allowance. For example, if dp2pixel
		// returns 90 px for 30 dp on a 1080 px wide screen, each tile is (1080 - 90) / 2 = 495 px
		// wide.
		iconWidth = (windowWidth - Util.dp2pixel(mContext, 30)) / 2;
		// Three rows share the height left after subtracting 48 + 44 + 24 + 40 = 156 dp, converted
		// to pixels.
		iconHeight = (windowHeight - Util.dp2pixel(mContext, 48) - 
				Util.dp2pixel(mContext, 44) - Util.dp2pixel(mContext, 24) - Util.dp2pixel(mContext, 40)) / 3;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false leaves every key event unhandled by this fragment.
		return false;
	}

	@Override
	public void onDestroy() {
		isDestroyed = true;
		super.onDestroy();
	}

	/**
	 * The Adapter of the feed button grid view
	 */
	private class RSSFeedViewAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Six tiles, one per feedNames entry; feedCodes and iconIds must keep the same length
			// and order, or the lookups by position break.
			return feedNames.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			// The string resource id of the tile's label serves as the item id.
			return feedNames[position];
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if(convertView == null) {
				holder = new ViewHolder();
				convertView = mContext.getLayoutInflater().inflate(R.layout.rss_feed_button, null);

				holder.feedImage = (ImageView) convertView.findViewById(R.id.feed_image);
				holder.progress = (ProgressBar) convertView.findViewById(R.id.progress);
				holder.feedName = (TextView) convertView.findViewById(R.id.feed_name);
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// The cover icon is set again on every bind, so a recycled view shows the right cover
			// until its download finishes.
			holder.feedImage.setImageResource(iconIds[position]);
			holder.feedName.setText(getText(feedNames[position]));

			// Every bind starts a new fetch for that tile. When offline, each tile shows its own
			// toast before reading from SQLite.
			if (mApp.hasNetwork()){
				/**Load news from remote server*/
				new RetrieveFeedsTask(holder, position, false).execute();

			} else {
				//show toast error
				Toast.makeText(mContext, R.string.network_required, Toast.LENGTH_SHORT).show();
				
				/** Load news from local SQLite database */
				new RetrieveFeedsTask(holder, position, true).execute();
			}
			
			// Fixes each tile to the size computed in calcWindowSize.
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(iconWidth, iconHeight);
			convertView.setLayoutParams(lp);
			return convertView;
		}
	}

	/**
	 * Show cached data of feed button
	 *
	 */
	private class ViewHolder {
		ImageView feedImage;          //feed image of feed button
		ProgressBar progress;         //progress bar
		TextView feedName;            //feed name of feed button
	}

	class RetrieveFeedsTask extends AsyncTask<Object, Void, ArrayList<Map<String,Object>>> {
		String feedCode;              //feed code
		ViewHolder holder;            //ViewHolder
		/**
		 * Stays 0 unless an authentication failure sets it to 401; onPostExecute passes it to
		 * Util.handleApiErrorCode either way.
		 */
		int errCode;                  //Error code returned from api
		String errMsg;                //Error message returned from api
		boolean locally;              //Load data from local or not

		/**
		 * Construct of RetrieveFeedsTask
		 *
		 * @param holder:     ViewHolder
         * @param position:   Position of view
         * @param locally:    Load data from local SQLite database or not
		 */
		public RetrieveFeedsTask(ViewHolder holder, int position, boolean locally) {
			// The feed code is resolved at construction, so the task does not depend on the
			// holder's later position.
			feedCode = feedCodes[position];
			this.holder = holder;
			this.locally = locally;
		}
		
		@Override
		protected ArrayList<Map<String,Object>> doInBackground(Object... params) {
			
			try {
				/** Load news from remote server*/
				if (!locally) { 
					// A fresh Paging requests the server's default page.
					return (ArrayList<Map<String, Object>>) mApi.getRSSNews(feedCode, new Paging());
				}
				else{
					/** Load news from local SQLite database */					
					return SQLitePersistenceServiceImpl.getInstance().getRSSNewsByFeed(feedCode);
				}
			} catch (BluelionApiException e) {
				// API and persistence errors record a message that triggers the failure toast; an
				// authentication error records only the code 401.
				Log.e(TAG, "failed to retrieve feeds", e);
				errMsg = e.getMessage();
			} catch (BluelionAuthenticationException e) {
				Log.e(TAG, "failed to retrieve feeds", e);
				errCode = 401;
			}
			catch (PersistenceException e) {
				Log.e(TAG, "failed to retrieve feeds locally", e);
				errMsg = e.getMessage();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(ArrayList<Map<String,Object>> result) {
			// Skips all view updates if the fragment was destroyed while the task ran.
			if(isDestroyed)
				return;
			boolean imgFound = false;
			if(result != null && result.size() > 0) {
				// Only non-empty results are cached, and each one replaces any earlier list for
				// this feed code.
				newsList.put(feedCode, result);
				// find the image path (just show the first remote image if exists)
				for (Map<String, Object> news : result) {
					String imgUrl = (String) news.get("lead_img_url");
					// Only the first item whose lead image URL starts with "http" is used; the
					// progress bar stays visible for DownloadImageTask to hide.
					if (!Util.isNullOrEmpty(imgUrl) && imgUrl.startsWith("http")) {
						new DownloadImageTask(holder.feedImage, imgUrl, holder.progress).execute();
						imgFound = true;
						break;
					}
				}
			}
			else {
				// The failure toast appears only when a message was recorded.
				holder.progress.setVisibility(View.GONE);
				if(errMsg != null) {
					Toast.makeText(mContext, R.string.list_retrieve_fail, Toast.LENGTH_SHORT).show();
				}
				Util.handleApiErrorCode(mContext, errCode);
			}

			// if didn't find image, hide the progress
			if(!imgFound) {
				holder.progress.setVisibility(View.GONE);
			}

			// Any remote attempt records the refresh time, including one that returned nothing;
			// local loads do not.
			if (!locally) {
				// Save last refresh time
				Config.getInstance().setLastUpdate("RssRefresh" + feedCode, new Date());
			}
		}
		
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the background work, so the spinner is visible while
			// the feed loads.
			holder.progress.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Asynchronously downloads the image
	 */
	private class DownloadImageTask extends AsyncTask<Void, Void, Bitmap> {

		ImageView imageView;
		String url;
		View progress;

		public DownloadImageTask(ImageView imageView, String url, View progress) {
			this.imageView = imageView;
			this.url = url;
			this.progress = progress;
		}

		@Override
		protected Bitmap doInBackground(Void... args) {
			// The cache path joins the news picture folder and a file name derived from the URL.
			// An existing file is decoded without any network access.
			String fileName = Util.newsPicDir(mContext) + Util.getPicFileName(url);
			// check file existence
			if (new File(fileName).exists()) {
				return ImageDownloader.decodeBitmapFromFile(fileName, imageView);
			}
			return download(fileName);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if(isDestroyed)
				return;
			if (result != null) {
				BitmapDrawable drawable = new BitmapDrawable(result);
				imageView.setImageDrawable(drawable);
			}
			// The spinner is hidden whether or not a bitmap arrived; on null the cover icon stays.
			progress.setVisibility(View.GONE);
		}

		public Bitmap download(String saveTo) {
			Bitmap bitmap = null;
			// The client comes from a shared thread-safe factory, which is why every failure path
			// below aborts the request to free its connection.
			HttpClient client = HttpClientFactory.getThreadSafeClient();
			HttpGet getRequest = new HttpGet(url);
			try {
				HttpResponse response = client.execute(getRequest);
				final int statusCode = response.getStatusLine().getStatusCode();

				// A non-200 reply writes no file and leaves the cover icon in place; aborting
				// releases the connection.
				if (statusCode != 200) {
					getRequest.abort();
					Log.w(TAG, "Error " + statusCode + " while retrieving bitmap from " + url);
					return null;
				}

				final HttpEntity entity = response.getEntity();

				if (entity != null) {
					InputStream inputStream = null;
					OutputStream outputStream = null;
					try {
						inputStream = entity.getContent();
						// Creates the picture folder on the first download.
						if (!new File(saveTo).getParentFile().exists()) {
							new File(saveTo).getParentFile().mkdirs();
						}
						outputStream = new FileOutputStream(saveTo);
						copy(inputStream, outputStream);
						outputStream.flush();
					} finally {
						if (inputStream != null) {
							inputStream.close();
						}
						if (outputStream != null) {
							outputStream.close();
						}
					}
					handler.sendEmptyMessage(100);
					// Decoding starts only after both streams are closed, so the file on disk is
					// complete.
					bitmap = decodeBitmap(saveTo);
				}
			} catch (IOException e) {
				// Aborting releases the connection back to the shared client on any failure; a copy
				// cut short is no cached image.
				getRequest.abort();
				new File(saveTo).delete();
				Log.w(TAG, "I/O error while retrieving bitmap from " + url, e);
			} catch (IllegalStateException e) {
				getRequest.abort();
				Log.w(TAG, "Incorrect URL: " + url);
			} catch (Exception e) {
				getRequest.abort();
				Log.w(TAG, "Error while retrieving bitmap from " + url, e);
			}

			return bitmap;
		}

		private Bitmap decodeBitmap(String bitmapFileName){
			// Decoding is tried up to 5 times, and only an OutOfMemoryError leads to another try.
			// The first successful decode is returned; after 5 failures the result is null.
			final int maxTryNum = 5;
			boolean isCompleteDecoded = true;
			Bitmap bitmap = null;
			for (int i = 0; i < maxTryNum; i++) {
				try {
					bitmap = ImageDownloader.decodeBitmapFromFile(bitmapFileName, imageView);
					return bitmap;
				} catch (OutOfMemoryError e) {
					isCompleteDecoded = false;
					Log.e(TAG, "failed to get bitmap from file", e);
				}

				if (!isCompleteDecoded && bitmap != null) {
					bitmap.recycle();
					System.gc();
				}
			}
			return null;
		}

		public void copy(InputStream in, OutputStream out) throws IOException {
			// Copies in 2048-byte chunks until read returns -1 at end of stream, writing only the
			// bytes actually read each time.
			byte[] b = new byte[2048];
			int read;

			while ((read = in.read(b)) != -1) {
				out.write(b, 0, read);
			}
		}
	}
}
