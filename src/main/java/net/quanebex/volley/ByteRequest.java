/*
 * Fetches a URL by GET and hands the response bytes to the listener unchanged, with a cache entry
 * derived from the response headers.
 */
package net.quanebex.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

/**
 * Volley GET request that hands the raw response body to its listener.
 */
public class ByteRequest extends Request<byte[]> {

	private final Response.Listener<byte[]> mListener;

	public ByteRequest(String requrl, Response.Listener<byte[]> listener, Response.ErrorListener errorListener) {
		super(Method.GET, requrl, errorListener);
		this.mListener = listener;
	}

	@Override
	protected void deliverResponse(byte[] data) {
		mListener.onResponse(data);
	}

	@Override
	protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
		// The body is not decoded; caching follows the HTTP headers as HttpHeaderParser reads
		// them.
		return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
	}
}
