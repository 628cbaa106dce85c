/*
 * Runs the account screens end to end with a ReadingServer started for each test. It covers app
 * start and the splash image, logging in from the splash, registering by mobile number or by card
 * and then filling in the profile, editing the profile and avatar from Settings, and changing the
 * password. Each screen started for a result is built from its recorded intent and driven by
 * typing into its EditTexts and clicking views found by their text. Its result code is then handed
 * back to the screen that started it. Gallery, camera and crop results are fed in by hand, with
 * ShadowFileImageDecoder installed as a shadow, and the outcome is checked in Config and by
 * logging in again through the API.
 */
package com.lordenia.bluelion.reading.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.lordenia.bluelion.reader.api.impl.BluelionReadingImpl;
import com.lordenia.bluelion.reader.api.model.User;
import com.lordenia.bluelion.reader.config.Config;
import com.lordenia.bluelion.reading.SettingsActivity;
import com.lordenia.bluelion.reading.TabbedMainActivity;
import com.lordenia.bluelion.reading.activity.cropimage.CropImageActivity;
import com.lordenia.bluelion.reading.xihudushu.R;
import com.lordenia.bluelion.test.Service;
import com.lordenia.bluelion.test.ShadowFileImageDecoder;
import com.urbanairship.push.PushManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.ArrayList;

import stubs.server.ReadingServer;

