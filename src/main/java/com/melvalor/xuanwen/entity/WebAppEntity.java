/*
 * Describes a web app entry parsed from JSON, with its logo in three sizes and a list of
 * CtypeEntity items, and builds a launch URL by appending the channel read from application
 * metadata. getInstanceFromJson fills a fresh instance whose logo and ctypes already exist, so
 * both are filled in place rather than replaced. The inner Logo class is Serializable too, so it
 * can be serialized with the entity.
 */
package com.melvalor.xuanwen.entity;

import android.content.Context;

import com.melvalor.xuanwen.test.ApplicationManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebAppEntity implements Serializable{

	
	private static final long serialVersionUID = 1L;
	public String adv;
	public boolean iscommend;
	public String id;
	public String descr;
	
	public Logo logo= new Logo();
	
	public List<CtypeEntity> ctypes= null;

	private String url;
	public int ordercount;

	public String title;
	public String systitle;
	public boolean iscustom;
	public boolean issystype;

	public int optype;
	
	/**
	 * ctypes is created here so that parsing can add to it, and an entity whose JSON has no ctypes
	 * key ends up with an empty list.
	 */
	public WebAppEntity(){
		ctypes= new ArrayList<CtypeEntity>();
	}
	
	public static WebAppEntity getInstanceFromJson(JSONObject obj){
		if (obj == null)
			return null;
		WebAppEntity wae= new WebAppEntity();
		
		wae.adv= obj.optString("adv");
		wae.descr= obj.optString("descr");
		wae.iscommend= obj.optBoolean("iscommend");
		wae.ordercount= obj.optInt("ordercount");
		wae.url= obj.optString("url");
		wae.title= obj.optString("title");
		wae.systitle= obj.optString("systitle");
		wae.iscustom=obj.optBoolean("iscustom");
		wae.issystype= obj.optBoolean("issystype");
		
		wae.id= obj.optString("id");
		wae.optype= obj.optInt("optype");
		
		JSONObject l= obj.optJSONObject("logo");
		if (l != null) {
			wae.logo.logo60= (l.optString("logo60"));
			wae.logo.logo100= (l.optString("logo100"));
			wae.logo.logo320= (l.optString("logo320"));
		}
		
		JSONArray cts= obj.optJSONArray("ctypes");
		if (cts != null) {
			// Each array slot goes through CtypeEntity.getInstanceFromJson. A slot that is not an
			// object gives optJSONObject null, and whatever that call returns is added as is.
			for (int i=0; i<cts.length(); i++){
				CtypeEntity ce= CtypeEntity.getInstanceFromJson(cts.optJSONObject(i));
				wae.ctypes.add(ce);
			}
		}
		return wae;
	}

	
	public String getOriUrl(){
		return url;
	}
	/**
	 * 调用后缀多了一个渠道id
	 */
	public String getUrl(Context ac){
		// Example: url "a/b" with channel metadata "c1" gives "a/b?channel_id=c1"; getOriUrl
		// returns url without this suffix.
		ApplicationManager appManager= ApplicationManager.getInstance(ac);
		String channel= appManager.getMetaData("channel");
		String r= url+"?channel_id=";
		r+= channel;
		return r;
	}
	
	public class Logo implements Serializable{
		private static final long serialVersionUID = 1L;
		public String logo60;
		public String logo100;
		public String logo320;
	}
}
