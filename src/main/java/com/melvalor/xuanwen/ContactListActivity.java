/*
 * Shows contacts grouped in an expandable list and lets the user search them, select several to
 * move to another group or delete, and open screens to view, add or import contacts or edit
 * groups. The contact load, each move or delete run and the head-picture lookups run on worker
 * threads. Each posts a ResultData to one Handler, keyed by a TASK_ code, which updates the views
 * and closes the progress dialog. Three flags set the mode: multiple choice, search or management.
 * switchToNormalState clears all of them, and search and management both start by calling it. The
 * selected_contacts list is shared: it holds the checked contacts in multiple choice and the
 * current matches in search mode.
 */
package com.melvalor.xuanwen;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import com.melvalor.xuanwen.entity.ContactEntity;
import com.melvalor.xuanwen.entity.ContactGroupEntity;
import com.melvalor.xuanwen.entity.HeadEntity;
import com.melvalor.xuanwen.http.APIHttpClientConnection;
import com.melvalor.xuanwen.test.BackGestureListener;
import com.melvalor.xuanwen.test.ContactManager;
import com.test.R;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.CommonUtil;
import com.wgf.util.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.bitmap.core.BitmapDisplayConfig;
import net.tsz.afinal.bitmap.display.Displayer;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactListActivity extends BaseActivity {
	private static final String TAG = "ContactListActivity";

	// hander signal
	/**
	 * 读取通信录
	 */
	private static final int TASK_LOAD_CONTACT = 100;
	/**
	 * 移动联系人
	 */
	private static final int TASK_MOVE_CONTACT = 200;
	/**
	 * 删除联系人
	 */
	private static final int TASK_DELETE_CONTACT = 300;
	/**
	 * 加载头像
	 */
	private static final int TASK_LOAD_HEAD = 400;

	// view
	/**
	 * 通信录主用的ExpandableListView
	 */
	private ExpandableListView lv = null;
	/**
	 * 通信录搜索提示的ListView
	 */
	private ListView lv_search = null;
	/**
	 * 通信录搜索的EditText
	 */
	private EditText search_box = null;
	/**
	 * 显示操作进度用的对话框
	 */
	private ProgressDialog p_dialog = null;
	/**
	 * 默认显示的进度view
	 */
	View progress = null;

	// others
	/**
	 * 通信录数据
	 */
	private List<ContactGroupEntity> groups = null;
	/**
	 * 通信录主体ExpandableListView的适配器
	 */
	private ContactGroupAdapter adapter = null;
	/**
	 * 搜索提示的ListView的适配器
	 */
	private SearchAdapter searchAdapter = new SearchAdapter();
	/**
	 * 当前选定的所有的联系人
	 */
	private List<ContactEntity> selected_contacts = new ArrayList<ContactEntity>();
	/**
	 * 头像加载帮助类
	 */
	private FinalBitmap fb = null;

	// flag
	/**
	 * 当前是否是多选模式
	 */
	private boolean is_multiple_choice = false;
	/**
	 * 当前是否是搜索模式
	 */
	private boolean is_in_search = false;
	/**
	 * 当前是否是通信录管理 模式
	 */
	private boolean is_in_contact_setting = false;

	/**
	 * 
	 * @Title: ContactListActivity.java
	 * @Description: ContactListActivity的ViewHolder
	 * 
	 */
	static class ViewHolder {
		/**
		 * Filled once per inflated row and kept as the row's plain tag, so a recycled row skips
		 * the findViewById calls. The keyed tags R.id.time and R.id.sun_reduce sit beside it
		 * without replacing it.
		 */
		ImageView head;
		ImageView flag;
		TextView name;
		TextView phone;
	}

	/**
	 * 
	 * @Title: ContactListActivity.java
	 * @Description: 异步请求结果Handler
	 * 
	 */
	private Handler handler = new Handler() {
		// The Handler is created with the activity on the main thread, so every view change that
		// follows a worker's result happens here. In every post in this class, msg.obj is the
		// ResultData the worker built.
		@Override
		public void handleMessage(Message msg) {
			ResultData rd = (ResultData) msg.obj;

			switch (msg.what) {
			case TASK_LOAD_CONTACT:// 读取通信录
				if (ResultManager.isOk(rd)) {
					// Every adapter and listener below reads this field, so nothing that indexes
					// groups may run before this message arrives.
					groups = (List<ContactGroupEntity>) rd.getData();
					// The click listeners are attached only now, once groups exists, because they
					// index it by the group and child positions the list passes in.
					lv.setOnChildClickListener(new OnChildClickListener() {
						@Override
						public boolean onChildClick(ExpandableListView arg0,
								View v, int arg2, int arg3, long arg4) {
							// In multiple choice a tap toggles the contact in selected_contacts,
							// matched through List.contains. The redraw then updates the check
							// marks and the group counts.
							if (is_multiple_choice) {
								// 多选模式中点击选中新的联系人
								if (selected_contacts
										.contains(groups.get(arg2).contacts
												.get(arg3))) {
									selected_contacts.remove(groups.get(arg2).contacts
											.get(arg3));
								} else {
									selected_contacts.add(groups.get(arg2).contacts
											.get(arg3));
								}
								adapter.notifyDataSetChanged();
							} else {
								// 进入联系人详情
								ContactEntity entity = groups.get(arg2).contacts
										.get(arg3);
								// Outside multiple choice a tap opens the detail screen, with the
								// contact's group id and contact id as extras.
								Bundle b = new Bundle();
								b.putString("group_id", entity.group.id);
								b.putString("contact_id", entity.id);
								openActivity(NewContactActivity.class, b);
								overridePendingTransition(
										R.anim.push_left_in, R.anim.zoom_exit);
							}

							return true;
						}
					});

					// A long press on a contact row enters multiple choice with a 50 ms vibration.
					// A contact row's R.id.sun_reduce tag is its child position, while group
					// headers carry -1. The press is ignored in search mode or when already
					// selecting. Returning true keeps it from also counting as a click.
					lv.setOnItemLongClickListener(new OnItemLongClickListener() {

						@Override
						public boolean onItemLongClick(AdapterView<?> arg0,
								View arg1, int arg2, long arg3) {
							// 长按联系人会开启多选模式
							if (!is_multiple_choice && !is_in_search
									&& (Integer) arg1.getTag(R.id.sun_reduce) != -1) {
								Vibrator vibrator = (Vibrator) getSystemService(ContactListActivity.this.VIBRATOR_SERVICE);
								vibrator.vibrate(50);
								switchToMultipleState();
							}
							return true;
						}
					});
					// The adapter is built only after groups is set, so its counts never read
					// null.
					adapter = new ContactGroupAdapter();
					lv.setAdapter(adapter);
					// The first group starts expanded.
					lv.expandGroup(0);
					// Only on success is the progress view hidden and the list and content frame
					// shown. On failure the toast is the only feedback and the list stays hidden.
					progress.setVisibility(View.GONE);
					lv.setVisibility(View.VISIBLE);
					findViewById(R.id.content).setVisibility(View.VISIBLE);
					// Head pictures are looked up after the list is shown. Each one found posts
					// TASK_LOAD_HEAD to redraw.
					new LoadHeadThread().start();
				} else {
					ToastUtils.showShort(getApplicationContext(),
							rd.getMessage());
				}
				break;
			// On success, move and delete both return to normal mode, which clears
			// selected_contacts and redraws. On failure the selection and mode stay as they were.
			case TASK_MOVE_CONTACT:// 移动联系人
				if (ResultManager.isOk(rd)) {
					ToastUtils.showShort(getApplicationContext(), "移动成功");
					switchToNormalState();
				} else {
					ToastUtils.showShort(getApplicationContext(),
							rd.getMessage());
				}
				break;
			case TASK_DELETE_CONTACT:// 删除联系人
				if (ResultManager.isOk(rd)) {
					ToastUtils.showShort(getApplicationContext(), "删除成功");
					switchToNormalState();
				} else {
					ToastUtils.showShort(getApplicationContext(),
							rd.getMessage());
				}
				break;
			// This only redraws; the worker has already stored the HeadEntity on the contact.
			case TASK_LOAD_HEAD:// 加载头像
				adapter.notifyDataSetChanged();
				break;

			default:
				break;
			}

			// A head-load refresh leaves an open progress dialog alone; it closes on the reply of
			// the move or delete it belongs to.
			if (msg.what != TASK_LOAD_HEAD && p_dialog.isShowing()) {
				p_dialog.dismiss();
			}
		}
	};

	/**
	 * 移动联系人到其他组的适配器
	 * 
	 * 
	 * @Title: ContactListActivity.java
	 * 
	 */
	private class MyGroupAdapter extends BaseAdapter {

		/**
		 * Lists all groups in the same order as the main list, as targets in the move popup.
		 */
		@Override
		public int getCount() {
			return groups.size();
		}

		@Override
		public Object getItem(int arg0) {
			return groups.get(arg0);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each call inflates a new row. The row's plain tag holds the ContactGroupEntity,
			// which the popup click reads back as the move target.
			View v = getLayoutInflater().inflate(R.layout.row_leaf_select_item,
					null);
			TextView text = (TextView) v.findViewById(R.id.time);
			text.setText(groups.get(position).title);
			v.setTag(groups.get(position));
			return v;
		}

	};

	/**
	 * 搜索提示的ListView的适配器
	 * 
	 * 
	 * @Title: ContactListActivity.java
	 * 
	 */
	class SearchAdapter extends BaseAdapter {

		/**
		 * Counts selected_contacts, which holds the current matches in search mode. The text
		 * watcher replaces that list, and this reads the field anew on each call, so a notify
		 * picks up the new list.
		 */
		@Override
		public int getCount() {
			return selected_contacts.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup arg2) {
			// Uses the same row layout and holder as the contact rows, but only name and phone are
			// filled; no picture or mark is set here.
			ViewHolder vh = null;
			if (view == null) {
				view = getLayoutInflater().inflate(
						R.layout.row_edit_article_group_add, null);
				vh = new ViewHolder();
				vh.head = (ImageView) view.findViewById(R.id.name);
				vh.name = (TextView) view.findViewById(R.id.time);
				vh.phone = (TextView) view.findViewById(R.id.upload_area);
				vh.flag = (ImageView) view.findViewById(R.id.line);
				view.setTag(vh);
			} else {
				vh = (ViewHolder) view.getTag();
			}
			ContactEntity entity = selected_contacts.get(position);
			vh.name.setText(entity.title);
			vh.phone.setText(entity.phone);

			return view;
		}

	};

	/**
	 * ContactListActivity的ExpandableListViewd的适配器
	 * 
	 * 
	 * @Title: ContactListActivity.java
	 * 
	 */
	class ContactGroupAdapter extends BaseExpandableListAdapter {
		int group_expan_pos = -1;
		int group_collap_pos = -1;

		public ContactGroupAdapter() {
		}

		@Override
		public Object getChild(int arg0, int arg1) {
			return null;
		}

		/**
		 * Child ids are plain positions within the group, and hasStableIds returns false to match.
		 */
		@Override
		public long getChildId(int arg0, int arg1) {
			return arg1;
		}

		@Override
		public View getChildView(final int arg0, final int arg1,
				boolean arg2, View convertView, ViewGroup arg4) {
			ViewHolder vh = null;
			// A recycled row reuses the holder saved in its plain tag.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.row_edit_article_group_add, null);
				vh = new ViewHolder();
				vh.head = (ImageView) convertView.findViewById(R.id.name);
				vh.name = (TextView) convertView.findViewById(R.id.time);
				vh.phone = (TextView) convertView.findViewById(R.id.upload_area);
				vh.flag = (ImageView) convertView.findViewById(R.id.line);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			ContactEntity entity = groups.get(arg0).contacts.get(arg1);
			vh.name.setText(entity.title);
			vh.phone.setText(entity.phone);
			// The placeholder is set before every bind because rows are recycled. Without it, a
			// row could show the previous contact's picture until the new one arrives, or keep it
			// when the contact has no head.
			vh.head.setImageResource(R.drawable.ic_leaf_default_placeholder);
			if (entity.head != null) {
				// Loads the head50 address through FinalBitmap. The Displayer configured in
				// onCreate puts the bitmap into the view and leaves the view unchanged on failure.
				fb.display(vh.head, entity.head.head50);
			}
			// For the same recycling reason, the mark is reset to hidden and unchecked first and
			// is shown only in multiple choice. It turns to the checked image when a selected
			// contact has the same id: with ids 7 and 9 selected, the row for id 9 matches on the
			// second pass.
			vh.flag.setVisibility(View.GONE);
			vh.flag.setImageResource(R.drawable.s_sea);

			if (is_multiple_choice) {
				vh.flag.setVisibility(View.VISIBLE);
				for (int i = 0; i < selected_contacts.size(); i++) {
					if (selected_contacts.get(i).id.equals(entity.id)) {
						vh.flag.setImageResource(R.drawable.s_dust);
						break;
					}
				}
			}
			// These keyed tags record the group and child positions. The long-press listener reads
			// R.id.sun_reduce to tell a contact row from a group header.
			convertView.setTag(R.id.time, arg0);
			convertView.setTag(R.id.sun_reduce, arg1);
			return convertView;
		}

		@Override
		public int getChildrenCount(int arg0) {
			return groups.get(arg0).contacts.size();
		}

		@Override
		public Object getGroup(int arg0) {
			return null;
		}

		@Override
		public int getGroupCount() {
			return groups.size();
		}

		@Override
		public long getGroupId(int arg0) {
			return arg0;
		}

		@Override
		public View getGroupView(final int position, boolean arg1,
				View arg2, ViewGroup arg3) {
			// Each call inflates a new header, so every listener and image below is set on a new
			// view.
			View view = getLayoutInflater().inflate(R.layout.row_group_select,
					null);
			TextView text = (TextView) view.findViewById(R.id.time);
			text.setText(groups.get(position).title);
			text = (TextView) view.findViewById(R.id.sun_reduce);
			// Outside multiple choice the count shows only the group size, such as "5".
			text.setText(groups.get(position).contacts.size() + "");
			if (is_multiple_choice) {
				// In multiple choice the count becomes selected/total, counting selected contacts
				// whose group equals this one: 2 of 5 picked shows "2/5".
				int selected = 0;
				for (ContactEntity entity : selected_contacts) {
					if (entity.group.equals(groups.get(position))) {
						selected++;
					}
				}
				text = (TextView) view.findViewById(R.id.sun_reduce);
				text.setText(selected + "/"
						+ groups.get(position).contacts.size());
				// The select-all button is shown. Its image turns to checked only when every
				// contact in the group is selected, and an empty group gets no click listener.
				ImageButton button = (ImageButton) view.findViewById(R.id.line);
				button.findViewById(R.id.line).setVisibility(View.VISIBLE);
				if (groups.get(position).contacts.size() != 0) {
					if (selected == groups.get(position).contacts.size()) {
						button.setImageResource(R.drawable.s_dust);
					}

					final ContactGroupEntity group = groups.get(position);
					button.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// If the whole group is selected, it is removed. Otherwise the group's
							// entries are removed first and then all added, so no contact appears
							// twice. With 2 of 5 selected, removeAll drops those 2 and addAll adds
							// 5, leaving exactly 5 from this group.
							if (selected_contacts.containsAll(group.contacts)) {
								selected_contacts.removeAll(group.contacts);
							} else {
								selected_contacts.removeAll(group.contacts);
								selected_contacts.addAll(group.contacts);
							}
							// Redraws both the header counts and the child marks.
							notifyDataSetChanged();
						}
					});
				}

			}
			// The indicator image follows the expanded state, which is why expanding and
			// collapsing below trigger a redraw.
			if (lv.isGroupExpanded(position)) {
				((ImageView) view.findViewById(R.id.slidingmenumain))
						.setImageResource(R.drawable.ic_launcher);
			} else {
				((ImageView) view.findViewById(R.id.slidingmenumain))
						.setImageResource(R.drawable.ic_info);
			}
			view.setTag(R.id.time, position);
			// A header stores -1 as its child position, so a long press on it does not start
			// multiple choice.
			view.setTag(R.id.sun_reduce, -1);
			return view;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int arg0, int arg1) {
			return true;
		}

		/**
		 * Redraws after the list changes a group's expanded state, so the header indicator
		 * updates.
		 */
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
		setContentView(R.layout.activity_contactlist);

		lv = (ExpandableListView) findViewById(R.id.list);

		// 手势返回
		final GestureDetector gd = new GestureDetector(this,
				new BackGestureListener(this));
		// Touches on the list go to the gesture detector first. Returning its result lets a
		// recognised gesture consume the event, so the list does not also handle it.
		lv.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gd.onTouchEvent(event);
			}
		});

		// The list stays hidden until the load reply shows it.
		lv.setVisibility(View.GONE);

		// 通信录搜索框关联
		lv_search = (ListView) findViewById(R.id.progress);
		// The view with id R.id.progress serves as the search result list. A tap opens the detail
		// screen for the match at that position in selected_contacts.
		lv_search.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				ContactEntity entity = selected_contacts.get(arg2);
				Bundle b = new Bundle();
				b.putString("group_id", entity.group.id);
				b.putString("contact_id", entity.id);
				openActivity(NewContactActivity.class, b);
				overridePendingTransition(R.anim.push_left_in,
						R.anim.zoom_exit);
			}
		});
		lv_search.setAdapter(searchAdapter);

		search_box = (EditText) findViewById(R.id.clear);

		progress = findViewById(R.id.like);

		// One ProgressDialog is reused for move and delete, and the handler closes it when their
		// replies arrive.
		p_dialog = new ProgressDialog(this);

		findViewById(com.melvalor.kaoke.a69.R.id.contact_function).setVisibility(View.VISIBLE);
		findViewById(R.id.content).setVisibility(View.GONE);

		// The custom Displayer sets the loaded bitmap directly and does nothing on failure, so the
		// placeholder set in getChildView stays.
		fb = FinalBitmap.create(this);
		// 设置加载图片的显示方式
		fb.configDisplayer(new Displayer() {

			@Override
			public void loadCompletedisplay(View v, Bitmap b,
					BitmapDisplayConfig config) {
				((ImageView) v).setImageBitmap(b);
			}

			@Override
			public void loadFailDisplay(View arg0, Bitmap arg1) {
			}
		});

		// 加载通信录
		new Thread(new Runnable() {
			// The contact load runs off the main thread and hands its ResultData back through the
			// handler.
			@Override
			public void run() {
				ResultData rd = ContactManager.getInstance(
						getApplicationContext()).getAll();
				Message msg = new Message();
				msg.what = TASK_LOAD_CONTACT;
				msg.obj = rd;
				handler.sendMessage(msg);
			}
		}).start();

		/**
		 * 移动联系人到其他组
		 */
		findViewById(com.melvalor.kaoke.a69.R.id.regroup).setOnClickListener(
				new OnClickListener() {

					// Opens a centred popup listing the groups as move targets. The button shows
					// another icon while the popup is up, and the dismiss listener restores it.
					@Override
					public void onClick(final View v) {
						((ImageView) findViewById(com.melvalor.kaoke.a69.R.id.regroup))
								.setImageResource(R.drawable.ic_news_list_refresh);

						ViewGroup layout = (ViewGroup) getLayoutInflater()
								.inflate(R.layout.row_birthday_item, null);
						final PopupWindow pop = new PopupWindow(layout);
						pop.setOnDismissListener(new OnDismissListener() {

							@Override
							public void onDismiss() {
								((ImageView) findViewById(com.melvalor.kaoke.a69.R.id.regroup))
										.setImageResource(R.drawable.ic_news_list_back);
							}
						});
						ListView list = (ListView) layout
								.findViewById(R.id.list);
						list.setAdapter(new MyGroupAdapter());
						list.setOnItemClickListener(new OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> arg0,
									View arg1, int arg2, long arg3) {
								if (pop.isShowing()) {
									pop.dismiss();
								}
								// The toast appears whatever the selection, but the move starts
								// only when at least one contact is selected.
								ToastUtils.showShort(
										getApplicationContext(),
										"移动至 " + groups.get(arg2).title);
								if (selected_contacts.size() > 0) {
									p_dialog.setMessage("正在移动...");
									p_dialog.setCanceledOnTouchOutside(false);
									p_dialog.show();
									// The target group comes from the tapped row's tag, set in
									// MyGroupAdapter.getView.
									final ContactGroupEntity group = (ContactGroupEntity) arg1
											.getTag();

									// 移动联系人
									new Thread(new Runnable() {
										@Override
										public void run() {
											// rd starts as failure data so a reply always exists.
											// Updates run one contact at a time with the same
											// title and phone and the new group id, and stop at
											// the first failure. Contacts updated before that keep
											// their new group, and the message carries the last
											// result.
											ResultData rd = ResultManager
													.createFailData("");
											for (ContactEntity entity : selected_contacts) {
												HashMap<String, String> param = new HashMap<String, String>();
												param.put("title",
														entity.title);
												param.put("phone",
														entity.phone);
												param.put("group",
														group.id);
												rd = ContactManager
														.getInstance(
																getApplicationContext())
														.updateChild(
																entity.id,
																param);
												if (!ResultManager
														.isOk(rd)) {
													break;
												}
											}

											Message msg = new Message();
											msg.what = TASK_MOVE_CONTACT;
											msg.obj = rd;
											handler.sendMessage(msg);
										}
									}).start();
								}
							}
						});

						// The popup layout's delete control is hidden here.
						layout.findViewById(R.id.delete).setVisibility(
								View.GONE);
						// Width is 200 dp converted to pixels; height is 350 pixels as given.
						pop.setWidth(CommonUtil.dip2px(
								getApplicationContext(), 200));
						pop.setHeight(350);
						// With a background set, focus on and outside touches allowed, a tap
						// outside closes the popup, which runs the dismiss listener.
						pop.setBackgroundDrawable(getResources()
								.getDrawable(android.R.color.transparent));
						pop.setFocusable(true);
						pop.setOutsideTouchable(true);
						pop.showAtLocation(v, Gravity.CENTER, 0, 0);

					}
				});

		// 删除联系人
		findViewById(R.id.edit_name).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(final View v) {

						// Delete does nothing without a selection. Otherwise the button shows its
						// focused icon until the confirm dialog is answered or cancelled, and each
						// of those paths restores the normal icon.
						if (selected_contacts.size() > 0) {
							((ImageView) findViewById(R.id.edit_name))
									.setImageResource(R.drawable.ic_delete_focus);
							AlertDialog.Builder b = new AlertDialog.Builder(
									v.getContext());
							b.setIcon(android.R.drawable.ic_dialog_dialer);
							b.setTitle("提示");
							b.setMessage("确认删除?");
							b.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											((ImageView) findViewById(R.id.edit_name))
													.setImageResource(R.drawable.ic_delete);
										}
									});
							b.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											((ImageView) findViewById(R.id.edit_name))
													.setImageResource(R.drawable.ic_delete);
											p_dialog.setMessage("正在删除...");
											p_dialog.setCanceledOnTouchOutside(false);
											p_dialog.show();
											new Thread(new Runnable() {
												@Override
												public void run() {
													// Follows the move's pattern: contacts are deleted
													// one by one, the loop stops at the first failure,
													// and the last result is reported. Deletions made
													// before a failure stay.
													ResultData rd = ResultManager
															.createFailData("");
													for (ContactEntity entity : selected_contacts) {
														rd = ContactManager
																.getInstance(
																		getApplicationContext())
																.deleteChild(
																		entity.id);
														if (!ResultManager
																.isOk(rd)) {
															break;
														}
													}

													Message msg = new Message();
													msg.what = TASK_DELETE_CONTACT;
													msg.obj = rd;
													handler.sendMessage(msg);
												}
											}).start();
										}
									});
							b.setOnCancelListener(new OnCancelListener() {

								@Override
								public void onCancel(DialogInterface dialog) {
									((ImageView) findViewById(R.id.edit_name))
											.setImageResource(R.drawable.ic_delete);
								}
							});
							b.create().show();
						}
					}
				});

		// 取消按钮处理
		findViewById(R.id.page).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Leaves every mode and clears the selection.
						switchToNormalState();
					}
				});

		// 搜索按钮处理
		findViewById(com.melvalor.kaoke.a69.R.id.search_btn).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Toggles search; entering it first resets to normal mode.
						if (is_in_search) {
							switchToNormalState();
						} else {
							switchToSearchState();
						}
					}
				});

		findViewById(R.id.lv).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						search_box.setText(null);
					}
				});
		search_box.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				// An empty query leaves the previous results in place, including after the clear
				// button empties the box. Nothing is searched before the contacts have loaded.
				if (arg0.length() != 0 && groups != null) {
					// Matching is a case-insensitive substring search over every contact in every
					// group, in group order.
					String tmp = arg0.toString().toLowerCase();
					List<ContactEntity> list = new ArrayList<ContactEntity>();
					for (ContactGroupEntity g : groups) {
						for (ContactEntity c : g.contacts) {
							// Phone and title are joined and lowercased like the query. Because
							// they are joined, a query can span both: phone "1380" and title "li"
							// give "1380li", which "0l" matches.
							if ((c.phone + c.title).toLowerCase().contains(tmp)) {
								list.add(c);
							}
						}
					}

					// The match list replaces selected_contacts outright. It is the list that
					// SearchAdapter and the result-row click read.
					selected_contacts = list;
					searchAdapter.notifyDataSetChanged();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
			}
		});

		// 通信录管理按钮
		findViewById(com.melvalor.kaoke.a69.R.id.contact_function).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Toggles management mode the same way the search button toggles search.
						if (is_in_contact_setting) {
							switchToNormalState();
						} else {
							switchToFunctionlState();
						}
					}
				});

		findViewById(com.melvalor.kaoke.a69.R.id.spinner).setVisibility(View.GONE);
		((TextView) findViewById(R.id.title_area)).setText("通讯录");
	}

	@Override
	public void onBackPressed() {
		// Back leaves any active mode first. Only from normal mode does it close the screen with
		// the reverse animation.
		if (is_multiple_choice || is_in_search || is_in_contact_setting) {
			switchToNormalState();
		} else {
			super.onBackPressed();
			overridePendingTransition(R.anim.zoom_enter, R.anim.push_right_out);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Redraws the list on return from detail, add or import screens, once it has loaded.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * 切换到普通模式
	 */
	private void switchToNormalState() {
		// Clears all three mode flags together, making this the one exit from every mode and the
		// common start of search and management.
		is_multiple_choice = false;
		is_in_search = false;
		is_in_contact_setting = false;

		lv.setVisibility(View.VISIBLE);
		((ImageView) findViewById(com.melvalor.kaoke.a69.R.id.contact_function))
				.setImageResource(R.drawable.ic_pic_normal);
		((ImageView) findViewById(com.melvalor.kaoke.a69.R.id.search_btn)
				.findViewById(R.id.line))
				.setImageResource(R.drawable.ic_sina_black);
		// Hides the views that the other modes show and brings back the normal controls.
		findViewById(R.id.progress).setVisibility(View.GONE);
		findViewById(R.id.show).setVisibility(View.VISIBLE);
		findViewById(com.melvalor.kaoke.a69.R.id.search_btn).setVisibility(
				View.VISIBLE);
		// The button's word stands beside it in the same frame, so the frame is shown or hidden.
		((View) findViewById(com.melvalor.kaoke.a69.R.id.contact_function).getParent()).setVisibility(
				View.VISIBLE);
		findViewById(R.id.page).setVisibility(View.GONE);
		findViewById(R.id.scrollView1).setVisibility(View.GONE);
		findViewById(R.id.search_box).setVisibility(View.GONE);
		findViewById(R.id.search_lv).setVisibility(View.GONE);

		// setText(null) then fires the watcher with an empty query, which returns without touching
		// the now-empty list.
		selected_contacts.clear();
		search_box.setText(null);

		// adapter is null until the contacts load, and this can run earlier, for example from the
		// back key or the search button.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * 切换到多选模式
	 */
	private void switchToMultipleState() {
		// Sets only its own flag, hides the normal controls and shows the cancel button and the
		// view for this mode.
		is_multiple_choice = true;
		findViewById(R.id.show).setVisibility(View.GONE);
		findViewById(com.melvalor.kaoke.a69.R.id.search_btn).setVisibility(
				View.GONE);
		((View) findViewById(com.melvalor.kaoke.a69.R.id.contact_function).getParent()).setVisibility(
				View.GONE);
		findViewById(R.id.page).setVisibility(View.VISIBLE);
		findViewById(R.id.scrollView1).setVisibility(View.VISIBLE);

		adapter.notifyDataSetChanged();
	}

	/**
	 * 切换到搜索模式
	 */
	private void switchToSearchState() {
		// Starts from normal mode so other modes end and any selection is cleared before
		// selected_contacts becomes the match list.
		switchToNormalState();

		is_in_search = true;
		((ImageView) findViewById(com.melvalor.kaoke.a69.R.id.search_btn)
				.findViewById(R.id.line))
				.setImageResource(R.drawable.ic_sm_toggle);
		// The main list is hidden while the search list and box are shown.
		lv.setVisibility(View.GONE);
		lv_search.setVisibility(View.VISIBLE);
		findViewById(R.id.search_box).setVisibility(View.VISIBLE);
	}

	/**
	 * 切换到管理模式
	 */
	private void switchToFunctionlState() {
		// Also starts from normal mode, clearing any selection or search first.
		switchToNormalState();

		is_in_contact_setting = true;
		((ImageView) findViewById(com.melvalor.kaoke.a69.R.id.contact_function))
				.setImageResource(R.drawable.ic_pic_selected);
		View v = findViewById(R.id.search_lv);

		// The listeners are set again each time the mode opens, replacing the earlier ones.
		// onRestart redraws the list on return from these screens.
		v.findViewById(R.id.cover).setOnClickListener(
				new OnClickListener() {//添加联系人
					@Override
					public void onClick(View v) {
						openActivity(NewContactActivity.class);
						overridePendingTransition(R.anim.push_left_in,
								R.anim.zoom_exit);
					}
				});
		v.findViewById(R.id.from).setOnClickListener(
				new OnClickListener() {//通信录导入
					@Override
					public void onClick(View v) {
						openActivity(ImportLocalContactActivity.class);
						overridePendingTransition(R.anim.push_left_in,
								R.anim.zoom_exit);
					}
				});
		v.findViewById(R.id.title_area).setOnClickListener(
				new OnClickListener() {//管理联系人组
					@Override
					public void onClick(View v) {
						openActivity(EditContactGroupActivity.class);
						overridePendingTransition(R.anim.push_left_in, R.anim.zoom_exit);
					}
				});

		v.setVisibility(View.VISIBLE);
	}

	/**
	 * 
	 * @Description: 查找联系人头像
	 * 
	 */
	class LoadHeadThread extends Thread {
		/**
		 * Runs once after the load succeeds, sending one request for every contact in every group.
		 */
		@Override
		public void run() {
			for (ContactGroupEntity g : groups) {
				for (ContactEntity c : g.contacts) {
					// The contact's phone is put into the request address.
					String url = String.format(
							"http://iapi.service.example/iapi/user/head/u/%s/",
							c.phone);

					ResultData rd = APIHttpClientConnection
							.get(url, getApplicationContext());
					// Only a successful reply whose data parses as JSON yields a HeadEntity. The
					// head is stored on the contact, and each success posts one redraw, so n
					// pictures found give n redraws.
					if (ResultManager.isOk(rd)) {
						HeadEntity h;
						try {
							h = HeadEntity
									.getInstanceFromJson(new JSONObject(
											(String) rd.getData()));
							c.head = h;
							Message msg = new Message();
							msg.what = TASK_LOAD_HEAD;
							msg.obj = rd;
							handler.sendMessage(msg);
						} catch (JSONException e) {
							// A parse failure is logged, that contact keeps no head, and the loop
							// goes on.
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

}
