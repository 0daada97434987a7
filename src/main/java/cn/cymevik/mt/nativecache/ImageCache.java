/*
 * Loads bitmaps for image views through three tiers: the shared in-memory LRU cache, JPEG files
 * under UrlConst.listPicPath, and HTTP downloads. ImageLoadTask runs the full path in the
 * background, filling the memory cache and writing new downloads to disk on a separate thread.
 * LittleImgLoadTask skips the disk and, when given a Context, scales the result to a fixed square.
 * savePic prunes the oldest files when the card is low on space or UrlConst.clearManeyCache is
 * set.
 */
package cn.cymevik.mt.nativecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.widget.ImageView;

import cn.cymevik.mt.R;
import cn.cymevik.mt.lib.MyImageView;
import cn.cymevik.mt.set.AppSettingActivity;
import cn.cymevik.mt.util.CommonFunction;
import cn.cymevik.mt.util.UrlConst;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;

public class ImageCache {
	/**
	 * One shared cache obtained from getInstance, so every ImageCache and task reads and fills the
	 * same memory entries.
	 */
	public ImgLruCache lruCache = ImgLruCache.getInstance(); 
	private Bitmap saveBitmap;
	/**
	 * Zero means the dimension resource has not been read yet; changeBitmapSize reads it once and
	 * then reuses it.
	 */
	private int imgHeight;
	
	public void loadImage(String url, ImageView iv){
		Bitmap bitmap = lruCache.getBitmapFromMemoryCache(url);
		if(bitmap!= null){
			iv.setImageBitmap(bitmap);
		}else{
			ImageLoadTask imageLoadTask = new ImageLoadTask(iv);
			// Only params[0] is read by the task, so the null second argument has no effect.
			imageLoadTask.execute(url, null);
		}
	}
	
	public Bitmap getBimmapFromNative(String filename, String filePath){
		Bitmap bm = null;
		FileInputStream in = null;
		try {
			File fileDir = new File(filePath);
			// Creates the cache directory on first use so that later writes by savePic into the
			// same path can succeed.
			if(!fileDir.isDirectory()){
				fileDir.mkdirs();
			}
			// The path is plain concatenation, so filePath must already end with a separator.
			String file = filePath + filename;
			in = new FileInputStream(file);
			bm = BitmapFactory.decodeStream(in);
		} catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e){
			e.printStackTrace();
			System.gc();
		}finally{
			if(in != null){
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bm;
	}
	
	class ImageLoadTask extends AsyncTask<Object, Void, Bitmap>{

		public ImageLoadTask(ImageView imgView){
			this.iv = imgView;
		}
		
		ImageView iv;
		Bitmap bitmap;
		String url;
		
		@Override
		protected Bitmap doInBackground(Object... params) {
			url = (String) params[0];
			String fileName = CommonFunction.getImageName(url);
			// The disk copy is tried before any network access; a disk hit is promoted into the
			// memory cache.
			bitmap = getBimmapFromNative(fileName, UrlConst.listPicPath);
			if(bitmap != null){
				lruCache.addBitmapToMemoryCache(url, bitmap);
			}else{
				// Downloads happen only if flow saving is off or Wi-Fi is in use, and the isNoImg
				// flag is also set; otherwise null is returned and the view is left as it is.
				if(bitmap == null && (!AppSettingActivity.isSaveFlow() || AppSettingActivity.isWifyUse)){
					if(AppSettingActivity.isNoImg){
						bitmap = loadImageFromInternet(url);
						Log.i("loadImage", "正在下载图片。。。");
						Log.i("saveFileName", fileName);
						if(bitmap != null){
							lruCache.addBitmapToMemoryCache(url, bitmap);
							// The disk write runs on its own thread, so this background task
							// returns without waiting for it.
							savePic(bitmap, UrlConst.listPicPath + fileName);
						}
					}
				}
			}
			
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			
			if(result == null){
				System.out.println("/////////////////////////////bitmap null//////////////////////////////////");
			}else{
				iv.setImageBitmap(result);
			}
		}
		
	}
	
	public void savePic(final Bitmap bitmap, final String picUrl){
		new Thread(){
			@Override
			public void run() {
				if (bitmap != null) {
			        // When free space is below the threshold, the cache is pruned and this picture
			        // is not written at all.
			        if(UrlConst.FREE_SD_SPACE_NEEDED_TO_CACHE > freeSpaceOnSd()){
			        	removeCache(UrlConst.listPicPath);
			        }else{
				        if(UrlConst.clearManeyCache){
				        	removeCache(UrlConst.listPicPath);
				        	Log.i("clearManeyCache", "running in clear maney cache......");
				        	// The flag is reset after one prune, so a requested clear happens only
				        	// on the next save.
				        	UrlConst.clearManeyCache = false;
				        }
				        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
				        	File file = new File(picUrl);
				        	OutputStream outStream = null;
					        try {
					             file.createNewFile();
					             outStream = new FileOutputStream(file);
					             // Quality 100 still goes through lossy JPEG, and a PNG source
					             // loses any transparency.
					             bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
					             outStream.flush();
					             Log.i("savePic", "save PIC success!!! " + file.getPath());
					         } catch (IOException e) {
					             e.printStackTrace();
					         } finally {
					             if(outStream != null){
					            	 try {
					            		 outStream.close();
					            	 } catch (IOException e) {
					            		 e.printStackTrace();
					            	 }
					             }
					         }
				        }
			        }
		        
			 }
			}
		}.start();
    }
	
