/*
 * Downloads books in a started Android service. Each start request names a book, and a
 * low-priority worker thread fetches it as a zip stream and unpacks the entries into that book's
 * directory. Progress goes out as broadcasts carrying bookId and a percentage. Completion returns
 * to the start thread through a Handler, which posts a finish notification under the download's
 * notification id. A counter is raised for every start and lowered when a request is rejected or
 * finishes, and the service stops once it reaches zero; the set of book ids in progress turns away
 * a repeat request for a book until its first download ends.
 */
package com.lordenia.bluelion.reader.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.lordenia.bluelion.reader.api.impl.BluelionReadingImpl;
import com.lordenia.bluelion.reader.network.BluelionNetworkException;
import com.lordenia.bluelion.reader.network.ResponseHandler;
import com.lordenia.bluelion.reader.util.Util;
import com.lordenia.bluelion.reading.xihudushu.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class BookDownloaderService extends Service {
	public static final String BROADCAST_ACTION_NAME = "com.bluelion.reader.downloadbook.processer.receiver";
	// 标题
	public static final String TITLE_KEY = "com.lordenia.bluelion.reader.download.Title";
	// 所需要显示消息编号
	public static final String SHOW_NOTIFICATIONS_KEY = "com.lordenia.bluelion.reader.download.ShowNotifications";

	/**
	 * Bit flags for the SHOW_NOTIFICATIONS_KEY extra; they combine, so ALL is 1 | 2 = 3.
	 */
	public interface Notifications {
		int DOWNLOADING_STARTED = 1;
		int ALREADY_DOWNLOADING = 1 << 1;
		int ALL = DOWNLOADING_STARTED | ALREADY_DOWNLOADING;
	}

	private Intent broadCastIntent = null;

	// 击活任务数量
	private volatile int myServiceCounter;
	/**
	 * Ids of books being downloaded: added in onStart and removed by the finish handler, so the
	 * same id cannot run twice at once.
	 */
	private Set<Long> myDownloadingBooks = Collections
			.synchronizedSet(new HashSet<Long>());
	/**
	 * Notification ids of downloads not yet finished, which onDestroy cancels. The finish handler
	 * removes its id before posting the finish notification, so finish notifications stay after
	 * the service stops.
	 */
	private Set<Integer> myOngoingNotifications = new HashSet<Integer>();

	/**
	 * Each doStart must be matched by one doStop; the duplicate path in onStart and the finish
	 * handler each supply one.
	 */
	private void doStart() {
		++myServiceCounter;
	}

	private void doStop() {
		// Stops only when the last active request ends; for example, after two starts the counter
		// is still 1 when the first download finishes.
		if (--myServiceCounter == 0) {
			stopSelf();
		}
	}

	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onDestroy() {
		final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		for (int notificationId : myOngoingNotifications) {
			manager.cancel(notificationId);
		}
		myOngoingNotifications.clear();
		super.onDestroy();
	}

	/**
	 * Expects a bookId long extra (0 if absent), an optional title and an optional notification
	 * bitmask.
	 */
	public void onStart(Intent intent, final int startId) {
		super.onStart(intent, startId);
		doStart();

		final Long bookId = intent.getLongExtra("bookId", 0);
		final int notifications = intent.getIntExtra(
				SHOW_NOTIFICATIONS_KEY, 0);
		// A repeat request shows a toast only when its mask has the ALREADY_DOWNLOADING bit, then
		// releases its counter slot.
		if (myDownloadingBooks.contains(bookId)) {
			if ((notifications & Notifications.ALREADY_DOWNLOADING) != 0) {
				showMessage(R.string.topic_already_downloading);
			}
			doStop();
			return;
		}

		myDownloadingBooks.add(bookId);
		final String fileLocation = Util.getBookLocation(this, bookId);
		final File bookFile = new File(fileLocation);
		// Removes an old copy before the fresh extract. File.delete removes only a file or an
		// empty directory, and mkdirs then creates the book directory that entries are unpacked
		// into.
		if (bookFile.exists()) {
			bookFile.delete();
		}
		bookFile.mkdirs();
		String title = intent.getStringExtra(TITLE_KEY);
		// Falls back to the directory name when no title was sent.
		if (title == null || title.length() == 0) {
			title = bookFile.getName();
		}
		startFileDownload(bookId, bookFile, title);
	}

	private void showMessage(int resource) {
		Toast.makeText(getApplicationContext(), resource,
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * The action is this package's name plus .intent.action.BookRead; the caller attaches the book
	 * id as an extra.
	 */
	private Intent getBookReadingIntent(Long bookId) {
		final Intent intent = new Intent();
		intent.setAction(getPackageName() + ".intent.action.BookRead");
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}

	/**
	 * FLAG_AUTO_CANCEL dismisses the notification when tapped; on failure the intent carries only
	 * the bookId extra.
	 */
	private Notification createDownloadFinishNotification(
			Long bookId, String title, boolean isSuccess) {
		final Notification n = new Notification(
				android.R.drawable.stat_sys_download_done, title,
				System.currentTimeMillis());
		n.flags |= Notification.FLAG_AUTO_CANCEL;
		Intent finishIntent;
		if (isSuccess) {
			finishIntent = getBookReadingIntent(bookId);
		} else {
			finishIntent = new Intent();
		}
		finishIntent.putExtra("bookId", bookId);
		// The book's id as the request code: intents that differ only in extras would share one
		// PendingIntent.
		final PendingIntent pIntent = PendingIntent.getActivity(
				this, bookId.intValue(), finishIntent, 0);
		n.setLatestEventInfo(getApplicationContext(), title, title,
				pIntent);
		return n;
	}

	private void startFileDownload(final long bookId, final File file,
			String _bookName) {
		// onStart has already added the id, and adding to a set again changes nothing.
		myDownloadingBooks.add(bookId);

		// 下载操作
		final String title = _bookName;
		final int notificationId = NetworkNotifications.Instance()
				.getBookDownloadingId();
		myOngoingNotifications.add(notificationId);
		// Created on the thread that ran onStart, so handleMessage runs there. A message.what of 1
		// means success and 0 failure, which picks the completed or failed title and whether the
		// reading intent is used. It always broadcasts 100 and calls doStop, even after a failure.
		final Handler downloadFinishHandler = new Handler() {
			public void handleMessage(Message message) {
				myDownloadingBooks.remove(bookId);
				final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				manager.cancel(notificationId);
				myOngoingNotifications.remove(notificationId);
				manager.notify(
						notificationId,
						createDownloadFinishNotification(bookId,
								"《" + title + (message.what != 0 ? "》下载完成" : "》下载失败"),
								message.what != 0));
				sendBroadcastDownload(bookId, 100);
				doStop();
			}
		};

		final ResponseHandler handler = new ResponseHandler() {
			@Override
			public void handleStream(InputStream inputStream,
					int expectedLength, String httpContentEncoding)
					throws BluelionNetworkException {
				// An unknown length (-1) becomes 1000000 so the percentage has a divisor; for
				// example, 250000 bytes then report 25.
				if (expectedLength == -1) {
					expectedLength = 1000000;
				}
				int downloadSize = 0;
				// Only a response typed application/zip is unpacked; any other type writes
				// nothing, yet downloadBook returning normally still counts as success.
				if ("application/zip".equals(httpContentEncoding)) {
					// 更新百分比
					long updateTime = System.currentTimeMillis() + 100;

					// Reused for every entry and closed in each entry's finally block.
					OutputStream stream = null;
					ZipInputStream zipStream = new ZipInputStream(
							inputStream);
					try {
						ZipEntry entry;
						while ((entry = zipStream
								.getNextEntry()) != null) {
							try {
								// Rejects names that resolve outside the book directory before any
								// file is created.
								final File entryFile = resolveEntryFile(
										file, entry.getName());
								if (entry.isDirectory()) {
									entryFile.mkdirs();
									continue;
								}
								// For an entry such as a/b/c.txt this creates a/b under the book
								// directory so the FileOutputStream can open.
								if (entry.getName().contains("/")) {
									new File(file.getAbsolutePath()
											+ "/"
											+ entry.getName()
													.substring(
															0,
															entry.getName()
																	.lastIndexOf(
																			"/")))
											.mkdirs();
								}
								stream = new FileOutputStream(entryFile);

								final byte[] buffer = new byte[4096];
								final long startTime = System
										.currentTimeMillis();
								int count;
								while ((count = zipStream
										.read(buffer)) != -1) {
									downloadSize += count;
									stream.write(buffer, 0, count);
								}
								// Checked once per entry: progress is broadcast only when the
								// entry began more than 100 ms after the last report, counting
								// uncompressed bytes written so far. For example, 50000 of an
								// expected 200000 sends 25.
								if (startTime > updateTime) {
									updateTime = startTime + 100;
									sendBroadcastDownload(bookId,
											(downloadSize * 100)
													/ expectedLength);
								}
							} catch (FileNotFoundException e) {
								// I/O failures are rethrown as BluelionNetworkException, the
								// checked type handleStream declares, which ends the download as a
								// failure.
								throw new BluelionNetworkException(
										e.getMessage(), e);
							} catch (IOException e) {
								throw new BluelionNetworkException(
										e.getMessage(), e);
							} finally {
								if (stream != null) {
									stream.close();
								}
							}
						}

						// 全部完成等于100%
						sendBroadcastDownload(bookId, 100);
					} catch (IOException e) {
						throw new BluelionNetworkException(
								e.getMessage(), e);
					} finally {
						if (zipStream != null) {
							try {
								zipStream.close();
							} catch (IOException ignored) {
							}
						}
					}
				}
			}
		};
		// Any exception from downloadBook or the unzip deletes the book path and reports 0; the
		// finally block makes sure the handler always gets a message.
		final Thread downloadThread = new Thread(new Runnable() {
			public void run() {
				boolean succeeded = false;
				try {
					BluelionReadingImpl.getBluelionReadingInstance()
							.downloadBook(bookId, handler);
					succeeded = true;
				} catch (Exception e) {
					file.delete();
				} finally {
					downloadFinishHandler
							.sendEmptyMessage(succeeded ? 1 : 0);
				}
			}
		});
		downloadThread.setPriority(Thread.MIN_PRIORITY);
		downloadThread.start();
	}

	/**
	 * Compares canonical paths, so names like ../x, or ones that resolve through links to outside
	 * baseDir, throw. The separator suffix stops a sibling such as book12 from passing as inside
	 * book1.
	 */
	private static File resolveEntryFile(File baseDir, String entryName)
			throws IOException {
		final File target = new File(baseDir, entryName);
		final String basePath = baseDir.getCanonicalPath();
		final String targetPath = target.getCanonicalPath();
		if (!targetPath.startsWith(basePath + File.separator)) {
			throw new IOException("Invalid zip entry: " + entryName);
		}
		return target;
	}

	/**
	 * processer is a percentage sent as the progress extra; 100 is sent after the last entry and
	 * again by the finish handler, including after a failure.
	 */
	protected void sendBroadcastDownload(long bookId, int processer) {
		// The intent is built once per service instance; each call sets the book it is about.
		if (broadCastIntent == null) {
			broadCastIntent = new Intent(BROADCAST_ACTION_NAME);
		}
		broadCastIntent.putExtra("bookId", bookId);
		broadCastIntent.putExtra("progress", processer);
		sendBroadcast(broadCastIntent);
	}

}
