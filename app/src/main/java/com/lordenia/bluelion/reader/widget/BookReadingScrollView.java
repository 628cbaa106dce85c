/*
 * Wraps ScrollView so touch scrolling can be switched off; while disabled, onTouchEvent reports
 * every touch as unhandled instead of passing it to ScrollView.
 */
package com.lordenia.bluelion.reader.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class BookReadingScrollView extends ScrollView{

	/**
	 * Starts false, so touch scrolling is off until setScrollable(true).
	 */
	boolean isScrollable;
	
	public BookReadingScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean isScrollable(){
		return isScrollable;
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return isScrollable? super.onTouchEvent(ev) : false;
	}
	
	public void setScrollable(boolean able){
		isScrollable = able;
	}
	
}
