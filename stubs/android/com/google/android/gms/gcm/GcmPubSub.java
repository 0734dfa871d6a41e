/*
 * Stand-in for the unserved play-services-gcm (see README): push services are not rebuilt, so there is
 * no topic to subscribe to.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

public class GcmPubSub {

    public static GcmPubSub getInstance(Context context) {
        return new GcmPubSub();
    }

    public void subscribe(String registrationToken, String topic, android.os.Bundle extras) throws IOException {
        throw new IOException("GCM is not available");
    }
}
