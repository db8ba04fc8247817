/*
 * Uses the same three-per-row square layout as its parent, reusing getCount, getItemViewType, the
 * row heights and the click binding. Its video layouts use whole item views as slots instead of
 * bare images. Each slot holds a thumbnail child and a "space" child, and getView shows that child
 * only for items whose ctype.systitle equals the literal compared here, making it INVISIBLE
 * otherwise. A short last row is filled by the same rule as the parent: one leftover item uses the
 * first slot, and two use the second and third.
 */
package com.melvalor.xuanwen.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.melvalor.kaoke.a69.R;
import com.melvalor.xuanwen.fragment.BaseIrregularListFragment;

import net.tsz.afinal.FinalBitmap;

public class VideoSquareStyleAdapter extends SquareStyleAdapter {

	public VideoSquareStyleAdapter(Context ctx,BaseIrregularListFragment.IrregularListItemClickListener listener,FinalBitmap fb) {
		super(ctx, listener, fb);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Viewholder viewholder = null;
		// The type decides which of the three layouts a new row inflates; recycled rows arrive
		// with a matching type, and their tag is the Viewholder declared in this class, not the
		// parent's.
		int type=this.getItemViewType(position);
		if (convertView == null) {
			viewholder = new Viewholder();
			switch (type) {
			case TYPE_BIG:
				convertView = inflater.inflate(R.layout.view_video_list_three_big_content_part, null);
				// The height is fixed as in the parent: two thirds of the screen width for big
				// rows and one third for small rows.
				convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, big_item_height));
				viewholder.item1 = convertView.findViewById(com.test.R.id.msg);
				viewholder.item2 = convertView.findViewById(com.test.R.id.lv_channel);
				viewholder.item3 = convertView.findViewById(com.test.R.id.regroup);
				viewholder.two_small_container = convertView.findViewById(com.test.R.id.search_btn);
				break;
			case TYPE_BIG_A:
				convertView = inflater.inflate(R.layout.view_video_list_three_big_content_part_a, null);
				convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, big_item_height));
				viewholder.item1 = convertView.findViewById(com.test.R.id.msg);
				viewholder.item2 = convertView.findViewById(com.test.R.id.lv_channel);
				viewholder.item3 = convertView.findViewById(com.test.R.id.regroup);
				viewholder.two_small_container = convertView.findViewById(com.test.R.id.search_btn);
				break;
			case TYPE_SMALL:
				convertView = inflater.inflate(R.layout.view_video_list_three_small_content_part, null);
				convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, small_item_height));
				viewholder.item1 = convertView.findViewById(com.test.R.id.msg);
				viewholder.item2 = convertView.findViewById(com.test.R.id.lv_channel);
				viewholder.item3 = convertView.findViewById(com.test.R.id.regroup);
				break;
			}
			convertView.setTag(viewholder);
		} else {
			viewholder = (Viewholder) convertView.getTag();
		}

		// Uses the same last-row rule as the parent: 7 items at position 2 give 9 - 7 = 2 > 0,
		// which is replaced by 7 % 3 = 1, so only item 6 is drawn.
		int left_item_count = (position + 1) * 3 - pubs.size(); // 以3个为一组填充列表,这样能够给界面上的3个ImageView赋值
		if (left_item_count > 0) {
			left_item_count = pubs.size() % 3;
		}
		// render content
		viewholder.item2.setVisibility(View.VISIBLE);
		viewholder.item3.setVisibility(View.VISIBLE);
		viewholder.item1.setVisibility(View.VISIBLE);
		// Reset along with the slots above, so a recycled big row shows its container again after
		// a one-item last row hid it.
		if(viewholder.two_small_container != null){
			viewholder.two_small_container.setVisibility(View.VISIBLE);
		}
		if (left_item_count == 1) {
			viewholder.item2.setVisibility(View.GONE);
			viewholder.item3.setVisibility(View.GONE);
			if(viewholder.two_small_container != null){
				viewholder.two_small_container.setVisibility(View.GONE);
			}
			// The space child follows an exact, case-sensitive equals on systitle; INVISIBLE
			// rather than GONE keeps the slot's layout the same for every item.
			if(!pubs.get(position * 3 + 0).article.ctype.systitle.equals("shipin")){
				viewholder.item1.findViewById(com.test.R.id.space).setVisibility(View.INVISIBLE);
			} else {
				viewholder.item1.findViewById(com.test.R.id.space).setVisibility(View.VISIBLE);
			}
			// The thumbnail loads into the slot's clear_user child, while the click listener goes
			// on the whole slot view, so a tap anywhere in the slot reports the item.
			fb.display(viewholder.item1.findViewById(com.test.R.id.clear_user), pubs.get(position * 3 + 0).article.thumbnailUrl);
			setClickListener(viewholder.item1, pubs.get(position * 3 + 0));
		} else if (left_item_count == 2) {
			viewholder.item1.setVisibility(View.GONE);
			// With two items, index 3p fills item2 and 3p+1 fills item3, and each is checked on
			// its own for the space child.
			if(!pubs.get(position * 3 + 0).article.ctype.systitle.equals("shipin")){
				viewholder.item2.findViewById(com.test.R.id.space).setVisibility(View.INVISIBLE);
			} else {
				viewholder.item2.findViewById(com.test.R.id.space).setVisibility(View.VISIBLE);
			}
			if(!pubs.get(position * 3 + 1).article.ctype.systitle.equals("shipin")){
				viewholder.item3.findViewById(com.test.R.id.space).setVisibility(View.INVISIBLE);
			} else {
				viewholder.item3.findViewById(com.test.R.id.space).setVisibility(View.VISIBLE);
			}
			fb.display(viewholder.item2.findViewById(com.test.R.id.clear_user), pubs.get(position * 3 + 0).article.thumbnailUrl);
			fb.display(viewholder.item3.findViewById(com.test.R.id.clear_user), pubs.get(position * 3 + 1).article.thumbnailUrl);
			setClickListener(viewholder.item2, pubs.get(position * 3 + 0));
			setClickListener(viewholder.item3, pubs.get(position * 3 + 1));
		} else {
			// In a full row, items 3p, 3p+1 and 3p+2 map to item1, item2 and item3 in order;
			// position 1 uses indices 3, 4 and 5.
			if(!pubs.get(position * 3 + 0).article.ctype.systitle.equals("shipin")){
				viewholder.item1.findViewById(com.test.R.id.space).setVisibility(View.INVISIBLE);
			} else {
				viewholder.item1.findViewById(com.test.R.id.space).setVisibility(View.VISIBLE);
			}
			if(!pubs.get(position * 3 + 1).article.ctype.systitle.equals("shipin")){
				viewholder.item2.findViewById(com.test.R.id.space).setVisibility(View.INVISIBLE);
			} else {
				viewholder.item2.findViewById(com.test.R.id.space).setVisibility(View.VISIBLE);
			}
			if(!pubs.get(position * 3 + 2).article.ctype.systitle.equals("shipin")){
				viewholder.item3.findViewById(com.test.R.id.space).setVisibility(View.INVISIBLE);
			} else {
				viewholder.item3.findViewById(com.test.R.id.space).setVisibility(View.VISIBLE);
			}
			fb.display(viewholder.item1.findViewById(com.test.R.id.clear_user), pubs.get(position * 3 + 0).article.thumbnailUrl);
			fb.display(viewholder.item2.findViewById(com.test.R.id.clear_user), pubs.get(position * 3 + 1).article.thumbnailUrl);
			fb.display(viewholder.item3.findViewById(com.test.R.id.clear_user), pubs.get(position * 3 + 2).article.thumbnailUrl);
			setClickListener(viewholder.item1, pubs.get(position * 3 + 0));
			setClickListener(viewholder.item2, pubs.get(position * 3 + 1));
			setClickListener(viewholder.item3, pubs.get(position * 3 + 2));
		}

		return convertView;
	}

	static class Viewholder {
		View item1;
		View item2;
		View item3;
		View two_small_container;
	}
}
