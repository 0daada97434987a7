/*
 * Settings screen that toggles the image-loading and data-saving flags, clears the disk cache,
 * checks for a newer app version and lists recommended apps. The three public static flags are
 * shared program-wide, and each toggle writes both switch values to the "loadImageSet"
 * preferences. Background threads compute the cache size and check the version, then report back
 * through `handler` with a message code. An AsyncTask builds the recommended-app list, marks
 * installed entries and fills the grid. Tapping a grid item either launches the app or asks
 * `YzzService` to download it.
 */
package cn.cymevik.mt.set;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.cymevik.mt.DaoImpl.AppDatabase;
import cn.cymevik.mt.R;
import cn.cymevik.mt.lib.MyTask;
import cn.cymevik.mt.news.MyGuideViewActivity;
import cn.cymevik.mt.news.Top_News;
import cn.cymevik.mt.rss.Image_RssItem;
import cn.cymevik.mt.rss.UpdataInfoItem;
import cn.cymevik.mt.set.adapter.AppItemAdapter;
import cn.cymevik.mt.set.beans.AppInfo;
import cn.cymevik.mt.util.CommonFunction;
import cn.cymevik.mt.util.Img_holder;
import cn.cymevik.mt.util.UrlConst;
import cn.cymevik.mt.util.YzzService;

import com.baidu.mobstat.StatService;

import java.io.File;
import java.util.List;

/**
 * 应用设置界面
 */
public class AppSettingActivity extends Activity implements AdapterView.OnItemClickListener {
	private Button update;
	/**
	 * Static, so each value outlives this activity and is read by other code through the static
	 * getters.
	 */
	public static boolean isNoImg,isWifyUse,isSaveFlow;
	private String noImg_key="isNoImg_key";
	private String saveFlow_key="isSaveFlow_key";	
	/**
	 * Only read through `isLoadImg()`; nothing in this class assigns it, so it stays true.
	 */
	private static boolean isLoadImg=true;
	/**
	 * The post-increment in `noImgOnclick` tests 1 only on the first pass, so the headline images
	 * load at most once per activity instance.
	 */
	private int loadImageOnlyOne=1;//使头条只加载一次
	/**
	 * This is a copy taken when the activity is constructed, so setting it here does not change
	 * `Top_News.isHasLoadImage`.
	 */
	private boolean isHasLoadImage=Top_News.isHasLoadImage;
	
	private ImageButton back;
	private ImageButton noImg,saveFlow;
	private TextView show_cache;
	private List<Image_RssItem> TopNewsList;
	private Img_holder holder;
	private CustomGridView appGridView;
	
	private AppItemAdapter appAdapter;
	private Button about,writeIdea,app_guide;
	
