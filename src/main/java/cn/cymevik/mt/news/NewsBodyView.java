/*
 * A scrolling news list inside an ActivityGroup tab. Each constructor builds the views and starts
 * a thread that requests the RSS feed. Results arrive as messages to mHandler, which stores the
 * item list, starts a second thread that fetches comment counts into aidMap, and sets MyAdapter on
 * the custom linear layout. Rows are shown in pages of ten through a footer, whose click, or any
 * scroll once there are more than ten items, raises showNewsCount. When layout_id is 1, row 0 is a
 * slideshow view and every item row is shifted down by one.
 */
package cn.cymevik.mt.news;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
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
import cn.cymevik.mt.nativecache.ImageCache;
import cn.cymevik.mt.rss.RssItem;
import cn.cymevik.mt.util.CommonFunction;
import cn.cymevik.mt.util.UrlConst;
import cn.cymevik.mt.util.View_holder;

import java.util.HashMap;
import java.util.List;
import java.util.WeakHashMap;

public class NewsBodyView extends YzzScrollView{

	/**
	 * Static, so every instance shares it; it holds the id of the row tapped last.
	 */
	public static int newsPosition = 0;
	public static boolean isGetView = false; 
	private String url;
	private mHandler handler;
	private View page;
	private ActivityGroup activity;
	private List<RssItem> list ;
	private HashMap<Integer, String> aidMap;
	private ImageCache mImageLoader;
	private int newsSize;
	/**
	 * Number of feed rows the adapter shows; each footer click adds ten, and getCount clamps it to
	 * newsSize.
	 */
	private int showNewsCount = 10;
	private View footer;
	private MyAdapter adapter;
	private LinearLayoutForListView lv;
	private int oldCount;
	private boolean hasLessTen;
	private int i = 1;
	private String newsUrl; 
	private String aid;
	private String activityString = "one";
	private Intent intent = null;
	int layout_id;
	/**
	 * Stays 1 until the last page is reached, so the "no more news" toast and the footer hiding
	 * happen once.
	 */
	private int doOnlyOne = 1;
	private TabNewsActivity.MyHandler tabHandler = null;
	private String commentCount = "跟帖";
	boolean mBusy = false;
	/**
	 * Row views cached by position; a manual refresh replaces the map so rows are rebuilt.
	 */
	private WeakHashMap<Integer, View> map; 
	
	public NewsBodyView(ActivityGroup activity, AttributeSet attrs,
			final String url, final int layout_id) {
		super(activity, attrs);
		map = new WeakHashMap<Integer, View>();
		this.layout_id = layout_id;
		this.url = url;
		this.activity = activity;
		initViews();
		// The feed is requested off the UI thread; initViews has already created handler, so the
		// request has a target for its reply.
		new Thread(){
			public void run() {
				CommonFunction.requestRSSFeed(url, handler, false, layout_id);
			};
		}.start();
		
		
	}

	public NewsBodyView(ActivityGroup activity, final String url, final int layout_id) {
		// Same as the first constructor except that layout_id goes to the superclass in place of
		// attributes.
		super(activity, layout_id);
		map = new WeakHashMap<Integer, View>();
		this.layout_id = layout_id;
		this.url = url;
		this.activity = activity;
		initViews();
		new Thread(){
			public void run() {
				CommonFunction.requestRSSFeed(url, handler, false, layout_id);
			};
		}.start();
	}

	private void initViews() {
		lv = getInnerLayout();
		mImageLoader = new ImageCache();
		//用自定义的LinearLayout加载ListView
		//创建加载更多的页脚
		footer = View.inflate(activity, R.layout.load_more_items, null);
		footer.setOnClickListener(onClick);
		setOnScrollListener(new YzzScrollView.OnScrollListener() {
			
			@Override
			public void onScroll(YzzScrollView v) {
				/*
				 * 如果新闻数量小于等于10条，则不操作；
				 * 否则滚动时触发“显示更多”
				 */
				if(newsSize > 10){
					
					footer.performClick();
					
				}
			}
		});
		if(handler == null)
			handler = new mHandler();
		setonRefreshListener(new MyScrollReflashListener(url,handler,this,activity,layout_id));
		
		lv.setLinearLayoutOnclickLinstener(listClickedlistener);
	}

	private View.OnClickListener listClickedlistener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			// A row's id is its adapter position (set in getView); with a slideshow at row 0, the
			// list index is the id minus 1.
			int position = view.getId();
			
			newsPosition = position;
			Log.i("OnItemClickPosition------", String.valueOf(position));	
			if(layout_id == 1)
				newsUrl = list.get(newsPosition-1).getLink();
			else
				newsUrl = list.get(newsPosition).getLink();
			
