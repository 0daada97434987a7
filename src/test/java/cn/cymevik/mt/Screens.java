package cn.cymevik.mt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.cymevik.mt.lib.LinearLayoutForListView;
import cn.cymevik.mt.lib.YzzScrollView;
import cn.cymevik.mt.news.Top_News;
import cn.cymevik.mt.news.YezizhunewsActivity;
import cn.cymevik.mt.run.Device;
import cn.cymevik.mt.util.UrlConst;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** What the screen tests share: the launcher's run, feed copies, the rows of a list page, touches. */
class Screens {
	/**
	 * The application Robolectric built for the running test; the static helpers use it so none
	 * needs a context passed in.
	 */
	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The launcher, as the reader starts the app (first run: channels, guide). */
	static YezizhunewsActivity launch() {
		YezizhunewsActivity a = Robolectric.buildActivity(YezizhunewsActivity.class).setup().get();
		// setup() only creates and resumes the launcher; the first run's work happens after that,
		// so the app is let run before the activity is handed back.
		Device.run(200);
		return a;
	}

	/** Lets the app run until done holds (10 s at most). */
	static void await(BooleanSupplier done) {
		// 100 rounds of run(100) make the 10 s. done is checked before each round, so a condition
		// already true costs nothing. On timeout this returns without failing, so the caller must
		// assert afterwards.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Device.run(100);
		}
	}

	/** The next started activity of that class; those started before it are passed over. */
	static Intent started(Class<?> type) {
		// getNextStartedActivity takes the intent off the queue, so intents of other classes
		// passed over here are gone for later calls. The result is null once the queue is empty.
		for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null;) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
				return i;
			}
		}
		return null;
	}

	static AlertDialog dialog(String title) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// Only dialogs still showing count. String.valueOf turns a missing title into "null",
			// so a null title never throws here.
			if (d instanceof AlertDialog && d.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
				return (AlertDialog) d;
			}
		}
		return null;
	}

	/** UrlConst's paths outlive a test, and so would the feed copies of the one before. */
	static void clearCopies() {
		// listFiles gives null when the directory does not exist yet. Only entries directly in it
		// are deleted.
		File[] copies = new File(UrlConst.xmlPath).listFiles();
		for (int i = 0; copies != null && i < copies.length; i++) {
			copies[i].delete();
		}
	}

	/** Leaves a feed's copy where FileCache looks for it (gb2312, as MyThread keeps it). */
	static void copy(String name, String items) throws Exception {
		new File(UrlConst.xmlPath).mkdirs();
		try (FileOutputStream out = new FileOutputStream(UrlConst.xmlPath + name)) {
			// The bytes are encoded in gb2312 to match the declaration in the prolog.
			out.write(("<?xml version=\"1.0\" encoding=\"gb2312\"?><rss><channel>" + items + "</channel></rss>").getBytes("gb2312"));
		}
	}

	static String item(String title, String aid, String img, int comments) {
		// comments % 9 + 1 keeps the day a single digit, 1 to 9, after the fixed "0". For example,
		// 12 comments give day 04.
		return "<item><title>" + title + "</title><link>http://m.example/mt/news/" + aid + ".shtml</link><description>d</description>"
				+ "<pubDate>2013-09-0" + (comments % 9 + 1) + "</pubDate><img>" + img + "</img><comments>" + comments + "</comments></item>";
	}

	/** The shown rows after the pull header: a news row by its title, the slideshow, the "load more" footer. */
	static List<String> rows(YzzScrollView page) {
		LinearLayoutForListView lv = page.getInnerLayout();
		List<String> l = new ArrayList<String>();
		// Child 0 is the pull header, so counting starts at 1. Hidden rows are left out of the
		// list.
		for (int i = 1; i < lv.getChildCount(); i++) {
			View row = lv.getChildAt(i);
			TextView t = (TextView) row.findViewById(R.id.tv_title_news_top_item);
			if (row.getVisibility() == View.VISIBLE) {
				l.add(t != null ? t.getText().toString() : row instanceof Top_News ? "slideshow" : "more");
			}
		}
		return l;
	}

	/** The channel bar's buttons, one a line. */
	static String bar(Activity tab) {
		ViewGroup bar = (ViewGroup) tab.findViewById(R.id.news_but_group);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bar.getChildCount(); i++) {
			sb.append(((TextView) bar.getChildAt(i)).getText()).append('\n');
		}
		return sb.toString();
	}

	/** The list page among a pager's pages that shows a row with that title. */
	static YzzScrollView page(ViewGroup pager, String title) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i) instanceof YzzScrollView && rows((YzzScrollView) pager.getChildAt(i)).contains(title)) {
				return (YzzScrollView) pager.getChildAt(i);
			}
		}
		return null;
	}

	/** The row of a list page with that title. */
	static View row(YzzScrollView page, String title) {
		// This adds 1 back for the header. The index is right only if no hidden row comes before
		// the row. A missing title gives indexOf -1, which selects child 0, the header.
		return page.getInnerLayout().getChildAt(1 + rows(page).indexOf(title));
	}

	static void touch(View v, int action, float x, float y) {
		MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
		// The event is recycled into the pool right after dispatch, so nothing may keep it.
		v.dispatchTouchEvent(e);
		e.recycle();
	}
}
