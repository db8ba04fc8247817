/*
 * Stand-in for the app's API server (which cannot be had here): the routing, request and reply
 * plumbing shared by the areas (Accounts, Channels, ...). Each area registers its routes on one Api.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class Api implements HttpHandler {

	/** A route's work: reads the request, changes the store, answers. */
	public interface Handler {
		Reply handle(Request request) throws Exception;
	}

	/** Thrown to answer 400 with {"field":["message"]}, the shape the app turns into text. */
	public static class FieldError extends RuntimeException {
		final String field;

		public FieldError(String field, String message) {
			super(message);
			this.field = field;
		}
	}

	/** Thrown to answer a bare status, such as 403 for a call without a session. */
	public static class Status extends RuntimeException {
		final int code;

		public Status(int code) {
			super("HTTP " + code);
			this.code = code;
		}
	}

	public static class Reply {
		final int status;
		final String type;
		final byte[] body;
		final List<String> cookies = new ArrayList<String>();

		Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		public Reply cookie(String cookie) {
			cookies.add(cookie);
			return this;
		}
	}

	public static Reply json(Object json) {
		return text(200, "application/json; charset=utf-8", json.toString());
	}

	public static Reply text(int status, String type, String body) {
		return new Reply(status, type, body.getBytes(StandardCharsets.UTF_8));
	}

	public static Reply bytes(String type, byte[] body) {
		return new Reply(200, type, body);
	}

	/** The 204 that the app's delete calls count as success. */
	public static Reply noContent() {
		return new Reply(204, null, new byte[0]);
	}

	public static class Upload {
		public final String filename;
		public final String type;
		public final byte[] data;

		Upload(String filename, String type, byte[] data) {
			this.filename = filename;
			this.type = type;
			this.data = data;
		}
	}

	public class Request {
		public final String method;
		public final String host;
		public final String path;
		public final Matcher match;
		public final Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
		public final Map<String, Upload> files = new LinkedHashMap<String, Upload>();
		final Map<String, String> cookies = new LinkedHashMap<String, String>();

		Request(HttpExchange exchange, String path, Matcher match) throws IOException {
			this.method = exchange.getRequestMethod();
			String host = exchange.getRequestHeaders().getFirst("Host");
			this.host = host == null ? "" : host.replaceAll(":\\d+$", "");
			this.path = path;
			this.match = match;
			parseForm(exchange.getRequestURI().getRawQuery());
			String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			byte[] body = readAll(exchange.getRequestBody());
			if (contentType != null && contentType.startsWith("multipart/form-data")) {
				parseMultipart(body, contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"));
			} else if (body.length > 0) {
				parseForm(new String(body, StandardCharsets.UTF_8));
			}
			List<String> cookieHeaders = exchange.getRequestHeaders().get("Cookie");
			if (cookieHeaders != null) {
				for (String header : cookieHeaders) {
					for (String pair : header.split(";")) {
						int eq = pair.indexOf('=');
						if (eq > 0) cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
					}
				}
			}
		}

		/** The n-th group of the route's pattern. */
		public String arg(int n) {
			return match.group(n);
		}

		/** The first value of a form or query field, "" when absent. */
		public String param(String name) {
			List<String> values = params.get(name);
			return values == null || values.isEmpty() ? "" : values.get(0);
		}

		public List<String> paramList(String name) {
			List<String> values = params.get(name);
			return values == null ? new ArrayList<String>() : values;
		}

		/** A form field that must not be blank. */
		public String required(String name) {
			String value = param(name).trim();
			if (value.isEmpty()) throw new FieldError(name, "该字段不能为空。");
			return value;
		}

		public String cookie(String name) {
			return cookies.get(name);
		}

		/** The logged-in user of this request's session, or 403. */
		public JSONObject user() {
			JSONObject user = store.sessionUser(cookie(Store.SESSION_COOKIE));
			if (user == null) throw new Status(403);
			return user;
		}

		private void parseForm(String form) throws IOException {
			if (form == null || form.isEmpty()) return;
			for (String pair : form.split("&")) {
				if (pair.isEmpty()) continue;
				int eq = pair.indexOf('=');
				String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
				String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
				add(key, value);
			}
		}

		private void add(String key, String value) {
			List<String> values = params.get(key);
			if (values == null) params.put(key, values = new ArrayList<String>());
			values.add(value);
		}

		private void parseMultipart(byte[] body, String boundary) {
			byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
			int start = indexOf(body, delimiter, 0);
			while (start >= 0) {
				int partStart = start + delimiter.length + 2;
				int next = indexOf(body, delimiter, partStart);
				if (next < 0 || partStart >= body.length) break;
				int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
				String headers = new String(body, partStart, headerEnd - partStart, StandardCharsets.UTF_8);
				byte[] data = java.util.Arrays.copyOfRange(body, headerEnd + 4, next - 2);
				String name = headers.replaceAll("(?s).*?;\\s*name=\"([^\"]*)\".*", "$1");
				if (headers.contains("filename=\"")) {
					String filename = headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
					String type = headers.matches("(?s).*Content-Type:.*")
							? headers.replaceAll("(?s).*Content-Type:\\s*([^\\r\\n;]+).*", "$1").trim() : "application/octet-stream";
					files.put(name, new Upload(filename, type, data));
				} else {
					add(name, new String(data, StandardCharsets.UTF_8));
				}
				start = next;
			}
		}
	}

	private static class Route {
		final String method;
		final Pattern pattern;
		final Handler handler;

		Route(String method, Pattern pattern, Handler handler) {
			this.method = method;
			this.pattern = pattern;
			this.handler = handler;
		}
	}

	final Store store;
	private final List<Route> routes = new ArrayList<Route>();
	/** Paths whose next request fails with the status a test's own call to /standin/fail set. */
	private final Map<String, Integer> failNext = new LinkedHashMap<String, Integer>();

	public Api(Store store) {
		this.store = store;
		route("POST", "/standin/fail", new Handler() {
			public Reply handle(Request r) throws Exception {
				failNext.put(r.param("path"), Integer.valueOf(r.param("status")));
				return json(new JSONObject());
			}
		});
	}

	/** Registers a route; path is a regular expression over the whole path, groups are arguments. */
	public void route(String method, String path, Handler handler) {
		routes.add(new Route(method, Pattern.compile(path), handler));
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Reply reply;
		try {
			reply = dispatch(exchange, path);
		} catch (FieldError e) {
			JSONObject errors = new JSONObject();
			try {
				errors.put(e.field, new JSONArray().put(e.getMessage()));
			} catch (Exception ignored) {
			}
			reply = text(400, "application/json; charset=utf-8", errors.toString());
		} catch (Status e) {
			reply = text(e.code, "text/plain; charset=utf-8", e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			reply = text(500, "text/plain; charset=utf-8", String.valueOf(e));
		}
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Host")
				+ exchange.getRequestURI() + " -> " + reply.status);
		for (String cookie : reply.cookies) exchange.getResponseHeaders().add("Set-Cookie", cookie);
		if (reply.type != null) exchange.getResponseHeaders().set("Content-Type", reply.type);
		exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(reply.body);
		out.close();
	}

	private Reply dispatch(HttpExchange exchange, String path) throws Exception {
		synchronized (store) {
			Integer status = failNext.remove(path);
			if (status != null) {
				readAll(exchange.getRequestBody());
				return text(status, "text/plain; charset=utf-8", "failure set by /standin/fail");
			}
		}
		boolean pathKnown = false;
		for (Route route : routes) {
			Matcher m = route.pattern.matcher(path);
			if (!m.matches()) continue;
			pathKnown = true;
			if (!route.method.equals(exchange.getRequestMethod())) continue;
			Request request = new Request(exchange, path, m);
			synchronized (store) {
				return route.handler.handle(request);
			}
		}
		readAll(exchange.getRequestBody());
		return text(pathKnown ? 405 : 404, "text/plain; charset=utf-8", pathKnown ? "method not allowed" : "not found");
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) out.write(buffer, 0, n);
		return out.toByteArray();
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) continue outer;
			}
			return i;
		}
		return -1;
	}
}
