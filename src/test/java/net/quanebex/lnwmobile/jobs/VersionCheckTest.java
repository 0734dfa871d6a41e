/*
 * Raises minimum-version in the server config before launch and checks the upgrade path: the app
 * shows PopupNeedClientUpgrade, finishes its activity when the popup's neutral button is pressed,
 * and starts an activity whose data is Global.PLAY_STORE_LINK.
 */
package net.quanebex.lnwmobile.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;

import net.quanebex.lnwmobile.AppDriver;
import net.quanebex.lnwmobile.AppTestRunner;
import net.quanebex.lnwmobile.R;
import net.quanebex.lnwmobile.StandIn;
import net.quanebex.lnwmobile.common.Global;

/** J1's version check: a menu asking for a newer app than this one makes it stop and open the store. */
@RunWith(AppTestRunner.class)
public class VersionCheckTest {
    @Test
    public void aMinimumVersionAboveTheAppsAsksForAnUpgrade() {
        StandIn.server().store().update("UPDATE config SET val = ? WHERE name = ?", "200", "minimum-version");
        AppDriver app = AppDriver.launch();

        // Polls until the latest dialog both shows and carries the upgrade message, so an earlier
        // dialog cannot satisfy it.
        StandIn.waitFor("the upgrade popup", () -> {
            AlertDialog dialog = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && app.activity.getString(R.string.PopupNeedClientUpgrade)
                    .equals(((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        });
        ((AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Idling runs the button's work before the finishing state is read.
        app.idle();

        assertTrue(app.activity.isFinishing());
        // The next started activity is the one the button opened; its data string must be the
        // store link.
        Intent store = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Global.PLAY_STORE_LINK, store.getDataString());
    }
}
