/*
 * A base ActivityGroup for screens that share a settings entry, statistics reporting and a
 * double-back exit. Subclasses call inintSetButton after setContentView so that the set view
 * exists. Selecting any options-menu item opens AppSettingActivity, and pause and resume are each
 * paired with a StatService call.
 */
package cn.cymevik.mt.lib;

import android.app.ActivityGroup;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import cn.cymevik.mt.R;
import cn.cymevik.mt.set.AppSettingActivity;
import cn.cymevik.mt.util.YzzService;

import com.baidu.mobstat.StatService;

/**
 * 图集、专题页面共用：设置按钮与菜单、统计、两次后退键退出程序
 */
public class TabGroupActivity extends ActivityGroup {

	/**
	 * Holds the time of the last back press that showed the exit prompt. It starts at zero, so the
	 * first press always shows the prompt.
	 */
	private long exitTime;

	/**
	 * 设置按钮监听事件，在setContentView之后调用
	 */
	protected void inintSetButton() {
		findViewById(R.id.set).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(TabGroupActivity.this, AppSettingActivity.class));
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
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
			// A second back press within 3000 ms of the prompt stops YzzService, finishes the
			// screen and ends the process. A slower press shows the prompt again and restarts the
			// 3000 ms window.
			if ((System.currentTimeMillis() - exitTime) > 3000) {
				Toast.makeText(this, R.string.exit_prompt, Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				stopService(new Intent(this, YzzService.class));
				finish();
				System.exit(0);
			}
			// The back key-down event is consumed in both branches, so the default back handling
			// does not run for it.
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
}
