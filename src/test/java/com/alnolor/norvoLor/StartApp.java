package com.alnolor.norvoLor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.norvoLor.toec_printer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start, not a test (surefire runs it only when named): launches the app under Robolectric as
 * Android's launcher would, WelcomePage alone or with a file as ACTION_VIEW data
 * (-Dstart.file=PATH), starts each activity the app asks for, taps nothing, and saves a screenshot
 * of each screen it reaches under target/. The phone's Wi-Fi points at the printer stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		PrinterHost.wifiOn();
		String path = System.getProperty("start.file", "");
		Intent intent = path.isEmpty() ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				: new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(path).getAbsoluteFile()));
		intent.setClass(RuntimeEnvironment.getApplication(), WelcomePage.class);
		Activity activity = Robolectric.buildActivity(WelcomePage.class, intent).setup().get();
		screenshot(activity);
		Intent next;
		while ((next = nextActivity()) != null) {
			Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			activity = Robolectric.buildActivity(screen, next).setup().get();
			if (activity instanceof ToecPreview) {
				ListView list = activity.findViewById(R.id.preview);
				for (int i = 0; i < 3000 && list.getAdapter() == null
						&& (ShadowAlertDialog.getLatestAlertDialog() == null || ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog); i++) {
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
					Thread.sleep(20);
				}
			}
			screenshot(activity);
		}
	}

	/** The activity the app started, once the clock has run 2.5 s. */
	private static Intent nextActivity() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static void screenshot(Activity activity) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/start-" + activity.getClass().getSimpleName() + ".png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + file);
	}
}
