/*
 * Activity for composing a news post: a title, content of at least MIN_CONTENT_CHAR_NUM
 * characters, a module picked in a spinner, an optional image and @-mentions. The image comes from
 * the camera, cropped by CropImageActivity, or from the gallery, cropped by the system crop
 * screen. Saving or sending runs on a worker thread in startTask, which calls four steps in order.
 * mkNews copies the widgets into the shared draft mNewsForPost, taskImage uploads the image,
 * taskSave writes the draft to the local store, and taskSend posts it through api. Progress goes
 * to the static handler as numbered messages, and results are shown as toasts through sendMessage.
 * The deprecated AsyncTask classes run the same steps by polling a shared TaskCondition level.
 */
package com.lordenia.bluelion.reading.activity.news;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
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

@SuppressLint("NewApi")
public class NewsPostActivity extends BaseActivity {
	public static final String TAG = "NewsPostActivity.TAG";
	public static final String PASS_NEWS_POST_KEY = "NewsPostActivity.PASS_NEWS_POST_KEY";
	public static final String CALL_CONTACT = "NewsPostActivity.CALL_CONTACT";
	/**
	 * vaildateNewsPost compares this with the trimmed content length, so 19 non-blank characters
	 * are rejected and 20 pass.
	 */
	private static final int MIN_CONTENT_CHAR_NUM = 20;

	/**
	 * onActivityResult switches on these codes, so they must stay distinct. CAMERA_REQUEST_CODE
	 * and REQUEST_CODE_CROP_ACTION also serve as message codes for handlerForPhoto.
	 */
	private static final int IMAGE_REQUEST_CODE = 20;
	private static final int CAMERA_REQUEST_CODE = 1;
	private static final int RESULT_REQUEST_CODE = 2;
	private static final int PERSON_REQUEST_CODE = 4;
	private static final int REQUEST_CODE_CROP_ACTION = 5;

	/**
	 * Receives progress messages when non-null. what 0 carries the draft under "NewsForPost", 1
	 * carries the "id" being sent, 2 carries "id" and "serverid" after a successful post, 3
	 * carries "id" after a failed post, and 4 reports a failed save. While it is null, every
	 * progress message is skipped.
	 */
	public static Handler handler = null;

	/**
	 * One persistence instance shared by the class; the worker thread in startTask and the
	 * deprecated tasks call it off the UI thread.
	 */
	private static final SQLitePersistenceServiceImpl ps = SQLitePersistenceServiceImpl
			.getInstance();
	// 声明控件
	private TextView mTextView_word = null;
	private EditText mEditText_title = null;
	private Spinner mSpinner = null;
	private EditText mEditText_content = null;
	private ImageButton mImageButton_image = null;
	private ImageButton mImageButton_at = null;

	private ArrayAdapter adapter = null;

	/**
	 * mModuleNames and mModuleCodes are parallel arrays indexed by spinner position. tempModelCode
	 * holds the code of the current selection, and mkNews copies it into the draft.
	 */
	private String[] mModuleNames = null;
	private String[] mModuleCodes = null;
	private String tempModelCode = null;
	// 修改头像对话框
	private String[] items;
	/**
	 * Camera output path, set by takePhoto. It is read again when the camera and crop screens
	 * return, so it must still hold the path of the latest capture.
	 */
	public static String tempPicPath;
	/**
	 * Every mention picked so far, including those loaded from a draft. searchAtPeople filters it
	 * down to the names still present in the text.
	 */
	private ArrayList<KeyValue> people = new ArrayList<KeyValue>();
	/**
	 * Local file of the chosen image; null means no image. It decides whether the image dialog
	 * offers delete and whether startTask uploads anything.
	 */
	private String imagePath = null;

	private Uri imageUri;

