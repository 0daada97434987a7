/*
 * Supplies the rows of a function dialog. With from equal to 1 the rows are a font-size chooser
 * and a share entry; any other value takes the rows from the img_function string array. The font
 * row reads the WebSettings text size to check the matching radio button and writes the chosen
 * size back, so settings is used only when from is 1.
 */
package cn.cymevik.mt.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.BaseAdapter;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.cymevik.mt.R;
import cn.cymevik.mt.util.UrlConst;

/**
 * 功能对话框的列表：from为1时是新闻详情页（字号、分享），为2时是图片详情页（保存、分享）
 */
public class ListItemAdapter extends BaseAdapter {

	/**
	 * The radio ids are in the same order as UrlConst.FONT_SIZES: index i of one array pairs with
	 * index i of the other.
	 */
	private static final int[] FONT_IDS = { R.id.small, R.id.model, R.id.big, R.id.so_big };
	private Context context;
	private int from;
	private WebSettings settings;
	private String[] items;

	public ListItemAdapter(Context context, int from, WebSettings settings) {
		this.context = context;
		this.from = from;
		this.settings = settings;
		if (from == 1)
			items = new String[] { context.getString(R.string.wordSize), context.getString(R.string.share) };
		else
			items = context.getResources().getStringArray(R.array.img_function);
	}

	@Override
	public int getCount() {
		return items.length;
	}

	@Override
	public Object getItem(int position) {
		return items[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// Only position 0 of the news dialog gets the font layout; every other row, share
		// included, is a plain text row.
		if (from == 1 && position == 0) {
			// 字号选择
			View view = inflater.inflate(R.layout.font_size, null);
			((TextView) view.findViewById(R.id.title)).setText(R.string.wordSize);
			RadioGroup fontList = (RadioGroup) view.findViewById(R.id.font_list);
			// If the current size matches none of the entries, no button is checked.
			for (int i = 0; i < FONT_IDS.length; i++) {
				if (UrlConst.FONT_SIZES[i] == settings.getTextSize())
					fontList.check(FONT_IDS[i]);
			}
			fontList.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					for (int i = 0; i < FONT_IDS.length; i++) {
						if (FONT_IDS[i] == checkedId)
							settings.setTextSize(UrlConst.FONT_SIZES[i]);
					}
				}
			});
			return view;
		}
		// Rows are not recycled; each call inflates a new view.
		TextView tv = (TextView) inflater.inflate(android.R.layout.simple_list_item_1, null);
		tv.setText(items[position]);
		return tv;
	}
}
