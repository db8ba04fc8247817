/*
 * Drives the web-backed screens: the web app list and who may open it, WebAppActivity's external
 * script bridge and chrome client, the recommend page's SMS link, weather with its city picker,
 * and ContentViewActivity's JSON injection. The shadow WebView runs no script. Tests therefore
 * call bridge methods reflectively through callPage and read the app's replies from
 * getLastLoadedUrl, or call the stored WebViewClient and WebChromeClient by hand.
 */
package com.melvalor.xuanwen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.test.R;

import java.lang.reflect.Method;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class WebTest extends AppTestCase {

	/** Calls a method of the page's "external" bridge, as the page's script would. */
	private static void callPage(WebView webView, String method, String... args) throws Exception {
		// Fetches the object the activity registered under the name external. If none was
		// registered this is null and getClass below throws.
		Object external = shadowOf(webView).getJavascriptInterface("external");
		Class<?>[] types = new Class<?>[args.length];
		// Every parameter is looked up as String, so only bridge methods taking args.length String
		// parameters can be reached.
		java.util.Arrays.fill(types, String.class);
		Method m = external.getClass().getMethod(method, types);
		// Lets a public method be invoked even when the bridge's own class is not public.
		m.setAccessible(true);
		// The cast passes args as the argument list rather than as a single array argument.
		m.invoke(external, (Object[]) args);
	}

	private WebAppListActivity openWebAppList() {
		MainActivity main = launch(MainActivity.class);
		click(main, R.id.main_webapps);
		WebAppListActivity list = follow(WebAppListActivity.class);
		waitUntil("the web apps", () -> screenText(list).contains("今日推荐"));
		return list;
	}

	@Test
	public void aWebAppOpensWithTheChannelInItsUrl() throws Exception {
		login(newUser(), "123456");
		WebAppListActivity list = openWebAppList();
		assertTrue(screenText(list).contains("意见反馈\n填写问卷，提出建议"));
		ListView rows = ((PullToRefreshListView) list.findViewById(R.id.list)).getRefreshableView();
		// Position 1 is the 意见反馈 row, as the title extra asserted below shows.
		rows.performItemClick(null, 1, 1);
		Intent intent = shadowOf(app()).getNextStartedActivity();
		assertEquals(WebAppActivity.class.getName(), intent.getComponent().getClassName());
		// The opened URL is the web app's address carrying the channel as channel_id.
		assertEquals("http://iapi.service.example/webapp/31/?channel_id=c0001", intent.getStringExtra("url"));
		assertEquals("意见反馈", intent.getStringExtra("title"));
	}

	@Test
	public void aTemporaryUserIsAskedToLogInInsteadOfOpeningAWebApp() {
		launch(BootActivity.class);
		follow(MainActivity.class);
		WebAppListActivity list = openWebAppList();
		((PullToRefreshListView) list.findViewById(R.id.list)).getRefreshableView().performItemClick(null, 1, 1);
		// A temporary user starts nothing; instead the click shows an alert whose positive button
		// leads to LoginActivity flagged with TEMP_INTENT.
		assertEquals(null, shadowOf(app()).getNextStartedActivity());
		AlertDialog dialog = latestAlert();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		LoginActivity login = follow(LoginActivity.class);
		assertEquals(LoginActivity.TEMP_INTENT, login.getIntent().getStringExtra("flag"));
	}

	@Test
	public void aWebAppPageTalksToTheAppThroughItsBridge() throws Exception {
		String user = newUser();
		login(user, "123456");
		String url = "http://iapi.service.example/webapp/32/?channel_id=c0001";
		Intent intent = new Intent(app(), WebAppActivity.class).putExtra("url", url).putExtra("title", "今日推荐");
		ActivityController<WebAppActivity> controller = Robolectric.buildActivity(WebAppActivity.class, intent).setup();
		WebAppActivity activity = controller.get();
		PullToRefreshWebView ptr = (PullToRefreshWebView) activity.findViewById(R.id.scrollview);
		WebView webView = ptr.getRefreshableView();
		assertEquals(url, shadowOf(webView).getLastLoadedUrl());
		assertTrue(screenText(activity).contains("今日推荐"));
		// The logged-in session must reach the page as a sessionid cookie on its URL.
		assertTrue(CookieManager.getInstance().getCookie(url).contains("sessionid="));

		callPage(webView, "web_get_user_name", "showName");
		// The bridge replies by loading a javascript: URL that calls the callback named in the
		// argument with the user's name.
		assertEquals("javascript:showName('" + user + "')", shadowOf(webView).getLastLoadedUrl());
		callPage(webView, "web_set_refresh_enable", "true");
		waitUntil("pull to refresh on", () -> ptr.getMode() == PullToRefreshBase.Mode.PULL_FROM_START);

		callPage(webView, "web_show_pub", "601");
		PubViewActivity pub = follow(PubViewActivity.class);
		assertEquals("601", pub.getIntent().getStringExtra("id"));
		callPage(webView, "web_show_video", "http://iapi.service.example/media/seed/video_01.mp4");
		// Each poll removes one started intent. Any intents started before the player's are
		// dropped until the one carrying the video URL appears.
		waitUntil("the player", () -> {
			Intent next = shadowOf(app()).getNextStartedActivity();
			return next != null && "http://iapi.service.example/media/seed/video_01.mp4".equals(next.getStringExtra("video"));
		});

		// A one-slot array lets the receiver lambdas record which JsResult was answered. For the
		// alert only its toast is asserted.
		final JsResult[] answered = new JsResult[1];
		shadowOf(webView).getWebChromeClient().onJsAlert(webView, url, "提交成功", new JsResult(r -> answered[0] = r));
		assertEquals("提交成功", latestToast());
		JsResult confirm = new JsResult(r -> answered[0] = r);
		// For a confirm the app shows a dialog, and pressing its positive button must answer this
		// same JsResult with true.
		shadowOf(webView).getWebChromeClient().onJsConfirm(webView, url, "确定提交?", confirm);
		latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil("the confirm answered", () -> answered[0] == confirm);
		assertTrue(confirm.getResult());

		activity.onBackPressed();
		// Back is handed to the page's GoBack script instead of closing the screen, which is why
		// web_finish is needed to close it.
		assertEquals("javascript:GoBack()", shadowOf(webView).getLastLoadedUrl());
		callPage(webView, "web_finish");
		waitUntil("the page closing it", activity::isFinishing);

		WebAppActivity stuck = launch(WebAppActivity.class, intent);
		// A fresh activity with the same intent checks that a long press on the page view finishes
		// it without any bridge call.
		stuck.findViewById(R.id.page).performLongClick();
		assertTrue("a long press on back closes it whatever the page does", stuck.isFinishing());
	}

	@Test
	public void recommendLoadsTheChannelPageAndSendsItsLinkBySms() {
		launch(BootActivity.class);
		MainActivity main = follow(MainActivity.class);
		waitUntil("the channel tree", () -> screenText(main).contains("今日头条"));
		click(main, R.id.main_recommend);
		WebRecommendActivity recommend = follow(WebRecommendActivity.class);
		WebView webView = ((PullToRefreshWebView) recommend.findViewById(R.id.scrollview)).getRefreshableView();
		assertEquals("http://iapi.service.example/app/channel/", shadowOf(webView).getLastLoadedUrl());

		click(recommend, R.id.video_flag);
		Intent sms = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertTrue(sms.getStringExtra("sms_body").contains("【轩文】客户端")
				&& sms.getStringExtra("sms_body").contains("http://iapi.service.example/app/channel/"));

		// With activity checking on, starting an intent that no installed activity resolves throws
		// ActivityNotFoundException. The second click therefore takes the path for a device
		// without SMS.
		shadowOf(app()).checkActivities(true);
		click(recommend, R.id.video_flag);
		assertEquals("此设备无短信功能", latestToast());
	}

	@Test
	public void weatherShowsTheFetchedCityAndAPickedCityIsFetchedNext() throws Exception {
		login(newUser(), "123456");
		MainActivity main = launch(MainActivity.class);
		click(main, R.id.main_weather);
		ActivityController<WeatherActivity> weatherController = Robolectric.buildActivity(WeatherActivity.class,
				shadowOf(app()).getNextStartedActivity()).setup();
		WeatherActivity weather = weatherController.get();
		assertEquals("正在更新天气信息...", latestToast());
		waitUntil("Nanjing's weather", () -> screenText(weather).contains("11℃~3℃"));
		// The screen shows the current weekday, so the expected name is formatted for the China
		// locale at run time.
		String today = new java.text.SimpleDateFormat("EEEE", java.util.Locale.CHINA).format(new java.util.Date());
		String screen = screenText(weather);
		assertTrue(screen, screen.startsWith("南京\nNanjing\n" + today + "\n11℃~3℃\n晴\n"));
		assertTrue(screen, screen.contains("东北风3级\n较舒适"));

		click(weather, R.id.file);
		CityListActivity cities = follow(CityListActivity.class);
		ListView list = (ListView) cities.findViewById(R.id.list);
		assertEquals("热门城市", text(list, 0));
		assertEquals("全部", text(list, 5));
		click(cities, R.id.search_btn);
		((android.widget.EditText) cities.findViewById(R.id.clear)).setText("苏");
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		assertTrue(cities.isFinishing());
		SharedPreferences prefs = app().getSharedPreferences("weather", Context.MODE_PRIVATE);
		// Picking the row finishes the list and stores that city's id under cityid in the weather
		// preferences.
		assertEquals("101190401", prefs.getString("cityid", ""));

		// Pausing and resuming the same weather activity must fetch the weather for the stored
		// city.
		weatherController.pause().resume();
		waitUntil("Suzhou's weather", () -> screenText(weather).startsWith("苏州\nSuzhou\n"));
		assertTrue(screenText(weather).contains("12℃~4℃"));
	}

	private static String text(ListView list, int position) {
		// Builds the row at position afresh with no view to reuse; the cast requires that row's
		// view to be a TextView.
		return ((android.widget.TextView) list.getAdapter().getView(position, null, list)).getText().toString();
	}

	@Test
	public void theContentViewerShowsItsJsonAndWithoutExtrasShowsTheRefusedLogin() {
		Intent intent = new Intent(app(), ContentViewActivity.class).putExtra("id", "601")
				.putExtra("json", "{\"id\":\"601\",\"title\":\"要闻100%25\"}");
		ContentViewActivity viewer = launch(ContentViewActivity.class, intent);
		WebView webView = (WebView) viewer.findViewById(R.id.share);
		assertEquals("file:///android_asset/bb.html", shadowOf(webView).getLastLoadedUrl());
		// onPageFinished is called by hand because the shadow WebView does not load the asset
		// page, and the content is expected only after it.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, "file:///android_asset/bb.html");
		waitUntil("the content", () -> shadowOf(webView).getLastLoadedUrl().startsWith("javascript:insertContent("));
		// Decoding the loaded URL once must give back the extra's JSON unchanged, %25 included, so
		// the app must encode it before loading.
		assertEquals("javascript:insertContent({\"id\":\"601\",\"title\":\"要闻100%25\"},1,16)",
				Uri.decode(shadowOf(webView).getLastLoadedUrl())); // as the page reads it

		// Without extras, the viewer must end in the refused-login toast 用户名或密码错误 after its page
		// finishes.
		ContentViewActivity bare = launch(ContentViewActivity.class, new Intent(app(), ContentViewActivity.class));
		WebView bareView = (WebView) bare.findViewById(R.id.share);
		shadowOf(bareView).getWebViewClient().onPageFinished(bareView, "file:///android_asset/bb.html");
		waitUntil("the refused login", () -> "用户名或密码错误".equals(latestToast()));
	}
}
