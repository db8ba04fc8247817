/*
 * Shows one shared article inside a WebView and lets the user act on it. The bundled asset page
 * loads first. When it finishes the first time, the share id is taken from the intent and fetched
 * on a worker thread. The result reaches the handler, which fills object and share and then either
 * loads the article HTML, calls the page's insertContent script, or hands off to
 * OpenContentManager. The page calls back through the "external" bridge to switch articles or open
 * galleries, video, maps and forms. Toolbar buttons open popups, and font size and brightness
 * persist in the "content_property" preferences.
 */
package com.melvalor.xuanwen;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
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
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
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
import com.melvalor.xuanwen.entity.ShareEntity;
import com.melvalor.xuanwen.entity.WebAppEntity;
import com.melvalor.xuanwen.sinaweibo.SinaWeiboActivity;
import com.melvalor.xuanwen.test.ApplicationManager;
import com.melvalor.xuanwen.test.ArticleManager;
import com.melvalor.xuanwen.test.DialogManager;
import com.melvalor.xuanwen.test.OpenContentManager;
import com.melvalor.xuanwen.test.ShareManager;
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

public class ShareViewActivity extends BaseActivity {

	private static final String TAG = "ShareViewActivity";
	/**
	 * Values of Message.what that tell handleMessage which background job produced msg.obj.
	 */
	private static final int TASK_DELETE_SHARE = 100;
	private static final int TASK_LOAD_CONTENT = 200;
	private static final int TASK_SAVE_SHARE = 300;

	private WebView webView = null;
	private ProgressDialog p_dialog = null;
	private GestureDetector detector = null;
	/**
	 * Set from the intent extras on the first page finish, or later by the page's changeArticle
	 * call; the reshare entry passes it as share_id.
	 */
	private String id = "";
	/**
	 * Allows one like per activity instance; it is set before the request is sent and never
	 * cleared.
	 */
	private boolean is_liked = false;
	/**
	 * Loading the article with loadData finishes a page again, so without this flag every finish
	 * would fetch the share once more.
	 */
	private boolean is_loaded = false;
	/**
	 * Starts at 18, is replaced by the stored value in onCreate, and the panel buttons keep it
	 * within 1..100.
	 */
	private int font_size = 18;
	/**
	 * Raw JSON of the last loaded share; the gallery openers read the nested article images from
	 * it instead of from share.
	 */
	private JSONObject object = null;
	/**
	 * Null until the first successful load, which is why most click handlers check it before
	 * acting.
	 */
	private ShareEntity share = null;

