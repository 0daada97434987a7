/*
 * Shows one pull-to-refresh page that loads an RSS feed, lists its items in an inner
 * LinearLayoutForListView and reveals them ten at a time through a load-more footer. The
 * constructor requests the feed with this view's handler. Case 1 handles the first load, case 2 a
 * manual refresh and -1 a failure. Once online, each load starts a thread that fills aidMap with
 * per-position comment counts and then posts an adapter refresh. Clicking a row opens
 * NewsDetailActivity when an aid can be derived from its link; otherwise it asks HotActivity's
 * handler to show a browser dialog.
 */
package cn.cymevik.mt.hot;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.cymevik.mt.R;
import cn.cymevik.mt.lib.LinearLayoutForListView;
import cn.cymevik.mt.lib.MyApp;
import cn.cymevik.mt.lib.MyScrollReflashListener;
import cn.cymevik.mt.lib.YzzScrollView;
import cn.cymevik.mt.news.NewsDetailActivity;
import cn.cymevik.mt.rss.RssItem;
import cn.cymevik.mt.util.CommonFunction;
import cn.cymevik.mt.util.UrlConst;
import cn.cymevik.mt.util.View_holder;

import java.util.HashMap;
import java.util.List;

/**
 * 热门模块文章页面
 */
public class HotBodyView extends YzzScrollView {

    private LinearLayoutForListView lv;
    private View footer;//底端“加载更多”
    private MyAdapter adapter;
    private ActivityGroup activity;
    private String url;
    private int newsSize;//新闻列表大小
    private List<RssItem> list;
    private HashMap<Integer, String> aidMap;
    /**
     * Static, so it is shared by every instance and holds the position of the last row clicked on
     * any page.
     */
    public static int hotPosition;
    private String HotUrl;
    private String aid;
    /**
     * Number of rows the adapter reports. The footer grows it by 10, and getCount caps it at the
     * list size.
     */
    private int showNewsCount=10;//当前显示文章条数
    private int oldCount;//用于第一次点击时保留当前显示文章条数
    /**
     * Counts loads so that only the first one tells HotActivity to close its progress dialog.
     */
    private int loadCount = 1;
    private int layout_id;//页面标识id
    private String activityString = "one";
    private String commentCount = "跟帖";
    
    boolean mBusy = false;
    private boolean hasLessTen;
    private HotActivity.HotHandler mHandler;
    /**
     * Lets the end-of-list branch of the footer click run only once.
     */
    private int doOnlyOne = 1;
    
