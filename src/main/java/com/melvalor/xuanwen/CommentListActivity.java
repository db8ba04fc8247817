/*
 * Shows the comments of one item, whose id arrives in the launching intent, inside a
 * pull-to-refresh WebView. The WebView loads an HTML template from the assets. Comment JSON is
 * fetched on worker threads and handed back to the UI thread through the Handler, which passes it
 * to the page's JavaScript; the page calls back into Java through an object registered as
 * "external". Non-temporary users can also write a comment: emoticons come from a paged grid
 * backed by an emotion SQLite database copied from the assets, and camera or gallery images,
 * recordings and videos are queued as attachments. The attachments are uploaded and linked to the
 * new comment before the page receives it.
 */
package com.melvalor.xuanwen;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.melvalor.xuanwen.entity.CommentEntity;
import com.melvalor.xuanwen.entity.WrapUploadFileEntity;
import com.melvalor.xuanwen.test.ArticleManager;
import com.melvalor.xuanwen.test.DialogManager;
import com.melvalor.xuanwen.test.DialogManager.DialogClickListener;
import com.melvalor.xuanwen.test.UploadFileManager;
import com.melvalor.xuanwen.test.UserManager;
import com.test.R;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.BitmapUtil;
import com.wgf.util.BitmapUtil.ScalingLogic;
import com.wgf.util.CommonUtil;
import com.wgf.util.LogUtil;
import com.wgf.util.ToastUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.bitmap.core.BitmapDisplayConfig;
import net.tsz.afinal.bitmap.display.Displayer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on openActivity, defaultFinish and setSwipeBackEnable, which are inherited because they
 * are not declared in this class.
 */
public class CommentListActivity extends BaseActivity {

	private static final String TAG = "CommentListActivity";

	/**
	 * Values for msg.what; handleMessage casts msg.obj to ResultData for every code, so every
	 * message sent to the handler must carry a ResultData.
	 */
	private static final int TASK_LOAD_COMMENT = 100;
	private static final int TASK_SEND_COMMENT = 200;
	private static final int TASK_DELETE_COMMENT = 300;
	private static final int TASK_UPDATE_PROGRESS = 400;

	/**
	 * Pull-to-refresh list backed by CommentAdapter; pulling it runs loadComment, whose result
	 * goes to the WebView.
	 */
	private PullToRefreshListView lv = null;

	private EditText comment_content = null;

	private ProgressDialog progressDialog = null;

	private LinearLayout upload = null;

	/**
	 * Assigned in initWebview, so it is still null for anything that runs earlier in onCreate; the
	 * null checks below depend on that.
	 */
	private PullToRefreshWebView comment_list_webview = null;

	/**
	 * Item id from the "id" extra; it is passed both to getCommentById and to addComment.
	 */
	private String id = "";

	/**
	 * Read with Bundle.getBoolean, so an intent that has extras but no "enable_comment" key yields
	 * false, which hides the composer and makes send show a closed-comments toast.
	 */
	private boolean enable_comment = true;

	/**
	 * Panel flags: is_in_extra tracks the R.id.emotion view and is_in_emotion tracks the R.id.pic
	 * ViewPager; the toggles below set at most one of them at a time.
	 */
	private boolean is_in_extra = false;
	private boolean is_in_emotion = false;
	private boolean is_loaded = false;
	private boolean can_refresh = true;
	private CommentAdapter adapter = null;
	private GestureDetector detector = null;

	/**
	 * Created in onCreate; its displayer is set again on every onResume.
	 */
	private FinalBitmap fb = null;

	/**
	 * Attachments waiting to be sent. onActivityResult adds to it, each row's remove button takes
	 * from it, the send thread reads it, and a successful send clears it.
	 */
	private List<WrapUploadFileEntity> uploads = new ArrayList<WrapUploadFileEntity>();

	/**
	 * Backing list of CommentAdapter; list item clicks map position 1 to index 0.
	 */
	private List<CommentEntity> comments = new ArrayList<CommentEntity>();

	/**
	 * Emoticons per pager page. With 50 rows in the emotion table, initEmotion computes 50/21 = 2
	 * pages plus 1 for the remainder of 8, giving 3 pages.
	 */
	private static final int EMOTION_NUM = 21;

	/**
	 * Request codes for startActivityForResult. RESULT_PIC is the camera capture from addPic and
	 * RESULT_PHOTO is the gallery pick from addPhoto. These codes share the value 400 with
	 * TASK_UPDATE_PROGRESS, but they travel on a different channel.
	 */
	private static final int RESULT_PHOTO = 500;
	private static final int RESULT_PIC = 400;
	private static final int RESULT_RECORD = 600;
	private static final int RESULT_VIDEO = 700;
	private static final int RESULT_GPS = 800;
	private static final int RESULT_CAMERA_VIDEO = 900;

	/**
	 * Built while the activity is constructed on the main thread, so handleMessage and every
	 * post() run on the UI thread; worker threads report results only through it.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			ResultData rd = (ResultData) msg.obj;
			switch (msg.what) {
			case TASK_LOAD_COMMENT:
				showCommentList(rd);
				break;
			case TASK_SEND_COMMENT:
				afterSendComment(rd);
				break;
			case TASK_UPDATE_PROGRESS:
				// The progress text rides as the message of a fail ResultData and is shown only
				// while the dialog is up.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.setMessage(rd.getMessage());
				}
				break;
			default:
				break;
			}

		}

	};

	/**
	 * One page of emoticon drawables, looked up by reflection on fields named "e" + number in the
	 * drawable resource class.
	 */
	private class EmotionAdapter extends BaseAdapter {

		private List<Integer> res = new ArrayList<Integer>();
		private int index = 0;

		public EmotionAdapter(int i) {
			index = i;
			// The argument is the exclusive end of the page: page 0 is built with 21 and loads e1
			// to e21, page 1 with 42 and loads e22 to e42.
			for (int j = i - EMOTION_NUM; j < i; j++) {
				try {
					res.add(Integer.parseInt(com.melvalor.kaoke.a69.R.drawable.class
							.getDeclaredField("e" + (j + 1)).get(null)
							.toString()));
				} catch (Exception e) {
					// The first missing field stops the loop, which is why the last page can hold
					// fewer than 21 images.
					LogUtil.e(TAG, e.getMessage());
					break;
				}
			}
		}

