/*
 * Article viewer opened from a push. onCreate turns off swipe-back and sends web view touches to
 * the inherited gesture detector. onNewIntent reads "id" and "json". If the JSON parses, it builds
 * the article, injects it into the loaded page through the page's insertContent script and reports
 * the click. If the JSON is missing or unreadable, it loads the article by id instead.
 */
package com.melvalor.xuanwen;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.melvalor.manager.AppChannelManager;
import com.melvalor.xuanwen.entity.ArticleEntity;
import com.test.R;
import com.wgf.util.CommonUtil;
import com.wgf.util.LogUtil;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class PushPubViewActivity extends PubViewActivity {

    private static final String TAG = "PushPubViewActivity";
    
    @Override
    public void onBackPressed() {
        openActivity(MainActivity.class);
        overridePendingTransition(R.anim.zoom_enter, R.anim.push_right_out);
        defaultFinish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setSwipeBackEnable(false);

        webView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The detector's return value decides whether the web view still gets the touch.
                return PushPubViewActivity.this.detector.onTouchEvent(event);
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            id = bundle.getString("id");
            json = bundle.getString("json", "");

            try {
                // A missing "json" extra defaults to "", which throws here and leads to the
                // id-based load.
                object = new JSONObject(json);
                article = ArticleEntity.getInstanceFromJson(object);
            } catch (JSONException e) {
                LogUtil.e(TAG, e.getMessage());
                // 没有或读不出内容时按id加载
                showContent(id);
                return;
            }
            
            webView.scrollTo(0, 0);
            
            // Source name fallback: the article source, then the master's first name, then the
            // username.
            String source = article.source;
            if(CommonUtil.isBlank(source)){
                source = article.master.firstname;
                if(CommonUtil.isBlank(source)){
                    source = article.master.username;
                }
            }
            
            // quote the value as a script string literal
            String quotedSource = JSONObject.quote(String.valueOf(source));
            
            // Each % in the JSON is written as %25, so a URL-decoding step on the javascript: URL
            // yields a literal % instead of reading an escape. The second argument is 0 or 1 at
            // random.
            webView.loadUrl("javascript:insertContent(" + object.toString().replace("%", "%25") + "," + new Random().nextInt(2) + "," + font_size + ","+quotedSource+")");
            // The click is reported only after content was injected. The id fallback path returns
            // earlier.
            AppChannelManager.getInstance(getApplicationContext()).clickPub(id);
            
        } else{
            id = "16027";
        }
    }

}
