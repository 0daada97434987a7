/*
 * Full-screen image-set viewer. A background AsyncTask loads a JSON list of image URLs and a
 * title, then a swipeable gallery shows one image per item, with zoom buttons, a thumbnail grid, a
 * save/share menu and a comment button. It has two entry modes. An intent data string carries an
 * article id and optionally the image to open first; its URLs are used as they are. An extras
 * "content_url" page supplies an "img" array whose entries get the imgPriNmae prefix. Worker
 * threads report back through messageHandler's numbered codes, which run on the UI thread. Views
 * are kept per position in weak maps so revisiting a position reuses its view.
 */
package cn.cymevik.mt.atlas;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.cymevik.mt.R;
import cn.cymevik.mt.lib.ListItemAdapter;
import cn.cymevik.mt.lib.MyGallery;
import cn.cymevik.mt.lib.MyImageView;
import cn.cymevik.mt.lib.WebPageInfo;
import cn.cymevik.mt.nativecache.ImageCache;
import cn.cymevik.mt.nativecache.ImageCache.LittleImgLoadTask;
import cn.cymevik.mt.news.CommentActivity;
import cn.cymevik.mt.news.NewsDetailActivity;
import cn.cymevik.mt.util.CommonFunction;
import cn.cymevik.mt.util.UrlConst;

