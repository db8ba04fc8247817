/*
 * Screen for resetting a forgotten password in two steps. The user first asks for an SMS
 * verification code for a phone number, then submits the phone, the code and a new password
 * entered twice. Each network call runs on a new background thread and posts its ResultData to the
 * handler, which reports the outcome, clears is_submitting and dismisses the progress dialog.
 * After a code request succeeds, the request time is saved in the activity's preferences and a
 * once-per-second countdown relabels the code button. On creation the saved time is read again, so
 * a countdown that is still running resumes where it stands.
 */
package com.melvalor.xuanwen;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melvalor.xuanwen.http.APIHttpClientConnection;
import com.test.R;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.CommonUtil;
import com.wgf.util.ToastUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class ForgetPasswordActivity extends BaseActivity {

	private static final String TAG = ForgetPasswordActivity.class.getSimpleName();

	/**
	 * Message codes that route results to the single handler: the code request result, a countdown
	 * tick and the reset result.
	 */
	private static final int TASK_REQUEST_CODE = 100;
	private static final int TASK_UPDATE_TIME = 300;
	private static final int TASK_RESET_PWD = 400;

	/**
	 * Set before a request thread starts and cleared only in the handler, so a second tap while a
	 * request is in flight does nothing.
	 */
	private boolean is_submitting = false;
	private ProgressDialog progressDialog = null;
	private Button get_code_btn = null;

	/**
	 * Built with no Looper argument while the activity is constructed, so it runs on that thread's
	 * looper; background threads post here and views are changed only from it.
	 */
	private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            
        	// Every message carries a ResultData in obj; for countdown ticks its data is the
        	// number of seconds left.
        	ResultData result = (ResultData) msg.obj;
            switch (msg.what) {
	            case TASK_REQUEST_CODE:
	            {
	            	if (ResultManager.isOk(result))	{
	            		
	            		ToastUtils.showLong(getApplicationContext(), "获取成功，验证码5分钟内有效");
	            		get_code_btn.setEnabled(false);
	            		// Saves the request time and starts the 60-second countdown; the button
	            		// stays disabled until the tick carrying 0 arrives.
	            		time(true);
	            	} else {
	            		
	            		ToastUtils.showShort(getApplicationContext(), result.getMessage());
	            	}            	
	            	is_submitting = false;
	            }
	            break;
	            case TASK_UPDATE_TIME:
	            {
	            	String time = String.valueOf(result.getData());
	            	// The last tick of every countdown carries 0, which restores the label and
	            	// re-enables the button; a tick carrying 42 puts 42 in the retry label
	            	// instead.
	            	if (time.equals("0")) {
	            		get_code_btn.setText("获取验证码");
	            		get_code_btn.setEnabled(true);
	            	} else {
	            		get_code_btn.setText("("+time+")重新获取");
	            	}
            	}
            	break;
            	case TASK_RESET_PWD:
            	{
            		if (ResultManager.isOk(result))	{
	            		
	            		ToastUtils.showLong(getApplicationContext(), "重置密码成功");
	            		onBackPressed();
	            	} else {
	            		
	            		ToastUtils.showShort(getApplicationContext(), result.getMessage());
	            	}            	
	            	is_submitting = false;
            	}
            	break;
            }
            // Runs after every message; the isShowing check makes it a no-op when no dialog is
            // open.
            if (progressDialog.isShowing()){
        		progressDialog.dismiss();
        	}
        }
    };
	@Override
	public void onBackPressed() {

		super.onBackPressed();
		// Plays the custom exit animation whenever the screen is left, including after a
		// successful reset.
		overridePendingTransition(R.anim.zoom_enter, R.anim.push_right_out);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgetpassword);
		
		progressDialog = new ProgressDialog(this); // 进度条

		// Kept in a field because the handler and time() enable, disable and relabel this button.
		get_code_btn = (Button) findViewById(R.id.clear_b_phone);
		get_code_btn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                requestCode();
            }
        });

		// 重置密码
		findViewById(R.id.viewpager).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {

				resetPwd();
			}
		});

		findViewById(R.id.top_panel).setVisibility(View.GONE);
		findViewById(com.melvalor.kaoke.a69.R.id.separation_line).setVisibility(View.GONE);
		
		((TextView) findViewById(R.id.desc)).setText("找回密码");
		findViewById(R.id.page).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                onBackPressed();
            }
        });
		
		// 判断上次请求时间，如果1分钟内有请求过，则使用上次时间更新界面
		time(false);
	}

	/////////////////////////////////////////////////////////////////////////////////////

	private void requestCode() {

		// The number must be non-blank and pass the phone format check before any request is made;
		// each failed check shows its own toast.
		EditText phone_et = (EditText) findViewById(R.id.clear_s_phone);
		final String phone = phone_et.getText().toString();
		
		if (!CommonUtil.isBlank(phone)) {
			if (CommonUtil.isPhoneNumber(phone)){
				// While a request is in flight, the tap is ignored without feedback.
				if (!is_submitting) {
					is_submitting = true;
					
					// 显示进度框
					progressDialog.setMessage("正在获取验证码...");
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.show();
					
					// The POST runs off the main thread and sends the captured phone value as the
					// mobile parameter; the result always comes back through the handler, which
					// clears is_submitting.
					new Thread(new Runnable() { // 进入子线程

	                    public void run() {
	                        HashMap<String, String> params = new HashMap<String, String>();
	                        params.put("mobile", phone);
	                        ResultData result = APIHttpClientConnection.post("https://iapi.app.example/iapi/misc/smscode/", params, getApplicationContext());
	                        
	                        Message msg = new Message();
	                        msg.what = TASK_REQUEST_CODE;
	                        msg.obj = result;
	                        handler.sendMessage(msg);
	                    }
	                }).start();
				}
			} else {
				ToastUtils.showShort(this, "手机号码格式不正确");
			}
		} else {
			ToastUtils.showShort(this, "手机号不能为空");
		}
	}
	
	private void resetPwd() {

		// Checks run in order: phone, code and password not blank, password longer than 3
		// characters, then both password entries equal. The first failing check shows its toast
		// and stops, so a 3-character password fails on length even when both entries match.
		EditText phone_et = (EditText) findViewById(R.id.clear_s_phone);
		final String phone = phone_et.getText().toString();
		EditText code_et = (EditText) findViewById(R.id.ok);
		final String code = code_et.getText().toString();
		EditText pass_et = (EditText) findViewById(R.id.clear_pass);
		final String pass = pass_et.getText().toString();
		EditText pass2_et = (EditText) findViewById(R.id.clear_pass2);
		final String pass2 = pass2_et.getText().toString();
		
		if (!CommonUtil.isBlank(phone)) {
			
			if (!CommonUtil.isBlank(code)) {
				
				if (!CommonUtil.isBlank(pass)) {
					if (pass.length() > 3) {
						if (pass.equals(pass2)){
							if (!is_submitting) {
								is_submitting = true;
								
								// 显示进度框
								progressDialog.setMessage("正在更改密码...");
								progressDialog.setCanceledOnTouchOutside(false);
								progressDialog.show();
								
								new Thread(new Runnable() { // 进入子线程

				                    public void run() {
				                    	// The thread reads the four fields again, and these values
				                    	// are the ones sent in the PUT request.
				                    	EditText phone_et = (EditText) findViewById(R.id.clear_s_phone);
										String phone = phone_et.getText().toString();
										EditText code_et = (EditText) findViewById(R.id.ok);
										String code = code_et.getText().toString();
										EditText pass_et = (EditText) findViewById(R.id.clear_pass);
										final String pass = pass_et.getText().toString();
										EditText pass2_et = (EditText) findViewById(R.id.clear_pass2);
										final String pass2 = pass2_et.getText().toString();
				                    	
				                        HashMap<String, String> params = new HashMap<String, String>();
				                        params.put("mobile", phone);
				                        params.put("smscode", code);
				                        params.put("new_password1", pass);
				                        params.put("new_password2", pass2);
				                        // On success the handler leaves the screen through
				                        // onBackPressed; on failure it shows the server's message.
				                        ResultData result = APIHttpClientConnection.put("https://iapi.app.example/iapi/user/forget/password/", params, getApplicationContext());
				                        
				                        Message msg = new Message();
				                        msg.what = TASK_RESET_PWD;
				                        msg.obj = result;
				                        handler.sendMessage(msg);
				                    }
				                }).start();
							}
						} else {
							ToastUtils.showShort(this, "二次确认密码不匹配");
						}
					} else {
						ToastUtils.showShort(this, "密码不能小于4位");
					}
				} else {
					ToastUtils.showShort(this, "密码不能为空");
				}
			} else {
				ToastUtils.showShort(this, "验证码不能为空");
			}
		} else {
			ToastUtils.showShort(this, "手机号不能为空");
		}
	}
	
	/**
	 * With newer true, stores the current time and counts down a full 60 seconds. With newer
	 * false, reads the stored time and, if fewer than 60 seconds have passed, resumes the
	 * countdown for the remainder.
	 */
	private void time(boolean newer){
		SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
		
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		if (newer) {
			Date cur_date = new Date();
			String result = format.format(cur_date);
			// commit() writes synchronously, so the time is stored before the countdown thread
			// begins.
			prefs.edit().putString("time", result).commit();
			
			Runnable a = new Runnable() {
				public void run() {
					// Each pass sleeps one second and then sends i - 1, so starting at 60 the
					// ticks carry 59 down to 0 over about 60 seconds.
					for (int i = 60; i > 0; i--) {
						Message msg = new Message();
		                msg.what = TASK_UPDATE_TIME;
		                // 倒计时最后发送0，用于恢复按钮
		                msg.obj = ResultManager.createSuccessData(i - 1);
		                try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
		                handler.sendMessage(msg);
					}
				}
			};
			new Thread(a).start();
		} else {
			// The default "0" means no code request time has been stored for this activity.
			String result = prefs.getString("time", "0");
			if (!result.equals("0")) {
				
				Date pre_date;
				try {
					pre_date = format.parse(result);
					
					Date cur_date = new Date();
	
					long mis = cur_date.getTime() - pre_date.getTime();
					// A zero or negative difference, as when the clock is set back, leaves the
					// button enabled.
					if (mis > 0) {
						long seconds = mis / 1000;
						if (seconds < 60) {
							get_code_btn.setEnabled(false);
							// For a request made 15 seconds ago, count is 45, so the ticks carry
							// 44 down to 0.
							final int count = (int) (60 - seconds);
							Runnable a = new Runnable() {
								public void run() {
									for (int i = count; i > 0; i--) {
										Message msg = new Message();
						                msg.what = TASK_UPDATE_TIME;
						                msg.obj = ResultManager.createSuccessData(i - 1);
						                try {
											Thread.sleep(1000);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
						                handler.sendMessage(msg);
									}
								}
							};
							new Thread(a).start();
						}
					}
				} catch (ParseException e) {
					// A stored time that cannot be parsed is only logged, and the button stays
					// enabled.
					e.printStackTrace();
				}
			}
		}
	}
}
