package net.quanebex.lnwmobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;

import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;

import net.quanebex.pinocchio.PinocchioService;

/**
 * The app's Application as Android would start it under Robolectric: Android gives the device its
 * ANDROID_ID, starts the manifest's content providers before the Application, and binds services to
 * their real binders, none of which Robolectric does by itself.
 */
public class HostApplication extends lnwmobileApplication {
    /** The device's ANDROID_ID. */
    public static final String DEVICE = "6c6e776d6f62696c";

    @Override
    public void onCreate() {
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        Robolectric.setupContentProvider(FirebaseInitProvider.class, getPackageName() + ".firebaseinitprovider");
        PinocchioService pinocchio = Robolectric.buildService(PinocchioService.class).create().get();
        shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, PinocchioService.class), pinocchio.onBind(new Intent()));
        super.onCreate();
    }
}
