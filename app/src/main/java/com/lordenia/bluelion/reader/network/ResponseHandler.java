/*
 * Callback that receives a response body stream together with its declared length and content
 * type.
 */
package com.lordenia.bluelion.reader.network;

import java.io.InputStream;

public interface ResponseHandler {
	public void handleStream(InputStream is, int contentLength, String contentType) throws BluelionNetworkException;
}
