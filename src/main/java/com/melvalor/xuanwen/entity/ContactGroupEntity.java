/*
 * Holds a contact group read from JSON "id", "title" and "is_default". A null json gives an empty
 * group that is not the default.
 */
package com.melvalor.xuanwen.entity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 联系人分组实体类
 */
public class ContactGroupEntity {
	public String id;
	public String title;
	/**
	 * getInstanceFromJson never fills this; it starts empty.
	 */
	public List<ContactEntity> contacts = new ArrayList<ContactEntity>();
	private boolean is_default = false;

	public ContactGroupEntity() {
	}

	/**
	 * 是否默认分组（默认分组不能改名或删除）
	 */
	public boolean isDefault() {
		return is_default;
	}

	public static ContactGroupEntity getInstanceFromJson(JSONObject json) {
		ContactGroupEntity entity = new ContactGroupEntity();
		if (json != null) {
			entity.id = json.optString("id");
			entity.title = json.optString("title");
			entity.is_default = json.optBoolean("is_default");
		}
		return entity;
	}
}
