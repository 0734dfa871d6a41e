/*
 * Opens "Maintenance on Sunday" from the toggled list and waits until its WebView has been given
 * HTML that contains an img tag. It takes the first img's data-src and passes it to the page
 * bridge's onImageClickListener by reflection, as a tap inside the page would. The full-screen
 * fragment must then show a BitmapDrawable 240 pixels wide, and its close button must remove the
 * fragment.
 */
package net.quanebex.lnwmobile.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebView;
import android.widget.ImageView;

import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;

import net.quanebex.lnwmobile.AppDriver;
import net.quanebex.lnwmobile.AppTestRunner;
import net.quanebex.lnwmobile.R;
import net.quanebex.lnwmobile.StandIn;
import net.quanebex.lnwmobile.fragment.ContentsReadFragment;
import net.quanebex.lnwmobile.fragment.ImageViewFragment;

/** J8: an image tapped in a post opens full screen, downloaded from the stand-in, and closes again. */
@RunWith(AppTestRunner.class)
public class ImageViewJobTest {
    @Test
    public void anImageOfAPostOpensFullScreenAndCloses() throws Exception {
        AppDriver app = AppDriver.launch();
        app.toContents();
        app.click(app.activity.findViewById(R.id.btn_toggle));
        ReadJobTest.openFromList(app, "Maintenance on Sunday");
        WebView body = (WebView) app.waitFor(ContentsReadFragment.class).getView().findViewById(R.id.wv_contents);
        // The null check comes first, because no data has been loaded until the post is answered.
        StandIn.waitFor("the post", () -> shadowOf(body).getLastLoadDataWithBaseURL() != null
                && shadowOf(body).getLastLoadDataWithBaseURL().data.contains("<img"));

        // The page's script shows each image from its data-src and hands a tapped one to the app's bridge.
        Matcher src = Pattern.compile("<img [^>]*data-src=\"([^\"]+)\"").matcher(shadowOf(body).getLastLoadDataWithBaseURL().data);
        // find() must succeed before group(1) can be read; the pattern matches the first img tag
        // that has a data-src and captures the value without its quotes.
        src.find();
        // The bridge is looked up under the name "android". getMethod finds only public methods,
        // and setAccessible lets invoke run the method even when the bridge's own class is not
        // public.
        Object bridge = shadowOf(body).getJavascriptInterface("android");
        Method tap = bridge.getClass().getMethod("onImageClickListener", String.class);
        tap.setAccessible(true);
        tap.invoke(bridge, src.group(1));

        ImageViewFragment viewer = app.waitFor(ImageViewFragment.class);
        ImageView image = (ImageView) viewer.getView().findViewById(R.id.iv_image);
        // The wait is for a BitmapDrawable specifically, so the cast in the width check cannot
        // fail.
        StandIn.waitFor("the downloaded image", () -> image.getDrawable() instanceof BitmapDrawable);
        assertEquals(240, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        // iv_close is clicked, and the viewer counts as closed only once app.shows no longer
        // reports ImageViewFragment.
        app.click(viewer.getView().findViewById(R.id.iv_close));
        StandIn.waitFor("the viewer to close", () -> !app.shows(ImageViewFragment.class));
        assertFalse(app.shows(ImageViewFragment.class));
    }
}
