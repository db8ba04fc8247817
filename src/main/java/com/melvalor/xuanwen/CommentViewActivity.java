/*
 * Shows one comment passed as JSON under the "comment" extra: the author's first name, its time,
 * its text, then one row per audio, image and video attachment. All rows use the same item layout
 * and are added to one LinearLayout in that order. Audio and video rows open VideoPlayerActivity
 * with the resource URL under the "video" key. Images and video thumbnails load through a
 * FinalBitmap whose displayer crops each bitmap to the screen width at a 4:3 ratio. If the extra
 * is missing or invalid JSON, no comment content is shown.
 */
package com.melvalor.xuanwen;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvalor.xuanwen.entity.CommentEntity;
import com.melvalor.xuanwen.entity.ResourceEntity;
import com.test.R;
import com.wgf.util.BitmapUtil;
import com.wgf.util.CommonUtil;
import com.wgf.util.LogUtil;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.bitmap.core.BitmapDisplayConfig;
import net.tsz.afinal.bitmap.display.Displayer;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentViewActivity extends BaseActivity {
	private final static String TAG="CommentViewActivity";
	
	/**
	 * Parsed from the extra; it stays null when parsing doesn't happen or fails, and
	 * initCommentLayoutShow runs only after it is set.
	 */
	private CommentEntity comment=null;
	
	private LinearLayout comment_file_layout=null;
	
	private FinalBitmap fb=null;
	
	/**
	 * Needs comment and fb set first; it adds the text, then audio, image and video rows in that
	 * fixed order.
	 */
	private void initCommentLayoutShow(){
		comment_file_layout=(LinearLayout) findViewById(R.id.top_function);
		
		TextView tv=new TextView(this);
		tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		tv.setText(comment.content);
		comment_file_layout.addView(tv);
		
		for (ResourceEntity audio : comment.audios) {
			ViewGroup item=(ViewGroup) getLayoutInflater().inflate(R.layout.row_common_kaoke_item, null);
			// The entity is stored as the row's tag so the listener can read which audio was
			// tapped.
			item.setTag(audio);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ResourceEntity entity=(ResourceEntity) v.getTag();
					
					Bundle bundle=new Bundle();
					bundle.putString("video", entity.url);
					openActivity(VideoPlayerActivity.class, bundle);
					overridePendingTransition(R.anim.push_left_in, R.anim.zoom_exit);
				}
			});
			ImageView image=(ImageView) item.findViewById(R.id.clear_user);
			// Audio rows have no picture, so the image view is half the screen width by 48 dp and
			// filled with a flat colour; on a 1080 px wide screen it is 540 px wide.
			RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels/2, CommonUtil.dip2px(getApplicationContext(), 48.0F));
			image.setLayoutParams(params);
			// 音频项用颜色区分
			image.setBackgroundColor(Color.parseColor("#ededed"));
			comment_file_layout.addView(item);
		}
		
		for (ResourceEntity image_f : comment.images) {
			ViewGroup item=(ViewGroup) getLayoutInflater().inflate(R.layout.row_common_kaoke_item, null);
			ImageView image=(ImageView) item.findViewById(R.id.clear_user);
			// Image rows get no click listener; the custom displayer resizes the view once the
			// bitmap loads.
			fb.display(image, image_f.url);
			comment_file_layout.addView(item);
		}
		
		for (ResourceEntity video : comment.videos) {
			ViewGroup item=(ViewGroup) getLayoutInflater().inflate(R.layout.row_common_kaoke_item, null);
			item.setTag(video);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ResourceEntity entity=(ResourceEntity) v.getTag();
					
					Bundle bundle=new Bundle();
					bundle.putString("video", entity.url);
					openActivity(VideoPlayerActivity.class, bundle);
					overridePendingTransition(R.anim.push_left_in, R.anim.zoom_exit);
				}
			});
			ImageView image=(ImageView) item.findViewById(R.id.clear_user);
			item.findViewById(R.id.space).setVisibility(View.VISIBLE);
			// The row shows the thumbnail, while a click plays entity.url.
			fb.display(image, video.thumbnail);
			comment_file_layout.addView(item);
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.zoom_enter, R.anim.push_right_out);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_commentview);
		
		// 图片加载
		fb=FinalBitmap.create(this);
		
		fb.configDisplayer(new Displayer() {
			@Override
			public void loadCompletedisplay(View imageView, Bitmap bitmap,BitmapDisplayConfig config) {
				// Height is three quarters of the screen width in integer arithmetic, so 1080 px
				// gives 810 px; CROP scaling fills that box, and the view's layout params are
				// replaced to match.
				int width=getResources().getDisplayMetrics().widthPixels;
				int height=width*3/4;
				
				Bitmap b=BitmapUtil.createScaledBitmap(bitmap, width, height,BitmapUtil.ScalingLogic.CROP);
				
				RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(width, height);
				((ImageView) imageView).setLayoutParams(params);
				((ImageView) imageView).setImageBitmap(b);
			}
			
			@Override
			public void loadFailDisplay(View arg0, Bitmap arg1) {
			}
		});
		
		Bundle bundle=getIntent().getExtras();
		if(bundle!=null){
			try {
				// Only JSONException is caught; it is logged, and the screen keeps its layout
				// without comment content.
				comment=CommentEntity.getInstanceFromJson(new JSONObject(bundle.getString("comment")));
				
				((TextView) findViewById(R.id.time)).setText(comment.master.firstname);
				
				((TextView) findViewById(R.id.comment_files)).setText(CommonUtil.getShowValue(comment.getCtime()));
				initCommentLayoutShow();
			} catch (JSONException e) {
				LogUtil.e(TAG, e.getMessage());
			}
		}
		
		findViewById(com.melvalor.kaoke.a69.R.id.separation_line).setVisibility(View.GONE);
		
		findViewById(R.id.top_panel).setVisibility(View.GONE);
		
		findViewById(R.id.page).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommentViewActivity.this.onBackPressed();
			}
		});
	}
}
