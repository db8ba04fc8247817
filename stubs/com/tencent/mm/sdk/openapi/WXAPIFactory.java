/*
 * Stand-in for the WeChat Android SDK (a share service these machines lack): makes the API handle.
 * It hands a message to the WeChat app (package com.tencent.mm) as a plain ACTION_SEND intent that
 * carries the title, description, link and scene.
 */
package com.tencent.mm.sdk.openapi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class WXAPIFactory {
	public static final String WECHAT_PACKAGE = "com.tencent.mm";

	/**
	 * The checkSignature argument is ignored in this stub; in the WeChat SDK, passing true makes
	 * the API check the installed WeChat app's signature before it talks to it.
	 */
	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new Api(context.getApplicationContext(), appId);
	}

	private static class Api implements IWXAPI {
		private final Context context;
		private String appId;
		private boolean registered = false;

		Api(Context context, String appId) {
			this.context = context;
			this.appId = appId;
		}

		public boolean registerApp(String appId) {
			this.appId = appId;
			registered = appId != null && appId.length() > 0;
			return registered;
		}

		public boolean isWXAppInstalled() {
			try {
				context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}

		public boolean sendReq(BaseReq req) {
			if (!registered || !(req instanceof SendMessageToWX.Req)) return false;
			SendMessageToWX.Req send = (SendMessageToWX.Req) req;
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setPackage(WECHAT_PACKAGE);
			intent.setType("text/plain");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("appId", appId);
			intent.putExtra("transaction", send.transaction);
			intent.putExtra("scene", send.scene);
			intent.putExtra(Intent.EXTRA_SUBJECT, send.message.title);
			intent.putExtra(Intent.EXTRA_TEXT, send.message.description);
			intent.putExtra("thumbData", send.message.thumbData);
			if (send.message.mediaObject instanceof WXWebpageObject) {
				intent.putExtra("webpageUrl", ((WXWebpageObject) send.message.mediaObject).webpageUrl);
			}
			try {
				context.startActivity(intent);
				return true;
			} catch (ActivityNotFoundException e) {
				return false;
			}
		}
	}
}
