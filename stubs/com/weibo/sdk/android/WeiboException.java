/*
 * Stand-in for the Sina Weibo Android SDK 2.x (not served by any registry): an error the service
 * answered.
 */
package com.weibo.sdk.android;

public class WeiboException extends Exception {
	private static final long serialVersionUID = 1L;

	public WeiboException(String message) {
		super(message);
	}
}
