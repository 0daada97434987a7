/*
 * Shows the page from the intent's url extra in a WebView, hides the loading view once a page
 * finishes, and lets push_cancel close the screen.
 */
package cn.cymevik.mt.news;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.cymevik.mt.R;

/**
 * 推送消息页面，显示通知带来的url
 */
public class PushActivity extends Activity {

	private WebView webView;
	private View loading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.push);
		loading = findViewById(R.id.loadNewsDesc);
		webView = (WebView) findViewById(R.id.push_webview);
		// Setting a WebViewClient keeps link navigation inside this WebView. The loading view is
		// hidden on the first finished page and stays hidden afterwards.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				loading.setVisibility(View.GONE);
			}
		});
		webView.loadUrl(getIntent().getStringExtra("url"));
		findViewById(R.id.push_cancel).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
	}
}
