/*
 * Checks that the side menu lists every menu_items title outside container-top from the server's
 * store, that the Notice board opens by itself, that a refresh shows a newly inserted item, and
 * that the toggle closes the sliding side. menuTexts is the shared reader for each check: it
 * renders every adapter row past the list's headers and gathers their texts.
 */
package net.quanebex.lnwmobile.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

import net.quanebex.lnwmobile.AppDriver;
import net.quanebex.lnwmobile.AppTestRunner;
import net.quanebex.lnwmobile.R;
import net.quanebex.lnwmobile.StandIn;
import net.quanebex.lnwmobile.fragment.ContentsListFragment;
import net.quanebex.lnwmobile.fragment.ContentsMenuListFragment;
import net.quanebex.lnwmobile.widget.SlidingView;

/** J5: the side menu is the stand-in's configuration; it opens its first item, refreshes and closes. */
@RunWith(AppTestRunner.class)
public class SideMenuJobTest {

    private static List<String> menuTexts(ListView list) {
        List<String> texts = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // Starts after the header views, whose texts are not menu cells, and renders each row anew
        // with a null convert view.
        for (int i = list.getHeaderViewsCount(); i < adapter.getCount(); i++) {
            texts.addAll(AppDriver.texts(adapter.getView(i, null, list)));
        }
        return texts;
    }

    @Test
    public void theMenuComesFromTheConfigurationOpensItsFirstItemRefreshesAndCloses() {
        AppDriver app = AppDriver.launch();
        app.toContents();
        ListView menu = (ListView) app.waitFor(ContentsMenuListFragment.class).getView().findViewById(R.id.lv_menu);
        // One known title is awaited first, so the loop checks a filled menu rather than an empty
        // one.
        StandIn.waitFor("the menu cells", () -> menuTexts(menu).contains("Camp compass"));
        for (List<String> title : StandIn.server().store().table("SELECT title_en FROM menu_items WHERE container <> 'container-top'")) {
            assertTrue(title.get(0), menuTexts(menu).contains(title.get(0)));
        }

        app.waitFor(ContentsListFragment.class);
        // The title bar shows which board opened first.
        assertEquals("Notice", ((TextView) app.activity.findViewById(R.id.tv_title)).getText().toString());

        // A new container-menu row with type 3 and category 70000000 is added; after the refresh
        // its title Help desk must appear.
        StandIn.server().store().insert("INSERT INTO menu_items (container, type, category, title_en) VALUES (?, ?, ?, ?)",
                "container-menu", 3, "70000000", "Help desk");
        app.click(app.activity.findViewById(R.id.iv_refresh));
        StandIn.waitFor("the refreshed menu", () -> menuTexts(menu).contains("Help desk"));

        // The SlidingView is the menu frame's parent; it is expected to be open here and to close
        // on the toggle.
        SlidingView sliding = (SlidingView) app.activity.findViewById(R.id.frag_menu).getParent();
        StandIn.waitFor("the side to open", sliding::isSlideViewOpened);
        app.click(app.activity.findViewById(R.id.btn_toggle));
        StandIn.waitFor("the side to close", () -> !sliding.isSlideViewOpened());
        assertFalse(sliding.isSlideViewOpened());
    }
}
