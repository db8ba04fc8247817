/*
 * Binds a phone number to the current account with an SMS code. Input is checked on the main
 * thread, the HTTP call runs on a new thread, and the ResultData goes back through handler, which
 * shows a toast, closes progressDialog and then starts the resend countdown or leaves the screen.
 * time() keeps a 60-second resend lockout that lasts across leaving and reopening the screen,
 * because it stores the moment of the request in this activity's preferences.
 */
package com.melvalor.xuanwen;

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
import com.melvalor.xuanwen.http.APIUrls;
import com.melvalor.xuanwen.test.UserManager;
import com.test.R;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.CommonUtil;
import com.wgf.util.ToastUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class BindPhoneActivity extends BaseActivity {
	private static final String TAG = "BindPhoneActivity";
	
	public static final String BIND_FLAG = "bind_flag";
	
	/**
	 * Set only when the launching intent carries extras; submit() then requires the original
	 * number to match before it asks for a code.
	 */
	private boolean is_bind = false;

	private static final int TASK_REQUEST_CODE = 100;
	private static final int TASK_BIND_PHONE = 200;
	private static final int TASK_UPDATE_TIME = 300;
	
	private ProgressDialog progressDialog = null;
	
	private Button get_code_btn = null;
	private Button bind_phone = null;
	
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and may touch views; every worker thread sends a ResultData in msg.obj.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg){
			ResultData resultData = (ResultData)msg.obj;
			String error_msg = "";
			
			switch(msg.what){
				case TASK_REQUEST_CODE:
					// A successful code request disables the button and calls time(true), which
					// stamps the time and starts the 60-second countdown.
					if(ResultManager.isOk(resultData)){
						error_msg = "获取成功，验证码5分钟内有效";
						ToastUtils.showLong(getApplicationContext(), error_msg);
						get_code_btn.setEnabled(false);
						time(true);
					}else{
						error_msg = resultData.getMessage();
						ToastUtils.showShort(getApplicationContext(), error_msg);
					}
					break;
				case TASK_BIND_PHONE:
					if(ResultManager.isOk(resultData)){
						error_msg = "绑定成功";
						ToastUtils.showLong(getApplicationContext(), error_msg);
						onBackPressed();
					}else{
						error_msg = resultData.getMessage();
						ToastUtils.showShort(getApplicationContext(), error_msg);
					}
					break;
				case TASK_UPDATE_TIME:
					// Ticks arrive as 59 down to 0; "0" is the last one and restores the button,
					// and any other value shows the seconds left.
					String time = String.valueOf(resultData.getData());
					if(time.equals("0")){
						get_code_btn.setText("获取验证码");
						get_code_btn.setEnabled(true);
						
					}else{
						get_code_btn.setText("("+time+")"+"重新获取");
					}
					break;
				
			}
			// Runs after every case, countdown ticks included; the isShowing check makes repeated
			// calls harmless.
			if(progressDialog.isShowing()) progressDialog.dismiss();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bindphone);
		
		Bundle bundle = this.getIntent().getExtras();
		
		// No extras: the original-number row is hidden and is_bind stays false, so submit() skips
		// the comparison.
		if(bundle == null){
			this.findViewById(R.id.source_phone).setVisibility(View.GONE);
		}else{
			this.is_bind = true;
		}
		
		progressDialog = new ProgressDialog(this);
		
		this.get_code_btn = (Button)this.findViewById(R.id.clear_b_phone);
		get_code_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				submit();
			}
		});
		
		this.bind_phone = (Button)this.findViewById(R.id.clear_code);
		bind_phone.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				bindPhone();
			}
		});
		
		this.findViewById(R.id.top_panel).setVisibility(View.GONE);
		this.findViewById(com.melvalor.kaoke.a69.R.id.separation_line).setVisibility(View.GONE);
		((TextView)this.findViewById(R.id.desc)).setText("手机绑定");
		
		findViewById(R.id.page).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
		
		// Resumes a countdown left from an earlier visit; it must follow the get_code_btn
		// assignment because time(false) may disable that button.
		time(false);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.zoom_enter,R.anim.push_right_out);
	}
	
	/**
	 * 提交操作
	 */
	private void submit(){

		// With is_bind set, a blank original number or one that differs from the stored user's
		// lastname ends here with a toast, and no request is sent.
		if(this.is_bind){
			String last_phone = ((EditText)findViewById(R.id.clear_s_phone)).getText().toString().trim();
			if(!CommonUtil.isBlank(last_phone)){
				
				if(last_phone.equals(UserManager.getInstance(this).getUser().lastname)){
					this.doRequestCode();
				}else{
					ToastUtils.showShort(this, "原手机号不匹配");
				}			
				
			}else{
				ToastUtils.showShort(this, "原手机号不能为空");
			}
			
		}else{
			this.doRequestCode();
		}
		
	}
	
	/**
	 * 请求验证码
	 */
	private void  doRequestCode(){
		// bindPhone() reads this same get_code field again, so the number it sends is whatever the
		// field holds when bind is pressed.
		final String cur_phone = ((EditText)findViewById(R.id.get_code)).getText().toString().trim();
		
		if(!CommonUtil.isBlank(cur_phone)){
			
			if(CommonUtil.isPhoneNumber(cur_phone)){
				
				progressDialog.setMessage("正在获取验证码...");
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.show();
				
				// The POST blocks, so it runs off the main thread and only posts its result back;
				// the dialog can't be closed by a tap outside while it waits.
				new Thread(new Runnable() {
					@Override
					public void run() {
						HashMap<String, String> params =new HashMap<String, String>();
						params.put("mobile", cur_phone);
						
						ResultData resultData = APIHttpClientConnection.post("https://api.app.example/iapi/misc/smscode/", params, getApplicationContext());
						
						Message msg = new Message();
						msg.what = TASK_REQUEST_CODE;
						msg.obj = resultData;
						handler.sendMessage(msg);
					}
				}).start();
		
				
			}else{
				ToastUtils.showShort(this, "手机号码格式不正确");
			}
		}else{
			ToastUtils.showShort(this, "绑定手机号不能为空");
		}
		
	}
	
	
	/**
	 * 绑定手机号
	 */
	private void bindPhone(){
		// Checks run in order: number not blank, number in phone format, code not blank; the first
		// one that fails shows its toast and nothing is sent.
		final String cur_phone = ((EditText)findViewById(R.id.get_code)).getText().toString().trim();
		
		if(!CommonUtil.isBlank(cur_phone)){
			
			if(CommonUtil.isPhoneNumber(cur_phone)){
				
				final String sms_code = ((EditText)findViewById(R.id.ok)).getText().toString().trim();
				
				if(!CommonUtil.isBlank(sms_code)){
					
					progressDialog.setMessage("正在绑定手机...");
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.show();
					
					new Thread(new Runnable() {
						@Override
						public void run() {
							HashMap<String, String> params =new HashMap<String, String>();
							// The new number is sent under the last_name key, with the SMS code,
							// in a PUT to APIUrls.URL_BIND_PHONE.
							params.put("last_name", cur_phone);
							params.put("smscode", sms_code);
							
							ResultData resultData = APIHttpClientConnection.put(APIUrls.URL_BIND_PHONE, params, getApplicationContext());
							
							Message msg = new Message();
							msg.what = TASK_BIND_PHONE;
							msg.obj = resultData;
							handler.sendMessage(msg);
						}
					}).start();
				}else{
					ToastUtils.showShort(this, "验证码不能为空");
				}
				
			}else{
				ToastUtils.showShort(this, "手机号码格式不正确");
			}
			
		}else{
			ToastUtils.showShort(this, "绑定手机号不能为空");
		}
	}
	
	/**
	 * 计时器
	 * @param is_request
	 */
	private void time(boolean is_request){
		// With is_request true it stamps the current time and counts a full 60 seconds; with false
		// it reads the stamp and counts only what is left. Each tick goes to handler as
		// TASK_UPDATE_TIME, one per second.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		if(is_request){
			
			Date date = new Date();
			String _date= df.format(date);
			
			prefs.edit().putString("time", _date).commit();
			
			Runnable r = new Runnable() {
				@Override
				public void run() {
				int i = 60;
		        while (i > 0){
		        	
		        	Message msg = new Message();
					msg.what = TASK_UPDATE_TIME;

		            // Because the counter drops before the sleep, the first tick comes after one
		            // second and carries 59, and the sixtieth carries 0.
		            i--;
		        	msg.obj = ResultManager.createSuccessData(i);
		        	
		        	try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
		        	
		        	handler.sendMessage(msg);
		        }
				}
			};
			
			new Thread(r).start();
			
		}else{
			// "0" is the default and means no request has been stamped, so nothing happens.
			String prefs_date = prefs.getString("time", "0");
			if(!prefs_date.equals("0")){

				Date date;
				try {
					date = df.parse(prefs_date);
				
					Date now = new Date();
					
					// Example: a stamp 20 seconds old gives diff 20, so the button is disabled and
					// the count starts at 40, sending 39 down to 0. A diff of 60 or more, or one
					// of zero or less, leaves the button as it is.
					long diff = now.getTime() - date.getTime();
					if(diff>0){
						diff /=1000;// second
						
						if(diff<60){
							get_code_btn.setEnabled(false);
							
							final long finalDiff = diff;
							Runnable r = new Runnable() {
								@Override
								public void run() {
								int i = (int)(60-finalDiff);
						        while (i > 0){
						        	
						        	Message msg = new Message();
									msg.what = TASK_UPDATE_TIME;

						            i--;
						        	msg.obj = ResultManager.createSuccessData(i);
						        	
						        	try {
										Thread.sleep(1000);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
						        	
						        	handler.sendMessage(msg);
						        }
								}
							};
							
							new Thread(r).start();
						}
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}
	}
	

}
