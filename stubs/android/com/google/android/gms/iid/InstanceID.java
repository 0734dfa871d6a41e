/*
 * Stand-in for the unserved play-services-iid (see README): push services are not rebuilt, so no token
 * is handed out.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

public class InstanceID {

    public static InstanceID getInstance(Context context) {
        return new InstanceID();
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        throw new IOException("GCM is not available");
    }
}
