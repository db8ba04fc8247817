/*
 * Stand-in for the app's API server (which cannot be had here): contact groups, contacts and heads by phone.
 * Each user's groups and contacts carry the private "owner" (username); a contact's "group" is its
 * group's id and is answered as the group object. Every new user gets a default group.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Contacts {

	static void register(Api api, final Store store) {
		store.addUserListener(new Store.UserListener() {
			public void created(JSONObject user) throws JSONException {
				createGroup(store, user, "默认分组", true);
			}
		});

		api.route("GET", "/iapi/contact/group/", new Api.Handler() {
			public Api.Reply handle(Api.Request r) throws Exception {
				JSONObject user = r.user();
				String owner = user.optString("username");
				JSONArray answer = new JSONArray();
				JSONArray groups = store.list("contact_groups");
				for (int i = 0; i < groups.length(); i++) {
					JSONObject group = groups.getJSONObject(i);
					if (owner.equals(group.optString("owner"))) answer.put(groupJson(group));
				}
				// A user seeded without groups gets the default group on first use, as a new user does.
				if (answer.length() == 0) answer.put(groupJson(createGroup(store, user, "默认分组", true)));
				return Api.json(answer);
			}
		});
		api.route("POST", "/iapi/contact/group/", new Api.Handler() {
			public Api.Reply handle(Api.Request r) throws Exception {
				JSONObject user = r.user();
				return Api.json(groupJson(createGroup(store, user, r.required("title"), false)));
			}
		});
		api.route("PUT", "/iapi/contact/group/(\\d+)/", new Api.Handler() {
			public Api.Reply handle(Api.Request r) throws Exception {
				JSONObject group = ownGroup(store, r.user(), r.arg(1));
				String title = r.required("title");
				if (group.optBoolean("is_default")) throw new Api.FieldError("title", "无法更改默认分组");
				group.put("title", title);
				group.put("utime", Store.now());
				return Api.json(groupJson(group));
			}
		});
		api.route("DELETE", "/iapi/contact/group/(\\d+)/", new Api.Handler() {
			public Api.Reply handle(Api.Request r) throws Exception {
				JSONObject group = ownGroup(store, r.user(), r.arg(1));
				if (group.optBoolean("is_default")) throw new Api.FieldError("group", "无法更改默认分组");
				// 组内联系人随分组删除
				Store.remove(store.list("contacts"), "group", group.optString("id"));
				Store.remove(store.list("contact_groups"), "id", group.optString("id"));
				return Api.noContent();
			}
		});

		api.route("GET", "/iapi/contact/", new Api.Handler() {
			public Api.Reply handle(Api.Request r) throws Exception {
				String owner = r.user().optString("username");
				JSONArray answer = new JSONArray();
				JSONArray contacts = store.list("contacts");
				for (int i = 0; i < contacts.length(); i++) {
					JSONObject contact = contacts.getJSONObject(i);
					if (owner.equals(contact.optString("owner"))) answer.put(contactJson(store, contact));
				}
				return Api.json(answer);
			}
		});
		api.route("POST", "/iapi/contact/", new Api.Handler() {
			public Api.Reply handle(Api.Request r) throws Exception {
				JSONObject user = r.user();
				JSONObject contact = new JSONObject();
				contact.put("id", store.nextId("contact"));
				contact.put("owner", user.optString("username"));
				contact.put("gender", "");
				contact.put("prov", "");
				contact.put("city", "");
				contact.put("birthday", "");
				contact.put("tag_list", new JSONArray());
				contact.put("ctime", Store.now());
				fill(store, user, contact, r);
				store.list("contacts").put(contact);
				return Api.json(contactJson(store, contact));
			}
		});
		api.route("GET", "/iapi/contact/(\\d+)/", new Api.Handler() {
			public Api.Reply handle(Api.Request r) throws Exception {
				return Api.json(contactJson(store, ownContact(store, r.user(), r.arg(1))));
			}
		});
		api.route("PUT", "/iapi/contact/(\\d+)/", new Api.Handler() {
			public Api.Reply handle(Api.Request r) throws Exception {
				JSONObject user = r.user();
				JSONObject contact = ownContact(store, user, r.arg(1));
				fill(store, user, contact, r);
				return Api.json(contactJson(store, contact));
			}
		});
		api.route("DELETE", "/iapi/contact/(\\d+)/", new Api.Handler() {
			public Api.Reply handle(Api.Request r) throws Exception {
				JSONObject contact = ownContact(store, r.user(), r.arg(1));
				Store.remove(store.list("contacts"), "id", contact.optString("id"));
				return Api.noContent();
			}
		});

		// 按手机号取头像：绑定该手机号（last_name）的用户的头像
		api.route("GET", "/iapi/user/head/u/([^/]+)/", new Api.Handler() {
			public Api.Reply handle(Api.Request r) throws Exception {
				r.user();
				String phone = r.arg(1);
				JSONObject owner = phone.isEmpty() ? null : Store.find(store.list("users"), "last_name", phone);
				if (owner == null) throw new Api.Status(404);
				return Api.json(Accounts.publicUser(owner).getJSONObject("profile").getJSONObject("head"));
			}
		});
	}

	static JSONObject createGroup(Store store, JSONObject user, String title, boolean isDefault) throws JSONException {
		JSONObject group = new JSONObject();
		group.put("id", store.nextId("contact_group"));
		group.put("title", title);
		group.put("is_default", isDefault);
		group.put("owner", user.optString("username"));
		group.put("ctime", Store.now());
		group.put("utime", Store.now());
		store.list("contact_groups").put(group);
		return group;
	}

	/** The user's group of this id, or 404. */
	static JSONObject ownGroup(Store store, JSONObject user, String id) throws JSONException {
		JSONObject group = Store.find(store.list("contact_groups"), "id", id);
		if (group == null || !user.optString("username").equals(group.optString("owner"))) throw new Api.Status(404);
		return group;
	}

	static JSONObject ownContact(Store store, JSONObject user, String id) throws JSONException {
		JSONObject contact = Store.find(store.list("contacts"), "id", id);
		if (contact == null || !user.optString("username").equals(contact.optString("owner"))) throw new Api.Status(404);
		return contact;
	}

	/** Sets title, phone and group from the form, after checking them. */
	static void fill(Store store, JSONObject user, JSONObject contact, Api.Request r) throws JSONException {
		String title = r.required("title");
		String phone = r.required("phone");
		String groupId = r.required("group");
		if (!phone.matches("1[0-9]{10}")) throw new Api.FieldError("phone", "手机号码格式有误");
		JSONObject group = Store.find(store.list("contact_groups"), "id", groupId);
		if (group == null || !user.optString("username").equals(group.optString("owner"))) {
			throw new Api.FieldError("group", "分组不存在");
		}
		contact.put("title", title);
		contact.put("phone", phone);
		contact.put("group", groupId);
		contact.put("utime", Store.now());
	}

	static JSONObject groupJson(JSONObject group) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", group.optString("id"));
		json.put("title", group.optString("title"));
		json.put("is_default", group.optBoolean("is_default"));
		return json;
	}

	static JSONObject contactJson(Store store, JSONObject contact) throws JSONException {
		JSONObject json = new JSONObject(contact.toString());
		json.remove("owner");
		JSONObject group = Store.find(store.list("contact_groups"), "id", contact.optString("group"));
		json.put("group", group == null ? new JSONObject() : groupJson(group));
		return json;
	}
}
