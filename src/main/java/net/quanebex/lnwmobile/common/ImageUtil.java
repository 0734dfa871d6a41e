package net.quanebex.lnwmobile.common;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.quanebex.lnwmobile.MainActivity;

public class ImageUtil {
	private static final String TAG = ImageUtil.class.getSimpleName();

	// EXIF tags kept when a picture is written again.
	private static final String[] EXIF_TAGS = {
			ExifInterface.TAG_DATETIME, ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL,
			ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF,
			ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LONGITUDE_REF,
			ExifInterface.TAG_ORIENTATION };

	/**
	 * A new JPEG file in the public Pictures folder (shared through the FileProvider), or null.
	 */
	public static File createCameraImagePath() {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			return null;
		}
		String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg";
		return new File(dir, name);
	}

	/**
	 * Decodes a local picture, turned upright by its EXIF orientation when asked.
	 */
	public static Bitmap getBitmap(String path, boolean applyOrientation) {
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		if (bitmap == null || !applyOrientation) {
			return bitmap;
		}
		try {
			int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
			return exifOrientationBitmap(bitmap, orientation);
		} catch (IOException e) {
			return bitmap;
		}
	}

	/**
	 * The file path of a file or media Uri, or of a plain path parsed as a Uri, or null.
	 */
	public static String getRealImagePath(Uri uri) {
		if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		Cursor cursor = MainActivity.mContext.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor == null) {
			return null;
		}
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Turns a picture upright: orientation is an EXIF code (2 to 8) or a MediaStore angle (90, 180, 270).
	 */
	public static Bitmap exifOrientationBitmap(Bitmap bitmap, int orientation) {
		Matrix matrix = new Matrix();
		switch (orientation) {
			case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: matrix.setScale(-1, 1); break;
			case ExifInterface.ORIENTATION_ROTATE_180: case 180: matrix.setRotate(180); break;
			case ExifInterface.ORIENTATION_FLIP_VERTICAL: matrix.setScale(1, -1); break;
			case ExifInterface.ORIENTATION_TRANSPOSE: matrix.setRotate(90); matrix.postScale(-1, 1); break;
			case ExifInterface.ORIENTATION_ROTATE_90: case 90: matrix.setRotate(90); break;
			case ExifInterface.ORIENTATION_TRANSVERSE: matrix.setRotate(-90); matrix.postScale(-1, 1); break;
			case ExifInterface.ORIENTATION_ROTATE_270: case 270: matrix.setRotate(-90); break;
			default: return bitmap;
		}
		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		if (rotated != bitmap) {
			bitmap.recycle();
		}
		return rotated;
	}

	/**
	 * Copies the EXIF data of one picture into another; resetOrientation marks the copy as upright.
	 */
	public static void copyExif(String srcPath, String dstPath, boolean resetOrientation) {
		try {
			ExifInterface src = new ExifInterface(srcPath);
			ExifInterface dst = new ExifInterface(dstPath);
			for (String tag : EXIF_TAGS) {
				String value = src.getAttribute(tag);
				if (value != null) {
					dst.setAttribute(tag, value);
				}
			}
			if (resetOrientation) {
				dst.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
			}
			dst.saveAttributes();
		} catch (IOException e) {
			Log.w(TAG, "EXIF not copied from " + srcPath, e);
		}
	}

	/** Closes a download's stream, if it was opened; a failure to close is ignored. */
	public static void closeQuietly(Closeable closeable) {
		if (closeable == null)
			return;
		try {
			closeable.close();
		} catch (IOException ignored) {
		}
	}
}
