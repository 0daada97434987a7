/*
 * Exercises the hot tab and the ranking tab. Rows come from the portal feeds, and a tap opens
 * either the article screen with its extras or, after a confirm dialog, the browser. The refresh
 * helpers write a feed copy with Screens.copy, then run a MyThread against the page's own handler
 * so the page takes the result as a refresh. refreshShorterThanShown and refreshedAfterFailedLoad
 * each build the tab activity fresh, and copyFeed and refresh are shared with NewsTest. setUp
 * clears earlier copies and launches the app before each test.
 */
package cn.cymevik.mt;

import static cn.cymevik.mt.Screens.app;
import static cn.cymevik.mt.Screens.row;
import static cn.cymevik.mt.Screens.rows;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.cymevik.mt.comment.CommActivity;
import cn.cymevik.mt.hot.HotActivity;
import cn.cymevik.mt.lib.MyApp;
import cn.cymevik.mt.lib.MyThread;
import cn.cymevik.mt.lib.YzzScrollView;
import cn.cymevik.mt.news.NewsDetailActivity;
import cn.cymevik.mt.run.Device;
import cn.cymevik.mt.util.UrlConst;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The hot tab and the ranking tab. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.SandboxPackageManager.class)
public class ListsTest {
	@Before
	public void setUp() {
		Device.setUp();
		Screens.clearCopies();
		Screens.launch();
	}

	/**
	 * Builds the tab activity, waits until a page of the given pager shows firstRow, and returns
	 * that page; pages fill asynchronously, so reading them right after setup could find nothing.
	 */
	private static YzzScrollView open(Class<? extends android.app.Activity> tab, int pager, String firstRow) {
		ViewGroup pages = (ViewGroup) Robolectric.buildActivity(tab).setup().get().findViewById(pager);
		Screens.await(() -> Screens.page(pages, firstRow) != null);
		return Screens.page(pages, firstRow);
	}

	/**
	 * Clicks the row and hands back the intent that started NewsDetailActivity, so callers can
	 * check its extras.
	 */
	private static Intent article(View row) {
		row.performClick();
		return Screens.started(NewsDetailActivity.class);
	}

