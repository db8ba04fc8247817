/*
 * Stand-in for the outside com.wgf utility library (not served by any registry): short and long
 * toasts.
 */
package com.wgf.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {
	public static void showShort(Context context, String msg) {
		Toast.makeText(context, String.valueOf(msg), Toast.LENGTH_SHORT).show();
	}

	public static void showLong(Context context, String msg) {
		Toast.makeText(context, String.valueOf(msg), Toast.LENGTH_LONG).show();
	}
}
