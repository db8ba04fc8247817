/*
 * Drives the app's publishing screens end to end through Robolectric against a live server.
 * LeafSelectActivity sends a freshly made article to chosen leaves, and PubRecordActivity lists
 * and deletes the resulting records. TakePhotoActivity's wall pages and refreshes publications,
 * then hands a gallery or camera picture to NewTakePhotoActivity for posting. The helpers find
 * leaves by id in AppChannelManager's channel tree, rebuild rows from the list adapters to read
 * check marks and counters, and read results back through the app's own managers and plain HTTP
 * fetches. Each test logs in a newly made user first, and holding APIHttpClientConnection's class
 * lock keeps a request from finishing so that taps land mid-send.
 */
package com.melvalor.xuanwen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melvalor.manager.AppChannelManager;
import com.melvalor.xuanwen.entity.ArticleGroupEntity;
import com.melvalor.xuanwen.entity.LeafEntity;
import com.melvalor.xuanwen.entity.LimbEntity;
import com.melvalor.xuanwen.http.APIHttpClientConnection;
import com.melvalor.xuanwen.test.ArticleManager;
import com.melvalor.xuanwen.view.waterfall.MyPtrScrollView;
import com.melvalor.xuanwen.view.waterfall.MyScrollView;
import com.test.R;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Publishing: an article to leaves and its records, the photo wall of a leaf and a photo posted to it. */
public class PublishingTest extends AppTestCase {

	// ---- publish an article to leaves (LeafSelectActivity), records (PubRecordActivity) ----

	@Test
	public void publishesAnArticleToAChosenLeafAndShowsTheRecord() throws Exception {
		// The article and its user come from loggedInArticle. Tapping leaf 701 must tick its row
		// and raise the limb's counter to "1/1". top_panel is the send control that leads to the
		// records screen.
		String article = loggedInArticle();
		LeafSelectActivity select = leafSelect(article);
		tapLeaf(select, "701");
		assertTrue(checked(select, "701"));
		assertEquals("1/1", groupCount(select, "701"));
		click(select, R.id.top_panel);
		PubRecordActivity records = follow(PubRecordActivity.class);
		assertEquals("投稿成功", latestToast());
		assertTrue(screenText(records).contains("投稿记录\n"));
		assertTrue(screenText(records).contains("投稿\n读者来稿\n刚刚\n删除"));
		// The server's record list must hold exactly one entry, and its leaf must be 701, so the
		// screen's row and the stored record agree.
		JSONArray onServer = records(article);
		assertEquals(1, onServer.length());
		assertEquals("701", onServer.getJSONObject(0).getJSONObject("leaf").getString("id"));
	}

	@Test
	public void tapsWhileTheArticleIsSentLeaveTheLeavesItWasSentTo() throws Exception {
		String article = loggedInArticle();
		LeafSelectActivity select = leafSelect(article);
		tapLeaf(select, "701");
		// Inside the block the send cannot finish, so cancelling the progress dialog and tapping
		// 701 again both happen mid-send. The test then expects exactly one publication, not zero
		// or two.
		synchronized (APIHttpClientConnection.class) { // the network stalls meanwhile
			click(select, R.id.top_panel);
			ShadowDialog.getLatestDialog().cancel();
			tapLeaf(select, "701");
		}
		follow(PubRecordActivity.class);
		assertEquals("投稿成功", latestToast());
		assertEquals(1, leafPubsOf("701", article));
	}

