/*
 * Lets the user pick phone contacts to share an article with, either as a new share of an article
 * id or as a re-share of an existing share id, as chosen by the intent extras. A worker thread
 * loads contact groups from ContactManager, appends a group built from the device's mobile
 * numbers, and posts the result to the handler. The handler then installs the expandable group
 * list. The grouped list, the group checkmarks and the search results all toggle entries in one
 * shared selection list. The submit button asks about SMS reminders, sends the selection on a
 * worker thread, and on success opens the share record list.
 */
package com.melvalor.xuanwen;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvalor.xuanwen.entity.ContactEntity;
import com.melvalor.xuanwen.entity.ContactGroupEntity;
import com.melvalor.xuanwen.http.APIHttpClientConnection;
import com.melvalor.xuanwen.http.APIUrls;
import com.melvalor.xuanwen.test.ContactManager;
import com.melvalor.xuanwen.test.DialogManager;
import com.melvalor.xuanwen.test.ShareManager;
import com.test.R;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.LogUtil;
import com.wgf.util.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShareSelectActivity extends BaseActivity {

	private static final String TAG = "ShareSelectActivity";

	/**
	 * Message.what codes that route worker-thread results to the handler: contact loading and
	 * share submission.
	 */
	final private int TASK_LOAD_CONTACT = 100;
	final private int TASK_LOAD_RECORD = 200;
	final private int TASK_SUBMIT = 300;

	private ExpandableListView lv = null;
	private ListView lv_search = null;
	private EditText search_box = null;

	private ProgressDialog dialog = null;

	/**
	 * Loading indicator, hidden once the contact list is installed after a successful load.
	 */
	View progress = null;

	/**
	 * article_id is used for a new share and for the record list, while share_id is read only in
	 * re-share mode.
	 */
	private String article_id = null;
	private String share_id = null;
	private boolean is_share = true; // 是否是分享

	private ContactGroupEntity stranger = null;
	/**
	 * Replaced in a single assignment by the loader thread, and read by the search watcher and
	 * both adapters. It stays empty if loading fails.
	 */
	private List<ContactGroupEntity> groups = new ArrayList<ContactGroupEntity>();

	// 分组列表
	private ContactGroupAdapter adapter = null;

	// 搜索列表
	private SearchAdapter searchAdapter = null;

	/**
	 * The current selection, compared by equals via contains, remove and containsAll. It is
	 * toggled from child rows, group checkmarks and search rows, and sent as phone numbers on
	 * submit.
	 */
	private List<ContactEntity> selected_contacts = new ArrayList<ContactEntity>();

	/**
	 * Rebuilt on every non-empty search text and indexed by position by SearchAdapter and the
	 * search click listener.
	 */
	private List<ContactEntity> search_contacts = new ArrayList<ContactEntity>();

	/**
	 * Extras key whose value "share" selects a new share; any other value selects a re-share of
	 * the "share_id" extra.
	 */
	public static final String SHARE_FLAG = "share_flag";

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Called after super.onBackPressed so the finishing activity uses these exit animations.
		overridePendingTransition(R.anim.zoom_enter, R.anim.push_right_out);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sinaweibo);
		// 获取传递的参数
		Bundle params = getIntent().getExtras();
		if (null != params) {
			article_id = params.getString("id");
			String str = params.getString(SHARE_FLAG);
			if (str.equals("share")) {
				is_share = true;
			} else {
				share_id = params.getString("share_id");
				is_share = false;
			}
		} else {
			// With no extras a fixed article id is used and is_share keeps its default of true.
			article_id = "15713"; // 测试格式
		}
		// 初始化UI
		lv = (ExpandableListView) this.findViewById(R.id.list);
		lv_search = (ListView) this.findViewById(R.id.progress);
		searchAdapter = new SearchAdapter();
		lv_search.setAdapter(searchAdapter);
		lv_search.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// Toggles the tapped search result in or out of the selection, then redraws so its
				// flag icon changes.
				if (selected_contacts.contains(search_contacts.get(position))) {
					selected_contacts.remove(search_contacts.get(position));
				} else {
					selected_contacts.add(search_contacts.get(position));
				}
				searchAdapter.notifyDataSetChanged();
			}
		});
		search_box = (EditText) this.findViewById(R.id.clear);
		progress = (View) this.findViewById(R.id.like);

		dialog = new ProgressDialog(this);
		// Contact loading runs off the UI thread; its result reaches the UI only through the
		// handler message.
		new Thread(new Runnable() {

			@Override
			public void run() {
				ResultData resultData = ContactManager.getInstance(
						getApplicationContext()).getAll();
				if (ResultManager.isOk(resultData)) {
					// 创建通讯录
					ContactGroupEntity group_phone = new ContactGroupEntity();
					group_phone.title = "手机通讯录";

					// Each phone-number row becomes a candidate, so a person with two mobile
					// numbers yields two entries. Rows are sorted by display name.
					Cursor cursor = getContentResolver().query(
							ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
							null,
							null,
							null,
							ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
									+ " ASC");
					while (cursor.moveToNext()) {

						String name = cursor
								.getString(cursor
										.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));

						String phone = cursor
								.getString(cursor
										.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

						// 格式化手机号
						phone = getFormatPhone(phone);
						if (isPhoneNumber(phone)) {
							ContactEntity temp = new ContactEntity();
							temp.title = name;
							temp.phone = phone;
							temp.group = group_phone;

							group_phone.contacts.add(temp);
						}
					}
					cursor.close();

					stranger = new ContactGroupEntity();
					stranger.title = "陌生人";

					// 合并通讯录: into a new list, so the search never walks one still growing
					List<ContactGroupEntity> all = new ArrayList<ContactGroupEntity>();
					// Groups from ContactManager come first and the phone group last, so a
					// successful load always has at least one group for expandGroup(0).
					for (ContactGroupEntity entity : (List<ContactGroupEntity>) resultData
							.getData()) {
						all.add(entity);
					}
					all.add(group_phone);
					groups = all;
				}

				// Sent on failure too, so the handler can show the error message.
				Message msg = new Message();
				msg.what = TASK_LOAD_CONTACT;
				msg.obj = resultData;
				handler.sendMessage(msg);
			}
		}).start();

		search_box.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Matches case-insensitively as a substring of phone followed by name. With phone
				// "13812345678" and name "Li", the key is "13812345678li", so "8l" also matches
				// across the join.
				if (s.length() != 0) {

					String searchstr = s.toString().toLowerCase();

					List<ContactEntity> temp = new ArrayList<ContactEntity>();
					for (ContactGroupEntity group : groups) {
						for (ContactEntity iter : group.contacts) {
							String key = (iter.phone + iter.title).toLowerCase();
							if (key.contains(searchstr)) {
								temp.add(iter);
							}
						}
					}

					// While text is present, the flat result list replaces the grouped list.
					lv.setVisibility(View.GONE);
					lv_search.setVisibility(View.VISIBLE);

					search_contacts = temp;
					searchAdapter.notifyDataSetChanged();
				} else {
					lv.setVisibility(View.VISIBLE);
					lv_search.setVisibility(View.GONE);

					// 通讯录未加载成功时列表还没有适配器
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// 查询我的转发记录
		findViewById(R.id.video).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				openRecordActivity();
			}
		});

		// Does nothing with an empty selection. "是" sends with SMS reminders and "否" sends without
		// them.
		findViewById(R.id.clear_code).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (selected_contacts.size() > 0) {

					DialogManager.createDialog(ShareSelectActivity.this,
							new DialogManager.DialogClickListener() {

								@Override
								public void onClick() {
									doShare(true);
								}
							}, "是", new DialogManager.DialogClickListener() {

								@Override
								public void onClick() {
									doShare(false);
								}
							}, "否", "是否增加短信提醒?", null);
				}
			}
		});

		findViewById(R.id.lv).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing the text runs the empty-text branch of the watcher, which restores the
				// grouped list.
				search_box.setText(null);
			}
		});
	}

	/**
	 * Shows a non-dismissable progress dialog, then submits on a worker thread. New shares go
	 * through createShare with article_id, and re-shares through ShareManager with share_id. Both
	 * use the payload enable_sms "True"/"False" plus ckfriends as the list of selected phone
	 * numbers, and both post TASK_SUBMIT.
	 */
	private void doShare(final boolean is_sms) {
		dialog.setMessage("正在分享...");
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		if (is_share) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					ResultData resultData = createShare(article_id,
							selected_contacts, is_sms);
					Message msg = new Message();
					msg.what = TASK_SUBMIT;
					msg.obj = resultData;
					handler.sendMessage(msg);
				}
			}).start();
		} else {
			new Thread(new Runnable() {

				@Override
				public void run() {
					HashMap<String, Object> friends = new HashMap<String, Object>();
					List<String> friend_list = new ArrayList<String>();
					for (ContactEntity entity : selected_contacts) {
						friend_list.add(entity.phone);
					}
					friends.put("enable_sms", is_sms ? "True" : "False");
					friends.put("ckfriends", friend_list);
					ResultData resultData = ShareManager.getInstance(
							getApplicationContext()).createReShare(share_id,
							friends);
					Message msg = new Message();
					msg.what = TASK_SUBMIT;
					msg.obj = resultData;
					handler.sendMessage(msg);
				}
			}).start();
		}
	}

	/**
	 * Created during activity construction with no looper argument, so it is bound to the main
	 * thread's looper and may touch views.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			ResultData resultData = (ResultData) msg.obj;
			switch (msg.what) {
			case TASK_LOAD_CONTACT:
				if (ResultManager.isOk(resultData)) {
					// The click listener is installed only after a successful load because it
					// indexes into groups by position.
					lv.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
						@Override
						public boolean onChildClick(ExpandableListView parent,
								View v, int groupPosition, int childPosition,
								long id) {

							if (selected_contacts
									.contains(groups.get(groupPosition).contacts
											.get(childPosition))) {
								selected_contacts.remove(groups
										.get(groupPosition).contacts
										.get(childPosition));
							} else {
								selected_contacts.add(groups
										.get(groupPosition).contacts
										.get(childPosition));
							}
							adapter.notifyDataSetChanged();
							return true;
						}
					});
					adapter = new ContactGroupAdapter();
					lv.setAdapter(adapter);
					lv.expandGroup(0);
					progress.setVisibility(View.GONE);
				} else {
					String errorMessage = resultData.getMessage();
					ToastUtils.showShort(getApplicationContext(), errorMessage);
				}
				break;
			// The dialog is dismissed on either outcome. adapter is set here because a selection,
			// which submitting needs, can only come from groups, and groups are filled only after
			// a successful load.
			case TASK_SUBMIT:
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				if (ResultManager.isOk(resultData)) {
					// A successful share clears the selection and redraws both lists before
					// showing the record list.
					selected_contacts.clear();
					searchAdapter.notifyDataSetChanged();
					adapter.notifyDataSetChanged();
					ToastUtils.showShort(getApplicationContext(), "分享成功");
					openRecordActivity();
				} else {
					String errorMessage = resultData.getMessage();
					ToastUtils.showShort(getApplicationContext(), errorMessage);
				}
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Group rows map to entries of groups and child rows to their contacts. getGroup and getChild
	 * return null, so views read groups directly.
	 */
	class ContactGroupAdapter extends BaseExpandableListAdapter {

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(final int groupPosition,
				final int childPosition, boolean isLastChild, View view, // If
																			// this
																			// is
																			// null,
																			// it
																			// will
																			// be
																			// created.
				ViewGroup parent) {
			// Recycled child views keep their ViewHolder in the plain view tag, which avoids
			// repeated findViewById calls.
			ViewHolder holder = null;
			if (view == null) {
				view = getLayoutInflater().inflate(
						R.layout.row_edit_article_group_add, null);
				holder = new ViewHolder();
				holder.head = (ImageView) view.findViewById(R.id.name);
				holder.name = (TextView) view.findViewById(R.id.time);
				holder.phone = (TextView) view.findViewById(R.id.upload_area);
				holder.flag = (ImageView) view.findViewById(R.id.line);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			ContactGroupEntity group = groups.get(groupPosition);
			ContactEntity contact = group.contacts.get(childPosition);
			holder.name.setText(contact.title);
			holder.phone.setText(contact.phone);
			// Reset to the unselected icon first, because a recycled view may still show the
			// selected one.
			holder.flag.setImageResource(R.drawable.s_sea);
			holder.flag.setVisibility(View.VISIBLE);
			for (int i = 0; i < selected_contacts.size(); i++) {
				if (selected_contacts.get(i).equals(contact)) {
					holder.flag.setImageResource(R.drawable.s_dust);
					break;
				}
			}
			// Positions are stored under id-keyed tags. Group rows store -1 as the child position.
			view.setTag(R.id.time, groupPosition);
			view.setTag(R.id.sun_reduce, childPosition);
			return view;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return groups.get(groupPosition).contacts.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return null;
		}

		@Override
		public int getGroupCount() {
			return groups.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded,
				View view, // If this is null, it will be created.
				ViewGroup parent) {
			// Inflated anew on every call, so the click listener and icons never carry over from
			// another group.
			view = getLayoutInflater().inflate(R.layout.row_group_select, null);
			TextView group_name = (TextView) view.findViewById(R.id.time);
			group_name.setText(groups.get(groupPosition).title);
			// Counts selected contacts belonging to this group by equals on their group. Two
			// selected out of five shows "2/5".
			int count = 0;
			for (ContactEntity entity : selected_contacts) {
				if (entity.group.equals(groups.get(groupPosition))) {
					count++;
				}
			}
			TextView m_group_res = (TextView) view
					.findViewById(R.id.sun_reduce);
			m_group_res.setText(count + "/"
					+ groups.get(groupPosition).contacts.size());

			view.setTag(R.id.time, groupPosition);
			view.setTag(R.id.sun_reduce, -1);
			ImageView flag = (ImageView) view.findViewById(R.id.line);
			flag.setVisibility(View.VISIBLE);
			flag.setImageResource(R.drawable.s_sea);
			final ContactGroupEntity group = groups.get(groupPosition);
			// Empty groups get no selection toggle, since containsAll on an empty list would
			// always mark them as selected.
			if (group.contacts.size() > 0) {
				view.findViewById(R.id.light_value).setVisibility(View.VISIBLE);
				if (selected_contacts
						.containsAll(groups.get(groupPosition).contacts)) {
					flag.setImageResource(R.drawable.s_dust);
				}
				view.findViewById(R.id.line).setOnClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// If the whole group is selected it is deselected. Otherwise
								// members are removed and re-added, so each is listed once. With A
								// selected in group A, B, C, the result is A, B, C without a
								// second A.
								if (selected_contacts
										.containsAll(group.contacts)) {
									selected_contacts.removeAll(group.contacts);
								} else {
									selected_contacts.removeAll(group.contacts);
									selected_contacts.addAll(group.contacts);
								}
								notifyDataSetChanged();
							}
						});
			}
			// The expand indicator icon depends on the current expanded state of this group.
			if (lv.isGroupExpanded(groupPosition)) {
				ImageView image = (ImageView) view
						.findViewById(R.id.slidingmenumain);
				image.setImageResource(R.drawable.ic_launcher);
			} else {
				ImageView image = (ImageView) view
						.findViewById(R.id.slidingmenumain);
				image.setImageResource(R.drawable.ic_info);
			}
			return view;
		}

		@Override
		public boolean hasStableIds() {
			// Ids are plain positions, so they are not stable across data changes.
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public void onGroupCollapsed(int groupPosition) {
			super.onGroupCollapsed(groupPosition);
			// Redrawing on collapse and expand refreshes the group's indicator icon.
			notifyDataSetChanged();
		}

		@Override
		public void onGroupExpanded(int groupPosition) {
			super.onGroupExpanded(groupPosition);
			notifyDataSetChanged();
		}
	}

	/**
	 * Flat list over search_contacts, using the same row layout and selection flag as the child
	 * rows.
	 */
	class SearchAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return search_contacts.size();
		}

		@Override
		public Object getItem(int index) {
			return null;
		}

		@Override
		public long getItemId(int index) {
			return index;
		}

		@Override
		public View getView(int index, View view, ViewGroup parent) {

			ViewHolder holder = null;
			if (view == null) {
				view = getLayoutInflater().inflate(
						R.layout.row_edit_article_group_add, null);
				holder = new ViewHolder();
				holder.head = (ImageView) view.findViewById(R.id.name);
				holder.name = (TextView) view.findViewById(R.id.time);
				holder.phone = (TextView) view.findViewById(R.id.upload_area);
				holder.flag = (ImageView) view.findViewById(R.id.line);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			ContactEntity contact = search_contacts.get(index);
			holder.name.setText(contact.title);
			holder.phone.setText(contact.phone);
			// Reset to the unselected state first because views are recycled.
			holder.flag.setVisibility(View.VISIBLE);
			holder.flag.setImageResource(R.drawable.s_sea);
			for (ContactEntity entity : selected_contacts) {
				if (entity.equals(search_contacts.get(index))) {
					holder.flag.setImageResource(R.drawable.s_dust);
					break;
				}
			}
			LogUtil.i(TAG,
					holder.name.getText() + " "
							+ holder.phone.getText());
			return view;
		}

	}

	static class ViewHolder {
		ImageView head;
		TextView name;
		TextView phone;
		ImageView flag;
	}

	/**
	 * Synchronized on the activity. It fills the article id into the URL pattern and posts the
	 * phone list with the SMS flag. The parameter hides the field of the same name.
	 */
	public synchronized ResultData createShare(String pk,
			List<ContactEntity> selected_contacts, boolean is_sms) {
		String strUrl = String.format(APIUrls.URL_CREATE_SHARE, pk);
		HashMap<String, Object> friends = new HashMap<String, Object>();
		List<String> friend_list = new ArrayList<String>();
		for (ContactEntity entity : selected_contacts) {
			friend_list.add(entity.phone);
		}
		friends.put("enable_sms", is_sms ? "True" : "False");
		friends.put("ckfriends", friend_list);
		return APIHttpClientConnection.post(strUrl, friends, this);
	}

	public boolean isNumeric(String num) {
		Pattern pattern = Pattern.compile("[0-9]*");
		Matcher isNum = pattern.matcher(num);
		if (!isNum.matches()) {
			return false;
		}
		return true;
	}

	/**
	 * 去除号码前的+86
	 */
	private String getFormatPhone(String phone) {
		StringBuffer sb = new StringBuffer();

		// Only dashes are removed. Numbers with spaces or other separators fail the match and
		// return an empty string.
		String newPhone = phone.replace("-", "");

		// An optional "+" and "86" prefix followed by "1" and ten digits, eleven digits in all. If
		// there is no match, sb stays empty and an empty string is returned.
		String regex = "^((\\+{0,1}86){0,1})1[0-9]{10}";
		if (Pattern.compile(regex).matcher(newPhone).matches()) {
			// Removes the matched prefix and keeps the rest, so "8613812345678" becomes
			// "13812345678".
			Matcher mat = Pattern.compile("^((\\+{0,1}86){0,1})").matcher(newPhone);
			while (mat.find()) {
				mat.appendReplacement(sb, "");
			}
			mat.appendTail(sb);
		}
		return sb.toString();
	}

	private boolean isPhoneNumber(String number) {
		// Requires exactly 11 digits beginning with one of the listed 13, 15 or 18 prefixes.
		// "13812345678" passes, "14712345678" fails, and the empty result of getFormatPhone fails
		// too.
		String reg = "((13[0-9]|15[0-3|5-9]|18[0|1|2|3|5-9])\\d{8})";
		Pattern pattern = Pattern.compile(reg);
		Matcher matcher = pattern.matcher(number);
		return matcher.matches();
	}

	/**
	 * Used by the record button and after a successful share. The record list receives article_id
	 * under the "id" key.
	 */
	private void openRecordActivity() {
		Bundle params = new Bundle();
		params.putString("id", article_id);
		openActivity(ShareRecordListActivity.class, params);
		overridePendingTransition(R.anim.push_left_in, R.anim.zoom_exit);
	}
}
