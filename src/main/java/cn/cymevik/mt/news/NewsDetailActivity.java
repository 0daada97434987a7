/*
 * Shows one news article in a WebView, loads its pages in the background and lets the reader page
 * through it, switch to the full text, share it or open its comments. Each load runs a MyTask,
 * which builds a WebPageInfo from a URL off the UI thread, keeps it in the static wpi and then
 * hands the page body to the WebView with paging state updated. ChangePageListener and the share
 * dialog read wpi, so they depend on a load having finished first. DetailHandler is registered in
 * MyApp and turns numbered messages into UI work (progress, error toast, reply count). Comment
 * requests are signed with a timestamp and sign computed once, when the class loads.
 */
package cn.cymevik.mt.news;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.cymevik.mt.R;
import cn.cymevik.mt.lib.ListItemAdapter;
import cn.cymevik.mt.lib.MyApp;
import cn.cymevik.mt.lib.WebPageInfo;
import cn.cymevik.mt.set.AppSettingActivity;
import cn.cymevik.mt.util.CommonFunction;
import cn.cymevik.mt.util.MD5;
import cn.cymevik.mt.util.UrlConst;

import com.baidu.mobstat.StatService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.NoSuchAlgorithmException;

public class NewsDetailActivity extends Activity implements OnTouchListener {
	private WebSettings settings;
	private WebView webView;
	/**
	 * Extras of the latest intent that created this screen, replaced on each onCreate.
	 */
	public static Bundle bundle;
	private String content_url;
	private RelativeLayout parent;
	final Activity activity = this;
	private int tid;
	private static String aid;
	/**
	 * 最后显示的页面及其地址，onPause清空页面后onResume再显示它
	 */
	private String body;
	/**
	 * Base URL for body, so relative links still resolve when onResume reloads the page.
	 */
	private String bodyUrl;
	private MyTask task;
	private int replyNum;
	private RelativeLayout isTopShow;
	private ImageButton backButton;
	private ImageButton function;
	private Button transition;
	/**
	 * pageIndex页数标记
	 */
	private TextView pageIndex;
	/**
	 * Page info from the latest load, set in doInBackground and read by the paging buttons, the
	 * share dialog and onPostExecute.
	 */
	private static WebPageInfo wpi;
	/**
	 * 上一页
	 */
	private Button previousPage;
	/**
	 * 下一页
	 */
	private Button nextPage;
	/**
	 * 查看全文
	 */
	private Button lookALL;
	/**
	 * 第一次访问页面
	 */
	private static boolean isOne = true;
	/**
	 * 点击该按钮代表已经全文阅读了
	 */
	private static boolean isLookInAll = false;
	/**
	 * 页面链接标记
	 */
	private static String wherePage;
	/**
	 * 跟贴评论按钮
	 */
	private Button tiecount;

