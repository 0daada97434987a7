/*
 * Decides whether a feed is read from its saved xml copy or fetched, and records that choice per
 * page id in UrlConst.isLoadXml.
 */
package cn.cymevik.mt.nativecache;

import cn.cymevik.mt.util.UrlConst;

import java.io.File;

/**
 * xml缓存：决定从网络还是本地读取Rss
 */
public class FileCache {

	/**
	 * @return 1 从网络读取，2 读取本地xml，-1 无网络也无本地xml
	 */
	public static int isUpdate(String fileName, Integer classid) {
		if (new File(UrlConst.xmlPath + fileName).exists()) {
			// 本地读取的页面显示时再刷新一次
			UrlConst.isLoadXml.put(classid, 2);
			return 2;
		}
		// Without a copy the page is marked 1 even when offline; in that case -1 is returned.
		UrlConst.isLoadXml.put(classid, 1);
		return UrlConst.isHasNet ? 1 : -1;
	}
}
