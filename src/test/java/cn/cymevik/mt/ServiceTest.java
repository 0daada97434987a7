/*
 * Robolectric tests that drive YzzService's downloads and its connectivity receiver, PushService's
 * polling thread, PushActivity and the share action of NewsDetailActivity. The service tests start
 * a command and wait on the shadow application until an activity start is recorded, then check
 * that intent. The receiver test swaps the shadow ConnectivityManager's active network and
 * broadcasts CONNECTIVITY_ACTION, reading the static flags UrlConst.isHasNet and
 * AppSettingActivity.isWifyUse. Those flags are statics shared by every test, so setUp puts
 * isHasNet back to true before each one.
 */
package cn.cymevik.mt;

import static cn.cymevik.mt.PicturesTest.next;
import static cn.cymevik.mt.PicturesTest.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;

import cn.cymevik.mt.news.NewsDetailActivity;
import cn.cymevik.mt.news.PushActivity;
import cn.cymevik.mt.run.Device;
import cn.cymevik.mt.set.AppSettingActivity;
import cn.cymevik.mt.set.beans.AppInfo;
import cn.cymevik.mt.util.CommonFunction;
import cn.cymevik.mt.util.PushService;
import cn.cymevik.mt.util.UrlConst;
import cn.cymevik.mt.util.YzzService;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** YzzService's download and network receiver, the push page, sharing. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.SandboxPackageManager.class)
public class ServiceTest {
	Application app;

	@Before
	public void setUp() {
		// isHasNet is reset after Device.setUp because it is static and receiverFollowsTheNetwork
		// can leave it false.
		Device.setUp();
		app = RuntimeEnvironment.getApplication();
		UrlConst.isHasNet = true;
	}

	/**
	 * Kind 0 carries only a URL; the app download in appDownloadFetchesItsLogoOffTheMainThread
	 * uses kind 1 with an AppInfo extra instead.
	 */
	static Intent download(String url) {
		return new Intent(RuntimeEnvironment.getApplication(), YzzService.class).setAction("download")
				.putExtra("kind", 0).putExtra("url", url);
	}

