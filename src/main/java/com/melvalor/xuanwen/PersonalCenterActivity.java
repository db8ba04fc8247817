/*
 * Shows the current user's profile and lets the user edit it. A background fetch (GetPersonalInfo)
 * parses the profile into the shared profile field, saves it through UserManager and posts a
 * ResultData to the main-thread handler; the handler then fills the views or refreshes the avatar
 * and phone label. A tap switches the screen into edit mode, where the birthday dialog, province
 * and city popups, avatar screen and phone screen become reachable. submit() sends the changes on
 * a worker thread, fetches the profile again, and on success the handler returns the screen to
 * normal mode. The flags is_editing and is_uploading gate clicks, the back press and repeated
 * saves.
 */
package com.melvalor.xuanwen;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.melvalor.xuanwen.entity.UserEntity;
import com.melvalor.xuanwen.entity.UserProfileEntity;
import com.melvalor.xuanwen.http.APIHttpClientConnection;
import com.melvalor.xuanwen.test.BackGestureListener;
import com.melvalor.xuanwen.test.CityUtility;
import com.melvalor.xuanwen.test.DialogManager;
import com.melvalor.xuanwen.test.UserManager;
import com.test.R;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.CommonUtil;
import com.wgf.util.ToastUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.tsz.afinal.FinalBitmap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * setSwipeBackEnable and the openActivity overloads are not declared here, so they are inherited
 * through BaseActivity.
 */
public class PersonalCenterActivity extends BaseActivity {
	private static final String TAG = "PersonalCenterActivity";
	/**
	 * These values (100, 200, 300) are placed in Message.what so the handler can tell which
	 * background job finished. They must stay distinct.
	 */
	private static final int TASK_LOAD_DATA = 0x0064;
	private static final int TASK_SUBMIT_DATA = 0x00c8;
	private static final int TASK_REFRESH_HEAD_PHONE = 0x012c;
	/**
	 * These hold the date picked in the birthday dialog. temp_month is 1-based, as it is written
	 * into the birthday text.
	 */
	int temp_day;
	int temp_month;
	int temp_year;
	/**
	 * Stays null until a fetch succeeds. Worker threads assign it, and the handler and click
	 * listeners read it, so initView and the refresh branch assume a successful load has already
	 * happened.
	 */
	private UserProfileEntity profile = null;

	/**
	 * True from switchToEdit until switchToNormal. It decides whether the back press leaves the
	 * screen and whether the birthday, avatar and phone clicks do anything.
	 */
	private boolean is_editing = false;

	/**
	 * Set by submit() and cleared only when the handler receives TASK_SUBMIT_DATA, so a second tap
	 * during an upload is ignored.
	 */
	private boolean is_uploading = false;

	private ImageView head = null;

	private ProgressDialog progressDialog = null;

	private FinalBitmap fb = null;

	/**
	 * The handler is created while the activity is constructed on the main thread, so
	 * handleMessage runs on the UI thread. Every worker posts a ResultData here as msg.obj.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			ResultData data = (ResultData) msg.obj;
			switch (msg.what) {
			// A failed first load shows the server message. is_editing is still false at this
			// point, so onBackPressed closes the screen.
			case TASK_LOAD_DATA:
				if (ResultManager.isOk(data)) {
					initView();
				} else {
					ToastUtils.showShort(getApplicationContext(), data.getMessage());
					onBackPressed();
				}
				break;
			// On success the views are rebuilt from the profile that submit() just re-fetched, and
			// the screen then leaves edit mode.
			case TASK_SUBMIT_DATA:
				if (ResultManager.isOk(data)) {
					initView();
					switchToNormal();
				} else {
					ToastUtils.showShort(getApplicationContext(), data.getMessage());
				}
				// This is reset on both outcomes so the user can try again after a failure.
				is_uploading = false;
				break;
			// Only the avatar and the phone label are updated here. Edit fields are left alone, so
			// returning from another screen does not overwrite text the user has not yet saved.
			case TASK_REFRESH_HEAD_PHONE:
				if (ResultManager.isOk(data)) {
					fb.display(head, profile.head.head50);
					String last_name = profile.last_name;
					if (CommonUtil.isBlank(last_name)) {
						((TextView) findViewById(R.id.download)).setText("未绑定");
					} else {
						((TextView) findViewById(R.id.enter)).setText(last_name);
						((TextView) findViewById(R.id.download)).setText("修改绑定");
					}
				} else {
					ToastUtils.showShort(getApplicationContext(), data.getMessage());
				}
				break;
			}
			// Runs for every task. The check makes it harmless when no dialog is up, as with
			// onResume refreshes.
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// fb and progressDialog must exist before initData(), because initData shows the dialog
		// and the handler later uses fb.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_piclist);

		fb = FinalBitmap.create(this);
		progressDialog = new ProgressDialog(this);
		initData();

		// Touches on head_frame are handed to a GestureDetector driven by BackGestureListener.
		final GestureDetector gesture_detector = new GestureDetector(this, new BackGestureListener(this));
		findViewById(R.id.head_frame).setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				return gesture_detector.onTouchEvent(event);
			}
		});
	}

	/**
	 * The dialog cannot be closed by an outside touch. It is dismissed by the handler once the
	 * load result arrives.
	 */
	private void initData() {
		progressDialog.setMessage("正在加载...");
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
		new GetPersonalInfo(TASK_LOAD_DATA).start();
	}

