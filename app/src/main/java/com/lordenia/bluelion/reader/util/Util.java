/*
 * Static helpers for the reader app: they build storage paths under one external-storage root for
 * books, per-book caches and pictures, persist reading progress and per-section page layouts with
 * Java serialization, turn dates into relative Chinese labels, round bitmap corners, and react to
 * a 401 API reply by resetting the user and relaunching. The progress and layout helpers depend on
 * the path helpers producing the same layout on write and read. Both date formatters share one
 * cached "now" that is refreshed lazily.
 */
package com.lordenia.bluelion.reader.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.lordenia.bluelion.reader.BaseArticleActivity;
import com.lordenia.bluelion.reader.api.model.PageInfo;
import com.lordenia.bluelion.reader.api.model.Paragraph;
import com.lordenia.bluelion.reader.config.Config;
import com.lordenia.bluelion.reading.xihudushu.R;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public final class Util {

	public static final int START_SETTING = 31415927;

	public static final String TAG = "Util";

	public static final int NOTIFICATION_SOUND = 0x01;

	public static final int NOTIFICATION_VIBRATE = 0x01 << 1;

	public static final int NOTIFICATION_BOTH = 4;

	public static final int NOTIFICATION_NOTHING = 3;

	/**
	 * Shared formatter for local timestamps with a literal T between date and time and no zone
	 * field.
	 */
	public static SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss");

	public static final String APP_BASE_DIR = "/.bluelion";

	public static final int EXIT_CODE = 31415926;

	/**
	 * Root for all app storage: external storage + "/.bluelion/" + package name + "/data". Every
	 * path helper builds on it, so changing it moves books, caches and pictures together. Nothing
	 * here creates the directory.
	 */
	private static String getBaseDir(Context ctx) {
		return Environment.getExternalStorageDirectory() + APP_BASE_DIR + "/"
				+ ctx.getPackageName() + "/data";
	}

	/**
	 * Closing the ObjectOutputStream flushes its buffered data, so toByteArray must come after
	 * close. Any IOException, such as a non-serializable field, is rethrown unchecked as
	 * IllegalArgumentException.
	 */
	public static byte[] getBytes(Object object) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(object);
			oos.close();
		} catch (IOException e) {
			throw new IllegalArgumentException("not serializable: " + object, e);
		}
		return bos.toByteArray();
	}

	/**
	 * Inverse of getBytes. The blob must hold a stream written by ObjectOutputStream, or
	 * construction throws IOException; a class missing at runtime gives ClassNotFoundException.
	 */
	public static Object getObject(byte[] blob) throws IOException,
			ClassNotFoundException {
		ByteArrayInputStream bis = new ByteArrayInputStream(blob);
		ObjectInputStream ois = new ObjectInputStream(bis);
		Object result = ois.readObject();
		bis.close();
		ois.close();
		return result;
	}

	/**
	 * Only 401 is handled and every other code is ignored. The app code is read before
	 * clearUserCache and written back after it, so it survives the wipe. The launch activity then
	 * starts with clear-task flags, which drops the back stack so the user begins again at the
	 * entry screen.
	 */
	public static void handleApiErrorCode(Activity ctx, int code) {
		switch (code) {
		case 401:
			Toast.makeText(ctx, R.string.unauthorized, Toast.LENGTH_LONG).show();

			String appCode = Config.getInstance().getAppCode();
			Config.getInstance().clearUserCache();
			Config.getInstance().setAppCode(appCode);

			PackageManager pm = ctx.getBaseContext().getPackageManager();
			Intent intent = pm.getLaunchIntentForPackage(ctx.getBaseContext()
					.getPackageName());
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			ctx.startActivity(intent);

			break;
		default:
			break;
		}
	}

	/**
	 * A book counts as downloaded as soon as its path under books exists, whatever it contains.
	 */
	public static boolean checkBookDownloaded(Context ctx, Long bookId) {
		return new File(getBookLocation(ctx, bookId)).exists();
	}

	public static String getBooksDir(Context ctx) {
		return getBaseDir(ctx) + "/books/";
	}

	public static String getBookLocation(Context ctx, Long bookId) {
		return getBaseDir(ctx) + "/books/" + bookId;
	}

	/**
	 * The file name is the current time in milliseconds, so each call normally yields a fresh
	 * path. No file is created.
	 */
	public static String getImagtempLocation(Context ctx) {
		return getBaseDir(ctx) + (System.currentTimeMillis() + ".jpg");
	}

	/**
	 * Creates "cached" on first use. mkdir makes only the last level, so the book directory must
	 * already exist. The path is returned either way.
	 */
	public static String getBookCacheDir(Context ctx, Long bookId) {
		String path = getBookLocation(ctx, bookId) + "/cached";
		if (!new File(path).exists()) {
			new File(path).mkdir();
		}
		return path;
	}

	public static String picDir(Context ctx) {
		return getBaseDir(ctx) + "/pic";
	}

	public static String newsPicDir(Context ctx) {
		return picDir(ctx) + "/news/";
	}

	public static String articlePicDir(Context ctx) {
		return picDir(ctx) + "/article/";
	}

	public static String bookPicDir(Context ctx, Long bookId) {
		return picDir(ctx) + "/book/pic/" + bookId + "/";
	}

	/**
	 * For example, id 42 gives newsPicDir + "42.jpg".
	 */
	public static String getNewsThumbnailImage(Context ctx, Long id) {
		return newsPicDir(ctx) + id + ".jpg";
	}

	public static String getTempFile(Context ctx, String name) {
		return getBaseDir(ctx) + "/" + name;
	}

	public static String getAvatarPath(Context ctx) {
		return getBaseDir(ctx) + "/avator.jpg";
	}

	public static String getBannerPath(Context ctx) {
		return getBaseDir(ctx) + "/.banner.jpg";
	}

	/**
	 * Unlike the other picture getters, this one creates the whole chain of directories with
	 * mkdirs.
	 */
	public static String getUserIconDir(Context ctx) {
		String iconDir = picDir(ctx) + "/icon/";
		File dirF = new File(iconDir);
		if (!dirF.exists()) {
			new File(iconDir).mkdirs();
		}
		return iconDir;
	}

	public static String getPreUploadPicTempPath(Context ctx) {
		return getUserIconDir(ctx) + ".temp_pic.jpg";
	}

	/**
	 * Adding 0.5 before truncation rounds to the nearest pixel: at density 1.5, 3 dp gives 4.5 +
	 * 0.5 = 5.0, which becomes 5.
	 */
	public static int dp2pixel(Context context, int dp) {
		final float scale = context.getResources().getDisplayMetrics().density;
		int pixels = (int) (dp * scale + 0.5f);
		return pixels;
	}

	/**
	 * Lines are joined with their terminators removed before parsing. An error while closing is
	 * swallowed, so it cannot hide the parse result or the original exception.
	 */
	public static JSONObject getJSONObject(String jsonPath)
			throws IOException, JSONException {
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(jsonPath));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			return new JSONObject(sb.toString());
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Reads the lastRead file written by savePageInfo. Any failure, whether a missing file, bad
	 * data or a wrong class, yields null, which callers receive as "no saved progress".
	 */
	public static PageInfo getReadProgress(Context ctx, Long bookId) {
		ObjectInputStream in = null;
		PageInfo pageInfo = null;
		try {
			in = new ObjectInputStream(new FileInputStream(getBookLocation(ctx,
					bookId) + "/lastRead"));
			pageInfo = (PageInfo) in.readObject();
		} catch (Exception e) {
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		return pageInfo;
	}

	public static void savePageInfo(Context ctx, PageInfo pageIndex, Long bookId) {
		// A null value is skipped rather than written, so earlier stored progress stays on disk.
		if (pageIndex == null) {
			return;
		}
		ObjectOutputStream out = null;
		try {
			// Overwrites lastRead. Errors such as a missing book directory are dropped silently.
			out = new ObjectOutputStream(new FileOutputStream(getBookLocation(
					ctx, bookId) + "/lastRead"));
			out.writeObject(pageIndex);
		} catch (Exception e) {
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public static void savePageInfos(Context ctx, LinkedList<PageInfo> pi,
			Long bookId, int textSize, int sectionIndex) {
		if (pi == null) {
			return;
		}
		ObjectOutputStream out = null;
		try {
			// Layouts are cached per text size and section, for example size 18 and section 3 give
			// .../cached/18/pageInfo_3. readPageInfos and sectionCacheExists must build exactly
			// this path.
			String targetPath = getBookCacheDir(ctx, bookId) + "/" + textSize;
			if (!new File(targetPath).exists()) {
				new File(targetPath).mkdirs();
			}

			out = new ObjectOutputStream(new FileOutputStream(targetPath
					+ "/pageInfo_" + sectionIndex));
			out.writeObject(pi);
		} catch (Exception e) {
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public static LinkedList<PageInfo> readPageInfos(Context ctx, Long bookId,
			int textSize, int sectionIndex) {
		ObjectInputStream in = null;
		LinkedList<PageInfo> output = null;
		try {
			// Calling getBookCacheDir here also creates "cached" as a side effect. The cast below
			// relies on savePageInfos having written a LinkedList, and any failure is logged and
			// returns null.
			String targetPath = getBookCacheDir(ctx, bookId) + "/" + textSize
					+ "/pageInfo_" + sectionIndex;
			in = new ObjectInputStream(new FileInputStream(targetPath));
			output = (LinkedList<PageInfo>) in.readObject();
		} catch (Exception e) {
			Log.e("STONE", "ERROR", e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		return output;
	}

	/**
	 * Checks existence only and parses nothing, so readPageInfos can still return null. Note that
	 * sectionIndex comes before fontSize in the parameter list here.
	 */
	public static boolean sectionCacheExists(Context ctx, Long bookId,
			int sectionIndex, int fontSize) {
		String path = getBookCacheDir(ctx, bookId) + "/" + fontSize
				+ "/pageInfo_" + sectionIndex;
		File f = new File(path);
		return f.exists();

	}

	/**
	 * Returns the text after the last slash. With no slash, lastIndexOf gives -1 and the whole
	 * string comes back, while "a/b/" gives "".
	 */
	public static String getPicFileName(String picURL) {
		return picURL.substring(picURL.lastIndexOf("/") + 1);
	}

	/**
	 * Cached current time shared by both getSmartDate variants through getNow.
	 */
	private static Date now = new Date();

	/**
	 * Refreshes only after more than 3 whole minutes. Integer division means 3 min 59 s keeps the
	 * old value and 4 min refreshes it. Labels can therefore lag by almost four minutes, and a
	 * date newer than the cached time reads as "just now".
	 */
	private static Date getNow() {
		long elapsed = System.currentTimeMillis() - now.getTime();
		if ((elapsed / 1000 / 60) > 3) {
			now = new Date();
		}
		return now;
	}

	/**
	 * Calendar days are tested first, so a time on yesterday's date reads "yesterday" even if it
	 * was minutes ago, for example 23:50 seen at 00:10. Otherwise the minute difference decides:
	 * zero or negative (future) gives "just now", 1–59 gives "N minutes ago", 1–24 hours gives "N
	 * hours ago" (90 min becomes 1), and anything else gives yyyy-MM-dd. A null date gives
	 * "unknown time".
	 */
	public static String getSmartDate(Date date) {
		String dateStr;
		if (date == null) {
			dateStr = "未知时间";
		} else {
			Date now = getNow();

			Calendar yesterday = Calendar.getInstance();
			yesterday.setTime(now);
			yesterday.add(Calendar.DAY_OF_YEAR, -1);

			Calendar tdbYesterday = Calendar.getInstance();
			tdbYesterday.setTime(now);
			tdbYesterday.add(Calendar.DAY_OF_YEAR, -2);

			Calendar myCal = Calendar.getInstance();
			myCal.setTime(date);
			if ((myCal.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR))
					&& (myCal.get(Calendar.DAY_OF_YEAR) == yesterday
							.get(Calendar.DAY_OF_YEAR))) {
				dateStr = "昨天";
			} else if (myCal.get(Calendar.YEAR) == tdbYesterday
					.get(Calendar.YEAR)
					&& myCal.get(Calendar.DAY_OF_YEAR) == tdbYesterday
							.get(Calendar.DAY_OF_YEAR)) {
				dateStr = "前天";
			} else {
				// 检测分钟
				long disMinute = (now.getTime() - date.getTime()) / 1000 / 60;
				if (disMinute <= 0) {
					dateStr = "刚刚";
				} else if (disMinute > 0 && disMinute < 60) {
					dateStr = disMinute + "分钟前";
				} else {
					// 按照小时后的时间全部按照小时从前算
					long disHour = disMinute / 60;
					if (disHour > 0 && disHour <= 24) {
						dateStr = disHour + "小时前";
					} else {
						SimpleDateFormat sdf = new SimpleDateFormat(
								"yyyy-MM-dd");
						dateStr = sdf.format(date);
					}
				}
			}
		}
		return dateStr;
	}

	/**
	 * With false there is no calendar-day test, only elapsed buckets: over 24 up to 48 hours reads
	 * "one day ago", up to 72 reads "two days ago", and older dates give yyyy-MM-dd. For example,
	 * 1500 minutes is 25 hours and reads "one day ago". With true it delegates to the
	 * single-argument form.
	 */
	public static String getSmartDate(Date date, boolean usePreviousDateFormat) {
		if (usePreviousDateFormat) {
			return getSmartDate(date);
		}
		String dateStr;
		if (date == null) {
			dateStr = "未知时间";
		} else {
			Date now = getNow();
			// 检测分钟
			long disMinute = (now.getTime() - date.getTime()) / 1000 / 60;
			if (disMinute <= 0) {
				dateStr = "刚刚";
			} else if (disMinute > 0 && disMinute < 60) {
				dateStr = disMinute + "分钟前";
			} else {
				// 按照小时后的时间全部按照小时从前算
				long disHour = disMinute / 60;
				if (disHour > 0 && disHour <= 24) {
					dateStr = disHour + "小时前";
				} else if (disHour > 24 && disHour <= 48) {
					dateStr = "一天前";
				} else if (disHour > 48 && disHour <= 72) {
					dateStr = "两天前";
				} else {
					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyy-MM-dd");
					dateStr = sdf.format(date);
				}
			}
		}
		return dateStr;
	}

	/**
	 * 圆角
	 * @param bitmap
	 * @param pixels
	 * @return
	 */
	public static Bitmap toRoundCorner(Bitmap bitmap, int pixels) {
		// An opaque rounded rectangle is drawn on a transparent ARGB_8888 canvas as a mask. SRC_IN
		// then keeps the source only where the mask has alpha, so the corners stay transparent and
		// the mask colour never shows. The pixels argument is the corner radius.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

		RectF rectF = new RectF(rect);
		float roundPx = pixels;
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/**
	 * Device models for which playActivityAnimation skips transitions, matched exactly against
	 * Build.MODEL.
	 */
	private static Set<String> terribleBrands = new HashSet<String>();

	static {
		terribleBrands.add("ZTE-U V960");
	}

	/**
	 * Goes through toString, so any object whose text is empty counts, such as an empty
	 * StringBuilder.
	 */
	public static boolean isNullOrEmpty(Object input) {
		return null == input || input.toString().length() == 0;
	}

	public static boolean isHeadLine(Paragraph.ParagraphType ptype) {
		boolean isHeadLine = false;
		// Only H1 to H3 count. A null ptype makes the enum switch throw NullPointerException.
		switch (ptype) {
		case H1:
		case H2:
		case H3:
			isHeadLine = true;
			break;
		default:
			break;
		}
		return isHeadLine;
	}

	/**
	 * Matches by declaration order, so reordering the ArticleType constants changes what stored
	 * codes mean. Returns null when nothing matches, for example for a negative code.
	 */
	public static BaseArticleActivity.ArticleType getArticleType(int typeCode) {
		BaseArticleActivity.ArticleType result = null;
		for (BaseArticleActivity.ArticleType type : BaseArticleActivity.ArticleType.values()) {
			if (type.ordinal() == typeCode) {
				result = type;
				break;
			}
		}
		return result;
	}

	public static String getMessageProviderAuthority(Context ctx) {
		return ctx.getPackageName() + ".provider.Message";
	}

	public static void playActivityAnimation(Activity activity, int in, int out) {
		if (terribleBrands.contains(android.os.Build.MODEL)) {
			return;
		}
		// overridePendingTransition is called only on HONEYCOMB and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			activity.overridePendingTransition(in, out);
		}
	}

	/**
	 * Recursive delete that returns true once targetDir itself is gone. A file or empty directory
	 * is deleted at once. Each child of a non-empty directory is cleared recursively, and the
	 * later f.delete on an already removed child simply returns false. Exceptions are logged and
	 * give false.
	 */
	public static boolean clearDir(File targetDir) {
		try {
			File[] files = targetDir.listFiles();
			if (targetDir.isFile() || targetDir.listFiles() == null
					|| targetDir.listFiles().length == 0) {
				targetDir.delete();
				return true;
			}
			for (File f : files) {
				if (clearDir(f)) {
					f.delete();
				}
			}
			// the emptied directory goes too, else empty folders still count as downloaded books
			return targetDir.delete();
		} catch (Exception e) {
			Log.e(TAG, "failed to clear dir " + targetDir.getAbsolutePath(), e);
		}
		return false;
	}

	public static String cut(String input) {
		// Keeps the first 20 characters and returns shorter input unchanged. A null input throws.
		return input.length() >= 20 ? input.substring(0, 20) : input;
	}
}
