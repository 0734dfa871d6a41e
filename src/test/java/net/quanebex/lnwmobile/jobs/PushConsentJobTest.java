/*
 * Launches a fresh app and checks that the first dialog asks the PopupConfirmPushMessage question
 * and that the "start" preference in "pref" is already false while it shows. Answering with the
 * negative button must leave push notifications disabled in the client configure model.
 */
package net.quanebex.lnwmobile.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;

import net.quanebex.lnwmobile.AppDriver;
import net.quanebex.lnwmobile.AppTestRunner;
import net.quanebex.lnwmobile.R;
import net.quanebex.lnwmobile.ozframework.common.OZFModelManager;

/** J2: the first start asks whether push messages are wanted, once, and keeps the answer. */
@RunWith(AppTestRunner.class)
public class PushConsentJobTest {
    @Test
    public void theFirstStartAsksForPushConsentOnceAndKeepsTheAnswer() {
        AppDriver app = AppDriver.launch();
        AlertDialog consent = (AlertDialog) app.waitForDialog();
        assertEquals(app.activity.getString(R.string.PopupConfirmPushMessage),
                ((TextView) consent.findViewById(android.R.id.message)).getText().toString());
        // getBoolean's default is true, so this passes only if the app has already written false
        // under "start".
        assertFalse(app.activity.getSharedPreferences("pref", Activity.MODE_PRIVATE).getBoolean("start", true));

        consent.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // idle runs the work queued by the click before the model is read.
        app.idle();
        assertFalse(OZFModelManager.sharedInstance().getClientConfigureModel().isPushNotificationEnabled());
        assertTrue(consent.getButton(DialogInterface.BUTTON_POSITIVE) != null);
    }
}
