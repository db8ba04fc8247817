/*
 * Lays out PubEntity items three per list row, in a repeating pattern of big and small rows. The
 * row count is the item count divided by three and rounded up, and row p draws items 3p to 3p+2.
 * The last row may hold only one or two items, in which case getView hides the unused image slots.
 * Big rows are two thirds of the screen width tall and small rows one third, and each image gets
 * its own click listener that hands its item to the fragment's listener.
 */
package com.melvalor.xuanwen.adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.melvalor.xuanwen.entity.PubEntity;
import com.melvalor.xuanwen.fragment.BaseIrregularListFragment;
import com.test.R;
import com.wgf.util.LogUtil;

import net.tsz.afinal.FinalBitmap;

public class SquareStyleAdapter extends BaseIrregularListAdapter {
	public static final int MAX_DATA_COUNT=21;
	
	protected static final int TYPE_BIG = 0;
	protected static final int TYPE_BIG_A = 1;
	protected static final int TYPE_SMALL = 2;
	protected static final int MAX_TYPE_COUNT = 3;
	protected BaseIrregularListFragment.IrregularListItemClickListener listener=null;
	protected FinalBitmap fb=null;
	protected LayoutInflater inflater=null;

	/**
	 * Both heights come from the screen width: at 1080 px wide, big rows are 720 px tall and small
	 * rows 360 px.
	 */
	protected int big_item_height;
	protected int small_item_height;

	public SquareStyleAdapter(Context ctx,BaseIrregularListFragment.IrregularListItemClickListener listener,FinalBitmap fb) {
		this.listener=listener;
		this.fb=fb;
		this.inflater=LayoutInflater.from(ctx);
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		this.big_item_height = dm.widthPixels * 2 / 3;
		this.small_item_height = dm.widthPixels / 3;
	}

	@Override
	public int getCount() {
		// This is the ceiling of size/3: 7 items give 3 rows, 9 items give 3 rows and 0 items give
		// 0 rows.
		return pubs.size() % 3 == 0 ? pubs.size() / 3 : pubs.size() / 3 + 1;
	}

