/*
 * Seeds 30 extra notices and opens the board list. It flips page by page until the oldest, welcome
 * post shows. It then switches the menu to Q&A, clicks a post whose content shows as "***", and
 * expects the need-activate popup.
 */
package net.quanebex.lnwmobile.jobs;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;

import net.quanebex.lnwmobile.AppDriver;
import net.quanebex.lnwmobile.AppTestRunner;
import net.quanebex.lnwmobile.R;
import net.quanebex.lnwmobile.StandIn;
import net.quanebex.lnwmobile.fragment.ContentsListFragment;
import net.quanebex.lnwmobile.fragment.ContentsMenuListFragment;
import se.emilsjolander.flipview.FlipView;

/** J6: a board's list pages on to its oldest post; a post the user may not read asks for activation. */
@RunWith(AppTestRunner.class)
public class BoardListJobTest {

    /** A finger flicking the page up, to the next one. */
    private static void flick(AppDriver app, View view) {
        // All three events share down time t and are 20 ms apart. y falls from 80% to 50% to 20%
        // of the view's height, an upward flick; for a 1000 px view that is 800, 500, 200.
        // Coordinates are view-local because the events go straight to this view.
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, view.getHeight() * 0.8f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, view.getHeight() * 0.5f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, view.getHeight() * 0.2f, 0));
        app.idle();
    }

    private static String texts(FlipView flip) {
        // Only the first child is read. An empty string before any page exists just makes the
        // callers' contains checks fail, so waiting goes on.
        return flip.getChildCount() == 0 ? "" : AppDriver.texts(flip.getChildAt(0)).toString();
    }

    @Test
    public void theListPagesToItsOldestPostAndAHiddenPostAsksForActivation() {
        // The %02d day gives write dates one day apart for 1 to 30, so notice 30 is the latest and
        // is expected on the first page.
        for (int i = 1; i <= 30; i++) {
            StandIn.server().store().insert("INSERT INTO posts (type, lang, subject, summary, writer_seq, write_date) VALUES (?, ?, ?, ?, ?, ?)",
                    1, "en", "Notice number " + i, "Text " + i, 1, String.format("2026-06-%02d 10:00:00", i));
        }
        // Sets group_seq and root_seq to each row's own seq, only where group_seq is still null,
        // which covers the rows just inserted.
        StandIn.server().store().update("UPDATE posts SET group_seq = seq, root_seq = seq WHERE group_seq IS NULL");
        AppDriver app = AppDriver.launch();
        app.toContents();
        app.click(app.activity.findViewById(R.id.btn_toggle));

        FlipView flip = (FlipView) app.waitFor(ContentsListFragment.class).getView().findViewById(R.id.flip_contents);
        StandIn.waitFor("the first page", () -> texts(flip).contains("Notice number 30"));
        // Each check flicks once and lets 200 ms pass. The wait therefore keeps paging until the
        // welcome post shows, or fails after 20 s.
        StandIn.waitFor("the last page", () -> {
            flick(app, flip);
            StandIn.pass(200);
            return texts(flip).contains("Welcome to lnwmobile");
        });

        ViewGroup menu = (ViewGroup) app.waitFor(ContentsMenuListFragment.class).getView().findViewById(R.id.lv_menu);
        app.click(app.activity.findViewById(R.id.btn_toggle));
        StandIn.waitFor("the Q&A cell", () -> AppDriver.texts(menu).contains("Q&A"));
        // Clicks every child whose texts contain Q&A; the loop does not stop at the first.
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (AppDriver.texts(menu.getChildAt(i)).contains("Q&A")) {
                app.click(menu.getChildAt(i));
            }
        }
        StandIn.waitFor("the hidden question", () -> texts((FlipView) app.activity.findViewById(R.id.flip_contents)).contains("***"));
        ViewGroup page = (ViewGroup) ((FlipView) app.activity.findViewById(R.id.flip_contents)).getChildAt(0);
        // Clicks only the first post in the page whose content is exactly "***", then stops.
        for (int i = 0; i < page.getChildCount(); i++) {
            TextView content = (TextView) page.getChildAt(i).findViewById(R.id.tv_content);
            if ("***".equals(content.getText().toString())) {
                app.click(content);
                break;
            }
        }
        AlertDialog popup = (AlertDialog) app.waitForDialog();
        // The popup's message view must hold exactly the need-activate string.
        assertEquals(app.activity.getString(R.string.PopupNeedActivate),
                ((TextView) popup.findViewById(android.R.id.message)).getText().toString());
    }
}
