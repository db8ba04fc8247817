package com.melvalor.xuanwen.view.waterfall;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.handmark.pulltorefresh.library.R;

/**
 * 可下拉刷新的瀑布流：内容视图为MyScrollView
 */
public class MyPtrScrollView extends PullToRefreshScrollView {

	public MyPtrScrollView(Context context) {
		super(context);
	}

	public MyPtrScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ScrollView createRefreshableView(Context context, AttributeSet attrs) {
		MyScrollView scrollView = new MyScrollView(context, attrs);
		scrollView.setId(R.id.scrollview);
		return scrollView;
	}
}
