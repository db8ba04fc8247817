/*
 * Stand-in for the outside com.wgf utility library (not served by any registry): network state and
 * the session cookie, kept in prefs "cookies" under the keys WebAppActivity reads.
 */
package com.wgf.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Date;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;

public class HttpUtil {

	public static boolean checkNetState(Context context) {
		NetworkInfo info = getConnectivity(context).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isWifiDataEnable(Context context) {
		NetworkInfo info = getConnectivity(context).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return info != null && info.isConnected();
	}

	private static ConnectivityManager getConnectivity(Context context) {
		return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/** Stores the client's session cookie. */
	public static void saveCookies(Context context, HttpClient client) {
		if (!(client instanceof DefaultHttpClient)) return;
		List<Cookie> cookies = ((DefaultHttpClient) client).getCookieStore().getCookies();
		if (cookies.isEmpty()) return;
		Cookie cookie = cookies.get(0);
		SharedPreferences.Editor editor = context.getSharedPreferences("cookies", Context.MODE_PRIVATE).edit();
		editor.putString("name", cookie.getName());
		editor.putString("value", cookie.getValue());
		editor.putString("domain", cookie.getDomain());
		editor.putString("path", cookie.getPath());
		if (cookie.getExpiryDate() != null) {
			editor.putString("expiry", cookie.getExpiryDate().toGMTString());
		} else {
			editor.remove("expiry");
		}
		editor.putInt("version", cookie.getVersion());
		editor.commit();
	}

	/** Puts the stored session cookie into a newly built client. */
	public static void setCookies(Context context, HttpClient client) {
		SharedPreferences settings = context.getSharedPreferences("cookies", Context.MODE_PRIVATE);
		String name = settings.getString("name", "");
		if (CommonUtil.isBlank(name) || !(client instanceof DefaultHttpClient)) return;
		BasicClientCookie cookie = new BasicClientCookie(name, settings.getString("value", ""));
		cookie.setDomain(settings.getString("domain", ""));
		cookie.setPath(settings.getString("path", "/"));
		String expiry = settings.getString("expiry", "");
		if (!CommonUtil.isBlank(expiry)) {
			cookie.setExpiryDate(new Date(Date.parse(expiry)));
		}
		cookie.setVersion(settings.getInt("version", 0));
		((DefaultHttpClient) client).getCookieStore().addCookie(cookie);
	}
}
