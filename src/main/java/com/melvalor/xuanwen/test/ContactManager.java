/*
 * Caches contact groups with the contacts inside each and keeps that cache in step with server
 * writes. Loading runs initContactGroup then initContactItem, linking each contact to the cached
 * group object whose id matches; isInit turns true only when both succeed. Every create, update
 * and delete sends its request first and edits memory only when the cache is loaded and the server
 * answers ok; when nothing is loaded the next getContactGroupList fetches fresh data anyway. clear
 * drops the cache so the next read reloads.
 */
package com.melvalor.xuanwen.test;

import android.content.Context;

import com.melvalor.xuanwen.entity.ContactEntity;
import com.melvalor.xuanwen.entity.ContactGroupEntity;
import com.melvalor.xuanwen.http.APIHttpClientConnection;
import com.melvalor.xuanwen.http.APIUrls;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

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
	    ResultData backData = APIHttpClientConnection.get(APIUrls.URL_GET_CONTACTGROUP, context);
	    if(!ResultManager.isOk(backData)) return backData;
	    // Cleared only after an ok response, so a failed request keeps the previous groups.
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
	
	/**
	 * Each parsed contact's group is replaced by the cached group object with the same id, so
	 * later identity checks such as the one in updateChild compare the same instances; a contact
	 * whose group id matches no cached group is dropped, and break stops at the first match.
	 */
	private ResultData initContactItem(){
	    ResultData backData = APIHttpClientConnection.get(APIUrls.URL_GET_ALLCONTACT, context);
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
	
	/**
	 * Linear search across all groups; returns null when nothing is loaded or no contact has that
	 * id.
	 */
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
	
	/**
	 * Loads on first call only and always puts the live groups list into the data slot, even on a
	 * failed load.
	 */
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

	/**
	 * 全部分组及其联系人（内存中的同一份列表）
	 */
	public ResultData getAll() {
		return getContactGroupList();
	}

	/**
	 * Assigns a new list rather than emptying the old one, so a list handed out earlier keeps its
	 * contents; resetting isInit makes the next read reload.
	 */
	public synchronized void clear() {
		this.groups = new ArrayList<ContactGroupEntity>();
		isInit = false;
	}

	/**
	 * The "group" entry of the map picks the cached group; when it matches none the contact is
	 * created on the server but not added in memory, and a response that fails to parse replaces
	 * the server result with a fail result.
	 */
	public synchronized ResultData createChild(HashMap<String, String> map) {
		ResultData rd = APIHttpClientConnection.post(APIUrls.URL_CREATE_CONTACT, map, context);
		if (isInit) {
			if (ResultManager.isOk(rd)) {
				ContactGroupEntity group = getGroupByIdFromMem(map.get("group"));
				if (group != null) {
					try {
						ContactEntity contact = ContactEntity
								.getInstanceFromJson(new JSONObject((String) rd.getData()));
						contact.group = group;
						group.contacts.add(contact);
					} catch (JSONException e) {
						rd = ResultManager.createFailData((TAG + " createChild()错误 ") + e.getMessage());
					}
				}
			}
		}
		return rd;
	}

	/**
	 * 修改联系人，分组变化时在内存中移到新分组
	 */
	public synchronized ResultData updateChild(String id, HashMap<String, String> map) {
		// title and phone are copied straight from the map, so a missing key sets that field to
		// null. The contact moves only when the map names a different cached group; an unknown or
		// missing group id leaves it where it was.
		ResultData rd = APIHttpClientConnection.put(String.format(APIUrls.URL_UPDATE_CONTACT, id), map, context);
		if (isInit) {
			if (ResultManager.isOk(rd)) {
				ContactEntity contact = getChildByIdFromMem(id);
				if (contact != null) {
					contact.title = map.get("title");
					contact.phone = map.get("phone");
					ContactGroupEntity new_group = getGroupByIdFromMem(map.get("group"));
					if (new_group != null && new_group != contact.group) {
						contact.group.contacts.remove(contact);
						new_group.contacts.add(contact);
						contact.group = new_group;
					}
				}
			}
		}
		return rd;
	}

	/**
	 * Removes the contact from the list of the group it points to; a contact not in the cache is
	 * ignored.
	 */
	public synchronized ResultData deleteChild(String id) {
		ResultData rd = APIHttpClientConnection.delete(String.format(APIUrls.URL_DELETE_CONTACT, id), context);
		if (isInit) {
			if (ResultManager.isOk(rd)) {
				ContactEntity contact = getChildByIdFromMem(id);
				if (contact != null) {
					contact.group.contacts.remove(contact);
				}
			}
		}
		return rd;
	}

	/**
	 * The group parsed from the response is appended only when the cache is loaded; a parse
	 * failure replaces the server result with a fail result.
	 */
	public synchronized ResultData createGroup(HashMap<String, String> map) {
		ResultData rd = APIHttpClientConnection.post(APIUrls.URL_CREATE_CONTACTGROUP, map, context);
		if (isInit) {
			if (ResultManager.isOk(rd)) {
				try {
					ContactGroupEntity group = ContactGroupEntity
							.getInstanceFromJson(new JSONObject((String) rd.getData()));
					groups.add(group);
				} catch (JSONException e) {
					rd = ResultManager.createFailData((TAG + " createGroup()错误 ") + e.getMessage());
				}
			}
		}
		return rd;
	}

	/**
	 * Only the cached title changes; an id not in the cache is ignored.
	 */
	public synchronized ResultData updateGroup(String id, HashMap<String, String> map) {
		ResultData rd = APIHttpClientConnection.put(String.format(APIUrls.URL_UPDATE_CONTACTGROUP, id), map, context);
		if (isInit) {
			if (ResultManager.isOk(rd)) {
				ContactGroupEntity group = getGroupByIdFromMem(id);
				if (group != null) {
					group.title = map.get("title");
				}
			}
		}
		return rd;
	}

	/**
	 * 删除分组，组内联系人随之删除
	 */
	public synchronized ResultData deleteGroup(String id) {
		// Contacts live only inside their group's list, so removing the group also removes them
		// from every lookup here.
		ResultData rd = APIHttpClientConnection.delete(String.format(APIUrls.URL_DELETE_CONTACTGROUP, id), context);
		if (isInit) {
			if (ResultManager.isOk(rd)) {
				ContactGroupEntity group = getGroupByIdFromMem(id);
				if (group != null) {
					groups.remove(group);
				}
			}
		}
		return rd;
	}
}
