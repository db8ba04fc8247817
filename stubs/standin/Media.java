/*
 * Stand-in for the app's API server (which cannot be had here): serves the seeded pictures beside
 * data.json (media/) and the files uploaded while it runs.
 */
package standin;

import java.io.File;
import java.nio.file.Files;

public class Media {
	static final String SEED_URL = "http://iapi.service.example/media/seed/";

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
	}
}