			System.out.println("]]]]]]]]]]]]]newsUrl=" + newsUrl);
			
			// The feed marks an empty value with a string made of two quote characters; such
			// items, or any tap while offline, only show a toast.
			if(!newsUrl.equals("\"\"") && UrlConst.isHasNet){
				aid = CommonFunction.getAid(newsUrl, false);
				Bundle bundle = new Bundle();
				bundle.putString("content_url", newsUrl);
				Log.d("aid", aid);
				// An aid of "1" is forwarded to the tab handler as message 2 carrying the URL; any
				// other aid opens NewsDetailActivity, after which message 4 goes to the app-level
				// handler.
				if(!aid.equals("1")){
					view.setBackgroundResource(R.color.little_gray);
					intent = new Intent(activity,NewsDetailActivity.class);
					bundle.putString("aid", aid);
					bundle.putInt("body", 1);
					intent.putExtras(bundle);
					activity.startActivity(intent);
					MyApp.getYezizhuHandler().sendEmptyMessage(4);
				}else{
					tabHandler = MyApp.getHandler();
					Message mes = tabHandler.obtainMessage(2);
					mes.setData(bundle);
					tabHandler.sendMessage(mes);
				}
			
					
			}else{
				Toast.makeText(activity, "无法获取文章信息，您当前处于离线状态或新闻信息为空！", Toast.LENGTH_LONG).show();
			}
		}
	};

	 /*
	  * 当点击“显示更多”时，加载列表数据，如果已经全部为加载，则显示相关信息
	  */
	private View.OnClickListener onClick = new View.OnClickListener() {
		
		
		@Override
		public void onClick(View arg0) {
			
			
			// Example with 25 items and layout_id 0: the first click raises 10 to 20, still under
			// 25, so one more page is posted as message 5. The second click raises it to 30,
			// reaching 25, so the count becomes 25, the footer hides, a toast shows and doOnlyOne
			// becomes 2. Later clicks add ten and then fall back to the old count.
			oldCount = showNewsCount;
			showNewsCount = showNewsCount + 10;
			if(showNewsCount >= newsSize && doOnlyOne == 1){
				
				if(layout_id == 1)
					showNewsCount = list.size() + 1;
				else
					showNewsCount = list.size();
				Message message = lv.getAddViewHandler().obtainMessage(5,lv);
				lv.getAddViewHandler().sendMessage(message);
				footer.setVisibility(View.GONE);
				Toast.makeText(activity, R.string.noNewsAdd, Toast.LENGTH_LONG).show();
				doOnlyOne++;
			}else if(showNewsCount < newsSize){
				Message message = lv.getAddViewHandler().obtainMessage(5,lv);
				lv.getAddViewHandler().sendMessage(message);
			}else{
				showNewsCount = oldCount;
			}
		}
	};

	private class mHandler extends Handler{

		public void handleMessage(Message msg) {
			// listMessage picks the case from the message and from whether an adapter exists: 1 is
			// the first load, 2 a manual refresh, 3 saves the refresh time, and -1 sends message 6
			// to the layout's handler.
			switch(CommonFunction.listMessage(msg, adapter != null)){
			case -1:
				lv.getAddViewHandler().sendEmptyMessage(6);
				break;
			case 1:
				list = (List<RssItem>) msg.obj;
				newsSize = list.size();
				//完成第一次启动通知完成
				if(UrlConst.isFirstRun){
					UrlConst.isFoucusNewsLoad = true;
					UrlConst.isFirstRun = false;
				}	
				if(UrlConst.isHasNet){
					// Comment counts come from a separate thread; notifyDataSetChanged is posted
					// back through the layout so the rows change on the UI thread.
					new Thread(new Runnable() {
						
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
					}).start();
				}
				/*判断新闻数量是否小于等于10，
				 *如果小于等于10则将footer隐藏
				 */
				hasLessTen = CommonFunction.goneFooterView(newsSize,footer);
				System.out.println("=============拿到接口list信息了============");
				adapter = new MyAdapter();
				if(CommonFunction.pDialog != null)
					CommonFunction.pDialog.dismiss();
				
				lv.setAdapter(adapter);
				if(!hasLessTen)
					lv.post(new Runnable() {
						
						@Override
						public void run() {
							// Posted, so the footer is added on the UI thread after the rows set
							// by setAdapter.
							lv.addView(footer);
						}
					});
				
				
				break;
			case 2:
				//手动刷新：先移除原有的列表项，再重新设置adapter
				// The rows shown are the adapter's count, the slideshow row included, before the
				// new list arrives.
				final int shownCount = list != null ? adapter.getCount() : 0;
				if(list != null && !list.toString().equals("[]"))
					lv.post(new Runnable() {
						
						@Override
						public void run() {
							
							// The child at index 0 stays; shownCount children after it are
							// removed.
							lv.removeViews(1, shownCount);
						}
					});
				list = (List<RssItem>) msg.obj;
				newsSize = list.size();
				System.out.println("=============手动刷新,已拿到list信息============");
				CommonFunction.goneFooterView(newsSize, footer);
				if(UrlConst.isHasNet){
					// As for message 1, the counts are fetched off the UI thread; until they come,
					// the rows show the feed's own counts.
					aidMap = null;
					new Thread(new Runnable() {
						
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
					}).start();
				}
				isGetView = true;
				// A fresh cache makes getView build rows for the new list instead of returning
				// views bound to the old items.
				map = new WeakHashMap<Integer, View>();
				lv.setAdapter(adapter);
				
				break;	
			case 3:
				CommonFunction.reflashTimeSave(layout_id,activity);
				break;
			}
		};
		
	}
	
	private class MyAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			
			int count = 0;
			// getCount also clamps showNewsCount to newsSize when there are 10 items or fewer, or
			// fewer than shown (a shorter refresh after loading more), so it changes paging state.
			if(newsSize <= 10 || newsSize < showNewsCount){
				// Example: with layout_id 1 and 7 items, showNewsCount becomes 7 and the count 8,
				// the slideshow plus seven rows. Only this branch adds the slideshow row.
				showNewsCount=newsSize;
				if(layout_id == 1)
					count = showNewsCount + 1;
				else
					count = showNewsCount;
					
			}else 
				count = showNewsCount;
			
			return count;
		}

		@Override
		public Object getItem(int position) {
			// Items are not looked up through the adapter; the click listener reads list by the
			// row's id.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
	
			// Views are reused by position from map; convertView is not used.
			View news_layout = map.get(position);
			if(news_layout == null && position == 0 && layout_id == 1){
				page = getFlashView();
				page.setId(position);
				map.put(position, page);
				news_layout = page;
			}else{
				View_holder news_holder;
				if(news_layout == null){
					news_holder = new View_holder();
					news_layout = activity.getLayoutInflater().inflate(
							R.layout.layout_news_top_item, null);
					news_holder.tv_data = (TextView) news_layout.findViewById(R.id.tv_date_news_top_item);
					news_holder.tv_title = (TextView) news_layout.findViewById(R.id.tv_title_news_top_item);
					news_holder.tv_Description = (TextView) news_layout.findViewById(R.id.tv_description_news_top_item);
					news_holder.tv_Comments = (TextView) news_layout.findViewById(R.id.comments);
					news_holder.iv_img  = (ImageView) news_layout.findViewById(R.id.tv_news_img_item);
					
					Log.i("imageViewHeight_showinBody", String.valueOf(news_holder.iv_img.getHeight()));
					news_holder.iv_img.setImageResource(R.drawable.bg_item_big);
					
					news_layout.setTag(news_holder);
				}else{
					news_holder = (View_holder) news_layout.getTag();
				}

				RssItem afeed;
				if(layout_id  == 1){
					afeed = list.get(position-1);
				}else{
					afeed = list.get(position);
				}
				
				String aImgUrl = afeed.getImg();
				
				// An item marked empty hides its image; a null URL leaves the placeholder set at
				// inflation.
				if(aImgUrl != null && !aImgUrl.equals("\"\"")){
					mImageLoader.loadImage(aImgUrl, news_holder.iv_img);
				}else if(aImgUrl != null && aImgUrl.equals("\"\"")){
					news_holder.iv_img.setVisibility(View.GONE);
				}
				news_holder.tv_data.setText(afeed.getPubDate());
				news_holder.tv_title.setText(afeed.getTitle());
				news_holder.tv_Description.setText(afeed.getDescription());
				// aidMap is keyed by list index, so the slideshow offset is removed as it is for
				// afeed.
				if(aidMap != null){
					if(layout_id == 1){
						news_holder.tv_Comments.setText(aidMap.get(position-1) + commentCount);
					}else{
						news_holder.tv_Comments.setText(aidMap.get(position) + commentCount);
					}
				}else{
					news_holder.tv_Comments.setText(afeed.getComments() + commentCount);
				}
				// The click listener reads this id back to find the item.
				news_layout.setId(position);
				map.put(position, news_layout);	
			}
		    return news_layout;
		}
		
	}
	
	private View getFlashView(){
		// Builds a new view on each call; getView stores it in map at position 0.
		return new Top_News(activity);
	}
	
}
