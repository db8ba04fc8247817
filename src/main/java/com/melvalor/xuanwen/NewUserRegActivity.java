/*
 * Registers a new account from a form and then logs in with it. submit checks the username and
 * both password fields on the UI thread, and only then calls doSubmit. doSubmit shows a progress
 * dialog and starts a worker thread that posts the registration and, if that succeeds, logs in
 * with the same name and password. The worker talks back only through handler messages:
 * TASK_UPDATE_INFO changes the dialog text, and TASK_SUBMIT closes the dialog and either opens the
 * main screen or shows the error. onCreate must run first, because it creates the dialog that
 * every other method uses.
 */
package com.melvalor.xuanwen;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melvalor.xuanwen.http.APIHttpClientConnection;
import com.melvalor.xuanwen.test.UserManager;
import com.test.R;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.CommonUtil;
import com.wgf.util.ToastUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * @description:新用户注册
 */
public class NewUserRegActivity extends BaseActivity {

    private final static String TAG = "NewUserRegActivity";
    /**
     * Message codes sent from the worker to handler: 100 carries the final result, and 200 carries
     * only a status text for the dialog.
     */
    private static final int TASK_SUBMIT = 100;
    private static final int TASK_UPDATE_INFO = 200;
    /**
     * Set when doSubmit accepts a request and cleared only when TASK_SUBMIT is handled, so taps
     * made while a request is in flight are ignored.
     */
    private boolean is_submitting = false;
    private ProgressDialog progressDialog = null;

    /**
     * Built without a looper argument, so it binds to the thread that creates the activity, and
     * handleMessage runs on the UI thread. Both message codes carry a ResultData in obj.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            ResultData resultData = (ResultData) msg.obj;
            switch (msg.what) {
                case TASK_SUBMIT:
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // On success, other screens are told to close through the login_exit
                    // broadcast, the main screen opens and this activity finishes.
                    if (ResultManager.isOk(resultData)) {// 如果成功进入首页
                        sendBroadcast(new Intent("login_exit"));
                        openActivity(MainActivity.class);
                        overridePendingTransition(R.anim.push_left_in, R.anim.zoom_exit);
                        defaultFinish();
                    } else {
                        ToastUtils.showShort(getApplicationContext(), resultData.getMessage());
                    }
                    // The flag is cleared on both success and failure, so the user can retry after
                    // an error.
                    is_submitting = false;// 重置代表请求已结束
                    break;
                case TASK_UPDATE_INFO:
                    if (progressDialog.isShowing()) {
                        progressDialog.setMessage(resultData.getMessage());
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 进行用户注册和登录
     */
    private void doSubmit() {
        if (!is_submitting) {// 没有提交过
            is_submitting = true;// 标记已提交过
            progressDialog.setMessage("正在注册...");
            // Touching outside cannot close the dialog; only TASK_SUBMIT or onDestroy dismisses it.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // 获取用户名与密码
                    String name = ((EditText) findViewById(R.id.edit)).getText().toString().trim();
                    String pass = ((EditText) findViewById(R.id.clear_pass)).getText().toString();
                    String pass2 = ((EditText) findViewById(R.id.clear_pass2)).getText().toString();
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("username", name);
                    params.put("password1", pass);
                    params.put("password2", pass2);
                    params.put("agreement", "true");
                    ResultData resultData = null;
                    resultData = APIHttpClientConnection.post("https://api.service.example/iapi/user/register/", params, getApplicationContext());
                    // If registration fails, login is skipped and the registration result goes
                    // straight to TASK_SUBMIT. If it succeeds, two messages go out: first 200 with
                    // the text for the dialog, then 100 with the login result.
                    if (ResultManager.isOk(resultData)) {
                        Message msg = new Message();
                        msg.what = TASK_UPDATE_INFO;
                        msg.obj = ResultManager.createFailData("正在登录...");
                        handler.sendMessage(msg);
                        // Logs in with the trimmed name and the first password as typed.
                        resultData = UserManager.getInstance(getApplicationContext()).login(name, pass);
                    }
                    Message msg = new Message();
                    msg.what = TASK_SUBMIT;
                    msg.obj = resultData;
                    handler.sendMessage(msg);
                }
            }).start();
        }
    }

    /**
     * 提交信息
     */
    private void submit() {
        // 获取用户名与密码
        String name = ((EditText) findViewById(R.id.edit)).getText().toString().trim();
        String pass = ((EditText) findViewById(R.id.clear_pass)).getText().toString();
        String pass2 = ((EditText) findViewById(R.id.clear_pass2)).getText().toString();
        // Checks run in this order: blank name, name under 5 characters, blank password, password
        // under 4 characters, passwords that differ. The first check that fails shows a toast and
        // stops. Example: name " abcd " trims to 4 characters and is rejected; "abcde" with "1234"
        // typed twice reaches doSubmit.
        if (CommonUtil.isBlank(name)) {// 用户名是否为空
            ToastUtils.showShort(this, "用户名不能为空");
        } else {
            if (name.length() >= 5) {// 用户名长度不能小于5位
                if (CommonUtil.isBlank(pass)) {// 密码是否为空
                    ToastUtils.showShort(this, "密码不能为空");
                } else {
                    if (pass.length() >= 4) {// 密码长度不能小于4位
                        if (pass.equals(pass2)) {// 密码是否一致
                            doSubmit();// 提交
                        } else {
                            ToastUtils.showShort(this, "两次输入的密码不一致，请重新输入");
                        }
                    } else {
                        ToastUtils.showShort(this, "密码长度不能小于4位");
                    }
                }
            } else {
                ToastUtils.showShort(this, "用户名长度不能小于5位");
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The transition is set after super, which has already begun closing the activity.
        overridePendingTransition(R.anim.zoom_enter, R.anim.push_right_out);// 切换动画
    }

    @Override
    protected void onDestroy() {
        // 注册或登录还在进行时离开，关掉对话框，免得窗口泄漏
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personalcenter);
        // Created before the click listeners are set, so submit can never reach a null dialog.
        progressDialog = new ProgressDialog(this);
        findViewById(R.id.top_panel).setVisibility(View.GONE);
        findViewById(com.melvalor.kaoke.a69.R.id.separation_line).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.desc)).setText("用户注册");
        // The page view acts as the back button and the viewpager view as the register button.
        findViewById(R.id.page).setOnClickListener(new View.OnClickListener() {// 返回
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.viewpager).setOnClickListener(new View.OnClickListener() {// 注册
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }
}
