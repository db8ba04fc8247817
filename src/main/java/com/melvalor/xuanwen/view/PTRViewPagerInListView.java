package com.melvalor.xuanwen.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

/**
 * 头部带ViewPager的下拉刷新列表：在ViewPager上横向拖动时，列表和外层（如频道的ViewPager）都不拦截，交给头部ViewPager
 */
public class PTRViewPagerInListView extends PullToRefreshListView {
	private float downX, downY;
	private boolean isOnPager = false;

	public PTRViewPagerInListView(Context context) {
		super(context);
	}

	public PTRViewPagerInListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			isOnPager = findPager(this, downX, downY);
			break;
		case MotionEvent.ACTION_MOVE:
			// 横向为主的拖动：列表、下拉和外层都不拦截
			if (isOnPager && Math.abs(ev.getX() - downX) > Math.abs(ev.getY() - downY)) {
				getRefreshableView().requestDisallowInterceptTouchEvent(true);
			}
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	/** (x,y)为v内坐标，该点下是否有可见的ViewPager */
	private static boolean findPager(View v, float x, float y) {
		if (v instanceof ViewPager) {
			return true;
		}
		if (!(v instanceof ViewGroup)) {
			return false;
		}
		ViewGroup group = (ViewGroup) v;
		for (int i = group.getChildCount() - 1; i >= 0; i--) {
			View child = group.getChildAt(i);
			float cx = x + group.getScrollX() - child.getLeft();
			float cy = y + group.getScrollY() - child.getTop();
			if (child.getVisibility() == View.VISIBLE && cx >= 0 && cy >= 0 && cx < child.getWidth()
					&& cy < child.getHeight() && findPager(child, cx, cy)) {
				return true;
			}
		}
		return false;
	}
}
