/*
 * Tests the picture sets (the AtlasActivity grid and the Image_DetailActivity gallery), the
 * special topics grid, and the image helpers MyImageView, AtlasLoader and ImageCache. Most tests
 * open a screen, poll with until, which runs the device in 100 ms steps until a condition holds,
 * and read started activities through next. gallery waits until the selected picture is a
 * 400-pixel-wide bitmap, so tests that use it begin with the shown picture loaded. setUp marks the
 * network as present, so screens read from the portal unless a test turns it off.
 */
package cn.cymevik.mt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cymevik.mt.atlas.AtlasActivity;
import cn.cymevik.mt.atlas.Image_DetailActivity;
import cn.cymevik.mt.lib.AtlasLoader;
import cn.cymevik.mt.lib.MyImageView;
import cn.cymevik.mt.nativecache.ImageCache;
import cn.cymevik.mt.news.CommentActivity;
import cn.cymevik.mt.news.NewsDetailActivity;
import cn.cymevik.mt.run.Device;
import cn.cymevik.mt.special.SpecialActivity;
import cn.cymevik.mt.util.CommonFunction;
import cn.cymevik.mt.util.UrlConst;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The picture sets, their gallery, and the special topics. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.SandboxPackageManager.class)
public class PicturesTest {
	/**
	 * The first picture set's script url, passed as content_url to open the gallery straight on
	 * it.
	 */
	static final String SET1 = "http://xyq.gameportal.example/tuku/30001.js";

	@Before
	public void setUp() {
		Device.setUp();
		UrlConst.isHasNet = true;
	}

	/** Runs the device until c holds (at most 20 s). */
	static void until(BooleanSupplier c) {
		// 200 rounds of Device.run(100) give the 20 s limit; the final assert checks the condition
		// again so a success on the last round still passes.
		for (int i = 0; i < 200 && !c.getAsBoolean(); i++) {
			Device.run(100);
		}
		assertTrue("timed out", c.getAsBoolean());
	}

