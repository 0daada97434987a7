/*
 * Runs the comment ranking screen: a ViewPager whose pages are CommBodyView feeds. It starts with
 * the weekly page and gains a monthly page at index 1 when CommHandler receives message 1.
 * CommHandler is registered with MyApp so the page views can reach it to close the shared progress
 * dialog or to show a link in a browser dialog. Selecting a page logs a StatService event, and
 * selecting the second page may force the monthly feed to refresh.
 */
package cn.cymevik.mt.comment;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Toast;

import cn.cymevik.mt.R;
import cn.cymevik.mt.lib.MyApp;
import cn.cymevik.mt.lib.MyPagerAdapter;
import cn.cymevik.mt.set.AppSettingActivity;
import cn.cymevik.mt.util.CommonFunction;
import cn.cymevik.mt.util.UrlConst;
import cn.cymevik.mt.util.YzzService;

import com.baidu.mobstat.StatService;

import java.util.ArrayList;
import java.util.List;

public class CommActivity extends ActivityGroup {

	private ViewPager comm_pagers;
	private ImageView imageView;
	private List<View> list;
	private RadioGroup radioGroup;
	private int befPosition;
	/**
	 * Index of the currently selected tab child; setSelectTextColor deselects it before selecting
	 * the new one.
	 */
	private int privousMenuId = 0;

	/**
	 * Time of the last back press that showed the exit prompt; it is 0 until then, so the first
	 * press always shows the prompt.
	 */
	private long exitTime;
	private CommBodyView monthPage;
	private CommBodyView weekPage;
	private CommHandler comHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//评论默认不显示进度
		CommonFunction.showProgress(this, false);
		setContentView(R.layout.comments);
		
		comHandler = new CommHandler();
		list = new ArrayList<View>();
		// Registered before the pages are built, so they can reach this handler through
		// MyApp.getCommHandler() to close the progress dialog or open links.
		MyApp.setCommHandler(comHandler);
		initViews();
		StatService.onEvent(this, "w_common_id", "周排行榜");
		// The adapter receives the same list object that CommHandler case 1 later appends monthPage
		// to at index 1.
		comm_pagers.setAdapter(new MyPagerAdapter(inintPageViews()));
		comm_pagers.setOnPageChangeListener(new MyOnPageChangeListener());
	}

	private void initViews() {
		comm_pagers = (ViewPager) findViewById(R.id.comm_pages);

		ImageButton appSetting = (ImageButton) findViewById(R.id.set);
		appSetting.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(CommActivity.this,
						AppSettingActivity.class));
				overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			}
		});
	}

	private List<View> inintPageViews() {

		weekPage = new CommBodyView(this, "http://common.feeds.example/app/mt/date.xml",
				60);
		list.add(0, weekPage);
		return list;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(1, Menu.FIRST, 1, R.string.setting);
		return super.onCreateOptionsMenu(menu);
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

	public boolean onOptionsItemSelected(MenuItem menu) {
		Intent i = new Intent(this, AppSettingActivity.class);
		startActivity(i);
		return super.onOptionsItemSelected(menu);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
			if (System.currentTimeMillis() - exitTime > 3000) {
				Toast.makeText(this, R.string.exit_prompt, Toast.LENGTH_SHORT)
						.show();
				exitTime = System.currentTimeMillis();
			} else {
				Intent intent = new Intent();
				// 停止服务
				intent.setClass(this, YzzService.class);
				stopService(intent);
				finish();
				System.exit(0);
			}
			return true;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}

	private void setSelectTextColor(int selectId) {
		radioGroup.getChildAt(privousMenuId).setSelected(false);
		radioGroup.getChildAt(selectId).setSelected(true);
		privousMenuId = selectId;
	}

	private class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int pagePosition) {
			// 设置选项卡字体的颜色
			System.out.println("///////////onPageSelected=" + pagePosition
					+ "////////////////");
			// The ranking layout holds no tab bar, so radioGroup and imageView stay null and there
			// is nothing to move or select.
			if (radioGroup != null) {
				befPosition = CommonFunction.changeScrollbarPosition(befPosition,
						radioGroup.getChildAt(pagePosition), imageView);

				setSelectTextColor(pagePosition);
			}
			statistik(pagePosition);
		}
	}

	/**
	 * For page 1, a flag value of 2 under key 60 shows the refreshing header and reloads the
	 * monthly page, then sets the flag to 1 so the next visit does not reload.
	 */
	private void statistik(int pageIndex) {
		if (pageIndex == 0) {
			StatService.onEvent(this, "w_common_id", "周排行榜");
		} else if (pageIndex == 1) {

			try {
				if (UrlConst.isLoadXml.get(60) == 2) {
					monthPage.changeHeaderViewByState(2);
					monthPage.onRefresh();
					UrlConst.isLoadXml.put(60,
							1);
				}
			} catch (NullPointerException e) {
				Log.e("nullPoint", "月排行榜页面未加载，空指针异常！！");
			}

			StatService.onEvent(this, "m_common_id", "月排行榜");
		}
	}
	
	/**
	 * Created in onCreate on the UI thread, so its cases may touch views directly; what values
	 * other than 1, 2, 4 and -1 are ignored.
	 */
	public class CommHandler extends Handler {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			
			case 1:
				monthPage = new CommBodyView(CommActivity.this, "http://common.feeds.example/app/mt/vidio.xml", 14);
				// The adapter is notified after the list changes, as ViewPager expects, so the new
				// page appears right after the weekly one.
				list.add(1, monthPage);
				comm_pagers.getAdapter().notifyDataSetChanged();
				break;
			case 2:
				CommonFunction.pDialog.cancel();//评论默认不显示进度
				break;
			case 4:
				String url = (String) msg.getData().get("content_url");
				CommonFunction.showBrowserDialog(url, CommActivity.this, R.string.msg);
				break;
			case -1:
				CommonFunction.pDialog.cancel();
				break;
			}
		}
	}

}
