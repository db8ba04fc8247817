/*
 * Web page screen opened from a push. onNewIntent routes the "url" extra. A blank url goes back, a
 * media file is handed to VideoPlayerActivity, and anything else reloads the web view from
 * scratch. Back walks the web view's history before leaving to MainActivity.
 */
package com.melvalor.xuanwen;

import android.content.Intent;
import android.os.Bundle;

import com.test.R;
import com.wgf.util.CommonUtil;

public class PushWebDisplayActivity extends WebDisplayActivity {

	private static final String TAG = "PushWebDisplayActivity";

	@Override
	public void onBackPressed() {
		// Ends any pull-to-refresh state before stepping back one page.
		if (webView != null && webView.getRefreshableView().canGoBack()) {
			webView.onRefreshComplete();
			webView.getRefreshableView().goBack();
		} else {
			openActivity(MainActivity.class);
			overridePendingTransition(R.anim.zoom_enter, R.anim.push_right_out);
			defaultFinish();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			url = bundle.getString("url");
			if (CommonUtil.isBlank(url)) {
				// This back call still moves through web history first if the view can go back.
				onBackPressed();
			} else if (url.endsWith(".mp4") || url.endsWith(".3gp") || url.endsWith(".mp3")) {
				Bundle bundle2 = new Bundle();

				bundle2.putString("video", url);

				// Passes the url under the same "video" key the player reads, then finishes this
				// screen.
				openActivity(VideoPlayerActivity.class, bundle2);
				overridePendingTransition(R.anim.push_left_in, R.anim.zoom_exit);

				defaultFinish();
			} else {
				// The page is blanked and history cleared before the new url loads, so back
				// navigation does not step into pages from an earlier push.
				webView.getRefreshableView().loadUrl("about:blank");
				webView.getRefreshableView().clearHistory();
				webView.getRefreshableView().loadUrl(url);

			}

		} else {
			onBackPressed();
		}
	}

}
