package com.melvalor.xuanwen.test;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.melvalor.xuanwen.LoginActivity;

/**
 * 对话框
 */
public class DialogManager {

	public interface DialogClickListener {
		void onClick();
	}

	/**
	 * 确认对话框：确定执行listener，取消只关闭
	 */
	public static void createDialog(Activity activity, DialogClickListener listener, String message) {
		createDialog(activity, listener, "确定", null, "取消", message, null);
	}

	public static void createDialog(Activity activity, final DialogClickListener okListener, String okText,
			final DialogClickListener cancelListener, String cancelText, String message,
			DialogInterface.OnCancelListener cancel) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("提示");
		builder.setMessage(message);
		builder.setPositiveButton(okText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (okListener != null) okListener.onClick();
			}
		});
		builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (cancelListener != null) cancelListener.onClick();
			}
		});
		if (cancel != null) builder.setOnCancelListener(cancel);
		builder.show();
	}

	/**
	 * 临时用户提示登录，登录后回到当前页面
	 */
	public static void createTempUserDialog(final Activity activity) {
		createDialog(activity, new DialogClickListener() {
			@Override
			public void onClick() {
				Bundle bundle = new Bundle();
				bundle.putString("flag", LoginActivity.TEMP_INTENT);
				activity.startActivity(new Intent(activity, LoginActivity.class).putExtras(bundle));
			}
		}, "您当前未登录，请登录后使用");
	}
}
