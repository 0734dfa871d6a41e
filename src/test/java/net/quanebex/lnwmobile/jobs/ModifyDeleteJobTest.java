/*
 * Inserts a post with writer_seq 2 into the store, signs in as Planner, opens the post from the
 * Camp compass list and edits its subject in ContentsModifyFragment. The first confirm is sent
 * while the row is marked deleted, so an unknown-error popup follows and tv_confirm must become
 * enabled again. After the row is restored, the second confirm saves the new subject and body_html
 * stays as it was. Finally the delete submenu marks the row deleted and goes back to the list.
 */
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
import net.quanebex.lnwmobile.fragment.ContentsListFragment;
import net.quanebex.lnwmobile.fragment.ContentsModifyFragment;
import net.quanebex.lnwmobile.fragment.ContentsReadFragment;
import standin.Store;

/** J11: Planner changes the subject of a Camp compass post of theirs, trying again after a refusal, then deletes it. */
@RunWith(AppTestRunner.class)
public class ModifyDeleteJobTest {
    @Test
    public void myPostIsModifiedThenDeleted() {
        Store store = StandIn.server().store();
        // insert returns the new row's seq, which the later updates, queries and waitForRead calls
        // all use.
        int seq = store.insert("INSERT INTO posts (type, lang, subject, body_html, summary, writer_seq, write_date) VALUES (5, 'en', ?, ?, ?, 2, ?)",
                "Hill camp", "<p>Windy at night.</p>", "Windy at night.", Store.now());
        // group_seq and root_seq are set to the post's own seq after the insert, because seq is
        // not known until the row exists.
        store.update("UPDATE posts SET group_seq = seq, root_seq = seq WHERE seq = ?", seq);
        AppDriver app = AppDriver.create().storeSignIn("Planner", "4321").resume();
        app.toContents();
        app.openMenu("Camp compass");
        ReadJobTest.openFromList(app, "Hill camp");
        WritePostJobTest.waitForRead(app, seq, "Hill camp");

        WritePostJobTest.submenu(app, R.id.iv_modify);
        AlertDialog warning = (AlertDialog) app.waitForDialog();
        // The text is read from android.R.id.message, the message view of an AlertDialog; the
        // neutral button is then clicked before the editor is awaited.
        assertEquals(app.activity.getString(R.string.PopupWarningLowQualityModify),
                ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
        warning.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        View editor = app.waitFor(ContentsModifyFragment.class).getView();
        // layout_loading turns GONE once the editor holds the post, so et_content is read only
        // after that.
        StandIn.waitFor("the post's editor XML", () -> editor.findViewById(R.id.layout_loading).getVisibility() == View.GONE);
        assertEquals("Windy at night.", ((TextView) editor.findViewById(R.id.et_content)).getText().toString());
        ((TextView) editor.findViewById(R.id.et_subject)).setText("Hill camp, sheltered");
        // A change the server refuses leaves the editor ready for another try.
        store.update("UPDATE posts SET deleted = '1' WHERE seq = ?", seq);
        // This confirm, and the positive button of the dialog that follows, reach the server while
        // deleted = '1'.
        app.click(editor.findViewById(R.id.tv_confirm));
        ((AlertDialog) app.waitForDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // waitForPopup picks the popup by its PopupUnknownError text; dismissing it with the
        // neutral button is followed by the wait for tv_confirm to become enabled again.
        app.waitForPopup(R.string.PopupUnknownError).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        StandIn.waitFor("the editor to be ready again", editor.findViewById(R.id.tv_confirm)::isEnabled);
        // Setting deleted = '0' before the second confirm lets the same edit go through.
        store.update("UPDATE posts SET deleted = '0' WHERE seq = ?", seq);
        app.click(editor.findViewById(R.id.tv_confirm));
        ((AlertDialog) app.waitForDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        WritePostJobTest.waitForRead(app, seq, "Hill camp, sheltered");
        // Only the subject was changed in the editor, and the stored body_html still holds the
        // original HTML.
        assertEquals("<p>Windy at night.</p>", store.value("SELECT body_html FROM posts WHERE seq = ?", seq));

        WritePostJobTest.submenu(app, R.id.iv_delete);
        ((AlertDialog) app.waitForDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both conditions must hold: the read fragment is gone and the list fragment is shown.
        StandIn.waitFor("the list", () -> !app.shows(ContentsReadFragment.class) && app.shows(ContentsListFragment.class));
        // The row is still there with deleted = '1', so deleting marks the row rather than
        // removing it.
        assertEquals("1", store.value("SELECT deleted FROM posts WHERE seq = ?", seq));
    }
}
