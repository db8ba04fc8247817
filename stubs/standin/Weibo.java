/*
 * Stand-in for the app's API server (which cannot be had here): the Weibo upload host (upload.api.weibo.com).
 * POST /2/statuses/upload.json (multipart: access_token, status URL-encoded, pic) posts a status with a
 * picture; the statuses are kept in "weibo_statuses" and their pictures under media/weibo/.
 */
package standin;

import java.net.URLDecoder;

import org.json.JSONObject;

public class Weibo {
	static final String HOST = "upload.api.weibo.com";
	/** Weibo's limit on a status, links not counted. */
	static final int MAX_STATUS = 140;

	static void register(Api api, final Store store) {
		api.route("POST", "/2/statuses/upload.json", new Api.Handler() {
			public Api.Reply handle(Api.Request r) throws Exception {
				if (!HOST.equals(r.host)) throw new Api.Status(404);
				// Any access_token is accepted in this stub and only stored with the status,
				// unlike Weibo, which rejects a token it did not issue before posting anything.
				String token = r.required("access_token");
				String status = URLDecoder.decode(r.required("status"), "UTF-8").trim();
				if (status.isEmpty()) throw new Api.FieldError("status", "微博内容不能为空。");
				if (status.replaceAll("https?://\\S+", "").trim().length() > MAX_STATUS) {
					throw new Api.FieldError("status", "微博内容不能超过" + MAX_STATUS + "字。");
				}
				Api.Upload pic = r.files.get("pic");
				if (pic == null || pic.data.length == 0) throw new Api.FieldError("pic", "请选择图片。");
				String ext = imageExtension(pic.data);
				if (ext == null) throw new Api.FieldError("pic", "图片格式不支持。");

				String id = store.nextId("weibo_status");
				String name = "weibo/" + id + "." + ext;
				store.write("media/" + name, pic.data, false);
				JSONObject saved = new JSONObject();
				saved.put("id", id);
				saved.put("text", status);
				saved.put("access_token", token);
				saved.put("original_pic", Media.UPLOAD_URL + name);
				saved.put("created_at", Store.now());
				store.list("weibo_statuses").put(saved);

				JSONObject json = new JSONObject(saved.toString());
				json.remove("access_token");
				json.put("idstr", id);
				return Api.json(json);
			}
		});
	}

	/** "png" or "jpg" by the file's first bytes, null for anything else. */
	static String imageExtension(byte[] data) {
		if (data.length > 8 && (data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') return "png";
		if (data.length > 3 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8) return "jpg";
		return null;
	}
}
