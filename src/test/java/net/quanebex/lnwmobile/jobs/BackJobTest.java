/*
 * Presses Back through each layer in turn: the side panel, a post opened in the pager, the about
 * page inside settings, and finally the root. Each step waits for its change with StandIn.waitFor,
 * since transitions take looper time.
 */
package net.quanebex.lnwmobile.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import net.quanebex.lnwmobile.AppDriver;
import net.quanebex.lnwmobile.AppTestRunner;
import net.quanebex.lnwmobile.R;
import net.quanebex.lnwmobile.StandIn;
import net.quanebex.lnwmobile.fragment.ContentsReadFragment;
import net.quanebex.lnwmobile.fragment.SettingAboutFragment;
import net.quanebex.lnwmobile.fragment.SettingFragment;
import net.quanebex.lnwmobile.widget.SlidingView;

/** J27: Back closes what is open, one step at a time, and twice at the root leaves the app. */
@RunWith(AppTestRunner.class)
public class BackJobTest {
    @Test
    public void backStepsOutOfEachScreenAndTwiceAtTheRootLeaves() {
        AppDriver app = AppDriver.launch();
        app.toContents();
        // The SlidingView has no id used here; it is reached as the parent of the menu frame.
        SlidingView sliding = (SlidingView) app.activity.findViewById(R.id.frag_menu).getParent();
        // Nothing is tapped after toContents, so the test relies on the side panel opening by
        // itself on reaching the contents.
        StandIn.waitFor("the side", sliding::isSlideViewOpened);
        app.activity.onBackPressed();
        StandIn.waitFor("the side to close", () -> !sliding.isSlideViewOpened());

        ReadJobTest.openFromList(app, "Welcome to lnwmobile");
        app.waitFor(ContentsReadFragment.class);
        ViewPager depths = (ViewPager) app.activity.findViewById(R.id.vf_pager);
        // Pager page 1 holds the opened post and page 0 the list, so one Back must move it from 1
        // to 0.
        assertEquals(1, depths.getCurrentItem());
        app.activity.onBackPressed();
        StandIn.waitFor("the list again", () -> depths.getCurrentItem() == 0);

        app.click(app.activity.findViewById(R.id.iv_setting));
        app.click(app.waitFor(SettingFragment.class).getView().findViewById(R.id.tv_about));
        app.waitFor(SettingAboutFragment.class);
        app.activity.onBackPressed();
        StandIn.waitFor("the settings again", () -> !app.shows(SettingAboutFragment.class));
        app.activity.onBackPressed();
        StandIn.waitFor("the contents again", () -> !app.shows(SettingFragment.class));

        // At the root, the first Back only posts the one-more-touch toast and leaves the activity
        // running; idle lets the toast be shown before it is read. Only the second Back finishes
        // the activity.
        app.activity.onBackPressed();
        app.idle();
        assertEquals(app.activity.getString(R.string.MessageOneMoreTouchExit), ShadowToast.getTextOfLatestToast());
        assertFalse(app.activity.isFinishing());
        app.activity.onBackPressed();
        app.idle();
        assertTrue(app.activity.isFinishing());
    }
}
