/*
 * A LinearLayout tab whose label and icon are looked up by id when inflation finishes.
 * setTabResources fills them from resource ids, and the icon follows the layout's drawable state,
 * such as pressed or selected.
 */
package com.lordenia.bluelion.reader.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordenia.bluelion.reading.xihudushu.R;

public class TabIndicator extends LinearLayout{

	private TextView text;
	private ImageView icon;
	
	public TabIndicator(Context context) {
		super(context);
	}
	public TabIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	
	/**
	 * icon and text are null until onFinishInflate runs, so call this only after inflation.
	 */
	public final void setTabResources(int iconId , int textId) {
		
		icon.setImageResource(iconId);
		text.setText(textId);
	}

	public void setButtonOnClickListener(View.OnClickListener l) {
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// Passing true merges the layout's state into the icon's own drawable state.
		icon.setImageState(getDrawableState(), true);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		
		this.text = (TextView) findViewById(R.id.tab_text);
		this.icon = (ImageView) findViewById(R.id.tab_image);
	}
}
