/*
 * Builds a contact from a JSON object: plain string fields, the tag list and a nested
 * ContactGroupEntity, then logs the main values. A null object yields null, and head is not filled
 * by this parser.
 */
package com.melvalor.xuanwen.entity;

import com.wgf.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactEntity {
	private static final String TAG = "ContactEntity";

	public String id;
	public String title;
	public String phone;
	public String gender;
	public String prov;
	public String city;
	/**
	 * Starts as an empty list, so it is never null even when the JSON has no tags.
	 */
	public List<String> tag_list=new ArrayList<String>();
	public String birthday;
	public HeadEntity head;
	public ContactGroupEntity group;

	/**
	 * 构造方法
	 */
	public ContactEntity() {

	}

	/**
	 * 从json创建entity
	 * 
	 * @param json
	 *            json对象
	 * @return ContactEntity
	 */
	public static ContactEntity getInstanceFromJson(JSONObject json) {
		ContactEntity entity = null;

		if (json != null) {
			entity = new ContactEntity();
			entity.id = json.optString("id");
			entity.title = json.optString("title");
			// optString turns a missing field into an empty string, so these fields are never null
			// after parsing.
			entity.phone = json.optString("phone");
			entity.gender = json.optString("gender");
			entity.prov=json.optString("prov");
			entity.city=json.optString("city");
			entity.birthday=json.optString("birthday");
			JSONArray tagJsonArray = json.optJSONArray("tag_list");
			if (tagJsonArray != null) {
				for (int i = 0; i < tagJsonArray.length(); i++) {
					// Tags keep their array order, and non-string elements are stored in their
					// string form.
					entity.tag_list.add(tagJsonArray.optString(i));
				}
			}

			JSONObject groupJsonObject = json.optJSONObject("group");
			// Without a group object, group stays null.
			if (groupJsonObject != null) {
				entity.group=ContactGroupEntity.getInstanceFromJson(groupJsonObject);
			}

			LogUtil.i(TAG, "contact id:" + entity.id);
			LogUtil.i(TAG, "contact title:" + entity.title);
			LogUtil.i(TAG, "contact phone:" + entity.phone);
			LogUtil.i(TAG, "contact gender:" + entity.gender);
			LogUtil.i(TAG, "contact prov:" + entity.prov);
			LogUtil.i(TAG, "contact city:" + entity.city);
			LogUtil.i(TAG, "contact birthday:" + entity.birthday);
			LogUtil.i(TAG, "-----------------------------------------");
		}
		return entity;
	}
}
