/*
 * Runs the hot-articles screen. It shows a progress dialog, builds one HotBodyView page for a news
 * feed and puts it in a ViewPager through MyPagerAdapter. HotHandler is registered with MyApp so
 * the page can reach it: message 1 refreshes the pager adapter, 3 opens a browser dialog for a URL
 * and 4 cancels the shared progress dialog. Page changes move the scrollbar image, mark the
 * matching radio child as selected and log a statistics event. Pressing back twice within three
 * seconds stops YzzService and ends the process.
 */
package cn.cymevik.mt.hot;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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

/**
 * 热门页面
 */
public class HotActivity extends ActivityGroup{

    /**
     * Holds only the first page; weekPage and monthPage are never assigned here, so statistik relies on
     * its NullPointerException catch for pages 1 and 2.
     */
    private ViewPager hot_pagers;
    private HotBodyView dayPage;
    private HotBodyView weekPage;
    private HotBodyView monthPage;
    private List<View> list;
    private HotHandler handler = null;
    private int befPosition = 0;//滚动条当前位置
    private ImageView image;
    private long exitTime;
    private RadioGroup radioGroup;
    /**
     * Index of the radio child currently marked selected; it starts at 0 to match the first page
     * shown.
     */
    private int privousMenuId = 0;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog opened here stays up until HotHandler gets message 4, which HotBodyView sends
        // after its first feed load.
        CommonFunction.showProgress(this, false);//显示加载进度条
        setContentView(R.layout.hot_xml);
        handler = new HotHandler();
        list = new ArrayList<View>();
        // The handler is registered before the page is built, because the page's load and click
        // code fetch it through MyApp.getHotHandler.
        MyApp.setHotHandler(handler);
        initViews();
        
		// The last argument becomes the page's layout_id, which HotBodyView passes to
		// requestRSSFeed and reflashTimeSave.
		dayPage = new HotBodyView(this, "http://feeds.example/app/mt/news.xml", 55);
        // Index 0 here matches case 0 in statistik and radio child 0 in setSelectTextColor.
        list.add(0, dayPage);
        hot_pagers.setAdapter(new MyPagerAdapter(list));
        // The worker only posts message 1, so notifyDataSetChanged runs later on the UI thread,
        // after onCreate has returned.
        new Thread(addPagerViewRunnable).start();//异步通知适配器刷新
        hot_pagers.setOnPageChangeListener(new MyOnPageChangeListener());
        StatService.onEvent(this, "day_id", "24小时最热");
    }
    
    private void initViews(){
        hot_pagers = (ViewPager) findViewById(R.id.body_hot);
        
        //设置按钮监听事件
        ImageButton appSetting = (ImageButton)findViewById(R.id.set);
        appSetting.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
        		Intent intent = new Intent(HotActivity.this,AppSettingActivity.class);
            	startActivity(intent);
            	overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
        	
        });
    }
    
    private Runnable addPagerViewRunnable = new Runnable(){
        @Override
        public void run() {
            // The looper is quit before it loops, so Looper.loop returns at once and the worker ends.
            Looper.prepare();
            // The handler was created in onCreate on the main thread, so this message is handled
            // there and not on the worker's own looper.
            handler.sendEmptyMessage(1);
            Looper.myLooper().quit();
            Looper.loop();
        }
    };
    
    private class MyOnPageChangeListener implements ViewPager.OnPageChangeListener{
        @Override
        public void onPageScrollStateChanged(int state) {
        }
        @Override
        public void onPageScrolled(int position, float positionOffset,
                int positionOffsetPixels) {
        }
        @Override
        public void onPageSelected(int pagePosition) {
            System.out.println("///////////onPageSelected="+pagePosition+"////////////////");
            // changeScrollbarPosition takes the previous position and returns the new one, which
            // is kept for the next page change.
            befPosition = CommonFunction.changeScrollbarPosition(befPosition,
                    radioGroup.getChildAt(pagePosition), image);
            setSelectTextColor(pagePosition);
            statistik(pagePosition);
        }
    };
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // group 1, id 1, order 1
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
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item opens the settings screen, since onCreateOptionsMenu adds only one.
        Intent i = new Intent(HotActivity.this, AppSettingActivity.class);
        startActivity(i);
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {//判断点击后退键时两次操作关闭程序
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            // exitTime starts at 0, so the first back press always shows the toast. For example, a
            // press at time t followed by one at t+2000 ms exits, while one at t+4000 ms shows the
            // toast again and restarts the window.
            if ((System.currentTimeMillis() - exitTime) > 3000) {
                Toast.makeText(this, R.string.exit_prompt, Toast.LENGTH_SHORT)
                        .show();
                exitTime = System.currentTimeMillis();
            } else {
                Intent intent = new Intent();
                intent.setClass(this, YzzService.class);
                stopService(intent);
                finish();
                // System.exit after finish ends the whole process, including any feed threads that
                // are still running.
                System.exit(0);
            }
            // Only the ACTION_DOWN of back is consumed here; its ACTION_UP and all other keys fall
            // through to super.
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
    
    /**
     * description:设置文字被选中时的样式
     */
     private void setSelectTextColor(int selectId){
    	 // The old child is cleared before the new one is set, so when the same page is selected
    	 // twice it ends up selected.
    	 radioGroup.getChildAt(privousMenuId).setSelected(false);
         radioGroup.getChildAt(selectId).setSelected(true);
         privousMenuId = selectId;
     }
    
    private void statistik(int pagePosition){
        switch (pagePosition) {
            case 0:
            	try{
                    StatService.onEvent(this, "day_id", "24小时最热");
            	}
            	catch(NullPointerException e){
            		Log.e("nullPoint", "热门页面未加载，空指针异常！！");
            	}
                break;
            case 1:
            	try{
                    	// isLoadXml.get returns an Integer, and a missing key unboxes to a
                    	// NullPointerException that the catch below logs. When the value is 2, the
                    	// page header is set to state 2 and refreshed, and the value is then set
                    	// to 1, so the refresh does not repeat until something sets it back to 2.
                    	if (UrlConst.isLoadXml.get(56) == 2) {
                        weekPage.changeHeaderViewByState(2);
                        weekPage.onRefresh();
                        UrlConst.isLoadXml.put(56, 1);
                }
                	StatService.onEvent(this, "week_id", "每周最热");
            	}
            	catch(NullPointerException e){
            		Log.e("nullPoint", "热门页面未加载，空指针异常！！");
            	}
                break;
            case 2:
            	try{
	                // This works the same way as case 1, but uses key 57 and the month page.
	                if (UrlConst.isLoadXml.get(57) == 2) {
	                    monthPage.changeHeaderViewByState(2);
	                    monthPage.onRefresh();
	                    UrlConst.isLoadXml.put(57, 1);
	                }
                	StatService.onEvent(this, "month_id", "每月最热");
            	}
            	catch(NullPointerException e){
            		Log.e("nullPoint", "热门页面未加载，空指针异常！！");
            	}
                break;
            default:
                break;
        }
    }

    public final class HotHandler extends Handler {
    
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message codes other than 1, 3 and 4 are ignored.
            switch (msg.what) {
                case 1:
                	hot_pagers.getAdapter().notifyDataSetChanged();
                    break;
                case 3:
                    // HotBodyView puts the link in the bundle under content_url when its aid check
                    // fails.
                    String url = msg.getData().getString("content_url");
                    CommonFunction.showBrowserDialog(url, HotActivity.this, R.string.msg);
                    break;
                case 4:
                	// pDialog is the dialog that showProgress opened in onCreate.
                	CommonFunction.pDialog.cancel();
                	break;
            }
        }
    
    }
}
