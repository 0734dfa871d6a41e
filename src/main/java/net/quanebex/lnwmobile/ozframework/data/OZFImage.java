/*
 * Wraps an image File together with optional EXIF metadata and turns selected tags into display
 * strings. Every tag getter returns null when there is no metadata or the tag is missing, and the
 * F-number, exposure time and ISO getters also return null below API level 11. destroy deletes the
 * file and drops both references, after which every getter returns null.
 */
package net.quanebex.lnwmobile.ozframework.data;

import android.media.ExifInterface;
import android.os.Build;

import java.io.File;

public class OZFImage{

	private File mPlatformImage;
	private ExifInterface mMetadata;

	public static OZFImage createInstanceWithPlatformImageAndMetadata(File platformImage, ExifInterface metadata){
		OZFImage instance = new OZFImage(platformImage, metadata);

		return instance;
	}

	public void setMetadata(ExifInterface metadata){
		mMetadata = metadata;
	}

	public File getPlatformImage(){
		return mPlatformImage;
	}

	public ExifInterface getMetadata(){
		if(null == mMetadata){
			return null;
		}

		return mMetadata;
	}

	public String getModel(){
		if(null == mMetadata){
			return null;
		}

		return mMetadata.getAttribute(ExifInterface.TAG_MODEL);
	}

	public String getFNumber(){
		if(Build.VERSION.SDK_INT < 11){
			return null;
		}

		if(null == mMetadata){
			return null;
		}

		String fNumberKey = ExifInterface.TAG_F_NUMBER;
		String result = mMetadata.getAttribute(fNumberKey);

		if(null == result){
			return null;
		}

		// The stored value is prefixed as it is, e.g. "2.8" becomes "f/2.8".
		result = "f/" + result;

		return result;
	}

	public String getExposureTime(){
		if(Build.VERSION.SDK_INT < 11){
			return null;
		}

		if(null == mMetadata){
			return null;
		}

		String exposureTimeKey = ExifInterface.TAG_EXPOSURE_TIME;
		String result = mMetadata.getAttribute(exposureTimeKey);

		if(null == result){
			return null;
		}

		// A decimal exposure in seconds is turned into its reciprocal and rounded up, so "0.5"
		// gives "1/2s"; one second or longer is shown as stored, and "0" gives null.
		double seconds = Double.parseDouble(result);
		// Negative values give null just like zero; a tag that is not a plain decimal makes
		// parseDouble throw NumberFormatException to the caller.
		if(seconds <= 0){
			return null;
		}
		if(seconds >= 1){
			return result + "s";
		}
		// Example: 0.3 s gives 1 / 0.3 = 3.33, which rounds up to 4 and is shown as "1/4s".
		int exposureTime = (int)Math.ceil(1f / seconds);
		result = "1/" + exposureTime + "s";

		return result;
	}

	public String getDateTime(){
		if(null == mMetadata){
			return null;
		}

		return mMetadata.getAttribute(ExifInterface.TAG_DATETIME);
	}

	public String getISOSpeed(){
		if(Build.VERSION.SDK_INT < 11){
			return null;
		}

		if(null == mMetadata){
			return null;
		}

		String isoSpeedKey = ExifInterface.TAG_ISO_SPEED_RATINGS;
		String result = mMetadata.getAttribute(isoSpeedKey);

		if(null == result){
			return null;
		}

		// E.g. "100" becomes "ISO 100".
		result = "ISO " + result;

		return result;
	}

	public String getLatitude(){
		if(null == mMetadata){
			return null;
		}

		String latitudeKey = ExifInterface.TAG_GPS_LATITUDE;

		// Returned exactly as ExifInterface stores it, with no prefix or unit added.
		return mMetadata.getAttribute(latitudeKey);
    }

	public String getLongitude(){

		if(null == mMetadata){
			return null;
		}

		String longitudeKey = ExifInterface.TAG_GPS_LONGITUDE;

		return mMetadata.getAttribute(longitudeKey);
	}

	public void destroy(){
        // The file is removed from disk only if it still exists; a second destroy call finds the
        // field null and skips deletion.
        if(null != mPlatformImage && mPlatformImage.exists()){
            mPlatformImage.delete();
        }

		mPlatformImage = null;
		mMetadata = null;
	}

	private OZFImage(File platformImage, ExifInterface metadata){
		mPlatformImage = platformImage;

		if(null != metadata){
			setMetadata(metadata);
		}
	}
}
