/*
 * Downloads a file named in the start intent, either a plain url extra or an AppInfo, and writes
 * it to /sdcard under the URL's last path segment. Progress is shown in a custom notification, and
 * the finished file is passed to CommonFunction.installApk. onStartCommand builds the notification
 * and a MyHandler on the main looper, then downFile copies bytes on a worker thread. The worker
 * reports to the handler by message code: 3 is progress, 2 is completion with the File, and 4 is
 * failure with text. The static isDownloading flag makes further start requests only show a toast
 * until code 2 or 4 clears it. A connectivity receiver stays registered from onCreate until
 * onDestroy.
 */
package cn.cymevik.mt.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import cn.cymevik.mt.R;
import cn.cymevik.mt.lib.ConnectionStateReceiver;
import cn.cymevik.mt.nativecache.ImageCache;
import cn.cymevik.mt.set.beans.AppInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class YzzService extends Service {
	private NotificationManager nm;// 创建通知管理器
	private Notification notification;
	private RemoteViews views;
	private MyHandler myHandler;
	
	private IntentFilter filter;
	private ConnectionStateReceiver connReceiver;
	/**
	 * Not read or changed in this class.
	 */
	private int runTimes = 1;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		filter=new IntentFilter();
		connReceiver=new ConnectionStateReceiver();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(connReceiver, filter);
		
		System.out.println("'''''''''serviceCreate''''''''''");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// While a download runs, a new request only shows a toast and is dropped. START_NOT_STICKY
		// is returned either way, so a killed service is not recreated.
		if(isDownloading){
			Toast.makeText(getApplicationContext(), "正在下载中，请稍后..", Toast.LENGTH_SHORT).show();
		}else{
			Log.i("onStartCommand flags", String.valueOf(flags));
			
			String action=intent.getAction();
			if(action!=null){ 
				if(action.equals("download")){ 
					nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
					notification = new Notification();
					notification.icon = android.R.drawable.stat_sys_download;
					notification.tickerText = "正在下载更新...";
					notification.when = System.currentTimeMillis();
					notification.defaults = Notification.DEFAULT_LIGHTS;
					
					String url = "";
					// A kind of 0, also the default when absent, reads the plain url extra. Any
					// other value expects a serialized AppInfo under appInfo, supplying the URL,
					// name, logo and notification id.
					int kind = intent.getIntExtra("kind", 0);
					AppInfo ai = null;
					if (kind == 0) {
						url = intent.getStringExtra("url");
					} else {
						ai = (AppInfo) intent.getSerializableExtra("appInfo");
						url = ai.getDownloadUrl();
					}
					views = new RemoteViews(getPackageName(),
							R.layout.load_new_apk);
					// onStartCommand runs on the main thread, so this handler updates the
					// RemoteViews, notification and toasts there rather than on worker threads.
					myHandler = new MyHandler(Looper.myLooper(),this);
					if (ai!= null) {
						final String imgUrl = ai.getImgUrlString();
						// The logo loads on its own thread and is set through the handler. It
						// becomes visible only when the next progress message re-posts the
						// notification.
						new Thread() {
							public void run() {
								ImageCache ic = new ImageCache();
								final Bitmap bm = ic.loadImageFromInternet(imgUrl);
								myHandler.post(new Runnable() {
									public void run() {
										views.setImageViewBitmap(R.id.update_iv_Logo, bm);
									}
								});
							}
						}.start();
						views.setTextViewText(R.id.update_txt_name, ai
								.getNameString());
						// A per-app id keeps this download's notification apart; plain-url
						// downloads use the field's current value, 1234 at creation.
						notificationId=ai.getId();
					}
					notification.contentView = views;
					PendingIntent contentIntent = PendingIntent.getActivity(
							this, 0, new Intent(), 0);
					notification.contentIntent = contentIntent;
					// Set before the worker starts, so a second start arriving during setup is
					// already rejected.
					isDownloading = true;
					// Posts the notification at once, showing the current percentage (0 after a
					// reset) before any bytes arrive.
					myHandler.sendEmptyMessage(3);
					downFile(url);
				}
			}
		}
		return Service.START_NOT_STICKY;
	}

	/**
	 * Last percentage reported by the worker and read by the handler. It is reset to 0 on
	 * completion or failure so the next download starts from 0.
	 */
	private int download_precent = 0;
	private int notificationId = 1234;

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(connReceiver);
		
		System.out.println("'''''''''serviceDestroy''''''''''");
	}

	private File tempFile = null;
	/**
	 * When true, the copy loop stops before the next chunk is written and the partial file is
	 * deleted instead of installed.
	 */
	private boolean cancelUpdate = false;
	/**
	 * Static, so it is shared by every instance in the process and outlives destroy and recreate.
	 */
	private static boolean isDownloading;

	private void downFile(final String url) {
		new Thread() {
			public  void run() {
				synchronized (this) {
					InputStream is=null;
					BufferedInputStream bis=null;
					FileOutputStream fos=null;
					BufferedOutputStream bos=null;
					try {
						HttpClient client = new DefaultHttpClient();
						HttpGet get = new HttpGet(url);
						HttpResponse response = client.execute(get);
						// A non-200 status becomes an IOException, sending the request down the
						// failure path with message 4.
						if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
							throw new IOException(response.getStatusLine().toString());
						}
						HttpEntity entity = response.getEntity();
						// If the server gives no length, this is -1 and every computed percentage
						// is negative, so no progress messages follow.
						long length = entity.getContentLength();
						is = entity.getContent(); 
						if (is != null) {
							tempFile = new File("//sdcard");
							if (!tempFile.exists()) {
								tempFile.mkdir();
							}
							// 创建文件
							tempFile = new File("//sdcard//"
									+ url.substring(url.lastIndexOf("/") + 1));
							if (!tempFile.exists()) {
								tempFile.createNewFile();
							}
							bis=new BufferedInputStream(is);
							System.out.println("////////tempFile = "
									+ tempFile.toString() + "////////");
							// InputStream和tempFile连接
							fos=new FileOutputStream(tempFile);
							bos=new BufferedOutputStream(fos);
							int len_file = 0;
							byte buf[] = new byte[1024];
							long total = 0;
							int temp = 0;
							while ((len_file = bis.read(buf)) != -1) {
								if (cancelUpdate){
									break;
								}
								bos.write(buf, 0, len_file);
								total += len_file;
								// Example: with length 2,000,000 and total 100,000, temp is 5. A
								// message is sent only when temp is at least 5 above the last
								// report, giving about 20 updates per download.
								temp = (int)(((double)total / length)*100);
								if (temp - download_precent >= 5) {
									download_precent = temp;
									Message handlerMessage = myHandler.obtainMessage(
											3, temp);
									myHandler.sendMessage(handlerMessage);
								}
							}
							bos.flush();
							bos.close();
							fos.flush();
							fos.close();
							is.close();
							bis.close();
						}
						// Only a copy that was not cancelled is handed to the installer; a
						// cancelled copy's partial file is removed.
						if (!cancelUpdate) {
							Message handlerMessage = myHandler.obtainMessage(
									2, tempFile);// 下载完成
							myHandler.sendMessage(handlerMessage);
						} else {// 取消，结束下载
							tempFile.delete();
						}
					} catch (ClientProtocolException e) {
						Message handlerMessage = myHandler.obtainMessage(
								4, "下载更新文件失败");
						myHandler.sendMessage(handlerMessage);
					} catch (IOException e) {
						Message handlerMessage = myHandler.obtainMessage(
								4, "下载更新文件失败");
						myHandler.sendMessage(handlerMessage);
					} catch (Exception e) {
						Message handlerMessage = myHandler.obtainMessage(
								4, "下载更新文件失败");
						myHandler.sendMessage(handlerMessage);
					} finally {
						try {
							if (bos != null) bos.close();
							if (is != null) is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					return;
				}
			}
		}.start();
	}

	/**
	 * Handles messages on the looper it is given and keeps the service as the context for toasts
	 * and installation.
	 */
	class MyHandler extends Handler {
		private Context context;

		public MyHandler(Looper looper, Context c) {
			super(looper);
			context = c;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg != null) {
				switch (msg.what) {
				// Rebuilds the progress text and bar from download_precent and re-posts under
				// notificationId, replacing the previous progress notification.
				case 3: // 下载中
					isDownloading = true;
					views.setTextViewText(R.id.update_tv_process,
							"已下载" + download_precent + "%");
					views.setProgressBar(R.id.update_pb_download, 100,
							download_precent, false);
					notification.contentView = views;
					nm.notify(notificationId, notification);
					break;
				// Clears the busy flag and progress, removes the notification and passes the
				// downloaded File in obj to the installer.
				case 2: // 下载完成
					isDownloading = false;
					download_precent=0;
					nm.cancel(notificationId);
					
					File download=(File)msg.obj;
					CommonFunction.installApk(download,context);
					break;
				// Same cleanup as completion, but shows obj as a toast instead of installing.
				case 4: // 下载失败
					isDownloading = false;
					download_precent=0;
					nm.cancel(notificationId);
					Toast.makeText(context, msg.obj.toString(),
							Toast.LENGTH_SHORT).show();
					break;
				// Shows obj as a toast without changing download state.
				case 0:
					Toast.makeText(context, msg.obj.toString(),
							Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
			}
		}
	}
}
