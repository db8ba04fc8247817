/*
 * Holds a user account parsed from JSON: username, the first and last name fields, and a nested
 * profile. Every field starts non-null, so a null json still gives a usable entity.
 */
package com.melvalor.xuanwen.entity;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 用户实体类
 */
public class UserEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	public String username = "";
	public String firstname = "";
	/**
	 * 绑定的手机号
	 */
	public String lastname = "";
	public UserProfileEntity profile = new UserProfileEntity();

	public UserEntity() {
	}

	/**
	 * 从json创建entity
	 * @param json  json对象
	 * @return UserEntity
	 */
	public static UserEntity getInstanceFromJson(JSONObject json) {
		UserEntity entity = new UserEntity();
		if (json != null) {
			entity.username = json.optString("username");
			// Reads the snake_case keys "first_name" and "last_name".
			entity.firstname = json.optString("first_name");
			entity.lastname = json.optString("last_name");
			UserProfileEntity profile = UserProfileEntity.getInstanceFromJson(json.optJSONObject("profile"));
			// The default empty profile is replaced only by a non-null result, so profile is never
			// null after parsing.
			if (profile != null) {
				entity.profile = profile;
			}
		}
		return entity;
	}
}
