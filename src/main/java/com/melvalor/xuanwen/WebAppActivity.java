/*
 * Hosts one web page in a pull-to-refresh WebView and lets the page drive the native side through
 * a JavaScript bridge named external. onCreate reads url and title from the launching extras and
 * creates handler before calling initView. initView then wires the gestures, the bridge and the
 * chrome client, copies the stored cookie into the WebView and loads the page. Back presses and
 * right swipes are forwarded to the page's GoBack function instead of closing the activity, so the
 * activity closes when the page calls web_finish or when the page view is long-pressed. Bridge
 * calls arrive off the main thread and are handed to it before they touch views or start
 * activities.
 */
package com.melvalor.xuanwen;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.melvalor.xuanwen.entity.UserEntity;
import com.melvalor.xuanwen.test.DialogManager;
import com.melvalor.xuanwen.test.UserManager;
import com.test.R;
import com.wgf.util.LogUtil;
import com.wgf.util.ToastUtils;

import java.util.Date;

public class WebAppActivity extends BaseActivity{

	private static final String TAG = "WebAppActivity";
	private PullToRefreshWebView webView = null;
	private GestureDetector detector = null;
	private String url = "";
	private String title = "";
	private Handler handler = null; 
	/**
	 * Needs url, title and handler already set by onCreate: the bridge methods post to handler,
	 * and both the cookie sync and loadUrl use url.
	 */
	private void initView(){
		//手势
		detector = new GestureDetector(this, new GestureDetector.OnGestureListener() {
			
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return false;
			}
			
			@Override
			public void onShowPress(MotionEvent e) {
				
			}
			
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2,
					float distanceX, float distanceY) {
				return false;
			}
			
			@Override
			public void onLongPress(MotionEvent e) {
				
			}
			
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2,
					float velocityX, float velocityY) {
				LogUtil.i(TAG, e1.getX()+" "+e2.getX());
				boolean consume = false;
				// A fling counts as back only when it travels more than 180 pixels to the right.
				// From x=100 to x=320 the distance is 220, so onBackPressed runs and the event is
				// consumed; the same distance to the left is ignored.
				if(Math.abs(e1.getX()-e2.getX())>180&&e2.getX()>e1.getX()){
					consume = true;
					onBackPressed();
				}
				return consume;
			}
			
