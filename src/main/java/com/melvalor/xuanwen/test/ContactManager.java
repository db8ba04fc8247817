package com.melvalor.xuanwen.test;

import android.content.Context;

import com.melvalor.xuanwen.entity.ContactEntity;
import com.melvalor.xuanwen.entity.ContactGroupEntity;
import com.melvalor.xuanwen.http.APIHttpClientConnection;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ContactManager {
	private static final String TAG = "ContactManager";
	private Context context = null;

	private static ContactManager m_instance = null;
	private List<ContactGroupEntity> groups = new ArrayList<ContactGroupEntity>();
	private boolean isInit = false;

	private ContactManager(Context context) {
		this.context = context;
	}

	public static ContactManager getInstance(Context context) {
		if (m_instance == null) {
			m_instance = new ContactManager(context);
		}
		return m_instance;
	}

    private ResultData init(){
		ResultData backData = initContactGroup();
		if(ResultManager.isOk(backData)){
		    backData = initContactItem();
		    if(ResultManager.isOk(backData)) isInit = true;
		}
		return backData;
	}
    
	private ResultData initContactGroup(){
	    ResultData backData = APIHttpClientConnection.get("http://iapi.example/iapi/contact/group/", context);
	    if(!ResultManager.isOk(backData)) return backData;
	    groups.clear();
		try {
			JSONArray array = new JSONArray((String) backData.getData());
			for (int i = 0; i < array.length(); i++) {
				ContactGroupEntity entity = ContactGroupEntity.getInstanceFromJson(array.getJSONObject(i));
				groups.add(entity);
			}
		} catch (JSONException e) {
			backData.setCode(100);
            backData.setMessage("数据错误");
            backData.setData(null);
		}
		
		return backData;
	}
	
	private ResultData initContactItem(){
	    ResultData backData = APIHttpClientConnection.get("http://iapi.example/iapi/contact/", context);
	    if(!ResultManager.isOk(backData)) return backData;
		try {
			JSONArray array = new JSONArray((String) backData.getData());
			for (int i = 0; i < array.length(); i++) {
				ContactEntity entity = ContactEntity.getInstanceFromJson(array.getJSONObject(i));
				for(int j = 0; j < groups.size(); j++){
					if(groups.get(j).id.equals(entity.group.id)){
						entity.group = groups.get(j);
						groups.get(j).contacts.add(entity);
						break;
					}
				}
			}
		} catch (JSONException e) {
			backData.setCode(100);
            backData.setMessage("数据错误");
            backData.setData(null);
		}
		return backData;
	}
	
	public ContactEntity getChildByIdFromMem(String id){
		if(groups.size()>0){
			for(ContactGroupEntity entity : groups){
				for(ContactEntity child : entity.contacts){
					if(child.id.equals(id)) return child;
				}
			}
		}
		return null;
	}
	
	public synchronized ResultData getContactGroupList(){
	    ResultData data = new ResultData(200, "", null);
		if(!isInit){
		    data = init();
		}
		data.setData(groups);
		return data;
	}
	
	public ContactGroupEntity getGroupByIdFromMem(String id){
		if(groups.size()>0){
			for(ContactGroupEntity entity : groups){
				if(entity.id.equals(id)) return entity;
			}
		}
		return null;
	}
}
