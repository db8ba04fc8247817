/*
 * Full-screen pager over images passed in the launching intent as a JSON array string, together
 * with a starting index and a flag that chooses between an image set and an image group. Each
 * parsed item gets one ZoomImageView in views; the pager adapter adds these on demand and fills
 * them with Universal Image Loader, and tapping an image goes back. For image sets the screen also
 * shows like and comment counts, opens the comment list and sends at most one like on a background
 * thread. Image groups hide the comment controls and hide blank descriptions. A page counter and
 * the current item's description follow page changes.
 */
package com.melvalor.xuanwen;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvalor.manager.AppChannelManager;
import com.melvalor.xuanwen.test.ArticleManager;
import com.melvalor.xuanwen.view.ZoomImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.test.R;
import com.wgf.util.CommonUtil;
import com.wgf.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GalleryActivity extends BaseActivity {

	private static final String TAG = GalleryActivity.class.getSimpleName();
	/**
	 * Values of the imageflag extra; any value other than IMG_GROUP is handled as an image set.
	 */
	public static final int IMG_SET = 0;
	public static final int IMG_GROUP = 1;

	protected String article_id;
	protected String comment;
	protected String like;
	/**
	 * Set on the first like tap and never cleared, so one screen instance sends at most one like.
	 */
	protected boolean is_liked = false;
	protected boolean enable_comment;
	protected String imageset_title;

	ViewPager viewPager = null;
	/**
	 * Parallel to views: index i of views shows the image whose URL is at index i here.
	 */
	List<ImgSetItem> imgset_items = new ArrayList<ImgSetItem>();
	int cur_index = 0;
	int image_flag = 0;

	DisplayImageOptions options = null;

	List<View> views = new ArrayList<View>();

	/**
	 * Back first closes the comment input area if it is open, clearing its text and hiding the
	 * emotion panel; the screen is left only when that area is already hidden.
	 */
	@Override
	public void onBackPressed() {

		// 如果判断该field以及button等是显示的，则只改变该界面，否则调用起父方法
		if (findViewById(R.id.add_extra).getVisibility() == View.VISIBLE) {
			((EditText) findViewById(R.id.send_comment)).setText(null);
			findViewById(R.id.underline).setVisibility(View.VISIBLE);
			findViewById(R.id.add_extra).setVisibility(View.GONE);
			findViewById(R.id.emotion).setVisibility(View.GONE);
		} else {

			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery);

		setSwipeBackEnable(false); // 不支持滑动拖拽用户

		// 图片下载的相关设置
		if (!ImageLoader.getInstance().isInited()) {
			// The loader is a process-wide singleton, so it is configured here only if nothing has
			// initialised it yet.
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
		}
		// The same placeholder drawable is used while loading, for an empty URL and on failure.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.ic_comment_add_pic_white)
				.showImageForEmptyUri(R.drawable.ic_comment_add_pic_white)
				.showImageOnFail(R.drawable.ic_comment_add_pic_white).build();

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();

		if (bundle != null) {

			// getInt returns 0 when imageflag is absent, which equals IMG_SET.
			image_flag = bundle.getInt("imageflag");
			cur_index = bundle.getInt("imageindex", 0);

			String image_set = bundle.getString("imageset", "");
			try {
				// Expects an array of objects, each with "id", "descr" and a nested "obj" that
				// holds "title" and "url". Malformed or missing JSON throws before any item is added,
				// so the list stays empty.
				JSONArray jsonArray = new JSONArray(image_set);
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject obj = jsonArray.optJSONObject(i);
					ImgSetItem item = new ImgSetItem();
					item.id = obj.optInt("id");
					item.descr = obj.optString("descr");
					item.title = obj.optJSONObject("obj").optString("title");
					item.url = obj.optJSONObject("obj").optString("url");

					imgset_items.add(item);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Image groups hide the comment entry and the title; only image sets read the article,
			// count and comment-permission extras.
			if (image_flag == IMG_GROUP) {
				findViewById(R.id.show_comment).setVisibility(View.GONE);
				findViewById(R.id.desc).setVisibility(View.GONE);
			} else {

				article_id = bundle.getString("article_id");
				comment = bundle.getString("comment");
				like = bundle.getString("like");
				
				enable_comment = bundle.getBoolean("enable_comment");
				imageset_title = bundle.getString("imageset_title");
				
				// Blank counts are shown as 0, so like "12" with no comment extra gives a label
				// with 12 likes and 0 comments.
				if (CommonUtil.isBlank(like)) {
					like = "0";
				}
				if (CommonUtil.isBlank(comment)) {
					comment = "0";
				}
				((TextView) findViewById(R.id.add_to_msg)).setText("赞"
						+ like + "\n" + "评论" + comment);
			}
		}

		findViewById(R.id.page).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				onBackPressed();
			}
		});

		// Opens the comment list for this article, passing its id and whether commenting is
		// enabled.
		findViewById(R.id.to_pub).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				Bundle bundle = new Bundle();
				bundle.putString("id", article_id);
				bundle.putBoolean("enable_comment", enable_comment);
				openActivity(CommentListActivity.class, bundle);
                overridePendingTransition(R.anim.push_left_in, R.anim.zoom_exit);
			}
		});

		findViewById(R.id.comment_extra).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						openActivity(CommentListActivity.class);
					}
				});

		findViewById(R.id.comment_content).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {

						// Hides the keyboard first, then toggles the emotion panel.
						CommonUtil.hideSoftInput(GalleryActivity.this);

						if (findViewById(R.id.emotion).getVisibility() == View.VISIBLE) {
							findViewById(R.id.emotion).setVisibility(View.GONE);
						} else {
							findViewById(R.id.emotion).setVisibility(
									View.VISIBLE);
						}
					}
				});
		((EditText) findViewById(R.id.send_comment))
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					public void onFocusChange(View v, boolean hasFocus) {
						// Gaining focus hides the emotion panel, so the panel and the keyboard are
						// not open together.
						if (hasFocus) {

							findViewById(R.id.emotion).setVisibility(View.GONE);
						}
					}
				});

		findViewById(R.id.add_to_msg).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
					}
				});

		findViewById(R.id.i_like).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ToastUtils.showShort(getApplicationContext(), "加入收藏");
			}
		});
		findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// The flag is set before the thread starts, so repeated taps cannot send a second
				// like while the first is still running.
				if (is_liked == false) {
					is_liked = true;

					new Thread(new Runnable() { // 进入子线程

						public void run() {

							ArticleManager.getInstance(getApplicationContext())
									.like(article_id);
							// 回到主线程显示提示
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								public void run() {
									ToastUtils.showShort(
											getApplicationContext(), "赞+1");
								}
							});
						}
					}).start();
				}
			}
		});

		findViewById(R.id.head_grid).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

			}
		});

		((TextView) findViewById(R.id.function_area)).setMovementMethod(new ScrollingMovementMethod());

		// One view is created per parsed item up front; the adapter reuses these instances instead
		// of creating pages.
		for (int index = 0; index < imgset_items.size(); index++) {
			ZoomImageView image = new ZoomImageView(this);
			image.setLayoutParams(new ViewGroup.LayoutParams(
			        ViewGroup.LayoutParams.WRAP_CONTENT,
			        ViewGroup.LayoutParams.WRAP_CONTENT));
			views.add(image);
		}

		viewPager = (ViewPager) findViewById(R.id.back);
		viewPager.setAdapter(new ImgPagerAdapter());
		// Returns false so the pager still handles the touch; the listener only hides the keyboard
		// when the input method is active.
		viewPager.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {

				InputMethodManager imm = (InputMethodManager) getApplicationContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm.isActive()) {
					CommonUtil.hideSoftInput(GalleryActivity.this);
				}

				return false;
			}
		});
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageSelected(int position) {

				((TextView) findViewById(R.id.title)).setText(position + 1 + "/"
						+ imgset_items.size());
				((TextView) findViewById(R.id.function_area)).setText(
						imgset_items.get(position).descr);
				// Hidden only for an image group with a blank description; image sets always show
				// the area.
				findViewById(R.id.function_area).setVisibility(CommonUtil.isBlank(imgset_items.get(position).descr)
						&& image_flag == IMG_GROUP ? View.GONE : View.VISIBLE);
			}

			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			public void onPageScrollStateChanged(int state) {

			}
		});
		// The counter and description for the starting page are also set directly below, so
		// opening at index 2 of 5 items shows "3/5".
		viewPager.setCurrentItem(cur_index);

		((TextView) findViewById(R.id.title)).setText(cur_index + 1 + "/"
				+ imgset_items.size());
		((TextView) findViewById(R.id.desc)).setText(imageset_title);

		// No description when the list is empty or cur_index is past its end, for example after
		// malformed JSON.
		String descr = cur_index < imgset_items.size() ? imgset_items.get(cur_index).descr : null;
		((TextView) findViewById(R.id.function_area)).setText(descr);
		// Applies the same rule as onPageSelected to the first page shown.
		if (CommonUtil.isBlank(descr) && image_flag == IMG_GROUP) {
			findViewById(R.id.function_area).setVisibility(View.GONE);
		}

		AppChannelManager.getInstance(getApplicationContext())
						.isNeedOrderAppFee(this);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////
	
	class ImgSetItem {

		public int id;
		public String url;
		public String title;
		public String descr;
	}

	/**
	 * getCount follows views, so the number of pages equals the number of parsed items.
	 */
	class ImgPagerAdapter extends PagerAdapter {
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			
			// Starts with CENTER_INSIDE for the placeholder and switches to FIT_CENTER when the
			// bitmap arrives.
			ZoomImageView image = (ZoomImageView) views.get(position);
			image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			image.setOnPhotoTapListener(new ZoomImageView.OnPhotoTapListener() {
				public void onPhotoTap(View view, float x, float y) {

					onBackPressed();
				}
			});
			// destroyItem removes this view from the container, so the same instance can be added
			// again when the page comes back.
			container.addView(image);
			
			ImageLoader.getInstance().displayImage(
					imgset_items.get(position).url, image, options,
					new ImageLoadingListener() {
						public void onLoadingStarted(String imageUri, View view) {

						}

						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {

						}

						public void onLoadingComplete(String imageUri, View view,
								Bitmap loadedImage) {
							ZoomImageView image = (ZoomImageView) view;
							image.setScaleType(ImageView.ScaleType.FIT_CENTER);
							image.setImageBitmap(loadedImage);
						}

						public void onLoadingCancelled(String imageUri, View view) {

						}
					});

			return image;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Pages are matched by identity, because instantiateItem returns the very view it
			// added.
			return view == (object);
		}
	}
}
