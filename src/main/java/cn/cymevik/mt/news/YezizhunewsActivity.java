/*
 * Starts the app: shows the welcome layout, starts the connectivity and push services, and hosts
 * five child activities in a TabHost that a RadioGroup switches between. Three seconds after
 * creation a Timer posts message 2 to YezizhuHandler, which hides the progress dialog and reveals
 * the main content. With a network, the first launch opens the guide, and unless the user opted
 * out a worker thread compares the server's version with the installed one and posts message 1 to
 * offer an update, whose confirm button asks YzzService to download it. A launcher shortcut is
 * requested at most once per versionCode.
 */
package cn.cymevik.mt.news;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.cymevik.mt.R;
import cn.cymevik.mt.atlas.AtlasActivity;
import cn.cymevik.mt.comment.CommActivity;
import cn.cymevik.mt.hot.HotActivity;
import cn.cymevik.mt.lib.MyApp;
import cn.cymevik.mt.rss.UpdataInfoItem;
import cn.cymevik.mt.special.SpecialActivity;
import cn.cymevik.mt.util.CommonFunction;
import cn.cymevik.mt.util.PushService;
import cn.cymevik.mt.util.UrlConst;
import cn.cymevik.mt.util.YzzService;

import java.util.Timer;
import java.util.TimerTask;

public class YezizhunewsActivity extends Activity {
	private TabHost tabHost;
	private RadioGroup radioGroup;
	/**
	 * Written by CheckVersionTask on its worker thread and read later on the main thread by the
	 * dialog and its confirm button.
	 */
	private static UpdataInfoItem info = null;
	/**
	 * Must equal the case number in YezizhuHandler that shows the update dialog.
	 */
	private int UPDATA_CLIENT = 1;
	/**
	 * Key, in the check_modle preferences, of the never-prompt flag; onCheck writes it and
	 * doWelcome reads it.
	 */
	private String isChecked = "isCheck";
	private SharedPreferences setting;
	private boolean isVersionSame = true;
	private AlertDialog dialog;
	private Dialog noNetDialog;

