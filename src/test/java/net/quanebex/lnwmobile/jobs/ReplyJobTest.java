/*
 * Registers a device "campers-phone" for user_seq 3, signs in and replies to a Report post through
 * the reply submenu, where the editor must prefill "RE: " plus the subject and the original text.
 * After confirming, the store must hold the reply under post 12, a BB1 notification for that
 * device whose val is "4||" plus the reply's seq, and a ticket from sender 2 to receiver 3. The
 * notification is then moved to HostApplication.DEVICE and opened from the message bar, which must
 * bring the pager back to the reply's depth and read the reply again.
 */
package net.quanebex.lnwmobile.jobs;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;

import net.quanebex.lnwmobile.AppDriver;
import net.quanebex.lnwmobile.AppTestRunner;
import net.quanebex.lnwmobile.HostApplication;
import net.quanebex.lnwmobile.R;
import net.quanebex.lnwmobile.StandIn;
import net.quanebex.lnwmobile.fragment.ContentsMessageBarFragment;
import net.quanebex.lnwmobile.fragment.ContentsReadFragment;
import net.quanebex.lnwmobile.fragment.ContentsWriteFragment;
import net.quanebex.lnwmobile.fragment.NotificationFragment;
import standin.Store;

/** J10: a reply to Camper's report, prefilled from the post; Camper gets a ticket and a push that opens the reply. */
@RunWith(AppTestRunner.class)
public class ReplyJobTest {
    @Test
    public void aReplyToSomeoneElsesReportTellsItsWriter() {
        Store store = StandIn.server().store();
        // This row ties "campers-phone" to user_seq 3, and the notification for the reply is later
        // looked up by that device_id.
        store.insert("INSERT INTO devices (device_id, user_seq) VALUES ('campers-phone', 3)");
        AppDriver app = AppDriver.create().storeSignIn("Planner", "4321").resume();
        app.toContents();
        app.openMenu("Report");
        ReadJobTest.openFromList(app, "A broken link on the camp page");
        app.waitFor(ContentsReadFragment.class);
        WritePostJobTest.submenu(app, R.id.iv_reply);

        View editor = app.waitFor(ContentsWriteFragment.class).getView();
        TextView subject = (TextView) editor.findViewById(R.id.et_subject);
        // Subject and content are read only once layout_loading is GONE, when the prefill has
        // arrived.
        StandIn.waitFor("the prefill", () -> editor.findViewById(R.id.layout_loading).getVisibility() == View.GONE);
        assertEquals("RE: A broken link on the camp page", subject.getText().toString());
        assertEquals("The map link of Riverside Camp opens nothing.",
                ((TextView) editor.findViewById(R.id.et_content)).getText().toString().trim());
        ((TextView) editor.findViewById(R.id.et_content)).append("\nFixed now, thanks.");
        app.click(editor.findViewById(R.id.tv_confirm));
        ((AlertDialog) app.waitForDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The wait accepts any reply by writer 2 under post 12, while the next query also requires
        // type 4 and returns the seq as a string.
        StandIn.waitFor("the reply", () -> store.value("SELECT seq FROM posts WHERE parent_seq = 12 AND root_seq = 12 AND writer_seq = 2") != null);
        String seq = store.value("SELECT seq FROM posts WHERE parent_seq = 12 AND root_seq = 12 AND type = 4 AND writer_seq = 2");
        WritePostJobTest.waitForRead(app, Integer.parseInt(seq), "RE: A broken link on the camp page");
        StandIn.waitFor("the push", () -> store.value("SELECT val FROM notifications WHERE device_id = 'campers-phone' AND code = 'BB1'") != null);
        // val joins 4 and the reply's seq with ||; for example, seq 31 gives "4||31".
        assertEquals("4||" + seq, store.value("SELECT val FROM notifications WHERE device_id = 'campers-phone' AND code = 'BB1'"));
        assertEquals("noti_reply_message", store.value("SELECT info_code FROM tickets WHERE receiver_seq = 3 AND sender_seq = 2"));

        // Camper's notification, opened from the notification list as on his phone, reads the reply.
        store.update("UPDATE notifications SET device_id = ? WHERE device_id = 'campers-phone'", HostApplication.DEVICE);
        // The pager's current item marks the depth of the reply's read; going back must lower it,
        // and opening the notification must raise it to the same value again.
        ViewPager depths = (ViewPager) app.activity.findViewById(R.id.vf_pager);
        int depth = depths.getCurrentItem();
        // Stepping back first means the read opened by the notification is detected by the depth
        // coming back.
        app.activity.onBackPressed();
        StandIn.waitFor("a step back from the reply", () -> depths.getCurrentItem() < depth);
        app.click(app.waitFor(ContentsMessageBarFragment.class).getView().findViewById(R.id.tv_notification));
        ListView list = (ListView) app.waitFor(NotificationFragment.class).getView().findViewById(R.id.lv_list);
        // The moved notification is expected as the list's single row.
        StandIn.waitFor("the notification", () -> list.getChildCount() == 1);
        list.performItemClick(list.getChildAt(0), 0, 0);
        StandIn.waitFor("a read again", () -> depths.getCurrentItem() == depth);
        WritePostJobTest.waitForRead(app, Integer.parseInt(seq), "RE: A broken link on the camp page");
    }
}
