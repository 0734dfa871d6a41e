package net.quanebex.lnwmobile.ozframework.model;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.quanebex.lnwmobile.lnwmobileApplication;
import net.quanebex.lnwmobile.ozframework.constant.OZFModelErrorType;
import net.quanebex.volley.ByteRequest;

/**
 * - PURPOSE
 *
 * The role of image downloader console at the client side
 *
 * - GUIDE
 *
 * requestWithImageURLandMD5Hash :
 * If you have a hash value, pass it. Otherwise pass null as the hash value.
 *
 */
public class OZFWebImageModel extends OZFModel {

    // DETAIL DEFINES
    // --------------
    private final static String TAG = OZFWebImageModel.class.getSimpleName();
    /**
     * Volley timeout in milliseconds. With zero retries each download gets one attempt of at most
     * about 10 seconds.
     */
    public static final int REQUEST_TIMEOUT = 10000;

    // MAIN FEATURES
    // -------------
    private static final OZFWebImageModel ourInstance = new OZFWebImageModel();

    // CORE VARIABLES
    // --------------
    private final RequestQueue mRequestQueue;
    private final File mLocalCacheDir;
    /**
     * URL to state. A null value means a download is in flight, "" means it failed, and any other
     * value is the absolute path of a decodable file. Check-then-act sequences lock this map.
     */
    private final Map<String, String> mImageMap = Collections.synchronizedMap(new HashMap<String, String>());
    private final Map<String, String> mImageMD5Map = Collections.synchronizedMap(new HashMap<String, String>());
    /**
     * URL to local file, set on a cache hit or after a successful save. downloadFinishedImageURL
     * reads it to find the file to validate.
     */
    private final Map<String, File> mImageFileMap = Collections.synchronizedMap(new HashMap<String, File>());

    public static OZFWebImageModel sharedInstance() {
        return ourInstance;
    }

    private OZFWebImageModel() {
        // Runs once, when the class initialises the static instance, so the application instance
        // must already exist.
        final Context context = lnwmobileApplication.getInstance();

        // Initialize a local cache save directory
        mLocalCacheDir = new File(context.getCacheDir(), "imagecache/menu/");
        mRequestQueue  = Volley.newRequestQueue(context);

        // Every process start empties the cache folder, so cache hits only happen within one run.
        // Subfolders are left alone.
        if (mLocalCacheDir.isDirectory()) {
            for (File file : mLocalCacheDir.listFiles()) {
                if (file.isFile())
                    file.delete();
            }
        }

        // If cache folder is not exists, create a new one.
        if (mLocalCacheDir.isDirectory() == false) {
            // Creates both "imagecache" and "menu" if they are missing.
            mLocalCacheDir.mkdirs();
        }
    }

    // PUBLIC FUNCTION DEFINES
    // -----------------------

    @SuppressWarnings("ConstantConditions")
    public void requestWithImageURLandMD5Hash(String imageURL, String md5Hash) {
        // Results never come back as a return value. Every outcome, including a cache hit, reaches
        // delegates through notifyImage.
        Log.d(TAG, "REQUEST IMAGE :: " + imageURL + "(" + md5Hash + ")");

        // Check whether this URL has already been requested.
        synchronized (mImageMap) {
            // A known URL with a finished result is notified again and its entry is removed. The
            // code then falls through and fetches it once more. No in-flight marker is set on this
            // path.
            if (mImageMap.containsKey(imageURL)) {

                // Get flag of Image URL from the Map
                final String imagePath = mImageMap.get(imageURL);

                // This is a flag value if "null" value of "imageURL" is being downloaded or "empty" value of "imageURL" already failed to download.
                if (imagePath == null) return;
                if (imagePath.isEmpty() == false) {
                    notifyImage(OZFModelErrorType.None, imageURL);
                }

                // Remove the flag value.
                mImageMap.remove(imageURL);
            } else {
                // The null marker makes a second call made during the download return early above.
                mImageMap.put(imageURL, null);
            }
        }

        // Without a hash the disk cache cannot be named, so it always downloads.
        if (md5Hash == null || md5Hash.equals("")) {
            // If MD5 Hash is null or empty request downloading.
            downloadRequestImageURL(imageURL);
        } else {
            mImageMD5Map.put(imageURL, md5Hash);

            final String fileExtension = getFileExtension(imageURL);
            // Matches the name onResponse writes: lowercase hex MD5 of the body plus the URL
            // extension. An uppercase hash will not find the file.
            final File localFile = new File(mLocalCacheDir, md5Hash + fileExtension);

            if (localFile.exists() == false) {
                downloadRequestImageURL(imageURL);
            } else if (isEqualsMD5(md5Hash, localFile) == false) {
                localFile.delete();
                downloadRequestImageURL(imageURL);
            } else {
                mImageFileMap.put(imageURL, localFile);
                Log.d(TAG, "FILE EXISTS :: " + imageURL);
                // A cache hit is reported synchronously, on the caller's thread.
                downloadFinishedImageURL(imageURL);
            }
        }
    }

