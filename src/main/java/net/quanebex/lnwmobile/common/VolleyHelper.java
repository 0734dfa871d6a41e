/*
 * Lazily builds one shared Volley request queue and an image loader backed by a small in-memory
 * bitmap cache, and hands all three out through a synchronized accessor so callers share them. A
 * static helper separately percent-encodes characters in the U+AC00–U+D7AF range inside URLs.
 */
package net.quanebex.lnwmobile.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VolleyHelper {
	
	private RequestQueue mRequestQueue;
	private ImageLoader mImageLoader;
	private BitmapCache mCache;
	
	private static VolleyHelper mInstance = null;
	
	private VolleyHelper(Context context) {
		mCache = new BitmapCache();
		mRequestQueue = Volley.newRequestQueue(context);
		mImageLoader = new ImageLoader(mRequestQueue, mCache);
	}
	
	/**
	 * Only the first call's context is used; later calls return the existing instance whatever
	 * context they pass.
	 */
	public static synchronized VolleyHelper getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new VolleyHelper(context);
		}
		return mInstance;
	}
	
	public RequestQueue getRequestQueue() {
		return mRequestQueue;
	}
	
	public ImageLoader getImageLoader() {
		return mImageLoader;
	}
	
	public BitmapCache getCache() {
		return mCache;
	}
	
	public class BitmapCache implements ImageLoader.ImageCache {
		/**
		 * Capacity 10 counts entries, because LruCache sizes each entry as one by default; past
		 * that the least recently used bitmap is evicted.
		 */
		private final LruCache<String, Bitmap> mCache = new LruCache<>(10);
		public void putBitmap(String url, Bitmap bitmap) {
			mCache.put(url, bitmap);
		}
		
		public Bitmap getBitmap(String url) {
			return mCache.get(url);
		}
		
		public void removeBitmap(String url) {
			mCache.remove(url);
		}
	}
	
	private static final Pattern HANGLE_PATTERN = Pattern.compile("[\\x{ac00}-\\x{d7af}]");
	public static String encodeIfNeed(String url) {
		if (url == null || url.equals(""))
			return url;
		
		Matcher m = HANGLE_PATTERN.matcher(url);
		
		// Each match is encoded as UTF-8, so one such character becomes three %XX groups; replace
		// swaps every occurrence, so a repeated character has nothing left to change when found
		// again.
		while (m.find()) {
			String target = m.group();
			
			try {
				url = url.replace(target, URLEncoder.encode(target, "UTF-8"));
			} catch (UnsupportedEncodingException e) { }
		}
		return url;
	}
}
