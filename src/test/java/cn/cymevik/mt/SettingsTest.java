/*
 * Robolectric tests for the settings screen, its recommended-apps grid and AppDatabase, the about
 * and guide screens, feedback, the more-apps list, and the slideshow reload behind the image
 * switch. setUp resets the static flags isHasNet, isNoImg and isSaveFlow, because they outlive a
 * test and several tests flip them. settings() is the shared entry point: it builds
 * AppSettingActivity and returns only once the asynchronously filled grid adapter and cache-size
 * text are present. app(id, name) builds an AppInfo whose fields are all derived from the id, so
 * values saved to and read from the database can be compared exactly.
 */
package cn.cymevik.mt;

import static cn.cymevik.mt.PicturesTest.next;
import static cn.cymevik.mt.PicturesTest.text;
import static cn.cymevik.mt.PicturesTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.cymevik.mt.DaoImpl.AppDatabase;
import cn.cymevik.mt.news.MyGuideViewActivity;
import cn.cymevik.mt.news.Top_News;
import cn.cymevik.mt.rss.Image_RssItem;
import cn.cymevik.mt.run.Device;
import cn.cymevik.mt.set.AboutActivity;
import cn.cymevik.mt.set.AppSettingActivity;
import cn.cymevik.mt.set.FeedbackActivity;
import cn.cymevik.mt.set.MoreAppActivity;
import cn.cymevik.mt.set.beans.AppInfo;
import cn.cymevik.mt.util.CommonFunction;
import cn.cymevik.mt.util.Img_holder;
import cn.cymevik.mt.util.UrlConst;
import cn.cymevik.mt.util.YzzService;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Settings, feedback, more apps; with the about and guide screens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.SandboxPackageManager.class)
public class SettingsTest {
	@Before
	public void setUp() {
		Device.setUp();
		UrlConst.isHasNet = true;
		// isNoImg starts true and isSaveFlow starts false, so imageSwitchesPersist can show one
		// tap flipping each switch to the opposite value.
		AppSettingActivity.isNoImg = true;
		AppSettingActivity.isSaveFlow = false;
	}

	static AppSettingActivity settings() {
		AppSettingActivity a = Robolectric.buildActivity(AppSettingActivity.class).setup().get();
		GridView apps = a.findViewById(R.id.setting_gv_app);
		// The grid adapter and the cache size are both filled asynchronously; waiting for both
		// keeps later assertions from reading a half-built screen.
		until(() -> apps.getAdapter() != null && !text(a, R.id.cache_size).isEmpty());
		return a;
	}

	static AppInfo app(int id, String name) {
		AppInfo i = new AppInfo();
		i.setId(id);
		i.setNameString(name);
		i.setDesString("d" + id);
		// For app(1, "甲") the URLs end in app1.apk and app1.png and the download count is "10",
		// the values checked in appDatabaseKeepsTheLastListInOrder.
		i.setDownloadUrl("http://appdown.gameportal.example/app/down/app" + id + ".apk");
		i.setImgUrlString("http://img.example/pic/app" + id + ".png");
		i.setDownloaNum(id + "0");
		return i;
	}

	@Test
	public void imageSwitchesPersist() {
		AppSettingActivity a = settings();
		// Each tap flips one switch; the check covers both the static fields and the
		// "loadImageSet" preferences, whose defaults are the opposite of the expected values.
		a.findViewById(R.id.select_1).performClick();
		a.findViewById(R.id.select_2).performClick();
		assertFalse(AppSettingActivity.isNoImg);
		assertTrue(AppSettingActivity.isSaveFlow);
		SharedPreferences p = a.getSharedPreferences("loadImageSet", Context.MODE_PRIVATE);
		assertFalse(p.getBoolean("isNoImg_key", true));
		assertTrue(p.getBoolean("isSaveFlow_key", false));
	}

