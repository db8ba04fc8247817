/*
 * Holds a comment parsed from JSON: its content, formatted creation time, author from "master",
 * and lists of audio, image and video resources. The raw JSON text is kept in json so the whole
 * comment can be passed on.
 */
package com.melvalor.xuanwen.entity;

import com.wgf.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 评论实体类
 */
public class CommentEntity {

	/**
	 * 原始json，打开评论详情时传递
	 */
	public String json;
	public String content;
	/**
	 * Stays an empty UserEntity when "master" is missing or is not an object.
	 */
	public UserEntity master = new UserEntity();
	private String ctime;
	public List<ResourceEntity> audios = new ArrayList<ResourceEntity>();
	public List<ResourceEntity> images = new ArrayList<ResourceEntity>();
	public List<ResourceEntity> videos = new ArrayList<ResourceEntity>();

	public CommentEntity() {
	}

	/**
	 * 从json创建entity
	 * 
	 * @param json
	 *            json对象
	 * @return CommentEntity
	 */
	public static CommentEntity getInstanceFromJson(JSONObject json) {
		CommentEntity entity = new CommentEntity();
		entity.content = json.optString("content");
		// Passes null rather than "" to getFormatTime when "ctime" is absent.
		entity.ctime = CommonUtil.getFormatTime(json.optString("ctime", null));
		JSONObject userJson = json.optJSONObject("master");
		if (userJson != null) {
			entity.master = UserEntity.getInstanceFromJson(userJson);
		}
		addResources(entity.audios, json.optJSONArray("audios"));
		addResources(entity.images, json.optJSONArray("images"));
		addResources(entity.videos, json.optJSONArray("videos"));
		entity.json = json.toString();
		return entity;
	}

	/**
	 * Appends to list. A missing array leaves the list empty, and entries that are not JSON
	 * objects are skipped.
	 */
	private static void addResources(List<ResourceEntity> list, JSONArray array) {
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				if (array.optJSONObject(i) != null) {
					list.add(ResourceEntity.getInstanceFromJson(array.optJSONObject(i)));
				}
			}
		}
	}

	public String getCtime() {
		return ctime;
	}
}