	@Test
	public void deletesAPublishRecord() throws Exception {
		String article = loggedInArticle();
		LeafSelectActivity select = leafSelect(article);
		tapLeaf(select, "701");
		click(select, R.id.top_panel);
		PubRecordActivity records = follow(PubRecordActivity.class);
		// After the send the records list must show exactly one row before its delete control
		// (edit_name) is pressed.
		ListView list = (ListView) records.findViewById(R.id.list);
		waitUntil("the record row", () -> list.getChildCount() == 1);
		list.getChildAt(0).findViewById(R.id.edit_name).performClick();
		AlertDialog confirm = latestAlert();
		assertEquals("确定删除投稿?", shadowOf(confirm).getMessage().toString());
		// The confirm click runs while the delete request is held. Idling the looper drains what
		// the click posted before the lock is released.
		synchronized (APIHttpClientConnection.class) { // the network stalls meanwhile
			confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Waits up to 500 passes of 10 ms, about 5 s, for the main looper to have work again,
		// which marks the delete reply as posted.
		for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(10);
		// the answer is in; a layout pass before the main thread takes it draws the row the list knows
		list.getAdapter().getView(0, null, list);
		// Both the adapter count and the visible text must lose the row, and the server must then
		// report no record and no publication in leaf 701.
		waitUntil("the row to go", () -> list.getAdapter().getCount() == 0 && !screenText(records).contains("读者来稿"));
		assertEquals(0, records(article).length());
		assertEquals(0, leafPubsOf("701", article));
	}

	@Test
	public void refusesLeavesThatCannotTakeTheArticle() throws Exception {
		String article = loggedInArticle();
		LeafSelectActivity select = leafSelect(article);
		// Leaf 12 refuses any article and leaf 11 refuses this article's type. Each refusal shows
		// a toast and leaves the row unticked.
		tapLeaf(select, "12");
		assertEquals("该频道不允许投稿", latestToast());
		tapLeaf(select, "11");
		assertEquals("投稿类型不符", latestToast());
		assertEquals(View.GONE, leafRow(select, "11").findViewById(R.id.line).getVisibility());
		// the limb's check-all takes both, but neither qualifies
		checkAll(select, "11");
		// The limb counter reads "2/2" although neither leaf can take the article, so the send
		// must still be refused and nothing may reach the server.
		assertEquals("2/2", groupCount(select, "11"));
		click(select, R.id.top_panel);
		waitUntil("the refusal", () -> "未选择频道".equals(latestToast()));
		assertEquals(0, records(article).length());
		// with the zonghe leaf chosen too, only it gets a publication
		checkAll(select, "701");
		// Sending again with 701 ticked yields one record and one publication; the refused leaves
		// are dropped.
		click(select, R.id.top_panel);
		follow(PubRecordActivity.class);
		assertEquals(1, records(article).length());
		assertEquals(1, leafPubsOf("701", article));
		// Tapping an already published leaf toasts instead of ticking it or sending again.
		tapLeaf(select, "701");
		assertEquals("该频道已投稿", latestToast());
		// a new screen knows the publication from the server's records
		LeafSelectActivity again = leafSelect(article);
		tapLeaf(again, "701");
		assertEquals("该频道已投稿", latestToast());
		assertEquals(View.GONE, leafRow(again, "701").findViewById(R.id.line).getVisibility());
	}

	// ---- photo wall (TakePhotoActivity, WaterFallFragment) and posting a photo (NewTakePhotoActivity) ----

	@Test
	public void photoWallRefreshesLoadsMoreAndOpensAPublication() throws Exception {
		login(newUser(), "123456");
		// The first wall page shows 20 entries and scrolling to the end loads the next, so the
		// expected total is the leaf's publication count capped at 40. With 55 publications the
		// wall ends at 40; with 30 it ends at 30.
		int total = Math.min(leafPubs("601").length(), 40);
		TakePhotoActivity wall = openPhotoWall("街拍");
		assertEquals("街拍", ((TextView) wall.findViewById(R.id.desc)).getText().toString());
		assertTrue(screenText(wall).contains("摄影精选"));
		MyScrollView page = waitForWall(wall, 20);
		// Scrolling far past any real height reaches the bottom and triggers the load-more
		// request.
		page.scrollTo(0, 100000);
		waitUntil("the next page", () -> items(page).size() == total);
		assertEquals("正在加载更多...", latestToast());
		// The pull must be dispatched to the enclosing MyPtrScrollView, found by walking up the
		// parents, and the page is scrolled back to the top first.
		View pull = page;
		while (!(pull instanceof MyPtrScrollView)) pull = (View) pull.getParent();
		page.scrollTo(0, 0);
		pullDown(pull);
		// A refresh replaces the loaded pages with the first 20 entries again.
		waitUntil("the first page again", () -> items(page).size() == 20);
		// The newest server publication's title locates its entry on the wall. If several entries
		// match, the last one in column order is kept.
		JSONObject newest = leafPubs("601").getJSONObject(0);
		String title = newest.getJSONObject("article").getString("title");
		View item = null;
		for (View v : items(page)) {
			if (screenTextOf(v).contains(title)) item = v;
		}
		assertNotNull(item);
		item.performClick();
		PubViewActivity pub = follow(PubViewActivity.class);
		assertEquals(newest.getString("id"), pub.getIntent().getStringExtra("id"));
		WebView web = (WebView) pub.findViewById(R.id.share);
		// The WebView's load is played by calling onPageFinished for the bundled page. Only then
		// does the reader push the article in as a javascript:insertContent call carrying the
		// title.
		shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/bb.html");
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:insertContent("));
		assertTrue(shadowOf(web).getLastLoadedUrl().contains(title));
	}

	@Test
	public void submitsAPhotoFromTheGallery() throws Exception {
		login(newUser(), "123456");
		File photo = photo("gallery.jpg");
		Robolectric.setupContentProvider(MediaFiles.class, "media");
		TakePhotoActivity wall = openPhotoWall("街拍");
		// loading_bar opens the submit dialog. Its positive button picks from the gallery and its
		// negative button starts the camera.
		click(wall, R.id.loading_bar);
		assertEquals("选择手机相册图片", latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals("拍照", latestAlert().getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		choose(AlertDialog.BUTTON_POSITIVE);
		Intent pick = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The gallery's answer is a content uri that MediaFiles maps to the temp photo, so the
		// wall can resolve it to a real path for the post screen.
		shadowOf(wall).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(MediaFiles.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1", photo.getPath())));
		NewTakePhotoActivity post = follow(NewTakePhotoActivity.class);
		assertEquals(photo.getPath(), post.getIntent().getStringExtra("imgpath"));
		// The post screen gets the resolved path and the wall's leaf id 601, and its preview
		// ImageView ends up with a drawable.
		assertEquals("601", post.getIntent().getStringExtra("leaf_id"));
		assertNotNull(((ImageView) post.findViewById(R.id.clear_user)).getDrawable());
	}

	@Test
	public void aGalleryAnswerWithoutAFileOpensNothing() throws Exception {
		login(newUser(), "123456");
		AppChannelManager.getInstance(app()).getLimbs();
		TakePhotoActivity wall = launch(TakePhotoActivity.class, new Intent(app(), TakePhotoActivity.class).putExtra("leaf_id", "601"));
		click(wall, R.id.loading_bar);
		choose(AlertDialog.BUTTON_POSITIVE);
		Intent pick = shadowOf(app()).getNextStartedActivity();
		// No MediaFiles provider is registered here. Neither a missing result intent nor an
		// unresolvable content uri may open the post screen.
		shadowOf(wall).receiveResult(pick, Activity.RESULT_OK, null);
		shadowOf(wall).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://cloud.gallery/1")));
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void aWallRecreatedWhileTheCameraRunsPostsThePhotoToTheLeafOnScreen() throws Exception {
		login(newUser(), "123456");
		AppChannelManager.getInstance(app()).getLimbs();
		Robolectric.setupContentProvider(MediaFiles.class, "media");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<TakePhotoActivity> wall = Robolectric.buildActivity(TakePhotoActivity.class,
				new Intent(app(), TakePhotoActivity.class).putExtra("leaf_id", "602")).setup();
		((ViewPager) wall.get().findViewById(R.id.ciyt_info)).setCurrentItem(0);
		// The wall is opened for leaf 602, but its pager is turned to page 0 before the camera
		// starts.
		click(wall.get(), R.id.loading_bar);
		choose(AlertDialog.BUTTON_NEGATIVE);
		Intent capture = shadowOf(app()).getNextStartedActivity();
		// Recreating the activity while the camera runs makes the result arrive at a new instance.
		// The post must still get the capture's output path and the leaf of the page on screen,
		// 601, not the intent's 602.
		wall.recreate();
		shadowOf(wall.get()).receiveResult(capture, Activity.RESULT_OK, null);
		NewTakePhotoActivity post = follow(NewTakePhotoActivity.class);
		assertEquals(MediaFiles.paths.get(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString()), post.getIntent().getStringExtra("imgpath"));
		assertEquals("601", post.getIntent().getStringExtra("leaf_id"));
	}

	@Test
	public void postsACameraPhotoIntoTheLeaf() throws Exception {
		login(newUser(), "123456");
		NewTakePhotoActivity post = cameraPhoto("601");
		// nanoTime makes the title unique, so the newest publication in 601 can be matched to this
		// post.
		String title = "街角" + System.nanoTime();
		type(post, R.id.desc, title);
		type(post, R.id.share, "傍晚的街角");
		click(post, R.id.user);
		waitUntil("the post", () -> "投稿成功".equals(latestToast()));
		assertTrue(post.isFinishing());
		JSONObject article = leafPubs("601").getJSONObject(0).getJSONObject("article");
		assertEquals(title, article.getString("title"));
		String media = article.getJSONArray("images").getJSONObject(0).getString("url");
		// The stored content must start with the typed text, followed by an img tag whose src is
		// the uploaded media url.
		assertTrue(article.getString("content").startsWith("<div id='content'>傍晚的街角<div class='img_wrap'><img class='pic' src='" + media));
		// The bytes at both the media url and the thumbnail url must equal the file the post
		// screen was given.
		byte[] sent = Files.readAllBytes(new File(post.getIntent().getStringExtra("imgpath")).toPath());
		assertArrayEquals(sent, fetch(media));
		assertArrayEquals(sent, fetch(article.getJSONObject("thumbnail").getString("url")));
	}

	@Test
	public void photoSubmissionRefusalsAndFailures() throws Exception {
		login(newUser(), "123456");
		// a read-only leaf of the wall takes no photo
		TakePhotoActivity wall = openPhotoWall("街拍");
		((ViewPager) wall.findViewById(R.id.ciyt_info)).setCurrentItem(1);
		// Page 1 of the wall's pager is the read-only leaf. Submitting there gives a toast and no
		// dialog.
		assertEquals("摄影精选", ((TextView) wall.findViewById(R.id.desc)).getText().toString());
		click(wall, R.id.loading_bar);
		assertEquals("该频道不允许投稿", latestToast());
		assertNull(latestAlert());
		// a step's unreadable reply is a failure, not a success
		NewTakePhotoActivity post = cameraPhoto("601");
		type(post, R.id.desc, "不可读");
		// The thumbnail step is answered with status 200 but a body the app cannot read. The app
		// must report 数据错误 and keep the screen open.
		standin("/standin/fail", "path", "/iapi/article/thumbnail/", "status", "200");
		click(post, R.id.user);
		waitUntil("the failure", () -> "数据错误".equals(latestToast()));
		assertFalse(post.isFinishing());
		// after a failed step the post can be sent again
		standin("/standin/fail", "path", "/iapi/app/publication/", "status", "403");
		click(post, R.id.user);
		waitUntil("the refusal", () -> "禁止访问".equals(latestToast()));
		assertFalse(post.isFinishing());
		click(post, R.id.user);
		waitUntil("the post", () -> "投稿成功".equals(latestToast()));
		assertEquals("不可读", leafPubs("601").getJSONObject(0).getJSONObject("article").getString("title"));
		// 返回 closes without posting
		NewTakePhotoActivity other = cameraPhoto("601");
		click(other, R.id.page);
		assertTrue(other.isFinishing());
	}

	// ---- helpers ----

	/** A finger drags the view down from its top and lets go. */
	private static void pullDown(View view) {
		// Presses at y 10, then makes 21 moves from y 40 to 640 in 30-pixel steps, each timed the
		// same number of ms after t. It releases at y 640 at t+700, a downward drag of 630 pixels.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 40; y <= 640; y += 30) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 640, 0));
	}

	private void choose(int button) {
		// Idling the main looper runs what the button's click posted, such as starting the picker
		// or the camera.
		latestAlert().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A new logged-in user with one article of type hunpai; its id. */
	private String loggedInArticle() throws Exception {
		login(newUser(), "123456");
		ArticleManager articles = ArticleManager.getInstance(app());
		HashMap<String, String> form = new HashMap<String, String>();
		// The article goes into the user's default group. createChild's data is the created
		// article as a JSON string, whose id is returned.
		form.put("group", ((ArticleGroupEntity) articles.getDefaultGroup().getData()).id);
		form.put("title", "来稿");
		form.put("content", "<div id='content'>来稿</div>");
		form.put("ctype", "1");
		ResultData rd = articles.createChild(form);
		assertTrue(ResultManager.isOk(rd));
		return new JSONObject((String) rd.getData()).getString("id");
	}

	/** LeafSelectActivity as the article screen's share popup starts it. */
	private LeafSelectActivity leafSelect(String articleId) {
		Intent intent = new Intent(app(), LeafSelectActivity.class);
		intent.putExtra("article_id", articleId);
		intent.putExtra("article_type", "hunpai");
		LeafSelectActivity select = launch(LeafSelectActivity.class, intent);
		// The wait ends when the view with id like is hidden, which the test treats as the channel
		// tree having loaded.
		waitUntil("the channels", () -> select.findViewById(R.id.like).getVisibility() == View.GONE);
		return select;
	}

	/** [group, child] of a leaf in the channel tree. */
	@SuppressWarnings("unchecked")
	private int[] position(String leafId) {
		// Searches limbs in order, then each limb's leafs, and returns the first match. An unknown
		// id fails the test with an AssertionError naming it.
		List<LimbEntity> limbs = (List<LimbEntity>) AppChannelManager.getInstance(app()).getLimbs().getData();
		for (int g = 0; g < limbs.size(); g++) {
			for (int c = 0; c < limbs.get(g).leafs.size(); c++) {
				if (limbs.get(g).leafs.get(c).id.equals(leafId)) return new int[] { g, c };
			}
		}
		throw new AssertionError("no leaf " + leafId);
	}

	private void tapLeaf(LeafSelectActivity select, String leafId) {
		ExpandableListView lv = (ExpandableListView) select.findViewById(R.id.list);
		int[] p = position(leafId);
		// Expanding the group first gives the child a flat list position. The click passes that
		// position, with the child index as the id.
		lv.expandGroup(p[0]);
		int flat = lv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(p[0], p[1]));
		lv.performItemClick(null, flat, p[1]);
	}

	private View leafRow(LeafSelectActivity select, String leafId) {
		ExpandableListView lv = (ExpandableListView) select.findViewById(R.id.list);
		int[] p = position(leafId);
		// Asks the adapter for a fresh child view rather than reading an on-screen row, so the
		// state shows even for rows not laid out.
		return lv.getExpandableListAdapter().getChildView(p[0], p[1], false, null, lv);
	}

	private boolean checked(LeafSelectActivity select, String leafId) {
		ImageView check = (ImageView) leafRow(select, leafId).findViewById(R.id.line);
		// A leaf counts as ticked only when the line image is visible and its drawable was created
		// from s_dust.
		return check.getVisibility() == View.VISIBLE && shadowOf(check.getDrawable()).getCreatedFromResId() == R.drawable.s_dust;
	}

	private View groupRow(LeafSelectActivity select, String leafId) {
		ExpandableListView lv = (ExpandableListView) select.findViewById(R.id.list);
		ExpandableListAdapter adapter = lv.getExpandableListAdapter();
		return adapter.getGroupView(position(leafId)[0], true, null, lv);
	}

	private String groupCount(LeafSelectActivity select, String leafId) {
		// Reads the limb row's counter, such as "1/1" after one of its one leaf is ticked.
		return ((TextView) groupRow(select, leafId).findViewById(R.id.sun_reduce)).getText().toString();
	}

	/** Taps the check-all of the limb holding this leaf. */
	private void checkAll(LeafSelectActivity select, String leafId) {
		groupRow(select, leafId).findViewById(R.id.line).performClick();
	}

	/** The publish records of the article, as the app asks the server for them. */
	private JSONArray records(String articleId) throws Exception {
		// getPubRecord's data is a JSON array string. A failed request fails the test here rather
		// than yielding an empty array.
		ResultData rd = AppChannelManager.getInstance(app()).getPubRecord(articleId);
		assertTrue(ResultManager.isOk(rd));
		return new JSONArray((String) rd.getData());
	}

	/** The leaf's publications on the server, newest first. */
	private static JSONArray leafPubs(String leafId) throws Exception {
		return new JSONArray(new String(fetch("http://iapi.service.example/iapi/app/" + leafId + "/publication/0/100/0/"), "UTF-8"));
	}

	private static int leafPubsOf(String leafId, String articleId) throws Exception {
		JSONArray pubs = leafPubs(leafId);
		// Counts the entries whose article id matches, so 0 means none and 2 would show a
		// duplicate publication.
		int n = 0;
		for (int i = 0; i < pubs.length(); i++) {
			if (pubs.getJSONObject(i).getJSONObject("article").getString("id").equals(articleId)) n++;
		}
		return n;
	}

	private static byte[] fetch(String url) throws Exception {
		// readAllBytes takes the whole response, and try-with-resources closes the stream even
		// when reading fails.
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	/** The main screen, then a tap on the photo-wall leaf of this title. */
	private TakePhotoActivity openPhotoWall(String title) {
		MainActivity main = launch(MainActivity.class);
		ListView list = (ListView) main.findViewById(R.id.main_channels);
		ListAdapter rows = list.getAdapter();
		waitUntil("the channel tree", () -> rows.getCount() > 0);
		// Every row whose leaf title matches is clicked, not only the first, and rows holding
		// other item types are skipped.
		for (int i = 0; i < rows.getCount(); i++) {
			if (rows.getItem(i) instanceof LeafEntity && ((LeafEntity) rows.getItem(i)).title.equals(title)) {
				list.performItemClick(null, i, i);
			}
		}
		return follow(TakePhotoActivity.class);
	}

	/** Waits for a page of the wall to show n publications. */
	private MyScrollView waitForWall(Activity activity, int n) {
		// A one-element array holds the result because the lambda cannot assign a local. When
		// several walls show n entries, the last one found in tree order wins.
		final MyScrollView[] found = new MyScrollView[1];
		waitUntil("the wall", () -> {
			for (MyScrollView wall : walls(activity.getWindow().getDecorView(), new ArrayList<MyScrollView>())) {
				if (items(wall).size() == n) found[0] = wall;
			}
			return found[0] != null;
		});
		return found[0];
	}

	private static List<MyScrollView> walls(View view, List<MyScrollView> found) {
		// Collects every MyScrollView in the tree depth first, a parent before its children.
		if (view instanceof MyScrollView) found.add((MyScrollView) view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) walls(((ViewGroup) view).getChildAt(i), found);
		}
		return found;
	}

	/** The wall's entries, column by column. */
	private static List<View> items(MyScrollView wall) {
		// The wall's first child holds one ViewGroup per column. Entries are listed column by
		// column, so list order is not the on-screen order across columns.
		List<View> items = new ArrayList<View>();
		ViewGroup columns = (ViewGroup) wall.getChildAt(0);
		for (int i = 0; i < columns.getChildCount(); i++) {
			ViewGroup column = (ViewGroup) columns.getChildAt(i);
			for (int j = 0; j < column.getChildCount(); j++) items.add(column.getChildAt(j));
		}
		return items;
	}

	private static String screenTextOf(View view) {
		// Joins the text of every TextView in depth-first order, each followed by a newline, so a
		// title can be searched as a substring.
		StringBuilder sb = new StringBuilder();
		if (view instanceof TextView) sb.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) sb.append(screenTextOf(((ViewGroup) view).getChildAt(i)));
		}
		return sb.toString();
	}

	/** The wall of this leaf, 投稿, 拍照, and the camera's picture: the post screen it opens. */
	private NewTakePhotoActivity cameraPhoto(String leafId) throws Exception {
		// Before the wall is launched directly with a leaf id, the channel tree is fetched,
		// external storage is marked mounted and MediaFiles is registered for the media authority.
		AppChannelManager.getInstance(app()).getLimbs();
		Robolectric.setupContentProvider(MediaFiles.class, "media");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TakePhotoActivity wall = launch(TakePhotoActivity.class,
				new Intent(app(), TakePhotoActivity.class).putExtra("leaf_id", leafId));
		click(wall, R.id.loading_bar);
		choose(AlertDialog.BUTTON_NEGATIVE);
		Intent capture = shadowOf(app()).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// MediaFiles maps the capture intent's output uri to a file path. Copying a JPEG there
		// plays the camera writing its picture before it returns RESULT_OK with no data.
		File output = new File(MediaFiles.paths.get(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString()));
		Files.copy(photo("camera.jpg").toPath(), output.toPath(), StandardCopyOption.REPLACE_EXISTING);
		shadowOf(wall).receiveResult(capture, Activity.RESULT_OK, null);
		return follow(NewTakePhotoActivity.class);
	}

	/** A small JPEG picture. */
	private static File photo(String name) throws Exception {
		// Builds a 64 by 48 RGB image with one colored pixel per column, on a diagonal that wraps
		// at row 48 (x 50 lands on row 2). It is written as JPEG to a temp file whose name starts
		// with pub and ends with the given name.
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 64; x++) image.setRGB(x, x % 48, 0xFF8800);
		File file = File.createTempFile("pub", name);
		ImageIO.write(image, "jpg", file);
		return file;
	}
}
