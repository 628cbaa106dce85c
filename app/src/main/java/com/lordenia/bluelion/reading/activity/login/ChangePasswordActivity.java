/*
 * Changes the logged-in user's password. onClickChangeHandler trims and checks the two fields,
 * then starts ChangePasswordTask. The task shows the dialog built by onCreateDialog, calls
 * api.changePassword off the main thread with the login name from Config, and reports the outcome
 * on the main thread. mPassword hands the value from the click handler to the background call, so
 * it must be set before execute. mChangePasswordTask holds the running task so that cancelling the
 * dialog can cancel it, and both the task's end and its cancellation clear it and dismiss the
 * dialog.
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
import com.lordenia.bluelion.reader.config.Config;
import com.lordenia.bluelion.reader.network.BluelionAuthenticationException;
import com.lordenia.bluelion.reader.util.Util;
import com.lordenia.bluelion.reading.xihudushu.R;
import com.umeng.analytics.MobclickAgent;

/**
 * Started from SettingsActivity. The new password is typed twice and checked like the register
 * screens check it, then sent with the stored login name.
 */
public class ChangePasswordActivity extends BaseActivity {

	private EditText mPasswordEdit;
	private EditText mPasswordConfirmEdit;
	private String mPassword;

	/**
	 * Null whenever no change is running, which is why the dialog's cancel listener checks it
	 * before cancelling.
	 */
	private ChangePasswordTask mChangePasswordTask = null;
	private ProgressDialog mProgressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_password);
		getSupportActionBar().setTitle(R.string.change_pwd_title);

		mPasswordEdit = (EditText) findViewById(R.id.change_pwd_password);
		mPasswordConfirmEdit = (EditText) findViewById(R.id.change_pwd_password_confirm);
		mPasswordConfirmEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
	}

	/**
	 * showDialog(0) builds the dialog here only the first time for an id and reuses it afterwards,
	 * so mProgressDialog always holds the one instance that hideProgress dismisses.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(getText(R.string.please_wait));
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
		// Because the dialog is cancelable, back or a touch outside it cancels it and runs this
		// listener.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (mChangePasswordTask != null) {
					// cancel(true) interrupts the background thread, and AsyncTask then runs
					// onCancelled instead of onPostExecute, so no toast appears and the screen
					// stays open.
					mChangePasswordTask.cancel(true);
				}
			}

		});
		mProgressDialog = dialog;
		return dialog;
	}

	public void onClickChangeHandler(View v) {
		// Both fields are trimmed, so "  abc123  " counts as the six characters "abc123" both for
		// the length check and for what is sent.
		mPassword = mPasswordEdit.getText().toString().trim();
		String passwordConfirm = mPasswordConfirmEdit.getText().toString().trim();

		if (TextUtils.isEmpty(mPassword)) {
			Toast.makeText(this, R.string.err_missing_password,
					Toast.LENGTH_SHORT).show();
			return;
		}
		// 6 to 12 characters after trimming, as on the register screens.
		if (!(mPassword.length() >= 6 && mPassword.length() <= 12)) {
			// Both a 5-character and a 13-character password end here.
			Toast.makeText(this, R.string.err_password_too_short,
					Toast.LENGTH_SHORT).show();
			return;
		}
		if (TextUtils.isEmpty(passwordConfirm)) {
			Toast.makeText(this, R.string.err_missing_password_confirm,
					Toast.LENGTH_SHORT).show();
			return;
		}
		// Both sides were trimmed, so a trailing space typed in only one field does not cause a
		// mismatch.
		if (!mPassword.equals(passwordConfirm)) {
			Toast.makeText(this, R.string.err_password_not_equal,
					Toast.LENGTH_SHORT).show();
			return;
		}

		// A new task is made on every accepted click because an AsyncTask instance can be executed
		// only once.
		if (hasNetwork()) {
			mChangePasswordTask = new ChangePasswordTask();
			mChangePasswordTask.execute();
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

	public class ChangePasswordTask extends AsyncTask<Void, Void, Boolean> {

		// The server's message for a refused change, null otherwise.
		private String errorMsg;
		/**
		 * Stays 0 unless an authentication failure sets it to 401.
		 */
		private int errorCode;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(0);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// api is inherited from BaseActivity, and the account changed is the login name
				// stored in Config, not anything typed on this screen.
				api.changePassword(Config.getInstance().getLoginName(), mPassword);
				return true;
			} catch (BluelionApiException e) {
				errorMsg = e.getErrorMsg();
			} catch (BluelionAuthenticationException e) {
				Log.e("Bluelion", "Fail to change password", e);
				// Only the code is recorded here, and onPostExecute handles it on the main thread
				// through Util.handleApiErrorCode.
				errorCode = 401;
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			hideProgress();
			mChangePasswordTask = null;
			// The result is never null, since doInBackground returns only true or false. The 401
			// case is checked before errorMsg, and the generic failure toast shows only when
			// neither was set.
			if (result) {
				Toast.makeText(ChangePasswordActivity.this,
						R.string.change_pwd_success, Toast.LENGTH_SHORT).show();
				finish();
			} else if (errorCode == 401) {
				Util.handleApiErrorCode(ChangePasswordActivity.this, errorCode);
			} else if (errorMsg != null) {
				Toast.makeText(ChangePasswordActivity.this, errorMsg,
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(ChangePasswordActivity.this,
						R.string.change_pwd_fail, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onCancelled() {
			// Runs in place of onPostExecute after cancel, so it repeats that method's cleanup
			// without showing any message.
			mChangePasswordTask = null;
			hideProgress();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// MobclickAgent.onResume and onPause are called in pairs with the activity's own resume
		// and pause.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
