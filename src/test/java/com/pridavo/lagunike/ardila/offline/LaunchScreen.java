/*
 * Looks up the launcher activity from the package's launch intent and builds it after AppHost
 * binds the services, then draws its decor view into a bitmap and writes that bitmap as a PNG.
 */
package com.pridavo.lagunike.ardila.offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (not one of the tests): boots the app's launcher activity under Robolectric,
 * as the launcher intent does, and saves its screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchScreen {
	@Test
	public void launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AppHost.bindServices();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher =
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		View screen = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's size after setup and idle; NATIVE graphics mode makes
		// draw produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The system property "screenshot" can override the path, and a relative path resolves
		// against the working directory.
		File png = new File(System.getProperty("screenshot", "target/screen.png")).getAbsoluteFile();
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved to " + png);
	}
}
