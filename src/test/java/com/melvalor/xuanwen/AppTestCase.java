/*
 * Base class for the app's Robolectric tests. Before each test it waits for the local server at
 * STANDIN and clears the app's singleton and HttpClient static fields; after each test it waits
 * until no thread runs app code, so one test's objects never reach the next. In between, its
 * helpers launch screens, follow the intents they fire, click and type, and read toasts, dialogs
 * and screen text. They also create accounts, log in and read SMS codes from the server's file.
 * waitUntil is the common way to let background requests finish while the main looper advances,
 * and the nested providers and WebView shadow give tests a media store, a phone book and a drawing
 * WebView.
 */
package com.melvalor.xuanwen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.Picture;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.melvalor.xuanwen.test.UserManager;
import com.wgf.manager.ResultManager;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.apache.http.client.HttpClient;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * Runs the app's own screens under Robolectric against the stand-in server (started by the build
 * as its own process): each test starts from a fresh install, and these helpers play the user.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	/**
	 * Base URL of the local server that newUser and standin post to.
	 */
	private static final String STANDIN = "http://iapi.service.example";

	/** The app keeps singletons in static fields; a fresh install has none. */
	@Before
	public void freshInstall() throws Exception {
		// Clearing the statics needs no server, but every test step after this one does.
		awaitStandIn();
		File classes = new File("target/classes");
		// Walks every file under target/classes, relative to the working directory, and keeps only
		// the app's own class files.
		for (File file : Files.walk(classes.toPath()).map(p -> p.toFile()).toArray(File[]::new)) {
			String path = classes.toPath().relativize(file.toPath()).toString();
			if (!path.startsWith("com/melvalor/") || !path.endsWith(".class")) continue;
			// Loaded with initialize set to false, so finding a class runs none of its static
			// initializers.
			Class<?> cls = Class.forName(path.replace('/', '.').replace(".class", ""), false, getClass().getClassLoader());
			for (Field field : cls.getDeclaredFields()) {
				int mod = field.getModifiers();
				// Only static non-final fields whose type is the declaring class itself, or an
				// HttpClient, are set to null; all other static state is kept.
				if (Modifier.isStatic(mod) && !Modifier.isFinal(mod)
						&& (field.getType() == cls || HttpClient.class.isAssignableFrom(field.getType()))) {
					field.setAccessible(true);
					field.set(null, null);
				}
			}
		}
	}

	/**
	 * A thread the app started would reach the next test, making the app's singletons again with this
	 * test's context: the test ends when none runs the app's code. One asleep there, such as an SMS
	 * countdown, is woken until it ends.
	 */
	@After
	public void awaitAppThreads() throws InterruptedException {
		// Checks in rounds every 10 ms, for up to 20 s of real time.
		long end = System.currentTimeMillis() + 20000;
		List<Thread> running;
		do {
			running = new ArrayList<Thread>();
			for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
				StackTraceElement[] stack = entry.getValue();
				// A thread counts when any frame of its stack is in com.melvalor., com.wgf. or
				// net.tsz.; runsAppCode returns false for an empty stack, so stack[0] is read only
				// when it exists.
				if (entry.getKey() == Thread.currentThread() || !runsAppCode(stack)) continue;
				running.add(entry.getKey());
				// A thread whose top frame is Thread.sleep is interrupted to cut its wait short;
				// any other is left to finish on its own.
				if (stack[0].getClassName().equals("java.lang.Thread") && stack[0].getMethodName().equals("sleep")) entry.getKey().interrupt();
			}
			Thread.sleep(10);
		} while (!running.isEmpty() && System.currentTimeMillis() < end);
		// The list from the last round names the threads still running when time ran out.
		assertTrue("threads of this test still run: " + running, running.isEmpty());
	}

	private static boolean runsAppCode(StackTraceElement[] stack) {
		for (StackTraceElement frame : stack) {
			String cls = frame.getClassName();
			if (cls.startsWith("com.melvalor.") || cls.startsWith("com.wgf.") || cls.startsWith("net.tsz.")) return true;
		}
		return false;
	}

	/** The build starts the stand-in server beside the tests; the first test waits for it. */
	private static void awaitStandIn() throws InterruptedException {
		// Makes up to 300 connection attempts 100 ms apart, about 30 s. The first socket that
		// opens to port 80 on the loopback address ends the wait, so later tests return at once.
		for (int i = 0; i < 300; i++) {
			try (java.net.Socket socket = new java.net.Socket("127.0.0.1", 80)) {
				return;
			} catch (java.io.IOException e) {
				Thread.sleep(100);
			}
		}
		fail("the stand-in server did not start");
	}

	protected Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper, letting time pass, until the condition holds (at most 20 s). */
	protected void waitUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			// Each round advances the main looper by 100 ms of simulated time, so posted delays
			// such as countdowns fire, then checks the condition.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.getAsBoolean()) return;
			try {
				// The real sleep gives background request threads time to deliver their results.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// The limit is 20 s of wall time, not looper time.
		fail("timed out waiting for " + what);
	}

	protected <T extends Activity> T launch(Class<T> cls) {
		return launch(cls, new Intent(app(), cls));
	}

	protected <T extends Activity> T launch(Class<T> cls, Intent intent) {
		// setup takes the activity through create, start and resume, so its views are ready when
		// it is returned.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Waits for the app to start another screen, checks it is cls and starts it. */
	protected <T extends Activity> T follow(Class<T> cls) {
		final Intent[] next = new Intent[1];
		// The array carries the intent out of the lambda; each poll takes the next started intent
		// off the queue, so it is consumed.
		waitUntil("a screen to start", () -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
		assertNotNull(next[0].getComponent());
		assertEquals(cls.getName(), next[0].getComponent().getClassName());
		return launch(cls, next[0]);
	}

	protected void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		assertNotNull("no view " + id, view);
		// Idling after the click runs whatever the click posted to the main thread, so local
		// toasts can be read at once.
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** The text a person sees on the screen, one view a line. */
	protected static String screenText(Activity activity) {
		StringBuilder sb = new StringBuilder();
		// Starts at the decor view so every view in the window is included.
		collectText(activity.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void collectText(View view, StringBuilder sb) {
		// Both INVISIBLE and GONE views are skipped together with all their children.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			// Empty texts add no line.
			if (text != null && text.length() > 0) sb.append(text).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) collectText(group.getChildAt(i), sb);
		}
	}

	protected String latestToast() {
		// Robolectric's record of the most recent toast, or null when none was shown.
		return ShadowToast.getTextOfLatestToast();
	}

	protected AlertDialog latestAlert() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Registers a new account on the stand-in server (password 123456) and returns its name. */
	protected static String newUser() throws Exception {
		// The name is "user" plus nanoTime in base 36, so it differs on every call.
		String name = "user" + Long.toString(System.nanoTime(), 36);
		HttpURLConnection c = (HttpURLConnection) new URL(STANDIN + "/iapi/user/register/").openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			// The form fills the registration fields with both passwords set to 123456 and the
			// agreement accepted.
			out.write(("username=" + name + "&password1=123456&password2=123456&agreement=true").getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, c.getResponseCode());
		// Closing the stream completes the exchange; any status other than 200 has already failed
		// the assertion.
		c.getInputStream().close();
		return name;
	}

	/** Logs in through the app's own UserManager, as the login screen does. */
	protected void login(String username, String password) {
		assertTrue(ResultManager.isOk(UserManager.getInstance(app()).login(username, password)));
	}

	/** A test's own call to the stand-in server's control routes (/standin/...). */
	protected static void standin(String path, String... keyValues) throws Exception {
		StringBuilder form = new StringBuilder();
		// keyValues alternate key and value; only the values are URL-encoded, and an odd count
		// throws when i + 1 is read.
		for (int i = 0; i < keyValues.length; i += 2) {
			if (form.length() > 0) form.append('&');
			form.append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(STANDIN + path).openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, c.getResponseCode());
		c.getInputStream().close();
	}

	/** The last SMS code the stand-in server "sent" to this phone. */
	protected static String smsCode(String phone) throws Exception {
		// sms.txt sits in the directory named by the standin.dir system property; each line is a
		// phone and a code separated by one space.
		List<String> lines = Files.readAllLines(new File(System.getProperty("standin.dir"), "sms.txt").toPath());
		// Scanning from the last line returns the newest code when a phone got several.
		for (int i = lines.size() - 1; i >= 0; i--) {
			String[] parts = lines.get(i).split(" ");
			if (parts[0].equals(phone)) return parts[1];
		}
		throw new AssertionError("no SMS to " + phone);
	}

	/** The phone's "media" provider: a file scanned for a camera or put there by a test answers its path (DATA). */
	public static class MediaFiles extends ContentProvider {
		/**
		 * Shared by every instance and every test; freshInstall leaves it alone because its type
		 * is Map.
		 */
		static final Map<String, String> paths = new HashMap<String, String>();

		/** Puts a file in the media store; the URI a picker hands back. */
		static Uri add(String uri, String path) {
			paths.put(uri, path);
			return Uri.parse(uri);
		}

		/** The media scan of a camera intent's output file (EXTRA_OUTPUT): its entry. */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			// The path in arg is stored under a URI ending in the current entry count, 0 for the
			// first and 1 for the next, and that URI is returned under EXTRA_STREAM.
			out.putParcelable(Intent.EXTRA_STREAM, add("content://media/external/file/" + paths.size(), arg));
			return out;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Returns one row with _ID 1, the file name and its full path when the URI was added;
			// otherwise an empty cursor with the same columns.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.MediaColumns._ID,
					MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA });
			String path = paths.get(uri.toString());
			if (path != null) cursor.addRow(new Object[] { 1, new File(path).getName(), path });
			return cursor;
		}

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/** The phone book: rows of display name and number. */
	public static class PhoneBook extends ContentProvider {
		/**
		 * Static so phoneBook can fill it before the provider is created.
		 */
		static final List<String[]> rows = new ArrayList<String[]>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Every row is returned whatever the URI, projection or selection.
			MatrixCursor cursor = new MatrixCursor(new String[] { Phone.DISPLAY_NAME, Phone.NUMBER });
			for (String[] row : rows) cursor.addRow(row);
			return cursor;
		}

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/** Puts these name, number pairs in the phone book and registers it. */
	protected static void phoneBook(String... nameNumber) {
		// Clears rows left by any earlier call, reads the pairs two at a time, and registers a new
		// provider under the contacts authority.
		PhoneBook.rows.clear();
		for (int i = 0; i < nameNumber.length; i += 2) PhoneBook.rows.add(new String[] { nameNumber[i], nameNumber[i + 1] });
		Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
	}

	/** Robolectric's WebView draws nothing; this one gives a picture of the page as a drawn one does. */
	@Implements(WebView.class)
	public static class ShadowDrawnWebView extends ShadowWebView {
		@Implementation
		protected Picture capturePicture() {
			Picture picture = new Picture();
			// A 40 by 60 picture filled white, so code that captures the page gets a drawn image.
			picture.beginRecording(40, 60).drawColor(Color.WHITE);
			picture.endRecording();
			return picture;
		}
	}
}
