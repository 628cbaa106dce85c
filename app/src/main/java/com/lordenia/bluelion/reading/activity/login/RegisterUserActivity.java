/*
 * Collects a phone number and a twice-typed password, checks them locally, then registers on a
 * background task together with the card number and card password taken from the launching intent.
 * While the task runs a cancelable progress dialog is shown, and cancelling the dialog cancels the
 * task, which clears it and hides the dialog. On success the returned user is stored in Config and
 * the profile screen is opened. When that screen reports RESULT_OK, this one finishes with the
 * same result. Touches on the scroll area hide the soft keyboard.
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

public class RegisterUserActivity extends BaseActivity implements View.OnTouchListener {
	
	private RegisterUserTask mRegisterTask = null;
	private EditText mPasswordEdit;
	private EditText mPasswordConfirmEdit;
	private EditText mLoginEdit;
	private String mLogin;
	private String mPassword;
	private String mPasswordConfirm;
	
	/**
	 * Read once from the launching intent's extras and sent unchanged with the registration; null
	 * when the extra is absent.
	 */
	private String mCardNo;
	private String mCardPassword;
	private ProgressDialog mProgressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_xihu);
		
		mCardNo = getIntent().getStringExtra("cardNo");
		mCardPassword = getIntent().getStringExtra("cardPassword");
		mPasswordEdit = (EditText) findViewById(R.id.register_password);
		mPasswordConfirmEdit = (EditText) findViewById(R.id.register_password_confirm);
		mLoginEdit = (EditText) findViewById(R.id.register_login_name);

		mPasswordConfirmEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
		findViewById(R.id.scroll).setOnTouchListener(this);
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		// Called through showDialog(0). The activity keeps the dialog returned for id 0 and reuses
		// it on later showDialog(0) calls, and mProgressDialog keeps the reference that
		// hideProgress dismisses.
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(getText(R.string.please_wait));
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (mRegisterTask != null) {
					// Cancelling makes AsyncTask call onCancelled instead of onPostExecute, and
					// that path goes to onRegisterCancel.
					mRegisterTask.cancel(true);
				}
			}
		});

		mProgressDialog = dialog;
		return mProgressDialog;
	}
	
	public void onClickRegisterHandler(final View view) {
		mPassword = mPasswordEdit.getText().toString();
		mPasswordConfirm = mPasswordConfirmEdit.getText().toString();
		mLogin = mLoginEdit.getText().toString();
		
		// The login must be 11 digits starting with 1: "13800000000" passes, while "1380000000"
		// (10 digits) and "23800000000" fail. The chain stops at the first failed check, so only
		// one toast appears.
		if(!Pattern.matches("^1\\d{10}$", mLogin)){
			
			Toast.makeText(this, R.string.user_profile_phone_number_error, Toast.LENGTH_SHORT).show();
			
		}else if (TextUtils.isEmpty(mPassword) ){
			
			Toast.makeText(this, R.string.err_missing_password,Toast.LENGTH_SHORT).show();
			
		}else if((mPassword.length() < 6) ||(mPassword.length() >12) ){
			
			Toast.makeText(this, R.string.err_missing_password,Toast.LENGTH_SHORT).show();
			
		}else if  (TextUtils.isEmpty(mPasswordConfirm)){
			
			Toast.makeText(this, R.string.err_missing_password_confirm,Toast.LENGTH_SHORT).show();
			
		}else if(!mPassword.equals(mPasswordConfirm)){
			
			Toast.makeText(this, R.string.err_password_not_equal,Toast.LENGTH_SHORT).show();
				
		} else if (hasNetwork()) {
			
			// A new task is made on each click because an AsyncTask instance can execute only
			// once; doInBackground sends the field values read above.
			mRegisterTask = new RegisterUserTask();
			mRegisterTask.execute();
			
		} else {
			Toast.makeText(this, R.string.network_required, Toast.LENGTH_SHORT)
					.show();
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

	/**
	 * Runs from the task's onPostExecute on the UI thread. A null user means failure: the server's
	 * message is shown when the API exception carried one, otherwise a generic failure text.
	 */
	public void onRegisterResult(User user,String errorMsg) {
		if (user == null) {
			if(errorMsg!=null){
				Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(this, R.string.err_register_fail, Toast.LENGTH_SHORT).show();
			}
		} else {
			mRegisterTask = null;
			//注册的时候是真实登陆名和的手机号是一个
			user.mobile = user.loginName;
			Config.getInstance().setUser(user);
			Intent intent = new Intent(this,RegisterUserInfoActivity.class);
			// onActivityResult does not check the request code, so any RESULT_OK from the profile
			// screen, set by its UpdateUserinfoTask, finishes this screen as well.
			startActivityForResult(intent, 9999);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == SplashActivity.RESULT_OK){
			
			setResult(SplashActivity.RESULT_OK);
			this.finish();
		}
	}
	
	public void onRegisterCancel() {
		mRegisterTask = null;
		hideProgress();
	}
	
	public class RegisterUserTask extends AsyncTask<Void, Void, User> {
		/**
		 * Set on the background thread only when the API exception has a message, and read later
		 * in onPostExecute. It stays null for any other exception.
		 */
		private String errorMsg;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress();
		}
		@Override
		protected User doInBackground(Void... params) {
			try {
				
				return BluelionReadingImpl.getBluelionReadingInstance().register(mLogin, mPassword,mCardNo,mCardPassword);
			} catch (BluelionApiException e) {
				if(e.getErrorMsg() !=null){
					errorMsg = e.getErrorMsg();
				}
			} catch (Exception ex) {
				Log.e("Bluelion", "Fail to login", ex);
			}
			return null;
		}

		@Override
		protected void onPostExecute(User user) {
			// The dialog is hidden before the result is handled, so it is gone whether a toast
			// appears or the profile screen opens.
			hideProgress();
			onRegisterResult(user,errorMsg);
		}

		@Override
		protected void onCancelled() {
			onRegisterCancel();
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean result = false;
		// The listener is registered only on the scroll view, so the field checks pass for its
		// touches. Returning true consumes the touch after the keyboard is hidden.
		if(v != mPasswordEdit&&v!=mLoginEdit&& v != mPasswordConfirmEdit){
			hideSoftKeyboards();
			result = true;
		}
		return result;
	}
	
	private void hideSoftKeyboards() {
	    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
	    // The request uses the focused view's window token. HIDE_NOT_ALWAYS leaves the keyboard up
	    // if it was forced open.
	    inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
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
