/*
 * Drives the comment list screen and its compose bar. The list is a WebView page fed by
 * javascript: calls, and the tests cover reading and refreshing comments, the back handshake with
 * the page, posting text and attachments, refusals, upload and post failures, emoticons and the
 * single-comment view. The page's side is played by invoking its "external" bridge methods
 * reflectively, and the app's replies are read back as the last loaded javascript: URL. Server
 * state is checked through ArticleManager directly, independent of the screen.
 */
package com.melvalor.xuanwen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.melvalor.xuanwen.entity.ArticleGroupEntity;
import com.melvalor.xuanwen.test.ArticleManager;
import com.test.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

public class CommentsTest extends AppTestCase {
	/** A publication's article with two seeded comments. */
	private static final String ARTICLE = "516";

	/** Opens the comments as the publication screen's comment button does. */
	private CommentListActivity open(String article, boolean enableComment) {
		Intent intent = new Intent(app(), CommentListActivity.class);
		intent.putExtra("id", article);
		intent.putExtra("enable_comment", enableComment);
		return launch(CommentListActivity.class, intent);
	}

	private static WebView page(CommentListActivity cla) {
		// R.id.bottom_shadow is the pull-to-refresh wrapper; the page is its inner WebView.
		return ((PullToRefreshWebView) cla.findViewById(R.id.bottom_shadow)).getRefreshableView();
	}

	/** The page calls window.external.name(args). */
	private void pageCalls(CommentListActivity cla, String name, Object... args) throws Exception {
		Object external = shadowOf(page(cla)).getJavascriptInterface("external");
		for (Method m : external.getClass().getMethods()) {
			// Unlike ChannelsTest's js, this matches by name only and invokes every public method
			// of that name with the same arguments.
			if (m.getName().equals(name)) {
				m.setAccessible(true);
				m.invoke(external, args);
			}
		}
		// One idle after all calls lets the app's replies to the page run.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String lastScript(CommentListActivity cla) {
		return shadowOf(page(cla)).getLastLoadedUrl();
	}

	/** Waits for the page to be handed fn(<json>) and answers the json. */
	private String awaitScript(CommentListActivity cla, String fn) {
		String prefix = "javascript:" + fn + "(";
		waitUntil(fn, () -> lastScript(cla).startsWith(prefix));
		String script = lastScript(cla);
		// Drops the prefix and the closing parenthesis, so "javascript:LoadComment({...})" answers
		// "{...}".
		return script.substring(prefix.length(), script.length() - 1);
	}

	private CommentListActivity openLoaded(String article) throws Exception {
		CommentListActivity cla = open(article, true);
		// The page reports it finished loading, and only then does the app send its comments.
		pageCalls(cla, "onPageFinished");
		awaitScript(cla, "LoadArticleComment");
		return cla;
	}

	private JSONArray serverComments(String article) throws Exception {
		// The server answers the article's comments as a JSON array string.
		return new JSONArray((String) ArticleManager.getInstance(app()).getCommentById(article).getData());
	}

	/**
	 * A finger pulls the page down from its top and lets go. The WebView measures 0 high here, so
	 * its frame takes the touches as the page would.
	 */
	private static void pullDown(PullToRefreshWebView ptr) {
		((View) ptr.getRefreshableView().getParent()).setOnTouchListener((v, e) -> true);
		long t = android.os.SystemClock.uptimeMillis();
		// Finger at x=50 moves from y=10 through 60 and 70 to 600, then lifts; every event carries
		// the same time.
		int[][] moves = { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 60 }, { MotionEvent.ACTION_MOVE, 70 },
				{ MotionEvent.ACTION_MOVE, 600 }, { MotionEvent.ACTION_UP, 600 } };
		for (int[] move : moves) ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, move[0], 50, move[1], 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void send(CommentListActivity cla, String text) {
		type(cla, R.id.send_comment, text);
		// R.id.comment_extra is the send button.
		click(cla, R.id.comment_extra);
	}