	/**
	 * The draft being edited. isNewsPostSaved treats id Long.MAX_VALUE as not yet stored. imageFlg
	 * true means thumbnailBig holds an uploaded file name; false means it holds a local path or
	 * null.
	 */
	private NewsForPost mNewsForPost = null;
	private ImageDownloader mImageDownloader = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.post_edit);
		mImageDownloader = new ImageDownloader(this);
		// Widgets and the spinner adapter must exist before getPassNewsPost, because
		// loadNewsForPost writes into them and selects a spinner position.
		initCompoments();// 初始化控件
		getPassNewsPost();
	}

	/**
	 * Reads a draft passed under PASS_NEWS_POST_KEY and creates an empty one if the extra is
	 * absent. With no extras at all, getExtras() returns null and the NullPointerException is only
	 * logged, which leaves mNewsForPost null; mkNews creates the draft later in that case.
	 */
	private void getPassNewsPost() {
		Intent intent = getIntent();
		try {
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
	 * Fills the editor from a stored draft. When the image is already uploaded, thumbnailBig is a
	 * server file name: it is prefixed to form a download address and fetched into the news
	 * picture directory, and imagePath stays null. Otherwise thumbnailBig is a local file that is
	 * decoded directly and becomes imagePath.
	 */
	private void loadNewsForPost(NewsForPost mNewsForPost) {
		mEditText_title.setText(mNewsForPost.title);
		mEditText_content.setText(mNewsForPost.content);
		mSpinner.setSelection(modulePostion(mNewsForPost.module));

		String tmp = mNewsForPost.thumbnailBig;
		if (mNewsForPost.thumbnailBig != null) {
			if (imageIsUploaded(mNewsForPost)) {
				tmp = "http://images.example/tweet/image/" + tmp;
				// Keeps only the text after the last slash, so ".../tweet/image/abc.jpg" gives
				// "abc.jpg" as the cache file name.
				String fileName = tmp.substring(tmp.lastIndexOf("/") + 1);
				String localUrl = Util.newsPicDir(getBaseContext()) + fileName;
				mImageButton_image.setTag(tmp);
				mImageDownloader.download(tmp, localUrl, mImageButton_image,
						R.drawable.contribute_photos);
			} else {
				mImageButton_image.setImageBitmap(BitmapFactory
						.decodeFile(mNewsForPost.thumbnailBig));
				imagePath = mNewsForPost.thumbnailBig;
			}
		}

		// Loaded mentions go into people so searchAtPeople still finds them when the post is
		// rebuilt.
		people.addAll(mNewsForPost.mentions);
	}

	private void initCompoments() {
		// 找id
		mTextView_word = (TextView) findViewById(R.id.textView_word);
		mEditText_title = (EditText) findViewById(R.id.editText_Title);
		mEditText_content = (EditText) findViewById(R.id.editText_Content);
		mImageButton_image = (ImageButton) findViewById(R.id.imageButton_image);
		mImageButton_at = (ImageButton) findViewById(R.id.imageButton_at);
		mSpinner = (Spinner) findViewById(R.id.spinner_type);

		// 绑定监听
		mImageButton_image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showChangeImageDialog();
			}
		});

		mImageButton_at.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		// 绑定数据
		mEditText_title.setHint(R.string.hint_edittext_title);
		mEditText_content.setHint(R.string.hint_edittext_content);

		// Only afterTextChanged acts; it refreshes the character counter after every edit.
		mEditText_content.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				resetWordSizeText();
			}
		});

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.tweet_new);

		initSnipper();
	}

	/**
	 * An empty body shows the prompt string. Otherwise the edittext_words format receives the raw
	 * length, so 25 typed characters display 25. Leading and trailing spaces are counted here,
	 * while validation trims them.
	 */
	private void resetWordSizeText() {
		if (mEditText_content.getText().toString().isEmpty()) {
			mTextView_word.setText(getResources().getString(
					R.string.new_post_word_message));
		} else {
			mTextView_word.setText(getResources().getString(
					R.string.edittext_words,
					mEditText_content.getText().length()));
		}
	}

	/**
	 * Back is consumed: saveAndExit finishes, or asks first and the screen waits for the answer.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed: saveAndExit finishes, or asks first and the screen waits for the answer.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			saveAndExit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Builds the spinner from two resource arrays, dropping index 0 from both. Five names and five
	 * codes give four spinner entries. If there are fewer than two entries, or the lengths differ,
	 * a single "error" entry is used instead.
	 */
	private void initSnipper() {
		String[] tempNames = getResources().getStringArray(
				R.array.news_modules_name);
		String[] tempCodes = getResources().getStringArray(
				R.array.news_modules_code);
		if ((tempNames.length > 1) && (tempCodes.length == tempNames.length)) {
			mModuleNames = new String[tempNames.length - 1];
			System.arraycopy(tempNames, 1, mModuleNames, 0, mModuleNames.length);
			mModuleCodes = new String[tempCodes.length - 1];
			System.arraycopy(tempCodes, 1, mModuleCodes, 0, mModuleCodes.length);
		} else {
			// Both fields point to one shared array, so the lone spinner entry and its code are
			// the same string.
			mModuleCodes = mModuleNames = new String[] { "error" };
		}
		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, mModuleNames);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinner.setAdapter(adapter);

		// 添加事件Spinner事件监听
		mSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

				// Position indexes mModuleCodes directly, which relies on the two arrays being
				// built in step above.
				tempModelCode = mModuleCodes[position];
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// Sets a default so mkNews has a module code even if no selection callback has run yet.
		if (mModuleCodes.length > 0) {
			tempModelCode = mModuleCodes[0];
		}
	}

	/**
	 * Arrays.binarySearch returns the index when code is found and a negative value when it is
	 * not.
	 */
	private int modulePostion(String code) {
		return Arrays.binarySearch(mModuleCodes, code);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.news_post_action, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Home goes through the same save prompt as Back; send validates first. Every item returns
	 * true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			saveAndExit();
			break;
		case R.id.button_send:
			sendPost();
			break;
		}
		return true;
	}

	/**
	 * With both title and content empty it finishes at once. Otherwise a dialog appears: item 0
	 * starts a background save and finishes immediately, so the thread outlives the screen; item 1
	 * finishes without saving; cancel dismisses the dialog and stays on the screen.
	 */
	private void saveAndExit() {
		if (invaildNewsSave()) {
			finish();
		} else {
			String[] items = {
					getResources().getString(R.string.save_message),
					getResources().getString(R.string.save_no_message) };
			new AlertDialog.Builder(this)
					.setTitle(R.string.tweet_save_message)
					.setItems(items, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:
								startTask(true);
								finish();
								break;

							case 1:
								finish();
								break;

							default:
								break;
							}
						}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
		}
	}

	/**
	 * Long.MAX_VALUE marks a draft not yet stored; any other id is treated as an existing row to
	 * update.
	 */
	private boolean isNewsPostSaved(NewsForPost mNewsForPost) {
		return mNewsForPost.id != Long.MAX_VALUE;
	}

	/**
	 * Invalid input only produces a toast. A valid post starts a save-and-send and closes the
	 * screen at once, and the outcome arrives later as toasts.
	 */
	private void sendPost() {
		if (vaildateNewsPost()) {
			startTask(false);
			finish();
		}
	}

	private void makePushMessage() {

	}

	/**
	 * Runs on the worker thread in startTask. It reads the EditText contents there and overwrites
	 * module, title, content and mentions on the shared draft.
	 */
	private NewsForPost mkNews() {
		if (mNewsForPost == null) {
			mNewsForPost = new NewsForPost();
		}
		mNewsForPost.module = tempModelCode;
		mNewsForPost.title = mEditText_title.getText().toString();
		mNewsForPost.content = mEditText_content.getText().toString();
		mNewsForPost.mentions = searchAtPeople();

		return mNewsForPost;
	}

	/**
	 * Posts the toast to the UI thread, so worker threads can call it. The application context
	 * lets the toast show after the activity has finished. A null message is shown as "null"
	 * because of the string concatenation.
	 */
	private void sendMessage(final String message) {
		if (getApplication() != null) {
			Runnable showToast = new Runnable() {

				@Override
				public void run() {
					Toast.makeText(getApplication(), "" + message,
							Toast.LENGTH_LONG).show();
				}
			};
			runOnUiThread(showToast);
		}
	}

	/**
	 * Upload step. The name is the MD5 of the file contents plus ".jpg", so the same image always
	 * gets the same name; if hashing fails, the current millisecond count is used instead. An
	 * already uploaded draft returns its existing thumbnailBig without uploading. A null or empty
	 * sourceFile, a false WriteFile result or an IOException all return null.
	 */
	private String taskImage(String sourceFile, NewsForPost mNewsForPost) {
		String imageUrl = null;
		String fileName = null;
		if (sourceFile != null) {
			try {
				fileName = UpYun.md5(new File(sourceFile)) + ".jpg";
			} catch (IOException e) {
				fileName = System.currentTimeMillis() + ".jpg";
			}
		}
		// The what 0 message carries the draft as it stands before the upload.
		if (handler != null) {
			Message msg = new Message();
			msg.what = 0;
			msg.getData().putSerializable("NewsForPost", mNewsForPost);
			handler.sendMessage(msg);
		}
		if (sourceFile != null && !sourceFile.isEmpty()) {
			if (mNewsForPost.imageFlg) {
				imageUrl = mNewsForPost.thumbnailBig;
			} else {
				try {
					if (UpYunPicUtil.WriteFile(sourceFile, fileName)) {
						imageUrl = fileName;
					} else {
						imageUrl = null;
					}

				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
					imageUrl = null;
				}

			}
		}
		return imageUrl;
	}

	/**
	 * Inserts or updates the draft. A new id is written back into the draft so taskSend and later
	 * handler messages use it. Returns false only on PersistenceException.
	 */
	private boolean taskSave(NewsForPost mNewsForPost) {
		try {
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
	 * Marks the row as sending, where a failure is only printed, then posts through api. Both API
	 * exceptions are logged and yield null, which startTask treats as a failed send.
	 */
	private NewPostResponse taskSend(NewsForPost mNews) {
		NewPostResponse res = null;
		try {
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
	 * isSave true only saves; false saves and then sends. The whole sequence runs on one new
	 * thread, so it does not block the UI and keeps going after finish().
	 */
	private void startTask(final boolean isSave) {

		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				Looper.prepare();

				// Strings are read once at thread start, before the draft is built.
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

				mNewsForPost = mkNews();
				String imageUrl = taskImage(imagePath, mNewsForPost);
				// Upload failed for a real file: the draft keeps the local path with imageFlg
				// false, so a later attempt uploads it again.
				if (imageUrl == null && imagePath != null
						&& !imagePath.isEmpty()) {
					mNewsForPost.imageFlg = false;
					mNewsForPost.thumbnailBig = imagePath;
					sendMessage(STRING_MESSAGE_IMAGE_FAILED);
				} else {
					// When the image was not uploaded earlier, thumbnailBig takes the new name, or
					// null when there is no image. For example, imagePath null with imageFlg false
					// clears thumbnailBig.
					if (!mNewsForPost.imageFlg) {
						mNewsForPost.thumbnailBig = imageUrl;
					}

					// After a successful upload the local copy is deleted and the draft is flagged
					// as uploaded.
					if (imagePath != null && !imagePath.isEmpty()) {
						new File(imagePath).delete();
						mNewsForPost.imageFlg = true;
					}

				}
				Log.v("image ", "finish");
				// The save runs even after a failed upload, so the draft is still kept locally.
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

				// Sending needs all three: a send request, an upload that succeeded or no image at
				// all, and a successful save. An image whose upload failed leaves the post as a
				// saved draft.
				if (!isSave
						&& (imageUrl != null || imagePath == null) && saveOK) {
					Log.v("send ", "start");
					NewPostResponse result = taskSend(mNewsForPost);

					// A null response counts as failure. Success re-flags the row and reports what
					// 2 with the local id and the server id; failure marks the row failed and
					// reports what 3.
					if (result != null && result.istSuccess()) {
						try {
							Log.v(TAG, "" + result.getMessage());
							ps.reflagNewsPost(mNewsForPost.id);
							if (handler != null) {
								Message msg = new Message();
								msg.what = 2;
								msg.getData().putLong("id", mNewsForPost.id);
								msg.getData().putLong("serverid",
										result.getId());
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
	 * Clears only the local path and the preview. The draft's image fields are rewritten later by
	 * startTask from imagePath and imageFlg.
	 */
	private void emptyImageView() {
		imagePath = null;
		mImageButton_image.setImageResource(R.drawable.contribute_photos);
	}

	/**
	 * Delete is offered only when imagePath is set. Indices 0, 1 and 2 in onClick match the order
	 * of items.
	 */
	private void showChangeImageDialog() {
		if (imagePath != null) {
			items = new String[] { getString(R.string.take_photo),
					getString(R.string.image_select_message),
					getString(R.string.image_delete_message) };
		} else {
			items = new String[] { getString(R.string.take_photo),
					getString(R.string.image_select_message) };
		}
		new AlertDialog.Builder(NewsPostActivity.this)
				.setTitle(R.string.image_setting)
				.setItems(items, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							takePhoto();
							break;
						case 1: // 选择本地照片
							Intent intentFromGallery = new Intent();
							intentFromGallery.setType("image/*"); // 设置文件类型
							intentFromGallery
									.setAction(Intent.ACTION_GET_CONTENT);
							startActivityForResult(intentFromGallery,
									IMAGE_REQUEST_CODE);
							break;
						case 2: // 删除图片
							emptyImageView();
							break;
						}
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * Each call picks a new file named by the current time in milliseconds. EXTRA_OUTPUT makes the
	 * camera write the full image there, so the result branch reads the file instead of the
	 * returned Intent.
	 */
	public void takePhoto() {
		tempPicPath = Util.getUserIconDir(this) + System.currentTimeMillis()
				+ ".jpg";
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(tempPicPath)));
		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
		startActivityForResult(intent, CAMERA_REQUEST_CODE);
	}

	/**
	 * resultCode is not checked. The camera branch relies on the file existing, so a cancelled
	 * capture only logs. The gallery branch opens the system crop screen, and that screen's bitmap
	 * arrives under RESULT_REQUEST_CODE. The contact branch logs any exception, such as a null
	 * data Intent.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case CAMERA_REQUEST_CODE:
			File file = new File(tempPicPath);
			if (file.exists()) {
				Message msg = new Message();
				msg.what = CAMERA_REQUEST_CODE;
				Bundle bundle = new Bundle();
				bundle.putString("file", Uri.fromFile(file).toString());
				msg.setData(bundle);
				handlerForPhoto.sendMessage(msg);
			} else {
				Log.e(TAG, "file not exists! : [" + file.getAbsolutePath()
						+ "]");
			}

			break;
		case IMAGE_REQUEST_CODE: // 直接从相册获取
			// data is null when the picker was cancelled
			if (data != null) {
				startPhotoZoom(data.getData());
			}
			break;

		case REQUEST_CODE_CROP_ACTION:
			// The crop screen was given the camera file as "image-path". This message adopts
			// tempPicPath as imagePath whatever the crop result.
			this.handlerForPhoto.sendEmptyMessage(REQUEST_CODE_CROP_ACTION);
			break;

		case RESULT_REQUEST_CODE: // 取得裁剪后的图片
			Bitmap photo = null;
			// The crop screen returns the bitmap in the "data" extra because startPhotoZoom set
			// return-data.
			Bundle extras = data != null ? data.getExtras() : null;
			if (extras != null) {
				photo = extras.getParcelable("data"); // get bitmap
				Drawable drawable = new BitmapDrawable(photo);
				mImageButton_image.setImageDrawable(drawable);
			}
			if (photo != null) {
				try {
					// saveFile replaces imagePath with a new temporary file holding this bitmap.
					saveFile(photo);
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
			break;
		case PERSON_REQUEST_CODE:
			try {
				User user = (User) data.getExtras().getSerializable(CALL_CONTACT);
				KeyValue kv = new KeyValue();
				kv.setId(Long.valueOf(user.uid));
				kv.setName(user.displayName());
				getPerson(kv);
			} catch (Exception e) {
				Log.e(TAG, "" + e.getMessage());
			}

			break;

		default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Created on the UI thread, so its messages run there. For a camera message, the file URI is
	 * turned back into a path for CropImageActivity and the crop screen opens 1000 ms later
	 * through postDelayed. For a crop message, the camera file becomes imagePath.
	 */
	private Handler handlerForPhoto = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CAMERA_REQUEST_CODE:
				String uriFile = msg.getData().getString("file");
				final Intent intent = new Intent(NewsPostActivity.this,
						CropImageActivity.class);
				intent.putExtra("image-path",
						Uri.parse(uriFile).getPath());
				intent.putExtra("scale", true);
				postDelayed(new Runnable() {

					@Override
					public void run() {
						startActivityForResult(intent, REQUEST_CODE_CROP_ACTION);
					}
				}, 1000);
				break;
			case REQUEST_CODE_CROP_ACTION:
				Uri uri = Uri.fromFile(new File(tempPicPath));
				imagePath = tempPicPath;
				// a new image is not the one uploaded before: the next send uploads it
				if (mNewsForPost != null) {
					mNewsForPost.imageFlg = false;
				}
				mImageButton_image.setImageURI(uri);
				break;
			}
		}

	};

	/**
	 * Returns null when the URI cannot be opened. BitmapFactory also yields null when the stream
	 * does not decode.
	 */
	private Bitmap decodeUriAsBitmap(Uri uri) {
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeStream(getContentResolver()
					.openInputStream(uri));
		} catch (FileNotFoundException e) {
			Log.e(TAG, "not found file!", e);
			return null;
		}
		return bitmap;
	}

	/**
	 * Sends the image to the system crop action with return-data true, so the cropped bitmap comes
	 * back in the result extras.
	 */
	public void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");

		// 设置裁剪
		intent.putExtra("crop", "true");
		// 不是人脸识别
		intent.putExtra("noFaceDetection", true);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, RESULT_REQUEST_CODE);// 启动跳转
	}

	/**
	 * Asks for temporary locations until one does not exist yet, so an earlier image is never
	 * overwritten. Write errors are logged here and do not reach the caller.
	 */
	private void saveFile(Bitmap photo) throws IOException {
		do {
			imagePath = Util.getImagtempLocation(getBaseContext());
		} while ((new File(imagePath)).exists());
		Log.v("imagePath", imagePath);
		// a new image is not the one uploaded before: the next send uploads it
		if (mNewsForPost != null) {
			mNewsForPost.imageFlg = false;
		}
		try {
			writeFie(photo, imagePath);
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Creates the file if missing and writes JPEG at quality 80. An IOException is logged and
	 * rethrown. Flush and close run in finally, and errors from them are ignored.
	 */
	private void writeFie(Bitmap photo, String path) throws IOException {
		File file;
		FileOutputStream fOut = null;
		try {
			try {
				file = new File(path);
				if (!file.exists()) {
					file.createNewFile();
				}
				fOut = new FileOutputStream(file);
				photo.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
			} catch (IOException e) {
				Log.e(TAG, "save image file into disk error!" + e.getMessage(),
						e);
				throw e;
			}
		} finally {
			if (fOut != null) {
				try {
					fOut.flush();
					fOut.close();
				} catch (IOException e) {
					// ignored
				}
			}
		}
	}

	/**
	 * Records the contact first, then inserts its tag, so searchAtPeople can match the inserted
	 * text.
	 */
	private void getPerson(KeyValue mKeyValue) {
		recordPerson(mKeyValue);
		showPersonInText(mKeyValue);
	}

	private void recordPerson(KeyValue mKeyValue) {
		people.add(mKeyValue);
	}

	private void showPersonInText(KeyValue mKeyValue) {
		mEditText_content
				.getText()
				.insert(mEditText_content.getSelectionStart(),
						" @" + mKeyValue.getName() + " ");
	}

	private ArrayList<KeyValue> searchAtPeople() {
		ArrayList<KeyValue> ids = new ArrayList<KeyValue>();
		for (KeyValue mKeyValue : people) {
			if (mEditText_content.getText().toString()
					.contains("@" + mKeyValue.getName())) {
				ids.add(mKeyValue);
			}
		}
		return ids;
	}

	/**
	 * The title must be non-blank after trimming, and the trimmed content must be at least
	 * MIN_CONTENT_CHAR_NUM long. Each failure shows its own toast.
	 */
	@SuppressLint("NewApi")
	private boolean vaildateNewsPost() {
		boolean flg = false;
		if (mEditText_title.getText().toString().trim().isEmpty()) {
			sendMessage(getResources().getString(R.string.title_empty));
		} else if (mEditText_content.getText().toString().trim().length() < MIN_CONTENT_CHAR_NUM) {
			sendMessage(getResources().getString(R.string.length_message,
					MIN_CONTENT_CHAR_NUM));
		} else {
			flg = true;
		}

		return flg;
	}

	/**
	 * Returns true when both fields are empty, meaning there is nothing to save. Whitespace counts
	 * as content here because nothing is trimmed.
	 */
	@SuppressLint("NewApi")
	private boolean invaildNewsSave() {
		if (mEditText_title.getText().toString().isEmpty()
				&& mEditText_content.getText().toString().isEmpty()) {
			return true;
		}
		return false;
	}

	/**
	 * Polls every second until the condition reaches POST, which only setSaveOK sets. If any
	 * earlier step failed it returns null, and onPostExecute then takes the failure path.
	 * onPostExecute runs on the UI thread, records sendOK and toasts the combined message.
	 */
	@Deprecated
	private class PostRemoteNewsTask extends AsyncTask<Void, Void, NewPostResponse> {
		private NewsForPost mNews = null;
		private TaskCondition condition = null;

		public PostRemoteNewsTask(final NewsForPost mNews,
				TaskCondition condition) {
			this.mNews = mNews;
			this.condition = condition;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected NewPostResponse doInBackground(Void... params) {
			while (TaskCondition.POST != condition.getLevel()) {
				try {
					Thread.currentThread().sleep(1000);
				} catch (InterruptedException e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}

			if (condition.isFailed()) {
				return null;
			}
			try {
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
			Log.v(TAG, "ImageOK " + condition.isImageOK() + " isSaveOK "
					+ condition.isSaveOK() + " failed " + condition.isFailed());
			Log.v("TASK", "PostRemoteNewsTask START");
			NewPostResponse res = null;
			Log.v(TAG, "start news post");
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

		@Override
		protected void onPostExecute(NewPostResponse result) {
			Log.v("TASK", "PostRemoteNewsTask enD");
			Log.v(TAG, "" + result);
			if (result != null && result.istSuccess()) {
				try {
					Log.v(TAG, "" + result.getMessage());
					ps.reflagNewsPost(mNews.id);
					if (handler != null) {
						Message msg = new Message();
						msg.what = 2;
						msg.getData().putLong("id", mNews.id);
						msg.getData().putLong("serverid", result.getId());
						handler.sendMessage(msg);
					}
				} catch (PersistenceException e) {
					Log.e(TAG, "" + e.getMessage());
				}
				makePushMessage();

				condition.setSendOK(true);
			} else {
				try {
					ps.setFailedNewsPost(mNews.id);
					if (handler != null) {
						Message msg = new Message();
						msg.what = 3;
						msg.getData().putLong("id", mNews.id);
						handler.sendMessage(msg);
					}
				} catch (PersistenceException e) {
					Log.e(TAG, "" + e.getMessage());
				}
				condition.setSendOK(false);
			}
			sendMessage(condition.getMessage());

		}
	}

	/**
	 * Polls until the condition reaches SAVE, set by setImageOK, then inserts or updates the
	 * draft. setSaveOK moves the level to POST, which releases PostRemoteNewsTask. onPostExecute
	 * always reports what 0, and it toasts only when isReport is true.
	 */
	@Deprecated
	public class SaveNewsPostTask extends AsyncTask<Void, Void, String> {

		private NewsForPost mNewsForPost;
		private TaskCondition condition;
		private boolean isReport = false;

		public SaveNewsPostTask(NewsForPost mNewsForPost,
				TaskCondition condition) {
			this.mNewsForPost = mNewsForPost;
			this.condition = condition;
			this.isReport = false;
		}

		public SaveNewsPostTask(NewsForPost mNewsForPost,
				TaskCondition condition, boolean isReport) {
			this.mNewsForPost = mNewsForPost;
			this.condition = condition;
			this.isReport = isReport;

		}

		@Override
		protected String doInBackground(Void... params) {
			while (TaskCondition.SAVE != condition.getLevel()) {
				try {
					Thread.currentThread().sleep(1000);
				} catch (InterruptedException e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
			Log.v("TASK", "save start");
			Log.v(TAG, "ImageOK " + condition.isImageOK() + " failed "
					+ condition.isFailed());
			try {
				if (isNewsPostSaved(mNewsForPost)) {
					ps.updateNewsPost(mNewsForPost);

				} else {
					mNewsForPost.id = ps.saveNewsPost(mNewsForPost);
				}
				condition.setSaveOK(true);
			} catch (PersistenceException e) {
				condition.setSaveOK(false);
				if (handler != null) {
					Message msg = new Message();
					msg.what = 4;
					msg.getData().putSerializable("NewsForPost", mNewsForPost);
					handler.sendMessage(msg);
				}
				Log.e(TAG, e.getMessage(), e);
			}
			Log.v("TASK", "save enD");
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			if (handler != null) {
				Message msg = new Message();
				msg.what = 0;
				msg.getData().putSerializable("NewsForPost", mNewsForPost);
				handler.sendMessage(msg);
			}

			if (isReport) {
				sendMessage(condition.getSaveMessage());
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * Upload step of the deprecated chain. The file name is fixed in the constructor, using an MD5
	 * name or the time as a fallback. onPostExecute records the result in the condition; its
	 * setImageOK moves the level to SAVE. Failure keeps the local path in thumbnailBig, and
	 * success stores the name, deletes the local file and sets imageFlg.
	 */
	@Deprecated
	public class UploadTask extends AsyncTask<Void, Void, String> {

		private String sourceFile = null;
		private NewsForPost mNewsForPost = null;
		private String fileName = null;
		private TaskCondition condition = null;

		public UploadTask(String sourceFile, NewsForPost mNewsForPost,
				final TaskCondition condition) {
			this.condition = condition;
			this.sourceFile = sourceFile;
			this.mNewsForPost = mNewsForPost;
			if (sourceFile != null) {
				try {
					fileName = UpYun.md5(new File(sourceFile)) + ".jpg";
				} catch (IOException e) {
					fileName = System.currentTimeMillis() + ".jpg";
				}
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			String imageUrl = null;
			Log.v("TASK", "IMAGE START");
			if (handler != null) {
				Message msg = new Message();
				msg.what = 0;
				msg.getData().putSerializable("NewsForPost", mNewsForPost);
				handler.sendMessage(msg);
			}
			if (sourceFile != null) {
				if (mNewsForPost.imageFlg) {
					imageUrl = mNewsForPost.thumbnailBig;
				} else {
					try {
						if (UpYunPicUtil.WriteFile(sourceFile, fileName)) {
							imageUrl = fileName;
						} else {
							imageUrl = null;
						}

					} catch (IOException e) {
						Log.e(TAG, e.getMessage(), e);
						imageUrl = null;
					}

				}

			}
			return imageUrl;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Log.v("TASK", "IMAGE enD");
			if (result == null && this.sourceFile != null) {
				condition.setImageOK(false);
				mNewsForPost.imageFlg = false;
				mNewsForPost.thumbnailBig = this.sourceFile;
			} else {
				condition.setImageOK(true);
				Log.v("suc", "" + result);
				mNewsForPost.thumbnailBig = result;

				if (sourceFile != null) {
					new File(sourceFile).delete();
					mNewsForPost.imageFlg = true;
				}

			}
		}
	}

	/**
	 * Starts the deprecated chain. With network it uploads unless the image is already uploaded,
	 * in which case it marks the image step done so the level still advances. It then saves, with
	 * a toast in MODE_SAV, and in MODE_SEND also queues the post. Without network it marks the
	 * image step done and only saves.
	 */
	@Deprecated
	public class SendNewsPostTask extends AsyncTask<Void, Void, String> {
		private static final int MODE_SAV = 0;
		private static final int MODE_SEND = 1;

		private int mode = MODE_SAV;
		private String sourceFile;
		private NewsForPost mNewsForPost;
		private TaskCondition condition;

		public SendNewsPostTask(String sourceFile, NewsForPost mNewsForPost,
				TaskCondition condition, int mode) {
			this.sourceFile = sourceFile;
			this.mNewsForPost = mNewsForPost;
			this.condition = condition;
			this.mode = mode;
		}

		@Override
		protected String doInBackground(Void... params) {
			if (hasNetwork()) {
				if (!imageIsUploaded(mNewsForPost)) {
					UploadTask imageTask = new UploadTask(sourceFile,
							mNewsForPost, condition);
					imageTask.execute();
				} else {
					condition.setImageOK(true);
				}
				if (mode == MODE_SAV) {
					SaveNewsPostTask saveTask = new SaveNewsPostTask(
							mNewsForPost, condition, true);
					saveTask.execute();
				} else {
					SaveNewsPostTask saveTask = new SaveNewsPostTask(
							mNewsForPost, condition);
					saveTask.execute();
				}

				if (MODE_SEND == mode) {
					PostRemoteNewsTask mTask = new PostRemoteNewsTask(
							mNewsForPost, condition);
					mTask.execute();
				}

			} else {
				condition.setImageOK(true);
				SaveNewsPostTask saveTask = new SaveNewsPostTask(mNewsForPost,
						condition);
				saveTask.execute();
			}

			return null;
		}

	}

	/**
	 * Shared state for the deprecated tasks. level moves IMAGE to SAVE in setImageOK and SAVE to
	 * POST in setSaveOK, and each waiting task polls for its level. Any false result sets failed,
	 * and nothing resets it.
	 */
	@Deprecated
	public class TaskCondition {
		public final static int IMAGE = 0;
		public final static int SAVE = 1;
		public final static int POST = 2;
		private String STRING_MESSAGE_SUC = null;
		private String STRING_MESSAGE_FAILED = null;

		private String STRING_MESSAGE_IMAGE_FAILED = null;
		private String STRING_MESSAGE_SAVE_FAILED = null;
		private String STRING_MESSAGE_SAVE_SUC = null;
		private String STRING_MESSAGE_SEND_FAILED = null;

		private boolean saveOK = false;
		private boolean imageOK = false;
		private boolean sendOK = false;
		private boolean failed = false;

		private int level = IMAGE;

		public TaskCondition() {
			STRING_MESSAGE_SUC = getResources().getString(
					R.string.message_tweet_send_suc);
			STRING_MESSAGE_FAILED = getResources().getString(
					R.string.message_tweet_send_failed);
			STRING_MESSAGE_IMAGE_FAILED = getResources().getString(
					R.string.message_tweet_send_image_failed);
			STRING_MESSAGE_SAVE_FAILED = getResources().getString(
					R.string.message_tweet_send_save_failed);
			STRING_MESSAGE_SAVE_SUC = getResources().getString(
					R.string.message_tweet_send_save_suc);
			STRING_MESSAGE_SEND_FAILED = getResources().getString(
					R.string.message_tweet_send_post_failed);
		}

		/**
		 * Success text only when sendOK; otherwise the failure texts are joined with " : ". For
		 * example, send false, save true and image false give FAILED : SEND_FAILED : IMAGE_FAILED.
		 */
		public String getMessage() {
			String message = STRING_MESSAGE_SUC;
			if (!sendOK) {
				message = STRING_MESSAGE_FAILED + " : "
						+ STRING_MESSAGE_SEND_FAILED;
				if (!saveOK) {
					message += " : " + STRING_MESSAGE_SAVE_FAILED;
				}
				if (!imageOK) {
					message += " : " + STRING_MESSAGE_IMAGE_FAILED;
				}

			}

			return message;
		}

		/**
		 * Save outcome text, with the image failure text appended whenever the image step did not
		 * succeed.
		 */
		public String getSaveMessage() {
			String message = STRING_MESSAGE_SAVE_FAILED;
			if (saveOK) {
				message = STRING_MESSAGE_SAVE_SUC;
			}
			if (!imageOK) {
				message += " : " + STRING_MESSAGE_IMAGE_FAILED;
			}
			return message;
		}

		public int getLevel() {
			return level;
		}

		public boolean isFailed() {
			return failed;
		}

		public boolean isSaveOK() {
			return saveOK;
		}

		/**
		 * The level advances to POST even on failure, so PostRemoteNewsTask stops polling and sees
		 * failed.
		 */
		public void setSaveOK(boolean saveOK) {
			this.level = POST;
			if (!saveOK) {
				this.failed = true;
			}
			this.saveOK = saveOK;
		}

		public boolean isImageOK() {
			return imageOK;
		}

		public void setImageOK(boolean imageOK) {
			level = SAVE;
			if (!imageOK) {
				this.failed = true;
			}
			this.imageOK = imageOK;
		}

		public boolean isSendOK() {
			return sendOK;
		}

		public void setSendOK(boolean sendOK) {
			this.sendOK = sendOK;
		}

	}

}
