/*
 * Launches fresh, accepts the first dialog, then pages the tutorial to its end to check that the
 * start button appears on the last page and leads to the intro, after which the configured last
 * version must be 1.0.
 */
package net.quanebex.lnwmobile.jobs;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;

import net.quanebex.lnwmobile.AppDriver;
import net.quanebex.lnwmobile.AppTestRunner;
import net.quanebex.lnwmobile.R;
import net.quanebex.lnwmobile.fragment.IntroFragment;
import net.quanebex.lnwmobile.fragment.TutorialFragment;
import net.quanebex.lnwmobile.ozframework.common.OZFModelManager;

/** J3: seven tutorial pages; the start button shows on the last one and leads to the intro. */
@RunWith(AppTestRunner.class)
public class TutorialJobTest {
    @Test
    public void theLastTutorialPageStartsTheIntroAndTheVersionIsRemembered() {
        AppDriver app = AppDriver.launch();
        ((AlertDialog) app.waitForDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TutorialFragment tutorial = app.waitFor(TutorialFragment.class);
        ViewPager pages = (ViewPager) tutorial.getView().findViewById(R.id.vp_tutorial);
        View start = tutorial.getView().findViewById(R.id.btn_start);

        // Seven pages are indexed 0 to 6, and the button is hidden on page 0.
        assertEquals(7, pages.getAdapter().getCount());
        assertEquals(View.GONE, start.getVisibility());
        pages.setCurrentItem(6);
        // Idling lets the page change reach the app's listener before visibility is read.
        app.idle();
        assertEquals(View.VISIBLE, start.getVisibility());

        app.click(start);
        app.waitFor(IntroFragment.class);
        assertEquals("1.0", OZFModelManager.sharedInstance().getClientConfigureModel().getLastVersion());
    }
}
