/*
 * Bundles three ImageViews and one date TextView as plain public fields.
 */
package cn.cymevik.mt.util;

import android.widget.ImageView;
import android.widget.TextView;

public class Img_holder {
	public ImageView view1,view2,view3;
	public TextView date_tv;
}
