/*
 * Records one publication of an article to a leaf. It keeps the record id and the formatted
 * creation and update times, plus the leaf's id and title and the limb's title, flattened from
 * nested JSON objects.
 */
package com.melvalor.xuanwen.entity;

import com.wgf.util.CommonUtil;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 投稿记录：文章发布到某个叶子的一条期刊
 */
public class PubRecordEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	public String pub_id = "";   //期刊id
	public String leaf_id = "";  //叶子id
	public String leaf = "";     //叶子名称
	public String limb = "";     //枝名称
	public String ctime = "";
	public String utime = "";

	public PubRecordEntity() {
	}

	/**
	 * 从json创建entity：{"id", "ctime", "utime", "leaf":{"id","title"}, "limb":{"title"}}
	 */
	public static PubRecordEntity getInstanceFromJson(JSONObject json) {
		// Unlike most factories here, a null json returns null instead of an empty entity, so
		// callers must check the result.
		PubRecordEntity entity = null;
		if (json != null) {
			entity = new PubRecordEntity();
			entity.pub_id = json.optString("id");
			// Absent time keys pass "" to getFormatTime, because optString has no default here.
			entity.ctime = CommonUtil.getFormatTime(json.optString("ctime"));
			entity.utime = CommonUtil.getFormatTime(json.optString("utime"));
			// A missing "leaf" or "limb" object leaves those fields as "".
			JSONObject leafJson = json.optJSONObject("leaf");
			if (leafJson != null) {
				entity.leaf_id = leafJson.optString("id");
				entity.leaf = leafJson.optString("title");
			}
			JSONObject limbJson = json.optJSONObject("limb");
			if (limbJson != null) {
				entity.limb = limbJson.optString("title");
			}
		}
		return entity;
	}
}