/** Start, log in, register (mobile and card) from their screens, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = ShadowFileImageDecoder.class)
public class AccountJobsTest {

	private ReadingServer server;

	@Before
	public void startService() throws Exception {
		server = Service.start();
	}

	@After
	public void stopService() {
		server.stop();
	}

	@Test
	public void startSetsUpTheAppAndSplashShowsItsImage() {
		// Application start alone must have enabled push and set the app code and version in
		// Config, before any screen is built.
		assertTrue(PushManager.shared().isPushEnabled());
		assertEquals("xihudushu", Config.getInstance().getAppCode());
		assertEquals(1, Config.getInstance().getVersion());
		SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
		// The splash background is an AnimationDrawable of two frames, and each frame must hold a
		// decoded bitmap.
		AnimationDrawable image = (AnimationDrawable) ((ImageView) splash.findViewById(R.id.bigBackground)).getDrawable();
		assertEquals(2, image.getNumberOfFrames());
		for (int i = 0; i < 2; i++) {
			assertNotNull(((BitmapDrawable) image.getFrame(i)).getBitmap());
		}
	}

	@Test
	public void logInFromSplash() throws Exception {
		SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
		splash.findViewById(R.id.button_login).performClick();
		// The login screen is started for a result under SplashActivity.LOGIN_REQUEST, and that
		// result later takes the splash to the main screen.
		IntentForResult started = shadowOf(splash).getNextStartedActivityForResult();
		assertEquals(SplashActivity.LOGIN_REQUEST, started.requestCode);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started.intent).setup().get();

		// A wrong password keeps the screen open and shows the server's error in a toast; logIn
		// reset the toasts first, so this toast is new.
		logIn(login, "reader", "wrong");
		Service.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());

		logIn(login, "reader", "secret");
		Service.waitFor(login::isFinishing);
		// A good login finishes with RESULT_OK and stores the nickname in Config.
		assertEquals(SplashActivity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals("老读者", Config.getInstance().getNickName());
		assertMainScreenAfter(splash, started, SplashActivity.RESULT_OK);
	}

	@Test
	public void registerByMobileFromSplash() throws Exception {
		SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
		splash.findViewById(R.id.validate_card).performClick();
		IntentForResult started = shadowOf(splash).getNextStartedActivityForResult();
		XihuRegisterUserActivity register = Robolectric.buildActivity(XihuRegisterUserActivity.class, started.intent).setup().get();

		// A ten-digit number is refused at once with the phone number error toast, which is
		// checked without any wait.
		type(register, R.id.register_login_name, "2380000000");
		type(register, R.id.register_password, "abc123");
		type(register, R.id.register_password_confirm, "abc123");
		click(register, R.string.splash_register);
		assertEquals(register.getString(R.string.user_profile_phone_number_error), ShadowToast.getTextOfLatestToast());

		// Only the login name is typed again; the passwords from above stay in their fields.
		type(register, R.id.register_login_name, "13800000000");
		click(register, R.string.splash_register);
		// A valid registration starts the profile info screen for a result, and that start is
		// polled for.
		IntentForResult info = waitForStarted(register);
		XihuRegisterUserInfoActivity profile = Robolectric.buildActivity(XihuRegisterUserInfoActivity.class, info.intent).setup().get();
		type(profile, R.id.change_profile_nick, "新读者");
		click(profile, R.string.profile_done);
		Service.waitFor(profile::isFinishing);

		assertEquals("新读者", Config.getInstance().getNickName());
		assertEquals("13800000000", Config.getInstance().getLoginName());
		// Passing the profile's result back makes the register screen finish, and the register
		// screen's own result then sends the splash to the main screen.
		shadowOf(register).receiveResult(info.intent, shadowOf(profile).getResultCode(), null);
		assertTrue(register.isFinishing());
		assertMainScreenAfter(splash, started, shadowOf(register).getResultCode());
	}

	@Test
	public void registerWithCardThenNameAndAvatar() throws Exception {
		// Card registration takes the card number and password as intent extras.
		Intent card = new Intent().putExtra("cardNo", "8800001").putExtra("cardPassword", "123456");
		RegisterUserActivity register = Robolectric.buildActivity(RegisterUserActivity.class, card).setup().get();
		type(register, R.id.register_login_name, "13900000000");
		type(register, R.id.register_password, "abc123");
		type(register, R.id.register_password_confirm, "abc123");
		click(register, R.string.splash_register);
		IntentForResult info = waitForStarted(register);
		RegisterUserInfoActivity profile = Robolectric.buildActivity(RegisterUserInfoActivity.class, info.intent).setup().get();

		// the avatar: picked from the gallery, cropped by the system's crop screen, uploaded
		profile.findViewById(R.id.avatar_image).performClick();
		// On this screen item 0 of the avatar dialog is the gallery; the picked content URI goes
		// on to the system crop action, whose result brings the bitmap in the data extra.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		IntentForResult gallery = shadowOf(profile).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
		shadowOf(profile).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
		IntentForResult crop = shadowOf(profile).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		Bitmap cropped = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
		shadowOf(profile).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		Service.waitFor(() -> profile.getString(R.string.upload_success).equals(ShadowToast.getTextOfLatestToast()));
		// After the upload, Config holds the new avatar address.
		assertTrue(Config.getInstance().getAvatarUrl().startsWith("http://images.example/avatars/"));

		// then deleted: the second entry
		profile.findViewById(R.id.avatar_image).performClick();
		// Item 1 deletes the avatar, after which both Config and a fresh login show none.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Service.waitFor(() -> profile.getString(R.string.delete_success).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(Config.getInstance().getAvatarUrl());
		assertNull(BluelionReadingImpl.getBluelionReadingInstance().login("13900000000", "abc123").avatarUrl);

		// a banner crop that returns to the screen made anew has no file to show or send
		profile.findViewById(R.id.banner).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Request code 2 with an empty result intent is given to a screen made anew, which has no
		// file from the crop; the step passes as long as nothing throws.
		Robolectric.buildActivity(RegisterUserInfoActivity.class, info.intent).setup().get()
				.onActivityResult(2, Activity.RESULT_OK, new Intent());

		// The first profile screen is still open, so the real name is typed and saved there.
		type(profile, R.id.change_profile_realname, "李新");
		click(profile, R.string.profile_save);
		Service.waitFor(profile::isFinishing);
		assertEquals("李新", Config.getInstance().getUserName());
		shadowOf(register).receiveResult(info.intent, shadowOf(profile).getResultCode(), null);
		// Passing the profile's result back sets the register screen's result code to 9999.
		assertEquals(9999, shadowOf(register).getResultCode());
	}

	@Test
	public void editProfileFromSettingsWithCameraThenGalleryAvatar() throws Exception {
		Service.login();
		// fromSettings returns the intent that the change_profile preference starts, so the screen
		// opens as Settings opens it.
		XihuProfileActivity profile = Robolectric.buildActivity(XihuProfileActivity.class, fromSettings("change_profile")).setup().get();

		// the avatar: taken by the camera, cropped in CropImageActivity, uploaded
		profile.findViewById(R.id.avatar_image).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		IntentForResult camera = shadowOf(profile).getNextStartedActivityForResult();
		// On this screen item 0 is the camera, and the capture intent names its output file
		// through EXTRA_OUTPUT.
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		String photo = ((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
		// Writes a 40 by 30 JPEG to that file, which is what a camera app would leave there.
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(profile).receiveResult(camera.intent, Activity.RESULT_OK, null);
		// Delayed UI tasks are run so that the screen goes on to start CropImageActivity.
		ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
		IntentForResult crop = shadowOf(profile).getNextStartedActivityForResult();
		CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
		cropper.findViewById(R.id.crop_image_save).performClick();
		// Saving the crop rewrites the photo file in place, and its width drops from 40 to 30.
		assertEquals(30, BitmapFactory.decodeFile(photo).getWidth());
		// The cropper's own result code is handed back, and the upload follows from it.
		shadowOf(profile).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), null);
		Service.waitFor(() -> profile.getString(R.string.upload_success).equals(ShadowToast.getTextOfLatestToast()));
		String taken = Config.getInstance().getAvatarUrl();
		assertTrue(taken.startsWith("http://images.example/avatars/"));

		// then one picked from the gallery, cropped by the system's crop screen, uploaded
		ShadowToast.reset();
		profile.findViewById(R.id.avatar_image).performClick();
		// With an avatar set, the dialog lists camera, gallery and delete, so item 1 is now the
		// gallery.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		IntentForResult gallery = shadowOf(profile).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
		shadowOf(profile).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
		ShadowLooper.idleMainLooper();
		IntentForResult systemCrop = shadowOf(profile).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", systemCrop.intent.getAction());
		// The system crop writes to the file named in its EXTRA_OUTPUT, so a 30 by 30 JPEG is
		// written there before RESULT_OK is returned with no data.
		try (FileOutputStream out = new FileOutputStream(((Uri) systemCrop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
			Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(profile).receiveResult(systemCrop.intent, Activity.RESULT_OK, null);
		Service.waitFor(() -> profile.getString(R.string.upload_success).equals(ShadowToast.getTextOfLatestToast()));
		String picked = BluelionReadingImpl.getBluelionReadingInstance().login("reader", "secret").avatarUrl;
		// The server's avatar must differ from the camera one and must match Config.
		assertTrue(!picked.equals(taken) && picked.equals(Config.getInstance().getAvatarUrl()));

		// the avatar deleted: gone from the service and Config; the screen opened again offers no delete
		profile.findViewById(R.id.avatar_image).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		Service.waitFor(() -> profile.getString(R.string.delete_success).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(BluelionReadingImpl.getBluelionReadingInstance().login("reader", "secret").avatarUrl);
		assertNull(Config.getInstance().getAvatarUrl());
		Robolectric.buildActivity(XihuProfileActivity.class, fromSettings("change_profile")).setup().get()
				.findViewById(R.id.avatar_image).performClick();
		// With no avatar left, a new profile screen offers only two entries, so delete is no
		// longer listed.
		assertEquals(2, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);

		// The fields are typed into the original profile screen, which is still open.
		type(profile, R.id.change_profile_nick, "书虫");
		type(profile, R.id.change_profile_realname, "王书新");
		type(profile, R.id.change_profile_email, "reader@example.com");
		type(profile, R.id.change_profile_mobile, "13700000000");
		click(profile, R.string.profile_save);
		Service.waitFor(profile::isFinishing);
		// No dialog may still be showing once the screen has finished.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("书虫", Config.getInstance().getNickName());
		User saved = BluelionReadingImpl.getBluelionReadingInstance().login("reader", "secret");
		// A fresh login reads back the real name, email and mobile as the server saved them.
		assertEquals("王书新 reader@example.com 13700000000", saved.realName + " " + saved.email + " " + saved.mobile);
	}

	@Test
	public void changePasswordFromSettingsThenLogInWithIt() throws Exception {
		Service.login();
		ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class, fromSettings("change_password")).setup().get();
		type(change, R.id.change_pwd_password, "newpass1");
		type(change, R.id.change_pwd_password_confirm, "newpass1");
		change.findViewById(R.id.change_pwd_submit).performClick();
		Service.waitFor(change::isFinishing);
		assertEquals(change.getString(R.string.change_pwd_success), ShadowToast.getTextOfLatestToast());

		// A login screen started directly, not from the splash, still returns RESULT_OK with the
		// new password.
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		logIn(login, "reader", "newpass1");
		Service.waitFor(login::isFinishing);
		assertEquals(SplashActivity.RESULT_OK, shadowOf(login).getResultCode());
	}

	/** The screen that Settings starts from the preference with this key. */
	private static Intent fromSettings(String key) {
		SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
		Service.clickPreference(settings, key);
		// Only the start caused by the preference is wanted, so it is taken and the rest of the
		// recorded starts are cleared.
		Intent started = shadowOf(settings).getNextStartedActivity();
		shadowOf(settings).clearNextStartedActivities();
		return started;
	}

	static void logIn(LoginActivity login, String name, String password) {
		// Toasts are reset first, so a wait for a non-null toast can only see the one this attempt
		// causes.
		ShadowToast.reset();
		type(login, R.id.login_name, name);
		type(login, R.id.login_password, password);
		login.findViewById(R.id.login_submit).performClick();
	}

	private static void assertMainScreenAfter(SplashActivity splash, IntentForResult started, int resultCode) {
		shadowOf(splash).receiveResult(started.intent, resultCode, null);
		assertEquals(TabbedMainActivity.class.getName(),
				shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	private static IntentForResult waitForStarted(Activity activity) throws Exception {
		IntentForResult[] started = new IntentForResult[1];
		// The one-element array lets the lambda keep the intent it found while waitFor polls; the
		// intent stays null until the screen starts something for a result.
		Service.waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
		return started[0];
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Clicks the view that shows the given text, as a user finds a button. */
	static void click(Activity activity, int text) {
		ArrayList<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
		// Only the first view that shows the text is clicked, and performClick returns true only
		// when a click listener was run.
		assertTrue(found.get(0).performClick());
	}
}
