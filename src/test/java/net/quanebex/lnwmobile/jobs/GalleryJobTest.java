/*
 * Opens the Gallery menu and switches the list with btn_toggle. It then taps the tile on the first
 * flip page whose texts include "Three days in Chiang Mai". The large picture fragment must get a
 * drawable, and its tv_gopost link must open the read fragment with that same subject. Every step
 * polls with StandIn.waitFor before acting, because each view is filled in only after its request
 * is answered.
 */
package net.quanebex.lnwmobile.jobs;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;

import net.quanebex.lnwmobile.AppDriver;
import net.quanebex.lnwmobile.AppTestRunner;
import net.quanebex.lnwmobile.R;
import net.quanebex.lnwmobile.StandIn;
import net.quanebex.lnwmobile.fragment.ContentsGalleryListFragment;
import net.quanebex.lnwmobile.fragment.ContentsGalleryReadFragment;
import net.quanebex.lnwmobile.fragment.ContentsReadFragment;

/** J23: the gallery shows the pictures of posts; one opens large and leads to its post. */
@RunWith(AppTestRunner.class)
public class GalleryJobTest {
    @Test
    public void aPictureOfTheGalleryOpensAndLeadsToItsPost() {
        AppDriver app = AppDriver.launch();
        app.toContents();
        app.openMenu("Gallery");
        app.click(app.activity.findViewById(R.id.btn_toggle));

        ViewGroup flip = (ViewGroup) app.waitFor(ContentsGalleryListFragment.class).getView().findViewById(R.id.flip_contents);
        // Requires both a child and the subject text, so the scan below runs only once the tile
        // exists; the scan itself looks only at the first page, flip.getChildAt(0).
        StandIn.waitFor("the pictures", () -> flip.getChildCount() > 0 && AppDriver.texts(flip).contains("Three days in Chiang Mai"));
        ViewGroup page = (ViewGroup) flip.getChildAt(0);
        // Clicks the first child whose texts contain the subject, then breaks so that no second
        // tile is clicked.
        for (int i = 0; i < page.getChildCount(); i++) {
            if (AppDriver.texts(page.getChildAt(i)).contains("Three days in Chiang Mai")) {
                app.click(page.getChildAt(i));
                break;
            }
        }

        ContentsGalleryReadFragment picture = app.waitFor(ContentsGalleryReadFragment.class);
        ImageView image = (ImageView) picture.getView().findViewById(R.id.iv_image);
        // The picture arrives after the fragment is shown, so the drawable is polled before
        // tv_gopost is tapped.
        StandIn.waitFor("the picture", () -> image.getDrawable() != null);
        app.click(picture.getView().findViewById(R.id.tv_gopost));

        ContentsReadFragment post = app.waitFor(ContentsReadFragment.class);
        TextView subject = (TextView) post.getView().findViewById(R.id.tv_subject);
        // The subject stays empty until the post is answered, and waiting for any text keeps
        // assertEquals from comparing an empty string.
        StandIn.waitFor("the post", () -> subject.getText().length() > 0);
        assertEquals("Three days in Chiang Mai", subject.getText().toString());
    }
}
