/*
 * Drives the saved-articles screens end to end against the live article API: the group list,
 * multi-select move and delete, group editing, composing a new article with attachments, and
 * reading one in its web page. Each test first logs a new account through account(), then seeds
 * groups and articles over HTTP with group() and article(). It then works the activities through
 * clicks, popups, dialogs and the page's JavaScript bridge, and checks both the drawn rows and the
 * server's copy through onServer(). Helpers idle the main looper after each action that posts
 * work, so later assertions see the result.
 */
package com.melvalor.xuanwen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melvalor.manager.AppChannelManager;
import com.melvalor.xuanwen.entity.ArticleGroupEntity;
import com.melvalor.xuanwen.http.APIHttpClientConnection;
import com.melvalor.xuanwen.http.APIUrls;
import com.melvalor.xuanwen.sinaweibo.SinaWeiboActivity;
import com.melvalor.xuanwen.test.ArticleManager;
import com.melvalor.xuanwen.test.EventManager;
import com.melvalor.xuanwen.test.UserManager;
import com.test.R;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Saved articles (收藏): the list, group editing, a new article, reading one. */
public class ArticlesTest extends AppTestCase {
	/**
	 * Base path of the article API; the group list and group edits live under its group/ path, and
	 * single articles under their id.
	 */
	private static final String ARTICLES = APIUrls.URL_MAIN + "/iapi/article/";

	/**
	 * Id of the first group the server lists for the fresh account; account() sets it and the
	 * seeding calls use it.
	 */
	private String defaultGroup;

	/** A new account, logged in, with its default group's id at hand. */
	private void account() throws Exception {
		// Every test gets its own new user, so the server starts with just the default group and
		// no articles.
		login(newUser(), "123456");
		defaultGroup = new JSONArray((String) APIHttpClientConnection.get(ARTICLES + "group/", app()).getData())
				.getJSONObject(0).getString("id");
	}

	/**
	 * Creates a group on the server and returns the id parsed from the JSON answer.
	 */
	private String group(String title) throws Exception {
		HashMap<String, String> form = new HashMap<String, String>();
		form.put("title", title);
		return new JSONObject((String) APIHttpClientConnection.post(ARTICLES + "group/", form, app()).getData()).getString("id");
	}

	/** Saves an article straight on the server; ctype "1" is 混排, "" a blank type. */
	private String article(String group, String title, String ctype) throws Exception {
		HashMap<String, String> form = new HashMap<String, String>();
		form.put("group", group);
		form.put("title", title);
		form.put("content", "<p>" + title + "正文</p>");
		form.put("descr", title + "简介");
		form.put("ctype", ctype);
		return new JSONObject((String) APIHttpClientConnection.post(ARTICLES, form, app()).getData()).getString("id");
	}

	/**
	 * Null when the lookup is not ok, which the delete tests use to prove an article is gone.
	 */
	private JSONObject onServer(String id) throws Exception {
		ResultData rd = ArticleManager.getInstance(app()).getChildById(id);
		return ResultManager.isOk(rd) ? new JSONObject((String) rd.getData()) : null;
	}

	/**
	 * Launches the list and waits until its content view is visible.
	 */
	private MsgListActivity msgList() {
		return loaded(launch(MsgListActivity.class));
	}

	private MsgListActivity loaded(MsgListActivity list) {
		waitUntil("the articles", () -> list.findViewById(R.id.content).getVisibility() == View.VISIBLE);
		return list;
	}

	/**
	 * The pull-to-refresh wrapper holds the real ListView, whose adapter carries the header row.
	 */
	private static ListView rowsOf(MsgListActivity list) {
		return ((PullToRefreshListView) list.findViewById(R.id.comment_list)).getRefreshableView();
	}

