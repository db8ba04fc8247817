/*
 * Base activity that, after the parent setup, sets the swipe-back layout's edge size to a third of
 * the display width, e.g. 360 px on a 1080 px screen.
 */
package com.melvalor.xuanwen;

import android.os.Bundle;
import android.util.DisplayMetrics;

import com.wgf.activity.BaseSwipeBackFragmentActivity;

public class BaseActivity extends BaseSwipeBackFragmentActivity {

	private static final String TAG = "BaseMsgActivity";
	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		getSwipeBackLayout().setEdgeSize(dm.widthPixels/3);
	}
	
}
