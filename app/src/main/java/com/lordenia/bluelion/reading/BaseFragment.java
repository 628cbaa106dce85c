/*
 * Common base for the app's fragments: onCreate caches the hosting activity, the application
 * object and the shared reading API instance so subclasses can use them after calling
 * super.onCreate, and each subclass must supply its own action bar setup and key handling.
 */
package com.lordenia.bluelion.reading;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.lordenia.bluelion.reader.api.BluelionReading;
import com.lordenia.bluelion.reader.api.impl.BluelionReadingImpl;

/**
 * simple base fragment which provides some common functionalities.
 * 
 */
public abstract class BaseFragment extends SherlockFragment {

	protected View mView = null;
	protected SherlockFragmentActivity mContext;
	protected BluelionReading mApi;
	protected BluelionReadingApplication mApp;

	protected boolean isDestroyed = false;

	public BaseFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both casts assume the fragment sits in a SherlockFragmentActivity inside a
		// BluelionReadingApplication, otherwise they throw ClassCastException.
		mContext = (SherlockFragmentActivity) getActivity();
		mApp = (BluelionReadingApplication) getActivity().getApplication();
		mApi = BluelionReadingImpl.getBluelionReadingInstance();
	}

	/**
	 * configure action bar
	 */
	public abstract void configActionBar();

	/**
	 * handle the key event
	 */
	public abstract boolean onKeyDown(int keyCode, KeyEvent event);

}
