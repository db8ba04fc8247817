/*
 * Shows any web page with a bottom bar for back, forward and stop-or-reload, or hands media URLs
 * straight to the video player. onCreate decides which path applies. initView wires the bar, a
 * gesture detector that slides the bar out on upward scrolls and back in on downward ones, and a
 * WebViewClient that tracks the current URL, the loading flag and the progress bar. Every page
 * start and finish calls checkWebViewState, so the bar icons follow the WebView's history and
 * loading state. Back steps through the WebView history first and closes the activity only when no
 * history is left.
 */
package com.melvalor.xuanwen;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.test.R;
import com.wgf.util.CommonUtil;
import com.wgf.util.LogUtil;

public class WebDisplayActivity extends BaseActivity implements View.OnClickListener{
	private static final String TAG = "WebDisplayActivity";
	private ImageButton btnGoback = null;
	private ImageButton btnGoforward = null;
	private ImageButton btnState = null;
	PullToRefreshWebView webView = null;
	private TextView title = null;
	private ProgressBar progressBar = null;
	private View bottomCtrlBar = null;
	private GestureDetector detector = null;
	private Animation animBottomBarOut = null;
	private Animation animBottomBarIn = null;
	private boolean isBottomBarShown = true;
	private boolean isLoading = false;
	
	protected String url = "";
	private String currentUrl = "";
	
	/**
	 * Each navigation button shows one image when its action is possible and another when it is
	 * not. btnState shows whether a click will stop the load or reload the page.
	 */
	private void checkWebViewState(){
		//检查模式
		if(webView.getRefreshableView().canGoBack()){
			btnGoback.setImageResource(R.drawable.ic_group_indicator_collap);
		}else{
			btnGoback.setImageResource(R.drawable.ic_gps);
		}
		if(webView.getRefreshableView().canGoForward()){
			btnGoforward.setImageResource(R.drawable.ic_head_default);
		}else{
			btnGoforward.setImageResource(R.drawable.ic_group_indicator_expan);
		}
		//状态
		if(isLoading){
			btnState.setImageResource(R.drawable.ic_hotcomment_selected);
		}else{
			btnState.setImageResource(R.drawable.ic_hotcomment_normal);
		}
	}
	
	private void initBottomBarAnim(){
		animBottomBarOut = AnimationUtils.loadAnimation(this, R.anim.push_bottom_out);
		// setFillAfter keeps the bar where the animation ends, because the view's visibility
		// itself is never changed.
		animBottomBarOut.setFillAfter(true);
		animBottomBarIn = AnimationUtils.loadAnimation(this, R.anim.push_up_in);
		animBottomBarIn.setFillAfter(true);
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
				// Content dragged upward (start y greater than current y) hides the bar, and
				// dragged downward shows it. isBottomBarShown makes each animation start once per
				// change of direction instead of on every scroll event. Returning false leaves the
				// scroll to the WebView.
				if(e1.getY()>e2.getY()&&isBottomBarShown){
					isBottomBarShown = false;
					bottomCtrlBar.startAnimation(animBottomBarOut);
				}else if(e1.getY()<e2.getY()&&!isBottomBarShown){
					isBottomBarShown = true;
					bottomCtrlBar.startAnimation(animBottomBarIn);
				}
				return false;
			}
			
