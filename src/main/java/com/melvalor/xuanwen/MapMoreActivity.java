/*
 * Hosts a web map page and links it to native code through a JavaScript bridge named "external".
 * initView loads the URL of the "map" web app. When the page reports that it has loaded, the
 * activity starts a location fix and fetches the first page of publications for the leaf_id extra,
 * passing the batch to showAllMarks. The page then calls back to load older pages, request a new
 * fix (sent back through showMyCoor), open an article, or close the activity. Back presses go to
 * the page's GoBack function, which is expected to call web_finish.
 */
package com.melvalor.xuanwen;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.melvalor.manager.AppChannelManager;
import com.melvalor.xuanwen.entity.PubEntity;
import com.melvalor.xuanwen.entity.WebAppEntity;
import com.melvalor.xuanwen.http.APIHttpClientConnection;
import com.test.R;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class MapMoreActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "MapMoreActivity";

    /**
     * Task ids passed to LoadDataTask that choose between the first-page URL and the paged URL.
     */
    private static final int TASK_REFRESH_DATA = 100;

    private static final int TASK_LOAD_MORE_DATA = 200;

    private String leafId;

    /**
     * Blocks overlapping load-more requests and is cleared in onPostExecute whether or not the
     * request succeeded.
     */
    private boolean isLoading = false;

    /**
     * True while a location fix is in progress, so repeated page requests do not restart the
     * client.
     */
    private boolean isPositioning = false;

    private WebView webView = null;

    /**
     * Its host decides which links stay inside the WebView.
     */
    private String mapUrl = "";

    /**
     * Holds every loaded publication; the last entry's utime is the cursor for the next page.
     */
    private List<PubEntity> pubs = new ArrayList<PubEntity>();

    private LocationClient locationClient = null;

    private void initView() {

        TextView desc = (TextView) findViewById(R.id.desc);

        findViewById(R.id.page).setOnClickListener(this);
        findViewById(com.melvalor.kaoke.a69.R.id.separation_line).setVisibility(View.GONE);
        findViewById(R.id.top_panel).setVisibility(View.GONE);

        webView = (WebView) findViewById(R.id.phone);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 只有地图应用自己的网页在带接口的WebView中打开，其他网址交给系统浏览器
                Uri uri = Uri.parse(url);
                // A link whose host matches the map page (e.g. another page of the same site)
                // loads here with the bridge; any other host opens through ACTION_VIEW. Returning
                // true always means the WebView never navigates by itself.
                if (uri.getHost() != null && uri.getHost().equals(Uri.parse(mapUrl).getHost())) {
                    view.loadUrl(url);
                } else {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                }
                return true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient());

        // The page calls these methods as window.external.*; JavaScript must be enabled before the
        // page loads.
        webView.addJavascriptInterface(new JsInterface(), "external");
        webView.getSettings().setJavaScriptEnabled(true);

        // 查找地图类型的网页应用地址
        String url = "";
        List<WebAppEntity> list = AppChannelManager.getInstance(getApplicationContext()).getWebAppTypes();

        // Uses the first entry with systitle "map"; if there is none, url stays empty and an empty
        // URL is loaded.
        for (WebAppEntity entity : list) {
            if (entity.systitle.equals("map")) {
                url = entity.getUrl(getApplicationContext());
                break;
            }
        }

        mapUrl = url;
        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // Once initView has run, back presses only reach the page's GoBack; the activity closes
        // through web_finish. Without a WebView the default back behaviour finishes the activity.
        if (webView != null) {
            webView.loadUrl("javascript:GoBack()");
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.zoom_enter, R.anim.push_right_out);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.page:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msglist);

        setSwipeBackEnable(false);

        // A missing extras bundle gives an empty leafId, which the check below treats as blank.
        leafId = getIntent().getExtras() != null ? getIntent().getExtras().getString("leaf_id") : "";

        if (CommonUtil.isBlank(leafId)) {
            // webView is still null here, so this goes to super.onBackPressed and closes the
            // activity at once.
            onBackPressed();
        } else {
            initView();
            locationClient = new LocationClient(getApplicationContext());
            LocationClientOption option = new LocationClientOption();
            option.setOpenGps(true);
            option.setCoorType("bd09ll");
            locationClient.setLocOption(option);
            locationClient.registerLocationListener(new BDLocationListener() {

                @Override
                public void onReceiveLocation(BDLocation location) {
                    if (webView != null) {
                        // Longitude comes first, then latitude, in the call to showMyCoor.
                        webView.loadUrl("javascript:showMyCoor(" + location.getLongitude() + "," + location.getLatitude() + ")");
                    }
                    if (locationClient.isStarted()) {
                        // Stopping after the first fix makes each start a one-shot request.
                        locationClient.stop();
                    }
                    isPositioning = false;
                }

                @Override
                public void onReceivePoi(BDLocation arg0) {
                }
            });
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops any fix in progress on pause and clears the flag so a later page request can start
        // a new one.
        if (locationClient != null && locationClient.isStarted()) {
            locationClient.stop();
            isPositioning = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private class LoadDataTask extends AsyncTask<Integer, Void, ResultData> {
        private int taskId;

        @Override
        protected ResultData doInBackground(Integer... params) {
            isLoading = true;
            // Saved in the task so the URL choice matches the request type.
            taskId = params[0];
            String url = "";
            switch (taskId) {
                case TASK_REFRESH_DATA:
                    url = String.format("http://api.newsportal.example/iapi/app/%s/publication/%s/%s/%s/", leafId, "0", "20", "0");
                    break;
                case TASK_LOAD_MORE_DATA:
                    // Pages after the last loaded item's utime, with its space encoded as %20;
                    // with an empty list it falls back to the first-page URL.
                    url = pubs.size() != 0 ? String.format("http://api.newsportal.example/iapi/app/%s/publication/%s/%s/%s/", leafId, "2", "20",
                            pubs.get(pubs.size() - 1).getUtime().replace(" ", "%20")) : String.format("http://api.newsportal.example/iapi/app/%s/publication/%s/%s/%s/", leafId, "0", "20", "0");
                    break;
            }

            return APIHttpClientConnection.get(url, getApplicationContext());
        }

        @Override
        protected void onPostExecute(ResultData result) {
            super.onPostExecute(result);

            if (ResultManager.isOk(result)) {
                JSONArray array = null;
                try {
                    array = new JSONArray((String) result.getData());
                    for (int i = 0; i < array.length(); i++) {
                        PubEntity pub = PubEntity.getInstanceFromJson(array.optJSONObject(i));
                        // Both task types append to pubs, so the cursor always comes from the last
                        // item loaded.
                        pubs.add(pub);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (webView != null && array != null) {
                    // Only this batch is sent to the page. Percent signs are escaped as %25 so
                    // they survive URL decoding of the javascript: URL.
                    webView.loadUrl("javascript:showAllMarks(" + array.toString().replace("%", "%25") + ")");
                }
            }
            isLoading = false;
        }
    }

    /**
     * Bridge methods run on a WebView background thread, so each one posts its work to the UI
     * thread.
     */
    private class JsInterface {

        @JavascriptInterface
        public void web_finish() {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    defaultFinish();
                    overridePendingTransition(R.anim.zoom_enter, R.anim.push_right_out);
                }
            });
        }

        @JavascriptInterface
        public void web_get_location(String id) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Ignores the request while a fix is already in progress.
                    if (!isPositioning) {
                        isPositioning = true;
                        locationClient.start();
                    }
                }
            });
        }

        @JavascriptInterface
        public void web_map_hasloaded(String id) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Starts positioning and the first data load together, without checking
                    // isPositioning.
                    locationClient.start();
                    isPositioning = true;
                    new LoadDataTask().execute(TASK_REFRESH_DATA);
                }
            });
        }

        @JavascriptInterface
        public void web_map_loadmore(String id) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (!isLoading) {
                        isLoading = true;
                        new LoadDataTask().execute(TASK_LOAD_MORE_DATA);
                    }
                }
            });
        }

        @JavascriptInterface
        public void web_map_showarticle(final String id) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Bundle bundle = new Bundle();
                    // An empty json with only the id makes the target view load the article by its
                    // id.
                    bundle.putString("json", "");
                    bundle.putString("id", id);
                    openActivity(PubViewActivity.class, bundle);
                    overridePendingTransition(R.anim.push_left_in, R.anim.zoom_exit);
                }
            });
        }
    }

}
