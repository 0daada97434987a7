/*
 * A process-wide in-memory bitmap cache keyed by string. It is created on the first getInstance
 * call.
 */
package cn.cymevik.mt.nativecache;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * 图片内存缓存（单例）
 */
public class ImgLruCache {
	private static ImgLruCache instance;
	private LruCache<String, Bitmap> mMemoryCache;

	private ImgLruCache() {
		// The budget is one eighth of the VM's maximum heap, counted in KB to match sizeOf. For
		// example, a 64 MB maximum gives 8192 KB.
		int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getByteCount() / 1024;
			}
		};
	}

	public static synchronized ImgLruCache getInstance() {
		if (instance == null) {
			instance = new ImgLruCache();
		}
		return instance;
	}

	public Bitmap getBitmapFromMemoryCache(String key) {
		return mMemoryCache.get(key);
	}

	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		// If the key already has an entry, that entry is kept and not replaced.
		if (getBitmapFromMemoryCache(key) == null) {
			mMemoryCache.put(key, bitmap);
		}
	}
}
