/*
 * Robolectric tests for the article screen and its comment screen. Each test starts with
 * Device.setUp and Screens.launch, then builds NewsDetailActivity or CommentActivity with intent
 * extras. It drives buttons, touches and WebChromeClient callbacks and checks the results through
 * the WebView shadow. Article pages are checked through the last loadDataWithBaseURL call, and
 * comment script calls through the last loaded URL. The helpers wait on a condition with
 * Screens.await before asserting.
 */
package cn.cymevik.mt;

import static cn.cymevik.mt.Screens.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import cn.cymevik.mt.news.CommentActivity;
import cn.cymevik.mt.news.NewsDetailActivity;
import cn.cymevik.mt.run.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** An article and its comments. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.SandboxPackageManager.class)
public class ArticleTest {
	/**
	 * This value is both the content_url extra and the base URL expected for the first page. The
	 * later pages are checked as its _2 and _all variants.
	 */
	private static final String PAGE = "http://m.example/mt/news/10086.shtml";
	/**
	 * Each test sets this screen before the text and tap helpers read views from it.
	 */
	private Activity activity;

	@Before
	public void setUp() {
		Device.setUp();
		Screens.launch();
	}

	private String text(int id) {
		// The text is trimmed before comparing, so surrounding whitespace in the shown text does
		// not count.
		return ((TextView) activity.findViewById(id)).getText().toString().trim();
	}

