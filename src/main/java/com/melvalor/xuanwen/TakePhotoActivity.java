/*
 * Shows the leaves of one limb as swipeable pages, each a WaterFallFragment keyed by its leaf id,
 * and lets the user send a photo to the current leaf from the camera or the gallery. onCreate
 * finds the starting leaf from the "leaf_id" extra and takes its limb's leaf list and index, then
 * initView builds the pager, tab indicator and upload button. Page selection keeps cur_leaf,
 * cur_index and the title in step. onActivityResult turns a capture or a pick into an image path
 * and hands it, with the leaf id, to NewTakePhotoActivity. The camera target path survives
 * recreation through the saved instance state.
 */
package com.melvalor.xuanwen;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.melvalor.manager.AppChannelManager;
import com.melvalor.xuanwen.entity.LeafEntity;
import com.melvalor.xuanwen.entity.LimbEntity;
import com.melvalor.xuanwen.fragment.WaterFallFragment;
import com.melvalor.xuanwen.test.DialogManager;
import com.test.R;
import com.viewpagerindicator.TabPageIndicator;
import com.wgf.activity.BaseFragmentActivity;
import com.wgf.util.ToastUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class TakePhotoActivity extends BaseFragmentActivity
{
	private static final String TAG = "TakePhotoActivity";
	/**
	 * Request codes that onActivityResult uses to tell a camera capture from a gallery pick.
	 */
	private static final int ACTIVITY_RESULT_TAKE_PHOTO = 100;
	private static final int ACTIVITY_RESULT_IMG = 200;

	/**
	 * Target file given to the camera; onActivityResult reads the path from here, not from the
	 * result Intent, so it is saved in onSaveInstanceState.
	 */
	private String take_photo_path = "";
	private int cur_index = -1;
	/**
	 * Last ViewPager scroll state, read by onPageScrolled to tell a user drag from settling; -1
	 * until the first state change.
	 */
	private int scroll_state = -1;

	private TabPageIndicator title_vpi = null;
	private ViewPager vp = null;
	private TextView title = null;
	
	private LeafFragmentPagerAdapter adapter = null;
	/**
	 * One page per entry in leafs. getCount reads leafs directly, so leafs must be set before
	 * setAdapter, which onCreate does before calling initView.
	 */
	private class LeafFragmentPagerAdapter extends FragmentStatePagerAdapter {

        public LeafFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
        	return leafs.size();
        }

        @Override
        public Fragment getItem(int position) {
        	// The leaf id is stored as a String and parsed here; a non-numeric id throws
        	// NumberFormatException.
        	return WaterFallFragment.newInstance(Integer.valueOf(leafs.get(position).id));
        }

        @Override
        public CharSequence getPageTitle(int position) {
        	return leafs.get(position).title;
        }
	}

	private void initView()
	{
		title = (TextView)findViewById(R.id.desc);
		
		findViewById(R.id.loading_bar).setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// A read-only leaf gets a toast instead of the gallery/camera chooser.
				if(cur_leaf.isReadOnly) {
					ToastUtils.showLong(getApplicationContext(), "该频道不允许投稿");
				} else {
					DialogManager.createDialog(TakePhotoActivity.this, new DialogManager.DialogClickListener()
					{
						@Override
						public void onClick()
						{
							pickPhoto();
						}
					}, "选择手机相册图片", new DialogManager.DialogClickListener()
					{
						@Override
						public void onClick()
						{
							takePhoto();
						}
					}, "拍照", null, null);
				}
			}
		});

		adapter = new LeafFragmentPagerAdapter(getSupportFragmentManager());
		vp = (ViewPager)findViewById(R.id.ciyt_info);
        vp.setAdapter(adapter);
        title_vpi = (TabPageIndicator) findViewById(R.id.loading_icon);
        title_vpi.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
				scroll_state = state;
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Dragging past the first page leaves the screen
				if (position == 0 && positionOffset == 0.0 && positionOffsetPixels == 0) {
					// A drag while resting exactly on page 0 can only pull further left, so it is
					// treated as a back swipe and closes the screen.
					if (scroll_state == ViewPager.SCROLL_STATE_DRAGGING &&
					leafs.size() > 0) {
						onBackPressed();
					}
				}
			}
			@Override
            public void onPageSelected(int position) {
				// Keeps the leaf used by the upload button and onActivityResult in step with the
				// visible page.
				cur_leaf = leafs.get(position);
				cur_index = position;
				title.setText(cur_leaf.title);
			}
		});
		// Opens the indicator on the leaf passed in; cur_index is -1 if that leaf was not found in
		// its limb's list.
		title_vpi.setViewPager(vp, cur_index);

		// Sets the title for the starting leaf, since the listener above only updates it when a
		// page is selected.
		title.setText(cur_leaf.title);
	}

	private void pickPhoto()
	{
		Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, ACTIVITY_RESULT_IMG);
	}

	private void takePhoto()
	{
		String state = Environment.getExternalStorageState();
		if (!state.equals(Environment.MEDIA_MOUNTED))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("需要SD卡");
			builder.setMessage("上传媒体需要已装载的 SD 卡。");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.dismiss();
				}
			});
			builder.setCancelable(true);
			builder.create().show();
		}
		else
		{
			// Fixed file name, so each capture overwrites the previous temporary photo.
			take_photo_path = Environment.getExternalStorageDirectory() + File.separator + "Xuanwen" + File.separator + "Camera" + File.separator + "XWtemp.jpg";
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			Uri uri = Uri.fromFile(new File(take_photo_path));
			intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			File path = new File(take_photo_path).getParentFile();
			if (!path.exists())
			{
				// If the folder cannot be made, the failure is only logged and the camera is still
				// launched.
				if (!path.mkdirs())
				{
					try
					{
						throw new IOException("Path to file could not be created.");
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
			startActivityForResult(intent, ACTIVITY_RESULT_TAKE_PHOTO);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored, so nothing opens.
		if (resultCode == RESULT_OK)
		{
			Bundle b = new Bundle();
			// Every path handed on is paired with the id of the leaf showing when the result
			// arrives.
			b.putString("leaf_id", cur_leaf.id);
			switch (requestCode)
			{
			case ACTIVITY_RESULT_TAKE_PHOTO:
				b.putString("imgpath", take_photo_path);
				openActivity(NewTakePhotoActivity.class, b);
				break;
			case ACTIVITY_RESULT_IMG:
				// The path comes from the DATA column of the first row. A picker that answers no
				// URI, or a provider with no cursor, row, DATA column or path for it, opens nothing.
				Uri uri = data == null ? null : data.getData();
				Cursor cursor = uri == null ? null : getContentResolver().query(uri, null, null, null, null);
				int column = cursor == null || !cursor.moveToFirst() ? -1 : cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				if (column >= 0 && !cursor.isNull(column))
				{
					b.putString("imgpath", cursor.getString(column));
					openActivity(NewTakePhotoActivity.class, b);
				}
				break;
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		overridePendingTransition(R.anim.zoom_enter, R.anim.push_right_out);
	}

	private LimbEntity limb = null;
	private List<LeafEntity> leafs =  null;
	private LeafEntity cur_leaf = null;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_videolist);
		final Bundle b = getIntent().getExtras();
		if (b != null)
		{
			String leaf_id = b.getString("leaf_id");
			// A screen recreated while the camera ran goes on with its photo path.
			if (savedInstanceState != null)
			{
				take_photo_path = savedInstanceState.getString("take_photo_path");
			}
			// The leaf list, index and title all come from this lookup, so a null leaf here fails
			// on the next line.
			cur_leaf = AppChannelManager.getInstance(getApplicationContext()).getLeafEntityById(leaf_id);
			limb = cur_leaf.limb;
			leafs = limb.leafs;
			cur_index = leafs.indexOf(cur_leaf);
			initView();
		}
		else
		{
			// Without extras the screen closes at once and initView never runs.
			onBackPressed();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Pairs with the restore in onCreate so a photo path set before the camera opened is not
		// lost.
		outState.putString("take_photo_path", take_photo_path);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
	}
}