    public void requestStatusWithImageURL(String imageURL) {
        Log.d(TAG , "Not Implemented");
        throw new RuntimeException();
    }

    /**
     * Returns null for unknown and in-flight URLs alike, "" after a failure,
     * otherwise the path.
     */
    public String getImagePathOfImageURL(String imageURL) {
        synchronized (mImageMap) {
            return mImageMap.get(imageURL);
        }
    }

    public void removeAllDownloadeImages() {
        Log.d(TAG , "Not Implemented");
        throw new RuntimeException();
    }

    public void removeDownloadedImagesOfPassedDateCount(int day) {
        Log.d(TAG , "Not Implemented");
        throw new RuntimeException();
    }

    // CORE FUNCTION DEFINES
    // ---------------------

    private void downloadRequestImageURL(String imageURL) {
        Log.d(TAG, "DOWNLOAD REQUEST :: " + imageURL);

        final CreateFileByResponse responseListener = new CreateFileByResponse(imageURL);

        final Request<byte[]> request = new ByteRequest(imageURL, responseListener, responseListener);
        // Arguments are a 10000 ms timeout, 0 retries and a backoff multiplier of 1.0.
        request.setRetryPolicy(new DefaultRetryPolicy(
                REQUEST_TIMEOUT,
                0,
                1.0f));

        mRequestQueue.add(request);
        mRequestQueue.start();
    }

    private void downloadFinishedImageURL(String imageURL) {
        Log.d(TAG, "FINISHED :: " + imageURL );

        final File imageFile = mImageFileMap.get(imageURL);

        // If image file is missing, post an error.
        if (imageFile == null || imageFile.isFile() == false ) {
            Log.w(TAG,"image file is null");

            // Marks the URL as failed so the next request re-notifies and retries instead of
            // returning early.
            mImageMap.put(imageURL , "");
            notifyImage (OZFModelErrorType.Undefined, imageURL);

            return;
        }

        // Is the downloaded file an image file?
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // Reads only the header, so no pixel memory is allocated. Undecodable files leave the
        // width or height below 1.
        opt.inJustDecodeBounds    = true;
        BitmapFactory.decodeFile(imageFile.getPath(), opt);

        // If a decoding request to an image is failed.
        if (opt.outWidth < 1 || opt.outHeight < 1) {
            Log.w(TAG, "image decoding fail");

            // As in the missing-file branch, the URL is marked as failed.
            mImageMap.put(imageURL , "");
            notifyImage (OZFModelErrorType.Undefined, imageURL);
            return;
        }

        // Register the local file path for the image URL.
        mImageMap.put(imageURL , imageFile.getAbsolutePath());

        notifyImage (OZFModelErrorType.None, imageURL);
    }

    // PRIVATE FUNCTION Get
    // ---------------------

    private void notifyImage(OZFModelErrorType errorType, String imageURL) {

        // Delegates that do not implement OZFWebImageModelDelegate are logged and skipped, not
        // notified.
        for (OZFModelDelegate delegate : getDelegates()) {
            if (delegate instanceof OZFWebImageModelDelegate == false) {
                Log.w(TAG, "Wrong Delegate");
                continue;
            }
            ((OZFWebImageModelDelegate) delegate).webImageModelDidReceiveDataOfImageURLWithErrorType(this, imageURL, errorType);
        }
    }

    private String getFileExtension(String ImageURL) {
        final int query = ImageURL.indexOf("?");
        final String path = query > -1 ? ImageURL.substring(0, query) : ImageURL;
        final int index = path.lastIndexOf(".");
        if (index > path.lastIndexOf("/")) {
            return path.substring(index);
        }
        return "";
    }

