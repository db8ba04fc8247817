/*
 * Stand-in for the WeChat Android SDK (a share service these machines lack; its registry form is an
 * AAR, which Maven does not put on the class path): the API handle.
 */
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {
	boolean registerApp(String appId);

	boolean isWXAppInstalled();

	boolean sendReq(BaseReq req);
}
