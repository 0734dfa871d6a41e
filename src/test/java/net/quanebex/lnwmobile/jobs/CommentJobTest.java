/*
 * Runs one long comment flow on a camp compass post. The editor refuses an empty comment and caps
 * input at 250 characters; an @ opens a nickname list whose pick becomes a mention, and a rating
 * is set before posting. The comment's row, tickets and push notifications are then checked in the
 * server's store, and the comment is edited and soft-deleted. text() finds a view by exact text,
 * and message() waits for a showing popup and reads it.
 */
package net.quanebex.lnwmobile.jobs;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import net.quanebex.lnwmobile.AppDriver;
import net.quanebex.lnwmobile.AppTestRunner;
import net.quanebex.lnwmobile.R;
import net.quanebex.lnwmobile.StandIn;
import net.quanebex.lnwmobile.fragment.ContentsCommentEditorFragment;
import net.quanebex.lnwmobile.fragment.ContentsCommentListFragment;
import net.quanebex.lnwmobile.fragment.ContentsFragment;
import net.quanebex.lnwmobile.fragment.ContentsListFragment;
import net.quanebex.lnwmobile.fragment.ContentsReadFragment;
import net.quanebex.lnwmobile.fragment.ContentsSideFragment;

/** J12: a rated comment with an @mention on a camp compass post, then changed and deleted. */
@RunWith(AppTestRunner.class)
public class CommentJobTest {
    @Test
    public void aRatedCommentWithAMentionIsWrittenChangedAndDeleted() {
        // The post's writer (WebWriter) and the mentioned commenter (Camper) each have a device for pushes.
        StandIn.server().store().update("INSERT INTO devices (device_id, user_seq) VALUES ('web-phone', 1), ('camp-phone', 3)");
        // The signed-in user is writer_seq 2 in the queries below, and the post is seq 11.
        AppDriver app = AppDriver.create().storeSignIn("Planner", "4321").resume();
        ContentsFragment contents = app.toContents();
        app.openMenu("Camp compass");
        View list = app.waitFor(ContentsListFragment.class).getView();
        StandIn.waitFor("the post in the list", () -> text(list, "Riverside Camp in spring") != null);
        app.click(text(list, "Riverside Camp in spring"));
        app.waitFor(ContentsReadFragment.class);
        View comments = app.waitFor(ContentsCommentListFragment.class).getView();
        StandIn.waitFor("Camper's comment", () -> text(comments, "Quiet at night, clean kitchen.") != null);

        app.click(app.waitFor(ContentsSideFragment.class).getView().findViewById(R.id.iv_submenu));
        app.click(contents.getView().findViewById(R.id.iv_comment));
        View editor = app.waitFor(ContentsCommentEditorFragment.class).getView();
        // Confirming with nothing typed must show the invalid-input popup, which is closed with
        // its neutral button.
        app.click(editor.findViewById(R.id.btn_confirm));
        assertEquals(app.activity.getString(R.string.PopupInvalidInput), message());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();

        EditText text = (EditText) editor.findViewById(R.id.et_content);
        // new char[260] is all '\0', so the replace gives 260 letters. The field keeps only 250,
        // and the counter reads 250/250.
        text.setText(new String(new char[260]).replace('\0', 'a'));
        assertEquals(250, text.length());
        assertEquals("250/250", ((TextView) editor.findViewById(R.id.tv_count)).getText().toString());
        text.setText("@");
        // A lone "@" must show the autocomplete layout with nicknames.
        StandIn.waitFor("the nicknames", () -> editor.findViewById(R.id.layout_autocomplete).getVisibility() == View.VISIBLE);
        // Clicks the parent of the nickname's text view, the whole row.
        app.click((View) text(editor.findViewById(R.id.layout_user_list), "Camper").getParent());
        // The expected "@Camper see you there" shows that the pick fills the field with the
        // mention plus a trailing space, so the appended words follow it.
        text.append("see you there");
        app.tap(editor.findViewById(R.id.rb_point));
        app.click(editor.findViewById(R.id.btn_confirm));
        // The test's single tap on the rating bar is expected, by the next check, to be stored as
        // point 3.
        StandIn.waitFor("the comment", () -> text(comments, "@Camper see you there") != null);

        assertEquals(Arrays.asList("@Camper see you there", "3"), StandIn.server().store().row(
                "SELECT text, point FROM comments WHERE writer_seq = 2 AND deleted = '0' AND post_seq = 11"));
        // The notifications can land after the comment shows, so the test waits for both before
        // reading tickets.
        StandIn.waitFor("the tickets and pushes", () -> StandIn.server().store().table("SELECT * FROM notifications").size() == 2);
        // Each receiver gets one ticket: user 1, the post's writer, gets noti_ca_message, and user
        // 3, the mentioned user, gets noti_cm_message. Through the devices inserted above, the
        // writer's device gets code BB4 and the mentioned user's device gets BB5.
        assertEquals(Arrays.asList(Arrays.asList("1", "noti_ca_message"), Arrays.asList("3", "noti_cm_message")),
                StandIn.server().store().table("SELECT receiver_seq, info_code FROM tickets WHERE sender_seq = 2 ORDER BY receiver_seq"));
        assertEquals(Arrays.asList(Arrays.asList("camp-phone", "BB5"), Arrays.asList("web-phone", "BB4")),
                StandIn.server().store().table("SELECT device_id, code FROM notifications ORDER BY device_id"));

        // Two parents up from the text is the comment's row, which holds the edit and delete
        // buttons.
        View mine = (View) text(comments, "@Camper see you there").getParent().getParent();
        app.click(mine.findViewById(R.id.iv_edit));
        View modifier = app.waitFor(ContentsCommentEditorFragment.class).getView();
        EditText changed = (EditText) modifier.findViewById(R.id.et_content);
        // The editor loads the old text first; replacing it earlier could be overwritten by that
        // load.
        StandIn.waitFor("the comment to change", () -> changed.getText().toString().equals("@Camper see you there"));
        changed.setText("@Camper see you at noon");
        app.click(modifier.findViewById(R.id.btn_confirm));
        StandIn.waitFor("the changed comment", () -> text(comments, "@Camper see you at noon") != null);
        // A bare lookup by writer_seq is enough, since this user has only this one comment so far.
        assertEquals("@Camper see you at noon", StandIn.server().store().value("SELECT text FROM comments WHERE writer_seq = 2"));

        app.click(((View) text(comments, "@Camper see you at noon").getParent().getParent()).findViewById(R.id.iv_delete));
        // The popup quotes a shortened comment: the 23-character text keeps its first 16
        // characters, "@Camper see you ", followed by "...".
        assertEquals(app.activity.getString(R.string.PopupCommentDelete, "@Camper see you ..."), message());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.waitFor("the comment to go", () -> text(comments, "@Camper see you at noon") == null);
        // Deleting keeps the row and only sets deleted to '1'.
        assertEquals("1", StandIn.server().store().value("SELECT deleted FROM comments WHERE writer_seq = 2"));

        // A mention typed at the very end, with no space after it, reaches its user too.
        app.click(app.waitFor(ContentsSideFragment.class).getView().findViewById(R.id.iv_submenu));
        app.click(contents.getView().findViewById(R.id.iv_comment));
        View last = app.waitFor(ContentsCommentEditorFragment.class).getView();
        ((EditText) last.findViewById(R.id.et_content)).setText("see you @Camper");
        app.tap(last.findViewById(R.id.rb_point));
        app.click(last.findViewById(R.id.btn_confirm));
        // A count of 2 means one BB5 push from the first comment and one from this trailing
        // mention.
        StandIn.waitFor("the push for the last mention", () -> "2".equals(StandIn.server().store().value(
                "SELECT COUNT(*) FROM notifications WHERE device_id = 'camp-phone' AND code = 'BB5'")));
    }

    private static String message() {
        // Waits until the latest dialog exists and is showing, then reads its standard message
        // view.
        StandIn.waitFor("a popup", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }


    /** The text view showing exactly that text, or null. */
    private static TextView text(View view, String text) {
        // Searches depth first in child order and returns the first view whose text is exactly
        // equal. Null when none match lets callers wait for a text to disappear.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = text(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
