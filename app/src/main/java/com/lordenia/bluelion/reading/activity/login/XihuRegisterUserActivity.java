/*
 * Collects a phone-number login and a password typed twice, checks them on the UI thread, then
 * registers the account on a background AsyncTask while a cancelable progress dialog is shown. A
 * successful result is stored as the current user in Config and the profile screen is opened. When
 * that screen returns RESULT_OK, this one passes RESULT_OK on and finishes. Cancelling the dialog
 * cancels the task, which goes through onCancelled to clear the task and hide the dialog.
 */
package com.lordenia.bluelion.reading.activity.login;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.lordenia.bluelion.reader.BaseActivity;
import com.lordenia.bluelion.reader.api.BluelionApiException;
import com.lordenia.bluelion.reader.api.impl.BluelionReadingImpl;
import com.lordenia.bluelion.reader.api.model.User;
import com.lordenia.bluelion.reader.config.Config;
import com.lordenia.bluelion.reading.xihudushu.R;
import com.umeng.analytics.MobclickAgent;

import java.util.regex.Pattern;

/**
 * 注册成功后到完善用户的Activity
 * 
 */
public class XihuRegisterUserActivity extends BaseActivity implements
		View.OnTouchListener {
	private EditText mLoginEdit;
	private EditText mPasswordEdit;
	private EditText mPasswordConfirmEdit;
	/**
	 * Snapshots of the field values taken at click time; the background task reads mLogin and
	 * mPassword, so they must be set before execute.
	 */
	private String mLogin;
	private String mPassword;
	private String mPasswordConfirm;

	/**
	 * Current registration task or null; the dialog's cancel listener cancels it through this
	 * reference.
	 */
	private RegisterUserTask mRegisterTask = null;
	private ProgressDialog mProgressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_xihu);

		mPasswordEdit = (EditText) findViewById(R.id.register_password);
		mPasswordConfirmEdit = (EditText) findViewById(R.id.register_password_confirm);
		mLoginEdit = (EditText) findViewById(R.id.register_login_name);
		mPasswordConfirmEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);

		findViewById(R.id.scroll).setOnTouchListener(this);
	}

	/**
	 * The framework calls this on the first showDialog(0) and reuses that dialog afterwards;
	 * mProgressDialog keeps the handle so hideProgress can dismiss it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(getText(R.string.please_wait));
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (mRegisterTask != null) {
					mRegisterTask.cancel(true);
				}
			}

		});
		mProgressDialog = dialog;
		return dialog;
	}

	/**
	 * Checks run in this order and stop at the first failure with a toast: phone format, password
	 * present, password length, confirmation present, passwords equal, network. The password
	 * fields are trimmed but the login is not, so a trailing space fails the phone check.
	 */
	public void onClickRegisterHandler(View v) {
		mPassword = mPasswordEdit.getText().toString().trim();
		mPasswordConfirm = mPasswordConfirmEdit.getText().toString().trim();
		mLogin = mLoginEdit.getText().toString();

		// Accepts exactly eleven digits starting with 1; ten digits, a leading 0 or any non-digit
		// shows the phone error.
		if (!Pattern.matches("^1\\d{10}$", mLogin)) {
			Toast.makeText(XihuRegisterUserActivity.this,
					R.string.user_profile_phone_number_error, Toast.LENGTH_SHORT)
					.show();
			return;
		}

		if (TextUtils.isEmpty(mPassword)) {
			// Missing password
			Toast.makeText(XihuRegisterUserActivity.this,
					R.string.err_missing_password, Toast.LENGTH_SHORT).show();
			return;
		}
		// Length counts the trimmed characters; 5 and 13 characters both land here and show the
		// same too-short message.
		if (!(mPassword.length() >= 6 && mPassword.length() <= 12)) {
			// password too short
			Toast.makeText(XihuRegisterUserActivity.this,
					R.string.err_password_too_short, Toast.LENGTH_SHORT)
					.show();
			return;
		}

		if (TextUtils.isEmpty(mPasswordConfirm)) {
			// Missing confirmed password
			Toast.makeText(XihuRegisterUserActivity.this,
					R.string.err_missing_password_confirm, Toast.LENGTH_SHORT)
					.show();
			return;
		}

		if (!mPassword.equals(mPasswordConfirm)) {
			// password not equal
			Toast.makeText(XihuRegisterUserActivity.this,
					R.string.err_password_not_equal, Toast.LENGTH_SHORT)
					.show();
			return;
		}

		if (hasNetwork()) {
			mRegisterTask =  new RegisterUserTask();
			mRegisterTask.execute();
		} else {
			Toast.makeText(this, R.string.network_required, Toast.LENGTH_SHORT)
					.show();
			return;
		}
	}

	private void showProgress() {
		showDialog(0);
	}

	private void hideProgress() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	public void onRegisterResult(com.lordenia.bluelion.reader.api.model.User user,
			String errorMsg) {
		// errorMsg is set only when the API exception carried a message; any other failure shows
		// the generic register-failed text.
		if (user == null) {
			if (errorMsg != null) {
				Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, R.string.err_register_fail,
						Toast.LENGTH_SHORT).show();
			}
		} else {
			mRegisterTask = null;
			// The login was validated as a phone number, so it is copied into mobile; the profile
			// screen later sends user.mobile to the API.
			user.mobile = user.loginName;
			Config.getInstance().setUser(user);
			
			Intent intent = new Intent(this,
					XihuRegisterUserInfoActivity.class);
			startActivityForResult(intent, 9999);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The request code is not checked; any RESULT_OK from the profile screen closes this
		// screen too and reports success to its own caller.
		if(resultCode == SplashActivity.RESULT_OK){
			setResult(SplashActivity.RESULT_OK);
			finish();
		}
	}

	public class RegisterUserTask extends AsyncTask<Void, Void, User> {

		private String errorMsg;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress();
		}

		/**
		 * Runs off the UI thread; every failure yields null, and errorMsg is written here to be
		 * read in onPostExecute on the UI thread.
		 */
		@Override
		protected User doInBackground(Void... params) {
			try {
				return BluelionReadingImpl.getBluelionReadingInstance()
						.register(mLogin, mPassword);
			} catch (BluelionApiException e) {
				if (e.getErrorMsg() != null) {
					errorMsg = e.getErrorMsg();
				}
			} catch (Exception ex) {
				Log.e("Bluelion", "Fail to login", ex);
			}
			return null;
		}

		/**
		 * Not called after cancel(true); onCancelled runs instead.
		 */
		@Override
		protected void onPostExecute(User user) {
			hideProgress();
			onRegisterResult(user, errorMsg);
		}

		@Override
		protected void onCancelled() {
			onRegisterCancel();
		}
	}

	public void onRegisterCancel() {
		mRegisterTask = null;
		hideProgress();
	}

	/**
	 * Registered only on the scroll container, so touches that are not on the three edit fields
	 * hide the keyboard and are consumed by returning true.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (v != mPasswordEdit && v != mLoginEdit
				&& v != mPasswordConfirmEdit) {
			hideSoftKeyboards();
			return true;
		}
		return false;
	}

	private void hideSoftKeyboards() {
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * Pairs with onPause to open and close the analytics session for this screen.
	 */
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