	private void updateFileTime(String fileName){
		File file = new File(fileName);
		long newModifiedTime = System.currentTimeMillis();
		file.setLastModified(newModifiedTime);
	}
	
	private int freeSpaceOnSd() {   
	    StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());   
	    // The result is in megabytes, so the check against 10 means 10 MB free.
	    double sdFreeMB = ((double)stat.getAvailableBlocks() * (double)stat.getBlockSize()) / (1024 * 1024);   
	    // Example: 5000 available blocks of 4096 bytes give 20480000 bytes, 19.53 MB, truncated to
	    // 19.
	    return (int)sdFreeMB;   
	}

	// Deletes the oldest 40% of the cached files when the cache is too large or the card is nearly full
	private void removeCache(String dirPath){
		File dir = new File(dirPath);
		
		File[] files = dir.listFiles();
		if(files != null){
			int dirSize = 0;
		    for (int i = 0; i < files.length; i++) {
		    	// Sums file lengths in bytes; subdirectories count only their own entry length.
		    	dirSize += files[i].length();
		    }
		    
		    if (dirSize > 102400 || UrlConst.FREE_SD_SPACE_NEEDED_TO_CACHE > freeSpaceOnSd()){ 
		        // Example: 10 files give (int)(4.0 + 1) = 5 deletions; a single file gives 1, so
		        // the whole cache is emptied.
		        int removeFactor = (int) ((0.4 * files.length) + 1);
		        // The sort is ascending by modification time, so the loop deletes the oldest files
		        // first.
		        Arrays.sort(files, new FileLastModifSort());
		        for(int i = 0; i <removeFactor && i < files.length; i++){
		        	files[i].delete();
		        }
		        Log.i("clearCache", "以清掉40%图片缓存。。。哈哈！！");
		    }
		}
	}
	
	class FileLastModifSort implements Comparator<File>{
	
		@Override
		public int compare(File f0, File f1) {
			// Returns 1 when f0 is newer, which puts older files before newer ones.
			return f0.lastModified() > f1.lastModified() ? 1 : (f0.lastModified() == f1.lastModified() ? 0 : -1);
		}
	}
	
	private Bitmap changeBitmapSize(Bitmap bitMap, Context context){
		Bitmap bitmap = null;
		int width = bitMap.getWidth();
		int height = bitMap.getHeight();
		if(imgHeight == 0)
			imgHeight = (int) context.getResources().getDimension(R.dimen.lit_img_height); 
		// Both axes scale to the same target, so the output is square whatever the aspect ratio;
		// e.g. 200x100 with imgHeight 50 gives factors 0.25 and 0.5, producing 50x50.
		float scaleWidth = ((float) imgHeight)/width;
		float scaleHeight = ((float) imgHeight)/height;
		
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		// Filtering is on, so the scaled bitmap is smoothed rather than nearest-neighbour sampled.
		bitmap = Bitmap.createBitmap(bitMap, 0, 0, width, height, matrix, true);
		
		return bitmap;
	}
	
	/**
	 * Expects params of url, view and Context; all three must be passed, because params[2] is
	 * always read. A null Context selects the MyImageView branch.
	 */
	public class LittleImgLoadTask extends AsyncTask<Object, Void, Bitmap>{
		String url;
		ImageView imgView;
		Context context;
		MyImageView mImageView;
		
		@Override
		protected Bitmap doInBackground(Object... params) {
			url = (String) params[0];
			// The Context decides how params[1] is cast, so the view type must match it.
			context = (Context) params[2];
			Bitmap bitmap = null;
			if(context != null){
				imgView = (ImageView) params[1];
				bitmap = lruCache.getBitmapFromMemoryCache(url);
				if(bitmap == null){
					// No disk lookup or disk save happens here, unlike ImageLoadTask.
					bitmap = loadImageFromInternet(url);
				}
			}else{
				mImageView = (MyImageView) params[1];
				bitmap = lruCache.getBitmapFromMemoryCache(url);
				if(bitmap == null){
					System.out.println("////////////图片下载中。。。。///////////////////////////");
					bitmap = loadImageFromInternet(url);
				}
			}
			
			return bitmap;
		}
		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			
			if(result != null){
				if(context != null){
					// Scaling runs on the UI thread, because context is needed and
					// changeBitmapSize is called only here.
					imgView.setImageBitmap(changeBitmapSize(result, context));
				}else{
					// The natural dimensions are given to MyImageView before the bitmap is set.
					mImageView.setImageHeight(result.getHeight());
					mImageView.setImageWidth(result.getWidth());
					mImageView.setImageBitmap(result);
				}
				// The bitmap cached here is the downloaded one, also when a Context was given: the
				// full-size view of the same URL reads it.
				lruCache.addBitmapToMemoryCache(url, result);
			}
		}
	}
	
	/**
	 * Synchronized on the ImageCache instance, so downloads through one instance run one at a
	 * time, while tasks can still read memory in parallel.
	 */
	public synchronized Bitmap loadImageFromInternet(String url){
		InputStream is =null;
		URL imageUrl = null;
		HttpURLConnection conn = null;
		Bitmap bitmap = null;
		try {
			System.out.println("////////////////////////////load image url = "+url+"///////////////////////////////");
			bitmap = null;
			imageUrl = new URL(url);
			conn = (HttpURLConnection) imageUrl.openConnection();
			conn.connect();
			is = conn.getInputStream();
			// Returns null for a bad URL, an I/O failure, out-of-memory or undecodable data, and
			// callers treat null as not loaded.
			bitmap = BitmapFactory.decodeStream(is);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			System.gc();
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			if(is != null){
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bitmap;
	}
	
	public interface SetImageListener{
		public void setBitmap(ImageView imageView, Bitmap bitmap);
	}
	
	public Bitmap loadImageFromUrl2(String url, ImageView imageView, SetImageListener setImgListener){  
        URL connectUrl = null; 
        Bitmap bitmap = null;
        ByteArrayOutputStream baos = null;
        BufferedInputStream bis = null;
        try {  
        	// Locks on the String object passed in, so only callers sharing that exact instance
        	// are serialized.
        	synchronized (url) {
        		System.out.println("connectUrl="+url);  
        		connectUrl = new URL(url);  
        		bis = new BufferedInputStream((InputStream)connectUrl.getContent(),8192); 
        		System.out.println("==========isloadingImage=======");
        		
        		baos =  new ByteArrayOutputStream();  
        		byte[] buffer=new byte[1024];    
        		int len;  
        		// Reads the whole body into memory in 1024-byte chunks before decoding, through an
        		// 8192-byte buffer.
        		while( (len=bis.read(buffer)) !=-1 ){  
        			baos.write(buffer, 0, len);  
        		}  
        		baos.flush();  
        		baos.close();  
        	}
		} catch (MalformedURLException e) {  
			e.printStackTrace();  
		} catch (IOException e) {  
			e.printStackTrace();  
		} finally {
			if(bis != null){
				try {
					bis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}  
		// baos exists once reading has started, so after a mid-stream failure the partial bytes
		// are still decoded. The listener is then called on the caller's thread, possibly with
		// null, and setImgListener must be non-null.
		if(baos != null){
			byte[] result = baos.toByteArray();  
			//使用BitmapFactory.Options.inPurgeable处理笨办法就是设置为true  
			BitmapFactory.Options options = new BitmapFactory.Options();  
			options.inPurgeable=true;  
			bitmap = BitmapFactory.decodeByteArray(result, 0,result.length,options);  
			setImgListener.setBitmap(imageView, bitmap);
		}
			return bitmap;  
	}  
}
