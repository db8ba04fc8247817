/*
 * Shows one published article in a WebView and handles the reader's actions on it. A local HTML
 * page is loaded first. Once it finishes loading, the article comes either from the intent's
 * "json" extra or from a background fetch by "id". The fetch result goes through the handler,
 * which pushes the article into the page with a JavaScript call or hands it off to another screen.
 * The page calls back into the activity through the object registered as "external" to open
 * images, video, maps, forms and links. Bottom-bar pop-ups cover liking, saving, sharing, details,
 * font size and screen brightness, and the last two are kept in the "content_property"
 * preferences.
 */
package com.melvalor.xuanwen;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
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
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melvalor.manager.AppChannelManager;
import com.melvalor.xuanwen.entity.ArticleEntity;
import com.melvalor.xuanwen.entity.PubEntity;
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
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PubViewActivity extends BaseActivity {

	private static final String TAG = "PubViewActivity";

	/**
	 * Created in onCreate. Later methods call it without a null check, so they assume onCreate has
	 * already run.
	 */
	protected WebView webView = null;

	private ProgressDialog progressDialog = null;

	GestureDetector detector = null;

	/**
	 * Set from the intent's "id" extra once the page has loaded. It is also the id reported to
	 * clickPub.
	 */
	protected String id = "";
	/**
	 * Raw article JSON from the intent. When it is blank, the article is fetched by id instead.
	 */
	protected String json = "";
	/**
	 * Set before the like request starts, so later taps on the like button do nothing for the life
	 * of this activity, even if the request fails.
	 */
	private boolean is_liked = false;

	/**
	 * Guards onPageFinished. Later loadData calls finish a new page and fire it again, and this
	 * keeps the intent from being handled twice.
	 */
	private boolean is_loaded = false;

	/**
	 * Point size passed to the page's insertContent and changeFontSize. It is replaced by the
	 * saved "font_size" preference in onCreate and kept between 1 and 100 by the control panel.
	 */
	protected int font_size = 18;

	/**
	 * Message "what" codes that tell the handler which background task produced the ResultData in
	 * msg.obj.
	 */
	private static final int TASK_DELETE_PUB = 100;
	private static final int TASK_LOAD_CONTENT = 200;
	private static final int TASK_SAVE_PUB = 300;

	/**
	 * Always the article's own JSON once content is known, in both load paths. openGallery and
	 * openImgGroup read "imageset" and "images" from it.
	 */
	protected JSONObject object = null;

	private PubEntity pub = null;

	protected ArticleEntity article = null;

	/**
	 * Created during construction, so it is bound to the main thread's looper. Background threads
	 * send results here so that views, toasts and dialogs are touched only on the UI thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			ResultData result = (ResultData) msg.obj;
			switch (msg.what) {
			case TASK_LOAD_CONTENT:
				if (ResultManager.isOk(result)) {
					try {
						// The server payload is a pub wrapping an article. After parsing, object
						// is replaced with the article's JSON so it matches what the intent path
						// stores.
						object = new JSONObject((String) result.getData());
						pub = PubEntity.getInstanceFromJson(object);
						object = new JSONObject(pub.article.json);
						article = pub.article;
						// Only "hunpai" or untyped articles are rendered in this page. Any other
						// type is opened by OpenContentManager, and this activity closes without
						// dismissing the progress dialog, because the return skips the code below
						// the switch.
						if (article.ctype.systitle.equals("hunpai")
								|| CommonUtil.isBlank(article.ctype.systitle)) {
							webView.scrollTo(0, 0);
							// Byline fallback order is the article source, then the master's
							// firstname, then the username.
							String source = article.source;
							if (CommonUtil.isBlank(source)) {
								source = article.master.firstname;
								if (CommonUtil.isBlank(source))
									source = article.master.username;
							}
							// A javascript: URL is percent-decoded before it runs, so each "%"
							// becomes "%25" to survive as a literal percent sign. The second
							// argument is a random 0 or 1, the third the font size, and the fourth
							// the byline quoted as a JS string.
							webView.loadUrl("javascript:insertContent("
									+ pub.article.json.replace("%", "%25") + ","
									+ new Random().nextInt(2) + "," + font_size
									+ "," + JSONObject.quote(source) + ")");
						} else {
							OpenContentManager.openContent(article,
									PubViewActivity.this);
							defaultFinish();
							return;
						}
					} catch (JSONException e) {
						LogUtil.e(TAG, e.getMessage());
					}
				} else {
					ToastUtils.showShort(getApplicationContext(),
							result.getMessage());
				}
				break;
			case TASK_SAVE_PUB:
				if (ResultManager.isOk(result)) {
					ToastUtils.showShort(getApplicationContext(), "加入收藏成功");
				} else {
					ToastUtils.showShort(getApplicationContext(),
							result.getMessage());
				}
				break;
			case TASK_DELETE_PUB:
				if (ResultManager.isOk(result)) {
					ToastUtils.showShort(getApplicationContext(), "删除成功");
					defaultFinish();
					overridePendingTransition(R.anim.zoom_enter,
							R.anim.push_right_out);
				} else {
					ToastUtils.showShort(getApplicationContext(),
							result.getMessage());
				}
				break;
			}
			// Runs after every message type, so the same dialog serves the save and delete tasks.
			// It is a no-op after a content load that never showed it.
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	};

	/**
	 * Calls the superclass directly, because onBackPressed here is overridden to defer to the
	 * page. The page's exit() call comes back through this method, which avoids a loop.
	 */
	private void customBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.zoom_enter, R.anim.push_right_out);
	}

	/**
	 * Reads the system brightness on the 0–255 scale. It returns 0 if the setting can't be read.
	 */
	public int getScreenBrightness() {
		int value = 0;
		ContentResolver cr = getContentResolver();
		try {
			value = Settings.System.getInt(cr,
					Settings.System.SCREEN_BRIGHTNESS);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * Renders the whole WebView picture, not just the visible part, into an ARGB_8888 bitmap. It
	 * then writes it as a PNG under Xuanwen/Thumbnail on external storage, with a timestamped
	 * name. It returns the file path, or "" when the WebView is null or no SD card is available.
	 */
	private String getContentCapturePath() {
		BufferedOutputStream bos = null;
		String picPath = "";
		if (webView != null) {
			Picture picture = webView.capturePicture();
			Bitmap bitmap = Bitmap.createBitmap(picture.getWidth(),
					picture.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			picture.draw(canvas);
			FileOutputStream fos = null;
			// With no SD card nothing is written and the empty path makes the Weibo share step do
			// nothing.
			if (CommonUtil.sdCardIsAvailable()) {
				File file = new File(Environment.getExternalStorageDirectory()
						+ File.separator + "Xuanwen" + File.separator
						+ "Thumbnail" + File.separator + "WB_"
						+ System.currentTimeMillis() + ".png");
				File fileFolder = file.getParentFile();
				if (!fileFolder.exists()) {
					if (!fileFolder.mkdirs()) {
						try {
							throw new IOException(
									"Path to file could not be created.");
						} catch (IOException e) {
							LogUtil.e(TAG, e.getMessage());
						}
					}
				}
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// Quality 100 is ignored by PNG, which is lossless. The whole image is buffered in
				// memory before being written.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
				byte[] b = baos.toByteArray();
				try {
					fos = new FileOutputStream(file);
					bos = new BufferedOutputStream(fos);
					bos.write(b);
				} catch (Exception e) {
					LogUtil.e(TAG, e.getMessage());
				} finally {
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
				// The path is returned even if the write above failed, because exceptions are only
				// logged.
				picPath = file.getPath();
			} else {
				ToastUtils.showShort(getApplicationContext(), "请安装SD卡后继续");
			}
		}
		return picPath;
	}

	/**
	 * When no app fee is due, opens the gallery on the article's image set from index 0. The set's
	 * title and the article's comment and like data are passed along so the gallery can show them.
	 */
	private void openGallery() {
		AppChannelManager appChannelManager = AppChannelManager
				.getInstance(getApplicationContext());
		if (!appChannelManager.isNeedOrderAppFee(this)) {
			// Assumes the article JSON has an "imageset" object with an "images" array.
			// optJSONObject returns null when the key is missing, so the chained call would throw.
			JSONArray array = object.optJSONObject("imageset")
					.optJSONArray("images");
			Bundle bundle = new Bundle();
			bundle.putString("imageset", array.toString());
			bundle.putInt("imageindex", 0);
			bundle.putInt("imageflag", GalleryActivity.IMG_SET);
			bundle.putString("article_id", article.id);
			bundle.putString("comment", String.valueOf(article.commentCount));
			bundle.putString("like", article.like);
			bundle.putString("imageset_title", object.optJSONObject("imageset")
					.optString("title"));
			bundle.putBoolean("enable_comment", article.enableComment);
			openActivity(GalleryActivity.class, bundle);
		}
	}

	/**
	 * Opens the article's top-level "images" array in the gallery at the tapped index, in group
	 * mode. This is gated on the same fee check as the other media.
	 */
	private void openImgGroup(int index) {
		AppChannelManager appChannelManager = AppChannelManager
				.getInstance(getApplicationContext());
		if (!appChannelManager.isNeedOrderAppFee(this)) {
			JSONArray array = object.optJSONArray("images");
			Bundle bundle = new Bundle();
			bundle.putString("imageset", array.toString());
			bundle.putInt("imageindex", index);
			bundle.putInt("imageflag", GalleryActivity.IMG_GROUP);
			openActivity(GalleryActivity.class, bundle);
		}
	}

	/**
	 * Used for both video and audio URLs from the page. It does nothing when the fee check says a
	 * fee must be ordered.
	 */
	private void openVideo(String url) {
		AppChannelManager appChannelManager = AppChannelManager
				.getInstance(getApplicationContext());
		if (!appChannelManager.isNeedOrderAppFee(this)) {
			Bundle bundle = new Bundle();
			bundle.putString("video", url);
			openActivity(VideoPlayerActivity.class, bundle);
		}
	}

	@Override
	public void onBackPressed() {
		// Plain articles have no in-page history and leave at once. Typed articles let the page's
		// GoBack script decide, and the page may call exit() to close.
		if (article == null || CommonUtil.isBlank(article.ctype.systitle))
			customBackPressed();
		else
			webView.loadUrl("javascript:GoBack()");
	}

	/**
	 * Fetches the pub off the UI thread and delivers the ResultData to the handler as
	 * TASK_LOAD_CONTENT. A blank id is ignored.
	 */
	protected void showContent(final String pubId) {
		if (!CommonUtil.isBlank(pubId)) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					AppChannelManager appChannelManager = AppChannelManager
							.getInstance(getApplicationContext());

					ResultData result = appChannelManager.getPub(pubId);
					Message msg = new Message();
					msg.what = TASK_LOAD_CONTENT;
					msg.obj = result;
					handler.sendMessage(msg);
				}
			}).start();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contentview);

		SharedPreferences preferences = getSharedPreferences(
				"content_property", Context.MODE_PRIVATE);
		// 系统亮度为0~255，存储的亮度为百分比
		int defaultBright = (int) (getScreenBrightness() / 2.55);
		// Worked example: with no saved value and a system brightness of 204, 204 / 2.55 gives 80,
		// and the window brightness becomes 80 / 100f = 0.8.
		int screen_bright = preferences.getInt("screen_bright", defaultBright);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.screenBrightness = Float.valueOf(screen_bright / 100f);
		getWindow().setAttributes(params);

		font_size = preferences.getInt("font_size", font_size);
		progressDialog = new ProgressDialog(this);
		webView = (WebView) findViewById(R.id.share);
		// The intent is handled here rather than in onCreate. insertContent exists only after
		// bb.html has finished loading.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				LogUtil.i(TAG, "onPageFinished");
				if (!is_loaded) {
					is_loaded = true;
					Bundle bundle = getIntent().getExtras();
					if (bundle != null) {
						id = bundle.getString("id");
						json = bundle.getString("json");
						// No JSON means the article must be fetched by id. The result arrives
						// later in the handler.
						if (CommonUtil.isBlank(json)) {
							showContent(id);
						} else {
							try {
								object = new JSONObject(json);
								article = ArticleEntity
										.getInstanceFromJson(object);
							} catch (JSONException e) {
								LogUtil.e(TAG, e.getMessage());
							}

							// A parse failure leaves article null, so it falls back to fetching by
							// id.
							if (article == null) {
								showContent(id);
							} else if (CommonUtil.isBlank(article.ctype.systitle)) {
								webView.loadData(Base64.encodeToString(
										article.content.getBytes(), Base64.NO_PADDING),
										"text/html; charset=UTF-8", "base64");
							} else {
								webView.scrollTo(0, 0);
								String source = article.source;
								if (CommonUtil.isBlank(source)) {
									source = article.master.firstname;
									if (CommonUtil.isBlank(source))
										source = article.master.username;
								}
								webView.loadUrl("javascript:insertContent("
										+ json.replace("%", "%25") + ","
										+ new Random().nextInt(2) + ","
										+ font_size + ","
										+ JSONObject.quote(source) + ")");
							}
						}
						// Reports the view by id on a background thread whichever load path was
						// taken.
						new Thread(new Runnable() {

							@Override
							public void run() {
								AppChannelManager appChannelManager = AppChannelManager
										.getInstance(getApplicationContext());
								appChannelManager.clickPub(id);
							}
						}).start();
					} else {
						id = "16027";
					}
				}
			}

			// Links clicked in the page are opened outside the app
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
				return true;
			}
		});
		// Any link navigation inside the page is handed to an ACTION_VIEW intent. The WebView
		// itself only ever shows bb.html or loadData content.
		webView.setWebChromeClient(new WebChromeClient());
		// Methods below are called from page JavaScript as external.<name> on a WebView background
		// thread. Each one therefore moves its work onto the UI thread through the handler or
		// runOnUiThread.
		webView.addJavascriptInterface(new Object() {

			@JavascriptInterface
			public void changeArticle(final int id) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						LogUtil.i(TAG, "" + id);
						showContent(String.valueOf(id));
					}
				});
			}

			@JavascriptInterface
			public void openform(final String id, final String color) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						AppChannelManager appChannelManager = AppChannelManager
								.getInstance(getApplicationContext());
						boolean isOpen = false;
						for (WebAppEntity entity : appChannelManager
								.getWebAppTypes()) {
							if (entity.systitle.equals("form")
									&& entity.optype == 2) {
								isOpen = true;
								UserManager userManager = UserManager
										.getInstance(getApplicationContext());
								if (userManager.isTempUser()) {
									DialogManager
											.createTempUserDialog(PubViewActivity.this);
								} else {
									String channel_id = ApplicationManager
											.getInstance(getApplicationContext())
											.getMetaData("channel");
									// Example: with getOriUrl() ending in "/", id "5" and color
									// "red", this gives
									// ".../home/?id=5&color=red&channel_id=<channel>". The values
									// are not URL-encoded.
									String url = entity.getOriUrl() + "home/?"
											+ "id=" + id + "&color=" + color
											+ "&channel_id=" + channel_id;
									Bundle bundle = new Bundle();
									bundle.putString("url", url);
									bundle.putString("title", entity.title);
									openActivity(WebAppActivity.class, bundle);
									overridePendingTransition(
											R.anim.push_left_in,
											R.anim.zoom_exit);
								}
								break;
							}
						}
						// Reached when no matching form web app exists. It shows a notice with an
						// empty OK handler.
						if (!isOpen) {
							DialogManager.createDialog(
									PubViewActivity.this,
									new DialogManager.DialogClickListener() {

										@Override
										public void onClick() {
										}
									}, "该功能暂时已关闭");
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
						overridePendingTransition(R.anim.push_left_in,
								R.anim.zoom_exit);
					}
				});
			}

			// 一旦javascript注入后，在html的javascript中可以调用java中的各个public方法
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
			public void playVideo(final String url) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						openVideo(url);
					}
				});
			}

			// Audio goes through the same openVideo path as video.
			@JavascriptInterface
			public void showAudio(final String url) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						openVideo(url);
					}
				});
			}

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
			public void showMap(final String longa, final String lat) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						AppChannelManager appChannelManager = AppChannelManager
								.getInstance(getApplicationContext());
						boolean isShowMap = false;
						for (WebAppEntity entity : appChannelManager
								.getWebAppTypes()) {
							if (entity.systitle.equals("map")
									&& entity.optype == 1) {
								isShowMap = true;
								Bundle bundle = new Bundle();
								bundle.putString("longa", longa);
								bundle.putString("lat", lat);
								openActivity(MapSingleActivity.class, bundle);
								overridePendingTransition(R.anim.push_left_in,
										R.anim.zoom_exit);
								break;
							}
						}
						if (!isShowMap) {
							// The offsets are removed first. The point is then turned into a
							// radius z and angle theta with small sine and cosine corrections, and
							// back to Cartesian. Example: input "116.4065","39.906" gives bases
							// 116.4 and 39.9 before the correction. Double.valueOf throws on
							// non-numeric text.
							double longa_base = Double.valueOf(longa) - 0.0065;
							double lat_base = Double.valueOf(lat) - 0.006;
							double z = Math.sqrt(longa_base * longa_base
									+ lat_base * lat_base)
									- 0.00002
									* Math.sin(lat_base * Math.PI * 3000.0
											/ 180.0);
							double theta = Math.atan2(lat_base, longa_base)
									- 0.000003
									* Math.cos(longa_base * Math.PI * 3000.0
											/ 180.0);
							final double longitude = z * Math.cos(theta);
							final double latitude = z * Math.sin(theta);
							// The geo: URI takes latitude first, then longitude.
							Uri uri = Uri.parse("geo:" + latitude + ","
									+ longitude);
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
						}
					}
				});
			}
		}, "external");
		// Enabled before bb.html loads so the page scripts and the "external" bridge work from the
		// first load.
		webView.getSettings().setJavaScriptEnabled(true);
		// The detector only acts on flings. No touch listener in this activity hands it events.
		detector = new GestureDetector(this,
				new GestureDetector.OnGestureListener() {
					@Override
					public boolean onDown(MotionEvent arg0) {
						return false;
					}

					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2,
							float velocityX, float velocityY) {
						boolean result = false;
						// A fling counts only when the horizontal travel exceeds 180 px and goes
						// left to right. That is treated as a back press.
						if (Math.abs(e1.getX() - e2.getX()) > 180) {
							if (e2.getX() > e1.getX()) {
								onBackPressed();
								result = true;
							}
						}
						return result;
					}

					@Override
					public void onLongPress(MotionEvent e) {
					}

					@Override
					public boolean onScroll(MotionEvent e1, MotionEvent e2,
							float distanceX, float distanceY) {
						return false;
					}

					@Override
					public void onShowPress(MotionEvent e) {
					}

					@Override
					public boolean onSingleTapUp(MotionEvent e) {
						return false;
					}
				});
		// Loads the template page last, so every client and bridge above is in place before
		// onPageFinished can run.
		webView.loadUrl("file:///android_asset/bb.html");
		((ImageButton) findViewById(R.id.scrollView))
				.setImageResource(R.drawable.ic_add_to_msg_black);
		findViewById(R.id.pub_or_save).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The like is sent at most once per screen, and only after an article is
						// known. The toast is posted back to the UI thread once the request
						// returns, without checking its result.
						if (!is_liked && article != null) {
							is_liked = true;
							new Thread(new Runnable() {

								@Override
								public void run() {
									ArticleManager.getInstance(
											getApplicationContext()).like(
											article.id);
									handler.post(new Runnable() {

										@Override
										public void run() {
											ToastUtils.showShort(
													getApplicationContext(),
													"赞+1");
										}
									});
								}
							}).start();
						}
					}
				});
		findViewById(R.id.comment_area).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showMorePanel();
					}
				});
		findViewById(R.id.to_pub).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (article != null) {
							Bundle bundle = new Bundle();
							bundle.putString("id", article.id);
							bundle.putBoolean("enable_comment",
									article.enableComment);
							openActivity(CommentListActivity.class, bundle);
							overridePendingTransition(R.anim.push_left_in,
									R.anim.zoom_exit);
						}
					}
				});
		// Saving needs a real account, so temporary users get the sign-up dialog. Otherwise the
		// progress dialog is shown here and dismissed by the handler after TASK_SAVE_PUB.
		findViewById(R.id.scrollView).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (UserManager.getInstance(PubViewActivity.this)
								.isTempUser()) {
							DialogManager
									.createTempUserDialog(PubViewActivity.this);
						} else {
							if (article != null) {
								progressDialog.setMessage("正在加入收藏...");
								progressDialog.setCanceledOnTouchOutside(false);
								progressDialog.show();
								new Thread(new Runnable() {

									@Override
									public void run() {
										ArticleManager articleManager = ArticleManager
												.getInstance(getApplicationContext());
										ResultData result = articleManager
												.savePubToArticle(article.id,
														article.title);
										Message msg = new Message();
										msg.what = TASK_SAVE_PUB;
										msg.obj = result;
										handler.sendMessage(msg);
									}
								}).start();
							}
						}
					}
				});
		// Opens the share pop-up. The following methods build the pop-ups anchored above the
		// bottom bar.
		findViewById(R.id.comment).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showShareToPanel();
					}
				});
	}

	/**
	 * Builds a small 150×100 dp menu at the bottom right. Its entries lead to the reading controls
	 * or the article details, and each entry dismisses the pop-up first.
	 */
	private void showMorePanel() {
		View v = getLayoutInflater().inflate(R.layout.view_channel_part_item,
				null);
		PopupWindow pw = new PopupWindow(v);
		View editView = v.findViewById(R.id.input);
		editView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (pw.isShowing()) {
					pw.dismiss();
				}
				showCtrlPanel();
			}
		});
		View detailView = v.findViewById(R.id.image1);
		detailView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (pw.isShowing()) {
					pw.dismiss();
				}
				if (article != null)
					showDetailPanel();
			}
		});
		View deleteView = v.findViewById(R.id.edit_name);
		v.findViewById(R.id.edit_name).setVisibility(View.GONE);
		v.findViewById(R.id.emotion_grid).setVisibility(View.GONE);

		deleteView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (pw.isShowing()) {
					pw.dismiss();
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
				builder.setIcon(android.R.drawable.ic_dialog_dialer);
				builder.setTitle("提示");
				builder.setMessage("确认删除?");
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});

				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								progressDialog.setMessage("正在删除...");
								progressDialog.setCanceledOnTouchOutside(false);
								progressDialog.show();
								new Thread(new Runnable() {

									@Override
									public void run() {
									}
								}).start();
							}
						});

				builder.create().show();
			}
		});

		pw.setWidth(CommonUtil.dip2px(this, 150));
		pw.setHeight(CommonUtil.dip2px(this, 100));
		pw.setBackgroundDrawable(getResources().getDrawable(
				android.R.color.transparent));
		pw.setFocusable(true);
		pw.setOutsideTouchable(true);
		// Offsetting by the underline view's height places the pop-up just above the bottom bar.
		// This needs the layout to have been measured, so the height is non-zero only after the
		// first layout pass.
		int h = findViewById(R.id.underline).getHeight();
		pw.showAtLocation(getWindow().getDecorView(),
				Gravity.RIGHT | Gravity.BOTTOM, 0, h);
	}

	/**
	 * Builds the share menu at the bottom left: Weibo, two WeChat sends with modes 0 and 1, and a
	 * share-select entry.
	 */
	private void showShareToPanel() {
		View v = getLayoutInflater().inflate(R.layout.view_video_list, null);
		PopupWindow pw = new PopupWindow(v);
		v.findViewById(R.id.separation_line1).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (pw.isShowing()) {
							pw.dismiss();
						}
						// Example: a title and description that together give 130 characters are
						// cut to their first 100. The handler reads article without a null check.
						String weibo_content = "【" + article.title + "】 "
								+ article.desc;
						if (weibo_content.length() > 100) {
							weibo_content = weibo_content.substring(0, 100);
						}
						// The captured page image is required for Weibo sharing. An empty path
						// skips opening SinaWeiboActivity.
						String picPath = getContentCapturePath();
						if (!CommonUtil.isBlank(picPath)) {
							Bundle bundle = new Bundle();
							bundle.putString("pic_file_path", picPath);
							bundle.putString("weibo_content", weibo_content);
							bundle.putString("article_id", article.id);
							openActivity(SinaWeiboActivity.class, bundle);
							overridePendingTransition(R.anim.push_left_in,
									R.anim.zoom_exit);
						}
					}
				});
		v.findViewById(R.id.comment).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (pw.isShowing()) {
							pw.dismiss();
						}
						if (UserManager.getInstance(getApplicationContext())
								.isTempUser()) {
							DialogManager
									.createTempUserDialog(PubViewActivity.this);
						} else {
							if (article != null) {
								Bundle bundle = new Bundle();
								bundle.putString("id", article.id);
								bundle.putString("share_flag", "share");
								openActivity(ShareSelectActivity.class, bundle);
								overridePendingTransition(R.anim.push_left_in,
										R.anim.zoom_exit);
							}
						}
					}
				});

		v.findViewById(R.id.second_column).setVisibility(View.GONE);
		v.findViewById(R.id.emotion_grid).setVisibility(View.GONE);
		v.findViewById(R.id.first_column).setVisibility(View.GONE);
		v.findViewById(R.id.comment).setVisibility(View.GONE);

		v.findViewById(R.id.inprogress).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (pw.isShowing()) {
							pw.dismiss();
						}
						WechatManager.getInstance(getApplicationContext()).send(
								PubViewActivity.this, article, 0);
					}
				});

		v.findViewById(R.id.my_scroll_view).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (pw.isShowing()) {
							pw.dismiss();
						}
						WechatManager.getInstance(getApplicationContext()).send(
								PubViewActivity.this, article, 1);
					}
				});
		// The height grows from 50 to 150 dp only when the WeChat rows and their separators stay
		// visible.
		int height = 150;
		// WeChat entries are hidden when no WeChat app id is configured
		if (CommonUtil.isBlank(WechatManager.APP_ID)) {
			height = 50;
			v.findViewById(R.id.inprogress).setVisibility(View.GONE);
			v.findViewById(R.id.my_scroll_view).setVisibility(View.GONE);
			v.findViewById(R.id.error).setVisibility(View.GONE);
			v.findViewById(R.id.separation_line).setVisibility(View.GONE);
		}

		pw.setWidth(CommonUtil.dip2px(this, 170));
		pw.setHeight(CommonUtil.dip2px(this, height));
		pw.setBackgroundDrawable(getResources().getDrawable(
				android.R.color.transparent));
		pw.setFocusable(true);
		pw.setOutsideTouchable(true);
		int h = findViewById(R.id.underline).getHeight();
		pw.showAtLocation(getWindow().getDecorView(),
				Gravity.LEFT | Gravity.BOTTOM, 0, h);
	}

	/**
	 * Shows the title, source (falling back to the master's firstname) and submit time in a
	 * full-width strip 94 dp tall. The strip is raised by the underline height minus 3 px.
	 */
	private void showDetailPanel() {
		View v = getLayoutInflater().inflate(R.layout.view_bottom_loading,
				null);
		TextView detail_text = (TextView) v
				.findViewById(R.id.pulltorefresh_scrollview);
		String t = "标题:" + article.title + "\n";
		if (CommonUtil.isBlank(article.source)) {
			t += "来源:" + article.master.firstname + "\n";
		} else {
			t += "来源:" + article.source + "\n";
		}
		t += "投稿时间:" + article.getCtime();
		detail_text.setText(t);
		PopupWindow pw = new PopupWindow(v);
		pw.setWidth(getResources().getDisplayMetrics().widthPixels);
		pw.setHeight(CommonUtil.dip2px(this, 94));
		pw.setWindowLayoutMode(WindowManager.LayoutParams.FILL_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT);
		pw.setBackgroundDrawable(getResources().getDrawable(
				android.R.color.transparent));
		pw.setFocusable(true);
		pw.setOutsideTouchable(true);
		int h = findViewById(R.id.underline).getHeight();
		pw.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0,
				h - 3);
	}

	/**
	 * Builds the reading-control panel: font size buttons, a brightness seek bar and an
	 * auto-brightness check box. All of these save straight into "content_property", so onCreate
	 * restores them next time.
	 */
	private void showCtrlPanel() {
		View v = getLayoutInflater().inflate(R.layout.view_blank, null);
		TextView light_text = (TextView) v.findViewById(R.id.month);
		SeekBar seekbar = (SeekBar) v.findViewById(R.id.datePicker);
		final CheckBox auto_light = (CheckBox) v.findViewById(R.id.textView1);
		auto_light
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Checking it resets the window to the current system brightness, 0–255
						// scaled to 0–1. The same value is saved as a percentage and shown.
						// Unchecking does nothing.
						if (isChecked) {
							WindowManager.LayoutParams params = getWindow()
									.getAttributes();
							params.screenBrightness = Float
									.valueOf(getScreenBrightness() / 255f);
							getWindow().setAttributes(params);
							int default_screen_bright = (int) (getScreenBrightness() / 2.55);
							getSharedPreferences("content_property",
									Context.MODE_PRIVATE)
									.edit()
									.putInt("screen_bright",
											default_screen_bright).commit();
							seekbar.setProgress(default_screen_bright);
							light_text.setText("当前亮度    "
									+ default_screen_bright);
						}
					}
				});
		v.findViewById(R.id.area).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View button) {
						// Font size is lowered by one but never below 1. The change is applied to
						// the page, saved and shown.
						font_size = font_size - 1;
						if (font_size <= 0)
							font_size = 1;
						webView.loadUrl("javascript:changeFontSize(" + font_size
								+ ")");
						getSharedPreferences("content_property",
								Context.MODE_PRIVATE).edit()
								.putInt("font_size", font_size).commit();
						((TextView) v.findViewById(R.id.add_extra1))
								.setText("当前字号    " + font_size);
					}
				});
		v.findViewById(R.id.add).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View button) {
						// Font size is raised by one and capped at 100.
						font_size = font_size + 1;
						if (font_size >= 100)
							font_size = 100;
						webView.loadUrl("javascript:changeFontSize(" + font_size
								+ ")");
						getSharedPreferences("content_property",
								Context.MODE_PRIVATE).edit()
								.putInt("font_size", font_size).commit();
						((TextView) v.findViewById(R.id.add_extra1))
								.setText("当前字号    " + font_size);
					}
				});
		SharedPreferences preferences = getSharedPreferences(
				"content_property", Context.MODE_PRIVATE);
		// The panel shows saved values, falling back to the system brightness as a percentage and
		// the current font size.
		int defaultLight = preferences.getInt("screen_bright",
				(int) (getScreenBrightness() / 2.55));
		light_text.setText("当前亮度    " + defaultLight);
		int defaultFont = preferences.getInt("font_size", font_size);
		((TextView) v.findViewById(R.id.add_extra1)).setText("当前字号    "
				+ defaultFont);
		seekbar.setProgress(defaultLight);
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Brightness applies only when the drag ends. A value of 0 is stored and applied
				// as 1, because window brightness 0 could blank the screen. Example: progress 45
				// gives a window brightness of 0.45.
				float screen_bright = seekBar.getProgress();
				light_text.setText("当前亮度    " + seekBar.getProgress());
				WindowManager.LayoutParams params = getWindow().getAttributes();
				params.screenBrightness = Float
						.valueOf((screen_bright == 0 ? 1f : screen_bright)
								/ 100f);
				getWindow().setAttributes(params);
				getSharedPreferences("content_property",
						Context.MODE_PRIVATE)
						.edit()
						.putInt("screen_bright",
								screen_bright == 0 ? 1 : (int) screen_bright)
						.commit();
				// A manual choice turns auto brightness off. Unchecking runs the listener, but it
				// acts only on isChecked, so nothing else changes.
				auto_light.setChecked(false);
			}
		});
		PopupWindow pw = new PopupWindow(v);
		pw.setWidth(getResources().getDisplayMetrics().widthPixels);
		pw.setHeight(CommonUtil.dip2px(this, 220));
		pw.setWindowLayoutMode(WindowManager.LayoutParams.FILL_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT);
		pw.setBackgroundDrawable(getResources().getDrawable(
				android.R.color.transparent));
		pw.setFocusable(true);
		pw.setOutsideTouchable(true);
		int h = findViewById(R.id.underline).getHeight();
		pw.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0,
				h - 3);
	}
}
