/*
 * Stand-in for the app's API server (which cannot be had here): the channel tree (limbs holding
 * leaves), the web app types and billing, which answers unpaid and no carrier unless a test's own
 * call to /standin/billing sets a carrier phone or a paid product.
 */
package standin;

import org.json.JSONArray;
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
}
