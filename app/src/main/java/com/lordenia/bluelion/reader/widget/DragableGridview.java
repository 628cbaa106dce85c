/*
 * A GridView that sends every touch to a GestureDetector before normal dispatch. A tap reports the
 * position under the finger. A long press starts a drag, and the picked child is then moved by
 * translation. The drop reports the two positions, and the grid itself reorders nothing. dragView
 * is the shared drag state, read by both dispatch and drawing order.
 */
package com.lordenia.bluelion.reader.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

/**
 * A GridView whose items can be reordered. A tap reports the item's position; a long press picks
 * the item up, it follows the finger, and dropping it over another item reports (from, to).
 * Touches are read here before the children see them, so clickable item views do not hide taps.
 */
public class DragableGridview extends GridView {

	public interface OnSwappingListener {
		/**
		 * It receives adapter positions, the dragged item and the item under the drop point. The
		 * listener must reorder the data itself.
		 */
		void waspping(int from, int to);
	}

	public interface OnItemClickListener {
		void click(int position);
	}

	private OnSwappingListener swappingListener;
	private OnItemClickListener itemClickListener;
	private GestureDetector detector;

	/**
	 * This is non-null only between a long press on an item and the next up or cancel event.
	 */
	private View dragView = null;
	private int dragPosition = INVALID_POSITION;
	/**
	 * The touch point at the long press. The translation is the offset from it: a press at
	 * (100,200) moved to (130,180) gives (30,-20).
	 */
	private float downX;
	private float downY;

	public DragableGridview(Context context, AttributeSet attrs) {
		super(context, attrs);
		// This is required, or getChildDrawingOrder below is never consulted.
		setChildrenDrawingOrderEnabled(true);
		detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				int position = pointToPosition((int) e.getX(), (int) e.getY());
				if (position != INVALID_POSITION && itemClickListener != null) {
					itemClickListener.click(position);
				}
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				startDrag(e);
			}
		});
	}

	public void setOnSwappingListener(OnSwappingListener listener) {
		this.swappingListener = listener;
	}

	public void setOnItemClick(OnItemClickListener listener) {
		this.itemClickListener = listener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The detector sees every event, so a long press is detected while super still handles
		// scrolling and item presses.
		detector.onTouchEvent(ev);
		if (dragView == null) {
			return super.dispatchTouchEvent(ev);
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			dragView.setTranslationX(ev.getX() - downX);
			dragView.setTranslationY(ev.getY() - downY);
			break;
		case MotionEvent.ACTION_UP:
			int from = dragPosition;
			stopDrag();
			// Looked up after the item is put back, so it is not found under the finger itself.
			int to = pointToPosition((int) ev.getX(), (int) ev.getY());
			if (to != INVALID_POSITION && to != from && swappingListener != null) {
				swappingListener.waspping(from, to);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			stopDrag();
			break;
		}
		// During a drag every event is consumed here, and the grid and its children do not receive
		// it.
		return true;
	}

	private void startDrag(MotionEvent e) {
		int position = pointToPosition((int) e.getX(), (int) e.getY());
		// A long press on empty space starts no drag.
		if (position == INVALID_POSITION) {
			return;
		}
		dragPosition = position;
		// getChildAt counts only the visible children, so position 12 with first visible 9 is
		// child 3.
		dragView = getChildAt(position - getFirstVisiblePosition());
		downX = e.getX();
		downY = e.getY();
		dragView.setAlpha(0.7f);
		// The grid and the items stop tracking this gesture; from here on it moves the item.
		MotionEvent cancel = MotionEvent.obtain(e);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		// The cancel goes through super, not this override, so it reaches the grid's own handling
		// and the children.
		super.dispatchTouchEvent(cancel);
		// The event obtained above must be recycled.
		cancel.recycle();
		invalidate();
	}

	private void stopDrag() {
		// This expects dragView to be non-null, which holds because it is only called from the
		// drag branch of dispatch.
		dragView.setTranslationX(0);
		dragView.setTranslationY(0);
		dragView.setAlpha(1f);
		dragView = null;
		dragPosition = INVALID_POSITION;
		invalidate();
	}

	/**
	 * Draws the dragged item last, so it stays above the others.
	 */
	@Override
	protected int getChildDrawingOrder(int childCount, int i) {
		// indexOfChild gives -1 if the dragged view is no longer a child, and then the normal
		// order is used.
		int dragIndex = dragView != null ? indexOfChild(dragView) : -1;
		if (dragIndex < 0) {
			return i;
		}
		if (i == childCount - 1) {
			return dragIndex;
		}
		// With 5 children and dragIndex 1, draw slots 0 to 4 map to children 0, 2, 3, 4, 1.
		return i >= dragIndex ? i + 1 : i;
	}
}
