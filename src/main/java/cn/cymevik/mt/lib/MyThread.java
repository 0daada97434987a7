/*
 * Fetches a feed list on its own thread through CommonFunction.getRssList and posts it to the
 * handler as message 1, or as message 2 when isRefresh is set. When isUpdate is 1 and the list is
 * non-empty, the feed is also copied to UrlConst.xmlPath plus fileName before the message is sent.
 */
package cn.cymevik.mt.lib;

import android.os.Handler;

import cn.cymevik.mt.util.CommonFunction;
import cn.cymevik.mt.util.UrlConst;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

/**
 * 读取Rss列表的线程：isUpdate为1时从网络读取并在本地保留一份xml，2时读取本地xml
 */
public class MyThread extends Thread {
	private String url;
	private int isUpdate;
	private Handler h;
	private String fileName;
	private boolean ISIMG;
	private boolean isRefresh;

	public MyThread(String url, int isUpdate, Handler h, String fileName, boolean ISIMG, boolean isRefresh) {
		this.url = url;
		this.isUpdate = isUpdate;
		this.h = h;
		this.fileName = fileName;
		this.ISIMG = ISIMG;
		this.isRefresh = isRefresh;
	}

	@Override
	public void run() {
		List<?> list = CommonFunction.getRssList(url, isUpdate, ISIMG);
		// An empty result keeps the previously saved xml instead of overwriting it.
		if (isUpdate == 1 && !list.isEmpty()) {
			saveXml();
		}
		h.sendMessage(h.obtainMessage(isRefresh ? 2 : 1, list));
	}

	/**
	 * 保存xml到UrlConst.xmlPath + fileName，供FileCache下次使用
	 */
	private void saveXml() {
		try {
			new File(UrlConst.xmlPath).mkdirs();
			InputStream in = new URL(url).openStream();
			FileOutputStream out = new FileOutputStream(UrlConst.xmlPath + fileName);
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			out.close();
			in.close();
		} catch (Exception e) {
			// A failed copy is only logged; the list is still posted afterwards.
			e.printStackTrace();
		}
	}
}
