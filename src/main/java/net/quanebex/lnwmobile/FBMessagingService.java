/*
 * Receives Firebase messages and passes each data map to PushManager, which decides whether to
 * update the badge and show a notification. On API 26 and later the service is started by
 * PushManager through startForegroundService, so onCreate creates a default-importance channel and
 * promotes the service to the foreground with a content-less notification on that channel. Apart
 * from the dispatch, message handling only logs the sender and the payloads.
 */
package net.quanebex.lnwmobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FBMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FBMessagingService";

    @Override
    public void onCreate() {
        super.onCreate();

        // Taken modulo before the cast, so the id always lies in 1..10000 and never overflows; for
        // example, 1700000012345 ms gives 2346.
        int notificationId = (int)(System.currentTimeMillis() % 10000) + 1;

        // Below API 26 no channel is created and startForeground is not called; the channel has to
        // be registered before a notification naming it is built and posted.
        if (Build.VERSION.SDK_INT >= 26) {
            String CHANNEL_ID = "channel_1";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "Android",
                    NotificationManager.IMPORTANCE_DEFAULT);

            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);

            Notification notification = new Notification.Builder(this, CHANNEL_ID)
                    .build();
            // A service launched with startForegroundService must call startForeground promptly,
            // so this runs in onCreate, before any message arrives.
            startForeground(notificationId, notification);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Dispatch comes first and does its own mode and null checks; PushManager ignores the
        // message unless Firebase is the active mode, and uses getBaseContext for its
        // notifications and broadcasts.
        PushManager.getInstance().dispatchFirebaseMessage(remoteMessage.getData(), getBaseContext());

        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    /**
     * Create and show a simple notification containing the received message.
     *
     * @param message message received.
     */
    private void sendNotification(String message) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("FCM Message")
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
