/*
 * Collects the app's remote feed and API addresses, local cache paths and mutable process-wide
 * flags as static members. The local paths are computed once when the class loads, from
 * CommonFunction.getSDPath() plus the package name. The non-final flags and the isLoadXml map are
 * plain statics that any code in the process can read or write. getItemList supplies labelled feed
 * addresses in pairs.
 */
package cn.cymevik.mt.util;

import android.webkit.WebSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UrlConst {

    public static boolean isHasNet;

    public static final int CACHE_SIZE=100;

	public static boolean clearManeyCache=true;
    public static final int FREE_SD_SPACE_NEEDED_TO_CACHE=10;

    /**
     * These query strings end with an empty parameter, so callers append the id or app name
     * directly to the constant.
     */
    public static final	String URL_COMMENT="http://comment.gameportal.example/index.php?c=interface_app&m=work&aid=";
    public static final	String URL_ID="http://comment.gameportal.example/index.php?c=interface_app&m=get_info&aid=";
    
    public static final String URL_FLASH="http://common.gameportal.example/app/mt/flash.xml";
    public static final String URL_ACTIVITY="http://common.gameportal.example/app/mt/news.xml";
    public static final String URL_EQUIP="http://common.gameportal.example/app/mt/pic.xml";
    public static final String URL_VIDEO="http://common.gameportal.example/app/mt/vidio.xml";
    public static final String URL_ROOKIE="http://common.gameportal.example/app/mt/date.xml";
    public static final String URL_IMAGE="http://xyq.gameportal.example/rss/imageset.xml";
    public static final  String URL_NEWS_FOCUS="http://common.gameportal.example/app/mt/jiaodianguanzhu.xml";
    public static final String URL_Push="http://app.gameportal.example/app/api/getNotification?appname=";
    public static final String URL_App="http://app.gameportal.example/app/api/recommend?exculde=";
    public static final String URL_Comm="http://app.gameportal.example/app/api/addComment";

	public static final String PACKNAME="cn.cymevik.mt";
    /**
     * Evaluated once at class initialization, so a storage path that changes afterwards is not
     * reflected in any of these paths.
     */
    public static String listPicPath=CommonFunction.getSDPath()+ "/" + PACKNAME +"/pictures/listPic/";
    public static String CachePath=CommonFunction.getSDPath()+ "/" + PACKNAME +"/";
    public static  String xmlPath=CommonFunction.getSDPath()+ "/" + PACKNAME +"/xmlFile/";
    public static  String contentPath=CommonFunction.getSDPath()+ "/" + PACKNAME +"/ContentFile/";
    /**
     * Unlike its neighbours, this is a remote address, not a local path, and it is not final.
     */
    public static   String updatePath="http://appdown.gameportal.example/m3guo/update_msg.xml";
    public static String saveAppPath=CommonFunction.getSDPath()+"/"+PACKNAME+"/"+"yzz_app.apk";
    public static String recommendAppPath=CommonFunction.getSDPath()+"/"+PACKNAME+"/"+"/recommend/";

    /**
     * Ordered smallest to largest, so an index from 0 to 3 selects a WebView text size.
     */
    public static final	 WebSettings.TextSize[] FONT_SIZES = {WebSettings.TextSize.SMALLER,WebSettings.TextSize.NORMAL,
    	      WebSettings.TextSize.LARGER,  WebSettings.TextSize.LARGEST};

	public static String Number_of_comments="http://comment.gameportal.example/index.php?c=interface_cms&m=work&id=";

	 public static boolean isFlashClickDown=false;
	 public static boolean isFoucusNewsLoad=false;
	 
	 public static boolean isFirstRun=true;
	 
	 public static HashMap<Integer, Integer> isLoadXml=new HashMap<Integer, Integer>();
	 

	 
	 /**
	  * An XHTML 1.0 Transitional doctype for placing in front of assembled HTML.
	  */
	 public static final String htmlHead ="<!DOCTYPE html PUBLIC '-//W3C//DTD XHTML 1.0 Transitional//EN' "+
			           "'http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd'>"; 

	 
	 /**
	  * Builds a new list on each call with labels and feed URLs alternating. Index 2k is a label
	  * and 2k+1 its feed, so the six entries form three pairs, and (0,1) is the first.
	  */
	 public static List<String> getItemList() {
			List<String> listItem = new ArrayList<String>();
			listItem.add("经验");
			listItem.add("http://common.gameportal.example/app/mt/jy.xml");
			listItem.add("副本");
			listItem.add("http://common.gameportal.example/app/mt/fb.xml");
			listItem.add("日常");
			listItem.add("http://common.gameportal.example/app/mt/job.xml");
			return listItem;
		}
	 
}
