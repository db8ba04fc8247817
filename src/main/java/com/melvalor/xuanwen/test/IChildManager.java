package com.melvalor.xuanwen.test;

import com.wgf.entity.ResultData;

import java.util.HashMap;

/**
 * 条目管理
 */
public interface IChildManager {
	ResultData getAll();

	ResultData getAllForceRefresh();

	ResultData createChild(HashMap<String, String> map);

	ResultData deleteChild(String id);

	ResultData getChildById(String id);
}
