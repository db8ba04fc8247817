/*
 * Stand-in for the app's API server (which cannot be had here): web apps and their pages, the
 * channel page, and the weather feed (m.weather.com.cn), answered from its own table.
 */
package standin;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebApps {

	static void register(Api api, final Store store) {
		api.route("GET", "/iapi/web/app/", new Api.Handler() {
			public Api.Reply handle(Api.Request r) throws Exception {
				return Api.json(store.list("webapps"));
			}
		});
		// A web app's page, and its "home/" (forms) and "route/" (maps) pages: the app's own HTML
		// with the bridge calls it makes through window.external.
		api.route("GET", "/webapp/([^/]+)/(.*)", new Api.Handler() {
			public Api.Reply handle(Api.Request r) throws Exception {
				JSONObject app = null;
				for (String list : new String[] { "webapps", "webapp_types" }) {
					if (app == null) app = Store.find(store.list(list), "id", r.arg(1));
				}
				if (app == null) throw new Api.Status(404);
				return page(app.optString("title"), app.optString("page"));
			}
		});
		api.route("GET", "/app/channel/", new Api.Handler() {
			public Api.Reply handle(Api.Request r) throws Exception {
				JSONObject app = store.object("app");
				StringBuilder body = new StringBuilder("<p>" + app.optString("title") + "</p><ul>");
				JSONArray limbs = store.list("limbs");
				for (int i = 0; i < limbs.length(); i++) {
					body.append("<li>").append(limbs.getJSONObject(i).optString("title")).append("</li>");
				}
				return page(app.optString("title"), body.append("</ul>").toString());
			}
		});
		api.route("GET", "/data/(\\d+)\\.html", new Api.Handler() {
			public Api.Reply handle(Api.Request r) throws Exception {
				JSONObject weather = store.object("weather").optJSONObject(r.arg(1));
				if (weather == null) throw new Api.Status(404);
				JSONObject info = new JSONObject(weather.toString());
				info.put("cityid", r.arg(1));
				info.put("week", new SimpleDateFormat("EEEE", Locale.CHINA).format(new Date()));
				return Api.json(new JSONObject().put("weatherinfo", info));
			}
		});
	}

	private static Api.Reply page(String title, String body) {
		return Api.text(200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>"
				+ title + "</title><script>function GoBack(){window.external.web_finish();}</script></head><body>"
				+ body + "</body></html>");
	}
}
