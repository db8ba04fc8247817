/*
 * Stand-in for the app's API server (which cannot be had here): accounts, sessions and the app's
 * own update and domain settings.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class Accounts {
	/** The password the app gives automatic and carrier accounts. */
	static final String AUTO_PASSWORD = "1234";
	/** An SMS code is good for five minutes. */
	static final long SMS_CODE_LIFE = 5 * 60 * 1000;
	static final String PHONE = "^1[3-9]\\d{9}$";
	private static final SecureRandom random = new SecureRandom();

	static void register(Api api, final Store store) {
		api.route("GET", "/iapi/client/update/app/", new Api.Handler() {
			public Api.Reply handle(Api.Request r) throws Exception {
				return Api.json(store.object("update"));
			}
		});
		api.route("GET", "/iapi/misc/domain/", new Api.Handler() {
			public Api.Reply handle(Api.Request r) throws Exception {
				return Api.json(new JSONObject().put("third_share", store.object("app").optString("third_share")));
			}
		});
		api.route("POST", "/iapi/user/register/auto/", new Api.Handler() {
			public Api.Reply handle(Api.Request r) throws Exception {
				String device = r.required("device");
				JSONObject user = Store.find(store.list("users"), "device", device);
				if (user == null) {
					user = store.createUser("kaoke" + store.nextId("auto"), AUTO_PASSWORD);
					user.put("device", device);
				}
				return Api.json(publicUser(user));
			}
		});
		api.route("POST", "/iapi/user/register/", new Api.Handler() {
			public Api.Reply handle(Api.Request r) throws Exception {
				String username = r.required("username");
				String password = r.required("password1");
				if (!password.equals(r.param("password2"))) throw new Api.FieldError("password2", "两次输入的密码不一致。");
				if (!"true".equals(r.param("agreement"))) throw new Api.FieldError("agreement", "请同意用户协议。");
				if (store.user(username) != null) throw new Api.FieldError("username", "该用户名已被注册。");
				return Api.json(publicUser(store.createUser(username, password)));
			}
		});
		api.route("GET", "/iapi/user/login/", new Api.Handler() {
			public Api.Reply handle(Api.Request r) throws Exception {
				return Api.json(new JSONObject());
			}
		});
		api.route("POST", "/iapi/user/login/", new Api.Handler() {
			public Api.Reply handle(Api.Request r) throws Exception {
				JSONObject user = store.user(r.param("username"));
				if (user == null || !user.optString("password").equals(r.param("password"))) {
					throw new Api.FieldError("__all__", "用户名或密码错误");
				}
				return Api.json(publicUser(user)).cookie(Store.SESSION_COOKIE + "=" + store.startSession(user) + "; Path=/; Expires="
						+ Store.cookieExpiry());
			}
		});
		api.route("GET", "/iapi/user/mood/", new Api.Handler() {
			public Api.Reply handle(Api.Request r) throws Exception {
				return Api.json(new JSONObject().put("mood", r.user().getJSONObject("profile").optString("mood")));
			}
		});
		// "Sends" a code: a line "<phone> <code>" in sms.txt of the output folder.
		api.route("POST", "/iapi/misc/smscode/", new Api.Handler() {
			public Api.Reply handle(Api.Request r) throws Exception {
				String mobile = r.required("mobile");
				if (!mobile.matches(PHONE)) throw new Api.FieldError("mobile", "手机号码格式不正确。");
				String code = String.format("%06d", random.nextInt(1000000));
				store.object("smscodes").put(mobile, new JSONObject().put("code", code).put("time", System.currentTimeMillis()));
				store.write("sms.txt", (mobile + " " + code + "\n").getBytes(StandardCharsets.UTF_8), true);
				return Api.json(new JSONObject());
			}
		});
		api.route("PUT", "/iapi/user/forget/password/", new Api.Handler() {
			public Api.Reply handle(Api.Request r) throws Exception {
				String mobile = r.required("mobile");
				JSONObject user = Store.find(store.list("users"), "last_name", mobile);
				if (user == null) throw new Api.FieldError("mobile", "该手机号未绑定任何用户。");
				String password = newPassword(r, "new_password1", "new_password2");
				useSmsCode(store, mobile, r.required("smscode"));
				user.put("password", password);
				return Api.json(new JSONObject());
			}
		});
		api.route("PUT", "/iapi/user/bindphone/", new Api.Handler() {
			public Api.Reply handle(Api.Request r) throws Exception {
				JSONObject user = r.user();
				String mobile = r.required("last_name");
				if (!mobile.matches(PHONE)) throw new Api.FieldError("last_name", "手机号码格式不正确。");
				JSONObject owner = Store.find(store.list("users"), "last_name", mobile);
				if (owner != null && owner != user) throw new Api.FieldError("last_name", "该手机号已绑定其他用户。");
				useSmsCode(store, mobile, r.required("smscode"));
				user.put("last_name", mobile);
				return Api.json(publicUser(user));
			}
		});
		api.route("PUT", "/iapi/user/password/change/", new Api.Handler() {
			public Api.Reply handle(Api.Request r) throws Exception {
				JSONObject user = r.user();
				if (!user.optString("password").equals(r.param("old_password"))) {
					throw new Api.FieldError("old_password", "旧密码不正确。");
				}
				user.put("password", newPassword(r, "new_password1", "new_password2"));
				return Api.json(new JSONObject());
			}
		});
		api.route("GET", "/iapi/ee/user/profile/", new Api.Handler() {
			public Api.Reply handle(Api.Request r) throws Exception {
				return Api.json(publicUser(r.user()).getJSONObject("profile"));
			}
		});
		api.route("PUT", "/iapi/ee/user/profile/", new Api.Handler() {
			public Api.Reply handle(Api.Request r) throws Exception {
				JSONObject profile = r.user().getJSONObject("profile");
				String gender = r.param("gender");
				if (!gender.equals("true") && !gender.equals("false")) throw new Api.FieldError("gender", "性别不正确。");
				String birthday = r.param("birthday").trim();
				if (!birthday.isEmpty()) {
					try {
						SimpleDateFormat format = new SimpleDateFormat("yyyy-M-d");
						format.setLenient(false);
						format.parse(birthday);
					} catch (ParseException e) {
						throw new Api.FieldError("birthday", "日期格式不正确。");
					}
				}
				profile.put("mood", r.param("mood"));
				profile.put("gender", gender);
				profile.put("birthday", birthday);
				profile.put("prov", r.param("prov"));
				profile.put("city", r.param("city"));
				return Api.json(profile);
			}
		});
		api.route("PUT", "/iapi/user/sign/", new Api.Handler() {
			public Api.Reply handle(Api.Request r) throws Exception {
				JSONObject user = r.user();
				user.put("first_name", r.required("first_name"));
				return Api.json(publicUser(user));
			}
		});
		api.route("GET", "/iapi/user/head/sys/", new Api.Handler() {
			public Api.Reply handle(Api.Request r) throws Exception {
				return Api.json(store.list("sys_heads"));
			}
		});
		api.route("PUT", "/iapi/user/head/", new Api.Handler() {
			public Api.Reply handle(Api.Request r) throws Exception {
				JSONObject user = r.user();
				JSONObject sys = Store.find(store.list("sys_heads"), "id", r.required("head"));
				if (sys == null) throw new Api.FieldError("head", "该头像不存在。");
				JSONObject head = new JSONObject().put("head50", sys.optString("head50")).put("head100", sys.optString("head100"));
				user.getJSONObject("profile").put("head", head);
				return Api.json(head);
			}
		});
	}

	/** The new password of a change or reset: given, and the same twice. */
	static String newPassword(Api.Request r, String field1, String field2) {
		String password = r.required(field1);
		if (!password.equals(r.param(field2))) throw new Api.FieldError(field2, "两次输入的密码不一致。");
		return password;
	}

	/** Checks the code last sent to this phone, and uses it up. */
	static void useSmsCode(Store store, String mobile, String code) throws JSONException {
		JSONObject sent = store.object("smscodes").optJSONObject(mobile);
		if (sent == null || !sent.optString("code").equals(code)) throw new Api.FieldError("smscode", "验证码不正确。");
		if (System.currentTimeMillis() - sent.optLong("time") > SMS_CODE_LIFE) {
			throw new Api.FieldError("smscode", "验证码已过期，请重新获取。");
		}
		store.object("smscodes").remove(mobile);
	}

	/** A user as the API shows it: no password, device or other private keys. */
	static JSONObject publicUser(JSONObject user) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", user.optString("id"));
		json.put("username", user.optString("username"));
		json.put("first_name", user.optString("first_name"));
		json.put("last_name", user.optString("last_name"));
		JSONObject profile = new JSONObject(user.getJSONObject("profile").toString());
		profile.put("first_name", user.optString("first_name"));
		profile.put("last_name", user.optString("last_name"));
		if (profile.optJSONObject("head") == null) {
			profile.put("head", new JSONObject().put("head50", Media.SEED_URL + "head_default.png")
					.put("head100", Media.SEED_URL + "head_default.png"));
		}
		json.put("profile", profile);
		return json;
	}
}
