/*
 * A title-less full-screen activity. It decodes the file path from the "src" extra and shows the
 * bitmap fitted and centred on black, in an ImageView built in code.
 */
package com.lordenia.bluelion.reading.activity.book;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

/**
 * Shows one local image, the file at the "src" extra (a picture of a downloaded book), full
 * screen.
 */
public class ImageActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		ImageView image = new ImageView(this);
		image.setBackgroundColor(Color.BLACK);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// The image is decoded at full size. An unreadable file gives null, which leaves only the
		// black background.
		image.setImageBitmap(BitmapFactory.decodeFile(getIntent().getStringExtra("src")));
		setContentView(image);
	}
}
