/*
 * Shows one article in a WebView by loading a local HTML page and pushing article JSON into it
 * through the page's JavaScript `insertContent` function. After the page finishes loading, the
 * JSON comes from the launching intent's extras, or else from a network fetch on a worker thread.
 * Either way it reaches `handler` as a two-element status/body array. The page calls back through
 * the `external` bridge to switch articles, play a video or open image galleries, and each call is
 * posted to `handler` so it runs on the main thread. The gallery openers read image arrays from
 * `object`, the most recently injected article. The bottom bar opens and closes a comment input
 * panel, which the back key collapses before leaving the screen.
 */
package com.melvalor.xuanwen;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.melvalor.xuanwen.http.APIHttpClientConnection;
import com.melvalor.xuanwen.test.ArticleManager;
import com.melvalor.xuanwen.test.ShareManager;
import com.test.R;
import com.wgf.manager.ResultManager;
import com.wgf.util.CommonUtil;
import com.wgf.util.LogUtil;
import com.wgf.util.ToastUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentViewActivity extends BaseActivity {

	private static final String TAG = "ContentViewActivity";
	private WebView webView = null;
	private StringBuilder sb = new StringBuilder();
	/**
	 * Holds the article JSON from the last "OK" message; `openGallery` and `openImgGroup` read
	 * from it, and it stays null until the first article arrives.
	 */
	private JSONObject object = null;
	private String id;

	/**
	 * Selects which manager `showContent` consults; it starts as `SIMPLE_CONTENT` and nothing in
	 * this class reassigns it.
	 */
	private String flag = SIMPLE_CONTENT;
	public static final String SIMPLE_CONTENT = "simple_content";
	public static final String ARTICLE_CONTENT = "article_content";
	public static final String SHARE_CONTENT = "share_content";
	public static final String PUB_CONTENT = "pub_content";

	/**
	 * Created on the main thread, so both `handleMessage` and runnables posted to it run there;
	 * `msg.obj` is always a String array holding a status ("OK" or otherwise) and either the
	 * article JSON or a message to show.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			String[] arr = (String[]) msg.obj;
			if (arr[0].equals("OK")) {
				try {
					object = new JSONObject(arr[1]);
					JSONObject imgSet = object.optJSONObject("imageset");
					// Resets the scroll position so an article swapped in by `changeArticle`
					// starts at its top instead of where the previous one was left.
					webView.scrollTo(0, 0);
					LogUtil.i(TAG, object.toString());
					// The JSON text becomes an object literal argument in a javascript: URL. Such
					// URLs are percent-decoded before they run, so each "%" is escaped to "%25";
					// for example "50%" stays "50%" instead of being read as an escape.
					webView.loadUrl("javascript:insertContent(" + object.toString().replace("%", "%25") + ",1,16)");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				// On any status other than "OK", the second element is shown as the error text.
				ToastUtils.showLong(getApplicationContext(), arr[1]);
			}
		}
	};

	/**
	 * Opens `GalleryActivity` in `IMG_SET` mode at the first image, using the `imageset.images`
	 * array of the current article serialized to a string for the Bundle.
	 */
	private void openGallery() {
		JSONArray jsonArray = object.optJSONObject("imageset").optJSONArray("images");
		Bundle bundle = new Bundle();
        bundle.putString("imageset", jsonArray.toString());
        bundle.putInt("imageindex", 0);
        bundle.putInt("imageflag", GalleryActivity.IMG_SET);
        openActivity(GalleryActivity.class, bundle);
	}

	/**
	 * Opens the article's top-level `images` array in `IMG_GROUP` mode, starting at the index the
	 * page reported for the tapped picture.
	 */
	private void openImgGroup(int index) {
		JSONArray jsonArray = object.optJSONArray("images");
		Bundle bundle = new Bundle();
        bundle.putString("imageset", jsonArray.toString());
        bundle.putInt("imageindex", index);
        bundle.putInt("imageflag", GalleryActivity.IMG_GROUP);
        openActivity(GalleryActivity.class, bundle);
	}

	private void openVideo(String url) {
		Bundle bundle = new Bundle();
        bundle.putString("video", url);
        openActivity(VideoPlayerActivity.class, bundle);
	}
	
	/**
	 * Fetches the article with the given id on a worker thread, because network calls may not run
	 * on the main thread. The result goes through the same `handler` path as the first load,
	 * replacing the page content.
	 */
	private void showArticle(final int id) {
		new Thread(new Runnable() {
			@Override
			public void run() {
					String[] arr = APIHttpClientConnection.getFromUrl(getApplicationContext(), "https://iapi.content.example/iapi/article/"+id+"/");
					Message message = new Message();
					message.obj = arr;
					handler.sendMessage(message);
			}
		}).start();
	}

	/**
	 * Dispatches on `flag` to the matching manager; the `SIMPLE_CONTENT` and `PUB_CONTENT`
	 * branches do nothing, and no return value here is used.
	 */
	private void showContent(String id) {
		ResultManager.createFailData("error");
		if (flag.equals(SIMPLE_CONTENT)) {
			
		} else if (flag.equals(ARTICLE_CONTENT)) {
			ArticleManager.getInstance(this).getChildById(id);
		} else if (flag.equals(SHARE_CONTENT)) {
			ShareManager.getInstance(this).getChildById(id);
		} else if (flag.equals(PUB_CONTENT)) {
			
		}
	}

	/**
	 * While the comment panel is open, back clears the typed text, hides the emotion panel and
	 * restores the underline bar, rather than leaving the activity.
	 */
	public void onBackPressed() {
		if (findViewById(R.id.add_extra).getVisibility() == View.VISIBLE) {
			((EditText)findViewById(R.id.send_comment)).setText(null);
			findViewById(R.id.emotion).setVisibility(View.GONE);
			findViewById(R.id.underline).setVisibility(View.VISIBLE);
			findViewById(R.id.add_extra).setVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contentview);
		findViewById(R.id.add_to_msg).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openActivity(CommentListActivity.class);
			}
		});
		webView = (WebView) findViewById(R.id.share);
		// Content is injected only after the page has loaded, so that `insertContent` is already
		// defined when the javascript: URL runs.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				LogUtil.i(TAG, "onPageFinished");
				// When extras are present, the passed JSON is wrapped as an "OK" result and
				// handled without any network request.
				Bundle bundle = getIntent().getExtras();
				if (bundle != null) {
					id = bundle.getString("id");
					String[] arr = {"OK", bundle.getString("json")};
					Message message = new Message();
					message.obj = arr;
					handler.sendMessage(message);
				} else {
					// With no extras, a fixed article is fetched instead.
					new Thread(new Runnable() {
						@Override
						public void run() {
								String[] arr = APIHttpClientConnection.getFromUrl(getApplicationContext(), "https://iapi.content.example/iapi/article/16027/");
								Message message = new Message();
								message.obj = arr;
								handler.sendMessage(message);
						}
					}).start();
				}
			}
		});
		webView.setWebChromeClient(new WebChromeClient());
		// Bridge methods are invoked off the main thread, so each one only posts its work to
		// `handler`; the page reaches this object as `external`.
		webView.addJavascriptInterface(new Object() {
		    @JavascriptInterface
		    public void changeArticle(final int id) {
		    	handler.post(new Runnable() {
					@Override
					public void run() {
						LogUtil.i(TAG, id+"");
						showArticle(id);
					}
				});
		    }
		    @JavascriptInterface
		    public void playVideo(final String url) {
		    	handler.post(new Runnable() {
					@Override
					public void run() {
						openVideo(url);
					}
				});
		    }
		    @JavascriptInterface
		    public void showImgset() {
		    	handler.post(new Runnable() {
					@Override
					public void run() {
						openGallery();
					}
				});
		    }
		    @JavascriptInterface
		    public void showPic(final int index) {
		    	handler.post(new Runnable() {
					@Override
					public void run() {
				        openImgGroup(index);
					}
				});
		    }
		}, "external");
		// JavaScript must be enabled before the page loads, or neither `insertContent` nor the
		// bridge calls would run.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl("file:///android_asset/bb.html");
		// Opens the comment panel in place of the underline bar and toggles the soft keyboard for
		// typing.
		findViewById(R.id.to_pub).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.underline).setVisibility(View.GONE);
				findViewById(R.id.add_extra).setVisibility(View.VISIBLE);
				InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);  
			}
		});
		findViewById(R.id.comment_extra).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openActivity(CommentListActivity.class);
			}
		});
		findViewById(R.id.comment_content).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hides the keyboard first, so the emotion panel is not shown alongside it.
				CommonUtil.hideSoftInput(ContentViewActivity.this);
				if (findViewById(R.id.emotion).getVisibility() == View.VISIBLE) {
					findViewById(R.id.emotion).setVisibility(View.GONE);
				} else {
					findViewById(R.id.emotion).setVisibility(View.VISIBLE);
				}
			}
		});
		((EditText) findViewById(R.id.send_comment)).setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(android.view.View v, boolean hasFocus) {
				// Gaining focus hides the emotion panel, so that it and the keyboard are never
				// both open.
				if (hasFocus) {
					findViewById(R.id.emotion).setVisibility(View.GONE);
				}
			}
		});
		findViewById(R.id.i_like).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ToastUtils.showShort(getApplicationContext(), "加入收藏");
			}
		});
		findViewById(R.id.comment).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ToastUtils.showShort(getApplicationContext(), "分享");
			}
		});
		findViewById(R.id.pub_or_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ToastUtils.showShort(getApplicationContext(), "点赞");
			}
		});
	}
}
