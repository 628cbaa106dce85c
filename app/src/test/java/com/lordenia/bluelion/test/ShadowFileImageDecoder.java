/*
 * Only the file-descriptor entry point is replaced; every other native call of ImageDecoder still
 * goes to ShadowImageDecoder, which this class extends.
 */
package com.lordenia.bluelion.test;

import android.graphics.ImageDecoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;

/**
 * Robolectric 4.18.1 leaves ImageDecoder's file source of SDK 35 (ImageView.setImageURI of a
 * file, as the post and profile screens show a cropped photo) to a native stub that gives null:
 * read the file as a stream, as its other sources are. Given to the tests that show such a photo
 * with @Config(shadows = ...), not to all: Robolectric's native graphics need the real decoder.
 */
@Implements(value = ImageDecoder.class, isInAndroidSdk = false, minSdk = 28)
public class ShadowFileImageDecoder extends ShadowImageDecoder {
	@Implementation
	protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source src) {
		// The length and preferAnimation arguments are ignored. The stream reads from the
		// descriptor's current position to the end of the file, through a 4096-byte buffer.
		return ImageDecoder_nCreateInputStream(new FileInputStream(fd), new byte[4096], src);
	}
}
