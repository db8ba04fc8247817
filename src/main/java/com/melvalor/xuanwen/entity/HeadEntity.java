/*
 * Holds avatar URLs in two sizes from JSON "head50" and "head100". Both stay "" when json is null,
 * and the avatar grid displays head100.
 */
package com.melvalor.xuanwen.entity;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 头像实体类
 */
public class HeadEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	public String head50 = "";
	public String head100 = "";

	public HeadEntity() {
	}

	public static HeadEntity getInstanceFromJson(JSONObject json) {
		HeadEntity entity = new HeadEntity();
		if (json != null) {
			entity.head50 = json.optString("head50");
			entity.head100 = json.optString("head100");
		}
		return entity;
	}
}
