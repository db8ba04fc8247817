/*
 * Stand-in for the app's API server (which cannot be had here): accounts, sessions and the app's
 * own update and domain settings.
 */
package standin;

import org.json.JSONException;
import org.json.JSONObject;

public class Accounts {
	/** The password the app gives automatic and carrier accounts. */
	static final String AUTO_PASSWORD = "1234";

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
				return Api.json(publicUser(user)).cookie(Store.SESSION_COOKIE + "=" + store.startSession(user) + "; Path=/");
			}
		});
		api.route("GET", "/iapi/user/mood/", new Api.Handler() {
			public Api.Reply handle(Api.Request r) throws Exception {
				return Api.json(new JSONObject().put("mood", r.user().getJSONObject("profile").optString("mood")));
			}
		});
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
