package com.melvalor.xuanwen.view.waterfall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melvalor.xuanwen.PubViewActivity;
import com.melvalor.xuanwen.entity.PubEntity;
import com.test.R;
import com.wgf.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.bitmap.core.BitmapDisplayConfig;
import net.tsz.afinal.bitmap.display.Displayer;

/**
 * 瀑布流：期刊的缩略图分列排放，每张放进当前最短的一列；滚到底部时通知加载下一页，停止滚动时通知停止。
 * 点击图片打开期刊。
 */
public class MyScrollView extends ScrollView {

	private static final int COLUMN_COUNT = 3;
	private static final int TASK_STOP_SCROLL = 100;

	public interface OnScrollListener {
		/** 滚到底部 */
		void onBottom();

		/** 停止滚动 */
		void onStopScroll();
	}

	private OnScrollListener onScrollListener = null;
	private List<PubEntity> pubs = new ArrayList<PubEntity>();
	/** 已排放到列中的期刊数 */
	private int page_index = 0;
	private LinearLayout[] columns = new LinearLayout[COLUMN_COUNT];
	/** 各列的高度（图片未加载完时按正方形估算） */
	private int[] column_heights = new int[COLUMN_COUNT];
	private boolean is_bottom = false;
	private FinalBitmap fb = null;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == TASK_STOP_SCROLL && onScrollListener != null) {
				onScrollListener.onStopScroll();
			}
		}
	};

	public MyScrollView(Context context) {
		this(context, null);
	}

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		for (int i = 0; i < COLUMN_COUNT; i++) {
			columns[i] = new LinearLayout(context);
			columns[i].setOrientation(LinearLayout.VERTICAL);
			layout.addView(columns[i], new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		addView(layout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		fb = FinalBitmap.create(context);
		fb.configDisplayer(new Displayer() {
			@Override
			public void loadCompletedisplay(View imageView, Bitmap bitmap, BitmapDisplayConfig config) {
				// 按图片比例定高，并修正该列的高度
				int column = (Integer) imageView.getTag();
				// 重新开始后旧图片已不在列中
				if (imageView.getParent() == null || ((View) imageView.getParent()).getParent() != columns[column]) return;
				int width = getColumnWidth();
				int height = bitmap.getWidth() > 0 ? width * bitmap.getHeight() / bitmap.getWidth() : width;
				column_heights[column] += height - imageView.getLayoutParams().height;
				imageView.getLayoutParams().height = height;
				((ImageView) imageView).setImageBitmap(bitmap);
				imageView.requestLayout();
			}

			@Override
			public void loadFailDisplay(View imageView, Bitmap bitmap) {
			}
		});
	}

	public void setOnScrollListener(OnScrollListener listener) {
		this.onScrollListener = listener;
	}

	/**
	 * 设置期刊列表（保留引用，之后追加的期刊由loadMoreImages排放）
	 */
	public void setPubs(List<PubEntity> pubs) {
		this.pubs = pubs;
	}

	/**
	 * 从第一页重新开始：清空各列
	 */
	public void resetPage() {
		page_index = 0;
		for (int i = 0; i < COLUMN_COUNT; i++) {
			columns[i].removeAllViews();
			column_heights[i] = 0;
		}
		scrollTo(0, 0);
		is_bottom = false;
	}

	/**
	 * 排放pubs中尚未排放的期刊（即新加载的一页），每张放进最短的一列
	 */
	public void loadMoreImages() {
		int width = getColumnWidth();
		for (; page_index < pubs.size(); page_index++) {
			final PubEntity pub = pubs.get(page_index);
			int column = 0;
			for (int i = 1; i < COLUMN_COUNT; i++) {
				if (column_heights[i] < column_heights[column]) column = i;
			}
			LinearLayout item = new LinearLayout(getContext());
			item.setOrientation(LinearLayout.VERTICAL);
			item.setPadding(2, 2, 2, 2);
			String url = pub.article == null ? null : pub.article.thumbnailUrl;
			if (CommonUtil.isBlank(url) && pub.article != null) url = pub.article.bigThumbnailUrl;
			if (!CommonUtil.isBlank(url)) {
				ImageView image = new ImageView(getContext());
				image.setScaleType(ImageView.ScaleType.CENTER_CROP);
				image.setBackgroundColor(Color.LTGRAY);
				image.setTag(column);
				item.addView(image, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, width));
				column_heights[column] += width;
				fb.display(image, url);
			}
			TextView title = new TextView(getContext());
			title.setText(pub.article == null ? pub.descr : pub.article.title);
			title.setTextSize(12);
			title.setSingleLine(true);
			item.addView(title, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			column_heights[column] += width / 5;
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openPub(pub);
				}
			});
			columns[column].addView(item, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
	}

	private void openPub(PubEntity pub) {
		if (pub.article == null) return;
		Intent intent = new Intent(getContext(), PubViewActivity.class);
		intent.putExtra("json", pub.article.json);
		intent.putExtra("id", pub.pubId);
		getContext().startActivity(intent);
		if (getContext() instanceof Activity) {
			((Activity) getContext()).overridePendingTransition(R.anim.push_left_in, R.anim.zoom_exit);
		}
	}

	private int getColumnWidth() {
		int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
		return width / COLUMN_COUNT;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		View child = getChildAt(0);
		if (child != null && t + getHeight() >= child.getHeight()) {
			if (!is_bottom) {
				is_bottom = true;
				if (onScrollListener != null) onScrollListener.onBottom();
			}
		} else {
			is_bottom = false;
		}
		// 100毫秒内不再滚动即视为停止
		handler.removeMessages(TASK_STOP_SCROLL);
		handler.sendEmptyMessageDelayed(TASK_STOP_SCROLL, 100);
	}
}
