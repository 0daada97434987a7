/*
 * Downloads one slide image in the background and saves it under UrlConst.listPicPath by its image
 * name. On the main thread it then sets the image into slot i of the holder: 0 is view1, 1 is
 * view2, and any other value is view3. The parameters are the url, the holder and the index, in
 * that order.
 */
package cn.cymevik.mt.lib;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;

import cn.cymevik.mt.nativecache.ImageCache;
import cn.cymevik.mt.util.CommonFunction;
import cn.cymevik.mt.util.Img_holder;
import cn.cymevik.mt.util.UrlConst;

/**
 * 下载幻灯图，保存到listPicPath并显示在holder的第i张图上
 */
public class MyTask extends AsyncTask<Object, Void, Bitmap> {

	private Img_holder holder;
	private int i;

	@Override
	protected Bitmap doInBackground(Object... params) {
		String imageUrl = (String) params[0];
		holder = (Img_holder) params[1];
		i = (Integer) params[2];
		ImageCache imageCache = new ImageCache();
		Bitmap bitmap = imageCache.loadImageFromInternet(imageUrl);
		if (bitmap != null)
			imageCache.savePic(bitmap, UrlConst.listPicPath + CommonFunction.getImageName(imageUrl));
		return bitmap;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		// A failed download leaves the slot's current image in place.
		if (result != null)
			setImageBitmap(new BitmapDrawable(result), holder, i);
	}

	public void setImageBitmap(BitmapDrawable bd, Img_holder holder, int i) {
		if (i == 0)
			holder.view1.setImageDrawable(bd);
		else if (i == 1)
			holder.view2.setImageDrawable(bd);
		else
			holder.view3.setImageDrawable(bd);
	}
}
