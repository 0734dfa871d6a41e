/*
 * A process-wide singleton that chooses one push transport and routes its tokens and messages.
 * setApplication must precede init, which picks Firebase when Google Play services are available
 * and otherwise the bound PinocchioService, stopping the previous transport first. The dispatch
 * methods drop input from an inactive transport, then update the badge, notify for non-blank
 * messages and broadcast on_receive_push. Token changes land in mPushToken and are announced with
 * INTENT_UPDATE_PUSH_TOKEN.
 */
package net.quanebex.lnwmobile;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.Map;

import net.quanebex.lnwmobile.common.Global;
import net.quanebex.pinocchio.PinocchioService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushManager {

    public static final String INTENT_UPDATE_PUSH_TOKEN = "PushManager.INTENT_UPDATE_PUSH_TOKEN";

    private static PushManager instance = new PushManager();

    public static PushManager getInstance() {
        return instance;
    }

    public static final int SERVICE_STOP = 0;

    public static final int SERVICE_PINOCCHIO = 1;

    public static final int SERVICE_FIREBASE_CLOUD_MESSAGE = 2;

    public static final int SERVICE_GOOGLE_CLOUD_MESSAGE = 3;

    /**
     * Static, so ids are shared by all notifications and start at 1 in each process; it changes
     * only through getNotificationID.
     */
    private static int LAST_NOTIFICATION_ID = 0;

    private Application mApplication;

    private int mServiceMode = SERVICE_STOP;

    private String mPushToken = null;

    /**
     * On connect, caches the service and its token and announces the token if an application is
     * set. Disconnect drops only the service reference; the token remains until stopService clears
     * it.
     */
    private ServiceConnection mPinocchioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mPinocchioService = ((PinocchioService.PinocchioServiceBinder) service).getService();
            mPushToken = mPinocchioService.getToken();
            if(mApplication != null) {
                mApplication.sendBroadcast(new Intent(INTENT_UPDATE_PUSH_TOKEN));
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            mPinocchioService = null;
        }
    };

    private PinocchioService mPinocchioService;

    private PushManager() {
    }

    /**
     * A null argument stops the transport while the old application is still set, so unbinding can
     * use it.
     */
    public void setApplication(Application application) {
        if(application == null) {
            destroy();
        }
        mApplication = application;
    }

    public int getServiceMode() {
        return mServiceMode;
    }

    public String getToken() {
        return mPushToken;
    }

    /**
     * Returns early without an application or when the chosen mode is unchanged. For example, from
     * SERVICE_STOP with Play services available, it stops mode 0, which only clears the token, and
     * then starts FCM.
     */
    public void init() {

        if (mApplication == null) {
            return;
        }
        int previousMode = mServiceMode;

        if(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mApplication) == ConnectionResult.SUCCESS){
            mServiceMode = SERVICE_FIREBASE_CLOUD_MESSAGE;
        }else{
            mServiceMode = SERVICE_PINOCCHIO;
        }

        if (mServiceMode == previousMode) {
            return;
        }
        stopService(previousMode);
        startService(mServiceMode);
    }

    private void startGCMService(){
        Intent intent = new Intent(mApplication, GCMRegistrationIntentService.class);
        mApplication.startService(intent);
    }

    private void startFCMService(){
        Intent intent = new Intent(mApplication, FBMessagingService.class);

        // From API 26 a background app cannot use plain startService, so startForegroundService is
        // used, which obliges FBMessagingService to enter the foreground in onCreate.
        if (Build.VERSION.SDK_INT >= 26) {
            mApplication.startForegroundService(intent);
        } else {
            mApplication.startService(intent);
        }
    }

    /**
     * Resetting to SERVICE_STOP means a later init restarts a transport even if it picks the same
     * mode.
     */
    public void destroy() {

        stopService(mServiceMode);
        mServiceMode = SERVICE_STOP;
    }

    private void startService(int mode) {
        switch (mode) {
            case SERVICE_PINOCCHIO:
                startPinocchioService();
                break;
            case SERVICE_FIREBASE_CLOUD_MESSAGE:
                startFCMService();
                break;
            case SERVICE_GOOGLE_CLOUD_MESSAGE:
                startGCMService();
                break;
        }
    }

    /**
     * Only Pinocchio has teardown here; every mode loses its token.
     */
    private void stopService(int mode) {

        if (mode == SERVICE_PINOCCHIO) {
            stopPinocchioService();
        }
        mPushToken = null;
    }

    /**
     * The service is both started and bound: starting keeps it alive apart from the binding, and
     * binding delivers its token through mPinocchioServiceConnection.
     */
    private void startPinocchioService() {

        Intent service = new Intent(mApplication, PinocchioService.class);

        service.putExtra("receiver", Global.PUSH_SERVICE_INTENT);

        mApplication.startService(service);

        mApplication.bindService(service, mPinocchioServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void stopPinocchioService() {
        // The binding is released and the started service stopped, whether or not it has connected.
        if (mApplication != null) {
            try {
                mApplication.unbindService(mPinocchioServiceConnection);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            mApplication.stopService(new Intent(mApplication, PinocchioService.class));
        } else if (mPinocchioService != null) {
            mPinocchioService.stopSelf();
        }
        mPinocchioService = null;
    }

    /**
     * Tokens from an inactive transport are dropped, so a late callback after a mode switch cannot
     * replace mPushToken; the Firebase method below works the same way.
     */
    public void dispatchGCMTokenChange(String token) {
        if (mServiceMode != SERVICE_GOOGLE_CLOUD_MESSAGE) {
            return;
        }
        mPushToken = token;
        if (mApplication != null) {
            mApplication.sendBroadcast(new Intent(INTENT_UPDATE_PUSH_TOKEN));
        }
    }

    public void dispatchFirebaseTokenChange(String token) {
        if (mServiceMode != SERVICE_FIREBASE_CLOUD_MESSAGE) {
            return;
        }
        mPushToken = token;
        if (mApplication != null) {
            mApplication.sendBroadcast(new Intent(INTENT_UPDATE_PUSH_TOKEN));
        }
    }

    /**
     * Expects a JSON array of objects whose data field is itself a JSON string with value, count
     * and an optional message. Each entry has its own try, so a malformed one is logged and
     * skipped. For example, data holding {"value":"a","count":"3","message":"hi"} sets the badge
     * to 3 and shows hi.
     */
    public void dispatchPinocchioMessage(String ms, Context context) {
        if (mServiceMode != SERVICE_PINOCCHIO || context == null) {
            return;
        }

        if (ms == null || ms.trim().isEmpty()) {
            return;
        }

        try {
            JSONArray list = new JSONArray(ms);
            for(int i = 0; i < list.length(); i++){
                try {
                    String data = list.getJSONObject(i).getString("data").trim();
                    if(data.isEmpty()){
                        continue;
                    }
                    JSONObject obj = new JSONObject(data);
                    String soundName = obj.getString("value");
                    // A missing value or count throws and skips the entry; because the badge is
                    // set before the message check, a count-only entry still updates it.
                    updateBadgeCount(Integer.parseInt(obj.getString("count")), context);
                    if(!obj.has("message")){
                        continue;
                    }
                    String message = obj.getString("message");
                    if(message.trim().isEmpty()){
                        continue;
                    }
                    sendNotification(soundName, message, context);
                } catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Reached whether or not parsing succeeded, so listeners hear of the push even when
        // nothing was shown; null or blank input returns earlier without a broadcast.
        context.sendBroadcast(new Intent(Global.Broadcast.on_receive_push));
    }

    private void updateBadgeCount(int count, Context context){
        if(context == null){
            return;
        }

        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");

        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", MainActivity.class.getName());
        intent.putExtra("badge_count", count);

        context.sendBroadcast(intent);
    }

    /**
     * A missing or non-numeric count throws NumberFormatException before any notification, so such
     * a message shows nothing; the broadcast below still goes out.
     */
    public void dispatchFirebaseMessage(Map<String, String> data, Context context) {
        if (mServiceMode != SERVICE_FIREBASE_CLOUD_MESSAGE || context == null) {
            return;
        }

        if (data == null) {
            return;
        }

        try {
            String soundName = data.get("value");
            int newCount = Integer.parseInt(data.get("count"));
            updateBadgeCount(newCount, context);
            if (data.containsKey("message")) {
                String pushMessage = data.get("message");
                if (!pushMessage.trim().isEmpty()) {
                    sendNotification(soundName, pushMessage, context);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        context.sendBroadcast(new Intent(Global.Broadcast.on_receive_push));
    }

    /**
     * Unlike the Firebase path, a bad count is caught on its own, so the notification still posts;
     * for example, count "x" skips the badge but shows the message.
     */
    public void dispatchGCMMessage(Bundle data, Context context) {
        if (mServiceMode != SERVICE_GOOGLE_CLOUD_MESSAGE || context == null) {
            return;
        }

        if (data == null) {
            return;
        }

        try {

            String soundName = data.getString("value");
            try {
                String countData = data.getString("count");
                updateBadgeCount(Integer.parseInt(countData), context);
            }catch (NumberFormatException e){
                e.printStackTrace();
            }
            if (data.containsKey("message")) {
                String pushMessage = data.getString("message");
                if (!pushMessage.trim().isEmpty()) {
                    sendNotification(soundName, pushMessage, context);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        context.sendBroadcast(new Intent(Global.Broadcast.on_receive_push));
    }

    /**
     * Created lazily on the first notification on API 26 and later, then reused; its id and name
     * are the app name, which setChannelId below must match.
     */
    NotificationChannel notificationChannel;

    private void sendNotification(String soundName, String message, Context context) {

        if (context == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= 26) {

            if(notificationChannel == null) {
                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationChannel = new NotificationChannel(
                        context.getString(R.string.app_name),
                        context.getString(R.string.app_name),
                        NotificationManager.IMPORTANCE_DEFAULT);
                mNotificationManager.createNotificationChannel(notificationChannel);
            }
        }

        // A fresh id serves both notify and the PendingIntent request code, so notifications stack
        // instead of replacing each other and each keeps its own value extra.
        int notificationID = getNotificationID();

        Intent resultIntent = new Intent(context, MainActivity.class);
        resultIntent.putExtra("value", soundName);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                context,
                notificationID,
                resultIntent,
                PendingIntent.FLAG_CANCEL_CURRENT
        );

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(null)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(resultPendingIntent);

        if(Build.VERSION.SDK_INT >= 26){
            notificationBuilder.setChannelId(context.getString(R.string.app_name));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setSmallIcon(R.mipmap.notification_icon);
            notificationBuilder.setColor(Color.TRANSPARENT);
        }

        Notification notification = notificationBuilder.build();

        // Enable all default sound, vibration and light settings.
        notification.defaults = 0xffffffff;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Posting failures are logged rather than propagated, so the calling dispatcher still
        // sends its on_receive_push broadcast.
        try {
            notificationManager.notify(notificationID, notification);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Synchronized on the single PushManager instance, which serializes increments of the static
     * counter across calling threads.
     */
    private synchronized int getNotificationID() {
        return ++LAST_NOTIFICATION_ID;
    }
}
