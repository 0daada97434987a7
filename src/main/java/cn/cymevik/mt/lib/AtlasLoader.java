/*
 * Loads atlas images three per page and keeps the decoded bitmaps in a two-level cache. A lookup
 * tries the access-ordered strong map first, then the soft-reference map. Each miss starts an
 * AsyncTask that downloads the image over HTTP, stores the bitmap in the first level and refreshes
 * the adapter. Entries pushed out of the first level, beyond ten, move to the second level. Each
 * loadImage call restarts a ten-second timer that empties both levels.
 */
package cn.cymevik.mt.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.BaseAdapter;

import cn.cymevik.mt.atlas.ImagesBodyActivity;
import cn.cymevik.mt.rss.Image_RssItem;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 图集图片载入器，两级缓存： 一级缓存：强引用 （超过容量时移到二级缓存)
 * 二级缓存：软引用 （10秒内没有新的加载请求就清空全部缓存）
 * 
 */
public class AtlasLoader {

	private final static String TAG = "ImageLoader";
	private static final long DELAY_BEFORE_PURGE = 10 * 1000; // 10秒
	private static final int MAX_CAPACITY = 10;

	/**
	 * accessOrder is true, so the eldest entry is the least recently used one. When a put brings
	 * the size to 11, that eldest entry is moved into the second level as a soft reference and
	 * dropped here.
	 */
	private HashMap<String, Bitmap> mFirstLevelCache = new LinkedHashMap<String, Bitmap>(
			MAX_CAPACITY / 2, 0.75f, true) {
		private static final long serialVersionUID = 1L;

		@Override
		protected boolean removeEldestEntry(
				Map.Entry<String, Bitmap> eldest) {
			if (size() > MAX_CAPACITY) {
				mSecondLevelCache.put(eldest.getKey(),
						new SoftReference<Bitmap>(eldest.getValue()));
				return true;
			}
			return false;
		}
	};
	private ConcurrentHashMap<String, SoftReference<Bitmap>> mSecondLevelCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>(
			MAX_CAPACITY / 2);
	private Runnable mClearCache = new Runnable() {
		public void run() {
			clear();
		}
	};
	/**
	 * Bound to the looper of the thread that constructs the loader, so the purge runs on that
	 * thread.
	 */
	private Handler mPurgeHandler = new Handler();

	private void resetPurgeTimer() {
		// Removing the pending purge first keeps only the latest call's ten-second countdown
		// active.
		mPurgeHandler.removeCallbacks(mClearCache);
		mPurgeHandler.postDelayed(mClearCache, DELAY_BEFORE_PURGE);
	}

	private void clear() {
		mFirstLevelCache.clear();
		mSecondLevelCache.clear();
	}

	public Bitmap getBitmapFromCache(String url) {
		Bitmap bitmap = getFromFirstLevelCache(url);
		if (bitmap == null) {
			// 缓存中没有，就从二级缓存中查找
			bitmap = getFromSecondLevelCache(url);
		}
		return bitmap;
	}

	private Bitmap getFromSecondLevelCache(String url) {
		SoftReference<Bitmap> softReference = mSecondLevelCache.get(url);
		Bitmap bitmap = null;
		if (softReference != null) {
			bitmap = softReference.get();
			if (bitmap == null) {
				// 被GC收回了
				mSecondLevelCache.remove(url);
			}
		}
		return bitmap;
	}

	private Bitmap getFromFirstLevelCache(String url) {
		synchronized (mFirstLevelCache) {
			final Bitmap bitmap = mFirstLevelCache.get(url);
			if (bitmap != null) {
				// 将目标对象移到迭代顺序的末尾，这样HashMap就是按照“最近访问”的顺序sort
				mFirstLevelCache.remove(url);
				mFirstLevelCache.put(url, bitmap);
				return bitmap;
			}
		}
		return null;
	}

	/**
	 * 加载图片
	 * 
	 * @param adapter
	 * @param holder
	 * @param page
	 */
	public void loadImage(BaseAdapter adapter, ImagesBodyActivity.Viewimage_holder holder, int page,List<Image_RssItem> list) {
		resetPurgeTimer();
		// Pages are 1-based: page 2 gives numAll 6 and indices 3 to 5. The list must therefore
		// hold at least page*3 items.
		int numAll= page * 3;
		for (int i = numAll - 3; i < numAll; i++) {
			String url = list.get(i).getImg();
			Bitmap bitmap = getBitmapFromCache(url);
			if (bitmap == null) {
				// 缓存中没有，就从网络上下载图片
				ImageLoadTask imageLoadTask = new ImageLoadTask();
				imageLoadTask.execute(url, adapter, holder);
			}
		}
	}

	/**
	 * 将图片加入缓存
	 * 
	 * @param url
	 * @param bitmap
	 */
	public void addImage2Cache(String url, Bitmap bitmap) {
		if (bitmap != null && url != null) {
			synchronized (mFirstLevelCache) {
				mFirstLevelCache.put(url, bitmap);
			}
		}
	}

	/**
	 * 加载网络图片
	 * 
	 * @param newURL
	 * @return
	 */
	public Bitmap loadImageFromInternet(String newURL) {
		Bitmap bitmap = null;
		AndroidHttpClient httpClient = AndroidHttpClient
				.newInstance("Android");
		HttpParams params = httpClient.getParams();
		// The connect timeout is 3000 ms, and the socket buffer is set to 3000 bytes.
		HttpConnectionParams.setConnectionTimeout(params, 3000);
		HttpConnectionParams.setSocketBufferSize(params, 3000);
		HttpResponse response;
		HttpEntity entity;
		InputStream inputStream = null;
		HttpGet httpGet = null;
		try {
			httpGet = new HttpGet(newURL);
			response = httpClient.execute(httpGet);
			final int stateCode = response.getStatusLine().getStatusCode();
			// A non-200 response is logged, and the method returns null.
			if (stateCode != HttpStatus.SC_OK) {
				Log.d(TAG, "func [loadImage] stateCode=" + stateCode);
			} else {
				entity = response.getEntity();
				if (entity != null) {
					try {
						inputStream = entity.getContent();
						bitmap = BitmapFactory.decodeStream(inputStream);
					} finally {
						if (inputStream != null) {
							inputStream.close();
						}
						// Closing the stream and consuming the entity release the connection even
						// when decoding throws.
						entity.consumeContent();
					}
				}
			}
		} catch (ClientProtocolException e) {
			// On a protocol or I/O failure the request is aborted, the stack trace is printed and
			// null is returned.
			if (httpGet != null) {
				httpGet.abort();
			}
			e.printStackTrace();
		} catch (IOException e) {
			if (httpGet != null) {
				httpGet.abort();
			}
			e.printStackTrace();
		} finally {
			if (httpClient != null) {
				// A fresh client is created for each call and closed here on every path.
				httpClient.close();
			}
		}
		return bitmap;
	}

	/**
	 * 图片异步加载器
	 * 
	 */
	class ImageLoadTask extends AsyncTask<Object, Void, Bitmap> {
		BaseAdapter adapter;
		String url;

		@Override
		protected Bitmap doInBackground(Object... params) {
			// The params must be url, adapter and holder, in that order.
			url = (String) params[0];
			adapter = (BaseAdapter) params[1];
			return loadImageFromInternet(url);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// A null result from a failed download is not cached and does not refresh the adapter.
			if (result != null) {
				addImage2Cache(url, result);
				adapter.notifyDataSetChanged();
			}
		}

	}
}
