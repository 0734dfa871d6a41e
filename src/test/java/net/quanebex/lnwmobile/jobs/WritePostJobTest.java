/*
 * Writes a Camp compass post through the editor and checks what reaches the server. Media answers
 * the app's MediaStore queries with the one path in its static picture field, so the app's own
 * picker lists the JPEG the test wrote. The camera is answered by writing a JPEG with GPS tags at
 * the output URI the app chose, which makes the app offer a place list. The saved post must then
 * have two fully received images, a static map in its HTML and a notification for another device.
 */
package net.quanebex.lnwmobile.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import net.quanebex.lnwmobile.AppDriver;
import net.quanebex.lnwmobile.AppTestRunner;
import net.quanebex.lnwmobile.R;
import net.quanebex.lnwmobile.StandIn;
import net.quanebex.lnwmobile.fragment.ContentsListFragment;
import net.quanebex.lnwmobile.fragment.ContentsReadFragment;
import net.quanebex.lnwmobile.fragment.ContentsWriteFragment;
import standin.Store;

/**
 * J9: a new Camp compass post with a picture from the picker and one from the camera, whose GPS
 * position offers a nearby place as a map card; an empty subject is refused first.
 */
@RunWith(AppTestRunner.class)
public class WritePostJobTest {
    /** Android's media provider, as far as the picker asks it: the pictures' files. */
    public static class Media extends ContentProvider {
        /**
         * Must be set before the provider is registered; every query returns it as the single row.
         */
        static String picture;

