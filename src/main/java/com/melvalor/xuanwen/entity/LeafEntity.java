/*
 * A leaf parsed from JSON, holding its publications, type, placeholder image and fee; LimbEntity
 * sets limb when the leaf is read as part of a limb.
 */
package com.melvalor.xuanwen.entity;

import com.wgf.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 叶子实体类
 */
public class LeafEntity {
	
	private static final String TAG = "LeafEntity";
	
	public String id;
	public String title;
	public String descr;
	public LimbEntity limb;
	public boolean isReadOnly;
	public CtypeEntity c_type;
	public PlaceholderImageEntity placeholder;
	public List<PubEntity> pubs;
	public FeeEntity fee;
	public int operation_count=0;

	/**
	 * 构造方法
	 */
	public LeafEntity() {
		// After construction, pubs, placeholder, fee and c_type are always non-null empty objects,
		// so JSON without those keys still gives usable defaults.
		isReadOnly = false;
		placeholder = null;
		pubs = null;
		fee = null;
		c_type = null;
		pubs = new ArrayList<PubEntity>();
		placeholder = new PlaceholderImageEntity();
		fee = new FeeEntity();
		c_type = new CtypeEntity();
	}
	
	/**
	 * 从json创建entity
	 * @param json  json对象
	 * @return LeafEntity
	 */
	public static LeafEntity getInstanceFromJson(JSONObject json) {
		LeafEntity entity = null;
		
		if (json != null) {
			entity = new LeafEntity();
			entity.id=json.optString("id");
			entity.title=json.optString("title");
			entity.descr=json.optString("descr");
			// optBoolean reads a missing readonly as false.
			entity.isReadOnly = json.optBoolean("readonly");
			JSONObject typeJson=json.optJSONObject("ctype");
			if (typeJson != null) {
				entity.c_type = CtypeEntity.getInstanceFromJson(typeJson);
			}
			JSONArray pubsJsonArray = json.optJSONArray("publications");
			if (pubsJsonArray != null) {
				// Each publication is appended in array order through
				// PubEntity.getInstanceFromJson.
				for (int i = 0; i < pubsJsonArray.length(); i++) {
					JSONObject pubJson = pubsJsonArray.optJSONObject(i);
					PubEntity pub = PubEntity.getInstanceFromJson(pubJson);
					entity.pubs.add(pub);
				}
			}
			JSONObject placeholderJson = json.optJSONObject("placeholder");
			// The placeholder fields are filled on the existing object instead of replacing it.
			if (placeholderJson != null) {
				entity.placeholder.id = placeholderJson.optString("id");
				entity.placeholder.url = placeholderJson.optString("url");
			}
			JSONObject feeJson = json.optJSONObject("fee");
			// Without a fee object the leaf keeps the default FeeEntity, whose is_fee and is_paid
			// are both false.
			if (feeJson != null ) {
				entity.fee=FeeEntity.getInstanceFromJson(feeJson);
			}
			LogUtil.i(TAG, "leaf id:" + entity.id);
			LogUtil.i(TAG, "leaf title:" + entity.title);
			LogUtil.i(TAG, "leaf descr:" + entity.descr);
			LogUtil.i(TAG, "leaf isReadOnly:" + entity.isReadOnly);
			LogUtil.i(TAG, "leaf type:" + entity.c_type.systitle);
			LogUtil.i(TAG, "-----------------------------------------");
		}
		return entity;
	}
	
}
