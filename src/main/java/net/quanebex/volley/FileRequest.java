package net.quanebex.volley;

import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Volley request that saves the raw response body to a fixed path and hands the listener a File
 * for that path.
 */
public class FileRequest extends Request<File>{
	
	/** Listener for Rendering the Response */
	private final Response.Listener<File> mFileListener;	
	/** Destination to save File */
	private final String mFileDestination;
	
	/**
	 * Create File Request
	 * @param requestMethod Volley Request Method (Get , Post etc)
	 * @param requrl Url for File
	 * @param fileListener  Response Listener for the FileRequest
	 * @param destinationPath Path the downloaded File is saved to
	 * @param errorListener Error Listener
	 */
	public FileRequest(int requestMethod, String requrl,Response.Listener<File> fileListener,String destinationPath,  Response.ErrorListener errorListener) {
		super(requestMethod, requrl, errorListener);
		this.mFileListener = fileListener;
		this.mFileDestination = destinationPath;
	}
	
	/**
	 * Create File Request
	 * @param requrl Url for File
	 * @param fileListener Response Listener for the FileRequest
	 * @param destinationPath Path the downloaded File is saved to
	 * @param errorListener Error Listener
	 */
	public FileRequest(String requrl,Response.Listener<File> fileListener,String destinationPath,  Response.ErrorListener errorListener) {
		// Without a method argument, the request uses GET.
		this(Method.GET,requrl,fileListener,destinationPath,errorListener);
	}
	@Override
	protected void deliverResponse(File file) {
		// Volley calls this on its delivery thread, which is the main thread by default.
		mFileListener.onResponse(file);		
	}
	@Override
	protected Response<File> parseNetworkResponse(NetworkResponse response) {
		FileOutputStream outstr = null;
		try{
			// Volley runs this on a network worker thread, so the body is on disk before
			// deliverResponse is called. FileOutputStream replaces any existing file at this path.
			outstr = new FileOutputStream(this.mFileDestination);
			outstr.write(response.data);
			outstr.close();
		}catch (IOException e){
			Log.e("FileRequest","File Save Faild :: I/O Error "+this.mFileDestination,e);
			return Response.error(new VolleyError(e));
		}finally{
			if(outstr != null){
				try{
					outstr.close();
				}catch (IOException ignored){
					// Already closed or failed; nothing more to release.
				}
			}
		}
		return Response.success(new File(this.mFileDestination),HttpHeaderParser.parseCacheHeaders(response));
	}

}
