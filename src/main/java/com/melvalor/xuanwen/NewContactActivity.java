/*
 * Creates a contact or edits an existing one, choosing edit mode whenever the launching intent
 * carries extras. onCreate loads all contact groups on a worker thread and posts the result to the
 * handler. The handler stores the group list, preselects a group and, in edit mode, fills the name
 * and phone fields from the stored contact. Tapping the group title opens a popup list drawn by
 * MyGroupAdapter from that same list. The save view validates the input and submits on another
 * worker thread, whose result comes back to the handler as TASK_SUBMIT, so picking a group and
 * saving both depend on the load having finished.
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melvalor.xuanwen.entity.ContactEntity;
import com.melvalor.xuanwen.entity.ContactGroupEntity;
import com.melvalor.xuanwen.test.ContactManager;
import com.test.R;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.CommonUtil;
import com.wgf.util.ToastUtils;

import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NewContactActivity extends BaseActivity {

	public static final boolean EDIT_FLAG = false;
	/**
	 * Message codes that tell the handler which background task produced the ResultData in
	 * msg.obj.
	 */
	private static final int TASK_LOAD_CONTACT = 100;
	private static final int TASK_SUBMIT = 200;

	private List<ContactGroupEntity> groups = null;
	private ContactGroupEntity group = null;
	private ContactEntity edit_contact = null;

	public static final String GROUP_ID = "group_id";
	public static final String CONTACT_ID = "contact_id";
	private String group_id;
	private String contact_id;
	/**
	 * Becomes true whenever any extras bundle exists, even if the id strings in it are absent, and
	 * switches both the load handling and the submit call between edit and create.
	 */
	private boolean edit_flag = false;

	private ProgressDialog dialog = null;
	private PopupWindow popupWindow = null;

	private static final String TAG = "NewContactActivity";

	/**
	 * Accepts only a whole 11-digit string: "13", "15" or "18", an allowed third digit, then eight
	 * digits. For example "13812345678" passes, while "15412345678" fails because 4 is excluded
	 * after 15, and a leading "+" or an inner space fails because matches() must cover the entire
	 * input.
	 */
	private boolean isPhoneNumber(String phone) {
		String regex = "((13[0-9]|15[0-35-9]|18[01235-9])\\d{8})";
		Pattern p1 = Pattern.compile(regex);
		Matcher m1 = p1.matcher(phone);
		return m1.matches();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.zoom_enter, R.anim.push_right_out);// 手机左右退出
	}

	/**
	 * Runs on the main thread and receives results from both worker threads, each of which puts a
	 * ResultData into msg.obj.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			ResultData rs = (ResultData) msg.obj;
			switch (msg.what) {
			case TASK_LOAD_CONTACT:
				if (ResultManager.isOk(rs)) {
					groups = (List<ContactGroupEntity>) rs.getData();
					if (edit_flag) {
						// Finds the contact's current group by id. If none matches, group stays
						// null and the save button will ask the user to choose one.
						for (ContactGroupEntity g : groups) {
							if (group_id.equals(g.id)) {
								group = g;
								break;
							}
						}
						if (group != null) {
							TextView group_title = (TextView) findViewById(R.id.title_area);
							group_title.setText(group.title);
						}

						// The fields are prefilled only when the contact is found by contact_id.
						// Otherwise they stay empty, yet a save still goes to updateChild because
						// edit_flag is set.
						edit_contact = ContactManager.getInstance(
								getApplicationContext()).getChildByIdFromMem(
								contact_id);
						if (edit_contact != null) {
							EditText name = (EditText) findViewById(R.id.time);
							EditText phone = (EditText) findViewById(R.id.upload_area);
							name.setText(edit_contact.title);
							phone.setText(edit_contact.phone);
						}
					} else {
						// A new contact defaults to the first group, if there is one.
						if (!groups.isEmpty()) {
							group = groups.get(0);
						}
					}
				} else {
					// On a failed load, groups stays null, so the popup list shows no rows and a
					// new contact has no default group.
					ToastUtils.showShort(getApplicationContext(),
							rs.getMessage());
				}
				break;
			case TASK_SUBMIT:
				if (ResultManager.isOk(rs)) {
					ToastUtils.showShort(getApplicationContext(), "操作成功");
					onBackPressed();
				} else {
					ToastUtils.showShort(getApplicationContext(),
							rs.getMessage());
				}
				break;
			default:
				break;
			}
			// Shared tail for both tasks. After the initial load the dialog was never shown, so
			// the check confines dismissal to the submit path.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_newmsg);
		dialog = new ProgressDialog(this);

		Bundle data = this.getIntent().getExtras();
		if (data != null) {
			group_id = data.getString(GROUP_ID);
			contact_id = data.getString(CONTACT_ID);
			edit_flag = true;
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				ResultData rs = ContactManager
						.getInstance(getApplicationContext()).getAll();
				Message msg = new Message();
				msg.what = TASK_LOAD_CONTACT;
				msg.obj = rs;
				handler.sendMessage(msg);
			}
		}).start();

		findViewById(R.id.title_area).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(final View anchor) {
						ViewGroup layout = (ViewGroup) getLayoutInflater()
								.inflate(R.layout.row_birthday_item, null);
						layout.findViewById(R.id.delete).setVisibility(View.GONE);
						popupWindow = new PopupWindow(layout);
						ListView list = (ListView) layout.findViewById(R.id.list);
						list.setAdapter(new MyGroupAdapter());
						list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> arg0,
													View arg1, int position, long arg3) {
								if (popupWindow.isShowing()) {
									popupWindow.dismiss();
								}
								// position indexes straight into groups because the adapter maps
								// each row position to the same list index.
								group = groups.get(position);
								TextView group_title = (TextView) findViewById(R.id.title_area);
								group_title.setText(groups.get(position).title);
							}
						});
						// The popup is as wide as the tapped title so it drops down aligned
						// beneath it, and its height is a fixed 150 dp converted to pixels. The
						// transparent background, focusability and outside touch together let a
						// tap elsewhere close it.
						popupWindow.setWidth(anchor.getWidth());
						popupWindow.setHeight(CommonUtil.dip2px(getApplicationContext(), 150));
						popupWindow.setBackgroundDrawable(getResources()
								.getDrawable(android.R.color.transparent));
						popupWindow.setFocusable(true);
						popupWindow.setOutsideTouchable(true);
						popupWindow.showAsDropDown(anchor);
					}
				});

		findViewById(R.id.page).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}
		});
		// Checks run in this order: both fields non-blank, a group chosen, then the phone pattern.
		// The progress dialog and worker thread start only when all three pass.
		findViewById(R.id.top_panel).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						EditText name = (EditText) findViewById(R.id.time);
						EditText phone = (EditText) findViewById(R.id.upload_area);
						final String s_name = name.getText().toString().trim();
						final String s_phone = phone.getText().toString()
								.trim();
						if (CommonUtil.isBlank(s_name)
								|| CommonUtil.isBlank(s_phone)) {
							ToastUtils.showShort(getApplicationContext(),
									"联系人或手机号不能为空");
						} else if (group == null) {
							ToastUtils.showShort(getApplicationContext(), "请选择分组");
						} else {
							if (isPhoneNumber(s_phone)) {
								dialog.setMessage("正在保存...");
								dialog.setCanceledOnTouchOutside(false);
								dialog.show();
								new Thread(new Runnable() {
									@Override
									public void run() {
										HashMap<String, String> params = new HashMap<String, String>();
										params.put("title", s_name);
										params.put("phone", s_phone);
										// group is read when the worker runs, so it is the group
										// chosen at the moment of tapping save.
										params.put("group", group.id);
										ResultData _rs;
										if (edit_flag) {
											_rs = ContactManager
													.getInstance(
															getApplicationContext())
													.updateChild(contact_id,
															params);
										} else {
											_rs = ContactManager
													.getInstance(
															getApplicationContext())
													.createChild(params);
										}
										Message msg = new Message();
										msg.what = TASK_SUBMIT;
										msg.obj = _rs;
										handler.sendMessage(msg);
									}
								}).start();
							} else {
								ToastUtils.showShort(getApplicationContext(),
										"手机号码格式有误");
							}
						}
					}
				});

	}

	/**
	 * Reads the activity's groups field directly, so it shows whatever list the load stored. Row
	 * ids are simply positions.
	 */
	private class MyGroupAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return groups == null ? 0 : groups.size();
		}

		@Override
		public Object getItem(int arg0) {
			return groups.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int arg0, View arg1, ViewGroup arg2) {
			View layout = getLayoutInflater().inflate(
					R.layout.row_leaf_select_item, null);
			TextView title = (TextView) layout.findViewById(R.id.time);
			title.setText(groups.get(arg0).title);
			return layout;
		}
	}

}
