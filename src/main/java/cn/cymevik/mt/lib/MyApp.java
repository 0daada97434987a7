/*
 * Holds one static reference per screen handler, so other classes can post to a screen without a
 * reference to its activity. Each setter replaces the earlier handler of its kind. Each getter
 * returns null until its setter has run, so a caller must allow for null, as
 * MyScrollReflashListener does with the flash handler. The detail handler has a setter but no
 * getter.
 */
package cn.cymevik.mt.lib;

import cn.cymevik.mt.comment.CommActivity;
import cn.cymevik.mt.hot.HotActivity;
import cn.cymevik.mt.news.NewsDetailActivity;
import cn.cymevik.mt.news.TabNewsActivity;
import cn.cymevik.mt.news.Top_News;
import cn.cymevik.mt.news.YezizhunewsActivity;
import cn.cymevik.mt.subscription.CursorDSLV;

/**
 * 各页面共用的Handler
 */
public class MyApp {

	/**
	 * These static fields last as long as the process; each keeps the last handler set until it is
	 * replaced, and nothing here clears them.
	 */
	private static YezizhunewsActivity.YezizhuHandler yezizhuHandler;
	private static TabNewsActivity.MyHandler handler;
	private static Top_News.FlashHandler flashHandler;
	private static NewsDetailActivity.DetailHandler detailHandler;
	private static CommActivity.CommHandler commHandler;
	private static HotActivity.HotHandler hotHandler;
	private static CursorDSLV.ChangerOrderHandler orderHandler;

	public static YezizhunewsActivity.YezizhuHandler getYezizhuHandler() {
		return yezizhuHandler;
	}

	public static void setYezizhuHandler(YezizhunewsActivity.YezizhuHandler h) {
		yezizhuHandler = h;
	}

	public static TabNewsActivity.MyHandler getHandler() {
		return handler;
	}

	public static void setHandler(TabNewsActivity.MyHandler h) {
		handler = h;
	}

	public static Top_News.FlashHandler getFlashHandler() {
		return flashHandler;
	}

	public static void setFlashHandler(Top_News.FlashHandler h) {
		flashHandler = h;
	}

	public static void setDetailHandler(NewsDetailActivity.DetailHandler h) {
		detailHandler = h;
	}

	public static CommActivity.CommHandler getCommHandler() {
		return commHandler;
	}

	public static void setCommHandler(CommActivity.CommHandler h) {
		commHandler = h;
	}

	public static HotActivity.HotHandler getHotHandler() {
		return hotHandler;
	}

	public static void setHotHandler(HotActivity.HotHandler h) {
		hotHandler = h;
	}

	public static CursorDSLV.ChangerOrderHandler getOrderHandler() {
		return orderHandler;
	}

	public static void setOrderHandler(CursorDSLV.ChangerOrderHandler h) {
		orderHandler = h;
	}
}
