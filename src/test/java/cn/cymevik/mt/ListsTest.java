package cn.cymevik.mt;

import static cn.cymevik.mt.Screens.app;
import static cn.cymevik.mt.Screens.row;
import static cn.cymevik.mt.Screens.rows;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.cymevik.mt.comment.CommActivity;
import cn.cymevik.mt.hot.HotActivity;
import cn.cymevik.mt.lib.YzzScrollView;
import cn.cymevik.mt.news.NewsDetailActivity;
import cn.cymevik.mt.run.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Jobs 6 and 7: the hot tab and the ranking tab. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.SandboxPackageManager.class)
public class ListsTest {
	@Before
	public void setUp() {
		Device.setUp();
		Screens.clearCopies();
		Screens.launch();
	}

	private static YzzScrollView open(Class<? extends android.app.Activity> tab, int pager, String firstRow) {
		ViewGroup pages = (ViewGroup) Robolectric.buildActivity(tab).setup().get().findViewById(pager);
		Screens.await(() -> Screens.page(pages, firstRow) != null);
		return Screens.page(pages, firstRow);
	}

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
}
