/*
 * Stand-in for the app's API server (which cannot be had here): comments on articles and their resources.
 *
 * State: "comments" {id, article, owner, content, ctime, images[], audios[], videos[]}, where each
 * resource item is {id, descr, obj{id, title, url, thumbnail}}; "comment_resources" {id, owner,
 * type, obj (a "media" id), thumbnail, comment} until a resource is linked to its comment. A new
 * comment raises the article's comment_count and puts an "article_comment" event for the
 * article's owner in "events".
 */
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Comments {
	/** The resource types the app sends (WrapUploadFileEntity.TYPE_*), each the name of a comment's array. */
	static final List<String> TYPES = java.util.Arrays.asList("images", "audios", "videos");

	static void register(Api api, final Store store) {
		// 某篇文章的评论，新的在前
		api.route("GET", "/iapi/article/([^/]+)/comment/", new Api.Handler() {
			public Api.Reply handle(Api.Request r) throws Exception {
				r.user();
				String article = article(store, r.arg(1)).optString("id");
				List<JSONObject> found = new ArrayList<JSONObject>();
				JSONArray comments = store.list("comments");
				for (int i = 0; i < comments.length(); i++) {
					JSONObject comment = comments.optJSONObject(i);
					if (comment != null && article.equals(comment.optString("article"))) found.add(comment);
				}
				Collections.sort(found, new Comparator<JSONObject>() {
					public int compare(JSONObject a, JSONObject b) {
						int byTime = b.optString("ctime").compareTo(a.optString("ctime"));
						return byTime != 0 ? byTime : Long.compare(number(b.optString("id")), number(a.optString("id")));
					}
				});
				JSONArray list = new JSONArray();
				for (JSONObject comment : found) list.put(publicComment(store, comment));
				return Api.json(list);
			}
		});
		// 发表评论
		api.route("POST", "/iapi/article/([^/]+)/comment/", new Api.Handler() {
			public Api.Reply handle(Api.Request r) throws Exception {
				JSONObject user = r.user();
				JSONObject article = article(store, r.arg(1));
				if (!commentEnabled(article)) throw new Api.FieldError("content", "评论已关闭");
				JSONObject comment = new JSONObject();
				comment.put("id", store.nextId("comment"));
				comment.put("article", article.optString("id"));
				comment.put("owner", user.optString("username"));
				comment.put("content", r.param("content"));
				comment.put("ctime", Store.now());
				for (String type : TYPES) comment.put(type, new JSONArray());
				store.list("comments").put(comment);
				article.put("comment_count", article.optInt("comment_count") + 1);
				String owner = article.optString("owner");
				if (!owner.isEmpty() && !owner.equals(user.optString("username"))) {
					JSONObject event = new JSONObject();
					event.put("id", store.nextId("event"));
					event.put("kind", "article_comment");
					event.put("owner", owner);
					event.put("article", article.optString("id"));
					event.put("comment", comment.optString("id"));
					event.put("ctime", comment.optString("ctime"));
					store.list("events").put(event);
				}
				return Api.json(publicComment(store, comment));
			}
		});
		// 一条评论
		api.route("GET", "/iapi/article/comment/([^/]+)/", new Api.Handler() {
			public Api.Reply handle(Api.Request r) throws Exception {
				r.user();
				return Api.json(publicComment(store, comment(store, r.arg(1))));
			}
		});
		// 评论资源：obj为已上传的媒体id，视频带缩略图imgFile
		api.route("POST", "/iapi/article/comment/resource/", new Api.Handler() {
			public Api.Reply handle(Api.Request r) throws Exception {
				JSONObject user = r.user();
				String obj = r.required("obj");
				JSONObject media = Store.find(store.list("media"), "id", obj);
				if (media == null || !mine(media, user)) throw new Api.FieldError("obj", "文件不存在。");
				String type = r.required("type");
				if (!TYPES.contains(type)) throw new Api.FieldError("type", "不支持的类型。");
				JSONObject resource = new JSONObject();
				resource.put("id", store.nextId("comment_resource"));
				resource.put("owner", user.optString("username"));
				resource.put("type", type);
				resource.put("obj", obj);
				resource.put("thumbnail", "");
				resource.put("comment", "");
				Api.Upload thumbnail = r.files.get("imgFile");
				if (thumbnail != null && thumbnail.data.length > 0) {
					String name = "comment_thumb_" + resource.optString("id") + extension(thumbnail.filename);
					store.write("media/" + name, thumbnail.data, false);
					resource.put("thumbnail", Media.UPLOAD_URL + name);
				}
				store.list("comment_resources").put(resource);
				return Api.json(item(store, resource));
			}
		});
		// 把资源挂到评论上：obj为资源id
		api.route("PUT", "/iapi/article/comment/([^/]+)/resource/", new Api.Handler() {
			public Api.Reply handle(Api.Request r) throws Exception {
				JSONObject user = r.user();
				JSONObject comment = comment(store, r.arg(1));
				if (!mine(comment, user)) throw new Api.Status(403);
				JSONObject resource = Store.find(store.list("comment_resources"), "id", r.required("obj"));
				if (resource == null || !mine(resource, user)) throw new Api.FieldError("obj", "资源不存在。");
				String linked = resource.optString("comment");
				if (!linked.isEmpty() && !linked.equals(comment.optString("id"))) {
					throw new Api.FieldError("obj", "资源已属于另一条评论。");
				}
				if (linked.isEmpty()) {
					resource.put("comment", comment.optString("id"));
					if (comment.optJSONArray(resource.optString("type")) == null) comment.put(resource.optString("type"), new JSONArray());
					comment.getJSONArray(resource.optString("type")).put(item(store, resource));
				}
				return Api.json(publicComment(store, comment));
			}
		});
	}

	/** The article of this id, or 410 (the app's "内容已不存在"). */
	static JSONObject article(Store store, String id) throws JSONException {
		JSONObject article = Store.find(store.list("articles"), "id", id);
		if (article == null) throw new Api.Status(410);
		return article;
	}

	static JSONObject comment(Store store, String id) throws JSONException {
		JSONObject comment = Store.find(store.list("comments"), "id", id);
		if (comment == null) throw new Api.Status(410);
		return comment;
	}

	/** enable_comment may be missing (on), a boolean, or 0/1 and their text. */
	static boolean commentEnabled(JSONObject article) {
		Object value = article.opt("enable_comment");
		if (value == null) return true;
		String text = String.valueOf(value);
		return !(text.equals("false") || text.equals("0"));
	}

	static boolean mine(JSONObject item, JSONObject user) {
		String owner = item.optString("owner");
		return owner.isEmpty() || owner.equals(user.optString("username"));
	}

	/** A resource as a comment's images/audios/videos list holds it. */
	static JSONObject item(Store store, JSONObject resource) throws JSONException {
		JSONObject media = Store.find(store.list("media"), "id", resource.optString("obj"));
		JSONObject obj = new JSONObject();
		obj.put("id", resource.optString("obj"));
		obj.put("title", media == null ? "" : media.optString("title"));
		obj.put("url", media == null ? "" : media.optString("url"));
		obj.put("thumbnail", resource.optString("thumbnail"));
		JSONObject item = new JSONObject();
		item.put("id", resource.optString("id"));
		item.put("descr", "");
		item.put("obj", obj);
		return item;
	}

	/** A comment as the API shows it: the owner's public user as master, no owner key. */
	static JSONObject publicComment(Store store, JSONObject comment) throws JSONException {
		JSONObject json = new JSONObject(comment.toString());
		json.remove("owner");
		JSONObject user = store.user(comment.optString("owner"));
		json.put("master", user != null ? Accounts.publicUser(user)
				: new JSONObject().put("username", comment.optString("owner")).put("first_name", comment.optString("owner")));
		for (String type : TYPES) {
			if (json.optJSONArray(type) == null) json.put(type, new JSONArray());
		}
		return json;
	}

	static String extension(String filename) {
		int dot = filename == null ? -1 : filename.lastIndexOf('.');
		return dot < 0 ? ".png" : filename.substring(dot).replaceAll("[^.A-Za-z0-9]", "");
	}

	static long number(String id) {
		try {
			return Long.parseLong(id);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
