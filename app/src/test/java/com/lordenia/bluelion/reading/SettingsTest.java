/*
 * Drives SettingsActivity through its preferences with Service.clickPreference. The effects are
 * checked in Config, PushManager, the file system, toasts and the next started activity.
 * Confirmation dialogs are answered by clicking the positive button of the latest AlertDialog.
 * Background work is awaited with Service.waitFor, or by idling the main looper, before the
 * effects are checked.
 */
package com.lordenia.bluelion.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.lordenia.bluelion.reader.api.model.User;
import com.lordenia.bluelion.reader.config.Config;
import com.lordenia.bluelion.reader.util.Util;
import com.lordenia.bluelion.reading.activity.login.SplashActivity;
import com.lordenia.bluelion.reading.xihudushu.R;
import com.lordenia.bluelion.test.Service;
import com.urbanairship.push.PushManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** The settings screen: push switches, image cache, update check, log out. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	public void pushSwitchesReachConfigAndThePushService() {
		SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
		// The first click turns notifications off in both Config and PushManager, and the second
		// turns push back on, so this relies on notifications starting enabled.
		Service.clickPreference(settings, "notification_flag");
		assertFalse(Config.getInstance().getNotificationFlag());
		assertFalse(PushManager.shared().isPushEnabled());
		Service.clickPreference(settings, "notification_flag");
		assertTrue(PushManager.shared().isPushEnabled());

		// One click each turns sound and vibrate off, so both start enabled, and each switch must
		// reach both Config and the push preferences.
		Service.clickPreference(settings, "sound_enable_notification");
		Service.clickPreference(settings, "vibrate_enable_notification");
		assertFalse(Config.getInstance().getSoundEnable());
		assertFalse(PushManager.shared().getPreferences().isSoundEnabled());
		assertFalse(Config.getInstance().getVibrateEnable());
		assertFalse(PushManager.shared().getPreferences().isVibrateEnabled());
	}

	@Test
	public void clearTheImageCache() throws Exception {
		File picture = new File(Util.articlePicDir(RuntimeEnvironment.getApplication()), "1.png");
		picture.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(picture)) {
			// 1536 bytes is 1.5 × 1024, which the summary shows as "1.50K".
			out.write(new byte[1536]);
		}
		SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
		// The file is written before the activity is created, so the summary computed on creation
		// already counts it.
		assertEquals("缓存图片：1.50K", settings.findPreference("clear_caches").getSummary());

		Service.clickPreference(settings, "clear_caches");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Service.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(settings.getString(R.string.cache_cleaned), ShadowToast.getTextOfLatestToast());
		assertFalse(picture.exists());
		// Once the cache is cleared, the summary is refreshed to a size of 0, shown as "0.00B".
		assertEquals("缓存图片：0.00B", settings.findPreference("clear_caches").getSummary());
	}

	@Test
	public void checkForUpdateSaysThereIsNone() throws Exception {
		SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
		Service.clickPreference(settings, "check_version");
		Service.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(settings.getString(R.string.update_already_latest_version), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void logOutGoesBackToSplashWithTheLoginBar() {
		User user = new User();
		user.loginName = "reader";
		user.accessToken = "token";
		// A login name and token are set so that logout has a user to clear.
		Config.getInstance().setUser(user);
		SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
		Service.clickPreference(settings, "logout");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertNull(Config.getInstance().getUser());
		// The app code stays set after logout, while the user is removed.
		assertEquals("xihudushu", Config.getInstance().getAppCode());
		assertTrue(settings.isFinishing());
		Intent next = shadowOf(settings).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
		// Splash is built from the intent that Settings started, and with no user it shows the
		// login bar.
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, next).setup().get();
		assertEquals(View.VISIBLE, splash.findViewById(R.id.login_bar).getVisibility());
	}
}
