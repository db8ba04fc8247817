/*
 * Stand-in for the app's API server (which cannot be had here): publishing articles to leaves and the publish records.
 * A publication is {id, leaf, idx, descr, approve_desc, push, approve, ctime, utime, article: "<article id>"};
 * the leaf's list of publications (also the photo wall's) is the channels' route.
 */
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Publishing {

	static void register(Api api, final Store store) {
		// Publish one of the user's articles in a leaf.
		api.route("POST", "/iapi/app/publication/", new Api.Handler() {
			public Api.Reply handle(Api.Request r) throws Exception {
				JSONObject user = r.user();
				String articleId = r.required("article");
				String leafId = r.required("leaf");
				JSONObject article = Store.find(store.list("articles"), "id", articleId);
				if (article == null || !article.optString("owner").equals(user.optString("username"))) {
					throw new Api.FieldError("article", "文章不存在。");
				}
				JSONObject leaf = leaf(store, leafId);
				if (leaf == null) throw new Api.FieldError("leaf", "频道不存在。");
				if (leaf.optBoolean("readonly")) throw new Api.FieldError("leaf", "该频道不允许投稿");
				int count = 0;
				JSONArray pubs = store.list("publications");
				for (int i = 0; i < pubs.length(); i++) {
					JSONObject pub = pubs.getJSONObject(i);
					if (!pub.optString("leaf").equals(leafId)) continue;
					if (pub.optString("article").equals(articleId)) throw new Api.FieldError("leaf", "该频道已投稿");
					count++;
				}
				String now = Store.now();
				JSONObject pub = new JSONObject();
				pub.put("id", store.nextId("publication"));
				pub.put("leaf", leafId);
				pub.put("idx", count + 1);
				pub.put("descr", "");
				pub.put("approve_desc", "");
				pub.put("push", false);
				pub.put("approve", 1);
				pub.put("ctime", now);
				pub.put("utime", now);
				pub.put("article", articleId);
				pubs.put(pub);
				return Api.json(publicPub(store, pub));
			}
		});
		// Withdraw a publication of one of the user's articles.
		api.route("DELETE", "/iapi/app/publication/([^/]+)/", new Api.Handler() {
			public Api.Reply handle(Api.Request r) throws Exception {
				JSONObject user = r.user();
				JSONObject pub = Store.find(store.list("publications"), "id", r.arg(1));
				if (pub == null) throw new Api.Status(410);
				JSONObject article = Store.find(store.list("articles"), "id", pub.optString("article"));
				if (article == null || !article.optString("owner").equals(user.optString("username"))) {
					throw new Api.Status(403);
				}
				Store.remove(store.list("publications"), "id", r.arg(1));
				return Api.noContent();
			}
		});
		// The publish records of one of the user's articles, newest first.
		api.route("GET", "/iapi/app/publication/([^/]+)/record/", new Api.Handler() {
			public Api.Reply handle(Api.Request r) throws Exception {
				JSONObject user = r.user();
				JSONObject article = Store.find(store.list("articles"), "id", r.arg(1));
				if (article == null) throw new Api.Status(410);
				if (!article.optString("owner").equals(user.optString("username"))) throw new Api.Status(403);
				List<JSONObject> records = new ArrayList<JSONObject>();
				JSONArray pubs = store.list("publications");
				for (int i = 0; i < pubs.length(); i++) {
					JSONObject pub = pubs.getJSONObject(i);
					if (!pub.optString("article").equals(r.arg(1))) continue;
					JSONObject record = new JSONObject();
					record.put("id", pub.optString("id"));
					record.put("ctime", pub.optString("ctime"));
					record.put("utime", pub.optString("utime"));
					JSONObject leaf = leaf(store, pub.optString("leaf"));
					record.put("leaf", new JSONObject().put("id", pub.optString("leaf"))
							.put("title", leaf == null ? "" : leaf.optString("title")));
					record.put("limb", new JSONObject().put("title", leaf == null ? "" : leaf.optString("limb_title")));
					records.add(record);
				}
				Collections.sort(records, new Comparator<JSONObject>() {
					public int compare(JSONObject a, JSONObject b) {
						return b.optString("ctime").compareTo(a.optString("ctime"));
					}
				});
				return Api.json(new JSONArray(records));
			}
		});
	}

	/** The leaf of this id from the channel tree, with its limb's title added as "limb_title"; null if none. */
	static JSONObject leaf(Store store, String leafId) throws JSONException {
		JSONArray limbs = store.list("limbs");
		for (int i = 0; i < limbs.length(); i++) {
			JSONArray leafs = limbs.getJSONObject(i).optJSONArray("leafs");
			for (int j = 0; leafs != null && j < leafs.length(); j++) {
				if (leafs.getJSONObject(j).optString("id").equals(leafId)) {
					return new JSONObject(leafs.getJSONObject(j).toString())
							.put("limb_title", limbs.getJSONObject(i).optString("title"));
				}
			}
		}
		return null;
	}

	/** A publication as the API shows it: its article embedded, without the private "owner". */
	static JSONObject publicPub(Store store, JSONObject pub) throws JSONException {
		JSONObject json = new JSONObject(pub.toString());
		JSONObject article = Store.find(store.list("articles"), "id", pub.optString("article"));
		if (article != null) {
			JSONObject copy = new JSONObject();
			for (Iterator<String> keys = article.keys(); keys.hasNext();) {
				String key = keys.next();
				if (!key.equals("owner")) copy.put(key, article.get(key));
			}
			json.put("article", copy);
		}
		return json;
	}
}
