package com.melvalor.xuanwen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melvalor.xuanwen.entity.ShareEntity;
import com.melvalor.xuanwen.entity.UnReadShareEntity;
import com.melvalor.xuanwen.http.APIHttpClientConnection;
import com.melvalor.xuanwen.http.APIUrls;
import com.melvalor.xuanwen.test.EventManager;
import com.melvalor.xuanwen.test.ShareManager;
import com.melvalor.manager.AppChannelManager;
import com.test.R;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Shares between users, share records, received shares, reading a share, unread events and the background service. */
public class SharesTest extends AppTestCase {

	private ServiceController<MainService> service;
	private final TimeZone zone = TimeZone.getDefault();
	private final int beat = MainService.HEART_BEAT;
	private String sender, recipient, phone;

	@After
	public void stopService() {
		if (service != null) service.destroy();
		TimeZone.setDefault(zone);
		MainService.HEART_BEAT = beat;
	}

	private static String newPhone() {
		return "139" + String.format("%08d", System.nanoTime() % 100000000L);
	}

	/** The logged-in user's own call to the server, as the app's managers make it; the answer's body. */
	private String api(String method, String path, Object... form) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < form.length; i += 2) map.put((String) form[i], form[i + 1]);
		String url = path.startsWith("http") ? path : APIUrls.URL_MAIN + path;
		ResultData r = method.equals("GET") ? APIHttpClientConnection.get(url, app())
				: method.equals("PUT") ? APIHttpClientConnection.put(url, (Map) map, app()) : APIHttpClientConnection.post(url, map, app());
		assertTrue(r.getMessage(), ResultManager.isOk(r));
		return (String) r.getData();
	}

	/** A new account, logged in, with this phone bound through an SMS code. */
	private String account(String phone) throws Exception {
		String name = newUser();
		login(name, "123456");
		api("POST", "/iapi/misc/smscode/", "mobile", phone);
		api("PUT", "/iapi/user/bindphone/", "last_name", phone, "smscode", smsCode(phone));
		return name;
	}

	/** The logged-in user shares the article with this phone, as ShareSelectActivity posts it. */
	private void share(String articleId, String phone) {
		api("POST", String.format(APIUrls.URL_CREATE_SHARE, articleId), "enable_sms", "False", "ckfriends", Arrays.asList(phone));
	}

	/** A recipient with a bound phone and a sender who shares these articles with it; the recipient logged in. */
	private void received(String... articles) throws Exception {
		phone = newPhone();
		recipient = account(phone);
		sender = account(newPhone());
		for (String id : articles) share(id, phone);
		login(recipient, "123456");
	}

	/** The shares the logged-in user received, as the server holds them. */
	private JSONArray inbox() throws Exception {
		return new JSONArray(api("GET", APIUrls.URL_GET_ALLSHARE));
	}

	private String receivedId(String articleId) throws Exception {
		JSONArray shares = inbox();
		for (int i = 0; i < shares.length(); i++) {
			if (shares.getJSONObject(i).getJSONObject("article").getString("id").equals(articleId)) return shares.getJSONObject(i).getString("id");
		}
		return null;
	}

	private Intent next() {
		return shadowOf(app()).getNextStartedActivity();
	}

	private static String target(Intent intent) {
		return intent.getComponent().getClassName().replace("com.melvalor.xuanwen.", "");
	}

	private View popup() {
		return shadowOf(app()).getLatestPopupWindow().getContentView();
	}

	private void answer(int button) {
		latestAlert().getButton(button).performClick();
		settle();
	}

	private void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	private void toast(String text) {
		waitUntil(text, () -> text.equals(latestToast()));
	}

	/** ShareSelectActivity as it opens, its contacts loaded. */
	private ShareSelectActivity contacts(Intent intent) {
		ShareSelectActivity select = launch(ShareSelectActivity.class, intent);
		waitUntil("the contacts", () -> select.findViewById(R.id.like).getVisibility() == View.GONE);
		return select;
	}

	private Intent shareArticle(String id) {
		return new Intent(app(), ShareSelectActivity.class).putExtra("id", id).putExtra("share_flag", "share");
	}

	private static void tapChild(ExpandableListView list, int group, int child) {
		list.expandGroup(group);
		int pos = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, 0);
	}

	private ShareRecordListActivity records(Intent intent, String shows) {
		ShareRecordListActivity records = launch(ShareRecordListActivity.class, intent);
		waitUntil("the records", () -> screenText(records).equals("返回\n分享记录\n" + shows));
		return records;
	}

	/** ShareViewActivity as the received list opens it, with "id", its page loaded: the share shown, or a message. */
	private ShareViewActivity read(String id) {
		int shown = ShadowToast.shownToastCount();
		ShareViewActivity view = launch(ShareViewActivity.class, new Intent(app(), ShareViewActivity.class).putExtra("id", id));
		assertEquals("file:///android_asset/bb.html", page(view));
		web(view).getWebViewClient().onPageFinished((WebView) view.findViewById(R.id.share), "file:///android_asset/bb.html");
		waitUntil("the share", () -> !page(view).startsWith("file:") || web(view).getLastLoadData() != null || view.isFinishing()
				|| ShadowToast.shownToastCount() > shown);
		return view;
	}

	private static ShadowWebView web(Activity view) {
		return shadowOf((WebView) view.findViewById(R.id.share));
	}

	private static String page(Activity view) {
		return web(view).getLastLoadedUrl();
	}

	private static void js(Activity view, String method, Object... args) throws Exception {
		Object external = web(view).getJavascriptInterface("external");
		for (Method m : external.getClass().getMethods()) {
			if (m.getName().equals(method)) m.invoke(external, args);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The received shares, opened from the main screen's entry. */
	private ShareListActivity receivedList() {
		click(launch(MainActivity.class), R.id.main_entry_shares);
		ShareListActivity list = follow(ShareListActivity.class);
		waitUntil("the shares", () -> list.findViewById(R.id.like).getVisibility() == View.GONE);
		settle();
		return list;
	}

	private static ListView rows(Activity list) {
		return ((PullToRefreshListView) list.findViewById(R.id.comment_list)).getRefreshableView();
	}

	/** The row showing this title, null when none does. */
	private static View row(ListView rows, String title) {
		for (int i = 0; i < rows.getChildCount(); i++) {
			TextView t = (TextView) rows.getChildAt(i).findViewById(R.id.desc);
			if (t != null && t.getVisibility() == View.VISIBLE && t.getText().toString().equals(title)) return rows.getChildAt(i);
		}
		return null;
	}

	private static void tap(ListView rows, String title) {
		rows.performItemClick(row(rows, title), rows.getPositionForView(row(rows, title)), 0);
	}

	/** A finger pulls the list down from its top and lets go. */
	private static void pull(View list) {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
		for (int y = 40; y <= 600; y += 20) list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 600, 0));
	}

	/** Makes it this hour on the device's clock, then starts MainService as the main screen does. */
	private NotificationManager startServiceAt(int hour) {
		int utc = ZonedDateTime.now(ZoneOffset.UTC).getHour();
		TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours((hour - utc + 36) % 24 - 12)));
		launch(MainActivity.class);
		Intent intent = shadowOf(app()).getNextStartedService();
		assertEquals("MainService", target(intent));
		if (service != null) service.destroy();
		service = Robolectric.buildService(MainService.class, intent).create().startCommand(0, 1);
		return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static String text(Notification n) {
		return n.extras.getCharSequence(Notification.EXTRA_TITLE) + "/" + n.extras.getCharSequence(Notification.EXTRA_TEXT);
	}

	@Test
	public void shareAnArticleWithAContactFromThePhoneBook() throws Exception {
		String phone = newPhone();
		String friend = account(phone);
		account(newPhone());
		phoneBook("小白", "+86" + phone.substring(0, 3) + "-" + phone.substring(3), "座机", "025-88888888");
		PubViewActivity pub = launch(PubViewActivity.class, new Intent(app(), PubViewActivity.class).putExtra("id", "601"));
		web(pub).getWebViewClient().onPageFinished((WebView) pub.findViewById(R.id.share), "");
		waitUntil("the article", () -> page(pub).startsWith("javascript:insertContent"));
		click(pub, R.id.comment);
		popup().findViewById(R.id.comment).performClick();
		ShareSelectActivity select = contacts(next());
		tapChild((ExpandableListView) select.findViewById(R.id.list), 1, 0);
		settle();
		assertTrue(screenText(select), screenText(select).contains("默认分组\n0/0\n手机通讯录\n1/1\n小白\n" + phone + "\n"));
		click(select, R.id.clear_code);
		assertEquals("是否增加短信提醒?", shadowOf(latestAlert()).getMessage());
		answer(DialogInterface.BUTTON_NEGATIVE);
		toast("分享成功");
		records(next(), friend + "\n分享:刚刚\n未阅读\n删除\n");
	}

	@Test
	public void forwardAShareAndSeeWhoReadItAndDeleteOwnRecords() throws Exception {
		String bPhone = newPhone(), cPhone = newPhone();
		String c = account(cPhone), b = account(bPhone), a = account(newPhone());
		share("501", bPhone);
		login(b, "123456");
		ShareViewActivity view = read(receivedId("501"));
		click(view, R.id.comment);
		popup().findViewById(R.id.comment).performClick();
		phoneBook("小陈", cPhone);
		ShareSelectActivity select = contacts(next());
		type(select, R.id.clear, "小陈");
		ListView found = (ListView) select.findViewById(R.id.progress);
		found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
		click(select, R.id.clear_code);
		answer(DialogInterface.BUTTON_POSITIVE);
		toast("分享成功");
		records(next(), c + "\n分享:刚刚\n未阅读\n删除\n");
		String sms = new String(Files.readAllBytes(new File(System.getProperty("standin.dir"), "share_sms.txt").toPath()), "UTF-8");
		assertTrue(sms, sms.contains(cPhone + "\t" + b + "给您分享了《要闻第1条》"));

		login(a, "123456");
		phoneBook();
		click(contacts(shareArticle("501")), R.id.video);
		ShareRecordListActivity records = records(next(), c + "\n分享:刚刚\n未阅读\n" + b + "\n分享:刚刚\n阅读:刚刚\n删除\n");
		((ListView) records.findViewById(R.id.list)).getChildAt(1).findViewById(R.id.edit_name).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		toast("删除成功");
		settle();
		assertEquals("返回\n分享记录\n" + c + "\n分享:刚刚\n未阅读\n", screenText(records));
		login(b, "123456");
		assertEquals(0, inbox().length());
	}

	@Test
	public void receivedSharesShowNewMarkersRefreshSearchAndOpen() throws Exception {
		received("502", "501");
		String a = sender, b = recipient;
		ShareManager.getInstance(app()).getChildById(receivedId("502"));
		login(a, "123456");
		api("POST", "/iapi/article/502/comment/", "content", "好文");
		login(b, "123456");
		assertTrue(ResultManager.isOk(EventManager.getInstance(app()).getAllEvent()));

		ShareListActivity list = receivedList();
		ListView rows = rows(list);
		View fresh = row(rows, "要闻第1条"), seen = row(rows, "简讯第2条");
		assertEquals(View.VISIBLE, fresh.findViewById(R.id.name_show).getVisibility());
		assertEquals(View.GONE, seen.findViewById(R.id.name_show).getVisibility());
		assertEquals(R.drawable.ic_comment_has_new, shadowOf(((ImageView) seen.findViewById(R.id.left_img)).getDrawable()).getCreatedFromResId());
		assertEquals(a, ((TextView) fresh.findViewById(R.id.container)).getText().toString());

		login(a, "123456");
		share("503", phone);
		login(b, "123456");
		pull(list.findViewById(R.id.comment_list));
		waitUntil("the new share", () -> rows.getPositionForView(row(rows, "图说第3条")) == 1);

		click(list, com.melvalor.kaoke.a69.R.id.search_btn);
		type(list, R.id.clear, "要闻");
		settle();
		assertNull(row(rows, "图说第3条"));
		tap(rows, "要闻第1条");
		Intent open = next();
		assertEquals("ShareViewActivity " + receivedId("501"), target(open) + " " + open.getStringExtra("id"));
		assertEquals(0, EventManager.getInstance(app()).getUnreadShares().size());
		waitUntil("the share read on the server", () -> {
			EventManager.getInstance(app()).getAllEvent();
			return EventManager.getInstance(app()).getAllEventCount() == 2;
		});
		list.onBackPressed();
		settle();
		assertTrue(row(rows, "图说第3条") != null && !list.isFinishing());

		click(list, com.melvalor.kaoke.a69.R.id.search_btn);
		list.finish(); // the swipe-back closes the screen without leaving search first
		ShareListActivity again = receivedList();
		assertEquals(View.GONE, again.findViewById(R.id.search_box).getVisibility());
		assertNotNull(row(rows(again), "图说第3条"));
	}

	@Test
	public void aFailedRefreshKeepsTheReceivedSharesAndTakesNewOnes() throws Exception {
		received("501");
		ShareListActivity list = receivedList();
		standin("/standin/fail", "path", "/iapi/article/share/", "status", "200");
		pull(list.findViewById(R.id.comment_list));
		toast("网络不给力");
		login(sender, "123456");
		share("502", phone);
		login(recipient, "123456");
		assertTrue(ResultManager.isOk(EventManager.getInstance(app()).getAllEvent()));
		ListView rows = rows(receivedList());
		assertTrue(row(rows, "要闻第1条") != null && row(rows, "简讯第2条") != null);
	}

	@Test
	public void receivedSharesSavedToFavouritesAndDeletedBySelection() throws Exception {
		received("502", "501", "503");
		ShareListActivity list = receivedList();
		ListView rows = rows(list);
		rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(1), 1, 1);
		settle();
		tap(rows, "图说第3条");
		tap(rows, "简讯第2条");
		click(list, com.melvalor.kaoke.a69.R.id.regroup);
		toast("保存成功");
		String saved = api("GET", "/iapi/article/");
		assertTrue(saved.contains("图说第3条") && saved.contains("简讯第2条") && !saved.contains("要闻第1条"));

		rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(1), 1, 1);
		settle();
		tap(rows, "要闻第1条");
		click(list, R.id.edit_name);
		assertEquals("确定删除分享?", shadowOf(latestAlert()).getMessage());
		answer(DialogInterface.BUTTON_POSITIVE);
		toast("删除成功");
		settle();
		assertNull(row(rows, "要闻第1条"));
		assertEquals(2, inbox().length());
	}

	@Test
	public void readAShareLikeSaveDetailsCommentsForwardAndDelete() throws Exception {
		received("501");
		String a = sender, id = receivedId("501");
		ShareViewActivity view = read(id);
		assertTrue(page(view).startsWith("javascript:insertContent({\"id\":\"501\",\"title\":\"要闻第1条\""));
		assertTrue(page(view).endsWith(",18,'" + a + "')"));
		int likes = inbox().getJSONObject(0).getJSONObject("article").getInt("like");
		click(view, R.id.pub_or_save);
		toast("赞+1");
		assertEquals(likes + 1, inbox().getJSONObject(0).getJSONObject("article").getInt("like"));
		click(view, R.id.scrollView);
		toast("保存成功");
		assertTrue(api("GET", "/iapi/article/").contains("要闻第1条"));

		click(view, R.id.comment_area);
		popup().findViewById(R.id.image1).performClick();
		String time = ShareEntity.getInstanceFromJson(inbox().getJSONObject(0)).getCtime();
		assertEquals("标题:要闻第1条\n来源:" + a + "\n分享时间:" + time, ((TextView) popup().findViewById(R.id.pulltorefresh_scrollview)).getText().toString());
		click(view, R.id.to_pub);
		Intent comments = next();
		assertEquals("CommentListActivity 501 true", target(comments) + " " + comments.getStringExtra("id") + " " + comments.getBooleanExtra("enable_comment", false));
		click(view, R.id.comment);
		popup().findViewById(R.id.comment).performClick();
		Intent forward = next();
		assertEquals(Arrays.asList(id, "501", "reshare"), Arrays.asList(forward.getStringExtra("share_id"), forward.getStringExtra("id"),
				forward.getStringExtra("share_flag")));

		click(view, R.id.comment_area);
		popup().findViewById(R.id.edit_name).performClick();
		assertEquals("确定删除分享?", shadowOf(latestAlert()).getMessage());
		answer(DialogInterface.BUTTON_POSITIVE);
		toast("删除成功");
		assertTrue(view.isFinishing());
		assertEquals(0, inbox().length());
	}

	@Test
	public void aShareTappedBeforeItHasLoaded() throws Exception {
		received("501");
		ShareViewActivity view = launch(ShareViewActivity.class, new Intent(app(), ShareViewActivity.class).putExtra("id", receivedId("501")));
		click(view, R.id.pub_or_save);
		click(view, R.id.comment_area);
		popup().findViewById(R.id.image1).performClick();
		click(view, R.id.comment_area);
		popup().findViewById(R.id.edit_name).performClick();
		assertNull(latestAlert());
		Object more = shadowOf(app()).getLatestPopupWindow();
		click(view, R.id.comment);
		assertEquals(more, shadowOf(app()).getLatestPopupWindow());
		web(view).getWebViewClient().onPageFinished((WebView) view.findViewById(R.id.share), "file:///android_asset/bb.html");
		waitUntil("the share", () -> page(view).startsWith("javascript:insertContent"));
		click(view, R.id.pub_or_save);
		toast("赞+1");
		Settings.System.putInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
		click(view, R.id.comment_area);
		popup().findViewById(R.id.input).performClick();
		assertEquals(50, ((SeekBar) popup().findViewById(R.id.datePicker)).getProgress()); // nothing saved yet: the system's 128 of 255
	}

	@Test
	@Config(shadows = ShadowDrawnWebView.class)
	public void aShareByTypeItsPageBridgeAndSharingOut() throws Exception {
		received("501", "502", "503");
		Settings.System.putInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
		ShareViewActivity view = read(receivedId("502"));
		assertEquals("<p>简讯第2条。</p>", new String(Base64.decode(web(view).getLastLoadData().data, Base64.DEFAULT)));
		assertEquals(1.0f, view.getWindow().getAttributes().screenBrightness, 0.01f);
		assertTrue(read(receivedId("503")).isFinishing());
		assertEquals("GalleryActivity", target(next()));

		js(view, "changeArticle", Integer.parseInt(receivedId("501")));
		waitUntil("the other share", () -> page(view).startsWith("javascript:insertContent({\"id\":\"501\""));
		click(view, R.id.comment);
		popup().findViewById(R.id.comment).performClick();
		Intent forward = next();
		assertEquals(receivedId("501") + "/501", forward.getStringExtra("share_id") + "/" + forward.getStringExtra("id"));
		js(view, "openlink", "http://iapi.service.example/app/channel/");
		assertEquals("http://iapi.service.example/app/channel/", next().getStringExtra("url"));
		AppChannelManager.getInstance(app()).getLimbs(); // the web app types, as the main screen loads them
		js(view, "openform", "7", "1");
		assertEquals("http://iapi.service.example/webapp/31/home/?id=7&color=1&channel_id=c0001", next().getStringExtra("url"));
		js(view, "showPic", 0);
		assertEquals(1, next().getIntExtra("imageflag", -1));

		click(view, R.id.comment);
		popup().findViewById(R.id.separation_line1).performClick();
		assertEquals("请安装SD卡后继续", latestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		click(view, R.id.comment);
		popup().findViewById(R.id.separation_line1).performClick();
		Intent weibo = next();
		assertEquals("【要闻第1条】 要闻第1条。/501", weibo.getStringExtra("weibo_content") + "/" + weibo.getStringExtra("article_id"));
		assertTrue(new File(weibo.getStringExtra("pic_file_path")).length() > 0);
		click(view, R.id.comment);
		popup().findViewById(R.id.my_scroll_view).performClick();
		assertEquals("请先安装微信客户端", latestToast());

		view.onBackPressed();
		assertEquals("javascript:GoBack()", page(view));
		assertFalse(view.isFinishing());
		js(view, "exit");
		assertTrue(view.isFinishing());
	}

	@Test
	public void refusalsAndFailuresOfSharing() throws Exception {
		String bPhone = newPhone(), stranger = "15800000000";
		account(bPhone);
		account(newPhone());
		standin("/standin/fail", "path", "/iapi/contact/group/", "status", "403");
		phoneBook();
		ShareSelectActivity failed = launch(ShareSelectActivity.class, shareArticle("501"));
		toast("禁止访问");
		assertEquals(View.VISIBLE, failed.findViewById(R.id.like).getVisibility());

		phoneBook("甲", "86" + bPhone, "乙", bPhone.substring(0, 3) + " " + bPhone.substring(3), "丙", "17012345678", "丁", "15412345678",
				"戊", "18412345678", "己", stranger);
		ShareSelectActivity select = contacts(shareArticle("501"));
		ExpandableListView list = (ExpandableListView) select.findViewById(R.id.list);
		list.expandGroup(1);
		settle();
		assertTrue(screenText(select), screenText(select).contains("手机通讯录\n0/2\n甲\n" + bPhone + "\n己\n" + stranger + "\n分享"));
		click(select, R.id.clear_code);
		assertNull(latestAlert());
		for (String shows : new String[] { "手机通讯录\n2/2\n", "手机通讯录\n0/2\n" }) {
			list.getChildAt(list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(1))).findViewById(R.id.line).performClick();
			settle();
			assertTrue(screenText(select).contains(shows));
		}
		tapChild(list, 1, 1);
		click(select, R.id.clear_code);
		answer(DialogInterface.BUTTON_NEGATIVE);
		toast("所选联系人都还不是注册用户，无法分享。");
		assertNull(next());
		type(select, R.id.clear, bPhone.substring(7) + "甲");
		assertEquals(1, ((ListView) select.findViewById(R.id.progress)).getAdapter().getCount());
		click(select, R.id.lv);
		assertEquals(View.VISIBLE, list.getVisibility());

		assertNull(ShareEntity.getInstanceFromJson(new JSONObject("{\"id\":\"1\",\"op_master\":{\"username\":\"a\"}}")).master);
		standin("/standin/fail", "path", "/iapi/article/share/", "status", "410");
		ActivityController<ShareListActivity> received = Robolectric.buildActivity(ShareListActivity.class).setup();
		ShareListActivity shares = received.get();
		toast("内容已不存在");
		assertEquals(View.VISIBLE, shares.findViewById(R.id.like).getVisibility());
		click(shares, com.melvalor.kaoke.a69.R.id.search_btn);
		type(shares, R.id.clear, "要闻");
		shares.onBackPressed();
		received.pause().stop().restart();
		assertFalse(shares.isFinishing());
		read("999999");
		assertEquals("内容已不存在", latestToast());
	}

	@Test
	public void unreadEventsAreFetchedCountedRemovedAndCleared() throws Exception {
		received("501", "502");
		String a = sender, b = recipient;
		EventManager events = EventManager.getInstance(app());
		final int[] heard = new int[1];
		EventManager.EventListener listener = () -> heard[0]++;
		events.addEventListener(listener);
		events.addEventListener(listener);
		assertTrue(ResultManager.isOk(events.getAllEvent()));
		assertEquals(2, events.getAllEventCount());
		assertEquals(1, heard[0]);
		events.clear();
		assertEquals(0, events.getAllEventCount());
		events.getAllEvent();
		UnReadShareEntity first = events.getUnreadShares().get(0);
		events.removeEvent(first);
		assertEquals(1, events.getAllEventCount());
		waitUntil("the share read on the server", () -> ResultManager.isOk(events.getAllEvent()) && events.getAllEventCount() == 1);
		assertFalse(first.share.id.equals(events.getUnreadShares().get(0).share.id));

		login(a, "123456");
		api("POST", "/iapi/article/" + first.share.article.id + "/comment/", "content", "收到");
		login(b, "123456");
		events.getAllEvent();
		assertEquals(1, events.getUnreadShareComments().size());
		events.removeEvent(events.getUnreadShareComments().get(0));
		waitUntil("the comment seen on the server", () -> ResultManager.isOk(events.getAllEvent()) && events.getUnreadShareComments().isEmpty());

		ShareManager.getInstance(app()).getChildById(events.getUnreadShares().get(0).share.id);
		String group = new JSONArray(api("GET", "/iapi/article/group/")).getJSONObject(0).getString("id");
		String article = new JSONObject(api("POST", "/iapi/article/", "title", "我的", "group", group)).getString("id");
		login(a, "123456");
		api("POST", "/iapi/article/" + article + "/comment/", "content", "收到");
		login(b, "123456");
		events.getAllEvent();
		assertEquals(article, events.getUnreadArticleComments().get(0).article.id);
		events.removeEvent(events.getUnreadArticleComments().get(0));
		waitUntil("no events", () -> ResultManager.isOk(events.getAllEvent()) && events.getAllEventCount() == 0);

		events.removeEventListener(listener);
		int before = heard[0];
		events.getAllEvent();
		assertEquals(before, heard[0]);
	}

	@Test
	public void theServiceNotifiesUnreadMessagesEveryBeatUntilRead() throws Exception {
		received("501", "502");
		MainService.HEART_BEAT = 300;
		NotificationManager notifications = startServiceAt(12);
		waitUntil("the notice", () -> shadowOf(notifications).getNotification(1) != null);
		Notification notice = shadowOf(notifications).getNotification(1);
		assertEquals("轩文/您有2条新消息", text(notice));
		assertEquals("MainActivity", target(shadowOf(notice.contentIntent).getSavedIntent()));
		ShareManager.getInstance(app()).getChildById(receivedId("501"));
		waitUntil("one left", () -> text(shadowOf(notifications).getNotification(1)).endsWith("您有1条新消息"));
		ShareManager.getInstance(app()).getChildById(receivedId("502"));
		waitUntil("the notice cancelled", () -> shadowOf(notifications).getNotification(1) == null);
	}

	@Test
	public void aFailedPushFetchIsAskedAgainAndAPushNoScreenOpensIsPassedOver() throws Exception {
		login(newUser(), "123456");
		app().getSharedPreferences("push", 0).edit().putString("last_time", "2024-04-30 00:00:00").commit();
		android.net.ConnectivityManager net = (android.net.ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo online = net.getActiveNetworkInfo();
		shadowOf(net).setActiveNetworkInfo(null);
		NotificationManager notifications = startServiceAt(12);
		Thread.sleep(1500);
		assertEquals("2024-04-30 00:00:00", app().getSharedPreferences("push", 0).getString("last_time", ""));
		shadowOf(net).setActiveNetworkInfo(online);
		startServiceAt(12);
		waitUntil("the pushes", () -> shadowOf(notifications).size() == 4);
		assertNull("a plain article's push has no screen", shadowOf(notifications).getNotification(9600));
	}

	@Test
	public void aPushWithoutItsContentLoadsThePublicationByIdAndOneWithoutItsLinkGoesBack() throws Exception {
		login(newUser(), "123456");
		Intent broken = new Intent(app(), PushPubViewActivity.class).putExtra("id", "601").putExtra("json", "{\"id\":");
		ActivityController<PushPubViewActivity> pub = Robolectric.buildActivity(PushPubViewActivity.class, broken).setup();
		web(pub.get()).getWebViewClient().onPageFinished((WebView) pub.get().findViewById(R.id.share), "file:///android_asset/bb.html");
		waitUntil("the publication", () -> page(pub.get()).startsWith("javascript:insertContent({\"id\":\"501\""));
		pub.newIntent(new Intent(app(), PushPubViewActivity.class).putExtra("id", "606"));
		waitUntil("the next publication", () -> page(pub.get()).startsWith("javascript:insertContent({\"id\":\"506\""));

		Intent link = new Intent(app(), PushWebDisplayActivity.class).putExtra("url", "http://iapi.service.example/app/channel/");
		ActivityController<PushWebDisplayActivity> web = Robolectric.buildActivity(PushWebDisplayActivity.class, link).setup();
		web.newIntent(new Intent(app(), PushWebDisplayActivity.class).putExtra("id", "605"));
		assertEquals("MainActivity", target(next()));
		assertTrue(web.get().isFinishing());
		ActivityController<PushWebDisplayActivity> bare = Robolectric.buildActivity(PushWebDisplayActivity.class,
				new Intent(app(), PushWebDisplayActivity.class).putExtra("id", "605")).create();
		assertEquals("MainActivity", target(next()));
		assertTrue(bare.get().isFinishing());
	}

	@Test
	public void theServicePostsPushedPublicationsOpeningTheirScreens() throws Exception {
		login(newUser(), "123456");
		app().getSharedPreferences("push", 0).edit().putString("last_time", "2024-05-01 00:00:00").commit();
		NotificationManager notifications = startServiceAt(22);
		Thread.sleep(1500);
		app().getSharedPreferences("app", 0).edit().putBoolean("is_push", false).commit();
		startServiceAt(12);
		Thread.sleep(1500);
		assertEquals(0, shadowOf(notifications).size());
		assertEquals("2024-05-01 00:00:00", app().getSharedPreferences("push", 0).getString("last_time", ""));

		app().getSharedPreferences("app", 0).edit().putBoolean("is_push", true).commit();
		startServiceAt(12);
		waitUntil("the pushes", () -> shadowOf(notifications).size() == 4);
		assertTrue(app().getSharedPreferences("push", 0).getString("last_time", "").compareTo("2025") > 0);
		String[] pushes = { "城市新闻直播/推送：今日城市要闻 PushWebDisplayActivity", "城市图说/推送：城市风光图集 PushGalleryActivity",
				"城市视频/推送：城市短片 PushVideoPlayerActivity", "城市快讯/推送：今日城市快讯 PushPubViewActivity" };
		List<Intent> opens = new ArrayList<Intent>();
		for (int i = 0; i < 4; i++) {
			Notification push = shadowOf(notifications).getNotification(9601 + i);
			opens.add(shadowOf(push.contentIntent).getSavedIntent());
			assertEquals(pushes[i], text(push) + " " + target(opens.get(i)));
		}
		assertEquals("http://iapi.service.example/media/seed/video_4.mp4", opens.get(2).getStringExtra("video"));
		assertTrue(screenText(Robolectric.buildActivity(PushGalleryActivity.class, opens.get(1)).setup().get()).contains("城市图说\n1/2\n第1张\n"));
		ActivityController<PushPubViewActivity> opened = Robolectric.buildActivity(PushPubViewActivity.class, opens.get(3)).setup();
		assertEquals("file:///android_asset/bb.html", page(opened.get()));
		opened.newIntent(opens.get(3));
		assertTrue(page(opened.get()).startsWith("javascript:insertContent({\"id\":\"9006\""));
		opened.get().onBackPressed();
		assertEquals("MainActivity", target(next()));
		assertTrue(opened.get().isFinishing());

		startServiceAt(12);
		Thread.sleep(1500);
		assertEquals(0, shadowOf(notifications).size());
	}
}
