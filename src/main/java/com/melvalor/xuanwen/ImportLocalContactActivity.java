/*
 * Imports phone-book contacts into one of the app's contact groups. onCreate loads the app's
 * groups through ContactManager on a worker thread and, only if that succeeds, reads the device
 * phone book. TASK_LOAD_CONTACT then picks the first group as the target and fills the list.
 * Tapping a row toggles it in selected_contacts, the group label opens a chooser, and the top
 * panel starts the import. The import creates each selected contact in the chosen group one call
 * at a time on another worker thread. All results return through handler, which also closes the
 * progress dialog.
 */
package com.melvalor.xuanwen;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvalor.xuanwen.entity.ContactEntity;
import com.melvalor.xuanwen.entity.ContactGroupEntity;
import com.melvalor.xuanwen.test.ContactManager;
import com.test.R;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 通信录导入：读取手机通讯录，选中联系人和分组后逐个新建到通信录
 */
public class ImportLocalContactActivity extends BaseActivity {

	private static final String TAG = "ImportLocalContactActivity";

	/**
	 * Message codes that tell handleMessage which background task produced the ResultData in
	 * msg.obj.
	 */
	private static final int TASK_LOAD_CONTACT = 100;
	private static final int TASK_SUBMIT = 200;

	private ListView lv = null;
	private View progress = null;
	private ProgressDialog dialog = null;

	/**
	 * Stays null until the load result arrives; the group chooser and the import both check for
	 * this.
	 */
	private List<ContactGroupEntity> groups = null;
	/**
	 * 导入到的分组，默认第一个
	 */
	private ContactGroupEntity group = null;
	/**
	 * 手机通讯录中的联系人
	 */
	private List<ContactEntity> local_contacts = new ArrayList<ContactEntity>();
	/**
	 * Contacts the user has ticked. The row flag icon and the import both read membership in this
	 * list.
	 */
	private List<ContactEntity> selected_contacts = new ArrayList<ContactEntity>();
	private LocalContactAdapter adapter = new LocalContactAdapter();

	/**
	 * Caches a row's child views in its tag, so reused rows skip findViewById.
	 */
	static class ViewHolder {
		ImageView head;
		ImageView flag;
		TextView name;
		TextView phone;
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			ResultData rd = (ResultData) msg.obj;
			switch (msg.what) {
			case TASK_LOAD_CONTACT:
				// On success the data is the group list. The first group becomes the default
				// target, and the spinner is hidden. On failure the spinner stays visible and only
				// a toast shows the message.
				if (ResultManager.isOk(rd)) {
					groups = (List<ContactGroupEntity>) rd.getData();
					group = groups.get(0);
					((TextView) findViewById(R.id.con_group)).setText(group.title);
					adapter.notifyDataSetChanged();
					progress.setVisibility(View.GONE);
					// The empty notice appears only when the phone book produced no numbers that
					// pass the phone filters.
					if (local_contacts.size() == 0) {
						findViewById(R.id.con_empty).setVisibility(View.VISIBLE);
					}
				} else {
					ToastUtils.showShort(getApplicationContext(), rd.getMessage());
				}
				break;
			case TASK_SUBMIT:
				if (ResultManager.isOk(rd)) {
					ToastUtils.showShort(getApplicationContext(), "导入成功");
					onBackPressed();
				} else {
					ToastUtils.showShort(getApplicationContext(), rd.getMessage());
				}
				break;
			default:
				break;
			}
			// Also reached after the load, when the dialog was never shown, hence the isShowing
			// check.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	};

	private class LocalContactAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return local_contacts.size();
		}

