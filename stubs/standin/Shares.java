/*
 * Stand-in for the app's API server (which cannot be had here): shares between users, share records and the message box of unread events.
 *
 * A share is kept in the list "shares" as {id, article (article id), owner (the sharer's username),
 * master (the recipient's username), ctime, readtime ("" until the recipient opens it), origin (the
 * share it was reshared from, or ""), sms, seen_comments (the ids of the comments on the article
 * when the recipient last opened it), hidden (the recipient deleted it from the received list)}. Recipients are
 * found by phone: the user whose last_name is the phone. A share reminder or invitation by SMS is
 * "sent" by writing it to share_sms.txt in the output folder.
 *
 * The message box is computed from that state: unread shares, new comments (list "comments",
 * {id, article, owner, ...}) on the article of a received share, and the new comments on the user's
 * articles that the comments area records in the list "events" as {id, kind: "article_comment",
 * owner, article, comment, ctime}.
 */
package standin;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Shares {

	static void register(Api api, final Store store) {
		// 收到的分享
		api.route("GET", "/iapi/article/share/", new Api.Handler() {
			public Api.Reply handle(Api.Request r) throws Exception {
				String username = r.user().optString("username");
				JSONArray json = new JSONArray();
				for (JSONObject share : newestFirst(store.list("shares"))) {
					if (received(share, username) && article(store, share.optString("article")) != null) {
						json.put(shareJson(store, share));
					}
				}
				return Api.json(json);
			}
		});
		// 打开一个分享：收件人第一次打开时记下阅读时间
		api.route("GET", "/iapi/article/share/(\\d+)/", new Api.Handler() {
			public Api.Reply handle(Api.Request r) throws Exception {
				String username = r.user().optString("username");
				JSONObject share = visibleShare(store, r.arg(1), username);
				if (received(share, username)) {
					if (share.optString("readtime").isEmpty()) share.put("readtime", Store.now());
					share.put("seen_comments", commentIds(store, share.optString("article")));
				}
				return Api.json(shareJson(store, share));
			}
		});
		// 分享人删除分享记录；收件人从收到的分享中删除
		api.route("DELETE", "/iapi/article/share/(\\d+)/", new Api.Handler() {
			public Api.Reply handle(Api.Request r) throws Exception {
				String username = r.user().optString("username");
				JSONObject share = visibleShare(store, r.arg(1), username);
				if (share.optString("owner").equals(username)) {
					Store.remove(store.list("shares"), "id", share.optString("id"));
				} else {
					share.put("hidden", true);
				}
				return Api.noContent();
			}
		});
		// 分享文章
		api.route("POST", "/iapi/article/(\\d+)/share/", new Api.Handler() {
			public Api.Reply handle(Api.Request r) throws Exception {
				JSONObject user = r.user();
				String articleId = r.arg(1);
				if (article(store, articleId) == null) throw new Api.Status(410);
				if (!canShare(store, articleId, user.optString("username"))) throw new Api.Status(403);
				return Api.json(createShares(store, r, user, articleId, ""));
			}
		});
		// 转发收到的分享
		api.route("POST", "/iapi/article/reshare/(\\d+)/", new Api.Handler() {
			public Api.Reply handle(Api.Request r) throws Exception {
				JSONObject user = r.user();
				JSONObject share = visibleShare(store, r.arg(1), user.optString("username"));
				return Api.json(createShares(store, r, user, share.optString("article"), share.optString("id")));
			}
		});
		// 分享记录：自己分享的，以及由自己的分享转发出去的
		api.route("GET", "/iapi/article/(\\d+)/share/", new Api.Handler() {
			public Api.Reply handle(Api.Request r) throws Exception {
				String username = r.user().optString("username");
				String articleId = r.arg(1);
				if (article(store, articleId) == null) throw new Api.Status(410);
				JSONArray json = new JSONArray();
				for (JSONObject share : newestFirst(store.list("shares"))) {
					if (share.optString("article").equals(articleId) && sharedBy(store, share, username)) {
						json.put(shareJson(store, share));
					}
				}
				return Api.json(json);
			}
		});
		// 消息盒子：各类未读数量
		api.route("GET", "/iapi/messagebox/", new Api.Handler() {
			public Api.Reply handle(Api.Request r) throws Exception {
				JSONArray events = events(store, r.user().optString("username"));
				int shares = 0, shareComments = 0, articleComments = 0;
				for (int i = 0; i < events.length(); i++) {
					String kind = events.getJSONObject(i).optString("kind");
					if (kind.equals("share")) shares++;
					else if (kind.equals("share_comment")) shareComments++;
					else articleComments++;
				}
				JSONObject json = new JSONObject();
				json.put("count", events.length());
				json.put("share", shares);
				json.put("share_comment", shareComments);
				json.put("article_comment", articleComments);
				return Api.json(json);
			}
		});
		// 消息盒子：未读事件列表
		api.route("GET", "/iapi/messagebox/list/", new Api.Handler() {
			public Api.Reply handle(Api.Request r) throws Exception {
				return Api.json(events(store, r.user().optString("username")));
			}
		});
		// 消息盒子：标记一个事件已读
		api.route("DELETE", "/iapi/messagebox/(share|share_comment|article_comment)/(\\d+)/", new Api.Handler() {
			public Api.Reply handle(Api.Request r) throws Exception {
				String username = r.user().optString("username");
				String kind = r.arg(1);
				if (kind.equals("article_comment")) {
					JSONArray events = store.list("events");
					for (int i = events.length() - 1; i >= 0; i--) {
						JSONObject event = events.getJSONObject(i);
						if (event.optString("kind").equals(kind) && event.optString("owner").equals(username)
								&& event.optString("article").equals(r.arg(2))) {
							events.remove(i);
						}
					}
					return Api.noContent();
				}
				JSONObject share = visibleShare(store, r.arg(2), username);
				if (!received(share, username)) throw new Api.Status(410);
				if (kind.equals("share")) {
					if (share.optString("readtime").isEmpty()) share.put("readtime", Store.now());
				} else {
					share.put("seen_comments", commentIds(store, share.optString("article")));
				}
				return Api.noContent();
			}
		});
		// 推送的文章：时间段内(from <= ctime < to)设为推送的发布
		api.route("GET", "/iapi/app/publication/push/([^/]+)/([^/]+)/", new Api.Handler() {
			public Api.Reply handle(Api.Request r) throws Exception {
				String from = time(r.arg(1), "from");
				String to = time(r.arg(2), "to");
				List<JSONObject> pubs = new ArrayList<JSONObject>();
				JSONArray list = store.list("publications");
				for (int i = 0; i < list.length(); i++) {
					JSONObject pub = list.getJSONObject(i);
					String ctime = pub.optString("ctime").replace('T', ' ');
					if (ctime.length() > 19) ctime = ctime.substring(0, 19);
					if (!pub.optBoolean("push") || ctime.compareTo(from) < 0 || ctime.compareTo(to) >= 0) continue;
					JSONObject article = pub.optJSONObject("article") != null ? pub.getJSONObject("article")
							: article(store, pub.optString("article"));
					if (article == null) continue;
					JSONObject json = new JSONObject(pub.toString());
					JSONObject articleJson = new JSONObject(article.toString());
					articleJson.remove("owner");
					json.put("article", articleJson);
					pubs.add(json);
				}
				Collections.sort(pubs, new Comparator<JSONObject>() {
					public int compare(JSONObject a, JSONObject b) {
						return a.optString("ctime").compareTo(b.optString("ctime"));
					}
				});
				return Api.json(new JSONArray(pubs));
			}
		});
	}

	/** A "yyyy-MM-dd HH:mm:ss" from the push path, or 400. */
	static String time(String value, String field) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		format.setLenient(false);
		try {
			format.parse(value);
		} catch (ParseException e) {
			throw new Api.FieldError(field, "时间格式应为yyyy-MM-dd HH:mm:ss。");
		}
		if (value.length() != 19) throw new Api.FieldError(field, "时间格式应为yyyy-MM-dd HH:mm:ss。");
		return value;
	}

	/** Makes one share per recipient found among the phones in ckfriends. */
	static JSONArray createShares(Store store, Api.Request r, JSONObject user, String articleId, String origin)
			throws Exception {
		String sms = r.param("enable_sms");
		if (!sms.equals("True") && !sms.equals("False")) throw new Api.FieldError("enable_sms", "请选择是否短信提醒。");
		List<String> phones = new ArrayList<String>();
		for (String phone : r.paramList("ckfriends")) {
			if (!phone.trim().isEmpty() && !phones.contains(phone.trim())) phones.add(phone.trim());
		}
		if (phones.isEmpty()) throw new Api.FieldError("ckfriends", "请选择要分享的联系人。");
		List<JSONObject> recipients = new ArrayList<JSONObject>();
		List<String> strangers = new ArrayList<String>();
		JSONArray users = store.list("users");
		for (String phone : phones) {
			boolean found = false;
			for (int i = 0; i < users.length(); i++) {
				JSONObject u = users.getJSONObject(i);
				if (phone.equals(u.optString("last_name")) && !recipients.contains(u)) {
					recipients.add(u);
					found = true;
				}
			}
			if (!found) strangers.add(phone);
		}
		if (recipients.isEmpty()) throw new Api.FieldError("ckfriends", "所选联系人都还不是注册用户，无法分享。");
		JSONObject article = article(store, articleId);
		String sender = user.optString("first_name").isEmpty() ? user.optString("username") : user.optString("first_name");
		JSONArray created = new JSONArray();
		for (JSONObject recipient : recipients) {
			JSONObject share = new JSONObject();
			share.put("id", store.nextId("share"));
			share.put("article", articleId);
			share.put("owner", user.optString("username"));
			share.put("master", recipient.optString("username"));
			share.put("ctime", Store.now());
			share.put("readtime", "");
			share.put("origin", origin);
			share.put("sms", sms.equals("True"));
			share.put("seen_comments", commentIds(store, articleId));
			share.put("hidden", false);
			store.list("shares").put(share);
			created.put(shareJson(store, share));
			if (sms.equals("True")) {
				sms(store, recipient.optString("last_name"), sender + "给您分享了《" + article.optString("title") + "》，请在轩文中查看。");
			}
		}
		if (sms.equals("True")) {
			for (String phone : strangers) {
				sms(store, phone, sender + "想与您分享《" + article.optString("title") + "》，请下载轩文后查看。");
			}
		}
		return created;
	}

	static void sms(Store store, String phone, String text) throws Exception {
		store.write("share_sms.txt", (phone + "\t" + text + "\n").getBytes("UTF-8"), true);
	}

	/** The unread events of this user, as the message box answers them. */
	static JSONArray events(Store store, String username) throws JSONException {
		JSONArray json = new JSONArray();
		List<JSONObject> shares = newestFirst(store.list("shares"));
		for (JSONObject share : shares) {
			if (received(share, username) && share.optString("readtime").isEmpty()
					&& article(store, share.optString("article")) != null) {
				JSONObject event = new JSONObject();
				event.put("id", share.optString("id"));
				event.put("kind", "share");
				event.put("share", shareJson(store, share));
				event.put("ctime", share.optString("ctime"));
				json.put(event);
			}
		}
		JSONArray comments = store.list("comments");
		for (JSONObject share : shares) {
			if (!received(share, username) || article(store, share.optString("article")) == null) continue;
			int count = 0;
			String ctime = "";
			for (int i = 0; i < comments.length(); i++) {
				JSONObject comment = comments.getJSONObject(i);
				if (comment.optString("article").equals(share.optString("article"))
						&& !seen(share, comment.optString("id"))
						&& !comment.optString("owner").equals(username)) {
					count++;
					if (comment.optString("ctime").compareTo(ctime) > 0) ctime = comment.optString("ctime");
				}
			}
			if (count > 0) {
				JSONObject event = new JSONObject();
				event.put("id", share.optString("id"));
				event.put("kind", "share_comment");
				event.put("share", shareJson(store, share));
				event.put("count", count);
				event.put("ctime", ctime);
				json.put(event);
			}
		}
		// 文章的新评论，按文章合并
		List<String> articles = new ArrayList<String>();
		List<JSONObject> articleEvents = new ArrayList<JSONObject>();
		JSONArray events = store.list("events");
		for (int i = events.length() - 1; i >= 0; i--) {
			JSONObject item = events.getJSONObject(i);
			if (!item.optString("kind").equals("article_comment") || !item.optString("owner").equals(username)) continue;
			JSONObject article = article(store, item.optString("article"));
			if (article == null) continue;
			int index = articles.indexOf(item.optString("article"));
			if (index < 0) {
				JSONObject event = new JSONObject();
				event.put("id", item.optString("article"));
				event.put("kind", "article_comment");
				JSONObject articleJson = new JSONObject(article.toString());
				articleJson.remove("owner");
				event.put("article", articleJson);
				event.put("count", 1);
				event.put("ctime", item.optString("ctime"));
				articles.add(item.optString("article"));
				articleEvents.add(event);
			} else {
				JSONObject event = articleEvents.get(index);
				event.put("count", event.optInt("count") + 1);
				if (item.optString("ctime").compareTo(event.optString("ctime")) > 0) event.put("ctime", item.optString("ctime"));
			}
		}
		for (JSONObject event : articleEvents) json.put(event);
		return json;
	}

	/** A share as the API answers it: the two users and the article embedded. */
	static JSONObject shareJson(Store store, JSONObject share) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", share.optString("id"));
		json.put("ctime", share.optString("ctime"));
		json.put("readtime", share.optString("readtime"));
		JSONObject owner = store.user(share.optString("owner"));
		if (owner != null) json.put("op_master", Accounts.publicUser(owner));
		JSONObject master = store.user(share.optString("master"));
		if (master != null) json.put("master", Accounts.publicUser(master));
		JSONObject article = article(store, share.optString("article"));
		if (article != null) {
			JSONObject articleJson = new JSONObject(article.toString());
			articleJson.remove("owner");
			json.put("article", articleJson);
		}
		return json;
	}

	/** The share with this id that the user sent or received (and has not deleted), or 410. */
	static JSONObject visibleShare(Store store, String id, String username) throws JSONException {
		JSONObject share = Store.find(store.list("shares"), "id", id);
		if (share == null || !(share.optString("owner").equals(username) || received(share, username))
				|| article(store, share.optString("article")) == null) {
			throw new Api.Status(410);
		}
		return share;
	}

	static boolean received(JSONObject share, String username) {
		return share.optString("master").equals(username) && !share.optBoolean("hidden");
	}

	/** True when the user made this share, or it was reshared (at any depth) from one the user made. */
	static boolean sharedBy(Store store, JSONObject share, String username) throws JSONException {
		for (int depth = 0; share != null && depth < 100; depth++) {
			if (share.optString("owner").equals(username)) return true;
			String origin = share.optString("origin");
			share = origin.isEmpty() ? null : Store.find(store.list("shares"), "id", origin);
		}
		return false;
	}

	/** A user may share an article of their own, a published one, or one shared with them. */
	static boolean canShare(Store store, String articleId, String username) throws JSONException {
		if (article(store, articleId).optString("owner").equals(username)) return true;
		JSONArray pubs = store.list("publications");
		for (int i = 0; i < pubs.length(); i++) {
			JSONObject pub = pubs.getJSONObject(i);
			String id = pub.optJSONObject("article") != null ? pub.getJSONObject("article").optString("id") : pub.optString("article");
			if (id.equals(articleId)) return true;
		}
		JSONArray shares = store.list("shares");
		for (int i = 0; i < shares.length(); i++) {
			JSONObject share = shares.getJSONObject(i);
			if (share.optString("article").equals(articleId) && received(share, username)) return true;
		}
		return false;
	}

	static JSONObject article(Store store, String id) throws JSONException {
		return Store.find(store.list("articles"), "id", id);
	}

	/** The ids of the comments on this article so far. */
	static JSONArray commentIds(Store store, String articleId) throws JSONException {
		JSONArray ids = new JSONArray();
		JSONArray comments = store.list("comments");
		for (int i = 0; i < comments.length(); i++) {
			JSONObject comment = comments.getJSONObject(i);
			if (comment.optString("article").equals(articleId)) ids.put(comment.optString("id"));
		}
		return ids;
	}

	/** True when the recipient had seen this comment when last opening the share. */
	static boolean seen(JSONObject share, String commentId) {
		JSONArray ids = share.optJSONArray("seen_comments");
		for (int i = 0; ids != null && i < ids.length(); i++) {
			if (ids.optString(i).equals(commentId)) return true;
		}
		return false;
	}

	static long number(String id) {
		try {
			return Long.parseLong(id);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** The items of the list, the newest (by ctime, then id) first. */
	static List<JSONObject> newestFirst(JSONArray list) throws JSONException {
		List<JSONObject> items = new ArrayList<JSONObject>();
		for (int i = 0; i < list.length(); i++) items.add(list.getJSONObject(i));
		Collections.sort(items, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				int byTime = b.optString("ctime").compareTo(a.optString("ctime"));
				return byTime != 0 ? byTime : Long.compare(number(b.optString("id")), number(a.optString("id")));
			}
		});
		return items;
	}
}
