/*
 * Shows one RSS feed as a pull-to-refresh list of news rows that grows ten rows at a time. The
 * constructor builds the views and starts the feed request, whose results arrive at handler: case
 * 1 is the first load and creates the adapter and footer, case 2 is a refresh that reuses that
 * adapter, and case -1 reports failure. Comment counts are fetched on a background thread and
 * posted back to the UI thread. A row click opens NewsDetailActivity, or, when
 * CommonFunction.getAid returns "1", asks CommActivity's handler to show the link in a browser
 * dialog.
 */
package cn.cymevik.mt.comment;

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
import cn.cymevik.mt.nativecache.ImageCache;
import cn.cymevik.mt.news.NewsDetailActivity;
import cn.cymevik.mt.rss.RssItem;
import cn.cymevik.mt.util.CommonFunction;
import cn.cymevik.mt.util.UrlConst;
import cn.cymevik.mt.util.View_holder;

import java.util.HashMap;
import java.util.List;

public class CommBodyView extends YzzScrollView {

	private List<RssItem> list = null; // 提供数据源的列表
	private int newsSize;
	private int showNewsCount = 10;//每次多在新闻条数
	private View footer; //脚布局，类似于listview
	/**
	 * Counts handled loads; only the first one tells CommActivity to close the progress dialog.
	 */
	private int loadCount = 1;
	
	private MyAdapter adapter;
	private String commentCount = "跟帖";
	/**
	 * Window size before the latest footer click, restored when that click finds nothing more to
	 * show.
	 */
	private int oldCount;
	private LinearLayoutForListView lv;	
	/**
	 * Comment counts by row position; while null, rows show the count carried in the feed item.
	 */
	private HashMap<Integer, String> aidMap;
	boolean mBusy = false;
	private ImageCache mImageLoader;
	private CommActivity.CommHandler comHandler;
	private String commUrl;
	private String aid;
	private int doOnlyOne = 1;//只执行一次，否则<10条的日期点击不加载

	public CommBodyView(ActivityGroup activity, String url, int layout_id) {
		
		super(activity, layout_id);
		this.activity = activity;
		this.url = url;
		this.layout_id = layout_id;
		// 初始化数据源和组件 (on the UI thread, before any feed result can reach handler)
		initViews();
		// 加载评论数量
		CommonFunction.requestRSSFeed(url, handler, false, layout_id);
	}

	private void initViews() {

		lv = getInnerLayout();
		footer = View.inflate(activity, R.layout.load_more_items, null);
		footer.setOnClickListener(onClick);
		setOnScrollListener(new YzzScrollView.OnScrollListener() {
			public void onScroll(YzzScrollView v) {
				// With ten items or fewer every row already fits the first window, so scrolling
				// does not press the footer.
				if (newsSize > 10) {
					footer.performClick();
				}
			}
		});
		setonRefreshListener(new MyScrollReflashListener(url, handler, this, activity, 0));
		lv.setLinearLayoutOnclickLinstener(listClickedlistener);
	}

	/**
	 * Static, so it holds the last clicked row across all page instances; the value is the row's
	 * view id, which getView sets to its position.
	 */
	public static int commPosition = 0;
	private ActivityGroup activity;
	private String url;
	private int layout_id;

	private View.OnClickListener listClickedlistener = new View.OnClickListener() {
		public void onClick(View v) {
			commPosition = v.getId();
			Log.i("OnItemClickPosition------", String.valueOf(commPosition));
			commUrl = list.get(commPosition).getLink();
			// A link equal to the two-character string of two double quotes marks an item without
			// a link.
			if (!commUrl.equals("\"\"") && UrlConst.isHasNet) {
				aid = CommonFunction.getAid(commUrl, false);
				Bundle bundle = new Bundle();
				bundle.putString("content_url", commUrl);
				// Any aid other than "1" opens the detail screen with link, aid and body 3; aid
				// "1" goes to CommActivity as message 4, which shows the link in a browser dialog.
				if (!aid.equals("1")) {
					//标记已经查看过新闻
					v.setBackgroundResource(R.color.little_gray);
					Intent intent = new Intent(activity, NewsDetailActivity.class);
					Log.d("aid",aid);
					bundle.putString("aid", aid);
					bundle.putInt("body", 3);
					intent.putExtras(bundle);
					activity.startActivity(intent);
				} else {
					comHandler = MyApp.getCommHandler();
					Message mes = comHandler.obtainMessage(4);
					mes.setData(bundle);
					comHandler.sendMessage(mes);
				}
			} else {
				Toast.makeText(activity, "无法获取文章信息，您当前处于离线状态或新闻信息为空！", Toast.LENGTH_LONG).show();
			}
		}
	};

