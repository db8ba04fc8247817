/*
 * Holds a user's profile fields, read from a JSON object by getInstanceFromJson. The nested head
 * entity replaces the default one only when a head object is present.
 */
package com.melvalor.xuanwen.entity;

import java.io.Serializable;

import org.json.JSONObject;

public class UserProfileEntity implements Serializable {
	public String city;
	/**
	 * 名
	 */
	public String first_name;
	/**
	 * 姓
	 */
	public String last_name;
	public String mood;
	public String gender;
	public String company;
	public String birthday;
	public String prov;
	public String email;
	public HeadEntity head= new HeadEntity();
	
	public static UserProfileEntity getInstanceFromJson(JSONObject obj){
		if (obj == null)
			return null;
		UserProfileEntity e= new UserProfileEntity();
		// optString turns each missing key into an empty string rather than null.
		e.city= obj.optString("city");
		e.first_name= obj.optString("first_name");
		e.last_name= obj.optString("last_name");
		e.mood= obj.optString("mood");
		e.gender= obj.optString("gender");
		e.company= obj.optString("company");
		e.birthday= obj.optString("birthday");
		e.prov= obj.optString("prov");
		
		JSONObject h= obj.optJSONObject("head");
		if (h != null) {
			e.head = HeadEntity.getInstanceFromJson(h);
		}
		return e;
	}
}
