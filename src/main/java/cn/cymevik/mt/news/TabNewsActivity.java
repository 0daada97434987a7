/*
 * Shows news as a swipeable pager of feed pages, with a horizontal tab strip above it: tab 0 is a
 * fixed focus page and tabs 1..n are channel names read from the present_items table. onCreate
 * builds the menu and a pager that holds only the focus page, then posts runnable. runnable
 * creates or reuses one NewsBodyView per channel in list and passes a copy to the adapter through
 * message 5 of MyHandler. Tab clicks, page swipes and messages 3 and 4 keep the highlighted
 * button, privousMenuId, currIndex, currName and the sliding indicator image in step. Message 3
 * rebuilds the menu and the pages after the channel list changes, reusing pages that were
 * collected in map when "+" was clicked.
 */
package cn.cymevik.mt.news;

import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.cymevik.mt.DaoImpl.Database2;
import cn.cymevik.mt.DaoImpl.DatabaseOperation;
import cn.cymevik.mt.R;
import cn.cymevik.mt.lib.MyApp;
import cn.cymevik.mt.lib.MyPagerAdapter;
import cn.cymevik.mt.nativecache.FileCache;
import cn.cymevik.mt.set.AppSettingActivity;
import cn.cymevik.mt.subscription.CursorDSLV;
import cn.cymevik.mt.util.CommonFunction;
import cn.cymevik.mt.util.UrlConst;
import cn.cymevik.mt.util.YzzService;

