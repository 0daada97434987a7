/*
 * A plain Gallery subclass whose only constructor is the one that layout inflation calls.
 */
package cn.cymevik.mt.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * 图片详情页的Gallery
 */
public class MyGallery extends Gallery {

	public MyGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
