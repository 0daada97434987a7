/*
 * Robolectric tests of the data layer under the screens: requestRSSFeed with its saved xml copies
 * and isLoadXml flags, the channel databases used through DatabaseOperation, and MD5. Each test
 * starts with Device.setUp and Screens.clearCopies, so no copy from an earlier test gets read.
 */
package cn.cymevik.mt;

import static cn.cymevik.mt.Screens.app;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.cymevik.mt.DaoImpl.Database1;
import cn.cymevik.mt.DaoImpl.Database2;
import cn.cymevik.mt.DaoImpl.DatabaseOperation;
import cn.cymevik.mt.rss.RssItem;
import cn.cymevik.mt.run.Device;
import cn.cymevik.mt.util.CommonFunction;
import cn.cymevik.mt.util.MD5;
import cn.cymevik.mt.util.UrlConst;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The rules under the screens: feeds and their copies, the channel databases, MD5. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.SandboxPackageManager.class)
public class DataTest {
	@Before
	public void setUp() {
		Device.setUp();
		Screens.clearCopies();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void feedReachesThePageThenItsCopyServesItAndOfflineWithoutCopyFails() throws Exception {
		List<Message> got = new ArrayList<Message>();
		Handler page = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Each message is copied with Message.obtain because the original is recycled
				// after handleMessage returns.
				got.add(Message.obtain(msg));
			}
		};
		String fb = "http://common.gameportal.example/app/mt/fb.xml";
		// With the network on and no copy, the feed is fetched and posted as RssItem objects with
		// what 1. Page 70 is marked 1, and the xml is saved as fb.xml.
		UrlConst.isHasNet = true;
		CommonFunction.requestRSSFeed(fb, page, false, 70);
		Screens.await(() -> got.size() == 1);
		assertEquals(1, got.get(0).what);
		List<RssItem> items = (List<RssItem>) got.get(0).obj;
		RssItem a = items.get(0);
		// All six fields of the first item are checked, including comments as the text 7.
		assertEquals(asList("深渊副本三星通关全攻略", "http://m.example/mt/news/10086.shtml", "阵容搭配、站位与技能释放时机一次讲清。", "2013-09-02",
				"http://img.example/pic/n1.png", "7"), asList(a.getTitle(), a.getLink(), a.getDescription(), a.getPubDate(), a.getImg(), a.getComments()));
		assertEquals(asList("精英副本掉落一览", "团队副本站位详解"), asList(items.get(1).getTitle(), items.get(2).getTitle()));
		// A missing image arrives as the two-character text of two quote marks, the same value
		// SpecialActivity treats as empty.
		assertEquals("\"\"", items.get(2).getImg());
		assertEquals(Integer.valueOf(1), UrlConst.isLoadXml.get(70));
		assertTrue(new File(UrlConst.xmlPath + "fb.xml").exists());

		// the next load reads the copy (changed here, so it shows), and marks the page for a refresh
		Screens.copy("fb.xml", Screens.item("A &amp; B", "10086", "\"\"", 5));
		// The copy is rewritten with an escaped ampersand. Getting the title A & B back shows that
		// the copy was read and unescaped, not fetched again.
		CommonFunction.requestRSSFeed(fb, page, false, 70);
		Screens.await(() -> got.size() == 2);
		assertEquals("A & B", ((List<RssItem>) got.get(1).obj).get(0).getTitle());
		// Reading from the copy sets the page flag to 2, the value SpecialActivity checks before
		// asking the network again.
		assertEquals(Integer.valueOf(2), UrlConst.isLoadXml.get(70));

		UrlConst.isHasNet = false;
		// Offline, with no copy of job.xml, the request for page 71 ends with what -1.
		CommonFunction.requestRSSFeed("http://common.gameportal.example/app/mt/job.xml", page, false, 71);
		Device.run(100);
		// Index 2 holds the third message, which is the one from this request.
		assertEquals(-1, got.get(2).what);
	}

	@Test
	public void channelDatabasesKeepOrderAndTakeValuesAsParameters() {
		CommonFunction.inintDB(app());
		DatabaseOperation menu = new DatabaseOperation(new Database1(app()), "menu_items");
		DatabaseOperation present = new DatabaseOperation(new Database2(app()), "present_items");
		// Rows come back as one flat list of column values, name and then isSelected for each row,
		// in table order.
		assertEquals(asList("经验", "true", "副本", "true", "日常", "true"), menu.find(new String[] { "name", "isSelected" }, null, null, app()));
		Map<Integer, String> urls = new HashMap<Integer, String>();
		urls.put(0, "http://common.gameportal.example/app/mt/job.xml");
		urls.put(1, "http://common.gameportal.example/app/mt/jy.xml");
		// getMappingUrl keys each channel's feed URL by its index in the given list, so 日常 at
		// index 0 maps to job.xml.
		assertEquals(urls, CommonFunction.getMappingUrl(app(), asList("日常", "经验")));

		ContentValues v = new ContentValues();
		v.put("name", "日常");
		present.update(v, "id=?", new String[] { "1" });
		v.put("name", "经验");
		present.update(v, "id=?", new String[] { "3" });
		// The quoted always-true text is passed as a selection argument, so it is compared as a
		// literal name and deletes nothing. If it were pasted into the SQL, every row would go.
		present.delete("name=?", new String[] { "副本' or '1'='1" });
		// Deleting 副本 and saving it again puts it after the other two, giving 日常, 经验, 副本.
		present.delete("name=?", new String[] { "副本" });
		v.put("name", "副本");
		present.save(v);
		assertEquals(asList("日常", "经验", "副本"), present.find(new String[] { "name" }, null, null, app()));
	}

	@Test
	public void md5IsLowercaseHexWithLeadingZeros() throws Exception {
		// The digest of "a" starts with 0c, so this checks that the leading zero is kept.
		assertEquals("0cc175b9c0f1b6a831c399e269772661", MD5.mD5("a"));
	}
}
