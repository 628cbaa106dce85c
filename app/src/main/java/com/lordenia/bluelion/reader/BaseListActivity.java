/*
 * Base for list screens: it binds api to the shared reading instance, keeps a Paging for
 * subclasses, and offers helpers for the empty view and connectivity.
 */
package com.lordenia.bluelion.reader;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.lordenia.bluelion.reader.api.BluelionReading;
import com.lordenia.bluelion.reader.api.Paging;
import com.lordenia.bluelion.reader.api.impl.BluelionReadingImpl;
import com.lordenia.bluelion.reading.xihudushu.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class BaseListActivity extends SherlockListActivity {
	
	/**
	 * Formats day-level dates with no time part.
	 */
	protected static final DateFormat DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd");
	protected ListView listView;
	protected BluelionReading api;
	protected Paging paging;
	
	public BaseListActivity(){
		this.api =  BluelionReadingImpl.getBluelionReadingInstance();
	}
	
	/**
	 * Hides the empty view's text while loading and shows it again afterwards. It does nothing
	 * until listView and its empty view are set.
	 */
	protected void toggleEmptyProgess(boolean showProgress){
		if((listView!=null)&&(listView.getEmptyView()!=null)){
			if (showProgress) {
				listView.getEmptyView().findViewById(R.id.list_empty_text).setVisibility(View.GONE);
			} else {
				listView.getEmptyView().findViewById(R.id.list_empty_text).setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Looks up the connectivity service on every call rather than caching it, so it has no
	 * ordering requirement beyond a live context.
	 */
	protected boolean hasNetwork(){
		ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo() != null
                && cm.getActiveNetworkInfo().isConnectedOrConnecting();
	}
}
