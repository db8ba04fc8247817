/*
 * Stand-in for the outside com.wgf utility library (not served by any registry): builds and reads
 * ResultData, 200 for success and 100 for failure.
 */
package com.wgf.manager;

import com.wgf.entity.ResultData;

public class ResultManager {
	public static final int CODE_OK = 200;
	public static final int CODE_FAIL = 100;

	public static boolean isOk(ResultData data) {
		return data != null && data.getCode() == CODE_OK;
	}

	public static ResultData createSuccessData(Object data) {
		return new ResultData(CODE_OK, "", data);
	}

	public static ResultData createFailData(String message) {
		return new ResultData(CODE_FAIL, message, null);
	}
}