		@Override
		public int getCount() {
			return res.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns "resId eN", split on the space by the grid click handler. For example,
			// position 3 on the page built with 42 gives 42+3-21+1 = 25, so "… e25", which matches
			// the field loaded for j = 24.
			return String.valueOf(res.get(position)) + " e"
					+ (index + position - EMOTION_NUM + 1);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			// Reuses the recycled cell when there is one; new cells are 40dp squares with 8px
			// padding.
			if (convertView == null) {
				imageView = new ImageView(getApplicationContext());
				int imgW = CommonUtil.dip2px(getApplicationContext(), 40);
				imageView.setLayoutParams(new AbsListView.LayoutParams(imgW, imgW));
				imageView.setAdjustViewBounds(false);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setPadding(8, 8, 8, 8);
			} else {
				imageView = (ImageView) convertView;
			}

			imageView.setImageResource(res.get(position));
			return imageView;
		}
	}

	/**
	 * Serves pages that were all built in advance by initEmotion instead of creating them on
	 * demand.
	 */
	private class EmotionPagerAdapter extends PagerAdapter {

		private List<View> views = null;

		public EmotionPagerAdapter(List<View> views) {
			super();
			this.views = views;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView(views.get(position));
		}

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// A View can have only one parent and addView throws if it already has one, so a page
			// still attached elsewhere is detached first.
			if (views.get(position).getParent() == null) {
				((ViewPager) container).addView(views.get(position), 0);
			} else {
				((ViewGroup) views.get(position).getParent())
						.removeView(views.get(position));
				((ViewPager) container).addView(views.get(position), 0);
			}
			return views.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	/**
	 * Child views of one comment row, cached as the row's tag so getView avoids repeated
	 * findViewById calls.
	 */
	static class Viewholder {
		TextView time;
		TextView content;
		TextView name;
		ImageView head;
	}

	/**
	 * Renders comment rows and turns bracketed emoticon tokens in the text into inline images.
	 */
	private class CommentAdapter extends BaseAdapter {

		private Html.ImageGetter imageGetter = new Html.ImageGetter() {

			public Drawable getDrawable(String source) {
				Drawable drawable = null;
				// Only sources under the emoticon image path are mapped; every other source
				// returns null.
				if (source != null
						&& source
								.contains("cdn.example/static/ke/plugins/emoticons/images/")) {
					// Takes the file base name, for example ".../images/12.gif" gives "12", which
					// is then looked up as the drawable field "e12".
					source = source.substring(source.lastIndexOf("/") + 1,
							source.lastIndexOf("."));
					try {
						Field f = com.melvalor.kaoke.a69.R.drawable.class.getDeclaredField("e"
								+ source);
						int drawId = Integer.parseInt(f.get(null).toString());
						drawable = getResources().getDrawable(drawId);
						drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
								drawable.getIntrinsicHeight());
					} catch (Exception e) {
						LogUtil.e(TAG, e.getMessage());
					}
				}

				return drawable;
			}
		};

		private void dealExpression(SpannableString spannableString,
				Pattern patten, int start) throws Exception {
			// Handles one token per call and recurses for the rest. The matcher always rescans
			// from the start of the text, so matches before start are skipped. For "[a] x [b]",
			// the first call spans [a] at 0..3 and recurses with start 3, and the second call
			// skips [a] and spans [b].
			Matcher matcher = patten.matcher(spannableString);
			while (matcher.find()) {
				String key = matcher.group();
				if (matcher.start() < start) {
					continue;
				}
				// Opens and closes the emotion database for each candidate token.
				SQLiteDatabase db = SQLiteDatabase
						.openOrCreateDatabase(
								"/data/data/com.melvalor.appid_16/databases/emotion.db", null);
				Cursor c = db.rawQuery(
						"select e_name from emotion where e_descr=?",
						new String[] { key });
				String ename = "";
				// Reads only the first row; ename stays empty when the descriptor has no row, and
				// the token is then left as text.
				while (c.moveToFirst()) {
					ename = c.getString(0);
					break;
				}
				c.close();
				db.close();
				if (CommonUtil.isBlank(ename)) {
					continue;
				}
				// Strips the extension, so "x.png" resolves the drawable named "x". A name without
				// a dot makes substring throw, which ends the whole pass in getExpressionString's
				// catch.
				int resId = getResources().getIdentifier(
						ename.substring(0, ename.lastIndexOf(".")), "drawable",
						getPackageName());
				// getIdentifier returns 0 when no drawable has that name.
				if (resId == 0) {
					continue;
				}
				Drawable d = getResources().getDrawable(resId);
				d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
				ImageSpan imageSpan = new ImageSpan(d);
				int end = matcher.start() + key.length();
				// The span covers exactly the token's characters, from matcher.start() up to end.
				spannableString.setSpan(imageSpan, matcher.start(), end,
						Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				// Recurses only when text remains after the token; either way this level stops
				// after handling one token.
				if (end < spannableString.length()) {
					dealExpression(spannableString, patten, end);
				}
				return;
			}
		}

		private SpannableString getExpressionString(String str) {
			SpannableString spannableString = new SpannableString(str);
			// Matches "[" followed by one or more characters other than "]" and then "]", for
			// example "[smile]".
			Pattern sinaPatten = Pattern.compile("\\[[^\\]]+\\]",
					Pattern.CASE_INSENSITIVE);

			// On any failure the string is returned with whatever spans were already set.
			try {
				dealExpression(spannableString, sinaPatten, 0);
			} catch (Exception e) {
				LogUtil.e(TAG, e.getMessage());
			}
			return spannableString;
		}

		@Override
		public int getCount() {
			return comments.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Viewholder viewholder = null;
			// Inflates and caches the child views only for new rows; recycled rows take their
			// holder from the tag.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.row_contact_child_item, null);
				viewholder = new Viewholder();
				viewholder.time = (TextView) convertView
						.findViewById(R.id.comment_files);
				viewholder.name = (TextView) convertView
						.findViewById(R.id.time);
				viewholder.content = (TextView) convertView
						.findViewById(R.id.share);
				viewholder.head = (ImageView) convertView
						.findViewById(R.id.name);
				convertView.setTag(viewholder);
			} else {
				viewholder = (Viewholder) convertView.getTag();
			}
			// Each call re-binds every field, because a recycled row still shows the data of an
			// earlier position.
			viewholder.time.setText(CommonUtil.getShowValue(comments.get(
					position).getCtime()));
			viewholder.name.setText(comments.get(position).master.firstname);
			viewholder.content.setText(this.getExpressionString(comments.get(
					position).content));
			String pic = comments.get(position).master.profile.head.head50;
			// The avatar loads asynchronously through FinalBitmap, and only when a 50px head URL
			// is present.
			if (!CommonUtil.isBlank(pic)) {
				fb.display(viewholder.head, pic);
			}
			return convertView;
		}
	}

