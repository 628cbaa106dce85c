/*
 * Stand-in for the com.polites.android GestureImageView library, written from the app's callers
 * (WebViewImageActivity): an ImageView that shows its image fitted to the view and zooms it with a
 * pinch, between the minimum and maximum scale (1 is the fitted size).
 */
package com.polites.android;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;
import android.widget.ImageView;

public class GestureImageView extends ImageView {

	private final Matrix mMatrix = new Matrix();

	private final ScaleGestureDetector mScaleDetector;

	private float mScale = 1f;

	private float mMinScale = 1f;

	private float mMaxScale = 5f;

	/**
	 * Only the Context constructor exists, so this view cannot be inflated from a layout, unlike
	 * the polites library's view, which takes an AttributeSet too.
	 */
	public GestureImageView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				// keeps a pager or list around the view from taking the pinch as a scroll
				ViewParent parent = getParent();
				if (parent != null) {
					parent.requestDisallowInterceptTouchEvent(true);
				}
				return true;
			}

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float scale = Math.max(mMinScale, Math.min(mMaxScale, mScale * detector.getScaleFactor()));
				float factor = scale / mScale;
				mScale = scale;
				mMatrix.postScale(factor, factor,
						detector.getFocusX() - getPaddingLeft(), detector.getFocusY() - getPaddingTop());
				centerSmallSides();
				setImageMatrix(mMatrix);
				return true;
			}
		});
	}

	public void setMaxScale(float maxScale) {
		mMaxScale = maxScale;
	}

	public void setMinScale(float minScale) {
		mMinScale = minScale;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only pinches are handled: a one-finger drag does not move a zoomed image, unlike the
		// polites library's view, which pans it.
		mScaleDetector.onTouchEvent(event);
		return true;
	}

	/** Back to scale 1: the whole image centred in the view. */
	private void fitImage() {
		if (mMatrix == null) {
			// called from ImageView's constructor, before this class's fields exist
			return;
		}
		mScale = 1f;
		mMatrix.reset();
		Drawable drawable = getDrawable();
		int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
				&& viewWidth > 0 && viewHeight > 0) {
			mMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
					new RectF(0, 0, viewWidth, viewHeight), Matrix.ScaleToFit.CENTER);
		}
		setImageMatrix(mMatrix);
	}

	/** Where the image is smaller than the view, it is centred on that axis. */
	private void centerSmallSides() {
		Drawable drawable = getDrawable();
		if (drawable == null) {
			return;
		}
		RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		mMatrix.mapRect(rect);
		int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		float dx = rect.width() < viewWidth ? (viewWidth - rect.width()) / 2 - rect.left : 0;
		float dy = rect.height() < viewHeight ? (viewHeight - rect.height()) / 2 - rect.top : 0;
		mMatrix.postTranslate(dx, dy);
	}
}
