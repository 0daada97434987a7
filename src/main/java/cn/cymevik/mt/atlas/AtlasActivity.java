/*
 * Shows the image-set screen as a ViewPager with a single page. That page is the window of
 * ImagesBodyActivity, started inside this activity's LocalActivityManager under the id "images"
 * and handed to MyPagerAdapter.
 */
package cn.cymevik.mt.atlas;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import cn.cymevik.mt.R;
import cn.cymevik.mt.lib.MyPagerAdapter;
import cn.cymevik.mt.lib.TabGroupActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 图集页面
 */
public class AtlasActivity extends TabGroupActivity {

	private ViewPager atlas_pagers;
	private List<View> list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_atlas);
		atlas_pagers = (ViewPager) findViewById(R.id.atlas_pages);

		inintSetButton();

		list = new ArrayList<View>();
		// The embedded activity's decor view becomes the page, so its grid and its loading run
		// inside this screen.
		list.add(getLocalActivityManager().startActivity("images",
				new Intent(this, ImagesBodyActivity.class)).getDecorView());
		atlas_pagers.setAdapter(new MyPagerAdapter(list));
	}
}
