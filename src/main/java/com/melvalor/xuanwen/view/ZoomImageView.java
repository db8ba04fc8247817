package com.melvalor.xuanwen.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * 可缩放图片：双指缩放、双击放大/还原、放大后拖动，单击回调OnPhotoTapListener。
 * 未放大时左右滑动交给外层ViewPager翻页。
 */
public class ZoomImageView extends ImageView {

	public interface OnPhotoTapListener {
		/** x、y为点击处在图片上的相对位置（0~1） */
		void onPhotoTap(View view, float x, float y);
	}

	private static final float MAX_ZOOM = 3f;
	private static final float DOUBLE_TAP_ZOOM = 2f;

	private OnPhotoTapListener photoTapListener = null;
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;

	private final Matrix zoomMatrix = new Matrix();
	private final float[] values = new float[9];
	/** 放大前的缩放方式和缩放值 */
	private ScaleType fitType = ScaleType.FIT_CENTER;
	private float baseScale = 1f;
	private boolean zoomed = false;

	public ZoomImageView(Context context) {
		super(context);
		init(context);
	}

	public ZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		scaleDetector = new ScaleGestureDetector(context,
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						zoomBy(detector.getScaleFactor(), detector.getFocusX(),
								detector.getFocusY());
						return true;
					}
				});
		gestureDetector = new GestureDetector(context,
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onSingleTapConfirmed(MotionEvent e) {
						if (photoTapListener != null) {
							RectF rect = getDisplayRect();
							float x = rect == null ? e.getX() / getWidth()
									: (e.getX() - rect.left) / rect.width();
							float y = rect == null ? e.getY() / getHeight()
									: (e.getY() - rect.top) / rect.height();
							photoTapListener.onPhotoTap(ZoomImageView.this, x, y);
						}
						return true;
					}

					@Override
					public boolean onDoubleTap(MotionEvent e) {
						if (zoomed) {
							resetZoom();
						} else {
							zoomBy(DOUBLE_TAP_ZOOM, e.getX(), e.getY());
						}
						return true;
					}

					@Override
					public boolean onScroll(MotionEvent e1, MotionEvent e2,
							float distanceX, float distanceY) {
						if (!zoomed) {
							return false;
						}
						RectF before = getDisplayRect();
						zoomMatrix.postTranslate(-distanceX, -distanceY);
						fixBounds();
						setImageMatrix(zoomMatrix);
						// 已拖到图片左右边缘，交还ViewPager翻页
						RectF after = getDisplayRect();
						if (before != null && after != null
								&& Math.abs(before.left - after.left) < 1f
								&& Math.abs(distanceX) > Math.abs(distanceY)
								&& getParent() != null) {
							getParent().requestDisallowInterceptTouchEvent(false);
						}
						return true;
					}
				});
	}

	public void setOnPhotoTapListener(OnPhotoTapListener listener) {
		this.photoTapListener = listener;
	}

	@Override
	public void setScaleType(ScaleType scaleType) {
		zoomed = false;
		fitType = scaleType;
		super.setScaleType(scaleType);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		if (zoomed) {
			resetZoom();
		}
		super.setImageDrawable(drawable);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		if (getParent() != null
				&& (action == MotionEvent.ACTION_POINTER_DOWN || (action == MotionEvent.ACTION_DOWN && zoomed))) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		scaleDetector.onTouchEvent(event);
		if (!scaleDetector.isInProgress()) {
			gestureDetector.onTouchEvent(event);
		}
		return true;
	}

	private void zoomBy(float factor, float focusX, float focusY) {
		Drawable drawable = getDrawable();
		if (drawable == null || drawable.getIntrinsicWidth() <= 0
				|| getWidth() == 0) {
			return;
		}
		if (!zoomed) {
			zoomMatrix.set(getImageMatrix());
			baseScale = getScale(zoomMatrix);
			zoomed = true;
			super.setScaleType(ScaleType.MATRIX);
		}
		float current = getScale(zoomMatrix);
		float target = Math.max(baseScale,
				Math.min(current * factor, baseScale * MAX_ZOOM));
		zoomMatrix.postScale(target / current, target / current, focusX, focusY);
		fixBounds();
		setImageMatrix(zoomMatrix);
		if (target <= baseScale * 1.01f) {
			resetZoom();
		}
	}

	private void resetZoom() {
		zoomed = false;
		super.setScaleType(fitType);
	}

	private float getScale(Matrix matrix) {
		matrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	/** 图片当前显示的区域，无图片时为null */
	private RectF getDisplayRect() {
		Drawable drawable = getDrawable();
		if (drawable == null || drawable.getIntrinsicWidth() <= 0) {
			return null;
		}
		RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight());
		(zoomed ? zoomMatrix : getImageMatrix()).mapRect(rect);
		return rect;
	}

	/** 小于视图时居中，大于视图时不留空边 */
	private void fixBounds() {
		RectF rect = getDisplayRect();
		if (rect == null) {
			return;
		}
		float dx = 0, dy = 0;
		if (rect.width() <= getWidth()) {
			dx = (getWidth() - rect.width()) / 2 - rect.left;
		} else if (rect.left > 0) {
			dx = -rect.left;
		} else if (rect.right < getWidth()) {
			dx = getWidth() - rect.right;
		}
		if (rect.height() <= getHeight()) {
			dy = (getHeight() - rect.height()) / 2 - rect.top;
		} else if (rect.top > 0) {
			dy = -rect.top;
		} else if (rect.bottom < getHeight()) {
			dy = getHeight() - rect.bottom;
		}
		zoomMatrix.postTranslate(dx, dy);
	}
}
