/*
 * Reacts to connectivity broadcasts by updating shared network flags and, on Wi-Fi, starting the
 * top-image download. With no active network it clears UrlConst.isHasNet. With one, it sets
 * isHasNet and sets isWifyUse according to whether the type name is "WIFI". showTopImage reads the
 * list and holder published by Top_News and acts at most once per receiver instance.
 */
package cn.cymevik.mt.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.cymevik.mt.news.Top_News;
import cn.cymevik.mt.rss.Image_RssItem;
import cn.cymevik.mt.set.AppSettingActivity;
import cn.cymevik.mt.util.Img_holder;
import cn.cymevik.mt.util.UrlConst;

import java.util.List;

/**
 * 网络状态监听器
 * 
 */
public class ConnectionStateReceiver extends BroadcastReceiver {

	/**
	 * Cleared after the first Wi-Fi attempt even if the list or holder was still null, so later
	 * switches to Wi-Fi do nothing.
	 */
	private boolean loadImgOnlyOnce = true;
	
	private Img_holder holder;
	
	private List<Image_RssItem> TopNewsList;

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		if (activeNetInfo != null) {
			UrlConst.isHasNet = true;
			if (activeNetInfo.getTypeName().equals("WIFI")) {
				AppSettingActivity.isWifyUse = true;
				showTopImage();
				System.out.println("============您已切换到wifi浏览状态=============");
			} else {
				AppSettingActivity.isWifyUse = false;
			}
			System.out.println("===========您正处在移动网络状态=============");
		} else {
			System.out.println("===========已切换到离线状态=============");
			UrlConst.isHasNet = false;
		}

	}

	/**
	 * 显示焦点图
	 */
	private void showTopImage() {
		if (loadImgOnlyOnce && !Top_News.isHasLoadImage) {
			TopNewsList = Top_News.list;
			holder = Top_News.holder;
			if (TopNewsList != null && holder != null) {
				// Downloads run only when isNoImg is set and either isSaveFlow is off or Wi-Fi is
				// in use. The first three list items are each fetched with their index, so the
				// list needs at least three entries.
				if ((!AppSettingActivity.isSaveFlow || AppSettingActivity.isWifyUse)&& AppSettingActivity.isNoImg) {
					System.out.println("打开wifi并下载幻灯图");
					for (int i = 0; i < 3; i++) {
						String imageUrl = TopNewsList.get(i).getImg();
						if (imageUrl != null) {
							MyTask task = new MyTask();
							task.execute(imageUrl, holder, i);
						}
					}
					holder.date_tv.setTextColor(Color.TRANSPARENT);
				}else {
					holder.date_tv.setTextColor(Color.BLACK);
				}
			}
			loadImgOnlyOnce = false;
		}

	}
}
