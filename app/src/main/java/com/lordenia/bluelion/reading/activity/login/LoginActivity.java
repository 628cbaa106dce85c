/*
 * Signs a user in. onClickLoginHandler trims the name and password, checks that neither is empty,
 * and starts LoginTask. LoginTask shows the progress dialog, calls api.login in the background,
 * and passes the User or the server's message to onLoginResult on the main thread. Cancelling the
 * dialog cancels the task through mLoginTask, and onCancelled then only clears that field and
 * hides the dialog. A login that succeeds stores the User in Config and finishes with
 * SplashActivity.RESULT_OK, while a failed one leaves the screen open for another try.
 */
package com.lordenia.bluelion.reading.activity.login;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Toast;

import com.lordenia.bluelion.reader.BaseActivity;
import com.lordenia.bluelion.reader.api.BluelionApiException;
import com.lordenia.bluelion.reader.api.model.User;
import com.lordenia.bluelion.reader.config.Config;
import com.lordenia.bluelion.reading.xihudushu.R;
import com.umeng.analytics.MobclickAgent;

/**
 * Login screen, started by SplashActivity for LOGIN_REQUEST. A successful login stores the user,
 * and with it the access token, in Config and ends with SplashActivity.RESULT_OK (9999).
 */
public class LoginActivity extends BaseActivity {

	private EditText mLoginEdit;
	private EditText mPasswordEdit;
	private String mLogin;
	private String mPassword;

	private LoginTask mLoginTask = null;
	private ProgressDialog mProgressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		getSupportActionBar().setTitle(R.string.login_screen_title);

		mLoginEdit = (EditText) findViewById(R.id.login_name);
		mPasswordEdit = (EditText) findViewById(R.id.login_password);
		mPasswordEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
	}

	/**
	 * Cancelling the progress dialog interrupts the login task.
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
				if (mLoginTask != null) {
					mLoginTask.cancel(true);
				}
			}

		});
		mProgressDialog = dialog;
		return dialog;
	}

	public void onClickLoginHandler(View v) {
		mLogin = mLoginEdit.getText().toString().trim();
		// The password is trimmed as on the change-password screen. Only emptiness is checked
		// here, with no length rule.
		mPassword = mPasswordEdit.getText().toString().trim();

		if (TextUtils.isEmpty(mLogin)) {
			Toast.makeText(this, R.string.login_screen_missing_name,
					Toast.LENGTH_SHORT).show();
			return;
		}
		if (TextUtils.isEmpty(mPassword)) {
			Toast.makeText(this, R.string.err_missing_password,
					Toast.LENGTH_SHORT).show();
			return;
		}

		// A new LoginTask is made for each accepted click because an AsyncTask instance runs only
		// once.
		if (hasNetwork()) {
			mLoginTask = new LoginTask();
			mLoginTask.execute();
		} else {
			Toast.makeText(this, R.string.network_required, Toast.LENGTH_SHORT)
					.show();
		}
	}

	private void hideProgress() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	/**
	 * A null user means failure: the server's message is shown if one was caught, and the generic
	 * login failure text otherwise.
	 */
	public void onLoginResult(User user, String errorMsg) {
		// Cleared first, so a later cancel through the dialog finds no task to cancel.
		mLoginTask = null;
		if (user == null) {
			if (errorMsg != null) {
				Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, R.string.login_screen_fail,
						Toast.LENGTH_SHORT).show();
			}
		} else {
			// Stored before setResult and finish, so the user and token are already in Config when
			// the result reaches SplashActivity.
			Config.getInstance().setUser(user);
			setResult(SplashActivity.RESULT_OK);
			finish();
		}
	}

	public class LoginTask extends AsyncTask<Void, Void, User> {

		// The server's message for a refused login, null otherwise.
		private String errorMsg;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(0);
		}

		@Override
		protected User doInBackground(Void... params) {
			try {
				// This return skips the catches, so errorMsg stays null on success.
				return api.login(mLogin, mPassword);
			} catch (BluelionApiException e) {
				errorMsg = e.getErrorMsg();
			} catch (Exception ex) {
				Log.e("Bluelion", "Fail to login", ex);
			}
			return null;
		}

		@Override
		protected void onPostExecute(User user) {
			// The dialog is dismissed before the result is handled, because success finishes the
			// activity.
			hideProgress();
			onLoginResult(user, errorMsg);
		}

		@Override
		protected void onCancelled() {
			mLoginTask = null;
			hideProgress();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
