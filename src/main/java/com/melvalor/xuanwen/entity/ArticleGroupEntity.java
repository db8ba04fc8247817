/*
 * Holds a favourite group's id, title and default flag, read from "id", "title" and "is_default".
 * A null json gives an empty entity with isDefault false.
 */
package com.melvalor.xuanwen.entity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 收藏分组实体类
 */
public class ArticleGroupEntity {
	public String id;
	public String title;
	public boolean isDefault = false;
	/**
	 * getInstanceFromJson never fills this list. getArticleNum counts whatever has been added
	 * through getArticles().
	 */
	private List<ArticleEntity> articles = new ArrayList<ArticleEntity>();

	public ArticleGroupEntity() {
	}

	public static ArticleGroupEntity getInstanceFromJson(JSONObject json) {
		ArticleGroupEntity entity = new ArticleGroupEntity();
		if (json != null) {
			entity.id = json.optString("id");
			entity.title = json.optString("title");
			entity.isDefault = json.optBoolean("is_default");
		}
		return entity;
	}

	public List<ArticleEntity> getArticles() {
		return articles;
	}

	public int getArticleNum() {
		return articles.size();
	}
}
