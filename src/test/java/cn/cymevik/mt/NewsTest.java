/*
 * Covers the news tab: a pager of four pages (focus and three channels), focus rows with a
 * slideshow, paging by tens behind a more row, pull-to-refresh, and taps that open articles or,
 * for forum links, the browser after a prompt. Each test clears feed copies and launches the app,
 * then builds a fresh TabNewsActivity, usually through openTab, which stores its pager in the
 * pager field for later steps. Copies written with Screens.copy before the tab is built decide
 * what a page shows first. UrlConst.isHasNet and MyApp's flash handler are static state that tests
 * set to mimic an offline or new start.
 */
package cn.cymevik.mt;

import static cn.cymevik.mt.Screens.app;
import static cn.cymevik.mt.Screens.row;
import static cn.cymevik.mt.Screens.rows;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import cn.cymevik.mt.DaoImpl.Database1;
import cn.cymevik.mt.DaoImpl.DatabaseOperation;
import cn.cymevik.mt.lib.LinearLayoutForListView;
import cn.cymevik.mt.lib.MyApp;
import cn.cymevik.mt.lib.YzzScrollView;
import cn.cymevik.mt.news.NewsDetailActivity;
import cn.cymevik.mt.news.TabNewsActivity;
import cn.cymevik.mt.news.Top_News;
import cn.cymevik.mt.run.Device;
import cn.cymevik.mt.util.UrlConst;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The news tab, and the list page rules it rests on (paging, refresh, copies, counts). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.SandboxPackageManager.class)
public class NewsTest {
	/**
	 * Set by openTab or directly in a test; later steps switch pages and read children through it,
	 * so it must be set before any of them.
	 */
	private ViewPager pager;

	@Before
	public void setUp() {
		Device.setUp();
		Screens.clearCopies();
		Screens.launch();
	}

