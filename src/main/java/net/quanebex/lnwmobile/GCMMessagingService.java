/*
 * Forwards each GCM data bundle to PushManager, which acts on it only while GCM mode is active.
 */
package net.quanebex.lnwmobile;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;

public class GCMMessagingService extends GcmListenerService {

    private static final String TAG = "MyGcmListenerService";

    @Override
    public void onMessageReceived(String from, Bundle data) {
        PushManager.getInstance().dispatchGCMMessage(data, getBaseContext());
    }
}
