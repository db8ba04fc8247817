/*
 * Shows one article inside a WebView that first loads a local HTML page and, once that page
 * finishes, fetches the article by id on a worker thread and hands the result to a Handler on the
 * main thread. The article's ctype.systitle decides the next step: the content is loaded as base64
 * HTML, it is injected through the page's insertContent function, or the article goes to
 * OpenContentManager and this screen closes. The page calls back through an object registered as
 * "external" to open video, maps, links, forms and pictures, or to switch articles. Bottom-bar
 * buttons open popups for sharing, deleting, details and brightness/font settings, and those
 * settings persist in the "content_property" preferences.
 */
package com.melvalor.xuanwen;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Base64;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melvalor.manager.AppChannelManager;
import com.melvalor.xuanwen.entity.ArticleEntity;
import com.melvalor.xuanwen.entity.WebAppEntity;
import com.melvalor.xuanwen.sinaweibo.SinaWeiboActivity;
import com.melvalor.xuanwen.test.ApplicationManager;
import com.melvalor.xuanwen.test.ArticleManager;
import com.melvalor.xuanwen.test.DialogManager;
import com.melvalor.xuanwen.test.OpenContentManager;
import com.melvalor.xuanwen.test.UserManager;
import com.melvalor.xuanwen.wechat.WechatManager;
import com.test.R;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.CommonUtil;
import com.wgf.util.LogUtil;
import com.wgf.util.ToastUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleViewActivity extends BaseActivity{
	private static final String TAG = "ArticleViewActivity";
	/**
	 * Message codes for the handler, each made by adding 100 to the previous one so they stay
	 * distinct: delete is 100, load is 200 and TASK_LIKE is 300.
	 */
	private static final int TASK_DELETE_ARTICLE = 100;
	private static final int TASK_LOAD_CONTENT = TASK_DELETE_ARTICLE + 100;
	private static final int TASK_LIKE = TASK_LOAD_CONTENT + 100;
	
	private WebView webView;
	private ProgressDialog p_dialog;
	/**
	 * Stays null until the first successful load; most click listeners check it, so the bottom
	 * buttons do nothing before the content arrives.
	 */
	private ArticleEntity article;
	private GestureDetector detector;
	/**
	 * Taken from the intent extras after the local page finishes, or replaced by changeArticle;
	 * the like, comment-list and share actions send this value.
	 */
	private String id;
	/**
	 * Set before the like request starts and never cleared, so one activity instance sends at most
	 * one like.
	 */
	private boolean is_liked;
	/**
	 * Makes onPageFinished start the fetch only once; loadData on the HTML path also finishes a
	 * page, and without this flag that would fetch the same article again.
	 */
	private boolean is_loaded;
	/**
	 * When true, going back opens MsgListActivity instead of returning to the previous screen.
	 */
	private boolean is_new;
	/**
	 * Starts at 18, is replaced by the stored preference in onCreate, and is kept between 1 and
	 * 100 by the control panel.
	 */
	private int font_size;
	/**
	 * Raw JSON of the last loaded article; openGallery and openImgGroup read their image arrays
	 * from it, so they need a completed load.
	 */
	private JSONObject object;
	/**
	 * Brightness as a percentage from 0 to 100, not the system's 0 to 255 scale.
	 */
	private int screen_bright;
	
	public ArticleViewActivity() {
		webView = null;
		p_dialog = null;
		id = null;
		article = null;
		is_liked = false;
		is_loaded = false;
		is_new = false;
		object = null;
		font_size = 18;
		
		screen_bright = 50;
	}
	
	/**
	 * Built while the activity is created, so it runs on the main thread; worker threads send
	 * their ResultData here to touch views and the WebView.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			ResultData data = (ResultData) msg.obj;
			switch (msg.what) {
			case TASK_LOAD_CONTENT:
				if (ResultManager.isOk(data)) {
					try {
						// The payload is a JSON string, and it is kept in object because the
						// gallery methods later read fields that ArticleEntity does not expose.
						object = new JSONObject((String)data.getData());
						article = ArticleEntity.getInstanceFromJson(object);
						// A blank systitle means plain HTML. The content is base64-encoded so that
						// characters such as '#' or '%' are not read as URL syntax by loadData,
						// and the charset in the MIME type tells the WebView how to decode the
						// bytes.
						if (CommonUtil.isBlank(article.ctype.systitle)) {
							webView.loadData(Base64.encodeToString(article.content.getBytes(), Base64.NO_PADDING), "text/html; charset=UTF-8", "base64");
						}
						else if (article.ctype.systitle.equals("hunpai")) {
							webView.scrollTo(0, 0);
							String source = article.source;
							if (CommonUtil.isBlank(source)) {
								source = article.master.firstname;
								if (CommonUtil.isBlank(source)) {
									source = article.master.username;
								}
							}
							// A javascript: URL is percent-decoded before it runs, so every '%' in
							// the JSON becomes %25 to reach the script unchanged. The second
							// argument is a random 0 or 1. JSONObject.quote wraps the source in
							// double quotes and escapes the quotes inside it, so it forms a valid
							// JS string literal.
							webView.loadUrl("javascript:insertContent("
									+ article.json.replace("%", "%25")
									+ "," + new Random().nextInt(2) + ","
									+ font_size + "," + JSONObject.quote(source) + ")");
						}
						else {
							// Any other type is opened elsewhere and this screen finishes; the
							// return also skips the dialog check at the end of handleMessage.
							OpenContentManager.openContent(article, ArticleViewActivity.this);
							defaultFinish();
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				else {
					ToastUtils.showShort(getApplicationContext(), data.getMessage());
				}
				break;
				
			case TASK_DELETE_ARTICLE:
				// A successful delete closes the screen with the same reverse animation that back
				// uses; a failure shows the server message and stays.
				if (ResultManager.isOk(data)) {
					ToastUtils.showShort(getApplicationContext(), "删除成功");
					defaultFinish();
					overridePendingTransition(R.anim.zoom_enter, R.anim.push_right_out);
				}
				else {
					ToastUtils.showShort(getApplicationContext(), data.getMessage());
				}
				break;

			default:
				break;
			}
			
			// Runs after every message. Only the delete flow shows p_dialog, so for loads this is
			// normally a no-op.
			if (p_dialog.isShowing()) {
				p_dialog.dismiss();
			}
		};
	};
	
	/**
	 * The shared exit path for the back key, the page's exit() call and preContent.
	 */
	private void customBackPressed() {
		if (is_new) {
			openActivity(MsgListActivity.class);
			defaultFinish();
		}
		else {
			super.onBackPressed();
		}
		overridePendingTransition(R.anim.zoom_enter, R.anim.push_right_out);
	}
	
	@Override
	public void onBackPressed() {
		// Articles with a type are page-driven, so back is passed to the page's GoBack(). Leaving
		// then depends on the page, for example through exit() on the bridge.
		if (article == null || CommonUtil.isBlank(article.ctype.systitle)) {
			customBackPressed();
		}
		else {
			webView.loadUrl("javascript:GoBack()");
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contentview);
		
		// Example: a system value of 128 gives 128 / 2.55 = 50.19, stored as 50, and the window
		// then gets 50 / 100 = 0.5. This overrides brightness for this window only.
		SharedPreferences preferences = getSharedPreferences("content_property", MODE_PRIVATE);
		// 系统亮度为0~255，存储的亮度为百分比
		screen_bright = preferences.getInt("screen_bright", (int) (getScreenBrightness() / 2.55));
		WindowManager.LayoutParams wmParams = getWindow().getAttributes();
		wmParams.screenBrightness = (float)screen_bright / 100;
		getWindow().setAttributes(wmParams);
		
		font_size = preferences.getInt("font_size", font_size);
		
		p_dialog = new ProgressDialog(this);
		webView = (WebView) findViewById(R.id.share);
		// The fetch starts only from here, so insertContent and the other page functions already
		// exist when the result arrives.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				LogUtil.i(TAG, "onPageFinished");
				
				if(!is_loaded) {
					is_loaded = true;
					Bundle bundle = getIntent().getExtras();
					if (bundle != null) {
						id = bundle.getString("id");
						is_new = bundle.getBoolean("is_new");
					}
					else {
						// With no extras a fixed id is used, and is_new stays false.
						id = "16027";
					}
					showContent(id);
				}
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every navigation the page starts is handed to an external ACTION_VIEW activity;
				// returning true keeps the WebView on its current page.
				Uri uri = Uri.parse(url);   
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);   
                startActivity(intent);
                return true;
			}
		});
		webView.setWebChromeClient(new WebChromeClient());
		
		// Bridge methods are called from a WebView background thread, so each one moves its work
		// to the main thread through runOnUiThread or handler.post before touching views or
		// starting activities.
		webView.addJavascriptInterface(new Object() {
			
			@JavascriptInterface
			public void exit() {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						customBackPressed();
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
			public void showMap(final String longa, final String lat) {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						boolean f = false;
						Iterator<WebAppEntity> iterator = AppChannelManager.getInstance(getApplicationContext())
								.getWebAppTypes().iterator();
						while(iterator.hasNext()) {
							WebAppEntity next = iterator.next();
							if(next.systitle.equals("map") && next.optype == 1) {
								f = true;
								Bundle bundle = new Bundle();
								bundle.putString("longa", longa);
								bundle.putString("lat", lat);
								openActivity(MapSingleActivity.class, bundle);
								overridePendingTransition(R.anim.push_left_in, R.anim.zoom_exit);
								break;
							}
						}
						
						if(!f) {
							// longa and lat must parse as doubles. The point is shifted by fixed
							// offsets, turned into polar form with small sine and cosine
							// corrections scaled by x_pi, and then turned back into x and y.
							double x = Double.valueOf(longa) - 0.0065, y = Double.valueOf(lat) - 0.006;
							double x_pi = 52.35987755982988;
							double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * x_pi);  
							double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * x_pi);  
							x = z * Math.cos(theta);
							y = z * Math.sin(theta); 
							// The geo: scheme takes latitude first, so y (derived from lat) comes
							// before x.
							Uri uri = Uri.parse("geo:" + y + "," + x);
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
						}
					}
				});
			}
			
			@JavascriptInterface
			public void openlink(final String link) {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						Bundle bundle = new Bundle();
						bundle.putString("url", link);
						openActivity(WebDisplayActivity.class, bundle);
						overridePendingTransition(R.anim.push_left_in, R.anim.zoom_exit);
					}
				});
			}
			
			@JavascriptInterface
			public void openform(final String id, final String color) {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						Iterator<WebAppEntity> iterator = AppChannelManager.getInstance(getApplicationContext())
								.getWebAppTypes().iterator();
						// 表单应用：systitle为form且optype为2
						WebAppEntity formApp = null;
						while(iterator.hasNext() && formApp == null) {
							WebAppEntity entity = iterator.next();
							if(entity.systitle.equals("form") && entity.optype == 2) {
								formApp = entity;
							}
						}
						if(formApp != null) {
							if(UserManager.getInstance(getApplicationContext()).isTempUser()) {
								DialogManager.createTempUserDialog(ArticleViewActivity.this);
							}
							else {
								String channel_id = ApplicationManager.getInstance(getApplicationContext()).getMetaData("channel");
								// The values are appended as given, with no encoding. For example
								// id 5, color red and channel C give getOriUrl() +
								// "home/?id=5&color=red&channel_id=C".
								String url_str = formApp.getOriUrl() + "home/?id=" + id + "&color=" + color + "&channel_id=" + channel_id;
								
								Bundle bundle = new Bundle();
								bundle.putString("url", url_str);
								bundle.putString("title", formApp.title);
								openActivity(WebAppActivity.class, bundle);
								overridePendingTransition(R.anim.push_left_in, R.anim.zoom_exit);
							}
						}
						else {
							// No matching form app was found, so a notice is shown and its button
							// does nothing more.
							DialogManager.createDialog(ArticleViewActivity.this, new DialogManager.DialogClickListener() {
								@Override
								public void onClick() {
									
								}
							}, "该功能暂时已关闭");
						}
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
			public void showAudio(final String url) {
				LogUtil.i(TAG, url);
				
				handler.post(new Runnable() {
					@Override
					public void run() {
						openVideo(url);
					}
				});
			}
			
			@JavascriptInterface
			public void changeArticle(final int articleid) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						LogUtil.i(TAG, String.valueOf(articleid));
						id = String.valueOf(articleid);
						showContent(id);
					}
				});
			}
			
		}, "external");
		webView.getSettings().setJavaScriptEnabled(true);
		// The listener only reacts to flings; every other gesture returns false.
		detector = new GestureDetector(this, new GestureDetector.OnGestureListener() {
			
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return false;
			}
			
			@Override
			public void onShowPress(MotionEvent e) {
				
			}
			
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				return false;
			}
			
			@Override
			public void onLongPress(MotionEvent e) {
				
			}
			
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// A horizontal travel of more than 180 pixels toward the right counts as back,
				// whatever the speed; a leftward fling or a shorter one is not handled.
				if(Math.abs(e1.getX() - e2.getX()) > 180) {
					if(e2.getX() > e1.getX()) {
						onBackPressed();
						return true;
					}
				}
				return false;
			}
			
			@Override
			public boolean onDown(MotionEvent e) {
				return false;
			}
		});
		
		// Loading this page is what leads to the article fetch through onPageFinished.
		webView.loadUrl("file:///android_asset/bb.html");
		
		findViewById(R.id.comment_area).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the delete/details/settings panel, and only once an article has loaded.
				if(article != null) {
					showMorePanel();
				}
			}
		});
		
		// Opens the comment list for the current id, with the article's enableComment flag.
		findViewById(R.id.to_pub).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(article != null) {
					Bundle bundle = new Bundle();
					bundle.putString("id", id);
					bundle.putBoolean("enable_comment", article.enableComment);
					openActivity(CommentListActivity.class, bundle);
					overridePendingTransition(R.anim.push_left_in, R.anim.zoom_exit);
				}
			}
		});
		
		// Hides the button's frame, which also holds its word.
		((View) findViewById(R.id.scrollView).getParent()).setVisibility(View.GONE);
		// The listener does nothing.
		findViewById(R.id.scrollView).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});
		findViewById(R.id.pub_or_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is set before the thread starts, so quick repeated taps send a single
				// request. The toast appears whatever like returns.
				if(!is_liked && article != null) {
					is_liked = true;
					new Thread(new Runnable() {
						@Override
						public void run() {
							ArticleManager.getInstance(getApplicationContext()).like(id);
							handler.post(new Runnable() {
								@Override
								public void run() {
									ToastUtils.showShort(getApplicationContext(), "赞+1");
								}
							});
						}
					}).start();
				}
			}
		});
		
		findViewById(R.id.comment).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(article != null) {
					showShareToPanel();
				}
			}
		});
	}
	
	@SuppressWarnings("resource")
	private String getContentCapturePath() {
		String path = "";
		if (webView != null) {
			Picture picture = webView.capturePicture();
			Bitmap b = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(b);

			picture.draw(c);
			
			if(CommonUtil.sdCardIsAvailable()) {
				File f = new File(Environment.getExternalStorageDirectory() + File.separator + 
						"Xuanwen" + File.separator + "Thumbnail"
					+ File.separator + "WB_"  + System.currentTimeMillis() + ".png");
				File parent = f.getParentFile();
				if(!parent.exists()) {
					// A failed mkdirs is only logged; the write below is still attempted, and any
					// error it raises is logged too.
					if(!parent.mkdirs()) {
						try {
							throw new IOException("Path to file could not be created.");
						}
						catch (IOException e) {
							LogUtil.e(TAG, e.getMessage());
						}
					}
				}
				
				ByteArrayOutputStream output = new ByteArrayOutputStream();
			    // The PNG format is lossless, so the quality value 100 has no effect on the
			    // output.
			    b.compress(Bitmap.CompressFormat.PNG, 100, output);
			    byte[] result = output.toByteArray();
			    
			    BufferedOutputStream bos = null;  
			    FileOutputStream fos = null;  
			    try {  
			        fos = new FileOutputStream(f);    
			        bos = new BufferedOutputStream(fos);  
			        bos.write(result);  
			    } 
			    catch (Exception e) {  
			        LogUtil.e(TAG, e.getMessage());  
			    }  
			    finally {  
			        if (bos != null) {  
			            try {  
			                bos.close();  
			            } catch (IOException e) {  
			                e.printStackTrace();  
			            }  
			        }  
			        if (fos != null) {  
			            try {
							fos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
			        }  
			    }  
			    
			    path = f.getPath();
			} 
			else {
				ToastUtils.showShort(getApplicationContext(), "请安装SD卡后继续");
			}
		}
		return path;
	}
	
	/**
	 * Each option dismisses the popup before acting.
	 */
	private void showShareToPanel() {
		View contentView = getLayoutInflater().inflate(R.layout.view_video_list, null);
		final PopupWindow window = new PopupWindow(contentView);
		contentView.findViewById(R.id.separation_line1).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (window.isShowing()) {
					window.dismiss();
				}
				
				// Example: a 10-character title and a 120-character description make 1 + 10 + 2 +
				// 120 = 133 characters, which are cut to the first 100.
				String content = "【" + article.title + "】 " + article.desc;
				if (content.length() > 100) {
					content = content.substring(0, 100);
				}
				
				// Without a screenshot path the Weibo screen is not opened.
				String capture_path = getContentCapturePath();
				if (!CommonUtil.isBlank(capture_path)) {
					Bundle bundle = new Bundle();
					bundle.putString("pic_file_path", capture_path);
					bundle.putString("weibo_content", content);
					bundle.putString("article_id", article.id);
					openActivity(SinaWeiboActivity.class, bundle);
					overridePendingTransition(R.anim.push_left_in, R.anim.zoom_exit);
				}
			}
		});
		contentView.findViewById(R.id.comment).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (window.isShowing()) {
					window.dismiss();
				}
				
				Bundle bundle = new Bundle();
				bundle.putString("id", id);
				bundle.putString("share_flag", "share");
				openActivity(ShareSelectActivity.class, bundle);
				overridePendingTransition(R.anim.push_left_in, R.anim.zoom_exit);
			}
		});
		// This entry is hidden below, so it is never shown in this panel.
		contentView.findViewById(R.id.second_column).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (window.isShowing()) {
					window.dismiss();
				}
				
				if (article != null) {
					Bundle bundle = new Bundle();
					bundle.putString("article_id", article.id);
					bundle.putString("article_type", article.ctype.systitle);
					openActivity(LeafSelectActivity.class, bundle);
					overridePendingTransition(R.anim.push_left_in, R.anim.zoom_exit);
				}
			}
		});
		contentView.findViewById(R.id.second_column).setVisibility(View.GONE);
		contentView.findViewById(R.id.emotion_grid).setVisibility(View.GONE);
		contentView.findViewById(R.id.inprogress).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (window.isShowing()) {
					window.dismiss();
				}
				
				// share to a WeChat chat session
				WechatManager.getInstance(getApplicationContext()).send(ArticleViewActivity.this, article, 0);
			}
		});
		contentView.findViewById(R.id.my_scroll_view).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (window.isShowing()) {
					window.dismiss();
				}
				
				// share to the WeChat timeline
				WechatManager.getInstance(getApplicationContext()).send(ArticleViewActivity.this, article, 1);
			}
		});
		
		String wx_id = WechatManager.APP_ID;
		int height = 200;
		// A blank WeChat app id hides both WeChat entries and their separators, and the popup
		// shrinks from 200dp to 100dp.
		if (CommonUtil.isBlank(wx_id)) {
			contentView.findViewById(R.id.inprogress).setVisibility(View.GONE);
			contentView.findViewById(R.id.my_scroll_view).setVisibility(View.GONE);
			contentView.findViewById(R.id.error).setVisibility(View.GONE);
			contentView.findViewById(R.id.separation_line).setVisibility(View.GONE);
			
			height = 100;
		}
		
		window.setWidth(CommonUtil.dip2px(this, 170));
		window.setHeight(CommonUtil.dip2px(this, height));
		window.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
		window.setFocusable(true);
		window.setOutsideTouchable(true);
		
		View view = findViewById(R.id.underline);// 下标尺
		// The popup sits above the bottom bar by this height; the bar has been laid out by the
		// time a click opens the panel.
		final int offset = view.getHeight();
		window.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM | Gravity.LEFT, 0, offset);
	}
	
	/**
	 * Offers the brightness/font panel, the details panel and a confirmed delete, and is anchored
	 * at the bottom right.
	 */
	private void showMorePanel() {
		View contentView = getLayoutInflater().inflate(R.layout.view_channel_part_item, null);
		final PopupWindow window = new PopupWindow(contentView);
		
		contentView.findViewById(R.id.input).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (window.isShowing()) {
					window.dismiss();
				}
				
				showCtrlPanel();
			}
		});
		
		contentView.findViewById(R.id.image1).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (window.isShowing()) {
					window.dismiss();
				}
				
				showDetailPanel();
			}
		});
		
		contentView.findViewById(R.id.edit_name).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (window.isShowing()) {
					window.dismiss();
				}
				
				DialogManager.createDialog(ArticleViewActivity.this, new DialogManager.DialogClickListener() {
					@Override
					public void onClick() {
						// The dialog is dismissed by the handler when TASK_DELETE_ARTICLE arrives.
						p_dialog.setMessage("正在删除...");
						p_dialog.setCanceledOnTouchOutside(false);
						p_dialog.show();
						
						new Thread(new Runnable() {
							@Override
							public void run() {
								// Deletes by article.id, which comes from the loaded entity rather
								// than from the id field.
								ResultData data = ArticleManager.getInstance(getApplicationContext()).deleteChild(article.id);
								Message msg = new Message();
								msg.what = TASK_DELETE_ARTICLE;
								msg.obj = data;
								handler.sendMessage(msg);
							}
						}).start();
					}
				}, "确定删除收藏?");
			}
		});
		
		window.setWidth(CommonUtil.dip2px(this, 150));
		window.setHeight(CommonUtil.dip2px(this, 150));
		window.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
		window.setFocusable(true);
		window.setOutsideTouchable(true);
		
		View view = findViewById(R.id.underline);// 下标尺
		final int offset = view.getHeight();
		window.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM | Gravity.RIGHT, 0, offset);
	}
	
	private void showCtrlPanel() {
		final View contentView = getLayoutInflater().inflate(R.layout.view_blank, null);
		final TextView light_show = (TextView) contentView.findViewById(R.id.month);
		final SeekBar seekBar = (SeekBar) contentView.findViewById(R.id.datePicker);
		final CheckBox checkBox = (CheckBox) contentView.findViewById(R.id.textView1);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Checking the box applies the system brightness and stores it as a percentage;
				// unchecking it does nothing. Example: a system value of 204 gives 204 / 2.55 =
				// 80.
				if(isChecked){
					WindowManager.LayoutParams wmParams = getWindow().getAttributes();
					wmParams.screenBrightness = Float.valueOf(getScreenBrightness() / 255f);
					getWindow().setAttributes(wmParams);
					
					int value = (int) (getScreenBrightness() / 2.55);
			    	getSharedPreferences("content_property", MODE_PRIVATE).edit().putInt("screen_bright", value).commit();
			    	seekBar.setProgress(value);
			    	light_show.setText("当前亮度    " + value);
				}
			}
		});
		contentView.findViewById(R.id.area).setOnClickListener(new View.OnClickListener() {
			int i = 16;
			@Override
			public void onClick(View view) {
				// The size drops by one and never goes below 1; the page applies it through
				// changeFontSize, and the value is saved so the next open starts at it.
				--font_size;
			    if(font_size <= 0) {
			    	font_size = 1;
			    }

			    webView.loadUrl("javascript:changeFontSize(" + font_size + ")");
			    
			    getSharedPreferences("content_property", MODE_PRIVATE).edit().putInt("font_size", font_size).commit();
				
			    ((TextView)contentView.findViewById(R.id.add_extra1)).setText("当前字号    " + font_size);
			}
		});
		contentView.findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				++font_size;
			    // The size rises by one and never goes above 100.
			    if(font_size >= 100) {
			    	font_size = 100;
			    }
			    
			    webView.loadUrl("javascript:changeFontSize(" + font_size + ")");
			    
			    getSharedPreferences("content_property", MODE_PRIVATE).edit().putInt("font_size", font_size).commit();
			    
			    ((TextView)contentView.findViewById(R.id.add_extra1)).setText("当前字号    " + font_size);
			}
		});
		
		SharedPreferences preferences = getSharedPreferences("content_property", MODE_PRIVATE);
		// Reloaded so the panel reflects any change saved since onCreate.
		screen_bright = preferences.getInt("screen_bright", (int) (getScreenBrightness() / 2.55));
		light_show.setText("当前亮度    " + screen_bright);
		
		int saved_font_size = preferences.getInt("font_size", font_size);
		((TextView)contentView.findViewById(R.id.add_extra1)).setText("当前字号    " + saved_font_size);
		
		seekBar.setProgress(screen_bright);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				light_show.setText("当前亮度    " + seekBar.getProgress());
				
				WindowManager.LayoutParams wmParams = getWindow().getAttributes();
				float f = seekBar.getProgress();
				// Progress 0 is raised to 1, so the window never gets 0, the darkest value.
				// Example: progress 35 gives a brightness of 0.35.
				if (f == 0) {
					f = 1;
				}
				wmParams.screenBrightness = Float.valueOf(f / 100f);
				getWindow().setAttributes(wmParams);
				
				getSharedPreferences("content_property", MODE_PRIVATE).edit().putInt("screen_bright", (int)f).commit();
				// Unchecking fires the checkbox listener with false, which does nothing, so the
				// brightness just chosen stays.
				checkBox.setChecked(false);
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				
			}
		});
		
		final PopupWindow window = new PopupWindow(contentView);// 声明一个弹出框
		window.setWidth(getResources().getDisplayMetrics().widthPixels);
		window.setHeight(CommonUtil.dip2px(this, 220));// 设置layout大小
		window.setWindowLayoutMode(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
		window.setFocusable(true);
		window.setOutsideTouchable(true);

		View view = findViewById(R.id.underline);// 下标尺
		final int offset = view.getHeight();
		// Subtracting 3 lets the panel overlap the bottom bar by 3 pixels.
		window.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, offset - 3);
	}

	/**
	 * Reads article directly; it is reached only from showMorePanel, which opens only after an
	 * article has loaded.
	 */
	private void showDetailPanel() {
		View contentView = getLayoutInflater().inflate(R.layout.view_bottom_loading, null);
		
		String msg = "标题:" + article.title + "\n";
		msg += "分组:" + article.groupName + "\n";
		msg += "创建时间:" + article.getCtime() + "\n";
		msg += "更新时间:" + article.getUtime();
		((TextView)contentView.findViewById(R.id.pulltorefresh_scrollview)).setText(msg);
		
		final PopupWindow window = new PopupWindow(contentView);// 声明一个弹出框
		window.setWidth(getResources().getDisplayMetrics().widthPixels);
		window.setHeight(CommonUtil.dip2px(this, 180));// 设置layout大小
		window.setWindowLayoutMode(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
		window.setFocusable(true);
		window.setOutsideTouchable(true);

		View view = findViewById(R.id.underline);// 下标尺
		final int offset = view.getHeight();
		window.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, offset - 3);
	}
	
	/**
	 * Returns the system setting on its 0 to 255 scale, or 0 when it cannot be read, which callers
	 * turn into 0 percent.
	 */
	public int getScreenBrightness(){
	    int value = 0;
	    ContentResolver cr = getContentResolver();
	    try {
	        value = Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS);
	    } catch (Exception e) {
			e.printStackTrace();
		}
	    return value;
	}
	
	/**
	 * Finds the current article in the in-memory group through indexOf and opens the one after it
	 * as a new activity, finishing this one. At the last position it only shows a toast, and when
	 * the article is not in memory it does nothing.
	 */
	private void nextContent() {
		ArticleEntity child = ArticleManager.getInstance(ArticleViewActivity.this).getChildByIdFromMem(id);
		if (child != null) {
			int indexOf = child.group.getArticles().indexOf(child);
			if (indexOf != child.group.getArticles().size() - 1) {
				ToastUtils.showShort(ArticleViewActivity.this, "next");
				Bundle bundle = new Bundle();
				bundle.putString("id", child.group.getArticles().get(indexOf + 1).id);
				openActivity(ArticleViewActivity.class, bundle);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				defaultFinish();
			}
			else {
				ToastUtils.showShort(ArticleViewActivity.this, "next end");
			}
		}
	}
	
	private void preContent() {
		ArticleEntity child = ArticleManager.getInstance(ArticleViewActivity.this).getChildByIdFromMem(id);
		if (child != null) {
			int indexOf = child.group.getArticles().indexOf(child);
			// At the first position it falls back to the normal back behaviour.
			if (indexOf != 0) {
				ToastUtils.showShort(ArticleViewActivity.this, "pre");
				Bundle bundle = new Bundle();
				bundle.putString("id", child.group.getArticles().get(indexOf - 1).id);
				openActivity(ArticleViewActivity.class, bundle);
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
				defaultFinish();
			}
			else {
				onBackPressed();
			}
		}
	}
	
	private void showContent(final String idx) {
		// A blank id is ignored. Otherwise the fetch runs off the main thread, and its result
		// always reaches the handler as TASK_LOAD_CONTENT.
		if (!CommonUtil.isBlank(idx)) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					ResultData data = ArticleManager.getInstance(getApplicationContext()).getChildById(idx);
					Message msg = new Message();
					msg.what = TASK_LOAD_CONTENT;
					msg.obj = data;
					handler.sendMessage(msg);
				}
			}).start();
		}
	}
	
	private void openVideo(String video) {
		// The player opens only when isNeedOrderAppFee returns false.
		if (!AppChannelManager.getInstance(getApplicationContext()).isNeedOrderAppFee(this)) {
			Bundle bundle = new Bundle();
			bundle.putString("video", video);
			openActivity(VideoPlayerActivity.class, bundle);
		}
	}
	
	private void openGallery() {
		if (!AppChannelManager.getInstance(getApplicationContext()).isNeedOrderAppFee(this)) {
			JSONArray imageset = null;
			// Uses the "images" array inside the article's "imageset" object, starting at index 0,
			// and passes the comment and like counts so the gallery can show them.
			imageset = object.optJSONObject("imageset").optJSONArray("images");
			Bundle bundle = new Bundle();
			bundle.putString("imageset", imageset.toString());
			bundle.putInt("imageindex", 0);
			bundle.putInt("imageflag", GalleryActivity.IMG_SET);
			bundle.putString("article_id", article.id);
			bundle.putString("comment", String.valueOf(article.commentCount));
			bundle.putString("like", article.like);
			bundle.putString("imageset_title", object.optJSONObject("imageset").optString("title"));
			bundle.putBoolean("enable_comment", article.enableComment);
			openActivity(GalleryActivity.class, bundle);
		}
	}
	
	private void openImgGroup(int imageindex) {
		if (!AppChannelManager.getInstance(getApplicationContext()).isNeedOrderAppFee(this)) {
			JSONArray imageset = null;
			// Unlike openGallery, this reads the top-level "images" array and starts at the index
			// the page gave.
			imageset = object.optJSONArray("images");
			Bundle bundle = new Bundle();
			bundle.putString("imageset", imageset.toString());
			bundle.putInt("imageindex", imageindex);
			bundle.putInt("imageflag", GalleryActivity.IMG_GROUP);
			openActivity(GalleryActivity.class, bundle);
		}
	}
}
