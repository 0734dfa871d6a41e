/*
 * Seeds three notifications for HostApplication.DEVICE with rising datetimes, signs in and waits
 * for the message bar count to read 3. The list opened from the count must show BB1 first. The CB1
 * row is swiped away and the BB1 row is opened to its post, and both removals must reach the
 * store. After 11 s of advanced time no popup may be showing. The list is then reopened with one
 * row and cleared, which must leave no notification for any device of user_seq 2.
 */
package net.quanebex.lnwmobile.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import net.quanebex.lnwmobile.AppDriver;
import net.quanebex.lnwmobile.AppTestRunner;
import net.quanebex.lnwmobile.HostApplication;
import net.quanebex.lnwmobile.R;
import net.quanebex.lnwmobile.StandIn;
import net.quanebex.lnwmobile.fragment.ContentsMessageBarFragment;
import net.quanebex.lnwmobile.fragment.ContentsReadFragment;
import net.quanebex.lnwmobile.fragment.NotificationFragment;
import standin.Store;

/** J17: the message bar's count opens the notifications; one is swiped away, one opened (to its post), the rest cleared. */
@RunWith(AppTestRunner.class)
public class NotificationListJobTest {
    @Test
    public void notificationsAreSwipedAwayOpenedAndCleared() {
        Store store = StandIn.server().store();
        // Each row holds a message, a code and a val; datetime is 1700000000 plus the index, so
        // BB1 at index 2 is the newest and AA1 the oldest.
        String[][] rows = {{"Old news", "AA1", ""}, {"New post on Travel information", "CB1", "06||8"}, {"Riverside Camp has a reply", "BB1", "05||11"}};
        for (int i = 0; i < rows.length; i++) {
            store.insert("INSERT INTO notifications (device_id, message, datetime, code, val) VALUES (?, ?, ?, ?, ?)", HostApplication.DEVICE, rows[i][0], 1700000000 + i, rows[i][1], rows[i][2]);
        }
        AppDriver app = AppDriver.create().storeSignIn("Planner", "4321").resume();
        app.toContents();
        TextView count = (TextView) app.waitFor(ContentsMessageBarFragment.class).getView().findViewById(R.id.tv_notification);
        StandIn.waitFor("the count", () -> "3".equals(count.getText().toString()));

        app.click(count);
        ListView list = (ListView) app.waitFor(NotificationFragment.class).getView().findViewById(R.id.lv_list);
        StandIn.waitFor("the list", () -> list.getChildCount() == 3);
        // Index 1 of the row's texts holds the message; row 0 is BB1, the newest.
        assertEquals("Riverside Camp has a reply", AppDriver.texts(list.getChildAt(0)).get(1));

        // Row 1 is the CB1 entry, which the following wait expects to be gone from the store.
        swipe(app, list.getChildAt(1));
        StandIn.waitFor("the swiped one removed", () -> "0".equals(store.value("SELECT COUNT(*) FROM notifications WHERE code = 'CB1'")));
        StandIn.waitFor("the list without it", () -> list.getChildCount() == 2);

        // Position 0 is still the BB1 row, and its post is expected to be "Riverside Camp in
        // spring".
        list.performItemClick(list.getChildAt(0), 0, 0);
        ContentsReadFragment read = app.waitFor(ContentsReadFragment.class);
        StandIn.waitFor("the post", () -> "Riverside Camp in spring".equals(((TextView) read.getView().findViewById(R.id.tv_subject)).getText().toString()));
        StandIn.waitFor("the opened one removed", () -> "0".equals(store.value("SELECT COUNT(*) FROM notifications WHERE code = 'BB1'")));
        StandIn.pass(11000); // past the requests' 10 s timeout, which a removal whose answer was not passed on would reach
        Dialog popup = ShadowDialog.getLatestDialog();
        // getLatestDialog can return a dialog that has already been dismissed, so isShowing is
        // checked as well.
        assertFalse("a popup once the removals were answered", popup != null && popup.isShowing());

        app.click(count);
        View rest = app.waitFor(NotificationFragment.class).getView();
        // After the two removals, only the AA1 row is expected.
        StandIn.waitFor("the one left", () -> ((ListView) rest.findViewById(R.id.lv_list)).getChildCount() == 1);
        app.click(rest.findViewById(R.id.iv_clear));
        StandIn.waitFor("the contents again", () -> !app.shows(NotificationFragment.class));
        // The count joins devices to notifications, so it covers every device of user_seq 2, not
        // only HostApplication.DEVICE.
        StandIn.waitFor("the rest cleared", () -> "0".equals(store.value("SELECT COUNT(*) FROM notifications n"
                + " JOIN devices d ON d.device_id = n.device_id WHERE d.user_seq = 2")));
    }

    /** A finger's swipe across a row, from its left edge to past the list's middle. */
    private static void swipe(AppDriver app, View row) {
        int[] at = new int[2];
        row.getLocationInWindow(at);
        // getLocationInWindow gives window coordinates, matching events sent to the decor view; y
        // is the row's vertical middle.
        float y = at[1] + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        View window = app.activity.getWindow().getDecorView();
        // Sending the events through the decor view lets them reach the list as a finger's touches
        // would, from the window down.
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + 10, y, 0));
        // Five moves, 40 ms apart, each a sixth of the row's width further on: for a 600-pixel row
        // at x 0 they go to 110, 210 and on to 510, and the up event lands at 10 + 600 * 5 / 6 =
        // 510 as well.
        for (int i = 1; i <= 5; i++) {
            window.dispatchTouchEvent(MotionEvent.obtain(t, t + 40 * i, MotionEvent.ACTION_MOVE, at[0] + 10 + i * row.getWidth() / 6f, y, 0));
        }
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 240, MotionEvent.ACTION_UP, at[0] + 10 + row.getWidth() * 5 / 6f, y, 0));
        // Advances the clock by 300 ms after the up event at t + 240, before the caller starts
        // polling.
        StandIn.pass(300);
    }
}
