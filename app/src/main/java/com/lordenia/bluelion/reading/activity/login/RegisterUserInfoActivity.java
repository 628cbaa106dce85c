/*
 * Lets a newly registered user fill in a profile and choose avatar or banner pictures. Choosing a
 * picture opens the system gallery and passes the picked image to the crop activity. The cropped
 * result is saved as a JPEG at the pre-upload temp path and uploaded in the background, and the
 * returned URL is stored in Config. The static mChangingImageType is set when the choice dialog
 * opens and tells each later step whether an avatar or a banner is being handled. Submitting
 * checks the real name, copies the edited fields onto the stored user and sends an update; on
 * success the user is stored, RESULT_OK is set and the screen finishes.
 */
package com.lordenia.bluelion.reading.activity.login;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.lordenia.bluelion.reader.BaseActivity;
import com.lordenia.bluelion.reader.api.BluelionApiException;
import com.lordenia.bluelion.reader.api.impl.BluelionReadingImpl;
import com.lordenia.bluelion.reader.api.model.User;
import com.lordenia.bluelion.reader.config.Config;
import com.lordenia.bluelion.reader.network.BluelionAuthenticationException;
import com.lordenia.bluelion.reader.util.Util;
import com.lordenia.bluelion.reading.xihudushu.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.regex.Pattern;

public class RegisterUserInfoActivity extends BaseActivity {

	private Dialog mProcesserDialog;
	private EditText realName;
	private EditText bio;
	private ImageView mBanner;
	private ImageView mAvatarImage;
	/**
	 * Entries of the current choice dialog; the click switch below matches their indices.
	 */
	private String[] items;
	
