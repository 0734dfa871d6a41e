/*
 * Inserts a message row for receiver 2 from sender 3, then opens Messages as a signed-in user,
 * reads that message and checks that the server stamped its read_date. The int returned by insert
 * is used as the ticket's seq in the later query.
 */
package net.quanebex.lnwmobile.jobs;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;

import net.quanebex.lnwmobile.AppDriver;
import net.quanebex.lnwmobile.AppTestRunner;
import net.quanebex.lnwmobile.R;
import net.quanebex.lnwmobile.StandIn;
import net.quanebex.lnwmobile.fragment.ContentsTicketListFragment;
import net.quanebex.lnwmobile.fragment.ContentsTicketReadFragment;

/** J22: a message to me is listed, read, and marked read on the stand-in. */
@RunWith(AppTestRunner.class)
public class TicketJobTest {
    @Test
    public void aMessageIsListedReadAndMarkedRead() {
        int ticket = StandIn.server().store().insert("INSERT INTO tickets (receiver_seq, sender_seq, info_code, content, write_date)"
                + " VALUES (?, ?, ?, ?, ?)", 2, 3, "noti_ca_message", "<p>Camper commented on your post.</p>", "2026-12-01 10:00:00");
        AppDriver app = AppDriver.create().storeSignIn("Planner", "4321").resume();
        app.toContents();
        app.openMenu("Messages");

        ListView list = (ListView) app.waitFor(ContentsTicketListFragment.class).getView().findViewById(R.id.lv_list);
        // Exactly one row is expected, holding the message text.
        StandIn.waitFor("the message", () -> list.getChildCount() == 1 && AppDriver.texts(list).toString().contains("Camper commented"));
        // The click passes the first child, its position and its item id, as a real tap would.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));

        app.waitFor(ContentsTicketReadFragment.class);
        // A non-empty read_date shows the app reported the read.
        StandIn.waitFor("the read mark", () -> !StandIn.server().store().value("SELECT read_date FROM tickets WHERE seq = ?", ticket).isEmpty());
        StandIn.waitFor("the sender", () -> AppDriver.texts(app.activity.getWindow().getDecorView()).contains("Camper"));
    }
}
