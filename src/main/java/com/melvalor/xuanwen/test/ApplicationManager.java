/*
 * Gives access to information about the installed app and a few small stored settings through a
 * single shared instance. It reads the label, package name, version and a manifest channel value
 * from the Android package manager. It also fetches a shared-link domain from the server once and
 * keeps it in private preferences, and it stores a fee-reminder flag. All methods use the context
 * passed to the first getInstance call.
 */
package com.melvalor.xuanwen.test;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.melvalor.xuanwen.http.APIHttpClientConnection;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.CommonUtil;

import org.json.JSONObject;

public class ApplicationManager {
	private final static String TAG = "ApplicationManager";
	
	
	private Context context = null;
	
	private static ApplicationManager m_instance = null;
	/**
	 * Lazily creates the single instance; only the context from the first call is kept, and
	 * contexts passed to later calls are ignored.
	 */
	public static ApplicationManager getInstance(Context context) {
		if(m_instance==null) {
			m_instance = new ApplicationManager(context);
		}
		return m_instance;
	}
	
	private ApplicationManager(Context context) {
		this.context = context;
	}
	
	public String getAppLabel() {
		ApplicationInfo applicationInfo = this.context.getApplicationInfo();
		return this.context.getPackageManager().getApplicationLabel(applicationInfo).toString();
	}
	
	public String getAppPackageName() {
		return this.context.getPackageName();
	}
	
	/**
	 * 获取AndroidManifest.xml内指定meta_data信息
	 */
	public String getMetaData(String name) {
		// Only "version" and "channel" are recognised and any other name yields "". "version"
		// comes from the package versionName rather than from manifest meta-data.
		if(name.equals("version")) {
			try {
				return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				return "";
			}
		} else if(name.equals("channel")) {
			ApplicationInfo appInfo;
			try {
				// GET_META_DATA must be passed, or the metaData bundle is not filled in; the value
				// is cast to String.
				appInfo = context.getPackageManager()
						.getApplicationInfo(context.getPackageName(),
								PackageManager.GET_META_DATA);
				return (String) appInfo.metaData.get("channel");
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				return "";
			}
		}
		return "";
	}
	
	public ResultData getUpdateInfo() {
		return APIHttpClientConnection.get("http://iapi.service.example/iapi/client/update/app/?platform=android", context);
	}
	
	/**
	 * Makes a request only while no non-blank "third_share" value is cached. A blank reply, a
	 * failed request or a parse error stores nothing, so the next call tries again.
	 */
	public void initMiscDomain() {
		SharedPreferences prefs = this.context.getSharedPreferences(
				"misc_domain", Context.MODE_PRIVATE);
		String third_domain = prefs.getString("third_share",
				"");
		if (CommonUtil.isBlank(third_domain)) {
			ResultData rd = APIHttpClientConnection.get(
					"http://iapi.service.example/iapi/misc/domain/", this.context);
			if (ResultManager.isOk(rd)) {
				try {
					JSONObject json = new JSONObject((String) rd.getData());
					String _third_domain = json
							.optString("third_share");
					if (!CommonUtil.isBlank(_third_domain)) {
						prefs.edit()
								.putString("third_share",
										_third_domain).commit();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public boolean isAppFeeRemind() {
		SharedPreferences prefs = this.context.getSharedPreferences(
				"app", Context.MODE_PRIVATE);
		// Reads false until setAppFeeRemind has stored a value; both methods use the "app"
		// preferences file.
		return prefs.getBoolean("is_app_fee_remind", false);
	}
	
	public void setAppFeeRemind(boolean remind) {
		SharedPreferences prefs = this.context.getSharedPreferences(
				"app", Context.MODE_PRIVATE);
		prefs.edit().putBoolean("is_app_fee_remind", remind).commit();
	}
}
