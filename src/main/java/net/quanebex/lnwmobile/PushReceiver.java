/*
 * Stores each received context in MainActivity.mContext, then passes the pushData extra of
 * Pinocchio receive-push intents to PushManager, which acts on it only in Pinocchio mode. Other
 * actions stop after the context is stored.
 */
package net.quanebex.lnwmobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PushReceiver extends BroadcastReceiver {

    private static final String TAG = "PushReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onReceive");
        MainActivity.mContext = context;
        if (!"net.quanebex.pinocchio.PinocchioService.ACTION_RECEIVE_PUSH".equals(intent.getAction())) {
            return;
        }

        String pushData = intent.getStringExtra("pushData");

        PushManager.getInstance().dispatchPinocchioMessage(pushData, context);
    }

}
