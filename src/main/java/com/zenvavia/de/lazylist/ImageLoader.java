/*
 * Shows remote images in ImageViews. DisplayImage answers from the memory cache at once; otherwise
 * a pool of three threads runs getBitmap, which downloads the image into the cache folder unless
 * the file is already there, then decodes it. The imageViews map remembers the latest URL for each
 * view, so a result that arrives for a view rebound in the meantime is dropped.
 */
package com.zenvavia.de.lazylist;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.zenvavia.de.utils.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images from the net off the UI thread, keeps them in memory and in a cache folder, and
 * sets them on their ImageView on the UI thread.
 */
public class ImageLoader {
	private static final String TAG = ImageLoader.class.getSimpleName();
	private final Map<String, Bitmap> memoryCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	/**
	 * Weak keys let views be collected while a download is still pending.
	 */
	private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final ExecutorService executorService = Executors.newFixedThreadPool(3);
	private final File cacheDir;
	private final Context context;

	/**
	 * The context must be an Activity, since results are posted with runOnUiThread.
	 */
	public ImageLoader(Context context) {
		this.context = context;
		cacheDir = new File(context.getCacheDir(), "LazyList");
		cacheDir.mkdirs();
	}

	public void DisplayImage(final String url, final ImageView imageView) {
		// Recorded before any lookup, so the latest request for a view always wins.
		imageViews.put(imageView, url);
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		executorService.submit(new Runnable() {
			@Override
			public void run() {
				final Bitmap loaded = getBitmap(url);
				// Failed loads are not cached, so the next DisplayImage tries again.
				if (loaded != null)
					memoryCache.put(url, loaded);
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// the row may have been rebound to another url meanwhile
						if (loaded != null && url.equals(imageViews.get(imageView)))
							imageView.setImageBitmap(loaded);
					}
				});
			}
		});
	}

	private Bitmap getBitmap(String url) {
		// The file is named after the URL's hashCode.
		File file = new File(cacheDir, String.valueOf(url.hashCode()));
		try {
			// Downloads only when the file is missing; an existing file is decoded directly.
			if (!file.exists()) {
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(30000);
				conn.setReadTimeout(30000);
				InputStream is = conn.getInputStream();
				OutputStream os = new FileOutputStream(file);
				Utils.CopyStream(is, os);
				os.close();
				is.close();
				conn.disconnect();
			}
			FileInputStream fis = new FileInputStream(file);
			// decodeStream returns null for data that is not an image; null is neither cached nor
			// shown.
			Bitmap bitmap = BitmapFactory.decodeStream(fis);
			fis.close();
			return bitmap;
		} catch (Exception e) {
			Log.e(TAG, "Image not loaded : " + e.getMessage());
			// Removes a partial download so the next call fetches the image again.
			file.delete();
			return null;
		}
	}

	/**
	 * imageViews is left as it is; only the bitmaps and the files are removed.
	 */
	public void clearCache() {
		memoryCache.clear();
		File[] files = cacheDir.listFiles();
		if (files != null)
			for (File f : files)
				f.delete();
	}
}