	private DetailHandler detailHandler;
	/**
	 * Static initializers run in source order, so this key and currentTime must stay above sign,
	 * which getMD5 builds from both.
	 */
	private static String mobile_app_key = "YOUR_MOBILE_APP_KEY";
	/**
	 * Seconds since the epoch, fixed once per process at class load, so every request and the
	 * comment screen share one timestamp.
	 */
	public static long currentTime = System.currentTimeMillis() / 1000;
	public static String sign = getMD5();
	private String url;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The platform requires window features to be requested before setContentView.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.layout_newscontent);

		detailHandler = new DetailHandler();
		// Other code reaches this screen through MyApp, so the newest instance's handler replaces
		// any older one.
		MyApp.setDetailHandler(detailHandler);
		// Only the first screen ever opened shows the progress dialog here; later loads show it
		// from doInBackground instead.
		if (isOne) {
			detailHandler.sendEmptyMessage(4);
		}
		parent = (RelativeLayout) findViewById(R.id.newsContent);
		webView = (WebView) findViewById(R.id.webView);
		settings = webView.getSettings();

		bundle = this.getIntent().getExtras();
		// Both extras are required: a missing content_url makes the load and the page URL
		// arithmetic fail.
		content_url = bundle.getString("content_url");
		aid = bundle.getString("aid");
		webView.setOnTouchListener(this);
		//初始化WebView WebSettings
		inintWebView();
		task = new MyTask();
		task.execute(content_url, null, null);
		new Thread() {
			public void run() {
				transition = (Button) findViewById(R.id.transition);
				news_footer = (RelativeLayout) findViewById(R.id.news_footer);
				pageIndex = (TextView) findViewById(R.id.page_index);
				lookALL = (Button) findViewById(R.id.look_all);
				isTopShow = (RelativeLayout) findViewById(R.id.news_detail_layout_top);
				nextPage = (Button) findViewById(R.id.nextPage);
				previousPage = (Button) findViewById(R.id.previousPage);
				nextPage.setOnClickListener(new ChangePageListener());
				lookALL.setOnClickListener(new ChangePageListener());
				previousPage.setOnClickListener(new ChangePageListener());
				// 跟贴评论按钮
				tiecount = (Button) findViewById(R.id.tiecount);
				// Fetches the reply count over the network, then posts message 3 so the button
				// text is set through the handler.
				getreply_num();
				tiecount.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {
						moveToCommentActivity();
					}
				});
				backButton = (ImageButton) findViewById(R.id.btn_newscontent_back);
				function = (ImageButton) findViewById(R.id.function);
				function.setOnClickListener(selectOnClick);
				backButton.setOnClickListener(buttonListener);
			}
		}.start();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// The single item needs no id, because onMenuItemSelected opens the font-size dialog
		// whatever item is chosen.
		menu.add(R.string.wordSize);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		CommonFunction
				.createWordSizeDialog(settings, UrlConst.FONT_SIZES, this);
		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * 点击跟贴评论按钮以及向左滑动屏幕跳转到评论页面
	 * */
	private void moveToCommentActivity() {
		// The tid is looked up on a worker thread, off the UI thread. The comment page is then
		// opened on the UI thread, only when a nonzero tid is known. The timestamp is narrowed to
		// int for the extras.
		new Thread() {
			public void run() {
				final int tid = getNews_Tid();
				runOnUiThread(new Runnable() {
					public void run() {
						if (tid != 0) {
							String commentUrl = "http://comment.news-portal.example/index.php?c=interface_app&m=work&aid="
									+ NewsDetailActivity.aid
									+ "&time="
									+ NewsDetailActivity.currentTime
									+ "&sign=" + NewsDetailActivity.sign;
							Intent intent = new Intent(NewsDetailActivity.this, CommentActivity.class);
							Bundle b = new Bundle();
							b.putInt("tid", tid);
							b.putInt("timeStamp", (int) NewsDetailActivity.currentTime);
							b.putString("sign", NewsDetailActivity.sign);
							b.putString("commentUrl", commentUrl);
							intent.putExtras(b);
							startActivity(intent);
							overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
						}
					}
				});
			}
		}.start();
	}

	// 获取跟贴评论数
	private void getreply_num() {
		// Stored in the field so getNews_Tid can reuse the same signed request URL.
		url = "http://comment.news-portal.example/index.php?c=interface_app&m=get_info&aid="
				+ aid + "&sign=" + sign + "&time=" + currentTime;
		String value = WebPageInfo.endReq(url, "reply_num", "data");
		if (value == null) {
			// A missing count shows as zero, e.g. "0跟帖".
			value = "0";
		}
		replyNum = Integer.parseInt(value);
		detailHandler.sendEmptyMessage(3);
	}

	// 获取tid的值
	private int getNews_Tid() {
		// run() is called rather than start(), so the request executes on the calling thread (the
		// worker of moveToCommentActivity). The tid field is set before the return below reads it.
		new Thread() {
			public void run() {
				if (url == null) {
					url = "http://comment.news-portal.example/index.php?c=interface_app&m=get_info&aid="
							+ NewsDetailActivity.aid
							+ "&sign="
							+ NewsDetailActivity.sign
							+ "&time="
							+ NewsDetailActivity.currentTime;
				}
				final String str_tid = WebPageInfo.endReq(url, "tid", "data");
				if (str_tid == null) {
					detailHandler.sendEmptyMessage(5);
					tid = 0;
				} else {
					tid = Integer.parseInt(str_tid);
				}
			}
		}.run();
		return tid;
	}

	/**
	 * Hashes the timestamp, then hashes that hex digest with the app key appended. If MD5 is not
	 * available, the result is null.
	 */
	private static String getMD5() {
		String str = null;
		try {
			str = MD5.mD5(String.valueOf(currentTime));
			str = MD5.mD5(str + mobile_app_key);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return str;
	}

	/**
	 * 设置webView的lisitener等参数
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void inintWebView() {
		settings.setRenderPriority(RenderPriority.HIGH);
		// Pages are always refetched, never served from the WebView cache.
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setJavaScriptEnabled(true);
		settings.setDefaultTextEncodingName("UTF-8");
		settings.setJavaScriptCanOpenWindowsAutomatically(true);

		webView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// Even counts hide the header, footer and transition button, and odd counts show
				// them again, so each long press toggles.
				if ((clickCount++) % 2 == 0) {
					news_footer.setVisibility(View.GONE);
					isTopShow.setVisibility(View.GONE);
					transition.setVisibility(View.GONE);
				} else {
					news_footer.setVisibility(View.VISIBLE);
					isTopShow.setVisibility(View.VISIBLE);
					transition.setVisibility(View.VISIBLE);
					System.out
							.println("/////////////////visible//////////////////////");
				}
				// Returning false leaves the long press for the WebView's own handling.
				return false;
			}
		});

		webView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int newProgress) {
				// Runs once loading reaches 100%. It tells the page's judgeFunction whether the
				// Wi-Fi setting is on and passes the escaped article URL.
				if (newProgress >= 100) {
					if (AppSettingActivity.isWifyUse) {
						webView.loadUrl("javascript:judgeFunction('true',"
								+ "'" + escapeJsString(content_url) + "')");
					} else {
						webView.loadUrl("javascript:judgeFunction('false',"
								+ "'" + escapeJsString(content_url) + "')");
					}
					// The page's top mark is removed in full-text mode or when the page has no
					// page index.
					if (isLookInAll || wherePage == null) {
						System.out
								.println("/////////////delete top back//////////////");
						webView.loadUrl("javascript:deleteTopMark()");
					}
					if (CommonFunction.pDialog != null) {
						CommonFunction.pDialog.cancel();
					}
				}
			}
		});
	}

	/**
	 * 将字符串转为可放入JavaScript单引号字符串中的形式
	 */
	private static String escapeJsString(String value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c < 128 && (Character.isLetterOrDigit(c) || "/:._-?=&".indexOf(c) >= 0)) {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}

	protected void onPause() {
		super.onPause();
		// The page is blanked while paused; body and bodyUrl keep it so onResume can show it
		// again.
		webView.loadUrl("about:blank");
		webView.pauseTimers();
		// WebView's onPause is looked up by name and invoked through reflection.
		callHiddenWebViewMethod("onPause");
		StatService.onPause(this);
	}

	protected void onResume() {
		super.onResume();
		// Leaving the screen drops full-text mode; the next onPostExecute turns it back on if the
		// page has no index.
		isLookInAll = false;
		if (webView != null) {
			webView.resumeTimers();
			callHiddenWebViewMethod("onResume");
			// onPause blanked the page, so the page last shown is loaded again.
			if (body != null) {
				webView.loadDataWithBaseURL(bodyUrl, body, "text/html", "UTF-8", null);
			}
		}
		StatService.onResume(this);
	}

	protected void onStop() {
		super.onStop();
		// Pauses again in case the screen stops without a fresh pause.
		webView.pauseTimers();
		callHiddenWebViewMethod("onPause");
	}

	protected void onDestroy() {
		super.onDestroy();
		// The shared registry lets go of this finished screen's handler.
		MyApp.setDetailHandler(null);
	}

	public void onBackPressed() {
		returnBack();
	}

	private float moveStartX;
	private float moveStartY;
	private float distentX;
	private float distentY;

	/**
	 * 长按次数，用于切换顶部和底部栏的显示
	 * */
	private int clickCount = 0;

	public boolean onTouch(View view, MotionEvent event) {

		// Masking removes the pointer index bits, so multi-touch DOWN/UP variants fall to default.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {

		case MotionEvent.ACTION_DOWN:
			moveStartX = event.getX();
			moveStartY = event.getY();
			distentX = 0;
			distentY = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			distentX = event.getX() - moveStartX;
			distentY = event.getY() - moveStartY;
			break;
		case MotionEvent.ACTION_UP:
			// A horizontal swipe needs more than 150 px along X and under 100 px of vertical
			// drift. Rightward goes back and leftward opens comments. The distances from this
			// touch's last MOVE are used; a tap without one has none.
			distentY = Math.abs(distentY);
			if (distentX > 150 && distentY < 100) {
				// 向右滑动返回
				returnBack();
			} else if (distentX < -150 && distentY < 100) {
				// 向左滑动进入评论
				moveToCommentActivity();
			}
			break;
		default:
			break;
		}
		// The touch is never consumed, so the WebView still scrolls and handles clicks.
		return false;
	}

	private OnClickListener selectOnClick = new OnClickListener() {
		@Override
		public void onClick(View v) {

			// Builds a list dialog; ListItemAdapter in mode 1 supplies the rows for this screen,
			// with access to the WebView settings.
			AlertDialog.Builder builder = new AlertDialog.Builder(
					NewsDetailActivity.this);
			// 1 表示来自新闻详情页
			ListItemAdapter adapter = new ListItemAdapter(
					NewsDetailActivity.this,
					1, settings);
			DialogInterface.OnClickListener doalogCliclListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Row 0 does nothing here; any other row shares the article.
					if (which != 0) {
						String shareMsg = "我叫mt手游通新闻："
								+ "《"
								+ Html.fromHtml(wpi.getTitle())
								+ "》_详情请看："
								+ content_url;
						shareMsg = shareMsg.replace("\n", "");
						CommonFunction
								.shareSDKShow(false, null,
										shareMsg, null,
										NewsDetailActivity.this);
					}
				}
			};
			builder.setAdapter(adapter, doalogCliclListener);
			AlertDialog dialog = builder.create();

			dialog.show();
			// 点击对话框外部可以关闭对话框
			dialog.setCanceledOnTouchOutside(true);
		}
	};

	/**
	 * 返回按钮的点击监听
	 * */
	private OnClickListener buttonListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.btn_newscontent_back) {
				returnBack();
			}
		}
	};

	private RelativeLayout news_footer;

	private void returnBack() {
		// A running load is cancelled so its onPostExecute cannot touch the closed screen.
		if (task.getStatus().equals(AsyncTask.Status.RUNNING)) {
			task.cancel(true);
		}
		setResult(RESULT_OK);
		finish();
		// Slides the screen out to the right, the reverse of how the comment screen enters.
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		setResult(RESULT_CANCELED);
	}

	/**
	 * 通过反射调用WebView中隐藏的方法
	 * 
	 * @param name
	 */
	private void callHiddenWebViewMethod(String name) {
		if (webView != null) {
			Method method;
			try {
				// Only public no-argument methods are found. If one is missing, the failure is
				// logged and the call does nothing.
				method = WebView.class.getMethod(name);

				method.invoke(webView);
			} catch (NoSuchMethodException e) {
				Log.i("No such method: " + name, e.toString());
			} catch (IllegalAccessException e) {
				Log.i("Illegal Access: " + name, e.toString());
			} catch (InvocationTargetException e) {
				Log.d("Invocation Target Exception: " + name, e.toString());
			}
		}
	}

	/***
	 * 点击后点击查看全文和上一页下一页的按钮进行相应的操作
	 */
	private class ChangePageListener implements View.OnClickListener {

		public void onClick(View v) {
			// The current and last page labels of the loaded page, or null when the page gave
			// none.
			String[] pageCount = wpi.getPageCount();
			if (v.getId() == R.id.look_all) {

				if (!isLookInAll) {
					// Cuts the 6-char ".shtml" suffix. For example "n/123.shtml" becomes "n/123",
					// and the full text is then "n/123_all.shtml".
					String allNewsUrl = content_url.substring(0,
							content_url.length() - 6);
					allNewsUrl = allNewsUrl + "_all.shtml";
					// 加载全文内容
					new MyTask().execute(allNewsUrl, null, null);
					isLookInAll = true;
				} else {
					System.out
							.println("////////////webView 回到顶部////////////");
					webView.scrollTo(0, 0);
				}
				return;
			} else if (pageCount != null) {
				// Drops every char but digits and dots. A label such as "第2页" becomes "2".
				String pageCurrent_int = pageCount[0].replaceAll("[^0-9.]", "");
				String pageMax_int = pageCount[1].replaceAll("[^0-9.]", "");
				int currentPage = Integer.parseInt(pageCurrent_int);
				int page_Max = Integer.parseInt(pageMax_int);
				System.out.println("==========pageCount========="
						+ pageCount[0] + "---" + pageCount[1]);
				if (v.getId() == R.id.nextPage) {
					// On the last page a toast is shown. Otherwise, with page 2 of 5, the next URL
					// is "n/123_3.shtml".
					if (currentPage == page_Max) {
						Toast.makeText(NewsDetailActivity.this, "已经是最后一页了！",
								Toast.LENGTH_LONG).show();
					} else {
						String nextUrl = content_url.substring(0,
								content_url.length() - 6);
						nextUrl = nextUrl + "_" + (currentPage + 1)
								+ ".shtml";
						new MyTask().execute(nextUrl, null, null);
						isLookInAll = false;
						System.out.println("\\\\\\\\\\\\\\nextUrl=" + nextUrl);
					}
				}

				if (v.getId() == R.id.previousPage) {
					if (currentPage == 1) {
						Toast.makeText(NewsDetailActivity.this, "已经是第一页了！",
								Toast.LENGTH_LONG).show();
					} else if (currentPage == 2) {
						// Page 1 has no number suffix, so going back from page 2 reloads
						// content_url itself.
						new MyTask().execute(content_url, null, null);
						isLookInAll = false;
					} else {
						// From page 3 or later the suffix is the current page minus one, e.g. page
						// 3 becomes "n/123_2.shtml".
						String nextUrl = content_url.substring(0,
								content_url.length() - 6);
						nextUrl = nextUrl + "_" + (currentPage - 1)
								+ ".shtml";
						new MyTask().execute(nextUrl, null, null);
						isLookInAll = false;
					}
				}
				return;
			} else {
				Toast.makeText(NewsDetailActivity.this, "页面获取失败！",
						Toast.LENGTH_LONG).show();
			}

		}
	}

	/**
	 * Loads one URL. The first argument is the page URL. The second, when not null, replaces aid;
	 * the calls shown pass null.
	 */
	public class MyTask extends AsyncTask<Object, String, String> {
		private String url;

		protected String doInBackground(Object... arg) {
			url = (String) arg[0];
			// isOne is static, so only the first load in the process skips the progress dialog
			// here, because onCreate already showed it.
			if (!isOne) {
				detailHandler.sendEmptyMessage(4);
			} else {
				isOne = false;
			}
			if (arg[1] != null) {
				aid = (String) arg[1];
			}
			// The network fetch and parse happen in this constructor, on the background thread.
			wpi = new WebPageInfo(url);
			return wpi.getBody();
		}

		protected void onPostExecute(final String result) {

			// The body is loaded as data with the page URL as base, and kept so onResume can
			// restore it.
			webView.loadDataWithBaseURL(url, result, "text/html", "UTF-8", null);
			body = result;
			bodyUrl = url;

			System.out.println("////////////url = " + url + "//////////////////");
			wherePage = wpi.getPageIndex();

			// With no page index or in full-text mode, paging is switched off: the index is
			// cleared, the paging buttons are greyed out, and the look-all button now scrolls to
			// the top.
			if (isLookInAll || wherePage == null) {
				pageIndex.setText("");
				isLookInAll = true;
				lookALL.setText("回顶部");
				nextPage.setEnabled(false);
				previousPage.setEnabled(false);
				nextPage.setTextColor(Color.GRAY);
				previousPage.setTextColor(Color.GRAY);
				return;
			}
			pageIndex.setText(wherePage);
		}
	}

	/**
	 * Runs on the thread that created it, the UI thread in onCreate, so cases 3, 4 and 5 may touch
	 * views even when the messages come from worker threads.
	 */
	public class DetailHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle b;
			switch (msg.what) {
			// Sent before each load. The progress dialog is cancelled when the WebView reaches
			// 100%.
			case 4:
				CommonFunction.showProgress(NewsDetailActivity.this, true);
				break;

			// Sent when the tid lookup returns nothing.
			case 5:
				Toast.makeText(NewsDetailActivity.this, "获取文章信息失败",
						Toast.LENGTH_LONG).show();
				break;

			// Sent after getreply_num has stored the count.
			case 3:
				tiecount.setText(replyNum + "跟帖");
				break;

			// Refetches the reply count on request.
			case 1:
				getreply_num();
				break;
			// Reads a content_url string from the message data.
			case 2:
				b = msg.getData();
				String name = (String) b.get("content_url");
				break;
			}
		}
	}

}
