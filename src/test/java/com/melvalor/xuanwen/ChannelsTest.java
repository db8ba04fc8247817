/*
 * Drives the channel screens through Robolectric, as a logged-in or temporary user. It covers
 * opening leaves from the main channel tree into tabbed publication lists, pull-to-refresh and
 * paging, and the viewer each publication type opens. It also covers distance labels, the
 * member-leaf gate and the two map web apps. Helpers find views by walking the hierarchy, play
 * touches and page-script calls, and idle the main looper after each step so that posted work runs
 * before the assertions. RecordingWebView keeps every URL a WebView loads, so map tests can read
 * scripts older than the last one, and billing is reset around every test because some tests
 * change it.
 */
package com.melvalor.xuanwen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.melvalor.xuanwen.adapter.NormalListAdapter;
import com.melvalor.xuanwen.adapter.VideoSquareStyleAdapter;
import com.melvalor.xuanwen.adapter.ZakerListAdapter;
import com.melvalor.xuanwen.entity.LeafEntity;
import com.melvalor.xuanwen.entity.PubEntity;
import com.melvalor.xuanwen.http.APIHttpClientConnection;
import com.melvalor.xuanwen.http.APIUrls;
import com.melvalor.xuanwen.view.PTRViewPagerInListView;
import com.test.R;
import com.wgf.manager.ResultManager;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * The shadow is installed for every WebView created in this class's tests, which is what lets
 * loaded(web) cast any WebView's shadow to RecordingWebView.
 */
@Config(shadows = ChannelsTest.RecordingWebView.class)
public class ChannelsTest extends AppTestCase {

	/** Robolectric's WebView keeping every URL and script the app loads, in order. */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		/**
		 * One list per WebView shadow, in call order; javascript: scripts pass through loadUrl
		 * too, so they are recorded alongside page URLs.
		 */
		final List<String> loaded = new ArrayList<String>();