	/**
	 * Being static, the field is shared by all instances and keeps its value if this screen is
	 * recreated while the gallery or cropper runs, and it is read again when their results come
	 * back. The constants it refers to are compile-time constants, so the forward reference gives
	 * 3.
	 */
	private static int mChangingImageType = RegisterUserInfoActivity.TYPE_CHANGING_IMAGE_AVATAR;
	private static final int TYPE_CHANGING_IMAGE_AVATAR = 3;
	private static final int TYPE_CHANGING_IMAGE_BANNER = 4;
	/* 请求识别码 */
	private static final int IMAGE_REQUEST_CODE = 0;
	private static final int CAMERA_REQUEST_CODE = 1;
	private static final int RESULT_REQUEST_CODE = 2;
	/**
	 * The file URI the banner crop writes into; it is set in startPhotoZoom and read back in
	 * onActivityResult.
	 */
	private Uri imageUri;
	private EditText title;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_profile);
		init();
	}
	
	private void init() {
		realName = (EditText) findViewById(R.id.change_profile_realname);
		bio = (EditText) findViewById(R.id.change_profile_bio);
		
		mAvatarImage = (ImageView) findViewById(R.id.avatar_image);
		mBanner = (ImageView) findViewById(R.id.banner);
		title = (EditText) findViewById(R.id.change_profile_title);
	}
	
	public void onClickChangeHandler(final View view) {
		// The name needs two or more characters, each outside the range 0x00 to 0xFF. Any ASCII
		// letter, digit or space fails, so "ab" or a single character is rejected.
		if(!Pattern.matches("^[^\\x00-\\xff]{2,}$", realName.getText())){
			Toast.makeText(this, R.string.change_profile_realname_missing, Toast.LENGTH_SHORT).show();
		}else{
			// The fields are set on the User returned by Config before the update is sent.
			User user = Config.getInstance().getUser();
			
			user.bio = bio.getText().toString();
			user.realName = realName.getText().toString();
			user.title = title.getText().toString();
			
			new UpdateUserinfoTask(user).execute();
		}
		
	}


	private void showProgress() {
		// A new dialog is made on each call, and hideProgress dismisses only the latest one.
		mProcesserDialog = new ProgressDialog(this);
		mProcesserDialog.setTitle(R.string.please_wait);
		mProcesserDialog.show();
	}

	private void hideProgress() {
		if (mProcesserDialog != null) {
			mProcesserDialog.dismiss();
		}
	}
	
	public void onChangeBanner(View view) {
		showChangeImageDialog(TYPE_CHANGING_IMAGE_BANNER);
	}
	
	public void onChangeAvatar(View view) {
		showChangeImageDialog(TYPE_CHANGING_IMAGE_AVATAR);
	}
	
	private void showChangeImageDialog(int type) {
		mChangingImageType = type;
		items = getResources().getStringArray(R.array.change_avatar_selection);
		
		// With an empty avatarUrl the dialog shows only the first array entry. With one set, the
		// avatar dialog adds the delete entry at index 1 and the banner dialog still shows only
		// the first entry. Both types check the avatar URL.
		if (TextUtils.isEmpty(Config.getInstance().getUser().avatarUrl)) {
			items = new String[] { items[0]};
		}else {
			String deleteAvatar = getResources().getString(R.string.avatar_delete);
			if (mChangingImageType == TYPE_CHANGING_IMAGE_AVATAR) {
				items = new String[] { items[0], deleteAvatar };
			}else {
				items = new String[] { items[0] };
			}
		}
		new AlertDialog.Builder(this)
		.setTitle(R.string.avatar_setting)
		.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The delete entry, when offered, is at 1. The camera at 2 is not offered.
				switch (which) {
				case 0:
					// 激活系统图库，选择一张图片
					Intent intentFromGallery = new Intent();
					intentFromGallery.setType("image/*"); // 设置文件类型
					intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
					startActivityForResult(intentFromGallery,
							IMAGE_REQUEST_CODE);
					break;
				case 1:
					new DeleteAvatarTask().execute();
					break;
				case 2:
					// 拍照上传
					 //跳用照相机
					Intent intentFromCapture = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					startActivityForResult(intentFromCapture,
							CAMERA_REQUEST_CODE);
					break;
				default:
					break;
				}
			}
		})
		.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(
							DialogInterface dialog,
							int which) {
						dialog.dismiss();
					}

				}).show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// A null intent is taken as a cancelled pick or crop, and then nothing else runs,
		// including the super call.
		if (data == null) {
			Log.d("BLUELION", "cancel chose image!");
		} else {
			switch (requestCode) {
			// Both pick results go to the cropper, whose result comes back under
			// RESULT_REQUEST_CODE.
			case IMAGE_REQUEST_CODE:
				startPhotoZoom(data.getData());
				break;
			case CAMERA_REQUEST_CODE:
				startPhotoZoom(data.getData());
				break;
			case RESULT_REQUEST_CODE://图片缩间后处理
		         
				   if(mChangingImageType == TYPE_CHANGING_IMAGE_AVATAR){//修改头像
					   Bundle extras = data.getExtras();
				        if(extras != null){
				         //取得裁剪后的图片
				        	Bitmap photo = extras.getParcelable("data");
				        	Drawable drawable = new BitmapDrawable(photo);
				        	mAvatarImage.setImageDrawable(drawable);
				        	try {
				        		// The bitmap is written to the temp path first because the upload
				        		// task reads the picture from that path, not from memory.
				        		saveFie(photo,Util.getPreUploadPicTempPath(this));
				        			        	
				        		if(hasNetwork()){
				        			new UploadPictureTask().execute();
				        		}else{
				        			Toast.makeText(this, R.string.network_required, Toast.LENGTH_LONG).show();	
				        		}
							} catch (IOException e) {
								Log.e("BLUELION", "save file error , upload file error!",e);
							}
				       }
				   }else if(mChangingImageType == TYPE_CHANGING_IMAGE_BANNER){//修改banner
					   // imageUri is gone when the screen was made anew while the crop ran
					   Bitmap bitmap = imageUri == null ? null : decodeUriAsBitmap(imageUri);//解析返回的图像
					   if (bitmap == null) {
						   // break leaves only the switch, so the super call below still runs.
						   break;
					   }
					  mBanner.setImageBitmap(bitmap);//将图片显示到界面上     
					  
					  try {
			        		// The cropper wrote to this same temp path. Saving re-encodes the
			        		// decoded bitmap there as a JPEG at quality 80 before the upload.
			        		saveFie(bitmap,Util.getPreUploadPicTempPath(this));
			        	
			        	if(hasNetwork()){
			        			new UploadPictureTask().execute();
			        		}else{
			        			Toast.makeText(this, R.string.network_required, Toast.LENGTH_LONG).show();	
			        		}
						} catch (IOException e) {
							Log.e("BLUELION", "save file error , upload file error!",e);
						}
				   }
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	public void startPhotoZoom(Uri uri) {
	     Intent intent = new Intent("com.android.camera.action.CROP");
	     intent.setDataAndType(uri, "image/*");
	     intent.putExtra("crop","true");//设置可以裁剪
	     intent.putExtra("noFaceDetection",true);
	     // aspectX aspectY 是宽高的比例
	     
	     if(mChangingImageType == TYPE_CHANGING_IMAGE_AVATAR){
	    	 // Avatar crops are square and are returned as a 320 by 320 bitmap in the result
	    	 // intent.
	    	 intent.putExtra("aspectX",1);
	    	 intent.putExtra("aspectY",1);
	    	 intent.putExtra("outputX",320);
	    	 intent.putExtra("outputY",320);
	    		 
	    	 intent.putExtra("return-data",true);//设置返回的是bitmap
	     }else if(mChangingImageType == TYPE_CHANGING_IMAGE_BANNER){
	    	 // The banner ratio is full display width to half display height: on a 1080 by 1920
	    	 // display, aspectX is 1080, aspectY is 960 and the output is 1080 by 960.
	    	 int dw = getWindowManager().getDefaultDisplay().getWidth();
		     int dh = getWindowManager().getDefaultDisplay().getHeight()/2;
	    	 intent.putExtra("aspectX",dw);
	    	 intent.putExtra("aspectY",dh);
	    	 intent.putExtra("outputX",dw);
	    	 intent.putExtra("outputY",dh);
	    	 
	    	 // The cropper writes the banner into the pre-upload temp file through EXTRA_OUTPUT,
	    	 // the same path that saveFie and the upload use.
	    	 imageUri = Uri.fromFile(new File(Util.getPreUploadPicTempPath(this)));
        	 
	    	 intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
	         intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
	     }
	     // Both types return under RESULT_REQUEST_CODE, and mChangingImageType picks the branch
	     // there.
	     startActivityForResult(intent,RESULT_REQUEST_CODE);
	    }
		
	/**
	 * Creates the file if it is absent. An IOException while opening is logged and rethrown, and
	 * the caller then logs it and skips the upload. The stream is flushed and closed even if
	 * compress throws, and errors while closing are ignored.
	 */
	private void saveFie(Bitmap photo,String path) throws IOException{
		FileOutputStream fos = null;
		try {
			File f = new File(path);
			if (!f.exists()) {
				f.createNewFile();
			}
			
			 fos = new FileOutputStream(f);
		} catch (IOException e) {
			Log.e("BLUELION", "save image file into disk error!", e);
			throw e;
		}
		try {
			photo.compress(Bitmap.CompressFormat.JPEG,80,fos);
		}finally{
			try {
				fos.flush();
				fos.close();
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * Returns null when the URI cannot be opened, and BitmapFactory also returns null for data it
	 * cannot decode; the banner branch stops on null.
	 */
	private Bitmap decodeUriAsBitmap(Uri uri){
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(uri));
        } catch (FileNotFoundException e) {
        	Log.e("BLUELION", "not found file!", e);
        }
        return bitmap;
    }
	
	private class UploadPictureTask extends AsyncTask<String, Void, Map<String, String>> {
		/**
		 * Shown in the toast after the upload. It stays empty unless the status is "true" or an
		 * API exception occurs.
		 */
		String message = "";
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress();
		}

		@Override
		protected Map<String, String> doInBackground(String... params) {
			
			Map<String, String> uploadedMessage = null;
			try {
					// Both branches upload the same temp file; mChangingImageType alone decides
					// which server call is made.
					if (mChangingImageType == TYPE_CHANGING_IMAGE_AVATAR) {
						uploadedMessage = BluelionReadingImpl
								.getBluelionReadingInstance().changeAvatar(
										Util.getPreUploadPicTempPath(RegisterUserInfoActivity.this));
					}else if(mChangingImageType == TYPE_CHANGING_IMAGE_BANNER){
						uploadedMessage = BluelionReadingImpl
								.getBluelionReadingInstance().changeBanner(
										Util.getPreUploadPicTempPath(RegisterUserInfoActivity.this));
					}
					if (uploadedMessage.get("status").equals("true")) {
						//上传成功后删除缓存的文件
						File f = new File(Util.getAvatarPath(RegisterUserInfoActivity.this));
	        			f.delete();
	        			message = getResources()
								.getString(R.string.upload_success);
					}
			} catch (BluelionApiException e) {

				Log.e("BLUELION", "upload avatar image error!", e);
				message = getResources().getString(R.string.upload_feil);
			} catch (BluelionAuthenticationException e) {
				// When authentication has expired, the result stays null and the message stays
				// empty, so onPostExecute only shows an empty toast.
				Log.e("BLUELION", "认证过期，需要重新登陆!", e);
			}
			return uploadedMessage;
		}

		@Override
		protected void onPostExecute(Map<String, String> result) {
			hideProgress();
			// The null check is needed because the result is null when the upload call threw.
			if (result != null && "true".equals(result.get("status"))) {
				if (mChangingImageType == TYPE_CHANGING_IMAGE_AVATAR) {
					// The preview is reloaded from the saved temp file, and the returned "url"
					// entry is stored in Config.
					mAvatarImage.setImageBitmap(BitmapFactory.decodeFile(Util.getPreUploadPicTempPath(RegisterUserInfoActivity.this)));
					String avatarUrl = result.get("url");
					Config.getInstance().setUserAvatar(avatarUrl);
				}else if(mChangingImageType == TYPE_CHANGING_IMAGE_BANNER){
					mBanner.setImageBitmap(BitmapFactory.decodeFile(Util.getPreUploadPicTempPath(RegisterUserInfoActivity.this)));
					String bannerImageUrl = result.get("url");
					Config.getInstance().setUserBanner(bannerImageUrl);
				}
			} 
			Toast.makeText(getApplicationContext(), message,
					Toast.LENGTH_SHORT).show();
		}
	}
	
	private class DeleteAvatarTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			showProgress();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// Any exception is logged and reported as false.
				return api.deleteAvatar();
			} catch (Exception e) {
				Log.e("BLUELION", "delete avatar error!", e);
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean deleted) {
			hideProgress();
			// On success the default picture is shown and the avatar URL in Config is cleared.
			if (deleted) {
				mAvatarImage.setImageResource(R.drawable.avatar_default);
				Config.getInstance().setUserAvatar(null);
			}
			Toast.makeText(getApplicationContext(), deleted ? R.string.delete_success : R.string.delete_fail,
					Toast.LENGTH_SHORT).show();
		}
	}

	class UpdateUserinfoTask extends AsyncTask<Void, Void, User> {
		private User user;

		public UpdateUserinfoTask(User user) {
			this.user = user;
		}

		@Override
		protected User doInBackground(Void... params) {
			try {
				// The returned user replaces the field, so onPostExecute stores the server's copy.
				// An API or authentication failure gives null.
				user = api.updateProfile(user.realName, "", "", user.mobile);
				return user;
			} catch (BluelionApiException e) {
				Log.e("BLUELION", "", e);
			} catch (BluelionAuthenticationException e) {
				Log.e("BLUELION", "", e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(User result) {
			// On failure nothing is shown and the screen stays open. On success RESULT_OK reaches
			// RegisterUserActivity.onActivityResult, which then finishes that screen too.
			if (null != result) {
				Config.getInstance().setUser(user);
				setResult(SplashActivity.RESULT_OK);
				finish();
			}
		}
	}

}
