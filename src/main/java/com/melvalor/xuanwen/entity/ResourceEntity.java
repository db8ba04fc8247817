/*
 * Reduces an image, audio or video resource to its url and thumbnail; a null json leaves both as
 * "".
 */
package com.melvalor.xuanwen.entity;

import org.json.JSONObject;

/**
 * 资源（图片、音频、视频）实体类：{"id","descr","obj":{"title","url","thumbnail"}}，也接受不带obj的同名键
 */
public class ResourceEntity {
	public String url = "";
	public String thumbnail = "";

	public ResourceEntity() {
	}

	/**
	 * 从json创建entity
	 * @param json  json对象
	 * @return ResourceEntity
	 */
	public static ResourceEntity getInstanceFromJson(JSONObject json) {
		ResourceEntity entity = new ResourceEntity();
		if (json != null) {
			// Reads from the nested "obj" when it exists, otherwise from the top level:
			// {"obj":{"url":"a.jpg"}} and {"url":"a.jpg"} both give url "a.jpg". A top-level "url"
			// is ignored once "obj" exists.
			JSONObject obj = json.optJSONObject("obj");
			if (obj == null) {
				obj = json;
			}
			entity.url = obj.optString("url");
			entity.thumbnail = obj.optString("thumbnail");
		}
		return entity;
	}
}
