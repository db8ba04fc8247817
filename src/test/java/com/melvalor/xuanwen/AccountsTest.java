/*
 * Drives the account screens end to end the way a user would. Each test launches a screen (login,
 * registration, password reset, phone binding, profile, password change, settings, about or
 * splash), types into its fields and clicks its controls. It then checks toasts, dialogs, the next
 * screen started and what the server or local database holds afterwards. Accounts, logins, bound
 * phones and SMS codes are set up through AppTestCase helpers or the app's own UserManager and
 * APIHttpClientConnection. Local validation toasts are read straight after a click, while anything
 * that needs a server reply is awaited with waitUntil.
 */
package com.melvalor.xuanwen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.melvalor.xuanwen.entity.UserProfileEntity;
import com.melvalor.xuanwen.http.APIHttpClientConnection;
import com.melvalor.xuanwen.http.APIUrls;
import com.melvalor.xuanwen.test.DBHelper;
import com.melvalor.xuanwen.test.UserManager;
import com.test.R;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class AccountsTest extends AppTestCase {
	/**
	 * Returns the controller rather than the activity so a test can later drive the lifecycle, for
	 * example pause().resume() to make a screen reload its data.
	 */
	private <T extends Activity> ActivityController<T> start(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup();
	}

	// ---- log in, guest, register -------------------------------------------------------------

	@Test
	public void logInWithNameAndPasswordOpensTheMainScreen() throws Exception {
		// newUser registers the account on the server with password 123456, the value typed below.
		String name = newUser();
		LoginActivity login = launch(LoginActivity.class);
		// The name goes into R.id.change_user and the password into R.id.forget; clicking
		// R.id.sm_toggle submits the login.
		type(login, R.id.change_user, name);
		type(login, R.id.forget, "123456");
		click(login, R.id.sm_toggle);
		// follow waits for the login reply and fails unless the next screen started is
		// MainActivity.
		follow(MainActivity.class);
		assertTrue(login.isFinishing());
		assertEquals(name, UserManager.getInstance(app()).getUser().username);
		assertFalse(UserManager.getInstance(app()).isTempUser());
	}

	@Test
	public void logInRefusesBlankFieldsAndAWrongPassword() throws Exception {
		String name = newUser();
		LoginActivity login = launch(LoginActivity.class);
		// A name of only spaces gets the same empty-field toast as an empty one; the toast is read
		// at once because this check makes no server call.
		type(login, R.id.change_user, "   ");
		type(login, R.id.forget, "123456");
		click(login, R.id.sm_toggle);
		assertEquals("用户名或密码不能为空", latestToast());
		type(login, R.id.change_user, name);
		type(login, R.id.forget, "");
		click(login, R.id.sm_toggle);
		assertEquals("用户名或密码不能为空", latestToast());
		type(login, R.id.forget, "654321");
		click(login, R.id.sm_toggle);
		// A wrong password is only caught by the server, so the toast is awaited; afterwards the
		// login screen stays open and nobody is logged in.
		waitUntil("the refusal", () -> "用户名或密码错误".equals(latestToast()));
		assertFalse(login.isFinishing());
		assertFalse(UserManager.getInstance(app()).isLogged());
	}

	@Test
	public void continueWithoutAnAccountOpensTheMainScreenAsAGuest() {
		LoginActivity login = launch(LoginActivity.class);
		// R.id.confirm logs in as a generated guest whose name starts with "kaoke"; settings then
		// show the not-logged-in label and hide R.id.push.
		click(login, R.id.confirm);
		MainActivity main = follow(MainActivity.class);
		assertTrue(login.isFinishing());
		assertTrue(UserManager.getInstance(app()).getUser().username.startsWith("kaoke"));
		assertTrue(UserManager.getInstance(app()).isTempUser());
		SettingActivity setting = open(main, R.id.acc_entry_setting, SettingActivity.class);
		assertEquals("未登录", text(setting, R.id.change_user));
		assertEquals(View.GONE, setting.findViewById(R.id.push).getVisibility());
	}

	@Test
	public void aGuestLogsInFromSettingsAndReturnsThere() throws Exception {
		// autoReg creates a guest account on the server; its JSON data carries the generated
		// username, which is logged in with password 1234 so the app holds a guest user.
		ResultData auto = UserManager.getInstance(app()).autoReg();
		login(new JSONObject((String) auto.getData()).getString("username"), "1234");
		String name = newUser();
		ActivityController<SettingActivity> setting = start(SettingActivity.class, new Intent(app(), SettingActivity.class));
		// As a guest, R.id.auto_login in settings asks to log in first, and confirming starts
		// LoginActivity with the flag extra set to TEMP_INTENT.
		click(setting.get(), R.id.auto_login);
		confirm("您当前未登录，请登录后使用");
		Intent toLogin = shadowOf(app()).getNextStartedActivity();
		assertEquals(LoginActivity.TEMP_INTENT, toLogin.getStringExtra("flag"));
		// "continue without an account" only goes back
		LoginActivity login = launch(LoginActivity.class, toLogin);
		click(login, R.id.confirm);
		assertTrue(login.isFinishing());
		login = launch(LoginActivity.class, toLogin);
		type(login, R.id.change_user, name);
		type(login, R.id.forget, "123456");
		click(login, R.id.sm_toggle);
		LoginActivity l = login;
		waitUntil("the login screen to close", () -> l.isFinishing());
		// With TEMP_INTENT a successful login only finishes the login screen, and no other screen
		// is started.
		assertNull(shadowOf(app()).getNextStartedActivity());
		// Pausing and resuming settings makes it show the new user and the R.id.push view again.
		setting.pause().resume();
		assertEquals(name, text(setting.get(), R.id.change_user));
		assertEquals(View.VISIBLE, setting.get().findViewById(R.id.push).getVisibility());
	}

	@Test
	public void registerLogsInAndOpensTheMainScreen() {
		// The name comes from the current nanoTime in base 36, so each run registers a name the
		// server has not seen; for example 1000 gives "rs".
		String name = "reg" + Long.toString(System.nanoTime(), 36);
		LoginActivity login = launch(LoginActivity.class);
		// R.id.line2 opens registration; R.id.edit, R.id.clear_pass and R.id.clear_pass2 take the
		// name, password and repeat, and R.id.viewpager submits.
		click(login, R.id.line2);
		NewUserRegActivity reg = follow(NewUserRegActivity.class);
		assertEquals("用户注册", text(reg, R.id.desc));
		type(reg, R.id.edit, name);
		type(reg, R.id.clear_pass, "pass1");
		type(reg, R.id.clear_pass2, "pass1");
		click(reg, R.id.viewpager);
		follow(MainActivity.class);
		// A successful registration finishes both itself and the login screen that opened it.
		assertTrue(reg.isFinishing());
		assertTrue(login.isFinishing());
		assertEquals(name, UserManager.getInstance(app()).getUser().username);
		assertFalse(UserManager.getInstance(app()).isTempUser());
	}

	@Test
	public void registerLeftWhileItRunsClosesItsDialog() {
		// Built with a controller so the screen can be torn down while its registration request is
		// still running.
		ActivityController<NewUserRegActivity> c = Robolectric.buildActivity(NewUserRegActivity.class).setup();
		type(c.get(), R.id.edit, "reg" + Long.toString(System.nanoTime(), 36));
		type(c.get(), R.id.clear_pass, "pass1");
		type(c.get(), R.id.clear_pass2, "pass1");
		click(c.get(), R.id.viewpager);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Destroying the activity must dismiss the progress dialog it showed.
		c.pause().stop().destroy();
		assertFalse(dialog.isShowing());
		// The request still completes after the screen is gone; waiting for the login also lets
		// its thread end before awaitAppThreads checks.
		waitUntil("the login", () -> UserManager.getInstance(app()).isLogged());
	}

	@Test
	public void registerChecksItsFieldsAndRefusesATakenName() throws Exception {
		NewUserRegActivity reg = launch(NewUserRegActivity.class);
		// Each row is name, password, repeat and expected toast. " abcd " is refused for length,
		// so the name is trimmed: six characters are typed, but only four count against the
		// minimum of five.
		String[][] cases = { { " ", "pass1", "pass1", "用户名不能为空" }, { " abcd ", "pass1", "pass1", "用户名长度不能小于5位" },
				{ "abcde", "", "", "密码不能为空" }, { "abcde", "abc", "abc", "密码长度不能小于4位" },
				{ "abcde", "pass1", "pass2", "两次输入的密码不一致，请重新输入" } };
		for (String[] c : cases) {
			type(reg, R.id.edit, c[0]);
			type(reg, R.id.clear_pass, c[1]);
			type(reg, R.id.clear_pass2, c[2]);
			click(reg, R.id.viewpager);
			assertEquals(c[3], latestToast());
		}
		// The fields still hold the last row's "pass1" and "pass2"; setting the repeat to "pass1"
		// makes them match. Only the server can then refuse, because newUser already registered
		// this name.
		type(reg, R.id.edit, newUser());
		type(reg, R.id.clear_pass2, "pass1");
		click(reg, R.id.viewpager);
		waitUntil("the refusal", () -> "该用户名已被注册。".equals(latestToast()));
		assertFalse(reg.isFinishing());
		// A refused registration starts no screen.
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	// ---- forgotten password --------------------------------------------------------------------

	@Test
	public void resetAForgottenPasswordWithAnSmsCode() throws Exception {
		// The user needs a bound phone before the reset screen can send a code to it.
		String name = newUser();
		String phone = phone();
		login(name, "123456");
		bindOnServer(phone);
		LoginActivity login = launch(LoginActivity.class);
		// R.id.reg on the login screen opens ForgetPasswordActivity; the phone goes in
		// R.id.clear_s_phone and R.id.clear_b_phone requests the code.
		click(login, R.id.reg);
		ForgetPasswordActivity forget = follow(ForgetPasswordActivity.class);
		type(forget, R.id.clear_s_phone, phone);
		click(forget, R.id.clear_b_phone);
		waitUntil("the code", () -> "获取成功，验证码5分钟内有效".equals(latestToast()));
		// After a code request the button is disabled and counts down, its label starting at 59
		// seconds.
		assertFalse(forget.findViewById(R.id.clear_b_phone).isEnabled());
		waitUntil("the countdown", () -> "(59)重新获取".equals(text(forget, R.id.clear_b_phone)));
		// The code is the last one the server recorded for this phone. R.id.ok takes it, the two
		// password fields take the new password and R.id.viewpager submits.
		type(forget, R.id.ok, smsCode(phone));
		type(forget, R.id.clear_pass, "newpass");
		type(forget, R.id.clear_pass2, "newpass");
		click(forget, R.id.viewpager);
		waitUntil("the reset", () -> "重置密码成功".equals(latestToast()));
		assertTrue(forget.isFinishing());
		// The reset is confirmed by logging in with the new password through UserManager.
		assertTrue(ResultManager.isOk(UserManager.getInstance(app()).login(name, "newpass")));
	}

	@Test
	public void resetChecksItsFieldsTheCodeAndResumesTheCountdown() throws Exception {
		String phone = phone();
		ForgetPasswordActivity forget = launch(ForgetPasswordActivity.class);
		// The phone checks run locally: an empty field, then a seven-digit number, each get their
		// toast at once.
		click(forget, R.id.clear_b_phone);
		assertEquals("手机号不能为空", latestToast());
		type(forget, R.id.clear_s_phone, "1234567");
		click(forget, R.id.clear_b_phone);
		assertEquals("手机号码格式不正确", latestToast());
		// Rows are phone, code, password, repeat and expected toast; each row leaves exactly one
		// field wrong, with every field before it valid.
		String[][] cases = { { "", "", "", "", "手机号不能为空" }, { phone, "", "", "", "验证码不能为空" },
				{ phone, "123456", "", "", "密码不能为空" }, { phone, "123456", "abc", "abc", "密码不能小于4位" },
				{ phone, "123456", "abcd", "abce", "二次确认密码不匹配" } };
		for (String[] c : cases) {
			type(forget, R.id.clear_s_phone, c[0]);
			type(forget, R.id.ok, c[1]);
			type(forget, R.id.clear_pass, c[2]);
			type(forget, R.id.clear_pass2, c[3]);
			click(forget, R.id.viewpager);
			assertEquals(c[4], latestToast());
		}
		// a code never sent to this bound phone is refused by the server
		String name = newUser();
		// The phone is bound to a new user so that the server, not the local checks, decides; the
		// fields still hold the last row's "abcd" and "abce".
		login(name, "123456");
		bindOnServer(phone);
		// Setting the repeat to "abcd" makes the passwords match, and "000000" is a code never
		// sent, so the server refuses.
		type(forget, R.id.clear_pass2, "abcd");
		type(forget, R.id.ok, "000000");
		click(forget, R.id.viewpager);
		waitUntil("the refusal", () -> "验证码不正确。".equals(latestToast()));
		// reopened 58 s after a request, the button stays disabled until the minute is up
		forget.getPreferences(Activity.MODE_PRIVATE).edit()
				.putString("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 58000)))
				.commit();
		ForgetPasswordActivity again = launch(ForgetPasswordActivity.class);
		assertFalse(again.findViewById(R.id.clear_b_phone).isEnabled());
		waitUntil("the countdown end", () -> again.findViewById(R.id.clear_b_phone).isEnabled());
		assertEquals("获取验证码", text(again, R.id.clear_b_phone));
	}

	// ---- bind phone, profile --------------------------------------------------------------------

	@Test
	public void bindAPhoneThenReBindItFromTheProfile() throws Exception {
		// openProfile logs in a fresh user with no phone yet, so R.id.download shows the unbound
		// label.
		ActivityController<PersonalCenterActivity> pc = openProfile(newUser());
		assertEquals("未绑定", text(pc.get(), R.id.download));
		// R.id.scrollView1 enters edit mode; R.id.get_code then opens BindPhoneActivity.
		click(pc.get(), R.id.scrollView1);
		click(pc.get(), R.id.get_code);
		BindPhoneActivity bind = follow(BindPhoneActivity.class);
		// A first binding hides the R.id.source_phone row that holds the old number.
		assertEquals(View.GONE, bind.findViewById(R.id.source_phone).getVisibility());
		String phone = phone();
		bindThrough(bind, phone);
		// Resuming the profile reloads it; the bound phone shows in R.id.enter and R.id.download
		// switches to the rebind label.
		pc.pause().resume();
		waitUntil("the bound phone", () -> phone.equals(text(pc.get(), R.id.enter)));
		assertEquals("修改绑定", text(pc.get(), R.id.download));

		click(pc.get(), R.id.get_code);
		BindPhoneActivity rebind = follow(BindPhoneActivity.class);
		// Rebinding shows the old-number row, and a code is requested only when R.id.clear_s_phone
		// is filled and equals the bound phone.
		assertEquals(View.VISIBLE, rebind.findViewById(R.id.source_phone).getVisibility());
		click(rebind, R.id.clear_b_phone);
		assertEquals("原手机号不能为空", latestToast());
		type(rebind, R.id.clear_s_phone, phone());
		click(rebind, R.id.clear_b_phone);
		assertEquals("原手机号不匹配", latestToast());
		// With the old phone matching, bindThrough binds a second new number.
		type(rebind, R.id.clear_s_phone, phone);
		String phone2 = phone();
		bindThrough(rebind, phone2);
		pc.pause().resume();
		waitUntil("the new phone", () -> phone2.equals(text(pc.get(), R.id.enter)));
	}

	@Test
	public void bindPhoneChecksTheNumberAndTheCode() throws Exception {
		String name = newUser();
		login(name, "123456");
		BindPhoneActivity bind = launch(BindPhoneActivity.class);
		// The new number goes into R.id.get_code. R.id.clear_b_phone requests a code and
		// R.id.clear_code submits, and both check the format first: "2345678901" has ten digits
		// and is refused by both.
		click(bind, R.id.clear_b_phone);
		assertEquals("绑定手机号不能为空", latestToast());
		type(bind, R.id.get_code, "2345678901");
		click(bind, R.id.clear_b_phone);
		assertEquals("手机号码格式不正确", latestToast());
		click(bind, R.id.clear_code);
		assertEquals("手机号码格式不正确", latestToast());
		type(bind, R.id.get_code, phone());
		click(bind, R.id.clear_code);
		assertEquals("验证码不能为空", latestToast());
		type(bind, R.id.ok, "000000");
		click(bind, R.id.clear_code);
		// "000000" was never sent, so only the server can refuse it.
		waitUntil("a wrong code refused", () -> "验证码不正确。".equals(latestToast()));
		// a phone bound to another user is refused
		String taken = phone();
		// Another user binds the phone first. Logging back in as name makes the open screen act
		// for that user, so the code request succeeds while the bind is refused.
		login(newUser(), "123456");
		bindOnServer(taken);
		login(name, "123456");
		type(bind, R.id.get_code, taken);
		click(bind, R.id.clear_b_phone);
		waitUntil("the code", () -> "获取成功，验证码5分钟内有效".equals(latestToast()));
		type(bind, R.id.ok, smsCode(taken));
		click(bind, R.id.clear_code);
		waitUntil("a taken phone refused", () -> "该手机号已绑定其他用户。".equals(latestToast()));
		assertFalse(bind.isFinishing());
	}

	@Test
	public void editTheProfileAndSaveIt() throws Exception {
		// In edit mode, R.id.mood_edit takes the value that ends up in R.id.change_user and the
		// server's first_name; R.id.gender_show takes the one shown in R.id.mood_box.
		PersonalCenterActivity pc = openProfile(newUser()).get();
		click(pc, R.id.scrollView1);
		type(pc, R.id.mood_edit, "小明");
		type(pc, R.id.gender_show, "开心");
		// This click on R.id.birth_show is what leaves R.id.gender_toggle at 女 and gender "false"
		// on the server for a fresh user.
		click(pc, R.id.birth_show);
		// R.id.address_edit opens the date dialog. Its picker months are zero-based, so month 2
		// shows as "1995-3-7" once R.id.clear_code confirms.
		click(pc, R.id.address_edit);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((DatePicker) dialog.findViewById(R.id.vp_indicator)).updateDate(1995, 2, 7);
		dialog.findViewById(R.id.clear_code).performClick();
		assertEquals("1995-3-7", text(pc, R.id.address_edit));
		// Picking 浙江 from the R.id.t1 popup sets the city to 杭州; R.id.phone_show then opens the
		// city popup, where 宁波 replaces it.
		click(pc, R.id.t1);
		pick("浙江");
		assertEquals("杭州", text(pc, R.id.phone_show));
		click(pc, R.id.phone_show);
		pick("宁波");
		// R.id.top_panel saves; the wait ends once the new name shows and the save panel is
		// hidden.
		click(pc, R.id.top_panel);
		waitUntil("the saved profile", () -> "小明".equals(text(pc, R.id.change_user)) && pc.findViewById(R.id.top_panel).getVisibility() == View.GONE);
		assertEquals("开心", text(pc, R.id.mood_box));
		assertEquals("女", text(pc, R.id.gender_toggle));
		// The profile line joins province and city with two spaces.
		assertEquals("浙江  宁波", text(pc, R.id.prov_edit));
		JSONObject profile = profileOnServer();
		assertEquals("false", profile.getString("gender"));
		assertEquals("1995-3-7", profile.getString("birthday"));
		assertEquals("小明", profile.getString("first_name"));
		assertEquals("宁波", profile.getString("city"));
	}

	@Test
	public void chooseAnAvatar() throws Exception {
		ActivityController<PersonalCenterActivity> c = openProfile(newUser());
		// Outside edit mode a click on the avatar starts nothing.
		click(c.get(), R.id.username_edit);
		assertNull("only in edit mode", shadowOf(app()).getNextStartedActivity());
		click(c.get(), R.id.scrollView1);
		click(c.get(), R.id.username_edit);
		HeadSelectActivity heads = follow(HeadSelectActivity.class);
		AdapterView<?> grid = (AdapterView<?>) heads.findViewById(R.id.acc_head_grid);
		// The grid fills from a request, so its four heads are awaited before picking position 1,
		// which the checks below tie to head_sys_2.png.
		waitUntil("the heads", () -> grid.getAdapter().getCount() == 4);
		grid.performItemClick(null, 1, 1);
		waitUntil("the head set", () -> heads.isFinishing());
		assertEquals("头像设置成功", latestToast());
		c.pause().resume();
		// Resuming reloads the user, after which both the local head50 and the server's head100
		// end with the picked file.
		waitUntil("the new head", () -> UserManager.getInstance(app()).getUser().profile.head.head50.endsWith("head_sys_2.png"));
		assertTrue(profileOnServer().getJSONObject("head").getString("head100").endsWith("head_sys_2.png"));
	}

	@Test
	public void cancelledEditingOfAFemaleProfileKeepsHerGender() throws Exception {
		String name = newUser();
		login(name, "123456");
		// The profile is saved as female through UserManager before the screen opens, so the test
		// starts from gender "false".
		UserProfileEntity her = new UserProfileEntity();
		her.mood = "开心";
		her.gender = "false";
		her.birthday = "1990-1-1";
		her.prov = "江苏";
		her.city = "南京";
		assertTrue(ResultManager.isOk(UserManager.getInstance(app()).updateUserProfile(her)));
		PersonalCenterActivity pc = openProfile(name).get();
		click(pc, R.id.scrollView1);
		// Clicking R.id.birth_show in edit mode, then backing out and confirming, must undo that
		// change: a later unchanged save still sends gender "false".
		click(pc, R.id.birth_show);
		pc.onBackPressed();
		confirm("确定退出编辑?");
		click(pc, R.id.scrollView1);
		click(pc, R.id.top_panel);
		waitUntil("the save", () -> pc.findViewById(R.id.top_panel).getVisibility() == View.GONE);
		assertEquals("false", profileOnServer().getString("gender"));
	}

	@Test
	public void profileSaveWithABlankFieldSaysSoAndCanBeRetried() throws Exception {
		PersonalCenterActivity pc = openProfile(newUser()).get();
		click(pc, R.id.scrollView1);
		// Only R.id.gender_show is filled, so saving is refused with the incomplete-profile toast
		// and the save panel stays shown.
		type(pc, R.id.gender_show, "开心");
		click(pc, R.id.top_panel);
		waitUntil("the message", () -> "请填写完整的资料".equals(latestToast()));
		assertEquals(View.VISIBLE, pc.findViewById(R.id.top_panel).getVisibility());
		click(pc, R.id.address_edit);
		// Confirming the date dialog without changing it fills the birthday, and a province from
		// the popup completes the profile.
		ShadowDialog.getLatestDialog().findViewById(R.id.clear_code).performClick();
		click(pc, R.id.t1);
		pick("北京");
		click(pc, R.id.top_panel);
		waitUntil("the save", () -> pc.findViewById(R.id.top_panel).getVisibility() == View.GONE);
		assertEquals("北京", profileOnServer().getString("prov"));
		// Back while editing asks first, then only leaves edit mode
		click(pc, R.id.scrollView1);
		// Back in edit mode asks first, and confirming only leaves edit mode, shown by
		// R.id.scrollView1 being visible again while the screen stays open.
		pc.onBackPressed();
		confirm("确定退出编辑?");
		assertEquals(View.VISIBLE, pc.findViewById(R.id.scrollView1).getVisibility());
		assertFalse(pc.isFinishing());
	}

	// ---- change password, settings --------------------------------------------------------------

	@Test
	public void changeThePasswordFromSettings() throws Exception {
		String name = newUser();
		login(name, "123456");
		MainActivity main = launch(MainActivity.class);
		// The path runs from the main screen to settings to ChangePwdActivity, each step checking
		// which screen starts.
		SettingActivity setting = open(main, R.id.acc_entry_setting, SettingActivity.class);
		ChangePwdActivity change = open(setting, R.id.auto_login, ChangePwdActivity.class);
		// The old, new and repeated passwords go into R.id.text2, R.id.text3 and R.id.search;
		// R.id.top_panel submits.
		type(change, R.id.text2, "123456");
		type(change, R.id.text3, "abcdef");
		type(change, R.id.search, "abcdef");
		click(change, R.id.top_panel);
		waitUntil("the change", () -> "密码修改成功".equals(latestToast()));
		assertTrue(change.isFinishing());
		// The local user table must hold the digest of the new password, as UserManager.digestPwd
		// computes it for this name.
		assertEquals(UserManager.digestPwd(name, "abcdef"), localPassword(name));
		assertTrue(ResultManager.isOk(UserManager.getInstance(app()).login(name, "abcdef")));
	}

	@Test
	public void changePasswordChecksTheLocalTableAndTheServer() throws Exception {
		String name = newUser();
		login(name, "123456");
		ChangePwdActivity change = launch(ChangePwdActivity.class);
		// Each row is old, new, repeat and expected toast. "12345" is refused without waiting for
		// the server, so the old password is checked against the local table.
		String[][] cases = { { "", "abcd", "abcd", "旧密码不能为空" }, { "12345", "abcd", "abcd", "旧密码填写错误" },
				{ "123456", "", "", "新密码不能为空" }, { "123456", "abc", "abc", "新密码不能小于4位" },
				{ "123456", "abcd", "abce", "两次输入的新密码不一致，请重新输入" } };
		for (String[] c : cases) {
			type(change, R.id.text2, c[0]);
			type(change, R.id.text3, c[1]);
			type(change, R.id.search, c[2]);
			click(change, R.id.top_panel);
			assertEquals(c[3], latestToast());
		}
		// changed elsewhere: the local table still holds the old one, the server refuses it
		Map<String, String> params = new HashMap<String, String>();
		params.put("old_password", "123456");
		params.put("new_password1", "elsewhere");
		params.put("new_password2", "elsewhere");
		assertTrue(ResultManager.isOk(APIHttpClientConnection.put(APIUrls.URL_CHANGE_PWD, params, app())));
		// The fields still hold the last row's "123456", "abcd" and "abce"; a repeat of "abcd"
		// makes them match.
		type(change, R.id.search, "abcd");
		click(change, R.id.top_panel);
		waitUntil("the refusal", () -> "旧密码不正确。".equals(latestToast()));
		// After the server refuses, the local table keeps the old digest.
		assertEquals(UserManager.digestPwd(name, "123456"), localPassword(name));
	}

	@Test
	public void settingsShowTheAccountSwitchPushAndLogOut() throws Exception {
		String name = newUser();
		login(name, "123456");
		MainActivity main = launch(MainActivity.class);
		SettingActivity setting = open(main, R.id.acc_entry_setting, SettingActivity.class);
		assertEquals(name, text(setting, R.id.change_user));
		assertEquals("v1.0.0", text(setting, R.id.take_photo));
		// R.id.about is the push toggle, checked by default; turning it off stores is_push false
		// in the "app" preferences.
		ToggleButton push = (ToggleButton) setting.findViewById(R.id.about);
		assertTrue(push.isChecked());
		push.performClick();
		assertFalse(app().getSharedPreferences("app", 0).getBoolean("is_push", true));
		// R.id.push logs out after confirmation: settings and main both finish, LoginActivity
		// starts and MainService is stopped.
		click(setting, R.id.push);
		confirm("确定注销?");
		follow(LoginActivity.class);
		assertTrue(setting.isFinishing());
		assertTrue(main.isFinishing());
		assertFalse(UserManager.getInstance(app()).isLogged());
		assertEquals(MainService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void aboutShowsTheNameAndVersion() {
		AboutActivity about = launch(AboutActivity.class);
		// screenText writes one visible text view per line, so the name and the version must be
		// two consecutive views.
		assertTrue(screenText(about).contains("轩文\nv1.0.0"));
	}

	// ---- second splash, back gesture ------------------------------------------------------------

	@Test
	public void secondSplashOpensTheMainScreenOnATapAFlingUpOrAfterTwoSeconds() {
		SecondBootActivity tap = launch(SecondBootActivity.class);
		// A tap on R.id.icon opens the main screen; idling three seconds afterwards checks that
		// the splash timer does not open it a second time.
		click(tap, R.id.icon);
		assertMainOpened(tap);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
		assertNull("the timer does not open it again", shadowOf(app()).getNextStartedActivity());

		SecondBootActivity fling = launch(SecondBootActivity.class);
		// Only an upward fling, with a negative dy, opens the main screen.
		fling(fling.findViewById(R.id.clear_user), 0, 300);
		assertNull("a downward fling does nothing", shadowOf(app()).getNextStartedActivity());
		fling(fling.findViewById(R.id.clear_user), 0, -300);
		assertMainOpened(fling);

		SecondBootActivity wait = launch(SecondBootActivity.class);
		// The timer fires between 1.9 and 2.1 seconds of looper time: nothing has started at 1900
		// ms, and the main screen has after 200 ms more.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1900));
		assertNull(shadowOf(app()).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
		assertMainOpened(wait);
	}

	@Test
	public void aLongRightFlingGoesBack() throws Exception {
		login(newUser(), "123456");
		SettingActivity setting = launch(SettingActivity.class);
		View area = setting.findViewById(R.id.share);
		// Flings of 150 right, 300 left and 300 down leave the screen open; only 300 to the right
		// closes it.
		fling(area, 150, 0);
		fling(area, -300, 0);
		fling(area, 0, 300);
		assertFalse(setting.isFinishing());
		fling(area, 300, 0);
		assertTrue(setting.isFinishing());
	}

	// ---- helpers --------------------------------------------------------------------------------

	/** Checks the confirm dialog's message and presses its OK button. */
	private void confirm(String message) {
		// latestAlert is the most recent dialog; the idle runs whatever the button posted.
		assertEquals(message, shadowOf(latestAlert()).getMessage().toString());
		latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void assertMainOpened(Activity from) {
		// getNextStartedActivity takes the intent off the queue, so a later null check sees only
		// newer starts.
		Intent next = shadowOf(app()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(from.isFinishing());
	}

	private <T extends Activity> T open(Activity from, int entry, Class<T> cls) {
		click(from, entry);
		return follow(cls);
	}

	/** Logs the user in and opens the profile from the main screen's entry; returns it loaded. */
	private ActivityController<PersonalCenterActivity> openProfile(String name) {
		// Every profile user logs in with 123456, the password newUser sets.
		login(name, "123456");
		click(launch(MainActivity.class), R.id.acc_entry_personal);
		// The profile is started with a controller from the intent the main screen fired, so tests
		// can pause and resume it.
		Intent next = shadowOf(app()).getNextStartedActivity();
		assertEquals(PersonalCenterActivity.class.getName(), next.getComponent().getClassName());
		ActivityController<PersonalCenterActivity> c = start(PersonalCenterActivity.class, next);
		// The profile loads from the server, so the wait ends once the user's name shows in
		// R.id.change_user.
		waitUntil("the profile", () -> name.equals(text(c.get(), R.id.change_user)));
		return c;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String phone() {
		// "139" is followed by eight zero-padded digits from the microsecond clock. For example,
		// nanoTime 123456789012345 gives 123456789012, which modulo 100000000 is 56789012, so the
		// result is "13956789012".
		return "139" + String.format("%08d", (System.nanoTime() / 1000) % 100000000);
	}

	/** Picks a row of the province or city popup. */
	private void pick(String name) {
		PopupWindow pop = shadowOf(app()).getLatestPopupWindow();
		ListView list = (ListView) pop.getContentView().findViewById(R.id.list);
		// Rows are matched with the adapter item's equals, so name must equal the item exactly; a
		// real row view is passed to performItemClick, as the list itself would.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (name.equals(list.getAdapter().getItem(i))) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// No matching row fails the test.
		throw new AssertionError("no " + name + " in the popup");
	}

	/** Gets a code for the phone and binds it on the BindPhone screen, which then closes. */
	private void bindThrough(BindPhoneActivity bind, String phone) throws Exception {
		// The phone goes in R.id.get_code, R.id.clear_b_phone requests the code, and
		// R.id.clear_code submits it from R.id.ok.
		type(bind, R.id.get_code, phone);
		click(bind, R.id.clear_b_phone);
		waitUntil("the code", () -> "获取成功，验证码5分钟内有效".equals(latestToast()));
		type(bind, R.id.ok, smsCode(phone));
		click(bind, R.id.clear_code);
		waitUntil("the bind", () -> bind.isFinishing());
		assertEquals("绑定成功", latestToast());
	}

	/** Binds the phone to the logged-in user through the API, as a set-up step. */
	private void bindOnServer(String phone) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("mobile", phone);
		// A code request comes first, so the server records a code that smsCode can then read.
		assertTrue(ResultManager.isOk(APIHttpClientConnection.post(APIUrls.URL_SMSCODE, params, app())));
		params.clear();
		// The bind route takes the number under the key last_name.
		params.put("last_name", phone);
		params.put("smscode", smsCode(phone));
		assertTrue(ResultManager.isOk(APIHttpClientConnection.put(APIUrls.URL_BIND_PHONE, params, app())));
	}

	private JSONObject profileOnServer() throws Exception {
		// A GET of the logged-in user's profile; the result's data is the JSON body as a string.
		return new JSONObject((String) APIHttpClientConnection.get("http://iapi.service.example/iapi/ee/user/profile/", app()).getData());
	}

	private String localPassword(String name) {
		DBHelper db = new DBHelper(app());
		// Reads this user's stored password from the app's own SQLite user table; a missing row
		// fails the assertion.
		Cursor cursor = db.getReadableDatabase().rawQuery("select userpwd from user where username=?", new String[] { name });
		assertTrue(cursor.moveToFirst());
		String pwd = cursor.getString(0);
		cursor.close();
		db.close();
		return pwd;
	}

	/** A fling over the view by (dx, dy) pixels in 30 ms. */
	private static void fling(View view, float dx, float dy) {
		// All events share one down time t, are spaced 10 ms apart and start at (200, 400):
		// fling(area, 300, 0) passes (350, 400) and ends at (500, 400).
		long t = SystemClock.uptimeMillis();
		float x = 200, y = 400;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
		// Idling runs whatever the gesture handling posted.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
