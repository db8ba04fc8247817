package com.melvalor.xuanwen.test;

import com.wgf.entity.ResultData;

/**
 * 分组管理
 */
public interface IGroupManager {
	ResultData getGroupById(String id);
}