	/**
	 * handler is a field initializer, so it already exists when the timer fires; the task cancels
	 * its own Timer, making it a one-shot after 3000 ms.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
		Timer timer = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				handler.sendEmptyMessage(2);
				timer.cancel();

			}
		};
		timer.schedule(task, 3000);
		ShareSDK.initSDK(this);
		// Registering the handler lets other classes post codes 3 to 5 here.
		MyApp.setYezizhuHandler(handler);
		doWelcome();
		Intent i = new Intent(this, YzzService.class);
		i.setAction("connectivity");
		startService(i);
		Intent pushIntent = new Intent(this, PushService.class);
		pushIntent.setAction("cn.cymevik.mt.util.PushService");
		startService(pushIntent);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		// dispatchCreate must run before tabHost.setup, since tabs whose content is an Intent
		// start their activities through this manager.
		LocalActivityManager mLocalActivityManager = new LocalActivityManager(
				this, false);
		mLocalActivityManager.dispatchCreate(null);
		tabHost.setup(mLocalActivityManager);
		tabHost.addTab(tabHost
				.newTabSpec("news")
				.setIndicator("News")
				.setContent(
						new Intent(this, TabNewsActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("specialTopic")
				.setIndicator("specialTopic")
				.setContent(new Intent(this, SpecialActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("pictures").setIndicator("pictures")
				.setContent(new Intent(this, AtlasActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("hot").setIndicator("hot")
				.setContent(new Intent(this, HotActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("hot_comments")
				.setIndicator("hot_comments")
				.setContent(new Intent(this, CommActivity.class)));
		radioGroup = (RadioGroup) findViewById(R.id.radiogroup);
		radioGroup.setOnCheckedChangeListener(radioCheckChangedlistener);
		addShortCut();
		
	}

	/**
	 * Button ids do not match the tab tags they select: radio_pictures shows hot_comments and
	 * radio_comment shows pictures, so edit this switch, not the tag names, to change which button
	 * opens which tab.
	 */
	private RadioGroup.OnCheckedChangeListener radioCheckChangedlistener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch (checkedId) {
			case R.id.radio_news:
				tabHost.setCurrentTabByTag("news");

				break;
			case R.id.radio_pictures:
				tabHost.setCurrentTabByTag("hot_comments");
				break;
			case R.id.radio_hot:
				tabHost.setCurrentTabByTag("specialTopic");
				break;
			case R.id.radio_comment:
				tabHost.setCurrentTabByTag("pictures");
				break;

			case R.id.radio_specialTopic:
				tabHost.setCurrentTabByTag("hot");
				break;
			}
		}
	};

	/* 添加图标 */
	public void addShortCut() {
		// Looks for a row titled with the app name in the launcher's favorites provider, whose
		// authority depends on the SDK level. A shortcut is broadcast only if none is found and
		// the versionCode stored under SHORTCUT differs from the installed one; then the new code
		// is stored. Example: a first run with versionCode 12 reads the default 0, installs and
		// stores 12, so later runs of that version skip it. If getPackageInfo fails, versionCode
		// stays 0, equal to the default, and nothing is sent.
		boolean isInstallShortcut = false;
		ContentResolver cr = getContentResolver();
		int versionLevel = Build.VERSION.SDK_INT;
		String AUTHORITY;
		if (versionLevel >= Build.VERSION_CODES.FROYO) { // Android2.2 对应 API 是 8
			AUTHORITY = "com.android.launcher2.settings";
		} else {
			AUTHORITY = "com.android.launcher.settings";
		}
		final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
				+ "/favorites?notify=true");

		/* 获取数据库，检查该ShortCut是否已经存在,存在则不再添加 */
		Cursor c = cr.query(CONTENT_URI, new String[] { "title" }, "title=?",
				new String[] { getString(R.string.app_name) }, null);
		// A null cursor counts as no shortcut found.
		if (c != null && c.getCount() > 0) {
			isInstallShortcut = true;
		}
		if (c != null) {
			c.close();
		}
		PackageManager packageManager = getPackageManager();
		// 获取包管理器
		// 获取versionCode去和sharedPreference比较
		int versionCode = 0;
		try {
			PackageInfo packInfo = packageManager.getPackageInfo(
					getPackageName(), 0);
			// getPackageName()是当前应用的包名
			versionCode = packInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		SharedPreferences sharedPreferences = this.getSharedPreferences(
				"CONFIG", MODE_PRIVATE);
		// 创建SharedPreferences
		int isExistShortcut = sharedPreferences.getInt("SHORTCUT", 0);

		if (!isInstallShortcut && isExistShortcut != versionCode) {
			/* 创建快捷方式的Intent */
			Intent shortcut = new Intent(
					"com.android.launcher.action.INSTALL_SHORTCUT");

			/* 快捷方式的名称 */
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
			// The launcher is asked not to add a second shortcut with the same name.
			shortcut.putExtra("duplicate", false); // 不允许重复创建
			// A class name starting with a dot is resolved against the package name.
			ComponentName comp = new ComponentName(this.getPackageName(), "."
					+ this.getLocalClassName());
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT,
					new Intent(Intent.ACTION_MAIN).setComponent(comp));
			/* 快捷方式的图标 */
			Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource
					.fromContext(this, R.drawable.applogo);
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
			sendBroadcast(shortcut);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putInt("SHORTCUT", versionCode);
			editor.commit();
		}
	}

	/**
	 * Stops YzzService and ShareSDK, both started in onCreate.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.out
				.println("''''''''''''''''YezizhunewsActivity destroy'''''''''''''''''''''");
		Intent intent = new Intent();
		intent.setClass(this, YzzService.class);
		
			// 停止ShareSdk
			ShareSDK.stopSDK(this);
		
		stopService(intent);
	}

	/**
	 * Without a network only the warning dialog shows; the guide and the version check are
	 * skipped. The guide flag is saved as false before the guide starts, so it appears on one
	 * launch only, after the local database is set up. The version check runs only while the
	 * never-prompt box has not been saved as checked.
	 */
	private void doWelcome() {
		if (!goodNet()) {
			showNoNet(this);
		} else {
			setting = getSharedPreferences("check_modle",
					MODE_PRIVATE);
			boolean checkState = setting.getBoolean(isChecked, false);
			boolean isGuide = setting.getBoolean(
					"isShowGuide", true);
			if (isGuide) {
				CommonFunction.inintDB(this);
				setting.edit()
						.putBoolean("isShowGuide", false)
						.commit();
				startActivity(new Intent(this, MyGuideViewActivity.class));
				onStop();
			}
			Log.i("checkState", String.valueOf(checkState));
			if (!checkState) {
				new Thread(new CheckVersionTask()).start();
			}
		}
	}

	/**
	 * Also records the result in UrlConst.isHasNet for other classes to read.
	 */
	private boolean goodNet() {
		boolean bool = true;
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkinfo = manager.getActiveNetworkInfo();
		if (networkinfo == null || !networkinfo.isAvailable()) {
			UrlConst.isHasNet = false;
			bool = false;
		} else {
			UrlConst.isHasNet = true;
		}
		return bool;
	}

	/**
	 * Closed by its button or by handler message 2 after the welcome delay.
	 */
	public void showNoNet(Context c) {
		noNetDialog = new AlertDialog.Builder(c).setTitle(R.string.friend_tips)
				.setMessage("没有可以使用的网络")
				.setPositiveButton(R.string.str_sure, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				}).create();
		noNetDialog.show();
	}

	/**
	 * Version strings are compared as floats: server 2.1 against installed 2.0 sends message 1,
	 * while an equal or lower version sends nothing. Any failure, from the request, a null result
	 * or an unparsable string, is caught and printed, and no dialog appears.
	 */
	public class CheckVersionTask implements Runnable {
		@Override
		public void run() {

			try {
				info = CommonFunction
						.getUpdataInfo(UrlConst.updatePath);
				float newsVersion = Float.valueOf(info.getVersion());
				float currentVersion = Float.valueOf(CommonFunction
						.getVersionName(YezizhunewsActivity.this));
				if (newsVersion > currentVersion) {
					Log.i("提示", "版本号不同 ,提示用户升级 ");
					handler.sendEmptyMessage(UPDATA_CLIENT);

				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * The checkbox saves the never-prompt choice as soon as it is toggled; the buttons go to
	 * listener, whose confirm branch reads the static info field rather than this parameter.
	 */
	public void showUpdataDialog(final Activity context, UpdataInfoItem info) {
		AlertDialog.Builder builer = new AlertDialog.Builder(context);

		CheckBox cb = new CheckBox(this);
		cb.setText("永不提示");
		cb.setOnCheckedChangeListener(onCheck);
		builer.setView(cb);
		builer.setTitle("版本升级");
		builer.setMessage(info.getDescription());
		builer.setPositiveButton("确定", listener);
		builer.setNegativeButton("取消", listener);
		dialog = builer.create();
		dialog.show();

	}

	/**
	 * Created on the main thread, so its cases run there. Code 1 shows the update dialog, 2 ends
	 * the welcome delay, 3 and 5 show failure toasts, and 4 calls onStop.
	 */
	public class YezizhuHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				showUpdataDialog(YezizhunewsActivity.this, info);

				break;
			case 2:
				System.out.println("////////////////进入程序/////////////////////");
				// The progress and no-network dialogs are closed only when isFoucusNewsLoad is
				// false; the main content is revealed in every case.
				if(!UrlConst.isFoucusNewsLoad){
					if (isVersionSame) {
						CommonFunction.showProgress(YezizhunewsActivity.this, false);
						if (noNetDialog != null) {
							noNetDialog.cancel();
						}
					}
				}
				
				findViewById(R.id.app_themes).setVisibility(View.VISIBLE);
				break;
			case 3:
				Toast.makeText(getApplicationContext(), "下载新版本失败",
						Toast.LENGTH_LONG).show();
				break;
			case 4:
				onStop();
				break;
			case 5:
				Toast.makeText(YezizhunewsActivity.this, "找不到图片地址！",
						Toast.LENGTH_LONG).show();
			}

		}

	}

	/**
	 * Each toggle is committed at once, so unticking before closing the dialog undoes a tick.
	 */
	private CompoundButton.OnCheckedChangeListener onCheck = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			Log.i("isChecked", String.valueOf(isChecked));
			setting.edit().putBoolean(YezizhunewsActivity.this.isChecked, isChecked).commit();
			if (isChecked) {
				Toast.makeText(YezizhunewsActivity.this, "您以后可在设置里进行手动更新",
						Toast.LENGTH_LONG).show();
			}

		}
	};
	/**
	 * Confirm starts YzzService with action download and the update URL; cancel only closes the
	 * dialog.
	 */
	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case Dialog.BUTTON_POSITIVE:
				Intent i = new Intent(YezizhunewsActivity.this, YzzService.class)
						.setAction("download");
				i.putExtra("url", info.getUrl());
				startService(i);
				break;
			case Dialog.BUTTON_NEGATIVE:
				dialog.dismiss();
				break;
			}
		}
	};

	/**
	 * Created while the activity is constructed, before onCreate, so the timer, the version thread
	 * and other classes can all post to it.
	 */
	private YezizhuHandler handler = new YezizhuHandler();

	
	
	/**
	 * Dismisses the progress dialog held in CommonFunction, if one exists, before the activity
	 * pauses.
	 */
	@Override
	protected void onPause() {
		if (CommonFunction.pDialog != null) {
			CommonFunction.pDialog.dismiss();
		}
		super.onPause();
	}
	
	
}