	/**
	 * Runs the same fetch as the first load but without a progress dialog. Its result goes to the
	 * TASK_REFRESH_HEAD_PHONE branch.
	 */
	private void refreshHeadPhone() {
		new GetPersonalInfo(TASK_REFRESH_HEAD_PHONE).start();
	}

	/**
	 * Copies the profile into both the read-only views and their paired edit views, then registers
	 * the click listeners. It runs after every successful load and submit, so each call replaces
	 * the listeners set by the previous one.
	 */
	private void initView() {
		// 显示部分
		head = (ImageView) findViewById(R.id.name);
		// The avatar view is kept in a field so the refresh branch of the handler can redraw it.
		fb.display(head, profile.head.head50);
		((TextView) findViewById(R.id.change_user)).setText(profile.first_name);
		((EditText) findViewById(R.id.mood_edit)).setText(profile.first_name);
		((TextView) findViewById(R.id.mood_box)).setText(profile.mood);
		((EditText) findViewById(R.id.gender_show)).setText(profile.mood);

		// Gender is stored as a string. Only the exact value "true" takes the male branch; any
		// other value shows the female label and icon.
		if (profile.gender.equals("true")) {
			((TextView) findViewById(R.id.gender_toggle)).setText("男");
			((ImageView) findViewById(R.id.gender_m)).setImageResource(R.drawable.ic_refresh_select);
			((ToggleButton) findViewById(R.id.birth_show)).setChecked(true);

		} else {
			((TextView) findViewById(R.id.gender_toggle)).setText("女");
			((ImageView) findViewById(R.id.gender_m)).setImageResource(R.drawable.ic_save_white);

		}

		((TextView) findViewById(R.id.address_edit)).setText(profile.birthday);
		((TextView) findViewById(R.id.prov_edit)).setText(profile.prov + "  " + profile.city);
		((TextView) findViewById(R.id.t1)).setText(profile.prov);
		((TextView) findViewById(R.id.phone_show)).setText(profile.city);

		setBindPhoneTextShow();

		// scrollView1 is hidden by switchToEdit, so this tap only enters edit mode from normal
		// mode.
		findViewById(R.id.scrollView1).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switchToEdit();
			}
		});

		findViewById(R.id.address_edit).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (is_editing) {
					showBirthdaySelectDialog();
				}
			}
		});

		((ToggleButton) findViewById(R.id.birth_show)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			}
		});

		((TextView) findViewById(R.id.t1)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The province list comes from CityUtility and is shown in a dropdown anchored to
				// the tapped view.
				createProvPop(v, CityUtility.getProvs(getApplicationContext()));
			}
		});

		((TextView) findViewById(R.id.phone_show)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The city list is built for whatever province text is currently shown, so it
				// follows the last province picked.
				String prov = ((TextView) findViewById(R.id.t1)).getText().toString();
				createCityPop(v, CityUtility.getCitys(getApplicationContext(), prov));
			}
		});

		findViewById(R.id.username_edit).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (is_editing) {
					openActivity(HeadSelectActivity.class);
					overridePendingTransition(R.anim.push_left_in, R.anim.zoom_exit);
				}
			}
		});

		// Both branches open BindPhoneActivity. With a phone already bound, an empty Bundle is
		// passed as well.
		findViewById(R.id.get_code).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (is_editing) {
					if (CommonUtil.isBlank(profile.last_name)) {
						openActivity(BindPhoneActivity.class);
					} else {
						Bundle bundle = new Bundle();
						openActivity(BindPhoneActivity.class, bundle);
					}
					overridePendingTransition(R.anim.push_left_in, R.anim.zoom_exit);
				}
			}
		});

		// top_panel is only visible in edit mode and acts as the save button.
		findViewById(R.id.top_panel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				submit();
			}
		});

		// This goes through onBackPressed, so in edit mode the user is asked to confirm before
		// editing ends.
		findViewById(R.id.page).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	private void submit() {
		// The flag is set on the UI thread before the worker starts, which keeps a fast double tap
		// from starting two uploads.
		if (is_uploading == false) {

			is_uploading = true;
			progressDialog.setMessage("正在修改...");
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();

			// The worker runs a chain: update the sign only if it changed, then update the
			// profile, then fetch it again. Each step runs only if the previous result is OK, and
			// data always holds the last result, so the handler sees either the first failure or
			// the final fetch.
			new Thread(new Runnable() {

				@Override
				public void run() {

					String sign = ((EditText) findViewById(R.id.mood_edit)).getText().toString().trim();
					String mood = ((EditText) findViewById(R.id.gender_show)).getText().toString().trim();
					String is_male = profile.gender;
					// The toggle alone decides the gender sent. The value read from profile.gender
					// is always replaced.
					if (((ToggleButton) findViewById(R.id.birth_show)).isChecked()) {
						is_male = "true";
					} else {
						is_male = "false";
					}
					String birthday = ((TextView) findViewById(R.id.address_edit)).getText().toString();
					String province = ((TextView) findViewById(R.id.t1)).getText().toString();
					String city = ((TextView) findViewById(R.id.phone_show)).getText().toString();
					// All six values must be non-blank; otherwise a failure is posted to the
					// handler.
					if (CommonUtil.isBlank(sign) == false && CommonUtil.isBlank(mood) == false && CommonUtil.isBlank(is_male) == false && CommonUtil.isBlank(birthday) == false
							&& CommonUtil.isBlank(province) == false && CommonUtil.isBlank(city) == false) {

						ResultData data;
						if (sign.equals(profile.first_name) == false) {
							data = UserManager.getInstance(getApplicationContext()).updateUserSign(sign);

						} else {
							// When the sign is unchanged, a success result is built locally so the
							// chain can go on to the profile update without a network call.
							data = ResultManager.createSuccessData(null);
						}
						if (ResultManager.isOk(data)) {
							UserProfileEntity profile_data = new UserProfileEntity();
							profile_data.mood = mood;
							profile_data.gender = is_male;
							profile_data.birthday = birthday;
							profile_data.prov = province;
							profile_data.city = city;
							data = UserManager.getInstance(getApplicationContext()).updateUserProfile(profile_data);
							if (ResultManager.isOk(data)) {

								// This re-fetch replaces profile and the saved user record, so the
								// handler's initView shows what the server now holds.
								data = APIHttpClientConnection.get("http://iapi.service.example/iapi/ee/user/profile/", getApplicationContext());
								if (ResultManager.isOk(data)) {
									try {
										JSONObject jobj = new JSONObject((String) data.getData());
										profile = UserProfileEntity.getInstanceFromJson(jobj);
										saveUserInfo(profile);
									} catch (JSONException e) {
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}
						}
						// The message carries the last result of the chain. For example, if
						// updateUserProfile fails, the handler shows that failure's message and
						// the screen stays in edit mode.
						Message msg = new Message();
						msg.what = TASK_SUBMIT_DATA;
						msg.obj = data;
						handler.sendMessage(msg);
					} else {
						// Blank input never reaches the network. The handler shows a failure
						// asking for all fields and clears is_uploading.
						handler.sendMessage(handler.obtainMessage(TASK_SUBMIT_DATA, ResultManager.createFailData("请填写完整的资料")));
					}

				}
			}).start();
		}
	}

	@Override
	public void onBackPressed() {
		// In edit mode the back press does not leave the screen. Confirming the dialog only
		// returns to normal mode.
		if (is_editing) {
			DialogManager.createDialog(this, new DialogManager.DialogClickListener() {

				@Override
				public void onClick() {
					switchToNormal();
				}
			}, "确定退出编辑?");
		} else {
			// The exit animation is set right after finishing so it applies to this transition.
			super.onBackPressed();
			overridePendingTransition(R.anim.zoom_enter, R.anim.push_right_out);
		}
	}

	/**
	 * With no phone bound, the status label reads as unbound. Otherwise the number is shown and
	 * the status label is cleared.
	 */
	private void setBindPhoneTextShow() {
		String bind_phone_txt = profile.last_name;
		if (CommonUtil.isBlank(bind_phone_txt)) {
			((TextView) findViewById(R.id.download)).setText("未绑定");
		} else {
			((TextView) findViewById(R.id.enter)).setText(bind_phone_txt);
			((TextView) findViewById(R.id.download)).setText("");
		}
	}

	/**
	 * Swaps each read-only view for its edit counterpart and turns off swipe-back, so a swipe
	 * cannot leave the screen mid-edit. is_editing is set last and enables the guarded clicks.
	 */
	private void switchToEdit() {
		setSwipeBackEnable(false);
		findViewById(R.id.scrollView1).setVisibility(View.GONE);
		findViewById(R.id.top_panel).setVisibility(View.VISIBLE);
		findViewById(R.id.username_box).setVisibility(View.VISIBLE);
		findViewById(R.id.change_user).setVisibility(View.INVISIBLE);
		findViewById(R.id.mood).setVisibility(View.VISIBLE);
		findViewById(R.id.mood_box).setVisibility(View.GONE);
		findViewById(R.id.gender_w).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.gender_toggle)).setText("女");
		findViewById(R.id.gender_m).setVisibility(View.GONE);
		findViewById(R.id.birth_show).setVisibility(View.VISIBLE);
		findViewById(R.id.address_show).setVisibility(View.VISIBLE);
		findViewById(R.id.prov_edit).setVisibility(View.GONE);
		findViewById(R.id.city_edit).setVisibility(View.VISIBLE);

		findViewById(R.id.page).setVisibility(View.VISIBLE);

		((TextView) findViewById(R.id.download)).setText("修改绑定");

		is_editing = true;
	}

	/**
	 * Mirrors switchToEdit. It also resets the gender label, icon and toggle from the saved
	 * profile, so an unsaved toggle change is not left behind.
	 */
	private void switchToNormal() {

		setSwipeBackEnable(true);
		if (profile.gender.equals("true")) {
			((TextView) findViewById(R.id.gender_toggle)).setText("男");
			((ImageView) findViewById(R.id.gender_m)).setImageResource(R.drawable.ic_refresh_select);
			((ToggleButton) findViewById(R.id.birth_show)).setChecked(true);

		} else {
			((TextView) findViewById(R.id.gender_toggle)).setText("女");
			((ImageView) findViewById(R.id.gender_m)).setImageResource(R.drawable.ic_save_white);
			((ToggleButton) findViewById(R.id.birth_show)).setChecked(false);

		}

		findViewById(R.id.scrollView1).setVisibility(View.VISIBLE);
		findViewById(R.id.top_panel).setVisibility(View.GONE);
		findViewById(R.id.username_box).setVisibility(View.GONE);
		findViewById(R.id.change_user).setVisibility(View.VISIBLE);
		findViewById(R.id.mood).setVisibility(View.GONE);
		findViewById(R.id.mood_box).setVisibility(View.VISIBLE);
		findViewById(R.id.gender_w).setVisibility(View.GONE);
		findViewById(R.id.gender_m).setVisibility(View.VISIBLE);
		findViewById(R.id.birth_show).setVisibility(View.GONE);
		findViewById(R.id.address_show).setVisibility(View.GONE);
		findViewById(R.id.prov_edit).setVisibility(View.VISIBLE);
		findViewById(R.id.city_edit).setVisibility(View.GONE);
		findViewById(R.id.page).setVisibility(View.GONE);

		setBindPhoneTextShow();

		is_editing = false;
	}

	/**
	 * The picker always starts on today's date, not on the stored birthday. The view with id
	 * confirm only closes the dialog; the view with id clear_code writes the picked date into the
	 * birthday field.
	 */
	private void showBirthdaySelectDialog() {
		final Dialog dialog = new Dialog(this, R.style.acc_dialog);
		ViewGroup v = (ViewGroup) getLayoutInflater().inflate(R.layout.view_common_comment, null);
		v.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		});
		v.findViewById(R.id.clear_code).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((TextView) findViewById(R.id.address_edit)).setText(temp_year + "-" + temp_month + "-" + temp_day);
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		});

		DatePicker pickerView = (DatePicker) v.findViewById(R.id.vp_indicator);
		Calendar calendar = Calendar.getInstance();
		temp_year = calendar.get(Calendar.YEAR);
		// temp_month holds the 1-based month shown to the user; the picker expects it 0-based
		temp_month = calendar.get(Calendar.MONTH) + 1;
		temp_day = calendar.get(Calendar.DAY_OF_MONTH);
		// If the user never moves the picker, the temp fields still hold today's date. The
		// listener turns the picker's 0-based month back into a 1-based one.
		pickerView.init(temp_year, temp_month - 1, temp_day, new DatePicker.OnDateChangedListener() {
			@Override
			public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				temp_year = year;
				temp_month = monthOfYear + 1;
				temp_day = dayOfMonth;
			}
		});

		dialog.setContentView(v);
		dialog.show();
	}

	/**
	 * Opens a dropdown the width of the anchor and eight anchor heights tall. Picking a province
	 * also sets the city to the first entry of that province's list, so each province needs at
	 * least one city.
	 */
	private void createProvPop(View anchor, List<String> data) {

		View vp = getLayoutInflater().inflate(R.layout.row_birthday_item, null);
		final PopupWindow pop = new PopupWindow(vp);
		ListView listView = (ListView) vp.findViewById(R.id.list);
		listView.setAdapter(new AddressAdapter(data));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (pop.isShowing()) {
					pop.dismiss();
				}
				((TextView) findViewById(R.id.t1)).setText((String) view.getTag());

				// The chosen name is read from the row's tag, which AddressAdapter sets to the
				// row's string.
				List<String> citys = CityUtility.getCitys(getApplicationContext(), (String) view.getTag());

				((TextView) findViewById(R.id.phone_show)).setText(citys.get(0));
			}
		});
		vp.findViewById(R.id.delete).setVisibility(View.GONE);
		pop.setWidth(anchor.getWidth());
		pop.setHeight(anchor.getHeight() * 8);
		// A background is set so the focusable popup closes on an outside touch.
		pop.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
		pop.setFocusable(true);
		pop.setOutsideTouchable(true);
		pop.showAsDropDown(anchor);

	}

	/**
	 * Same dropdown as createProvPop, but a pick only replaces the city text.
	 */
	private void createCityPop(View anchor, List<String> data) {

		View vp = getLayoutInflater().inflate(R.layout.row_birthday_item, null);
		final PopupWindow pop = new PopupWindow(vp);
		ListView listView = (ListView) vp.findViewById(R.id.list);
		listView.setAdapter(new AddressAdapter(data));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (pop.isShowing()) {
					pop.dismiss();
				}
				((TextView) findViewById(R.id.phone_show)).setText((String) view.getTag());
			}
		});
		vp.findViewById(R.id.delete).setVisibility(View.GONE);
		pop.setWidth(anchor.getWidth());
		pop.setHeight(anchor.getHeight() * 8);
		pop.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
		pop.setFocusable(true);
		pop.setOutsideTouchable(true);
		pop.showAsDropDown(anchor);

	}

	/**
	 * Builds a list of strings with two blank entries at each end. MONTH gives 12 + 4 = 16 rows
	 * and DAY always 31 + 4 = 35. YEAR gives 1970 through the current year, so a current year Y
	 * yields Y − 1970 + 1 + 4 rows.
	 */
	class DateAdapter extends BaseAdapter {
		public static final int YEAR = 0x0064;
		public static final int MONTH = 0x00c8;
		public static final int DAY = 0x012c;
		private List<String> date;

		public DateAdapter(int rule) {
			date = new ArrayList<String>();
			date.add("");
			date.add("");
			switch (rule) {
			case YEAR:
				SimpleDateFormat format = new SimpleDateFormat("yyyy");
				Date now = new Date();
				String year = format.format(now);
				// The current year is read by formatting now with the pattern "yyyy" and parsing
				// the result, which makes it the loop's inclusive upper bound.
				int today_year = Integer.valueOf(year);
				for (int i = 1970; i < today_year + 1; i++) {
					date.add(String.valueOf(i));
				}
				break;
			case MONTH:
				for (int i = 1; i < 13; i++) {
					date.add(String.valueOf(i));
				}
				break;
			case DAY:
				for (int i = 1; i < 32; i++) {
					date.add(String.valueOf(i));
				}
				break;
			}
			date.add("");
			date.add("");
		}

		@Override
		public int getCount() {
			return date.size();
		}

		@Override
		public Object getItem(int position) {
			// Rows show date.get(position) directly, so getView does not depend on this method.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = getLayoutInflater().inflate(R.layout.row_comment_item, null);
			((TextView) view.findViewById(R.id.extra_little_item)).setText(date.get(position));
			return view;
		}

	}

	/**
	 * Snaps a list so a whole item lines up with the top after scrolling stops. The view's first
	 * child must exist, so the list must not be empty.
	 */
	class DateScrollListener implements AbsListView.OnScrollListener {
		int scrollState;
		int firstVisibleItem;
		int last_y_off;
		ListView lv;

		public DateScrollListener() {
			scrollState = -1;
			firstVisibleItem = -1;
			last_y_off = 0;
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			lv = (ListView) view;
			View item = view.getChildAt(0);

			last_y_off = item.getTop();

			// once scrolling stops, snap the first visible item into place
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {

				// The top of a partly hidden first item is zero or negative. With item height 60
				// and top −40, |−40| > 30, so the offset becomes 20 and the list scrolls 20 px to
				// bring the next item to the top. With top −10, the list scrolls back 10 px.
				int offsetTop = item.getTop();
				if (offsetTop <= last_y_off) {
					if (Math.abs(offsetTop) > item.getHeight() / 2) {
						offsetTop += item.getHeight();
					}
				} else {
					if (Math.abs(offsetTop) > item.getHeight() / 2) {

					} else {
						offsetTop += item.getHeight();
					}
				}
				final int offset_z = offsetTop;

				// The scroll is posted so it starts after the current scroll-state callback
				// finishes. It animates over 1000 ms.
				view.post(new Runnable() {

					@Override
					public void run() {
						lv.smoothScrollBy(offset_z, 1000);

					}
				});
			}

		}

	}

	/**
	 * One fetch serves both the first load and the refresh. The task code passed in is echoed as
	 * msg.what so the handler picks the right branch.
	 */
	class GetPersonalInfo extends Thread {
		private int task;

		public GetPersonalInfo(int task) {
			this.task = task;
		}

		@Override
		public void run() {

			ResultData data = APIHttpClientConnection.get("http://iapi.service.example/iapi/ee/user/profile/", getApplicationContext());

			if (ResultManager.isOk(data)) {
				try {
					JSONObject jobj = new JSONObject((String) data.getData());
					// profile is assigned and saved before the message is sent, so the handler
					// reads the new profile.
					profile = UserProfileEntity.getInstanceFromJson(jobj);
					saveUserInfo(profile);
				} catch (JSONException | IOException e) {
				}
			}
			Message msg = new Message();
			msg.obj = data;
			msg.what = task;

			handler.sendMessage(msg);
		}
	}

	class UpdatePersonalInfo extends Thread {

		@Override
		public void run() {
		}
	}

	/**
	 * Copies the last and first names into the stored user record, attaches the profile and
	 * persists it through saveUserDataToSp. An IOException goes to the caller, and both callers
	 * catch it.
	 */
	private void saveUserInfo(UserProfileEntity profile) throws IOException {
		UserEntity entity = UserManager.getInstance(getApplicationContext()).getUser();
		entity.lastname = profile.last_name;
		entity.firstname = profile.first_name;
		entity.profile = profile;
		UserManager.getInstance(getApplicationContext()).saveUserDataToSp(entity);
	}

	/**
	 * Each row is tagged with its own string, so click listeners read the choice from
	 * view.getTag() rather than from the position. A new row is inflated on every call.
	 */
	private class AddressAdapter extends BaseAdapter {
		List<String> data;

		public AddressAdapter(List<String> data) {
			this.data = data;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			convertView = getLayoutInflater().inflate(R.layout.row_leaf_select_item, null);
			((TextView) convertView.findViewById(R.id.time)).setText(data.get(position));
			convertView.setTag(data.get(position));
			return convertView;
		}

	}

	/**
	 * The fetch runs each time the screen comes back, for example after HeadSelectActivity or
	 * BindPhoneActivity, so a new avatar or bound phone shows up. On first start it runs alongside
	 * initData's load.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		refreshHeadPhone();
	}
}