	@Override
	public Object getItem(int position) {
		// Returns a view of up to three items; for position 2 with 7 items this is subList(6, 7),
		// which holds one element.
		return this.pubs.subList(position * 3, Math.min(position * 3 + 3, pubs.size()));
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	@Override
	/***一个大，一个大+2小，就是 012 reverse 210 为同一类型*/
	public int getItemViewType(int position) {
		// Odd positions are small rows, and even ones alternate between the two big types: 0 is
		// BIG, 2 is BIG_A, 4 is BIG and 6 is BIG_A.
		return  position%2==0?(position/2)%2==0?TYPE_BIG: TYPE_BIG_A:TYPE_SMALL;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Viewholder viewholder = null;
		int type=this.getItemViewType(position);
		if (convertView == null) {
			viewholder = new Viewholder();
			switch (type) {
			case TYPE_BIG:
				convertView = inflater.inflate(R.layout.view_slidingmenu_left,null);
				// Explicit AbsListView params fix the row height, because inflating with a null
				// parent leaves the view with no layout params.
				convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, big_item_height));
				viewholder.img1 = (ImageView) convertView.findViewById(R.id.msg);
				viewholder.img2 = (ImageView) convertView.findViewById(R.id.lv_channel);
				viewholder.img3 = (ImageView) convertView.findViewById(R.id.regroup);
				// Only the big layouts look up this container; it stays null for small rows, which
				// is why the code below checks it for null.
				viewholder.two_small_container = convertView.findViewById(R.id.search_btn);
				break;
			case TYPE_BIG_A:
				convertView = inflater.inflate(R.layout.view_slidingmenu_right,null);
				convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, big_item_height));
				viewholder.img1 = (ImageView) convertView.findViewById(R.id.msg);
				viewholder.img2 = (ImageView) convertView.findViewById(R.id.lv_channel);
				viewholder.img3 = (ImageView) convertView.findViewById(R.id.regroup);
				viewholder.two_small_container = convertView.findViewById(R.id.search_btn);
				break;
			case TYPE_SMALL:
				convertView = inflater.inflate(R.layout.view_topbar, null);
				convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, small_item_height));
				viewholder.img1 = (ImageView) convertView.findViewById(R.id.msg);
				viewholder.img2 = (ImageView) convertView.findViewById(R.id.lv_channel);
				viewholder.img3 = (ImageView) convertView.findViewById(R.id.regroup);
				break;
			}
			convertView.setTag(viewholder);
		} else {
			viewholder = (Viewholder) convertView.getTag();
		}

		// Every row before the last gives zero or less and takes the full branch; only the last
		// row of an incomplete list gets size % 3. For example, 8 items at position 2 give 9 - 8 =
		// 1, which becomes 8 % 3 = 2 (items 6 and 7); with 9 items the result is 0 and all three
		// show.
		int left_item_count = (position + 1) * 3 - pubs.size(); // 以3个为一组填充列表,这样能够给界面上的3个ImageView赋值
		if (left_item_count > 0) {
			left_item_count = pubs.size() % 3;
		}
		// render content
		if (position == 7) {
			LogUtil.i("TAG", "left_item_count: " + left_item_count);
			LogUtil.i("TAG", "pubs.size: " + pubs.size());
			LogUtil.i("TAG", "(position+1)*3: " + (position + 1) * 3);
		}

		// Every slot is made visible again first, because a recycled row may have had slots hidden
		// for a shorter last row.
		viewholder.img2.setVisibility(View.VISIBLE);
		viewholder.img3.setVisibility(View.VISIBLE);
		viewholder.img1.setVisibility(View.VISIBLE);
		if(viewholder.two_small_container != null){
			viewholder.two_small_container.setVisibility(View.VISIBLE);
		}
		if (left_item_count == 1) {
			viewholder.img2.setVisibility(View.GONE);
			viewholder.img3.setVisibility(View.GONE);
			if(viewholder.two_small_container != null){
				viewholder.two_small_container.setVisibility(View.GONE);
			}
			fb.display(viewholder.img1, pubs.get(position * 3 + 0).article.thumbnailUrl);
			setClickListener(viewholder.img1, pubs.get(position * 3 + 0));
		} else if (left_item_count == 2) {
			// With two items the first slot is hidden and the pair fills the second and third
			// slots.
			viewholder.img1.setVisibility(View.GONE);
			fb.display(viewholder.img2, pubs.get(position * 3 + 0).article.thumbnailUrl);
			fb.display(viewholder.img3, pubs.get(position * 3 + 1).article.thumbnailUrl);
			setClickListener(viewholder.img2, pubs.get(position * 3 + 0));
			setClickListener(viewholder.img3, pubs.get(position * 3 + 1));
		} else {
			fb.display(viewholder.img1, pubs.get(position * 3 + 0).article.thumbnailUrl);
			fb.display(viewholder.img2, pubs.get(position * 3 + 1).article.thumbnailUrl);
			fb.display(viewholder.img3, pubs.get(position * 3 + 2).article.thumbnailUrl);
			setClickListener(viewholder.img1, pubs.get(position * 3 + 0));
			setClickListener(viewholder.img2, pubs.get(position * 3 + 1));
			setClickListener(viewholder.img3, pubs.get(position * 3 + 2));
		}

		return convertView;
	}

	@Override
	public int getViewTypeCount() {
		// Must match the three values getItemViewType returns, so that the list recycles a row
		// only into a row of the same type.
		return MAX_TYPE_COUNT;
	}
	protected void setClickListener(View v, final PubEntity pub) {
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener!=null){
					listener.onIrregularListItemClick(pub);
				}
			}
		});
	}

	static class Viewholder {
		ImageView img1;
		ImageView img2;
		ImageView img3;
		View two_small_container;
	}
}