		@Implementation
		protected void loadUrl(String url) {
			loaded.add(url);
			// Passing the call on keeps the base shadow's last loaded URL current, which lastJs
			// and finishLoading read.
			super.loadUrl(url);
		}
	}

	private static List<String> loaded(WebView web) {
		// The cast holds only because of the class-level @Config shadow.
		return ((RecordingWebView) Shadow.extract(web)).loaded;
	}

	/** Billing answers unpaid and no carrier phone, whatever another test left. */
	@Before
	@After
	public void billingUnpaid() throws Exception {
		// Running after each test as well keeps a carrier phone or paid fee set by one test from
		// reaching the next.
		standin("/standin/billing");
	}

	private MainActivity mainScreen() throws Exception {
		login(newUser(), "123456");
		return launch(MainActivity.class);
	}

	/** Taps the leaf with this title on the main screen and opens its tabs. */
	private IrregularListContainerFragmentActivity openLeaf(MainActivity main, String title) {
		final ListView rows = (ListView) main.findViewById(R.id.main_channels);
		// The channel tree fills asynchronously, so scanning before it has rows would report no
		// leaf.
		waitUntil("the channel tree", () -> rows.getAdapter().getCount() > 0);
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			Object row = rows.getAdapter().getItem(i);
			// Only LeafEntity rows are leaves, so rows of other types are skipped; the first leaf
			// whose title matches wins.
			if (row instanceof LeafEntity && ((LeafEntity) row).title.equals(title)) {
				// The position doubles as the row id, and no row view is needed for the click
				// listener.
				rows.performItemClick(null, i, i);
				return follow(IrregularListContainerFragmentActivity.class);
			}
		}
		throw new AssertionError("no leaf " + title);
	}

	/** The publication list of the tab on screen, once its first page is there. */
	private PTRViewPagerInListView pageList(IrregularListContainerFragmentActivity activity) {
		final ViewPager pager = (ViewPager) activity.findViewById(R.id.ciyt_info);
		final PTRViewPagerInListView[] found = new PTRViewPagerInListView[1];
		waitUntil("the tab's list", () -> {
			// computeScroll advances the pager's scroller so scrollX can settle on the current
			// page between polls.
			pager.computeScroll(); // the frames of a page change, which Robolectric does not draw
			// Page i starts at i × (width + margin); with item 1, width 480 and margin 0, the page
			// on screen has its left edge at 480.
			int left = pager.getCurrentItem() * (pager.getWidth() + pager.getPageMargin());
			List<View> lists = new ArrayList<View>();
			collect(pager, PTRViewPagerInListView.class, lists);
			for (View list : lists) {
				View page = pageOf(pager, list);
				// The pager keeps neighbouring pages alive with their own lists, so only the list
				// whose page sits at that left edge, with the pager scrolled exactly there and
				// rows loaded, is the one on screen.
				if (page.getLeft() == left && pager.getScrollX() == left && rows((PTRViewPagerInListView) list).getCount() > 0) {
					found[0] = (PTRViewPagerInListView) list;
				}
			}
			return found[0] != null;
		});
		// If several lists matched, the last one in tree order is returned.
		return found[0];
	}

	private static ListAdapter rows(PTRViewPagerInListView list) {
		ListAdapter adapter = list.getRefreshableView().getAdapter();
		// The refreshable ListView wraps the app's adapter in a HeaderViewListAdapter because of
		// its header, so unwrapping gives the adapter whose class tells the list style.
		return adapter == null ? null : ((HeaderViewListAdapter) adapter).getWrappedAdapter();
	}

	private static void collect(View view, Class<?> type, List<View> out) {
		// Depth-first pre-order walk: out receives matches in tree order, and a matching ViewGroup
		// is still searched into.
		if (type.isInstance(view)) out.add(view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, out);
		}
	}

	/** The text view under root showing exactly this text. */
	private static View textView(View root, String text) {
		List<View> views = new ArrayList<View>();
		collect(root, TextView.class, views);
		for (View view : views) {
			// Exact text match; the first view in tree order wins.
			if (((TextView) view).getText().toString().equals(text)) return view;
		}
		throw new AssertionError("no view showing " + text);
	}

	private static View pageOf(ViewGroup pager, View view) {
		while (view.getParent() != pager) view = (View) view.getParent();
		return view;
	}

	/** The row of this publication in a one-per-row list (other areas may publish to a leaf too). */
	private static View row(PTRViewPagerInListView list, String pubId) {
		ListAdapter rows = rows(list);
		for (int i = 0; i < rows.getCount(); i++) {
			// getView is called with no recycled view, so the row is built fresh and detached; its
			// click listeners still run. Every item must be a PubEntity for the cast.
			if (((PubEntity) rows.getItem(i)).pubId.equals(pubId)) return rows.getView(i, null, list.getRefreshableView());
		}
		throw new AssertionError("no publication " + pubId);
	}

	private static void tap(PTRViewPagerInListView list, String pubId) {
		row(list, pubId).performClick();
		// Idling runs what the click posted, such as starting an activity, before the caller
		// checks for it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void scrollToEnd(PTRViewPagerInListView list) {
		// 100000 px over 3000 ms overshoots any list end; idling four seconds lets the scroll
		// finish and any load-more it triggers start.
		list.getRefreshableView().smoothScrollBy(100000, 3000);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
	}

	/** Pulls the list down from its top and lets go. */
	private static void pull(PTRViewPagerInListView list) {
		// The pull only engages from the top of the list, so the list is first moved to row 0.
		list.getRefreshableView().setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		long t = SystemClock.uptimeMillis();
		// One gesture at x=100: down at y=20, moves every 40 px down to y=640, then up at 700 ms,
		// a drag of 620 px.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
		for (int y = 40; y <= 640; y += 40) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 640, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Counts one click of the leaf on the server itself; the leaf's count with it. */
	private static int leafClicks(String leafId) throws Exception {
		// Posts a click straight to the server, outside the app, and reads back the leaf's new
		// total, so each call adds one to the count it reports.
		HttpURLConnection c = (HttpURLConnection) new URL("http://iapi.example/iapi/app/limb/leaf/click/").openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(("leaf=" + leafId).getBytes(StandardCharsets.UTF_8));
		}
		String body = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return new JSONObject(body).getInt("clicks");
	}

	/** Plays the page's part: calls the "external" bridge method of this name, as a page script would. */
	private static void js(WebView web, String method, Object... args) throws Exception {
		// The app registers its bridge under the name "external", the object page scripts reach as
		// window.external.
		Object bridge = shadowOf(web).getJavascriptInterface("external");
		for (Method m : bridge.getClass().getMethods()) {
			// Matched by name and argument count only; the first such public method, inherited
			// ones included, is called.
			if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
				// Needed when the bridge's class itself is not public, since invoking its public
				// methods would otherwise be refused.
				m.setAccessible(true);
				m.invoke(bridge, args);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		fail("the bridge has no " + method + " with " + args.length + " arguments");
	}

	private static String lastJs(WebView web) {
		// Scripts are run through loadUrl, so the last loaded URL is the last script the app sent
		// to the page.
		return shadowOf(web).getLastLoadedUrl();
	}

	private void finishLoading(WebView web) {
		// Robolectric never finishes a page load by itself, so the test calls onPageFinished with
		// the last URL; the apps inject content only at that point.
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
	}

	/** Puts the device at this WGS-84 place, as its GPS would. */
	private void deviceAt(double lat, double lng) {
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		// The permissions are granted and the GPS provider enabled first, so a location request
		// from the app reaches the simulated fix.
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		// Both clocks are set to now so the fix carries current times.
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(manager).simulateLocation(location);
	}

	private Intent nextStarted() {
		// Pops the next started intent, or null when none; each call consumes one, so later checks
		// see only later starts.
		return shadowOf(app()).getNextStartedActivity();
	}

	@Test
	public void aTappedLeafOpensItsLimbAsTabsFromThatLeafWithTheListOfItsType() throws Exception {
		MainActivity main = mainScreen();
		IrregularListContainerFragmentActivity window = openLeaf(main, "橱窗");
		ViewPager pager = (ViewPager) window.findViewById(R.id.ciyt_info);
		// R.id.desc shows the limb's name, not the tapped leaf; the pager opens on item 1 because
		// the tapped leaf is the limb's second tab.
		assertEquals("新闻", ((TextView) window.findViewById(R.id.desc)).getText().toString());
		assertEquals(1, pager.getCurrentItem());
		assertEquals(View.GONE, window.findViewById(R.id.phone).getVisibility());
		PTRViewPagerInListView list = pageList(window);
		assertTrue(rows(list) instanceof ZakerListAdapter);
		assertTrue(screenText(window).contains("橱窗要闻1\n"));
		// The tab strip lives under R.id.loading_icon (textView finds the tab labels there) and
		// shows when the limb has several leaves.
		assertEquals(View.VISIBLE, window.findViewById(R.id.loading_icon).getVisibility());

		// Tapping a tab label moves the pager, and the first tab's list has a different style.
		textView(window.findViewById(R.id.loading_icon), "要闻").performClick();
		waitUntil("the first tab", () -> pager.getCurrentItem() == 0);
		assertTrue(rows(pageList(window)) instanceof NormalListAdapter);

		PTRViewPagerInListView videos = pageList(openLeaf(main, "视频"));
		assertTrue(rows(videos) instanceof VideoSquareStyleAdapter);
		assertEquals(View.GONE, videos.findViewById(R.id.sina).getVisibility());
		// The square-style adapter packs three publications into one row view, the ones named in
		// the trailing note, and each cell's spacer visibility is checked separately.
		View three = rows(videos).getView(0, null, videos.getRefreshableView()); // 视听视频1, 视听图说2, 视听视频3
		assertEquals(View.VISIBLE, three.findViewById(R.id.msg).findViewById(R.id.space).getVisibility());
		assertEquals(View.INVISIBLE, three.findViewById(R.id.lv_channel).findViewById(R.id.space).getVisibility());
		assertEquals(View.VISIBLE, three.findViewById(R.id.regroup).findViewById(R.id.space).getVisibility());

		IrregularListContainerFragmentActivity single = openLeaf(main, "读者来稿");
		assertTrue(rows(pageList(single)) instanceof NormalListAdapter);
		// A limb with a single leaf hides the tab strip.
		assertEquals(View.GONE, single.findViewById(R.id.loading_icon).getVisibility());
	}

	@Test
	public void aLeafRefreshesOnPullWithItsBannerAndLoadsOlderPagesUntilAShortOne() throws Exception {
		IrregularListContainerFragmentActivity window = openLeaf(mainScreen(), "要闻");
		PTRViewPagerInListView list = pageList(window);
		// Read right after opening, so later differences count only clicks made after this point.
		int clicks = leafClicks("11");
		// The first page holds 20 publications.
		assertEquals(20, rows(list).getCount());
		ViewPager banner = (ViewPager) list.findViewById(R.id.sina);
		assertEquals(2, banner.getAdapter().getCount());
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals(View.VISIBLE, list.findViewById(R.id.last_line2).getVisibility());
		textView(banner, "轩文频道介绍");

		scrollToEnd(list);
		// Scrolling to the end asks for the next page.
		waitUntil("the next page", () -> rows(list).getCount() > 20);
		int all = rows(list).getCount();
		// Fewer than 40 rows means the second page was short, which ends paging.
		assertTrue(all < 40);
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < all; i++) {
			ids.add(((PubEntity) rows(list).getItem(i)).pubId);
			if (i > 0) assertTrue(((PubEntity) rows(list).getItem(i - 1)).getUtime()
					.compareTo(((PubEntity) rows(list).getItem(i)).getUtime()) >= 0);
		}
		// No publication appears twice across pages.
		assertEquals(all, new java.util.HashSet<String>(ids).size());
		scrollToEnd(list);
		// After a short page, a further scroll to the end loads nothing.
		assertEquals(all, rows(list).getCount());
		// The test's own second call accounts for one; the remaining 1 is the click the app posted
		// while the next page loaded.
		assertEquals(1, leafClicks("11") - clicks - 1);

		// The leaf's top path now answers 500, so the next pull fails.
		standin("/standin/fail", "path", "/iapi/app/limb/leaf/11/top/", "status", "500");
		pull(list);
		waitUntil("the failure", () -> "加载失败".equals(latestToast()));
		// A failed refresh keeps the rows already shown.
		assertEquals(all, rows(list).getCount());
		pull(list);
		// A good refresh replaces the older pages with the first page alone.
		waitUntil("the first page again", () -> rows(list).getCount() == 20);
		scrollToEnd(list);
		waitUntil("the next page again", () -> rows(list).getCount() == all);
		// The test's own two calls are subtracted; four clicks came from the app since the first
		// reading, three of them after the earlier check.
		assertEquals(4, leafClicks("11") - clicks - 2);
	}

	@Test
	public void aTappedPublicationOpensInTheViewerOfItsTypeAndBannerItemsOpenTheirLink() throws Exception {
		IrregularListContainerFragmentActivity window = openLeaf(mainScreen(), "要闻");
		PTRViewPagerInListView list = pageList(window);

		// The viewer fetches the publication's article and inserts it as JSON; the article id 501
		// differs from publication id 601.
		tap(list, "601"); // hunpai
		PubViewActivity mixed = follow(PubViewActivity.class);
		assertEquals("601", mixed.getIntent().getStringExtra("id"));
		WebView page = (WebView) mixed.findViewById(R.id.share);
		finishLoading(page);
		assertTrue(lastJs(page).startsWith("javascript:insertContent({\"id\":\"501\",\"title\":\"要闻第1条\""));

		tap(list, "602"); // plain HTML
		PubViewActivity plain = follow(PubViewActivity.class);
		WebView plainPage = (WebView) plain.findViewById(R.id.share);
		finishLoading(plainPage);
		// Plain HTML reaches the WebView through loadData as Base64, so it is decoded before
		// comparing.
		assertEquals("<p>简讯第2条。</p>", new String(Base64.decode(shadowOf(plainPage).getLastLoadData().data, Base64.DEFAULT)));

		tap(list, "603"); // tuji
		GalleryActivity gallery = follow(GalleryActivity.class);
		assertTrue(screenText(gallery), screenText(gallery).contains("第1张"));

		tap(list, "604"); // shipin
		VideoPlayerActivity player = follow(VideoPlayerActivity.class);
		assertEquals("http://iapi.service.example/media/seed/video_4.mp4",
				shadowOf((VideoView) player.findViewById(R.id.gps)).getVideoPath());

		tap(list, "605"); // lianjie
		WebDisplayActivity link = follow(WebDisplayActivity.class);
		List<View> webs = new ArrayList<View>();
		// The link screen's WebView is found by walking its decor view; the first one is taken.
		collect(link.getWindow().getDecorView(), WebView.class, webs);
		assertEquals("http://iapi.service.example/app/channel/", lastJs((WebView) webs.get(0)));

		ViewPager banner = (ViewPager) list.findViewById(R.id.sina);
		pageOf(banner, textView(banner, "轩文频道介绍")).performClick();
		// The first banner item is a link: it starts an activity with the address in the "url"
		// extra, read from the intent without following it.
		assertEquals("http://iapi.service.example/app/channel/", nextStarted().getStringExtra("url"));
		pageOf(banner, textView(banner, "今日要闻第一条")).performClick();
		PubViewActivity top = follow(PubViewActivity.class);
		// The second banner item passes an empty "json" extra, so the viewer fetches the
		// publication itself, hence the wait.
		assertEquals("", top.getIntent().getStringExtra("json"));
		WebView topPage = (WebView) top.findViewById(R.id.share);
		finishLoading(topPage);
		waitUntil("the publication", () -> lastJs(topPage).startsWith("javascript:insertContent({\"id\":\"501\""));
	}

	@Test
	public void listRowsShowTheDistanceFromTheDevice() throws Exception {
		// The device is placed 850 to 950 km from publication 601's place, and the label shows one
		// decimal, e.g. "900.0 km".
		deviceAt(39.9042, 116.4074);
		PTRViewPagerInListView list = pageList(openLeaf(mainScreen(), "要闻"));
		TextView distance = (TextView) row(list, "601").findViewById(R.id.leaf);
		assertEquals(View.VISIBLE, distance.getVisibility());
		assertTrue(distance.getText().toString(), distance.getText().toString().matches("\\d+\\.\\d km"));
		double km = Double.parseDouble(distance.getText().toString().replace(" km", ""));
		assertTrue("" + km, km > 850 && km < 950);
		// Publication 602 gets an invisible distance label, where 601 shows one.
		assertEquals(View.INVISIBLE, row(list, "602").findViewById(R.id.leaf).getVisibility());
	}

	/** Taps a publication of the member leaf on screen three times, each opening it; the fourth opens nothing. */
	private IrregularListContainerFragmentActivity useTheFreeOpens(IrregularListContainerFragmentActivity window) {
		PTRViewPagerInListView list = pageList(window);
		// Each tap's intent is consumed by nextStarted, so the check after the fourth tap sees
		// only what that tap started.
		for (int i = 0; i < 3; i++) {
			tap(list, "636");
			assertEquals(PubViewActivity.class.getName(), nextStarted().getComponent().getClassName());
		}
		tap(list, "636");
		assertNull(nextStarted());
		return window;
	}

	private String okOnTheDialog() {
		AlertDialog dialog = latestAlert();
		// The message is read before the button is clicked, since the click closes the dialog.
		String message = shadowOf(dialog).getMessage().toString();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return message;
	}

	@Test
	public void anUnpaidFeeLeafSendsATemporaryUserToLogIn() throws Exception {
		// Starting from the boot screen without login leaves a temporary user.
		launch(BootActivity.class);
		IrregularListContainerFragmentActivity window = useTheFreeOpens(openLeaf(follow(MainActivity.class), "会员专区"));
		assertEquals("会员区请登录浏览", okOnTheDialog());
		follow(LoginActivity.class);
		// Confirming sends the user to log in and closes the leaf's window.
		assertTrue(window.isFinishing());
	}

	@Test
	public void anUnpaidFeeLeafTellsOtherUsersTheyCannotBrowse() throws Exception {
		IrregularListContainerFragmentActivity window = openLeaf(mainScreen(), "视频");
		// The gate checks the tab on screen, so the member tab is chosen inside another leaf's
		// window.
		textView(window.findViewById(R.id.loading_icon), "会员专区").performClick(); // the gate follows the tab on screen
		useTheFreeOpens(window);
		assertEquals("非会员无法浏览", okOnTheDialog());
		assertNull(nextStarted());
		assertTrue(window.isFinishing());
	}

	@Test
	public void anUnpaidFeeLeafOffersItsCarrierUserTheOrderAndOpensOncePaid() throws Exception {
		// "139" plus the last eight digits of nanoTime, zero-padded; a remainder of 42 gives
		// 13900000042, a fresh number so binding does not clash with earlier runs.
		String phone = "139" + String.format("%08d", System.nanoTime() % 100000000L);
		// Billing now reports this number as the device's carrier phone, still unpaid.
		standin("/standin/billing", "carrier_phone", phone);
		String name = newUser();
		login(name, "123456");
		Map<String, String> form = new HashMap<String, String>();
		form.put("mobile", phone);
		// The phone is bound through the API directly: request an SMS code, then send it back with
		// the number.
		assertTrue(ResultManager.isOk(APIHttpClientConnection.post(APIUrls.URL_SMSCODE, form, app())));
		form.clear();
		form.put("last_name", phone);
		form.put("smscode", smsCode(phone));
		assertTrue(ResultManager.isOk(APIHttpClientConnection.put(APIUrls.URL_BIND_PHONE, form, app())));
		// Logging in again lets the session carry the bound phone.
		login(name, "123456");

		MainActivity main = launch(MainActivity.class);
		IrregularListContainerFragmentActivity window = useTheFreeOpens(openLeaf(main, "会员专区"));
		// Confirming places the order; unpaid billing makes it fail, no viewer opens and the
		// window stays.
		assertEquals("订购会员专区，2元/月", okOnTheDialog());
		waitUntil("the order's answer", () -> "订购失败".equals(latestToast()));
		assertNull(nextStarted());
		assertFalse(window.isFinishing());

		// Billing now reports the fee as paid for this phone.
		standin("/standin/billing", "carrier_phone", phone, "paid", "LEAFFEE22");
		ListAdapter tree = ((ListView) main.findViewById(R.id.main_channels)).getAdapter();
		Object leaf = tree.getItem(1);
		click(main, R.id.main_refresh);
		// The leaf at position 1 must be a new object, which shows the tree was reloaded with the
		// paid state rather than merely redrawn.
		waitUntil("the channel tree again", () -> tree.getCount() > 1 && tree.getItem(1) != leaf);
		PTRViewPagerInListView list = pageList(openLeaf(main, "会员专区"));
		// Once paid, the fourth open that was refused earlier goes through.
		for (int i = 0; i < 4; i++) {
			tap(list, "636");
			assertEquals(PubViewActivity.class.getName(), nextStarted().getComponent().getClassName());
		}
	}

	@Test
	public void theMapOfAListLeafMarksItsPublicationsPageByPageAndOpensThem() throws Exception {
		// WGS-84 place; the map expects BD-09, about 0.01 degrees further east here, within
		// assertMyPlace's tolerance.
		deviceAt(32.06, 118.79);
		IrregularListContainerFragmentActivity window = openLeaf(mainScreen(), "要闻");
		pageList(window);
		click(window, R.id.phone);
		MapMoreActivity map = follow(MapMoreActivity.class);
		assertEquals("11", map.getIntent().getStringExtra("leaf_id"));
		WebView web = (WebView) map.findViewById(R.id.phone);
		// The leaf's map opens its web app with the leaf's channel id.
		assertEquals("http://iapi.service.example/webapp/map/?channel_id=c0001", lastJs(web));
		// a link off the map app's site opens in the browser, away from the bridge
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://example.com/"));
		// The off-site link leaves as an intent carrying the address as its data.
		assertEquals("http://example.com/", nextStarted().getDataString());
		// A link on the map app's own site is loaded in the same WebView instead.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://iapi.service.example/webapp/map/?p=2");
		assertEquals("http://iapi.service.example/webapp/map/?p=2", lastJs(web));

		// Once the page reports it loaded, the app sends the device's place and then the marks, so
		// the place script is second to last.
		js(web, "web_map_hasloaded", "");
		waitUntil("the marks", () -> lastJs(web).startsWith("javascript:showAllMarks("));
		assertMyPlace(loaded(web).get(loaded(web).size() - 2), 118.80, 32.06);
		JSONArray first = marks(lastJs(web));
		assertEquals(20, first.length());
		assertTrue(first.toString().contains("\"id\":\"601\""));

		js(web, "web_map_loadmore", "");
		// The last script still holds the first page's marks until more arrive, so the wait is for
		// a different array.
		waitUntil("more marks", () -> !first.toString().equals(marks(lastJs(web)).toString()));
		JSONArray more = marks(lastJs(web));
		assertTrue(more.length() > 0 && more.length() < 20);
		// The next page is older: its first mark's utime precedes the first page's last.
		assertTrue(more.getJSONObject(0).getString("utime").compareTo(first.getJSONObject(19).getString("utime")) < 0);

		deviceAt(31.23, 121.47);
		// After the device moves, the page's request for the location sends the new place.
		js(web, "web_get_location", "");
		assertMyPlace(lastJs(web), 121.48, 31.23);

		// Publication 603 is a gallery, so its viewer forwards to GalleryActivity once its page
		// finishes loading.
		js(web, "web_map_showarticle", "603");
		PubViewActivity pub = follow(PubViewActivity.class);
		assertEquals("603", pub.getIntent().getStringExtra("id"));
		WebView page = (WebView) pub.findViewById(R.id.share);
		finishLoading(page);
		GalleryActivity gallery = follow(GalleryActivity.class);
		assertTrue(screenText(gallery).contains("第1张"));
	}

	private static JSONArray marks(String script) {
		try {
			// Strips the "javascript:showAllMarks(" prefix and the closing parenthesis; anything
			// unparsable gives an empty array so polling continues instead of throwing.
			return new JSONArray(script.substring("javascript:showAllMarks(".length(), script.length() - 1));
		} catch (Exception e) {
			return new JSONArray();
		}
	}

	/** A showMyCoor(lng,lat) script near this BD-09 place. */
	private static void assertMyPlace(String script, double lng, double lat) {
		// Only plain non-negative decimals pass, e.g. showMyCoor(118.80,32.06).
		assertTrue(script, script.matches("javascript:showMyCoor\\([0-9.]+,[0-9.]+\\)"));
		String[] at = script.substring(script.indexOf('(') + 1, script.length() - 1).split(",");
		// Each coordinate may differ from the expected one by up to 0.02 degrees.
		assertEquals(script, lng, Double.parseDouble(at[0]), 0.02);
		assertEquals(script, lat, Double.parseDouble(at[1]), 0.02);
	}

	@Test
	public void anArticlesMapMarksItsPlaceFindsMineAndCopiesTheRoute() throws Exception {
		deviceAt(32.06, 118.79);
		tap(pageList(openLeaf(mainScreen(), "要闻")), "601");
		PubViewActivity pub = follow(PubViewActivity.class);
		WebView page = (WebView) pub.findViewById(R.id.share);
		finishLoading(page);
		// The article page asks for a map with longitude then latitude as strings.
		js(page, "showMap", "118.803", "32.067");
		MapSingleActivity map = follow(MapSingleActivity.class);
		WebView web = (WebView) map.findViewById(R.id.phone);
		assertEquals("http://iapi.service.example/webapp/map/route/?channel_id=c0001", lastJs(web));

		js(web, "web_map_hasloaded", "");
		List<String> scripts = loaded(web);
		// Index 0 is the route page itself, index 1 marks the article's place, index 2 is a script
		// that calls back into the bridge for the location.
		assertEquals("javascript:addMark(118.803,32.067)", scripts.get(1));
		String selfCall = scripts.get(2);
		assertTrue(selfCall, selfCall.startsWith("javascript:window.external.web_get_location("));
		// The test makes that callback itself, with no argument or one empty argument depending on
		// how the script calls it.
		js(web, "web_get_location", selfCall.endsWith("()") ? new Object[0] : new Object[] { "" });
		assertMyPlace(lastJs(web), 118.80, 32.06);

		// The route text arrives URL-encoded and the app decodes it before copying it to the
		// clipboard.
		js(web, "web_map_copyroute", "%E4%BB%8E%20118.8%2C32.06%20%E5%88%B0%20118.803%2C32.067");
		ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("从 118.8,32.06 到 118.803,32.067", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("已复制到剪贴板", latestToast());
	}
}