	/** The news tab, once the page with that row shows. */
	private YzzScrollView openTab(String title) {
		pager = (ViewPager) Robolectric.buildActivity(TabNewsActivity.class).setup().get().findViewById(R.id.layout_news_main);
		// Waits for both the adapter's four pages and a page holding the title, so no test starts
		// reading a half-filled pager.
		Screens.await(() -> pager.getAdapter().getCount() == 4 && Screens.page(pager, title) != null);
		return Screens.page(pager, title);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static final String FORUM = "论坛热帖：我的卡牌阵容分享";

	@Test
	public void newsTabShowsChannelsAndFocusRowsAndOpensArticles() {
		// 日常 reads the hot feed here, which holds a forum link (aid "1")
		ContentValues v = new ContentValues();
		v.put("url", "http://common.gameportal.example/app/mt/news.xml");
		// The menu row is changed before the tab is built, so the tab picks up the new url when it
		// sets up its pages.
		new DatabaseOperation(new Database1(app()), "menu_items").update(v, "name=?", new String[] { "日常" });
		YzzScrollView focus = openTab("深渊副本三星通关全攻略");
		// Waits for the third slide's picture so the slideshow row is complete before its rows are
		// read.
		Screens.await(() -> ((ImageView) focus.findViewById(R.id.view3)).getDrawable() != null);
		// Screens.bar gives the tab titles one per line, each followed by a newline, in bar order.
		assertEquals("焦点\n经验\n副本\n日常\n", Screens.bar((Activity) pager.getContext()));
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals(asList("slideshow", "深渊副本三星通关全攻略", "新版本前瞻：公会战玩法全面升级", "每日任务速刷指南，半小时拿满奖励",
				"新手必看：前期经验快速提升技巧", "周末双倍经验活动开启"), rows(focus));
		assertNotNull(((ImageView) focus.findViewById(R.id.view3)).getDrawable());
		// the slideshow row is no news row: a tap on its bar opens nothing
		assertFalse(row(focus, "slideshow").performClick());
		row(focus, "新版本前瞻：公会战玩法全面升级").performClick();
		Intent article = Screens.started(NewsDetailActivity.class);
		assertEquals("10087", article.getStringExtra("aid"));
		assertEquals("http://m.example/mt/news/10087.shtml", article.getStringExtra("content_url"));
		// The forum row sits on the 日常 page, index 3 in the bar order; the test moves to index 2
		// and then waits until any page shows that row.
		pager.setCurrentItem(2);
		Screens.await(() -> Screens.page(pager, FORUM) != null);
		row(Screens.page(pager, FORUM), FORUM).performClick();
		Device.run(100);
		Screens.dialog(app().getString(R.string.prompt)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.run(100);
		Intent browser = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://bbs.forum.example/thread-4946523-1-1.html", browser.getDataString());
	}

	@Test
	public void focusPageFromCopyShowsPortalCountsAndPullRefreshesSlideshow() throws Exception {
		// The first copy item carries the "" picture marker and the second a picture url, so the
		// two rows can differ in picture visibility below.
		Screens.copy("jiaodianguanzhu.xml", Screens.item("甲", "10086", "\"\"", 99) + Screens.item("乙", "10087", "http://img.example/pic/n2.png", 98));
		YzzScrollView focus = openTab("甲");
		Screens.await(() -> text(row(focus, "甲"), R.id.comments).equals("7跟帖"));
		assertEquals(Integer.valueOf(2), UrlConst.isLoadXml.get(1));
		assertEquals(asList("slideshow", "甲", "乙"), rows(focus));
		// the portal's counts take the place of the copy's
		assertEquals("7跟帖", text(row(focus, "甲"), R.id.comments));
		assertEquals("0跟帖", text(row(focus, "乙"), R.id.comments));
		// the "" marker hides the picture
		assertEquals(View.GONE, row(focus, "甲").findViewById(R.id.tv_news_img_item).getVisibility());
		assertEquals(View.VISIBLE, row(focus, "乙").findViewById(R.id.tv_news_img_item).getVisibility());

		// an old slideshow copy: the pull reads the slideshow's feed again from the portal
		String old = Screens.item("旧", "10086", "http://img.example/pic/flash1.png", 0);
		// Three copies of the same old item make up the slideshow copy that the pull must replace.
		Screens.copy("flash.xml", old + old + old);
		pull(focus);
		// Waits on both the list rows and Top_News.list, since the pull updates the list and the
		// slideshow separately.
		Screens.await(() -> rows(focus).get(1).equals("深渊副本三星通关全攻略") && Top_News.list.get(0).getTitle().equals("公会战新版本今日上线"));
		assertEquals("深渊副本三星通关全攻略", rows(focus).get(1));
		assertEquals("公会战新版本今日上线", Top_News.list.get(0).getTitle());
		// A negative top padding on the first inner child is what the assertion checks for, with
		// the header pushed back above the top after the refresh.
		assertTrue(focus.getInnerLayout().getChildAt(0).getPaddingTop() < 0);
		// The pull also stores a refresh time under REFLASH_TIME1 in the REFLASH_TIME_SAVE
		// preferences.
		assertNotNull(app().getSharedPreferences("REFLASH_TIME_SAVE", Context.MODE_PRIVATE).getString("REFLASH_TIME1", null));
	}

	@Test
	public void offlinePullBeforeAnySlideshowRefreshesTheListAlone() {
		UrlConst.isHasNet = false; // as the launcher found it
		MyApp.setFlashHandler(null); // a new start: no slideshow row has been built
		pager = (ViewPager) Robolectric.buildActivity(TabNewsActivity.class).setup().get().findViewById(R.id.layout_news_main);
		Device.run(300);
		YzzScrollView focus = (YzzScrollView) pager.getChildAt(0);
		pull(focus);
		Device.run(300);
		// With no slideshow handler and no network, the pull still reaches the list: the load
		// fails, the load-failed toast shows, and the page stays empty.
		assertEquals(app().getString(R.string.load_fiel_prompt), ShadowToast.getTextOfLatestToast());
		assertEquals(asList(), rows(focus));
	}

	/** A pull from the top, far enough to release the header. */
	private static void pull(View v) {
		// y goes 0, 30, 30, then 3000: two short moves start the drag and the jump carries it far
		// past the header before the release.
		Screens.touch(v, MotionEvent.ACTION_DOWN, 100, 0);
		Screens.touch(v, MotionEvent.ACTION_MOVE, 100, 30);
		Screens.touch(v, MotionEvent.ACTION_MOVE, 100, 30);
		Screens.touch(v, MotionEvent.ACTION_MOVE, 100, 3000);
		Screens.touch(v, MotionEvent.ACTION_UP, 100, 3000);
	}

	@Test
	public void channelPageLoadsMoreByTensAndRefreshesOnceWhenShown() throws Exception {
		StringBuilder feed = new StringBuilder();
		for (int i = 1; i <= 25; i++) {
			feed.append(Screens.item("条目" + i, String.valueOf(20000 + i), "\"\"", i));
		}
		Screens.copy("jy.xml", feed.toString());
		YzzScrollView jy = openTab("条目1");
		Screens.await(() -> rows(jy).contains("more"));
		// At shown = 10 there are 11 rows, with 条目10 at index 9 and more at index 10; at 25 every
		// item is in and more is gone, so the size is 25 itself.
		for (int shown : new int[] { 10, 20, 25 }) {
			List<String> rows = rows(jy);
			assertEquals("条目" + shown, rows.get(shown - 1));
			assertEquals(shown < 25 ? shown + 1 : 25, rows.size());
			if (shown < 25) {
				assertEquals("more", rows.get(shown));
				row(jy, "more").performClick();
				// Each click on more loads the next ten; Device.run(300) lets them land before the
				// next check.
				Device.run(300);
			}
		}
		// Key 2 of isLoadXml reads 2 after the copy load and 1 once the page has been shown and
		// refreshed; the test pins both values.
		assertEquals(Integer.valueOf(2), UrlConst.isLoadXml.get(2));
		pager.setCurrentItem(1);
		Screens.await(() -> rows(jy).contains("经验副本阵容推荐"));
		// The refresh on showing replaces the 25 copy rows with the portal's three, and the more
		// row goes with them.
		assertEquals(asList("前期经验快速提升技巧", "双倍经验时段如何安排", "经验副本阵容推荐"), rows(jy));
		assertEquals(Integer.valueOf(1), UrlConst.isLoadXml.get(2));
	}

	@Test
	public void listBindsItsRowsAgainWhenItsAdapterChanges() {
		// An array lets the anonymous adapter see values changed after it was built.
		String[] counts = { "0", "0" };
		BaseAdapter adapter = new BaseAdapter() {
			public int getCount() {
				return 2;
			}

			public Object getItem(int position) {
				return null;
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View row, ViewGroup parent) {
				// Reuses the row the list passes back, so a rebind updates the same TextView the
				// assertion reads.
				TextView t = row != null ? (TextView) row : new TextView(app());
				t.setTag(position);
				t.setText(counts[position]);
				return t;
			}
		};
		LinearLayoutForListView lv = new LinearLayoutForListView(app());
		// This extra view takes child index 0, which puts the adapter's second row at index 2.
		lv.addView(new View(app()));
		lv.setAdapter(adapter);
		Device.run(100);
		// Only position 1 changes after the first bind; the 7 appears only if notifyDataSetChanged
		// makes the list bind its rows again.
		counts[1] = "7";
		adapter.notifyDataSetChanged();
		assertEquals("7", ((TextView) lv.getChildAt(2)).getText().toString());
	}

	@Test
	public void focusPageTakesAShortSlideshowAndAPullShowsEachRowOnceAndTheTabLeavesNoThread() throws Exception {
		Screens.copy("flash.xml", Screens.item("幻灯一", "10086", "http://img.example/pic/flash1.png", 0)
				+ Screens.item("幻灯二", "10087", "http://img.example/pic/flash2.png", 0));
		YzzScrollView focus = openTab("深渊副本三星通关全攻略");
		Screens.await(() -> ((ImageView) focus.findViewById(R.id.view2)).getDrawable() != null);
		// Two items in the copy give Top_News.list two entries, while the flipper still has a
		// third slide position.
		assertEquals(2, Top_News.list.size());
		assertNotNull(((ImageView) focus.findViewById(R.id.view2)).getDrawable());
		// the third slide has no item: a tap on it opens nothing
		ViewFlipper slides = (ViewFlipper) focus.findViewById(R.id.mViewFliper_vf);
		// Index 2 is the third slide, the one with no item behind it.
		slides.setDisplayedChild(2);
		slides.performClick();
		assertNull(Screens.started(NewsDetailActivity.class));
		// a pull: the same rows again, each once
		List<String> shown = rows(focus);
		View slideshow = focus.getInnerLayout().getChildAt(1);
		pull(focus);
		// The pull puts a new view in place of the slideshow row, child 1 of the inner layout; the
		// wait compares by identity.
		Screens.await(() -> focus.getInnerLayout().getChildAt(1) != slideshow);
		assertEquals(shown, rows(focus));
		// the slideshow taken out by the pull stops its timer
		Thread timer = ReflectionHelpers.getField(slideshow, "thread");
		// Gives the removed slideshow's thread up to 9 s to end before checking it is no longer
		// alive.
		timer.join(9000);
		assertFalse(timer.isAlive());
		// the channel pages are built on the UI thread: no thread of the tab is left behind
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement f : t.getValue()) {
				// Fails, naming the frame, if any thread other than the test's runs code whose
				// class name starts with TabNewsActivity's, which also takes in its nested and
				// anonymous classes.
				assertFalse(f.toString(), t.getKey() != Thread.currentThread() && f.getClassName().startsWith(TabNewsActivity.class.getName()));
			}
		}
	}

