/*
 * Screen for sharing an article to Sina Weibo as text plus an image. onCreate reads the picture
 * path, text and article id from the intent extras, and initView fills the editor, the
 * remaining-character counter and a cropped thumbnail. Submitting checks the stored token through
 * SinaWeiBoManager: a valid token uploads at once, otherwise the auth activity runs and
 * onActivityResult resumes the upload on RESULT_OK. uploadWeibo is guarded by is_uploading and
 * posts on a background thread, then hands the ResultData to handler on the main thread. The
 * handler shows the outcome, closes the screen on success, dismisses the progress dialog and
 * clears the guard.
 */
package com.melvalor.xuanwen.sinaweibo;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvalor.xuanwen.BaseActivity;
import com.melvalor.xuanwen.http.APIHttpClientConnection;
import com.melvalor.xuanwen.test.ApplicationManager;
import com.test.R;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.util.AccessTokenKeeper;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.sina.weibo.SinaWeiBoAuthActivity;
import com.wgf.sina.weibo.SinaWeiBoManager;
import com.wgf.util.BitmapUtil;
import com.wgf.util.CommonUtil;
import com.wgf.util.LogUtil;
import com.wgf.util.ToastUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

public class SinaWeiboActivity extends BaseActivity {


    /**
     * Intent extra keys that callers use for the image path, the prefilled text and the article id
     * put into the share link.
     */
    public static final String PIC_FILE_PATH = "pic_file_path";
    public static final String WEIBO_CONTENT = "weibo_content";
    public static final String ARTICLE_ID = "article_id";

    public static final String WEIBO_APP_KEY = "YOUR_WEIBO_APP_KEY"; // 应用的APP_KEY
    public static final String WEIBO_REDIRECT_URL = "http://www.company.example/";// 应用的回调页
    private Weibo mWeibo;
    /**
     * Set only in onCreate when extras exist; it supplies both the token check in submit and the
     * token sent with the upload.
     */
    private SinaWeiBoManager weiBoManager = null;
    private static final String TAG = "SinaWeiboActivity";
    /**
     * msg.what used by the upload thread and matched in handler.
     */
    private static final int TASK_SEND_WEIBO = 100;
    /**
     * Request code matched in onActivityResult to resume the upload after authorization.
     */
    private static final int REQUEST_WEIBO_AUTH = 300;
    /**
     * Weibo multipart upload endpoint, sent access_token, status and pic parts.
     */
    private static final String UPLOAD_WEIBO = "https://upload.api.weibo.com/2/statuses/upload.json";


    /**
     * Re-entrancy guard: set by uploadWeibo and cleared by handler after any result, so extra taps
     * during an upload are ignored.
     */
    private boolean is_uploading = false;

    private String weibo_content = "";
    private String pic_path = "";
    private String article_id = "";

    private EditText content = null;
    private TextView word_count = null;
    private ImageView thumbnail = null;
    private ProgressDialog progressDialog = null;

    private Oauth2AccessToken mAccessToken;

