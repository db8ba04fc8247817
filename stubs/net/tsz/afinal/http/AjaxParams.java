/*
 * Stand-in for afinal's AjaxParams (not served by any registry): the string fields and files of a
 * FinalHttp request, sent as multipart form data when a file is among them.
 */
package net.tsz.afinal.http;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;

public class AjaxParams {
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private final Map<String, String> urlParams = new LinkedHashMap<String, String>();
	private final Map<String, File> fileParams = new LinkedHashMap<String, File>();

	public AjaxParams() {
	}

	public void put(String key, String value) {
		if (key != null && value != null) urlParams.put(key, value);
	}

	public void put(String key, File file) throws FileNotFoundException {
		if (file == null || !file.isFile()) throw new FileNotFoundException(String.valueOf(file));
		fileParams.put(key, file);
	}

	/** The request body: multipart when there are files, a url-encoded form otherwise. */
	public HttpEntity getEntity() {
		try {
			if (fileParams.isEmpty()) {
				List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
				for (Map.Entry<String, String> e : urlParams.entrySet()) {
					pairs.add(new BasicNameValuePair(e.getKey(), e.getValue()));
				}
				return new UrlEncodedFormEntity(pairs, "UTF-8");
			}
			MultipartEntity entity = new MultipartEntity();
			for (Map.Entry<String, String> e : urlParams.entrySet()) {
				entity.addPart(e.getKey(), new StringBody(e.getValue(), UTF8));
			}
			for (Map.Entry<String, File> e : fileParams.entrySet()) {
				entity.addPart(e.getKey(), new FileBody(e.getValue()));
			}
			return entity;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
