/*
 * Stand-in for the outside com.wgf utility library (not served by any registry): scaling bitmaps
 * by cropping or fitting, sampling large files, and turning a photo upright by its EXIF tag.
 */
package com.wgf.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtil {

	public enum ScalingLogic {
		CROP, FIT
	}

	public static int calculateSampleSize(int srcWidth, int srcHeight, int dstWidth, int dstHeight, ScalingLogic logic) {
		if (dstWidth <= 0 || dstHeight <= 0) return 1;
		float srcAspect = (float) srcWidth / srcHeight;
		float dstAspect = (float) dstWidth / dstHeight;
		boolean byWidth = logic == ScalingLogic.FIT ? srcAspect > dstAspect : srcAspect <= dstAspect;
		int size = byWidth ? srcWidth / dstWidth : srcHeight / dstHeight;
		return Math.max(1, size);
	}

	public static Bitmap createScaledBitmapFromFile(String path, int dstWidth, int dstHeight, ScalingLogic logic) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inJustDecodeBounds = false;
		options.inSampleSize = calculateSampleSize(options.outWidth, options.outHeight, dstWidth, dstHeight, logic);
		Bitmap source = BitmapFactory.decodeFile(path, options);
		return source == null ? null : createScaledBitmap(source, dstWidth, dstHeight, logic);
	}

	public static Bitmap createScaledBitmap(Bitmap source, int dstWidth, int dstHeight, ScalingLogic logic) {
		if (source == null) return null;
		int srcWidth = source.getWidth();
		int srcHeight = source.getHeight();
		float srcAspect = (float) srcWidth / srcHeight;
		float dstAspect = (float) dstWidth / dstHeight;
		Rect src = new Rect(0, 0, srcWidth, srcHeight);
		Rect dst = new Rect(0, 0, dstWidth, dstHeight);
		if (logic == ScalingLogic.CROP) {
			if (srcAspect > dstAspect) {
				int width = (int) (srcHeight * dstAspect);
				src.left = (srcWidth - width) / 2;
				src.right = src.left + width;
			} else {
				int height = (int) (srcWidth / dstAspect);
				src.top = (srcHeight - height) / 2;
				src.bottom = src.top + height;
			}
		} else if (srcAspect > dstAspect) {
			dst.bottom = Math.max(1, (int) (dstWidth / srcAspect));
		} else {
			dst.right = Math.max(1, (int) (dstHeight * srcAspect));
		}
		Bitmap scaled = Bitmap.createBitmap(dst.width(), dst.height(), Bitmap.Config.ARGB_8888);
		new Canvas(scaled).drawBitmap(source, src, dst, new Paint(Paint.FILTER_BITMAP_FLAG));
		return scaled;
	}

	/** Writes src to dest turned by its EXIF orientation; returns src when it needs no turn. */
	public static File rotateBitmapFile(File src, File dest) {
		int degrees;
		try {
			int orientation = new ExifInterface(src.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
					: orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
					: orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
		} catch (IOException e) {
			return src;
		}
		if (degrees == 0) return src;
		Bitmap bitmap = BitmapFactory.decodeFile(src.getPath());
		if (bitmap == null) return src;
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		try {
			FileOutputStream out = new FileOutputStream(dest);
			rotated.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			return dest;
		} catch (IOException e) {
			return src;
		}
	}
}
