/*
 * Lets the user rename, add and delete contact groups, and sends those changes to the server only
 * when they press submit. All groups are loaded on a worker thread and each is wrapped in a
 * `ContactGroupEntityR` that records its pending name and action. Each wrapper gets a row in a
 * LinearLayout, in the same order as `selected`, followed by a trailing "add" row. Typing, adding
 * and deleting only update these wrappers and the `selected`/`delete` lists. Submit runs
 * `submit()` on a worker thread, sending creates and renames first, then deletions, and stopping
 * at the first failure. `handler` shows the outcome and closes the screen on success.
 */
package com.melvalor.xuanwen;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melvalor.xuanwen.entity.ContactGroupEntity;
import com.melvalor.xuanwen.test.ContactManager;
import com.test.R;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.CommonUtil;
import com.wgf.util.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EditContactGroupActivity extends BaseActivity {

	private static final String TAG = "EditContactGroupActivity";
	private ListView lv = null;
	ProgressDialog dialog = null;
	View progress = null;
	private List<ContactGroupEntity> groups = null;
	/**
	 * `msg.what` codes telling `handler` which background task produced the `ResultData` in
	 * `msg.obj`.
	 */
	private static final int TASK_LOAD_CONTACT = 100;
	private static final int TASK_SUBMIT_CHANGE = 200;
	
	/**
	 * Items the user removed, waiting to be deleted on the server during `submit`.
	 */
	List<ContactGroupEntityR> delete = new ArrayList<ContactGroupEntityR>();
	/**
	 * Items currently shown, in the same order as the rows in `content`: row i belongs to
	 * `selected.get(i)`, and the add row is always last.
	 */
	List<ContactGroupEntityR> selected = new ArrayList<ContactGroupEntityR>();
	
	/**
	 * Pairs a group with its unsaved edit: `new_name` is the current text of its field, and `flag`
	 * records the action `submit` should take.
	 */
	class ContactGroupEntityR {
		public ContactGroupEntity group;
		public static final int RENAME = 100;
		public static final int DELETE = 200;
		public static final int NOTHING = 300;
		public static final int CREATE = 400;
		public String new_name = "";
		public int flag = NOTHING;
	}
	
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			ResultData res = (ResultData) msg.obj;
			switch (msg.what) {
			case TASK_LOAD_CONTACT:
				// Each loaded group starts with its own title as `new_name` and flag `NOTHING`, so
				// nothing is sent until the user edits it.
				if (ResultManager.isOk(res)) {
					groups = (List<ContactGroupEntity>) res.getData();
					for (int i = 0; i < groups.size(); i++) {
						ContactGroupEntityR r = new ContactGroupEntityR();
						r.group = groups.get(i);
						r.new_name = r.group.title;
						selected.add(r);
					}
					adapter = new GroupAdapter();
					lv.setAdapter(adapter);
					initView();
					progress.setVisibility(View.GONE);
				} else {
					ToastUtils.showShort(getApplicationContext(), res.getMessage());
				}
				break;
			case TASK_SUBMIT_CHANGE:
				if (ResultManager.isOk(res)) {
					onBackPressed();
				} else {
					ToastUtils.showShort(getApplicationContext(), res.getMessage());
				}
				break;
			default:
				break;
			}
			// Runs after either task; for the load task the dialog was never shown, which is why
			// `isShowing` is checked first.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		};
	};

	ScrollView sv = null;
	LinearLayout content = null;
	GroupAdapter adapter = null;

	/**
	 * Builds one editable row for an item, showing its name and contact count; the default group's
	 * name field is disabled so it cannot be renamed.
	 */
	private View initRowView(final ContactGroupEntityR item) {
		View row = getLayoutInflater().inflate(R.layout.row_head_item, null);
		((TextView)row.findViewById(R.id.sun_add)).setText(item.new_name);
		((TextView)row.findViewById(R.id.loading)).setText("已有" + item.group.contacts.size() + "条联系人");
		final EditText et = (EditText) row.findViewById(R.id.time);
		et.setText(item.new_name);
		if (item.group.isDefault()) {
			et.setEnabled(false);
		}
		// The watcher is attached after `setText`, so filling in the initial name does not mark
		// the item as renamed.
		et.addTextChangedListener(new MyTextWatcher(item));
		row.findViewById(R.id.lv).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the field goes through the watcher and leaves a blank name, which
				// `submit` skips rather than sends.
				et.setText(null);
			}
		});
		row.findViewById(R.id.scrollView1).setOnClickListener(new DeleteClickListener(item));
		return row;
	}

	/**
	 * Runs on a worker thread and returns the first failing result, or the last success. For
	 * example, with A (`NOTHING`), B (`RENAME` to "x") and C (`CREATE` with a blank name), only B
	 * is sent, and C keeps `CREATE` so a later submit picks it up once it is named. Deletions run
	 * only after every create and rename has succeeded.
	 */
	private ResultData submit() {
		ResultData res = ResultManager.createSuccessData(null);
		for (final ContactGroupEntityR item : selected) {
			switch (item.flag) {
			case ContactGroupEntityR.RENAME:
				// A name that is blank after trimming is not sent, but a non-blank name is sent as
				// typed, untrimmed.
				if (!CommonUtil.isBlank(item.new_name.trim())) {
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("title", item.new_name);
					res = ContactManager.getInstance(EditContactGroupActivity.this).updateGroup(item.group.id, map);
				}
				break;
			case ContactGroupEntityR.CREATE:
				if (!CommonUtil.isBlank(item.new_name.trim())) {
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("title", item.new_name);
					res = ContactManager.getInstance(EditContactGroupActivity.this).createGroup(map);
					// 此行从此代表服务器建好的分组，可再改名或删除
					if (ResultManager.isOk(res)) {
						try {
							// The server's reply replaces the empty local group, which gives the
							// row an id for later renames or deletion.
							item.group = ContactGroupEntity.getInstanceFromJson(new JSONObject((String) res.getData()));
						} catch (JSONException e) {
							res = ResultManager.createFailData(e.getMessage());
						}
					}
				} else {
					// Skips the failure check and the flag reset below, so the item stays
					// `CREATE`.
					continue; // 空名的新分组仍待填写
				}
				break;
			case ContactGroupEntityR.NOTHING:
				break;
			case ContactGroupEntityR.DELETE:
				break;
			default:
				break;
			}
			// Stops at the first failure, so items after it keep their flags and are sent on the
			// next submit.
			if (!ResultManager.isOk(res)) {
				return res;
			}
			// 已保存的修改不再重发
			if (item.flag != ContactGroupEntityR.DELETE) {
				item.flag = ContactGroupEntityR.NOTHING;
			}
		}
		for (ContactGroupEntityR item : delete) {
			// Groups without an id were never created on the server, so there is nothing to
			// delete.
			if (!CommonUtil.isBlank(item.group.id)) {
				res = ContactManager.getInstance(EditContactGroupActivity.this).deleteGroup(item.group.id);
				if (!ResultManager.isOk(res)) {
					return res;
				}
				// Clearing the id after a successful delete keeps a retried submit from deleting
				// the group again.
				item.group.id = null;
			}
		}
		return res;
	}
	
	/**
	 * Adds rows in `selected` order and then the add row, which sets up the row-to-index match
	 * that `DeleteClickListener` relies on.
	 */
	private void initView() {
		sv = (ScrollView) findViewById(R.id.view1);
		content = (LinearLayout) sv.findViewById(R.id.share);
		for (ContactGroupEntityR item : selected) {
			View row = initRowView(item);
			content.addView(row);
		}
		ViewGroup addRow = (ViewGroup) getLayoutInflater().inflate(R.layout.row_hotcomment_item, null);
		addRow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ContactGroupEntity group = new ContactGroupEntity();
				ContactGroupEntityR item = new ContactGroupEntityR();
				item.group = group;
				item.flag = ContactGroupEntityR.CREATE;
				selected.add(item);
				View row = initRowView(item);
				// insert the new row just before the trailing "add" row
				content.addView(row, content.getChildCount() - 1);
			}
		});
		content.addView(addRow);
	}
	
	/**
	 * Removes the row at the item's index in `selected` before removing the item from that list.
	 * For example, with [A,B,C], deleting B removes row 1 and leaves [A,C] matching the remaining
	 * rows.
	 */
	class DeleteClickListener implements OnClickListener {

		private ContactGroupEntityR item = null;
		
		public DeleteClickListener(ContactGroupEntityR item) {
			this.item = item;
		}
		
		@Override
		public void onClick(View v) {
			if (item.group.isDefault()) {
				ToastUtils.showShort(getApplicationContext(), "无法更改默认分组");
			} else {
				content.removeViewAt(selected.indexOf(item));
				item.flag = ContactGroupEntityR.DELETE;
				delete.add(item);
				selected.remove(item);
				adapter.notifyDataSetChanged();
			}
		}
		
	}
	
	/**
	 * `CREATE` items keep their flag whatever is typed. Other items become `RENAME` when the text
	 * differs from the original title and `NOTHING` when it matches again. For example, a group
	 * titled "Work" becomes `RENAME` after typing "Works", then `NOTHING` after deleting the "s".
	 */
	class MyTextWatcher implements TextWatcher {

		private ContactGroupEntityR item = null;

		public MyTextWatcher(ContactGroupEntityR item) {
			this.item = item;
		}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			item.new_name = s.toString();
			if (item.flag != ContactGroupEntityR.CREATE) {
				if (!item.group.title.equals(s.toString())) {
					item.flag = ContactGroupEntityR.RENAME;
				} else {
					item.flag = ContactGroupEntityR.NOTHING;
				}
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		
		@Override
		public void afterTextChanged(Editable s) {}
	}
	
	/**
	 * Supplies rows for `lv`: one per item in `selected` plus a final add row, hence a count of
	 * size + 1.
	 */
	class GroupAdapter extends BaseAdapter {

		@Override
		public int getCount() {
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
			View row = null;
			// The position equal to `selected.size()` is the last one, the add row.
			if (position == selected.size()) {
				row = getLayoutInflater().inflate(R.layout.row_hotcomment_item, null);
				row.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						ContactGroupEntity group = new ContactGroupEntity();
						ContactGroupEntityR item = new ContactGroupEntityR();
						item.group = group;
						item.flag = ContactGroupEntityR.CREATE;
						selected.add(item);
						content.addView(initRowView(item), content.getChildCount() - 1);
						GroupAdapter.this.notifyDataSetChanged();
					}
				});
			} else {
				row = getLayoutInflater().inflate(R.layout.row_head_item, null);
				ContactGroupEntityR item = selected.get(position);
				((TextView)row.findViewById(R.id.loading)).setText("已有" + item.group.contacts.size() + "条联系人");
				EditText et = (EditText) row.findViewById(R.id.time);
				et.setText(item.new_name);
				if (item.group.isDefault()) {
					et.setEnabled(false);
				}
				et.addTextChangedListener(new MyTextWatcher(item));
				row.findViewById(R.id.scrollView1).setOnClickListener(new DeleteClickListener(item));
			}
			return row;
		}
		
	}
	

	@Override
	public void onBackPressed() {
		// The custom transition is applied after the activity finishes, so the screen slides out
		// when it closes.
		super.onBackPressed();
		overridePendingTransition(R.anim.zoom_enter, R.anim.push_right_out);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_editcontactgroup);
		
		lv = (ListView) findViewById(R.id.list);
		progress = findViewById(R.id.like);
		dialog = new ProgressDialog(this);
		// Loads the groups off the main thread; `handler` then builds the rows and hides the
		// progress view.
		new Thread(new Runnable() {
			@Override
			public void run() {
				ResultData res = ContactManager.getInstance(getApplicationContext()).getAll();
				Message message = new Message();
				message.what = TASK_LOAD_CONTACT;
				message.obj = res;
				handler.sendMessage(message);
			}
		}).start();
		
		findViewById(R.id.page).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		findViewById(R.id.top_panel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Submit runs only when there is at least one row or pending deletion, and the
				// dialog cannot be dismissed by touching outside it while changes are sent.
				if (selected.size() > 0 || delete.size() > 0) {
					dialog.setMessage("正在更改分组...");
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();
					
					new Thread(new Runnable() {
						@Override
						public void run() {
							ResultData res = submit();
							Message message = new Message();
							message.what = TASK_SUBMIT_CHANGE;
							message.obj = res;
							handler.sendMessage(message);
						}
					}).start();
				}
			}
		});
		
	}
}
