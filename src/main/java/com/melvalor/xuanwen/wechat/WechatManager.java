package com.melvalor.xuanwen.wechat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.melvalor.xuanwen.entity.ArticleEntity;
import com.melvalor.xuanwen.test.ApplicationManager;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.test.R;
import com.wgf.util.ToastUtils;

import java.io.ByteArrayOutputStream;

/**
 * 微信分享：文章以网页消息发给微信好友或朋友圈
 */
public class WechatManager {

	public static final String APP_ID = "YOUR_WECHAT_APP_ID";

	private static WechatManager instance = null;

	private Context context;
	private IWXAPI api;

	private WechatManager(Context context) {
		this.context = context;
		api = WXAPIFactory.createWXAPI(context, APP_ID, true);
		api.registerApp(APP_ID);
	}

	public static synchronized WechatManager getInstance(Context context) {
		if (instance == null) {
			instance = new WechatManager(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * 分享文章
	 * 
	 * @param scene
	 *            0 微信好友，1 朋友圈
	 */
	public boolean send(Activity activity, ArticleEntity article, int scene) {
		if (!api.isWXAppInstalled()) {
			ToastUtils.showShort(activity, "请先安装微信客户端");
			return false;
		}
		// 与微博分享同一链接
		String third_share = context.getSharedPreferences("misc_domain",
				Context.MODE_PRIVATE).getString("third_share", "");
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = "http://" + third_share + "/third/s/" + article.id
				+ "/?channel_id="
				+ ApplicationManager.getInstance(context).getMetaData("channel");
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = article.title;
		msg.description = article.desc;
		Bitmap thumb = BitmapFactory.decodeResource(activity.getResources(),
				R.drawable.ic_logo_white);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		thumb.compress(Bitmap.CompressFormat.PNG, 100, baos);
		msg.thumbData = baos.toByteArray();

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = "webpage" + System.currentTimeMillis();
		req.message = msg;
		req.scene = scene == 1 ? SendMessageToWX.Req.WXSceneTimeline
				: SendMessageToWX.Req.WXSceneSession;
		return api.sendReq(req);
	}
}
