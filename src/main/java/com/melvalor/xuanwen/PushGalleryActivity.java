/*
 * Gallery screen reached from a push, where each new intent rebuilds the whole gallery.
 * onNewIntent parses the "imageset" JSON into imgset_items and shows or hides the comment area
 * depending on image_flag. It then builds one ZoomImageView per item, installs a fresh pager
 * adapter and jumps to the requested index. Back always leads to MainActivity.
 */
package com.melvalor.xuanwen;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvalor.xuanwen.view.ZoomImageView;
import com.test.R;
import com.wgf.util.CommonUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushGalleryActivity extends GalleryActivity {

	private static final String TAG = "PushGalleryActivity";

	/**
	 * Opens MainActivity and finishes instead of returning to whatever screen lies below.
	 */
	@Override
	public void onBackPressed() {
		openActivity(MainActivity.class);
		overridePendingTransition(R.anim.zoom_enter, R.anim.push_right_out);
		defaultFinish();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			image_flag = bundle.getInt("imageflag");
			cur_index = bundle.getInt("imageindex", 0);

			String imgset_items_json = bundle.getString("imageset", "");
			try {
				// Cleared first so stale items never survive. A missing extra defaults to "",
				// which makes the JSONArray constructor throw, so the gallery ends up with zero
				// items. Items parsed before a later exception are kept.
				imgset_items.clear();
				JSONArray jsonArray = new JSONArray(imgset_items_json);
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject img_json = jsonArray.optJSONObject(i);
					ImgSetItem item = new ImgSetItem();
					// The opt getters return 0 or "" for missing fields instead of throwing.
					item.id = img_json.optInt("id");
					item.descr = img_json.optString("descr");
					item.title = img_json.optJSONObject("obj").optString("title");
					item.url = img_json.optJSONObject("obj").optString("url");
					imgset_items.add(item);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Image groups hide the comment and description areas. Single images read the article
			// fields instead.
			if (image_flag == IMG_GROUP) {
				findViewById(R.id.show_comment).setVisibility(View.GONE);
				findViewById(R.id.desc).setVisibility(View.GONE);
			} else {
				article_id = bundle.getString("article_id");
				comment = bundle.getString("comment");
				like = bundle.getString("like");
				enable_comment = bundle.getBoolean("enable_comment");
				imageset_title = bundle.getString("imageset_title");

				// Blank counts are shown as zero. For example, like "12" with a blank comment
				// gives the label "赞12\n评论0".
				if (CommonUtil.isBlank(like)) {
					like = "0";
				}
				if (CommonUtil.isBlank(comment)) {
					comment = "0";
				}

				((TextView) findViewById(R.id.add_to_msg)).setText("赞" + like + "\n评论" + comment);
			}
		}

		// One view per parsed item, rebuilt in order so that view i matches imgset_items i. A new
		// adapter is set so the pager drops pages from the previous intent.
		views.clear();
		for (int i = 0; i < imgset_items.size(); i++) {
			ZoomImageView img_view = new ZoomImageView(this);
			img_view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			views.add(img_view);
		}

		viewPager.setAdapter(new ImgPagerAdapter());

		// cur_index defaults to 0 when the extra is absent.
		viewPager.setCurrentItem(cur_index);

		((TextView) findViewById(R.id.title)).setText((cur_index + 1) + "/" + imgset_items.size());

		((TextView) findViewById(R.id.desc)).setText(imageset_title);
		
		// Guards an index past the end, such as an empty list, by using null text. The counter
		// title for cur_index 2 of 5 items reads "3/5".
		String function_area_text = cur_index < imgset_items.size() ? imgset_items.get(cur_index).descr : null;
		((TextView) findViewById(R.id.function_area)).setText(function_area_text);
		// The description row is hidden only for groups with a blank description. Single images
		// keep it even when empty.
		if (CommonUtil.isBlank(function_area_text) && image_flag == IMG_GROUP) {
			findViewById(R.id.function_area).setVisibility(View.GONE);
		}
	}

}