	/** The rows as drawn: title, and "*" when the new-comment badge shows. */
	private static List<String> rows(MsgListActivity list) {
		// The wrapped adapter counts only articles from 0, while ListView positions count the
		// header first; that is why click positions elsewhere start at 1.
		ListView lv = rowsOf(list);
		ListAdapter adapter = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row is built fresh through getView, so the result reflects the adapter's
			// current data rather than what was last laid out.
			View row = adapter.getView(i, null, lv);
			rows.add(((TextView) row.findViewById(R.id.desc)).getText()
					+ (row.findViewById(R.id.left_img).getVisibility() == View.VISIBLE ? "*" : ""));
		}
		return rows;
	}

	/** A long press starts multi-select; then taps tick these rows (1 is the first). */
	private static void select(MsgListActivity list, int... positions) {
		ListView lv = rowsOf(list);
		// The long press is sent for ListView position 1, the first article row.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 1);
		for (int position : positions) lv.performItemClick(null, position, position);
	}

	private static String title(Activity a) {
		return ((TextView) a.findViewById(R.id.title_area)).getText().toString();
	}

	private View popup() {
		return shadowOf(app()).getLatestPopupWindow().getContentView();
	}

	/** Taps the n-th entry of the group list in the latest popup. */
	private void pickGroup(int n) {
		ListView groups = (ListView) popup().findViewById(R.id.list);
		// The popup list has no header, so index 0 is the default group and 1 the next group
		// created.
		groups.performItemClick(groups.getAdapter().getView(n, null, groups), n, n);
		// Runs the work the pick posts, such as the reload or move request, before returning.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void confirm(String message) {
		// Fails unless the open alert asks exactly this question, then accepts it and runs what
		// the answer posts.
		assertEquals(message, shadowOf(latestAlert()).getMessage().toString());
		latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent next() {
		// Returns and removes the next recorded start, so repeated calls walk the queue until it
		// returns null.
		return shadowOf(app()).getNextStartedActivity();
	}

	/** The screen the app started next, checked to be cls. */
	private Intent opened(Class<?> cls) {
		Intent intent = next();
		// The component class name is compared, not the action.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** The page calls the app through its "external" bridge. */
	private static void bridge(Activity view, String method, Object... args) throws Exception {
		// Looks up the object the page registered as "external" and calls every public method of
		// that name with the given arguments.
		Object external = shadowOf(page(view)).getJavascriptInterface("external");
		for (java.lang.reflect.Method m : external.getClass().getMethods()) {
			if (m.getName().equals(method)) m.invoke(external, args);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A finger pulls the list down from its top and lets go. */
	private static void pull(View list) {
		// Event times are offset from one base; each move is as many milliseconds later as its y
		// value.
		long t = android.os.SystemClock.uptimeMillis();
		// Down at y=20, then moves every 20 pixels from 40 to 600, then up at 600 after 700 ms: a
		// long, slow pull from the top.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
		for (int y = 40; y <= 600; y += 20) list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 600, 0));
	}

	@Test
	public void theMainScreenEntryShowsTheDefaultGroupAndThePopupSwitchesGroup() throws Exception {
		account();
		String trip = group("旅行");
		article(defaultGroup, "南瓜", "1");
		article(trip, "游记", "1");
		MainActivity main = launch(MainActivity.class);
		// Opening from the main screen must land on the list showing the default group, titled
		// 我的收藏, with only that group's article.
		click(main, R.id.art_msglist);
		MsgListActivity list = loaded(follow(MsgListActivity.class));
		assertEquals("我的收藏", title(list));
		assertEquals(Arrays.asList("南瓜"), rows(list));
		click(list, R.id.show);
		// Choosing 旅行 retitles the screen and reloads it with only that group's article.
		pickGroup(1);
		assertEquals("旅行", title(list));
		assertEquals(Arrays.asList("游记"), rows(list));
	}

	@Test
	public void pullToRefreshShowsWhatTheServerHoldsNow() throws Exception {
		account();
		article(defaultGroup, "旧的", "1");
		MsgListActivity list = msgList();
		// The second article is added after loading, so the list still shows only the first one
		// until the pull.
		article(defaultGroup, "新的", "1");
		assertEquals(Arrays.asList("旧的"), rows(list));
		pull(list.findViewById(R.id.comment_list));
		// Newest first: the refreshed rows put 新的 above 旧的.
		waitUntil("the new article", () -> rows(list).equals(Arrays.asList("新的", "旧的")));
	}

	@Test
	public void searchKeepsTitlesHoldingTheQueryAnyCaseOpensTheTappedOneAndEndsWithTheScreen() throws Exception {
		account();
		String apple = article(defaultGroup, "Apple 苹果", "1");
		article(defaultGroup, "香蕉", "1");
		MsgListActivity list = msgList();
		click(list, R.id.search_btn);
		// The mixed-case query still keeps "Apple 苹果", so matching ignores case.
		type(list, R.id.clear, "aPPle");
		assertEquals(Arrays.asList("Apple 苹果"), rows(list));
		// Leaving search restores the full list, newest first.
		click(list, R.id.lv);
		assertEquals(Arrays.asList("香蕉", "Apple 苹果"), rows(list));
		type(list, R.id.clear, "苹果");
		// Position 1 is the only match, as the header takes position 0.
		rowsOf(list).performItemClick(null, 1, 1);
		Intent open = opened(ArticleViewActivity.class);
		assertEquals(apple, open.getStringExtra("id"));
		list.finish(); // the swipe-back closes the screen without leaving search first
		MsgListActivity again = msgList();
		// A fresh screen must start with the search box gone and every row shown, not the previous
		// filter.
		assertEquals(View.GONE, again.findViewById(R.id.search_box).getVisibility());
		assertEquals(Arrays.asList("香蕉", "Apple 苹果"), rows(again));
	}

	@Test
	public void selectedArticlesMoveToTheGroupPickedFromThePopup() throws Exception {
		account();
		String trip = group("旅行");
		String a = article(defaultGroup, "甲", "1");
		String b = article(defaultGroup, "乙", "1");
		MsgListActivity list = msgList();
		click(list, com.melvalor.kaoke.a69.R.id.regroup);
		// With nothing ticked, regroup shows no popup.
		assertNull("nothing selected, no popup", shadowOf(app()).getLatestPopupWindow());
		select(list, 1, 2);
		click(list, com.melvalor.kaoke.a69.R.id.regroup);
		pickGroup(1);
		waitUntil("the move", () -> "移动收藏成功".equals(latestToast()));
		// Moved rows leave the current group's list at once.
		assertEquals(Arrays.asList(), rows(list));
		// Both articles' group on the server is now 旅行.
		for (String id : Arrays.asList(a, b)) assertEquals(trip, onServer(id).getJSONObject("group").getString("id"));
		click(list, R.id.show);
		pickGroup(1);
		// Switching to 旅行 then shows the two moved articles.
		assertEquals(2, rows(list).size());
	}

	@Test
	public void selectedArticlesAreDeletedAfterTheQuestion() throws Exception {
		account();
		article(defaultGroup, "留下", "1");
		String gone = article(defaultGroup, "删掉", "1");
		MsgListActivity list = msgList();
		select(list, 1);
		click(list, R.id.edit_name);
		// The delete only runs after this question is accepted.
		confirm("确定删除收藏?");
		waitUntil("the delete", () -> "删除成功".equals(latestToast()));
		assertEquals(Arrays.asList("留下"), rows(list));
		// The server no longer finds the deleted article.
		assertNull(onServer(gone));
	}

	@Test
	public void aFailedLoadClosesTheListAndAFailedMoveStopsThere() throws Exception {
		account();
		group("旅行");
		String a = article(defaultGroup, "甲", "1");
		String b = article(defaultGroup, "乙", "1");
		// With the group list answering status 500, the screen shows 网络不给力 and finishes.
		standin("/standin/fail", "path", "/iapi/article/group/", "status", "500");
		MsgListActivity failed = launch(MsgListActivity.class);
		waitUntil("the failure", () -> failed.isFinishing());
		assertEquals("网络不给力", latestToast());
		// A failing article list also finishes the screen.
		standin("/standin/fail", "path", "/iapi/article/", "status", "500");
		MsgListActivity failedArticles = launch(MsgListActivity.class);
		waitUntil("the failure", () -> failedArticles.isFinishing());
		MsgListActivity list = msgList();
		select(list, 1, 2);
		// b is the top row; its move answers 500.
		standin("/standin/fail", "path", "/iapi/article/" + b + "/move/", "status", "500");
		click(list, com.melvalor.kaoke.a69.R.id.regroup);
		pickGroup(1);
		// The progress dialog is dismissed once the failure arrives.
		waitUntil("the failure", () -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("网络不给力", latestToast());
		// After the failed move the rows stay as they were, newest first.
		assertEquals(Arrays.asList("乙", "甲"), rows(list));
		// scrollView1 remains visible after the failure.
		assertEquals(View.VISIBLE, list.findViewById(R.id.scrollView1).getVisibility());
		// Neither article changes group on the server.
		for (String id : Arrays.asList(a, b)) assertEquals(defaultGroup, onServer(id).getJSONObject("group").getString("id"));
	}

	@Test
	public void backWhileAMoveOrADeleteRunsLeavesItItsArticles() throws Exception {
		account();
		String trip = group("旅行");
		String a = article(defaultGroup, "甲", "1");
		String b = article(defaultGroup, "乙", "1");
		MsgListActivity list = msgList();
		// Only the first row, b, is ticked for the move.
		select(list, 1);
		click(list, com.melvalor.kaoke.a69.R.id.regroup);
		synchronized (APIHttpClientConnection.class) { // the network stalls meanwhile
			pickGroup(1);
			// Inside the block the progress dialog is cancelled and back is pressed before the
			// move can answer.
			ShadowDialog.getLatestDialog().cancel();
			list.onBackPressed();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Sleeps in 10 ms steps while the main looper has nothing queued, for at most 500 tries,
		// about five seconds, so the move's answer is posted before the checks.
		for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(10);
		// the answer is in; a layout pass before the main thread takes it draws the rows the list knows
		rowsOf(list).getAdapter().getView(2, null, rowsOf(list));
		waitUntil("the move", () -> "移动收藏成功".equals(latestToast()));
		// The move still completes on the server even though back was pressed while it ran.
		assertEquals(trip, onServer(b).getJSONObject("group").getString("id"));
		// After the move only a is left, so position 1 ticks it.
		select(list, 1);
		click(list, R.id.edit_name);
		synchronized (APIHttpClientConnection.class) {
			confirm("确定删除收藏?");
			ShadowDialog.getLatestDialog().cancel();
			list.onBackPressed();
		}
		waitUntil("the delete", () -> "删除成功".equals(latestToast()));
		// The delete likewise finishes after back and removes a from the server.
		assertNull(onServer(a));
	}

	@Test
	public void beforeTheListHasLoadedItsButtonsAndAReturnWaitForIt() throws Exception {
		account();
		article(defaultGroup, "甲", "1");
		ActivityController<MsgListActivity> screen;
		synchronized (APIHttpClientConnection.class) { // the network stalls meanwhile
			screen = Robolectric.buildActivity(MsgListActivity.class).setup();
			// Both buttons are tapped while the first load is held back.
			click(screen.get(), R.id.show);
			click(screen.get(), com.melvalor.kaoke.a69.R.id.search_btn);
			// The screen is stopped and restarted while still loading.
			screen.pause().stop().restart().start().resume();
		}
		// Once the load lands, the single article shows once, with nothing left over from the
		// early taps and the restart.
		assertEquals(Arrays.asList("甲"), rows(loaded(screen.get())));
	}

	@Test
	public void groupEditFromThePopupRenamesAddsAndDeletesGroupsButNotTheDefault() throws Exception {
		account();
		group("旅行");
		group("工作");
		MsgListActivity list = msgList();
		click(list, R.id.show);
		popup().findViewById(R.id.delete).performClick();
		MsgGroupEditActivity edit = follow(MsgGroupEditActivity.class);
		ViewGroup rows = (ViewGroup) edit.findViewById(R.id.share);
		// Four rows: the default group, 旅行, 工作, and a last row that adds a group.
		waitUntil("the groups", () -> rows.getChildCount() == 4);
		// The default group's name field is disabled, and its scrollView1 only gives a toast.
		assertFalse(rows.getChildAt(0).findViewById(R.id.time).isEnabled());
		rows.getChildAt(0).findViewById(R.id.scrollView1).performClick();
		assertEquals("无法更改默认分组", latestToast());
		((EditText) rows.getChildAt(1).findViewById(R.id.time)).setText("出游");
		// scrollView1 in a group row deletes that group after the question; here it is 工作.
		rows.getChildAt(2).findViewById(R.id.scrollView1).performClick();
		confirm("确定要删除吗？");
		// Tapping the last row inserts a new group row before it, so the new name goes into the
		// second-last child.
		rows.getChildAt(rows.getChildCount() - 1).performClick();
		((EditText) rows.getChildAt(rows.getChildCount() - 2).findViewById(R.id.time)).setText("新组");
		click(edit, R.id.top_panel);
		waitUntil("the save", () -> edit.isFinishing());
		List<String> titles = new ArrayList<String>();
		JSONArray groups = new JSONArray((String) APIHttpClientConnection.get(ARTICLES + "group/", app()).getData());
		for (int i = 0; i < groups.length(); i++) titles.add(groups.getJSONObject(i).getString("title"));
		// After saving, the server lists the default group, the renamed 出游 and the added 新组, in
		// that order, and 工作 is gone.
		assertEquals(Arrays.asList("我的收藏", "出游", "新组"), titles);
		click(list, R.id.show);
		ListView shown = (ListView) popup().findViewById(R.id.list);
		// The list's popup now shows the same three groups.
		assertEquals(3, shown.getAdapter().getCount());
		assertEquals("出游", ((ArticleGroupEntity) shown.getAdapter().getItem(1)).title);
	}

	@Test
	public void aFailedGroupChangeKeepsTheEditScreenOpenAndSaysWhy() throws Exception {
		account();
		String trip = group("旅行");
		MsgGroupEditActivity edit = launch(MsgGroupEditActivity.class);
		ViewGroup rows = (ViewGroup) edit.findViewById(R.id.share);
		// Three rows: the default group, 旅行, and the adding row.
		waitUntil("the groups", () -> rows.getChildCount() == 3);
		((EditText) rows.getChildAt(1).findViewById(R.id.time)).setText("出游");
		// Tapping the adding row puts a new row at index 2 and moves the adding row down.
		rows.getChildAt(2).performClick();
		((EditText) rows.getChildAt(2).findViewById(R.id.time)).setText("新组");
		// The rename of 旅行 answers 500, so the save reports a network error and the screen stays
		// open.
		standin("/standin/fail", "path", "/iapi/article/group/" + trip + "/", "status", "500");
		click(edit, R.id.top_panel);
		waitUntil("the failure", () -> "您当前的网络状况不好，请稍后重试".equals(latestToast()));
		assertFalse(edit.isFinishing());

		// the new group is made, the delete fails: saving again sends only the delete
		rows.getChildAt(1).findViewById(R.id.scrollView1).performClick();
		confirm("确定要删除吗？");
		standin("/standin/fail", "path", "/iapi/article/group/" + trip + "/", "status", "500");
		// Clearing toasts makes the next wait need a new error toast, not the one from the first
		// failed save.
		ShadowToast.reset();
		click(edit, R.id.top_panel);
		waitUntil("the second failure", () -> "您当前的网络状况不好，请稍后重试".equals(latestToast()));
		// the made group's row now renames that group
		((EditText) rows.getChildAt(1).findViewById(R.id.time)).setText("新组二");
		click(edit, R.id.top_panel);
		// The third save goes through and closes the screen.
		waitUntil("the save", () -> edit.isFinishing());
		JSONArray groups = new JSONArray((String) APIHttpClientConnection.get(ARTICLES + "group/", app()).getData());
		assertEquals("新组二", groups.getJSONObject(groups.length() - 1).getString("title"));
		// Only the default group and the renamed new group remain; 旅行 has been deleted.
		assertEquals(2, groups.length());
	}

	@Test
	public void aGroupAddedWhileTheChangesAreSavedLeavesTheSaveWhole() throws Exception {
		account();
		group("旅行");
		MsgGroupEditActivity edit = launch(MsgGroupEditActivity.class);
		ViewGroup rows = (ViewGroup) edit.findViewById(R.id.share);
		// Three rows: the default group, 旅行, and the adding row.
		waitUntil("the groups", () -> rows.getChildCount() == 3);
		((EditText) rows.getChildAt(1).findViewById(R.id.time)).setText("出游");
		synchronized (APIHttpClientConnection.class) { // the network stalls meanwhile
			click(edit, R.id.top_panel);
			ShadowDialog.getLatestDialog().cancel();
			// A row is added while the save is held up, after its progress dialog is cancelled.
			rows.getChildAt(2).performClick();
		}
		waitUntil("the save", () -> edit.isFinishing());
		// The rename sent before the added row still reaches the server, and the screen closes.
		assertTrue(APIHttpClientConnection.get(ARTICLES + "group/", app()).getData().toString().contains("出游"));
	}

	@Test
	public void aNewCommentBadgesTheRowUntilTheArticleIsOpened() throws Exception {
		account();
		// Keeps the owner's name so the test can log back in after another user comments.
		String owner = UserManager.getInstance(app()).getUser().username;
		String id = article(defaultGroup, "有评论", "1");
		article(defaultGroup, "没评论", "1");
		MsgListActivity list = msgList();
		// A second new user posts the comment, so the owner gets an event for it.
		login(newUser(), "123456");
		assertTrue(ResultManager.isOk(ArticleManager.getInstance(app()).addComment(id, "写得好")));
		login(owner, "123456");
		// Loading the owner's events, then idling, puts the badge on the commented row while the
		// list stays open.
		assertTrue(ResultManager.isOk(EventManager.getInstance(app()).getAllEvent()));
		shadowOf(Looper.getMainLooper()).idle();
		// Rows are newest first; the commented article carries the badge mark.
		assertEquals(Arrays.asList("没评论", "有评论*"), rows(list));
		// ListView position 2 is the second article, 有评论.
		rowsOf(list).performItemClick(null, 2, 2);
		assertEquals(id, next().getStringExtra("id"));
		// Opening the article clears its badge in the list right away.
		assertEquals(Arrays.asList("没评论", "有评论"), rows(list));
		// The server's event count also drops to zero once the read is sent.
		waitUntil("the event read on the server", () -> ResultManager.isOk(EventManager.getInstance(app()).getAllEvent())
				&& EventManager.getInstance(app()).getAllEventCount() == 0);
	}

	private File png(File file, int width, int height) throws Exception {
		// Makes missing parent folders, such as those under the camera output path, before
		// writing.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Writes a blank width by height bitmap as PNG at quality 100.
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** The picker or camera the screen started answers with this file. */
	private void answer(Activity screen, File file) {
		// Takes the picker intent the screen started and answers it with a content uri.
		Intent asked = shadowOf(screen).getNextStartedActivityForResult().intent;
		// The uri's authority is "media", the authority newMsg() registers MediaFiles under.
		Uri uri = Uri.parse("content://media/external/picked/" + file.getName());
		// MediaFiles.paths maps the uri back to the real file.
		MediaFiles.paths.put(uri.toString(), file.getPath());
		shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(uri));
	}

	private NewMsgActivity newMsg() {
		// Registers MediaFiles under the "media" authority before the screen needs to resolve
		// picked uris.
		Robolectric.setupContentProvider(MediaFiles.class, "media");
		// External storage is reported as mounted before the screen starts.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		NewMsgActivity screen = launch(NewMsgActivity.class);
		// The like view is hidden once the groups have loaded.
		waitUntil("the groups", () -> screen.findViewById(R.id.like).getVisibility() == View.GONE);
		return screen;
	}

	@Test
	public void aNewArticleUploadsItsAttachmentsAndOpensAndBackGoesToTheList() throws Exception {
		account();
		String trip = group("旅行");
		NewMsgActivity screen = newMsg();
		assertEquals("我的收藏", title(screen));
		// Tapping the title opens the group popup; index 1 picks 旅行.
		click(screen, R.id.title_area);
		pickGroup(1);
		type(screen, R.id.time, "周末");
		type(screen, R.id.share, "去了湖边");
		click(screen, R.id.photo);
		// The photo button must start the camera with an output uri.
		Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The camera's output uri has a path in MediaFiles.paths; a 64×48 PNG is written there
		// before returning RESULT_OK with no data.
		png(new File(MediaFiles.paths.get(output.toString())), 64, 48);
		shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
		click(screen, R.id.record);
		// The record button's picker gets a 30×20 picture.
		answer(screen, png(new File(app().getCacheDir(), "lake.png"), 30, 20));
		click(screen, R.id.video);
		File sound = new File(app().getCacheDir(), "voice.amr");
		Files.write(sound.toPath(), "#!AMR\n".getBytes());
		// The video button's picker gets a sound file.
		answer(screen, sound);
		click(screen, R.id.gps);
		// Declining the alert behind the gps button leads to a picker that gets a short video
		// file.
		latestAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		File video = new File(app().getCacheDir(), "clip.3gp");
		Files.write(video.toPath(), "video".getBytes());
		answer(screen, video);
		ViewGroup attached = (ViewGroup) screen.findViewById(R.id.pageindicator);
		// Four attachments: two pictures, one sound and one video, each with a drawable thumbnail.
		assertEquals(4, attached.getChildCount());
		for (int i = 0; i < 4; i++) assertNotNull(((ImageView) attached.getChildAt(i).findViewById(R.id.number)).getDrawable());
		// Drains the pickers started so far, so follow() finds the article screen.
		while (next() != null) { }
		click(screen, R.id.top_panel);
		ArticleViewActivity view = follow(ArticleViewActivity.class);
		assertEquals("新建成功", latestToast());
		// The new article opens with is_new set.
		assertTrue(view.getIntent().getBooleanExtra("is_new", false));
		JSONObject saved = onServer(view.getIntent().getStringExtra("id"));
		assertEquals("周末", saved.getString("title"));
		assertEquals(trip, saved.getJSONObject("group").getString("id"));
		// The server keeps the group and title chosen and splits the attachments into two images
		// and one video.
		assertEquals(2, saved.getJSONArray("images").length());
		assertEquals(1, saved.getJSONArray("videos").length());
		String audio = saved.getJSONArray("audios").getJSONObject(0).getString("url");
		// The text is wrapped in a content div.
		assertTrue(saved.getString("content").startsWith("<div id='content'><p>去了湖边</p>"));
		// The sound is embedded by its uploaded url.
		assertTrue(saved.getString("content").contains("<div class='audio' src='" + audio + "'></div>"));
		assertFalse(saved.getJSONObject("thumbnail").getString("url").isEmpty());

		loaded(view).onBackPressed();
		// Back first asks the page to go back rather than closing the screen.
		assertEquals("javascript:GoBack()", shadowOf(page(view)).getLastLoadedUrl());
		// When the page calls exit, the app opens the list and the article screen finishes.
		bridge(view, "exit");
		opened(MsgListActivity.class);
		assertTrue(view.isFinishing());
	}

	@Test
	public void beforeTheGroupsHaveLoadedTheGroupChoiceAndSubmitWaitForThem() throws Exception {
		account();
		NewMsgActivity stalled;
		synchronized (APIHttpClientConnection.class) { // the network stalls meanwhile
			stalled = launch(NewMsgActivity.class);
			// Typing, the group popup and submit are all tried while the group load is held back.
			type(stalled, R.id.time, "早到");
			click(stalled, R.id.title_area);
			click(stalled, R.id.top_panel);
		}
		NewMsgActivity screen = stalled;
		waitUntil("the groups", () -> screen.findViewById(R.id.like).getVisibility() == View.GONE);
		// Submitting again after the groups arrive saves the article with the title typed early.
		click(screen, R.id.top_panel);
		assertEquals("早到", onServer(follow(ArticleViewActivity.class).getIntent().getStringExtra("id")).getString("title"));
	}

	@Test
	public void aNewArticleNeedsSomethingAndRefusesFilesOfTenMegabytes() throws Exception {
		account();
		NewMsgActivity screen = newMsg();
		// A title of spaces with no attachment is refused with a prompt.
		type(screen, R.id.time, "   ");
		click(screen, R.id.top_panel);
		assertEquals("请添加附件或填写内容", latestToast());
		File big = new File(app().getCacheDir(), "big.png");
		try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
			// 10L << 20 is 10,485,760 bytes, exactly 10 MiB, which is refused with 文件过大 and not
			// attached.
			file.setLength(10L << 20);
		}
		click(screen, R.id.record);
		answer(screen, big);
		assertEquals("文件过大", latestToast());
		assertEquals(0, ((ViewGroup) screen.findViewById(R.id.pageindicator)).getChildCount());
		try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
			// One byte less, 10,485,759, is accepted.
			file.setLength((10L << 20) - 1);
		}
		click(screen, R.id.video);
		answer(screen, big);
		assertEquals(1, ((ViewGroup) screen.findViewById(R.id.pageindicator)).getChildCount());
		// With an attachment, extra_area is shown.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.extra_area).getVisibility());
	}

	@Test
	public void aCloudPickerThatGivesNoFileAttachesNothing() throws Exception {
		account();
		NewMsgActivity screen = newMsg();
		click(screen, R.id.video);
		// A picked uri that MediaFiles cannot map to a file adds no attachment.
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://cloud.gallery/1")));
		assertEquals(0, ((ViewGroup) screen.findViewById(R.id.pageindicator)).getChildCount());
	}

	@Test
	public void theAttachmentsStayAsTheyAreWhileTheArticleIsSent() throws Exception {
		account();
		NewMsgActivity screen = newMsg();
		click(screen, R.id.video);
		File sound = new File(app().getCacheDir(), "voice.amr");
		Files.write(sound.toPath(), "#!AMR\n".getBytes());
		answer(screen, sound);
		ViewGroup attached = (ViewGroup) screen.findViewById(R.id.pageindicator);
		synchronized (APIHttpClientConnection.class) { // the network stalls meanwhile
			click(screen, R.id.top_panel);
			ProgressDialog sending = (ProgressDialog) ShadowDialog.getLatestDialog();
			// Waits until the progress text shows the upload stage.
			waitUntil("the upload", () -> shadowOf(sending).getMessage().toString().startsWith("正在上传附件"));
			sending.cancel();
			// Deleting an attachment during the upload is refused with a toast.
			attached.getChildAt(0).findViewById(R.id.edit_name).performClick();
			assertEquals("正在新建请稍后操作", latestToast());
			click(screen, R.id.record);
			// A picture picked during the upload is not added either.
			answer(screen, png(new File(app().getCacheDir(), "pic.png"), 30, 20));
		}
		while (next() != null) { }
		ArticleViewActivity view = follow(ArticleViewActivity.class);
		// The screen still lists one attachment, and the server keeps exactly one audio.
		assertEquals(1, attached.getChildCount());
		assertEquals(1, onServer(view.getIntent().getStringExtra("id")).getJSONArray("audios").length());
	}

	@Test
	public void aFailedUploadSaysWhyAndTheArticleCanBeSentAgain() throws Exception {
		account();
		NewMsgActivity screen = newMsg();
		click(screen, R.id.record);
		answer(screen, png(new File(app().getCacheDir(), "pic.png"), 30, 20));
		// The thumbnail upload answers 500, so the first submit fails with a network toast.
		standin("/standin/fail", "path", "/iapi/article/thumbnail/", "status", "500");
		click(screen, R.id.top_panel);
		waitUntil("the failure", () -> "您当前的网络状况不好，请稍后重试".equals(latestToast()));
		// Drains started activities so the second submit's article screen is the one followed.
		while (next() != null) { }
		click(screen, R.id.top_panel);
		ArticleViewActivity view = follow(ArticleViewActivity.class);
		// The second submit saves the article with its one picture.
		assertEquals(1, onServer(view.getIntent().getStringExtra("id")).getJSONArray("images").length());
	}

	private ArticleViewActivity read(String id) {
		// Starts the article screen for this id and waits until the article is put into its page.
		return loaded(launch(ArticleViewActivity.class, new Intent(app(), ArticleViewActivity.class).putExtra("id", id)));
	}

	/** bb.html has loaded; the screen puts the article in it. */
	private ArticleViewActivity loaded(ArticleViewActivity view) {
		WebView page = page(view);
		// Reports the page finished, since the screen waits for it before inserting the article.
		shadowOf(page).getWebViewClient().onPageFinished(page, "file:///android_asset/bb.html");
		waitUntil("the article", () -> shadowOf(page).getLastLoadedUrl() != null
				&& shadowOf(page).getLastLoadedUrl().startsWith("javascript:insertContent("));
		return view;
	}

	private static WebView page(Activity view) {
		// The article page is the WebView with id share.
		return (WebView) view.findViewById(R.id.share);
	}

	@Test
	public void readingAnArticleLikesItOnceAndLinksToItsComments() throws Exception {
		account();
		// The title holds a literal "%25" to check that it survives encoding.
		String id = article(defaultGroup, "一篇100%25", "1");
		ArticleViewActivity view = launch(ArticleViewActivity.class, new Intent(app(), ArticleViewActivity.class).putExtra("id", id));
		// Tapping like before the article loads does nothing; the pause lets any stray request
		// finish.
		click(view, R.id.pub_or_save); // before the article is there: nothing yet
		Thread.sleep(500);
		loaded(view);
		// Uri.decode of the loaded url must give back the stored title; 18 is the starting font
		// size.
		assertTrue(Uri.decode(shadowOf(page(view)).getLastLoadedUrl()).matches("javascript:insertContent\\(\\{.*\"title\":\"一篇100%25\".*\\},[01],18,\"\\w+\"\\)"));
		click(view, R.id.pub_or_save);
		waitUntil("the like", () -> "赞+1".equals(latestToast()));
		// A second tap does not like it again; the server keeps a count of 1.
		click(view, R.id.pub_or_save);
		assertEquals("1", onServer(id).getString("like"));
		click(view, R.id.to_pub);
		Intent comments = opened(CommentListActivity.class);
		assertEquals(id, comments.getStringExtra("id"));
		// The comment list opens for this article with comments enabled.
		assertTrue(comments.getBooleanExtra("enable_comment", false));
	}

	@Test
	public void anArticleThePageChangesToIsTheOneLikedAndCommentedAndABlankTypeLoadsItsOwnContent() throws Exception {
		account();
		String first = article(defaultGroup, "第一篇", "1");
		String blank = article(defaultGroup, "无类型50%25#1", "");
		ArticleViewActivity view = read(first);
		// The page switches to the second article by its numeric id.
		bridge(view, "changeArticle", Integer.parseInt(blank));
		waitUntil("the blank type's content", () -> shadowOf(page(view)).getLastLoadData() != null);
		// An article with blank type loads its own HTML through loadData as Base64, giving back
		// the stored content.
		assertEquals("<p>无类型50%25#1正文</p>", new String(Base64.decode(shadowOf(page(view)).getLastLoadData().data, Base64.DEFAULT)));
		click(view, R.id.pub_or_save);
		waitUntil("the like", () -> "赞+1".equals(latestToast()));
		assertEquals("1", onServer(blank).getString("like"));
		// The like goes to the article switched to, and the first stays at 0.
		assertEquals("0", onServer(first).getString("like"));
		click(view, R.id.to_pub);
		assertEquals(blank, next().getStringExtra("id"));
		click(view, R.id.comment);
		popup().findViewById(R.id.comment).performClick();
		// Both the comment button and the popup's comment entry open the article switched to.
		assertEquals(blank, next().getStringExtra("id"));
		view.onBackPressed();
		assertTrue(view.isFinishing());
		// After a switch, back finishes the screen at once and starts nothing.
		assertNull(next());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(shadows = ShadowDrawnWebView.class)
	public void theSharePopupSendsToWeiboToContactsAndToWeChat() throws Exception {
		account();
		String id = article(defaultGroup, "分享我", "1");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ArticleViewActivity view = read(id);
		click(view, R.id.comment);
		popup().findViewById(R.id.separation_line1).performClick();
		Intent weibo = opened(SinaWeiboActivity.class);
		// The post text is the title in 【】 brackets, a space, then the description.
		assertEquals("【分享我】 分享我简介", weibo.getStringExtra("weibo_content"));
		assertEquals(id, weibo.getStringExtra("article_id"));
		// The shared picture file must not be empty.
		assertTrue(new File(weibo.getStringExtra("pic_file_path")).length() > 0);
		click(view, R.id.comment);
		popup().findViewById(R.id.comment).performClick();
		Intent contacts = opened(ShareSelectActivity.class);
		assertEquals(id, contacts.getStringExtra("id"));
		// Sharing to contacts opens the chooser in share mode for this id.
		assertEquals("share", contacts.getStringExtra("share_flag"));
		click(view, R.id.comment);
		popup().findViewById(R.id.inprogress).performClick();
		// Without the chat app installed, the share only shows a toast.
		assertEquals("请先安装微信客户端", latestToast());
		android.content.pm.PackageInfo wechat = new android.content.pm.PackageInfo();
		wechat.packageName = "com.tencent.mm";
		shadowOf(app().getPackageManager()).installPackage(wechat);
		click(view, R.id.comment);
		popup().findViewById(R.id.my_scroll_view).performClick();
		Intent sent = next();
		// Once that package is installed, the share is sent to it with the title and a page url
		// holding the article id.
		assertEquals("com.tencent.mm", sent.getPackage());
		assertEquals("分享我", sent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(sent.getStringExtra("webpageUrl").contains("/third/s/" + id + "/"));
	}

	@Test
	public void theMorePopupShowsDetailsSetsReadingAndDeletes() throws Exception {
		// The system brightness is set to 128 before anything reads it.
		Settings.System.putInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
		account();
		String id = article(defaultGroup, "更多", "1");
		ArticleViewActivity view = read(id);
		// The asserts show that window brightness is the progress over 100: 50 gives 0.5 and 30
		// gives 0.3.
		assertEquals(0.5f, view.getWindow().getAttributes().screenBrightness, 0.001f);
		click(view, R.id.comment_area);
		popup().findViewById(R.id.image1).performClick();
		String[] details = ((TextView) popup().findViewById(R.id.pulltorefresh_scrollview)).getText().toString().split("\n");
		assertEquals("标题:更多", details[0]);
		assertEquals("分组:我的收藏", details[1]);
		// Times are shown as year-month-day hour:minute:second.
		assertTrue(details[2].matches("创建时间:\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertTrue(details[3].startsWith("更新时间:"));

		click(view, R.id.comment_area);
		popup().findViewById(R.id.input).performClick();
		View settings = popup();
		settings.findViewById(R.id.add).performClick();
		// Raising the font size from the starting 18 to 19 calls the page and updates the label.
		assertEquals("javascript:changeFontSize(19)", shadowOf(page(view)).getLastLoadedUrl());
		assertEquals("当前字号    19", ((TextView) settings.findViewById(R.id.add_extra1)).getText().toString());
		SeekBar bright = (SeekBar) settings.findViewById(R.id.datePicker);
		assertEquals(50, bright.getProgress()); // nothing saved yet: the system's 128 of 255
		bright.setProgress(30);
		// Brightness is applied when the drag stops.
		shadowOf(bright).getOnSeekBarChangeListener().onStopTrackingTouch(bright);
		assertEquals(0.3f, view.getWindow().getAttributes().screenBrightness, 0.001f);
		ArticleViewActivity again = read(id);
		assertEquals(0.3f, again.getWindow().getAttributes().screenBrightness, 0.001f);
		// Reopening the article keeps both brightness 0.3 and font size 19.
		assertTrue(shadowOf(page(again)).getLastLoadedUrl().contains(",19,"));

		click(view, R.id.comment_area);
		popup().findViewById(R.id.edit_name).performClick();
		confirm("确定删除收藏?");
		// Deleting from the more popup closes the screen after the question.
		waitUntil("the delete", () -> view.isFinishing());
		assertEquals("删除成功", latestToast());
		assertNull(onServer(id));
	}

	@Test
	public void thePageOpensLinksFormsVideosPicturesAndMaps() throws Exception {
		account();
		// The form url carries the channel id, so the channel manager is set up first.
		AppChannelManager.getInstance(app()).init();
		ArticleViewActivity view = read(article(defaultGroup, "页面", "1"));
		bridge(view, "openlink", "http://example.com/a");
		Intent link = opened(WebDisplayActivity.class);
		assertEquals("http://example.com/a", link.getStringExtra("url"));
		// openform builds a form url with the id, color and channel and titles the screen 意见反馈.
		bridge(view, "openform", "7", "1");
		Intent form = opened(WebAppActivity.class);
		assertEquals("http://iapi.service.example/webapp/31/home/?id=7&color=1&channel_id=c0001", form.getStringExtra("url"));
		assertEquals("意见反馈", form.getStringExtra("title"));
		bridge(view, "playVideo", "http://example.com/v.mp4");
		Intent video = opened(VideoPlayerActivity.class);
		assertEquals("http://example.com/v.mp4", video.getStringExtra("video"));
		bridge(view, "showPic", 0);
		Intent pictures = opened(GalleryActivity.class);
		// showPic 0 on an article without pictures opens the gallery with an empty set and
		// imageflag 1.
		assertEquals("[]", pictures.getStringExtra("imageset"));
		assertEquals(1, pictures.getIntExtra("imageflag", -1));
		bridge(view, "showMap", "118.8", "32.06");
		Intent map = opened(MapSingleActivity.class);
		assertEquals("118.8", map.getStringExtra("longa"));
		// showMap passes longitude and latitude through as strings.
		assertEquals("32.06", map.getStringExtra("lat"));
	}
}
