/*
 * Lets the user pick one of the system avatars as their own. onCreate shows a progress dialog and
 * fetches the avatar list on a worker thread. The parsed ids and HeadEntity items are swapped in
 * on the main thread, and then a TASK_LOAD_HEADS message refreshes the grid. Tapping a cell sends
 * that avatar's id with a PUT on another worker thread, and TASK_SET_HEAD reports the outcome and
 * leaves the page on success. Every result returns through the one Handler, which also closes the
 * shared progress dialog.
 */
package com.melvalor.xuanwen;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvalor.xuanwen.entity.HeadEntity;
import com.melvalor.xuanwen.http.APIHttpClientConnection;
import com.melvalor.xuanwen.http.APIUrls;
import com.test.R;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.tsz.afinal.FinalBitmap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择头像：列出系统头像，点击后设为自己的头像
 */
public class HeadSelectActivity extends BaseActivity {

	private static final String TAG = "HeadSelectActivity";

	/**
	 * Message codes that tell handleMessage which background task produced the ResultData in
	 * msg.obj.
	 */
	private static final int TASK_LOAD_HEADS = 100;
	private static final int TASK_SET_HEAD = 200;

	private ProgressDialog progressDialog = null;

	private FinalBitmap fb = null;

	private HeadAdapter adapter = null;

	/**
	 * Set before a PUT starts and cleared when its result is handled, so taps made during a
	 * submission are ignored. It is only touched on the main thread.
	 */
	private boolean is_submitting = false;

	/** 系统头像的id */
	private List<String> ids = new ArrayList<String>();

	/**
	 * Parallel to ids: grid cell i shows heads[i] and submits ids[i], so the two lists must always
	 * be replaced together.
	 */
	private List<HeadEntity> heads = new ArrayList<HeadEntity>();

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			ResultData data = (ResultData) msg.obj;
			switch (msg.what) {
			case TASK_LOAD_HEADS:
				if (ResultManager.isOk(data)) {
					adapter.notifyDataSetChanged();
				} else {
					ToastUtils.showShort(getApplicationContext(), data.getMessage());
				}
				break;
			case TASK_SET_HEAD:
				is_submitting = false;
				if (ResultManager.isOk(data)) {
					ToastUtils.showShort(getApplicationContext(), "头像设置成功");
					onBackPressed();
				} else {
					ToastUtils.showShort(getApplicationContext(), data.getMessage());
				}
				break;
			}
			// Runs after either task, so the dialog closes on success and on failure alike.
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_headselect);

		findViewById(R.id.top_panel).setVisibility(View.GONE);
		((TextView) findViewById(R.id.desc)).setText("选择头像");
		findViewById(R.id.page).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		fb = FinalBitmap.create(this);
		progressDialog = new ProgressDialog(this);

		adapter = new HeadAdapter();
		GridView grid = (GridView) findViewById(R.id.acc_head_grid);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The grid position indexes ids, which lines up with the adapter's heads because
				// both lists are filled in the same loop.
				setHead(ids.get(position));
			}
		});

		progressDialog.setMessage("正在加载...");
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				ResultData data = APIHttpClientConnection.get(APIUrls.URL_GET_ALL_SYSHEAD, getApplicationContext());
				if (ResultManager.isOk(data)) {
					try {
						// data.getData() is expected to be a JSON array string. Each element
						// supplies an "id" (empty string if absent) and the avatar URLs.
						JSONArray array = new JSONArray((String) data.getData());
						final List<String> _ids = new ArrayList<String>();
						final List<HeadEntity> _heads = new ArrayList<HeadEntity>();
						for (int i = 0; i < array.length(); i++) {
							JSONObject json = array.getJSONObject(i);
							_ids.add(json.optString("id"));
							_heads.add(HeadEntity.getInstanceFromJson(json));
						}
						// 列表在主线程中替换
						handler.post(new Runnable() {
							@Override
							public void run() {
								ids = _ids;
								heads = _heads;
							}
						});
					} catch (JSONException e) {
						// On a parse error the old lists stay in place and the failure result is
						// sent instead, so the handler toasts the parse message.
						data = ResultManager.createFailData("头像列表解析错误");
					}
				}
				Message msg = new Message();
				msg.what = TASK_LOAD_HEADS;
				msg.obj = data;
				handler.sendMessage(msg);
			}
		}).start();
	}

	/**
	 * 设置头像
	 */
	private void setHead(final String head_id) {
		// Drops repeat taps while one PUT is still pending.
		if (!is_submitting) {
			is_submitting = true;
			progressDialog.setMessage("正在设置头像...");
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
			new Thread(new Runnable() {
				@Override
				public void run() {
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("head", head_id);
					// The chosen id goes in the "head" parameter. The result is delivered as
					// TASK_SET_HEAD whether or not the request succeeded.
					ResultData data = APIHttpClientConnection.put(APIUrls.URL_GET_MY_HEAD, params, getApplicationContext());
					Message msg = new Message();
					msg.what = TASK_SET_HEAD;
					msg.obj = data;
					handler.sendMessage(msg);
				}
			}).start();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.zoom_enter, R.anim.push_right_out);
	}

	/**
	 * Grid adapter over heads. Each item id is simply its position.
	 */
	private class HeadAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return heads.size();
		}

		@Override
		public Object getItem(int position) {
			return heads.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.row_headselect_item, null);
			}
			ImageView image = (ImageView) convertView.findViewById(R.id.acc_head_image);
			// Resets to the default picture first, so a recycled cell does not show the previous
			// avatar while head100 loads.
			image.setImageResource(R.drawable.acc_head_default);
			fb.display(image, heads.get(position).head100);
			return convertView;
		}
	}
}