			@Override
			public boolean onDown(MotionEvent e) {
				return false;
			}
		});
		findViewById(R.id.page).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// A long press skips the page's GoBack handling and closes the activity directly with the
		// exit animation.
		findViewById(R.id.page).setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View view) {
				defaultFinish();
				WebAppActivity.this.overridePendingTransition(R.anim.zoom_enter, R.anim.push_right_out);
				return true;
			}
		});
		findViewById(com.melvalor.kaoke.a69.R.id.separation_line).setVisibility(View.GONE);
		//标题
		findViewById(R.id.top_panel).setVisibility(View.GONE);
		findViewById(R.id.top_panel).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		findViewById(R.id.desc).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.desc)).setText(title);
		webView = (PullToRefreshWebView)findViewById(R.id.scrollview);
		// Pull-to-refresh starts disabled, and only the page can switch it on through
		// web_set_refresh_enable.
		webView.setMode(PullToRefreshBase.Mode.DISABLED);
		//js方法
		class External{
			/**
			 * WebView runs JavaScript interface methods on a background thread, so the mode change
			 * is moved to the UI thread. Any value other than the exact string true disables
			 * refresh.
			 */
			@JavascriptInterface
			public void web_set_refresh_enable(String param){
				final String canRefresh = param;
				WebAppActivity.this.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if(canRefresh.equals("true")){
							webView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
						}else{
							webView.setMode(PullToRefreshBase.Mode.DISABLED);
						}
					}
				});
			}
			
			/**
			 * 返回事件
			 * */
			@JavascriptInterface
			public void web_finish(){
				WebAppActivity.this.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						defaultFinish();
						WebAppActivity.this.overridePendingTransition(R.anim.zoom_enter, R.anim.push_right_out);
					}
				});
			}
			
			/**
			 * 显示文章
			 * */
			@JavascriptInterface
			public void web_show_pub(String pub_id){
				final String p_id = pub_id;
				// handler was created on the main thread in onCreate, so the new activity is
				// opened from the main thread.
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						showPublication(p_id);
					}
				});
			}
			
			@JavascriptInterface
			public void web_http_proxy(){
				
			}
			/**
			 * 播放音频
			 * */
			@JavascriptInterface
			public void web_show_audio(String param){
				final String url = param;
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						openVideo(url);
					}
				});
			}
			
			/**
			 * 获取位置信息
			 * **/
			@JavascriptInterface
			public void web_get_location(String param){
				
			}
			
			/**
			 * 获取用户名字
			 * */
			@JavascriptInterface
			public void web_get_user_name(String param){
				// param is the name of a page function. setUserInfo answers by calling that
				// function with the name instead of returning a value, and that call has to run on
				// the UI thread.
				final String name = param;
				WebAppActivity.this.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						//用户名
						setUserInfo(name);
					}
				});
			}
			
			/**
			 * 播放视频
			 * */
			@JavascriptInterface
			public void web_show_video(String param){
				final String url = param;
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						openVideo(url);
					}
				});
			}
			
		}
		
		// Exposes the bridge to page scripts under the name external. JavaScript is enabled on the
		// next line so those scripts can run.
		webView.getRefreshableView().addJavascriptInterface(new External(), "external");
		webView.getRefreshableView().getSettings().setJavaScriptEnabled(true);
		webView.getRefreshableView().setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Reaching 100 percent ends the refreshing state shown by the pull-to-refresh
                // header.
                if (newProgress == 100) webView.onRefreshComplete();
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Alerts become short toasts. The result is confirmed at once and true is
                // returned, so the WebView shows no dialog of its own and the page's alert call
                // returns.
                ToastUtils.showShort(getApplicationContext(), message);
                result.confirm();
                return true;
            };

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult myResult) {
            	//调用dialog，点击确定，执行confirm()，点击取消，执行cancel()
            	DialogManager.createDialog(WebAppActivity.this, new DialogManager.DialogClickListener(){

					@Override
					public void onClick() {
						myResult.confirm();
					}},"确定",new DialogManager.DialogClickListener(){


					@Override
					public void onClick() {
						myResult.cancel();
					}
            		
            	},"取消",message,new DialogInterface.OnCancelListener(){

					@Override
					public void onCancel(DialogInterface dialog) {
						myResult.cancel();
					}
            		
            	});
                // Every way out of the dialog (OK, cancel or dismissing it) resolves myResult, and
                // the page's confirm() call waits on that result. Returning true tells the WebView
                // that this handler owns the dialog.
                return true;
            }
        });
		//增加返回手势
		webView.getRefreshableView().setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Only a consumed fling returns true here, which keeps that touch from the
				// WebView; every other event still reaches scrolling and taps.
				return detector.onTouchEvent(event);
			}
		});
		//同步cookie
		synCookies(this, url);
		//加载页面
		webView.getRefreshableView().loadUrl(url);
	
	}
	/**
	 * 播放视频
	 * */
	private void openVideo(String url){
		// Serves both audio and video: the URL is passed to VideoPlayerActivity under the key
		// video.
		Bundle bundle = new Bundle();
		bundle.putString("video", url);
		openActivity(VideoPlayerActivity.class, bundle);
	}
	
	
	/**
	 * 返回用户信息
	 * **/
	private void setUserInfo(String func){
		UserEntity user = UserManager.getInstance(getApplicationContext()).getUser();
		//转义用户名，避免破坏js字符串
		String name = user.username == null ? null : user.username.replace("\\", "\\\\").replace("'", "\\'");
		// Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
		// are not doubled again. With func showName and username O'Neil this loads
		// javascript:showName('O\'Neil'), and a null username reaches the page as the text null.
		this.webView.getRefreshableView().loadUrl("javascript:"+func+"('"+name+"')");
	}
	
	/**
	 * 显示文章内容
	 * **/
	private void showPublication(String id){
		Bundle bundle = new Bundle();
		bundle.putString("id", id);
		openActivity(PubViewActivity.class, bundle);
		// The exit animation is applied after the new activity is started.
		overridePendingTransition(R.anim.push_left_in,R.anim.zoom_exit);
	}
	
	/**
	 * 同步cookie
	 * @param context
	 * @param url
	 */
	 public static void synCookies(Context context, String url){  
		 	//强制创建cookiesynmanager
		 	CookieSyncManager.createInstance(context);
	        CookieManager cookieManager = CookieManager.getInstance();  
	        cookieManager.setAcceptCookie(true);
	        // createInstance above has to run before CookieSyncManager.getInstance() is used at
	        // the end. Session cookies (those without an expiry) are cleared before the stored
	        // cookie is set.
	        cookieManager.removeSessionCookie();
	        //从配置文件里段获取cookie值
	        SharedPreferences settings = context.getSharedPreferences("cookies",Context.MODE_PRIVATE);
	        String name = settings.getString("name", "");
	        String value = settings.getString("value", "");
	        String domain = settings.getString("domain", "");
	        String path = settings.getString("path", "");
	        // When no expiry was saved, the current time is used, formatted as a GMT date string.
	        String expires = settings.getString("expiry", new Date().toGMTString());
	        int version = settings.getInt("version", 0);
	        // With stored name sid, value abc and path / the string becomes sid=abc;
	        // expires=<date>; path=/; domain= and it is attached to the page's url.
	        cookieManager.setCookie(url, name+"="+value+"; expires="+expires+"; path="+path+"; domain= ");  
	        // Flushes the cookie to storage before initView loads the page.
	        CookieSyncManager.getInstance().sync();
	    }

	@Override
	public void onBackPressed() {
		// Once the view exists, back is handed to the page's GoBack function and the activity
		// stays open. It closes here only when initView never ran.
		if(webView!=null){
			//回退前执行的方法
			webView.getRefreshableView().loadUrl("javascript:GoBack()");
		}else{
			super.onBackPressed();
			overridePendingTransition(R.anim.zoom_enter, R.anim.push_right_out);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_base);
		setSwipeBackEnable(false);
		// Without extras there is no url, so the activity closes at once. A missing url or title
		// key inside the extras gives null.
		Bundle bundle = getIntent().getExtras();
		if(bundle!=null){
			this.url = bundle.getString("url");
			this.title = bundle.getString("title");
			this.handler = new Handler();
			initView();
		}else{
			defaultFinish();
		}
	}
}
