/*
 * Each request is served from the in-memory map first. On a miss the view is cleared and the load
 * goes to a pool of three worker threads. A worker reads the cached file when there is one,
 * otherwise the network, puts the bitmap in the map and posts it back to the UI thread. The view's
 * tag is the guard: only a view still tagged with the same url receives the bitmap. The map and
 * the pool belong to one instance, and nothing is ever removed from the map, so memory grows with
 * every distinct url loaded.
 */
package com.norritro.pacbuzz.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images from their URL off the UI thread and shows them in an ImageView, keeping every
 * loaded image in memory (and, when asked, as a file in the app's cache folder) so a view bound
 * again is not fetched again.
 */
public class clsLazyLoad {

	/**
	 * Written by the workers and read on the UI thread, hence the synchronized wrapper.
	 */
	private final Map<String, Bitmap> MEMORY_CACHE = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	/**
	 * At most three loads run at once; later submissions wait in the pool's queue.
	 */
	private final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);
	/**
	 * Null when disk caching is off; getBitmap then decodes straight from the network stream.
	 */
	private final File CACHE_DIR;

	/**
	 * Constructor
	 * @param context Context whose cache folder holds the files
	 * @param cacheOnDisk TRUE to keep loaded images as files too, FALSE for memory only
	 */
	public clsLazyLoad(Context context, boolean cacheOnDisk) {
		// If the folder can't be made, writing the file later throws, and getBitmap returns null.
		CACHE_DIR = cacheOnDisk ? new File(context.getCacheDir(), "covers") : null;
		if (CACHE_DIR != null)
			CACHE_DIR.mkdirs();
	}

	/**
	 * Shows the image at url in imageView, while the view's tag still holds that url
	 * @param url address of the image
	 * @param activity Activity whose UI thread sets the image
	 * @param imageView the view, tagged with url by the caller
	 */
	public void DisplayImage(final String url, final Activity activity, final ImageView imageView) {
		Bitmap _bitmap = MEMORY_CACHE.get(url);
		if (_bitmap != null) {
			imageView.setImageBitmap(_bitmap);
			return;
		}
		// Removes the image from the view's previous url so it isn't shown while this one loads.
		imageView.setImageDrawable(null);
		EXECUTOR.submit(new Runnable() {
			@Override
			public void run() {
				final Bitmap _loaded = getBitmap(url);
				// Failed loads are not put in the map, so the next DisplayImage for this url tries
				// again.
				if (_loaded == null)
					return;
				MEMORY_CACHE.put(url, _loaded);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The row may have been bound to another magazine meanwhile.
						if (url.equals(imageView.getTag()))
							imageView.setImageBitmap(_loaded);
					}
				});
			}
		});
	}

	private Bitmap getBitmap(String url) {
		// The file is named by the url's decimal hashCode, so the same url always maps to the same
		// file.
		File _file = CACHE_DIR == null ? null : new File(CACHE_DIR, String.valueOf(url.hashCode()));
		// A file already on disk is decoded without any network access.
		if (_file != null && _file.exists())
			return BitmapFactory.decodeFile(_file.getAbsolutePath());
		try {
			InputStream _is = new URL(url).openStream();
			try {
				if (_file == null)
					return BitmapFactory.decodeStream(_is);
				// With a disk cache the whole stream is written to the file first, and the bitmap
				// is then decoded from that file.
				OutputStream _os = new FileOutputStream(_file);
				try {
					byte[] _buffer = new byte[8192];
					int _count;
					while ((_count = _is.read(_buffer)) != -1)
						_os.write(_buffer, 0, _count);
				} finally {
					_os.close();
				}
			} finally {
				_is.close();
			}
			return BitmapFactory.decodeFile(_file.getAbsolutePath());
		} catch (Exception e) {
			// A cover cut off mid-transfer is not kept, so the next call fetches it again.
			if (_file != null)
				_file.delete();
			return null;
		}
	}
}
