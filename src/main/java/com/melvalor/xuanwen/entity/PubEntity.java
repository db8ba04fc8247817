/*
 * Builds a publication record from one server JSON object, reading its scalar fields and
 * formatting its two timestamps through the setters. It keeps the raw JSON text and parses a
 * nested article when one is present, then logs every parsed field.
 */
package com.melvalor.xuanwen.entity;

import com.wgf.util.CommonUtil;
import com.wgf.util.LogUtil;

import org.json.JSONObject;

/**
 * 文章类
 */
public class PubEntity {
	private static final String TAG = "PubEntity";
	public String pubId;
	public int idx;
	public String descr;
	public String approveDescr;
	public boolean isPush;
	public int approve;
	
	private String ctime;
	private String utime;
	
	public ArticleEntity article;
	
	public String json;
	
	public PubEntity(){}
	
	public static PubEntity getInstanceFromJson(JSONObject obj){
		if (obj == null)
			return null;
		PubEntity pe= new PubEntity();
		pe.pubId = obj.optString("id");
		pe.idx = obj.optInt("idx");
		// Passing null as the fallback leaves descr and approveDescr null when the key is missing,
		// while pubId becomes an empty string.
		pe.descr = obj.optString("descr", null);
		pe.approveDescr = obj.optString("approve_desc", null);
		pe.isPush = obj.optBoolean("push");
		pe.approve = obj.optInt("approve");
		
		// Going through the setters means ctime and utime hold the CommonUtil.getFormatTime form,
		// not the raw server string.
		pe.setCtime(obj.optString("ctime"));
		pe.setUtime(obj.optString("utime"));
		
		// json holds the whole incoming object as text, nested article included.
		pe.json = obj.toString();
		
		JSONObject a= obj.optJSONObject("article");
		if (a != null)
			pe.article = ArticleEntity.getInstanceFromJson(a);
		
		LogUtil.i(TAG, "pub id:"+pe.pubId);
		LogUtil.i(TAG, "pub idx:"+pe.idx);
		LogUtil.i(TAG, "pub descr:"+pe.descr);
		LogUtil.i(TAG, "pub approveDescr:"+pe.approveDescr);
		LogUtil.i(TAG, "pub isPush:"+pe.isPush);
		LogUtil.i(TAG, "pub approve:"+pe.approve);
		LogUtil.i(TAG, "pub ctime:"+pe.getCtime());
		LogUtil.i(TAG, "pub utime:"+pe.getUtime());
		
		LogUtil.i(TAG, "-----------------------------------------");
		return pe;
	}

	public String getCtime() {
		return ctime;
	}

	public String getUtime() {
		return utime;
	}

	public void setCtime(String ctime) {
		this.ctime = CommonUtil.getFormatTime(ctime);
	}

	public void setUtime(String utime) {
		this.utime = CommonUtil.getFormatTime(utime);
	}
}
