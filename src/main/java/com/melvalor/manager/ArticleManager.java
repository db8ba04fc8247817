/*
 * Caches article groups and their articles for the process, loading groups first and then placing
 * each article into the group whose id matches its groupId. init must run initGroup before
 * initArticle because articles attach only to groups already in the list; isInit turns true only
 * when both succeed. Group create, rename and delete go to the server first and touch the cached
 * list only on an ok result, so a failed call leaves memory unchanged. A JSON parse failure turns
 * the server response into a code 100 result with null data.
 */
package com.melvalor.manager;

import android.content.Context;

import com.melvalor.xuanwen.entity.ArticleEntity;
import com.melvalor.xuanwen.entity.ArticleGroupEntity;
import com.melvalor.xuanwen.http.APIHttpClientConnection;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleManager {
	private static final String TAG = "ArticleManager";
	private Context context = null;

	private static ArticleManager mInstance = null;
	private List<ArticleGroupEntity> groups = new ArrayList<ArticleGroupEntity>();
	private boolean isInit = false;

	private ArticleManager(Context context) {
		this.context = context;
	}

	public static ArticleManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new ArticleManager(context);
		}
		return mInstance;
	}

    /**
     * Articles are appended without clearing, which relies on initGroup having just rebuilt the
     * groups with empty article lists; an article whose groupId matches no group is dropped, and
     * one matching several groups is added to each.
     */
    private ResultData initArticle(){
	    ResultData backData = APIHttpClientConnection.get("http://iapi.example/iapi/article/", this.context);
	    if(!ResultManager.isOk(backData)) return backData;

		try {
            JSONArray array = new JSONArray((String) backData.getData());
            for (int i = 0; i < array.length(); i++) {
                // getJSONObject throws for a non-object entry, which aborts the rest of the loop
                // and turns the result into a failure.
                ArticleEntity entity = ArticleEntity.getInstanceFromJson(array.getJSONObject(i));
                for(int j=0;j < groups.size(); j++){
                    if(entity.groupId.equals(groups.get(j).id))
                        groups.get(j).getArticles().add(entity);
                }
            }
        } catch (JSONException e) {
            backData.setCode(100);
            backData.setMessage("数据错误");
            backData.setData(null);
        }

	    return backData;
	}
	
    private ResultData initGroup(){
	    ResultData backData = APIHttpClientConnection.get("http://iapi.example/iapi/article/group/", this.context);
	    if(!ResultManager.isOk(backData)) return backData;
	    // Cleared only after an ok response, so a failed request keeps the old groups and their
	    // articles.
	    groups.clear();
		try {
			JSONArray array = new JSONArray((String) backData.getData());
			for (int i = 0; i < array.length(); i++) {
				ArticleGroupEntity ge = ArticleGroupEntity.getInstanceFromJson(array.getJSONObject(i));
				groups.add(ge);
			}
		} catch (JSONException e) {
			backData.setCode(100);
            backData.setMessage("数据错误");
            backData.setData(null);
		}
		return backData;
	}

    /**
     * A blank name is rejected locally with code 100 and no request; on success the group parsed
     * from the response is appended to the end of the cached list.
     */
    public synchronized ResultData createArticleGroup(String groupName){
	    ResultData data;
		if (CommonUtil.isBlank(groupName)) {
		    data = new ResultData(100,"组名不能为空",null);
		    return data;
		}
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("title", groupName);
		data = APIHttpClientConnection.post("http://iapi.example/iapi/article/group/", params, context);
		if(!ResultManager.isOk(data)) return data; 
		try {
		    ArticleGroupEntity ge = ArticleGroupEntity.getInstanceFromJson(new JSONObject((String) data.getData()));
		    groups.add(ge);		
        } catch (JSONException e) {
            data.setCode(100);
            data.setMessage("数据错误");
            data.setData(null);
        }

		return data;
	}

	public synchronized ResultData deleteArticleGroup(ArticleGroupEntity entity){
		ResultData data;
		// Reads entity.id directly, so the entity must be non-null here.
		if (CommonUtil.isBlank(entity.id)) {
		    data = new ResultData(100,"组id不能为空",null);
		    return data;
		}
		data = APIHttpClientConnection.delete("http://iapi.example/iapi/article/group/" + entity.id + "/", context);
		if(!ResultManager.isOk(data)) return data; 	
		// Removes by equals, so the exact cached object (or one equal to it) must be passed for
		// the list to change.
		groups.remove(entity);
		
		return data;
	}
	
	/**
	 * Loads on first call only; afterwards returns a code-200 result holding the live list, and on
	 * a failed load the error code comes back with whatever list is in memory.
	 */
	public synchronized ResultData getArticleGroupList(){
	    ResultData data = new ResultData(200, "", null);
		if(!isInit){
		    data = init();
		}
		data.setData(groups);
		return data;
	}
	
	/**
	 * Always answers code 200, so callers must test the data for null to detect an unknown id.
	 */
	public synchronized ResultData getGroupById(String id){
		ResultData data;
		for(ArticleGroupEntity entity : groups){
			if(entity.id.equals(id)){
			    data = new ResultData(200, "", entity);
				return data;
			}
		}
		data = new ResultData(200, "", null);
		return data;
	}

	public synchronized ResultData init(){
        ResultData data = initGroup();
		if(!ResultManager.isOk(data)) return data;
		data = initArticle();
		if(ResultManager.isOk(data)) isInit = true;
		return data;
	}

	/**
	 * After an ok response only the title of the passed entity changes in memory; no reload
	 * happens.
	 */
	public synchronized ResultData updateArticleGroup(ArticleGroupEntity entity, String groupName){
        ResultData data;
        if (CommonUtil.isBlank(groupName) || entity == null) {
            data = new ResultData(100,"组或者组名不能为空",null);
            return data;
        }
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("title", groupName);
		data = APIHttpClientConnection.put("http://iapi.example/iapi/article/group/" + entity.id + "/", params, context);
		if(!ResultManager.isOk(data)) return data;
		entity.title = groupName;
		return data;
	}
}
