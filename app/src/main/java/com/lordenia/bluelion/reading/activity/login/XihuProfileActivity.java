/*
 * Lets the signed-in user edit a profile: four text fields and two pictures, an avatar and a
 * banner, are filled from the user kept in Config, and the edited fields are sent to the server on
 * a background task that stores the returned user and finishes with it as the result. Picture
 * changes follow a separate path: a chooser dialog records which picture is changing, the camera
 * or gallery result comes back through onActivityResult, and a Handler then starts cropping and
 * finally an upload task. That upload updates the matching view and Config. The static tempPicPath
 * and mChangingImageType tie these steps together, so both must be set before any picture request
 * starts. All tasks share the progress dialog built by onCreateDialog and closed through
 * hideProgress.
 */
package com.lordenia.bluelion.reading.activity.login;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.lordenia.bluelion.reader.BaseActivity;
import com.lordenia.bluelion.reader.api.BluelionApiException;
import com.lordenia.bluelion.reader.api.model.User;
import com.lordenia.bluelion.reader.config.Config;
import com.lordenia.bluelion.reader.download.ImageDownloader;
import com.lordenia.bluelion.reader.network.BluelionAuthenticationException;
import com.lordenia.bluelion.reader.util.Util;
import com.lordenia.bluelion.reader.widget.OnCutPhotoReturn;
import com.lordenia.bluelion.reading.TabbedMainActivity;
import com.lordenia.bluelion.reading.activity.cropimage.CropImageActivity;
import com.lordenia.bluelion.reading.xihudushu.R;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Acts as the touch listener for the scroll view, to hide the keyboard, and as its own
 * OnCutPhotoReturn, which receives the cropped bitmap after a gallery pick.
 */
public class XihuProfileActivity extends BaseActivity implements OnTouchListener, OnCutPhotoReturn {

	private final static String WEIBO_KEY = "YOUR_WEIBO_APP_KEY";
	private static final String TAG = "ProfileActivity";

	/**
	 * Points at this activity once onCreate has finished. Until then a REQUEST_CODE_CROP result
	 * only logs and skips the preview.
	 */
	private OnCutPhotoReturn cutPhotoReturn = null;
	private ChangeProfileTask mChangeProfileTask = null;
	private ProgressDialog mProgressDialog = null;

	private EditText mRealnameEdit;
	private EditText mNicknameEdit;
	private EditText mEmailEdit;
	private EditText mMobileEdit;
	private ImageView mAvatarImage;
	private ImageView mBanner;
	private ImageDownloader mImageDownloader;

	/**
	 * The same User object that Config returned at creation. onClickChangeHandler writes the edits
	 * into it before the upload, and the picture upload stores new image URLs in it.
	 */
	private User user;

