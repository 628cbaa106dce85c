/*
 * Callback interface that hands a Bitmap and a path String to its implementer.
 */
package com.lordenia.bluelion.reader.widget;

import android.graphics.Bitmap;

public interface OnCutPhotoReturn {
	public void onCutPicReturn(Bitmap bitmap, String path);
}
