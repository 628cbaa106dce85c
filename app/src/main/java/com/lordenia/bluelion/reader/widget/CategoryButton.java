/*
 * A RadioButton with no button drawable that reads an optional backgroundSelected attribute, or
 * falls back to a default drawable. Checking one button unchecks the CategoryButtons in the same
 * parent. Unchecking puts back the background captured at inflation.
 */
package com.lordenia.bluelion.reader.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.lordenia.bluelion.reading.xihudushu.R;

/**
 * A tab-like checkable button. A tap checks it and never unchecks it; checking one unchecks the
 * other CategoryButtons beside it. The owner shows backgroundSelected when it is checked; once
 * unchecked the button goes back to the background it was inflated with.
 */
public class CategoryButton extends RadioButton {

	public Drawable backgroundSelected;

	private Drawable backgroundNormal;

	public CategoryButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setButtonDrawable(null);
		// This is taken before anything else changes the background, so it is the one from the
		// layout or style, and it is restored when the button is unchecked.
		backgroundNormal = getBackground();
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CategoryButton);
		// This is null when the attribute is absent from the layout, which selects the fallback
		// below.
		backgroundSelected = a.getDrawable(R.styleable.CategoryButton_backgroundSelected);
		// The TypedArray must be recycled once it has been read.
		a.recycle();
		if (backgroundSelected == null) {
			backgroundSelected = context.getResources().getDrawable(R.drawable.button_bg_middle_pressed);
		}
	}

	@Override
	public void setChecked(boolean checked) {
		// This is worked out before super changes the state. Calling it again with the same value
		// returns early. The loop's setChecked(false) on a sibling that is already unchecked does
		// nothing more, so the recursion stops.
		boolean changed = checked != isChecked();
		super.setChecked(checked);
		// The super constructor may call this before the fields are set; there is no parent yet.
		if (!changed || getParent() == null) {
			return;
		}
		if (checked) {
			ViewGroup parent = (ViewGroup) getParent();
			// Only direct siblings in the same parent are visited, and views of other types are
			// skipped.
			for (int i = 0; i < parent.getChildCount(); i++) {
				if (parent.getChildAt(i) != this && parent.getChildAt(i) instanceof CategoryButton) {
					((CategoryButton) parent.getChildAt(i)).setChecked(false);
				}
			}
		} else {
			// The checked branch sets no background here, because backgroundSelected is public for
			// the owner to apply.
			setBackgroundDrawable(backgroundNormal);
		}
	}
}