import com.baidu.mobstat.StatService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class TabNewsActivity extends ActivityGroup {
	private long exitTime = 0;
	private MyPagerAdapter pageAdapter;
	private DatabaseOperation dbOperation2;
	private LinearLayout menuButton;
	private ImageView img;
	private ViewPager newsPages;
	private ImageButton appSetting;
	private HorizontalScrollView hsv;
	private AnimationSet animationSet;
	private TranslateAnimation translateAnimation;
	/**
	 * Left edge of the button the indicator image last moved to; changeMenuState animates from it.
	 * It is static, so it outlives this activity instance.
	 */
	private static float mCurrentButtonLeft;
	private int locationX;
	/**
	 * Pages in pager order: index 0 is focusPage, and index i + 1 is the page of strList.get(i).
	 */
	private List<View> list;
	/**
	 * 频道索引对应的url
	 */
	private Map<Integer, String> urlMap;

	// 频道名对应的页面
	private WeakHashMap<String, View> map;
	/**
	 * Focus page, built once with page id 1 and put back at index 0 on every rebuild by message 3.
	 */
	private NewsBodyView focusPage;
	private Button currButton;
	private Button butItem;
	private TextView subText;
	/**
	 * 消息传递
	 */
	private MyHandler handler = null;
	/**
	 * True once inintMenu has highlighted a button for currName; runnable reads it to decide
	 * between jumping back to the selected channel and going to page 0.
	 */
	private boolean isHasInint;
	private float titleSize;
	private int currIndex = 0;
	/**
	 * Name of the selected tab, "焦点" for page 0; inintMenu matches it to find the button to
	 * highlight after a rebuild.
	 */
	private String currName = "焦点";
	/**
	 * Index of the highlighted menu button, which equals its page position;
	 * setSelectedBackgroundDrawable turns this button black before it highlights the next one.
	 */
	private int privousMenuId = 0;
	private String itemName;
	private int titleInteval;
	private int titlePadding;
	/**
	 * Set at the first window focus, when the buttons have been laid out and getLeft gives their
	 * real position.
	 */
	private boolean isTagInint = false;

	/**
	 * 频道
	 */
	public static List<String> strList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_news_layout);

		handler = new MyHandler();
		MyApp.setHandler(handler);

		hsv = (HorizontalScrollView) findViewById(R.id.scroll_menu);
		LinearLayout llLayout = (LinearLayout) hsv
				.findViewById(R.id.news_but_group);
		// Keeps the tab row at least the screen width less 20 px, so that a few weight-1 buttons
		// spread across the strip.
		llLayout.setMinimumWidth(CommonFunction.getScreenW(this) - 20);
		// 初始化控件
		initViews();
		AppSettingActivity.isWifyUse = checkWifyInfo();
		inintSet();
		img = (ImageView) findViewById(R.id.img1);
		// 日志发送策略
		StatService.setLogSenderDelayed(10);
		// 焦点 event
		StatService.onEvent(this, "focus_id", "焦点");
		// 用户点击后事件
		appSetting.setOnClickListener(click);
		//初始化适配器
		pageAdapter = new MyPagerAdapter(inintPageViews());
		newsPages.setAdapter(pageAdapter);
		// 设置监听事件
		newsPages.setOnPageChangeListener(new MyOnPageChangeListener());
		// 建立频道页面（在UI线程中，本消息之后）
		handler.post(runnable);
	}

	/**
	 * 初始化控件
	 */
	private void initViews() {
		menuButton = (LinearLayout) findViewById(R.id.news_but_group);
		// 初始化频道数据库
		dbOperation2 = new DatabaseOperation(new Database2(this),
				"present_items");
		// Channel names in menu order; the click handler and onPageSelected reload this static
		// list when it is null.
		strList = dbOperation2.find(new String[] { "name" }, null, null, this);
		inintMenu(strList, currName);
		subText = (TextView) findViewById(R.id.subText);
		subText.setOnClickListener(click);
		subText.setText("+");
		// 初始化频道对应的url
		urlMap = CommonFunction.getMappingUrl(this, strList);
		appSetting = (ImageButton) findViewById(R.id.set);
		newsPages = (ViewPager) findViewById(R.id.layout_news_main);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// When isHasChange is set, the indicator moves under the previously selected button, or
		// under button 0 when that index no longer exists.
		if (CursorDSLV.isHasChange) {
			if (menuButton.getChildAt(privousMenuId) != null) {
				changeMenuState(menuButton.getChildAt(privousMenuId));
			} else {
				changeMenuState(menuButton.getChildAt(0));
			}
			CursorDSLV.isHasChange = false;
		}
		if (!isTagInint) {
			changeMenuState(menuButton.getChildAt(0));
			isTagInint = true;
		}
		super.onWindowFocusChanged(hasFocus);
	}

	private View.OnClickListener click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.set:
				startActivity(new Intent(TabNewsActivity.this,
						AppSettingActivity.class));
				overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
				break;
			case R.id.subText:
				// Maps each channel name to its current page so that runnable can reuse these
				// views; a non-null map also switches runnable to its reuse branch. Example
				// ["A","B"]: A maps to list.get(1) and B to list.get(2).
				map = new WeakHashMap<String, View>();
				if (strList == null) {
					strList = dbOperation2.find(
							new String[] { "name" }, null, null,
							TabNewsActivity.this);
				}
				if (strList != null) {
					for (int i = 0; i < strList.size(); i++) {
						// list的第一个是焦点页，所以从i + 1取
						map.put(strList.get(i), list.get(i + 1));
					}
				}
				startActivity(new Intent(TabNewsActivity.this,
						CursorDSLV.class));
				break;
			default:
				// Menu buttons have ids 0..n that equal their page positions, so any other id
				// selects that page.
				newsPages.setCurrentItem(v.getId());
				break;
			}
		};
	};

	/**
	 * 更新menu操作界面
	 */
	private void inintMenu(List<String> listItem, String currName) {
		menuButton.removeAllViews();
		isHasInint = false;
		int count = 0;
		String itemName = null;
		// Dimensions are read only once, with titleInteval at 0 marking the first call; screens
		// narrower than 720 px get the smaller title size.
		if (titleInteval==0) {
			titleInteval = (int) getResources().getDimension(R.dimen.title_inteval);
			if (CommonFunction.getScreenW(this) < 720) {
				titleSize = getResources().getDimensionPixelSize(
						R.dimen.title_lit_size);
			} else {
				titleSize = getResources().getDimensionPixelSize(
						R.dimen.title_size);
			}
			titlePadding = (int) getResources().getDimension(
					R.dimen.title_padding);
		}
		// When strList is null, count stays 0, so this call reloads the names but adds no buttons.
		if (strList != null) {
			count = strList.size() + 1;
		} else {
			strList = dbOperation2.find(new String[] { "name" },
					null, null, this);
		}

		for (int i = 0; i < count; i++) {
			butItem = new Button(this);
			butItem.setId(i);
			butItem.setOnClickListener(click);
			// 设置padding
			butItem.setPadding(titlePadding, titleInteval, titlePadding,
					titleInteval);
			LinearLayout.LayoutParams butParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			butParams.weight = 1;
			butItem.setLayoutParams(butParams);
			butItem.setGravity(Gravity.CENTER);
			butItem.setBackgroundColor(Color.TRANSPARENT);
			if (i == 0) {
				butItem.setText("焦点");
			} else {
				itemName = strList.get(i - 1);
				butItem.setText(itemName);
			}

			// itemName is null for button 0, so the focus button can be highlighted only through
			// the next branch. Example: strList ["A","B"] with currName "B" leaves buttons 0 and 1
			// black, highlights button 2 and sets privousMenuId to 2. If currName is no longer in
			// the list, no button is highlighted and isHasInint stays false.
			if (currName.equals(itemName)) {
				butItem.setTextColor(getResources().getColor(
						R.color.tab_news_radio_color));
				privousMenuId = i;
				isHasInint = true;
			} else if (currName.equals("焦点") && !isHasInint) {
				butItem.setTextColor(getResources().getColor(
						R.color.tab_news_radio_color));
				isHasInint = true;
				privousMenuId = 0;
			} else {
				butItem.setTextColor(Color.BLACK);
			}
			menuButton.addView(butItem, i);
		}
	}

	/**
	 * 改变滚动条的位置
	 * 
	 * @param v
	 */
	private void changeMenuState(View v) {
		locationX = v.getLeft();
		System.out.println("mCurrentButtonLeft=" + mCurrentButtonLeft
				+ "locationX=" + locationX + "v.getWidth()=" + v.getWidth());
		// Example: indicator at 0, target left 300 and width 120. The indicator slides from 0 to
		// 300 in 200 ms and becomes 120 wide, and the strip scrolls to 180. fillAfter holds the
		// image at its end position, because its layout params keep it at the left edge.
		if (mCurrentButtonLeft != locationX) {
			animationSet = new AnimationSet(true);
			translateAnimation = new TranslateAnimation(mCurrentButtonLeft,
					locationX, 0, 0);
			animationSet.addAnimation(translateAnimation);
			animationSet.setFillBefore(false);
			animationSet.setFillAfter(true);
			animationSet.setDuration(200);
			RelativeLayout.LayoutParams mParams = new RelativeLayout.LayoutParams(
					v.getWidth(), img.getHeight());
			mParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			img.setLayoutParams(mParams);
			img.startAnimation(animationSet);
			hsv.smoothScrollTo(locationX - v.getWidth(), 0);
			mCurrentButtonLeft = locationX;
		}else {
			System.out.println("//////////////////////////img.setLayoutParams(mParams)////////////////////////////////");
			RelativeLayout.LayoutParams mParams = new RelativeLayout.LayoutParams(
					v.getWidth(), img.getHeight());
			mParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			img.setLayoutParams(mParams);
		}
	}

	/**
	 * 初始化NewsBodyView
	 * 
	 * @return
	 */
	private List<View> inintPageViews() {
		List<View> mList = new ArrayList<View>();
		list = new ArrayList<View>();
		// Each call replaces list. Only the first call builds the focus page at index 0 with page
		// id 1; later calls return, and leave list, empty.
		if (focusPage == null) {
			focusPage = new NewsBodyView(this, "http://feeds.example/app/mt/jiaodianguanzhu.xml", 1);
			mList.add(focusPage);
			list.add(0, focusPage);
			return mList;
		} else {

			return mList;
		}
	}

	public class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 关闭进度对话框
			case 1:
				CommonFunction.pDialog.cancel();
				break;
			// 只有显示html的时候
			case 2:
				String url = (String) msg.getData().get("content_url");
				CommonFunction.showBrowserDialog(url, TabNewsActivity.this,
						R.string.msg);
				break;
			// 订阅变化后重建菜单和页面
			case 3:
				System.out.println("/////////////go to privousMenuId = "
						+ privousMenuId + "//currIndex=" + currIndex
						+ "///currName =" + currName);
				// Rebuild after a channel change: clear the pager views and rebuild the buttons,
				// keeping currName highlighted. Then remap the URLs, restart list with only the
				// focus page, and let runnable add the channels. The adapter keeps its previous
				// copy until message 5.
				newsPages.removeAllViews();
				subText.setText("+");
				
				inintMenu(strList, currName);
				// 重新设定urlMap
				urlMap = CommonFunction.getMappingUrl(TabNewsActivity.this,
						strList);
				if (list != null) {
					list.clear();
				}

				if (focusPage == null) {
					focusPage = new NewsBodyView(TabNewsActivity.this,
							"http://feeds.example/app/mt/jiaodianguanzhu.xml", 1);

					list.add(focusPage);
				} else {
					list.add(0, focusPage);
				}

				handler.post(runnable);
				break;
			case 4:
				// msg.obj is the target page position as an Integer; runnable sends it.
				int pageNumber = (Integer) msg.obj;
				newsPages.setCurrentItem(pageNumber);
				break;
			case 5:
				System.out
						.println("/////////////pageAdapter.notifyDataSetChanged()////////////////");
				// The adapter gets its own list, so clearing or refilling list in message 3 and
				// runnable does not change the pages it shows until the next message 5.
				List<View> mList = new ArrayList<View>();
				mList.addAll(list);
				pageAdapter.inintData(mList);
					pageAdapter.notifyDataSetChanged();
				break;
			}
		}
	}

	/**
	 * Builds the channel pages on the main thread, posted to handler, so that list and the menu
	 * state are only touched there and each page's handler lives on the main looper, like focusPage's.
	 * Each NewsBodyView reads its feed on its own thread. Pages go into list at j + 1, because
	 * index 0 is always the focus page, and NewsBodyView gets j + 2. Results reach the adapter only
	 * through message 5.
	 */
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			System.out.println("当前线程名字：" + Thread.currentThread().getName());
			// 如果是第一次访问
			if (map == null) {
				// First build: urlMap keys run 0..size-1, so page position i + 1 gets
				// urlMap.get(i) and page id i + 2.
				for (int i = 0; i < urlMap.size(); i++) {
					NewsBodyView mView = new NewsBodyView(
							TabNewsActivity.this, urlMap.get(i), i + 2);
					list.add(i + 1, mView);
				}
				handler.sendEmptyMessage(5);
			} else { // 非第一次访问
				for (int j = 0; j < strList.size(); j++) {
					itemName = strList.get(j);
					View mView = map.get(itemName);
					String url = urlMap.get(j);
					// A reused page only asks FileCache whether the cache under its id needs
					// updating; names not found in map are new channels and get new pages.
					if (mView != null) {
						// 已存在的页面只检查缓存是否需要更新
						FileCache.isUpdate(CommonFunction.getImageName(url), j + 2);
						list.add(j + 1, mView);
					} else {
						list.add(j + 1, new NewsBodyView(TabNewsActivity.this,
								url, j + 2));
					}
				}
				// 这里本来默认来到第一个，所以首先获取当前所选的页面，然后再设置
				if (isHasInint && privousMenuId!=currIndex) {
					Message msg = handler.obtainMessage(4,
							privousMenuId);
					handler.sendMessage(msg);
					System.out.println("/////////////setCurrentItem ="
							+ privousMenuId + "///////////////////////");
				}
				// The selected channel was removed, so the pager returns to the focus page.
				if (!isHasInint) {
					privousMenuId=0;
					Message msg = handler.obtainMessage(4,
							privousMenuId);
					handler.sendMessage(msg);
				}
				//清除map引用，防止内存溢出
				map.clear();
				handler.sendEmptyMessage(5);
			}
		}
	};

	private class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
			System.out
					.println("/////////////onPageScrollStateChanged//arg0 = "
							+ state + "///////////////");
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int pagePosition) {
			// Page p > 0 is strList.get(p - 1); currName and currIndex follow the pager so that a
			// later rebuild highlights the right tab.
			if (pagePosition == 0) {
				currName = "焦点";
			} else {
				if (strList == null) {
					strList = dbOperation2.find(
							new String[] { "name" }, null, null,
							TabNewsActivity.this);
				}
				currName = strList.get(pagePosition - 1);
			}
			currIndex = pagePosition;

			setSelectedBackgroundDrawable(pagePosition);
			changeMenuState(menuButton.getChildAt(pagePosition));
			// isLoadXml is keyed by page id, which is position + 1; a value of 2 triggers a
			// refresh of that page and is then set to 1. Example: position 3 reads key 4, the id
			// its NewsBodyView got as j + 2 with j = 2. A missing key unboxes null, and the
			// resulting NullPointerException stores 1 as well.
			if (pagePosition != 0) {
				//如果出现空指针，表示xml没有被处理时候切换界面了
				try {
					if (UrlConst.isLoadXml.get(pagePosition + 1) == 2) {
						NewsBodyView newsView = (NewsBodyView) list.get(pagePosition);
						newsView.changeHeaderViewByState(2);
						newsView.onRefresh();
						UrlConst.isLoadXml.put(pagePosition + 1, 1);
						System.out
								.println("/////////// refresh news ////////////////");
					}
				} catch (NullPointerException np) {
					UrlConst.isLoadXml.put(pagePosition + 1, 1);
				}
			}
		}

	}

	@Override
	protected void onPause() {
		// StatService is called in matching pairs from onPause and onResume.
		super.onPause();
		// 百度统计
		StatService.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 百度统计
		StatService.onResume(this);
	}

	@Override
	protected void onDestroy() {
		System.out
				.println("/////////////////TabNewsActivity OnDestroy////////////////");
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		System.out.println("/////////////////TabNewsActivity OnStop////////////////");
		super.onStop();
	}

	/**
	 * 退出事件的处理 三秒之内按返回键两次就会退出
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean handled = false;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// exitTime starts at 0, so the first press always warns. A second press 2500 ms later
			// exits; one 3500 ms later warns again and restarts the window.
			if ((System.currentTimeMillis() - exitTime) > 3000) {
				Toast.makeText(this, R.string.exit_prompt, Toast.LENGTH_SHORT)
						.show();
				exitTime = System.currentTimeMillis();
			} else {
				Intent intent = new Intent();
				intent.setClass(this, YzzService.class);
				// YzzService is stopped before finish and System.exit end the process.
				stopService(intent);
				finish();
				System.exit(0);
			}
			// Back key-downs are always consumed, so a single press never leaves the activity.
			handled = true;
		} else {
			handled = super.dispatchKeyEvent(event);
		}
		return handled;
	}

	/**
	 * 初始化图片加载设置
	 */
	private void inintSet() {
		SharedPreferences settingFile = getSharedPreferences("loadImageSet", MODE_PRIVATE);
		// When the keys are absent, no-image mode defaults to on and save-flow to off.
		AppSettingActivity.isNoImg = settingFile
				.getBoolean("isNoImg_key", true);
		AppSettingActivity.isSaveFlow = settingFile
				.getBoolean("isSaveFlow_key", false);
	}

	private boolean checkWifyInfo() {
		ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// wifi; a device without Wi-Fi has no such network info
		NetworkInfo wifiInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (wifiInfo == null)
			return false;
		NetworkInfo.State wifi = wifiInfo.getState();
		System.out.println("-------wifystate=" + wifi.toString());
		// A connection that is still CONNECTING also counts as Wi-Fi in use.
		if (wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING)
			return true;
		return false;
	}

	/**
	 * 改变按钮的颜色
	 * 
	 * @param selectId
	 */
	private void setSelectedBackgroundDrawable(int selectId) {
		((Button) menuButton.getChildAt(privousMenuId)).setTextColor(getResources().getColor(R.color.black));
		// The previous button is turned black first; both indices are button positions, which
		// equal page positions.
		currButton = (Button) menuButton.getChildAt(selectId);
		currButton.setTextColor(getResources().getColor(
				R.color.tab_news_radio_color));
		privousMenuId = selectId;
	}
	
}
