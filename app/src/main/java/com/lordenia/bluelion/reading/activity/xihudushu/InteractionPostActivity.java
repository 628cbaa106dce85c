/*
 * Screen for writing a community post with a title, body text, an optional image and @-mentions of
 * contacts, either new or reopened from a NewsForPost passed in the intent. Image choice runs
 * through onActivityResult: a camera shot is handed to CropImageActivity through handlerForPhoto
 * after a delay, while a gallery pick goes through the system crop and its returned bitmap is
 * written to a temporary JPEG; both paths end with imagePath set. Sending validates the fields,
 * then a background thread builds the post, uploads the image, stores the post locally and posts
 * it to the server. Progress goes out as toasts and, when the static handler is set, as numbered
 * messages on it.
 */
package com.lordenia.bluelion.reading.activity.xihudushu;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lordenia.bluelion.reader.BaseActivity;
import com.lordenia.bluelion.reader.api.BluelionApiException;
import com.lordenia.bluelion.reader.api.NewPostResponse;
import com.lordenia.bluelion.reader.api.model.NewsForPost;
import com.lordenia.bluelion.reader.api.model.User;
import com.lordenia.bluelion.reader.download.ImageDownloader;
import com.lordenia.bluelion.reader.network.BluelionAuthenticationException;
import com.lordenia.bluelion.reader.persist.PersistenceException;
import com.lordenia.bluelion.reader.persist.SQLitePersistenceServiceImpl;
import com.lordenia.bluelion.reader.util.KeyValue;
import com.lordenia.bluelion.reader.util.UpYun;
import com.lordenia.bluelion.reader.util.UpYunPicUtil;
import com.lordenia.bluelion.reader.util.Util;
import com.lordenia.bluelion.reading.activity.cropimage.CropImageActivity;
import com.lordenia.bluelion.reading.xihudushu.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * 社区微博发表
 */
@SuppressLint("NewApi")
public class InteractionPostActivity extends BaseActivity {

	public static final String TAG = "InteractionPostActivity.TAG";
	public static final String CALL_CONTACT = "NewsPostActivity.CALL_CONTACT";
	/**
	 * Request codes routed in onActivityResult; CAMERA_REQUEST_CODE (1) and
	 * REQUEST_CODE_CROP_ACTION (5) double as message codes for handlerForPhoto.
	 */
	private static final int CAMERA_REQUEST_CODE = 1;
	private static final int RESULT_REQUEST_CODE = 2;
	private static final int PERSON_REQUEST_CODE = 4;
	private static final int IMAGE_REQUEST_CODE = 20;
	private static final int REQUEST_CODE_CROP_ACTION = 5;

	/**
	 * Compared against the trimmed content length in validateNewsPost, so 19 letters padded with
	 * spaces still fail.
	 */
	private static final int MIN_CONTENT_CHAR_NUM = 20;// 最少填写的字数
	public static final String PASS_NEWS_POST_KEY = "NewsPostActivity.PASS_NEWS_POST_KEY";


	/**
	 * Path the camera writes to; set in takePhoto and read back when the camera and crop screens
	 * return. Being static, it is one value for every instance.
	 */
	public static String tempPicPath;

	private EditText mEditText_title = null;
	private EditText mEditText_content = null;
	private ImageButton mImageButton_image = null;
	private TextView mTextView_word = null;
	private String[] items;

	private ArrayAdapter adapter = null;
	private String[] mModuleNames = null;// 模块名称
	private String[] mModuleCodes = null;// 模块Code
	private ArrayList<KeyValue> people = new ArrayList<KeyValue>();
	/**
	 * Local file of a chosen image that is not yet uploaded; null means none. It decides whether
	 * the delete option is offered and whether an upload is attempted.
	 */
	private String imagePath = null;

	/**
	 * Post being edited; rebuilt on the worker thread by mkNews, and its id ties the local row to
	 * the later status updates.
	 */
	private NewsForPost mNewsForPost = null;

