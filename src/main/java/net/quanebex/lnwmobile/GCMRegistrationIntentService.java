/*
 * Obtains a GCM registration token on the IntentService worker thread, using the sender id from
 * resources, and forwards it to PushManager. The outcome is stored as a boolean in default shared
 * preferences, under the same key the Firebase token service writes. Whichever service ran last
 * therefore determines the flag.
 */
package net.quanebex.lnwmobile;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class GCMRegistrationIntentService extends IntentService {

    public static final String PREFERENCES_SENT_TOKEN_TO_SERVER = "PREFERENCES_SENT_TOKEN_TO_SERVER";
    private static final String TAG = "GcmRegIntentService";
    private static final String[] TOPICS = {"global"};

    public GCMRegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            // getToken blocks on the network, which is acceptable here because onHandleIntent runs
            // off the main thread; a failure throws and lands in the catch below.
            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId), "GCM", null);
            Log.i(TAG, "GCM Registration Token received");
            sendRegistrationToServer(token);
            // Remember whether the token has been handed over.
            sharedPreferences.edit().putBoolean(PREFERENCES_SENT_TOKEN_TO_SERVER, true).apply();
        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
            sharedPreferences.edit().putBoolean(PREFERENCES_SENT_TOKEN_TO_SERVER, false).apply();
        }
    }

    private void sendRegistrationToServer(String token) {
        Log.d(TAG, "GCMToken updated");
        // PushManager discards the token unless its mode is GCM.
        PushManager.getInstance().dispatchGCMTokenChange(token);
    }

    private void subscribeTopics(String token) throws IOException {
        GcmPubSub pubSub = GcmPubSub.getInstance(this);
        for (String topic : TOPICS) {
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }

}
