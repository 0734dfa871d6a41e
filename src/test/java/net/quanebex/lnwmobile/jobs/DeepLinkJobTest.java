/*
 * Uses one partner link twice: once as the launch intent, and once delivered to the running
 * activity as a new intent. Both times the test picks the first entry in the event dialog and
 * checks the event page's WebView URL and its Referer header.
 */
package net.quanebex.lnwmobile.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;

import net.quanebex.lnwmobile.AppDriver;
import net.quanebex.lnwmobile.AppTestRunner;
import net.quanebex.lnwmobile.R;
import net.quanebex.lnwmobile.StandIn;
import net.quanebex.lnwmobile.common.Global;
import net.quanebex.lnwmobile.fragment.ContentsEventFragment;

/** J14: a link to a partner opens its event, whether it starts the app or reaches it running. */
@RunWith(AppTestRunner.class)
public class DeepLinkJobTest {
    /**
     * The link carries partner id partner-0001, which must come back in the Referer query.
     */
    private static final Intent LINK = new Intent(Intent.ACTION_VIEW, Uri.parse(Global.WWW_URL + "partner?id=partner-0001"));

    @Test
    public void aPartnerLinkOpensItsEventAtStartAndWhileRunning() {
        AppDriver app = AppDriver.create(LINK).storeSignIn("Planner", "4321").resume();
        app.toContents();
        ContentsEventFragment first = pickTheEvent(app, null);

        // Pauses before the new intent and resumes after it, in the order Android uses when a
        // running activity receives a new intent.
        app.controller().pause().newIntent(LINK).resume();
        pickTheEvent(app, first);
    }

    private static ContentsEventFragment pickTheEvent(AppDriver app, ContentsEventFragment before) {
        AlertDialog events = (AlertDialog) app.waitForDialog();
        // Clicks position 0 with no view and id 0, enough for the dialog's item listener.
        events.getListView().performItemClick(null, 0, 0);
        // On the second pick, waits for the earlier event fragment's view to go, so waitFor finds
        // the new fragment and not the old one.
        StandIn.waitFor("the page before to go", () -> before == null || before.getView() == null);
        ContentsEventFragment event = app.waitFor(ContentsEventFragment.class);
        WebView page = (WebView) event.getView().findViewById(R.id.wv_contents);
        StandIn.waitFor("the event page", () -> (StandIn.server().httpBase() + "event/1").equals(shadowOf(page).getLastLoadedUrl()));
        // The Referer joins the partner id, the device UUID and the event number 1 from the loaded
        // page.
        assertEquals(Global.HTTP_REQUEST_REFERER_URL + "?id=partner-0001&user=" + Global.getDeviceUUID(app.activity) + "&event=1",
                shadowOf(page).getLastAdditionalHttpHeaders().get("Referer"));
        return event;
    }
}
