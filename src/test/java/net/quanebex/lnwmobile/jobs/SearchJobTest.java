package net.quanebex.lnwmobile.jobs;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

import net.quanebex.lnwmobile.AppDriver;
import net.quanebex.lnwmobile.AppTestRunner;
import net.quanebex.lnwmobile.R;
import net.quanebex.lnwmobile.StandIn;
import net.quanebex.lnwmobile.fragment.ContentsReadFragment;
import net.quanebex.lnwmobile.fragment.ContentsSearchListFragment;
import net.quanebex.lnwmobile.fragment.ContentsSideFragment;

/** J18: a keyword searches four boards, a section's header shows that board alone, an item opens its post; a blank keyword is refused. */
@RunWith(AppTestRunner.class)
public class SearchJobTest {
    @Test
    public void aKeywordSearchesFourBoardsAndOneBoardAloneAndOpensAPost() {
        AppDriver app = AppDriver.create().storeSignIn("Planner", "4321").resume();
        app.toContents();
        View side = app.waitFor(ContentsSideFragment.class).getView();
        EditText keyword = (EditText) side.findViewById(R.id.et_keyword);

        keyword.setText("  ");
        app.click(side.findViewById(R.id.iv_search));
        AlertDialog refused = (AlertDialog) app.waitForDialog();
        assertEquals(app.activity.getString(R.string.PopupNoHaveSearchText), ((TextView) refused.findViewById(android.R.id.message)).getText().toString());
        refused.dismiss();

        // The list's adapter counts the model that the answers fill before the list is told, and a layout in
        // between throws; so the answers come, as from a remote server, after the list's first frame, and the
        // header's tap after the thumbnails have loaded.
        keyword.setText("the");
        StandIn.server().hold(true);
        app.click(side.findViewById(R.id.iv_search));
        ListView list = (ListView) app.waitFor(ContentsSearchListFragment.class).getView().findViewById(R.id.lv_search);
        StandIn.server().hold(false);
        StandIn.waitFor("the results", () -> list.getVisibility() == View.VISIBLE);
        StandIn.pass(1000);
        assertEquals(Arrays.asList("Travel information(1)", "Three days in Chiang Mai", "Camp compass(1)", "Riverside Camp in spring",
                "Q&A(1)", "Read this before you ask", "FAQ(1)", "How do I activate the app?"), rows(list));

        list.performItemClick(null, 7, 7);
        StandIn.waitFor("the FAQ alone", () -> rows(list).equals(Arrays.asList("How do I activate the app?")));
        list.performItemClick(null, 1, 1);
        TextView subject = (TextView) app.waitFor(ContentsReadFragment.class).getView().findViewById(R.id.tv_subject);
        StandIn.waitFor("the post", () -> "How do I activate the app?".equals(subject.getText().toString()));
    }

    /** Each row under the list's blank header: a section's title or a post's subject. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView title = (TextView) row.findViewById(R.id.tv_section);
            rows.add((title != null ? title : (TextView) row.findViewById(R.id.tv_subject)).getText().toString());
        }
        return rows;
    }
}