	/**
	 * Read from the launching intent, default false. When true, a successful save also opens
	 * TabbedMainActivity before this screen finishes.
	 */
	private boolean isFirstChangeProfile;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_profile_xihu);
		isFirstChangeProfile = getIntent().getBooleanExtra("isFirstChangeProfile", false);
		user = Config.getInstance().getUser();

		mImageDownloader = new ImageDownloader(this);

		init();
		findViewById(R.id.scroll).setOnTouchListener(this);

		mAvatarImage.requestFocus();

		// Passing null makes setTextValue read the user from Config again.
		setTextValue(null);

		cutPhotoReturn = this;
	}

	private void init() {
		mRealnameEdit = (EditText) findViewById(R.id.change_profile_realname);
		mNicknameEdit = (EditText) findViewById(R.id.change_profile_nick);
		mEmailEdit = (EditText) findViewById(R.id.change_profile_email);
		mMobileEdit = (EditText) findViewById(R.id.change_profile_mobile);
		mAvatarImage = (ImageView) findViewById(R.id.avatar_image);
		mBanner = (ImageView) findViewById(R.id.banner);
	}

	/*
	 * Set default user value for EditText
	 */
	@SuppressLint("SimpleDateFormat")
	private void setTextValue(User user) {

		// On success, onChangeProfileResult passes the server's returned user instead, so the
		// fields show what was saved.
		if (user == null) {
			user = Config.getInstance().getUser();
		}

		mRealnameEdit.setText(user.realName);
		mEmailEdit.setText(user.email);
		mMobileEdit.setText(user.mobile);
		mNicknameEdit.setText(user.nickName);

		String url= user.avatarUrl;
		// The avatar is fetched only when a URL exists and the network is up. Otherwise the image
		// already in the layout stays.
		if(url!=null&&hasNetwork()) {
			// Both pictures are cached in the user icon directory, under a file name derived from
			// their URL.
			String path=Util.getUserIconDir(this)+ Util.getPicFileName(url);
			mAvatarImage.setTag(url);
			mImageDownloader.download(url, path, mAvatarImage, R.drawable.avatar_default);
		}
		String urlBanner= user.bannerImageUrl;
		// Banner values of two characters or fewer are skipped, as well as null ones.
		if(urlBanner!=null&&urlBanner.length()>2&&hasNetwork()) {
			String path=Util.getUserIconDir(this)+ Util.getPicFileName(urlBanner);
			mBanner.setTag(urlBanner);
			mImageDownloader.download(urlBanner, path, mBanner, R.drawable.banner);
		}
	}

	public void onClickChangeHandler(View v) {
		// All four fields are copied into the shared user before the nickname check, so a refused
		// attempt still leaves the edits in that object.
		user.realName = mRealnameEdit.getText().toString();
		user.nickName = mNicknameEdit.getText().toString();
		user.email = mEmailEdit.getText().toString();
		user.mobile = mMobileEdit.getText().toString();

		// Only the nickname is required. The real name, email and mobile fields may be empty.
		if (TextUtils.isEmpty(user.nickName)) {
			Toast.makeText(this, R.string.change_profile_name_missing, Toast.LENGTH_SHORT).show();
		} else {
			if (hasNetwork()) {
				mChangeProfileTask = new ChangeProfileTask();
				mChangeProfileTask.execute();
			} else {
				Toast.makeText(this, R.string.network_required, Toast.LENGTH_SHORT).show();
			}
		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {

		// A new dialog is built for every id. Id 0 (showProgress) and 2 (DeleteAvatarTask) are the
		// ones shown here, with 1 and unknown ids covered by the switch.
		ProgressDialog dialog = new ProgressDialog(this);

		// 加载框类型
		switch (id) {
		case 0:
			dialog.setMessage(getText(R.string.please_wait));
			break;
		case 1:
			dialog.setMessage(getText(R.string.uploading));
			break;
		case 2:
			dialog.setMessage(getText(R.string.deleting));
			break;
		default:
			dialog.setMessage(getText(R.string.please_wait));
			break;
		}

		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
		// Cancelling the dialog cancels only the profile task. cancel(true) interrupts
		// doInBackground, and onCancelled then runs instead of onPostExecute, which hides the
		// dialog through onChangeProfileCancel.
		dialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (mChangeProfileTask != null) {
					mChangeProfileTask.cancel(true);
				}
			}
		});
		// Only the most recently created dialog is kept, and hideProgress dismisses only that one:
		// each show removes its id first, so the dialog shown is made anew.
		mProgressDialog = dialog;
		return dialog;
	}

	public void onClickCancelHandler(View view) {
		// Tells the caller nothing was changed.
		setResult(RESULT_CANCELED);
		finish();
	}

	private void showProgress() {
		// Removing first forces onCreateDialog to run again, so mProgressDialog refers to the
		// dialog actually on screen.
		removeDialog(0);
		showDialog(0);
	}

	/**
	 * Dismisses whichever dialog onCreateDialog built last, whether it was shown with id 0 or id
	 * 2.
	 */
	private void hideProgress() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	/**
	 * Runs on the UI thread from onPostExecute. A null user means failure: the server's message is
	 * shown if there is one, else the generic failure text.
	 */
	public void onChangeProfileResult(User user, String errorMsg) {
		if (user == null) {
			if (errorMsg != null) {
				Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, getText(R.string.change_profile_failed), Toast.LENGTH_SHORT).show();
			}
		} else {
			// The login name stored in Config is set on the returned user before it replaces the
			// stored user.
			user.loginName = Config.getInstance().getLoginName();
			Config.getInstance().setUser(user);
			setTextValue(user);
			setResult(RESULT_OK);
			mChangeProfileTask = null;
			Toast.makeText(this, R.string.change_profile_success, Toast.LENGTH_SHORT).show();
			if (isFirstChangeProfile) {
				startActivity(new Intent(this, TabbedMainActivity.class));
			}
			Intent intent = new Intent();
			intent.putExtra("user", user);
			// This later setResult, carrying the user extra, is the result the caller receives.
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	public void onChangeProfileCancel() {
		// Clearing the task reference means a later dialog cancel has nothing to cancel.
		mChangeProfileTask = null;
		hideProgress();
	}

	public class ChangeProfileTask extends AsyncTask<Void, Void, User> {

		// Null on success, the server's error message otherwise.
		private String errorMsg;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress();
		}

		@Override
		protected User doInBackground(Void... params) {

			// A BluelionApiException with a message keeps it for onChangeProfileResult. Any other
			// exception is only logged, so errorMsg stays null and the generic failure text
			// appears.
			try {
				return api.updateProfile(user);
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
		 * Runs on the UI thread. The dialog is hidden before the result is handled, because a
		 * successful result finishes the activity.
		 */
		protected void onPostExecute(User user) {
			hideProgress();
			onChangeProfileResult(user, errorMsg);
		}

		protected void onCancelled() {
			onChangeProfileCancel();
		};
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

	// 上传头像图片
	private static final int REQUEST_CODE_PHTO = 11;
	/**
	 * A gallery pick goes through the system crop (12). A camera photo goes through
	 * CropImageActivity (14). Both routes end in a REQUEST_CODE_CROP_ACTION message, which starts
	 * the upload.
	 */
	private static final int REQUEST_CODE_CROP = 12;
	private static final int REQUEST_CODE_SELECT = 13;
	private static final int REQUEST_CODE_CROP_ACTION = 14;
	/**
	 * Static, so it is shared by every instance and outlives a recreated activity.
	 * showChangeImageDialog sets it, and the upload and onCutPicReturn read it to choose between
	 * avatar and banner.
	 */
	private static int mChangingImageType = XihuProfileActivity.TYPE_CHANGING_IMAGE_AVATAR;
	private static final int TYPE_CHANGING_IMAGE_AVATAR = 3;
	private static final int TYPE_CHANGING_IMAGE_BANNER = 4;

	private String[] items;
	/**
	 * Static for the same reason. The camera or crop app writes here while this activity is in the
	 * background.
	 */
	private static String tempPicPath;

	public void onChangeBanner(View view) {
		showChangeImageDialog(TYPE_CHANGING_IMAGE_BANNER);
	}
	
	public void onChangeAvatar(View view) {
		showChangeImageDialog(TYPE_CHANGING_IMAGE_AVATAR);
	}

	/**
	 * Deletes the avatar on the server, then removes the local avatar file. status starts false
	 * and stays false if the call throws.
	 */
	private class DeleteAvatarTask extends AsyncTask<Void, Void, Void> {

		private Boolean status;

		public DeleteAvatarTask () {
			status = false;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Id 2 gives the dialog the "deleting" message.
			removeDialog(2);
			showDialog(2);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {				
				//调用API，获取返回值
				status = api.deleteAvatar();
				// The local file is removed whenever deleteAvatar returns without throwing,
				// whatever status it returns.
				new File(Util.getAvatarPath(XihuProfileActivity.this)).delete();
			} catch (Exception e) {
				Log.e(TAG, "delete avatar task api error!"+e.getMessage(), e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {					    
			String message;
			// status is set in the constructor, so unboxing it here cannot meet null.
			if (status) {
				message = getString(R.string.delete_success);
				mAvatarImage.setImageResource(R.drawable.avatar_default);
				// Clearing the stored avatar URL also removes the delete option the next time the
				// chooser opens.
				Config.getInstance().setUserAvatar(null);
			} else {
				message = getString(R.string.delete_fail);
			}
			hideProgress();
			Toast.makeText(XihuProfileActivity.this, message, Toast.LENGTH_LONG).show();
		}
	}


	private class UploadPictureTask extends AsyncTask<String, Void, Map<String, String>> {

		private String path;
		/**
		 * Stays empty unless the upload succeeds or an API error replaces it.
		 */
		private String message = "";

		public UploadPictureTask(String path) {
			this.path = path;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress();
		}

		@Override
		protected Map<String, String> doInBackground(String... params) {
			Map<String, String> uploadedMessage = null;
			try {
				// The picture type is read when the upload runs, so it must still hold the value
				// set by the chooser.
				switch (mChangingImageType) {
					case TYPE_CHANGING_IMAGE_AVATAR:
						uploadedMessage = api.changeAvatar(path);
						break;
					case TYPE_CHANGING_IMAGE_BANNER:
						uploadedMessage = api.changeBanner(path);
						break;
				}
				// The server's status is compared as the string "true".
				if (uploadedMessage.get("status").equals("true")) {
					message = getResources().getString(R.string.upload_success);
				}
				return uploadedMessage;
			} catch (BluelionApiException e) {
				Log.e(TAG, "upload avatar image error!", e);
				message = getResources().getString(R.string.upload_feil);
			} catch (BluelionAuthenticationException e) {
				Log.e(TAG,"认证过期，需要重新登陆!", e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Map<String, String> result) {
			hideProgress();
			if (result != null && result.get("status").equals("true")) {
				// The local file is shown at once rather than downloading the returned URL. That
				// URL is stored in user and Config for later loads.
				File imageFile = new File(path);
				switch (mChangingImageType) {
					case TYPE_CHANGING_IMAGE_AVATAR:
						mAvatarImage.setImageURI(Uri.fromFile(imageFile));
						user.avatarUrl = result.get("url");
						Config.getInstance().setUserAvatar(user.avatarUrl);
						break;
					case TYPE_CHANGING_IMAGE_BANNER:
						mBanner.setImageURI(Uri.fromFile(imageFile));
						user.bannerImageUrl= result.get("url");
						Config.getInstance().setUserBanner(user.bannerImageUrl);
						break;
				}
				Toast.makeText(getApplicationContext(),message, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getApplicationContext(),"上传失败", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void showChangeImageDialog(int type){
		mChangingImageType = type;
		items = getResources().getStringArray(R.array.change_avatar_selection);
		if(Config.getInstance().getAvatarUrl() != null) {
			String deleteAvatar = getResources().getString(R.string.avatar_delete);

			if (mChangingImageType == TYPE_CHANGING_IMAGE_AVATAR) {
				String[] newItems = {items[1],items[0], deleteAvatar};
				items = newItems;
			} else {
				String[] newItems = {items[1],items[0]};
				items = newItems;
			}
		} else {
			String[] newItems = {items[1],items[0]};
			items = newItems;
		}
		/* 设置数据集（items[]）并且设置监听器（OnClickListener） */
		new AlertDialog.Builder(this)
				.setTitle(R.string.avatar_setting)
				.setItems(items,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
						switch (which) {
							case 0:
								takePhoto();
								break;
							case 1:
								selectPhoto();
								break;
							case 2:
								//delete avatar task
								DeleteAvatarTask deleteTask = new DeleteAvatarTask();
								deleteTask.execute();
								break;
						}
					}

				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	public void takePhoto()
	{
		// 启动系统相机程序
		tempPicPath=Util.getUserIconDir(this)+ System.currentTimeMillis() + ".jpg";
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(new File(tempPicPath)));
		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY,0);
		startActivityForResult(intent, REQUEST_CODE_PHTO);
	}

	// 从系统相册里选择图片
	public void selectPhoto()
	{
		// The picker does not use this path. The system crop started by zoomPic writes its output
		// there.
		tempPicPath=Util.getUserIconDir(this)+ System.currentTimeMillis() + ".jpg";
		Intent intentFromGallery = new Intent(Intent.ACTION_GET_CONTENT);
		intentFromGallery.setType("image/*"); // 设置文件类型
		startActivityForResult(intentFromGallery, REQUEST_CODE_SELECT);
	}

	/**
	 * Built while the activity is constructed on the main thread, so every message is handled on
	 * the UI thread.
	 */
	private Handler handler=new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case REQUEST_CODE_PHTO:
					// The photo's file URI is turned back into a plain path for CropImageActivity.
					// That activity is started after a one-second delay.
					String uriFile = msg.getData().getString("file");
					Intent intent = new Intent(XihuProfileActivity.this, CropImageActivity.class);
					final Uri imageUri = Uri.parse(uriFile);
					intent.putExtra("image-path", imageUri.getPath());
					intent.putExtra("scale", true);		
					final Intent in = intent;
					postDelayed(new Runnable() {
						@Override
						public void run() {
							startActivityForResult(in, REQUEST_CODE_CROP_ACTION);
						}				
					}, 1000);
					break;
				case REQUEST_CODE_SELECT:
					String uri = msg.getData().getString("data");
					// The picked image's URI goes to the system crop.
					zoomPic(Uri.parse(uri));
					break;
				case REQUEST_CODE_CROP_ACTION:
					// Uploads whatever file tempPicPath now holds.
					new UploadPictureTask(tempPicPath).execute();
					break;
				default:
					break;
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A cancel at any step, whether camera, picker or either crop, ends the flow with no
		// upload.
		if(resultCode==RESULT_CANCELED)
		{
			Log.d(TAG, "cancel unknow reason!");
			return;
		} 
		switch (requestCode)
		{
			case REQUEST_CODE_PHTO:
				// 相机拍照返回
				final File file = new File(tempPicPath);
				// The camera returns no data here. Success is judged only by the photo file
				// existing at tempPicPath.
				if (file.exists())
				{
					Message msg = new Message();
					msg.what = REQUEST_CODE_PHTO;
					Bundle bundle = new Bundle();
					bundle.putString("file", Uri.fromFile(file).toString());
					msg.setData(bundle);
					handler.sendMessage(msg);
				}
				else
				{
					Log.e(TAG, "file not exists! : ["+ file.getAbsolutePath() + "]");
				}
				break;
			case REQUEST_CODE_CROP:
				if(cutPhotoReturn!=null)
				{
					// The system crop wrote its JPEG to tempPicPath. It is decoded here only to
					// preview it in the matching view.
					Bitmap bitmap=BitmapFactory.decodeFile(tempPicPath);
					cutPhotoReturn.onCutPicReturn(bitmap, tempPicPath);
				}
				else
				{
					Log.e(TAG, "cutPhotoReturn is null!");
				}
				// uploaded as the camera's crop is
				handler.sendEmptyMessage(REQUEST_CODE_CROP_ACTION);
				break;
			case REQUEST_CODE_SELECT:
				Message msg = new Message();
				msg.what = REQUEST_CODE_SELECT;
				Bundle bundle = new Bundle();
				// The picked image's content URI is passed as a string in the message bundle.
				bundle.putString("data", data.getData().toString());
				msg.setData(bundle);
				handler.sendMessage(msg);
				break;
			case REQUEST_CODE_CROP_ACTION:
				// CropImageActivity returned OK, so the upload goes ahead.
				handler.sendEmptyMessage(REQUEST_CODE_CROP_ACTION);
				break;
			default:
				break;
		}
	}

	/**
	 * Starts the platform crop action with the output going to tempPicPath as JPEG. "return-data"
	 * false keeps the bitmap out of the result extras. If no app handles the action, the error is
	 * only logged and the flow stops.
	 */
	private void zoomPic(Uri uri)
	{
		// 调用系统裁剪功能
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*"); // 设置图片所在位置和图片类型
		intent.putExtra("crop", true);
		intent.putExtra("noFaceDetection", true); // 去除默认的人脸识别，否则和剪裁匡重叠
		intent.putExtra("scale", true);
		intent.putExtra("return-data", false);
		
		final File tempFile = new File(tempPicPath);
		final Uri tempImageUri = Uri.fromFile(tempFile);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, tempImageUri);
		intent.putExtra("outputFormat", CompressFormat.JPEG.toString());
		
		try
		{
			startActivityForResult(intent, REQUEST_CODE_CROP);
		}
		catch (Exception e)
		{
			Log.e(TAG, "system can not start this activity!", e);
		}

	}

	private void saveFie(Bitmap photo, String path) throws IOException {
		FileOutputStream fos = null;
		try {
			File f = new File(path);
			if(!f.exists()) f.createNewFile();
			fos = new FileOutputStream(f);
			photo.compress(CompressFormat.JPEG, 80, fos);
		} catch(IOException e) {
			Log.e(TAG, "save image file into disk error!", e);
			throw e;
		} finally {
			try {
				if (fos != null) {
					fos.flush();
					fos.close();
				}
			} catch (IOException e){
			}
		}
	}


	/**
	 * 隐藏虚拟键盘
	 */

	private void hideSoftKeyboards(){        
		try {
			InputMethodManager inputManager =(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
			// With no focused view, getCurrentFocus is null; the exception is caught and nothing
			// is hidden.
			inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
		}catch (Exception e){}
	}

	private Bitmap decodeUriAsBitmap(Uri uri){
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(uri));
		} catch (FileNotFoundException e) {
			Log.e(TAG, "not found file!", e);
			bitmap = null;
		}
		return bitmap;
	}


	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Hides the keyboard unless the touched view is one of the four text fields. Returning
		// false lets the view still handle the touch, for example to scroll.
		if(v!=mRealnameEdit&&v!=mNicknameEdit&&v!=mEmailEdit&&v!=mMobileEdit)
			hideSoftKeyboards();
		return false;
	}


	@Override
	public void onCutPicReturn(Bitmap bitmap,String path) {
		
		// A null bitmap falls back to decoding the file at path. The switch below then shows it in
		// the avatar or banner view, depending on the stored type.
		if (bitmap == null) bitmap = BitmapFactory.decodeFile(path);
		
		switch (mChangingImageType)
		{
			case TYPE_CHANGING_IMAGE_AVATAR:
				mAvatarImage.setImageBitmap(bitmap);
				break;
			case TYPE_CHANGING_IMAGE_BANNER:
				mBanner.setImageBitmap(bitmap);
				break;
		}
	}

}
