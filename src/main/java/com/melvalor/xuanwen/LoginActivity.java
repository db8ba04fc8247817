/*
 * Signs the user in, either with a typed username and password or through a one-tap automatic
 * registration. Both paths run the network call on a worker thread and post the result to the
 * handler as TASK_LOGIN. The flag extra chooses what success does: with TEMP_INTENT the screen
 * just finishes back to its caller, otherwise MainActivity opens. A "login_exit" broadcast
 * finishes the screen from elsewhere.
 */
package com.melvalor.xuanwen;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.melvalor.xuanwen.entity.UserEntity;
import com.melvalor.xuanwen.test.UserManager;
import com.test.R;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.CommonUtil;
import com.wgf.util.LogUtil;
import com.wgf.util.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

	private static final String TAG = "LoginActivity";
	/** 登录后返回之前页面 */
	public static final String TEMP_INTENT = "temp_intent";

	private static final int TASK_LOGIN = 100;

	private EditText username = null;
	private EditText password = null;
	private ProgressDialog dialog = null;
	
	/**
	 * Holds the "flag" extra, or "" when absent, so the equals checks never see null.
	 */
	private String flag = "";

	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// On success the two flows differ only in where the user lands and in the transition
			// animation; failures show the server message and keep the screen open.
			ResultData rdata = (ResultData) msg.obj;
			switch (msg.what) {
			case TASK_LOGIN:
				if (ResultManager.isOk(rdata)) {
					if(flag.equals(TEMP_INTENT)){
						defaultFinish();
						overridePendingTransition(R.anim.zoom_enter, R.anim.push_left_out);
					}else{
						openActivity(MainActivity.class);
						defaultFinish();
						overridePendingTransition(R.anim.push_left_in, R.anim.zoom_exit);
					}
				} else {
					ToastUtils.showShort(getApplicationContext(), rdata.getMessage());
				}
				break;
			}
			// The dialog is dismissed for every outcome, including failure.
			if (dialog.isShowing())
				dialog.dismiss();
		}
	};

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The matching exit animation plays only when the screen was opened to return to a caller.
		if(flag.equals(TEMP_INTENT))
			overridePendingTransition(R.anim.zoom_enter, R.anim.push_left_out);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		setSwipeBackEnable(false);
		Bundle bundle = getIntent().getExtras();
		if(bundle!=null){
			// The default "" covers extras that exist but carry no flag.
			flag = bundle.getString("flag", "");
		}
		username = (EditText) findViewById(R.id.change_user);
		password = (EditText) findViewById(R.id.forget);
		dialog = new ProgressDialog(this);
		findViewById(R.id.sm_toggle).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String user = username.getText().toString().trim();
				final String pass = password.getText().toString();
				// The username is trimmed but the password is used as typed. Both must be
				// non-blank before the dialog shows or any thread starts.
				if (!CommonUtil.isBlank(pass) && !CommonUtil.isBlank(user)) {
					dialog.setMessage("正在登录...");
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();
					new Thread(new Runnable() {
						@Override
						public void run() {
							ResultData rdata = UserManager.getInstance(getApplicationContext()).login(user, pass);
							Message msg = new Message();
							msg.what = TASK_LOGIN;
							msg.obj = rdata;
							handler.sendMessage(msg);
						}
					}).start();
				} else {
					ToastUtils.showShort(getApplicationContext(), "用户名或密码不能为空");
				}
			}
		});
		findViewById(R.id.reg).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openActivity(ForgetPasswordActivity.class);
				overridePendingTransition(R.anim.push_left_in, R.anim.zoom_exit);
			}
		});
		findViewById(R.id.line2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openActivity(NewUserRegActivity.class);
				overridePendingTransition(R.anim.push_left_in, R.anim.zoom_exit);
			}
		});
		findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When opened to return to a caller, this button just closes the screen.
				if(flag.equals(TEMP_INTENT)){
					defaultFinish();
					overridePendingTransition(R.anim.zoom_enter, R.anim.push_left_out);
				}else{
					dialog.setMessage("正在加载...");
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();
					new Thread(new Runnable() {
						@Override
						public void run() {
							// The registration response is parsed for the new username, which is
							// then logged in. If autoReg fails, its failed result goes straight to
							// the handler.
							ResultData rdata = UserManager.getInstance(getApplicationContext()).autoReg();
							if (ResultManager.isOk(rdata)) {
								try {
									UserEntity user = UserEntity.getInstanceFromJson(new JSONObject((String) rdata.getData()));
									rdata = UserManager.getInstance(getApplicationContext()).login(user.username, "1234");
								} catch (JSONException e) {
									LogUtil.e(TAG, e.getMessage());
								}
							}
							Message msg = new Message();
							msg.what = TASK_LOGIN;
							msg.obj = rdata;
							handler.sendMessage(msg);
						}
					}).start();
				}
			}
		});
		
		// The receiver is registered on the activity's context with an inline instance. Any
		// broadcast with this action finishes the screen, whichever path opened it.
		IntentFilter intentFilter = new IntentFilter("login_exit");  
		registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals("login_exit")) {
					defaultFinish();
				}
			}
		}, intentFilter);
	}
}
