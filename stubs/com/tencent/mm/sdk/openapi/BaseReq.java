/*
 * Stand-in for the WeChat Android SDK (a share service these machines lack): a request to the
 * WeChat app.
 */
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {
	public String transaction;
}