    private void initView() {
        content=(EditText)findViewById(R.id.share);
        word_count = (TextView) findViewById(R.id.loading);
        thumbnail= (ImageView) findViewById(R.id.clear_user);
        content.setText(weibo_content);
        content.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 显示剩余可输入字数
                word_count.setText(100 - s.length() + "");
            }
            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Needed because setText ran before the listener was attached, so no change event filled
        // the counter.
        word_count.setText(100 - weibo_content.length() + "");
        // Created once and reused for every upload attempt.
        progressDialog = new ProgressDialog(this);
        findViewById(R.id.page).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Goes through the overridden onBackPressed so the exit animation plays.
                SinaWeiboActivity.this.onBackPressed();

            }
        });

        findViewById(R.id.top_panel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                submit();

            }
        });

        // The thumbnail is requested as a square of 100dp converted to pixels, using CROP scaling.
        int px = CommonUtil.dip2px(this, 100);
        thumbnail.setImageBitmap(BitmapUtil.createScaledBitmapFromFile(
                pic_path, px, px,BitmapUtil.ScalingLogic.CROP));
    }

    /**
     * Chooses between uploading directly and authorizing first, based on the token held by
     * weiBoManager.
     */
    private void submit() {
        if (weiBoManager.isTokenValid()) {
            uploadWeibo();
        } else {
            startActivityForResult(new Intent(this,
                            SinaWeiBoAuthActivity.class),
                    REQUEST_WEIBO_AUTH);
        }
    }


    /**
     * The no-argument Handler binds to the thread that constructs the activity, the main thread,
     * so handleMessage may touch views.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            ResultData data = (ResultData) msg.obj;
            switch (msg.what) {
                case TASK_SEND_WEIBO:
                    if (ResultManager.isOk(data)) {

                        ToastUtils.showShort(getApplicationContext(), "分享微博成功");
                        onBackPressed();
                    } else {
                        ToastUtils.showShort(getApplicationContext(), data.getMessage());
                    }
                    // Guarded so that a dialog that is not showing is left alone.
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    break;

            }
            // Runs outside the switch, so any message unlocks further uploads.
            is_uploading = false;
        }

    };

    private void uploadWeibo() {
        if (!is_uploading) {
            is_uploading = true;
        } else {
            return;
        }
        progressDialog.setMessage("正在分享...");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Seeded by createSuccessData and replaced only by the postFile result; whatever
                // it holds is sent to handler.
                ResultData data = ResultManager.createSuccessData(null);


                // The "third_share" entry in these preferences is the host for the public share
                // link.
                SharedPreferences sp = getSharedPreferences("misc_domain", Context.MODE_PRIVATE);

                // When the host is blank, initMiscDomain is asked to refetch it and the preference
                // is read again below; if it is still blank, the link has an empty host.
                if(CommonUtil.isBlank(sp.getString("third_share",""))){
                    //这里尝试在服务器上去重新获取初始化
                    ApplicationManager.getInstance(getApplicationContext()).initMiscDomain();

                }

                String third_share_url = "http://" + sp.getString("third_share","") + "/third/s/" + article_id + "/?channel_id=" + ApplicationManager.getInstance(getApplicationContext()).getMetaData("channel");

                if (ResultManager.isOk(data)) {
                    String status = content.getText().toString() + " " + third_share_url;

                    String token = weiBoManager.getToken();
                    MultipartEntity reqEntity = new MultipartEntity();

                    try {
                        // URL-encoded in UTF-8 before being wrapped, so a space in the text is
                        // sent as "+".
                        String status_encode =URLEncoder.encode(status,"utf-8");
                        reqEntity.addPart("access_token",
                                new StringBody(token));
                        reqEntity.addPart("status",
                                new StringBody(status_encode));
                        reqEntity.addPart("pic",new FileBody(new File(pic_path)));
                    }catch (UnsupportedEncodingException e){
                        LogUtil.e(TAG,e.getMessage());
                    }
                    // Blocking network call, made on this worker thread; its result replaces data.
                    data = APIHttpClientConnection.postFile(
                            UPLOAD_WEIBO, reqEntity, getApplicationContext());

                }

                // Passes the result back to the main thread through handler.
                Message msg = new Message();
                msg.what = TASK_SEND_WEIBO;
                msg.obj = data;
                handler.sendMessage(msg);
            }
        }).start();

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {


        // Only RESULT_OK for REQUEST_WEIBO_AUTH resumes the upload; a cancel or any other code
        // shows a toast whatever the request code was.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_WEIBO_AUTH:
                    uploadWeibo();
                    break;
            }
        } else if (resultCode == RESULT_CANCELED) {
            ToastUtils.showShort(this, "认证取消");
        } else {
            ToastUtils.showShort(this, "认证失败");
        }

    }

    @Override

    public void onBackPressed() {
        super.onBackPressed();
        // Placed after super so it overrides the default transition of the closing activity.
        overridePendingTransition(R.anim.zoom_enter, R.anim.push_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic);

        // Without extras the screen finishes and initView never runs, so weiBoManager stays null.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            pic_path = extras.getString(PIC_FILE_PATH);
            weibo_content = extras.getString(WEIBO_CONTENT);
            article_id = extras.getString(ARTICLE_ID);
            weiBoManager = SinaWeiBoManager
                    .getInstance(getApplicationContext());
            initView();
        } else {
            defaultFinish();
        }


    }



    /**
     * Weibo auth dialog callback: it stores the returned token through AccessTokenKeeper and
     * starts the upload when the session is valid.
     */
    class AuthDialogListener implements WeiboAuthListener {

        @Override
        public void onComplete(Bundle values) {

            String token = values.getString("access_token");
            String expires_in = values.getString("expires_in");
            // expires_in is passed as the string received, without parsing.
            mAccessToken = new Oauth2AccessToken(token, expires_in);
            AccessTokenKeeper.keepAccessToken(getApplicationContext(),
                    mAccessToken);
            if (mAccessToken.isSessionValid()) {
                Toast.makeText(getApplicationContext(), "认证成功",
                        Toast.LENGTH_SHORT).show();
                uploadWeibo();
            } else {
                Toast.makeText(getApplicationContext(), "认证失败",
                        Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onWeiboException(WeiboException e) {
            Toast.makeText(getApplicationContext(),
                    "Auth exception : " + e.getMessage(), Toast.LENGTH_LONG)
                    .show();

        }

        @Override
        public void onError(WeiboDialogError e) {
            Toast.makeText(getApplicationContext(),
                    "Auth error : " + e.getMessage(), Toast.LENGTH_LONG).show();
        }

        /**
         * Cancelling the dialog does nothing visible.
         */
        @Override
        public void onCancel() {
        }
    }


}
