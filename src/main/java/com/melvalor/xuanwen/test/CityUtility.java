package com.melvalor.xuanwen.test;

import android.content.Context;

import com.wgf.util.LogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 省市数据，来自assets/prov_city.txt：每行一个省，第一项为省名，其后为该省的城市，以空格分隔
 */
public class CityUtility {
	private static final String TAG = "CityUtility";

	private static final String FILE_NAME = "prov_city.txt";

	private static Map<String, List<String>> provs = null;

	private static synchronized Map<String, List<String>> load(Context context) {
		if (provs == null) {
			Map<String, List<String>> map = new LinkedHashMap<String, List<String>>();
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(FILE_NAME), "UTF-8"));
				String line;
				while ((line = reader.readLine()) != null) {
					String[] items = line.trim().split("\\s+");
					if (items.length < 2) {
						continue;
					}
					List<String> citys = new ArrayList<String>();
					for (int i = 1; i < items.length; i++) {
						citys.add(items[i]);
					}
					map.put(items[0], citys);
				}
				reader.close();
			} catch (IOException e) {
				LogUtil.e(TAG, e.getMessage());
			}
			provs = map;
		}
		return provs;
	}

	/**
	 * 所有省份
	 */
	public static List<String> getProvs(Context context) {
		return new ArrayList<String>(load(context).keySet());
	}

	/**
	 * 某省的城市，未知的省份返回空列表
	 */
	public static List<String> getCitys(Context context, String prov) {
		List<String> citys = load(context).get(prov);
		return citys == null ? new ArrayList<String>() : new ArrayList<String>(citys);
	}
}
