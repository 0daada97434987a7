/*
 * Shows an article's comments in a WebView and lets the user post a comment or reply to one.
 * onCreate reads the article id, comment URL, timestamp and sign from the intent extras, shows a
 * loading page in the ViewSwitcher, configures the WebView and then loads the first comments.
 * Scrolling near the bottom calls the page's get_more_comment script. The page reports back
 * through JavaScript alerts: an all-digit alert picks a comment to reply to and sets isPid, which
 * the submit button reads to choose between the reply script and the article-comment script. A
 * rightward swipe on the WebView finishes the activity.
 */
package cn.cymevik.mt.news;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import cn.cymevik.mt.R;
import cn.cymevik.mt.lib.ScrollListenerWebView;
import cn.cymevik.mt.util.CommonFunction;
import cn.cymevik.mt.util.UrlConst;

import com.baidu.mobstat.StatService;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

//底部 评论点击后的详细评论内容

public class CommentActivity extends Activity implements View.OnTouchListener{

	private ScrollListenerWebView webView;
	private WebSettings settings;
	private ViewSwitcher viewS;
	private EditText comment_edit;
	private Button submit;
	private String commentURL;
	/**
	 * isPid and newsPid are set together by onJsAlert and read by the submit handler; whenever
	 * isPid is true, newsPid holds digits only.
	 */
	private boolean isPid = false;
	private String newsPid;
	private int tid; //当前文章id
	/**
	 * timeStamp and sign are passed unchanged from the intent into every script call, both for
	 * loading more comments and for posting.
	 */
	private int timeStamp;
	private String sign;
	final Activity activity = this;
	private String data;
	
	@Override
	public void addContentView(View view, ViewGroup.LayoutParams params) {
		        super.addContentView(view, params);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_comment);
		
		// The launching intent must carry these extras; an int key that is absent reads as 0.
		Bundle bundle = this.getIntent().getExtras();
		
		tid = bundle.getInt("tid");
		commentURL = bundle.getString("commentUrl");
		timeStamp = bundle.getInt("timeStamp");
		sign = bundle.getString("sign");
		//////////////////////////控件////////////////////
		webView = (ScrollListenerWebView) findViewById(R.id.commentView);
		settings = webView.getSettings();
		viewS =(ViewSwitcher) findViewById(R.id.viewSwitcher2);
		//评论页加载页面
		View v  = getLayoutInflater().inflate(R.layout.layout_progress_page, null);
		// The progress page becomes the switcher's second child; showNext below displays it until
		// onProgressChanged reaches 100 and switches back to the comment view.
		viewS.addView(v);
		
		comment_edit = (EditText) findViewById(R.id.comment_edit);
		submit = (Button) findViewById(R.id.submit); 
		
		Onclick submitListener = new Onclick();
		submit.setOnClickListener(submitListener);
		
		webView.setOnTouchListener(this);
		