	@Test
	public void downloadWritesTheFileAndAsksToInstallIt() throws Exception {
		File apk = new File("/sdcard/mt.apk");
		// The old file is removed so that the byte comparison below can only pass on content
		// written by this run.
		apk.delete();
		ServiceController<YzzService> s = Robolectric.buildService(YzzService.class,
				download("http://appdown.gameportal.example/m3guo/mt.apk")).create().startCommand(0, 1);
		// The download runs asynchronously; peeking does not consume the intent, so next() can
		// then take that same intent.
		until(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent install = next();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apk.getPath(), install.getData().getPath());
		// The written bytes must equal the stub file whose path mirrors the URL's path.
		assertArrayEquals(Files.readAllBytes(new File("stubs/data/m3guo/mt.apk").toPath()), Files.readAllBytes(apk.toPath()));
		apk.delete();

		// The same controller takes a second start id; an unreachable host must end in the failure
		// toast and start no install activity.
		s.withIntent(download("http://nohost.example/mt.apk")).startCommand(0, 2);
		until(() -> "下载更新文件失败".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(next());
	}

	static NetworkInfo net(int type, String name) {
		// newInstance takes no type name, so mTypeName is set by reflection to the name that
		// matches each network type.
		NetworkInfo n = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
				NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(n, "mTypeName", name);
		return n;
	}

	@Test
	public void receiverFollowsTheNetwork() {
		ServiceController<YzzService> s = Robolectric.buildService(YzzService.class).create();
		ShadowConnectivityManager cm = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
		Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		// With no active network, the broadcast must clear isHasNet.
		cm.setActiveNetworkInfo(null);
		app.sendBroadcast(change);
		Device.run(0);
		assertFalse(UrlConst.isHasNet);

		cm.setActiveNetworkInfo(net(ConnectivityManager.TYPE_MOBILE, "MOBILE"));
		// isWifyUse is preset to true, so the assertion below shows that the receiver clears it on
		// a mobile network.
		AppSettingActivity.isWifyUse = true;
		app.sendBroadcast(change);
		Device.run(0);
		assertTrue(UrlConst.isHasNet);
		assertFalse(AppSettingActivity.isWifyUse);

		cm.setActiveNetworkInfo(net(ConnectivityManager.TYPE_WIFI, "WIFI"));
		app.sendBroadcast(change);
		Device.run(0);
		assertTrue(AppSettingActivity.isWifyUse);

		// Once the service is destroyed its receiver no longer reacts: a null-network broadcast
		// leaves isHasNet true from the previous step.
		s.destroy();
		cm.setActiveNetworkInfo(null);
		app.sendBroadcast(change);
		Device.run(0);
		assertTrue(UrlConst.isHasNet);
	}

	@Test
	public void pushPageShowsThePortalsNotice() {
		// A notice is returned only for the matching app name; any other name gives null.
		Map<String, String> notice = CommonFunction.getPush("我叫mt手游通新闻");
		assertEquals("http://m.example/mt/news/10087.shtml", notice.get("url"));
		assertEquals("公会战新版本今日上线，快来看攻略！", notice.get("title"));
		assertNull(CommonFunction.getPush("别的应用"));

		PushActivity a = Robolectric.buildActivity(PushActivity.class,
				new Intent(app, PushActivity.class).putExtra("url", notice.get("url"))).setup().get();
		assertEquals(notice.get("url"), shadowOf((WebView) a.findViewById(R.id.push_webview)).getLastLoadedUrl());
		a.findViewById(R.id.push_cancel).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void articleShareReachesTheSystemShareSheet() {
		String url = "http://m.example/mt/news/10086.shtml";
		NewsDetailActivity a = Robolectric.buildActivity(NewsDetailActivity.class,
				new Intent(app, NewsDetailActivity.class).putExtra("content_url", url).putExtra("aid", "10086")).setup().get();
		WebView web = a.findViewById(R.id.webView);
		// Both the article's HTML and the menu button's listener arrive asynchronously, so the
		// test waits for both before tapping.
		until(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null && a.findViewById(R.id.function).hasOnClickListeners());
		a.findViewById(R.id.function).performClick();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		// Item 1 of the menu dialog is the share entry, and performItemClick below uses that same
		// position.
		assertEquals("分享", d.getListView().getAdapter().getItem(1));
		d.getListView().performItemClick(null, 1, 1);
		Intent chooser = next();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("《深渊副本三星通关全攻略》_详情请看：" + url));
	}

	@Test
	public void appDownloadFetchesItsLogoOffTheMainThread() throws Exception {
		// Port 0 lets the OS pick a free port; the thread accepts one connection, holds it for 3
		// s, then answers 404.
		try (ServerSocket logo = new ServerSocket(0)) {
			Thread slow = new Thread(() -> {
				try (Socket c = logo.accept()) {
					Thread.sleep(3000);
					c.getOutputStream().write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes());
				} catch (Exception e) {
				}
			});
			slow.start();
			AppInfo ai = SettingsTest.app(1, "卡牌英雄攻略");
			ai.setImgUrlString("http://127.0.0.1:" + logo.getLocalPort() + "/app1.png");
			ServiceController<YzzService> s = Robolectric.buildService(YzzService.class, new Intent(app, YzzService.class)
					.setAction("download").putExtra("kind", 1).putExtra("appInfo", ai)).create();
			long t = System.currentTimeMillis();
			s.startCommand(0, 1);
			// startCommand must return within 2 s, under the server's 3 s delay, so the logo fetch
			// cannot be running on the calling thread; the install intent follows even though the
			// logo request fails.
			assertTrue(System.currentTimeMillis() - t < 2000);
			until(() -> !slow.isAlive() && shadowOf(app).peekNextStartedActivity() != null);
			assertEquals("/sdcard/app1.apk", next().getData().getPath());
			new File("/sdcard/app1.apk").delete();
		}
	}

	static long pushThreads() {
		// The prefix match also counts nested classes of PushService, such as its anonymous
		// runnables.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> Arrays.stream(t.getStackTrace())
				.anyMatch(f -> f.getClassName().startsWith(PushService.class.getName()))).count();
	}

	@Test
	public void pushServicePollsInOneThreadUntilDestroyed() {
		// Two start commands must still leave exactly one polling thread.
		ServiceController<PushService> s = Robolectric.buildService(PushService.class).create().startCommand(0, 1)
				.startCommand(0, 2);
		Device.run(200);
		assertEquals(1, pushThreads());
		s.destroy();
		// After destroy the thread has to stop by itself, so the test polls until none is left.
		until(() -> pushThreads() == 0);
	}
}
