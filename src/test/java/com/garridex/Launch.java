package com.garridex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: does the Android launcher's part in Robolectric, the app's host here. It resolves the
 * launcher activity from the manifest, starts it and saves what the screen shows as a PNG.
 * Run it with mvn -q test -Dtest=Launch; a plain mvn test skips it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	/** Starts the launcher activity: create, start, resume, visible. */
	static ActivityController<? extends Activity> start() throws Exception {
		// setup() below runs the whole start, so the decor view returned by start().get() is
		// already laid out.
		final Context context = RuntimeEnvironment.getApplication();
		// Gives null when the manifest declares no launcher activity, and then getComponent()
		// below throws a NullPointerException.
		final Intent intent = context.getPackageManager().getLaunchIntentForPackage(
				context.getPackageName());
		return Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
				intent).setup();
	}

	@Test
	public void launch() throws Exception {
		final View screen = start().get().getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size; a width or height of 0 makes
		// createBitmap throw.
		final Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
				Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		// This path is relative to the working directory, and the target folder must exist or the
		// stream cannot be opened.
		final File file = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality of 100 is ignored.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved to " + file.getAbsolutePath());
	}
}