	@Test
	public void readsAPublicationsCommentsIntoThePageAndRefreshes() throws Exception {
		login(newUser(), "123456");
		PubViewActivity pub = launch(PubViewActivity.class, new Intent(app(), PubViewActivity.class).putExtra("id", "616"));
		WebView content = (WebView) pub.findViewById(R.id.share);
		// Finishing the page load makes the viewer fetch and insert the publication.
		shadowOf(content).getWebViewClient().onPageFinished(content, "file:///android_asset/bb.html");
		waitUntil("the publication", () -> shadowOf(content).getLastLoadedUrl().startsWith("javascript:insertContent("));
		// The comment button opens the comments of the publication's article, whose id is passed
		// on.
		click(pub, R.id.to_pub);
		CommentListActivity cla = follow(CommentListActivity.class);
		assertEquals(ARTICLE, cla.getIntent().getStringExtra("id"));
		// The screen text begins with the bar labels: back, comment, emoticon, attachment, send.
		assertTrue(screenText(cla), screenText(cla).startsWith("返回\n评论\n表情\n附件\n发送\n"));
		assertEquals("file:///android_asset/comment_template/templates/cool_comment.html", lastScript(cla));
		// canRefresh "true" enables the pull, and onPageFinished makes the app send the comment
		// list.
		pageCalls(cla, "canRefresh", "true");
		pageCalls(cla, "onPageFinished");
		JSONArray comments = new JSONArray(awaitScript(cla, "LoadArticleComment"));
		// Comments run newest first, so the two seeded ones are last.
		int last = comments.length() - 1; // the seeded two are the oldest
		assertEquals("补一张图", comments.getJSONObject(last - 1).getString("content"));
		assertEquals("写得很好[微笑]", comments.getJSONObject(last).getString("content"));
		assertEquals("张三", comments.getJSONObject(last).getJSONObject("master").getString("first_name"));
		// The page's showVideo opens the player with the address in the "video" extra.
		pageCalls(cla, "showVideo", "http://iapi.service.example/media/seed/video_4.mp4");
		Intent player = shadowOf(app()).getNextStartedActivity();
		assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
		assertEquals("http://iapi.service.example/media/seed/video_4.mp4", player.getStringExtra("video"));

		// 下拉刷新：失败时提示服务器的话
		page(cla).loadUrl("about:blank");
		// The comment path now answers 410, and the toast carries the message the app maps that
		// answer to.
		standin("/standin/fail", "path", "/iapi/article/" + ARTICLE + "/comment/", "status", "410");
		PullToRefreshWebView ptr = (PullToRefreshWebView) cla.findViewById(R.id.bottom_shadow);
		pullDown(ptr);
		waitUntil("the failure toast", () -> "内容已不存在".equals(latestToast()));
		// The second pull only starts once the failed refresh has ended.
		waitUntil("the refresh to end", () -> !ptr.isRefreshing());
		pullDown(ptr);
		awaitScript(cla, "LoadArticleComment");
	}

	@Test
	public void backAsksThePageWhetherToLeave() throws Exception {
		login(newUser(), "123456");
		CommentListActivity cla = openLoaded(ARTICLE);
		// Opening the emoticon panel gives back something to close first.
		click(cla, R.id.head_right);
		cla.onBackPressed();
		// Back closed the panel instead of asking the page, and the last script is still the
		// comment list.
		assertEquals(View.GONE, cla.findViewById(R.id.pic).getVisibility());
		assertTrue(lastScript(cla).startsWith("javascript:LoadArticleComment("));

		PullToRefreshWebView ptr = (PullToRefreshWebView) cla.findViewById(R.id.bottom_shadow);
		// canRefresh "false" disables the pull and "true" restores pull from the start.
		pageCalls(cla, "canRefresh", "false"); // the page opened one comment
		assertEquals(Mode.DISABLED, ptr.getMode());
		pageCalls(cla, "canRefresh", "true");
		assertEquals(Mode.PULL_FROM_START, ptr.getMode());
		// The back button asks the page: GoBack() true calls isExit(1), otherwise isExit(0).
		click(cla, R.id.page);
		assertEquals("javascript:if(GoBack()){window.external.isExit(1);}else{window.external.isExit(0);}",
				lastScript(cla));
		// isExit(0) keeps the screen open; isExit(1) finishes it.
		pageCalls(cla, "isExit", 0);
		assertFalse(cla.isFinishing());
		pageCalls(cla, "isExit", 1);
		assertTrue(cla.isFinishing());
	}

