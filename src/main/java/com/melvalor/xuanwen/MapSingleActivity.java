/*
 * Shows a map web page in a WebView, marks a point given by the "longa" and "lat" intent extras,
 * and on request marks the device's own position from the Baidu location client. The page calls
 * back through the JsInterface bridge, registered as "external". Once the map reports it has
 * loaded, the author's mark is placed first and then a location fix is started. Each fix is handed
 * back to the page through showMyCoor, after which the client is stopped. Back presses are passed
 * to the page's GoBack function instead of closing the activity directly.
 */
package com.melvalor.xuanwen;

import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.melvalor.manager.AppChannelManager;
import com.melvalor.xuanwen.entity.WebAppEntity;
import com.test.R;
import com.wgf.util.LogUtil;
import com.wgf.util.ToastUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

public class MapSingleActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "MapSingleActivity";
	private WebView webView = null;
	/**
	 * Stops repeated requests from the page from restarting the client while a fix is pending. It
	 * is cleared when a fix arrives or when onPause stops the client.
	 */
	private boolean isPositioning = false;// 当前是否正在定位
	
	private boolean isLoaded = false;
	/**
	 * Raw strings from the intent extras. They go through toJsNumber before being put into a
	 * javascript: URL.
	 */
	private String lat,longa;

	/**
	 * Bridge methods are called by page script off the UI thread, so each one posts its work with
	 * runOnUiThread before touching views or the WebView.
	 */
	private class JsInterface {

		@JavascriptInterface
		public void web_finish() {
			runOnUiThread(new Runnable() {
				public void run() {
					defaultFinish();
					overridePendingTransition(R.anim.zoom_enter, R.anim.push_right_out);
				}
			});
		}

		// 开始定位
		@JavascriptInterface
		public void web_get_location(String id) {
			// The page triggers this, directly or via the call in web_map_hasloaded. The id
			// argument is ignored.
			runOnUiThread(new Runnable() {
				public void run() {
					if (!isPositioning) {
						isPositioning = true;
						locationClient.start();
					}
				}
			});
		}

		@JavascriptInterface
		public void web_map_copyroute(final String info) {
			runOnUiThread(new Runnable() {
				public void run() {
					String finalstring="";
					try {
						 // If decoding throws, finalstring stays empty and an empty string is
						 // copied to the clipboard.
						 finalstring =   URLDecoder.decode(info,"utf-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
					cmb.setText(finalstring);
					ToastUtils.showShort(getApplicationContext(), "已复制到剪贴板");
				}
			});
		}
		// 地图加载完毕后调用
		@JavascriptInterface
		public void web_map_hasloaded(String id) {
			runOnUiThread(new Runnable() {
				public void run() {
					// 在地图上标出文章作者位置
					if (webView != null) {
						// Longitude is passed before latitude, which is the same order showMyCoor
						// receives from the fix.
						webView.loadUrl("javascript:addMark(" + toJsNumber(longa) + "," + toJsNumber(lat) + ")");
						// Location is started through the bridge only after the author's mark, so
						// the device position is always requested second.
						webView.loadUrl("javascript:window.external.web_get_location('')");
					}
				}
			});
		}
	
	}

	private LocationClient locationClient = null;

	/**
	 * Turns an extra into a JavaScript number literal. For example, " 116.4 " becomes "116.4".
	 * Null or non-numeric text such as "abc" becomes the literal null, so raw text is never
	 * spliced into the script.
	 */
	private static String toJsNumber(String value) {
		if (value == null) {
			return "null";
		}
		try {
			return String.valueOf(Double.parseDouble(value.trim()));
		} catch (NumberFormatException e) {
			return "null";
		}
	}

	private void initView() {
		TextView title = (TextView) findViewById(R.id.desc);

		findViewById(R.id.page).setOnClickListener(this);
		findViewById(com.melvalor.kaoke.a69.R.id.separation_line).setVisibility(View.GONE);
		findViewById(R.id.top_panel).setVisibility(View.GONE);

		webView = (WebView) findViewById(R.id.phone);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every link opens inside this same WebView rather than being handed to another
				// app.
				view.loadUrl(url);
				return true;
			}
		});
		webView.setWebChromeClient(new WebChromeClient());
		// The page reaches these methods as window.external.*, the same name used by the script
		// call in web_map_hasloaded.
		webView.addJavascriptInterface(new JsInterface(), "external");
		webView.getSettings().setJavaScriptEnabled(true);

		List<WebAppEntity> webapps = AppChannelManager.getInstance(getApplicationContext()).getWebAppTypes();

		// 规划路线 地图
		String url = "";
		for (WebAppEntity webAppEntity : webapps) {
			if (webAppEntity.systitle.equals("map")) {
				// Inserts "route/" before the query. For example, "x?channel_id=5" becomes
				// "xroute/?channel_id=5". If no entry has systitle "map", the empty string is
				// loaded.
				url = webAppEntity.getUrl(getApplicationContext()).replace("?channel_id=", "route/?channel_id=");
				break;
			}
		}
		LogUtil.i(TAG, url);
		webView.loadUrl(url);
	}

	@Override
	public void onBackPressed() {
		if (webView != null) {
			// Navigation is left to the page here. The activity is closed by web_finish, not by
			// this method.
			webView.loadUrl("javascript:GoBack()");
		} else {
			super.onBackPressed();
			overridePendingTransition(R.anim.zoom_enter, R.anim.push_right_out);
		}
	}

	// 点击事件
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.page:
			onBackPressed();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msglist);
		setSwipeBackEnable(false);
		
		Bundle bundle = getIntent().getExtras();

		if (bundle != null) {
			longa = bundle.getString("longa");
			lat = bundle.getString("lat");
			initView();

			// The client exists only when extras were present, which is why onPause checks it for
			// null.
			locationClient = new LocationClient(getApplicationContext()); // 声明LocationClient类
			LocationClientOption option = new LocationClientOption();
			option.setOpenGps(true); // 打开gps
			option.setCoorType("bd09ll"); // 设置坐标类型
			locationClient.setLocOption(option);

			locationClient.registerLocationListener(new BDLocationListener() {
				@Override
				public void onReceiveLocation(BDLocation location) { // 定位完成后调用
					// Runs once per start(). The client is stopped right after a fix, so each page
					// request yields one position.
					if (webView != null) {
						// 在地图上标出当前位置
						webView.loadUrl("javascript:showMyCoor(" + 
								location.getLongitude() + "," + location.getLatitude() + ")");
					}
					// 关闭定位
					if (locationClient.isStarted()) {
						locationClient.stop();
					}
					isPositioning = false;
				}

				@Override
				public void onReceivePoi(BDLocation location) {
				}
			});
		} else {
			// initView was not run, so webView is null and onBackPressed takes its else branch,
			// closing the activity.
			onBackPressed();
		}
	}
	
	//暂停，停止定位
			@Override
			protected void onPause() {
				super.onPause();
				if (locationClient != null && locationClient.isStarted()) {
					locationClient.stop();
					isPositioning = false;
				}
			}
	@Override
	protected void onResume() {
		super.onResume();
	}
}
