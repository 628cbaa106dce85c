/*
 * Sets up the whole application once when the process starts. onCreate configures Urban Airship
 * push, then measures the screen, gets the connectivity service, creates the persistence and
 * Config objects and stores the app code. Last, it runs an upgrade step when the installed version
 * code is newer than the one saved in Config. versionUpgrade must come after init because it reads
 * the Config and SQLitePersistenceServiceImpl instances through getInstance. hasNetwork, hasWifi
 * and the page size getters serve the rest of the app from state captured in init.
 */
package com.lordenia.bluelion.reading;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.lordenia.bluelion.reader.IntentReceiver;
import com.lordenia.bluelion.reader.config.Config;
import com.lordenia.bluelion.reader.persist.PersistenceException;
import com.lordenia.bluelion.reader.persist.SQLitePersistenceServiceImpl;
import com.lordenia.bluelion.reader.util.Util;
import com.lordenia.bluelion.reading.xihudushu.R;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.Logger;
import com.urbanairship.UAirship;
import com.urbanairship.push.CustomPushNotificationBuilder;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.PushPreferences;

import greendroid.app.GDApplication;

import java.io.File;

public class BluelionReadingApplication extends GDApplication {

	private ConnectivityManager mConnMgr;

	private static final String TAG = "BluelionReadingApplication";

	/** the width of the page */
	private int mPageWidth;

	/** the height of the page */
	private int mPageHeight;

	@Override
	public void onCreate() {
		super.onCreate();
		initUrbanAirship();
		init();
		Config.getInstance().setAppCode(getString(R.string.app_code));
		versionUpgrade();
	}

	private void init() {
		// Width and height are read once in pixels, and no later code in this class updates them.
		DisplayMetrics displaymetrics = new DisplayMetrics();
		((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displaymetrics);
		mPageWidth = displaymetrics.widthPixels;
		mPageHeight = displaymetrics.heightPixels;
		mConnMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		// The new objects are not kept here; the code after this reaches Config and the
		// persistence service only through their getInstance methods.
		new SQLitePersistenceServiceImpl(this);
		new Config(this);

		// The push alias is set only when a non-empty login name is saved.
		if (!TextUtils.isEmpty(Config.getInstance().getLoginName())) {
			PushManager.shared().setAlias(Config.getInstance().getLoginName());
		}

	}

	public boolean hasNetwork() {
		// True only when an active network exists and is connected or connecting; no active
		// network gives false.
		return mConnMgr.getActiveNetworkInfo() != null && mConnMgr.getActiveNetworkInfo().isConnectedOrConnecting();
	}

	public boolean hasWifi() {
		// Checks the Wi-Fi network specifically, whether or not it is the active one.
		return mConnMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null
				&& mConnMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();
	}

	private void initUrbanAirship() {
		// Take off
		AirshipConfigOptions options = AirshipConfigOptions.loadDefaultOptions(this);
		UAirship.takeOff(this, options);

		// Set log level
		Logger.logLevel = Log.VERBOSE;

		// Set the custom notification builder
		CustomPushNotificationBuilder nb = new CustomPushNotificationBuilder();
		// Resource ids the push builder uses for the status bar icon and for the icon, subject and
		// message views of the notification layout.
		nb.statusBarIconDrawableId = R.drawable.icon_small;
		nb.layout = R.layout.notification;
		nb.layoutIconDrawableId = R.drawable.icon;
		nb.layoutIconId = R.id.icon;
		nb.layoutSubjectId = R.id.subject;
		nb.layoutMessageId = R.id.message;
		PushManager.shared().setNotificationBuilder(nb);
		PushManager.shared().setIntentReceiver(IntentReceiver.class);

		// A separate Config is built here because initUrbanAirship runs before init. The saved
		// notification flag decides between enabling push with the saved sound and vibrate choices
		// and disabling push entirely.
		Config config = new Config(getBaseContext());
		if (config.getNotificationFlag()) {
			PushPreferences pushPrefs = PushManager.shared().getPreferences();
			PushManager.enablePush();

			if (Config.getInstance().getSoundEnable()) {
				pushPrefs.setSoundEnabled(true);
			} else {
				pushPrefs.setSoundEnabled(false);
			}

			if (Config.getInstance().getVibrateEnable()) {
				pushPrefs.setVibrateEnabled(true);
			} else {
				pushPrefs.setVibrateEnabled(false);
			}

		} else {
			PushManager.disablePush();
		}

	}

	/**
	 * get the width of the page
	 */
	public int getPageWidth() {
		return mPageWidth;
	}

	/**
	 * get the height of the page
	 */
	public int getPageHeight() {
		return mPageHeight;
	}

	/**
	 * do version upgrade
	 */
	private void versionUpgrade() {
		// Stays -1 if the package lookup fails, so the upgrade then runs only when the saved
		// version is 0.
		int versionNo = -1;
		PackageManager packageManager = getPackageManager();
		try {
			PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
			versionNo = packInfo.versionCode;
		} catch (NameNotFoundException e1) {
		}

		// A saved version of 0 always triggers the step. For example, saved 3 and installed 4 runs
		// it once and stores 4, so later launches skip it.
		if (Config.getInstance().getVersion() == 0 || Config.getInstance().getVersion() < versionNo) {
			Config.getInstance().setVersion(versionNo);
			try {
				// change app root path
				String srcPath = Environment.getExternalStorageDirectory() + "/bluelion";
				File src = new File(srcPath);
				if (src.exists() && src.isDirectory()) {
					String destPath = Environment.getExternalStorageDirectory() + "/.bluelion";
					src.renameTo(new File(destPath));
				}

			} catch (Exception e) {
				Log.e(TAG, "change app cache root dir!", e);
			}

			// remove books from sdcard if none are stored
			try {
				// Book files are removed only when the database lists no books, so books that are
				// still stored keep their files.
				if (SQLitePersistenceServiceImpl.getInstance().getBooks().size() == 0) {
					String bookRootDir = Util.getBooksDir(this);
					// remove books
					Util.clearDir(new File(bookRootDir));
				}
			} catch (PersistenceException e) {
				Log.e(TAG, "faild to retrieve books", e);
			}

		}
	}
}
