/*
 * Stand-in for afinal's FinalBitmap (not served by any registry): loads an image URL into a view
 * through Universal Image Loader and hands the bitmap to the configured Displayer.
 */
package net.tsz.afinal;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import net.tsz.afinal.bitmap.core.BitmapDisplayConfig;
import net.tsz.afinal.bitmap.display.Displayer;
import net.tsz.afinal.bitmap.display.SimpleDisplayer;

import java.util.Map;
import java.util.WeakHashMap;

public class FinalBitmap {
	private final BitmapDisplayConfig config = new BitmapDisplayConfig();
	private Displayer displayer = new SimpleDisplayer();
	/** The last URL asked for each view, so that a recycled row shows only its newest image. */
	private final Map<View, String> wanted = new WeakHashMap<View, String>();

	private FinalBitmap(Context context) {
		ImageLoader loader = ImageLoader.getInstance();
		if (!loader.isInited()) {
			loader.init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
		}
	}

	public static FinalBitmap create(Context context) {
		return new FinalBitmap(context);
	}

	public FinalBitmap configDisplayer(Displayer displayer) {
		this.displayer = displayer;
		return this;
	}

	public void display(final View view, String url) {
		if (view == null || url == null || url.length() == 0) return;
		wanted.put(view, url);
		ImageLoader.getInstance().loadImage(url, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String uri, View ignored, Bitmap bitmap) {
				if (uri.equals(wanted.get(view))) displayer.loadCompletedisplay(view, bitmap, config);
			}

			@Override
			public void onLoadingFailed(String uri, View ignored, FailReason reason) {
				if (uri.equals(wanted.get(view))) displayer.loadFailDisplay(view, null);
			}
		});
	}

	public void pauseWork(boolean pause) {
		if (pause) {
			ImageLoader.getInstance().pause();
		} else {
			ImageLoader.getInstance().resume();
		}
	}
}