	@Test
	public void cacheSizeShowsAndClears() throws Exception {
		// The cache directory is emptied first so the size shown counts only the file made below.
		CommonFunction.clearCache(new File(UrlConst.CachePath));
		File f = new File(UrlConst.CachePath + "sub/big.bin");
		f.getParentFile().mkdirs();
		try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
			// 3 × 512 × 1024 = 1,572,864 bytes, which is 1.5 × 1024 × 1024, so the screen must
			// show "1.5MB".
			r.setLength(3 * 512 * 1024);
		}
		AppSettingActivity a = settings();
		assertEquals("1.5MB", text(a, R.id.cache_size));
		a.findViewById(R.id.clear).performClick();
		// Clearing finishes asynchronously; the label reaches "0KB" once the directory is empty,
		// and the file must then be gone.
		until(() -> text(a, R.id.cache_size).equals("0KB"));
		assertFalse(f.exists());
	}

	@Test
	public void updateCheckSaysUpToDate() {
		AppSettingActivity a = settings();
		a.findViewById(R.id.but_update).performClick();
		until(() -> "已经是最新的版本".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void recommendedAppsComeFromThePortalThenFromTheDatabaseOffline() {
		GridView apps = settings().findViewById(R.id.setting_gv_app);
		// Online, the grid holds the two portal apps, and the database holds the same two
		// afterwards, which shows that the list was stored.
		assertEquals(2, apps.getAdapter().getCount());
		assertEquals("三国手游助手", ((AppInfo) apps.getAdapter().getItem(1)).getNameString());

		AppDatabase db = new AppDatabase(RuntimeEnvironment.getApplication());
		assertEquals(2, db.findAppInfos().size());
		// The stored list is replaced by a single app, and both mobile and Wi-Fi are marked
		// disconnected, so the next settings screen can only show what the database holds.
		db.deleteApps();
		db.saveApps(Arrays.asList(app(9, "离线应用")));
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		for (int type : new int[] { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI })
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
					type, 0, false, NetworkInfo.State.DISCONNECTED));
		apps = settings().findViewById(R.id.setting_gv_app);
		assertEquals(1, apps.getAdapter().getCount());
		assertEquals("离线应用", ((AppInfo) apps.getAdapter().getItem(0)).getNameString());
	}

	@Test
	public void appDatabaseKeepsTheLastListInOrder() {
		AppDatabase db = new AppDatabase(RuntimeEnvironment.getApplication());
		db.deleteApps();
		// The apps are saved with ids 2 then 1; the assertions below check that they are read back
		// in save order, not in id order.
		db.saveApps(Arrays.asList(app(2, "乙"), app(1, "甲")));
		List<AppInfo> l = db.findAppInfos();
		assertEquals(2, l.size());
		assertEquals("乙", l.get(0).getNameString());
		AppInfo b = l.get(1);
		// Each field of the second app must survive the round trip unchanged.
		assertEquals(Arrays.asList(1, "甲", "d1", "http://appdown.gameportal.example/app/down/app1.apk",
				"http://img.example/pic/app1.png", "10"), Arrays.asList(b.getId(), b.getNameString(),
				b.getDesString(), b.getDownloadUrl(), b.getImgUrlString(), b.getDownloaNum()));
		db.deleteApps();
		assertTrue(db.findAppInfos().isEmpty());
	}

	@Test
	public void aboutShowsTheVersionAndTheGuideMarksItsPage() {
		AppSettingActivity a = settings();
		a.findViewById(R.id.but_about).performClick();
		Activity about = Robolectric.buildActivity(AboutActivity.class, next()).setup().get();
		// The about screen shows the version label followed by the version name 1.0.
		assertEquals("版本号：1.0", text(about, R.id.textView2));
		about.findViewById(R.id.btn_about_back).performClick();
		assertTrue(about.isFinishing());

		a.findViewById(R.id.but_app_guide).performClick();
		Activity guide = Robolectric.buildActivity(MyGuideViewActivity.class, next()).setup().get();
		ViewPager pages = guide.findViewById(R.id.guidePages);
		ViewGroup dots = guide.findViewById(R.id.viewGroup);
		assertEquals(3, pages.getAdapter().getCount());
		assertEquals(3, dots.getChildCount());
		// After moving to the third page, only dot 2 may carry the focused indicator's color;
		// colors are compared because the drawable instances differ.
		pages.setCurrentItem(2);
		int on = ((GradientDrawable) guide.getDrawable(R.drawable.page_indicator_focused)).getColor().getDefaultColor();
		for (int i = 0; i < 3; i++)
			assertEquals(i == 2, on == ((GradientDrawable) ((ImageView) dots.getChildAt(i)).getDrawable())
					.getColor().getDefaultColor());
		guide.findViewById(R.id.back_to_app).performClick();
		assertTrue(guide.isFinishing());
	}

	@Test
	public void feedbackRefusesEmptyTextAndSendsText() throws Exception {
		FeedbackActivity a = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		// With the field empty, the tap must only raise the prompt toast.
		a.findViewById(R.id.btn_confire).performClick();
		assertEquals("请输入反馈意见", ShadowToast.getTextOfLatestToast());
		// nanoTime makes the text unique, so a match in the portal log cannot come from an earlier
		// run.
		String text = "nice " + System.nanoTime();
		((EditText) a.findViewById(R.id.et_content)).setText(text);
		a.findViewById(R.id.btn_confire).performClick();
		// sent off the main thread: the tap returns before the portal answers
		assertEquals("请输入反馈意见", ShadowToast.getTextOfLatestToast());
		// The success toast appears only after the portal has answered.
		until(() -> "反馈成功".equals(ShadowToast.getTextOfLatestToast()));
		// the portal logs what it got
		assertTrue(new String(Files.readAllBytes(new File(Device.buildDir(), "portal.log").toPath())).contains(": " + text));
	}

	@Test
	public void moreAppsListTheirStateAndDownloadOne() {
		// A package labelled like the second portal app is installed, so its row shows "打开" while
		// the first row, not installed, shows "下载".
		PackageInfo p = new PackageInfo();
		p.packageName = "com.example.sanguo";
		p.applicationInfo = new ApplicationInfo();
		p.applicationInfo.packageName = p.packageName;
		p.applicationInfo.nonLocalizedLabel = "三国手游助手";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(p);
		MoreAppActivity a = Robolectric.buildActivity(MoreAppActivity.class).setup().get();
		ListView list = a.findViewById(R.id.moreApp_lv_app);
		// Rows appear after an asynchronous load, and the loading layout must be hidden by then.
		until(() -> list.getChildCount() == 2);
		assertEquals(View.GONE, a.findViewById(R.id.moreApp_lay_loading).getVisibility());
		assertEquals("下载", ((TextView) list.getChildAt(0).findViewById(R.id.moreApp_btn_operate)).getText());
		assertEquals("打开", ((TextView) list.getChildAt(1).findViewById(R.id.moreApp_btn_operate)).getText());

		// Tapping the not-installed row must start YzzService with kind 1 and carry that row's
		// AppInfo.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent s = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(YzzService.class.getName(), s.getComponent().getClassName());
		assertEquals("download", s.getAction());
		assertEquals(1, s.getIntExtra("kind", 0));
		assertEquals("http://appdown.gameportal.example/app/down/app1.apk",
				((AppInfo) s.getSerializableExtra("appInfo")).getDownloadUrl());
	}

	@Test
	public void feedbackWithoutAVersionIsAFailureNotACrash() {
		Map<String, String> m = new HashMap<String, String>();
		m.put("appname", "我叫mt手游通新闻");
		m.put("content", "no version");
		// A post with no version entry must return the empty string rather than throw.
		assertEquals("", CommonFunction.postComment(m));
	}

	@Test
	public void imageSwitchLoadsASlideshowOfFewerThanThreeOrNone() {
		// The Top_News statics are saved here and restored at the end, because other tests rely on
		// them.
		List<Image_RssItem> list = Top_News.list;
		Img_holder holder = Top_News.holder, h = new Img_holder();
		h.view1 = new ImageView(RuntimeEnvironment.getApplication());
		h.date_tv = new TextView(RuntimeEnvironment.getApplication());
		Top_News.holder = h;
		Top_News.isHasLoadImage = false;
		// First pass: with no slideshow list, building the screen and tapping the switch must
		// complete without a crash.
		Top_News.list = null;
		AppSettingActivity.isNoImg = false;
		settings().findViewById(R.id.select_1).performClick();
		Image_RssItem one = new Image_RssItem();
		one.setImg("http://img.example/pic/flash1.png");
		// Second pass: a list of only one image must still load that image into view1.
		Top_News.list = Arrays.asList(one);
		AppSettingActivity.isNoImg = false;
		settings().findViewById(R.id.select_1).performClick();
		until(() -> h.view1.getDrawable() != null);
		// The saved statics are restored for the tests that follow.
		Top_News.holder = holder;
		Top_News.list = list;
	}
}
