/*
 * Holds one top carousel item of a leaf list, read from "link", "descr" and "img_url". A null json
 * or a missing key leaves the value as "".
 */
package com.melvalor.xuanwen.entity;

import org.json.JSONObject;

/**
 * 叶子置顶（列表头部轮播）实体类
 */
public class LeafTopEntity {
	public String link = "";	//http开头为网页地址，否则为pubId
	public String descr = "";
	public String img_url = "";

	public LeafTopEntity() {
	}

	/**
	 * 从json创建entity
	 * @param json  json对象
	 * @return LeafTopEntity
	 */
	public static LeafTopEntity getInstanceFromJson(JSONObject json) {
		LeafTopEntity entity = new LeafTopEntity();
		if (json != null) {
			entity.link = json.optString("link");
			entity.descr = json.optString("descr");
			entity.img_url = json.optString("img_url");
		}
		return entity;
	}
}
