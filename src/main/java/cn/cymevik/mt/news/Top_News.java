/*
 * Shows a swipeable slideshow of up to three feed images in a ViewFlipper, with one indicator dot
 * per slide and the current item's title below. The constructor inflates the layout, builds
 * FlashHandler, requests the feed and starts a timer thread that posts SHOW_NEXT every 8 seconds.
 * The handler either loads slide images from a delivered feed list (what 1 or 2) or moves the
 * flipper in the direction of the last fling. The list, holder and isHasLoadImage fields are
 * public and static, so they outlive one instance and a newer slideshow overwrites them. Tapping a
 * slide opens NewsDetailActivity for the item at the displayed index.
 */
package cn.cymevik.mt.news;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import cn.cymevik.mt.R;
import cn.cymevik.mt.lib.MyApp;
import cn.cymevik.mt.lib.MyTask;
import cn.cymevik.mt.nativecache.ImageCache;
import cn.cymevik.mt.rss.Image_RssItem;
import cn.cymevik.mt.set.AppSettingActivity;
import cn.cymevik.mt.util.CommonFunction;
import cn.cymevik.mt.util.Img_holder;
import cn.cymevik.mt.util.UrlConst;

import java.util.List;

public class Top_News extends LinearLayout implements GestureDetector.OnGestureListener,
		View.OnTouchListener {
	/**
	 * A fling counts only if the finger travels more than 50 pixels horizontally; with a minimum
	 * velocity of 0, any nonzero horizontal speed passes.
	 */
	private static final int FLING_MIN_DISTANCE = 50;
	private static final int FLING_MIN_VELOCITY = 0;
	private GestureDetector mGestureDetector;
	private ViewFlipper viewFlipper;
	/**
	 * Direction of the last fling; the timer follows it, so after a right swipe the slideshow
	 * keeps stepping backwards until a left swipe.
	 */
	private boolean showNext = true;
	/**
	 * Written on the UI thread by attach and detach, read by the timer thread, hence volatile.
	 */
	private volatile boolean isRun = true;
	/**
	 * Index of the shown child, kept in step with the flipper by showNextView and
	 * showPreviousView; it also indexes ratioId and list.
	 */
	private int currentPage = 0;
	private Context context;
	/**
	 * Set by scroll and fling so the click that ends a swipe does not open an article; the click
	 * listener clears it.
	 */
	private boolean isFling = false;
	public static Img_holder holder;
	private Bitmap bm;
	private String fileName;
	private String imageUrl;
	private MyTask task;
	private int viewIndex;
	FlashHandler handler;
	private final int SHOW_NEXT = 9;
	public static List<Image_RssItem> list;
	/**
	 * True when the last slide handled by getFlashPic got its image from cache or a queued
	 * download; while true, page changes leave the title text alone.
	 */
	public static boolean isHasLoadImage;
	private String url = "http://common.newsapp.example/app/mt/flash.xml";
	/**
	 * The context is cast to Activity for inflating and for the UI-thread runnable, so any other
	 * Context throws ClassCastException.
	 */
	public Top_News(Context context) {
		super(context);
		this.context = context;
		View view = ((Activity) context).getLayoutInflater().inflate(
				R.layout.top_news, null);
		addView(view);
		inint();

	}

	

	/**
	 * The handler must exist before the timer thread starts, because the thread's first message, 8
	 * seconds later, goes to it; the dot for page 0 is selected before any slide moves.
	 */
	protected void inint() {
		mGestureDetector = new GestureDetector(this);
		viewFlipper = (ViewFlipper) findViewById(R.id.mViewFliper_vf);
		viewFlipper.setOnTouchListener(this);
		holder = new Img_holder();
		displayRatio_selelct(currentPage);
		handler=new FlashHandler();
		MyApp.setFlashHandler(handler);
		// Views are touched on the UI thread only; the feed is read on MyThread's own thread.
		((Activity) context).runOnUiThread(new Runnable() {
			public void run() {
				inintHolder();
				viewFlipper.setLongClickable(true);
				
				viewFlipper.setOnClickListener(clickListener);
				changeviewFlipperSize(CommonFunction.getScreenW((Activity)context));
				CommonFunction.requestRSSFeed(url, handler, true,0);
			}
		});
		
		
		// The thread starts at construction, not at attach, so the first auto-advance comes 8
		// seconds after the view is built.
		thread.start();
		

	}

	

	/**
	 * Dots are listed in reverse: page 0 lights img_03 and page 2 lights img_01. Any page index
	 * outside 0 to 2 overruns this array.
	 */
	private int[] ratioId = { R.id.home_ratio_img_03,
			R.id.home_ratio_img_02, R.id.home_ratio_img_01 };

	/**
	 * Example: a 1080-pixel-wide screen gets height 550; widths below 800 other than 720 keep the
	 * layout's own height.
	 */
	private void changeviewFlipperSize(int widthSize) {
		ViewGroup.LayoutParams params;
		if (widthSize == 720) {
			params = viewFlipper.getLayoutParams();
			params.height = 450;
			viewFlipper.setLayoutParams(params);

		} else if (widthSize == 800) {
			params = viewFlipper.getLayoutParams();
			params.height = 480;
			viewFlipper.setLayoutParams(params);
		} else if (widthSize > 800) {
			params = viewFlipper.getLayoutParams();
			params.height = 550;
			viewFlipper.setLayoutParams(params);

		}
	}

	private void inintHolder() {
		holder.view1 = (ImageView) viewFlipper.findViewById(R.id.view1);
		holder.view2 = (ImageView) viewFlipper.findViewById(R.id.view2);
		holder.view3 = (ImageView) viewFlipper.findViewById(R.id.view3);
		holder.date_tv=(TextView)findViewById(R.id.home_date_tv);

	}

	/**
	 * Wraps past the last child: with three children, page 2 becomes 3, dot 2 is cleared and page
	 * 0 is selected.
	 */
	private void showNextView() {
		viewFlipper.setInAnimation(AnimationUtils.loadAnimation(context,
				R.anim.push_left_in));
		viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(context,
				R.anim.push_left_out));
		viewFlipper.showNext();

		currentPage = currentPage + 1;
		if (currentPage == viewFlipper.getChildCount()) {
			displayRatio_normal(currentPage - 1);
			currentPage = 0;
			displayRatio_selelct(currentPage);
		} else {
			displayRatio_selelct(currentPage);
			displayRatio_normal(currentPage - 1);
		}
		// The title changes only when the feed has an entry for the new page.
		if (list != null && currentPage < list.size()) {
			if (!isHasLoadImage) {
				holder.date_tv.setText(list.get(currentPage).getTitle());
			}
		}

	}

	/**
	 * Example: from page 0 the index drops to -1, dot 0 is cleared and the page becomes childCount
	 * - 1, which is 2 with three slides.
	 */
	private void showPreviousView() {

		displayRatio_selelct(currentPage);
		viewFlipper.setInAnimation(AnimationUtils.loadAnimation(context,
				R.anim.push_right_in));
		viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(context,
				R.anim.push_right_out));
		viewFlipper.showPrevious();

		currentPage = currentPage - 1;
		if (currentPage == -1) {
			displayRatio_normal(currentPage + 1);
			currentPage = viewFlipper.getChildCount() - 1;

			displayRatio_selelct(currentPage);

		} else {
			displayRatio_selelct(currentPage);
			displayRatio_normal(currentPage + 1);
		}
		if (list != null && currentPage < list.size()) {
			if (!isHasLoadImage) {
				holder.date_tv.setText(list.get(currentPage).getTitle());
			}
		}

	}

	/**
	 * id must be 0 to 2 or the ratioId lookup throws.
	 */
	private void displayRatio_selelct(int id) {
		ImageView imageview = (ImageView) findViewById(ratioId[id]);
		imageview.setSelected(true);
	}

	private void displayRatio_normal(int id) {
		ImageView imageview = (ImageView) findViewById(ratioId[id]);
		imageview.setSelected(false);
	}

	/**
	 * Opens only when the list covers the displayed child, so a short feed leaves extra slides
	 * inert; isFling is reset on every click so only the tap right after a swipe is swallowed.
	 */
	private OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (list != null) {
				if (!isFling && viewFlipper.getDisplayedChild() < list.size()) {
					viewIndex = viewFlipper.getDisplayedChild();
					Intent intent = new Intent(context,
							NewsDetailActivity.class);

					intent.putExtra("content_url", list.get(viewIndex)
							.getLink());
					((Activity) context).startActivity(intent);
				}
			}
			isFling = false;
		}
	};
	// Advances the slideshow every 8 seconds while the view is in a window
	Thread thread = new Thread() {
		// Once isRun turns false, the sleep in progress still finishes and sends one more
		// SHOW_NEXT before the loop exits.
		public void run(){
		    while (isRun) {
		        try {
		                Thread.sleep(8000);
		                Message msg = new Message();
		                msg.what = SHOW_NEXT;
		                handler.sendMessage(msg);
		            } catch (InterruptedException e) {
		                e.printStackTrace();
		            }
		        }
		    }
		};

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Shown again (the pager adds the page back): the slideshow runs again, on a new thread
		// with the same loop if the old one has ended.
		isRun = true;
		if (!thread.isAlive()) {
			thread = new Thread(thread);
			thread.start();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Removed (a refresh builds a new slideshow, or the pager drops the page): the loop ends.
		isRun = false;
	}

	public boolean onTouch(View v, MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}

	/**
	 * Clicks are re-enabled at the start of every touch, undoing the disable left by a previous
	 * scroll or fling; returning false lets the flipper's own touch handling, and so the click
	 * listener, see the gesture.
	 */
	public boolean onDown(MotionEvent arg0) {
		viewFlipper.setClickable(true);
		return false;
	}

	/**
	 * Example: a swipe from x 300 to x 200 gives 100 > 50, a left fling, so the next slide shows;
	 * returning true consumes the event.
	 */
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		Log.e("view", "onFling");
		viewFlipper.setClickable(false);
		if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE
				&& Math.abs(velocityX) > FLING_MIN_VELOCITY) {
			Log.e("fling", "left");
			showNextView();
			isFling = true;
			showNext = true;
			return true;
		} else if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE
				&& Math.abs(velocityX) > FLING_MIN_VELOCITY) {
			Log.e("fling", "right");
			showPreviousView();
			showNext = false;
			isFling = true;
			return true;
		}
		return false;
	}

	public void onLongPress(MotionEvent arg0) {

	}

	/**
	 * Any drag counts as a swipe for the click check, even one too short to be a fling.
	 */
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		isFling = true;
		viewFlipper.setClickable(false);
		return false;
	}

	

	public void onShowPress(MotionEvent arg0) {

	}

	public boolean onSingleTapUp(MotionEvent arg0) {
		return false;
	}
	
	/**
	 * Only the first three items are used, matching the three ImageViews in holder. For each item
	 * with an image URL, the bitmap is read from the local cache by the name derived from the URL;
	 * if present it is set at once, otherwise a fresh MyTask fetches it only when isNoImg is on
	 * and either isSaveFlow is off or isWifyUse is set. isHasLoadImage keeps the outcome of the
	 * last item with an image URL.
	 */
	private void getFlashPic(Message msg){
		list = (List<Image_RssItem>) msg.obj;
		// A feed may hold fewer than the three slides.
		for (int i = 0; i < 3 && i < list.size(); i++) {
			imageUrl = list.get(i).getImg();
			if (imageUrl != null) {
				fileName = CommonFunction.getImageName(imageUrl);
				Log.i("topImageName", "幻灯图名字=" + fileName);
				bm = new ImageCache().getBimmapFromNative(fileName,
						UrlConst.listPicPath);
				task = new MyTask();
				if (bm != null) {
					BitmapDrawable bd = new BitmapDrawable(bm);

					task.setImageBitmap(bd, holder, i);
					isHasLoadImage = true;
				} else {
					if (bm == null
							&& (!AppSettingActivity.isSaveFlow() || AppSettingActivity.isWifyUse)
							&& AppSettingActivity.isNoImg) {
						isHasLoadImage = true;
						task.execute(imageUrl, holder, i);
					} else {
						isHasLoadImage = false;
					}
				}
			}
		}
	}
	/**
	 * Messages 1 and 2 both replace the feed list and load images; 2 differs only by its log line.
	 * SHOW_NEXT moves in the direction of the last fling.
	 */
	public class FlashHandler extends Handler{

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				getFlashPic(msg);
				break;
			case 2:
				getFlashPic(msg);
				System.out.println("''''''''''手动刷新 flash'''''''''");
				break;
			case SHOW_NEXT:
				if (showNext) {
					showNextView();
				} else {
					showPreviousView();
				}
				break;
			}
		}
		
	}
}
