/*
 * Groups five TextViews and one ImageView as plain public fields.
 */
package cn.cymevik.mt.util;

import android.widget.ImageView;
import android.widget.TextView;

public class View_holder {
	
	public TextView tv_title,tv_data,tv_Description,tv_Comments;
	public ImageView iv_img;
	public TextView news_divider;
	
}