import com.baidu.mobstat.StatService;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Image_DetailActivity extends Activity {

	/**
	 * Number of entries in imgArray. Both adapters return it from getCount, so it must be set
	 * before gallery.setAdapter runs in onPostExecute.
	 */
	private int imageCount;
	private String imageDescript;
	private Toast toast;
	private View priImageView;
	/**
	 * Set in onCreate and used as the zoom centre in change_img_size.
	 */
	public static int screenWidth;
	public static int screenHeight;
	private Bitmap bitmap = null;
	private Button zoom_out;
	private Button zoom_in;
	private MyImageView iv;
	private ProgressDialog pDialog;
	private boolean isFromArticle = false;
	/**
	 * Counts image and gallery taps. setVisibleOrNot shows the controls on odd counts and hides
	 * them on even counts.
	 */
	private int clickNum = 0;
	/**
	 * Counts how many times code 3 is handled, so that only the first time calls
	 * notifyDataSetChanged.
	 */
	private int shownBitmapCount = 0;
	private TextView image_desc;
	private TextView image_location;
	private Button image_comments;
	private String pageUrl;// 取得下个页面的url
	private String aid;// 文章ID
	private int tid;// 跟帖ID
	private ImageButton showSmallImg;
	private ImageButton back;
	private ImageButton select;
	private RelativeLayout imgTop;
	private JSONArray imgArray, litImgArray;
	private GridView smallImgGridView;
	/**
	 * Gallery position the thumbnail grid's adapter was last built for. The -1 start means the
	 * first opening of the grid always builds an adapter.
	 */
	private int currentPosition = -1;
	/**
	 * Copied from NewsDetailActivity's static fields when the activity is constructed. It goes
	 * into every comment-service URL together with sign.
	 */
	private long currentTime = NewsDetailActivity.currentTime;
	private String sign = NewsDetailActivity.sign;
	private String message, fileName;
	private ImageCache mImageLoader;
	/**
	 * Prefix for the relative image paths in content_url mode. Article mode uses each entry
	 * unchanged.
	 */
	private String imgPriNmae = "http://img.example/";
	/**
	 * The article id plus ".js" is appended to form the JSON URL fetched in article mode.
	 */
	private String articleImgs = "http://m.example/json/";
	private MyGallery gallery;
	private WebPageInfo wpinfo;
	private String imgUrl = null;
	private MyInternetGalleryAdapter mgAdapter;
	/**
	 * Lets itemSelected skip the "first image" toast on the selection of position 0 that setting
	 * the adapter triggers.
	 */
	private int firstImageSelectCount = 0;
	/**
	 * Thumbnail views by position, filled by MyLittleImgs.getView and cleared whenever a new grid
	 * adapter is built.
	 */
	private WeakHashMap<Integer, View> littleImgMap = new WeakHashMap<Integer, View>();
	/**
	 * Gallery image views by position. change_img_size reads this map to zoom the view currently
	 * shown.
	 */
	private WeakHashMap<Integer, MyImageView> bigImgMap = new WeakHashMap<Integer, MyImageView>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set before setContentView so the layout is laid out without the status bar.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);// 设置全屏

		screenWidth = CommonFunction.getScreenW(this);
		screenHeight = CommonFunction.getScreenH(this);
		setContentView(R.layout.imag_detail);
		// The dialog stays up until the first gallery getView or until onPostExecute reports a
		// failure.
		pDialog = CommonFunction.showProgress(this, "数据加载中...");
		gallery = (MyGallery) this.findViewById(R.id.gallery1);
		image_desc = (TextView) this.findViewById(R.id.image_desc);
		image_desc.setBackgroundColor(Color.TRANSPARENT);
		// 得到直接发起此Activity
		String imgUrlData = this.getIntent().getDataString();
		System.out.println("//////////imgUrlData =" + imgUrlData
				+ "//////////////////");
		// A data string means the screen was opened from an article link. After the fixed
		// 9-character prefix is dropped, the rest is "aid" or "aid&image". For example, a
		// remainder of "57&a.jpg" gives aid "57", the JSON URL articleImgs + "57.js" and a start
		// image of "a.jpg", which MyTask decodes and looks up.
		if (imgUrlData != null) {
			imgUrlData = imgUrlData.substring(9); // 截取aid=xxx&xxx
			System.out.println("//////////imgUrlData =" + imgUrlData
					+ "//////////////////");
			isFromArticle = true;
			String[] strSplit = imgUrlData.split("&"); // 取得文章aid和当前图片
			String getImgUrl;
			if (strSplit.length > 1) {
				aid = strSplit[0];
				getImgUrl = articleImgs + aid + ".js";
				// Task params are the JSON URL, the still URL-encoded start image (or null) and an
				// unused third slot.
				new MyTask().execute(getImgUrl, strSplit[1], null);
			} else {
				aid = strSplit[0];
				getImgUrl = articleImgs + aid + ".js";
				new MyTask().execute(getImgUrl, null, null);
			}
		} else {
			// Without a data string the extras must contain "content_url". A null first param
			// sends MyTask into its page branch.
			pageUrl = this.getIntent().getExtras().getString("content_url");
			new MyTask().execute(null, null, null);
		}

		// Views are looked up and listeners attached here on the UI thread, before MyTask and
		// the handler can use fields such as image_location or imgTop.
		inint();
	}

	/**
	 * Wires the gallery listeners and the top and zoom buttons. The comment button is wired later
	 * in MyTask, once the task has run.
	 */
	private void inint() {
		gallery.setVerticalFadingEdgeEnabled(false);
		gallery.setHorizontalFadingEdgeEnabled(false);
		gallery.setOnItemClickListener(galleryVisibleOnClick);
		showSmallImg = (ImageButton) findViewById(R.id.show_small_imgs);
		showSmallImg.setOnClickListener(onClickListener);
		back = (ImageButton) findViewById(R.id.btn_pictures_back);
		back.setOnClickListener(onClickListener);
		select = (ImageButton) findViewById(R.id.select);
		image_location = (TextView) findViewById(R.id.image_loc);
		gallery.setOnItemSelectedListener(itemSelected);
		zoom_out = (Button) this.findViewById(R.id.btn_zoom_out);
		zoom_in = (Button) this.findViewById(R.id.btn_zoom_in);
		zoom_out.setOnClickListener(onClickListener);
		zoom_in.setOnClickListener(onClickListener);
		select.setOnClickListener(selectItem);
		imgTop = (RelativeLayout) findViewById(R.id.img_top);
	}

	/*
	 * 应用统计
	 * 
	 * @see android.app.Activity#onPause()
	 */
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
	 * Zooms the view cached for the selected position, or falls back to iv, the view built most
	 * recently. For example, at scale 2.0 a zoom-in asks for 2.5. Because 1.25 × 0.8 = 1, one
	 * zoom-in followed by one zoom-out returns to the start. messageHandler is passed along; its
	 * codes 0 and 1 show the smallest and largest toasts.
	 */
	private void change_img_size(float scale) {
		// 取得当前图片框的图片的缩放比例
		MyImageView mImageView = bigImgMap.get(gallery
				.getSelectedItemPosition());
		if (mImageView == null)
			mImageView = iv;
		float changeScale = mImageView.getScale() * scale;
		mImageView.zoomTo(changeScale, screenWidth / 2, screenHeight / 2,
				messageHandler);
	}

	/**
	 * Toggles the top bar, the description and both zoom buttons together, so they are always in
	 * the same state.
	 */
	private void setVisibleOrNot() {
		clickNum++;
		System.out.println("=====clickNunm====" + clickNum);
		if (clickNum % 2 == 0) {
			imgTop.setVisibility(View.GONE);
			image_desc.setVisibility(View.GONE);
			zoom_out.setVisibility(View.GONE);
			zoom_in.setVisibility(View.GONE);
		} else {
			imgTop.setVisibility(View.VISIBLE);
			image_desc.setVisibility(View.VISIBLE);
			zoom_out.setVisibility(View.VISIBLE);
			zoom_in.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds thumbnail URLs by replacing "_lit.jpg" with "_picset_lit.jpg", so "x_lit.jpg" becomes
	 * "x_picset_lit.jpg". Entries without that text are kept unchanged. The array is rebuilt on
	 * each call. With no images, the previous array, possibly null, is returned.
	 */
	private JSONArray getLitImgs() {
		if (imgArray != null && imageCount > 0) {
			litImgArray = new JSONArray();
			for (int i = 0; i < imageCount; i++) {
				litImgArray.put(imgArray.optString(i).replaceAll("_lit.jpg",
						"_picset_lit.jpg"));
			}
		}
		return litImgArray;
	}

	/**
	 * Creates the directory if needed and writes the bitmap as JPEG at quality 100. The finally
	 * block closes the stream even when compress or flush throws. Without an SD card it posts code
	 * 7 and throws, so the caller's catch sets the failure message.
	 */
	public void saveFile(Bitmap bm, String filePath, String fileName)
			throws IOException {
		File dirFile;
		if (CommonFunction.isSdCardExist()) {
			dirFile = new File(filePath);
			if (!dirFile.exists()) {
				dirFile.mkdirs();
			}
			File myImageFile = new File(filePath + fileName);
			myImageFile.createNewFile();
			BufferedOutputStream bos = new BufferedOutputStream(
					new FileOutputStream(myImageFile));
			try {
				bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);
				bos.flush();
			} finally {
				bos.close();
			}
		} else {
			// saveFile runs on a worker thread: the handler shows the toast, and the caller
			// reports the failure.
			messageHandler.sendEmptyMessage(7);
			throw new IOException("SD卡不存在。");
		}
	}

	/**
	 * Blocking network call that reads "reply_num" under "data" from the comment service, with "0"
	 * when nothing comes back. It is called only from MyTask.doInBackground.
	 */
	private String getreply_num() {
		String url = "http://comment.example/index.php?c=interface_app&m=get_info&aid="
				+ aid + "&sign=" + sign + "&time=" + currentTime;
		String value = WebPageInfo.endReq(url, "reply_num", "data");
		if (value == null)
			value = "0";
		return value;
	}

	private int getImages_Tid() {
		String url = "http://comment.example/index.php?c=interface_app&m=get_info&aid="
				+ aid + "&sign=" + sign + "&time=" + currentTime;
		String str_tid = WebPageInfo.endReq(url, "tid", "data");
		// A null reply posts the timeout toast and continues with tid 0, so the comment screen
		// still opens.
		if (str_tid == null) {
			messageHandler.sendEmptyMessage(6);
			str_tid = "0";
		}
		tid = Integer.parseInt(str_tid);
		Log.i("tid", String.valueOf(tid));
		return tid;
	}

	/**
	 * Single dispatcher for the zoom, back, comment and thumbnail-toggle buttons, switched on the
	 * view id.
	 */
	private OnClickListener onClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.btn_zoom_out:
				// 0.8 and 1.25 are reciprocals, so zooming out undoes zooming in exactly.
				float smallerScale = 0.8f;
				change_img_size(smallerScale);
				System.out.println("缩小图片-------");
				break;
			case R.id.btn_zoom_in:
				float biggerScale = 1.25f;
				change_img_size(biggerScale);
				System.out.println("放大图片-------");
				break;
			case R.id.img_top:
				setVisibleOrNot();
				break;
			case R.id.btn_pictures_back:
				setResult(RESULT_OK);
				Image_DetailActivity.this.finish();
				overridePendingTransition(R.anim.in_from_left,
						R.anim.out_to_right);
				break;
			case R.id.image_comments:
				// tid is fetched in the background; the comment screen opens with it once it is
				// known.
				new Thread() {
					@Override
					public void run() {
						tid = getImages_Tid();
						messageHandler.post(new Runnable() {
							public void run() {
								String commentUrl = "http://comment.example/index.php?c=interface_app&m=work&aid="
										+ aid
										+ "&time="
										+ currentTime
										+ "&sign="
										+ sign;
								Intent intent = new Intent(Image_DetailActivity.this,
										CommentActivity.class);

								// CommentActivity receives tid, the timestamp, sign and the
								// work-endpoint URL in its extras.
								Bundle b = new Bundle();
								b.putInt("tid", tid);
								b.putInt("timeStamp", (int) currentTime);
								b.putString("sign", sign);
								b.putString("commentUrl", commentUrl);
								intent.putExtras(b);

								startActivity(intent);
								overridePendingTransition(R.anim.in_from_right,
										R.anim.out_to_left);
							}
						});
					}
				}.start();

				break;
			case R.id.show_small_imgs:
				// 显示或隐藏小图.
				if (smallImgGridView == null) {
					smallImgGridView = (GridView) Image_DetailActivity.this
							.findViewById(R.id.lit_img_item);
					smallImgGridView
							.setOnItemClickListener(new OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent,
										View mImageView, int position, long id) {
									gallery.setSelection(position);// 将对应图片显示到图片框上
									if (priImageView != null)
										priImageView
												.setBackgroundResource(0x00000000);// 将前边所选择的图片边框去除
									currentPosition = position;
									mImageView
											.setBackgroundResource(R.drawable.stroke_img);// 给选中的图片实现一个边框
									priImageView = mImageView;
									smallImgGridView.setVisibility(View.GONE);
									showSmallImg.setImageResource(
											R.drawable.small_atlas);
								}
							});
				}

				int isVisible = smallImgGridView.getVisibility();
				if (isVisible == View.GONE || isVisible == View.INVISIBLE) {
					int position = gallery.getSelectedItemPosition();
					// If the gallery has not moved since the grid was last built, the existing
					// grid is shown again. Otherwise a new adapter highlights the new position,
					// and littleImgMap is cleared so the old views are not reused. For example, a
					// grid built at 3 and reopened at 5 is rebuilt for 5.
					if (position == currentPosition) { // 判断currentPosition是否为上次gallery停留的位置，若为真，则直接显示现在的GridView，
						smallImgGridView.setVisibility(View.VISIBLE);
						showSmallImg.setImageResource(R.drawable.hidden_small_atlas);
						return;
					} else {
						MyLittleImgs litImgAdapter = new MyLittleImgs(
								getLitImgs(), position);
						littleImgMap.clear();
						smallImgGridView.setAdapter(litImgAdapter);
						showSmallImg.setImageResource(R.drawable.hidden_small_atlas);

						smallImgGridView.setVisibility(View.VISIBLE);
						currentPosition = position;
					}
				} else {
					smallImgGridView.setVisibility(View.GONE);
					showSmallImg.setImageResource(R.drawable.small_atlas);
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Opens a two-entry list dialog. Entry 0 saves the current image and any other entry shares
	 * its URL and title.
	 */
	private OnClickListener selectItem = new OnClickListener() {
		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					Image_DetailActivity.this);
			ListItemAdapter adapter = new ListItemAdapter(
					Image_DetailActivity.this, 2, null);
			DialogInterface.OnClickListener doalogCliclListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0) {
						System.out
								.println("////////////////imageUrl = " + imgUrl
										+ "//////////////");
						// imgUrl is built in itemSelected with the same prefix rule gallery
						// getView uses. It is therefore the same string passed to
						// LittleImgLoadTask for the shown position. Saving works only if that
						// bitmap is still in the memory cache.
						Bitmap bitmap = mImageLoader.lruCache
								.getBitmapFromMemoryCache(imgUrl);
						if (bitmap != null) {
							// File writing runs on its own thread. SaveFileRunnable reports the
							// result through code 2.
							new Thread(new SaveFileRunnable(bitmap)).start();
						} else {
							Toast.makeText(Image_DetailActivity.this, "图片未加载！",
									Toast.LENGTH_LONG).show();
						}
					} else {
						String text = "\"我叫mt手游通新闻\"app图片：" + imageDescript
								+ "_地址：" + imgUrl;
						System.out.println("///////////share content = " + text
								+ "///////////////");
						CommonFunction.shareSDKShow(false, null, text, imgUrl,
								Image_DetailActivity.this);
					}
				}
			};
			builder.setAdapter(adapter, doalogCliclListener);
			AlertDialog dialog = builder.create();
			dialog.show();
			dialog.setCanceledOnTouchOutside(true);
		}
	};
	/* 处理缩放提示、保存结果、评论数等界面消息的Handler */
	@SuppressLint("HandlerLeak")
	private Handler messageHandler = new Handler() {
		// Codes: 0/1 are the smallest/largest zoom toasts, 2 shows the message field, 3 puts the
		// bitmap field into iv, 4 is the comment-info failure, 5 sets the reply count from
		// msg.obj, 6 is the network timeout and 7 means no SD card.
		public void handleMessage(Message msg) {
			Toast toast;
			switch (msg.what) {
			case 0:
				toast = Toast.makeText(Image_DetailActivity.this, "已是最小",
						Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				break;
			case 1:
				toast = Toast.makeText(Image_DetailActivity.this, "已是最大",
						Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				break;
			case 2:
				Toast.makeText(Image_DetailActivity.this, message,
						Toast.LENGTH_SHORT).show();
				break;
			case 3:
				System.out.println("/////////////iv=" + iv
						+ "//////bitmap.getWidth()=" + bitmap.getWidth()
						+ "//////");
				iv.setImageWidth(bitmap.getWidth());
				iv.setImageHeight(bitmap.getHeight());
				iv.setImageBitmap(bitmap);
				// Post-increment makes this branch true only when code 3 is handled for the first
				// time.
				if ((shownBitmapCount++) == 0) {// 保证第一张下载好以后让根据adpater里面的内容
					mgAdapter.notifyDataSetChanged();
				}
				break;
			case 4:
				Toast.makeText(Image_DetailActivity.this, "获取图片评论信息失败！",
						Toast.LENGTH_LONG).show();
				break;
			case 5:
				image_comments.setText(msg.obj + "跟帖");
				break;
			case 6:
				Toast.makeText(Image_DetailActivity.this, "网络超时",
						Toast.LENGTH_LONG).show();
				break;
			case 7:
				Toast.makeText(Image_DetailActivity.this, "SD卡不存在！",
						Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
		}
	};

	private OnItemSelectedListener itemSelected = new OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			// Keeps imgUrl on the selected image for save and share. The gallery builds
			// neighbouring views ahead of time, so the last view built is not always the one
			// shown.
			imgUrl = (isFromArticle ? "" : imgPriNmae) + imgArray.optString(position);
			// Shows a 1-based position, for example "3/10" at position 2 of ten images.
			image_location.setText((position + 1) + "/" + imageCount);
			// firstImageSelectCount keeps the "first image" toast from showing on the initial selection of position 0,
			// which fires when the adapter is first set; later returns to position 0 do show it.
			if (position == 0 && ((firstImageSelectCount++) != 0)) {
				toast = Toast.makeText(Image_DetailActivity.this, "已滑到第一张",
						Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.setDuration(100);
				toast.show();
			} else {
				// With a single image, the initial selection of position 0 skips the first-image
				// branch and shows the last-image toast here, because 0 + 1 == 1.
				if ((position + 1) == imageCount) {
					toast = Toast.makeText(Image_DetailActivity.this,
							"已滑到最后一张", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.setDuration(100);
					toast.show();
				}
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};
	// 点击图片可以隐藏除图片外的其他按钮
	private OnItemClickListener galleryVisibleOnClick = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			setVisibleOrNot();
		}
	};

	/**
	 * 编写异步获取图片集
	 * 
	 */
	private class MyTask extends AsyncTask<String, Void, Void> {
		/**
		 * Index of the image whose URL equals the decoded start image. It stays 0 when there is no
		 * start image or no match.
		 */
		private int currentImgPosition = 0;

		@Override
		protected Void doInBackground(String... params) {
			try {
				// With no network nothing is fetched. imgArray then stays null and onPostExecute
				// shows the failure toast.
				if (UrlConst.isHasNet) {
					JSONObject obj = null;
					String data = null;
					if (params[0] != null) {
						WebPageInfo imgInfo = new WebPageInfo(params[0]);
						obj = new JSONObject(imgInfo.getContent());
						// The article JSON holds "url", a string that itself contains a JSON
						// array, and "title", which is URL-encoded.
						imgArray = new JSONArray(obj.optString("url", null));
						imageCount = imgArray.length();
						imageDescript = URLDecoder.decode(obj.getString("title"), "utf-8");
						mgAdapter = new MyInternetGalleryAdapter();

						if (params[1] != null) {
							String currentImgUrl = URLDecoder.decode(
									params[1], "utf-8");
							System.out.println("/////////当前图片："
									+ currentImgUrl + "//////////////");
							System.out.println("///////////imgArray = "
									+ imgArray +"////////////////");
							if (currentImgUrl != null) {
								// The search stops at the first match. If no entry matches, the
								// gallery opens at 0.
								for (int i = 0; i < imageCount; i++) {
									if (currentImgUrl.equals(imgArray.get(i))) {
										currentImgPosition = i;
										break;
									}
								}
							}
						}

					} else {
						System.out.println("//////////pageUrl= " + pageUrl
								+ "///////////////");
						wpinfo = new WebPageInfo(pageUrl);
						data = wpinfo.getContent();
						obj = new JSONObject(data);
						aid = CommonFunction.getAid(pageUrl, true);
					}
					// The comment button is looked up after setContentView has run in onCreate,
					// and it gets the shared click listener.
					image_comments = (Button) Image_DetailActivity.this
							.findViewById(R.id.image_comments);
					image_comments.setOnClickListener(onClickListener);
					// 获取评论总数
					if (aid != null) {
						Message msg = messageHandler.obtainMessage(5,
								getreply_num());
						messageHandler.sendMessage(msg);
					} else
						messageHandler.sendEmptyMessage(4);
					// data is only set in page mode. There the title and the "img" array come from
					// the page. An empty array leaves imageCount at 0, so onPostExecute reports a
					// failure.
					if (data != null) {
						imageDescript = URLDecoder.decode(obj.getString("title"), "utf-8");
						mgAdapter = new MyInternetGalleryAdapter();
						imgArray = obj.getJSONArray("img");
						if (imgArray.length() != 0) {
							imageCount = imgArray.length();
						}
					}
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The ImageCache must exist before setAdapter, because both adapters' getView use
			// mImageLoader.
			if (null != imgArray && 0 != imageCount) {
				mImageLoader = new ImageCache();
				gallery.setAdapter(mgAdapter);
				// A nonzero position is selected explicitly. Position 0 is already the gallery's
				// default.
				if (currentImgPosition != 0) {
					gallery.setSelection(currentImgPosition);
				}
			} else {

				Toast.makeText(Image_DetailActivity.this, "获取网络图片信息失败！",
						Toast.LENGTH_LONG).show();
				// On success, the first gallery getView cancels the dialog instead.
				pDialog.cancel();
			}

		}
	}

	/**
	 * Saves one bitmap under a file name built from the current time. It stores the outcome text
	 * in message and posts code 2 to show it.
	 */
	private class SaveFileRunnable implements Runnable {
		Bitmap bitmap = null;

		public SaveFileRunnable(Bitmap bitmap) {
			this.bitmap = bitmap;
		}

		@Override
		public void run() {
			try {
				fileName = CommonFunction.getCurrentTime() + ".JPEG";
				String PATH = CommonFunction.getSDPath() + "/picapp/pictures/";
				// 保存文件
				saveFile(bitmap, PATH, fileName);
				message = "图片已成功保存到SD卡路径/picapp/pictures/！";
			} catch (IOException e) {
				message = "图片保存失败！";
				e.printStackTrace();
			}
			messageHandler.sendEmptyMessage(2);
		}

	}

	/**
	 * Builds each gallery image once per position and caches it in bigImgMap. The recycled view
	 * passed in is ignored. Each new view first shows the bg_pic placeholder, decoded once and
	 * shared, until LittleImgLoadTask loads the real image. iv is updated to the latest view
	 * built.
	 */
	private class MyInternetGalleryAdapter extends BaseAdapter {

		private String imageUrl;
		private Bitmap bgBitmap;
		private int bgBitmapWidth;// 默认背景图片的宽度
		private int bgBitmapHeight;// 默认背景图片的高度
		private LittleImgLoadTask getImgTask;

		@Override
		public int getCount() {
			return imageCount;
		}

		@Override
		public Object getItem(int position) {
			System.out.println("imageItem=================" + position);
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@SuppressLint("ResourceAsColor")
		@Override
		public View getView(final int position, View contentView,
				ViewGroup parent) {
			contentView = bigImgMap.get(position);
			if (contentView == null) {
				if (isFromArticle) {// 从文章点进来，直接使用现有url即可
					imageUrl = imgArray.optString(position);
				} else {
					imageUrl = imgPriNmae + imgArray.optString(position);
				}

				// imgUrl and the position counter follow the selected item (itemSelected), not
				// the view built last: the gallery builds neighbouring items ahead of time.
				image_desc.setText(imageDescript);

				iv = new MyImageView(Image_DetailActivity.this);
				iv.setId(position);
				iv.setLayoutParams(new Gallery.LayoutParams(
						Gallery.LayoutParams.FILL_PARENT,
						Gallery.LayoutParams.FILL_PARENT));

				if (bgBitmap == null) {
					Drawable d = getResources().getDrawable(R.drawable.bg_pic);
					bgBitmap = ((BitmapDrawable) d).getBitmap();
					bgBitmapHeight = bgBitmap.getHeight();
					bgBitmapWidth = bgBitmap.getWidth();
				}

				iv.setImageHeight(bgBitmapHeight);
				iv.setImageWidth(bgBitmapWidth);
				iv.setImageBitmap(bgBitmap);
				System.out.println("///////imageUrl = " + imageUrl + "////////");
				if (imageUrl != null) {
					getImgTask = mImageLoader.new LittleImgLoadTask();
					getImgTask.execute(imageUrl, iv, null);
				}
				// Cancelling and nulling the dialog here means only the first view built dismisses
				// it.
				if (pDialog != null) { // 第一张加载后关闭进度条
					pDialog.cancel();
					pDialog = null;
				}
				bigImgMap.put(position, iv);
				contentView = iv;
			}

			return contentView;
		}

	}

	/**
	 * Thumbnail grid adapter. It uses the URLs from getLitImgs, with the same prefix rule as the
	 * gallery, and borders the thumbnail at currentIndex.
	 */
	private class MyLittleImgs extends BaseAdapter {
		private JSONArray littleImgArray;
		private ImageView mImageView = null;
		private LittleImgLoadTask getImgTask;
		private int inintCount = 1;
		private int currentPosition;
		private String imgUrl;

		public MyLittleImgs(JSONArray imgArray, int currentIndex) {
			this.littleImgArray = imgArray;

			currentPosition = currentIndex;
		}

		@Override
		public int getCount() {
			return imageCount;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View viewContent, ViewGroup parent) {
			View contentView;
			try {
				contentView = littleImgMap.get(position);
				if (contentView != null)
					return contentView;

				if (isFromArticle) {// 从文章点进来，直接使用现有url即可
					imgUrl = littleImgArray.getString(position);
				} else {
					imgUrl = imgPriNmae + littleImgArray.getString(position);
				}
				mImageView = new ImageView(Image_DetailActivity.this);
				mImageView.setId(position);
				// inintCount stops the border from being reapplied after the first time, for
				// example when the highlighted view is dropped from littleImgMap and rebuilt.
				// Recording priImageView lets a grid tap remove that border.
				if (currentPosition == position && (inintCount++) == 1) {
					mImageView.setBackgroundResource(R.drawable.stroke_img);
					priImageView = mImageView;
				}
				LayoutParams lp = new AbsListView.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				mImageView.setLayoutParams(lp);

				if (imgUrl != null) {
					// Unlike the gallery, thumbnail loads also pass the activity to
					// LittleImgLoadTask.
					getImgTask = mImageLoader.new LittleImgLoadTask();
					getImgTask.execute(imgUrl, mImageView,
							Image_DetailActivity.this);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			littleImgMap.put(position, mImageView);
			contentView = mImageView;

			return contentView;
		}
	}
}
