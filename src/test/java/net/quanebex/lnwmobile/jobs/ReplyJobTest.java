package net.quanebex.lnwmobile.jobs;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;

import net.quanebex.lnwmobile.AppDriver;
import net.quanebex.lnwmobile.AppTestRunner;
import net.quanebex.lnwmobile.R;
import net.quanebex.lnwmobile.StandIn;
import net.quanebex.lnwmobile.fragment.ContentsReadFragment;
import net.quanebex.lnwmobile.fragment.ContentsWriteFragment;
import standin.Store;

/** J10: a reply to Camper's report, prefilled from the post; Camper gets a ticket and a push. */
@RunWith(AppTestRunner.class)
public class ReplyJobTest {
    @Test
    public void aReplyToSomeoneElsesReportTellsItsWriter() {
        Store store = StandIn.server().store();
        store.insert("INSERT INTO devices (device_id, user_seq) VALUES ('campers-phone', 3)");
        AppDriver app = AppDriver.create().storeSignIn("Planner", "4321").resume();
        app.toContents();
        app.openMenu("Report");
        ReadJobTest.openFromList(app, "A broken link on the camp page");
        app.waitFor(ContentsReadFragment.class);
        WritePostJobTest.submenu(app, R.id.iv_reply);

        View editor = app.waitFor(ContentsWriteFragment.class).getView();
        TextView subject = (TextView) editor.findViewById(R.id.et_subject);
        StandIn.waitFor("the prefill", () -> editor.findViewById(R.id.layout_loading).getVisibility() == View.GONE);
        assertEquals("RE: A broken link on the camp page", subject.getText().toString());
        assertEquals("The map link of Riverside Camp opens nothing.",
                ((TextView) editor.findViewById(R.id.et_content)).getText().toString().trim());
        ((TextView) editor.findViewById(R.id.et_content)).append("\nFixed now, thanks.");
        app.click(editor.findViewById(R.id.tv_confirm));
        ((AlertDialog) app.waitForDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        StandIn.waitFor("the reply", () -> store.value("SELECT seq FROM posts WHERE parent_seq = 12 AND root_seq = 12 AND writer_seq = 2") != null);
        String seq = store.value("SELECT seq FROM posts WHERE parent_seq = 12 AND root_seq = 12 AND type = 4 AND writer_seq = 2");
        WritePostJobTest.waitForRead(app, Integer.parseInt(seq), "RE: A broken link on the camp page");
        StandIn.waitFor("the push", () -> store.value("SELECT val FROM notifications WHERE device_id = 'campers-phone' AND code = 'BB2'") != null);
        assertEquals("4||" + seq, store.value("SELECT val FROM notifications WHERE device_id = 'campers-phone' AND code = 'BB2'"));
        assertEquals("noti_reply_message", store.value("SELECT info_code FROM tickets WHERE receiver_seq = 3 AND sender_seq = 2"));
    }
}
