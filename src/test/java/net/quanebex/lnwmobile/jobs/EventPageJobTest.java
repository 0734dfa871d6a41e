/*
 * Drives the app to its contents and opens the menu's "Spring festival" item, then checks that the
 * event fragment loaded event/1 and the side fragment shows that title. It then delivers a new
 * intent whose "value" extra joins a code and a URL with "||", and checks that event/2 is loaded
 * under the title "EVENT". The helper shows waits for both fragments and returns the event
 * fragment, so the caller can later wait for that fragment's view to go away.
 */
package net.quanebex.lnwmobile.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;

import net.quanebex.lnwmobile.AppDriver;
import net.quanebex.lnwmobile.AppTestRunner;
import net.quanebex.lnwmobile.R;
import net.quanebex.lnwmobile.StandIn;
import net.quanebex.lnwmobile.fragment.ContentsEventFragment;
import net.quanebex.lnwmobile.fragment.ContentsSideFragment;

/** J15: an event page opens from the menu's event item and from a tapped event push. */
@RunWith(AppTestRunner.class)
public class EventPageJobTest {
    @Test
    public void theEventPageOpensFromTheMenuAndFromAPush() {
        AppDriver app = AppDriver.launch();
        app.toContents();
        app.openMenu("Spring festival");
        ContentsEventFragment menuPage = shows(app, StandIn.server().httpBase() + "event/1", "Spring festival");

        String url = StandIn.server().httpBase() + "event/2";
        // The activity is paused before newIntent and resumed after it, the order in which Android
        // hands a new intent to a running activity.
        app.controller().pause().newIntent(new Intent(app.activity, app.activity.getClass()).putExtra("value", "AB3||" + url)).resume();
        // Waiting until the menu's fragment has no view makes the next waitFor find the fragment
        // opened by the intent, not the old one that loaded event/1.
        StandIn.waitFor("the menu's page to go", () -> menuPage.getView() == null);
        shows(app, url, "EVENT");
    }

    private static ContentsEventFragment shows(AppDriver app, String url, String title) {
        ContentsEventFragment event = app.waitFor(ContentsEventFragment.class);
        // Reads the URL that Robolectric's shadow of the WebView recorded for the last loadUrl
        // call.
        assertEquals(url, shadowOf((WebView) event.getView().findViewById(R.id.wv_contents)).getLastLoadedUrl());
        assertEquals(title, ((TextView) app.waitFor(ContentsSideFragment.class).getView().findViewById(R.id.tv_title)).getText().toString());
        return event;
    }

}
