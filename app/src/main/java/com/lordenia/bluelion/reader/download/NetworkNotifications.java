/*
 * A lazily created singleton that hands out notification ids 1, 2, 3 and so on. Both methods are
 * synchronized, so concurrent downloads never get the same id.
 */
package com.lordenia.bluelion.reader.download;

/**
 * hands out the ids of the download notifications. Every download gets its own id, so books
 * downloading at the same time keep separate notifications, and the finish notice of one book
 * replaces only its own progress notice.
 */
public class NetworkNotifications {

	private static NetworkNotifications instance;

	private int nextBookDownloadingId = 1;

	private NetworkNotifications() {
	}

	public static synchronized NetworkNotifications Instance() {
		if (instance == null) {
			instance = new NetworkNotifications();
		}
		return instance;
	}

	public synchronized int getBookDownloadingId() {
		// Post-increment: the first call returns 1 and the next returns 2.
		return nextBookDownloadingId++;
	}
}
