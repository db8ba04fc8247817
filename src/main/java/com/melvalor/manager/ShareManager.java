/*
 * Caches the share list and creates new shares on the server. getShareList loads the list through
 * init once and afterwards returns the cached list; init sets isInit only on an ok fetch, so a
 * failed load is retried on the next call. A new share is not added to the cache, so the list
 * shows it only after init runs again.
 */
package com.melvalor.manager;

import android.content.Context;

import com.melvalor.xuanwen.entity.ContactEntity;
import com.melvalor.xuanwen.entity.ShareEntity;
import com.melvalor.xuanwen.http.APIHttpClientConnection;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ShareManager {
	private static final String TAG = "ShareManager";
	private Context context = null;

	private static ShareManager m_instance = null;
	private List<ShareEntity> shares = new ArrayList<ShareEntity>();
	private boolean isInit = false;

	private ShareManager(Context context) {
		this.context = context;
	}

	public static ShareManager getInstance(Context context) {
		if (m_instance == null) {
			m_instance = new ShareManager(context);
		}
		return m_instance;
	}

	/**
	 * The list is cleared only after an ok response; a parse error part way leaves the entries
	 * read so far and turns the response into a code 100 result.
	 */
	private ResultData initShare(){
	    ResultData backData = APIHttpClientConnection.get("http://iapi.example/iapi/article/share/", context);
	    if(!ResultManager.isOk(backData)) return backData;
		shares.clear();
		try {
			JSONArray array = new JSONArray((String) backData.getData());
			for (int i = 0; i < array.length(); i++) {
				ShareEntity entity = ShareEntity.getInstanceFromJson(array.getJSONObject(i));
				shares.add(entity);
			}
		} catch (JSONException e) {
			backData.setCode(100);
            backData.setMessage("数据错误");
            backData.setData(null);
		}
		
		return backData;
	}
	
	/**
	 * Collects the phone of each contact in order into a list sent under "ckfriends"; an empty
	 * contacts list sends an empty list, and the returned result is the server's response as is.
	 */
	public synchronized ResultData createShare(String articleId, List<ContactEntity> contacts, boolean isUser){
		String url = String.format("https://iapi.example/iapi/article/%s/share/", articleId);
		HashMap<String, Object> params = new HashMap<String, Object>();
		List<String> phones = new ArrayList<String>();
	    for(ContactEntity contact : contacts) {
            phones.add(contact.phone);
        }
		params.put("ckfriends", phones);
		return APIHttpClientConnection.post(url, params, context);
	}
	
	public synchronized ResultData getShareList(){
		ResultData data = new ResultData(200, "", null);
		if(!isInit){
		    data = init();
		}
		// The data slot always carries the live shares list, even when init returned an error
		// code.
		data.setData(shares);
		return data;
	}

	/**
	 * Public, so callers can force a reload; the cached list is replaced only when the fetch
	 * succeeds.
	 */
	public ResultData init(){
		ResultData data = initShare();
		if(ResultManager.isOk(data)) isInit = true;
		return data;
	}

}