		viewS.showNext();
		// Settings and the chrome client are installed before the first loadUrl, so the alert and
		// progress callbacks already apply to that load.
		inintWebView();
		//加载webView（WebView只能在UI线程中使用）
		runOnUiThread(new MyThrean());
		/////////////////////////////////////////////////
	}
	
	/**
	 * Passed to runOnUiThread as a Runnable, so run executes on the UI thread rather than on a new
	 * thread.
	 */
	private class MyThrean extends Thread{

		float webViewScale;
		
		@SuppressWarnings("deprecation")
		public void run() {
			super.run();
			System.out.println("////////comment url = " + commentURL + "///////////");
			// The first request asks for five comments; num is appended with '&', so commentURL is
			// expected to carry a query string already.
			webView.loadUrl(commentURL + "&num=5");
			webView.setOnCustomScroolChangeListener(new ScrollListenerWebView.ScrollInterface() {
				@Override
				public void onSChanged(int l, int t, int oldl, int oldt) {
					// Triggers when the visible bottom, padded by 15 pixels, reaches the scaled
					// content height. Example: height 800 and scrollY 1200 give 2015, and content
					// height 1000 at scale 2.0 gives 2000, so more comments are requested. Every
					// scroll event past that point calls the script again.
					int webViewHeight = webView.getHeight();
					int webViewTop = webView.getScrollY();
					int webviewBottom = webViewTop + webViewHeight;
					webviewBottom = webviewBottom + 15;
					float contentH =  webView.getContentHeight()*webView.getScale();
					if(webviewBottom >= contentH){
						webView.loadUrl("javascript:get_more_comment(" + timeStamp +",'" + sign +"')");
					}
				}
			});
		}
	}
	
	private class Onclick implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// The box is cleared before sending, so the text survives only in message.
			String message = comment_edit.getText().toString();
			comment_edit.setText("");
			System.out.println("'''''''''''''''''message=" + message);
			// isPid is set only by a page alert made of digits alone. It is reset after one reply,
			// so the next submission goes to the article again.
			if(isPid){
				// The alert held only digits, so the whole text parses.
				int pid = Integer.parseInt(newsPid);
				webView.loadUrl("javascript:yzz_comment_reply(" +
						pid + "," + tid +"," + "'" + escapeJs(message) +
						"'," + timeStamp + ",'" + sign +"')");
				isPid = false;
			}else{
				webView.loadUrl("javascript:yzz_comment_arc_reply(" +
						tid +"," + "'" + escapeJs(message) + "'," + 
						timeStamp + ",'" +sign +"')");
			}
		}
	}
	
	// 转义评论内容，使其可以安全地放入js单引号字符串中
	private static String escapeJs(String text) {
		// Backslashes are escaped first, so the backslashes added for quotes and line breaks are
		// not doubled again.
		return text.replace("\\", "\\\\").replace("'", "\\'")
				.replace("\r", "\\r").replace("\n", "\\n");
	}
	
	private void inintWebView() {
		// Screens 720 pixels wide or more use FONT_SIZES[1], narrower ones FONT_SIZES[2], so the
		// array needs at least three entries.
		if(CommonFunction.getScreenW(this) >= 720){
			settings.setTextSize(UrlConst.FONT_SIZES[1]);
		}else{
			settings.setTextSize(UrlConst.FONT_SIZES[2]);
		}
		settings.setJavaScriptEnabled(true);//设置WebView属性，运行执行js脚本
		settings.setDefaultZoom(WebSettings.ZoomDensity.FAR);   //WebView自适应字体大小
		//////////////////////////设置进度条///////////////////////////////
		webView.setWebChromeClient(new WebChromeClient() {
			/*
			 * 用这个方法截取js返回的text
			 */
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				Pattern p;
				Matcher m;
				p = Pattern.compile("[0-9]+");
				m = p.matcher(message);
				// An alert made of digits alone is the id of the comment being replied to (the
				// page's reply links alert it). Other alerts, digits in the text or not, are shown as
				// a toast instead.
				if(m.matches()){
					newsPid = message;
					isPid = true;
					Log.i("NewsPid--------", newsPid);
					comment_edit.requestFocus();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					// toggleSoftInput opens the keyboard when it is hidden, so the user can type
					// the reply straight away.
					imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
					System.out.println("////////////message = " + m.group() +
							"/////////////////");
					// Cancelling the JsResult closes the alert without showing a dialog, and
					// returning true below tells the WebView the alert was handled.
					result.cancel();
				}else{
					System.out.println("///////////message alert=" + message);
					Toast.makeText(CommentActivity.this, message, Toast.LENGTH_LONG).show();
					result.cancel();
				}
				
				return true;
				
			}
			//////////////////////////////////////////////////////////////////
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// Switches from the loading page back to the comment view, only while the loading
				// page shows, so a second 100 or a later page load leaves the comments shown.
				if (progress >= 100 && viewS.getCurrentView() != view) {//加载完毕或高度渲染完毕
					viewS.showPrevious();
					System.out.println("/////////////加载完成，显示评论内容///////////");
				}
				// Activities and WebViews measure progress with different scales.
				activity.setProgress(progress * 100);
			}
		});
		// 设置默认编码格式
		settings.setDefaultTextEncodingName("UTF-8");
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}
	
	//////字体大小设置////////////////////////
	/*
	 *显示设置字体选项的按钮
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(R.string.wordSize);
		return super.onCreateOptionsMenu(menu);
	}
	/*
	 *显示设置字体选项对话框
	 * @see android.app.Activity#onMenuItemSelected(int, android.view.MenuItem)
	 */
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// The options menu holds a single item, so any selection opens the font-size dialog for
		// this WebView's settings.
		CommonFunction.createWordSizeDialog(settings, UrlConst.FONT_SIZES, this);
		return super.onMenuItemSelected(featureId, item);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		System.out.println("===========================跳转===============");
		// Drops any reply target that was chosen but not yet sent.
		isPid = false;
	}

	/**
	 * Swipe state: the start point comes from ACTION_DOWN, the offsets from the latest move.
	 */
	private float moveStartX,moveStartY,distentX,distentY;
	
	private void returnBack(){
		// RESULT_OK is set before finish so the caller receives it; the transition is overridden
		// after finish so the page slides out to the right.
		setResult(RESULT_OK);
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent me) {
		switch(me.getAction() & MotionEvent.ACTION_MASK){
			case MotionEvent.ACTION_DOWN:
			moveStartX = me.getX();
			moveStartY = me.getY();
			break;
			case MotionEvent.ACTION_POINTER_DOWN:
			break;
			// ACTION_MOVE has no break, so every move also runs the swipe test below; ACTION_UP
			// reuses the offsets of the last move.
			case MotionEvent.ACTION_MOVE:
			distentX = me.getX() - moveStartX;
			distentY = me.getY() - moveStartY;
			case MotionEvent.ACTION_UP:
			
				distentY = Math.abs(distentY);
				
				// Example: moving from (100,300) to (260,340) gives 160 across and 40 down, which
				// passes 150 and stays under 80, so the activity returns.
				if( distentX> 150 && distentY < 80){
					
					returnBack();
				}
				
				
				break;
		}
		// Returning false leaves the event to the WebView, so it still scrolls and handles taps.
		return false;
		
	}
	
}
