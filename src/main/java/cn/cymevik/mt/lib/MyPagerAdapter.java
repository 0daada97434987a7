/*
 * Serves a fixed list of prebuilt views as ViewPager pages. A page is added to the pager when it
 * is instantiated and removed when it is destroyed, and the view itself is the page's key object.
 * inintData swaps the list; because every position is reported as none, notifyDataSetChanged after
 * the swap rebuilds all pages.
 */
package cn.cymevik.mt.lib;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.List;

public class MyPagerAdapter extends PagerAdapter {

	private List<View> list;

	public MyPagerAdapter(List<View> list) {
		this.list = list;
	}

	public void inintData(List<View> list) {
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(View container, int position) {
		View view = list.get(position);
		((ViewPager) container).addView(view);
		return view;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}

	// 数据变化后重建所有页面
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
}
