/*
 * Stand-in for the outside com.wgf utility library (not served by any registry): the layout that
 * lets a drag starting within the edge size from the left slide the screen away and close it.
 */
package com.wgf.activity;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class SwipeBackLayout extends FrameLayout {
	private final Activity activity;
	private boolean enableGesture = true;
	private int edgeSize;
	private float downX;
	private boolean dragging;

	public SwipeBackLayout(Activity activity) {
		super(activity);
		this.activity = activity;
		this.edgeSize = (int) (20 * activity.getResources().getDisplayMetrics().density);
	}

	public void setEdgeSize(int size) {
		edgeSize = size;
	}

	public void setEnableGesture(boolean enable) {
		enableGesture = enable;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!enableGesture) return false;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			dragging = downX <= edgeSize && ev.getX() - downX > 10 * getResources().getDisplayMetrics().density;
			break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!dragging || getChildCount() == 0) return super.onTouchEvent(ev);
		View content = getChildAt(0);
		float dx = Math.max(0, ev.getX() - downX);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			content.setTranslationX(dx);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			if (dx > getWidth() / 3) {
				activity.finish();
			} else {
				content.setTranslationX(0);
			}
			break;
		}
		return true;
	}
}