	/** The user's own new article, made as the new-article screen makes it; answers its id. */
	private String myArticle() throws Exception {
		ArticleManager am = ArticleManager.getInstance(app());
		HashMap<String, String> map = new HashMap<String, String>();
		// The new article goes into the user's default group; the other fields are sent empty.
		map.put("group", ((ArticleGroupEntity) am.getDefaultGroup().getData()).id);
		map.put("title", "我的文章");
		map.put("content", "<p>正文</p>");
		map.put("thumbnail", "");
		map.put("descr", "");
		map.put("ctype", "");
		// The created article comes back as JSON, whose "id" is returned.
		return new JSONObject((String) am.createChild(map).getData()).getString("id");
	}

	@Test
	public void postsTextFromTheArticleScreenAndThePageGetsTheNewComment() throws Exception {
		login(newUser(), "123456");
		Intent intent = new Intent(app(), ArticleViewActivity.class).putExtra("id", myArticle());
		ArticleViewActivity ava = launch(ArticleViewActivity.class, intent);
		WebView content = (WebView) ava.findViewById(R.id.share);
		shadowOf(content).getWebViewClient().onPageFinished(content, "file:///android_asset/bb.html");
		// An own article reaches its WebView through loadData rather than a script.
		waitUntil("the article", () -> shadowOf(content).getLastLoadData() != null);
		click(ava, R.id.to_pub);
		CommentListActivity cla = follow(CommentListActivity.class);
		pageCalls(cla, "onPageFinished");
		// A new article has no comments yet.
		assertEquals("[]", awaitScript(cla, "LoadArticleComment"));

		// The literal "%25" survives only if the app URL-encodes the JSON it sends and the page
		// decodes it once, as the test does.
		send(cla, "第一条评论，好评100%25");
		JSONObject comment = new JSONObject(Uri.decode(awaitScript(cla, "LoadComment"))); // as the page reads it
		assertEquals("第一条评论，好评100%25", comment.getString("content"));
		// Posting clears the input and closes the progress dialog.
		assertEquals("", ((EditText) cla.findViewById(R.id.send_comment)).getText().toString());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		JSONArray stored = serverComments(cla.getIntent().getStringExtra("id"));
		assertEquals(1, stored.length());
		assertEquals(comment.getString("id"), stored.getJSONObject(0).getString("id"));
		// Reopening the screen lists the stored comment from the server.
		CommentListActivity again = openLoaded(cla.getIntent().getStringExtra("id"));
		JSONArray listed = new JSONArray(Uri.decode(awaitScript(again, "LoadArticleComment")));
		assertEquals("第一条评论，好评100%25", listed.getJSONObject(0).getString("content"));
	}

	/** Starts a picker or recorder from the attachment panel and hands back its answer. */
	private void answer(CommentListActivity cla, String action, Intent data) {
		// Takes the activity the panel started for a result, checks its action and answers it with
		// RESULT_OK and data.
		ShadowActivity.IntentForResult started = shadowOf(cla).getNextStartedActivityForResult();
		assertEquals(action, started.intent.getAction());
		shadowOf(cla).receiveResult(started.intent, Activity.RESULT_OK, data);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A file in the phone's media store; answers the pick's data. */
	private static Intent picked(String uri, File file) {
		// The file is registered with MediaFiles under the given URI, and the pick answers that
		// URI as its data.
		return new Intent().setData(MediaFiles.add(uri, file.getPath()));
	}

	private static File picture(File file) throws Exception {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// A 40×30 PNG is enough to count as a picture.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	private static File sized(File file, long length) throws Exception {
		file.getParentFile().mkdirs();
		try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
			// setLength gives the file exactly this many bytes without writing content.
			f.setLength(length);
		}
		return file;
	}

