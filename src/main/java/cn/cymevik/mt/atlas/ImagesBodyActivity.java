/*
 * Lists image sets in a grid. onCreate starts a background thread that calls
 * CommonFunction.requestRSSFeed for the image feed. Results come back to the handler as message 1
 * or 2 carrying the item list, and message -1 shows the load-failure prompt. Each arriving list
 * replaces the adapter. Tapping an item opens Image_DetailActivity with that item's link. A cell
 * shows its bitmap from AtlasLoader's cache when present; otherwise it shows a placeholder and
 * asks AtlasLoader to load the page of three the cell belongs to.
 */
package cn.cymevik.mt.atlas;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.cymevik.mt.R;
import cn.cymevik.mt.lib.AtlasLoader;
import cn.cymevik.mt.rss.Image_RssItem;
import cn.cymevik.mt.util.CommonFunction;
import cn.cymevik.mt.util.UrlConst;

import java.util.List;

/**
 * 图集列表页面，由AtlasActivity载入
 */
public class ImagesBodyActivity extends Activity {

	private GridView gridView;
	private List<Image_RssItem> list;
	private ImageAdapter adapter;
	private AtlasLoader atlasLoader = new AtlasLoader();
	/**
	 * This is the key for this page in UrlConst.isLoadXml and is also passed to requestRSSFeed.
	 */
	private int layout_id = 56;//页面标识id

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gridview_layout);
		gridView = (GridView) findViewById(R.id.reflash_gridView);
		gridView.setOnItemClickListener(itemClick);
		// The feed request runs off the main thread; only the handler touches the grid.
		new Thread() {
			public void run() {
				CommonFunction.requestRSSFeed(UrlConst.URL_IMAGE, handler, true, layout_id);
			};
		}.start();
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
			case 2:
				// Messages 1 and 2 both carry a list of Image_RssItem. Setting a new adapter each
				// time makes the grid redraw from its first cell.
				list = (List<Image_RssItem>) msg.obj;
				adapter = new ImageAdapter();
				gridView.setAdapter(adapter);
				// 从本地xml显示的页面再从网络读取一次（消息2）
				if (UrlConst.isLoadXml.get(layout_id) == 2) {
					// The page is marked 1 before the second request, so the list that request
					// brings back finds 1 and does not start another reread.
					UrlConst.isLoadXml.put(layout_id, 1);
					CommonFunction.requestNewRss(UrlConst.URL_IMAGE, handler, true);
				}
				break;
			case -1:
				Toast.makeText(ImagesBodyActivity.this, R.string.load_fiel_prompt,
						Toast.LENGTH_LONG).show();
				break;
			}
		}
	};

	private AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent intent = new Intent(ImagesBodyActivity.this, Image_DetailActivity.class);
			// position indexes list directly, the same way the adapter's getItem does.
			intent.putExtra("content_url", list.get(position).getLink());
			startActivity(intent);
		}
	};

	/**
	 * Keeps a cell's views in the cell's tag, so a recycled cell skips findViewById. The holder is
	 * passed to AtlasLoader together with the cell's page.
	 */
	public static class Viewimage_holder {
		public ImageView imageItem;
		public TextView img_title;
		public TextView image_num;
	}

	private class ImageAdapter extends BaseAdapter {

		/**
		 * With 8 items the grid shows 6 cells: 8 / 3 is 2 in integer division, and 2 * 3 is 6.
		 */
		@Override
		public int getCount() {
			// AtlasLoader载入整页（每页三项），只显示完整的页
			return list.size() / 3 * 3;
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
			Viewimage_holder holder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.layout_image_items, null);
				holder = new Viewimage_holder();
				holder.imageItem = (ImageView) convertView.findViewById(R.id.imageItem);
				holder.img_title = (TextView) convertView.findViewById(R.id.img_title);
				holder.image_num = (TextView) convertView.findViewById(R.id.image_num);
				convertView.setTag(holder);
			} else {
				holder = (Viewimage_holder) convertView.getTag();
			}
			Image_RssItem item = list.get(position);
			holder.img_title.setText(item.getTitle());
			// A cache hit, looked up by image url, shows the bitmap at once.
			Bitmap bitmap = atlasLoader.getBitmapFromCache(item.getImg());
			if (bitmap != null) {
				holder.imageItem.setImageBitmap(bitmap);
			} else {
				holder.imageItem.setImageResource(R.drawable.bg_item_big);
				// Pages count from 1: positions 0–2 are page 1 and 3–5 are page 2, so position 4
				// asks for page 2.
				atlasLoader.loadImage(this, holder, position / 3 + 1, list);
			}
			return convertView;
		}
	}
}
