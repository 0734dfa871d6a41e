/*
 * Android service that polls an HTTP push server on behalf of this device. onCreate loads or
 * builds a persistent token. onStartCommand starts one background thread that, every
 * REQUEST_INTERVAL_TIME ms, keeps trying registration until it succeeds. After that, the thread
 * asks the server for pending data and broadcasts any non-empty reply inside the app's own
 * package. Destroying the service clears the running flag and interrupts the thread. Bound clients
 * get the service object through the binder, for example to read the token.
 */
package net.quanebex.pinocchio;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class PinocchioService extends Service {

    public static final String ACTION_RECEIVE_PUSH = "net.quanebex.pinocchio.PinocchioService.ACTION_RECEIVE_PUSH";
    private static final String TAG = "PinocchioService";
    private static final boolean ENABLED = true;
    /**
     * Base URL read from the system property in the static block, falling back to the default when
     * the property is unset. The /regist/ and /gcm/recv/ paths plus the token are appended to it.
     */
    private static final String PINOCCHIO_SERVER;
    private static final int REQUEST_INTERVAL_TIME = 5000;

    static {
        // 실서버
        PINOCCHIO_SERVER = System.getProperty("lnwmobile.push", "http://push.example:18081");
    }

    private String mToken;
    private PinocchioServiceBinder mBinder = new PinocchioServiceBinder();
    private Thread mRequestThread;
    /**
     * Prevents a second polling thread from starting; the thread clears this flag itself when it
     * exits.
     */
    private boolean mIsRequestThreadRunning = false;

    public class PinocchioServiceBinder extends Binder {
        public PinocchioService getService() {
            return PinocchioService.this;
        }
    }

    public PinocchioService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");

        synchronized (this) {
            // Android calls onCreate before onStartCommand, so the token is usually ready before
            // the polling thread first reads mToken.
            mToken = getDevicePushToken();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        stopRequestThread();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");

        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");

        startRequestThread();

        // START_STICKY lets the system recreate the service after it is killed, which calls
        // onStartCommand again and restarts polling.
        return START_STICKY;
    }

    /**
     * Builds the token again if the attempt in onCreate returned null. It locks the same monitor
     * as the block in onCreate.
     */
    @Nullable
    public synchronized String getToken() {
        if(mToken == null) {
            mToken = getDevicePushToken();
        }

        return mToken;
    }

    private void startRequestThread() {
        if(mIsRequestThreadRunning) {
            return;
        }

        mIsRequestThreadRunning = true;
        mRequestThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Registration is retried every cycle until it succeeds. After that only
                // requestNews runs, and its failures just wait for the next interval.
                boolean bRegisted = false;
                try {
                    while(mIsRequestThreadRunning) {
                        if(!bRegisted) {
                            bRegisted = requestRegistration();
                        }

                        if(bRegisted) {
                            requestNews();
                        }

                        // An interrupt from stopRequestThread usually lands in this sleep and ends
                        // the loop through the catch.
                        Thread.sleep(REQUEST_INTERVAL_TIME);
                    }
                }
                catch (InterruptedException e) {
                    Log.d(TAG, "RequestThread Interrupted");
                }

                mIsRequestThreadRunning = false;
            }
        });
        mRequestThread.start();
    }

    private void stopRequestThread() {
        mIsRequestThreadRunning = false;

        if(mRequestThread != null && !mRequestThread.isInterrupted()) {
            mRequestThread.interrupt();
        }
        mRequestThread = null;
    }

    private boolean requestRegistration() {
        Log.i(TAG, "registration start(token="+mToken+")");

        // URL 설정하고 접속하기
        HttpURLConnection httpConn = null;
        try {
            String url = PINOCCHIO_SERVER + "/regist/"+mToken;
            Log.i(TAG, "registration url=" + url);

            URL urlConn = new URL(url);

            // 접속
            httpConn = (HttpURLConnection) urlConn.openConnection();

            // Sixty-second connect and read timeouts bound how long one cycle can block before its
            // sleep.
            httpConn.setConnectTimeout(60000);
            httpConn.setReadTimeout(60000);

            // 응답 코드
            int nResp = httpConn.getResponseCode();

            Log.i(TAG, "registration response=" + nResp);
            // Any other non-200 status, or an IOException, returns false, so the thread tries
            // registration again next cycle.
            if (nResp != HttpURLConnection.HTTP_OK) {
                // 이미 등록된 경우(403)도 성공으로 처리
                if(nResp == HttpURLConnection.HTTP_FORBIDDEN) {
                    return true;
                }

                Log.w(TAG, "registration fail");
                return false;
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        finally {
            if (httpConn != null) {
                httpConn.disconnect();
            }
        }

        return true;
    }

    private boolean requestNews() {
        if (mToken == null) {
            return false;
        }

        Log.i(TAG, "request news(token=" + mToken + ") debug=no");

        // URL 설정하고 접속하기
        HttpURLConnection httpConn = null;
        try {
            URL urlConn = new URL(PINOCCHIO_SERVER + "/gcm/recv/" + mToken);

            // 접속
            httpConn = (HttpURLConnection) urlConn.openConnection();

            httpConn.setConnectTimeout(60000);
            httpConn.setReadTimeout(60000);

            // 응답 코드
            int nResp = httpConn.getResponseCode();

            Log.i(TAG, "recv response=" + nResp);
            if (nResp != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "recv fail");
                return false;
            }

            // response 데이터 읽기
            BufferedReader resultReader = new BufferedReader(new InputStreamReader(httpConn.getInputStream()));
            StringBuilder result = new StringBuilder();

            String line;

            while ((line = resultReader.readLine()) != null) {
                result.append(line);
            }
            resultReader.close();

            String receiveData = result.toString();
            Log.i("recv", receiveData);
            // Only this exact string counts as the empty reply; any other body, including an empty
            // reply formatted differently, is broadcast.
            if (!receiveData.equals("[{data:\"\"}]")) {
                Log.d(TAG, "Receive Data=" + receiveData);
                Intent intent = new Intent(ACTION_RECEIVE_PUSH);
                intent.putExtra("pushData", receiveData);
                // setPackage limits delivery of the broadcast to receivers inside this app.
                intent.setPackage(getPackageName());
                sendBroadcast(intent);
            }

        }
        catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        finally {
            if (httpConn != null) {
                httpConn.disconnect();
            }
        }

        return true;
    }

    /**
     * getDevicePushToken : 디바이스 고유 ID 로 푸시 토큰을 생성한다
     */
    private String getDevicePushToken() {
        String pushToken = null;

        // 한번 생성 되었다가 영구저장된 토큰이 있는지 확인 후 없으면 새로 생성한다.
        SharedPreferences sPref = getSharedPreferences("pref", 0);
        pushToken = sPref.getString("pushToken", null);

        // A token stored once under "pushToken" in the "pref" preferences is reused on later runs,
        // so the device keeps the same token until app data is cleared.
        if (pushToken == null || pushToken.isEmpty()) {
            String deviceID = null;
            deviceID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

            try {
                UUID uuid;

                if ("9774d56d682e549c".equals(deviceID)) {
                    // 여러 기기가 공통으로 반환하는 ANDROID_ID 이면 전화 디바이스 ID 를 사용하고, 없으면 임의 값을 사용
                    TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                    String tmpID = tm.getDeviceId();
                    if (tmpID != null) {
                        // nameUUIDFromBytes builds a name-based UUID, so the same ID always yields
                        // the same UUID.
                        uuid = UUID.nameUUIDFromBytes(tmpID.getBytes("utf8"));
                    }
                    else {
                        uuid = UUID.randomUUID();
                    }
                }
                else {
                    // 디바이스 ID 가 있을 경우 그 ID 를 토큰으로 생성
                    uuid = deviceID != null ? UUID.nameUUIDFromBytes(deviceID.getBytes("utf8")) : UUID.randomUUID();
                }

                // The token is the UUID's 32 hex digits without dashes, followed by a 14-digit
                // yyyyMMddHHmmss creation time, 46 characters in all. The timestamp makes tokens
                // built at different times differ even for the same device.
                pushToken = uuid.toString().replaceAll("-", "") + new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREAN).format(new Date());

                // 생성된 토큰을 영구 보존한다.
                SharedPreferences.Editor sEdit = sPref.edit();
                sEdit.putString("pushToken", pushToken);
                sEdit.apply();
            }
            catch (UnsupportedEncodingException e1) {
                return null;
            }
        }

        return pushToken;
    }
}
