/*
 * Marks an unread event for a new comment on a favourited article: an event id and the article
 * parsed from the "article" object.
 */
package com.melvalor.xuanwen.entity;

import org.json.JSONObject;

/**
 * 未读事件：收藏的文章有新评论
 */
public class UnReadArticleCommentEntity {

	/**
	 * 事件id（消息盒子中为文章id）
	 */
	public String id;
	public ArticleEntity article;

	public UnReadArticleCommentEntity() {
	}

	/**
	 * 从消息盒子的json创建entity
	 */
	public static UnReadArticleCommentEntity getInstanceFromJson(JSONObject json) {
		// A null json yields null. A missing "article" passes null on to
		// ArticleEntity.getInstanceFromJson.
		if (json == null)
			return null;
		UnReadArticleCommentEntity entity = new UnReadArticleCommentEntity();
		entity.id = json.optString("id");
		entity.article = ArticleEntity.getInstanceFromJson(json.optJSONObject("article"));
		return entity;
	}
}
