/*
 * Stand-in for the outside com.wgf utility library (not served by any registry): text, time,
 * version and screen helpers, written from their callers.
 */
package com.wgf.util;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

public class CommonUtil {
	private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");

	public static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}

	/** True when version is newer than current, comparing the dotted numbers one by one. */
	public static boolean isHigherVersion(String version, String current) {
		if (isBlank(version)) return false;
		String[] a = version.trim().split("\\.");
		String[] b = isBlank(current) ? new String[0] : current.trim().split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length ? toInt(a[i]) : 0;
			int y = i < b.length ? toInt(b[i]) : 0;
			if (x != y) return x > y;
		}
		return false;
	}

	private static int toInt(String s) {
		try {
			return Integer.parseInt(s.replaceAll("\\D", ""));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static boolean isPhoneNumber(String phone) {
		return phone != null && PHONE.matcher(phone.trim()).matches();
	}

	public static int dip2px(Context context, float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/** The server's "yyyy-MM-ddTHH:mm:ss[.fff][zone]" as "yyyy-MM-dd HH:mm:ss"; "" for none. */
	public static String getFormatTime(String raw) {
		if (isBlank(raw)) return "";
		String s = raw.trim().replace('T', ' ');
		return s.length() > 19 ? s.substring(0, 19) : s;
	}

	/** A time from getFormatTime as the lists show it: "刚刚", "N分钟前", "今天 HH:mm" or the date. */
	public static String getShowValue(String time) {
		if (isBlank(time)) return "";
		SimpleDateFormat format = new SimpleDateFormat(TIME_FORMAT, Locale.CHINA);
		Date date;
		try {
			date = format.parse(time);
		} catch (ParseException e) {
			return time;
		}
		long minutes = (System.currentTimeMillis() - date.getTime()) / 60000;
		String day = time.substring(0, 10);
		if (minutes >= 0 && minutes < 1) return "刚刚";
		if (minutes >= 0 && minutes < 60) return minutes + "分钟前";
		if (day.equals(format.format(new Date()).substring(0, 10))) return "今天 " + time.substring(11, 16);
		return day;
	}

	public static void hideSoftInput(Activity activity) {
		View focus = activity.getCurrentFocus();
		if (focus != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	public static boolean sdCardIsAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
