package com.melvalor.xuanwen.entity;

import org.json.JSONObject;

/**
 * 天气实体类
 */
public class WeatherEntity {
	public String city;
	public String city_en;
	public String cityid;
	public String week;
	public String temp1;
	public String temp2;
	public String temp3;
	public String temp4;
	public String weather1;
	public String weather2;
	public String weather3;
	public String weather4;
	public String fx1;
	public String index_co;

	public WeatherEntity() {
	}

	/**
	 * 从json创建entity，数据在"weatherinfo"内；不返回null
	 */
	public static WeatherEntity getInstanceFromJson(JSONObject json) {
		WeatherEntity entity = new WeatherEntity();
		JSONObject info = json.optJSONObject("weatherinfo");
		if (info == null) info = json;
		entity.city = info.optString("city");
		entity.city_en = info.optString("city_en");
		entity.cityid = info.optString("cityid");
		entity.week = info.optString("week");
		entity.temp1 = info.optString("temp1");
		entity.temp2 = info.optString("temp2");
		entity.temp3 = info.optString("temp3");
		entity.temp4 = info.optString("temp4");
		entity.weather1 = info.optString("weather1");
		entity.weather2 = info.optString("weather2");
		entity.weather3 = info.optString("weather3");
		entity.weather4 = info.optString("weather4");
		entity.fx1 = info.optString("fx1");
		entity.index_co = info.optString("index_co");
		return entity;
	}
}