	private void chooseInDialog(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void attachesPhotoPictureRecordingAndVideoThenPostsThem() throws Exception {
		// Storage must be mounted, and MediaFiles answers content URIs under the "media"
		// authority, so the picked URIs resolve.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(MediaFiles.class, "media");
		login(newUser(), "123456");
		CommentListActivity cla = open(myArticle(), true);
		File sd = Environment.getExternalStorageDirectory();
		// R.id.comment_content opens the attachment panel.
		click(cla, R.id.comment_content);
		assertEquals(View.VISIBLE, cla.findViewById(R.id.emotion).getVisibility());

		click(cla, R.id.photo);
		// The dialog's positive button chooses the camera.
		chooseInDialog(AlertDialog.BUTTON_POSITIVE);
		// The photo is written at the camera's path before the capture is answered with no data,
		// as a camera would do.
		picture(new File(sd, "Xuanwen/Camera/XWtemp1.jpg"));
		answer(cla, MediaStore.ACTION_IMAGE_CAPTURE, null);
		// R.id.record picks an image from the gallery, and R.id.video starts the sound recorder.
		click(cla, R.id.record);
		answer(cla, Intent.ACTION_PICK, picked("content://media/external/images/media/7", picture(new File(sd, "DCIM/a.png"))));
		click(cla, R.id.video);
		answer(cla, MediaStore.Audio.Media.RECORD_SOUND_ACTION,
				picked("content://media/external/audio/media/3", sized(new File(sd, "Sounds/a.amr"), 2000)));
		// R.id.gps asks whether to record or pick a video; positive records.
		click(cla, R.id.gps);
		chooseInDialog(AlertDialog.BUTTON_POSITIVE);
		String video = sized(new File(sd, "Xuanwen/Video/XWtemp1.3gp"), 5000).getPath();
		// The recorded video gets 64×48 size, 2000 ms length and a frame at 1 s (1000000 µs), from
		// which the app makes its thumbnail.
		ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
		ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
		ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
		ShadowMediaMetadataRetriever.addFrame(video, 1000000, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
		answer(cla, MediaStore.ACTION_VIDEO_CAPTURE, null);

		LinearLayout rows = (LinearLayout) cla.findViewById(R.id.pageindicator);
		// One row per attachment; removing the second row, the gallery picture, leaves the photo,
		// the sound and the video.
		assertEquals(4, rows.getChildCount());
		assertEquals(View.VISIBLE, cla.findViewById(R.id.extra_area).getVisibility());
		rows.getChildAt(1).findViewById(R.id.edit_name).performClick();
		assertEquals(3, rows.getChildCount());

		// With attachments, empty text may still be posted.
		send(cla, "");
		JSONObject comment = new JSONObject(awaitScript(cla, "LoadComment"));
		assertEquals("", comment.getString("content"));
		assertEquals(1, comment.getJSONArray("images").length());
		assertEquals(1, comment.getJSONArray("audios").length());
		assertEquals(1, comment.getJSONArray("videos").length());
		String url = comment.getJSONArray("audios").getJSONObject(0).getJSONObject("obj").getString("url");
		assertTrue(url, url.startsWith("http://iapi.service.example/media/") && url.endsWith(".amr"));
		String thumbnail = comment.getJSONArray("videos").getJSONObject(0).getJSONObject("obj").getString("thumbnail");
		assertTrue(thumbnail, thumbnail.endsWith(".png"));
		// Posting clears the attachment rows and hides both panels.
		assertEquals(0, rows.getChildCount());
		assertEquals(View.GONE, cla.findViewById(R.id.extra_area).getVisibility());
		assertEquals(View.GONE, cla.findViewById(R.id.emotion).getVisibility());
		// The server stores exactly the JSON the page received.
		assertEquals(comment.toString(), serverComments(cla.getIntent().getStringExtra("id")).getJSONObject(0).toString());
	}

	@Test
	public void attachmentsOfTenMegabytesWithoutACardOrRecorderAreRefused() throws Exception {
		Robolectric.setupContentProvider(MediaFiles.class, "media");
		login(newUser(), "123456");
		CommentListActivity cla = open(ARTICLE, true);
		// The card is removed after opening; the sound recorder needs one.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		click(cla, R.id.video);
		assertEquals("请安装SD卡后继续", latestToast());
		assertNull(shadowOf(cla).getNextStartedActivityForResult());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// With activity checks on, starting an intent nothing resolves fails, so the recorder
		// cannot open.
		shadowOf(app()).checkActivities(true); // no sound recorder on the phone
		click(cla, R.id.video);
		assertEquals("打开录音机错误", latestToast());
		shadowOf(app()).checkActivities(false);
		File sd = Environment.getExternalStorageDirectory();
		click(cla, R.id.gps);
		chooseInDialog(AlertDialog.BUTTON_NEGATIVE);
		// 10 << 20 is 10485760 bytes, exactly 10 MB, and is refused; one byte less is accepted, so
		// the limit is strictly below 10 MB.
		answer(cla, Intent.ACTION_PICK, picked("content://media/external/video/media/9", sized(new File(sd, "DCIM/big.3gp"), 10 << 20)));
		assertEquals("文件过大", latestToast());
		click(cla, R.id.gps);
		chooseInDialog(AlertDialog.BUTTON_NEGATIVE);
		answer(cla, Intent.ACTION_PICK, picked("content://media/external/video/media/8", sized(new File(sd, "DCIM/ok.3gp"), (10 << 20) - 1)));
		click(cla, R.id.record);
		// A pick answered with no data adds nothing, leaving only the accepted video's row.
		answer(cla, Intent.ACTION_PICK, new Intent());
		assertEquals(1, ((LinearLayout) cla.findViewById(R.id.pageindicator)).getChildCount());
	}

	@Test
	public void sendRefusesTemporaryUsersClosedCommentsAndBlankText() throws Exception {
		// No login has happened in this test, so the user is temporary.
		CommentListActivity cla = open(ARTICLE, true);
		send(cla, "临时用户的评论");
		assertEquals("您当前未登录，请登录后使用", shadowOf(latestAlert()).getMessage().toString());
		// Each compose control raises the login alert again after the previous one is dismissed.
		for (int id : new int[] { R.id.head_right, R.id.comment_content, R.id.add_extra }) {
			latestAlert().dismiss();
			click(cla, id);
			assertTrue(latestAlert().isShowing());
		}
		latestAlert().dismiss();
		long t = android.os.SystemClock.uptimeMillis();
		View input = cla.findViewById(R.id.send_comment);
		// A tap on the input also raises the alert and opens neither panel.
		input.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		input.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(latestAlert().isShowing());
		assertEquals(View.GONE, cla.findViewById(R.id.pic).getVisibility());
		assertEquals(View.GONE, cla.findViewById(R.id.emotion).getVisibility());
		// Confirming the alert starts the login screen.
		chooseInDialog(AlertDialog.BUTTON_POSITIVE);
		assertEquals(LoginActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

		login(newUser(), "123456");
		int before = serverComments(ARTICLE).length();
		// Reset so that the nulls below refer only to what happens after this point.
		ShadowDialog.reset();
		ShadowToast.reset();
		cla = open(ARTICLE, true);
		// Blank text sends nothing: no progress dialog and no toast.
		send(cla, "  ");
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(latestToast());

		cla = open(ARTICLE, false);
		// With comments closed the compose bar is hidden, and a send anyway is refused with a
		// toast and stores nothing.
		assertEquals(View.GONE, cla.findViewById(R.id.relativeLayout1).getVisibility());
		send(cla, "评论关闭时的评论");
		assertEquals("评论已关闭", latestToast());
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(before, serverComments(ARTICLE).length());
	}

	@Test
	public void aFailedUploadOrPostStopsAndSaysWhy() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(MediaFiles.class, "media");
		login(newUser(), "123456");
		String article = myArticle();
		CommentListActivity cla = open(article, true);
		click(cla, R.id.record);
		answer(cla, Intent.ACTION_PICK, picked("content://media/external/images/media/5",
				picture(new File(Environment.getExternalStorageDirectory(), "DCIM/b.png"))));
		// The media upload now answers 403, so sending stops at the upload, keeps the attachment
		// and stores nothing.
		standin("/standin/fail", "path", "/iapi/media/", "status", "403");
		send(cla, "带图的评论");
		waitUntil("the failure", () -> "禁止访问".equals(latestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(1, ((LinearLayout) cla.findViewById(R.id.pageindicator)).getChildCount());
		assertEquals(0, serverComments(article).length());

		// Next the step that links the uploaded resources answers 410.
		standin("/standin/fail", "path", "/iapi/article/comment/resource/", "status", "410");
		click(cla, R.id.comment_extra);
		waitUntil("the failure", () -> "内容已不存在".equals(latestToast()));
		assertEquals(0, serverComments(article).length());

		// Then the comment post itself answers 408, and the typed text is kept for another try.
		standin("/standin/fail", "path", "/iapi/article/" + article + "/comment/", "status", "408");
		click(cla, R.id.comment_extra);
		waitUntil("the failure", () -> latestToast().startsWith("请求超时"));
		assertEquals("带图的评论", ((EditText) cla.findViewById(R.id.send_comment)).getText().toString());
		assertEquals(0, serverComments(article).length());

		click(cla, R.id.comment_extra);
		// The final send posts the comment with its one image.
		assertEquals(1, new JSONObject(awaitScript(cla, "LoadComment")).getJSONArray("images").length());
	}

	@Test
	public void emoticonsInsertAtTheCursorAndBackspaceDeletesOne() throws Exception {
		login(newUser(), "123456");
		CommentListActivity cla = open(ARTICLE, true);
		// Opening the screen provides the emoticon database.
		assertTrue(cla.getDatabasePath("emotion.db").exists());
		click(cla, R.id.head_right);
		ViewPager pager = (ViewPager) cla.findViewById(R.id.pic);
		assertEquals(View.VISIBLE, pager.getVisibility());
		assertEquals(1, pager.getAdapter().getCount());
		View emoticons = (View) pager.getAdapter().instantiateItem(pager, 0);
		GridView grid = (GridView) emoticons.findViewById(R.id.two_divider);
		// One page of 21 emoticons.
		assertEquals(21, grid.getAdapter().getCount());

		EditText input = (EditText) cla.findViewById(R.id.send_comment);
		input.setText("好看");
		input.setSelection(1);
		// Emoticon 0 is inserted at the cursor, between the two characters; the last one goes at
		// the end.
		grid.performItemClick(null, 0, 0);
		assertEquals("好[微笑]看", input.getText().toString());
		input.setSelection(input.length());
		grid.performItemClick(null, 20, 20);
		assertEquals("好[微笑]看[偷笑]", input.getText().toString());
		// The delete key removes one character, here the closing bracket, not a whole emoticon
		// tag.
		emoticons.findViewById(R.id.item1).performClick();
		assertEquals("好[微笑]看[偷笑", input.getText().toString());
	}

	@Test
	public void commentViewShowsOneComment() throws Exception {
		login(newUser(), "123456");
		// Comment "2" is fetched from the server and handed to the screen as a JSON extra.
		String json = (String) ArticleManager.getInstance(app()).getCommentOneById("2").getData();
		Intent intent = new Intent(app(), CommentViewActivity.class);
		intent.putExtra("comment", json);
		CommentViewActivity cva = launch(CommentViewActivity.class, intent);
		String text = screenText(cva);
		// The text begins with the back label, then author, date and content.
		assertTrue(text, text.startsWith("返回\n张三\n2024-05-01\n补一张图\n"));
		LinearLayout items = (LinearLayout) cva.findViewById(R.id.top_function);
		// Four media items: item 1 is a sound and item 3 a video, and both open in the video
		// player.
		assertEquals(4, items.getChildCount());
		items.getChildAt(1).performClick();
		Intent player = shadowOf(app()).getNextStartedActivity();
		assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
		assertEquals("http://iapi.service.example/media/seed/sound_2.amr", player.getStringExtra("video"));
		items.getChildAt(3).performClick();
		player = shadowOf(app()).getNextStartedActivity();
		assertEquals("http://iapi.service.example/media/seed/video_4.mp4", player.getStringExtra("video"));
		assertEquals(View.VISIBLE, items.getChildAt(3).findViewById(R.id.space).getVisibility());
	}
}
