/*
 * Signs in and opens the menu's QR code cell, which must start QrReadActivity for a result. The
 * test answers with a SCAN_RESULT URL on Global.WWW_URL that carries a partner id and a src. The
 * dialog of that partner's events must hold only "Spring festival", and picking it must load
 * event/1 in ContentsEventFragment with a Referer built from the partner id, the device UUID and
 * the event number.
 */
package net.quanebex.lnwmobile.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListAdapter;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;

import net.quanebex.lnwmobile.AppDriver;
import net.quanebex.lnwmobile.AppTestRunner;
import net.quanebex.lnwmobile.QrReadActivity;
import net.quanebex.lnwmobile.R;
import net.quanebex.lnwmobile.StandIn;
import net.quanebex.lnwmobile.common.Global;
import net.quanebex.lnwmobile.fragment.ContentsEventFragment;

/** J13: the menu's QR cell scans a partner's code; its current event opens with the Referer of the scan. */
@RunWith(AppTestRunner.class)
public class QrEventJobTest {
    @Test
    public void aScannedPartnerCodeOpensItsCurrentEvent() {
        AppDriver app = AppDriver.create().storeSignIn("Planner", "4321").resume();
        app.toContents();
        app.openMenu("QR code");

        ShadowActivity.IntentForResult scan = shadowOf(app.activity).getNextStartedActivityForResult();
        assertEquals(QrReadActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals(0xc0de, scan.requestCode);
        // receiveResult returns RESULT_OK for the intent that was started, with the scanned text
        // under SCAN_RESULT.
        shadowOf(app.activity).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", Global.WWW_URL + "partner?id=partner-0001&src=poster"));

        AlertDialog events = (AlertDialog) app.waitForDialog();
        ListAdapter titles = events.getListView().getAdapter();
        assertEquals(1, titles.getCount());
        assertEquals("Spring festival", titles.getItem(0));
        // performItemClick with a null view picks position 0, the only event listed.
        events.getListView().performItemClick(null, 0, 0);

        WebView page = (WebView) app.waitFor(ContentsEventFragment.class).getView().findViewById(R.id.wv_contents);
        assertEquals(StandIn.server().httpBase() + "event/1", shadowOf(page).getLastLoadedUrl());
        // The expected Referer keeps the scan's id, leaves out its src, and adds user and event.
        assertEquals(Global.HTTP_REQUEST_REFERER_URL + "?id=partner-0001&user=" + Global.getDeviceUUID(app.activity) + "&event=1",
                shadowOf(page).getLastAdditionalHttpHeaders().get("Referer"));
    }

}
