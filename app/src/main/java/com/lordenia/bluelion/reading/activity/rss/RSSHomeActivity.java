/*
 * Holds one RSSHomeFragment in android.R.id.content and keeps a reference to it. The fragment is
 * added on first creation and looked up again after a re-creation. That reference is used on every
 * resume to set up the action bar and on every key press.
 */
package com.lordenia.bluelion.reading.activity.rss;

import android.os.Bundle;
import android.view.KeyEvent;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

/**
 * Hosts RSSHomeFragment in the content view. Keys go to the fragment first, and the home button
 * the fragment shows closes the screen.
 */
public class RSSHomeActivity extends SherlockFragmentActivity {

	private RSSHomeFragment mFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After a re-creation the fragment manager has restored the fragment already.
		if (savedInstanceState == null) {
			mFragment = new RSSHomeFragment();
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, mFragment).commit();
		} else {
			// After a re-creation, this must be the fragment the manager restored, since a second
			// add would stack another one on top.
			mFragment = (RSSHomeFragment) getSupportFragmentManager()
					.findFragmentById(android.R.id.content);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The fragment has been created by now (its transaction runs in onStart).
		mFragment.configActionBar();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// When the fragment returns false, the activity's default key handling runs, so for
		// example back still finishes the screen.
		if (mFragment.onKeyDown(keyCode, event)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