	/**
	 * The handler is built with no Looper argument while the activity is constructed, so
	 * handleMessage runs on the UI thread; every sent message carries a ResultData in obj.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			ResultData result = (ResultData) msg.obj;
			switch (msg.what) {
			case TASK_LOAD_CONTENT:
				if (ResultManager.isOk(result)) {
					try {
						object = new JSONObject((String) result.getData());
						share = ShareEntity.getInstanceFromJson(object);
						// A blank systitle means plain HTML. It is Base64-encoded so that
						// characters such as % and # in the content reach loadData unchanged.
						if (CommonUtil.isBlank(share.article.ctype.systitle)) {
							webView.loadData(Base64.encodeToString(share.article.content.getBytes(), Base64.NO_PADDING), "text/html; charset=UTF-8", "base64");
						} else if (share.article.ctype.systitle.equals("hunpai")) {
							// Scrolls back to the top so a newly inserted article does not open at
							// the previous scroll position.
							webView.scrollTo(0, 0);

							// Uses firstname when it is set and falls back to username, so the
							// page always gets some display name.
							String nickname = share.opMaster.firstname;
							if (CommonUtil.isBlank(nickname))
								nickname = share.opMaster.username;
							// escape for the single-quoted JavaScript string literal
							if (nickname != null)
								nickname = nickname.replace("\\", "\\\\").replace("'", "\\'");
							// Any % in the JSON becomes %25 because the javascript: URL is
							// percent-decoded before it runs. The second argument is 0 or 1 at
							// random, and the last two are the current font size and the quoted
							// nickname.
							webView.loadUrl("javascript:insertContent(" + share.article.json.replace("%", "%25") + "," + new Random().nextInt(2) + "," + font_size + ",'" + nickname + "')");
						} else {
							// Any other systitle is opened elsewhere and this screen closes; the
							// return skips the progress-dialog dismissal at the end of the method.
							OpenContentManager.openContent(share.article, ShareViewActivity.this);
							defaultFinish();
							return;
						}
					} catch (JSONException e) {
						// A parse failure is only logged, so object and share keep whatever they
						// held before.
						LogUtil.e(TAG, e.getMessage());
					}
				} else {
					ToastUtils.showShort(getApplicationContext(), result.getMessage());
				}
				break;
			case TASK_DELETE_SHARE:
				if (ResultManager.isOk(result)) {
					ToastUtils.showShort(getApplicationContext(), "删除成功");
					defaultFinish();
					overridePendingTransition(R.anim.zoom_enter, R.anim.push_right_out);
				} else {
					ToastUtils.showShort(getApplicationContext(), result.getMessage());
				}
				break;
			case TASK_SAVE_SHARE:
				if (ResultManager.isOk(result)) {
					ToastUtils.showShort(getApplicationContext(), "保存成功");
				} else {
					ToastUtils.showShort(getApplicationContext(), result.getMessage());
				}
				break;
			default:
				break;
			}
			// Runs after every case, including loads that never showed the dialog; the isShowing
			// check makes that harmless.
			if (p_dialog.isShowing()) {
				p_dialog.dismiss();
			}
		}
	};

	/**
	 * Calls the superclass directly, because the override below would send back presses to the
	 * page's GoBack script instead of leaving the screen.
	 */
	private void customBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.zoom_enter, R.anim.push_right_out);
	}

	/**
	 * Renders the whole WebView content into a bitmap and saves it as a PNG. It returns the file
	 * path, or an empty string when nothing is loaded or no SD card is present.
	 */
	private String getContentCapturePath() {
		String filename = "";
		if (webView != null && share != null) {
			Picture picture = webView.capturePicture();
			int width = picture.getWidth();
			int height = picture.getHeight();
			// ARGB_8888 takes four bytes per pixel, so a 1080×5000 page needs about 21.6 MB before
			// compression.
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			picture.draw(new Canvas(bitmap));
			if (CommonUtil.sdCardIsAvailable()) {
				// The name carries the current millisecond time, so each capture gets its own file
				// instead of overwriting the last one.
				File file = new File(Environment.getExternalStorageDirectory() + File.separator + "Xuanwen" + File.separator + "Thumbnail" + File.separator + "WB_" + System.currentTimeMillis() + ".png");
				File parent = file.getParentFile();
				// A failure to create the folder is only logged; the write below is still
				// attempted.
				if (!parent.exists()) {
					if (!parent.mkdirs()) {
						try {
							throw new IOException("Path to file could not be created.");
						} catch (IOException e) {
							LogUtil.e(TAG, e.getMessage());
						}
					}
				}
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				// PNG is lossless, so the quality value of 100 has no effect on the output.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
				byte[] bytes1 = byteArrayOutputStream.toByteArray();
				FileOutputStream fileOutputStream = null;
				BufferedOutputStream bufferedOutputStream = null;
				try {
					fileOutputStream = new FileOutputStream(file);
					bufferedOutputStream = new java.io.BufferedOutputStream(fileOutputStream);
					bufferedOutputStream.write(bytes1);
				} catch (Exception e) {
					LogUtil.e(TAG, e.getMessage());
				} finally {
					// The buffered stream is closed first so its buffer is flushed into the file
					// stream before that one is closed.
					if (bufferedOutputStream != null) {
						try {
							bufferedOutputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (fileOutputStream != null) {
						try {
							fileOutputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				// This path is returned whether or not the write above succeeded, since write
				// errors are only logged.
				filename = file.getPath();
			} else {
				ToastUtils.showShort(getApplicationContext(), "请安装SD卡后继续");
			}
		}
		return filename;
	}

	/**
	 * Opens the article's image set from its first picture. It expects object to hold an article
	 * with an imageset, and nothing happens when the channel still requires the app fee to be
	 * paid.
	 */
	private void openGallery() {
		if (!AppChannelManager.getInstance(getApplicationContext()).isNeedOrderAppFee(this)) {
			JSONObject imageset = object.optJSONObject("article").optJSONObject("imageset");
			JSONArray jsonArray = imageset.optJSONArray("images");
			Bundle extras = new Bundle();
			extras.putString("imageset", jsonArray.toString());
			extras.putInt("imageindex", 0);
			extras.putInt("imageflag", GalleryActivity.IMG_SET);
			extras.putString("article_id", share.article.id);
			extras.putString("comment", String.valueOf(share.article.commentCount));
			extras.putString("like", share.article.like);
			// Reads the title from the raw JSON again rather than from share.
			extras.putString("imageset_title", object.optJSONObject("article").optJSONObject("imageset").optString("title"));
			extras.putBoolean("enable_comment", share.article.enableComment);
			openActivity(GalleryActivity.class, extras);
		}
	}

	/**
	 * Opens the article's inline images at the index the page reported. It uses the same fee check
	 * as openGallery, and its data comes from article.images rather than from the image set.
	 */
	private void openImgGroup(int imageindex) {
		if (!AppChannelManager.getInstance(getApplicationContext()).isNeedOrderAppFee(this)) {
			JSONArray jsonArray = object.optJSONObject("article").optJSONArray("images");
			Bundle extras = new Bundle();
			extras.putString("imageset", jsonArray.toString());
			extras.putInt("imageindex", imageindex);
			extras.putInt("imageflag", GalleryActivity.IMG_GROUP);
			openActivity(GalleryActivity.class, extras);
		}
	}

	/**
	 * Serves both the playVideo and showAudio bridge calls, which are sent to the same player
	 * activity.
	 */
	private void openVideo(final String url) {
		if (!AppChannelManager.getInstance(getApplicationContext()).isNeedOrderAppFee(this)) {
			Bundle extras = new Bundle();
			extras.putString("video", url);
			openActivity(VideoPlayerActivity.class, extras);
		}
	}

	/**
	 * A blank id is ignored. The network call runs off the UI thread and its result comes back to
	 * the handler as TASK_LOAD_CONTENT.
	 */
	private void showContent(final String idx) {
		if (!CommonUtil.isBlank(idx)) {
			new Thread(new Runnable() {
				public void run() {
					ResultData result = ShareManager.getInstance(getApplicationContext()).getChildById(idx);
					Message msg = new Message();
					msg.what = TASK_LOAD_CONTENT;
					msg.obj = result;
					handler.sendMessage(msg);
				}
			}).start();
		}
	}

	/**
	 * Popup for brightness and font size. Each change is applied at once, either to the window or
	 * through the page's changeFontSize script, and is saved to preferences.
	 */
	private void showCtrlPanel() {

		LayoutInflater inflater = getLayoutInflater();
		final View view = inflater.inflate(R.layout.view_blank, null);
		final TextView light_show = (TextView) view.findViewById(R.id.month);
		final SeekBar seekBar = (SeekBar) view.findViewById(R.id.datePicker);
		final CheckBox checkBox = (CheckBox) view.findViewById(R.id.textView1);

		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					WindowManager.LayoutParams lp = getWindow().getAttributes();
					// The system value is on a 0..255 scale. A value of 128 gives a window
					// brightness of about 0.50 and a stored percent of (int)(128/2.55) = 50.
					float currentBright = getScreenBrightness();
					lp.screenBrightness = Float.valueOf(currentBright / 255f);
					getWindow().setAttributes(lp);
					int percent = (int) (currentBright / 2.55);
					SharedPreferences prefs = getSharedPreferences("content_property", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt("screen_bright", percent);
					editor.commit();

					// 更新进度条
					seekBar.setProgress(percent);
					light_show.setText("当前亮度    " + percent);
				}
			}
		});

		view.findViewById(R.id.area).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Lowering the size stops at 1, so the page never receives 0 or a negative size.
				font_size -= 1;
				if (font_size <= 0)
					font_size = 1;
				webView.loadUrl("javascript:changeFontSize(" + font_size + ")");
				SharedPreferences prefs = getSharedPreferences("content_property", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("font_size", font_size);
				editor.commit();
				((TextView) view.findViewById(R.id.add_extra1)).setText("当前字号    " + font_size);
			}
		});

		view.findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Raising the size stops at 100.
				font_size += 1;
				if (font_size >= 100)
					font_size = 100;
				webView.loadUrl("javascript:changeFontSize(" + font_size + ")");
				SharedPreferences prefs = getSharedPreferences("content_property", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("font_size", font_size);
				editor.commit();
				((TextView) view.findViewById(R.id.add_extra1)).setText("当前字号    " + font_size);
			}
		});

		// Shows the saved values, falling back to the current system brightness and the in-memory
		// font size when nothing is stored.
		SharedPreferences prefs = getSharedPreferences("content_property", Context.MODE_PRIVATE);
		int def_percent = prefs.getInt("screen_bright", (int) (getScreenBrightness() / 2.55));
		light_show.setText("当前亮度    " + def_percent);
		int font_size_value = prefs.getInt("font_size", font_size);
		((TextView) view.findViewById(R.id.add_extra1)).setText("当前字号    " + font_size_value);
		seekBar.setProgress(def_percent);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onStopTrackingTouch(SeekBar seekBar) {
				light_show.setText("当前亮度    " + seekBar.getProgress());
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				int percent = seekBar.getProgress();
				// A progress of 0 is raised to 1 so the window brightness is never set to zero.
				if (percent == 0) {
					percent = 1;
				}
				lp.screenBrightness = Float.valueOf(percent / 100f);
				getWindow().setAttributes(lp);
				SharedPreferences prefs = getSharedPreferences("content_property", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("screen_bright", percent);
				editor.commit();
				// A manual choice replaces the system-brightness setting, so the checkbox is
				// cleared.
				checkBox.setChecked(false);
			}

			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

			}
		});

		// Full-width popup, 220 dp high, shown at the bottom above the underline view. The −3 px
		// makes it overlap that view slightly.
		PopupWindow menu=new PopupWindow(view);
		menu.setWidth(this.getResources().getDisplayMetrics().widthPixels);
		menu.setHeight(CommonUtil.dip2px(this, 220));
		menu.setWindowLayoutMode(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		menu.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
		menu.setFocusable(true);
		menu.setOutsideTouchable(true);

		int offsetX = 0;
		int offsetY = findViewById(R.id.underline).getHeight() - 3;
		menu.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, offsetX, offsetY);
	}

	/**
	 * Shows the title, the sharer's firstname as the source, and the share time. Callers check
	 * share first, because this method dereferences it directly.
	 */
	private void showDetailPanel() {
		LayoutInflater inflater = getLayoutInflater();
		final View view = inflater.inflate(R.layout.view_bottom_loading, null);
		String message = "标题:" + share.article.title + "\n";
		message += "来源:" + share.opMaster.firstname + "\n";
		message += "分享时间:" + share.getCtime();
		((TextView) view.findViewById(R.id.pulltorefresh_scrollview)).setText(message);

		PopupWindow menu = new PopupWindow(view);
		menu.setWidth(this.getResources().getDisplayMetrics().widthPixels);
		menu.setHeight(CommonUtil.dip2px(this, 94));
		menu.setWindowLayoutMode(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		menu.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
		menu.setFocusable(true);
		menu.setOutsideTouchable(true);

		int offsetX = 0;
		int offsetY = findViewById(R.id.underline).getHeight() - 3;
		menu.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, offsetX, offsetY);
	}

	/**
	 * Small 150 dp menu in the bottom-right corner. Each entry dismisses the menu first and then
	 * opens the ctrl panel, the detail panel, or the delete confirmation.
	 */
	private void showMorePanel() {
		LayoutInflater inflater = getLayoutInflater();
		final View view = inflater.inflate(R.layout.view_channel_part_item, null);
		final PopupWindow menu = new PopupWindow(view);

		view.findViewById(R.id.input).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (menu.isShowing()) {
					menu.dismiss();
				}
				showCtrlPanel();
			}
		});

		view.findViewById(R.id.image1).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (menu.isShowing()) {
					menu.dismiss();
				}
				if (share != null) {
					showDetailPanel();
				}
			}
		});

		view.findViewById(R.id.edit_name).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (menu.isShowing()) {
					menu.dismiss();
				}
				if (share != null) {
					DialogManager.createDialog(ShareViewActivity.this, new ShareViewDialogClickListener(), "确定删除分享?");
				}
			}
		});

		menu.setWidth(CommonUtil.dip2px(this, 150));
		menu.setHeight(CommonUtil.dip2px(this, 150));
		menu.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
		menu.setFocusable(true);
		menu.setOutsideTouchable(true);

		int offsetX = 0;
		int offsetY = findViewById(R.id.underline).getHeight();
		menu.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM | Gravity.RIGHT, offsetX, offsetY);

	}

	/**
	 * Share-target menu. Weibo gets a screenshot plus text, reshare opens ShareSelectActivity, and
	 * the WeChat entries pass 0 or 1 as their last argument.
	 */
	private void showShareToPanel() {
		LayoutInflater inflater = getLayoutInflater();
		final View view = inflater.inflate(R.layout.view_video_list, null);

		final PopupWindow menu = new PopupWindow(view);
		// This drops to 100 dp when the WeChat rows are hidden below.
		int heightValue=200;
		view.findViewById(R.id.separation_line1).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (menu.isShowing()) {
					menu.dismiss();
				}

				// The bracketed title plus a space adds three characters. A 20-character title
				// with a 90-character description makes 113 characters, which is cut to the first
				// 100.
				String content = "【" + share.article.title + "】 ";
				content += share.article.desc;
				if (content.length() > 100) {
					content = content.substring(0, 100);
				}

				String filename = getContentCapturePath();
				// An empty path, meaning no share or no SD card, stops the Weibo screen from
				// opening.
				if (!CommonUtil.isBlank(filename)) {
					Bundle extras = new Bundle();
					extras.putString("pic_file_path", filename);
					extras.putString("weibo_content", content);
					extras.putString("article_id", share.article.id);
					openActivity(SinaWeiboActivity.class, extras);
					overridePendingTransition(R.anim.push_left_in, R.anim.zoom_exit);
				}
			}
		});

		view.findViewById(R.id.comment).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (menu.isShowing()) {
					menu.dismiss();
				}
				Bundle extras = new Bundle();
				extras.putString("share_id", id);
				extras.putString("id", share.article.id);
				extras.putString("share_flag", "reshare");
				openActivity(ShareSelectActivity.class, extras);
				overridePendingTransition(R.anim.push_left_in, R.anim.zoom_exit);
			}
		});

		// These two rows are always hidden in this menu.
		view.findViewById(R.id.second_column).setVisibility(View.GONE);
		view.findViewById(R.id.emotion_grid).setVisibility(View.GONE);

		view.findViewById(R.id.inprogress).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				WechatManager.getInstance(getApplicationContext()).send(ShareViewActivity.this, share.article, 0);
			}
		});
		view.findViewById(R.id.my_scroll_view).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				WechatManager.getInstance(getApplicationContext()).send(ShareViewActivity.this, share.article, 1);
			}
		});

		// Without a WeChat app id, both WeChat entries and their separators are removed.
		if (CommonUtil.isBlank(WechatManager.APP_ID)) {
			view.findViewById(R.id.inprogress).setVisibility(View.GONE);
			view.findViewById(R.id.my_scroll_view).setVisibility(View.GONE);
			view.findViewById(R.id.error).setVisibility(View.GONE);
			view.findViewById(R.id.separation_line).setVisibility(View.GONE);
			heightValue=100;
		}
		
		menu.setWidth(CommonUtil.dip2px(this, 170));
		menu.setHeight(CommonUtil.dip2px(this, heightValue));
		menu.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
		menu.setFocusable(true);
		menu.setOutsideTouchable(true);

		int offsetX = 0;
		int offsetY = findViewById(R.id.underline).getHeight();
		menu.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM | Gravity.LEFT, offsetX, offsetY);
	}

	/**
	 * Returns the system brightness setting, which the code treats as 0..255, or 0 when it cannot
	 * be read.
	 */
	public int getScreenBrightness() {
		int value = 0;
		ContentResolver cr = getContentResolver();
		try {
			value = Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	@Override
	public void onBackPressed() {

		// Plain HTML articles, and screens where nothing has loaded yet, leave directly. Otherwise
		// the page's GoBack script decides, and it can call external.exit() to leave.
		if (share == null || CommonUtil.isBlank(share.article.ctype.systitle)) {
			customBackPressed();
		} else {
			webView.loadUrl("javascript:GoBack()");
		}

	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contentview);

		SharedPreferences prefs = getSharedPreferences("content_property", Context.MODE_PRIVATE);
		// 系统亮度为0~255，存储的亮度为百分比
		int percent = prefs.getInt("screen_bright", (int) (getScreenBrightness() / 2.55));
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.screenBrightness = Float.valueOf(percent / 100f);
		getWindow().setAttributes(lp);
		font_size = prefs.getInt("font_size", font_size);

		p_dialog = new ProgressDialog(this);
		webView = (WebView) this.findViewById(R.id.share);

		webView.setWebViewClient(new WebViewClient() {

			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				LogUtil.i(TAG, "onPageFinished");
				// Only the first finish starts the load. Later finishes come from loadData or from
				// script-driven changes.
				if (!is_loaded) {
					is_loaded = true;
					Bundle extras = getIntent().getExtras();
					if (extras != null) {
						id = extras.getString("id");
					} else {
						// Fixed id used when the activity is started without extras.
						id = "16027";
					}
					showContent(id);
				}
			}

			// Every navigation the page attempts is handed to the system as an ACTION_VIEW intent;
			// returning true keeps the WebView on its current page.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
				return true;
			}

		});

		webView.setWebChromeClient(new WebChromeClient());
		// Bridge methods are invoked on a WebView background thread, so each one moves its work to
		// the UI thread through handler.post or runOnUiThread before touching views or starting
		// activities.
		webView.addJavascriptInterface(new Object() {

			@JavascriptInterface
			public void changeArticle(final int id) {
				handler.post(new Runnable() {
					public void run() {
						LogUtil.i(TAG, id + "");
						ShareViewActivity.this.id = id + "";
						showContent(id + "");
					}
				});
			}

			@JavascriptInterface
			public void exit() {
				runOnUiThread(new Runnable() {
					public void run() {
						customBackPressed();
					}
				});
			}

			@JavascriptInterface
			public void openform(final String id, final String color) {
				runOnUiThread(new Runnable() {
					public void run() {
						Iterator<WebAppEntity> iterator = AppChannelManager.getInstance(getApplicationContext()).getWebAppTypes().iterator();
						// 表单应用：systitle为form且optype为2
						WebAppEntity app = null;
						// Takes the first web app whose systitle is form and whose optype is 2;
						// the loop stops as soon as one is found.
						while (iterator.hasNext() && app == null) {
							WebAppEntity entity = iterator.next();
							if (entity.systitle.equals("form") && entity.optype == 2) {
								app = entity;
							}
						}
						if (app != null) {
							// Temporary users get a dialog instead of the form.
							if (UserManager.getInstance(getApplicationContext()).isTempUser()) {
								DialogManager.createTempUserDialog(ShareViewActivity.this);
							} else {
								String channel = ApplicationManager.getInstance(getApplicationContext()).getMetaData("channel");
								// The form URL is the app's base URL plus home/ with the form id,
								// colour and this build's channel metadata as query parameters.
								String originURL =app.getOriUrl() + "home/?id=" + id + "&color=" + color + "&channel_id=" + channel;

								Bundle extras = new Bundle();
								extras.putString("url", originURL);
								extras.putString("title", app.title);
								openActivity(WebAppActivity.class, extras);
								overridePendingTransition(R.anim.push_left_in, R.anim.zoom_exit);
							}
						} else {
							// When no matching app is configured, a dialog says the feature is
							// closed, and its button does nothing further.
							DialogManager.createDialog(ShareViewActivity.this, new DialogManager.DialogClickListener() {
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
					public void run() {
						Bundle extras = new Bundle();
						extras.putString("url", link);
						openActivity(WebDisplayActivity.class, extras);
						overridePendingTransition(R.anim.push_left_in, R.anim.zoom_exit);
					}
				});
			}

			@JavascriptInterface
			public void playVideo(final String url) {
				handler.post(new Runnable() {
					public void run() {
						openVideo(url);
					}
				});
			}

			@JavascriptInterface
			public void showAudio(final String url) {
				LogUtil.i(TAG, url);
				handler.post(new Runnable() {
					public void run() {
						openVideo(url);
					}
				});
			}

			@JavascriptInterface
			public void showImgset() {
				handler.post(new Runnable() {
					public void run() {
						openGallery();
					}
				});
			}

			@JavascriptInterface
			public void showMap(final String longa, final String lat) {
				runOnUiThread(new Runnable() {
					public void run() {
						// A map app with optype 1 opens the in-app map with the raw coordinates,
						// and the return skips the conversion below.
						for (WebAppEntity app : AppChannelManager.getInstance(getApplicationContext()).getWebAppTypes()) {
							if (app.systitle.equals("map") && app.optype == 1) {
								Bundle extras = new Bundle();
								extras.putString("longa", longa);
								extras.putString("lat", lat);
								openActivity(MapSingleActivity.class, extras);
								overridePendingTransition(R.anim.push_left_in, R.anim.zoom_exit);
								return;
							}
						}

						// Otherwise the coordinates are shifted by fixed offsets, turned into a
						// radius and angle with small sinusoidal corrections, and turned back into
						// x and y. Non-numeric input makes Double.valueOf throw
						// NumberFormatException.
						double x_pi = 3.14159265358979324 * 3000.0 / 180.0;
						double x = Double.valueOf(longa) - 0.0065, y = Double.valueOf(lat) - 0.0060;
						double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * x_pi);
						double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * x_pi);
						double longa_value = z * Math.cos(theta);
						double lat_value = z * Math.sin(theta);
						// A geo: URI lists latitude first, so the converted values are swapped
						// back into that order.
						Uri uri = Uri.parse("geo:" + lat_value + "," + longa_value);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);

					}
				});
			}

			@JavascriptInterface
			public void showPic(final int imageindex) {
				handler.post(new Runnable() {
					public void run() {
						openImgGroup(imageindex);
					}
				});
			}
		}, "external");
		// The insertContent, changeFontSize and GoBack scripts sent through loadUrl need
		// JavaScript turned on.
		webView.getSettings().setJavaScriptEnabled(true);

		detector = new GestureDetector(this, new GestureDetector.OnGestureListener() {
			public boolean onDown(MotionEvent e) {
				return false;
			}

			// A fling that moves right by more than 180 px counts as a back press; a leftward
			// fling of any length is ignored.
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				float offset = e1.getX() - e2.getX();
				if (Math.abs(offset) > 180) {
					if (e2.getX() > e1.getX()) {
						onBackPressed();
						return true;
					}
				}
				return false;
			}

			public void onLongPress(MotionEvent e) {
			}

			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				return false;
			}

			public void onShowPress(MotionEvent e) {
			}

			public boolean onSingleTapUp(MotionEvent e) {
				return false;
			}
		});
		// The bundled page holds the script functions the handler calls; the article is fetched
		// only after it finishes loading.
		webView.loadUrl("file:///android_asset/bb.html");

		View.OnClickListener listener=new View.OnClickListener() {
			public void onClick(View v) {
				showMorePanel();
			}
		};
		findViewById(R.id.comment_area).setOnClickListener(listener);

		findViewById(R.id.to_pub).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (share != null) {
					Bundle extras = new Bundle();
					extras.putString("id", share.article.id);
					extras.putBoolean("enable_comment", share.article.enableComment);
					openActivity(CommentListActivity.class, extras);
					overridePendingTransition(R.anim.push_left_in, R.anim.zoom_exit);
				}
			}
		});

		findViewById(R.id.scrollView).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Shows a dialog that cannot be dismissed by touching outside it while the save
				// runs; the handler dismisses it when TASK_SAVE_SHARE arrives.
				if (share != null) {
					p_dialog.setMessage("正在保存到收藏...");
					p_dialog.setCanceledOnTouchOutside(false);
					p_dialog.show();
					new Thread(new Runnable() {
						public void run() {
							ResultData result = ArticleManager.getInstance(getApplicationContext()).saveShareToArticle(share.article.id, share.article.title);
							Message msg = new Message();
							msg.what = TASK_SAVE_SHARE;
							msg.obj = result;
							handler.sendMessage(msg);
						}
					}).start();
				}
			}
		});

		findViewById(R.id.pub_or_save).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The flag is set before the request is sent, so rapid taps send only one like.
				// The toast is shown without checking the request's result.
				if (!is_liked && share != null) {
					is_liked = true;
					new Thread(new Runnable() {
						public void run() {
							ArticleManager.getInstance(getApplicationContext()).like(share.article.id);
							handler.post(new Runnable() {
								public void run() {
									ToastUtils.showShort(getApplicationContext(), "赞+1");
								}
							});
						}
					}).start();
				}
			}
		});
		
		// The share menu opens only after a share has loaded, because its entries read
		// share.article.
		View.OnClickListener listener_select=new View.OnClickListener() {
			public void onClick(View v) {
				if (share != null) {
					showShareToPanel();
				}
			}
		};
		findViewById(R.id.comment).setOnClickListener(listener_select);

	}

	/**
	 * Runs when the user confirms the delete dialog. It deletes by share.id rather than by the
	 * article id, and a TASK_DELETE_SHARE success closes the screen.
	 */
	private class ShareViewDialogClickListener implements DialogManager.DialogClickListener {
		public void onClick() {
			p_dialog.setMessage("正在删除...");
			p_dialog.setCanceledOnTouchOutside(false);
			p_dialog.show();
			new Thread(new Runnable() {
				public void run() {
					ResultData result = ShareManager.getInstance(getApplicationContext()).deleteChild(share.id);
					Message msg = new Message();
					msg.what = TASK_DELETE_SHARE;
					msg.obj = result;
					handler.sendMessage(msg);
				}
			}).start();
		}
	}

}
