package com.lordenia.bluelion.reader.download;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.HttpStatus;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import com.lordenia.bluelion.reader.network.HttpClientFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Loads images into ImageViews from a local file or over HTTP on a pool of six threads. Decoded
 * bitmaps go into a two-level cache, and both levels are cleared after 30 seconds without a
 * download call.
 */
public class ImageDownloader {
	private static final String LOG_TAG = "ImageDownloader";
	/**
	 * The hard cache keeps at most 60 bitmaps. Each overflow moves the eldest entry into the soft
	 * cache.
	 */
	private static final int HARD_CACHE_CAPACITY = 60;
	private static final int DELAY_BEFORE_PURGE = 30 * 1000;
	/**
	 * Static, so every instance shares it. It is a concurrent map because worker threads write to
	 * it during hard-cache eviction while other threads read it.
	 */
	private static final Map<String, SoftReference<Bitmap>> sSoftBitmapCache =
		new ConcurrentHashMap<String, SoftReference<Bitmap>>(HARD_CACHE_CAPACITY / 2);

	private Bitmap defaulImage;
	/**
	 * The third argument true makes the map access-ordered: get moves an entry to the tail, so
	 * removeEldestEntry drops the least recently used. Accesses synchronize on the map itself.
	 */
	private final HashMap<String, Bitmap> sHardBitmapCache =
		new LinkedHashMap<String, Bitmap>(HARD_CACHE_CAPACITY / 2, 0.75f, true) {
		private static final long serialVersionUID = -7190622541619388252L;

		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
			// Runs after each put. At 61 entries the eldest is kept as a soft reference instead of
			// being dropped, so the garbage collector decides when it goes.
			if (size() > HARD_CACHE_CAPACITY) {
				sSoftBitmapCache.put(eldest.getKey(), new SoftReference<Bitmap>(eldest.getValue()));
				return true;
			} else
				return false;
		}
	};
	/**
	 * Bound to the looper of the constructing thread, so the purge runs there. Construct only on a
	 * thread with a looper.
	 */
	private final Handler purgeHandler = new Handler();
	private final Runnable purger = new Runnable() {
		public void run() {
			clearCache();
		}
	};
	/**
	 * At most six downloads or decodes run at once; further tasks wait in the queue.
	 */
	private Executor executor = Executors.newFixedThreadPool(6);
	/**
	 * Last url requested per view. Weak keys let discarded views be collected. Synchronized
	 * because workers read it while download writes it.
	 */
	private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private Activity context;

	public ImageDownloader(Activity ctx) {
		this.context = ctx;
	}

	/**
	 * defaultImageResource is unboxed when the shared default bitmap is first decoded, so it must
	 * not be null on that call.
	 */
	public void download(String url, String localDir, ImageView imageView, Integer defaultImageResource) {
		// Each call pushes the purge back, so the caches clear only after 30 s with no download
		// calls.
		resetPurgeTimer();
		Bitmap bitmap = getBitmapFromCache(url);
		// Recorded before any worker starts, so setImage can tell whether the view has since been
		// given another url.
		imageViews.put(imageView, url);

		// Not cached: download it. Cached: set the image if the view still points to this url.
		if (bitmap == null) {
			forceDownload(url, localDir, imageView, defaultImageResource);
		} else {
			if (url.equals(imageView.getTag()))
				imageView.setImageBitmap(bitmap);
			else {
				// The default bitmap is decoded once and reused by the workers. Here the view gets
				// the resource id directly.
				if (defaulImage == null)
					defaulImage = BitmapFactory.decodeResource(context.getResources(), defaultImageResource);
				imageView.setImageResource(defaultImageResource);
			}
		}
	}

	/**
	 * Shows the default at once for a null url; otherwise queues a worker.
	 */
	private void forceDownload(String url, String localDir, ImageView imageView, Integer defaultImageResource) {
		if (defaulImage == null)
			defaulImage = BitmapFactory.decodeResource(context.getResources(), defaultImageResource);

		if (url == null)
			imageView.setImageBitmap(defaulImage);
		else
			executor.execute(new DownloadWorker(url, localDir, imageView, defaultImageResource));
	}

	private void setImage(final Bitmap bitmap, final String url, final ImageView view) {
		if (bitmap != null) {
			// 1. Cache the image.
			synchronized (sHardBitmapCache) {
				sHardBitmapCache.put(url, bitmap);
			}
			// 2. Make sure the image view who triggered this still point to the same source.
			if ((imageViews.get(view) != null) && imageViews.get(view).equals(url)) {
				// 3. Set the image in UI thread.
				context.runOnUiThread(new Runnable() {
					public void run() {
						// The tag is checked again on the UI thread because the view may have been
						// rebound between posting and running.
						if (url.equals(view.getTag()))
							view.setImageBitmap(bitmap);
					}
				});
			}
		}
	}

	/**
	 * Two passes: the first reads only the dimensions, the second decodes at a sample size derived
	 * from the view's current size.
	 */
	public static Bitmap decodeBitmapFromFile(String localUrl, View view) {
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(localUrl, opts);

		// Calculate inSampleSize
		opts.inSampleSize = calculateInSampleSize(opts, view.getWidth(), view.getHeight());

		// Decode bitmap with inSampleSize set
		opts.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(localUrl, opts);
	}

	
	/**
	 * Returns 2 when either requested side is 0, as for a view not yet laid out. Otherwise it
	 * divides the shorter raw side by its requested size. Example: 2000x1000 into 500x500 gives
	 * round(1000/500) = 2. Results below 1, e.g. round(100/500) = 0, decode at full size.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;
    	
	    if ((reqWidth == 0) || (reqHeight == 0)) {
	    	inSampleSize = 2;
	    } else if (height > reqHeight || width > reqWidth) {
	       	// Calculate ratios of height and width to requested height and width
	       	if (width > height)
	    	    inSampleSize = Math.round((float) height / (float) reqHeight);
	       	else
	       		inSampleSize = Math.round((float) width / (float) reqWidth);
	    }
    	
	    return inSampleSize;
	}

	/**
	 * An OutOfMemoryError is logged and yields null so the worker can try again after a pause.
	 */
	private Bitmap getBitmapFromFile(String localUrl, String url, ImageView imageView) throws IOException {
		Bitmap bitmap = null;
		try {
			bitmap = decodeBitmapFromFile(localUrl, imageView);
			synchronized (sHardBitmapCache) {
				sHardBitmapCache.put(url, bitmap);
			}
		} catch (OutOfMemoryError e) {
			Log.e(LOG_TAG, localUrl, e); // Log as error only!
		}
		return bitmap;
	}

	public void clearCache() {
		sHardBitmapCache.clear();
		sSoftBitmapCache.clear();
	}

	/**
	 * Removing first keeps a single pending purge, so the 30-second window restarts instead of
	 * stacking.
	 */
	private void resetPurgeTimer() {
		purgeHandler.removeCallbacks(purger);
		purgeHandler.postDelayed(purger, DELAY_BEFORE_PURGE);
	}

	private Bitmap getBitmapFromCache(String url) {
		// First try the hard reference cache
		synchronized (sHardBitmapCache) {
			final Bitmap bitmap = sHardBitmapCache.get(url);
			if (bitmap != null) {
				// Bitmap found in hard cache, move to head so it's less likely to be removed
				sHardBitmapCache.remove(url);
				sHardBitmapCache.put(url, bitmap);
				return bitmap;
			}
		}

		// Then try the soft reference cache (it does not accept null keys)
		final SoftReference<Bitmap> bitmapReference = url == null ? null : sSoftBitmapCache.get(url);
		if (bitmapReference != null) {
			final Bitmap bitmap = bitmapReference.get();
			if (bitmap != null) {
				// Bitmap found in soft cache
				return bitmap;
			} else {
				// Soft reference has been Garbage Collected
				sSoftBitmapCache.remove(url);
			}
		}
		return null;
	}

	/**
	 * Loads one url into one view. It decodes localUrl if the file exists; otherwise it downloads
	 * to localUrl first and then decodes.
	 */
	private class DownloadWorker implements Runnable {
		private static final int IO_BUFFER_SIZE = 4 * 1024;

		private String url, localUrl;
		private ImageView imageView;
		private Integer defaultImageResource;

		public DownloadWorker(String url, String localUrl, ImageView imageView, Integer defaultImageResource) {
			this.url = url;
			this.localUrl = localUrl;
			this.imageView = imageView;
			this.defaultImageResource = defaultImageResource;
		}

		@Override
		public void run() {
			Bitmap image = null;
			File cacheFile = new File(localUrl);
			// Check if cacheFile file exists in the local cache directory.
			if (cacheFile.exists()) {
				try {
					image = getBitmapFromFile(localUrl, url, imageView);
					// Up to 6 decode attempts, 3 s apart (15 s of sleep on a pool thread). An
					// interrupt only cuts a pause short.
					for (int retry = 0; (image == null) && (retry < 5); retry++) { // Max retry: 5 times
						try {
							Thread.sleep(3000);
						} catch (InterruptedException e) {}
						image = getBitmapFromFile(localUrl, url, imageView);
					}
					if (image != null) {
						setImage(image, url, imageView);
					} else {
						// For an existing file, the default is shown only when a resource was
						// given.
						if (defaultImageResource != null) {
							context.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									imageView.setImageBitmap(defaulImage);
								}
							});
						}
					}
				} catch (IOException e) {
					Log.e(LOG_TAG, "I/O error while retrieving bitmap from " + localUrl, e);
				}
			} else {
				try {
					if (download()) {
						try {
							// If the download has succeeded, try decoding the file into a bitmap.
							image = getBitmapFromFile(localUrl, url, imageView);
							// Same retry after a download, but with 5 s pauses: up to 25 s of
							// sleep.
							for (int retry = 0; (image == null) && (retry < 5); retry++) {
								try {
									Thread.sleep(5000);
								} catch (InterruptedException e) {}
								image = getBitmapFromFile(localUrl, url, imageView);
							}
						} catch (IOException e) {
							Log.w(LOG_TAG, "I/O error while retrieving bitmap from " + localUrl, e);
						}
					}
				} finally {
					// Reached on every outcome of the download branch. A failed download or decode
					// ends with the default bitmap.
					if (image != null)
						setImage(image, url, imageView);
					else {
						context.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								imageView.setImageBitmap(defaulImage);
							}
						});
					}
				}
			}
		}

		/**
		 * Copy the content of the input stream into the output stream,
		 * using a temporary byte array buffer whose size is defined by
		 * {@link #IO_BUFFER_SIZE}.
		 *
		 * @param in The input stream to copy from.
		 * @param out The output stream to copy to.
		 *
		 * @throws IOException If any error occurs during the copy.
		 */
		public void copy(InputStream in, OutputStream out) throws IOException {
			byte[] b = new byte[IO_BUFFER_SIZE];
			int read;
			while ((read = in.read(b)) != -1) {
				out.write(b, 0, read);
			}
		}

		/**
		 * Returns true only when a 200 response with a body was fully copied to localUrl. Every
		 * other outcome is logged and returns false.
		 */
		public boolean download() {
			boolean result = false;
			HttpClient client = HttpClientFactory.getThreadSafeClient();
			HttpGet getRequest = new HttpGet(this.url);

			try {
				HttpResponse response = client.execute(getRequest);
				final int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode != HttpStatus.SC_OK) {
					// the answer's body is read out, so its connection goes back to the pool
					EntityUtils.consume(response.getEntity());
					Log.w(LOG_TAG, "Error " + statusCode + " while retrieving bitmap from " + url);
				} else {
					final HttpEntity entity = response.getEntity();
					if (entity != null) {
						InputStream inputStream = null;
						OutputStream outputStream = null;
						try {
							inputStream = entity.getContent();
							if (!new File(localUrl).getParentFile().exists())
								new File(localUrl).getParentFile().mkdirs();
							outputStream = new FileOutputStream(localUrl);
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
						result = true;
					}
				}
			} catch (IOException e) {
				// Aborting frees this request's connection in the shared client's pool.
				getRequest.abort();
				// a copy cut short is no cached image
				new File(localUrl).delete();
				Log.w(LOG_TAG, "I/O error while retrieving bitmap from " + url, e);
			} catch (IllegalStateException e) {
				getRequest.abort();
				Log.w(LOG_TAG, "Incorrect URL: " + url);
			} catch (Exception e) {
				getRequest.abort();
				Log.w(LOG_TAG, "Error while retrieving bitmap from " + url, e);
			}
			return result;
		}
	}
}
