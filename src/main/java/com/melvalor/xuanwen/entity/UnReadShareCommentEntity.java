/*
 * Marks an unread event for a new comment on a received share: an event id and the share parsed
 * from "share".
 */
package com.melvalor.xuanwen.entity;

import org.json.JSONObject;

/**
 * 未读事件：收到的分享有新评论
 */
public class UnReadShareCommentEntity {

	/**
	 * 事件id（消息盒子中为分享id）
	 */
	public String id;
	public ShareEntity share;

	public UnReadShareCommentEntity() {
	}

	/**
	 * 从消息盒子的json创建entity
	 */
	public static UnReadShareCommentEntity getInstanceFromJson(JSONObject json) {
		// A null json yields null. A missing "share" passes null on to
		// ShareEntity.getInstanceFromJson.
		if (json == null)
			return null;
		UnReadShareCommentEntity entity = new UnReadShareCommentEntity();
		entity.id = json.optString("id");
		entity.share = ShareEntity.getInstanceFromJson(json.optJSONObject("share"));
		return entity;
	}
}
