/*
 * Stand-in for the app's API server (which cannot be had here): serves the seeded pictures beside
 * data/ (media/) and the files uploaded while it runs, takes uploads (POST /iapi/media/) and
 * article cover thumbnails (POST /iapi/article/thumbnail/). The app sends uploads through its own
 * client, which may carry no session, so an upload's owner is kept only when there is one.
 */
package standin;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;

public class Media {
	static final String SEED_URL = "http://iapi.service.example/media/seed/";
	static final String UPLOAD_URL = "http://iapi.service.example/media/";

	static void register(Api api, final Store store) {
		api.route("GET", "/media/(.+)", new Api.Handler() {
			public Api.Reply handle(Api.Request r) throws Exception {
				String name = r.arg(1);
				File file = name.startsWith("seed/") ? new File(store.seedDir, "media/" + name.substring(5))
						: new File(store.outDir, "media/" + name);
				if (name.contains("..") || !file.isFile()) throw new Api.Status(404);
				String type = Files.probeContentType(file.toPath());
				return Api.bytes(type == null ? "application/octet-stream" : type, Files.readAllBytes(file.toPath()));
			}
		});
		// 上传文件：imgFile, title, ftype (image|media), source
		api.route("POST", "/iapi/media/", new Api.Handler() {
			public Api.Reply handle(Api.Request r) throws Exception {
				Api.Upload upload = r.files.get("imgFile");
				if (upload == null || upload.data.length == 0) throw new Api.FieldError("imgFile", "请选择要上传的文件。");
				String ftype = r.param("ftype");
				if (!ftype.equals("image") && !ftype.equals("media")) throw new Api.FieldError("ftype", "文件类型有误。");
				String id = store.nextId("media");
				JSONObject media = new JSONObject();
				media.put("id", id);
				media.put("title", r.param("title").isEmpty() ? upload.filename : r.param("title"));
				media.put("ftype", ftype);
				media.put("source", r.param("source"));
				media.put("url", save(store, "m" + id, upload));
				media.put("ctime", Store.now());
				JSONObject user = store.sessionUser(r.cookie(Store.SESSION_COOKIE));
				if (user != null) media.put("owner", user.optString("username"));
				store.list("media").put(media);
				return Api.json(publicCopy(media));
			}
		});
		// 文章封面缩略图：imgFile；没有文件时不建缩略图，id为空
		api.route("POST", "/iapi/article/thumbnail/", new Api.Handler() {
			public Api.Reply handle(Api.Request r) throws Exception {
				Api.Upload upload = r.files.get("imgFile");
				JSONObject thumbnail = new JSONObject();
				if (upload == null || upload.data.length == 0) {
					return Api.json(thumbnail.put("id", "").put("url", ""));
				}
				String id = store.nextId("thumbnail");
				thumbnail.put("id", id);
				thumbnail.put("url", save(store, "t" + id, upload));
				JSONObject user = store.sessionUser(r.cookie(Store.SESSION_COOKIE));
				if (user != null) thumbnail.put("owner", user.optString("username"));
				store.list("thumbnails").put(thumbnail);
				return Api.json(publicCopy(thumbnail));
			}
		});
	}

	/** Writes an upload under the output folder's media/ and answers its URL. */
	static String save(Store store, String name, Api.Upload upload) throws Exception {
		String filename = upload.filename == null ? "" : upload.filename;
		int dot = filename.lastIndexOf('.');
		String ext = dot >= 0 && filename.length() - dot <= 6 ? filename.substring(dot).toLowerCase() : ".bin";
		store.write("media/" + name + ext, upload.data, false);
		return UPLOAD_URL + name + ext;
	}

	/** The item without its private "owner". */
	static JSONObject publicCopy(JSONObject item) throws Exception {
		JSONObject copy = new JSONObject(item.toString());
		copy.remove("owner");
		return copy;
	}
}
