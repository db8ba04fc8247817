package com.melvalor.xuanwen.entity;

import org.json.JSONObject;

/**
 * 链接实体类
 */
public class WebLinkEntity {
	public String url;

	public WebLinkEntity() {
	}

	public static WebLinkEntity getInstanceFromJson(JSONObject json) {
		WebLinkEntity entity = new WebLinkEntity();
		if (json != null) {
			entity.url = json.optString("url");
		}
		return entity;
	}
}
