package com.melvalor.xuanwen.test;

import android.content.Context;

import com.wgf.entity.ResultData;

/**
 * 收藏、分享等数据管理的基类：保存context和是否已加载
 */
public abstract class MsgAbsManager {
	protected Context context;
	private boolean init = false;

	public MsgAbsManager(Context context) {
		this.context = context;
	}

	public boolean isInit() {
		return init;
	}

	public void setInit(boolean init) {
		this.init = init;
	}

	/** 从服务器加载全部数据 */
	protected abstract ResultData init();
}
