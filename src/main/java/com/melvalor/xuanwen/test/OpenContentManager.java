package com.melvalor.xuanwen.test;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.melvalor.xuanwen.GalleryActivity;
import com.melvalor.xuanwen.VideoPlayerActivity;
import com.melvalor.xuanwen.WebDisplayActivity;
import com.melvalor.xuanwen.entity.ArticleEntity;
import com.melvalor.xuanwen.entity.ResourceEntity;
import com.test.R;
import com.wgf.util.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 按文章类型打开内容：图集、视频、链接。调用者随后自行关闭。
 */
public class OpenContentManager {

	private static final String TAG = "OpenContentManager";

	public static void openContent(ArticleEntity article, Activity activity) {
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(article.json);
		} catch (JSONException e) {
			LogUtil.e(TAG, e.getMessage());
			return;
		}
		String type = article.ctype.systitle;
		Bundle extras = null;
		Class<?> cls = null;
		if (type.equals("tuji")) {
			JSONObject imageSetObject = jsonObject.optJSONObject("imageset");
			JSONArray imageArray = imageSetObject.optJSONArray("images");
			extras = new Bundle();
			extras.putString("imageset", imageArray.toString());
			extras.putInt("imageindex", 0);
			extras.putInt("imageflag", GalleryActivity.IMG_SET);
			extras.putString("article_id", article.id);
			extras.putString("comment", article.commentCount + "");
			extras.putString("like", article.like);
			extras.putString("imageset_title", imageSetObject.optString("title"));
			extras.putBoolean("enable_comment", article.enableComment);
			cls = GalleryActivity.class;
		} else if (type.equals("shipin")) {
			JSONArray videoArray = jsonObject.optJSONArray("videos");
			// 没有视频时不打开
			if (videoArray != null && videoArray.length() > 0) {
				extras = new Bundle();
				extras.putString("video", ResourceEntity.getInstanceFromJson(
						videoArray.optJSONObject(0)).url);
				cls = VideoPlayerActivity.class;
			}
		} else if (type.equals("lianjie")) {
			extras = new Bundle();
			extras.putString("url", article.webLink.url);
			cls = WebDisplayActivity.class;
		}
		if (cls != null) {
			Intent intent = new Intent(activity, cls);
			intent.putExtras(extras);
			activity.startActivity(intent);
			activity.overridePendingTransition(R.anim.push_left_in, R.anim.zoom_exit);
		}
	}
}
