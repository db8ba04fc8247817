/*
 * Stand-in for the outside com.wgf library's Sina Weibo sign-in helper (not served by any
 * registry): reads the token that SinaWeiBoAuthActivity keeps.
 */
package com.wgf.sina.weibo;

import android.content.Context;

import com.weibo.sdk.android.util.AccessTokenKeeper;

public class SinaWeiBoManager {
	private static SinaWeiBoManager instance = null;
	private Context context;

	private SinaWeiBoManager(Context context) {
		this.context = context;
	}

	public static synchronized SinaWeiBoManager getInstance(Context context) {
		if (instance == null) {
			instance = new SinaWeiBoManager(context.getApplicationContext());
		}
		return instance;
	}

	public boolean isTokenValid() {
		return AccessTokenKeeper.readAccessToken(context).isSessionValid();
	}

	public String getToken() {
		return AccessTokenKeeper.readAccessToken(context).getToken();
	}
}
