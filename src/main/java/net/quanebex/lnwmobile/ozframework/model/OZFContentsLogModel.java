/*
 * Reports a view of a content item to a count endpoint with a plain HTTP GET. The singleton builds
 * a URL from Global.REQUEST_COUNT_URL, the numeric content type value, the content seq and the
 * device MD5. It then hands the URL to RequestCountTask, which runs the request in the background
 * with deviceInfo as the User-Agent and ignores the response.
 */
package net.quanebex.lnwmobile.ozframework.model;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

import net.quanebex.lnwmobile.common.Global;
import net.quanebex.lnwmobile.ozframework.constant.OZFContentsType;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class OZFContentsLogModel {
	
	private static final String TAG = OZFContentsLogModel.class.getSimpleName();
	
	public void addLogWithContentsTypePostSeqDeviceMD5DeviceInfo(OZFContentsType contentsType, int contentSeq, String deviceMD5, String deviceInfo){

        // The content type value must parse as a base-10 integer, or NumberFormatException is
        // thrown on the caller's thread. Leading zeros are dropped: value "03", seq 12 and md5
        // "ab" give base + "/3/12/ab".
        String requestCountURL = Global.REQUEST_COUNT_URL + "/" + Integer.parseInt(contentsType.getValue(), 10) + "/" +
                contentSeq + "/" + deviceMD5;

        new RequestCountTask(deviceInfo).execute(requestCountURL);
	}
	
	private OZFContentsLogModel() {
	}

	private static final OZFContentsLogModel ourInstance = new OZFContentsLogModel();
	public static OZFContentsLogModel sharedInstance() { return ourInstance; }

    public static class RequestCountTask extends AsyncTask<String, Integer, String>
    {
        private String mUserAgent;

        public RequestCountTask(String userAgent)
        {
            this.mUserAgent = userAgent;
        }

        @Override
        protected String doInBackground(String... params)
        {
            String request = params[0];

            Log.d(TAG, "INCREASE COUNT :: requestURL=" + request + ", User-Agent=" + mUserAgent);

            HttpClient client = new DefaultHttpClient();

            HttpGet get = new HttpGet(request);
            get.setHeader("User-Agent", mUserAgent);

            try
            {
                // The response is neither read nor checked, and only IOException is caught. The
                // finally block shuts down this task's own client whether or not the request
                // succeeded.
                client.execute(get);
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                client.getConnectionManager().shutdown();
            }

            return null;
        }
    }

}
