/*
 * A limb groups the leaves parsed from its leafs array, and each leaf gets a back-reference to
 * this limb so code holding a leaf can reach its parent.
 */
package com.melvalor.xuanwen.entity;

import com.wgf.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 枝实体类
 */
public class LimbEntity {

	private static final String TAG = "LimbEntity";

	public String title;
	public String descr;
	public List<LeafEntity > leafs;


	/**
	 * 构造方法
	 */
	public LimbEntity() {
		// leafs is never null, even when the JSON has no leafs array.
		leafs = new ArrayList<LeafEntity>();
	}
	
		/**
	 * 从json创建entity
	 * @param json  json对象
	 * @return LimbEntity
	 */
	public static LimbEntity getInstanceFromJson(JSONObject json) {
		LimbEntity entity = null;
		
		if (json != null) {
			entity = new LimbEntity();
			entity.title=json.optString("title");
			entity.descr=json.optString("descr");
			JSONArray leafsJsonArray=json.optJSONArray("leafs");
			if (leafsJsonArray != null) {
				for(int i=0;i<leafsJsonArray.length();i++){
					LeafEntity leaf=LeafEntity.getInstanceFromJson(leafsJsonArray.optJSONObject(i));
					// The back-reference is set before adding, so every leaf in the list points to
					// this limb.
					leaf.limb=entity;
					entity.leafs.add(leaf);
				}
			}
			LogUtil.i(TAG, "limb title:" + entity.title);
			LogUtil.i(TAG, "limb descr:" + entity.descr);
			LogUtil.i(TAG, "-----------------------------------------");
		}
		return entity;
	}

}
