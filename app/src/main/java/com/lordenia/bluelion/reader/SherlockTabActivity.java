/*
 * Routes a TabActivity's options menu through ActionBarSherlock. The native menu callbacks are
 * final and hand off to the wrapper, which calls back the panel methods here. Those in turn call
 * the Sherlock Menu and MenuItem overloads that subclasses override.
 */
package com.lordenia.bluelion.reader;

import android.app.TabActivity;
import android.view.Window;

import com.actionbarsherlock.ActionBarSherlock;
import com.actionbarsherlock.ActionBarSherlock.OnCreatePanelMenuListener;
import com.actionbarsherlock.ActionBarSherlock.OnMenuItemSelectedListener;
import com.actionbarsherlock.ActionBarSherlock.OnPreparePanelListener;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

/**
 * a TabActivity with the ActionBarSherlock glue: the action bar, and the options menu handed to
 * the Sherlock Menu/MenuItem callbacks.
 */
@SuppressWarnings("deprecation")
public abstract class SherlockTabActivity extends TabActivity implements OnCreatePanelMenuListener,
		OnPreparePanelListener, OnMenuItemSelectedListener {

	/**
	 * Created lazily by getSherlock; it is always read through that method, so it is never null
	 * when used.
	 */
	private ActionBarSherlock mSherlock;

	protected final ActionBarSherlock getSherlock() {
		if (mSherlock == null) {
			mSherlock = ActionBarSherlock.wrap(this, ActionBarSherlock.FLAG_DELEGATE);
		}
		return mSherlock;
	}

	public ActionBar getSupportActionBar() {
		return getSherlock().getActionBar();
	}

	/**
	 * The layout goes to the wrapper rather than straight to the window.
	 */
	@Override
	public void setContentView(int layoutResId) {
		getSherlock().setContentView(layoutResId);
	}

	@Override
	public void invalidateOptionsMenu() {
		getSherlock().dispatchInvalidateOptionsMenu();
	}

	/*
	 * the native menu calls go through the wrapper, which calls back the Sherlock versions below.
	 */

	@Override
	public final boolean onCreateOptionsMenu(android.view.Menu menu) {
		return getSherlock().dispatchCreateOptionsMenu(menu);
	}

	@Override
	public final boolean onPrepareOptionsMenu(android.view.Menu menu) {
		return getSherlock().dispatchPrepareOptionsMenu(menu);
	}

	@Override
	public final boolean onOptionsItemSelected(android.view.MenuItem item) {
		return getSherlock().dispatchOptionsItemSelected(item);
	}

	@Override
	public boolean onCreatePanelMenu(int featureId, Menu menu) {
		if (featureId == Window.FEATURE_OPTIONS_PANEL) {
			// The argument is a Sherlock Menu, so this calls the overridable overload below, not
			// the final native onCreateOptionsMenu.
			return onCreateOptionsMenu(menu);
		}
		// Only the options panel is handled; any other feature id reports no menu.
		return false;
	}

	/**
	 * The default of true lets the menu show; subclasses override this to add items.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onPreparePanel(int featureId, android.view.View view, Menu menu) {
		if (featureId == Window.FEATURE_OPTIONS_PANEL) {
			return onPrepareOptionsMenu(menu);
		}
		return false;
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (featureId == Window.FEATURE_OPTIONS_PANEL) {
			return onOptionsItemSelected(item);
		}
		return false;
	}

	/**
	 * The default of false reports the item as not handled.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}
}
