/*
 * Lets the signed-in user change their password. A click on the submit view checks the form
 * against a password digest read from the local user table when the screen is created. It then
 * sends the old and new passwords as a PUT request on a worker thread, and the handler takes the
 * reply back on the main thread. On success the local user row gets the digest of the new password
 * and the screen closes. The is_submiting flag stops a second request while one is running, and
 * the database opened in onCreate stays open until onDestroy closes the helper.
 */
package com.melvalor.xuanwen;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.melvalor.xuanwen.entity.UserEntity;
import com.melvalor.xuanwen.http.APIHttpClientConnection;
import com.melvalor.xuanwen.http.APIUrls;
import com.melvalor.xuanwen.test.DBHelper;
import com.melvalor.xuanwen.test.UserManager;
import com.test.R;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.CommonUtil;
import com.wgf.util.ToastUtils;

import java.util.HashMap;

/**
 * 更改密码
 */
public class ChangePwdActivity extends BaseActivity {
	private final static String TAG="ChangePwdActivity";
	private final static int TASK_SUBMIT=100;
	private ProgressDialog progressDialog=null;
	/**
	 * Set in doSubmit before the worker thread starts and cleared only by the handler after a
	 * TASK_SUBMIT reply, so repeated clicks while a request runs are ignored.
	 */
	private boolean is_submiting=false;
	/**
	 * Stored digest from the local user table, loaded once in onCreate; it stays null when no row
	 * matches the current username.
	 */
	private String old_pwd=null;
	
    private DBHelper dbHelper=null;
	private SQLiteDatabase sql=null;
	
    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there
     * and may touch views; the worker thread in doSubmit posts its ResultData here.
     */
    private Handler handler = new Handler() {
    	public void handleMessage(Message message) {
			ResultData result=(ResultData) message.obj;
			switch (message.what) {
			case TASK_SUBMIT:
				if(ResultManager.isOk(result)){
					ToastUtils.showShort(getApplicationContext(), "密码修改成功");
					// Rereads the new password from the field and writes its digest into the local
					// user row, so the stored digest follows the server-side change.
					savePwd();
					onBackPressed();
				}else{
					ToastUtils.showShort(getApplicationContext(), result.getMessage());
				}
				// Cleared on success and on failure alike, so the user can retry after an error.
				is_submiting=false;
				break;
			}
			
			// The dialog is dismissed for any message, whatever its what code.
			if(progressDialog.isShowing()){
				progressDialog.dismiss();
			}
    	}
    };
    
    private void doSubmit(){
		if(!is_submiting){
			is_submiting=true;
    		progressDialog.setMessage("正在更改密码...");
    		progressDialog.setCanceledOnTouchOutside(false);
        	progressDialog.show();
    		new Thread(new Runnable() {
				@Override
				public void run() {
					String _old_pwd=((EditText)findViewById(R.id.text2)).getText().toString();
					String _new_pwd1=((EditText)findViewById(R.id.text3)).getText().toString();
					String _new_pwd2=((EditText)findViewById(R.id.search)).getText().toString();
					
					HashMap<String,String> params=new HashMap<String, String>();
					params.put("old_password", _old_pwd);
					params.put("new_password1", _new_pwd1);
					params.put("new_password2", _new_pwd2);
					
					// Blocks only this worker thread; whatever ResultData comes back is handed to
					// the handler unchanged.
					ResultData result=APIHttpClientConnection.put(APIUrls.URL_CHANGE_PWD, params, getApplicationContext());
					
					Message m=new Message();
					m.what=TASK_SUBMIT;
					m.obj=result;
					handler.sendMessage(m);
				}
			}).start();
		}
    }
    
    private void savePwd(){
    	String _new_pwd1=((EditText)findViewById(R.id.text3)).getText().toString();
    	UserEntity user=UserManager.getInstance(this).getUser();
		// Stores the digest of username plus new password, the same form submit compares against
		// old_pwd, so the next change on this device checks the new password.
		sql.execSQL("update user set userpwd=? where username=?", new Object[]{UserManager.digestPwd(user.username, _new_pwd1), String.valueOf(user.username)});
    }
    
    /**
     * Checks run in order: old password not blank, its digest equals old_pwd, new password not
     * blank, at least 4 characters, both new entries equal. The first failing check shows its
     * toast and nothing is sent; for example "abc" fails the length check because 3 < 4.
     */
    private void submit(){
    	String _old_pwd=((EditText)findViewById(R.id.text2)).getText().toString();
		String _new_pwd1=((EditText)findViewById(R.id.text3)).getText().toString();
		String _new_pwd2=((EditText)findViewById(R.id.search)).getText().toString();
		if(!CommonUtil.isBlank(_old_pwd)){
			if(UserManager.digestPwd(UserManager.getInstance(this).getUser().username, _old_pwd).equals(old_pwd)){
				if(!CommonUtil.isBlank(_new_pwd1)){
					if(_new_pwd1.length()>=4){
						if(_new_pwd1.equals(_new_pwd2)){
							doSubmit();
						}else{
							ToastUtils.showShort(ChangePwdActivity.this, "两次输入的新密码不一致，请重新输入");
						}
					}else{
						ToastUtils.showShort(ChangePwdActivity.this, "新密码不能小于4位");
					}
				}else{
					ToastUtils.showShort(ChangePwdActivity.this, "新密码不能为空");
				}
			}else{
				ToastUtils.showShort(ChangePwdActivity.this, "旧密码填写错误");
			}
		}else{
			ToastUtils.showShort(ChangePwdActivity.this, "旧密码不能为空");
		}
    }
    
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.zoom_enter, R.anim.push_right_out);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_changepwd);
		
		progressDialog=new ProgressDialog(this);
		
		dbHelper=new DBHelper(this);
		sql=dbHelper.getReadableDatabase();
		
		UserEntity user=UserManager.getInstance(this).getUser();
		Cursor cursor=sql.rawQuery("select userpwd from user where username=?", new String[]{String.valueOf(user.username)});
		if(cursor.moveToFirst()){
			old_pwd=cursor.getString(0);
		}
		cursor.close();
		
		findViewById(R.id.page).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChangePwdActivity.this.onBackPressed();
			}
		});
		
		findViewById(R.id.top_panel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				submit();
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closing the helper also closes the database that sql came from.
		if(dbHelper!=null){
			dbHelper.close();
		}
	}
}