	private void afterSendComment(ResultData rd) {
		// On success, resets the composer: text, attachment list and strip, extra area and both
		// panels.
		if (ResultManager.isOk(rd)) {
			comment_content.setText(null);
			uploads.clear();
			upload.removeAllViews();
			findViewById(R.id.extra_area).setVisibility(View.GONE);
			if (is_in_emotion || is_in_extra) {
				findViewById(R.id.emotion).setVisibility(View.GONE);
				findViewById(R.id.pic).setVisibility(View.GONE);
				is_in_emotion = false;
				is_in_extra = false;
			}
			try {
				// Parsing into a CommentEntity checks that the data is a JSON object; if it is
				// not, JSONException skips handing it to the page.
				CommentEntity e = CommentEntity
						.getInstanceFromJson(new JSONObject((String) rd
								.getData()));
				comment_content.setText(null);
				if (comment_list_webview != null) {
					// WebView percent-decodes javascript: URLs before running them, so "%" is
					// escaped first; for example "50%" is sent as "50%25" and the script sees
					// "50%". On the normal path the data is the single comment from
					// getCommentOneById.
					comment_list_webview.getRefreshableView().loadUrl(
							"javascript:LoadComment(" + ((String) rd.getData()).replace("%", "%25") + ")");
				}
			} catch (JSONException e) {
				LogUtil.e(TAG, e.getMessage());
			}
		} else {
			ToastUtils.showShort(getApplicationContext(), rd.getMessage());
		}
		// Runs on both success and failure, so the send dialog always closes once the worker's
		// result arrives.
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	private void copyDatabaseFile() {
		// Uses the parent of the app's database path, because the file has to sit where
		// getDatabasePath("emotion.db") later resolves it.
		String databasePath = getDatabasePath("emotion.db").getParent();
		File dir = new File(databasePath);
		// The databases directory may not exist yet on a fresh install.
		if (!dir.exists()) {
			try {
				dir.mkdir();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		File file = new File(dir, "emotion.db");
		// Copies only when the file is absent, so a copy from an earlier launch is kept as it is.
		if (!file.exists()) {
			try {
				if (file.exists()) {
					file.delete();
				}

				file.createNewFile();

				InputStream stream = getAssets().open("emotion.db");
				// Sizes the buffer from available() and fills it with one read, copying the whole
				// asset into memory before writing it out.
				int length = stream.available();
				byte[] buffer = new byte[length];
				stream.read(buffer);
				stream.close();

				FileOutputStream fos = new FileOutputStream(file);
				fos.write(buffer);
				fos.close();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The current getters rebuild the path from the counter without incrementing it.
	 * onActivityResult uses them to find the file the camera wrote, which relies on the counter
	 * being unchanged since the capture was started.
	 */
	private File getCurrentImgFile() {
		String path = Environment.getExternalStorageDirectory()
				+ File.separator + "Xuanwen" + File.separator + "Camera"
				+ File.separator + "XWtemp" + imgFileNum + ".jpg";
		return new File(path);
	}

	private File getCurrentRecordFile() {
		String path = Environment.getExternalStorageDirectory()
				+ File.separator + "Xuanwen" + File.separator + "Sound"
				+ File.separator + "XWtemp" + recordFileNum + ".amr";
		return new File(path);
	}

	private File getCurrentVideoFile() {
		String path = Environment.getExternalStorageDirectory()
				+ File.separator + "Xuanwen" + File.separator + "Video"
				+ File.separator + "XWtemp" + videoFileNum + ".3gp";
		return new File(path);
	}

	/**
	 * Plain fields that start at 0 for each activity instance, so temp file numbers restart
	 * whenever the activity is created again.
	 */
	private int imgFileNum = 0;
	private int recordFileNum = 0;
	private int videoFileNum = 0;
	private int videoThumbnailNum = 0;

	private File getNextImgFile() {
		// Increments before building the path, so the first file of each kind is XWtemp1.
		imgFileNum++;
		String path = Environment.getExternalStorageDirectory()
				+ File.separator + "Xuanwen" + File.separator + "Camera"
				+ File.separator + "XWtemp" + imgFileNum + ".jpg";
		return new File(path);
	}

	private File getNextRecordFile() {
		recordFileNum++;
		String path = Environment.getExternalStorageDirectory()
				+ File.separator + "Xuanwen" + File.separator + "Sound"
				+ File.separator + "XWtemp" + recordFileNum + ".amr";
		return new File(path);
	}

	private File getNextVideoFile() {
		videoFileNum++;
		String path = Environment.getExternalStorageDirectory()
				+ File.separator + "Xuanwen" + File.separator + "Video"
				+ File.separator + "XWtemp" + videoFileNum + ".3gp";
		return new File(path);
	}

	/**
	 * Resolves a content URI to a file path through the MediaStore DATA column. A null URI or an
	 * empty cursor yields "", and new File("") does not exist, so onActivityResult then drops a
	 * recording or picked video.
	 */
	private String getUriPath(Uri uri) {
		if (uri != null) {
			String[] filePathCol = { MediaStore.Images.Media.DATA };
			Cursor c = getContentResolver().query(uri, filePathCol, null, null,
					null);
			if (c.moveToFirst()) {
				String path = c.getString(c.getColumnIndex(filePathCol[0]));
				c.close();
				return path;
			}
		}
		return "";
	}

	@Override
	public void onBackPressed() {
		// The first back press only closes an open panel.
		if (is_in_emotion || is_in_extra) {
			findViewById(R.id.emotion).setVisibility(View.GONE);
			findViewById(R.id.pic).setVisibility(View.GONE);
			is_in_emotion = false;
			is_in_extra = false;
		} else {
			if (comment_list_webview != null) {
				// Back is delegated to the page: its GoBack() result comes back through
				// external.isExit, and only isExit(1) finishes the activity.
				comment_list_webview
						.getRefreshableView()
						.loadUrl(
								"javascript:if(GoBack()){window.external.isExit(1);}else{window.external.isExit(0);}");
			} else {
				// In onCreate without extras the WebView is not set yet, so this path is the one
				// taken.
				super.onBackPressed();
				overridePendingTransition(R.anim.zoom_enter, R.anim.push_right_out);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_commentlist);

		Bundle extras = getIntent().getExtras();
		if (null != extras) {
			id = extras.getString("id");
			enable_comment = extras.getBoolean("enable_comment");
		} else {
			onBackPressed();
		}

		// Hides the attach button and the input row when comments are disabled.
		if (!enable_comment) {
			findViewById(R.id.add_extra).setVisibility(View.GONE);
			findViewById(R.id.relativeLayout1).setVisibility(View.GONE);
		}

		lv = (PullToRefreshListView) findViewById(R.id.comment_list);
		adapter = new CommentAdapter();

		lv.setOnRefreshListener(new OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// loadComment blocks on a network call, so it runs on a new thread and reports
				// back through the handler.
				new Thread(new Runnable() {

					@Override
					public void run() {
						loadComment();
					}
				}).start();
			}
		});

		lv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				CommentEntity comment = comments.get(position - 1);
				Bundle bundle = new Bundle();
				bundle.putString("comment", comment.json);
				openActivity(CommentViewActivity.class, bundle);
				overridePendingTransition(R.anim.push_left_in, R.anim.zoom_exit);
			}
		});

		// Touching the list closes the keyboard and both panels; returning false lets the list
		// still handle the touch.
		lv.getRefreshableView().setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				CommonUtil.hideSoftInput(CommentListActivity.this);
				findViewById(R.id.emotion).setVisibility(View.GONE);
				findViewById(R.id.pic).setVisibility(View.GONE);
				is_in_emotion = false;
				is_in_extra = false;
				return false;
			}
		});
		lv.setAdapter(adapter);
		// Created here because afterSendComment and the send button use it without a null check.
		progressDialog = new ProgressDialog(this);

