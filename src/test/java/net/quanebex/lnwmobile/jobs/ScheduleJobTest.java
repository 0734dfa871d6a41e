/*
 * Signs in, opens My schedule and waits for three entries in its ListView, then clicks the
 * laid-out row whose texts contain "Bangkok trip". The read fragment must show that subject, and
 * its tv_shareduser must include "Camper".
 */
package net.quanebex.lnwmobile.jobs;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;

import net.quanebex.lnwmobile.AppDriver;
import net.quanebex.lnwmobile.AppTestRunner;
import net.quanebex.lnwmobile.R;
import net.quanebex.lnwmobile.StandIn;
import net.quanebex.lnwmobile.fragment.ContentsScheduleListFragment;
import net.quanebex.lnwmobile.fragment.ContentsScheduleReadFragment;

/** J21: my schedule lists my own and shared plans, and reads one with the users it is shared with. */
@RunWith(AppTestRunner.class)
public class ScheduleJobTest {
    @Test
    public void myScheduleListsAndReadsAPlanWithItsSharedUsers() {
        AppDriver app = AppDriver.create().storeSignIn("Planner", "4321").resume();
        app.toContents();
        app.openMenu("My schedule");

        ListView list = (ListView) app.waitFor(ContentsScheduleListFragment.class).getView().findViewById(R.id.lv_list);
        // getCount counts the adapter's items, while getChildCount in the loop below counts only
        // the rows laid out.
        StandIn.waitFor("the schedules", () -> list.getCount() == 3);
        StandIn.waitFor("the Bangkok trip", () -> AppDriver.texts(list).contains("Bangkok trip"));
        // Any row whose texts contain "Bangkok trip" is clicked, since the loop does not break;
        // the position passed is the child index i.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppDriver.texts(list.getChildAt(i)).contains("Bangkok trip")) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
            }
        }

        ContentsScheduleReadFragment read = app.waitFor(ContentsScheduleReadFragment.class);
        TextView shared = (TextView) read.getView().findViewById(R.id.tv_shareduser);
        // The shared users are polled by text because the field fills in after the fragment
        // appears; only the presence of "Camper" is checked.
        StandIn.waitFor("the shared users", () -> shared.getText().toString().contains("Camper"));
        assertEquals("Bangkok trip", ((TextView) read.getView().findViewById(R.id.tv_subject)).getText().toString());
    }
}
