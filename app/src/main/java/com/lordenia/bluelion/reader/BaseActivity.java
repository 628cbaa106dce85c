/*
 * Hands each plain activity the shared reading-service instance, taken in the constructor, and a
 * connectivity check through the system ConnectivityManager.
 */
package com.lordenia.bluelion.reader;

import android.content.Context;
import android.net.ConnectivityManager;

import com.actionbarsherlock.app.SherlockActivity;
import com.lordenia.bluelion.reader.api.BluelionReading;
import com.lordenia.bluelion.reader.api.impl.BluelionReadingImpl;

/**
 * base of the plain (non list) activities: the action bar comes from SherlockActivity, and the
 * api and the network check are shared.
 */
public class BaseActivity extends SherlockActivity {

	protected BluelionReading api;

	public BaseActivity(){
		this.api = BluelionReadingImpl.getBluelionReadingInstance();
	}

	/**
	 * True only for an active network that is connected or connecting; with none, the null test
	 * stops before the second call is made.
	 */
	protected boolean hasNetwork(){
		ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo() != null
                && cm.getActiveNetworkInfo().isConnectedOrConnecting();
	}
}
