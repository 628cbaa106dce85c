/*
 * Shows a swipeable gallery of images from the launching intent: either a serialized list of url
 * and description pairs, or a single imageUrl. A FragmentPagerAdapter makes one ImageViewFragment
 * per pair. Each fragment builds a zoomable GestureImageView and starts a DownloadImageTask, which
 * reads the image from a local file or downloads it, and reports percent progress through a static
 * Handler to a shared progress bar. Views, the image list and the gesture detector sit in static
 * fields set in onCreate and read by the static nested classes, so onCreate must run before any
 * fragment view is made. A single tap toggles the description, and the download item saves the
 * shown image to the media store.
 */
package com.lordenia.bluelion.reading.activity.article;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lordenia.bluelion.reader.BaseArticleActivity;
import com.lordenia.bluelion.reader.download.ImageDownloader;
import com.lordenia.bluelion.reader.network.HttpClientFactory;
import com.lordenia.bluelion.reader.util.Util;
import com.lordenia.bluelion.reading.xihudushu.R;
import com.polites.android.GestureImageView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class WebViewImageActivity extends SherlockFragmentActivity {
	
	private static final String TAG = "WebViewImageActivty";
	
	/**
	 * Static and shared by every fragment's touch listener; replaced on each onCreate.
	 */
	private static GestureDetector mGestureDetector;
	
	private ViewPager mImagePages;
	
	private static TextView mPicDesc;
	
	private ImageViewAdapter mAdapter = null;
	
	/**
	 * The first value of each pair is the image url and the second its description; the adapter,
	 * the fragments and the listeners all read this one list.
	 */
	private static List<BaseArticleActivity.BluelionPair<String, String>> mImages = null;
	
	/**
	 * Set by the adapter's setPrimaryItem to the view of the page on screen; the download item
	 * saves this view.
	 */
	private ImageView mCurrentImageView; //keep track of current image view
	
	private static ProgressBar mProgress;
	
	/**
	 * Holds the views of fragments whose view currently exists: added in onCreateView, removed in
	 * onDestroyView, cleared in onCreate.
	 */
	private static List<GestureImageView> mImageViews = new ArrayList<GestureImageView>();
	
	private static Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// msg.what carries the percent, 0 to 100, sent by DownloadImageTask, and is set
			// straight into the progress bar.
			int progress = msg.what;
			
			mProgress.setProgress(progress);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate and setContentView so the views are inflated with
		// it.
		setTheme(R.style.Theme_BluelionReading);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.article_image);
		
		configActionBar();
		
		// An unchecked cast, so the extra must be a list of BluelionPair<String, String>.
		mImages = (ArrayList<BaseArticleActivity.BluelionPair<String, String>>) getIntent().getSerializableExtra("imgs");
		
		// The fallback makes one pair with an empty description, so onPageSelected hides the text
		// view.
		if (mImages == null) { // got the image url instead
			String picUrl = getIntent().getStringExtra("imageUrl");
			
			mImages = new ArrayList<BaseArticleActivity.BluelionPair<String, String>>();
			mImages.add(new BaseArticleActivity.BluelionPair<String, String>(picUrl, ""));
		}
		
		mImagePages = (ViewPager) findViewById(R.id.imagePager);
		
		mProgress = (ProgressBar) findViewById(R.id.image_progress);
		
		mGestureDetector = new GestureDetector(this, listener);
		
		mPicDesc = (TextView) findViewById(R.id.imgDesc);
		
		// The list is static, so views left from an earlier instance are dropped here.
		mImageViews.clear();
		
		mAdapter = new ImageViewAdapter(getSupportFragmentManager());
		
		mImagePages.setAdapter(mAdapter);
		
		ViewPager.OnPageChangeListener opl = new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				// A non-empty description is shown; a null or empty one hides the view and clears
				// its text.
				BaseArticleActivity.BluelionPair<String, String> pair = mImages.get(position);
				
				String desc = pair.getSecond();
				
				if (desc != null && desc.length() > 0) {
					mPicDesc.setVisibility(View.VISIBLE);
					mPicDesc.setText(desc);
				}
				else {
					mPicDesc.setVisibility(View.GONE);
					mPicDesc.setText("");
				}
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		};
		mImagePages.setOnPageChangeListener(opl);
		
		// Called by hand for page 0 so the first image's description is set; the pager does not
		// fire onPageSelected for the page it shows first.
		opl.onPageSelected(0);
	}
	
	private class ImageViewAdapter extends FragmentPagerAdapter {
		
		public ImageViewAdapter(android.support.v4.app.FragmentManager fm) {
			super(fm);
		}
		
		@Override
		public Fragment getItem(int position) {
			// Every fragment gets this activity, which newInstance stores in a static field shared
			// by all fragments.
			return ImageViewFragment.newInstance(position, WebViewImageActivity.this);
		}
		
		@Override
		public int getCount() {
			return mImages.size();
		}
		
		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			WebViewImageActivity.this.mCurrentImageView = ((ImageViewFragment)object).imgView;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuItem item;
		
		// Added in code with no id, so clicks are handled by its own listener and not by
		// onMenuItemSelected.
		item = menu.add(getString(R.string.download)).setIcon(R.drawable.button_download);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(com.actionbarsherlock.view.MenuItem item) {
				// The save runs synchronously on the UI thread; the item is off until it finishes.
				item.setEnabled(false);
				
				// Uses the drawing cache turned on in onCreateView. The title is the file name
				// that Util.getPicFileName derives from the current url, and the description is
				// the pair's second value.
				Bitmap bitmap = mCurrentImageView.getDrawingCache();
				String fileName = mImages.get(mImagePages.getCurrentItem()).getFirst();
				fileName = Util.getPicFileName(fileName);
				String desc = mImages.get(mImagePages.getCurrentItem()).getSecond();
				MediaStore.Images.Media.insertImage(getContentResolver(),
						bitmap,
						fileName,
						desc);
				Toast.makeText(
						WebViewImageActivity.this,
						R.string.download_success,
						Toast.LENGTH_SHORT).show();
				
				item.setEnabled(true);
				return true;
			}
		});
		
		return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId,
			com.actionbarsherlock.view.MenuItem item) {
		switch (item.getItemId()) {
		// The home item closes this screen.
		case android.R.id.home:
			finish();
			return true;
			
		default:
			return super.onMenuItemSelected(featureId, item);
		}
	}
	
	private void configActionBar() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		// The translucent bar lets the image show through beneath it.
		getSupportActionBar().setBackgroundDrawable( new ColorDrawable( (
				getResources().getColor(R.color.transparent_black))) );
	}
	
	GestureDetector.SimpleOnGestureListener listener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// A tap hides a visible description; otherwise it shows the view again when the
			// current pair has a non-null description.
			if (mPicDesc.getVisibility() == View.VISIBLE) {
				mPicDesc.setVisibility(View.GONE);
			}
			else {
				BaseArticleActivity.BluelionPair<String, String> pair = mImages.get(mImagePages.getCurrentItem());
				String desc = pair.getSecond();
				if (desc != null) {
					mPicDesc.setVisibility(View.VISIBLE);
				}
			}
			return false;
		}
	};
	
	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}
	
	public static class ImageViewFragment extends Fragment {
		
		/**
		 * Static, so every fragment uses the host given in the latest newInstance call.
		 */
		static Activity activity;
		
		GestureImageView imgView;
		
		static ImageViewFragment newInstance(int position, Activity hostActivity) {
			ImageViewFragment fragement = new ImageViewFragment();
			Bundle bundle = new Bundle();
			// The position is kept in the arguments, so a fragment the pager recreates still finds
			// its pair.
			bundle.putInt("position", position);
			fragement.setArguments(bundle);
			
			activity = hostActivity;
			
			return fragement;
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			int position = getArguments().getInt("position");
			
			// Zoom is limited to between 0.8 and 3 times.
			imgView = new GestureImageView(activity);
			imgView.setDrawingCacheEnabled(true);
			
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			imgView.setLayoutParams(lp);
			imgView.setMaxScale(3f);
			imgView.setMinScale(0.8f);
			/* keep track of the created GestureImageView instances */
			if (!mImageViews.contains(imgView)) {
				mImageViews.add(imgView);
			}
			
			imgView.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Passes each touch to the shared detector so onSingleTapUp can toggle the
					// description.
					return mGestureDetector.onTouchEvent(event);
				}
			});
			
			BaseArticleActivity.BluelionPair<String, String> pair = mImages.get(position);
			String url = pair.getFirst();
			
			// Each new view starts its own task; a page whose view is recreated loads again, from
			// the local file if it exists.
			new DownloadImageTask(url, imgView, activity).execute();
			
			return imgView;
		}
		
		@Override
		public void onDestroyView() {
			mImageViews.remove(imgView);
			super.onDestroyView();
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			// workaround for Android issue 19917
			outState.putString("WORKAROUND", "WORKAROUND_FOR_BUG_19917_VALUE");
			super.onSaveInstanceState(outState);
		}
	}
	
	/**
	 * Static, so it keeps only the view and context passed in; progress goes to the static handler
	 * and progress bar.
	 */
	private static class DownloadImageTask extends AsyncTask<Void, Void, Bitmap> {
		
		private String url;
		
		private ImageView imageView;
		
		private Context ctx;
		
		private String localPicDir;
		
		private DownloadImageTask(String url, ImageView imageView, Context ctx) {
			this.url = url;
			this.imageView = imageView;
			this.ctx = ctx;
			// localPicDir is a full file path: the news picture directory plus a file name derived
			// from the url.
			localPicDir = Util.newsPicDir(ctx) + Util.getPicFileName(url);
		}
		
		private long imageSize;
		
		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap bitmap;
			
			// A cached file is decoded at once and progress jumps to 100.
			if (new File(localPicDir).exists()) {
				bitmap = ImageDownloader.decodeBitmapFromFile(localPicDir, imageView);
				handler.sendEmptyMessage(100);
			}
			else {
				bitmap = download(localPicDir);
			}
			
			return bitmap;
		}
		
		@Override
		protected void onPreExecute() {
			// Checks the file before doInBackground runs; the progress bar is shown and the image
			// hidden only when a download is needed.
			if (!new File(localPicDir).exists()) {
				mProgress.setVisibility(View.VISIBLE);
				imageView.setVisibility(View.INVISIBLE);
			}
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			// On success the image replaces the progress bar. On null a toast is shown and the
			// progress bar stays as it is.
			if (result != null) {
				imageView.setImageBitmap(result);
				imageView.setVisibility(View.VISIBLE);
				mProgress.setVisibility(View.GONE);
			}
			else {
				Toast.makeText(ctx, R.string.error_retrieve_article_content_fail, Toast.LENGTH_SHORT).show();
			}
		}
		
		public Bitmap download(String localDir) {
			// The url gets "-medium" appended unless it already ends with it: "x.jpg" is requested
			// as "x.jpg-medium".
			HttpClient client = HttpClientFactory.getThreadSafeClient();
			
			// request the medium-sized variant of the image
			final HttpGet getRequest = new HttpGet(url.endsWith("-medium") ? url : url + "-medium");
			
			try {
				HttpResponse response = client.execute(getRequest);
				final int statusCode = response.getStatusLine().getStatusCode();
				// Any status other than 200 returns null without writing a file; aborting releases
				// the connection.
				if (statusCode != 200) {
					getRequest.abort();
					Log.w(TAG, "Error " + statusCode + " while retrieving" + " bitmap from " + url);
					return null;
				}
				
				final HttpEntity entity = response.getEntity();
				imageSize = entity.getContentLength();
				// Content length is -1 when unknown. Any value of 0 or less is replaced by 100000
				// bytes, which copy uses as the divisor for the percent.
				imageSize = imageSize > 0 ? imageSize : 100000l;
				if (entity != null) {
					InputStream inputStream = null;
					OutputStream outputStream = null;
					try {
						inputStream = entity.getContent();
						
						// Creates the cache directory on first use so the FileOutputStream can
						// open the file.
						if (!new File(localDir).getParentFile().exists()) {
							new File(localDir).getParentFile().mkdirs();
						}
						
						outputStream = new FileOutputStream(localDir);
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
					
					// The image is first written to the cache file and then decoded from it, so
					// later loads read the same file.
					return decodeBitmap(localDir);
				}
			} catch (IOException e) {
				// Aborting releases the connection. Every failure returns null, which shows the
				// error toast; a copy cut short is no cached image.
				getRequest.abort();
				new File(localDir).delete();
				Log.w(TAG, "I/O error while retrieving bitmap from " + url, e);
			} catch (IllegalStateException e) {
				getRequest.abort();
				Log.w(TAG, "Incorrect URL: " + url);
			} catch (Exception e) {
				getRequest.abort();
				Log.w(TAG, "Error while retrieving bitmap from " + url, e);
			}
			return null;
		}
		
		private Bitmap decodeBitmap(String file) {
			// Up to five decode attempts; each OutOfMemoryError is logged and retried, and after
			// five failures null is returned.
			int decode_try = 5;
			Bitmap bitmap = null;
			
			while (decode_try-- > 0) {
				try {
					bitmap = ImageDownloader.decodeBitmapFromFile(file, imageView);
				} catch (OutOfMemoryError e) {
					Log.e(TAG, "failed to get bitmap from file", e);
					if (bitmap != null) {
						bitmap.recycle();
						System.gc();
					}
					continue;
				}
				
				return bitmap;
			}
			
			return null;
		}
		
		public void copy(InputStream in, OutputStream out) throws IOException {
			// Reads in 512-byte chunks and sends a progress message after each chunk.
			byte[] buffer = new byte[512];
			int readBytes;
			int totalReadBytes = 0;
			int process = 0;
			
			while ((readBytes = in.read(buffer)) != -1) {
				totalReadBytes += readBytes;
				out.write(buffer, 0, readBytes);
				
				// For example, after 50,000 of 200,000 bytes the percent is 5,000,000 / 200,000 =
				// 25.
				process = (int) (totalReadBytes * 100 / imageSize);
				handler.sendEmptyMessage(process);
			}
		}
	}
}
