/*
 * Drives the settings screen of a signed-in app end to end and checks each choice against the
 * StandIn server's store through SQL queries on its devices, users and notifications tables. The
 * steps share one SettingFragment view and run in a fixed order: language, the two switches, the
 * profile picture, clearing notifications, then deactivation. About is opened last, from the
 * settings as they are after deactivation. Each server-side effect is polled with StandIn.waitFor,
 * because the app sends it asynchronously and the assertion would otherwise race it.
 */
package net.quanebex.lnwmobile.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;

import net.quanebex.lnwmobile.AppDriver;
import net.quanebex.lnwmobile.AppTestRunner;
import net.quanebex.lnwmobile.HostApplication;
import net.quanebex.lnwmobile.R;
import net.quanebex.lnwmobile.StandIn;
import net.quanebex.lnwmobile.fragment.SettingAboutFragment;
import net.quanebex.lnwmobile.fragment.SettingFragment;
import net.quanebex.lnwmobile.ozframework.common.OZFModelManager;
import net.quanebex.lnwmobile.ozframework.model.OZFClientSessionModel;
import standin.Store;

/** J26: the settings send language, push choices and a profile picture, clear notifications, deactivate and show About. */
@RunWith(AppTestRunner.class)
public class SettingsJobTest {
    @Test
    public void settingsReachTheStandInAndDeactivate() throws Exception {
        // One store handle serves every later query in this test, including those inside the
        // polling lambdas.
        Store store = StandIn.server().store();
        AppDriver app = AppDriver.create().storeSignIn("Planner", "4321").resume();
        app.toContents();
        app.click(app.activity.findViewById(R.id.iv_setting));
        View settings = app.waitFor(SettingFragment.class).getView();
        // The nickname showing means the settings have loaded their profile before any choice is
        // changed.
        StandIn.waitFor("the profile", () -> "Planner".equals(((TextView) settings.findViewById(R.id.tv_nickname)).getText().toString()));

        app.click(settings.findViewById(R.id.tv_language));
        ((AlertDialog) app.waitForDialog()).getListView().performItemClick(null, 2, 2);
        assertEquals("en", OZFModelManager.sharedInstance().getClientConfigureModel().getLanguageCode());

        ((Switch) settings.findViewById(R.id.sw_operation)).setChecked(false);
        ((Switch) settings.findViewById(R.id.sw_night)).setChecked(true);
        // The night column is the awaited sign that the device's choices reached the server; the
        // permit codes are then read without waiting, and AA1 must be absent after the operation
        // switch went off.
        StandIn.waitFor("the device's choices", () -> "YES".equals(store.value("SELECT night FROM devices WHERE device_id = ?", HostApplication.DEVICE)));
        assertFalse(store.value("SELECT permit_codes FROM devices WHERE device_id = ?", HostApplication.DEVICE).contains("AA1"));

        // A 20 by 20 PNG in the cache directory serves as the chosen picture.
        File picture = new File(app.activity.getCacheDir(), "me.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        app.click(settings.findViewById(R.id.iv_profile));
        // Tapping the profile image starts an activity for a result; the test answers it directly
        // with an all_path extra holding the file's path in a String array.
        Intent pick = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        shadowOf(app.activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("all_path", new String[] {picture.getPath()}));
        // The upload counts as done once the user's profile_url ends with the file name.
        StandIn.waitFor("the new profile picture", () -> store.value("SELECT profile_url FROM users WHERE nickname = ?", "Planner").endsWith("me.png"));

        // A notification row is inserted so that clearing has something to remove; the count must
        // then fall to zero.
        store.insert("INSERT INTO notifications (device_id, message, datetime, code, val) VALUES (?, ?, ?, ?, ?)", HostApplication.DEVICE, "Hello", 1L, "AA1", "");
        app.click(settings.findViewById(R.id.tv_clear_notification));
        StandIn.waitFor("the cleared notifications", () -> "0".equals(store.value("SELECT COUNT(*) FROM notifications WHERE device_id = ?", HostApplication.DEVICE)));

        app.click(settings.findViewById(R.id.tv_deactivate));
        // Deactivation asks for confirmation first, and the positive button goes ahead.
        app.waitForPopup(R.string.PopupWillDeactivate).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.waitFor("the signed-out settings", () -> {
            // The fragment is fetched again on each poll, so a rebuilt settings view is also seen;
            // the activate entry showing means deactivation finished.
            View now = app.waitFor(SettingFragment.class).getView();
            return now.findViewById(R.id.tv_activate).getVisibility() == View.VISIBLE;
        });
        assertFalse(OZFClientSessionModel.sharedInstance().isActivated());

        app.click(app.waitFor(SettingFragment.class).getView().findViewById(R.id.tv_about));
        // The About screen is checked only for the word Volley among its texts.
        assertTrue(AppDriver.texts(app.waitFor(SettingAboutFragment.class).getView()).contains("Volley"));
    }
}
