/*
 * Lets a newly registered user set a nickname. The nickname is written onto the current Config
 * user and sent to the profile API on a background task while a cancelable progress dialog is
 * shown. On success the returned user replaces the stored one and the screen finishes with
 * RESULT_OK, which the registration screen relays to its own caller.
 */
package com.lordenia.bluelion.reading.activity.login;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.lordenia.bluelion.reader.BaseActivity;
import com.lordenia.bluelion.reader.api.BluelionApiException;
import com.lordenia.bluelion.reader.api.model.User;
import com.lordenia.bluelion.reader.config.Config;
import com.lordenia.bluelion.reader.network.BluelionAuthenticationException;
import com.lordenia.bluelion.reading.xihudushu.R;

/**
 * 注册信息
 * 
 */
public class XihuRegisterUserInfoActivity extends BaseActivity implements View.OnTouchListener{

	private ProgressDialog mProgressDialog = null;

	private EditText mNickName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_profile_xihu);
		init();
	}

	/**
	 * Created once for id 0 by showDialog; cancelling it cancels the running update task.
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
				if (updateUserInfoTask != null) {
					updateUserInfoTask.cancel(true);
				}
			}

		});
		mProgressDialog = dialog;
		return dialog;
	}
	
	private void init() {
		mNickName = (EditText) findViewById(R.id.change_profile_nick);
		findViewById(android.R.id.content).setOnTouchListener(this);
	}

	/**
	 * Only an empty nickname is rejected; whitespace passes. The Config user object is changed in
	 * place before the request is sent.
	 */
	public void onClickChangeHandler(View view) {
		if (TextUtils.isEmpty(mNickName.getText())) {
			Toast.makeText(
					this,
					R.string.change_profile_name_missing,
					Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Expects a user to be stored in Config, as the registration screen does before starting
		// this one.
		User user = Config.getInstance().getUser();
		user.nickName = mNickName.getText().toString();
		updateUserInfoTask = new UpdateUserinfoTask(user);
		updateUserInfoTask.execute();
	}

	/**
	 * Set by the click handler and cleared in onPostExecute; the dialog's cancel listener uses it
	 * to cancel an update in flight.
	 */
	private UpdateUserinfoTask updateUserInfoTask;

	private void showProgress() {
		showDialog(0);
	}

	private void hideProgress() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	class UpdateUserinfoTask extends AsyncTask<Void, Void, User> {

		private User user;

		public UpdateUserinfoTask(User user) {
			this.user = user;
		}

		/**
		 * Sends the nickname and mobile, with empty strings for the other two profile fields; an
		 * API or authentication failure is logged and yields null.
		 */
		@Override
		protected User doInBackground(Void... params) {
			try {
				user = api.updateProfile("", user.nickName, "", user.mobile);
				return user;
			} catch (BluelionApiException e) {
				Log.e("BLUELION", "", e);
			} catch (BluelionAuthenticationException e) {
				Log.e("BLUELION", "", e);
			}
			return null;
		}

		/**
		 * On null the screen stays open with no message; in both cases the task reference is
		 * cleared and the dialog dismissed.
		 */
		@Override
		protected void onPostExecute(User result) {
			if (result != null) {
				Config.getInstance().setUser(user);
				setResult(SplashActivity.RESULT_OK);
				finish();
			}
			updateUserInfoTask = null;
			hideProgress();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress();
		}
	}

	/**
	 * Attached to the root content view, so a touch anywhere but the nickname field hides the
	 * keyboard and is consumed.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (v != mNickName) {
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
}
