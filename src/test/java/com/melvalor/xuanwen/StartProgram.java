/*
 * Finds the launcher activity by matching the manifest's raw text and launches it. It then keeps
 * launching whatever activity the current screen starts, until one five-second window passes with
 * none, so the run ends on the screen the app reaches by itself. Its output is the final screen's
 * text, its last toast and a drawing of its decor view.
 */
package com.melvalor.xuanwen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: starts the launcher activity named in the manifest under Robolectric
 * against the stand-in server, follows the screens the app opens by itself, then prints what the
 * last one shows and saves a picture of it as target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram extends AppTestCase {

	@Test
	public void start() throws Exception {
		String manifest = new String(Files.readAllBytes(new File("src/main/AndroidManifest.xml").toPath()), "UTF-8");
		// The pattern works on raw text and does not parse the XML. The intent-filter must follow
		// the activity tag directly, MAIN must come before LAUNCHER, and the attributes must be
		// written exactly this way. Group 1 must be a full class name for Class.forName to load
		// it.
		Matcher m = Pattern.compile("<activity android:name=\"([\\w.]+)\"[^>]*>\\s*<intent-filter>\\s*"
				+ "<action android:name=\"android.intent.action.MAIN\" />\\s*"
				+ "<category android:name=\"android.intent.category.LAUNCHER\" />").matcher(manifest);
		if (!m.find()) throw new AssertionError("no launcher activity in the manifest");
		Activity screen = launch(Class.forName(m.group(1)).asSubclass(Activity.class));
		while (true) {
			Intent next = null;
			long end = System.currentTimeMillis() + 5000;
			while (next == null && System.currentTimeMillis() < end) {
				waitUntil("a moment", () -> true);
				Thread.sleep(50);
				// getNextStartedActivity removes the intent it returns, so each started screen is
				// followed only once. A null intent, or one without a component, ends the outer
				// loop.
				next = shadowOf(app()).getNextStartedActivity();
			}
			if (next == null || next.getComponent() == null) break;
			System.out.println("opened " + next.getComponent().getClassName());
			screen = launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
		}
		waitUntil("the screen to settle", () -> true);
		System.out.println("=== " + screen.getClass().getSimpleName() + " shows:");
		System.out.println(screenText(screen));
		if (latestToast() != null) System.out.println("last toast: " + latestToast());
		View root = screen.getWindow().getDecorView();
		// Math.max keeps each side at least 1, because createBitmap rejects a zero width or
		// height, which a view that was never laid out reports.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("picture: target/screen.png");
	}
}