	static Intent next() {
		// Takes the next started activity's intent off the queue; Robolectric gives null when none
		// was started, which specialTopicsGridOpensTheArticle checks.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static Image_DetailActivity gallery(Intent i) {
		Image_DetailActivity a = Robolectric.buildActivity(Image_DetailActivity.class, i).setup().get();
		Gallery g = a.findViewById(R.id.gallery1);
		// Requiring width 400 waits for the full picture, the width
		// atlasLoaderGetsThePortalPictureOrNull checks for a1.png, not just any drawable.
		until(() -> g.getAdapter() != null && g.getChildCount() > 0
				&& ((ImageView) g.getSelectedView()).getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) ((ImageView) g.getSelectedView()).getDrawable()).getBitmap().getWidth() == 400);
		return a;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void pictureGridShowsTheSetsAndOpensOne() {
		AtlasActivity atlas = Robolectric.buildActivity(AtlasActivity.class).setup().get();
		// The grid belongs to the child activity registered as images in the local activity
		// manager.
		Activity images = atlas.getLocalActivityManager().getActivity("images");
		GridView grid = images.findViewById(R.id.reflash_gridView);
		until(() -> {
			if (grid.getChildCount() < 6)
				return false;
			for (int i = 0; i < 6; i++)
				if (!(((ImageView) grid.getChildAt(i).findViewById(R.id.imageItem)).getDrawable() instanceof BitmapDrawable))
					return false;
			return true;
		});
		assertEquals(6, grid.getAdapter().getCount());
		assertEquals("角色立绘欣赏", ((TextView) grid.getChildAt(1).findViewById(R.id.img_title)).getText());
		// Position 1 is the second set, whose content_url ends in 30002.js.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		Intent i = next();
		assertEquals(Image_DetailActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("http://xyq.gameportal.example/tuku/30002.js", i.getStringExtra("content_url"));
	}

	@Test
	public void galleryZoomsWithinLimitsShowsThumbnailsAndSaves() throws Exception {
		Image_DetailActivity a = gallery(new Intent(RuntimeEnvironment.getApplication(), Image_DetailActivity.class)
				.putExtra("content_url", SET1));
		Gallery g = a.findViewById(R.id.gallery1);
		assertEquals(3, g.getAdapter().getCount());
		assertEquals("精美原画第一期", text(a, R.id.image_desc));
		until(() -> text(a, R.id.image_comments).equals("0跟帖"));

		MyImageView iv = (MyImageView) g.getSelectedView();
		// Four zoom-ins bring the scale to about 2.44; a fifth leaves it there and only toasts
		// once Device.run(0) lets the queued toast show.
		for (int i = 0; i < 4; i++)
			a.findViewById(R.id.btn_zoom_in).performClick();
		assertEquals(2.44f, iv.getScale(), 0.01f);
		Device.run(0);
		// No toast yet: reaching the top scale by itself does not warn.
		assertNull(ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.btn_zoom_in).performClick();
		Device.run(0);
		assertEquals("已是最大", ShadowToast.getTextOfLatestToast());
		assertEquals(2.44f, iv.getScale(), 0.01f);
		// Seven zoom-outs bring the scale to about 0.51, and the eighth only toasts.
		for (int i = 0; i < 7; i++)
			a.findViewById(R.id.btn_zoom_out).performClick();
		assertEquals(0.51f, iv.getScale(), 0.01f);
		a.findViewById(R.id.btn_zoom_out).performClick();
		Device.run(0);
		assertEquals("已是最小", ShadowToast.getTextOfLatestToast());

		a.findViewById(R.id.show_small_imgs).performClick();
		GridView thumbs = a.findViewById(R.id.lit_img_item);
		assertEquals(View.VISIBLE, thumbs.getVisibility());
		until(() -> thumbs.getChildCount() == 3
				&& ((ImageView) thumbs.getChildAt(2)).getDrawable() instanceof BitmapDrawable);
		// Tapping thumbnail 2 selects gallery position 2 and hides the thumbnail grid again.
		thumbs.performItemClick(thumbs.getChildAt(2), 2, 2);
		assertEquals(2, g.getSelectedItemPosition());
		assertEquals(View.GONE, thumbs.getVisibility());

		File dir = new File(CommonFunction.getSDPath() + "/picapp/pictures/");
		// Counting first makes the check exactly one new file, whether or not the folder already
		// existed.
		int before = dir.exists() ? dir.list().length : 0;
		a.findViewById(R.id.select).performClick();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("保存", d.getListView().getAdapter().getItem(0));
		d.getListView().performItemClick(null, 0, 0);
		until(() -> "图片已成功保存到SD卡路径/picapp/pictures/！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(before + 1, dir.list().length);
	}

	@Test
	public void articlePictureLinkOpensItsPicturesAtThatPicture() throws Exception {
		// The picapp link is the article id and the URL-encoded picture url joined by &;
		// resolveActivity then shows the link maps to Image_DetailActivity.
		String link = "picapp://10086&" + URLEncoder.encode("http://img.example/pic/a2.png", "utf-8");
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		view.setComponent(RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(view, 0).activityInfo.getComponentName());
		assertEquals(Image_DetailActivity.class.getName(), view.getComponent().getClassName());
		Image_DetailActivity a = gallery(view);
		Gallery g = a.findViewById(R.id.gallery1);
		assertEquals(3, g.getAdapter().getCount());
		// a2.png is the second picture of a three-picture set, so the gallery opens at position 1.
		assertEquals(1, g.getSelectedItemPosition());
		assertEquals("深渊副本三星通关全攻略", text(a, R.id.image_desc));
	}

	@Test
	public void imageZoomStopsAtItsBounds() {
		List<Integer> said = new ArrayList<>();
		Handler h = new Handler(Looper.getMainLooper()) {
			public void handleMessage(android.os.Message m) {
				said.add(m.what);
			}
		};
		MyImageView iv = new MyImageView(RuntimeEnvironment.getApplication());
		// 0.5 and 3.0 are reached exactly, while 0.49 and 3.01 leave the scale at those bounds;
		// each refusal posts a message to h, what 0 for the low bound, then 1 for the high,
		// delivered by Device.run(0).
		iv.zoomTo(0.5f, 0, 0, h);
		iv.zoomTo(0.49f, 0, 0, h);
		assertEquals(0.5f, iv.getScale(), 0);
		iv.zoomTo(3.0f, 0, 0, h);
		iv.zoomTo(3.01f, 0, 0, h);
		assertEquals(3.0f, iv.getScale(), 0);
		Device.run(0);
		assertEquals(List.of(0, 1), said);
	}

	@Test
	public void atlasLoaderGetsThePortalPictureOrNull() {
		AtlasLoader loader = new AtlasLoader();
		Bitmap b = loader.loadImageFromInternet("http://img.example/pic/a1.png");
		assertNotNull(b);
		assertEquals(400, b.getWidth());
		// A picture the portal does not have gives null rather than an exception.
		assertNull(loader.loadImageFromInternet("http://img.example/pic/none.png"));
	}

	@Test
	public void specialTopicsGridOpensTheArticle() throws Exception {
		// an old copy with one topic: shown first, then the portal's three are read once
		Screens.copy("pic.xml", Screens.item("旧专题", "10086", "\"\"", 0));
		SpecialActivity s = Robolectric.buildActivity(SpecialActivity.class).setup().get();
		GridView grid = s.findViewById(R.id.special_reflash_gridView);
		until(() -> grid.getChildCount() == 3);
		// Key 57 in isLoadXml reads 1 once the portal's three topics have replaced the copy's one.
		assertEquals(Integer.valueOf(1), UrlConst.isLoadXml.get(57));
		assertEquals("专题：公会战", ((TextView) grid.getChildAt(1).findViewById(R.id.special_img_title)).getText());
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		Intent i = next();
		assertEquals(NewsDetailActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("http://m.example/mt/news/10087.shtml", i.getStringExtra("content_url"));
		assertEquals("10087", i.getStringExtra("aid"));

		// Offline, a tap on a topic starts nothing and shows a toast beginning with 无法获取文章信息.
		UrlConst.isHasNet = false;
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		assertNull(next());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("无法获取文章信息"));
	}

	@Test
	public void galleryActsOnTheShownPictureOpensItsCommentsAndSaysWhenNoCard() throws Exception {
		String link = "picapp://10086&" + URLEncoder.encode("http://img.example/pic/a2.png", "utf-8");
		Image_DetailActivity a = gallery(new Intent(Intent.ACTION_VIEW, Uri.parse(link),
				RuntimeEnvironment.getApplication(), Image_DetailActivity.class));
		// the counter and the share name the shown picture, not the neighbour built after it
		assertEquals("2/3", text(a, R.id.image_loc));
		a.findViewById(R.id.select).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		Intent send = next().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("地址：http://img.example/pic/a2.png"));

		a.findViewById(R.id.image_comments).performClick();
		until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent comments = next();
		assertEquals(CommentActivity.class.getName(), comments.getComponent().getClassName());
		// The comment screen receives tid 5001 for this picture set.
		assertEquals(5001, comments.getIntExtra("tid", 0));

		// With storage removed, saving shows the missing-card toast and then the failure toast;
		// finally puts the mounted state back so later tests can save.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		try {
			a.findViewById(R.id.select).performClick();
			((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
			until(() -> "图片保存失败！".equals(ShadowToast.getTextOfLatestToast()));
			assertTrue(ShadowToast.showedToast("SD卡不存在！"));
		} finally {
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		}
	}

	@Test
	public void imageCacheClosesItsFilesAndKeepsTheFullPictureAfterAThumbnail() throws Exception {
		// Puts a stub png in the list picture folder as fd.png so the cache has a local file to
		// read.
		new File(UrlConst.listPicPath).mkdirs();
		Files.copy(new File("stubs/data/pic/n1.png").toPath(), new File(UrlConst.listPicPath + "fd.png").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		ImageCache cache = new ImageCache();
		// Counts this process's open descriptors through /proc/self/fd; 50 reads that each left a
		// file open would add about 50, so a rise under 10 shows they are closed.
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 50; i++)
			assertNotNull(cache.getBimmapFromNative("fd.png", UrlConst.listPicPath));
		assertTrue(new File("/proc/self/fd").list().length - open < 10);

		String url = "http://img.example/pic/a3.png";
		ImageView thumb = new ImageView(RuntimeEnvironment.getApplication());
		// The thumbnail load with a context runs first; a second load of the same url with no
		// context must still give a MyImageView the 400-wide full picture.
		cache.new LittleImgLoadTask().execute(url, thumb, RuntimeEnvironment.getApplication());
		until(() -> thumb.getDrawable() != null);
		MyImageView full = new MyImageView(RuntimeEnvironment.getApplication());
		cache.new LittleImgLoadTask().execute(url, full, null);
		until(() -> full.getDrawable() instanceof BitmapDrawable);
		assertEquals(400, ((BitmapDrawable) full.getDrawable()).getBitmap().getWidth());
	}
}