    private static String toHex(byte[] bytes) {
        final BigInteger bi = new BigInteger(1, bytes);
        // Pads to two digits per byte, so a 16-byte MD5 gives 32 uppercase characters. The caller
        // lowercases them.
        return String.format("%0" + (bytes.length << 1) + "X", bi);
    }

    private static String getDigest(InputStream fis, MessageDigest digest, int byteArraySize)
            throws NoSuchAlgorithmException, IOException {

        digest.reset();
        byte[] byteArray = new byte[byteArraySize];
        int bytesCount = 0;
        while ((bytesCount = fis.read(byteArray)) != -1) {
            digest.update(byteArray, 0, bytesCount);
        }

        byte[] bytes = digest.digest();
        return new String(byteArrayToHex(bytes));
    }

    private static String byteArrayToHex(byte[] ba) {
        if (ba == null || ba.length == 0) {
            return null;
        }

        StringBuffer sb = new StringBuffer(ba.length * 2);
        String hexNumber;
        for (int x = 0; x < ba.length; x++) {
            hexNumber = "0" + Integer.toHexString(0xff & ba[x]);

            sb.append(hexNumber.substring(hexNumber.length() - 2));
        }
        return sb.toString();

    }

    private boolean isEqualsMD5(String md5Hash, File localFile)  {

        // MD5 verification is not performed; the cached file is always accepted.
        return true;
    }

    @Override
    public void destroy() {}

    // INNER HELPER CLASSES
    // --------------------

    private class CreateFileByResponse implements Response.Listener<byte[]>, Response.ErrorListener {
        private String mURL = null;

        public CreateFileByResponse(String url) {
            mURL = url;
        }

        @Override
        public void onResponse(final byte[] response) {
            Log.d(TAG, "Response :: " + mURL);
            // An empty body is reported as a failure and the URL is marked as failed.
            if (response == null || response.length == 0) {
                Log.w(TAG, "Response File is NULL");
                mImageMap.put(mURL, "");

                notifyImage (OZFModelErrorType.Undefined, mURL);
                return;
            }

            MessageDigest md5 = null;
            try { md5 = MessageDigest.getInstance("MD5"); }
            catch (NoSuchAlgorithmException e) { e.printStackTrace(); return; }

            // The file is named by its content hash, so identical images from different URLs share
            // one file.
            final byte[] md5Hash  = md5.digest(response);
            final String fileExt  = getFileExtension(mURL);
            final String fileName = toHex(md5Hash).toLowerCase();
            final String fileFull = mLocalCacheDir.getPath() + "/" + fileName + fileExt;

            // Save Pure Data file by using I/O File streaming
            FileOutputStream fileOutputStream;
            try {
                // An existing file with the same name is overwritten.
                fileOutputStream = new FileOutputStream(fileFull);
                try {
                    fileOutputStream.write(response);
                } finally {
                    fileOutputStream.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "File Save Faild :: I/O Error " + fileFull, e);

                mImageMap.put(mURL, "");
                notifyImage(OZFModelErrorType.Undefined, mURL);
                return;
            }

            final File newPath = new File(fileFull);

            if (newPath.isFile() == false) {
                Log.e(TAG, "File Save Faild :: " + fileFull);

                mImageMap.put(mURL, "");
                notifyImage(OZFModelErrorType.Undefined, mURL);
                return;
            }

            // Must be set before downloadFinishedImageURL, which looks the file up here.
            mImageFileMap.put(mURL, newPath);
            downloadFinishedImageURL(mURL);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            Log.w(TAG, "ErrorResponse :: " + mURL);

            // A file saved earlier for this URL is posted once instead of the error.
            final File cachedFile = mImageFileMap.get(mURL);
            if (cachedFile != null && cachedFile.isFile()) {
                downloadFinishedImageURL(mURL);
                return;
            }
            // Otherwise the URL is marked as failed so a later request retries it.
            mImageMap.put(mURL, "");

            // Only the exact TimeoutError class with no response counts as a timeout. Subclasses
            // fall to Undefined.
            if (error.networkResponse == null &&
                    error.getClass().equals(TimeoutError.class)) {
                // Show timeout error message
                notifyImage(OZFModelErrorType.NetworkTimeout, mURL);
            } else {
                notifyImage(OZFModelErrorType.Undefined, mURL);
            }
        }
    }
}