        @Override public boolean onCreate() { return true; }
        /**
         * Callers must ask for one column: the row holds only picture, and MatrixCursor rejects a
         * row whose length differs from the column count.
         */
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(new Object[] {picture});
            return cursor;
        }
        /**
         * Every URI is reported as JPEG; insert, delete and update change nothing.
         */
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    @Test
    public void aPostWithAPickedPictureACameraPhotoAndAPlaceReachesTheBoard() throws Exception {
        // Android keeps the public folders in the external storage, which the camera's FileProvider path names.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // A second device for user 3 gives the notification about the new post somewhere to go;
        // the last assertion reads it.
        StandIn.server().store().insert("INSERT INTO devices (device_id, user_seq) VALUES ('campers-phone', 3)");
        AppDriver app = AppDriver.create().storeSignIn("Planner", "4321").resume();
        app.toContents();
        app.openMenu("Camp compass");
        app.waitFor(ContentsListFragment.class);
        // The write button is pressed through the submenu once the board has enabled it.
        submenu(app, R.id.iv_write);
        ContentsWriteFragment editor = app.waitFor(ContentsWriteFragment.class);
        View screen = editor.getView();

        // Confirming with an empty subject must be refused before anything is filled in.
        app.click(screen.findViewById(R.id.tv_confirm));
        assertEquals(app.activity.getString(R.string.PopupInvalidInput),
                ((TextView) app.waitForDialog().findViewById(android.R.id.message)).getText().toString());

        ((TextView) screen.findViewById(R.id.et_subject)).setText("Lakeside pitches");
        ((TextView) screen.findViewById(R.id.et_content)).setText("Quiet and green.");

        Media.picture = jpeg(Environment.DIRECTORY_DCIM, "lake.jpg");
        // The provider is registered under the media authority after picture is set, so its first
        // query already sees the path.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        ShadowActivity.IntentForResult pick = insertImage(app, 1);
        // The picker activity is resolved from the app's intent and built for real, so its own
        // list and done button choose the picture; its result code and intent are then handed back
        // to the app.
        Activity picker = Robolectric.buildActivity(Class.forName(app.activity.getPackageManager()
                .resolveActivity(pick.intent, 0).activityInfo.name).asSubclass(Activity.class), new Intent(pick.intent)).setup().get();
        ListView pictures = (ListView) picker.findViewById(R.id.lv_images);
        pictures.setItemChecked(0, true);
        picker.findViewById(R.id.btn_done).performClick();
        shadowOf(app.activity).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        // Item 0 is Camera; the app must ask for an image capture with an output URI.
        ShadowActivity.IntentForResult camera = insertImage(app, 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo is written in Pictures under the output URI's last path segment, with latitude
        // and longitude as EXIF degree, minute and second rationals.
        jpeg(Environment.DIRECTORY_PICTURES, output.getLastPathSegment(), "37/1,34/1,12/100", "126/1,58/1,4152/100");
        shadowOf(app.activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        // The place list is an AlertDialog with a list view, shown after the photo's position is
        // read.
        StandIn.waitFor("the place list", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Riverside Cafe", ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getItem(0));
        // Picking the first place adds its map card to the post.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);

        // Confirming now asks once more, and the positive button sends the post.
        app.click(screen.findViewById(R.id.tv_confirm));
        ((AlertDialog) app.waitForDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Store store = StandIn.server().store();
        StandIn.waitFor("the post", () -> store.value("SELECT seq FROM posts WHERE subject = ?", "Lakeside pitches") != null);
        // The seq is read again with type and writer conditions, so the post must be type 5 and
        // written by user 2.
        int seq = Integer.parseInt(store.value("SELECT seq FROM posts WHERE subject = ? AND type = 5 AND writer_seq = 2", "Lakeside pitches"));
        waitForRead(app, seq, "Lakeside pitches");
        // Counts the post's images whose large URL matches a stored file received in full; both
        // pictures must qualify.
        assertEquals("2", store.value("SELECT COUNT(*) FROM post_images i JOIN files f ON i.url_large = CONCAT('file/', f.path)"
                + " WHERE i.post_seq = ? AND f.received = f.size", seq));
        assertTrue(store.value("SELECT body_html FROM posts WHERE seq = ?", seq).contains("staticmap?"));
        // The other device's CB1 notification value is 5|| followed by the post's seq, so post 42
        // gives 5||42.
        assertEquals("5||" + seq, store.value("SELECT val FROM notifications WHERE device_id = 'campers-phone' AND code = 'CB1'"));
    }

    /** The editor's insert-image button, then Camera (0) or Album (1): the activity the app then starts. */
    private static ShadowActivity.IntentForResult insertImage(AppDriver app, int item) {
        // Item indexes follow the dialog: 0 is Camera and 1 is Album.
        app.click(app.waitFor(ContentsWriteFragment.class).getView().findViewById(R.id.iv_insert_image));
        shadowOf((AlertDialog) app.waitForDialog()).clickOnItem(item);
        // Waits until the app has started an activity for a result, then takes that intent off the
        // queue.
        StandIn.waitFor("an activity for a result", () -> shadowOf(app.activity).peekNextStartedActivityForResult() != null);
        return shadowOf(app.activity).getNextStartedActivityForResult();
    }

    /** A small JPEG in a public folder, with a GPS position when given one. */
    private static String jpeg(String folder, String name, String... position) throws Exception {
        // The file goes into the public folder of the given type, and mkdirs creates that folder
        // on first use.
        File file = new File(Environment.getExternalStoragePublicDirectory(folder), name);
        file.getParentFile().mkdirs();
        // A blank 64 by 48 RGB image is encoded by ImageIO, so no Android encoder is needed.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
        // GPS tags are added only when a position is given, with the references fixed to north and
        // east.
        if (position.length > 0) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, position[0]);
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, position[1]);
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
            // saveAttributes rewrites the file with the new tags.
            exif.saveAttributes();
        }
        return file.getPath();
    }


    /** The read screen once it shows that post. */
    static void waitForRead(AppDriver app, int seq, String subject) {
        // Polls until the read fragment has a view, the expected postSeq argument and the subject
        // shown, so a read screen for another post does not pass.
        StandIn.waitFor("post " + seq, () -> {
            ContentsReadFragment read = app.waitFor(ContentsReadFragment.class);
            return read.getView() != null && read.getArguments().getInt("postSeq") == seq
                    && subject.contentEquals(((TextView) read.getView().findViewById(R.id.tv_subject)).getText());
        });
    }

    /** The floating submenu, then one of its buttons once the screen has enabled it. */
    static void submenu(AppDriver app, int button) {
        View view = app.activity.findViewById(R.id.layout_submenu).findViewById(button);
        // A view tag of 1 marks the button as enabled by the screen; only then is the submenu
        // opened and the button tapped.
        StandIn.waitFor("the button", () -> Integer.valueOf(1).equals(view.getTag()));
        app.click(app.activity.findViewById(R.id.iv_submenu));
        app.click(view);
    }
}
