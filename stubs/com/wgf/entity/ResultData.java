/*
 * Stand-in for the outside com.wgf utility library (not served by any registry): the result of a
 * call, code 200 for success and 100 for failure, a message for the user and the data.
 */
package com.wgf.entity;

public class ResultData {
	private int code;
	private String message;
	private Object data;

	public ResultData(int code, String message, Object data) {
		this.code = code;
		this.message = message;
		this.data = data;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}
}
