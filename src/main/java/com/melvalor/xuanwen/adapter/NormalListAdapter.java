/*
 * Binds each PubEntity to one list row: title, description, comment count, an optional thumbnail
 * and, when both positions are known, the distance from the BDLocation passed in at construction.
 * Rows are recycled through a ViewHolder, so getView resets every visibility it may change before
 * applying the current item. It also rebinds the click listener on each call, so a tap reports the
 * row's current entity to the fragment's listener.
 */
package com.melvalor.xuanwen.adapter;

import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.melvalor.xuanwen.entity.PubEntity;
import com.melvalor.xuanwen.fragment.BaseIrregularListFragment;
import com.test.R;
import com.wgf.util.CommonUtil;

import java.math.BigDecimal;

import net.tsz.afinal.FinalBitmap;

public class NormalListAdapter extends BaseIrregularListAdapter {
	public static final int MAX_DATA_COUNT=20;
	
	private BaseIrregularListFragment.IrregularListItemClickListener listener=null;
	private FinalBitmap fb=null;
	private LayoutInflater inflater=null;

	private BDLocation bdLocation = null;
	private LocationClient locationClient = null;

	public NormalListAdapter(Context ctx,BaseIrregularListFragment.IrregularListItemClickListener listener, FinalBitmap fb, BDLocation bdLocation) {
		this.listener = listener;
		this.fb = fb;
		this.inflater = LayoutInflater.from(ctx);
		this.bdLocation = bdLocation;
	}

	private void setClickListener(View v, final PubEntity pub) {
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onIrregularListItemClick(pub);
				}
			}
		});
	}

	@Override	
	public int getCount() {
		return pubs.size();
	}

	@Override
	public Object getItem(int position) {
		return pubs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (v == null) {
			v = inflater.inflate(R.layout.row_edit_article_group, null);
			viewHolder = new ViewHolder();
			viewHolder.title = (TextView) v.findViewById(R.id.desc);
			viewHolder.desc = (TextView) v.findViewById(R.id.limb);
			viewHolder.extra = (TextView) v.findViewById(R.id.main);
			viewHolder.img = (ImageView) v.findViewById(R.id.clear_user);
			viewHolder.comment_flag = (ImageView) v.findViewById(R.id.left_img);
			viewHolder.distance = (TextView) v.findViewById(R.id.leaf);
			v.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) v.getTag();
		}
		// Reset first because a recycled row may still carry the GONE state set for an earlier
		// item that had no comments.
		viewHolder.comment_flag.setVisibility(View.VISIBLE);
		PubEntity pub = pubs.get(position);
		viewHolder.title.setText(pub.article.title);
		viewHolder.desc.setText(pub.article.desc);
		String info = "";

		// A count of zero leaves the text empty and hides the comment icon; a count of 5 shows
		// "5".
		if (pub.article.commentCount != 0) {
			info += pub.article.commentCount;
		} else {
			viewHolder.comment_flag.setVisibility(View.GONE);
		}
		viewHolder.extra.setText(info);
		if (CommonUtil.isBlank(pub.article.thumbnailUrl)) {
			viewHolder.img.setVisibility(View.GONE);
		} else {
			viewHolder.img.setVisibility(View.VISIBLE);
			fb.display(viewHolder.img, pub.article.thumbnailUrl);
		}
		// Hidden by default and shown only when the check below passes; INVISIBLE rather than GONE
		// keeps the row's layout stable.
		viewHolder.distance.setVisibility(View.INVISIBLE);
		// The user's location counts as unknown when its latitude or longitude is exactly 0; the
		// item's coord strings must be non-blank and must parse as numbers, since Double.valueOf
		// throws otherwise.
		if (bdLocation != null && !CommonUtil.isBlank(pub.article.coord.lat) && !CommonUtil.isBlank(pub.article.coord.longa) && bdLocation.getLatitude() != 0 &&
				bdLocation.getLongitude() != 0){
			viewHolder.distance.setVisibility(View.VISIBLE);
			float[] results = new float[1];
			// distanceBetween writes the distance in meters into results[0].
			Location.distanceBetween(Double.valueOf(pub.article.coord.lat), Double.valueOf(pub.article.coord.longa), bdLocation.getLatitude(), bdLocation.getLongitude(), results);
			// From 1000 m up the distance is shown in km, rounded half-up to one decimal (1534 m
			// becomes 1.5 km); below that it is shown in meters (823.46 becomes 823.5 m).
			if(results[0] >= 1000) {
				BigDecimal bigDecimal = new BigDecimal(results[0]/1000);
				float kilometer = bigDecimal.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
				viewHolder.distance.setText(kilometer + " km");
			} else {
				BigDecimal bigDecimal = new BigDecimal(results[0]);
				float meter = bigDecimal.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
				viewHolder.distance.setText(meter + " m");
			}
		}
		setClickListener(v,pub);
		return v;
	}

	static class ViewHolder {
		TextView title;
		TextView desc;
		TextView extra;
		ImageView img;
		ImageView comment_flag;
		TextView distance;
	}
}
