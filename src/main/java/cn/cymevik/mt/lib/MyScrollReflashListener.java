/*
 * Handles a pull-to-refresh on a YzzScrollView. It requests the page's feed again for its handler,
 * and also the slide images when layout_id is 1 and the flash handler exists. It then sends
 * message 3 to the handler and ends the refresh state on the view.
 */
package cn.cymevik.mt.lib;

import android.content.Context;
import android.os.Handler;

import cn.cymevik.mt.util.CommonFunction;
import cn.cymevik.mt.util.UrlConst;

/**
 * 下拉刷新：重新请求页面的Rss，焦点页（layout_id为1）同时刷新已有的幻灯图
 */
public class MyScrollReflashListener implements YzzScrollView.OnRefreshListener {

	private String url;
	private Handler h;
	private YzzScrollView view;
	private int layout_id;

	public MyScrollReflashListener(String url, Handler h, YzzScrollView view,
			Context activity, int layout_id) {
		this.url = url;
		this.h = h;
		this.view = view;
		this.layout_id = layout_id;
	}

	@Override
	public void onRefresh() {
		CommonFunction.requestNewRss(url, h, false);
		// 幻灯图行建好后才有其Handler；此前只刷新列表，幻灯图行建成时自行读取
		if (layout_id == 1 && MyApp.getFlashHandler() != null)
			CommonFunction.requestNewRss(UrlConst.URL_FLASH, MyApp.getFlashHandler(), true);
		// 保存刷新时间
		h.sendEmptyMessage(3);
		view.onRefreshComplete();
	}
}
