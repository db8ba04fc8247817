/*
 * Stand-in for the app's API server (which cannot be had here): its state, seeded from the data
 * files in data/ (one for each area; their top-level arrays are joined and objects merged) and kept
 * in memory while the server runs. Every route runs while holding this object's lock.
 */
package standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Store {
	public static final String SESSION_COOKIE = "sessionid";

	/** Called with each new user, so that each area can give it its defaults. */
	public interface UserListener {
		void created(JSONObject user) throws JSONException;
	}

	final JSONObject data = new JSONObject();
	final File outDir;
	/** The folder above data/, which holds the seeded pictures under media/. */
	final File seedDir;
	private final Map<String, String> sessions = new HashMap<String, String>();
	private final List<UserListener> userListeners = new ArrayList<UserListener>();

	public Store(File dataDir, File outDir) throws IOException, JSONException {
		File[] files = dataDir.listFiles();
		Arrays.sort(files);
		for (File file : files) {
			if (!file.getName().endsWith(".json")) continue;
			JSONObject seed = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			for (Iterator<String> keys = seed.keys(); keys.hasNext();) {
				String key = keys.next();
				Object value = seed.get(key);
				if (value instanceof JSONArray && data.optJSONArray(key) != null) {
					for (int i = 0; i < ((JSONArray) value).length(); i++) data.getJSONArray(key).put(((JSONArray) value).get(i));
				} else if (value instanceof JSONObject && data.optJSONObject(key) != null) {
					for (Iterator<String> k = ((JSONObject) value).keys(); k.hasNext();) {
						String name = k.next();
						data.getJSONObject(key).put(name, ((JSONObject) value).get(name));
					}
				} else {
					data.put(key, value);
				}
			}
		}
		this.outDir = outDir;
		this.seedDir = dataDir.getAbsoluteFile().getParentFile();
		outDir.mkdirs();
	}

	/** The seeded object of this name, made empty when the data file has none. */
	public JSONObject object(String name) throws JSONException {
		if (data.optJSONObject(name) == null) data.put(name, new JSONObject());
		return data.getJSONObject(name);
	}

	/** The seeded array of this name, made empty when the data file has none. */
	public JSONArray list(String name) throws JSONException {
		if (data.optJSONArray(name) == null) data.put(name, new JSONArray());
		return data.getJSONArray(name);
	}

	/** The item of list whose key equals value, or null. */
	public static JSONObject find(JSONArray list, String key, String value) {
		for (int i = 0; i < list.length(); i++) {
			JSONObject item = list.optJSONObject(i);
			if (item != null && value.equals(item.optString(key))) return item;
		}
		return null;
	}

	/** Removes the items of list whose key equals value; true when one was there. */
	public static boolean remove(JSONArray list, String key, String value) {
		boolean removed = false;
		for (int i = list.length() - 1; i >= 0; i--) {
			JSONObject item = list.optJSONObject(i);
			if (item != null && value.equals(item.optString(key))) {
				list.remove(i);
				removed = true;
			}
		}
		return removed;
	}

	/** A new id for this kind, after the highest one seeded. */
	public String nextId(String kind) throws JSONException {
		JSONObject counters = object("counters");
		int next = counters.optInt(kind, 1000) + 1;
		counters.put(kind, next);
		return String.valueOf(next);
	}

	/** The current time as the server writes it: yyyy-MM-ddTHH:mm:ss. */
	public static String now() {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
	}

	/** The session cookie's expiry, two weeks on, as a cookie's Expires attribute writes it. */
	public static String cookieExpiry() {
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss 'GMT'", java.util.Locale.US);
		format.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
		return format.format(new Date(System.currentTimeMillis() + 14L * 24 * 3600 * 1000));
	}

	public JSONObject user(String username) throws JSONException {
		return find(list("users"), "username", username);
	}

	public void addUserListener(UserListener listener) {
		userListeners.add(listener);
	}

	public JSONObject createUser(String username, String password) throws JSONException {
		JSONObject user = new JSONObject();
		user.put("id", nextId("user"));
		user.put("username", username);
		user.put("password", password);
		user.put("first_name", username);
		user.put("last_name", "");
		JSONObject profile = new JSONObject();
		profile.put("mood", "");
		profile.put("gender", "true");
		profile.put("birthday", "");
		profile.put("prov", "");
		profile.put("city", "");
		profile.put("company", "");
		user.put("profile", profile);
		list("users").put(user);
		for (UserListener listener : userListeners) listener.created(user);
		return user;
	}

	/** Starts a session for the user; the token goes into the session cookie. */
	public String startSession(JSONObject user) {
		String token = UUID.randomUUID().toString().replace("-", "");
		sessions.put(token, user.optString("username"));
		return token;
	}

	public JSONObject sessionUser(String token) {
		String username = token == null ? null : sessions.get(token);
		try {
			return username == null ? null : user(username);
		} catch (JSONException e) {
			return null;
		}
	}

	/** Writes a file under the output folder, such as an upload or a sent SMS. */
	public File write(String name, byte[] content, boolean append) throws IOException {
		File file = new File(outDir, name);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file, append);
		out.write(content);
		out.close();
		return file;
	}
}
