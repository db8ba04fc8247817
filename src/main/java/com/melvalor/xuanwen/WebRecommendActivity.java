/*
 * Shows a web page loaded from the channel URL, with a floating recommend bar that invites friends
 * by SMS. onCreate hides unused parts of the shared dialog layout, prepares the bar's slide
 * animations and sends every touch on the inner WebView through a GestureDetector first. A
 * rightward fling and a click on the page view both lead to onBackPressed, which adds a custom
 * exit transition. Vertical scrolls slide the bar out or back in, and isRecommendBarShown keeps
 * each animation from restarting on every scroll event.
 */
package com.melvalor.xuanwen;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.melvalor.manager.AppChannelManager;
import com.test.R;
import com.wgf.util.LogUtil;
import com.wgf.util.ToastUtils;

public class WebRecommendActivity extends BaseActivity implements
		View.OnClickListener {
	private static final String TAG = "WebRecommendActivity";

	private PullToRefreshWebView webView = null;
	private TextView recommend = null;
	private ProgressBar progressBar = null;
	private GestureDetector detector = null;
	private Animation animRecommendBarOut = null;
	private Animation animRecommendBarIn = null;
	private boolean isRecommendBarShown = true;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Called after super so that this animation replaces the default one for the finishing
		// activity.
		overridePendingTransition(R.anim.zoom_enter, R.anim.push_right_out);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.page:
			onBackPressed();
			break;
		case R.id.video_flag:// 推荐好友
			try {
				// The message joins the app name and the same channel URL the page loads, so the
				// friend receives a download link.
				String smsBody = "我正在使用【"
						+ getResources().getString(com.melvalor.kaoke.a69.R.string.app_name)
						+ "】客户端，快来和我互动吧，客户端下载地址：  "
						+ AppChannelManager.getInstance(getApplicationContext())
								.getChannelUrl() + " ";
				Intent smsIntent = new Intent(Intent.ACTION_VIEW);
				smsIntent.putExtra("sms_body", smsBody);
				smsIntent.setType("vnd.android-dir/mms-sms");
				// With no SMS app installed, startActivity throws ActivityNotFoundException; the
				// catch logs it and shows a short toast instead of crashing.
				startActivity(smsIntent);
			} catch (Exception e) {
				LogUtil.e(TAG, "SMS APP not found", e);
				ToastUtils.showShort(getApplicationContext(), "此设备无短信功能");
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSwipeBackEnable(false);
		setContentView(R.layout.dialog_base);
		findViewById(R.id.page).setOnClickListener(this);
		findViewById(com.melvalor.kaoke.a69.R.id.separation_line).setVisibility(View.GONE);
		findViewById(R.id.top_panel).setVisibility(View.GONE);
		progressBar = (ProgressBar) findViewById(R.id.pull_to_refresh_progress);
		recommend = (TextView) findViewById(R.id.video_flag);
		recommend.setVisibility(View.VISIBLE);
		recommend.setOnClickListener(this);
		animRecommendBarOut = AnimationUtils.loadAnimation(this,
				R.anim.push_bottom_out);
		// fillAfter keeps the bar at the animation's end position; without it the bar would snap
		// back after sliding out.
		animRecommendBarOut.setFillAfter(true);
		animRecommendBarIn = AnimationUtils
				.loadAnimation(this, R.anim.push_up_in);
		animRecommendBarIn.setFillAfter(true);
		detector = new GestureDetector(this,
				new GestureDetector.OnGestureListener() {
					@Override
					public boolean onDown(MotionEvent arg0) {

						// Returning false leaves the down event unconsumed, so the WebView still
						// receives it and can scroll.
						return false;
					}

					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2,
							float velocityX, float velocityY) {
						boolean isBack = false;
						// Goes back only on a rightward swipe wider than 180 px, e.g. from x=100
						// to x=320 (220 px); a leftward or shorter fling returns false and passes
						// through.
						if (Math.abs(e1.getX() - e2.getX()) > 180
								&& e2.getX() > e1.getX()) {
							onBackPressed();
							isBack = true;
						}
						return isBack;
					}

					@Override
					public void onLongPress(MotionEvent e) {

					}

					@Override
					public boolean onScroll(MotionEvent e1, MotionEvent e2,
							float distanceX, float distanceY) {
						// A finger moving up (end y above start y) hides the bar and moving down
						// shows it; the flag check makes each direction animate only once.
						if (e1.getY() > e2.getY() && isRecommendBarShown) {
							isRecommendBarShown = false;
							recommend.startAnimation(animRecommendBarOut);
						} else if (e1.getY() < e2.getY()
								&& !isRecommendBarShown) {
							isRecommendBarShown = true;
							recommend.startAnimation(animRecommendBarIn);
						}
						// Scrolls are never consumed here, so the page keeps scrolling under the
						// bar.
						return false;
					}

					@Override
					public void onShowPress(MotionEvent e) {

					}

					@Override
					public boolean onSingleTapUp(MotionEvent arg0) {

						return false;
					}
				});
		webView = (PullToRefreshWebView) findViewById(R.id.scrollview);
		webView.setMode(PullToRefreshBase.Mode.DISABLED);
		webView.getRefreshableView().getSettings().setJavaScriptEnabled(true);
		webView.getRefreshableView().setWebViewClient(new WebViewClient() {
			// The progress bar is visible from onPageStarted until onPageFinished, so it covers
			// every navigation, including links followed below.
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				progressBar.setVisibility(View.GONE);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the link in this same view and returning true keeps navigation inside
				// the activity instead of handing the URL to another app.
				view.loadUrl(url);
				return true;
			}
		});
		webView.getRefreshableView().setOnTouchListener(
				new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Returning the detector's result means a consumed fling is not also
						// passed on to the WebView.
						return detector.onTouchEvent(event);
					}
				});
		webView.getRefreshableView()
				.loadUrl(
						AppChannelManager
								.getInstance(getApplicationContext())
								.getChannelUrl());
	}
}