	@Test
	public void hotTabRowsOpenArticlesOrTheBrowser() {
		YzzScrollView hot = open(HotActivity.class, R.id.body_hot, "本周热门：深渊副本攻略");
		assertEquals(asList("本周热门：深渊副本攻略", "公会战新版本上线", "论坛热帖：我的卡牌阵容分享", "日常任务一条龙"), rows(hot));
		assertEquals("7跟帖", ((TextView) row(hot, "本周热门：深渊副本攻略").findViewById(R.id.comments)).getText().toString());
		Intent a = article(row(hot, "公会战新版本上线"));
		assertEquals("10087", a.getStringExtra("aid"));
		assertEquals(2, a.getIntExtra("body", 0));
		row(hot, "论坛热帖：我的卡牌阵容分享").performClick();
		Device.run(100);
		// The forum row asks first; only the positive button of the prompt dialog goes on to the
		// browser.
		Screens.dialog(app().getString(R.string.prompt)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.run(100);
		assertEquals("http://bbs.forum.example/thread-4946523-1-1.html", shadowOf(app()).getNextStartedActivity().getDataString());
	}

	@Test
	public void rankingTabRowsOpenArticles() {
		YzzScrollView ranking = open(CommActivity.class, R.id.comm_pages, "英雄资料：圣骑士技能详解");
		assertEquals(asList("英雄资料：圣骑士技能详解", "装备资料：史诗武器一览", "宠物资料：宠物培养入门"), rows(ranking));
		assertEquals(View.GONE, row(ranking, "宠物资料：宠物培养入门").findViewById(R.id.tv_news_img_item).getVisibility());
		Intent a = article(row(ranking, "英雄资料：圣骑士技能详解"));
		assertEquals("10089", a.getStringExtra("aid"));
		assertEquals("http://m.example/mt/news/10089.shtml", a.getStringExtra("content_url"));
		assertEquals(3, a.getIntExtra("body", 0));
	}

	/** A copy of the feed with the items 条目1..n. */
	static void copyFeed(String name, int n) throws Exception {
		StringBuilder feed = new StringBuilder();
		for (int i = 1; i <= n; i++) {
			// Item i gets the title 条目i, the id 20000 + i and the "" picture marker, so for n = 3
			// the ids run 20001 to 20003.
			feed.append(Screens.item("条目" + i, String.valueOf(20000 + i), "\"\"", i));
		}
		Screens.copy(name, feed.toString());
	}

	/** The result of a refresh that reads a copy of n items. */
	static void refresh(YzzScrollView page, String name, int n) throws Exception {
		copyFeed(name, n);
		// The page's handler field is read by reflection so the thread's result is delivered where
		// the page's own refresh would deliver it; Device.run(300) then lets it arrive.
		new MyThread(UrlConst.xmlPath + name, 2, ReflectionHelpers.getField(page, "handler"), name, false, true).start();
		Device.run(300);
	}

	/**
	 * Offline from a copy of 25 rows, "load more" shows 20; then a refresh brings 12, and the page shows those 12.
	 * A refresh that reads nothing leaves them, and a tap on one finds its item.
	 */
	private static YzzScrollView refreshShorterThanShown(Class<? extends android.app.Activity> tab, int pager, String name) throws Exception {
		// Offline, the page reads the copy of 25 items instead of the portal.
		UrlConst.isHasNet = false;
		copyFeed(name, 25);
		YzzScrollView page = open(tab, pager, "条目1");
		row(page, "more").performClick();
		// 21 rows are 20 items plus the more row; after the refresh, 13 are 12 items plus more,
		// which sits at index 12.
		Screens.await(() -> rows(page).size() == 21);
		refresh(page, name, 12);
		Screens.await(() -> rows(page).size() == 13);
		assertEquals("条目12", rows(page).get(11));
		assertEquals("more", rows(page).get(12));
		// A copy with no items must leave the 13 rows in place rather than empty the page.
		refresh(page, name, 0);
		assertEquals(13, rows(page).size());
		row(page, "条目12").performClick();
		return page;
	}

	/** A page whose first load failed offline, refreshed back online. */
	private static YzzScrollView refreshedAfterFailedLoad(Class<? extends android.app.Activity> tab, int pager, int rows) {
		UrlConst.isHasNet = false;
		ViewGroup pages = (ViewGroup) Robolectric.buildActivity(tab).setup().get().findViewById(pager);
		// The first load runs and fails while offline; the page is the pager's first child.
		Device.run(300);
		YzzScrollView page = (YzzScrollView) pages.getChildAt(0);
		// Going back online before onRefresh is what lets this refresh fetch the portal's rows.
		UrlConst.isHasNet = true;
		page.onRefresh();
		Screens.await(() -> rows(page).size() == rows);
		return page;
	}

	@Test
	public void hotTabRefreshesAfterLoadingMoreOrAFailedLoad() throws Exception {
		refreshShorterThanShown(HotActivity.class, R.id.body_hot, "news.xml");
		// Clearing the copies written by the first half means the failed-load case has no copy to
		// fall back on.
		Screens.clearCopies();
		assertEquals(asList("本周热门：深渊副本攻略", "公会战新版本上线", "论坛热帖：我的卡牌阵容分享", "日常任务一条龙"),
				rows(refreshedAfterFailedLoad(HotActivity.class, R.id.body_hot, 4)));
	}

	@Test
	public void rankingTabRefreshesAfterAFailedLoadOrLoadingMoreAndShowsItsSecondPage() throws Exception {
		assertEquals(asList("英雄资料：圣骑士技能详解", "装备资料：史诗武器一览", "宠物资料：宠物培养入门"),
				rows(refreshedAfterFailedLoad(CommActivity.class, R.id.comm_pages, 3)));
		// The parent of the returned page is the ViewPager that holds the ranking pages.
		ViewPager pages = (ViewPager) refreshShorterThanShown(CommActivity.class, R.id.comm_pages, "date.xml").getParent();
		// the second page, added on demand, shows; a swipe to it refreshes it once
		Screens.copy("vidio.xml", Screens.item("视频一", "20100", "\"\"", 1));
		Device.run(300);
		// Sending message 1 to the comm handler, after the vidio.xml copy exists, is what the test
		// does to have the second page added.
		MyApp.getCommHandler().sendEmptyMessage(1);
		Screens.await(() -> Screens.page(pages, "视频一") != null);
		assertNotNull(Screens.page(pages, "视频一"));
		pages.setCurrentItem(1);
		Device.run(300);
		assertEquals(1, pages.getCurrentItem());
		// Key 60 in isLoadXml reads 1 after the swipe, the value the test takes as the second page
		// refreshed once.
		assertEquals(Integer.valueOf(1), UrlConst.isLoadXml.get(60));
	}
}
