/*
 * openFromList, which the other job tests reuse, waits for a subject in the list's flipper and
 * clicks the matching tv_subject on the first page. The test appends an OUTLINE marker to one
 * post's body, reads that post and checks that the body text and the marker's inner text both
 * reach the WebView HTML. It then picks the first entry of the language dialog and expects the
 * Korean subject, and enlarges the font. Finally it marks another post deleted and opens it,
 * expecting the PopupNoHavePost popup.
 */
package net.quanebex.lnwmobile.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;

import net.quanebex.lnwmobile.AppDriver;
import net.quanebex.lnwmobile.AppTestRunner;
import net.quanebex.lnwmobile.R;
import net.quanebex.lnwmobile.StandIn;
import net.quanebex.lnwmobile.common.Global;
import net.quanebex.lnwmobile.fragment.ContentsListFragment;
import net.quanebex.lnwmobile.fragment.ContentsReadFragment;

/** J7: a post read from its list, in another language and larger; a deleted post says so. */
@RunWith(AppTestRunner.class)
public class ReadJobTest {

    /**
     * Only the first flip page is searched, and every row there must hold a tv_subject; if no row
     * matches, the method returns without clicking anything.
     */
    static void openFromList(AppDriver app, String subject) {
        ViewGroup flip = (ViewGroup) app.waitFor(ContentsListFragment.class).getView().findViewById(R.id.flip_contents);
        StandIn.waitFor(subject, () -> flip.getChildCount() > 0 && AppDriver.texts(flip).contains(subject));
        ViewGroup page = (ViewGroup) flip.getChildAt(0);
        for (int i = 0; i < page.getChildCount(); i++) {
            TextView title = (TextView) page.getChildAt(i).findViewById(R.id.tv_subject);
            if (subject.equals(title.getText().toString())) {
                app.click(title);
                return;
            }
        }
    }

    private static String subject(ContentsReadFragment read) {
        return ((TextView) read.getView().findViewById(R.id.tv_subject)).getText().toString();
    }

    @Test
    public void aPostIsReadInItsLanguagesAndLargerAndADeletedPostIsReported() {
        // SQL || concatenates, so the marker is added to the end of the existing body_html.
        StandIn.server().store().update("UPDATE posts SET body_html = body_html || ? WHERE subject = ?",
                "{{{!OUTLINE:Entry fee $5!}}}", "Welcome to lnwmobile");
        AppDriver app = AppDriver.launch();
        app.toContents();
        app.click(app.activity.findViewById(R.id.btn_toggle));

        openFromList(app, "Welcome to lnwmobile");
        ContentsReadFragment read = app.waitFor(ContentsReadFragment.class);
        StandIn.waitFor("the post", () -> "Welcome to lnwmobile".equals(subject(read)));
        WebView body = (WebView) read.getView().findViewById(R.id.wv_contents);
        assertTrue(shadowOf(body).getLastLoadDataWithBaseURL().data.contains("Read the boards"));
        // The marker's inner text must appear in the HTML handed to the WebView.
        assertTrue(shadowOf(body).getLastLoadDataWithBaseURL().data.contains("Entry fee $5"));

        app.click(read.getView().findViewById(R.id.tv_language));
        AlertDialog languages = (AlertDialog) app.waitForDialog();
        languages.getListView().performItemClick(null, 0, 0);
        // Position 0 of the dialog is expected to give the Korean text, and only the start of its
        // subject is checked.
        StandIn.waitFor("the Korean post", () -> subject(read).startsWith("lnwmobile에"));

        app.click(app.activity.findViewById(R.id.iv_plus));
        // Global.CONTENTS_FONT_SIZE is a static field of the app; one tap on iv_plus is expected
        // to leave it at 1.1, within 0.001.
        assertEquals(1.1f, Global.CONTENTS_FONT_SIZE, 0.001f);

        // The row is marked deleted in the store before the list is visited again, and opening it
        // must then give the PopupNoHavePost popup.
        StandIn.server().store().update("UPDATE posts SET deleted = '1' WHERE subject = ?", "Maintenance on Sunday");
        app.click(read.getView().findViewById(R.id.iv_back));
        openFromList(app, "Maintenance on Sunday");
        // The dialog is fetched inside the poll, because an earlier dialog may still be the latest
        // one; the message view may be null in a dialog that has none.
        StandIn.waitFor("the no-post popup", () -> {
            TextView message = (TextView) app.waitForDialog().findViewById(android.R.id.message);
            return message != null && app.activity.getString(R.string.PopupNoHavePost).equals(message.getText().toString());
        });
    }
}
