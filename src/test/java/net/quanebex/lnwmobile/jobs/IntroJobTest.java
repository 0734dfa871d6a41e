/*
 * Launches the app and accepts the first dialog. It moves the tutorial pager to item 6, clicks
 * btn_start, taps the intro's icon_k and then waits for the contents fragment.
 */
package net.quanebex.lnwmobile.jobs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;

import net.quanebex.lnwmobile.AppDriver;
import net.quanebex.lnwmobile.AppTestRunner;
import net.quanebex.lnwmobile.R;
import net.quanebex.lnwmobile.fragment.ContentsFragment;
import net.quanebex.lnwmobile.fragment.IntroFragment;
import net.quanebex.lnwmobile.fragment.TutorialFragment;

/** J4: a tap on the intro's figure moves on to the contents. */
@RunWith(AppTestRunner.class)
public class IntroJobTest {
    @Test
    public void aTapOnTheFigureMovesOnToTheContents() {
        AppDriver app = AppDriver.launch();
        ((AlertDialog) app.waitForDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TutorialFragment tutorial = app.waitFor(TutorialFragment.class);
        ((ViewPager) tutorial.getView().findViewById(R.id.vp_tutorial)).setCurrentItem(6);
        app.click(tutorial.getView().findViewById(R.id.btn_start));

        IntroFragment intro = app.waitFor(IntroFragment.class);
        // The figure is given app.tap rather than app.click; the only check is that waitFor then
        // finds ContentsFragment.
        app.tap(intro.getView().findViewById(R.id.icon_k));
        app.waitFor(ContentsFragment.class);
    }
}
