/*
 * Stand-in for the app's API server (which cannot be had here): the channel tree (limbs holding
 * leaves), the publications of each leaf (newest first, paged by utime), leaf tops, click counts,
 * the web app types and the "map" web app's page, and billing, which answers unpaid and no carrier
 * unless a test's own call to /standin/billing sets a carrier phone or a paid product.
 */
package standin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Channels {

	static void register(Api api, final Store store) {
		api.route("GET", "/iapi/app/", new Api.Handler() {
			public Api.Reply handle(Api.Request r) throws Exception {
				JSONObject app = store.object("app");
				JSONObject json = new JSONObject();
				json.put("title", app.optString("title"));
				json.put("app_url", app.optString("app_url"));
				if (app.optJSONObject("fee") != null) json.put("fee", app.getJSONObject("fee"));
				json.put("limbs", store.list("limbs"));
				return Api.json(json);
			}
		});
		api.route("GET", "/iapi/web/app/optype/", new Api.Handler() {
			public Api.Reply handle(Api.Request r) throws Exception {
				return Api.json(store.list("webapp_types"));
			}
		});
		api.route("GET", "/iapi/fee/userphone/", new Api.Handler() {
			public Api.Reply handle(Api.Request r) throws Exception {
				return Api.json(new JSONObject().put("mobile", store.object("billing").optString("carrier_phone")));
			}
		});
		api.route("POST", "/iapi/fee/auth/", new Api.Handler() {
			public Api.Reply handle(Api.Request r) throws Exception {
				JSONArray paid = store.object("billing").optJSONArray("paid");
				boolean isPaid = false;
				for (int i = 0; paid != null && i < paid.length(); i++) {
					isPaid |= paid.optString(i).equals(r.param("productCode"));
				}
				return Api.json(new JSONObject().put("result", isPaid ? "0" : "1"));
			}
		});
		api.route("POST", "/iapi/fee/order/", new Api.Handler() {
			public Api.Reply handle(Api.Request r) throws Exception {
				return Api.json(new JSONObject().put("result", "1"));
			}
		});
		// 叶子的公告：mode 0 最新的count条；mode 2 早于cursor（utime，"yyyy-MM-dd HH:mm:ss"）的count条
		api.route("GET", "/iapi/app/([^/]+)/publication/([^/]+)/([^/]+)/([^/]+)/", new Api.Handler() {
			public Api.Reply handle(Api.Request r) throws Exception {
				String leafId = r.arg(1), mode = r.arg(2), cursor = time(r.arg(4));
				if (leaf(store, leafId) == null) throw new Api.Status(410);
				int count;
				try {
					count = Integer.parseInt(r.arg(3));
				} catch (NumberFormatException e) {
					count = 0;
				}
				if (count <= 0) throw new Api.FieldError("count", "数量错误");
				if (!mode.equals("0") && !mode.equals("2")) throw new Api.FieldError("mode", "不支持的模式");
				if (mode.equals("2") && !cursor.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")) {
					throw new Api.FieldError("cursor", "时间格式错误");
				}
				List<JSONObject> pubs = new ArrayList<JSONObject>();
				JSONArray all = store.list("publications");
				for (int i = 0; i < all.length(); i++) {
					JSONObject pub = all.getJSONObject(i);
					if (!pub.optString("leaf").equals(leafId) || article(store, pub) == null) continue;
					if (mode.equals("2") && time(pub.optString("utime")).compareTo(cursor) >= 0) continue;
					pubs.add(pub);
				}
				Collections.sort(pubs, new Comparator<JSONObject>() {
					public int compare(JSONObject a, JSONObject b) {
						int c = time(b.optString("utime")).compareTo(time(a.optString("utime")));
						return c != 0 ? c : Long.compare(number(b.optString("id")), number(a.optString("id")));
					}
				});
				JSONArray answer = new JSONArray();
				for (int i = 0; i < pubs.size() && i < count; i++) answer.put(publication(store, pubs.get(i)));
				return Api.json(answer);
			}
		});
		api.route("GET", "/iapi/app/publication/([^/]+)/", new Api.Handler() {
			public Api.Reply handle(Api.Request r) throws Exception {
				JSONObject pub = Store.find(store.list("publications"), "id", r.arg(1));
				if (pub == null || article(store, pub) == null) throw new Api.Status(410);
				return Api.json(publication(store, pub));
			}
		});
		api.route("GET", "/iapi/app/limb/leaf/([^/]+)/top/", new Api.Handler() {
			public Api.Reply handle(Api.Request r) throws Exception {
				if (leaf(store, r.arg(1)) == null) throw new Api.Status(410);
				List<JSONObject> tops = new ArrayList<JSONObject>();
				JSONArray all = store.list("leaf_tops");
				for (int i = 0; i < all.length(); i++) {
					if (all.getJSONObject(i).optString("leaf").equals(r.arg(1))) tops.add(all.getJSONObject(i));
				}
				Collections.sort(tops, new Comparator<JSONObject>() {
					public int compare(JSONObject a, JSONObject b) {
						return a.optInt("idx") - b.optInt("idx");
					}
				});
				return Api.json(new JSONArray(tops));
			}
		});
		api.route("POST", "/iapi/app/limb/leaf/click/", new Api.Handler() {
			public Api.Reply handle(Api.Request r) throws Exception {
				String leafId = r.required("leaf");
				if (leaf(store, leafId) == null) throw new Api.FieldError("leaf", "频道不存在");
				return Api.json(new JSONObject().put("clicks", click(store, "leafs", leafId)));
			}
		});
		api.route("POST", "/iapi/app/publication/click/", new Api.Handler() {
			public Api.Reply handle(Api.Request r) throws Exception {
				String pubId = r.required("publication");
				if (Store.find(store.list("publications"), "id", pubId) == null) {
					throw new Api.FieldError("publication", "公告不存在");
				}
				return Api.json(new JSONObject().put("clicks", click(store, "publications", pubId)));
			}
		});
		// "map"网页应用的页面：列表页和路线页（route/）
		api.route("GET", "/webapp/map/(route/)?", new Api.Handler() {
			public Api.Reply handle(Api.Request r) throws Exception {
				byte[] page = Files.readAllBytes(new File(store.seedDir, "pages/map.html").toPath());
				return Api.text(200, "text/html; charset=utf-8", new String(page, StandardCharsets.UTF_8));
			}
		});
		// A test's own call: carrier_phone= sets the phone the look-up answers, paid= a paid product code.
		api.route("POST", "/standin/billing", new Api.Handler() {
			public Api.Reply handle(Api.Request r) throws Exception {
				JSONObject billing = store.object("billing");
				billing.put("carrier_phone", r.param("carrier_phone"));
				billing.put("paid", new JSONArray(r.paramList("paid")));
				return Api.json(billing);
			}
		});
	}

	/** The leaf of this id in the channel tree, or null. */
	static JSONObject leaf(Store store, String leafId) throws JSONException {
		JSONArray limbs = store.list("limbs");
		for (int i = 0; i < limbs.length(); i++) {
			JSONArray leafs = limbs.getJSONObject(i).optJSONArray("leafs");
			JSONObject leaf = leafs == null ? null : Store.find(leafs, "id", leafId);
			if (leaf != null) return leaf;
		}
		return null;
	}

	/** The stored article a publication places, or null when it is gone. */
	static JSONObject article(Store store, JSONObject pub) throws JSONException {
		return Store.find(store.list("articles"), "id", pub.optString("article"));
	}

	/** A publication as the API shows it: the article's JSON (without its owner) under "article". */
	static JSONObject publication(Store store, JSONObject pub) throws JSONException {
		JSONObject json = new JSONObject(pub.toString());
		JSONObject article = new JSONObject(article(store, pub).toString());
		article.remove("owner");
		json.put("article", article);
		return json;
	}

	/** Counts one click of this kind on the item; the new count. */
	private static int click(Store store, String kind, String id) throws JSONException {
		JSONObject clicks = store.object("clicks");
		if (clicks.optJSONObject(kind) == null) clicks.put(kind, new JSONObject());
		int n = clicks.getJSONObject(kind).optInt(id) + 1;
		clicks.getJSONObject(kind).put(id, n);
		return n;
	}

	/** A server or cursor time as "yyyy-MM-dd HH:mm:ss", so that times compare as text. */
	private static String time(String raw) {
		String s = raw.trim().replace('T', ' ');
		return s.length() > 19 ? s.substring(0, 19) : s;
	}

	private static long number(String id) {
		try {
			return Long.parseLong(id);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
