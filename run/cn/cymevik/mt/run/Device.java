package cn.cymevik.mt.run;

import android.app.ActivityThread;
import android.app.ApplicationPackageManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host as a device, shared by the tests and the start: the portal stand-in, Wi-Fi, an SD card.
 * Call setUp() first, before any class of the app is loaded, in a test class configured with
 * {@code @Config(shadows = Device.SandboxPackageManager.class)} (with RealTabHost and RealTabSpec
 * where the launcher's tabs are to show).
 */
public class Device {
	/**
	 * The portal process started by this JVM. It stays null when none was started here, including
	 * when something else already answers on port 80.
	 */
	private static Process portal;

	/** Robolectric's package manager throws here, which LocalActivityManager.startActivity needs. */
	@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
	public static class SandboxPackageManager extends ShadowApplicationPackageManager {
		@Implementation
		protected String getSdkSandboxPackageName() {
			// A fixed name is returned where the parent shadow throws.
			return "com.android.sdksandbox";
		}
	}

	/**
	 * Robolectric's TabHost shadow records the tabs and embeds none. These two implement nothing,
	 * so TabHost's and TabSpec's own code runs and the launcher embeds its tab screens, as a device does.
	 */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/**
	 * The portal starts first, and the Wi-Fi state and the SD card are set before any class of the
	 * app reads them.
	 */
	public static void setUp() {
		startPortal();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityThread.currentActivityThread().getSystemContext();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// newInstance takes no type name, so the field is set directly for getTypeName().
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		ShadowConnectivityManager shadow = Shadows.shadowOf(cm);
		shadow.setActiveNetworkInfo(wifi);
		// Both the active network and the lookup by type report the same connected Wi-Fi.
		shadow.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		// As the system does: a sticky broadcast, heard by the app's receivers when they register.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/** The test classes, where Portal.class is. */
	private static File classes() {
		try {
			// This is the folder holding Portal.class. A missing class, or one inside a jar, ends
			// in a RuntimeException.
			return new File(Device.class.getClassLoader().getResource("Portal.class").toURI()).getParentFile();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The build folder, for the portal's log and the screenshots. */
	public static File buildDir() {
		return classes().getParentFile();
	}

	/** Starts the portal stand-in on port 80 with stubs/data, unless one answers there; it ends with this JVM. */
	public static synchronized void startPortal() {
		// A portal already answering is reused, and none is started twice in this JVM.
		if (portal != null || answers()) {
			return;
		}
		try {
			// This runs the same java as this JVM, with port 80 and the stubs/data folder resolved
			// from the working directory.
			portal = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classes().getPath(),
					"Portal", "80", new File("stubs/data").getAbsolutePath())
					.redirectErrorStream(true).redirectOutput(new File(buildDir(), "portal.log")).start();
			// The child is destroyed when this JVM exits, so port 80 is free for the next run.
			Runtime.getRuntime().addShutdownHook(new Thread(portal::destroy));
			// This waits at most 100 × 100 ms = 10 s. If the port never accepts, the method still
			// returns normally.
			for (int i = 0; i < 100 && !answers(); i++) {
				Thread.sleep(100);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static boolean answers() {
		// A connect that succeeds is enough, and nothing is sent. Any I/O failure counts as not
		// answering.
		try (Socket s = new Socket("127.0.0.1", 80)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Lets ms milliseconds of real time pass: the background threads run, and the main looper, its
	 * clock kept in step, runs what they post and what falls due.
	 */
	public static void run(long ms) {
		// Wall-clock time, not the looper's clock.
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			// The looper clock moves by the same 50 ms slept below, so delayed posts fall due in
			// step with real time.
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// An interrupt ends the wait early and skips the final idle.
				return;
			}
		}
		// This runs what was posted during the last sleep, without moving the clock.
		ShadowLooper.idleMainLooper();
	}

	/**
	 * The text of the shown TextViews (buttons, edits) under v, one a line, in tree order. Views off
	 * the screen's width (a pager's other pages) are left out; rows below the fold are kept.
	 */
	public static String text(View v) {
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		int[] at = new int[2];
		v.getLocationOnScreen(at);
		// at[0] is the left edge on screen. With a root 720 px wide, a page at x = 720 or one
		// ending at x ≤ 0 is skipped. Only x is checked, so rows below the fold stay. A hidden
		// view hides its whole subtree.
		if (v.getVisibility() != View.VISIBLE || at[0] >= v.getRootView().getWidth() || at[0] + v.getWidth() <= 0) {
			return;
		}
		// Empty texts add no blank line.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}
}