			@Override
			public void onLongPress(MotionEvent e) {
				
			}
			
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2,
					float velocityX, float velocityY) {
				return false;
			}
			
			@Override
			public boolean onDown(MotionEvent e) {
				return false;
			}
		});
	}
	
	protected void initView(){
		
		//标题逻辑处理
		findViewById(R.id.page).setOnClickListener(this);
		findViewById(R.id.desc).setVisibility(View.VISIBLE);
		//去标题栏
		findViewById(com.melvalor.kaoke.a69.R.id.separation_line).setVisibility(View.GONE);
		findViewById(R.id.top_panel).setVisibility(View.GONE);
		//title
		this.title = (TextView)findViewById(R.id.desc);
		//progress
		this.progressBar = (ProgressBar)findViewById(R.id.pull_to_refresh_progress);
		//scroll view
		webView = (PullToRefreshWebView)findViewById(R.id.scrollview);
		webView.getRefreshableView().getSettings().setJavaScriptEnabled(true);
		//底部控制栏：后退、前进、刷新/停止，上滑隐藏、下滑显示
		btnGoback = (ImageButton)findViewById(R.id.pull_to_refresh_sub_text);
		btnGoforward = (ImageButton)findViewById(R.id.date);
		btnState = (ImageButton)findViewById(R.id.divider);
		bottomCtrlBar = findViewById(R.id.read_bottom_bar);
		bottomCtrlBar.setVisibility(View.VISIBLE);
		btnGoback.setOnClickListener(this);
		btnGoforward.setOnClickListener(this);
		btnState.setOnClickListener(this);
		initBottomBarAnim();
		webView.getRefreshableView().setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The detector only observes touches; returning false lets the WebView scroll and
				// handle clicks normally.
				detector.onTouchEvent(event);
				return false;
			}
		});
		webView.getRefreshableView().setWebViewClient(new WebViewClient(){

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Shows the page's document title, updated after each load finishes.
				title.setText(view.getTitle());
				isLoading = false;
				progressBar.setVisibility(View.GONE);
				checkWebViewState();
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				//记下当前页（含后退、前进到的页），再点刚离开的链接时照常打开
				currentUrl = url;
				progressBar.setVisibility(View.VISIBLE);
				isLoading = true;
				checkWebViewState();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true means this method loads every link itself. A link to a new URL is
				// loaded and becomes currentUrl, while a link to the URL already recorded as
				// current goes back one history step. On page B reached from A, a link to B
				// returns to A and a link to C loads C. A blank currentUrl or url always loads.
				if(CommonUtil.isBlank(currentUrl)||CommonUtil.isBlank(url)||!url.equals(currentUrl)){
					view.loadUrl(url);
					currentUrl = url;
				}else{
					view.goBack();
				}
				return true;
			}
			
		});
		//加载
		webView.getRefreshableView().loadUrl(url);
	}

	@Override
	public void onBackPressed() {
		// Ends any refresh state before stepping back. The history size and index are only logged.
		if(webView!=null&&webView.getRefreshableView().canGoBack()){
			webView.onRefreshComplete();
			WebBackForwardList list = webView.getRefreshableView().copyBackForwardList();
			LogUtil.i(TAG, list.getSize()+"");
			LogUtil.i(TAG, list.getCurrentIndex()+"");
			webView.getRefreshableView().goBack();
			return ;
		}
		super.onBackPressed();
		overridePendingTransition(R.anim.zoom_enter, R.anim.push_right_out);
	}

	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.page://返回
			onBackPressed();
			break;
		case R.id.pull_to_refresh_sub_text://上一页
			if(webView.getRefreshableView().canGoBack()){
				webView.getRefreshableView().goBack();
			}
			break;
		case R.id.date://下一页
			if(webView.getRefreshableView().canGoForward()){
				webView.getRefreshableView().goForward();
			}
			break;
		// One button stops a load in progress or reloads a finished page, matching the icon set by
		// checkWebViewState.
		case R.id.divider:	
			//状态
			if(isLoading){
				webView.getRefreshableView().stopLoading();
			}else{
				webView.getRefreshableView().reload();
			}
			break;
		default:
			
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Forwarding resume and pause lets the WebView restart and suspend its page work together
		// with the activity.
		webView.getRefreshableView().onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		webView.getRefreshableView().onPause();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_base);
		setSwipeBackEnable(false);
		Bundle bundle = getIntent().getExtras();
		if(bundle!=null){
			
			this.url = bundle.getString("url");
			// A blank url leaves nothing to show, and onBackPressed closes the activity because
			// webView is still null.
			if(CommonUtil.isBlank(this.url)){
				onBackPressed();
			}else if(this.url.endsWith(".mp4")||this.url.endsWith(".3gp")||this.url.endsWith(".mp3")){//视频合音频直接调用播放器
				// Media is recognised only by the case-sensitive ending of the URL. clip.mp3 opens
				// the player under the video key and this activity finishes, while clip.MP3 is
				// loaded as a page.
				Bundle b = new Bundle();
				b.putString("video", this.url);
				openActivity(VideoPlayerActivity.class, b);
				overridePendingTransition(R.anim.push_left_in,R.anim.zoom_exit);
				//关闭当前页面
				defaultFinish();
			}else{
				initView();
			}
		}else{
			onBackPressed();
		}

	}

}
