/*
 * Stand-in for the app's API server (which cannot be had here): saved articles (收藏) in groups, their likes and resources.
 * Each user gets a default group "我的收藏" when created; it can be neither renamed nor deleted. An article is kept as its
 * API JSON plus a private "owner"; its group and comment count are filled in from the state when answering.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Articles {
	static final String DEFAULT_GROUP = "我的收藏";
	static final String RESOURCE_TYPES = "(images|audios|videos)";

	static void register(Api api, final Store store) {
		store.addUserListener(new Store.UserListener() {
			public void created(JSONObject user) throws JSONException {
				defaultGroup(store, user);
			}
		});

		// 分组
		api.route("GET", "/iapi/article/group/", new Api.Handler() {
			public Api.Reply handle(Api.Request r) throws Exception {
				JSONObject user = r.user();
				defaultGroup(store, user);
				JSONArray groups = new JSONArray();
				for (JSONObject group : owned(store.list("article_groups"), user)) {
					if (group.optBoolean("is_default")) groups.put(groupJson(group));
				}
				for (JSONObject group : owned(store.list("article_groups"), user)) {
					if (!group.optBoolean("is_default")) groups.put(groupJson(group));
				}
				return Api.json(groups);
			}
		});
		api.route("POST", "/iapi/article/group/", new Api.Handler() {
			public Api.Reply handle(Api.Request r) throws Exception {
				JSONObject user = r.user();
				String title = r.required("title");
				for (JSONObject group : owned(store.list("article_groups"), user)) {
					if (group.optString("title").equals(title)) throw new Api.FieldError("title", "分组名已存在。");
				}
				JSONObject group = new JSONObject();
				group.put("id", store.nextId("article_group"));
				group.put("title", title);
				group.put("is_default", false);
				group.put("owner", user.optString("username"));
				store.list("article_groups").put(group);
				return Api.json(groupJson(group));
			}
		});
		api.route("GET", "/iapi/article/group/(\\d+)/", new Api.Handler() {
			public Api.Reply handle(Api.Request r) throws Exception {
				return Api.json(groupJson(ownGroup(store, r.user(), r.arg(1))));
			}
		});
		api.route("PUT", "/iapi/article/group/(\\d+)/", new Api.Handler() {
			public Api.Reply handle(Api.Request r) throws Exception {
				JSONObject user = r.user();
				JSONObject group = ownGroup(store, user, r.arg(1));
				if (group.optBoolean("is_default")) throw new Api.FieldError("title", "无法更改默认分组");
				String title = r.required("title");
				for (JSONObject other : owned(store.list("article_groups"), user)) {
					if (other != group && other.optString("title").equals(title)) {
						throw new Api.FieldError("title", "分组名已存在。");
					}
				}
				group.put("title", title);
				return Api.json(groupJson(group));
			}
		});
		// 删除分组：其中的收藏移到默认分组
		api.route("DELETE", "/iapi/article/group/(\\d+)/", new Api.Handler() {
			public Api.Reply handle(Api.Request r) throws Exception {
				JSONObject user = r.user();
				JSONObject group = ownGroup(store, user, r.arg(1));
				if (group.optBoolean("is_default")) throw new Api.FieldError("id", "无法更改默认分组");
				JSONObject target = defaultGroup(store, user);
				for (JSONObject article : owned(store.list("articles"), user)) {
					if (groupId(article).equals(group.optString("id"))) {
						article.put("group", new JSONObject().put("id", target.optString("id")));
						article.put("utime", Store.now());
					}
				}
				Store.remove(store.list("article_groups"), "id", group.optString("id"));
				return Api.noContent();
			}
		});

		// 收藏
		api.route("GET", "/iapi/article/", new Api.Handler() {
			public Api.Reply handle(Api.Request r) throws Exception {
				JSONObject user = r.user();
				JSONArray list = store.list("articles");
				JSONArray answer = new JSONArray();
				for (int i = list.length() - 1; i >= 0; i--) {
					JSONObject article = list.optJSONObject(i);
					if (article != null && user.optString("username").equals(article.optString("owner"))) {
						answer.put(answer(store, article));
					}
				}
				return Api.json(answer);
			}
		});
		// 新建：group, title, content, thumbnail, descr, ctype
		api.route("POST", "/iapi/article/", new Api.Handler() {
			public Api.Reply handle(Api.Request r) throws Exception {
				JSONObject user = r.user();
				if (r.param("group").trim().isEmpty()) throw new Api.FieldError("group", "请选择分组。");
				JSONObject group = Store.find(store.list("article_groups"), "id", r.param("group").trim());
				if (group == null || !isOwner(group, user)) throw new Api.FieldError("group", "分组不存在。");
				JSONObject ctype = new JSONObject();
				if (!r.param("ctype").trim().isEmpty()) {
					JSONObject found = Store.find(store.list("article_ctypes"), "id", r.param("ctype").trim());
					if (found == null) throw new Api.FieldError("ctype", "类型不存在。");
					ctype.put("id", found.optString("id")).put("title", found.optString("title"))
							.put("systitle", found.optString("systitle"));
				}
				JSONObject article = new JSONObject();
				article.put("id", store.nextId("article"));
				article.put("title", r.param("title"));
				article.put("descr", r.param("descr"));
				article.put("content", r.param("content"));
				article.put("enable_comment", true);
				article.put("like", "0");
				article.put("source", "");
				article.put("ctime", Store.now());
				article.put("utime", Store.now());
				article.put("coord", "");
				article.put("group", new JSONObject().put("id", group.optString("id")));
				String thumbnailId = r.param("thumbnail").trim();
				if (!thumbnailId.isEmpty()) {
					JSONObject thumbnail = Store.find(store.list("thumbnails"), "id", thumbnailId);
					if (thumbnail == null) throw new Api.FieldError("thumbnail", "缩略图不存在。");
					article.put("thumbnail", new JSONObject().put("id", Integer.parseInt(thumbnailId))
							.put("url", thumbnail.optString("url")));
				}
				article.put("master", master(user));
				article.put("images", new JSONArray());
				article.put("audios", new JSONArray());
				article.put("videos", new JSONArray());
				article.put("weblinks", new JSONArray());
				article.put("ctype", ctype);
				article.put("owner", user.optString("username"));
				store.list("articles").put(article);
				return Api.json(answer(store, article));
			}
		});
		// 读一篇：自己的收藏，或已投稿的文章
		api.route("GET", "/iapi/article/(\\d+)/", new Api.Handler() {
			public Api.Reply handle(Api.Request r) throws Exception {
				JSONObject article = article(store, r.arg(1));
				if (!isPublished(store, article)) {
					JSONObject user = r.user();
					if (!isOwner(article, user) && !isShared(store, article)) throw new Api.Status(404);
				}
				return Api.json(answer(store, article));
			}
		});
		api.route("DELETE", "/iapi/article/(\\d+)/", new Api.Handler() {
			public Api.Reply handle(Api.Request r) throws Exception {
				JSONObject article = ownArticle(store, r.user(), r.arg(1));
				Store.remove(store.list("articles"), "id", article.optString("id"));
				Store.remove(store.list("article_resources"), "article", article.optString("id"));
				return Api.noContent();
			}
		});
		api.route("PUT", "/iapi/article/(\\d+)/like/", new Api.Handler() {
			public Api.Reply handle(Api.Request r) throws Exception {
				JSONObject user = r.user();
				JSONObject article = article(store, r.arg(1));
				if (!isPublished(store, article) && !isOwner(article, user) && !isShared(store, article)) {
					throw new Api.Status(404);
				}
				int like = 0;
				try {
					like = Integer.parseInt(article.optString("like", "0").trim());
				} catch (NumberFormatException e) {
				}
				article.put("like", String.valueOf(like + 1));
				return Api.json(answer(store, article));
			}
		});
		// 移动到另一分组：group
		api.route("PUT", "/iapi/article/(\\d+)/move/", new Api.Handler() {
			public Api.Reply handle(Api.Request r) throws Exception {
				JSONObject user = r.user();
				JSONObject article = ownArticle(store, user, r.arg(1));
				JSONObject group = Store.find(store.list("article_groups"), "id", r.required("group"));
				if (group == null || !isOwner(group, user)) throw new Api.FieldError("group", "分组不存在。");
				article.put("group", new JSONObject().put("id", group.optString("id")));
				article.put("utime", Store.now());
				return Api.json(answer(store, article));
			}
		});

		// 文章资源：先由上传的文件(obj)建资源，文章建好后再关联
		api.route("POST", "/iapi/article/" + RESOURCE_TYPES + "/", new Api.Handler() {
			public Api.Reply handle(Api.Request r) throws Exception {
				JSONObject user = r.user();
				JSONObject media = Store.find(store.list("media"), "id", r.required("obj"));
				if (media == null) throw new Api.FieldError("obj", "文件不存在。");
				JSONObject resource = new JSONObject();
				resource.put("id", store.nextId("article_resource"));
				resource.put("type", r.arg(1));
				resource.put("descr", r.param("descr"));
				resource.put("obj", new JSONObject().put("id", media.optString("id"))
						.put("title", media.optString("title")).put("url", media.optString("url")));
				resource.put("url", media.optString("url"));
				Api.Upload thumbnail = r.files.get("imgFile");
				resource.put("thumbnail", thumbnail == null || thumbnail.data.length == 0 ? ""
						: Media.save(store, "r" + resource.optString("id"), thumbnail));
				resource.put("article", "");
				resource.put("owner", user.optString("username"));
				store.list("article_resources").put(resource);
				return Api.json(resourceJson(resource));
			}
		});
		api.route("PUT", "/iapi/article/(\\d+)/" + RESOURCE_TYPES + "/", new Api.Handler() {
			public Api.Reply handle(Api.Request r) throws Exception {
				JSONObject user = r.user();
				JSONObject article = ownArticle(store, user, r.arg(1));
				JSONObject resource = Store.find(store.list("article_resources"), "id", r.required("obj"));
				if (resource == null || !isOwner(resource, user) || !resource.optString("type").equals(r.arg(2))) {
					throw new Api.FieldError("obj", "资源不存在。");
				}
				if (!resource.optString("article").isEmpty() && !resource.optString("article").equals(article.optString("id"))) {
					throw new Api.FieldError("obj", "资源已属于其他文章。");
				}
				if (resource.optString("article").isEmpty()) {
					resource.put("article", article.optString("id"));
					if (article.optJSONArray(r.arg(2)) == null) article.put(r.arg(2), new JSONArray());
					article.getJSONArray(r.arg(2)).put(resourceJson(resource));
					article.put("utime", Store.now());
				}
				return Api.json(answer(store, article));
			}
		});

		// 转存：分享给我的文章、投稿的文章，存入默认分组。路径中的id是文章id
		api.route("POST", "/iapi/share/(\\d+)/article/", new Api.Handler() {
			public Api.Reply handle(Api.Request r) throws Exception {
				JSONObject user = r.user();
				JSONObject article = article(store, r.arg(1));
				if (!isShared(store, article) && !isOwner(article, user)) throw new Api.Status(404);
				return Api.json(answer(store, saveCopy(store, user, article, r.param("title"))));
			}
		});
		api.route("POST", "/iapi/share/(\\d+)/article/by_publication/", new Api.Handler() {
			public Api.Reply handle(Api.Request r) throws Exception {
				JSONObject user = r.user();
				JSONObject article = article(store, r.arg(1));
				if (!isPublished(store, article)) throw new Api.Status(404);
				return Api.json(answer(store, saveCopy(store, user, article, r.param("title"))));
			}
		});
	}

	/** The user's default group, made when it has none. */
	static JSONObject defaultGroup(Store store, JSONObject user) throws JSONException {
		for (JSONObject group : owned(store.list("article_groups"), user)) {
			if (group.optBoolean("is_default")) return group;
		}
		JSONObject group = new JSONObject();
		group.put("id", store.nextId("article_group"));
		group.put("title", DEFAULT_GROUP);
		group.put("is_default", true);
		group.put("owner", user.optString("username"));
		store.list("article_groups").put(group);
		return group;
	}

	static java.util.List<JSONObject> owned(JSONArray list, JSONObject user) {
		java.util.List<JSONObject> items = new java.util.ArrayList<JSONObject>();
		for (int i = 0; i < list.length(); i++) {
			JSONObject item = list.optJSONObject(i);
			if (item != null && isOwner(item, user)) items.add(item);
		}
		return items;
	}

	static boolean isOwner(JSONObject item, JSONObject user) {
		return user != null && user.optString("username").equals(item.optString("owner"));
	}

	static JSONObject ownGroup(Store store, JSONObject user, String id) throws JSONException {
		JSONObject group = Store.find(store.list("article_groups"), "id", id);
		if (group == null || !isOwner(group, user)) throw new Api.Status(404);
		return group;
	}

	static JSONObject article(Store store, String id) throws JSONException {
		JSONObject article = Store.find(store.list("articles"), "id", id);
		if (article == null) throw new Api.Status(404);
		return article;
	}

	static JSONObject ownArticle(Store store, JSONObject user, String id) throws JSONException {
		JSONObject article = article(store, id);
		if (!isOwner(article, user)) throw new Api.Status(404);
		return article;
	}

	static String groupId(JSONObject article) {
		JSONObject group = article.optJSONObject("group");
		return group == null ? "" : group.optString("id");
	}

	/** A publication holds the article. */
	static boolean isPublished(Store store, JSONObject article) throws JSONException {
		return Store.find(store.list("publications"), "article", article.optString("id")) != null;
	}

	/** A share holds the article (by its id, or embedded with that id). */
	static boolean isShared(Store store, JSONObject article) throws JSONException {
		JSONArray shares = store.list("shares");
		for (int i = 0; i < shares.length(); i++) {
			JSONObject share = shares.optJSONObject(i);
			if (share == null) continue;
			JSONObject embedded = share.optJSONObject("article");
			String id = embedded != null ? embedded.optString("id") : share.optString("article");
			if (id.equals(article.optString("id"))) return true;
		}
		return false;
	}

	static JSONObject groupJson(JSONObject group) throws JSONException {
		return new JSONObject().put("id", group.optString("id")).put("title", group.optString("title"))
				.put("is_default", group.optBoolean("is_default"));
	}

	static JSONObject resourceJson(JSONObject resource) throws JSONException {
		JSONObject json = new JSONObject(resource.toString());
		json.remove("owner");
		json.remove("article");
		json.remove("type");
		return json;
	}

	static JSONObject master(JSONObject user) throws JSONException {
		JSONObject publicUser = Accounts.publicUser(user);
		return new JSONObject().put("username", publicUser.optString("username"))
				.put("first_name", publicUser.optString("first_name")).put("last_name", publicUser.optString("last_name"))
				.put("profile", publicUser.getJSONObject("profile"));
	}

	/** The article as the API shows it: its group and comment count from the state, no owner. */
	static JSONObject answer(Store store, JSONObject article) throws JSONException {
		JSONObject json = new JSONObject(article.toString());
		json.remove("owner");
		JSONObject group = Store.find(store.list("article_groups"), "id", groupId(article));
		if (group != null) json.put("group", groupJson(group));
		int comments = 0;
		JSONArray list = store.list("comments");
		for (int i = 0; i < list.length(); i++) {
			JSONObject comment = list.optJSONObject(i);
			if (comment != null && article.optString("id").equals(comment.optString("article"))) comments++;
		}
		json.put("comment_count", comments);
		return json;
	}

	/** A copy of the article in the user's default group, under the title given (or its own). */
	static JSONObject saveCopy(Store store, JSONObject user, JSONObject article, String title) throws JSONException {
		JSONObject copy = new JSONObject(article.toString());
		copy.put("id", store.nextId("article"));
		if (!title.trim().isEmpty()) copy.put("title", title);
		copy.put("group", new JSONObject().put("id", defaultGroup(store, user).optString("id")));
		copy.put("like", "0");
		copy.put("ctime", Store.now());
		copy.put("utime", Store.now());
		copy.put("owner", user.optString("username"));
		store.list("articles").put(copy);
		return copy;
	}
}
