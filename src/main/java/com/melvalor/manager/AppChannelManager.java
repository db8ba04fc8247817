/*
 * Keeps a process-wide cache of the app channel (its URL, title, fee record and the tree of limbs
 * with their leaves) plus the list of web app types, all loaded from the server on first use. init
 * runs two stages in order: putAppChannelDataFromWebToDB fetches the channel, rebuilds limbs and
 * fee, then runs fee authorisation for each charged leaf and for the app itself, setting is_paid;
 * initWebAppTypes then reloads the type list. isInit turns true only when both stages return an ok
 * result, so getLimbs and getChannelUrl keep retrying init until one succeeds. The remaining
 * public methods send single requests and return the server's ResultData unchanged.
 */
package com.melvalor.manager;

import android.app.Activity;
import android.content.Context;

import com.melvalor.xuanwen.asynctask.AppFeeOrderTask;
import com.melvalor.xuanwen.entity.FeeEntity;
import com.melvalor.xuanwen.entity.LeafEntity;
import com.melvalor.xuanwen.entity.LimbEntity;
import com.melvalor.xuanwen.entity.UserEntity;
import com.melvalor.xuanwen.entity.WebAppEntity;
import com.melvalor.xuanwen.http.APIHttpClientConnection;
import com.melvalor.xuanwen.http.APIUrls;
import com.wgf.util.HttpUtil;
import com.melvalor.xuanwen.test.ApplicationManager;
import com.melvalor.xuanwen.test.DialogManager;
import com.melvalor.xuanwen.test.UserManager;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppChannelManager {
	private static final String TAG = "AppChannelManager";
	/**
	 * Set once by the constructor; because the instance is a singleton, this is the context passed
	 * on the very first getInstance call.
	 */
	private Context context = null;

	private static AppChannelManager mInstance = null;
	private String channel_url = "";
	private String app_name = "";
	private List<LimbEntity> limbs = new ArrayList<LimbEntity>();
	private List<WebAppEntity> webAppTypes = new ArrayList<WebAppEntity>();;
	/**
	 * Stays null until a channel response carries a "fee" object; getFee hands out an empty
	 * FeeEntity in the meantime.
	 */
	private FeeEntity fee = null;
	private boolean isInit = false;

	private AppChannelManager(Context context) {
		this.context = context;
	}

	/**
	 * Returns a success result when there is no fee or the app is not charged, otherwise the raw
	 * auth response; a response whose "result" field is "0" marks the app fee paid, and a body
	 * that fails to parse is ignored, so the ok result still goes back.
	 */
	private ResultData appFeeAuth() {
        ResultData backData = ResultManager.createSuccessData(null);
        if(fee!=null){
            if(fee.is_fee){
		        HashMap<String, String> params = new HashMap<String, String>();
		        params.put("phoneNumber", UserManager.getInstance(context).getUnicomPhone());
		        params.put("productCode", fee.productCode);
		        params.put("operator", "0");
		        backData = APIHttpClientConnection.post("http://iapi.example/iapi/fee/auth/", params, context);
		        if(ResultManager.isOk(backData)){
		            try {
		                String data = (String) backData.getData();
		                JSONObject result = new JSONObject(data);
		                // optString gives an empty string for a missing field, so a response
		                // without "result" leaves is_paid unchanged.
		                if (result.optString("result").equals("0"))
		                    this.fee.is_paid = true;
		            } catch (JSONException e) {}
		        }
            }
        }
        return backData;
	}

	/**
	 * Lazily creates the single instance; later calls ignore their context argument.
	 */
	public static AppChannelManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new AppChannelManager(context);
		}
		return mInstance;
	}

	/**
	 * The list is cleared only after the request succeeds, so a failed request keeps the old
	 * entries; a parse error part way leaves the entries read so far and returns a fail result
	 * instead of the response.
	 */
	private synchronized ResultData initWebAppTypes() {
		ResultData ret = APIHttpClientConnection.get("http://iapi.example/iapi/web/app/optype/", context);
		if(!ResultManager.isOk(ret)) return ret;	
		webAppTypes.clear();
		try {
			JSONArray array = new JSONArray((String)ret.getData());
			// An empty array yields an ok result with an empty type list.
			if (array.length() <= 0) return ret;
			for (int i = 0; i < array.length(); i++) {
				WebAppEntity entity = WebAppEntity.getInstanceFromJson(array.optJSONObject(i));
				webAppTypes.add(entity);
			}
        } catch (JSONException e) {
            LogUtil.e(TAG, e.getMessage());
            ret = ResultManager.createFailData("数据错误");
        }
		return ret;
	}

	/**
	 * Runs only for a Unicom user whose Unicom phone equals user.lastname. Every charged leaf in
	 * every limb is checked in turn; the first failed request is returned at once and later leaves
	 * stay unchecked, otherwise the last auth response (or the initial success when nothing is
	 * charged) is returned.
	 */
	private ResultData leafFeeAuth() {
        ResultData backData = ResultManager.createSuccessData(null);
        UserEntity user = UserManager.getInstance(context).getUser();
        if(UserManager.getInstance(context).isUnicomUser() && UserManager.getInstance(context).getUnicomPhone().equals(user.lastname)){
            for(LimbEntity limb : limbs){
                for(LeafEntity leaf : limb.leafs){
                    if(leaf.fee.is_fee){
                        HashMap<String, String> params = new HashMap<String, String>();
			            params.put("phoneNumber", UserManager.getInstance(context).getUnicomPhone());
			            params.put("productCode", leaf.fee.productCode);
			            params.put("operator", "0");
			            backData = APIHttpClientConnection.post("http://iapi.example/iapi/fee/auth/", params, context);
                        if(ResultManager.isOk(backData)){
                            try {
                                String data = (String) backData.getData();
                                JSONObject result = new JSONObject(data);
                                if (result.optString("result").equals("0"))
                                    leaf.fee.is_paid = true;
                                } catch (JSONException e) {}
                        }else{
                            return backData;
                        }
                    }
                }
            }
        }
        return backData;
	}
	
	/**
	 * The server result is discarded, so a failed click record is not reported.
	 */
	public void clickLeaf(String leafId){
	    HashMap<String, String> params = new HashMap<String, String>();
		params.put("leaf", leafId);
		APIHttpClientConnection.post("http://iapi.example/iapi/app/limb/leaf/click/", params, context);
	}
	
	public void clickPub(String pubId){
        HashMap<String, String> params = new HashMap<String, String>();
		params.put("publication", pubId);
		APIHttpClientConnection.post("http://iapi.example/iapi/app/publication/click/", params, context);
	}
	
	public ResultData createPub(String articleId, String leafId){
	    HashMap<String, String> params = new HashMap<String, String>();
		params.put("article", articleId);
		params.put("leaf", leafId);
		// Built from APIUrls.URL_MAIN, unlike the other endpoints in this class, which are written
		// in full.
		return APIHttpClientConnection.post(APIUrls.URL_MAIN + "/iapi/app/publication/", params, context);
	}
	
	public ResultData deletePub(String articleId){
		return APIHttpClientConnection.delete(String.format(APIUrls.URL_DELETE_PUB, articleId), context);
	}
	
	/**
	 * Always re-runs init, even when already loaded, then puts the live limbs list into the data
	 * slot whatever the result code, so on failure the caller gets an error code with the current,
	 * possibly partly rebuilt, list.
	 */
	public ResultData getAllForceRefresh(){
	    ResultData data = init();
	    data.setData(limbs);
	    return data;
	}

	public String getAppName() {
		return app_name;
	}

    /**
     * Triggers a load when nothing has loaded yet but ignores its result, so after a failed first
     * load this returns the initial empty string.
     */
    public String getChannelUrl(){
		if (!isInit) init();
		return this.channel_url;
	}

	public FeeEntity getFee(){
        if(fee==null)
            fee = new FeeEntity();
		return this.fee;
	}

	/**
	 * Linear search over every leaf of every limb; returns the first leaf whose id equals leafId,
	 * or null when none matches or nothing is loaded.
	 */
	public synchronized LeafEntity getLeafEntityById(String leafId){
		for (int i = 0; i < limbs.size(); i++) {
			for (int j = 0; j < limbs.get(i).leafs.size(); j++) {
				if (limbs.get(i).leafs.get(j).id.equals(leafId)) {
					return limbs.get(i).leafs.get(j);
				}
			}
		}
		return null;
	}

	public ResultData getLeafTop(String leafId){
		return APIHttpClientConnection.get(String.format("http://iapi.example/iapi/app/limb/leaf/%s/top/", leafId), context);
	}
	
	public synchronized ResultData getLimbs() {
	    // When already loaded no request is made, and this fresh code-200 result is what the
	    // caller receives.
	    ResultData data = new ResultData(200, "", null);
		if (!isInit) {
			data = init();
		}
		// Replaces the response body with the live limbs list, so callers always read entities
		// here, never JSON, even when init failed.
		data.setData(limbs);
		return data;
	}

	public ResultData getPub(String pubId){
		return APIHttpClientConnection.get(String.format("http://iapi.example/iapi/app/publication/%s/", pubId), context);
	}	
	
	public ResultData getPubRecord(String articleId){
		return APIHttpClientConnection.get(String.format(APIUrls.URL_GET_PUB_RECORD, articleId), context);
	}	
	
	public List<WebAppEntity> getWebAppTypes(){
		return webAppTypes;
	}
	
	/**
	 * Channel data must load first; if it fails the type list is left as it was and isInit stays
	 * false.
	 */
	public synchronized ResultData init() {
		ResultData ret = putAppChannelDataFromWebToDB();
		if(!ResultManager.isOk(ret)) return ret;
		ret = initWebAppTypes();
		if(ResultManager.isOk(ret)) isInit = true;
		
		return ret;
	}
	
	/**
	 * Returns true and shows the fee dialog only when Wi-Fi data is off, the user is a Unicom user
	 * whose lastname equals the Unicom phone, the app fee is unpaid and the remind flag is unset.
	 * The flag is set before the dialog appears, so the prompt shows at most once while the flag
	 * stays set; confirming starts AppFeeOrderTask.
	 */
	public boolean isNeedOrderAppFee(final Activity activity) {
	    UserManager user = UserManager.getInstance(activity.getApplicationContext());
	    // getFee never returns null, so the is_paid check is evaluated even before any channel
	    // data has loaded.
	    if(!HttpUtil.isWifiDataEnable(context) && user.isUnicomUser() && user.getUser().lastname.equals(user.getUnicomPhone()) && !getFee().is_paid && !ApplicationManager.getInstance(context).isAppFeeRemind()){
	        ApplicationManager.getInstance(context).setAppFeeRemind(true);
	        DialogManager.createDialog(activity, new DialogManager.DialogClickListener() {
                @Override
                public void onClick() {
                    new AppFeeOrderTask(activity).execute();
                }
            }, AppChannelManager.getInstance(context).getFee().descr);
            return true;
	    }
		return false;
	}

	/**
	 * Fetches the channel document and rebuilds the cache from it; limbs are cleared only after an
	 * ok response, so a failed request leaves the previous tree intact.
	 */
	public synchronized ResultData putAppChannelDataFromWebToDB() {
		ResultData ret = APIHttpClientConnection.get("http://iapi.example/iapi/app/", this.context);
		if (!ResultManager.isOk(ret)) return ret;
		limbs.clear();
		try {
			JSONObject tempJSon = new JSONObject((String) ret.getData());
			channel_url = tempJSon.optString("app_url");
			app_name = tempJSon.optString("title");
			JSONObject jf = tempJSon.optJSONObject("fee");
			// When the response has no fee object the previous fee record is kept rather than
			// reset.
			if(jf!=null){
                fee = FeeEntity.getInstanceFromJson(jf);
            }
			JSONArray array2 = tempJSon.optJSONArray("limbs");
			for (int i = 0; i < array2.length(); i++) {
				LimbEntity limb = LimbEntity.getInstanceFromJson(array2.optJSONObject(i));
				limbs.add(limb);
			}
			
			// Leaf fees are checked before the app fee, and a failed leaf check skips the app
			// check entirely.
			ResultData authRet = leafFeeAuth();
			if(ResultManager.isOk(authRet)){
			    authRet = appFeeAuth();
			    if(ResultManager.isOk(authRet)){
			        // both fee checks passed: hand back the channel response itself
			        authRet = ret;
			    }
			}
			// On success the channel response itself is returned, otherwise the first failing auth
			// result; either way limbs, fee and channel fields have already been replaced.
			ret = authRet;
		} catch (JSONException e) {
			// A parse failure turns the channel response itself into a code 100 result with no
			// data; fields read before the error keep their new values.
			ret.setCode(100);
			ret.setMessage("数据错误");
			ret.setData(null);
		}
		return ret;
	}

}
