/*
 * Decodes the file from the extra, cuts the largest centred square and shows it. The save and
 * cancel handlers, wired from the layout, end the activity with a result. mImagePath and mCropped
 * are set in onCreate and read on save.
 */
package com.lordenia.bluelion.reading.activity.cropimage;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.lordenia.bluelion.reader.BaseActivity;
import com.lordenia.bluelion.reading.xihudushu.R;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Crops the image at the "image-path" extra to its centred square and shows it. Saving writes the
 * square back over the same file as JPEG and returns RESULT_OK, since the callers read that file
 * afterwards; cancelling returns RESULT_CANCELED and leaves the file as it was.
 */
public class CropImageActivity extends BaseActivity {

	private static final String TAG = "CropImageActivity";

	private String mImagePath;
	/**
	 * This is set only when decoding succeeded, and the save handler relies on it.
	 */
	private Bitmap mCropped;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crop_image);
		getSupportActionBar().setTitle(R.string.crop_image_title);

		mImagePath = getIntent().getStringExtra("image-path");
		// A missing extra and an undecodable file both end the activity at once with
		// RESULT_CANCELED.
		Bitmap source = mImagePath == null ? null : BitmapFactory.decodeFile(mImagePath);
		if (source == null) {
			Toast.makeText(this, R.string.crop_image_fail, Toast.LENGTH_SHORT).show();
			setResult(RESULT_CANCELED);
			finish();
			// finish() does not stop onCreate, so without this return the code below would
			// dereference a null source.
			return;
		}

		// For example, a 1600x1200 photo gives the 1200x1200 square starting at x = 200.
		int size = Math.min(source.getWidth(), source.getHeight());
		// The integer division rounds odd differences down, so a 1001x1000 image starts at x = 0.
		mCropped = Bitmap.createBitmap(source, (source.getWidth() - size) / 2,
				(source.getHeight() - size) / 2, size, size);

		((ImageView) findViewById(R.id.crop_image_view)).setImageBitmap(mCropped);
	}

	public void onClickSaveHandler(View view) {
		FileOutputStream fos = null;
		try {
			// Opening the stream truncates the original file, which is then replaced by the
			// cropped JPEG.
			fos = new FileOutputStream(mImagePath);
			// JPEG quality 80 on the 0 to 100 scale.
			mCropped.compress(CompressFormat.JPEG, 80, fos);
			fos.flush();
		} catch (IOException e) {
			Log.e(TAG, "save cropped image error!", e);
			Toast.makeText(this, R.string.crop_image_fail, Toast.LENGTH_SHORT).show();
			// The activity stays open with no result set, so the user can try again or cancel.
			return;
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
			}
		}
		// This is reached only after the write succeeded.
		setResult(RESULT_OK);
		finish();
	}

	public void onClickCancelHandler(View view) {
		setResult(RESULT_CANCELED);
		finish();
	}
}
