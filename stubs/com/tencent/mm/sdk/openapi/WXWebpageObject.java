/*
 * Stand-in for the WeChat Android SDK (a share service these machines lack): a web page message.
 */
package com.tencent.mm.sdk.openapi;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {
	public String webpageUrl;
}
