package cn.cymevik.mt.run;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import cn.cymevik.mt.news.YezizhunewsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: runs the activity named by -Dstart.activity (the launcher by default) against the
 * portal stand-in for some seconds, then prints the text on screen and saves a screenshot in the
 * build folder (start-Name.png, with the text in start-Name.txt). Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { Device.SandboxPackageManager.class, Device.RealTabHost.class, Device.RealTabSpec.class }, qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
	// start.activity must name a class on the classpath. A class that is not an Activity passes
	// the unchecked cast.
	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		// This must come before Class.forName loads the app's class.
		Device.setUp();
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(
				System.getProperty("start.activity", YezizhunewsActivity.class.getName()));
		if (type != YezizhunewsActivity.class) {
			// On a device the other screens come after the launcher, which sets the app up (network state, first-run database).
			Robolectric.buildActivity(YezizhunewsActivity.class).setup();
		}
		// Dialogs shown before the chosen activity, such as by the launcher above, are left out of
		// the text.
		int before = ShadowDialog.getShownDialogs().size();
		Activity activity = Robolectric.buildActivity(type).setup().get();
		// 8 s of real time for network replies, images and delayed posts.
		Device.run(8000);
		View decor = activity.getWindow().getDecorView();
		String text = Device.text(decor);
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (Dialog dialog : dialogs.subList(before, dialogs.size())) {
			// Dismissed dialogs stay in the shown list, so only those still showing are read.
			if (dialog.isShowing()) {
				text += "-- dialog --\n" + Device.text(dialog.getWindow().getDecorView());
			}
		}
		String name = "start-" + type.getSimpleName();
		File png = new File(Device.buildDir(), name + ".png");
		// The size comes from the qualifiers: w360dp at xhdpi (2×) gives a bitmap 720 px wide.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Files.write(new File(Device.buildDir(), name + ".txt").toPath(), text.getBytes(StandardCharsets.UTF_8));
		System.out.println("==== " + type.getName() + " on screen ====\n" + text + "==== screenshot: " + png + " ====");
	}
}