    /**
     * @param layout_id 页面标识id
     */
    public HotBodyView(ActivityGroup activity, String url, int layout_id) {
        super(activity, layout_id);
        this.url = url;
        this.activity = activity;
        this.layout_id = layout_id;
        
        // The views are built here on the UI thread, so lv and footer are set before the first
        // handler message arrives.
        initViews();
        // The feed result comes back as a message to handler below.
        CommonFunction.requestRSSFeed(url, handler, false, layout_id);
    }
    
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // listMessage is given whether an adapter already exists, and the code it returns
            // chooses the branch.
            switch (CommonFunction.listMessage(msg, adapter != null)) {
                case 1:
                    list = (List<RssItem>) msg.obj;
                	if (UrlConst.isHasNet) {
                        Runnable loadAidsTask = new Runnable() {
                            @Override
                            public void run() {
                                // getCommonNum runs off the UI thread. The result is read by
                                // getView only after the posted refresh runs on the UI thread.
                                aidMap = CommonFunction.getCommonNum(list, false);
                                lv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // adapter is assigned further down in this same handler
                                        // call, and this posted runnable can only run after that
                                        // call returns, so it is set by then.
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        };
                        new Thread(loadAidsTask).start();
                    }
                	newsSize = list.size();
                    // Post-increment: the first load compares 1 and leaves loadCount at 2, so
                    // message 4 is sent only once.
                    if ((loadCount++) == 1) {
                        MyApp.getHotHandler().sendEmptyMessage(4);
                    }
                	//当新闻条目少于10条时，移除“加载更多”
                	hasLessTen = CommonFunction.goneFooterView(newsSize, footer);
                	
                    System.out.println("=============拿到接口list信息了============");//test
                    adapter = new MyAdapter();
                    lv.setAdapter(adapter);
                    // The footer is added only when there are at least ten items. It is posted so
                    // it is appended after the rows the new adapter adds.
                    if (!hasLessTen) {
                    	lv.post(new Runnable() {
                            @Override
                            public void run() {
                                lv.addView(footer);
                            }
                        });
					}
                    CommonFunction.reflashTimeSave(layout_id, activity);
                    break;
                case 2:
                	 list = (List<RssItem>) msg.obj;
	                 newsSize = list.size();
	                 // The return value is not used here; the call only updates the footer for the
	                 // new size.
	                 CommonFunction.goneFooterView(newsSize, footer);
	                if (UrlConst.isHasNet) {
                        Runnable loadAidsTask = new Runnable() {
                            @Override
                            public void run() {
                            	aidMap = CommonFunction.getCommonNum(list, false);
                                lv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        };
                        new Thread(loadAidsTask).start();
                    }
                	// Comparing toString with "[]" tests whether the refreshed list is empty.
                	if (list != null && !list.toString().equals("[]")) {
                        lv.post(new Runnable() {
							@Override
							public void run() {
								// Keeps the child at index 0 and removes the showNewsCount
								// children after it, which clears the rows shown before the
								// refresh.
								lv.removeViews(1,showNewsCount);//用于手动刷新时清空当前界面文章
							}
						});
                	}
                    // Reuses the existing adapter, so showNewsCount from before the refresh is
                    // kept, shrunk by getCount to a shorter list.
                    lv.setAdapter(adapter);
                    CommonFunction.reflashTimeSave(layout_id, activity);
                    System.out.println("=============手动刷新============");
	                break;
                case -1:
                	// On failure, the progress dialog that HotActivity opened is closed and a
                	// toast is shown.
                	CommonFunction.pDialog.cancel();
                	Toast.makeText(activity, R.string.load_fiel_prompt, Toast.LENGTH_LONG)
            	    .show();
            	    break;
            }
        };
    };
    
    View page;
    
