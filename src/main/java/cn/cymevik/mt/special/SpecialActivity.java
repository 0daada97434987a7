/*
 * A topic screen: a single-page ViewPager that holds a grid of picture entries from the URL_EQUIP
 * feed. onCreate starts a thread that calls CommonFunction.requestRSSFeed with handler and page id
 * 57. handler receives the entry list as msg.obj with what 1 or 2 and fills the grid. If the
 * entries came from the saved copy, it asks the network once more. Tapping an entry opens
 * NewsDetailActivity when the link maps to an article id, and otherwise offers a browser dialog.
 */
package cn.cymevik.mt.special;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.cymevik.mt.R;
import cn.cymevik.mt.lib.MyPagerAdapter;
import cn.cymevik.mt.lib.TabGroupActivity;
import cn.cymevik.mt.nativecache.ImageCache;
import cn.cymevik.mt.news.NewsDetailActivity;
import cn.cymevik.mt.rss.Image_RssItem;
import cn.cymevik.mt.util.CommonFunction;
import cn.cymevik.mt.util.UrlConst;
import cn.cymevik.mt.util.View_holder;

import java.util.ArrayList;
import java.util.List;

/**
 * 专题页面
 */
public class SpecialActivity extends TabGroupActivity {

	private ViewPager special_pagers;
	private GridView gridView;
	private List<Image_RssItem> list;
	private ImageCache mImageLoader = new ImageCache();
	/**
	 * This is the key for this page in UrlConst.isLoadXml. The same value is passed to
	 * requestRSSFeed and read back in handler.
	 */
	private int layout_id = 57;//页面标识id

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.special_topic);
		special_pagers = (ViewPager) findViewById(R.id.body_specialTopic);

		inintSetButton();

		View page = getLayoutInflater().inflate(R.layout.special_gridview_layout, null);
		gridView = (GridView) page.findViewById(R.id.special_reflash_gridView);
		gridView.setOnItemClickListener(itemClick);
		List<View> pages = new ArrayList<View>();
		pages.add(page);
		special_pagers.setAdapter(new MyPagerAdapter(pages));
		// The request runs off the main thread, and its results come back through handler.
		new Thread() {
			public void run() {
				CommonFunction.requestRSSFeed(UrlConst.URL_EQUIP, handler, true, layout_id);
			};
		}.start();
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
			case 2:
				list = (List<Image_RssItem>) msg.obj;
				// The message object is cast to the entry list. A new adapter is set for each
				// message, so a later network result replaces the shown grid.
				gridView.setAdapter(new SpecialAdapter());
				// 从本地xml显示的页面再从网络读取一次（消息2）
				if (UrlConst.isLoadXml.get(layout_id) == 2) {
					// Only entries read from the saved copy (flag 2, set by FileCache.isUpdate)
					// lead to this second request. The flag is set to 1 before asking, so the
					// reply is not taken as another copy read unless the flag is set to 2 again.
					UrlConst.isLoadXml.put(layout_id, 1);
					CommonFunction.requestNewRss(UrlConst.URL_EQUIP, handler, true);
				}
				break;
			case -1:
				// A value of -1 means there is no network and no saved copy; no adapter is set, so
				// the grid stays empty.
				Toast.makeText(SpecialActivity.this, R.string.load_fiel_prompt,
						Toast.LENGTH_LONG).show();
				break;
			}
		}
	};

	private AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			String url = list.get(position).getLink();
			// A link made of two double-quote characters counts as empty. Every tap is also
			// refused while UrlConst.isHasNet is false.
			if (url.equals("\"\"") || !UrlConst.isHasNet) {
				Toast.makeText(SpecialActivity.this, "无法获取文章信息，您当前处于离线状态或新闻信息为空！",
						Toast.LENGTH_LONG).show();
				return;
			}
			String aid = CommonFunction.getAid(url, false);
			// A link for which getAid gives "1" goes to the browser dialog instead of the article
			// screen.
			if (!aid.equals("1")) {//表示是正常可读取的网址时
				Intent intent = new Intent(SpecialActivity.this, NewsDetailActivity.class);
				intent.putExtra("content_url", url);
				intent.putExtra("aid", aid);
				startActivity(intent);
			} else {
				CommonFunction.showBrowserDialog(url, SpecialActivity.this, R.string.msg);
			}
		}
	};

	/**
	 * Reads list at call time, so list must be set before the adapter is attached, as handler
	 * does.
	 */
	private class SpecialAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View_holder holder;
			if (convertView == null) {
				// A row is inflated only when there is no view to reuse. Its child views are kept
				// in a View_holder tag for later positions.
				convertView = getLayoutInflater().inflate(R.layout.special_image_items, null);
				holder = new View_holder();
				holder.iv_img = (ImageView) convertView.findViewById(R.id.special_imageItem);
				holder.tv_title = (TextView) convertView.findViewById(R.id.special_img_title);
				convertView.setTag(holder);
			} else {
				holder = (View_holder) convertView.getTag();
			}
			Image_RssItem item = list.get(position);
			holder.tv_title.setText(item.getTitle());
			// The placeholder is set on every bind, so a reused row does not keep the previous
			// entry's picture. Entries whose img is two quote characters keep the placeholder.
			holder.iv_img.setImageResource(R.drawable.bg_item_big);
			if (!item.getImg().equals("\"\"")) {
				mImageLoader.loadImage(item.getImg(), holder.iv_img);
			}
			return convertView;
		}
	}
}
