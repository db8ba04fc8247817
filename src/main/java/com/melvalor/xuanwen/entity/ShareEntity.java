/*
 * Parses a recommendation result from server JSON into an id, two formatted timestamps, the
 * recommending user, the recommended user and an article, then logs the parsed values. Each nested
 * object is parsed only when its key holds a JSON object.
 */
package com.melvalor.xuanwen.entity;

import com.wgf.util.CommonUtil;
import com.wgf.util.LogUtil;

import org.json.JSONObject;

/**
 * 推荐结果
 *
 */
public class ShareEntity {
	private static final String TAG = "ShareEntity";
	
	public String id;
	/**
	 * Starts as an empty UserEntity so the unconditional opMaster logging below has an object to
	 * read when op_master is absent; master has no default and is null-checked before it is
	 * logged.
	 */
	public UserEntity opMaster= new UserEntity();//推荐人
	public UserEntity master;//被推荐人
	public ArticleEntity article;
	
	private String ctime;
	private String readTime;
	
	public ShareEntity(){}
	
	public static ShareEntity getInstanceFromJson(JSONObject obj){
		if (obj == null)
			return null;
		ShareEntity se= new ShareEntity();
		se.id = obj.optString("id");
		se.setCtime(obj.optString("ctime"));
		// The JSON key is lower-case readtime; like ctime, it is passed through
		// CommonUtil.getFormatTime by its setter.
		se.setReadTime(obj.optString("readtime"));
		
		JSONObject opm= obj.optJSONObject("op_master");
		if (opm != null) {
			se.opMaster = UserEntity.getInstanceFromJson(opm);
		}
		
		JSONObject um= obj.optJSONObject("master");
		if (um != null) {
			se.master = UserEntity.getInstanceFromJson(um);
		}
		
		JSONObject arti= obj.optJSONObject("article");
		if (arti != null) {
			se.article = ArticleEntity.getInstanceFromJson(arti);
		}
		
		LogUtil.i(TAG, "share id:"+se.id);
		LogUtil.i(TAG, "share ctime:"+se.getCtime());
		LogUtil.i(TAG, "share readtime:"+se.getReadTime());
		if (se.master != null) {
			LogUtil.i(TAG, "share master firstname:"+se.master.firstname);
			LogUtil.i(TAG, "share master lastname:"+se.master.lastname);
			LogUtil.i(TAG, "share master username:"+se.master.username);
		}
		LogUtil.i(TAG, "share opMaster firstname:"+se.opMaster.firstname);
		LogUtil.i(TAG, "share opMaster lastname:"+se.opMaster.lastname);
		LogUtil.i(TAG, "share opMaster username:"+se.opMaster.username);
		
		LogUtil.i(TAG, "-----------------------------------------");
		return se;
	}
	
	public String getCtime() {
		return ctime;
	}

	public String getReadTime() {
		return readTime;
	}

	public void setCtime(String ctime) {
		this.ctime = CommonUtil.getFormatTime(ctime);
	}

	public void setReadTime(String readTime) {
		this.readTime = CommonUtil.getFormatTime(readTime);
	}
	
	
}