	private OnClickListener onClick = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			
			// Grows the window by ten and has the layout's add-view handler add rows (message 5);
			// dispatchMessage runs it at once on this thread. Example with 25 items: 10 becomes 20
			// and rows are added; the next click gives 30 >= 25, so the window becomes 25, the
			// footer hides and the toast shows once; later clicks give 35, take the last branch
			// and restore 25.
			oldCount = showNewsCount;
			showNewsCount = showNewsCount + 10;
			//没有更多新闻了
			if ((showNewsCount) >= newsSize && doOnlyOne == 1) {
				
				showNewsCount = list.size();
				Message message = lv.getAddViewHandler().obtainMessage(5,lv);
				lv.getAddViewHandler().dispatchMessage(message);
				footer.setVisibility(View.GONE);
				Toast.makeText(activity, R.string.noNewsAdd, Toast.LENGTH_LONG).show();
				doOnlyOne++;//只执行一次
				
			} else if(showNewsCount < newsSize){
				Message message = lv.getAddViewHandler().obtainMessage(5,lv);
				lv.getAddViewHandler().dispatchMessage(message);
			} else {
				
				showNewsCount = oldCount;
			}
			
		}

	};
	
	private class MyAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Feeds with fewer than 10 items show all of them instead of the default window of 10;
			// a window larger than the feed (a shorter refresh after loading more) shrinks to it.
			if (newsSize < 10 || newsSize < showNewsCount) {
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
			// 数据填充
			View_holder comm_holder;
			
			if (convertView == null) {
				
				comm_holder = new View_holder();
				convertView = activity.getLayoutInflater().inflate(
						R.layout.layout_news_top_item, null);
				comm_holder.tv_data = (TextView) convertView.findViewById(R.id.tv_date_news_top_item);
				comm_holder.tv_title = (TextView) convertView
						.findViewById(R.id.tv_title_news_top_item);
				comm_holder.tv_Description = (TextView) convertView
						.findViewById(R.id.tv_description_news_top_item);
				// 加载评论数
				comm_holder.tv_Comments = (TextView) convertView
						.findViewById(R.id.comments);
				
				// 加载图标
				comm_holder.iv_img = (ImageView) convertView
						.findViewById(R.id.tv_news_img_item);
				comm_holder.iv_img.setImageResource(R.drawable.bg_item_big);
				convertView.setTag(comm_holder); // 将组件引用保存到VIEW
			} else {
				
				comm_holder = (View_holder) convertView
						.getTag();
			}
			RssItem item = list.get(position);
			String imageUrl = item.getImg();
			//文章的图片存在标示
			if (imageUrl != null && !(imageUrl.equals("\"\""))) {
				mImageLoader.loadImage(imageUrl, comm_holder.iv_img);
			} else if (imageUrl == null || imageUrl.equals("\"\"")) {
				comm_holder.iv_img.setVisibility(View.GONE);
			}
			comm_holder.tv_data
					.setText(item.getPubDate());
			comm_holder.tv_title
					.setText(item.getTitle() );

			comm_holder.tv_Description.setText(item.getDescription());
			// 如果联网获取类中有评论数则显示评论数
			if (UrlConst.isHasNet && aidMap != null) {
				comm_holder.tv_Comments.setText(aidMap.get(position)
						+ commentCount);
			} else {
				comm_holder.tv_Comments.setText(item.getComments()
						+ commentCount);
			}
			System.out.println("========newsBodygetView()=======");
			// The row click listener reads this id back as the index into list.
			convertView.setId(position);
			return convertView;
		}
	}
	
	/**
	 * Created with the view on the UI thread, so it runs there; CommonFunction.listMessage maps
	 * each message to a case and is told whether an adapter already exists.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (CommonFunction.listMessage(msg, adapter != null)) {
			case 1:
				mImageLoader = new ImageCache();
				list = (List<RssItem>) msg.obj;// 用于列表显示

				newsSize = list.size();
				// The posted notify runs on the UI thread only after this handleMessage returns,
				// by which time adapter has been assigned below.
				if (UrlConst.isHasNet) {
					Runnable run = new Runnable() {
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
					new Thread(run).start();
				}

				// 仅在首次加载时通知关闭进度框
				if (loadCount++ == 1) {
					MyApp.getCommHandler().sendEmptyMessage(2);
				}
				
				// 当前不足10条新闻,隐去脚布局，不足十条显示会有闪现效果
				boolean hasLessTen = CommonFunction.goneFooterView(newsSize,footer);
				System.out.println("=============拿到接口list信息了============");
				adapter = new MyAdapter();
				lv.setAdapter(adapter);
				if (!hasLessTen) {
					lv.addView(footer);
				}
				//记录下刷新时间
				CommonFunction.reflashTimeSave(layout_id, activity);
				break;
			case -1:
				CommonFunction.pDialog.cancel();
				Toast.makeText(activity, R.string.load_fiel_prompt, Toast.LENGTH_LONG).show();
				break;
			case 2:
				// A refresh keeps the current window size; getCount clamps it if the new feed is
				// shorter.
				list = (List<RssItem>) msg.obj;// 用于列表显示

				newsSize = list.size();
				if (UrlConst.isHasNet) {
					Runnable run = new Runnable() {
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
					new Thread(run).start();
				}

				// 当前不足10条新闻,隐去脚布局，不足十条显示会有闪现效果
				CommonFunction.goneFooterView(newsSize,footer);
				
				// An empty list prints as "[]", so no rows are removed when the refresh returns
				// nothing; otherwise child 0 stays and the showNewsCount rows after it go before
				// the adapter rebuilds them.
				if (list != null && !list.toString().equals("[]")) {
					//移除旧的View
					lv.removeViews(1, showNewsCount);
				}
				// Reuses the adapter created in case 1; a refresh before it is handled as case 1.
				lv.setAdapter(adapter);

				//记录下刷新时间
				CommonFunction.reflashTimeSave(layout_id, activity);
				System.out.println("=============手动刷新============");
				break;
			}
		}

	};

}
