/*
 * Exercises the reading side of the app against the server. Publications are opened from leaf
 * lists and banners into PubViewActivity, whose WebView page is fed the article and calls back
 * through the object registered as external. The reader hands off to the gallery, video player,
 * link viewer, comments, login, map and share screens. Tests reach screens as a user does, through
 * BootActivity, MainActivity and a leaf's list, and often only capture the next started intent
 * when the hand-off is what matters. Page loads are played by calling onPageFinished for the
 * bundled page, and server click and like counters are read over plain HTTP to check what the app
 * sent.
 */
package com.melvalor.xuanwen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.melvalor.xuanwen.entity.LeafEntity;
import com.melvalor.xuanwen.entity.PubEntity;
import com.melvalor.xuanwen.http.APIHttpClientConnection;
import com.melvalor.xuanwen.http.APIUrls;
import com.melvalor.xuanwen.sinaweibo.SinaWeiboActivity;
import com.melvalor.xuanwen.test.ApplicationManager;
import com.melvalor.xuanwen.view.PTRViewPagerInListView;
import com.test.R;
import com.wgf.manager.ResultManager;
import com.wgf.sina.weibo.SinaWeiBoAuthActivity;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Reading a publication (PubViewActivity) and the viewers it and the lists open. */
public class ReadTest extends AppTestCase {
	/**
	 * Media url that publication 604, the playVideo bridge call and WebDisplayActivity all pass on
	 * as the "video" extra.
	 */
	private static final String VIDEO = "http://iapi.service.example/media/seed/video_4.mp4";
	/**
	 * Link target of publication 605 and of the openlink bridge call, passed on as the "url"
	 * extra.
	 */
	private static final String CHANNEL_PAGE = "http://iapi.service.example/app/channel/";

	/** Launcher → main screen → tap the leaf: its publication lists. */
	private IrregularListContainerFragmentActivity leaf(String leafTitle) {
		// Starts from BootActivity so the startup path runs before the main screen. The tapped
		// row's view is built from the adapter and passed to performItemClick.
		launch(BootActivity.class);
		MainActivity main = follow(MainActivity.class);
		ListView channels = (ListView) main.findViewById(R.id.main_channels);
		waitUntil("the channel tree", () -> channels.getAdapter().getCount() > 0);
		for (int i = 0; i < channels.getAdapter().getCount(); i++) {
			Object item = channels.getAdapter().getItem(i);
			if (item instanceof LeafEntity && ((LeafEntity) item).title.equals(leafTitle)) {
				channels.performItemClick(channels.getAdapter().getView(i, null, channels), i, i);
			}
		}
		return follow(IrregularListContainerFragmentActivity.class);
	}

