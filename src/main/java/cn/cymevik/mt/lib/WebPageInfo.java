/*
 * Downloads an HTML page when constructed and pulls pieces out of it with regular expressions. The
 * constructor stores the whole page as one line in content and swallows any failure, leaving
 * content as "". getBody cuts out the article region, widens embedded video frames, records the
 * pagination text and wraps the result in a page that loads local asset CSS and JS. getTitle,
 * getPictureConten and getImageUrl each re-read content independently. endReq is a separate static
 * JSON GET helper that touches no instance state.
 */
package cn.cymevik.mt.lib;

import android.text.Html;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebPageInfo {
	/**
	 * Milliseconds, used by endReq for both the connect timeout and the socket read timeout.
	 */
	private static final int MAX_TIMEOUT = 35000;
	/**
	 * Public and static, so a change affects every later download by getPageContent on any
	 * instance.
	 */
	public static String encoding = "gb2312";
	private String body = "";
	private List<String[]> imagList;
	private String content = "";
	/**
	 * Pagination text split on "/". It stays null until getBody finds the pagination div.
	 */
	private	String[] pageCount;
	private String pageIndex;
	/**
	 * Static, so each construction overwrites the URL shared by all instances.
	 */
	private static String urlStr;

	/**
	 * Leaves content as "", so the regex extractors find nothing and getImageUrl hits a JSON parse
	 * error that it catches.
	 */
	public WebPageInfo() {
	}

	/**
	 * Blocks the calling thread until the download finishes or fails. Any exception is discarded
	 * and content stays "".
	 */
	public WebPageInfo(String url) {
		urlStr = url;
		try {
			this.content = getPageContent(urlStr);
		} catch (Exception e) {
		}
	}

	/**
	 * Null until getBody has run on a page containing the pagination div.
	 */
	public String[] getPageCount() {
		return pageCount;
	}

	public String getContent() {
		return content;
	}

	/**
	 * Set as a side effect of getBody, like pageCount.
	 */
	public String getPageIndex() {
		return pageIndex;
	}

	public void setPageIndex(String pageIndex) {
		this.pageIndex = pageIndex;
	}

	public void setPageCount(String pageCount) {
		// Html.fromHtml drops the tags and keeps the visible text, so text such as "2/5" splits
		// into {"2", "5"}.
		String pageCountTmp = Html.fromHtml(pageCount).toString();
		System.out.println("+++++++++++pageCount=" + pageCountTmp);
		String[] splintPageCount = pageCountTmp.split("/");
		System.out.println("/////////////////////setPageCount="+splintPageCount);
		this.pageCount = splintPageCount;
	}

	/**
	 * 请求JSON接口，并按comment的类型取出对应的值
	 * @param url
	 * @param key
	 * @param comment
	 * @return
	 */
	public static String endReq(String url, String key, String comment) {
		// Returns null when the status is not 200, when comment is none of "data", "comment" or
		// "replayNum", or when any caught error occurs. comment must be non-null, because equals
		// is called on it outside any matching catch.
		String strResult = null;
		StringBuffer sbf = new StringBuffer();
		HttpGet httpRequest = new HttpGet(url);
		httpRequest.addHeader("Content-Type", "application/json");
		InputStream in = null;
		DefaultHttpClient httpClient = null;
		try {
			// A new client is built on each call and shut down in the finally block, so no
			// connections are reused between calls.
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setSoTimeout(httpParameters, MAX_TIMEOUT);
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					MAX_TIMEOUT);
			httpClient = new DefaultHttpClient(httpParameters);

			HttpResponse httpResonse = httpClient.execute(httpRequest);

			if (httpResonse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				in = httpResonse.getEntity().getContent();

				BufferedReader reader = new BufferedReader(new InputStreamReader(
						in, "utf-8"));

				String line = reader.readLine();
				while (line != null) {
					sbf.append(line);
					line = reader.readLine();
				}
				String result = sbf.toString();

				// "data" returns the integer field key of the nested "data" object as a decimal
				// string, e.g. {"data":{"n":3}} with key "n" gives "3". A missing or non-numeric
				// field throws JSONException, so null is returned.
				if (comment.equals("data")) {
					JSONObject json = new JSONObject(result);
					json = json.getJSONObject("data");
					strResult = String.valueOf(json.getInt(key));
					if (strResult == null) {
						strResult = "0";
					}
				} else if (comment.equals("comment")) {
					JSONObject json = new JSONObject(result);
					strResult = json.getString(key);
				} else if (comment.equals("replayNum")) {
					JSONObject json = new JSONObject(result);
					json = json.getJSONObject("data");
					strResult = json.toString();
				}

			}
		} catch (OutOfMemoryError e) {
			// An OutOfMemoryError while reading is absorbed, a collection is requested, and null
			// is returned.
			System.gc();
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
		return strResult;
	}

	public String getBody() {
		// Recomputed from content on every call. It also refreshes pageCount and pageIndex.
		body = getBody(content);
		return body;
	}

	public List<String[]> getImagList() {
		// Reparses content on every call and replaces the imagList field.
		return getPictureConten();
	}

	/**
	 * Lines are joined with no separator, so the whole page is one line and the non-DOTALL ".*?"
	 * patterns below can span what were line breaks. MalformedURLException and other
	 * IOExceptions, such as a read that fails partway, are thrown, so no cut page is returned.
	 * Other failures return whatever text was read before the error, possibly "".
	 */
	private String getPageContent(String pageURL) throws IOException {
		StringBuffer sb = new StringBuffer();
		BufferedReader in = null;
		try {
			URL url = new URL(pageURL);
			in = new BufferedReader(new InputStreamReader(
					url.openStream(), encoding));
			String tempString;
			while ((tempString = in.readLine()) != null) {
				sb.append(tempString);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			System.gc();
			e.printStackTrace();
		} catch (MalformedURLException me) {
			throw me;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return sb.toString();
	}

	private String getBody(String content) {

		// The lookahead stops just before the first page-number div after the title div and does
		// not include it.
		String bodyTable = "<div class=\"title\">.*?(?=<div id=\"page-number\">)";
		// Lazy, so the match ends at the first "</div>". Any nested div inside the pagination
		// block cuts it short.
		String pageCountTable = "<div class=\"page page1\">.*?</div>";
		String bodyTite = "style=\"width:480px;height:400px;\"";
		String iframe = "<iframe.*?src";
		Pattern bodyTP = Pattern.compile(bodyTable);
		Pattern pageCountP = Pattern.compile(pageCountTable);
		Pattern bodyTitleP = Pattern.compile(bodyTite);
		Pattern iframeP = Pattern.compile(iframe);

		Matcher bodyTM = bodyTP.matcher(content);
		// Searches the full page, not the cut body, for the pagination block.
		Matcher pageCountM = pageCountP.matcher(content);
		// On no match, body starts from "", so a second call does not wrap the last result again.
		if (bodyTM.find()) {
			body = bodyTM.group();
		} else {
			body = "";
		}

		Matcher bodyTitleM = bodyTitleP.matcher(body);
		// The two rewrites are exclusive. If the fixed 480x400 style appears, iframes are left
		// unchanged. Otherwise each "<iframe ... src" prefix, including any attributes before src,
		// is replaced by fixed full-width attributes.
		if (bodyTitleM.find()) {
			body = bodyTitleM.replaceAll("style=\"width:100%;height:400px;\"");
		} else {
			Matcher iframeM = iframeP.matcher(body);
			if (iframeM.find()) {
				body = iframeM
						.replaceAll("<iframe  width=\"100%\"  height=\"420\" frameborder=\"0\" allowfullscreen=\"\"  src");
			}
		}
		if (pageCountM.find()) {
			String pageCount = pageCountM.group();
			this.setPageCount(pageCount);
			// pageIndex keeps the whole tag-free text, e.g. "2/5", while pageCount holds its split
			// pieces.
			this.setPageIndex(Html.fromHtml(pageCount).toString());
		}

		body = "<html><body><link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/page.min.css\">"
				+ body
				+ "<script language=\"javascript\" type=\"text/javascript\" src=\"file:///android_asset/common.js\"></script></body></html>";

		System.out.println("/////////////body=" + body);
		return body;
	}

	public String getTitle() {
		return getTitle(content);
	}

	/**
	 * Receives the whole page, not the body. It takes the first title div up to its first
	 * "</div>", then the first h1 inside that, so `<div class="title"><h1>A</h1></div>` gives "A".
	 * It returns null if either step fails.
	 */
	private String getTitle(String body) {
		String regex = "<div class=\"title\">(.*?)</div>";
		String secRegx = "<h1>(.*?)</h1>";
		String title = null;
		Pattern p = Pattern.compile(regex);
		Pattern secP = Pattern.compile(secRegx);
		Matcher m = p.matcher(body);
		if (m.find()) {
			String ma = m.group(1);
			m = secP.matcher(ma);
			if (m.find()) {
				title = m.group(1);
			}
		}
		return title;
	}

	public List<String> getImageUrl() throws IOException {
		// Treats content as JSON. Entry 0 is the "title" string, followed by each "img" entry
		// prefixed with a fixed image host. On a JSONException it returns whatever entries were
		// added before the error.
		List<String> imagList = new ArrayList<String>();
		JSONObject jb;
		try {
			if (content != null) {
				jb = new JSONObject(content);
				String title = (String) jb.get("title");
				imagList.add(title);
				System.out.println("=====title====");
				JSONArray jArray = (JSONArray) jb.get("img");
				for (int i = 0; i < jArray.length(); i++) {
					imagList.add("http://i2.img.gallery.example/"
							+ jArray.getString(i));
				}
				System.out.println("=====img====");
			}else{
				imagList=null;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return imagList;
	}

	public List<String[]> getPictureConten() {
		imagList = new ArrayList<String[]>();
		String imageMessage=null;
		// Because content is one line and both groups are greedy, a match runs from the first
		// hidden textarea to the last "</textarea" in the page. The trailing "?" makes the final
		// ">" optional. The loop keeps only the last match.
		String imageMessageregex = "<textarea class=\"hidden\"(.*)>(.*)</textarea>?";
		String paragraphRegex="<p>.*?</p>";
		String imageRegex="<i title=\"img\">.*?</i>";
		Pattern imageMessageP = Pattern.compile(imageMessageregex);
		Pattern PragraphP=Pattern.compile(paragraphRegex);
		Pattern imageP=Pattern.compile(imageRegex);
		Matcher imageMessageM = imageMessageP.matcher(content);
		while (imageMessageM.find()) {
			 imageMessage = imageMessageM.group();
			 System.out.println("============imageMessage===="+imageMessage);
		}
		if(imageMessage!=null){
			Matcher paragraphM=PragraphP.matcher(imageMessage);//paragraph
			Matcher imageM=imageP.matcher(imageMessage);//image
		    // Images and paragraphs are paired by order using two independent matchers. With 3
		    // image tags and 2 paragraphs, the third entry is {imageTag, null}.
		    while(imageM.find()){
		    	String [] ImageFullText=new String[2];
		    	ImageFullText[0]=imageM.group();
		    	System.out.println("image="+ImageFullText[0]);
		    	if(paragraphM.find()){
		    		ImageFullText[1]=paragraphM.group();
		    	}
		    	imagList.add(ImageFullText);
		    }
		}
    
		return imagList;
	}
}
