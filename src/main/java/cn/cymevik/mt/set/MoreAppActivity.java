/*
 * Builds a screen that lists apps returned by CommonFunction.getApps, marks the ones already
 * installed on the device, and lets a tap either launch an installed app or ask YzzService to
 * download it. onCreate sets the layout, wires the views in initUI, then calls loadData, which
 * starts BaseAsyncTask. The task's background step builds and annotates the list, and
 * onPostExecute then installs a MoreAppAdapter on the UI thread. The appAdapter field is set only
 * after a non-empty result, so item clicks depend on the task having finished.
 */
package cn.cymevik.mt.set;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import cn.cymevik.mt.R;
import cn.cymevik.mt.set.adapter.MoreAppAdapter;
import cn.cymevik.mt.set.beans.AppInfo;
import cn.cymevik.mt.util.CommonFunction;
import cn.cymevik.mt.util.YzzService;

import java.util.List;

/**
 * 更多应用列表界面
 */
public class MoreAppActivity extends Activity implements
		AdapterView.OnItemClickListener {

	private ListView someAppsListView;
	/**
	 * Stays null until onPostExecute gets a non-empty list; onItemClick reads items through it.
	 */
	private MoreAppAdapter appAdapter;

	/**
	 * Hidden only when data arrives; after an empty result it stays visible alongside the toast.
	 */
	private LinearLayout loadLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_app);
		/*
		 * 初始化控件
		 */
		initUI();
		/*
		 * 加载数据
		 */
		loadData();
	}

	/*
	 * 初始化控件
	 */
	public void initUI() {
		loadLayout = (LinearLayout) findViewById(R.id.moreApp_lay_loading);
		someAppsListView = (ListView) findViewById(R.id.moreApp_lv_app);
		someAppsListView.setOnItemClickListener(this);

		ImageButton btnBackButton = (ImageButton) findViewById(R.id.moreApp_imgbtn_back);
		btnBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MoreAppActivity.this.finish();
			}
		});
	}

	/*
	 * 加载数据
	 */
	public void loadData() {
		BaseAsyncTask appTask = new BaseAsyncTask();
		appTask.execute();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Rows exist only after setAdapter, so appAdapter is non-null whenever a click can happen.
		AppInfo appInfo = appAdapter.getItem(position);
		if (appInfo.isInstall()) {
			PackageManager pm = getPackageManager();
			// The package name used here is the one recorded by the label match in doInBackground,
			// not one supplied by getApps.
			Intent intent = pm.getLaunchIntentForPackage(appInfo
					.getPackageNameString());
			startActivity(intent);
		} else {
			/*
			 * 调用下载任务
			 */
			Intent i = new Intent(this, YzzService.class).setAction("download");
			// The service receives kind 1 plus the whole AppInfo, which can travel as an extra
			// because AppInfo is Serializable.
			i.putExtra("kind", 1);
			i.putExtra("appInfo", appInfo);
			startService(i);
		}
	}

	/*
	 * 异步加载 列表信息
	 */
	class BaseAsyncTask extends AsyncTask<String, Integer, List<AppInfo>> {
		@Override
		protected List<AppInfo> doInBackground(String... params) {
			/*
			 * 从网络获取
			 */
			String appName = getResources().getString(R.string.app_name);
			// Runs off the UI thread, so the fetch and the package scan do not block the screen.
			List<AppInfo> someAppInfos = CommonFunction.getApps(appName);
			/*
			 * 是否安装
			 */
			PackageManager packageManager = getPackageManager();
			List<PackageInfo> somePackageInfos = packageManager
					.getInstalledPackages(0);
			// Each fetched app is compared with every installed non-system package by its visible
			// label. A match sets the install flag and package name, and if two packages share the
			// label, the later one's package name is kept.
			for (int i = 0; i < someAppInfos.size(); i++) {
				AppInfo appInfo = someAppInfos.get(i);
				for (int j = 0; j < somePackageInfos.size(); j++) {
					PackageInfo packageInfo = somePackageInfos.get(j);
					/*
					 * 过滤系统自带应用
					 */
					if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0) {
						continue;
					} else {
						String name = packageManager.getApplicationLabel(
								packageInfo.applicationInfo).toString();
						if (name.equals(appInfo.getNameString())) {
							String packageName = packageInfo.packageName;
							appInfo.setInstall(true);
							appInfo.setPackageNameString(packageName);
						}
					}
				}
			}
			return someAppInfos;
		}

		@Override
		protected void onPostExecute(List<AppInfo> result) {
			super.onPostExecute(result);
			// An empty list is treated as a load failure, and the list view is left without an
			// adapter.
			if (result.size() == 0) {
				Toast.makeText(getApplicationContext(), "数据加载异常，请检查网络是否正常。",
						Toast.LENGTH_LONG).show();
			} else {
				appAdapter = new MoreAppAdapter(MoreAppActivity.this, result);
				someAppsListView.setAdapter(appAdapter);
				loadLayout.setVisibility(View.GONE);
			}
		}
	}
}