	private ImageDownloader mImageDownloader = null;
	/**
	 * Receives progress from the worker thread by what: 0 carries the serialized post, 1 the id
	 * being sent, 2 the id with the server id on success, 3 the id on send failure, 4 the id on
	 * local save failure. Nothing is posted while it is null.
	 */
	public static Handler handler = null;

	private static final SQLitePersistenceServiceImpl ps = SQLitePersistenceServiceImpl.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.post_edit_interaction);
		mImageDownloader = new ImageDownloader(this);
		// Views must be bound before getPassNewsPost, which writes into them when an existing post
		// is passed.
		initCompoments();
		getPassNewsPost();
	}

	/**
	 * 获取传送过来的小窗数据
	 */
	private void getPassNewsPost() {
		// 判断是否是编辑状态

		Intent intent = getIntent();
		try {
			// With no extras at all getExtras() returns null; the NullPointerException is only
			// logged, leaving mNewsForPost null until mkNews creates one.
			mNewsForPost = (NewsForPost) intent.getExtras().get(
					PASS_NEWS_POST_KEY);
			if (mNewsForPost == null) {
				mNewsForPost = new NewsForPost();
			} else {
				loadNewsForPost(mNewsForPost);
			}

		} catch (ClassCastException e) {
			Log.e(TAG, "send NewsForPost:" + e.getMessage());
		} catch (NullPointerException e) {
			Log.e(TAG, "send NewsForPost:" + e.getMessage());
		}
	}

	/**
	 * 重取为发布微博进入的状况
	 * 
	 * @param mNewsForPost
	 */
	private void loadNewsForPost(NewsForPost mNewsForPost) {

		mEditText_title.setText(mNewsForPost.title);

		mEditText_content.setText(mNewsForPost.content);

		if (mNewsForPost.thumbnailBig != null) {
			// An uploaded image is stored as a bare file name, so it is prefixed with the image
			// base URL and downloaded into the news picture directory under its last path segment;
			// otherwise thumbnailBig still holds a local path.
			if (imageIsUploaded(mNewsForPost)) {
				String tmp = mNewsForPost.thumbnailBig;
				tmp = "http://news-images.example/tweet/image/"
						+ tmp;
				String fileName = tmp.substring(tmp.lastIndexOf("/") + 1);
				String localUrl = Util.newsPicDir(getBaseContext()) + fileName;

				// The URL is kept as the button tag and imagePath stays null, so the image dialog
				// offers no delete option and sending skips the upload.
				mImageButton_image.setTag(tmp);
				mImageDownloader.download(tmp, localUrl, mImageButton_image,
						R.drawable.contribute_photos);
			} else {
				mImageButton_image
						.setImageBitmap(BitmapFactory
								.decodeFile(mNewsForPost.thumbnailBig));
				// Keeping the local path lets the next send retry the upload.
				imagePath = mNewsForPost.thumbnailBig;
			}
		}
		// @部分
		people.addAll(mNewsForPost.mentions);
	}

	/**
	 * 初始编辑框
	 */
	private void initCompoments() {
		
		mTextView_word = (TextView) findViewById(R.id.textView_word);
		mEditText_title = (EditText)findViewById(R.id.editText_Title);
		mEditText_content = (EditText) findViewById(R.id.editText_Content);
		mImageButton_image = (ImageButton) findViewById(R.id.imageButton_image);
		mImageButton_image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showChangeImageDialog();
			}
		});


		mEditText_title.setHint(R.string.hint_edittext_title);// 提示信息
		mEditText_content.setHint(R.string.hint_edittext_content);// 提示信息

		// Refreshes the counter after every edit of the content.
		mEditText_content.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				resetWordSizeText();
			}
		});

		// action bar设置
		getSupportActionBar().setTitle(R.string.tweet_new);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);

	}
		
	/**
	 * Shows the prompt text when the content is empty, else the raw character count with spaces
	 * included, e.g. "ab c" counts 4, unlike the trimmed count used in validation.
	 */
	private void resetWordSizeText(){
		
		if(mEditText_content.getText().toString().isEmpty()){
			
			mTextView_word.setText(getResources().getString(R.string.new_post_word_message));
		}
		else {
			
			mTextView_word.setText(getResources().getString(R.string.edittext_words, mEditText_content.getText().length()));
		}
	}


	/* 点击返回键 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed: saveAndExit finishes, or asks first and the screen waits for the answer.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			saveAndExit();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	private int modulePostion(String code) {
		return Arrays.binarySearch(mModuleCodes, code);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.news_post_action, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up and the send button are handled here; every item returns true, so none reaches the
		// base class.
		switch (item.getItemId()) {
		case android.R.id.home:
			saveAndExit();
			break;
		// 点击发表到网络
		case R.id.button_send:
			sendPost();
		}
		return true;
	}

	/* 显示对话框 */
	private void saveAndExit() {
		// When both fields are empty the screen closes at once; otherwise a dialog asks first,
		// where confirming only finishes the screen and cancel keeps editing.
		if (invaildNewsSave()) {
			finish();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle(R.string.tweet_save_message);
			// 确定
			builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});

			// 取消
			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			builder.show();
		}
	}

	private boolean isNewsPostSaved(NewsForPost mNewsForPost) {
		// Long.MAX_VALUE marks a post with no local row yet; taskSave chooses insert or update by
		// this.
		return mNewsForPost.id != Long.MAX_VALUE;
	}

	/* 点击发表 */
	private void sendPost() {

		// 文章验证
		if (validateNewsPost()) {
			// 存储、发送文章
			startTask(false);
			// The upload and send keep running on their own thread after the screen finishes;
			// results arrive as toasts through the application context.
			finish();
		}

	}

	private NewsForPost mkNews() {
		if (mNewsForPost == null) {
			mNewsForPost = new NewsForPost();
		}

		mNewsForPost.module = this.getString(R.string.interaction);
		mNewsForPost.title = mEditText_title.getText().toString();
		mNewsForPost.content = mEditText_content.getText().toString();
		// Only picked contacts still mentioned in the text are kept, see searchAtPeople.
		mNewsForPost.mentions = searchAtPeople();

		return mNewsForPost;
	}

	private void sendMessage(final String message) {
		// Toasts use the application context and are posted to the UI thread, so the worker thread
		// can call this.
		if (getApplication() != null) {
			Runnable showToast = new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getApplication(), "" + message,
							Toast.LENGTH_SHORT).show();
				}
			};
			runOnUiThread(showToast);
		}
	}

	/**
	 * 上传图片
	 */
	private String taskImage(String img, NewsForPost mNewsForPost) {
		String result = null;
		String fileName = null;
		// The remote name is the MD5 of the file contents plus .jpg, so the same image maps to the
		// same name; if hashing fails the current time in milliseconds is used instead.
		if (img != null) {

			try {
				fileName = UpYun.md5(new File(img)) + ".jpg";
			} catch (IOException e) {
				fileName = System.currentTimeMillis() + ".jpg";
			}
		}


		// Announces the post with what 0 before any upload starts.
		if (handler != null) {
			Message msg = new Message();
			msg.what = 0;
			msg.getData().putSerializable("NewsForPost", mNewsForPost);
			handler.sendMessage(msg);
		}

		// Returns null when there is no image path or the upload fails, the stored thumbnailBig
		// when the post is flagged as uploaded, and otherwise the new remote file name.
		if (img != null && !img.isEmpty()) {

			// 如果已经上传过了
			if (mNewsForPost.imageFlg) {
				result = mNewsForPost.thumbnailBig;
			} else { // 如果没传过
				try {
					sendMessage(getString(R.string.uploading));
					// A false return from WriteFile gives null without a failure toast, and the
					// uploaded toast still shows.
					if (UpYunPicUtil.WriteFile(img, fileName)) {
						result = fileName;
					} else {
						result = null;
					}
					sendMessage(getString(R.string.image_uploaded));
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
					sendMessage(getString(R.string.message_tweet_send_image_failed));
					result = null;
				}
			}
		}
		return result;
	}

	/**
	 * 存储到本地
	 */
	private boolean taskSave(NewsForPost mNewsForPost) {
		try {
			// Inserts on first save and records the returned id on the post, so later calls update
			// the same row; returns false on a persistence failure.
			if (isNewsPostSaved(mNewsForPost)) {
				ps.updateNewsPost(mNewsForPost);
			} else {
				mNewsForPost.id = ps.saveNewsPost(mNewsForPost);
			}
			return true;
		} catch (PersistenceException e) {
			Log.e(TAG, e.getMessage(), e);
			return false;
		}
	}

	/**
	 * 发送到服务器
	 */
	private NewPostResponse taskSend(NewsForPost mNews) {
		try {
			// Marks the local row as sending before the request; a failure here is only printed
			// and the send still goes ahead.
			ps.setSendingNewsPost(mNews.id);
		} catch (PersistenceException e1) {
			e1.printStackTrace();
		}

		if (handler != null) {
			Message msg = new Message();
			msg.what = 1;
			msg.getData().putLong("id", mNewsForPost.id);
			handler.sendMessage(msg);
		}

		NewPostResponse res = null;
		// API and authentication errors are logged and give null, which startTask treats as a
		// failed send.
		try {
			res = api.postNews(mNews);
		} catch (BluelionApiException e) {
			Log.e("PostRemoteNewsTask BluelionApiException", e.getMessage());
		} catch (BluelionAuthenticationException e) {
			Log.e("PostRemoteNewsTask BluelionAuthenticationException",
					e.getMessage());
		}
		return res;
	}

	/**
	 * 发送微博，完成网络发送
	 */
	private void startTask(final boolean isSave) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Gives this worker thread its own Looper before anything else runs on it.
				Looper.prepare();
				final String STRING_MESSAGE_SUC = getResources().getString(
						R.string.message_tweet_send_suc);
				final String STRING_MESSAGE_FAILED = getResources().getString(
						R.string.message_tweet_send_failed);
				final String STRING_MESSAGE_IMAGE_FAILED = getResources()
						.getString(R.string.message_tweet_send_image_failed);
				final String STRING_MESSAGE_SAVE_FAILED = getResources()
						.getString(R.string.message_tweet_send_save_failed);
				final String STRING_MESSAGE_SAVE_SUC = getResources()
						.getString(R.string.message_tweet_send_save_suc);

				// 组装微博数据
				mNewsForPost = mkNews();

				// 上传图片
				String imageUrl = taskImage(imagePath, mNewsForPost);
				// 图片没有上传成功
				if (imageUrl == null && (imagePath != null)
						&& (!imagePath.isEmpty())) {
					mNewsForPost.imageFlg = false;
					mNewsForPost.thumbnailBig = imagePath;
					sendMessage(STRING_MESSAGE_IMAGE_FAILED);
				} else {

					// On success the remote name replaces thumbnailBig unless it already held an
					// uploaded one, then the local temporary file is deleted and the flag set.
					// Example: a reopened post with an uploaded image has imagePath null, so
					// taskImage returns null, this branch keeps thumbnailBig and nothing is
					// deleted.
					if (!mNewsForPost.imageFlg) {
						mNewsForPost.thumbnailBig = imageUrl;
					}
					if (imagePath != null && !imagePath.isEmpty()) {
						File imageFile = new File(imagePath);
						imageFile.delete();
						mNewsForPost.imageFlg = true;
					}
				}
				Log.v("image ", "finish");
				// 存储微博
				boolean saveOK = taskSave(mNewsForPost);

				if (saveOK) {
					if (handler != null) {
						Message msg = new Message();
						msg.what = 0;
						msg.getData().putSerializable("NewsForPost",
								mNewsForPost);
						handler.sendMessage(msg);
					}
					sendMessage(STRING_MESSAGE_SAVE_SUC);
				} else {
					if (handler != null) {
						Message msg = new Message();
						msg.what = 4;
						msg.getData().putLong("id", mNewsForPost.id);
						handler.sendMessage(msg);
					}

					sendMessage(STRING_MESSAGE_SAVE_FAILED);
				}
				Log.v("save ", "finish");

				// Sending needs a successful save and either an uploaded image or no local image
				// at all; sendPost passes isSave false, so a failed upload leaves the post saved
				// but unsent.
				if (!isSave && (imageUrl != null || imagePath == null)
						&& saveOK) {
					Log.v("send ", "start");
					NewPostResponse result = taskSend(mNewsForPost);
					// On success the local row is reflagged and the handler gets both the local
					// and server ids; any other result marks the row failed.
					if (result != null && result.istSuccess()) {
						try {
							Log.v(TAG, "" + result.getMessage());
							ps.reflagNewsPost(mNewsForPost.id);

							if (handler != null) {
								Message msg = new Message();
								msg.what = 2;
								msg.getData().putLong("id", mNewsForPost.id);
								msg.getData().putLong("serverid", result.getId());
								handler.sendMessage(msg);
							}
							sendMessage(STRING_MESSAGE_SUC);
						} catch (PersistenceException e) {
							Log.e(TAG, "" + e.getMessage());
						}
					} else {
						try {

							ps.setFailedNewsPost(mNewsForPost.id);

							if (handler != null) {
								Message msg = new Message();
								msg.what = 3;
								msg.getData().putLong("id", mNewsForPost.id);
								handler.sendMessage(msg);
							}
							sendMessage(STRING_MESSAGE_FAILED);
						} catch (PersistenceException e) {
							Log.e(TAG, "" + e.getMessage());
						}
					}
				}
			}

		});
		thread.start();

	}

	private boolean imageIsUploaded(NewsForPost mNewsForPost) {
		return mNewsForPost.imageFlg;
	}

	/**
	 * Drops only the pending local image; thumbnailBig on the post is left as it is.
	 */
	private void emptyImageView() {
		imagePath = null;
		mImageButton_image.setImageResource(R.drawable.contribute_photos);
	}

	/**
	 * 显示更换界面
	 */
	private void showChangeImageDialog() {
		// Delete is offered only while a local image is pending, so with three items index 2
		// removes it, and with two items it cannot be chosen.
		if (imagePath != null)
			items = new String[] { getString(R.string.take_photo),
					getString(R.string.image_select_message),
					getString(R.string.image_delete_message) };
		else
			items = new String[] { getString(R.string.take_photo),
					getString(R.string.image_select_message) };

		new AlertDialog.Builder(this)
				.setTitle(R.string.image_setting)
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							takePhoto();
							break;
						case 1:
							// 动态调用gallery程序，选择一个图片
							Intent intentFromGallery = new Intent();
							// The picked image comes back under IMAGE_REQUEST_CODE and is passed
							// on to startPhotoZoom.
							intentFromGallery.setType("image/*"); // 设置文件类型
							intentFromGallery
									.setAction(Intent.ACTION_GET_CONTENT);
							startActivityForResult(intentFromGallery,
									IMAGE_REQUEST_CODE);
							break;
						case 2:
							emptyImageView();
							break;
						}
					}
				})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).show();
	}

	/**
	 * 拍照
	 */
	public void takePhoto() {

		// Each capture gets a new millisecond-named file in the user icon directory, given to the
		// camera as EXTRA_OUTPUT so the full image lands there.
		tempPicPath = Util.getUserIconDir(this)
				+ System.currentTimeMillis() + ".jpg";
		Intent intentFromCapture = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		// 指定照片的存储文件
		intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, Uri
				.fromFile(new File(tempPicPath)));
		intentFromCapture.putExtra(MediaStore.EXTRA_VIDEO_QUALITY,0);
		startActivityForResult(intentFromCapture, CAMERA_REQUEST_CODE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case CAMERA_REQUEST_CODE:
			// The result code is not checked; only the file's existence decides whether the crop
			// step starts.
			File f = new File(tempPicPath);
			if (f.exists()) {

				Message msg = new Message();
				// what 1 equals CAMERA_REQUEST_CODE, which handlerForPhoto turns into the crop
				// screen.
				msg.what = 1;
				Bundle b = new Bundle();
				b.putString("file", Uri
						.fromFile(f).toString());
				msg.setData(b);
				handlerForPhoto.sendMessage(msg);

			} else {
				Log.e(TAG, "file not exists! : ["
						+ f.getAbsolutePath() + "]");
			}
			break;
		case RESULT_REQUEST_CODE:
			// The system crop returns its 320 by 320 bitmap inline under "data" because
			// return-data was requested.
			Bitmap photo = null;
			// data is null when the crop was cancelled
			Bundle extras = data != null ? data.getExtras() : null;
			if (extras != null) {
				photo = extras.getParcelable("data");
				Drawable drawable = new BitmapDrawable(photo);
				mImageButton_image.setImageDrawable(drawable);
			}

			if (photo != null) {
				try {
					// Writing the bitmap to disk sets imagePath, which makes it the image to
					// upload.
					saveFile(photo);
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
			break;
		case PERSON_REQUEST_CODE:
			try {
				// Any failure reading the picked user, including null data when nothing was
				// picked, is logged and nothing is inserted.
				User user = (User) data.getExtras().getSerializable(CALL_CONTACT);
				KeyValue kv = new KeyValue();
				kv.setId(Long.valueOf(user.uid));
				kv.setName(user.displayName());
				getPerson(kv);
			} catch (Exception e) {
				Log.e(TAG, "" + e.getMessage());
			}

			break;
		case IMAGE_REQUEST_CODE:
			// data is null when the picker was cancelled
			if (data != null) {
				startPhotoZoom(data.getData());
			}
			break;
		case REQUEST_CODE_CROP_ACTION:
			// The crop screen's result is not inspected; the handler shows and adopts the camera
			// file.
			handlerForPhoto.sendEmptyMessage(REQUEST_CODE_CROP_ACTION);
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@SuppressWarnings("deprecation")
	private Bitmap decodeUriAsBitmap(Uri uri) {
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeStream(getContentResolver()
					.openInputStream(uri));
		} catch (FileNotFoundException e) {
			Log.e(TAG, "not found file!", e);
			bitmap = null;
		}
		return bitmap;
	}

	/**
	 * Starts the system crop action with a 1:1 frame and a 320 by 320 output returned inline; the
	 * result arrives under RESULT_REQUEST_CODE.
	 */
	public void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("noFaceDetection", true);// no face detection
		// 裁剪框比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// 图片输出大小
		intent.putExtra("outputX", 320);
		intent.putExtra("outputY", 320);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, RESULT_REQUEST_CODE);
	}

	/**
	 * bitmap 存储为Jpg文件
	 */
	private void saveFile(Bitmap photo) throws IOException {
		// create file
		do {
			// Draws temporary locations until one names no existing file, so an earlier image is
			// not overwritten.
			imagePath = Util.getImagtempLocation(getBaseContext());
		} while (new File(imagePath).exists());

		Log.v("imagePath", imagePath);
		// Write errors are logged here and not passed on to the caller.
		try {
			writeFie(photo, imagePath);
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * write File
	 */

	private void writeFie(Bitmap photo, String fileName) throws IOException {
		FileOutputStream fos = null;

		try {

			File f = new File(fileName);

			if (!f.exists()) {
				f.createNewFile();
			}

			fos = new FileOutputStream(f);
			// Encodes as JPEG at quality 80.
			photo.compress(Bitmap.CompressFormat.JPEG, 80, fos);
		} catch (IOException e) {
			Log.e(TAG, "save image file into disk error!" + e.getMessage(), e);
			throw e;
		} finally {
			// Flush and close run even after a failed write; errors from closing are dropped.
			if (fos != null) {
				try {
					fos.flush();
					fos.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
	}

	/**
	 * Runs on the main thread: message 1 starts CropImageActivity on the camera file one second
	 * later, and message 5 adopts that file as the image once the crop screen returns.
	 */
	private Handler handlerForPhoto = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case CAMERA_REQUEST_CODE:
				String uriFile = msg.getData().getString("file");
				Intent intent = new Intent(
						InteractionPostActivity.this,
						CropImageActivity.class);
				intent.putExtra("image-path",
						Uri.parse(uriFile).getPath());
				intent.putExtra("scale", true);
				// 延迟启动裁剪界面
				postDelayed(new Runnable() {
					@Override
					public void run() {
						startActivityForResult(intent,
								REQUEST_CODE_CROP_ACTION);
					}
				}, 1000);
				break;

			case REQUEST_CODE_CROP_ACTION:
				Uri u = Uri.fromFile(new File(tempPicPath));
				// Takes the camera file path as the image to upload; the button loads it from
				// disk.
				imagePath = tempPicPath;
				mImageButton_image.setImageURI(u);
				break;
			}
		}
	};
	
	// 从通话录得到的人员信息
	private void getPerson(KeyValue mKeyValue) {
		// Stores the contact first, then inserts its @name at the cursor.
		recordPerson(mKeyValue);
		showPersonInText(mKeyValue);
	}

	// 记录人员
	private void recordPerson(KeyValue mKeyValue) {
		people.add(mKeyValue);
	}

	// 显示在内容信息上
	private void showPersonInText(KeyValue mKeyValue) {
		// Inserts " @Name " with a space on each side at the selection start.
		mEditText_content.getText().insert(
				mEditText_content.getSelectionStart(),
				" @" + mKeyValue.getName() + " ");
	}

	// 搜索有@的编辑内容
	private ArrayList<KeyValue> searchAtPeople() {

		// A contact is kept when the text contains @ followed by its name; a contact added twice
		// is returned twice, and a name that begins another, such as Ann and Anna, matches both.
		ArrayList<KeyValue> ids = new ArrayList<KeyValue>();
		for (KeyValue mKeyValue : people) {
			if (mEditText_content.getText().toString().contains("@"+mKeyValue.getName())) {
				ids.add(mKeyValue);
			}
		}
		return ids;
	}

	/* 验证内容 */
	private boolean validateNewsPost() {
		// The title needs a non-blank character and the trimmed content at least
		// MIN_CONTENT_CHAR_NUM characters; only the first failing check is shown as a toast.
		boolean validate = false;
		// 标题验证
		if (mEditText_title.getText().toString().trim().isEmpty()) {
			sendMessage(getResources().getString(R.string.title_empty));
		} else if (mEditText_content.getText().toString().trim().length() < MIN_CONTENT_CHAR_NUM) {
			sendMessage(getResources().getString(R.string.length_message,
					MIN_CONTENT_CHAR_NUM));
		}
		// 验证通过
		else {
			validate = true;
		}
		return validate;
	}

	/* 是否有输入 */
	private boolean invaildNewsSave() {
		// True means there is nothing to keep; both fields must be fully empty, so a field holding
		// only spaces still counts as input.
		if (mEditText_title.getText().toString().isEmpty()
				&& mEditText_content.getText().toString().isEmpty()) {
			return true;
		} else {
			return false;
		}
	}
}
