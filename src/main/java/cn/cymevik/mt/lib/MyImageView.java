/*
 * Draws an image fitted and centered in the view, with a user zoom applied on top. The base fit is
 * recomputed whenever the view's frame or the image size changes, while zoomMatrix accumulates the
 * zoom steps, so the zoom survives relayout. The fit is computed only once both image width and
 * image height have been set.
 */
package cn.cymevik.mt.lib;

import android.content.Context;
import android.graphics.Matrix;
import android.os.Handler;
import android.widget.ImageView;

/**
 * 可缩放的ImageView：缩放比例1.0为适应屏幕大小，可在MIN_SCALE与MAX_SCALE之间缩放
 */
public class MyImageView extends ImageView {

	private static final float MIN_SCALE = 0.5f;
	private static final float MAX_SCALE = 3.0f;
	private int imageWidth;
	private int imageHeight;
	private float scale = 1.0f;
	private Matrix zoomMatrix = new Matrix();

	public MyImageView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
	}

	public void setImageWidth(int imageWidth) {
		this.imageWidth = imageWidth;
		layoutMatrix();
	}

	public void setImageHeight(int imageHeight) {
		this.imageHeight = imageHeight;
		layoutMatrix();
	}

	public float getScale() {
		return scale;
	}

	/**
	 * 以(centerX, centerY)为中心缩放；超出最小时发送消息0，超出最大时发送消息1
	 */
	public void zoomTo(float scale, float centerX, float centerY, Handler h) {
		// An out-of-range request changes nothing; the handler learns which limit was hit.
		if (scale < MIN_SCALE) {
			h.sendEmptyMessage(0);
			return;
		}
		if (scale > MAX_SCALE) {
			h.sendEmptyMessage(1);
			return;
		}
		// zoomMatrix already holds the product of all earlier steps, so only the ratio is applied:
		// going from 2.0 to 3.0 scales by 1.5 about the given center.
		float delta = scale / this.scale;
		this.scale = scale;
		zoomMatrix.postScale(delta, delta, centerX, centerY);
		layoutMatrix();
	}

	@Override
	protected boolean setFrame(int l, int t, int r, int b) {
		boolean changed = super.setFrame(l, t, r, b);
		layoutMatrix();
		return changed;
	}

	// 先居中适应视图，再叠加缩放
	private void layoutMatrix() {
		int w = getWidth();
		int h = getHeight();
		// Until the view is measured and both image sizes are known, the current matrix is left as
		// it is.
		if (w == 0 || h == 0 || imageWidth == 0 || imageHeight == 0)
			return;
		// Fit picks the tighter axis. A 1000×500 image in a 500×500 view gets min(0.5, 1.0) = 0.5,
		// and then a (500 − 250) / 2 = 125 pixel top offset centers it.
		float fit = Math.min((float) w / imageWidth, (float) h / imageHeight);
		Matrix matrix = new Matrix();
		matrix.setScale(fit, fit);
		matrix.postTranslate((w - imageWidth * fit) / 2, (h - imageHeight * fit) / 2);
		matrix.postConcat(zoomMatrix);
		setImageMatrix(matrix);
	}
}
