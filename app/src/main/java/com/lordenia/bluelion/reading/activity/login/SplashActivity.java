/*
 * Shows a splash screen that loops two randomly chosen background images from the assets "images"
 * folder while a view animation plays, then routes the user. If Config holds a non-blank access
 * token, a skip button appears and the tabbed main screen opens after five seconds unless skip or
 * back set canceled first. Otherwise the login bar slides in, and its buttons open the login or
 * card-registration screens. A returned result code of 9999 opens the main screen.
 */
package com.lordenia.bluelion.reading.activity.login;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lordenia.bluelion.reader.BaseActivity;
import com.lordenia.bluelion.reader.config.Config;
import com.lordenia.bluelion.reading.TabbedMainActivity;
import com.lordenia.bluelion.reading.xihudushu.R;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class SplashActivity extends BaseActivity {

	private static final String TAG = "BL.SplashActivity";

	public static final int LOGIN_REQUEST = 1000;
	/**
	 * This shadows the platform RESULT_OK of -1, so onActivityResult reacts only to 9999.
	 */
	public static final int RESULT_OK = 9999;

	private static final int REQUEST_GIFT_CARD_LOGIN = 2;
	private ImageButton mImageButton;
	private LinearLayout mLayout;

	private Handler mHandler = new Handler();

	/**
	 * Set by skip or back so the pending five-second runnable returns instead of opening the main
	 * screen again or after leaving.
	 */
	private boolean canceled = false;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.splash);

		com.umeng.analytics.MobclickAgent.onError(this);

		Display display = getWindowManager().getDefaultDisplay();
		// Read before setUpImages because the sample size is derived by dividing by it.
		width = display.getWidth();

		this.setUpImages();

		this.setUpAnimations();

	}

	private int width;

	private AnimationDrawable animationDrawable;

	/**
	 * load the background images, we can do the re scale here.
	 */
	private void setUpImages() {

		mLayout = (LinearLayout) findViewById(R.id.login_bar);
		mLayout.setVisibility(View.INVISIBLE);

		animationDrawable = new AnimationDrawable();
		animationDrawable.setOneShot(false);

		InputStream is = null;

		try {

			List<String> list = new ArrayList<String>();

			String[] assetsList = getResources().getAssets().list("images");

			for (String assetStr : assetsList) {
				// Matches names such as login_reading_bg.jpg or login_reading_bg3.jpg, since the
				// digit run may be empty.
				if (Pattern.matches("login_reading_bg\\d{0,}\\.jpg", assetStr)) {
					list.add(assetStr);
				}
			}

			// Each of the two frames is picked independently, so both may show the same image. An
			// empty list makes list.get(0) throw, which the catch below logs, leaving the drawable
			// frameless.
			for (int i = 0; i < 2; i++) {

				Drawable drawable;
				int randomIndex = (int) (list.size() * Math.random());

				is = getResources().getAssets().open(
						"images/" + list.get(randomIndex));

				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(is, null, options);

				float imageWidth = options.outWidth;
				float ratio = imageWidth / width;

				// Decode options that re-sample the input to the screen width.
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// For example, a 1440-wide image on a 720-wide screen gives ratio 2.0 and sample
				// size 2. A 1000-wide image gives 1.39, rounded up to 2. Images narrower than the
				// screen get 1, full size.
				opts.inSampleSize = (int) Math.ceil(ratio);

				// The bounds pass has consumed the stream: reopen it for the pixels.
				is.close();
				is = getResources().getAssets().open("images/" + list.get(randomIndex));
				Bitmap bmp = BitmapFactory.decodeStream(is, null, opts);
				is.close();
				drawable = new BitmapDrawable(bmp);
				// Each frame stays 10 seconds, and the drawable loops because it is not one-shot.
				animationDrawable.addFrame(drawable, 10000);
			}

		} catch (IOException e) {
			Log.e(TAG, "io exception!", e);
		} catch (Exception e) {
			Log.e(TAG, "io error!", e);
		} finally {
			try {
				// Covers an exception thrown while a stream is still open mid-loop.
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {

			}
		}

		mImageButton = (ImageButton) findViewById(R.id.imageButton1);
		mImageButton.setVisibility(View.INVISIBLE);

	}

	private void setUpAnimations() {

		final ImageView bg = (ImageView) findViewById(R.id.bigBackground);

		final Animation animation = AnimationUtils
				.loadAnimation(this, R.anim.splash_animations);

		bg.setImageDrawable(animationDrawable);
		// Frame cycling and the splash_animations view animation start together half a second
		// after setup.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				animationDrawable.start();
				bg.startAnimation(animation);
			}
		}, 500);

		// A null or whitespace-only token takes the login branch.
		if (Config.getInstance().getAccessToken() != null
				&& Config.getInstance().getAccessToken().trim().length() != 0) {
			mImageButton.setVisibility(View.VISIBLE);

			// This runnable is never removed from mHandler, so the canceled check is what stops
			// it.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (canceled)
						return;

					startMainActivity();
				}
			}, 5000L);
		} else {
			mLayout.startAnimation(AnimationUtils.loadAnimation(this,
					R.anim.show_login_buttons));
			mLayout.setVisibility(View.VISIBLE);

		}

	}

	public void onClickHandler(View v) {
		// Other view ids are ignored.
		switch (v.getId()) {
		case R.id.button_login:
			startActivityForResult(new Intent(this, LoginActivity.class),
					LOGIN_REQUEST);
			break;
		case R.id.validate_card:
			startActivityForResult(new Intent(this,
					XihuRegisterUserActivity.class), REQUEST_GIFT_CARD_LOGIN);
			break;
		default:
			break;
		}
	}

	public void onQuckJump(View view) {
		canceled = true;
		this.startMainActivity();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any request code qualifies, so both the login and card screens can finish the splash.
		if (resultCode == RESULT_OK) {
			startMainActivity();
		}
	}

	private void startMainActivity() {
		Intent intent = new Intent(SplashActivity.this,
				TabbedMainActivity.class);
		startActivity(intent);
		// Finishing removes the splash, so back from the main screen does not return here.
		finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		com.umeng.analytics.MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		com.umeng.analytics.MobclickAgent.onPause(this);
	}

	@Override
	public void onBackPressed() {
		canceled = true;
		super.onBackPressed();
	}

}
