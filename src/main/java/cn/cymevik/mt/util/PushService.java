/*
 * Runs a background thread that polls the clock once per second and, during minute 0 of each hour,
 * posts a custom notification. The notification is built from the map returned by
 * CommonFunction.getPush, using its title, image and url entries. The started flag keeps repeated
 * start requests from spawning another thread. The volatile push flag, cleared in onDestroy, ends
 * that thread's loop. Tapping the notification opens PushActivity with the pushed url as an extra,
 * and getImageFromInternet supplies the notification's logo bitmap.
 */
package cn.cymevik.mt.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.widget.RemoteViews;

import cn.cymevik.mt.R;
import cn.cymevik.mt.nativecache.ImageCache;
import cn.cymevik.mt.news.PushActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;

public class PushService extends Service {

	private Notification notification;
	private NotificationManager nm;
	private RemoteViews views;
	/**
	 * Volatile so the polling thread sees the false written by onDestroy and leaves its loop
	 * within about one sleep.
	 */
	private volatile Boolean push = true;
	/**
	 * Set on the first start only, so later onStartCommand calls on this instance return without
	 * starting another polling thread.
	 */
	private boolean started = false;
	private ImageCache imageLoder;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		push = false;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (started) {
			return super.onStartCommand(intent, flags, startId);
		}
		started = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Hour of the last push, where -1 means none yet. At 14:00:00 the minute is 0 and
				// 14 != -1, so it pushes and stores 14. Polls from 14:00:01 to 14:00:59 then match
				// and skip, and 15:00:00 pushes again.
				int pushedHour = -1;
				while (push) {
					Date date = new Date();
					SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
					final  String time = sdf.format(date);
					
					GregorianCalendar gc=new GregorianCalendar();   
					gc.setTime(date);  
					int  second=gc.get(Calendar.SECOND); 
					int  min=gc.get(Calendar.MINUTE);  
					int  hour=gc.get(Calendar.HOUR_OF_DAY);
					
					// push once at the top of every hour
					if(min==0 && hour!=pushedHour){
						// Recorded before fetching, so if getPush returns null that hour is used
						// up and is not retried until the next hour.
						pushedHour=hour;
				        nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
						notification = new Notification();
						notification.icon = R.drawable.applogo;
						notification.flags = Notification.FLAG_AUTO_CANCEL;
						notification.tickerText = "我叫mt手游通新闻...";
						notification.when = System.currentTimeMillis();
						notification.defaults = Notification.DEFAULT_SOUND;
						
						Map<String, String> pushMap = CommonFunction.getPush("我叫mt手游通新闻");
						if (pushMap != null) {
							views = new RemoteViews(getPackageName(),
									R.layout.push_noti);
							views.setTextViewText(R.id.push_content, pushMap.get("title"));
							views.setTextViewText(R.id.push_time, time);
							views.setImageViewBitmap(R.id.push_logo,
									getImageFromInternet(pushMap.get("image")));
							notification.contentView = views;
							Intent intent = new Intent(
									getApplicationContext(), PushActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.putExtra("url", pushMap.get("url"));
							// FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with request
							// code 0, so the tap carries this push's url rather than an older one.
							PendingIntent contentIntent = PendingIntent
									.getActivity(getApplicationContext(), 0,
											intent,
											PendingIntent.FLAG_CANCEL_CURRENT);
							notification.contentIntent = contentIntent; 
							// Fixed id 0, so each new push replaces the previous notification
							// instead of adding another.
							nm.notify(0, notification);
						}
					}
				
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Downloads and decodes synchronously on the caller's thread. It returns null when the URL is
	 * malformed, I/O fails, memory runs out or the bytes are not a decodable image. The input
	 * stream is closed in every case.
	 */
	public Bitmap getImageFromInternet(String url) {
		InputStream netIs = null;
		Bitmap loadingBitmap = null;
		try {
			System.out
					.println("////////////////////////////load image url = "
							+ url + "///////////////////////////////");
			URL webPage = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) webPage
					.openConnection();
			conn.connect();

			netIs = conn.getInputStream();
			loadingBitmap = BitmapFactory.decodeStream(netIs);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			System.gc();
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (netIs != null) {
				try {
					netIs.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return loadingBitmap;
	}

}