	/** Taps the button; the page that loads reaches the WebView. */
	private void tap(int id, String page) {
		activity.findViewById(id).performClick();
		WebView web = (WebView) activity.findViewById(R.id.webView);
		// The wait is on the base URL of the latest data load, because article pages reach the
		// WebView as data with the page address as their base.
		Screens.await(() -> shadowOf(web).getLastLoadDataWithBaseURL().baseUrl.equals(page));
		assertEquals(page, shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
	}

	/** The comment page the article opens once the portal gave the tid. */
	private static Intent awaitComments() {
		// The single-element array lets the lambda store the intent it finds. The wait ends once
		// Screens.started reports a CommentActivity start.
		Intent[] comments = new Intent[1];
		Screens.await(() -> (comments[0] = Screens.started(CommentActivity.class)) != null);
		return comments[0];
	}

	@Test
	public void articleShowsBodyPagerAndReplyCountAndOpensComments() {
		// Builds and runs the article screen through setup, with the page URL and article id 10086
		// as extras.
		activity = Robolectric.buildActivity(NewsDetailActivity.class,
				new Intent(app(), NewsDetailActivity.class).putExtra("content_url", PAGE).putExtra("aid", "10086")).setup().get();
		WebView web = (WebView) activity.findViewById(R.id.webView);
		// Waits for both the body load and the reply-count label before checking either.
		Screens.await(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null && text(R.id.tiecount).equals("7跟帖"));
		ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
		assertEquals(PAGE, page.baseUrl);
		assertTrue(page.data.contains("<h1>深渊副本三星通关全攻略</h1>"));
		assertTrue(page.data.contains("本篇从阵容、站位和技能三个方面讲解"));
		// The body must not contain page-number markup; page_index shows the page position as 1/3
		// instead.
		assertFalse(page.data.contains("page-number"));
		assertEquals("1/3", text(R.id.page_index));
		assertEquals("7跟帖", text(R.id.tiecount));

		// nextPage loads the _2 page and sets the index to 2/3, and previousPage returns to the
		// first page.
		tap(R.id.nextPage, "http://m.example/mt/news/10086_2.shtml");
		assertEquals("2/3", text(R.id.page_index));
		tap(R.id.previousPage, PAGE);
		assertEquals("1/3", text(R.id.page_index));
		// look_all loads the whole article: it clears the index, changes the button text to 回顶部
		// and disables nextPage.
		tap(R.id.look_all, "http://m.example/mt/news/10086_all.shtml");
		assertEquals("", text(R.id.page_index));
		assertEquals("回顶部", text(R.id.look_all));
		assertFalse(activity.findViewById(R.id.nextPage).isEnabled());

		// The comment screen is expected with tid 5001, and with a comment URL that carries the
		// article id 10086.
		activity.findViewById(R.id.tiecount).performClick();
		Intent comments = awaitComments();
		assertEquals(5001, comments.getIntExtra("tid", 0));
		assertTrue(comments.getStringExtra("commentUrl").contains("m=work&aid=10086&"));
	}

	@Test
	public void commentsLoadAndGoToThePageFunctions() {
		// The time and sign parameters here match the timeStamp and sign extras, and those two
		// values reappear in every script call below.
		String url = "http://comment.news-portal.example/index.php?c=interface_app&m=work&aid=10086&time=1378000000&sign=s1";
		activity = Robolectric.buildActivity(CommentActivity.class, new Intent(app(), CommentActivity.class).putExtra("tid", 5001)
				.putExtra("timeStamp", 1378000000).putExtra("sign", "s1").putExtra("commentUrl", url)).setup().get();
		// Device.run(300) lets pending work go ahead before the first load is checked.
		Device.run(300);
		WebView web = (WebView) activity.findViewById(R.id.commentView);
		// The first load requests the comment page with &num=5 appended.
		assertEquals(url + "&num=5", shadowOf(web).getLastLoadedUrl());
		TextView edit = (TextView) activity.findViewById(R.id.comment_edit);

		// The quote, backslash and newline test the escaping: ' becomes \', \ becomes \\, and the
		// newline becomes \n inside the quoted argument. The field is cleared after sending.
		edit.setText("好'的\\\n");
		activity.findViewById(R.id.submit).performClick();
		assertEquals("javascript:yzz_comment_arc_reply(5001,'好\\'的\\\\\\n',1378000000,'s1')", shadowOf(web).getLastLoadedUrl());
		assertEquals("", edit.getText().toString());
		// a comment's reply link: the page alerts its id, the next text answers it, the one after goes to the article
		shadowOf(web).getWebChromeClient().onJsAlert(web, url, "3", new JsResult(r -> { }));
		// After the alert with 3, the next text is sent through yzz_comment_reply, with comment id
		// 3 placed before tid 5001.
		edit.setText("同意");
		activity.findViewById(R.id.submit).performClick();
		assertEquals("javascript:yzz_comment_reply(3,5001,'同意',1378000000,'s1')", shadowOf(web).getLastLoadedUrl());
		// A second submit goes back to yzz_comment_arc_reply, so answer mode lasts for one send
		// only; only the start of that call is checked.
		activity.findViewById(R.id.submit).performClick();
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:yzz_comment_arc_reply(5001,"));
		// the page's own messages are shown
		shadowOf(web).getWebChromeClient().onJsAlert(web, url, "跟帖成功", new JsResult(r -> { }));
		// Alert text that is not a comment id is shown as a toast.
		assertEquals("跟帖成功", ShadowToast.getTextOfLatestToast());
		// at the bottom, more comments
		web.scrollTo(0, 10);
		// The scroll to y=10 is enough to trigger get_more_comment with the same time and sign.
		assertEquals("javascript:get_more_comment(1378000000,'s1')", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void articleOpensCommentsOffTheTouchTakesATapForNoSwipeAndShowsItsPageAgainAfterAPause() {
		// The controller is kept so that pause and resume can be driven later.
		ActivityController<NewsDetailActivity> screen = Robolectric.buildActivity(NewsDetailActivity.class,
				new Intent(app(), NewsDetailActivity.class).putExtra("content_url", PAGE).putExtra("aid", "10086")).setup();
		activity = screen.get();
		WebView web = (WebView) activity.findViewById(R.id.webView);
		Screens.await(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null && text(R.id.tiecount).equals("7跟帖"));
		// a swipe to the left: the portal is asked for the tid after the touch, not during it
		Screens.touch(web, MotionEvent.ACTION_DOWN, 400, 100);
		// The move covers 300 px to the left at the same y. Right after the up event no comment
		// screen is reported; awaitComments then finds one with tid 5001.
		Screens.touch(web, MotionEvent.ACTION_MOVE, 100, 100);
		Screens.touch(web, MotionEvent.ACTION_UP, 100, 100);
		assertNull(Screens.started(CommentActivity.class));
		assertEquals(5001, awaitComments().getIntExtra("tid", 0));
		// a tap after it moves nothing
		Screens.touch(web, MotionEvent.ACTION_DOWN, 200, 100);
		// A down and an up at the same x=200 make a tap with no movement. The assertion expects no
		// further CommentActivity start to be reported after it.
		Screens.touch(web, MotionEvent.ACTION_UP, 200, 100);
		Device.run(1000);
		assertNull(Screens.started(CommentActivity.class));
		// the pause blanks the page; the return shows it again
		ShadowWebView.LoadDataWithBaseURL shown = shadowOf(web).getLastLoadDataWithBaseURL();
		// The data shown before the pause is kept so it can be compared with what resume loads.
		screen.pause();
		assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
		screen.resume();
		// Resume must make a new data load (a different record), not leave the old one in place.
		// That load must have the same base URL and the same body.
		assertNotSame(shown, shadowOf(web).getLastLoadDataWithBaseURL());
		assertEquals(PAGE, shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
		assertEquals(shown.data, shadowOf(web).getLastLoadDataWithBaseURL().data);
	}

	@Test
	public void commentsStayShownOnceLoadedAndTakeOnlyANumberAsTheCommentAnswered() {
		String url = "http://comment.news-portal.example/index.php?c=interface_app&m=work&aid=10086&time=1378000000&sign=s1";
		activity = Robolectric.buildActivity(CommentActivity.class, new Intent(app(), CommentActivity.class).putExtra("tid", 5001)
				.putExtra("timeStamp", 1378000000).putExtra("sign", "s1").putExtra("commentUrl", url)).setup().get();
		WebView web = (WebView) activity.findViewById(R.id.commentView);
		// The switcher holds the comments WebView as one of its views; the test checks that the
		// WebView is the current one.
		ViewSwitcher switcher = (ViewSwitcher) activity.findViewById(R.id.viewSwitcher2);
		WebChromeClient page = shadowOf(web).getWebChromeClient();
		// loaded, then loaded again (a reply reloads the page): the comments stay shown
		page.onProgressChanged(web, 100);
		// Two progress reports of 100 in a row, as after a reply reloads the page, must still
		// leave the WebView as the current view.
		page.onProgressChanged(web, 100);
		assertSame(web, switcher.getCurrentView());
		// a page message with a number in it is shown; the next text goes to the article
		page.onJsAlert(web, url, "请30秒后再跟帖", new JsResult(r -> { }));
		// A message that contains 30 among other text is not taken as a comment id. It is shown as
		// a toast, and answer mode is not entered.
		assertEquals("请30秒后再跟帖", ShadowToast.getTextOfLatestToast());
		((TextView) activity.findViewById(R.id.comment_edit)).setText("好");
		activity.findViewById(R.id.submit).performClick();
		// The text goes to yzz_comment_arc_reply, which confirms that the earlier alert did not
		// pick a comment to answer.
		assertEquals("javascript:yzz_comment_arc_reply(5001,'好',1378000000,'s1')", shadowOf(web).getLastLoadedUrl());
	}
}
