/*
 * Shows the about page: hides the top panel, sets the page title and shows "v" followed by the
 * "version" metadata value, so a value of 1.2 displays "v1.2". Tapping the page area goes back.
 */
package com.melvalor.xuanwen;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melvalor.xuanwen.test.ApplicationManager;
import com.test.R;

/**
 * 关于：应用名称及版本
 */
public class AboutActivity extends BaseActivity {

	private static final String TAG = "AboutActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		findViewById(R.id.top_panel).setVisibility(View.GONE);
		((TextView) findViewById(R.id.desc)).setText("关于");
		((TextView) findViewById(R.id.acc_about_version)).setText("v" + ApplicationManager.getInstance(this).getMetaData("version"));

		findViewById(R.id.page).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Back navigation plays the zoom-enter / push-right-out pair, the same one the other pages
		// here use when returning.
		overridePendingTransition(R.anim.zoom_enter, R.anim.push_right_out);
	}
}
