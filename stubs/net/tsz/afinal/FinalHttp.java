/*
 * Stand-in for afinal's FinalHttp (not served by any registry): synchronous posts over Apache
 * HttpClient with its own client (and so its own cookies), as afinal has. postSync answers the
 * body of a 2xx reply, or null when the request fails.
 */
package net.tsz.afinal;

import net.tsz.afinal.http.AjaxParams;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class FinalHttp {
	private final DefaultHttpClient httpClient = new DefaultHttpClient();

	public FinalHttp() {
	}

	public void configTimeout(int timeout) {
		HttpParams params = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(params, timeout);
		HttpConnectionParams.setSoTimeout(params, timeout);
	}

	public Object postSync(String url, AjaxParams params) {
		try {
			HttpPost post = new HttpPost(url);
			if (params != null) post.setEntity(params.getEntity());
			HttpResponse response = httpClient.execute(post);
			String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
			int status = response.getStatusLine().getStatusCode();
			return status >= 200 && status < 300 ? body : null;
		} catch (Exception e) {
			return null;
		}
	}
}