	/** Main screen → tap the leaf → tap the publication in its list: the screen it starts. */
	private Intent tapPublication(String leafTitle, String pubTitle) {
		ListView list = ((PTRViewPagerInListView) leaf(leafTitle).findViewById(R.id.comment_list)).getRefreshableView();
		// The list may have no adapter yet, so the search tolerates null and keeps polling. The
		// last row holding a PubEntity with the wanted title is the one clicked, and row is an
		// array so the lambda can set it.
		final int[] row = { -1 };
		waitUntil(pubTitle + " in the list", () -> {
			ListAdapter adapter = list.getAdapter();
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				Object item = adapter.getItem(i);
				if (item instanceof PubEntity && ((PubEntity) item).article.title.equals(pubTitle)) row[0] = i;
			}
			return row[0] >= 0;
		});
		list.getAdapter().getView(row[0], null, list).performClick();
		return next();
	}

	private Intent next() {
		// Idling the main looper first runs posted work that starts activities. The intent is then
		// taken off Robolectric's queue, and null means nothing was started.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app()).getNextStartedActivity();
	}

	/** Starts the reader with the opener's intent and plays the page's load. */
	private PubViewActivity read(Intent intent) {
		// The reader must first load the bundled page. onPageFinished then plays that page
		// finishing, so the reader sends the article in.
		PubViewActivity pub = launch(PubViewActivity.class, intent);
		assertEquals("file:///android_asset/bb.html", shadowOf(web(pub)).getLastLoadedUrl());
		shadowOf(web(pub)).getWebViewClient().onPageFinished(web(pub), "file:///android_asset/bb.html");
		return pub;
	}

	private static WebView web(Activity a) {
		return (WebView) a.findViewById(R.id.share);
	}

	private static String lastUrl(Activity a) {
		return shadowOf(web(a)).getLastLoadedUrl();
	}

	/** The page calls window.external.name(args). */
	private void js(Activity a, String name, Object... args) throws Exception {
		// Every public method of that name on the interface object is invoked reflectively with
		// the given arguments. The looper is then idled, so any screen the call starts is queued.
		Object external = shadowOf(web(a)).getJavascriptInterface("external");
		for (Method m : external.getClass().getMethods()) {
			if (m.getName().equals(name)) {
				m.setAccessible(true);
				m.invoke(external, args);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent readerFor(String pubId) {
		// An empty json extra with an id makes the reader fetch the publication by id, as the
		// banner's intent does.
		return new Intent(app(), PubViewActivity.class).putExtra("json", "").putExtra("id", pubId);
	}

	private void pause(int ms) {
		// Loops until the wall clock passes ms, calling waitUntil with an already true condition
		// on each pass.
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) waitUntil("a moment", () -> true);
	}

	/** The publication as the stand-in server now holds it. */
	private static JSONObject serverPub(String id) throws Exception {
		return new JSONObject(http("GET", "/iapi/app/publication/" + id + "/", null));
	}

	/** One more click on the publication; the server's new count. */
	private static int click(String id) throws Exception {
		// Each call adds one server click and returns the new total, so it also serves to read the
		// count.
		return new JSONObject(http("POST", "/iapi/app/publication/click/", "publication=" + id)).getInt("clicks");
	}

	private static String http(String method, String path, String form) throws Exception {
		// When there is a form, the body is written UTF-8 encoded before the response is read.
		// HttpURLConnection throws on an error status once the input stream is opened, which fails
		// the test.
		HttpURLConnection c = (HttpURLConnection) new URL("http://iapi.service.example" + path).openConnection();
		c.setRequestMethod(method);
		if (form != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void aListedPublicationShowsItsArticleAndCountsTheClick() throws Exception {
		login(newUser(), "123456");
		// Reading the count costs one click. If click returns 10, the reader's own click makes 11
		// during the pause, and the last call returns 12, that is clicks + 2.
		int clicks = click("601");
		Intent intent = tapPublication("要闻", "要闻第1条");
		assertEquals(PubViewActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("601", intent.getStringExtra("id"));
		PubViewActivity pub = read(intent);
		String url = lastUrl(pub);
		assertTrue(url, url.startsWith("javascript:insertContent({\"id\":\"501\",\"title\":\"要闻第1条\""));
		// After the article JSON the call carries 0 or 1, then the font size 18, then the source
		// name.
		assertTrue(url, url.matches("(?s).*\\},[01],18,\"小编\"\\)"));
		pause(1500);
		assertEquals(clicks + 2, click("601"));
	}

	@Test
	public void aBannerOpensThePublicationByIdAndOtherTypesGoToTheirViewer() throws Exception {
		login(newUser(), "123456");
		IrregularListContainerFragmentActivity leaf = leaf("要闻");
		waitUntil("the banner", () -> findText(leaf.getWindow().getDecorView(), "今日要闻第一条") != null);
		// The matched text view may sit inside the clickable view, so the walk goes up the parents
		// until one has a click listener.
		View banner = findText(leaf.getWindow().getDecorView(), "今日要闻第一条");
		while (!banner.hasOnClickListeners()) banner = (View) banner.getParent();
		banner.performClick();
		Intent intent = next();
		// The banner opens the reader with an empty json extra and publication id 601, so the
		// article comes from the server.
		assertEquals("", intent.getStringExtra("json"));
		assertEquals("601", intent.getStringExtra("id"));
		PubViewActivity pub = read(intent);
		waitUntil("the article", () -> lastUrl(pub).startsWith("javascript:insertContent({\"id\":\"501\""));

		// opened by id (the map's extras): a picture set goes to the gallery and the reader closes
		PubViewActivity set = read(readerFor("603"));
		// A picture set (603) makes the reader finish and start GalleryActivity. It passes the
		// set's title, its three images as a JSON array and its article id 503.
		waitUntil("the reader to close", set::isFinishing);
		Intent gallery = next();
		assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
		assertEquals("图说第3条", gallery.getStringExtra("imageset_title"));
		assertEquals(3, new JSONArray(gallery.getStringExtra("imageset")).length());
		assertEquals("503", gallery.getStringExtra("article_id"));
		// A video (604) and a link (605) likewise close the reader and pass their url on. An id
		// the server lacks (999999) ends in a toast.
		PubViewActivity video = read(readerFor("604"));
		waitUntil("the reader to close", video::isFinishing);
		assertEquals(VIDEO, next().getStringExtra("video"));
		PubViewActivity link = read(readerFor("605"));
		waitUntil("the reader to close", link::isFinishing);
		assertEquals(CHANNEL_PAGE, next().getStringExtra("url"));
		read(readerFor("999999"));
		waitUntil("the failure", () -> "内容已不存在".equals(latestToast()));
	}

	@Test
	public void anArticleOfBlankTypeShowsItsHtml() throws Exception {
		login(newUser(), "123456");
		PubViewActivity pub = read(tapPublication("要闻", "简讯第2条"));
		// An article of blank type is loaded as base64 HTML data instead of through insertContent.
		// Decoding that data gives the article body.
		assertEquals("<p>简讯第2条。</p>", new String(Base64.decode(shadowOf(web(pub)).getLastLoadData().data, Base64.DEFAULT)));
		pub.onBackPressed();
		assertTrue(pub.isFinishing());
	}

	@Test
	public void anArticleGivenWithoutAPlaceReachesThePageAsWritten() throws Exception {
		login(newUser(), "123456");
		// The title holds the literal sequence %25. The assertion passes only if the reader
		// escaped the JSON before putting it in the url, so that Uri.decode restores it exactly.
		String json = "{\"id\":\"501\",\"title\":\"涨幅100%25\",\"coord\":null,\"ctype\":{\"systitle\":\"hunpai\"}}";
		PubViewActivity pub = read(readerFor("601").putExtra("json", json));
		assertTrue(Uri.decode(lastUrl(pub)).startsWith("javascript:insertContent(" + json + ","));
	}

	@Test
	public void aLikeCountsOnceAndSavingPutsTheArticleInMyFavourites() throws Exception {
		login(newUser(), "123456");
		// The reader is launched without read(), so the first like click arrives before the page
		// has finished and must do nothing.
		PubViewActivity pub = launch(PubViewActivity.class, tapPublication("要闻", "要闻第6条"));
		click(pub, R.id.pub_or_save); // before the article is there: nothing yet
		shadowOf(web(pub)).getWebViewClient().onPageFinished(web(pub), "file:///android_asset/bb.html");
		int likes = serverPub("606").getJSONObject("article").getInt("like");
		// Two like clicks make one like on the server. After 赞+1 the second click changes nothing.
		click(pub, R.id.pub_or_save);
		waitUntil("赞+1", () -> "赞+1".equals(latestToast()));
		click(pub, R.id.pub_or_save);
		pause(1000);
		assertEquals(likes + 1, serverPub("606").getJSONObject("article").getInt("like"));

		// The share path for article 506 is refused with 403, so the first save shows 禁止访问. The
		// second save succeeds, and the user's article list must then contain the title.
		standin("/standin/fail", "path", "/iapi/share/506/article/by_publication/", "status", "403");
		click(pub, R.id.scrollView);
		waitUntil("禁止访问", () -> "禁止访问".equals(latestToast()));
		click(pub, R.id.scrollView);
		waitUntil("加入收藏成功", () -> "加入收藏成功".equals(latestToast()));
		String mine = (String) APIHttpClientConnection.get(APIUrls.URL_MAIN + "/iapi/article/", app()).getData();
		assertTrue(mine, mine.contains("\"title\":\"要闻第6条\""));
	}

	@Test
	public void aTemporaryUserIsAskedToLogInToSaveOrFillAForm() throws Exception {
		// No login happens here, so the user is temporary. Saving asks for a login, and the
		// positive button opens LoginActivity with TEMP_INTENT. openform asks again without
		// starting anything.
		PubViewActivity pub = read(tapPublication("要闻", "要闻第1条"));
		click(pub, R.id.scrollView);
		assertEquals("您当前未登录，请登录后使用", shadowOf(latestAlert()).getMessage());
		latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent login = next();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals(LoginActivity.TEMP_INTENT, login.getStringExtra("flag"));
		js(pub, "openform", "9", "red");
		assertEquals("您当前未登录，请登录后使用", shadowOf(latestAlert()).getMessage());
		assertNull(next());
	}

	@Test
	public void commentsOpenForTheArticle() throws Exception {
		login(newUser(), "123456");
		PubViewActivity pub = read(tapPublication("要闻", "要闻第1条"));
		// Publication 601 carries article 501. The comments screen gets that article id with
		// commenting enabled and shows add_extra.
		click(pub, R.id.to_pub);
		Intent comments = next();
		assertEquals(CommentListActivity.class.getName(), comments.getComponent().getClassName());
		assertEquals("501", comments.getStringExtra("id"));
		assertTrue(comments.getBooleanExtra("enable_comment", false));
		CommentListActivity list = launch(CommentListActivity.class, comments);
		assertEquals(View.VISIBLE, list.findViewById(R.id.add_extra).getVisibility());
	}

	@Test
	public void readingSettingsChangeFontAndBrightnessAndAreKept() throws Exception {
		login(newUser(), "123456");
		// A system brightness of 102 out of 255 gives a window brightness of 0.4 (102/255) and a
		// panel reading of 40.
		Settings.System.putInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 102);
		PubViewActivity pub = read(tapPublication("要闻", "要闻第1条"));
		assertEquals(0.4f, pub.getWindow().getAttributes().screenBrightness, 0.01f);

		click(pub, R.id.comment_area);
		// image1 in the menu popup opens the details popup, whose text starts with the title, the
		// source and the submit time.
		popup().findViewById(R.id.image1).performClick();
		String details = ((TextView) popup().findViewById(R.id.pulltorefresh_scrollview)).getText().toString();
		assertTrue(details, details.startsWith("标题:要闻第1条\n来源:小编\n投稿时间:2024"));

		click(pub, R.id.comment_area);
		popup().findViewById(R.id.input).performClick();
		View panel = popup();
		assertEquals("当前亮度    40", text(panel, R.id.month));
		assertEquals("当前字号    18", text(panel, R.id.add_extra1));
		// add raises the font size from 18 to 19, and each tap on area lowers it one step, so two
		// taps give 17. Each change reaches the page as changeFontSize.
		panel.findViewById(R.id.add).performClick();
		assertEquals("javascript:changeFontSize(19)", lastUrl(pub));
		panel.findViewById(R.id.area).performClick();
		panel.findViewById(R.id.area).performClick();
		assertEquals("javascript:changeFontSize(17)", lastUrl(pub));
		assertEquals("当前字号    17", text(panel, R.id.add_extra1));
		SeekBar bar = (SeekBar) panel.findViewById(R.id.datePicker);
		// Progress 0 sets the window brightness to 0.01 rather than 0. Ticking textView1 returns
		// it to the system value 0.4.
		bar.setProgress(0);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		assertEquals(0.01f, pub.getWindow().getAttributes().screenBrightness, 0.001f);
		((CheckBox) panel.findViewById(R.id.textView1)).setChecked(true);
		assertEquals(0.4f, pub.getWindow().getAttributes().screenBrightness, 0.01f);
		assertEquals("当前亮度    40", text(panel, R.id.month));

		// A reader opened afterwards starts with font size 17 and brightness 0.4, so both settings
		// outlive the screen that changed them.
		PubViewActivity again = read(tapPublication("要闻", "要闻第6条"));
		assertTrue(lastUrl(again), lastUrl(again).matches("(?s).*\\},[01],17,\"新华社\"\\)"));
		assertEquals(0.4f, again.getWindow().getAttributes().screenBrightness, 0.01f);
	}

	@Test
	public void theBridgeOpensLinksFormsPicturesVideosAndMaps() throws Exception {
		login(newUser(), "123456");
		PubViewActivity pub = read(tapPublication("要闻", "要闻第1条"));
		// openlink passes its url on, and openform builds the web app url from id, color and the
		// channel id, with its title. showPic with index 0 opens a one-picture gallery without
		// comments, and playVideo and showAudio both use the video extra.
		js(pub, "openlink", CHANNEL_PAGE);
		assertEquals(CHANNEL_PAGE, next().getStringExtra("url"));
		js(pub, "openform", "9", "red");
		Intent form = next();
		assertEquals(WebAppActivity.class.getName(), form.getComponent().getClassName());
		assertEquals("http://iapi.service.example/webapp/31/home/?id=9&color=red&channel_id=c0001", form.getStringExtra("url"));
		assertEquals("意见反馈", form.getStringExtra("title"));
		js(pub, "showPic", 0);
		Intent pic = next();
		assertEquals(1, pic.getIntExtra("imageflag", 0));
		GalleryActivity group = launch(GalleryActivity.class, pic);
		assertEquals("1/1", text(group.getWindow().getDecorView(), R.id.title));
		assertEquals(View.GONE, group.findViewById(R.id.show_comment).getVisibility());
		js(pub, "playVideo", VIDEO);
		assertEquals(VIDEO, next().getStringExtra("video"));
		js(pub, "showAudio", "http://iapi.service.example/media/seed/audio.mp3");
		assertEquals("http://iapi.service.example/media/seed/audio.mp3", next().getStringExtra("video"));
		// showMap passes longitude and latitude as strings to MapSingleActivity. changeArticle 606
		// reloads the page with article 506.
		js(pub, "showMap", "118.803", "32.067");
		Intent map = next();
		assertEquals(MapSingleActivity.class.getName(), map.getComponent().getClassName());
		assertEquals("118.803", map.getStringExtra("longa"));
		assertEquals("32.067", map.getStringExtra("lat"));
		js(pub, "changeArticle", 606);
		waitUntil("the other article", () -> lastUrl(pub).startsWith("javascript:insertContent({\"id\":\"506\""));
		// Back inside the reader is passed to the page as GoBack and does not finish the screen.
		// Only the exit call closes it.
		pub.onBackPressed();
		assertEquals("javascript:GoBack()", lastUrl(pub));
		assertFalse(pub.isFinishing());
		js(pub, "exit");
		assertTrue(pub.isFinishing());
	}

	@Test
	public void beforeTheChannelDataTheFormIsClosedAndTheMapIsAGeoIntent() throws Exception {
		login(newUser(), "123456");
		// a web app opens the reader with the id alone
		PubViewActivity pub = read(new Intent(app(), PubViewActivity.class).putExtra("id", "601"));
		waitUntil("the article", () -> lastUrl(pub).startsWith("javascript:insertContent("));
		// Without the channel data, the form is reported closed and the map falls back to an
		// ACTION_VIEW intent.
		js(pub, "openform", "9", "red");
		assertEquals("该功能暂时已关闭", shadowOf(latestAlert()).getMessage());
		js(pub, "showMap", "118.803", "32.067");
		Intent geo = next();
		assertEquals(Intent.ACTION_VIEW, geo.getAction());
		// The geo data gives latitude, then longitude, each about 0.006 below the input (32.067 to
		// about 32.061, 118.803 to about 118.797). Both are checked within 0.002.
		String[] at = geo.getData().getSchemeSpecificPart().split(",");
		assertEquals(32.061, Double.parseDouble(at[0]), 0.002);
		assertEquals(118.797, Double.parseDouble(at[1]), 0.002);
	}

	@Test
	public void theAppFeeGateStopsTheGalleryOnceOffWifiAndTheOrderIsRefused() throws Exception {
		// 139 plus the first eight digits of nanoTime gives an eleven-digit phone number that
		// differs between runs.
		String phone = "139" + String.valueOf(System.nanoTime()).substring(0, 8);
		String name = newUser();
		// The billing side is given this phone as the carrier number. The call in finally resets
		// it even when an assertion fails.
		standin("/standin/billing", "carrier_phone", phone);
		try {
			login(name, "123456");
			HashMap<String, String> form = new HashMap<String, String>();
			form.put("mobile", phone);
			// Binding takes an SMS code requested for the phone and read back with smsCode, then
			// the user logs in again.
			APIHttpClientConnection.post(APIUrls.URL_SMSCODE, form, app());
			form.put("last_name", phone);
			form.put("smscode", smsCode(phone));
			assertTrue(ResultManager.isOk(APIHttpClientConnection.put(APIUrls.URL_BIND_PHONE, form, app())));
			login(name, "123456");
			PubViewActivity pub = read(tapPublication("要闻", "要闻第1条"));
			// The fee gate stops showPic with an order prompt. A refused order shows 订购失败, and the
			// next showPic is let through.
			js(pub, "showPic", 0);
			assertNull(next());
			assertEquals("订购轩文资讯包月服务，3元/月", shadowOf(latestAlert()).getMessage());
			latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			waitUntil("订购失败", () -> "订购失败".equals(latestToast()));
			js(pub, "showPic", 0);
			assertEquals(GalleryActivity.class.getName(), next().getComponent().getClassName());

			// the next launch reminds again, but not on Wi-Fi
			ApplicationManager.getInstance(app()).setAppFeeRemind(false);
			// Clearing the remind flag makes playVideo prompt again. Once a connected Wi-Fi
			// network is reported, the same call opens VideoPlayerActivity.
			js(pub, "playVideo", VIDEO);
			assertNull(next());
			ApplicationManager.getInstance(app()).setAppFeeRemind(false);
			shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE))
					.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
							NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
			js(pub, "playVideo", VIDEO);
			assertEquals(VideoPlayerActivity.class.getName(), next().getComponent().getClassName());
		} finally {
			standin("/standin/billing");
		}
	}

	@Test
	public void theGalleryCountsPagesLikesOnceLinksToCommentsAndATapLeaves() throws Exception {
		login(newUser(), "123456");
		// For a picture set, tapPublication returns a gallery intent, which is launched directly
		// here.
		Intent intent = tapPublication("要闻", "图说第3条");
		int likes = serverPub("603").getJSONObject("article").getInt("like");
		GalleryActivity gallery = launch(GalleryActivity.class, intent);
		View root = gallery.getWindow().getDecorView();
		// The counter, caption and like label start on image 1. The label joins 赞 and the server
		// like count, a newline and 评论0. Moving the pager to index 1 updates the counter and
		// caption once the looper idles.
		assertEquals("1/3", text(root, R.id.title));
		assertEquals("图说第3条", text(root, R.id.desc));
		assertEquals("第1张", text(root, R.id.function_area));
		assertEquals("赞" + likes + "\n评论0", text(root, R.id.add_to_msg));
		((ViewPager) gallery.findViewById(R.id.back)).setCurrentItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2/3", text(root, R.id.title));
		assertEquals("第2张", text(root, R.id.function_area));

		// Two save taps count one like, as in the reader.
		click(gallery, R.id.save);
		click(gallery, R.id.save);
		waitUntil("赞+1", () -> "赞+1".equals(latestToast()));
		pause(1000);
		assertEquals(likes + 1, serverPub("603").getJSONObject("article").getInt("like"));
		click(gallery, R.id.to_pub);
		Intent comments = next();
		assertEquals(CommentListActivity.class.getName(), comments.getComponent().getClassName());
		assertEquals("503", comments.getStringExtra("id"));

		// A short tap on the current photo (down and up 50 ms apart at the same point) closes the
		// gallery after a delay, hence the pause.
		View photo = ((ViewGroup) gallery.findViewById(R.id.back)).getChildAt(0);
		long t = SystemClock.uptimeMillis();
		photo.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		photo.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		pause(500);
		assertTrue(gallery.isFinishing());
	}

	@Test
	public void aGalleryOrAPushedOneWithoutImagesOpensEmpty() throws Exception {
		login(newUser(), "123456");
		// A gallery with no imageset extra has an empty pager and an empty caption.
		Intent none = new Intent(app(), GalleryActivity.class).putExtra("imageindex", 0);
		GalleryActivity gallery = launch(GalleryActivity.class, none);
		assertEquals(0, ((ViewPager) gallery.findViewById(R.id.back)).getAdapter().getCount());
		assertEquals("", text(gallery.getWindow().getDecorView(), R.id.function_area));

		String one = "[{\"id\":1,\"descr\":\"第1张\",\"obj\":{\"title\":\"第1张\",\"url\":\"\"}}]";
		ActivityController<PushGalleryActivity> pushed = Robolectric.buildActivity(PushGalleryActivity.class,
				new Intent(app(), PushGalleryActivity.class).putExtra("imageset", one)).setup();
		View root = pushed.get().getWindow().getDecorView();
		assertEquals("第1张", text(root, R.id.function_area));
		// A new intent without images empties a pushed gallery that showed one image.
		pushed.newIntent(none);
		assertEquals(0, ((ViewPager) pushed.get().findViewById(R.id.back)).getAdapter().getCount());
		assertEquals("", text(root, R.id.function_area));
	}

	@Test
	public void theVideoPlaysAndASecondBackLeaves() throws Exception {
		login(newUser(), "123456");
		Intent intent = tapPublication("要闻", "视频第4条");
		VideoPlayerActivity player = launch(VideoPlayerActivity.class, intent);
		VideoView video = (VideoView) player.findViewById(R.id.gps);
		assertEquals(VIDEO, shadowOf(video).getVideoPath());
		// The first back press only toasts; the second finishes the player.
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		player.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals("再按一次退出播放器", latestToast());
		assertFalse(player.isFinishing());
		player.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(player.isFinishing());
	}

	@Test
	public void theLinkViewerLoadsInPlaceWithItsBarAndSendsMediaToThePlayer() throws Exception {
		login(newUser(), "123456");
		Intent intent = tapPublication("要闻", "专题链接第5条");
		WebDisplayActivity display = Robolectric.buildActivity(WebDisplayActivity.class, intent).setup().get();
		WebView web = ((PullToRefreshWebView) display.findViewById(R.id.scrollview)).getRefreshableView();
		assertEquals(CHANNEL_PAGE, shadowOf(web).getLastLoadedUrl());
		// shouldOverrideUrlLoading returns true and loads the url in the same WebView.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://iapi.service.example/webapp/32/"));
		assertEquals("http://iapi.service.example/webapp/32/", shadowOf(web).getLastLoadedUrl());
		// The pushed history entries let the back control (pull_to_refresh_sub_text) call goBack,
		// and divider reloads the page.
		shadowOf(web).pushEntryToHistory(CHANNEL_PAGE);
		shadowOf(web).pushEntryToHistory("http://iapi.service.example/webapp/32/");
		shadowOf(web).getWebViewClient().onPageFinished(web, "http://iapi.service.example/webapp/32/");
		click(display, R.id.pull_to_refresh_sub_text);
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		click(display, R.id.divider);
		assertEquals(1, shadowOf(web).getReloadInvocations());
		// After returning to the first page, a link is again loaded in place.
		web.loadUrl(CHANNEL_PAGE); // back on the first page
		shadowOf(web).getWebViewClient().onPageStarted(web, CHANNEL_PAGE, null);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://iapi.service.example/webapp/32/");
		assertEquals("http://iapi.service.example/webapp/32/", shadowOf(web).getLastLoadedUrl()); // opens again

		// Created with a media url, WebDisplayActivity finishes during create and passes the url
		// to the player as the video extra.
		WebDisplayActivity media = Robolectric.buildActivity(WebDisplayActivity.class,
				new Intent(app(), WebDisplayActivity.class).putExtra("url", VIDEO)).create().get();
		assertTrue(media.isFinishing());
		assertEquals(VIDEO, next().getStringExtra("video"));
	}

	@Test
	@Config(shadows = ShadowDrawnWebView.class)
	public void shareToWeiboPostsTheTextAndThePagePictureAfterSignIn() throws Exception {
		login(newUser(), "123456");
		PubViewActivity pub = read(tapPublication("要闻", "要闻第1条"));
		// The test runs with ShadowDrawnWebView. The first share attempt, made without external
		// storage, toasts and starts nothing.
		click(pub, R.id.comment);
		popup().findViewById(R.id.separation_line1).performClick();
		assertEquals("请安装SD卡后继续", latestToast());
		assertNull(next());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		click(pub, R.id.comment);
		popup().findViewById(R.id.separation_line1).performClick();
		Intent intent = next();
		// The share text is the bracketed title, a space and the summary. The counter shows how
		// many of 100 characters are left.
		String content = "【要闻第1条】 要闻第1条。";
		assertEquals(content, intent.getStringExtra("weibo_content"));
		assertEquals("501", intent.getStringExtra("article_id"));
		SinaWeiboActivity weibo = launch(SinaWeiboActivity.class, intent);
		assertEquals(content, text(weibo.getWindow().getDecorView(), R.id.share));
		assertEquals(String.valueOf(100 - content.length()), text(weibo.getWindow().getDecorView(), R.id.loading));
		// Cancelling the sign-in result toasts 认证取消. The second try signs in through
		// SinaWeiBoAuthActivity's button1 and then posts.
		click(weibo, R.id.top_panel);
		Intent auth = shadowOf(weibo).getNextStartedActivityForResult().intent;
		shadowOf(weibo).receiveResult(auth, Activity.RESULT_CANCELED, null);
		assertEquals("认证取消", latestToast());

		// Truncated to whole seconds (12345 ms becomes 12000) so that a picture whose modification
		// time is kept at second precision still counts.
		long start = System.currentTimeMillis() / 1000 * 1000;
		click(weibo, R.id.top_panel);
		auth = shadowOf(weibo).getNextStartedActivityForResult().intent;
		SinaWeiBoAuthActivity signIn = launch(SinaWeiBoAuthActivity.class, auth);
		signIn.findViewById(android.R.id.button1).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
		shadowOf(weibo).receiveResult(auth, Activity.RESULT_OK, null);
		waitUntil("分享微博成功", () -> "分享微博成功".equals(latestToast()));
		assertTrue(weibo.isFinishing());
		// The posted picture must appear as a png under media/weibo in the directory named by the
		// standin.dir property, modified no earlier than start.
		File[] pictures = new File(System.getProperty("standin.dir"), "media/weibo").listFiles();
		assertTrue(Arrays.stream(pictures).anyMatch(f -> f.lastModified() >= start && f.getName().endsWith(".png")));
	}

	@Test
	public void shareToWechatSendsTheLinkToAChatOrTheMoments() throws Exception {
		login(newUser(), "123456");
		PubViewActivity pub = read(tapPublication("要闻", "要闻第1条"));
		// With the chat client package not installed, sharing only toasts. Once it is installed,
		// inprogress sends to a chat with scene 0 and my_scroll_view to the moments with scene 1,
		// each carrying the title and the share page url with the channel id.
		click(pub, R.id.comment);
		popup().findViewById(R.id.inprogress).performClick();
		assertEquals("请先安装微信客户端", latestToast());

		PackageInfo wechat = new PackageInfo();
		wechat.packageName = "com.tencent.mm";
		shadowOf(app().getPackageManager()).installPackage(wechat);
		click(pub, R.id.comment);
		popup().findViewById(R.id.inprogress).performClick();
		Intent chat = next();
		assertEquals("com.tencent.mm", chat.getPackage());
		assertEquals(0, chat.getIntExtra("scene", -1));
		assertEquals("要闻第1条", chat.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("http://iapi.service.example/third/s/501/?channel_id=c0001", chat.getStringExtra("webpageUrl"));
		click(pub, R.id.comment);
		popup().findViewById(R.id.my_scroll_view).performClick();
		assertEquals(1, next().getIntExtra("scene", -1));
	}

	private View popup() {
		// Idling first lets a pending show complete, then the latest popup's content view is
		// returned.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app()).getLatestPopupWindow().getContentView();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static View findText(View view, String text) {
		// Searches depth first and returns the first TextView whose whole text equals the string,
		// or null when there is none.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}
}
