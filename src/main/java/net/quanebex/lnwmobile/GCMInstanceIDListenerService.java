package net.quanebex.lnwmobile;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class GCMInstanceIDListenerService extends InstanceIDListenerService {

    private static final String TAG = "MyInstanceIDLS";

    /**
     * Registration is redone in GCMRegistrationIntentService, which runs on a worker thread, not
     * here.
     */
    @Override
    public void onTokenRefresh() {
        // Fetch updated Instance ID token and notify our app's server.
        Intent intent = new Intent(this, GCMRegistrationIntentService.class);
        startService(intent);
    }

}
