package cn.cymevik.mt.atlas;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import cn.cymevik.mt.R;
import cn.cymevik.mt.lib.MyPagerAdapter;
import cn.cymevik.mt.set.AppSettingActivity;
import cn.cymevik.mt.util.YzzService;

import com.baidu.mobstat.StatService;

import java.util.ArrayList;
import java.util.List;

/**
 * 图集页面
 */
public class AtlasActivity extends ActivityGroup {

	private ViewPager atlas_pagers;
	private List<View> list;
	private long exitTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_atlas);
		atlas_pagers = (ViewPager) findViewById(R.id.atlas_pages);

		//设置按钮监听事件
		ImageButton appSetting = (ImageButton) findViewById(R.id.set);
		appSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(AtlasActivity.this, AppSettingActivity.class));
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});

		list = new ArrayList<View>();
		list.add(getLocalActivityManager().startActivity("images",
				new Intent(this, ImagesBodyActivity.class)).getDecorView());
		atlas_pagers.setAdapter(new MyPagerAdapter(list));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(1, Menu.FIRST, 1, R.string.setting);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		startActivity(new Intent(this, AppSettingActivity.class));
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {//两次后退键退出程序
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			if ((System.currentTimeMillis() - exitTime) > 3000) {
				Toast.makeText(this, R.string.exit_prompt, Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				stopService(new Intent(this, YzzService.class));
				finish();
				System.exit(0);
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
}
