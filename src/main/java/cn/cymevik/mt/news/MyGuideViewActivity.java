/*
 * A guide screen that pages through the guideImgs images in a ViewPager, with one indicator dot
 * per image in viewGroup. Pages and dots are built in the same loop, so dot i belongs to page i.
 * The page-change listener calls showDot to highlight the selected dot, and back_to_app closes the
 * screen.
 */
package cn.cymevik.mt.news;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.cymevik.mt.R;
import cn.cymevik.mt.lib.MyPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 引导页面：每页一个圆点，当前页的圆点高亮
 */
public class MyGuideViewActivity extends Activity {

	/**
	 * Adding or removing a drawable here changes both the page count and the dot count.
	 */
	private int[] guideImgs = { R.drawable.welcome, R.drawable.focus_news,
			R.drawable.atlas_show };
	private ImageView[] dots;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide);
		ViewGroup viewGroup = (ViewGroup) findViewById(R.id.viewGroup);
		List<View> pages = new ArrayList<View>();
		dots = new ImageView[guideImgs.length];
		for (int i = 0; i < guideImgs.length; i++) {
			ImageView page = new ImageView(this);
			page.setImageResource(guideImgs[i]);
			page.setScaleType(ImageView.ScaleType.FIT_XY);
			pages.add(page);
			dots[i] = new ImageView(this);
			dots[i].setPadding(5, 0, 5, 0);
			viewGroup.addView(dots[i]);
		}
		// Highlights the first dot before any page change has been reported.
		showDot(0);
		ViewPager guidePages = (ViewPager) findViewById(R.id.guidePages);
		guidePages.setAdapter(new MyPagerAdapter(pages));
		guidePages.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showDot(position);
			}
		});
		findViewById(R.id.back_to_app).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
	}

	/**
	 * Sets every dot's drawable on each call, so only the dot at position appears focused. A
	 * position outside the range leaves every dot unfocused.
	 */
	private void showDot(int position) {
		for (int i = 0; i < dots.length; i++) {
			dots[i].setImageResource(i == position ? R.drawable.page_indicator_focused
					: R.drawable.page_indicator);
		}
	}
}
