/*
 * Holds a content type with a display title and a systitle. Both start as "", and JSON keys of the
 * same names overwrite them; a missing key also gives "".
 */
package com.melvalor.xuanwen.entity;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 内容类型实体类
 */
public class CtypeEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	public String title = "";
	public String systitle = "";

	public CtypeEntity() {
	}

	public static CtypeEntity getInstanceFromJson(JSONObject json) {
		CtypeEntity entity = new CtypeEntity();
		if (json != null) {
			entity.title = json.optString("title");
			entity.systitle = json.optString("systitle");
		}
		return entity;
	}
}
