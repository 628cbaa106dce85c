/*
 * Stand-in for Umeng's update SDK (com.umeng.update.UmengUpdateAgent), written from the app's
 * callers. There is no update server: update(Context) answers the listener later on the main
 * thread, as the asynchronous service would, with 1 (no update) and no response, or with 2 (no
 * wifi) when only-wifi mode is on and wifi is not connected. The listener and the mode are read
 * when the answer is delivered, so they may be set after update(Context) is called.
 */
package com.umeng.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

public class UmengUpdateAgent {

	private static final int STATUS_NO_UPDATE = 1;
	private static final int STATUS_NO_WIFI = 2;

	/**
	 * Off by default in this stub, while Umeng's SDK checks for updates only on Wi-Fi until told
	 * otherwise.
	 */
	private static boolean sUpdateOnlyWifi = false;

	/** with no update ever found, there is never a dialog to pop up on its own */
	private static boolean sUpdateAutoPopup = true;

	private static UmengUpdateListener sListener;

	public static void update(Context context) {
		final Context appContext = context.getApplicationContext();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				int status = sUpdateOnlyWifi && !hasWifi(appContext) ? STATUS_NO_WIFI : STATUS_NO_UPDATE;
				UmengUpdateListener listener = sListener;
				if (listener != null) {
					listener.onUpdateReturned(status, null);
				}
			}
		});
	}

	public static void setUpdateOnlyWifi(boolean updateOnlyWifi) {
		sUpdateOnlyWifi = updateOnlyWifi;
	}

	public static void setUpdateAutoPopup(boolean updateAutoPopup) {
		sUpdateAutoPopup = updateAutoPopup;
	}

	public static void setUpdateListener(UmengUpdateListener listener) {
		sListener = listener;
	}

	/**
	 * Shows the offered version and its notes; the positive button opens the download address.
	 */
	public static void showUpdateDialog(final Context context, final UpdateResponse updateResponse) {
		if (updateResponse == null) {
			return;
		}
		new AlertDialog.Builder(context)
				.setTitle(updateResponse.version)
				.setMessage(updateResponse.updateLog)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (updateResponse.path != null) {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateResponse.path));
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(intent);
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	private static boolean hasWifi(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return info != null && info.isConnected();
	}
}