		@Override
		public Object getItem(int position) {
			return local_contacts.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder vh = null;
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.row_edit_article_group_add, null);
				vh = new ViewHolder();
				vh.head = (ImageView) view.findViewById(R.id.name);
				vh.name = (TextView) view.findViewById(R.id.time);
				vh.phone = (TextView) view.findViewById(R.id.upload_area);
				vh.flag = (ImageView) view.findViewById(R.id.line);
				view.setTag(vh);
			} else {
				vh = (ViewHolder) view.getTag();
			}
			ContactEntity entity = local_contacts.get(position);
			vh.name.setText(entity.title);
			vh.phone.setText(entity.phone);
			vh.head.setImageResource(R.drawable.ic_leaf_default_placeholder);
			vh.flag.setVisibility(View.VISIBLE);
			// Shows one image for a contact in selected_contacts and the other image otherwise.
			// notifyDataSetChanged after each toggle redraws it.
			vh.flag.setImageResource(selected_contacts.contains(entity) ? R.drawable.s_dust : R.drawable.s_sea);
			return view;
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
		setContentView(R.layout.activity_importlocalcontact);
		dialog = new ProgressDialog(this);
		progress = findViewById(R.id.con_progress);

		lv = (ListView) findViewById(R.id.con_list);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 点击选中或取消选中
				ContactEntity entity = local_contacts.get(position);
				// A second tap removes the contact again, so each contact appears in the selection
				// at most once.
				if (selected_contacts.contains(entity)) {
					selected_contacts.remove(entity);
				} else {
					selected_contacts.add(entity);
				}
				adapter.notifyDataSetChanged();
			}
		});

		// 读取分组和手机通讯录
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The phone book is read only when the group load succeeds. On failure
				// local_contacts stays empty and rd carries the error to the handler.
				ResultData rd = ContactManager.getInstance(getApplicationContext()).getAll();
				if (ResultManager.isOk(rd)) {
					local_contacts = readLocalContacts();
				}
				Message msg = new Message();
				msg.what = TASK_LOAD_CONTACT;
				msg.obj = rd;
				handler.sendMessage(msg);
			}
		}).start();

		// 选择分组
		findViewById(R.id.con_group).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Groups arrive asynchronously; until then the tap does nothing.
				if (groups == null) {
					return;
				}
				String[] titles = new String[groups.size()];
				for (int i = 0; i < groups.size(); i++) {
					titles[i] = groups.get(i).title;
				}
				new AlertDialog.Builder(ImportLocalContactActivity.this).setTitle("选择分组")
						.setItems(titles, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface d, int which) {
								// which is an index into titles, which was built in the same order
								// as groups.
								group = groups.get(which);
								((TextView) findViewById(R.id.con_group)).setText(group.title);
							}
						}).show();
			}
		});

		findViewById(R.id.page).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// 导入
		findViewById(R.id.top_panel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Requires both a non-empty selection and a target group; group stays null until
				// the load succeeds.
				if (selected_contacts.size() == 0 || group == null) {
					ToastUtils.showShort(getApplicationContext(), "请选择联系人");
					return;
				}
				dialog.setMessage("正在导入...");
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
				// The group and a copy of the selection are captured, so taps made while the
				// import runs do not change what is imported.
				final ContactGroupEntity to_group = group;
				final List<ContactEntity> contacts = new ArrayList<ContactEntity>(selected_contacts);
				new Thread(new Runnable() {
					@Override
					public void run() {
						// 遇到失败即停止，报告最后一次结果
						ResultData rd = ResultManager.createFailData("");
						for (ContactEntity entity : contacts) {
							HashMap<String, String> params = new HashMap<String, String>();
							params.put("title", entity.title);
							params.put("phone", entity.phone);
							// Each contact is sent with its display name, its normalised 11-digit
							// number and the target group's id.
							params.put("group", to_group.id);
							rd = ContactManager.getInstance(getApplicationContext()).createChild(params);
							if (!ResultManager.isOk(rd)) {
								break;
							}
						}
						Message msg = new Message();
						msg.what = TASK_SUBMIT;
						msg.obj = rd;
						handler.sendMessage(msg);
					}
				}).start();
			}
		});
	}

	/**
	 * 读取手机通讯录中号码为手机号的联系人
	 */
	private List<ContactEntity> readLocalContacts() {
		List<ContactEntity> list = new ArrayList<ContactEntity>();
		Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null,
				null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
		// A null cursor yields an empty list instead of an error.
		if (cursor == null) {
			return list;
		}
		while (cursor.moveToNext()) {
			String name = cursor.getString(cursor
					.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
			String phone = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
			// 格式化手机号
			phone = getFormatPhone(phone);
			// Numbers that getFormatPhone could not normalise come back as "" and fail this check,
			// so they are dropped.
			if (isPhoneNumber(phone)) {
				ContactEntity temp = new ContactEntity();
				temp.title = name;
				temp.phone = phone;
				list.add(temp);
			}
		}
		// Closed after the loop. The list is built fully before returning.
		cursor.close();
		return list;
	}

	/**
	 * 去除号码前的+86
	 */
	private String getFormatPhone(String phone) {
		// Stays empty unless the cleaned number matches, so any unmatched input returns "".
		StringBuffer sb = new StringBuffer();
		// Dashes and spaces are removed first; "+86 138-1234-5678" becomes "+8613812345678".
		String newPhone = phone.replace("-", "").replace(" ", "");
		String regex = "^((\\+{0,1}86){0,1})1[0-9]{10}";
		// The whole string must be an optional "86" or "+86" followed by 1 and ten more digits.
		if (Pattern.compile(regex).matcher(newPhone).matches()) {
			// Anchored at the start, so only a leading "+86" or "86" is removed: "+8613812345678"
			// becomes "13812345678". Without a prefix the match is empty and the number is copied
			// unchanged.
			Matcher mat = Pattern.compile("^((\\+{0,1}86){0,1})").matcher(newPhone);
			while (mat.find()) {
				mat.appendReplacement(sb, "");
			}
			mat.appendTail(sb);
		}
		return sb.toString();
	}

	private boolean isPhoneNumber(String number) {
		// Accepts 11 digits that start with 13 and any third digit, or with 15 or 18 and any third
		// digit except 4. For example, "13812345678" passes, while "14712345678" and "15412345678"
		// fail.
		String reg = "((13[0-9]|15[0-35-9]|18[01235-9])\\d{8})";
		return Pattern.compile(reg).matcher(number).matches();
	}
}
