/*
 * Signs in a stored user and opens a camp compass post. A bookmark attempt is first refused while
 * the post is marked deleted in the server's store; after restoring the post, the bookmark is
 * checked both in the bookmarks table and on the button's tag. It is then found under My bookmarks
 * and removed with a long press and a confirm. The queries take the signed-in user as user_seq 2
 * and the post as seq 11.
 */
package net.quanebex.lnwmobile.jobs;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;

import net.quanebex.lnwmobile.AppDriver;
import net.quanebex.lnwmobile.AppTestRunner;
import net.quanebex.lnwmobile.R;
import net.quanebex.lnwmobile.StandIn;
import net.quanebex.lnwmobile.fragment.ContentsBookmarkListFragment;
import net.quanebex.lnwmobile.fragment.ContentsFragment;
import net.quanebex.lnwmobile.fragment.ContentsReadFragment;
import net.quanebex.lnwmobile.fragment.ContentsSideFragment;
import standin.Store;

/** J19: the submenu bookmarks a camp compass post (after a refused try), My bookmarks lists it, and a long press on it removes it. */
@RunWith(AppTestRunner.class)
public class BookmarkJobTest {
    @Test
    public void aBookmarkedPostIsListedAndALongPressRemovesIt() {
        Store store = StandIn.server().store();
        // Stores the sign-in before the activity resumes, so the app starts already signed in.
        AppDriver app = AppDriver.create().storeSignIn("Planner", "4321").resume();
        ContentsFragment contents = app.toContents();
        app.openMenu("Camp compass");
        ReadJobTest.openFromList(app, "Riverside Camp in spring");
        TextView subject = (TextView) app.waitFor(ContentsReadFragment.class).getView().findViewById(R.id.tv_subject);
        StandIn.waitFor("the post", () -> "Riverside Camp in spring".equals(subject.getText().toString()));

        app.click(app.waitFor(ContentsSideFragment.class).getView().findViewById(R.id.iv_submenu));
        View bookmark = contents.getView().findViewById(R.id.iv_bookmark);
        // An add the server refuses, as for a post deleted meanwhile, leaves the post unmarked.
        store.update("UPDATE posts SET deleted = '1' WHERE seq = 11");
        app.click(bookmark);
        // The unknown-error popup must be closed with its neutral button before the next click.
        app.waitForPopup(R.string.PopupUnknownError).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        store.update("UPDATE posts SET deleted = '0' WHERE seq = 11");
        app.click(bookmark);
        // store.value returns text, so the count is compared as the string "1".
        StandIn.waitFor("the bookmark", () -> "1".equals(store.value("SELECT COUNT(*) FROM bookmarks WHERE user_seq = 2 AND post_seq = 11")));
        // Calling equals on the Integer side also copes with a null tag while the button has not
        // been updated.
        StandIn.waitFor("the bookmark button on", () -> Integer.valueOf(ContentsFragment.FLOATING_BUTTON_ENABLE_ON).equals(bookmark.getTag()));

        app.openMenu("My bookmarks");
        ListView list = (ListView) app.waitFor(ContentsBookmarkListFragment.class).getView().findViewById(R.id.lv_list);
        // Exactly one row, this post.
        StandIn.waitFor("the bookmark listed", () -> list.getChildCount() == 1);
        assertEquals("Riverside Camp in spring", ((TextView) list.getChildAt(0).findViewById(R.id.tv_subject)).getText().toString());

        longPress(app, list.getChildAt(0));
        ((AlertDialog) app.waitForDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The removal is checked on the whole bookmarks table, which has to end up empty.
        StandIn.waitFor("the bookmark removed", () -> "0".equals(store.value("SELECT COUNT(*) FROM bookmarks")));
        // An empty bookmark list is hidden with GONE rather than shown with zero rows.
        StandIn.waitFor("the list emptied", () -> list.getVisibility() == View.GONE);
    }

    /** A finger held on a view past the long-press time. */
    private static void longPress(AppDriver app, View view) {
        // The events go to the decor view, so they need window coordinates: the view's top-left in
        // the window plus half its size. For example, a 720x120 view at (0,300) gives (360,360).
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        View window = app.activity.getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holds the finger for the long-press timeout plus 200 ms, on both clocks, so the long
        // press triggers before the up event, which carries the current uptime.
        StandIn.pass(ViewConfiguration.getLongPressTimeout() + 200);
        window.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        app.idle();
    }
}
