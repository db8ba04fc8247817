/*
 * Lets the user pick which channel leaves an article is submitted to, then submits it to each. The
 * leaves are grouped under limbs, shown in an expandable list. initData fetches the limbs and the
 * article's earlier submission records on a worker thread, and the handler then refreshes the list
 * on the main thread. Tapping a leaf toggles it in selected_leafs, but only if isPubed and
 * isCompare allow it. submit sends a snapshot of that selection through createPub on another
 * worker and adds each new record to records. records is also the list handed to
 * PubRecordActivity.
 */
package com.melvalor.xuanwen;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvalor.manager.AppChannelManager;
import com.melvalor.xuanwen.entity.LeafEntity;
import com.melvalor.xuanwen.entity.LimbEntity;
import com.melvalor.xuanwen.entity.PubEntity;
import com.melvalor.xuanwen.entity.PubRecordEntity;
import com.test.R;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeafSelectActivity extends BaseActivity {

	private static final String TAG = "LeafSelectActivity";
	/**
	 * Message codes that tell the handler which worker produced the ResultData in msg.obj.
	 */
	private static final int TASK_LOAD_DATA = 100;
	private static final int TASK_SUBMIT = 200;

	/**
	 * Set by submit before its worker starts and cleared when the TASK_SUBMIT result arrives, so a
	 * second tap on submit while uploading does nothing.
	 */
	private boolean is_uploading = false;

	private String article_id = "";
	private String article_type = "";

	private ExpandableListView lv = null;
	private View progress = null;
	private ProgressDialog progressDialog = null;
	/**
	 * Group data for the adapter; the load worker replaces the whole list with the one returned by
	 * getLimbs.
	 */
	private List<LimbEntity> limbs = new ArrayList<LimbEntity>();
	/**
	 * Leaves currently ticked; rows and group counters compare against it with equals, and toggles
	 * remove or add the same objects.
	 */
	private List<LeafEntity> selected_leafs = new ArrayList<LeafEntity>();
	// Written by the workers while the rows read it, so a change never disturbs a read.
	private List<PubRecordEntity> records = new CopyOnWriteArrayList<PubRecordEntity>();
	private LimbLeafAdapter adapter = new LimbLeafAdapter();

	/**
	 * Receives worker results on the main thread, which is the only place the list, dialog and
	 * spinner are touched.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			ResultData rdata = (ResultData) msg.obj;
			switch (msg.what) {
			case TASK_LOAD_DATA:
				if (ResultManager.isOk(rdata)) {
					adapter.notifyDataSetChanged();
					// Opens the first limb once data arrives.
					lv.expandGroup(0);
				} else {
					ToastUtils.showLong(getApplicationContext(), rdata.getMessage());
					// A failed load of either the limbs or the records closes the screen after
					// showing the server message.
					onBackPressed();
				}
				break;
			case TASK_SUBMIT:
				is_uploading = false;
				if (ResultManager.isOk(rdata)) {
					ToastUtils.showLong(getApplicationContext(), "投稿成功");
					// Clearing before opening the record screen means the list shows no ticks when
					// the user comes back.
					selected_leafs.clear();
					openRecordActivity();
				} else {
					ToastUtils.showLong(getApplicationContext(), rdata.getMessage());
				}
				adapter.notifyDataSetChanged();
				break;
			}
			// Runs for both tasks, so the dialog and the inline spinner are hidden on success and
			// on failure alike.
			if(progressDialog.isShowing())
				progressDialog.dismiss();
			progress.setVisibility(View.GONE);
		}
	};

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.zoom_enter, R.anim.push_right_out);
	}

	/**
	 * The records request runs only after getLimbs succeeds, and its result replaces rdata. So the
	 * message carries whichever call came last: a failing getLimbs, or the getPubRecord result.
	 */
	private void initData() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				ResultData rdata = AppChannelManager.getInstance(getApplicationContext()).getLimbs();
				if (ResultManager.isOk(rdata)) {
					limbs = (List<LimbEntity>) rdata.getData();
					rdata = AppChannelManager.getInstance(getApplicationContext()).getPubRecord(article_id);
					if (ResultManager.isOk(rdata)) {
						try {
							// The records payload is a JSON array string. A parse error stops
							// adding records but leaves rdata successful, so the list still shows
							// with the records read so far.
							JSONArray jarray = new JSONArray((String) rdata.getData());
							for (int i = 0; i < jarray.length(); i++) {
								JSONObject jobj = jarray.optJSONObject(i);
								PubRecordEntity entity = PubRecordEntity.getInstanceFromJson(jobj);
								records.add(entity);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				Message msg = new Message();
				msg.what = TASK_LOAD_DATA;
				msg.obj = rdata;
				handler.sendMessage(msg);
			}
		}).start();
	}

	private void initView() {
		progressDialog = new ProgressDialog(this);
		lv = (ExpandableListView) findViewById(R.id.list);
		lv.setAdapter(adapter);
		lv.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// The click is refused in this order: read-only leaf, leaf already submitted, then
				// type mismatch. Only a leaf passing all three is toggled.
				LeafEntity leaf = limbs.get(groupPosition).leafs.get(childPosition);
				if (leaf.isReadOnly) {
					ToastUtils.showShort(getApplicationContext(), "该频道不允许投稿");
				} else {
					if (isPubed(leaf.id)) {
						ToastUtils.showShort(getApplicationContext(), "该频道已投稿");
					} else {
						if (isCompare(leaf.c_type.systitle)) {
							if (selected_leafs.contains(leaf)) {
								selected_leafs.remove(leaf);
							} else {
								selected_leafs.add(leaf);
							}
							adapter.notifyDataSetChanged();
						} else {
							ToastUtils.showShort(getApplicationContext(), "投稿类型不符");
						}
					}
				}
				// Returning true marks the click as handled.
				return true;
			}
		});
		findViewById(R.id.page).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		findViewById(R.id.top_panel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
		findViewById(R.id.video).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openRecordActivity();
			}
		});
		progress = findViewById(R.id.like);
	}

	/**
	 * A leaf type matches when it is "zonghe" or equals the article_type extra. For example, with
	 * article_type "video", the types "zonghe" and "video" pass and "text" fails.
	 */
	private boolean isCompare(String type) {
		boolean flag = false;
		if (type.equals("zonghe") || article_type.equals(type)) {
			flag = true;
		}
		return flag;
	}

	/**
	 * Linear scan over records by leaf_id; it also sees records added by submit, so a leaf just
	 * submitted becomes unselectable.
	 */
	private boolean isPubed(String leaf_id) {
		boolean flag = false;
		for (PubRecordEntity entity : records) {
			if (entity.leaf_id.equals(leaf_id)) {
				flag = true;
				break;
			}
		}
		return flag;
	}

	private void openRecordActivity() {
		Intent intent = new Intent(this, PubRecordActivity.class);
		// Records are passed as an Object array extra.
		intent.putExtra("record", records.toArray());
		startActivity(intent);
		overridePendingTransition(R.anim.push_right_in, R.anim.zoom_exit);
	}

	private void submit() {
		// An empty selection does nothing at all: no dialog and no message.
		if (selected_leafs.size() > 0 && !is_uploading) {
			
			is_uploading = true;
			progressDialog.setMessage("正在投稿...");
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
			// The leaves selected now are sent; taps made while the upload runs do not change them.
			final List<LeafEntity> leafs = new ArrayList<LeafEntity>(selected_leafs);
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Starts as a failure, so if no leaf in the snapshot passes the checks the
					// handler reports the "no channel selected" message.
					ResultData rdata = ResultManager.createFailData("未选择频道");
					for (LeafEntity leaf : leafs) {
						// The checks are repeated because the group checkbox adds every leaf of a
						// limb without them; such leaves are skipped here.
						if (!leaf.isReadOnly && !isPubed(leaf.id) && isCompare(leaf.c_type.systitle)) {
							rdata = AppChannelManager.getInstance(getApplicationContext()).createPub(article_id, leaf.id);
							// On the first failed createPub the loop stops and that failure is
							// reported. Leaves already sent keep their new records. For example,
							// with three leaves and the second failing, one record is added and
							// the third is never tried.
							if (ResultManager.isOk(rdata)) {
								try {
									PubEntity entity = PubEntity.getInstanceFromJson(new JSONObject((String) rdata.getData()));
									PubRecordEntity pub = new PubRecordEntity();
									pub.ctime = entity.getCtime();
									pub.leaf = leaf.title;
									pub.leaf_id = leaf.id;
									pub.limb = leaf.limb.title;
									pub.pub_id = entity.pubId;
									pub.utime = entity.getUtime();
									// Inserted at index 0 so the newest submission comes first.
									records.add(0, pub);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							} else
								break;
						}
					}

					Message msg = new Message();
					msg.what = TASK_SUBMIT;
					msg.obj = rdata;
					handler.sendMessage(msg);
				}
			}).start();
		}
	}
	

	/**
	 * getChild and getGroup return null; each row reads limbs and selected_leafs directly by
	 * position.
	 */
	private class LimbLeafAdapter extends BaseExpandableListAdapter {

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			// Reuses ShareSelectActivity's holder type and caches it in the row's default tag.
			ShareSelectActivity.ViewHolder holder = null;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.row_sm_channel_item, null);
				holder = new ShareSelectActivity.ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.time);
				holder.flag = (ImageView) convertView.findViewById(R.id.line);
				convertView.setTag(holder);
			} else {
				holder = (ShareSelectActivity.ViewHolder) convertView.getTag();
			}
			final LeafEntity leaf = limbs.get(groupPosition).leafs.get(childPosition);
			holder.name.setText(leaf.title);
			// Each row resets the icon and visibility because recycled views keep the previous
			// leaf's state.
			holder.flag.setImageResource(R.drawable.s_sea);
			holder.flag.setVisibility(View.VISIBLE);
			for (int i = 0; i < selected_leafs.size(); i++) {
				if (selected_leafs.get(i).equals(leaf)) {
					holder.flag.setImageResource(R.drawable.s_dust);
					break;
				}
			}
			// The marker is hidden for leaves the click handler would refuse, using the same three
			// checks.
			if (leaf.isReadOnly || isPubed(leaf.id) || !isCompare(leaf.c_type.systitle)) {
				holder.flag.setVisibility(View.GONE);
			}
			// Group and child positions are stored under view ids as keys; group rows store -1 as
			// the child position.
			convertView.setTag(R.id.time, groupPosition);
			convertView.setTag(R.id.sun_reduce, childPosition);
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return limbs.get(groupPosition).leafs.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return null;
		}

		@Override
		public int getGroupCount() {
			return limbs.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			// Group rows are inflated afresh each time, not recycled.
			convertView = getLayoutInflater().inflate(R.layout.row_group_select, null);
			((TextView) convertView.findViewById(R.id.time)).setText(limbs.get(groupPosition).title);

			// Counts selected leaves whose limb equals this group, shown against its size. For
			// example, 2 selected of 5 leaves shows "2/5".
			int sum = 0;
			for (LeafEntity leaf : selected_leafs) {
				if (leaf.limb.equals(limbs.get(groupPosition)))
					sum++;
			}
			((TextView) convertView.findViewById(R.id.sun_reduce)).setText(sum + "/" + limbs.get(groupPosition).leafs.size());

			convertView.setTag(R.id.time, groupPosition);
			convertView.setTag(R.id.sun_reduce, -1);

			final ImageView check = (ImageView) convertView.findViewById(R.id.line);
			check.setVisibility(View.VISIBLE);
			check.setImageResource(R.drawable.s_sea);
			final LimbEntity limb = limbs.get(groupPosition);
			if (limb.leafs.size() > 0) {
				convertView.findViewById(R.id.light_value).setVisibility(View.VISIBLE);
				// The tick shows only when every leaf of the limb is selected; a limb with no
				// leaves never gets the checkbox handler.
				if (selected_leafs.containsAll(limbs.get(groupPosition).leafs)) {
					check.setImageResource(R.drawable.s_dust);
				}
				convertView.findViewById(R.id.line).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (selected_leafs.containsAll(limb.leafs)) {
							selected_leafs.removeAll(limb.leafs);
						} else {
							// Removing before adding keeps a partly selected limb from holding
							// duplicate entries.
							selected_leafs.removeAll(limb.leafs);
							selected_leafs.addAll(limb.leafs);
						}
						notifyDataSetChanged();
					}
				});
			}
			// The expand state is read at bind time, so the expand and collapse callbacks below
			// call notifyDataSetChanged to redraw the indicator.
			if (lv.isGroupExpanded(groupPosition)) {
				((ImageView) convertView.findViewById(R.id.slidingmenumain)).setImageResource(R.drawable.ic_launcher);
			} else {
				((ImageView) convertView.findViewById(R.id.slidingmenumain)).setImageResource(R.drawable.ic_info);
			}
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public void onGroupCollapsed(int groupPosition) {
			super.onGroupCollapsed(groupPosition);
			notifyDataSetChanged();
		}

		@Override
		public void onGroupExpanded(int groupPosition) {
			super.onGroupExpanded(groupPosition);
			notifyDataSetChanged();
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_leafselect);
		// initView must run before initData because the handler uses lv, progress and
		// progressDialog when the load result arrives.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			article_id = bundle.getString("article_id");
			article_type = bundle.getString("article_type");
			initView();
			initData();
		} else {
			// Without extras there is no article to submit, so the screen closes at once.
			onBackPressed();
		}
	}
}
