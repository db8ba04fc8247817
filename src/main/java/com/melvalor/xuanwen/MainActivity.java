/*
 * Runs the main screen: it lists channels as limbs, each followed by its leaves, and wires the
 * feature entry buttons. loadChannel fetches channels on a worker thread, from the cache or forced
 * by the refresh button. handleMessage flattens the result into rows for ChannelAdapter. Tapping a
 * leaf opens its content page with the leaf's id. onCreate also starts MainService and registers a
 * receiver for the "exit" broadcast, which finishes the screen; onDestroy unregisters it.
 */
package com.melvalor.xuanwen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvalor.manager.AppChannelManager;
import com.melvalor.xuanwen.entity.LeafEntity;
import com.melvalor.xuanwen.entity.LimbEntity;
import com.test.R;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalBitmap;

/**
 * 主界面：频道（枝、叶）列表及各功能入口
 */
public class MainActivity extends BaseActivity {

	private static final String TAG = "MainActivity";

	private static final int TASK_LOAD_CHANNEL = 100;

	private TextView title = null;
	private TextView message = null;
	private ChannelAdapter adapter = null;
	private FinalBitmap fb = null;
	/**
	 * Lets only one fetch run at a time. It is set before the thread starts and cleared when the
	 * result is handled, success or not.
	 */
	private boolean is_loading = false;

	/** 枝为LimbEntity，叶为LeafEntity */
	private List<Object> rows = new ArrayList<Object>();

	private BroadcastReceiver exitReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any "exit" broadcast closes this screen through defaultFinish.
			defaultFinish();
		}
	};

	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			ResultData rd = (ResultData) msg.obj;
			switch (msg.what) {
			case TASK_LOAD_CHANNEL:
				is_loading = false;
				// Rows are cleared even on failure, so a failed refresh empties the list and shows
				// the error in message.
				rows.clear();
				if (ResultManager.isOk(rd)) {
					// Flattening example: limb A with leaves a1 and a2, then limb B with leaf b1,
					// gives rows A, a1, a2, B, b1.
					for (LimbEntity limb : (List<LimbEntity>) rd.getData()) {
						rows.add(limb);
						rows.addAll(limb.leafs);
					}
					String appName = AppChannelManager.getInstance(getApplicationContext()).getAppName();
					// The title keeps its layout text when the app name is blank.
					if (!CommonUtil.isBlank(appName)) title.setText(appName);
					message.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
					message.setText("暂无频道");
				} else {
					message.setVisibility(View.VISIBLE);
					message.setText(rd.getMessage());
				}
				adapter.notifyDataSetChanged();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		setSwipeBackEnable(false);

		fb = FinalBitmap.create(this);
		title = (TextView) findViewById(R.id.main_title);
		message = (TextView) findViewById(R.id.main_message);
		adapter = new ChannelAdapter();
		ListView list = (ListView) findViewById(R.id.main_channels);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Limb rows are already disabled through isEnabled; this check also keeps the cast
				// safe.
				if (rows.get(position) instanceof LeafEntity) {
					openLeaf((LeafEntity) rows.get(position));
				}
			}
		});
		findViewById(R.id.main_refresh).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadChannel(true);
			}
		});

		entry(R.id.main_webapps, WebAppListActivity.class);
		entry(R.id.main_recommend, WebRecommendActivity.class);
		entry(R.id.main_weather, WeatherActivity.class);
		entry(R.id.main_contacts, ContactListActivity.class);
		entry(R.id.acc_entry_personal, PersonalCenterActivity.class);
		entry(R.id.acc_entry_setting, SettingActivity.class);
		entry(R.id.main_entry_shares, ShareListActivity.class);
		entry(R.id.art_msglist, MsgListActivity.class);
		entry(R.id.art_newmsg, NewMsgActivity.class);

		startService(new Intent(this, MainService.class));
		// Matches the unregisterReceiver in onDestroy; both must stay paired.
		registerReceiver(exitReceiver, new IntentFilter("exit"));
		loadChannel(false);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(exitReceiver);
		super.onDestroy();
	}

	/** 功能入口：点击打开cls */
	private void entry(int id, final Class<?> cls) {
		findViewById(id).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openActivity(cls);
			}
		});
	}

	/**
	 * Passes the leaf id under "leaf_id" and plays the slide-in transition right after the page
	 * starts.
	 */
	private void openLeaf(LeafEntity leaf) {
		Bundle bundle = new Bundle();
		bundle.putString("leaf_id", leaf.id);
		// 照片墙叶子（类型pubu）打开瀑布流
		openActivity("pubu".equals(leaf.c_type.systitle) ? TakePhotoActivity.class
				: IrregularListContainerFragmentActivity.class, bundle);
		overridePendingTransition(R.anim.push_left_in, R.anim.zoom_exit);
	}

	private void loadChannel(final boolean force) {
		// A second call while a fetch is running is ignored, including a forced refresh.
		if (is_loading) return;
		is_loading = true;
		new Thread() {
			public void run() {
				AppChannelManager manager = AppChannelManager.getInstance(getApplicationContext());
				// force picks getAllForceRefresh and otherwise getLimbs. On success either is
				// expected to carry a list of LimbEntity.
				ResultData rd = force ? manager.getAllForceRefresh() : manager.getLimbs();
				Message msg = new Message();
				msg.what = TASK_LOAD_CHANNEL;
				msg.obj = rd;
				handler.sendMessage(msg);
			}
		}.start();
	}

	class ChannelAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return rows.size();
		}

		@Override
		public Object getItem(int position) {
			return rows.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// Two view types mean limb rows are recycled only into limb rows and leaf rows only
			// into leaf rows, since each type inflates its own layout.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return rows.get(position) instanceof LimbEntity ? 0 : 1;
		}

		@Override
		public boolean isEnabled(int position) {
			// Limb rows act as headers and cannot be clicked.
			return rows.get(position) instanceof LeafEntity;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Object row = rows.get(position);
			boolean isLimb = row instanceof LimbEntity;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(isLimb ? R.layout.row_main_limb : R.layout.row_main_leaf, parent, false);
			}
			TextView titleView = (TextView) convertView.findViewById(R.id.main_row_title);
			TextView descrView = (TextView) convertView.findViewById(R.id.main_row_descr);
			if (isLimb) {
				titleView.setText(((LimbEntity) row).title);
				descrView.setText(((LimbEntity) row).descr);
			} else {
				LeafEntity leaf = (LeafEntity) row;
				titleView.setText(leaf.title);
				descrView.setText(leaf.descr);
				ImageView image = (ImageView) convertView.findViewById(R.id.main_row_image);
				// Resets to the default image before loading the placeholder URL, so a recycled
				// row does not show the old picture.
				image.setImageResource(R.drawable.ic_leaf_default);
				fb.display(image, leaf.placeholder.url);
			}
			return convertView;
		}
	}
}
