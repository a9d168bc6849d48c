/*
 * Converts share bitmaps to bytes: it saves a full-quality JPEG file, gives lossless PNG bytes,
 * and fits a JPEG under a byte limit. The byte[] overload decodes the data first, then uses the
 * same quality search as the Bitmap version.
 */
package com.ralbelio.gshare.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class GShareBitmapUtils {
	/**
	 * Writes the bitmap as a JPEG; false when it can't.
	 */
	public static boolean saveBitmapFile(Bitmap bitmap, String path) {
		try {
			FileOutputStream out = new FileOutputStream(path);
			// compress reports false when it can't encode, and that value becomes the result once
			// the stream is closed.
			boolean saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
			return saved;
		} catch (IOException e) {
			GShareBaseUtility.doLogger("save bitmap to " + path + " failed: " + e.getMessage());
			return false;
		}
	}

	public static byte[] bitmap2Bytes(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value has no effect on the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/**
	 * The bitmap as a JPEG of at most maxBytes, lowering the quality as far as needed.
	 */
	public static byte[] compressBitmap(Bitmap bitmap, int maxBytes) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Tries qualities 100, 90 and on down to 10, stopping at the first that fits. For example,
		// with a 200 KB limit, 300 KB at 100 and 180 KB at 90 gives the 90 result. If even 10 is
		// over the limit, the loop ends and that output is returned.
		for (int quality = 100; quality > 0; quality -= 10) {
			// Each attempt must start from an empty buffer, or it would be added to the previous
			// one.
			out.reset();
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
			if (out.size() <= maxBytes) {
				break;
			}
		}
		return out.toByteArray();
	}

	public static byte[] compressBitmap(byte[] data, int maxBytes) {
		// decodeByteArray returns null when the data is not a decodable image.
		return compressBitmap(BitmapFactory.decodeByteArray(data, 0, data.length), maxBytes);
	}
}
