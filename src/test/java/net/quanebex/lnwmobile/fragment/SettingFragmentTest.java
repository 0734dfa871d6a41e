/*
 * Sends the app's move broadcast to a fully set-up MainActivity, asking for the setting screen
 * with activate set. It then checks by tag that the settings fragment is attached and that the
 * activation-start fragment is attached inside it.
 */
package net.quanebex.lnwmobile.fragment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import net.quanebex.lnwmobile.AppTestRunner;
import net.quanebex.lnwmobile.MainActivity;
import net.quanebex.lnwmobile.common.Global;

@RunWith(AppTestRunner.class)
public class SettingFragmentTest {

    @Test
    public void settingsAskedToActivateGoOnToActivationWhenSignedOut() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Intent intent = new Intent(Global.Broadcast.move);
        intent.putExtra("serial", MainActivity.MOVE_SETTING);
        intent.putExtra("activate", true);
        activity.sendBroadcast(intent);
        // The broadcast's receiver and the fragment transactions it starts run on the main looper,
        // so they must run before the assertions look up tags.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("setting") instanceof SettingFragment);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("frag_on_setting") instanceof SettingActivateStartFragment);
    }
}
