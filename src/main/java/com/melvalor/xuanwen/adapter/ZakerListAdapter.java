/*
 * Shows the inherited pubs list two per row, so row n holds pubs 2n and 2n+1, and an odd count
 * leaves one pub on the last row. Rows alternate between two layouts. Each layout is inflated
 * once, and its child views are cached in a ViewHolder tag. getView then fills in titles, sources
 * and, for the tall layout, the image. Taps go through setClickListener to the fragment's listener
 * with the tapped PubEntity.
 */
package com.melvalor.xuanwen.adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvalor.xuanwen.entity.PubEntity;
import com.melvalor.xuanwen.fragment.BaseIrregularListFragment;
import com.test.R;
import com.wgf.util.CommonUtil;

import net.tsz.afinal.FinalBitmap;

/***
 * zaker列表适配器
 */
public class ZakerListAdapter extends BaseIrregularListAdapter {
	public static final int MAX_DATA_COUNT = 20;//加载最多数据条数
	private static final int TYPE_V = 0;
	private static final int TYPE_H = 1;
	private static final int MAX_TYPE_COUNT = TYPE_H + 1;
	private int v_item_height;
    private int h_item_height;
	private BaseIrregularListFragment.IrregularListItemClickListener listener = null;
	private FinalBitmap fb = null;
	private LayoutInflater inflater = null;

	public ZakerListAdapter(Context context, BaseIrregularListFragment.IrregularListItemClickListener listener, FinalBitmap fb) {
		this.listener = listener;
		this.fb = fb;
        inflater = LayoutInflater.from(context);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// 纵向/横向item高度设置
		v_item_height = dm.widthPixels * 4 / 5;
		h_item_height = dm.widthPixels * 4 / 15;
	}

	@Override
	public int getCount() {
		// Rounds up: 4 pubs give 2 rows, 5 give 3, and an empty list gives 0.
		if(pubs.size()%2==0){
			return pubs.size()/2;
		}else
		{
			return pubs.size()/2+1;
		}
		
	}

	@Override
	public Object getItem(int position) {
		// The range is clamped at the end of the list: with 5 pubs, position 2 yields only index
		// 4.
		return pubs.subList(position * 2, Math.min(position * 2 + 2, pubs.size()));
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		// With two types, the list hands a recycled view only to rows of the same type, so getView
		// can reuse the cached holder as it is.
		return MAX_TYPE_COUNT;
	}

	@Override
	public int getItemViewType(int position) {
		// Even rows use the short layout and odd rows the tall one, so the list starts with a
		// short row.
		if (position % 2 == 0) {
			return TYPE_H;
		} else {
			return TYPE_V;
		}

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		int type = getItemViewType(position);
		
		if(convertView==null)
		{
			holder = new ViewHolder();
			// Fixed row heights come from the constructor. The tall layout fills img but not
			// source2, the short one the reverse, and getView later tests those nulls to tell the
			// layouts apart.
			switch (type) {
			case TYPE_V:    //纵向item
				convertView = inflater.inflate(R.layout.view_pic_list_three_big_content_part, null);
				convertView.setLayoutParams(new AbsListView.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, v_item_height));
				holder.title1 = (TextView) convertView.findViewById(R.id.article_msg_show);
				holder.title2 = (TextView) convertView.findViewById(R.id.weather_panel);
				holder.source1 =(TextView) convertView.findViewById(R.id.share_msg_show);
				holder.img=(ImageView) convertView.findViewById(R.id.clear_user);
				holder.item1 = convertView.findViewById(R.id.msg);
				holder.item2 = convertView.findViewById(R.id.lv_channel);
				convertView.setTag(holder);
				break;
			case TYPE_H://横向item
				convertView = inflater.inflate(R.layout.view_pic_list_one,null);
				convertView.setLayoutParams(new AbsListView.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, h_item_height));
				holder.title1 = (TextView) convertView.findViewById(R.id.article_msg_show);
				holder.title2 = (TextView) convertView.findViewById(R.id.weather_panel);
				holder.source1 =(TextView) convertView.findViewById(R.id.share_msg_show);
				holder.source2 =(TextView) convertView.findViewById(R.id.right_list);
				holder.item1 = convertView.findViewById(R.id.msg);
				holder.item2 = convertView.findViewById(R.id.lv_channel);
				convertView.setTag(holder);
				break;
			}
		}else
		{
			holder=(ViewHolder) convertView.getTag();
		}
		
		// True only on the last row of an odd count: with 5 pubs, position 2 gives 3*2-5 = 1, so
		// only pub 4 is shown.
		if((position+1)*2-pubs.size()==1)
		{
			holder.title1.setText(pubs.get(position*2+0).article.title);
			
			String source=pubs.get(position*2+0).article.source;
			// Falls back to the author's first name when the article has no source text.
			if(CommonUtil.isBlank(source))
			{
				source=pubs.get(position*2+0).article.master.firstname;
			}
			holder.source1.setText(source);
			
			setClickListener(holder.item1, pubs.get(position*2+0));
			// The right half is hidden here, so the full-row branch must make it visible again
			// when this view is recycled.
			holder.item2.setVisibility(View.GONE);
		}else
		{
			holder.item2.setVisibility(View.VISIBLE);
			holder.title1.setText(pubs.get(position*2+0).article.title);
			holder.title2.setText(pubs.get(position*2+1).article.title);
			
			String source=pubs.get(position*2+0).article.source;
			if(CommonUtil.isBlank(source))
			{
				source=pubs.get(position*2+0).article.master.firstname;
			}
			holder.source1.setText(source);
			
			// Only the short layout has a second source view.
			if(holder.source2 !=null)
			{
				source=pubs.get(position*2+1).article.source;
				if(CommonUtil.isBlank(source))
				{
					source=pubs.get(position*2+1).article.master.firstname;
				}
				holder.source2.setText(source);	
			}
			
			// Only the tall layout has an image, and it shows the second pub's thumbnail through
			// FinalBitmap.
			if(holder.img!=null)
			{
				fb.display(holder.img,pubs.get(position*2+1).article.thumbnailUrl);	
			}
			setClickListener(holder.item1, pubs.get(position*2+0));
			
			setClickListener(holder.item2, pubs.get(position*2+1));
			
		}
		return convertView;
	}
	
	
    /**
     * 设置点击事件
     * @param item
     * @param pub
     */
	private void setClickListener(View item, final PubEntity pub) {
		// listener is read at click time, so a null listener makes taps do nothing; each bind
		// replaces the previous handler on a recycled view.
		item.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (listener != null) {
					listener.onIrregularListItemClick(pub);
				}
			}
		});
	}

	/**
	 * Fields absent from the inflated layout stay null.
	 */
	static class ViewHolder {
		TextView title1;
		TextView title2;
		TextView source1;
		TextView source2;
		ImageView img;
		View item1;
		View item2;
	}

}
