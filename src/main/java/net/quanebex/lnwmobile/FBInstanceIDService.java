/*
 * When Firebase reports a new instance token, this fetches it, hands it to the shared PushManager
 * and records in default shared preferences whether that handoff succeeded. Any exception from
 * fetching or dispatching stores false under the same key, so the flag reflects only the latest
 * refresh.
 */
package net.quanebex.lnwmobile;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FBInstanceIDService extends FirebaseInstanceIdService {

    public static final String PREFERENCES_SENT_TOKEN_TO_SERVER = "PREFERENCES_SENT_TOKEN_TO_SERVER";
    private static final String TAG = "FBInstanceIDService";

    @Override
    public void onTokenRefresh() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        try{
            String refreshedToken = FirebaseInstanceId.getInstance().getToken();
            Log.d(TAG, "Refreshed token received");
            sendRegistrationToServer(refreshedToken);
            sharedPreferences.edit().putBoolean(PREFERENCES_SENT_TOKEN_TO_SERVER, true).apply();
        }catch (Exception e){
            Log.d(TAG, "Failed to complete token refresh", e);
            sharedPreferences.edit().putBoolean(PREFERENCES_SENT_TOKEN_TO_SERVER, false).apply();
        }

    }

    /**
     * Forwards the token; PushManager keeps it only while its mode is Firebase.
     */
    private void sendRegistrationToServer(String token) {
        Log.d(TAG, "FCMToken updated");
        PushManager.getInstance().dispatchFirebaseTokenChange(token);
    }

}
