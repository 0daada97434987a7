/*
 * Static helpers for a news-reader app that read RSS feeds from the network or a local cache, show
 * dialogs and progress windows, measure and clear the cache, download and install an update APK,
 * call JSON web APIs, and seed the menu databases. requestRSSFeed asks FileCache.isUpdate which
 * source to use and hands the URL or cached path to a MyThread, while requestNewRss goes straight
 * to the network. Both send message -1 to the caller's Handler when there is no network.
 * getRssList does the actual SAX parse and picks one of two handlers by the ISIMG flag. Static
 * state shared across calls includes the cached screen size, SD card path, update handler and
 * list, and the public pDialog.
 */
package cn.cymevik.mt.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.State;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.cymevik.mt.DaoImpl.Database1;
import cn.cymevik.mt.DaoImpl.Database2;
import cn.cymevik.mt.DaoImpl.DatabaseOperation;
import cn.cymevik.mt.R;
import cn.cymevik.mt.lib.MyThread;
import cn.cymevik.mt.lib.WebPageInfo;
import cn.cymevik.mt.nativecache.FileCache;
import cn.cymevik.mt.rss.Image_RssHandler;
import cn.cymevik.mt.rss.RssHandler;
import cn.cymevik.mt.rss.RssItem;
import cn.cymevik.mt.rss.UpdataInfoItem;
import cn.cymevik.mt.rss.Update_RssHandler;
import cn.cymevik.mt.set.beans.AppInfo;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class CommonFunction {
	/**
	 * Filled by getUpdataInfo from the shared handler; only its first element is ever returned.
	 */
	private static List<UpdataInfoItem> list;// 保存应用信息;  
	/**
	 * One handler instance is reused by every getUpdataInfo call, and its getData result is read
	 * right after each parse.
	 */
	private static Update_RssHandler rssHandler =new Update_RssHandler();  
	/** 屏幕宽度 */ 
	private static int screenW;
	/** 屏幕高度 */ 
	private static int screenH;
	/** SD卡路径 */
	private static String sdPath;
	/**
	 * Replaced on every call to showProgress(Context, boolean), so code that dismisses through
	 * this field reaches only the most recently shown dialog.
	 */
	public static ProgressDialog pDialog = null;
	/**
	 * 请求Rss数据，根据缓存状态从网络或本地读取
	 * @param url
	 * @param h
	 * @param ISIMG
	 * @param classid
	 * */
	public static void requestRSSFeed(String url,Handler h,boolean ISIMG,Integer classid) {
		// Codes from FileCache.isUpdate: 1 means read from the network, 2 means read the cached
		// copy, -1 means no network; any other value starts no thread and sends no message.
		int isUpdate = 0;
		Thread thread = null;
		// The cache key is the last path segment of the URL, e.g. ".../news/list.xml" gives
		// "list.xml", so feeds whose URLs end in the same segment share one cache entry.
		String fileName=getImageName(url);
		synchronized (fileName) {
			isUpdate = FileCache.isUpdate(fileName,classid);
		}
		System.out.println("////////////////isUpdate ="+isUpdate+"///////////////");
		if(isUpdate == 1){//从网络下载
			if(thread == null){
				thread = new MyThread(url,isUpdate,h,fileName,ISIMG,false);
			}
			thread.start();
		}else if(isUpdate == 2){//从本地下载
			if (thread == null) {
				// The local read path is the cache directory plus the same file name used as the
				// key, so code 2 reads the file stored under that name.
				thread = new MyThread(UrlConst.xmlPath+fileName,isUpdate,h,fileName,ISIMG,false);
				}
			thread.start();
		}else if(isUpdate == -1){//无网络.
			// Lets the caller's handler show its no-network state instead of waiting for a result
			// that never comes.
			h.sendEmptyMessage(-1);
			}
		}
		
		/**
		 * 请求网络Rss数据
		 * @param url
		 * @param h
		 * @param ISIMG
		 * */
		public static void requestNewRss(String url,Handler h,boolean ISIMG) {
			Thread thread = null;
			String imageName = getImageName(url);
			// Skips the cache check entirely and always passes update code 1; the last MyThread
			// argument is true here, whereas requestRSSFeed passes false.
			if(UrlConst.isHasNet == true){
			if(thread == null){
				thread = new MyThread(url,1,h,imageName,ISIMG,true);
			}
			thread.start();
			}else {
				h.sendEmptyMessage(-1);
			}
			System.out.println("''''''''netState'="+UrlConst.isHasNet);
			System.out.println("''''''''url'="+url);
		}

		/**
		 * 获得缓存的大小
		 * @param file
		 * @return
		 */
		public static long getCacheSize(File file) {
			long cacheSize = 0;
			// listFiles returns null when the argument is not a directory or cannot be read, so
			// such input yields 0. Otherwise file lengths are summed recursively through all
			// subdirectories; directory entries themselves add nothing.
			File[] flist = file.listFiles();
			if(flist!=null){
		    for (int i = 0; i < flist.length; i++) {
		        if (flist[i].isDirectory()) {
		        	cacheSize = cacheSize + getCacheSize(flist[i]);
		        } else {
		        	cacheSize = cacheSize + flist[i].length();
		        }
		    }
		    return cacheSize;
			}else {
				return 0;
			}
		}

		/**
		 * 将缓存的字节数改为KB或MB
		 * @param fileSize
		 * @return
		 */
		public static String setFileSize(long fileSize){
			final DecimalFormat df = new DecimalFormat("###.##"); 
			String fileSizeString = "0";
			// Float division keeps the fraction, so anything under one megabyte falls into the KB
			// branch. E.g. 524288 bytes gives 0.5, then 524288/1024 = 512 and "###.##" prints
			// "512KB"; 1536000 bytes gives 1.4648… and prints "1.46MB".
			float temp = (float) fileSize/ (1024 * 1024);
			 if (temp< 1) {
				 temp = fileSize / (1024f);
		     fileSizeString = df.format(temp) + "KB";
		 } else {
		     fileSizeString = df.format(temp) + "MB";
		 }
			return fileSizeString;
			
		};
		
		 /**  
	     * 清除缓存 
	     * @param file 
	     */  
	    public static void clearCache(File file) {  
	            // Only files are deleted; subdirectories are walked but left in place, empty. A
	            // non-directory argument is deleted directly.
	            if (file.isDirectory()) {  
	                try {  
	                File[] files = file.listFiles();  
	                for (File child : files) {  
	                    if (child.isDirectory()) {  
	                    	clearCache(child);
	                    } else {  
	                        Log.i("info", "child==========" + child.getName());
	                        child.delete();  
	                    }  
	                }
	                } catch (Exception e) {  
	                    e.printStackTrace();  
	                }  
	            } else {  
	                file.delete();  
	            }  
	    }
	    
	    /** 
	     * 执行解析 
	     */  
	    public static synchronized List<?> getRssList(String url,int isUpdate,boolean ISIMG) {  
	    	// Both handlers are created fresh per call, so results never carry over between
	    	// parses.
	    	Image_RssHandler ImageRssHandler =new Image_RssHandler();  
	    	RssHandler rssHandler = new RssHandler();
	        URLConnection con = null;  
	        InputStream in = null;  
	        try {  
	        	// The network branch needs both code 1 and UrlConst.isHasNet; in every other case
	        	// url is treated as a local file path, as requestRSSFeed passes for code 2.
	        	if(isUpdate == 1 && UrlConst.isHasNet == true){
	            // Timeouts are set as process-wide system properties in milliseconds: 50 seconds
	            // to connect, 500 seconds to read.
	            System.setProperty("sun.net.client.defaultConnectTimeout", String.valueOf(50000));  
	            System.setProperty("sun.net.client.defaultReadTimeout", String.valueOf(500000));  
	            con = new URL(url).openConnection();  
	            HttpURLConnection httpCon = (HttpURLConnection) con;
	            // Asks servers and proxies not to answer from a cached copy, so a refresh gets
	            // current content.
	            httpCon.setRequestProperty("Cache-Control", "no-cache");
	            httpCon.connect();
	            in = httpCon.getInputStream();
	            XMLReader xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
	            if (ISIMG) {
		            xr.setContentHandler(ImageRssHandler);  
				}else {
					xr.setContentHandler(rssHandler);
				}
	            // The stream is decoded as GB2312 whatever the XML declaration says, because a SAX
	            // InputSource built from a Reader ignores the declared encoding.
	            Reader r = new InputStreamReader(in, Charset.forName("gb2312"));
	            xr.parse(new InputSource(r));
	            System.out.println("-------------从网络下载xml------------------");
	        	}else {
					File file = new File(url);
					FileInputStream input = new FileInputStream(file);
					in = input;
					System.out.println("'''''''''''''''''''XMLNativeurl=''''''''''''''''''''''"+url);
					XMLReader xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
					if(ISIMG){
						xr.setContentHandler(ImageRssHandler);  
					}else{
						xr.setContentHandler(rssHandler);
					}
					Reader r = new InputStreamReader(input, Charset.forName("gb2312"));
			        xr.parse(new InputSource(r));
			        System.out.println("-------------从本地下载xml------------------"+"input = "+input);
				}
	        } catch (MalformedURLException e) {  
	            e.printStackTrace();  
	        } catch (FileNotFoundException e) {  
	            e.printStackTrace();  
	        } catch (IOException e) {  
	            e.printStackTrace();  
	        } catch (ParserConfigurationException e) {  
	            e.printStackTrace();  
	        } catch (SAXException e) {  
	            e.printStackTrace();  
	        } finally {
	        	try {
	        		if (in != null) in.close();
	        	} catch (IOException e) {
	        		e.printStackTrace();
	        	}
	        	// For the local-file branch con stays null, so only the file stream is closed.
	        	if (con != null) ((HttpURLConnection) con).disconnect();
	        }
	        // The element type depends on ISIMG and is not checked here; callers cast to the type
	        // their chosen handler produces.
	        List<?> l ;
	        if (ISIMG) {
	        	l = ImageRssHandler.getData(); 
	        }else {
	        	l = rssHandler.getData(); 
			}
	        return l; 
	    } 
	    
	    /** 
	     *获取客户端版本号 
	     */  
	    public static String getVersionName(Context context) throws Exception {  
	        // 获取packagemanager的实例  
	        PackageManager packageManager = context.getPackageManager();  
	        // 获取当前应用的包信息  
	        PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
	        // Reads the versionName of this app's own package from PackageManager; lookup failures
	        // propagate to the caller as the declared Exception.
	        return packInfo.versionName;  
	    }  
	    
	    /******************SD卡路径*********************/
	    public static String getSDPath() {
		// The path is cached after the first successful lookup. When the card is not mounted the
		// method returns "" and caches nothing, so the next call checks again.
		if(sdPath == null) {	// 最好先判断有没有SD卡	    	
			boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED); 
			if(!sdCardExist) {		// 表示没有存储卡
				return "";
			} else {
				sdPath = Environment.getExternalStorageDirectory().getPath();	// 获取sd卡路径
				System.out.println("//////////////sdPath = "+sdPath+"//////////////////////");
			}
		}
		return sdPath;
	}
	
	   /** 
	    * 得到屏幕尺寸 
	    *  
	    * @param isGetWidth 
	    *            true表示是获取宽度，false表示获取高度 
	    *  
	    * @return the screen size 
	    */  
	   private static int getScreenSize(Activity activity, boolean isGetWidth) {  
	      DisplayMetrics displayMetrics = new DisplayMetrics();  
	      // Reads the metrics of the activity's default display, in pixels.
	      activity.getWindow().getWindowManager().getDefaultDisplay()  
	            .getMetrics(displayMetrics);  
		  Log.i("displayMetrics=", String.valueOf(displayMetrics.densityDpi));
	      if (isGetWidth) {
	    	  Log.i("displayMetrics.widthPixels=", String.valueOf(displayMetrics.widthPixels));
	      }
	      // Returns widthPixels when isGetWidth is true, otherwise heightPixels.
	      return displayMetrics == null ? 0  
	            : (isGetWidth ? displayMetrics.widthPixels  
	                  : displayMetrics.heightPixels);  
	   }  
	   
	   /**
	    * 一键分享
	    * @param silent 是否直接分享
	    * @param platform 指定的平台，为null时显示平台列表
	    * @param shareContent 分享的文字
	    * @param imgNetPath 分享的图片地址
	    * @param context
	    */
	   public static void shareSDKShow(boolean silent, String platform, String shareContent, String imgNetPath, Context context) {
		   // Builds one OnekeyShare request from app resources, the given text and image URL, and
		   // fixed link, site and location values, then shows it.
		   OnekeyShare oks = new OnekeyShare();
		   oks.setNotification(R.drawable.applogo, context.getString(R.string.app_name));
		   oks.setTitle(context.getString(R.string.share));
		   oks.setText(shareContent);
		   oks.setImageUrl(imgNetPath);
		   oks.setUrl("http://m.portal.example/");
		   oks.setSite(context.getString(R.string.app_name));
		   oks.setLatitude(23.12262f);
		   oks.setLongitude(113.37234f);
		   oks.setSilent(silent);
		   // With platform null the share list is shown; with silent true and a platform set, the
		   // share goes out without the editing screen.
		   if (platform != null) {
			   oks.setPlatform(platform);
		   }
		   oks.show(context);
	   }
	   
	   /** 
	    * 获取屏幕宽度 
	    */
	   public static int getScreenW(Activity activity) {
		    // Zero means not measured yet; after the first call the stored value is returned even
		    // if a later activity or orientation reports a different size.
		    if (screenW == 0) {  
		          screenW = getScreenSize(activity, true);  
		       }  
		    return screenW;
	   }
	   
	   /** 
	    * 获取屏幕高度 
	    */
	   public static int getScreenH(Activity activity) {
		   // Cached like screenW; the first measured height is reused by every later call.
		   if (screenH == 0) {  
		         screenH = getScreenSize(activity, false);  
		      }  
		   return  screenH;		   
	   }
	   
	   /**
	    * 获取图片名
	    * */
	   public static String getImageName(String url){
		   String imageName = "";
		   if(url != null){
		   // String.split drops trailing empty strings, so "a/b/" gives "b" rather than "". A null
		   // url gives "".
		   String[] u = url.split("/");
	     	imageName = u[u.length - 1];
		   }
	     	return imageName;
	   }
	   
	   /**
	    * 获取图片id
	    * @param url 
	    * */
	   public static String getAid(String url,boolean ISIMG){
		   // Matches three or more digits, taken possessively, then any one character, then two
		   // non-digits, e.g. "12345.sh" inside "12345.shtml".
		   String aidRegex = "([0-9]{3,}+).[^0-9]{2}";
		   String[] aidList = null;
		   String aid = null;
		   aidList = url.split("/");
		   // Keeps only the text after the first "-" in the last path segment, then the same is
		   // done for the first ",", so "list-12345.shtml" becomes "12345.shtml".
		   if (aidList[aidList.length-1].contains("-")) {
			   aidList[aidList.length-1] =  aidList[aidList.length-1]
					      .substring(aidList[aidList.length-1].indexOf("-")+1);
		}
		   if (aidList[aidList.length-1].contains(",")) {
			aidList[aidList.length-1] =  aidList[aidList.length-1]
				      .substring(aidList[aidList.length-1].indexOf(",")+1);			
		}
		   Pattern p = Pattern.compile(aidRegex);
		   Matcher m = p.matcher(aidList[aidList.length - 1]);
		   // On a match the id is the segment with a fixed-length suffix removed: 3 characters
		   // when ISIMG, else 6. "12345.shtml" (11 chars) minus 6 gives "12345". With no match,
		   // e.g. "index.xml", the id is "1".
		   if(m.find()){
			    if(ISIMG){
			    	aid = aidList[aidList.length - 1].substring(0, aidList[aidList.length - 1].length()-3);
			   }else{
				   aid = aidList[aidList.length - 1].substring(0, aidList[aidList.length - 1].length()-6);
			   }
		   }else{
			   aid = "1";
			   }
		   return aid;
	   }
	   /**
	    * 获取当前时间
	    * */
	   public static String getCurrentTime(){
		   // Uses Locale.CHINA with literal year, month, day, hour, minute and second markers, and
		   // a new formatter per call, since SimpleDateFormat instances are not thread-safe.
		   SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日  HH时mm分ss秒", Locale.CHINA);
		   return sdf.format(new Date(System.currentTimeMillis()));
	   }
	   
	   public static void createWordSizeDialog(final WebSettings settings, final WebSettings.TextSize[] FONT_SIZES,Activity act) {
			// Item positions in R.array.word_size map to the same index in FONT_SIZES; positions
			// beyond 3 change nothing.
			AlertDialog.Builder builder = new AlertDialog.Builder(act).setItems(R.array.word_size, new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int which) {
			   if(which==0){
				   settings.setTextSize(FONT_SIZES[0]);
			   }else if(which==1){
				   settings.setTextSize(FONT_SIZES[1]);
			   }else if(which==2){
				   settings.setTextSize(FONT_SIZES[2]);
			   }else if(which==3){
				   settings.setTextSize(FONT_SIZES[3]);
			   }
			  }
			 });
			 builder.setTitle("字号");
			 builder.show();
			}
	   
	   public static void showProgress(Context context, boolean NEWSDETAIL){
		   // Overwrites the static pDialog, so a dialog shown earlier through this method can no
		   // longer be reached from the field.
		   pDialog = new ProgressDialog(context,R.style.dialog);
		   pDialog.getWindow().setGravity( Gravity.CENTER );
		   pDialog.show();
		   pDialog.setCanceledOnTouchOutside(true);
		   // Replaces the default progress content after show(): R.layout.progressbar for article
		   // detail, R.layout.load_progress otherwise. Touching outside cancels the dialog.
		   if (NEWSDETAIL) {
			pDialog.setContentView(R.layout.progressbar);
		}else {
			pDialog.setContentView(R.layout.load_progress);
		}
		}
	   
	   public static ProgressDialog showProgress(Context mcontext,String msg){
			// A local dialog, separate from the static pDialog; only the returned reference can
			// dismiss it.
			ProgressDialog pDialog = new ProgressDialog(mcontext,R.style.dialog);
			Window wd = pDialog.getWindow();
			WindowManager.LayoutParams lp = wd.getAttributes();
			wd.setAttributes(lp);
			pDialog.setMessage(msg);
			wd.setGravity(Gravity.CENTER);
			pDialog.show();
			return pDialog;
		}
	   
	   /**
	    * titleId and message are string resource ids. isicon of -1 means no icon. Both buttons
	    * share one listener, which must tell them apart by its which argument. bol controls
	    * whether back cancels the dialog.
	    */
	   public static Dialog CreatDialog(Context c, int titleId, int message, boolean bol, int isicon, DialogInterface.OnClickListener listener){
			AlertDialog.Builder builder = new AlertDialog.Builder(c);
			if(isicon!=-1){
				builder.setIcon(isicon);
			}
			builder.setTitle(titleId);
			builder.setMessage(message);
			builder.setPositiveButton("确定", listener);
			builder.setNegativeButton("取消", listener);
			Dialog dialog = builder.create();
			dialog.setCancelable(bol);
			return dialog;
		}
	   
	   public static void showBrowserDialog(final String url,final Activity c,int messageId){
		   DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which){
					// The shared listener receives BUTTON_POSITIVE or BUTTON_NEGATIVE from
					// CreatDialog's two buttons; positive opens url in whatever app handles
					// ACTION_VIEW for it.
					switch (which) {
					case AlertDialog.BUTTON_POSITIVE:
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
						c.startActivity(intent);
						break;
					case AlertDialog.BUTTON_NEGATIVE:
						dialog.dismiss();
						break;
					}
				}
			};
			Dialog d = CommonFunction.CreatDialog(c, R.string.prompt, messageId,true, -1, listener);
			// The dialog is created cancelable, so back or an outside tap ends here and dismisses
			// it.
			d.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
				}
			});
			d.show();
	   }
	   
	   public static boolean isSdCardExist(){
		   // Same mounted-state test that getSDPath and getFileFromServer use.
		   return Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED);
	   }
	   
	   /**
	    * Description: 联网检查新版本号解析XML  
	    * @param u
	    * @return UpdataInfoItem
	    */
	   public static UpdataInfoItem getUpdataInfo(String u) throws Exception{  
		      // 15-second connect and read timeouts, again as process-wide system properties.
		      System.setProperty("sun.net.client.defaultConnectTimeout", String.valueOf(15000));  
		      System.setProperty("sun.net.client.defaultReadTimeout", String.valueOf(15000));  
		      URL url = new URL(u);  
		      URLConnection con = url.openConnection();  
		      con.connect();  
		      InputStream in = con.getInputStream(); 
		      SAXParserFactory f = SAXParserFactory.newInstance();  
		      SAXParser p = f.newSAXParser();  
		      XMLReader xr = p.getXMLReader();  
		      // The shared static handler collects the parsed items that getData returns below.
		      xr.setContentHandler(rssHandler);  
		      // The update feed is decoded as UTF-8, unlike the GB2312 news feeds in getRssList.
		      Reader r = new InputStreamReader(in, Charset.forName("UTF-8"));  
		      xr.parse(new InputSource(r));  
		      in.close();
		      list = rssHandler.getData();
		      System.out.println("list="+list.get(0).getUrl());
		      // Only the first parsed item is used; an empty result throws
		      // IndexOutOfBoundsException, already at the log line above. Network and parse errors
		      // propagate to the caller.
		      return list.get(0);  
		   } 
		
		/**
		 * 下载新版apk
		 * @param savePath
		 * @param downloadPath
		 * @param pd
		 * @return
		 * @throws Exception
		 */
		public static File getFileFromServer(String savePath,String downloadPath,ProgressDialog pd) throws Exception{ 
			// Stays null and is returned as null when external storage is not mounted.
			File file = null;
			//如果相等的话表示当前的sdcard挂载在手机上并且是可用的
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){ 
				URL url = new URL(downloadPath);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(50000);
				//获取到文件的大小 
				pd.setMax(conn.getContentLength());
				InputStream is = conn.getInputStream();
			 	// Only UrlConst.CachePath is created, so savePath must lie in it or in another
			 	// existing directory, or createNewFile throws.
			 	file = new File(UrlConst.CachePath);
			 	System.out.println("文件路径"+file.getPath());    
			 	
			 	if(!file.exists()){
					file.mkdirs();
			 	}
			 	
			 	File saveFile = new File(savePath); 
			 	if(!saveFile.exists()){
			 		
			 		saveFile.createNewFile(); 
			 	}
			 	 
			 	// Opening the stream truncates any earlier copy at savePath.
			 	FileOutputStream fos = new FileOutputStream(saveFile);
			 	BufferedInputStream bis = new BufferedInputStream(is);
			 	byte[] buffer = new byte[1024];
			 	int len ;
			 	// A running byte count in the same unit as the maximum set above, so the bar
			 	// reaches full when the body ends; an int holds files under 2 GB.
			 	int total=0;
			 	try {
			 		while((len =bis.read(buffer))!=-1){ 
			 			fos.write(buffer, 0, len); 
			 			total+= len;
			 			//获取当前下载量
			 			pd.setProgress(total);
			 		} 
			 	} finally {
			 		fos.close(); 
			 		bis.close();
			 		is.close(); 
			 	}
			 	return saveFile;
			}  
				return file;
			}

		/**
		 * 安装apk
		 * @param file
		 * @param context
		 */
		public static void installApk(File file,Context context) { 
			Intent intent = new Intent();
			//执行动作
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Intent.ACTION_VIEW);
			//执行的数据类型
			intent.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive");
			context.startActivity(intent);
		}
		
		/**
		* 获取回复数。
		*
		*/
		public static HashMap<Integer, String> getCommonNum(List<RssItem> list,boolean isImg){
			// Keys are row positions in list, values are reply-count strings, so duplicate ids on
			// different rows get the same count.
			HashMap<Integer, String> replayNumMap = new HashMap<Integer, String>();
			String aid = null;
			List<String> aidList = new ArrayList<String>();
			int listSize = list.size();
			for (int i = 0; i < listSize; i++) {
			aid = CommonFunction.getAid(list.get(i).getLink() ,isImg );
			aidList.add(aid);
			}
			// List.toString gives "[123, 456]"; stripping the brackets and spaces yields "123,456"
			// as one comma-joined query value. An empty list gives "" and the request is still
			// sent.
			String params = aidList.toString();
			//取掉字符串中的"[",]以及" "
			params  = params.substring(1, params.length() - 1).replaceAll(" ", "");
			// The response is expected to be a JSON object keyed by article id.
			String nums = WebPageInfo.endReq(UrlConst.Number_of_comments+params, null, "replayNum");
			if(nums!=null){
			JSONObject aidObjects = null;
			try {
			// If parsing fails aidObjects stays null, each getString below then throws
			// NullPointerException, and every row falls back to "0".
			aidObjects = new JSONObject(nums);
			} catch (JSONException e1) {
			e1.printStackTrace();
			}
			for (int j = 0; j < aidList.size(); j++) {
			try {
			replayNumMap.put(j, aidObjects.getString(aidList.get(j)));
			} catch (JSONException e) {
			// An id missing from the response counts as "0".
			replayNumMap.put(j, "0");
			}catch(NullPointerException e){
			replayNumMap.put(j, "0");
			}
			}
			}else{
				// With no response at all, every row is given "0" so callers always get one entry
				// per item.
				for (int j = 0; j < aidList.size(); j++) {
					replayNumMap.put(j, "0");
				}
			}
			return replayNumMap;
		}
		
		
		/**
		 * 对聚合tab不足一个页面时隐藏加载更多按钮
		 * @param listsize
		 * @param loadMoreView
		 * @return
		 */
		public static boolean goneFooterView(int listsize,View loadMoreView){
			// Ten or fewer items count as a single page; true means the footer was hidden. A null
			// view is never touched and gives false.
			if(listsize<=10 && loadMoreView != null){
				loadMoreView.setVisibility(View.GONE);
				return true;
			}
			return false;
		}
		
		/**
		 * 列表页handler要处理的消息：刷新（2）没拿到内容（读不到feed）时按加载失败（-1）处理，已显示的行保留其list；
		 * 还没有adapter（第一次加载失败）时按第一次加载（1）处理
		 */
		public static int listMessage(Message msg, boolean hasAdapter){
			// Codes other than 2 pass through unchanged. For code 2, msg.obj must be a List, e.g.
			// an empty list gives -1, a non-empty list with an adapter gives 2, and without one
			// gives 1.
			if(msg.what != 2)
				return msg.what;
			return ((List<?>) msg.obj).isEmpty() ? -1 : hasAdapter ? 2 : 1;
		}
		
		/**
		 * 当下拉刷新的时候保存刷新的时间
		 */
		public static void reflashTimeSave(int layout_id,Context context){
			// Formats the time in the default locale's date-time style.
			DateFormat df = DateFormat.getDateTimeInstance();
			String reflash = df.format(new Date());
			SharedPreferences mSharedPreference = context.getSharedPreferences("REFLASH_TIME_SAVE", Context.MODE_PRIVATE);
			// One key per layout id, so each list keeps its own last-refresh time; commit writes
			// synchronously.
			mSharedPreference.edit().putString("REFLASH_TIME"+layout_id, reflash).commit();
		}
		
		/**
		 * 应用程序第一次使用时调用，初始化菜单项数据库即menu_items.db，以及栏目项数据库即present_items.db
		 */
		public static void inintDB(Context context){
			//初始化菜单项数据库
			Database1 db1 = new Database1(context);
			DatabaseOperation dbOperation1 = new DatabaseOperation(db1,"menu_items");
			// One ContentValues is reused; each put overwrites the same keys, so every save gets
			// the current row's values.
			ContentValues values = new ContentValues();
			// The list alternates name and URL: even indices are names, odd ones their URLs.
			List<String> listItem = UrlConst.getItemList();
			int itemSize = listItem.size();
			// Caps the list positions copied to present_items at 10, which the step of 2 below
			// turns into at most five names.
			int subSize = itemSize>10?10:itemSize;
			// Stops at itemSize-1 so a trailing name with no URL is skipped. E.g. 14 entries give
			// 7 menu rows.
			for(int i=0 ; i<itemSize-1 ; i+=2){
				values.put("name", listItem.get(i));
				values.put("url", listItem.get(i+1));
				// Positions 0, 2, 4, 6 and 8, that is, the first five menu items, start selected.
				if(i<10)  //索引小于10的菜单栏目默认为已选状态，后面的都是未选项目
					values.put("isSelected", "true");
				else 
					values.put("isSelected", "false");
				dbOperation1.save(values);
			}
			//初始化栏目项数据库
			Database2 db2 = new Database2(context);
			DatabaseOperation dbOperation2 = new DatabaseOperation(db2,"present_items");
			// Cleared so present_items rows carry only the name, not the url and isSelected left
			// from above.
			values.clear();
			for(int i=0 ; i<subSize ; i+=2){
				values.put("name", listItem.get(i));
				dbOperation2.save(values);
			}
			System.out.println("//////////////////初始化数据库///////////////");
		}
		
		/**
		 * 请求栏目对应url，使用map存储栏目对应的url，ps:key=栏目的index值，String=对应url
		 * @param context
		 * @param muneList 当前栏目名集合
		 * @return
		 */
		public static Map<Integer, String> getMappingUrl(Context context,List<String> muneList){
			// Keys are positions in muneList, values the URL stored for that name in menu_items.
			Map<Integer,String> urlMap = new HashMap<Integer,String>();
			Database1 db1 = new Database1(context);
			DatabaseOperation dbOperation = new DatabaseOperation(db1,"menu_items");
			for(int i=0 ; i< muneList.size() ; i++){
				List<String> urlList = dbOperation.find(new String[]{"url"}, "name=?", new String[]{muneList.get(i)}, context);
				// Takes the first matching row; a name with no row gives an empty result, and
				// get(0) then throws IndexOutOfBoundsException.
				urlMap.put(i, urlList.get(0));                                                         
			}
			System.out.println("//////////////urlMapping>>>>" +urlMap);
			return urlMap;
		}
		

		/**
		 * Moves the indicator from befPosition to the left edge of v and returns that edge, which
		 * the caller passes back as befPosition next time.
		 */
		public static int changeScrollbarPosition(int befPosition,View v,ImageView imageView){
			int currPosition = v.getLeft();
			
			// Resizes the indicator to the new tab's width and keeps it pinned to the parent's
			// bottom.
			RelativeLayout.LayoutParams imageViewPrams = new RelativeLayout.LayoutParams(v.getWidth(),
			imageView.getHeight());
			imageViewPrams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			// Horizontal-only slide over 200 ms; fill-after holds the indicator at the end
			// position once the animation finishes.
			Animation animation = new TranslateAnimation(befPosition, currPosition,0,0);
			animation.setFillAfter(true);// True:图片停在动画结束位置
			animation.setDuration(200);
			imageView.startAnimation(animation); //开始上面方向的动画
			imageView.setLayoutParams(imageViewPrams);
			return currPosition;
		}
		
		/**
		 * 获取应用信息
		 * @param param
		 * @return
		 */
		public static List<AppInfo> getApps(String param){
			List<AppInfo> someAppInfos = new ArrayList<>();
			// param is appended without URL encoding, so it must already be a valid query value.
			String getUrl = "http://app.portal.example/app/api/recommend?exculde="+param;
			try{
				URL url = new URL(getUrl);
				HttpURLConnection uRLConnection = (HttpURLConnection)url.openConnection();
				InputStream is = uRLConnection.getInputStream();   
				BufferedReader br=new BufferedReader(new InputStreamReader(is));   
				StringBuffer response =  new StringBuffer(); 
	            String readLine=null;   
	            while((readLine=br.readLine())!=null)
	                response.append(readLine); 
	            is.close();
	            br.close();                                
	            uRLConnection.disconnect();
	            // Expects a JSON array of objects with the keys read below; the String casts
	            // require those values to be JSON strings, so a numeric downloadnum throws.
	            JSONArray dataArray = new JSONArray(response.toString());
	            for (int i = 0; i < dataArray.length(); i++) {
	            	JSONObject appObj = dataArray.getJSONObject(i);
	            	AppInfo appInfo = new AppInfo();
	            	appInfo.setId(appObj.getInt("id"));
	            	appInfo.setNameString((String)appObj.get("name"));
	            	appInfo.setDesString((String)appObj.get("description"));
	            	appInfo.setDownloadUrl((String)appObj.get("url"));
	            	appInfo.setImgUrlString((String)appObj.get("image"));
	            	appInfo.setDownloaNum((String)appObj.get("downloadnum"));
	            	someAppInfos.add(appInfo);
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
			return someAppInfos;
		}
		
		/**
		 * 请求push内容
		 * @param param
		 * @return
		 */
		public static Map<String, String> getPush(String param){
			Map<String, String> pushMap = new HashMap<>();
			String getUrl = null;
			try {
				// The app name is URL-encoded as UTF-8 before going into the query.
				getUrl = "http://app.portal.example/app/api/getNotification?appname="+URLEncoder.encode(param, "utf-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			try{
				URL url = new URL(getUrl);
				HttpURLConnection uRLConnection = (HttpURLConnection)url.openConnection();
				uRLConnection.setRequestProperty("Accept-Charset", "utf-8");
				uRLConnection.setRequestProperty("contentType", "utf-8");
				InputStream is = uRLConnection.getInputStream();   
				BufferedReader br=new BufferedReader(new InputStreamReader(is));   
				StringBuffer response =  new StringBuffer(); 
	            String readLine=null;   
	            while((readLine=br.readLine())!=null)
	                response.append(readLine); 
	            is.close();
	            br.close();                                
	            uRLConnection.disconnect();
	            // Expects one JSON object carrying image, url and title strings; a missing key
	            // throws and lands in the catch.
	            JSONObject pushJsonObject = new JSONObject(response.toString());
	            pushMap.put("image", pushJsonObject.getString("image"));
	            pushMap.put("url", pushJsonObject.getString("url"));
	            pushMap.put("title", pushJsonObject.getString("title"));
			}catch (Exception e) {
				e.printStackTrace();
				// Failure returns null, not an empty map, so callers must null-check.
				pushMap = null;
			}
			return pushMap;
		}
		
		/**
		 * 提交评论
		 * @param param
		 * @return
		 */
		public static String postComment(Map<String, String> param){
			StringBuffer response = null;
			String getUrl = "http://app.portal.example/app/api/addComment";
			try{
				URL url = new URL(getUrl);
				HttpURLConnection uRLConnection = (HttpURLConnection)url.openConnection();
		        uRLConnection.setRequestMethod("POST");
		        uRLConnection.setDoOutput(true);
		        StringBuffer params = new StringBuffer();
		        // Builds a form body "appname=…&appver=…&content=…" with each value URL-encoded; a
		        // missing key makes encode throw, which the catch turns into an empty result.
		        params.append("appname") .append("=")
		              .append(URLEncoder.encode(param.get("appname"),"utf-8"))
		              .append("&")
		              .append("appver") .append("=")
		              .append( URLEncoder.encode(param.get("appver"),"utf-8"))
		              .append("&")
		              .append("content") .append("=")
		              .append(URLEncoder .encode(param.get("content"),"utf-8"));
		              Log.e("comm:result:", params.toString());
				// After URL encoding the body is plain ASCII, so the platform default charset of
				// getBytes does not alter it.
				byte[] bypes = params.toString().getBytes();
	            uRLConnection.getOutputStream().write(bypes);
				InputStream is = uRLConnection.getInputStream();   
				BufferedReader br=new BufferedReader(new InputStreamReader(is));   
				response =  new StringBuffer(); 
	            String readLine=null;   
	            while((readLine=br.readLine())!=null)
	                response.append(readLine); 
	            is.close();
	            br.close();                                
	            uRLConnection.disconnect();
	            Log.e("comm:result:", response.toString());
			}catch (Exception e) {
				e.printStackTrace();
			}
			// Returns the raw response text, or "" when the request failed before a response was
			// read.
			return response == null ? "" : response.toString();
		}
		
		/**
		 * 检查网络连接状态
		 */
		public static int checkNetwork(Application application,Context mContext) {
			State mobilestate = null;
			State wifistate = null;
			ConnectivityManager conMan = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
			//modile
			try {
				// getNetworkInfo can return null on devices without that network type; the
				// resulting exception is caught and the state stays null, counting as
				// disconnected.
				mobilestate = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState(); // 3G
			} catch (Exception e) {
				e.printStackTrace();
			}
			//wifi
			try {
				wifistate = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState(); // wifi
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Codes: 1 mobile only, 2 Wi-Fi only, 3 both connected, 4 neither. E.g. Wi-Fi
			// connected and mobile null gives 2.
			if (wifistate == State.CONNECTED || mobilestate == State.CONNECTED) {
				if (mobilestate == State.CONNECTED && wifistate == State.CONNECTED) {
					return 3;//wifi、gprs都处于连接状态
				} else if (mobilestate == State.CONNECTED) {
					return 1;//gprs处于连接状态
				} else {
					return 2;//wifi处于连接状态
				}
			} else {
				return 4;// 网络未连接
			}
		}
		}