		fb = FinalBitmap.create(this);

		// Only a single tap acts: it shows the temp-user dialog. This detector is used only by the
		// input field's touch listener, and only for temp users.
		detector = new GestureDetector(this, new OnGestureListener() {

			@Override
			public boolean onDown(MotionEvent e) {

				return false;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2,
					float velocityX, float velocityY) {

				return false;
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
				DialogManager.createTempUserDialog(CommentListActivity.this);
				return true;
			}
		});

		// Container for the attachment rows added in onActivityResult.
		upload = (LinearLayout) findViewById(R.id.pageindicator);

		// Only temp users get a response here, the temp-user dialog.
		findViewById(R.id.add_extra).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (UserManager.getInstance(getApplicationContext())
						.isTempUser()) {
					DialogManager.createTempUserDialog(CommentListActivity.this);
				}
			}
		});

		findViewById(R.id.top_panel).setVisibility(View.GONE);
		findViewById(com.melvalor.kaoke.a69.R.id.separation_line).setVisibility(View.GONE);
		findViewById(R.id.page).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		TextView title = (TextView) findViewById(R.id.desc);
		title.setVisibility(View.VISIBLE);
		title.setText("评论");

		comment_content = (EditText) findViewById(R.id.send_comment);
		// Touching the input closes both panels; temp users have the touch routed to the detector,
		// while others get false so the EditText behaves normally.
		comment_content.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				findViewById(R.id.emotion).setVisibility(View.GONE);
				findViewById(R.id.pic).setVisibility(View.GONE);
				if (UserManager.getInstance(getApplicationContext())
						.isTempUser()) {
					return detector.onTouchEvent(event);
				}
				return false;
			}
		});
		comment_content.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// Send handler: temp users get a dialog, and everyone else needs either non-blank text or
		// at least one attachment before anything happens.
		findViewById(R.id.comment_extra).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {

						if (UserManager.getInstance(getApplicationContext())
								.isTempUser()) {
							DialogManager
									.createTempUserDialog(CommentListActivity.this);
						} else {
							if (enable_comment) {
								// Read on the UI thread before the worker starts; the worker only
								// sees this captured copy.
								String content = comment_content.getText()
										.toString();
								if (CommonUtil.isBlank(content)
										&& uploads.size() <= 0) {
									return;
								}

								// The dialog must be shown before the worker starts, because
								// afterSendComment dismisses it when the result arrives.
								progressDialog.setMessage("正在发送...");
								progressDialog.setCanceledOnTouchOutside(false);
								progressDialog.show();

								new Thread(new Runnable() {

									@Override
									public void run() {
										// Starts as success so that, with no attachments, the
										// posting step below still runs.
										ResultData rd = ResultManager
												.createSuccessData(null);
										if (uploads.size() > 0) {
											Message msg = new Message();
											msg.what = TASK_UPDATE_PROGRESS;
											msg.obj = ResultManager
													.createFailData("正在上传附件...");
											handler.sendMessage(msg);
											// Each attachment is uploaded and then registered with
											// addCommentResource; the first failure stops the loop
											// and leaves rd failed, so the comment is not posted.
											for (WrapUploadFileEntity entity : uploads) {
												rd = UploadFileManager
														.getInstance(
																getApplicationContext())
														.uploadFile(
																entity.upload_file);
												if (ResultManager.isOk(rd)) {
													rd = ArticleManager
															.getInstance(
																	getApplicationContext())
															.addCommentResource(
																	entity);
													if (!ResultManager
															.isOk(rd)) {
														break;
													}
												} else {
													break;
												}
											}
										}

										// Posts the text, then links each attachment to the new
										// comment id and fetches the stored comment for the page.
										if (ResultManager.isOk(rd)) {
											Message msg = new Message();
											msg.what = TASK_UPDATE_PROGRESS;
											msg.obj = ResultManager
													.createFailData("正在发送...");
											handler.sendMessage(msg);
											rd = ArticleManager.getInstance(
													getApplicationContext())
													.addComment(id, content);
											if (ResultManager.isOk(rd)) {
												try {
													// optString gives "" when the response has no "id";
													// a non-JSON response jumps to the catch and keeps
													// the addComment result.
													String cid = new JSONObject(
															(String) rd
																	.getData())
															.optString("id");
													// Links attachments by their id field, stopping at
													// the first failure, so the last rd reports the
													// first failing call.
													for (WrapUploadFileEntity entity : uploads) {
														rd = ArticleManager
																.getInstance(
																		getApplicationContext())
																.updateCommentResource(
																		cid,
																		entity.id);
														if (!ResultManager.isOk(rd)) {
															break;
														}
													}
													if (ResultManager
															.isOk(rd)) {
														rd = ArticleManager
																.getInstance(
																		getApplicationContext())
																.getCommentOneById(
																		cid);
													}
												} catch (JSONException e) {
													LogUtil.e(TAG,
															e.getMessage());
												}
											}
										}
										// Always sent, whatever step failed, so afterSendComment
										// runs and closes the dialog on every path.
										Message msg = new Message();
										msg.what = TASK_SEND_COMMENT;
										msg.obj = rd;
										handler.sendMessage(msg);
									}
								}).start();
							} else {
								ToastUtils.showShort(getApplicationContext(),
										"评论已关闭");
								return;
							}
						}
					}
				});
		findViewById(R.id.comment_content).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (UserManager.getInstance(CommentListActivity.this)
								.isTempUser()) {
							DialogManager
									.createTempUserDialog(CommentListActivity.this);
						} else {
							// Toggles the R.id.emotion panel; opening it closes the emoticon pager
							// and the keyboard, while closing it leaves is_in_emotion unchanged.
							if (is_in_extra) {
								is_in_extra = false;
								findViewById(R.id.emotion).setVisibility(
										View.GONE);
							} else {
								is_in_extra = true;
								is_in_emotion = false;
								findViewById(R.id.pic)
										.setVisibility(View.GONE);
								findViewById(R.id.emotion).setVisibility(
										View.VISIBLE);
								CommonUtil
										.hideSoftInput(CommentListActivity.this);
							}
						}
					}
				});

		findViewById(R.id.head_right).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (UserManager.getInstance(CommentListActivity.this)
								.isTempUser()) {
							DialogManager
									.createTempUserDialog(CommentListActivity.this);

						} else {
							// Toggles the emoticon pager R.id.pic, closing the other panel and the
							// keyboard when it opens.
							if (is_in_emotion) {
								is_in_emotion = false;
								findViewById(R.id.pic).setVisibility(
										View.GONE);
							} else {
								is_in_emotion = true;
								is_in_extra = false;
								findViewById(R.id.pic).setVisibility(
										View.VISIBLE);
								findViewById(R.id.emotion).setVisibility(
										View.GONE);
								CommonUtil
										.hideSoftInput(CommentListActivity.this);
							}
						}

					}
				});

		// The handlers follow the code rather than the ids: photo runs addPic, record runs
		// addPhoto, video runs addRecord and gps runs addVideo.
		findViewById(R.id.photo).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				addPic();
			}
		});
		findViewById(R.id.record).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				addPhoto();
			}
		});
		findViewById(R.id.video).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				addRecord();
			}
		});
		findViewById(R.id.gps).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				addVideo();
			}
		});
		findViewById(R.id.file).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});
		// initEmotion runs before initWebview; it copies the emotion database before reading it.
		initEmotion();
		initWebview();
	}

	private void initEmotion() {
		// Must run first, because openOrCreateDatabase on a missing file would create an empty
		// database with no emotion table.
		copyDatabaseFile();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
				getDatabasePath("emotion.db"), null);
		Cursor c = db.rawQuery("select * from emotion", null);
		int count = c.getCount();
		// Ceiling division: 42 rows give exactly 2 pages, while 43 rows give 3.
		int pageNum = count / EMOTION_NUM;
		if (count % EMOTION_NUM != 0) {
			pageNum += 1;
		}
		c.close();
		List<View> list = new ArrayList<View>();
		for (int i = 0; i < pageNum; i++) {
			View view = getLayoutInflater().inflate(R.layout.view_news_list,
					null);
			// item1 acts as backspace, deleting the character before the cursor; nothing happens
			// at position 0 or on empty text.
			view.findViewById(R.id.item1).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							int index = comment_content.getSelectionStart();
							Editable ed = comment_content.getText();
							if (ed.length() != 0 && index > 0) {
								ed.delete(index - 1, index);
							}
						}
					});
			// (i + 1) * EMOTION_NUM is the exclusive end for page i, so each page is built with
			// the end of its own range.
			EmotionAdapter adapter = new EmotionAdapter((i + 1) * EMOTION_NUM);
			GridView gv = (GridView) view.findViewById(R.id.two_divider);
			gv.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					String resource = (String) adapter.getItem(position);
					int resid = Integer.valueOf(resource.split(" ")[0]);
					String url = "http://cdn.example/static/ke/plugins/emoticons/images/"
							+ resource.split(" ")[1].substring(1) + ".gif";
					// Maps the tapped item back to its e_descr through e_name: the item "… e25"
					// looks up "e25.png". The descriptor inserted here is the same text
					// dealExpression later turns back into an image.
					Cursor c = SQLiteDatabase
							.openOrCreateDatabase(getDatabasePath("emotion.db"),
									null)
							.rawQuery(
									"select e_descr from emotion where e_name='"
											+ resource.split(" ")[1] + ".png'",
									null);
					if (c.moveToFirst()) {
						String des = c.getString(0);
						int index = comment_content.getSelectionStart();
						Editable ed = comment_content.getText();
						// A missing cursor (-1) or a cursor at the end appends; otherwise the text
						// is inserted at the cursor.
						if (index < 0 || index >= ed.length()) {
							ed.append(des);
						} else {
							ed.insert(index, des);
						}
					}
					c.close();
				}
			});
			gv.setAdapter(adapter);
			list.add(view);
		}
		ViewPager vp = (ViewPager) findViewById(R.id.pic);
		vp.setAdapter(new EmotionPagerAdapter(list));
	}

	private boolean isTooLarge(File file) {
		// Size in MiB: 10,485,760 bytes gives exactly 10.0, which counts as too large.
		double fileSize = file.length() / 1024.0 / 1024.0;
		if (fileSize >= 10) {
			ToastUtils.showShort(this, "文件过大");
		}
		return fileSize >= 10;
	}

	private void addPhoto() {
		// Gallery image pick, answered under RESULT_PHOTO.
		Intent intent_album = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent_album.setType("image/*");
		startActivityForResult(intent_album, RESULT_PHOTO);
	}

	private void addPic() {
		// Two-choice dialog: the first button captures with the camera under RESULT_PIC, and the
		// second runs addPhoto.
		DialogManager.createDialog(this, new DialogClickListener() {

			@Override
			public void onClick() {
				if (CommonUtil.sdCardIsAvailable()) {
					// Takes the next temp jpg, which getCurrentImgFile names again when the result
					// arrives.
					File cam_file = getNextImgFile();

					File folder = cam_file.getParentFile();
					if (!folder.exists()) {
						if (!folder.mkdirs()) {
							try {
								throw new IOException(
										"Path to file could not be created.");
							} catch (IOException e1) {
								LogUtil.e(TAG, e1.getMessage());
							}
						}
					}

					try {
						// Creates an empty file, or replaces an existing one left by an earlier
						// instance with the same number.
						if (!cam_file.exists()) {
							cam_file.createNewFile();
						} else {
							cam_file.delete();
							cam_file.createNewFile();
						}

					} catch (Exception e) {
						LogUtil.e(TAG, e.getMessage());
					}

					Uri uri_camera = Uri.fromFile(cam_file);

					Intent intent_camera = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					intent_camera.putExtra(MediaStore.EXTRA_OUTPUT, uri_camera);
					startActivityForResult(intent_camera, RESULT_PIC);
				} else {
					ToastUtils.showShort(getApplicationContext(), "请安装SD卡后继续");
				}
			}
		}, "\u62cd\u7167", new DialogClickListener() {

			@Override
			public void onClick() {
				addPhoto();

			}
		}, "\u4ece\u76f8\u518c\u9009\u53d6\u56fe\u7247", null, null);
	}

	private void addRecord() {
		if (CommonUtil.sdCardIsAvailable()) {
			// The temp file is only offered as EXTRA_OUTPUT; the RESULT_RECORD branch uses the URI
			// returned in data instead.
			File cam_file = getNextRecordFile();

			File folder = cam_file.getParentFile();
			if (!folder.exists()) {
				if (!folder.mkdirs()) {
					try {
						throw new IOException(
								"Path to file could not be created.");
					} catch (IOException e1) {
						LogUtil.e(TAG, e1.getMessage());
					}
				}
			}

			Uri uri_camera = Uri.fromFile(cam_file);

			Intent intent_camera = new Intent(
					MediaStore.Audio.Media.RECORD_SOUND_ACTION);
			intent_camera.putExtra(MediaStore.EXTRA_OUTPUT, uri_camera);
			// Catches the case where no app handles the record action, which would otherwise
			// crash.
			try {
				startActivityForResult(intent_camera, RESULT_RECORD);
			} catch (Exception e1) {
				ToastUtils.showShort(getApplicationContext(), "打开录音机错误");
			}
		} else {
			ToastUtils.showShort(getApplicationContext(), "请安装SD卡后继续");
		}
	}

	private void addVideo() {
		// Two-choice dialog: record a new video into the next temp 3gp under RESULT_CAMERA_VIDEO,
		// or pick one under RESULT_VIDEO.
		DialogManager.createDialog(this, new DialogClickListener() {

			@Override
			public void onClick() {
				if (CommonUtil.sdCardIsAvailable()) {
					File cam_file = getNextVideoFile();

					File folder = cam_file.getParentFile();
					if (!folder.exists()) {
						if (!folder.mkdirs()) {
							try {
								throw new IOException(
										"Path to file could not be created.");
							} catch (IOException e) {
								LogUtil.e(TAG, e.getMessage());
							}
						}
					}

					try {
						if (!cam_file.exists()) {
							cam_file.createNewFile();
						} else {
							cam_file.delete();
							cam_file.createNewFile();
						}
					} catch (Exception e) {
						LogUtil.e(TAG, e.getMessage());
					}

					Uri uri_camera = Uri.fromFile(cam_file);

					Intent intent_camera = new Intent(
							MediaStore.ACTION_VIDEO_CAPTURE);
					intent_camera.putExtra(
							MediaStore.EXTRA_VIDEO_QUALITY, 0.5);
					intent_camera.putExtra(MediaStore.EXTRA_OUTPUT, uri_camera);
					startActivityForResult(intent_camera, RESULT_CAMERA_VIDEO);
				} else {
					ToastUtils.showShort(getApplicationContext(), "请安装SD卡后继续");
				}
			}
		}, "录制", new DialogClickListener() {

			@Override
			public void onClick() {
				Intent intent_album = new Intent(Intent.ACTION_PICK,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				intent_album.setType("video/*");
				startActivityForResult(intent_album, RESULT_VIDEO);
			}
		}, "从相册选取视频", null, null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored. Each accepted result builds one attachment row
		// with its preview, plus a WrapUploadFileEntity.
		if (Activity.RESULT_OK == resultCode) {
			View view = getLayoutInflater().inflate(
					R.layout.row_contact_group_item, null);
			ImageView image = (ImageView) view.findViewById(R.id.number);
			WrapUploadFileEntity ufe = new WrapUploadFileEntity();
			switch (requestCode) {
			case RESULT_PIC:
				ufe.upload_file.ftype = "image";
				// Rotates the camera output in place, using the same current file as both source
				// and destination.
				ufe.upload_file.upload_file = BitmapUtil.rotateBitmapFile(
						getCurrentImgFile(), getCurrentImgFile());
				ufe.type = WrapUploadFileEntity.TYPE_IMAGE;
				image.setImageBitmap(BitmapUtil.createScaledBitmapFromFile(
						ufe.upload_file.upload_file.getPath(),
						CommonUtil.dip2px(this, 50), CommonUtil.dip2px(this, 50),
						ScalingLogic.FIT));
				break;
			case RESULT_PHOTO:
				if (data != null && data.getData() != null) {
					String uriPath = getUriPath(data.getData());
					File origin_file = new File(uriPath);
					ufe.upload_file.ftype = "image";

					// A gallery pick writes into a fresh temp jpg, while the preview is still
					// built from the original path.
					File cam_file = getNextImgFile();
					File folder = cam_file.getParentFile();
					if (!folder.exists()) {
						if (!folder.mkdirs()) {
							try {
								throw new IOException(
										"Path to file could not be created.");
							} catch (IOException e1) {
								LogUtil.e(TAG, e1.getMessage());
							}
						}
					}

					try {
						if (!cam_file.exists()) {
							cam_file.createNewFile();
						} else {
							cam_file.delete();
							cam_file.createNewFile();
						}
					} catch (Exception e) {
						LogUtil.e(TAG, e.getMessage());
					}

					ufe.upload_file.upload_file = BitmapUtil.rotateBitmapFile(
							origin_file, cam_file);
					ufe.type = WrapUploadFileEntity.TYPE_IMAGE;

					image.setImageBitmap(BitmapUtil.createScaledBitmapFromFile(
							origin_file.getPath(), CommonUtil.dip2px(this, 50),
							CommonUtil.dip2px(this, 50), ScalingLogic.FIT));
				}
				break;
			case RESULT_RECORD:
				// Recordings and picked videos upload the original file found through getUriPath.
				if (data != null && data.getData() != null) {
					String uriPath = getUriPath(data.getData());
					File dest_file = new File(uriPath);
					ufe.upload_file.ftype = "media";
					ufe.upload_file.upload_file = dest_file;
					ufe.type = WrapUploadFileEntity.TYPE_AUDIO;
					image.setImageResource(R.drawable.ic_audio_indicator);
				}
				break;
			case RESULT_VIDEO:
				if (data != null && data.getData() != null) {
					String uriPath = getUriPath(data.getData());
					File dest_file = new File(uriPath);
					ufe.upload_file.ftype = "media";
					ufe.upload_file.upload_file = dest_file;
					ufe.type = WrapUploadFileEntity.TYPE_VIDEO;
					image.setImageResource(R.drawable.ic_second_download);
				}
				break;
			// Camera video uses the temp file from addVideo, found again through the unchanged
			// counter.
			case RESULT_CAMERA_VIDEO:
				ufe.upload_file.ftype = "media";
				ufe.upload_file.upload_file = getCurrentVideoFile();
				ufe.type = WrapUploadFileEntity.TYPE_VIDEO;
				image.setImageResource(R.drawable.ic_second_download);
				break;
			default:
				break;
			}
			// Results whose file does not exist or is 10 MiB or larger are dropped, and their row
			// is never added.
			if (ufe.upload_file.upload_file.exists()) {
				if (!isTooLarge(ufe.upload_file.upload_file)) {
					uploads.add(ufe);
					// Videos get a MINI_KIND thumbnail both as the preview and, saved as PNG, as
					// the attachment's thumbnail file.
					if (ufe.type.equals(WrapUploadFileEntity.TYPE_VIDEO)) {
						Bitmap thumb = ThumbnailUtils.createVideoThumbnail(
								ufe.upload_file.upload_file.getPath(),
								MediaStore.Images.Thumbnails.MINI_KIND);
						if (thumb != null) {
							image.setImageBitmap(BitmapUtil
									.createScaledBitmap(thumb,
											CommonUtil.dip2px(this, 50),
											CommonUtil.dip2px(this, 50),
											ScalingLogic.FIT));
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							thumb.compress(Bitmap.CompressFormat.PNG, 100, baos);
							ufe.thumbnail_file = getVideoThumbnailFile(baos
									.toByteArray());
						}
					}
					// Keyed tags let the single remove listener find both its row view and its
					// entity.
					view.findViewById(R.id.edit_name).setTag(R.id.content,
							view);
					view.findViewById(R.id.edit_name).setTag(R.id.underline,
							ufe);
					view.findViewById(R.id.edit_name).setOnClickListener(
							new OnClickListener() {

								@Override
								public void onClick(View v) {
									upload.removeView((View) v.getTag(R.id.content));
									uploads.remove(v.getTag(R.id.underline));
									// Hides the attachment area once the last row is removed.
									if (upload.getChildCount() == 0) {
										findViewById(R.id.extra_area)
												.setVisibility(View.GONE);
									}
								}
							});
					upload.addView(view);
					findViewById(R.id.extra_area).setVisibility(View.VISIBLE);
				}
			}
		}
	}

	private File getVideoThumbnailFile(byte[] bs) {
		File file = null;
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		// Returns null when no SD card is available. If writing fails, the path is still returned,
		// so the file may be empty.
		if (CommonUtil.sdCardIsAvailable()) {
			try {
				// Uses its own counter, so thumbnails are numbered apart from videos, starting at
				// XWtemp1.png.
				videoThumbnailNum++;
				file = new File(Environment.getExternalStorageDirectory()
						+ File.separator + "Xuanwen" + File.separator
						+ "Thumbnail" + File.separator + "XWtemp"
						+ videoThumbnailNum + ".png");
				File folder = file.getParentFile();
				if (!folder.exists()) {
					if (!folder.mkdirs()) {
						try {
							throw new IOException(
									"Path to file could not be created.");
						} catch (IOException e) {
							LogUtil.e(TAG, e.getMessage());
						}
					}
				}
				try {
					if (!file.exists()) {
						file.createNewFile();
					} else {
						file.delete();
						file.createNewFile();
					}
				} catch (Exception e) {
					LogUtil.e(TAG, e.getMessage());
				}
				fos = new FileOutputStream(file);
				bos = new BufferedOutputStream(fos);
				bos.write(bs);
			} catch (Exception e) {
				LogUtil.e(TAG, e.getMessage());
			} finally {
				// Closing the buffered stream already closes fos; the second close does no harm.
				if (null != bos) {
					try {
						bos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (null != fos) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return file;
	}

	/**
	 * Blocking fetch, called only from worker threads; the result is passed to showCommentList
	 * through the handler.
	 */
	private void loadComment() {
		ResultData rd = ArticleManager.getInstance(getApplicationContext())
				.getCommentById(id);
		Message msg = new Message();
		msg.what = TASK_LOAD_COMMENT;
		msg.obj = rd;
		handler.sendMessage(msg);
	}

	private void showCommentList(ResultData rd) {
		if (ResultManager.isOk(rd)) {
			try {
				// Parsing as a JSONArray checks the data before it is passed to the page's
				// LoadArticleComment, escaped the same way as in afterSendComment.
				JSONArray ja = new JSONArray((String) rd.getData());
				if (comment_list_webview != null) {
					comment_list_webview.getRefreshableView().loadUrl(
							"javascript:LoadArticleComment(" + ((String) rd.getData()).replace("%", "%25")
									+ ")");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			ToastUtils.showShort(getApplicationContext(), rd.getMessage());
		}
		// Runs on every path so the pull-to-refresh spinner always stops.
		comment_list_webview.onRefreshComplete();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// On completion the bitmap is set directly; a failed load leaves the view unchanged.
		fb.configDisplayer(new Displayer() {

			@Override
			public void loadFailDisplay(View imageView, Bitmap bitmap) {

			}

			@Override
			public void loadCompletedisplay(View imageView, Bitmap bitmap,
					BitmapDisplayConfig config) {
				((ImageView) imageView).setImageBitmap(bitmap);
			}
		});
	}

	private void initWebview() {
		// The first load starts when the page calls external.onPageFinished; that call reaches
		// loadComment on a worker thread and then showCommentList.
		comment_list_webview = (PullToRefreshWebView) findViewById(R.id.bottom_shadow);

		comment_list_webview
				.setOnRefreshListener(new OnRefreshListener<WebView>() {

					@Override
					public void onRefresh(PullToRefreshBase<WebView> refreshView) {

						new Thread(new Runnable() {

							@Override
							public void run() {
								loadComment();
							}
						}).start();

					}
				});
		comment_list_webview.getRefreshableView().setWebViewClient(
				new WebViewClient() {

					@Override
					public void onPageFinished(WebView view, String url) {
						super.onPageFinished(view, url);
						LogUtil.i(TAG, "onPageFinished");
					}
				});
		comment_list_webview.getRefreshableView().setWebChromeClient(
				new WebChromeClient());
		// Interface methods are called on a WebView background thread, so each one posts its UI
		// work to the handler.
		comment_list_webview.getRefreshableView().addJavascriptInterface(
				new Object() {

					// 提供js调起的java方法，从而切换下拉刷新与滑动返回是否可用
					@JavascriptInterface
					public void canRefresh(final String flag) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								// Only the exact string "true" enables; any other value disables
								// both.
								if (flag.equals("true")) {
									comment_list_webview
											.setMode(Mode.PULL_FROM_START);
									setSwipeBackEnable(true);
								} else {
									comment_list_webview
											.setMode(Mode.DISABLED);
									setSwipeBackEnable(false);
								}
							}
						});
					}

					// 提供js调起的java方法，从而可以关闭当前页面

					@JavascriptInterface
					public void isExit(final int isExit) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								// Any value other than 1 leaves the activity open.
								if (isExit == 1) {
									defaultFinish();
									overridePendingTransition(
											R.anim.zoom_enter,
											R.anim.push_right_out);
								}
							}
						});
					}

					@JavascriptInterface
					public void changeArticle(final int loc) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								LogUtil.i(TAG, "" + loc);
							}
						});
					}

					@JavascriptInterface
					public void onPageFinished() {
						LogUtil.i(TAG, "css js finished");
						handler.post(new Runnable() {

							@Override
							public void run() {
								// The post and the new thread together move loadComment off both
								// the bridge thread and the UI thread.
								new Thread(new Runnable() {

									@Override
									public void run() {
										loadComment();
									}
								}).start();
							}
						});
					}

					@JavascriptInterface
					public void showImgset() {
						handler.post(new Runnable() {

							@Override
							public void run() {
							}
						});
					}

					@JavascriptInterface
					public void showPic(final int index) {
						handler.post(new Runnable() {

							@Override
							public void run() {

							}
						});
					}

					// 提供js调起的java方法，从而播放音频
					@JavascriptInterface
					public void showAudio(final String uri) {
						// Audio goes through openVideo as well, so it opens in VideoPlayerActivity
						// just like showVideo.
						LogUtil.i(TAG, uri);
						handler.post(new Runnable() {

							@Override
							public void run() {
								openVideo(uri);
							}
						});
					}

					// 提供js调起的java方法，从而播放视频
					@JavascriptInterface
					public void showVideo(final String uri) {
						LogUtil.i(TAG, uri);
						handler.post(new Runnable() {

							@Override
							public void run() {
								openVideo(uri);
							}
						});

					}

					@JavascriptInterface
					public void playVideo(String uri) {
						handler.post(new Runnable() {

							@Override
							public void run() {
							}
						});
					}
				}, "external");
		// JavaScript and the "external" interface are set up before the template loads, so the
		// page's scripts can use them from the start.
		comment_list_webview.getRefreshableView().getSettings()
				.setJavaScriptEnabled(true);
		comment_list_webview.getRefreshableView().loadUrl(
				"file:///android_asset/comment_template/templates/cool_comment.html");
	}

	/**
	 * Passes the URI to VideoPlayerActivity under the "video" key.
	 */
	private void openVideo(String uri) {
		Bundle extras = new Bundle();
		extras.putString("video", uri);
		openActivity(VideoPlayerActivity.class, extras);
	}
}
