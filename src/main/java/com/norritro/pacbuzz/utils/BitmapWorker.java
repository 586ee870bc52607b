/*
 * Decodes in two passes: the first reads only the image's size, and the second decodes the pixels
 * with a sample size picked from that size.
 */
package com.norritro.pacbuzz.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes image files scaled down to about the size they are shown at.
 */
public class BitmapWorker {

	/**
	 * Decodes the file at path, scaled down by the largest power of two that keeps it at least
	 * reqWidth x reqHeight
	 * @return Bitmap, or null when the file can't be decoded
	 */
	public static Bitmap decodeSampledBitmapFromPath(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options _options = new BitmapFactory.Options();
		_options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, _options);
		// A missing or non-image file yields no positive size, so null is returned without a
		// second decode.
		if (_options.outWidth <= 0 || _options.outHeight <= 0)
			return null;
		int _sampleSize = 1;
		// Example: a 600 x 800 file for 260 x 340 stops at 2, since halving again (150 x 200)
		// would fall below 260.
		while (_options.outWidth / (_sampleSize * 2) >= reqWidth && _options.outHeight / (_sampleSize * 2) >= reqHeight)
			_sampleSize *= 2;
		_options.inSampleSize = _sampleSize;
		_options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, _options);
	}
}