	@Test
	public void pagesRefreshAfterLoadingMoreOrAFailedLoadAndKeepTheirRowsWhenARefreshReadsNothing() throws Exception {
		UrlConst.isHasNet = false;
		MyApp.setFlashHandler(null);
		// Uses the ListsTest helper so jy.xml holds 25 items, 条目1 to 条目25.
		ListsTest.copyFeed("jy.xml", 25);
		YzzScrollView jy = openTab("条目1");
		// 经验, from its copy: "load more" shows 20, then a refresh brings 12; one that reads nothing keeps them
		Screens.await(() -> rows(jy).contains("more"));
		row(jy, "more").performClick();
		Screens.await(() -> rows(jy).size() == 21);
		ListsTest.refresh(jy, "jy.xml", 12);
		Screens.await(() -> rows(jy).size() == 13);
		assertEquals("条目12", rows(jy).get(11));
		ListsTest.refresh(jy, "jy.xml", 0);
		assertEquals(13, rows(jy).size());
		// 焦点 has no copy, so its first load failed; a pull back online shows its rows
		YzzScrollView focus = (YzzScrollView) pager.getChildAt(0);
		UrlConst.isHasNet = true;
		pull(focus);
		Screens.await(() -> rows(focus).contains("深渊副本三星通关全攻略"));
		assertEquals("深渊副本三星通关全攻略", rows(focus).get(1));
	}
}
