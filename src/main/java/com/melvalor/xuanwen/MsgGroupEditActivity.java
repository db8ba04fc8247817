/*
 * Lets the user rename, add and delete article groups, then sends the changes to the server. A
 * worker thread loads the groups, and the handler wraps each one in an ArticleGroupEntityR that is
 * stored in selected. It then draws one editable row per wrapper, plus a final "add" row, into a
 * LinearLayout. Text watchers and delete listeners record each edit as a flag on the wrapper, or
 * move the wrapper into delete. Pressing the save panel runs submit() on another thread, and its
 * result returns through the handler as TASK_SUBMIT_CHANGE, which closes the screen on success.
 */
package com.melvalor.xuanwen;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melvalor.xuanwen.entity.ArticleGroupEntity;
import com.melvalor.xuanwen.test.ArticleManager;
import com.melvalor.xuanwen.test.DialogManager;
import com.test.R;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.CommonUtil;
import com.wgf.util.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MsgGroupEditActivity extends BaseActivity {
	private static final String TAG = "MsgGroupEditActivity";
	private static final int TASK_LOAD_GROUP = 100;
	private static final int TASK_SUBMIT_CHANGE = 200;
	
	ListView lv = null;
	ProgressDialog dialog = null;
	ScrollView sv = null;
	LinearLayout content = null;
	List<ArticleGroupEntity> groups = null;
	/**
	 * Holds wrappers the user confirmed for removal. submit() sends a delete for each one that has
	 * a server id.
	 */
	List<ArticleGroupEntityR> delete = new CopyOnWriteArrayList<ArticleGroupEntityR>();
	/**
	 * Display order matters here: child i of content is the row for selected.get(i), and the "add"
	 * row is always the last child. Both lists are read by submit() on its worker while rows may
	 * still be added or deleted, so each loop there goes over the list as it was when it began.
	 */
	List<ArticleGroupEntityR> selected = new CopyOnWriteArrayList<ArticleGroupEntityR>();
	int pos = -1;
	GroupAdapter adapter = null;
	/**
	 * Receives results from both worker threads on the main thread. msg.obj is always the
	 * ResultData that the worker produced.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			ResultData rd = (ResultData) msg.obj;

			switch (msg.what) {
			case TASK_LOAD_GROUP:
				if (ResultManager.isOk(rd)) { // 加载成功
					// Each wrapper starts with new_name equal to the server title, so its watcher
					// sees no change until the user types.
					groups = (List<ArticleGroupEntity>) rd.getData();
					for (int i = 0; i < groups.size(); i++) {
						ArticleGroupEntityR ar = new ArticleGroupEntityR();
						ar.group = groups.get(i);
						ar.new_name = ar.group.title;
						selected.add(ar);
					}
					adapter = new GroupAdapter();
					lv.setAdapter(adapter);
					initView();
				} else {
					ToastUtils.showShort(getApplicationContext(), rd.getMessage());
				}
				break;
			case TASK_SUBMIT_CHANGE:
				if (ResultManager.isOk(rd)) { // 提交成功
					onBackPressed();
				} else {
					ToastUtils.showShort(getApplicationContext(), rd.getMessage());
				}
				break;
			}
			
			// The dialog is shown only before a save, so after a load it is not showing and
			// nothing is dismissed.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	};

	/**
	 * Builds one group row bound to item. The watcher and the delete listener both hold this same
	 * wrapper, so edits change the entry in selected.
	 */
	private View initRowView(final ArticleGroupEntityR item) {
		ViewGroup rowView = (ViewGroup) getLayoutInflater().inflate(R.layout.row_head_item, null);
		final TextView name = (TextView) rowView.findViewById(R.id.sun_add);
		name.setText(item.new_name);

		TextView num = (TextView) rowView.findViewById(R.id.loading);
		num.setText("已有" + item.group.getArticleNum() + "条收藏");
		final EditText et = (EditText) rowView.findViewById(R.id.time);
		et.setText(item.new_name);
		if (item.group.isDefault) { // 如果是默认分组，则不可修改名称
			et.setEnabled(false);
		}
		et.addTextChangedListener(new MyTextWatcher(item));
		
		rowView.findViewById(R.id.lv).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clearing sets new_name to "" and normally flags RENAME. submit() skips blank
				// names, so a cleared name that is saved leaves the group's title unchanged.
				et.setText(null);
			}
		});
		
		rowView.findViewById(R.id.scrollView1).setOnClickListener(new DeleteClickListener(item));
		
		return rowView;
	}
	
	private void initView() {
		sv = (ScrollView) findViewById(R.id.view1);
		content = (LinearLayout) sv.findViewById(R.id.share);
		
		for (ArticleGroupEntityR item : selected) {
			content.addView(initRowView(item));
		}
		
		final ViewGroup rowView = (ViewGroup) getLayoutInflater().inflate(R.layout.row_hotcomment_item, null);
		rowView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ArticleGroupEntity group = new ArticleGroupEntity();
				ArticleGroupEntityR item = new ArticleGroupEntityR();
				item.group = group;
				item.flag = ArticleGroupEntityR.CREATE;
				selected.add(item);
				
				View rowView = initRowView(item);
				// Inserting before the last child keeps the add row last. With 3 groups, children
				// 0–2 are rows and child 3 is the add row. The new row goes to index 3, the same
				// as its index in selected, and the add row moves to index 4.
				content.addView(rowView, content.getChildCount()-1);
			}
		});
		content.addView(rowView);
	}
	
	/**
	 * 将选中的rowitem,置为修改项
	 */
	class MyTextWatcher implements TextWatcher {
		private ArticleGroupEntityR ar = null;
		public MyTextWatcher(ArticleGroupEntityR e) {
			ar = e;
		}
		
		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		/**
		 * A CREATE row keeps its flag whatever is typed. Otherwise, typing back the original title
		 * resets the flag to NOTHING, so that group is not sent.
		 */
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			ar.new_name = s.toString();
			if (ar.flag == ArticleGroupEntityR.CREATE) return;
			if (!ar.group.title.equals(s.toString())) {
				ar.flag = ArticleGroupEntityR.RENAME;
			} else {
				ar.flag = ArticleGroupEntityR.NOTHING;
			}
		}
	}

	class GroupAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// The extra position is the add row, shown at index selected.size().
			return selected.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView;
			// Rows are inflated fresh on every call, and convertView is not reused.
			if (position == selected.size()) {
				rowView = getLayoutInflater().inflate(R.layout.row_hotcomment_item, null);
				rowView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						ArticleGroupEntity group = new ArticleGroupEntity();
						ArticleGroupEntityR item = new ArticleGroupEntityR();
						item.group = group;
						item.flag = ArticleGroupEntityR.CREATE;
						selected.add(item);
						GroupAdapter.this.notifyDataSetChanged();
					}
				});
			} else {
				rowView = getLayoutInflater().inflate(R.layout.row_head_item, null);
				final ArticleGroupEntityR ar = selected.get(position);
				final TextView name = (TextView) rowView.findViewById(R.id.sun_add);
				name.setText(ar.new_name);

				TextView num = (TextView) rowView.findViewById(R.id.loading);
				num.setText("已有" + ar.group.getArticleNum() + "条收藏");
				final EditText et = (EditText) rowView.findViewById(R.id.time);
				et.setText(ar.new_name);
				if (ar.group.isDefault) { // 如果是默认分组，则不可修改名称
					et.setEnabled(false);
				}
				et.addTextChangedListener(new MyTextWatcher(ar));
				final ViewGroup edit_name = (ViewGroup) rowView.findViewById(R.id.seekBar_light);
				
				rowView.findViewById(R.id.scrollView1).setOnClickListener(new DeleteClickListener(ar));
				// Hides the name label and reveals the edit container for this row.
				rowView.findViewById(R.id.none).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						name.setVisibility(View.INVISIBLE);
						edit_name.setVisibility(View.VISIBLE);
					}
				});
			}
			return rowView;
		}
	}
	
	/**
	 * 删除某行的事件监听
	 */
	class DeleteClickListener implements View.OnClickListener  {
		private ArticleGroupEntityR ar = null;
		public DeleteClickListener(ArticleGroupEntityR e) {
			ar = e;
		}

		@Override
		public void onClick(View v) {
			// Default groups cannot be deleted, matching the disabled name field in their rows.
			if (ar.group.isDefault) {
				ToastUtils.showShort(getApplicationContext(), "无法更改默认分组");
				return;
			}
			
			DialogManager.createDialog(MsgGroupEditActivity.this, new DialogManager.DialogClickListener() {
				public void onClick() {
					// The child index is looked up from selected, so this must run before
					// selected.remove. For example, deleting selected[1] removes child 1, and the
					// later rows then shift down in both.
					content.removeViewAt(selected.indexOf(ar));
					ar.flag = ArticleGroupEntityR.DELETE;
					delete.add(ar);
					selected.remove(ar);
					adapter.notifyDataSetChanged();
				}
			}, "确定要删除吗？");
		}
	}
	
	/**
	 * Runs blocking requests off the main thread. The first failed request ends the run and its
	 * result is returned, so the screen stays open and says why; otherwise the last request's
	 * result. If no request is made, the initial success is returned. Each change the server took
	 * is marked done, so saving again after a failure sends only what is left.
	 */
	private ResultData submit() {
		// Returned unchanged when every flag is NOTHING and delete is empty.
		ResultData rd = ResultManager.createSuccessData(null);
		
		// 添加或重命名分组
		for (ArticleGroupEntityR item : selected) {
			switch (item.flag) {
			case ArticleGroupEntityR.CREATE:
				// Blank names are not sent, and the wrapper keeps its flag.
				if (!CommonUtil.isBlank(item.new_name.trim())) {
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("title", item.new_name);
					rd = ArticleManager.getInstance(this).createGroup(params);
					if (!ResultManager.isOk(rd)) {
						return rd;
					}
					// The row now stands for the group the server made, so it can be renamed or deleted.
					try {
						// The create response is expected to be a JSON string of the new group. A
						// parse error ends the run as a failure, even though the group was already
						// created on the server.
						item.group = ArticleGroupEntity.getInstanceFromJson(new JSONObject((String) rd.getData()));
					} catch (JSONException e) {
						return ResultManager.createFailData(e.getMessage());
					}
					item.flag = ArticleGroupEntityR.NOTHING;
				}
				break;
			case ArticleGroupEntityR.RENAME:
				if (!CommonUtil.isBlank(item.new_name.trim())) {
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("title", item.new_name);
					rd = ArticleManager.getInstance(this).updateGroup(item.group.id, params);
					if (!ResultManager.isOk(rd)) {
						return rd;
					}
					item.flag = ArticleGroupEntityR.NOTHING;
				}
				break;
			}
		}
		// 删除分组
		for (ArticleGroupEntityR item : delete) {
			// Entries with a blank id are skipped. Clearing the id after success means a retry
			// does not delete the same group twice.
			if (!CommonUtil.isBlank(item.group.id)) {
				rd = ArticleManager.getInstance(this).deleteGroup(item.group.id);
				if (!ResultManager.isOk(rd)) {
					return rd;
				}
				item.group.id = null;
			}
		}
		
		return rd;
	}
	
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.zoom_enter, R.anim.push_right_out);
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_editarticlegroup);

		lv = (ListView) findViewById(R.id.list);
		dialog = new ProgressDialog(this);
		
		findViewById(R.id.top_panel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// selected is non-empty whenever any group loaded, so saving with no edits still
				// runs submit(). That sends nothing, returns the initial success, and closes the
				// screen.
				if ((selected.size() > 0) || (delete.size() > 0)) { // 如果有分组被修改
					dialog.setMessage("正在更改分组...");
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();
					new Thread(new Runnable() {
						public void run() {
							ResultData rd = submit();
							Message msg = new Message();
							msg.what = TASK_SUBMIT_CHANGE;
							msg.obj = rd;
							handler.sendMessage(msg);
						}
					}).start();
				}
			}
		});
		findViewById(R.id.page).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		// Loads all groups off the main thread. The handler then fills selected and builds the
		// rows.
		new Thread(new Runnable() {
			@Override
			public void run() {
				ResultData rd = ArticleManager.getInstance(getApplicationContext()).getAll();
				Message msg = new Message();
				msg.what = TASK_LOAD_GROUP;
				msg.obj = rd;
				handler.sendMessage(msg);
			}
		}).start();
	}

	/**
	 * Wraps a group with the name being edited and a pending-action flag. new_name starts as "" so
	 * that trim() in submit() never sees null from construction.
	 */
	class ArticleGroupEntityR {
		public static final int DELETE = 200;
		public static final int CREATE = 400;
		public static final int NOTHING = 300;
		public static final int RENAME = 100;
		
		public ArticleGroupEntity group;
		public String new_name;
		public int flag = NOTHING;
		
		public ArticleGroupEntityR() {
			new_name = "";
		}
	}
}
