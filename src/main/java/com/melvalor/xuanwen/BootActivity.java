/*
 * Startup screen that checks for an update, signs the user in and then opens MainActivity.
 * onCreate starts CheckUpdateThread, and its reply reaches handler, which either shows an upgrade
 * dialog or calls login(). login() takes one of three paths: a logged-in temporary user goes
 * through unicomReg() on a worker thread, any other logged-in user goes on after two seconds, and
 * a user who is not logged in goes through AutoRegLoginThread. All network work runs on worker
 * threads that report back through handler with a ResultData.
 */
package com.melvalor.xuanwen;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import com.melvalor.xuanwen.entity.UserEntity;
import com.melvalor.xuanwen.http.APIHttpClientConnection;
import com.melvalor.xuanwen.test.ApplicationManager;
import com.melvalor.xuanwen.test.UserManager;
import com.test.R;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.CommonUtil;
import com.wgf.util.LogUtil;
import com.wgf.util.ToastUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BootActivity extends BaseActivity {
	
	private static final String TAG = "BootActivity";
	
	private UserManager userManager = null;
	
	private static final int TASK_AUTO_REG_LOGIN = 100;
	private static final int TASK_CHECK_UPDATE = 200;
	private static final int TASK_UNICOM_REG = 300;
	
	/**
	 * Built on the main thread during construction, so its callbacks may open activities and show
	 * dialogs; msg.obj always holds a ResultData.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg){
			ResultData resultData = (ResultData)msg.obj;
			String error_msg = "";
			switch(msg.what){
				case TASK_AUTO_REG_LOGIN:
					// Success opens MainActivity; failure shows the server message in a toast and
					// closes the screen without opening anything else.
					if(ResultManager.isOk(resultData)){
						openActivity(MainActivity.class);
						overridePendingTransition(R.anim.push_left_in, R.anim.zoom_exit);
						defaultFinish();					
					}else{
						error_msg = resultData.getMessage();
						ToastUtils.showShort(getApplicationContext(), error_msg);
						defaultFinish();
					}					
					break;
				case TASK_CHECK_UPDATE:
					if(ResultManager.isOk(resultData)){
							
						JSONObject jsonObject;
						try {
							// The update data is a JSON string holding forced, url and version. A
							// failed check or a JSONException falls through to login(), so startup
							// goes on without an update decision.
							jsonObject = new JSONObject((String) resultData.getData());
							final boolean isForce = jsonObject.optBoolean("forced");
							final String url = jsonObject.optString("url");
							final String version = jsonObject.optString("version");
							
							// Compares the server version with the app's "version" meta-data; only
							// a true result brings up a dialog.
							boolean flag = CommonUtil.isHigherVersion(version,ApplicationManager.getInstance(getApplicationContext()).getMetaData("version"));
							/*
							如果是最新版本则执行登录操作
							*/
							if(flag){
								// A forced update only lets the user leave: confirming opens the
								// url in a viewer and finishes, and cancelling or dismissing also
								// finishes, so login() is never reached.
								if(isForce){
									AlertDialog.Builder builder = new AlertDialog.Builder(BootActivity.this);
									builder.setMessage("检测到新版本 v"+version+" 请升级");
									builder.setTitle("提示");
									
									builder.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											Intent intent = new Intent(Intent.ACTION_VIEW);
											intent.setData(Uri.parse(url));
											startActivity(intent);
											defaultFinish();
										}
									});
									builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											defaultFinish();
										}
									});
									builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
										@Override
										public void onCancel(DialogInterface dialog) {
											defaultFinish();
										}
									});
									builder.show();
								}else{
									// For an optional update, confirming opens the url and
									// finishes, while declining or dismissing the dialog goes on
									// with login().
									AlertDialog.Builder builder = new AlertDialog.Builder(BootActivity.this);
									builder.setMessage("检测到新版本 v"+version+" 是否升级?");
									builder.setTitle("提示");
									
									builder.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											Intent intent = new Intent(Intent.ACTION_VIEW);
											intent.setData(Uri.parse(url));
											startActivity(intent);
											defaultFinish();
										}
									});
									builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											login();
										}
									});
									builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
										@Override
										public void onCancel(DialogInterface dialog) {
											login();
										}
									});
									builder.show();
								}
							}else{
								login();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							login();
						}
					}else{
						login();
					}
					break;
				case TASK_UNICOM_REG:
					// The login result is not checked here; MainActivity opens two seconds later
					// in every case.
					new Handler().postDelayed(new Runnable(){   
				           public void run() {   
				        	   openActivity(MainActivity.class);
				        	   overridePendingTransition(R.anim.push_left_in, R.anim.zoom_exit);
				        	   defaultFinish();
				           }   
				    }, 2000);
					break;
			}
		}
	};
	
	/**
	 * 登录操作
	 */
	private void login(){
		// userManager is assigned here and then read by unicomReg() and AutoRegLoginThread, which
		// is why those run only from the threads this method starts.
		userManager = UserManager.getInstance(this);
		
		if(userManager.isLogged()){
			if(userManager.isTempUser()){
				new Thread(){
					public void run(){
						
						ResultData resultData = unicomReg();
						
						if(ResultManager.isOk(resultData)){
							// A successful unicomReg() returns user JSON whose username is logged
							// in with the fixed password; bad JSON turns into a fail result with
							// an empty message.
							String json = (String) resultData.getData();
							JSONObject jsonObject;
							try {
								jsonObject = new JSONObject(json);
								UserEntity user = UserEntity.getInstanceFromJson(jsonObject);
								resultData = userManager.login(user.username,"1234");
							} catch (JSONException e) {
								resultData = ResultManager.createFailData("");
							}
						}						
						
						Message msg = new Message();
						msg.what = TASK_UNICOM_REG;
						msg.obj = resultData;
						handler.sendMessage(msg);
					}
				}.start();
			}else{
				new Handler().postDelayed(new Runnable(){   
			           public void run() {   
			        	   openActivity(MainActivity.class);
			        	   overridePendingTransition(R.anim.push_left_in, R.anim.zoom_exit);
			        	   defaultFinish();
			           }   
			    }, 2000);
			}
		}else{
			new AutoRegLoginThread().start();
		}
	}
	
	/**
	 * 联通用户自动登录或注册
	 */
	private ResultData unicomReg(){
		// Starts as a fail result, so the caller gets failure whenever isUnicomUser() is still
		// false after checkAndSetUnicomUser().
		ResultData resultData = ResultManager.createFailData("");

		userManager.checkAndSetUnicomUser();
		
		if(userManager.isUnicomUser()){
			String username = userManager.getUnicomPhone();
			
			// A GET to the login endpoint comes before each POST, and its reply is thrown away.
			APIHttpClientConnection.get("https://api.app.example/iapi/user/login/",getApplicationContext());
			
			/**
			 * 1. 先检测能否登录，该用户是否存在
			 */
			HashMap<String, String> tp_params = new HashMap<String, String>();
			tp_params.put("username", username);
			tp_params.put("password", "1234");
			
			resultData = APIHttpClientConnection.post("https://api.app.example/iapi/user/login/",tp_params,getApplicationContext());
			
			/**
			 * 2. 如果登录失败，说明用户未注册，进行注册
			 */
			if(!ResultManager.isOk(resultData)){
				tp_params = new HashMap<String, String>();
				tp_params.put("username",username);
				tp_params.put("password1","1234");
				tp_params.put("password2","1234");
				tp_params.put("agreement","true");
				
				APIHttpClientConnection.get("https://api.app.example/iapi/user/login/",getApplicationContext());
				
				resultData = APIHttpClientConnection.post("https://api.app.example/iapi/user/register/",tp_params,getApplicationContext());
			}
		}
		
		return resultData;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_boot);
		// Swipe-back is turned off, and onKeyDown swallows back, so the screen can be left only
		// through the boot flow itself.
		setSwipeBackEnable(false);
		
		ApplicationManager appManager = ApplicationManager.getInstance(this.getApplicationContext());
		
		boolean is_tip = appManager.isAppFeeRemind();
		
		// The fee-remind flag is cleared whenever it is found set, and the value read is not used
		// after that.
		if(is_tip) appManager.setAppFeeRemind(false);
		
		new CheckUpdateThread().start();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/***
	 * 当前页面自动登录操作
	 *
	 */
	class AutoRegLoginThread extends Thread{
		public void run(){
			// 自动注册后登录
			ResultData resultData = userManager.autoReg();
			if(ResultManager.isOk(resultData)){
				ResultData unicomData = unicomReg();
				
				if(ResultManager.isOk(unicomData)){
					// A successful unicom login or registration is recorded as unicom_tip in the
					// "app" preferences.
					getSharedPreferences("app",MODE_PRIVATE).edit().putBoolean("unicom_tip",true).commit();
				}else{
					// 非联通用户时使用自动注册的结果登录
					unicomData = resultData;
				}
				
				try {
					// The result kept above supplies the user JSON, and logging in with its
					// username gives the final result; if parsing fails, that registration result
					// is reported instead.
					String json = (String) unicomData.getData();
					JSONObject jsonObject = new JSONObject(json);
					UserEntity user = UserEntity.getInstanceFromJson(jsonObject);
					resultData = userManager.login(user.username,"1234");
				} catch (JSONException e) {
					resultData = unicomData;
					LogUtil.e(TAG,e.getMessage()); 
				}				
			}
			
			Message msg = new Message();
			msg.what = TASK_AUTO_REG_LOGIN;
			msg.obj = resultData; 
			
			handler.sendMessage(msg);
		}
	}
	
	class LoginThread extends Thread{
		public void run(){
			
		}
	}
	/**
	 * 
	 *	检测版本操作
	 */
	class CheckUpdateThread extends Thread{
		public void run(){
			
			ApplicationManager appManager = ApplicationManager.getInstance(getApplicationContext());
			// On this worker thread initMiscDomain() runs before getUpdateInfo(), and the reply
			// goes to handler as TASK_CHECK_UPDATE.
			appManager.initMiscDomain();
			
			ResultData resultData = appManager.getUpdateInfo();
			
			Message msg = new Message();
			msg.what = TASK_CHECK_UPDATE;
			msg.obj = resultData;
			
			handler.sendMessage(msg);
		}
	}

}
