/*
 * Shows the app's settings screen from an XML preference resource and routes each preference click
 * or toggle to an action. Notification toggles write through to Config and to the push library's
 * state. Logout clears user data but keeps the app code, then relaunches the app in a fresh task.
 * Image-cache handling sums the sizes of three fixed picture folders on external storage into a
 * summary, asks for confirmation, deletes the folders' entries on a background AsyncTask behind a
 * cancellable spinner, and then recomputes the summary. A version check asks the Umeng update
 * agent and reports the result with a dialog or toast.
 */
package com.lordenia.bluelion.reading;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.lordenia.bluelion.reader.config.Config;
import com.lordenia.bluelion.reader.util.Util;
import com.lordenia.bluelion.reading.activity.login.ChangePasswordActivity;
import com.lordenia.bluelion.reading.activity.login.SplashActivity;
import com.lordenia.bluelion.reading.activity.login.XihuProfileActivity;
import com.lordenia.bluelion.reading.xihudushu.R;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.PushPreferences;

import java.io.File;
import java.text.DecimalFormat;

public class SettingsActivity extends SherlockPreferenceActivity implements
		Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
	private final static String TAG = "settings";
	private Preference notificationFlagPre;
	private Preference notificationSound;
	private Preference notificationVibrate;
	private Preference logoutPreference;
	private Preference changePasswordPreference;
	private Preference changeProfilePreference;
	private Preference clearCaches;
	/**
	 * Built on the first clear-cache click and reused for later clicks.
	 */
	private Dialog clearImageCachesCertaintyDialog;
	/**
	 * Set only by onCreateDialog(int, Bundle); CleanTask dismisses it after deleting, when it is
	 * non-null.
	 */
	private Dialog mProgressDialog;
	private Config config;
	/**
	 * Spinner created once in onCreate and shown by each CleanTask run; its cancel button and the
	 * back key both cancel the running task.
	 */
	private ProgressDialog progressdialog=null;
	/**
	 * Holds the most recent task so cancelCleanTask can reach it; a new one is made on every
	 * confirmed clear, since an AsyncTask instance can execute only once.
	 */
	private CleanTask cleanTask=null;
	private Preference checkVersionPreference;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v("ececuted","OnCreate start");
		
		this.config = Config.getInstance();
		// Order matters: the preferences must be inflated before getPreferences looks them up, and
		// clearCaches must be found before setImageCacheSize writes its summary.
		addPreferencesFromResource(R.xml.preferences);
		getPreferences();
		setListener();
		setDefaultValue();
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setTitle(getString(R.string.settings));
		// The spinner is built here, before any CleanTask can show it.
		initImageCacheProcessCompents();
		setImageCacheSize();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case android.R.id.home:
			finish();
			break;
		default:	
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * get options
	 */
	private void getPreferences() {
		// Each key must exist in R.xml.preferences; findPreference returns null for a missing key,
		// and setListener would then throw.
		notificationFlagPre = findPreference("notification_flag");
		notificationSound = findPreference("sound_enable_notification");
		notificationVibrate = findPreference("vibrate_enable_notification");
		notificationFlagPre.setEnabled(true);

		logoutPreference = findPreference("logout");
		changePasswordPreference = findPreference("change_password");
		changeProfilePreference = findPreference("change_profile");
		clearCaches = findPreference("clear_caches");
		checkVersionPreference = findPreference("check_version");
	}

	/**
	 * set listener for all options
	 */
	private void setListener() {
		notificationFlagPre.setOnPreferenceChangeListener(this);
		notificationSound.setOnPreferenceChangeListener(this);
		notificationVibrate.setOnPreferenceChangeListener(this);
		logoutPreference.setOnPreferenceClickListener(this);
		changePasswordPreference.setOnPreferenceClickListener(this);
		changeProfilePreference.setOnPreferenceClickListener(this);
		clearCaches.setOnPreferenceClickListener(this);
		checkVersionPreference.setOnPreferenceClickListener(this);
	}
	
	/**
	 * Pushes the stored notification flag to PushManager so push delivery matches Config each time
	 * the screen opens, then offers the stored values as the toggles' defaults.
	 */
	private void setDefaultValue()
	{
		//push manager settings
		boolean enabled = config.getNotificationFlag();
		if (enabled){
			PushManager.enablePush();
		}
		else{
			PushManager.disablePush();
		}
		//preference default value
		notificationFlagPre.setDefaultValue(enabled);
		notificationSound.setDefaultValue(config.getSoundEnable());
		notificationVibrate.setDefaultValue(config.getVibrateEnable());
	}

	/**
	 * preference click listeners
	 */
	@SuppressWarnings("static-access")
	@Override
	public boolean onPreferenceClick(Preference preference) {
		String prekey = preference.getKey();
		if (prekey.equals("about_app")) {
		} else if (prekey.equals("user_login")) {
			userLoginPreference();
		} else if (prekey.equals("logout")) {
			Dialog dialog=null;
			// Calls the dialog factory directly rather than through showDialog, so a new
			// confirmation dialog is built on each logout click.
			dialog = onCreateDialog(0);
			dialog.show();
		} else if (prekey.equals("change_password")) {
			changePasswordPreference();
		} else if (prekey.equals("change_profile")) {
			changeProfilePreference();
		} else if(prekey.equals("clear_caches")){
			onPreClearImageCache();
		}else if(prekey.equals("check_version")){
			checkVersion();
		}

		return true;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// The id is ignored: every call builds the logout confirmation, whose positive button
		// calls logout() and whose negative button only dismisses it.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("你确认要退出登录吗?").setCancelable(false)
			   .setPositiveButton("确定", new DialogInterface.OnClickListener() {	
				public void onClick(DialogInterface dialog, int id) {
					SettingsActivity.this.logout();
				}
			})
			.setNegativeButton("取消",null);
		AlertDialog alert = builder.create();
		return alert;
	}
	
	private void logout(){
		// The app code is read before clearUserCache and written back afterwards, so it survives
		// the wipe of user data.
		String appCode = Config.getInstance().getAppCode();
		Config.getInstance().clearUserCache();
		Config.getInstance().setAppCode(appCode);
		
		setResult(Util.EXIT_CODE);
		finish();
		Toast.makeText(this, "成功清除用户数据", Toast.LENGTH_SHORT).show();
		
        Intent i = getBaseContext().getPackageManager()
        .getLaunchIntentForPackage(getBaseContext().getPackageName() );
        // NEW_TASK together with CLEAR_TASK starts the launch activity in a fresh task and drops
        // every activity of the old one, so no screen showing the cleared user stays on the back
        // stack.
        i.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
        startActivity(i);
	}

	private void changePasswordPreference() {
		Intent intent = new Intent(this,
				ChangePasswordActivity.class);
		startActivity(intent);
	}

	private void changeProfilePreference(){
		Intent intent = new Intent(this, XihuProfileActivity.class);
		startActivity(intent);
	}
	
	private void userLoginPreference() {
		String username = config.getUserName();
		Intent loginIntent = new Intent(this, SplashActivity.class);
		// The username extra is added only when a non-empty name is stored; otherwise the splash
		// screen starts with no extras.
		if (username != null && username.length() > 0) {
			Bundle bundle = new Bundle();
			bundle.putString("username", username);
			loginIntent.putExtras(bundle);
		}
		startActivity(loginIntent);
	}
	
	/**
	 * preference change listeners
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String prekey = preference.getKey();
		// Every preference given this listener is a boolean toggle, so newValue is cast to Boolean
		// up front; returning true lets the framework persist the new value.
		boolean enable = (Boolean) newValue;
		// Sound and vibration go both to Config and to the push library's preferences, keeping the
		// two in step.
		PushPreferences pushPrefs = PushManager.shared().getPreferences();
		if (prekey.equals("notification_flag")) {
			config.setNotificationFlag((Boolean)newValue);
			if((Boolean) newValue){
				PushManager.enablePush();
			}
			else{
				PushManager.disablePush();
			}
		} else if (prekey.equals("sound_enable_notification")) {
			config.setSoundEnable(enable);
			pushPrefs.setSoundEnabled(enable);
		} else if (prekey.equals("vibrate_enable_notification")) {
			config.setVibrateEnable(enable);
			pushPrefs.setVibrateEnabled(enable);
		} 

		return true;
	}
	
	protected Dialog onCreateDialog(int id, Bundle args) {	
		
		// Builds an indeterminate, cancelable spinner for any id and keeps it in mProgressDialog
		// so CleanTask's onPostExecute can dismiss it.
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(getText(R.string.running));
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
		mProgressDialog = dialog;
		return mProgressDialog;
	}
	
	public void onResume() {
		super.onResume();
		// MobclickAgent session tracking needs onResume and onPause paired, so each lifecycle call
		// is forwarded.
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	

	
	
	/**
	 * Confirmation for clearing images: only its positive button starts a CleanTask, and
	 * setCancelable(false) stops the back key from dismissing it without a choice.
	 */
	private Dialog buildClearImageCachesCertatinty(){
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    String STRING_SETTINGS_IMAGECACHE_NOTIFICATION_MAKECERTAINTY =getResources().getString(R.string.setting_imagecache_centainty);
	    String STRING_SETTINGS_IMAGECACHE_NOTIFICATION_OK = getResources().getString(R.string.setting_imagecache_centainty_ok);
	    String STRING_SETTINGS_IMAGECACHE_NOTIFICATION_CANEL =getResources().getString(R.string.setting_imagecache_centainty_cancel);

		builder.setMessage(STRING_SETTINGS_IMAGECACHE_NOTIFICATION_MAKECERTAINTY).setCancelable(false)
			   .setPositiveButton(STRING_SETTINGS_IMAGECACHE_NOTIFICATION_OK, new DialogInterface.OnClickListener() {	
				public void onClick(DialogInterface dialog, int id) {
					SettingsActivity.this.onClearImageCache();
				}
			})
			.setNegativeButton(STRING_SETTINGS_IMAGECACHE_NOTIFICATION_CANEL,null);
		AlertDialog alert = builder.create();
		return alert;
	}
	
	private void setImageCacheSize(){
		
		String stringImageCachesSize = "";
		String fileSize = "";
		// Any exception while sizing falls back to "0.00B", and the finally block writes the
		// summary in every case.
		try {
			long longSize = getImageCachesSize();
			//从rootpath获取ImageCaches文件大小，由于该文件的内容层次比较浅，直接获取大小，同步执行。
			fileSize = formatFileSize(longSize);
		
		} catch (Exception e) {
			fileSize = "0.00B";
			Log.e(TAG, "ImageCache file error/not found", e);
		}
		finally{
			
			// The setting_imagecache_show string is a format pattern that receives the formatted
			// size, for example "1.50K".
			stringImageCachesSize = String.format(getResources().getString(R.string.setting_imagecache_show), fileSize);
			clearCaches.setSummary(stringImageCachesSize);
		}
		
	}
	private void onPreClearImageCache(){
		
		if(clearImageCachesCertaintyDialog == null){
			clearImageCachesCertaintyDialog = buildClearImageCachesCertatinty();
		}
		clearImageCachesCertaintyDialog.show();
	}
	
	private void onClearImageCache(){
		cleanTask=new CleanTask();
		cleanTask.execute();
	}

	private File[] getDirsToDelete() {//path in sdcard
		// Sizing and deletion both use this list, so the summary covers the same three folders
		// that a clear empties.
		String path = Environment.getExternalStorageDirectory() + "/.bluelion/" + getApplicationContext().getPackageName() + "/data";
    	String articlePic = path + "/pic/article";
		String newsPic = path + "/pic/news";
		String avatarPic = path + "/pic/icon";
		
		return new File[] { 
				new File(articlePic),
				new File(newsPic),
				new File(avatarPic)
		};
	}
	
	private void initImageCacheProcessCompents(){
		progressdialog=new ProgressDialog(this);
		progressdialog.setTitle("正在删除缓存图片");
		progressdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressdialog.setMessage("请稍后");
		progressdialog.setIndeterminate(false);
		progressdialog.setButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				cancelCleanTask();
			}
		});
		
		progressdialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Returning false leaves the back key to the dialog's default handling once the
				// task is cancelled.
				if(keyCode==KeyEvent.KEYCODE_BACK)
					cancelCleanTask();
				return false;
			}
		});
	}
	
	private void cancelCleanTask(){
		// cancel(true) may interrupt the worker thread; a cancelled AsyncTask skips onPostExecute,
		// so no toast is shown and the summary is not refreshed.
		if(cleanTask!=null&&!cleanTask.isCancelled())
			cleanTask.cancel(true);
	}
	
	private void deleteDirFiles(File[] dirs){
		File[] temps;
		// Only the direct entries of each folder are passed to delete, and its boolean result is
		// ignored; a folder that does not exist gives null from listFiles and is skipped.
		for(File dir : dirs){
			if(dir.listFiles()!=null){
				temps=dir.listFiles();
				for(File temp : temps)
					temp.delete();
			}
		}
	}

	private long getImageCachesSize()throws Exception{
		return getImageCachesSize(getDirsToDelete());
	}
	
	private long getImageCachesSize(File f[]) throws Exception{
		
		long allFileSize=0;
		// A missing folder adds 0, because getFileSize returns 0 when listFiles gives null.
		for(File file : f){
			allFileSize+=getFileSize(file);
		}
		return allFileSize;
	}
	
	/**
	 * Recurses into subfolders, so nested files count toward the total; an empty or unreadable
	 * folder contributes 0.
	 */
	private long getFileSize(File f)throws Exception//取得文件夹大小
	{
		long size = 0;
		File flist[] = f.listFiles();
		if(flist != null){
			for (int i = 0; i < flist.length; i++)
			{
				if (flist[i].isDirectory())
				{
					size = size + getFileSize(flist[i]);
				}
				else
				{
					size = size + flist[i].length();
				}
			}
		}
		return size;
		}

	private String formatFileSize(long fileS)//转换文件大小
	{
		// Each unit is used while the size stays below the next power of 1024, with two decimals.
		// For 1536 bytes: not below 1024 but below 1048576, so 1536 / 1024 = 1.5 gives "1.50K";
		// 512 bytes gives "512.00B". DecimalFormat uses the default locale's symbols here.
		DecimalFormat df = new DecimalFormat("#.00");  
		String fileSizeString = "";
		if (fileS == 0) {
			fileSizeString = "0.00B";
			
		} else if (fileS < 1024) {
			fileSizeString = df.format((double) fileS) + "B";
		} else if (fileS < 1048576) {
			fileSizeString = df.format((double) fileS / 1024) + "K";
			
		} else if (fileS < 1073741824) {
			fileSizeString = df.format((double) fileS / 1048576) + "M";
		} else {
			fileSizeString = df.format((double) fileS / 1073741824) + "G";
		}
		return fileSizeString;

	}
	
	class CleanTask extends AsyncTask<Void,Integer,Void>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// onPreExecute runs on the UI thread, so the spinner appears before deletion starts.
			progressdialog.show();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try{
				// Runs off the UI thread; any exception is logged and the task still ends
				// normally, so onPostExecute runs either way.
				deleteDirFiles(getDirsToDelete());
			}catch(Exception e){
				Log.e(TAG,"failed to delete cached	",e);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			progressdialog.dismiss();
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
			
			Toast.makeText(getBaseContext(), getString(R.string.cache_cleaned), Toast.LENGTH_SHORT).show();
			// Recomputing after deletion shows what remains, which may be nonzero if some entries
			// could not be deleted.
			setImageCacheSize();
		}
		
	}
	

	/**
	 * check version
	 */
	private void checkVersion() {
		Log.d(TAG,"checking version");
		// The result arrives through the listener below; the agent's own popup is turned off so
		// that this listener decides what to show.
		UmengUpdateAgent.update(this);
		UmengUpdateAgent.setUpdateAutoPopup(false);
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
			@Override
			public void onUpdateReturned(int status,UpdateResponse updateResponse) {
				// Status 0 opens the agent's update dialog for the returned response; statuses 1
				// to 3 each show a toast named by its string resource, and any other status shows
				// nothing.
				switch (status) {
				case 0:
					UmengUpdateAgent.showUpdateDialog(SettingsActivity.this,updateResponse);
					break;
				case 1:
					Toast.makeText(getBaseContext(), R.string.update_already_latest_version,Toast.LENGTH_SHORT).show();
					break;
				case 2:
					Toast.makeText(getBaseContext(), R.string.update_no_wifi,Toast.LENGTH_SHORT).show();
					break;
				case 3:
					Toast.makeText(getBaseContext(), R.string.update_request_timeout,Toast.LENGTH_SHORT).show();
					break;
				}
			}

		});
	}
}
