/*
 * Drives the launcher through Robolectric in two cases. Online, a first run should fill the
 * channel table, start the guide screen, show the news and hot tabs, and offer an update whose
 * positive button starts a download service. Offline, it should only warn. Each test calls
 * Device.setUp before it runs, and channels reads the stored channel names back from the database
 * afterwards.
 */
package cn.cymevik.mt;

import static cn.cymevik.mt.Screens.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import cn.cymevik.mt.DaoImpl.Database2;
import cn.cymevik.mt.DaoImpl.DatabaseOperation;
import cn.cymevik.mt.news.MyGuideViewActivity;
import cn.cymevik.mt.run.Device;
import cn.cymevik.mt.util.CommonFunction;
import cn.cymevik.mt.util.UrlConst;
import cn.cymevik.mt.util.YzzService;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The launcher. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.SandboxPackageManager.class)
public class LaunchTest {
	@Before
	public void setUp() {
		Device.setUp();
	}

	/**
	 * Reads the name column of each row in the present_items table in the order find returns them;
	 * an empty list means the first run stored no channels.
	 */
	private static List<String> channels() {
		return new DatabaseOperation(new Database2(app()), "present_items").find(new String[] { "name" }, null, null, app());
	}

	@Test
	@Config(shadows = { Device.RealTabHost.class, Device.RealTabSpec.class })
	public void firstRunFillsChannelsOpensGuideAndOffersNewerVersion() {
		// An installed version name of 0.9 makes the version the portal offers newer, which is
		// what brings up the upgrade dialog later.
		shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(UrlConst.PACKNAME).versionName = "0.9";
		View screen = Screens.launch().getWindow().getDecorView();
		// the news tab shows inside the launcher; no loading dialog is left once the focus page is in
		Screens.await(() -> Device.text(screen).contains("深渊副本三星通关全攻略"));
		assertTrue(Device.text(screen).contains("深渊副本三星通关全攻略\n阵容搭配、站位与技能释放时机一次讲清。\n2013-09-02\n7跟帖"));
		assertTrue(CommonFunction.pDialog == null || !CommonFunction.pDialog.isShowing());
		screen.findViewById(R.id.radio_hot).performClick();
		Screens.await(() -> Device.text(screen).contains("专题：公会战"));
		assertTrue(Device.text(screen).contains("专题：公会战"));
		assertEquals(Arrays.asList("经验", "副本", "日常"), channels());
		assertEquals(MyGuideViewActivity.class.getName(), Screens.started(MyGuideViewActivity.class).getComponent().getClassName());
		Screens.await(() -> Screens.dialog("版本升级") != null);
		AlertDialog update = Screens.dialog("版本升级");
		assertEquals("1.0版：新增图集与专题栏目，优化新闻阅读。", shadowOf(update).getMessage().toString());
		update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.run(100);
		Intent download;
		// The empty loop consumes started services until one carries the download action; if the
		// queue runs dry first, getNextStartedService gives null and getAction throws.
		while (!"download".equals((download = shadowOf(app()).getNextStartedService()).getAction())) {
		}
		assertEquals(YzzService.class.getName(), download.getComponent().getClassName());
		assertEquals("http://appdown.gameportal.example/m3guo/mt.apk", download.getStringExtra("url"));
	}

	@Test
	public void withoutNetworkSaysSoAndSkipsFirstRun() {
		// A null active network info is how the launcher is made to see no network at all.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Screens.launch();
		assertEquals("没有可以使用的网络", shadowOf(Screens.dialog(app().getString(R.string.friend_tips))).getMessage().toString());
		assertFalse(UrlConst.isHasNet);
		assertNull(Screens.started(MyGuideViewActivity.class));
		// No stored channels shows the first-run setup itself was skipped, not only the guide
		// screen.
		assertEquals(0, channels().size());
	}
}
