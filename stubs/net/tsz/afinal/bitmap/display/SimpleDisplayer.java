/*
 * Stand-in for afinal's SimpleDisplayer (not served by any registry): sets the bitmap on an
 * ImageView, or the failure bitmap when there is one.
 */
package net.tsz.afinal.bitmap.display;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import net.tsz.afinal.bitmap.core.BitmapDisplayConfig;

public class SimpleDisplayer implements Displayer {
	@Override
	public void loadCompletedisplay(View imageView, Bitmap bitmap, BitmapDisplayConfig config) {
		((ImageView) imageView).setImageBitmap(bitmap);
	}

	@Override
	public void loadFailDisplay(View imageView, Bitmap bitmap) {
		if (bitmap != null) ((ImageView) imageView).setImageBitmap(bitmap);
	}
}