	static int DOWN_ERROR = 3;
	/**
	 * Static so that the version-check thread can store the result and the handler and dialog
	 * listener can read it later.
	 */
	private static UpdataInfoItem info=null;


	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.app_setting);
		update=(Button) findViewById(R.id.but_update);
		
		LinearLayout disk_cache=(LinearLayout) findViewById(R.id.clear);

		show_cache=(TextView) disk_cache.findViewById(R.id.cache_size);
		disk_cache.setOnClickListener(aboutClick);
		
		writeIdea=(Button) findViewById(R.id.but_submit_idea);
		writeIdea.setOnClickListener(submitIdea);
		update.setOnClickListener(updateOnclick);
		app_guide=(Button) findViewById(R.id.but_app_guide);
		back=(ImageButton) findViewById(R.id.btn_setting_back);
		back.setOnClickListener(backOnclick);
		about=(Button) findViewById(R.id.but_about);
		about.setOnClickListener(aboutClick);
		app_guide.setOnClickListener(aboutClick);
		// Walking the cache directory can be slow, so it runs off the main thread; the size string
		// is posted as message 5, because only the main thread may touch `show_cache`.
		new Thread(){
			public void run() {
				long cacheSize=CommonFunction.getCacheSize(new File(UrlConst.CachePath));
				
				String cacheStr=CommonFunction.setFileSize(cacheSize);
				Message msg = handler.obtainMessage(5,cacheStr);
				handler.sendMessage(msg);
			};
		}.start();
		/** 更多 **/
		Button moreButton = (Button) findViewById(R.id.setting_btn_more);
		moreButton.setOnClickListener(aboutClick);
		
		/** 应用推荐 **/
		appGridView = (CustomGridView) findViewById(R.id.setting_gv_app);
		appGridView.setOnItemClickListener(this);
		
		// Filling the recommended-app grid runs asynchronously; `appAdapter` stays null until
		// `onPostExecute` sets it.
		BaseAsyncTask appTask  = new BaseAsyncTask();
		appTask.execute();
		
		noImg=(ImageButton) findViewById(R.id.select_1);
		saveFlow=(ImageButton) findViewById(R.id.select_2);
		System.out.println("isSaveFlow_key"+isSaveFlow);
		if(isSaveFlow){
			saveFlow.setImageResource(R.drawable.on);
		}else{
			saveFlow.setImageResource(R.drawable.off);
		}
		
		
		// The icon for this switch is the reverse of the flag: true shows the off drawable and
		// false shows on, matching the click handler below.
		if (isNoImg) {
			noImg.setImageResource(R.drawable.off);
		} else {
			noImg.setImageResource(R.drawable.on);
		}
		
		/** 设置点击监听者 **/
		noImg.setOnClickListener(noImgOnclick);
		saveFlow.setOnClickListener(saveFlowOnclick);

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

	/**
	 * 各种模式读写
	 * @param key1
	 * @param value1
	 * @param key2
	 * @param value2
	 */
	private void writeFile(String key1,boolean value1,String key2,boolean value2){
		// Both switch values go into one private preferences file; `commit()` writes synchronously
		// on the calling thread.
		SharedPreferences pre= getSharedPreferences("loadImageSet", MODE_PRIVATE);
		pre.edit().putBoolean(key1, value1).putBoolean(key2, value2).commit();
	}
	private View.OnClickListener noImgOnclick=new View.OnClickListener() {
		public void onClick(View v) {
			StatService.onEvent(AppSettingActivity.this, "NoLoadImage_id", "禁止从网络下载图片按钮被点击");
			// Flips the flag and its icon, then saves both switches, so the data-saving value is
			// rewritten unchanged.
			if(isNoImg){
				isNoImg=false;
				noImg.setImageResource(R.drawable.on);
				writeFile(saveFlow_key,isSaveFlow,noImg_key,isNoImg);
			}else{
				isNoImg=true;
				noImg.setImageResource(R.drawable.off);
				writeFile(saveFlow_key, isSaveFlow,noImg_key,isNoImg);
				// Headline images are requested only when the headline view has not loaded them
				// yet, and at most once because of the counter check.
				if(!isHasLoadImage){
					if(loadImageOnlyOne++==1){
						System.out.println("loadImageOnlyOne="+loadImageOnlyOne);
						showTopNewsImage();
					}
				}
			}
		}
	};

	/**
	 * 更新genxin版本
	 */
	private View.OnClickListener updateOnclick =new View.OnClickListener() {
		public void onClick(View v) {
			new Thread(new CheckVersionTask()).start();
		}
	};
	
	private View.OnClickListener backOnclick =new View.OnClickListener() {
		public void onClick(View v) {
			returnBack();
		}
	};
	private View.OnClickListener submitIdea =new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent=new Intent(AppSettingActivity.this,FeedbackActivity.class);
			startActivity(intent);
		}
	};
	private View.OnClickListener saveFlowOnclick =new View.OnClickListener() {
		public void onClick(View v) {
			StatService.onEvent(AppSettingActivity.this, "SaveFlow_id", "2G/3G下不下载图片按钮被点击");
			// When data saving is turned off, the headline images are loaded once, if they were
			// not loaded before, and the local copy of the flag is set so a later toggle does not
			// load them again.
			if(isSaveFlow){
				isSaveFlow=false;
				saveFlow.setImageResource(R.drawable.off);
				writeFile(saveFlow_key, isSaveFlow,noImg_key,isNoImg);
				if(!isHasLoadImage){
					showTopNewsImage();
					isHasLoadImage=true;
				}
			}else{
				isSaveFlow=true;
				saveFlow.setImageResource(R.drawable.on);
				writeFile(saveFlow_key, isSaveFlow,noImg_key,isNoImg);
			}
			
		}
	};
	/**
	 * 加载头条图片
	 */
	private void showTopNewsImage() {
		// Reads the headline list and view holder statically from `Top_News`; if that screen has
		// no headline content yet, nothing happens.
		TopNewsList = Top_News.list;
		holder=Top_News.holder;
		//如果此类没有显示头条listTitle,以下代码块跳出方法
		if (TopNewsList == null || TopNewsList.size()==0 || holder==null)
			return; 
		
		// Images load only when `isNoImg` is true and either data saving is off or Wi-Fi is in
		// use. For example, data saving on with no Wi-Fi goes to the else branch.
		if ((!isSaveFlow || isWifyUse) && isNoImg) {
			// At most the first three headline items are loaded; items with no image URL are
			// skipped, but their index still counts toward the three.
			for (int i = 0; i < 3 && i < TopNewsList.size(); i++) {
				String imageUrl = TopNewsList.get(i).getImg();
				if(imageUrl==null)
					continue;
				//给Holder 的list common生成位图
				MyTask task = new MyTask();
				task.execute(imageUrl, holder, i);
			}
			// When images are loaded the date text is hidden, and otherwise it is shown in black.
			holder.date_tv.setTextColor(Color.TRANSPARENT);
		} else {
			holder.date_tv.setTextColor(Color.BLACK);
		}
	}

	 public static boolean isLoadImg(){
		return isLoadImg;
	}
	/**
	 * One listener serves four views, told apart by id: about, guide, cache clearing and "more".
	 */
	private View.OnClickListener aboutClick = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.but_about:
				Intent intent = new Intent(AppSettingActivity.this,AboutActivity.class);
				startActivity(intent);
				break;
			case R.id.but_app_guide:
				Intent intent1 = new Intent(AppSettingActivity.this,MyGuideViewActivity.class);
				startActivity(intent1);
				break;
				
	            //清除缓存
			case R.id.clear:

				// The dialog can be cancelled, and cancelling it is how the user aborts the
				// clearing before the delayed task runs.
				final ProgressDialog myDialog = new ProgressDialog(AppSettingActivity.this);
		        myDialog.setMessage("正在清除，请稍等...");
		        myDialog.setCancelable(true);
		        myDialog.show();
		        
			    // Clearing starts after 3000 ms on the main thread. It is skipped if the dialog
			    // was dismissed or the activity is finishing in the meantime.
			    handler.postDelayed(new Runnable(){
		  	        public void run(){		  	        	
		  	        	//取消了或已离开此界面则不清除
		  	        	if (!myDialog.isShowing() || isFinishing())
		  	        		return;
		  	        	// Runs on the main thread, so a large cache blocks the UI until deletion
		  	        	// ends; the label is then set to "0KB" and not recomputed.
		  	        	CommonFunction.clearCache(new File(UrlConst.CachePath));
				    		    	//重新赋值之
					   	            show_cache.setText("0KB");
					 	            myDialog.cancel();  
		  		              }
		  		            }, 3000);//3秒后执行Runnable中的run方法
				break;
			case R.id.setting_btn_more:
		    	startActivity(new Intent(AppSettingActivity.this, MoreAppActivity.class));
			}
		}
	};

	public boolean isWifyUse(){
		return isWifyUse;
	}
	 
	public static boolean isSaveFlow(){
		return isSaveFlow;
	}
	/**
	 * Receives every background result: 1 shows the update dialog, 2 and 3 show failure toasts, 4
	 * reports the app is up to date and 5 shows the cache size string carried in `msg.obj`.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				showUpdataDialog(AppSettingActivity.this,info);
				break;
			case 2:
				Toast.makeText(getApplicationContext(),"获取服务器更新信息失败", Toast.LENGTH_LONG).show();
				break;
			case 3:
				Toast.makeText(getApplicationContext(),"下载新版本失败", Toast.LENGTH_LONG).show();
				break;
			case 4:
				Toast.makeText(AppSettingActivity.this, "已经是最新的版本", Toast.LENGTH_LONG).show();
				break;
			case 5:
				CharSequence cacheStr=(CharSequence) msg.obj;
				show_cache.setText(cacheStr);
				break;	
			}

		}
	};

	/**
	 * These codes must match the cases in `handler`; `DOWN_ERROR` (3) is declared above.
	 */
	private int UPDATA_CLIENT=1;
	private int GET_UNDATAINFO_ERROR=2;
	private int NULL_UPDATE=4;
	
	/**
	 * `overridePendingTransition` must follow `finish()` to replace the exit animation;
	 * `RESULT_OK` is delivered to a caller that started this screen for a result.
	 */
	private void returnBack(){
		setResult(RESULT_OK);
		finish();
		overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
	}

	

	
	
	private String url="http://bbs.forum.example/thread-4946523-1-1.html";
	
	/**
	 * Runs on a plain thread started by the update button and stores its result in the static
	 * `info` before sending a message, so the handler always sees the new value.
	 */
	public class CheckVersionTask implements Runnable {
		public void run() {
			try {
				info = CommonFunction.getUpdataInfo(UrlConst.updatePath);
				// Compared part by part, so that 1.10 is newer than 1.9.
				String[] new_version=info.getVersion().trim().split("\\.");
				String[] current_version=CommonFunction.getVersionName(AppSettingActivity.this).trim().split("\\.");
				int compare=0;
				// Missing parts count as 0, and the loop stops at the first unequal part. For
				// example, "2.0.1" against "2.0" compares 2=2, 0=0, then 1>0, giving compare=1, so
				// an update is offered.
				for (int i = 0; compare==0 && i < Math.max(new_version.length, current_version.length); i++) {
					compare=Integer.compare(i < new_version.length ? Integer.parseInt(new_version[i]) : 0,
							i < current_version.length ? Integer.parseInt(current_version[i]) : 0);
				}
				// An equal or older server version counts as no update.
				if (compare<=0) {
					Log.i("提示","版本号相同无需升级"+info.getVersion()); 
					handler.sendEmptyMessage(NULL_UPDATE);
				} else {
					Log.i("提示","版本号不同 ,提示用户升级 " + info.getVersion());
					handler.sendEmptyMessage(UPDATA_CLIENT);
				}
			} catch (Exception e) {
				// Any failure, including a null `info` or a version part that is not a number, is
				// reported as message 2.
				handler.sendEmptyMessage(GET_UNDATAINFO_ERROR);
			}
		}
	}
	
	/**
	 * Shared by both dialog buttons; only the positive button acts, asking `YzzService` to
	 * download from `info.getUrl()` with kind 0.
	 */
	DialogInterface.OnClickListener listener=new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE://确定
				Log.i("下载提示", "下载apk,更新"); 
				Intent i=new Intent(AppSettingActivity.this,YzzService.class).setAction("download");
				i.putExtra("kind", 0);
				i.putExtra("url", info.getUrl());
				startService(i);
				break;
			case DialogInterface.BUTTON_NEGATIVE://cancle	
				break;
			default:
				break;
			}
			
		}
	};
	/**
	 * Uses the `info` parameter for the message text, while the listener reads the static field;
	 * both refer to the same object when called from `handler`.
	 */
	public void showUpdataDialog(Activity context,UpdataInfoItem info) {
		AlertDialog.Builder builer = new AlertDialog.Builder(context) ;
		builer.setTitle("版本升级");
		builer.setMessage(info.getDescription());
		builer.setPositiveButton("确定", listener);
		builer.setNegativeButton("取消", listener);
		AlertDialog dialog=builer.create();
		dialog.show();
	}
	
	
	/*
	 * 从服务器中下载APK
	 */
	private void downLoadApk(final String savePath, final String downloadPath) {

		final ProgressDialog pd;    //进度条对话框
		pd = new  ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMessage("正在下载更新...");
		pd.show();
		new Thread() {
			@Override
			public void run() {
				try {
					File file = CommonFunction.getFileFromServer(UrlConst.saveAppPath, info.getUrl(), pd);
					sleep(3000);
					CommonFunction.installApk(file, AppSettingActivity.this);
					pd.dismiss(); //结束掉进度条对话框
				} catch (Exception e) {
					Message msg = new Message();
					msg.what = DOWN_ERROR;
					handler.sendMessage(msg);
					pd.dismiss(); //结束掉进度条对话框
					e.printStackTrace();
					Log.i("错误", e.getMessage());
				}
			}
		}.start();
	}


	/**
	 * The result passes to `onPostExecute`, which runs on the main thread, so the adapter is
	 * created and attached there.
	 */
	class BaseAsyncTask extends AsyncTask<String, Integer, List<AppInfo>>{

		@Override
		protected List<AppInfo> doInBackground(String... params) {
			String appName=getResources().getString(R.string.app_name);
			AppDatabase appDatabase = new AppDatabase(AppSettingActivity.this);
			List<AppInfo> someAppInfos;
			
			// When `checkNetwork` returns anything other than 4, the list is fetched with
			// `getApps`; otherwise the list stored in the local database is used.
			if(CommonFunction.checkNetwork(getApplication(),AppSettingActivity.this)!=4)
				someAppInfos=CommonFunction.getApps(appName);
			else
				someAppInfos=appDatabase.findAppInfos();
			
			PackageManager packageManager=getPackageManager();
			List<PackageInfo> somePackageInfos=packageManager.getInstalledPackages(0);
			// Each recommended app is compared against every installed non-system package by
			// visible label, so this costs apps × packages label lookups.
			for(int i=0;i<someAppInfos.size();i++){
				AppInfo appInfo=someAppInfos.get(i);
				for(int j=0;j<somePackageInfos.size();j++){
					PackageInfo packageInfo=somePackageInfos.get(j);
					// Packages with `FLAG_SYSTEM` set are skipped; only user-installed apps can
					// match.
					if((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM)<=0){//此应用不是系统应用软件
						String name=packageManager.getApplicationLabel(packageInfo.applicationInfo).toString();
						// Matching uses exact label equality. If several packages share the label,
						// the last one found sets the package name.
						if(name.equals(appInfo.getNameString())){
							String packageName=packageInfo.packageName;
							appInfo.setInstall(true);
							appInfo.setPackageNameString(packageName);
						}
					}
				}
			}
			// Replaces the stored list with this one, including the install flags, so the offline
			// branch later reads the most recent list.
			appDatabase.deleteApps();
			appDatabase.saveApps(someAppInfos);
			return someAppInfos;
		}

		@Override
		protected void onPostExecute(List<AppInfo> result) {
			super.onPostExecute(result);
			appAdapter =new AppItemAdapter(AppSettingActivity.this,result);
			appGridView.setAdapter(appAdapter);
		}
		
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// Installed entries are launched through their launch intent. The others are sent to
		// `YzzService` with kind 1 and the whole `AppInfo` as an extra.
		AppInfo appInfo=appAdapter.getItem(position);
		if(appInfo.isInstall()){
			PackageManager pm=getPackageManager();
			Intent intent=pm.getLaunchIntentForPackage(appInfo.getPackageNameString()); 
			startActivity(intent); 
		}else{
			Intent i=new Intent(AppSettingActivity.this,YzzService.class).setAction("download");
			i.putExtra("kind", 1);
			i.putExtra("appInfo", appInfo);
			startService(i);
		}
	}
}
