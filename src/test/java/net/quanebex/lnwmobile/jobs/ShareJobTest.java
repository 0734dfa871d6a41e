/*
 * Opens a travel post from the Travel information menu, shares it through the floating submenu,
 * and checks both the clipboard and the page the copied link serves. The share follows the post's
 * load, so the link copied belongs to the post on screen.
 */
package net.quanebex.lnwmobile.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import net.quanebex.lnwmobile.AppDriver;
import net.quanebex.lnwmobile.AppTestRunner;
import net.quanebex.lnwmobile.R;
import net.quanebex.lnwmobile.StandIn;
import net.quanebex.lnwmobile.common.Global;
import net.quanebex.lnwmobile.fragment.ContentsFragment;
import net.quanebex.lnwmobile.fragment.ContentsReadFragment;
import net.quanebex.lnwmobile.fragment.ContentsSideFragment;

/** J20: the submenu's share copies a travel post's link, which the site serves as the post's page. */
@RunWith(AppTestRunner.class)
public class ShareJobTest {
    @Test
    public void shareCopiesThePostsLink() throws Exception {
        AppDriver app = AppDriver.launch();
        ContentsFragment contents = app.toContents();
        app.openMenu("Travel information");
        // The list helper from ReadJobTest opens the post by its subject.
        ReadJobTest.openFromList(app, "Three days in Chiang Mai");
        TextView subject = (TextView) app.waitFor(ContentsReadFragment.class).getView().findViewById(R.id.tv_subject);
        StandIn.waitFor("the post", () -> "Three days in Chiang Mai".equals(subject.getText().toString()));

        app.click(app.waitFor(ContentsSideFragment.class).getView().findViewById(R.id.iv_submenu));
        // The submenu toggle must be tapped first; the share button is found under the contents
        // fragment's view.
        app.click(contents.getView().findViewById(R.id.iv_share));
        assertEquals(app.activity.getString(R.string.PopupCopyURL), ShadowToast.getTextOfLatestToast());
        ClipboardManager clipboard = (ClipboardManager) app.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        String link = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // The link is the blog's info_view path for this post, joined to Global.BLOG_URL.
        assertEquals(Global.BLOG_URL + "community/info/info_view/8", link);
        // The page is fetched over a real URL connection and read whole: the \A delimiter makes
        // the Scanner return all input as one token.
        try (InputStream page = new URL(link).openStream()) {
            assertTrue(new Scanner(page, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next().contains("<h1>Three days in Chiang Mai</h1>"));
        }
    }
}
