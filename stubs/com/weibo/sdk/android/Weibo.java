/*
 * Stand-in for the Sina Weibo Android SDK 2.x (not served by any registry): the SDK's entry type,
 * which the app names only as a field type. Sign-in goes through com.wgf.sina.weibo instead.
 */
package com.weibo.sdk.android;

/**
 * Empty in this stub; the SDK's Weibo also offers getInstance and authorize, which start the
 * sign-in.
 */
public class Weibo {
}