    private void initViews() {
        lv = getInnerLayout();//获得封装好的内部布局
        footer = View.inflate(activity, R.layout.load_more_items, null);
        footer.setOnClickListener(onClick);
        
        this.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScroll(YzzScrollView v) {
                // Once there are more than ten items, each scroll callback clicks the footer,
                // which grows the shown window by ten.
                if(newsSize>10){
                    footer.performClick();
                }
            }
        });
        
        // Refresh results are sent to this same handler.
        setonRefreshListener(new MyScrollReflashListener(url, handler, this, activity, 0));
        lv.setLinearLayoutOnclickLinstener(listClickedlistener);
    }
    
    private OnClickListener listClickedlistener = new OnClickListener() {            
            @Override
            public void onClick(View v) {
                // The view id is the list position that getView set, so it indexes list directly.
                hotPosition = v.getId();
                Log.i("OnItemClickPosition------", String.valueOf(hotPosition));
                HotUrl = list.get(hotPosition).getLink();
                //点击被禁用，防止按出现空指针
                if (HotUrl.equals("\"\"") || !UrlConst.isHasNet) {
                    Toast.makeText(activity, "无法获取文章信息，您当前处于离线状态或新闻信息为空！", Toast.LENGTH_LONG)
                            .show();
                    return;
                }
                aid = CommonFunction.getAid(HotUrl, false);
                Bundle bundle = new Bundle();
                bundle.putString("content_url", HotUrl);
                // getAid returns "1" for a link it cannot read as an article. In that case the
                // link goes to HotActivity as message 3 instead.
                if (!aid.equals("1")) {//表示是正常可读取的网址时
                    // Greys the row to mark it as opened.
                    v.setBackgroundResource(R.color.little_gray);
                    Intent intent = new Intent(activity, NewsDetailActivity.class);
                    Log.d("aid", aid);
                    bundle.putString("aid", aid);
                    bundle.putInt("body", 2);
                    intent.putExtras(bundle);
                    activity.startActivity(intent);
                }
                else{
                    // This is the HotHandler that HotActivity registered in its onCreate.
                    mHandler = MyApp.getHotHandler();
                    Message mes = mHandler.obtainMessage(3);
                    mes.setData(bundle);
                    mHandler.sendMessage(mes);
                }
            }
        };

    private class MyAdapter extends BaseAdapter {
    
        @Override
        public int getCount() {
            // 显示几条新闻在这里设置
            if (newsSize < 10 || newsSize < showNewsCount) {//新闻条目少于10条时全部显示
                // With fewer than 10 items, all of them are shown. This permanently overwrites the
                // starting value of 10. A window larger than the list (a shorter refresh after
                // loading more) shrinks to it.
                showNewsCount = newsSize;
            }
            return showNewsCount;
        }
    
        @Override
        public Object getItem(int position) {
            return null;
        }
    
        @Override
        public long getItemId(int position) {
            return 0;
        }
    
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View_holder hot_holder;
            
            // A new row layout is inflated only when none is given for reuse. A reused row gets
            // its View_holder back from the tag.
            if (convertView == null) {
                hot_holder = new View_holder();
                convertView = activity.getLayoutInflater().inflate(
                        R.layout.layout_news_top_item, null);
                
                hot_holder.tv_data = (TextView) convertView
                        .findViewById(R.id.tv_date_news_top_item);
                hot_holder.tv_title = (TextView) convertView
                        .findViewById(R.id.tv_title_news_top_item);
                hot_holder.tv_Description = (TextView) convertView
                        .findViewById(R.id.tv_description_news_top_item);
                hot_holder.tv_Comments = (TextView) convertView
                        .findViewById(R.id.comments);
                hot_holder.iv_img = (ImageView) convertView
                        .findViewById(R.id.tv_news_img_item);
                // The image view is always hidden, so rows show only text.
                hot_holder.iv_img.setVisibility(View.GONE);//屏蔽图片
                
                convertView.setTag(hot_holder);
                
            }
            else
            {
                hot_holder = (View_holder) convertView.getTag();
            }
            RssItem item = list.get(position);
            hot_holder.tv_data.setText(item.getPubDate());
            hot_holder.tv_title.setText(item.getTitle());
            hot_holder.tv_Description.setText(item.getDescription());
            // When online and once aidMap is filled, the count comes from aidMap by position.
            // Otherwise it comes from the feed item's own comments field.
            if (UrlConst.isHasNet && aidMap!=null) {
            	 hot_holder.tv_Comments.setText(aidMap.get(position)+commentCount);
			} else {
				hot_holder.tv_Comments.setText(item.getComments()+commentCount);
			}
           
            
            System.out.println("========newsBodygetView()=======");
            // The position is stored as the view id, which listClickedlistener reads back.
            convertView.setId(position);
            return convertView;
        }
    }
    
    private OnClickListener onClick = new OnClickListener() {
        
        @Override
        public void onClick(View v) {
            // oldCount lets the last branch undo the increment.
            oldCount=showNewsCount;
            showNewsCount += 10;
            //当到全部新闻条目数时，移除“加载更多”
            if(showNewsCount>=newsSize && doOnlyOne==1){
                showNewsCount = list.size();
                // Sends message 5, carrying lv as its object, to lv's own add-view handler so that
                // the rows for the new window are added.
                Message message = lv.getAddViewHandler().obtainMessage(5, lv);
                lv.getAddViewHandler().sendMessage(message);
                footer.setVisibility(View.GONE);
                Toast.makeText(activity, R.string.noNewsAdd, Toast.LENGTH_LONG).show();
                doOnlyOne++;
            }else if(showNewsCount < newsSize){
                Message message = lv.getAddViewHandler().obtainMessage(5, lv);
                lv.getAddViewHandler().sendMessage(message);
            }else{
                showNewsCount=oldCount;
            }
        }
    };
}
