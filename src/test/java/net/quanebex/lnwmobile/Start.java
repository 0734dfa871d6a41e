package net.quanebex.lnwmobile;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import net.quanebex.lnwmobile.fragment.ContentsFragment;
import net.quanebex.lnwmobile.fragment.ContentsListFragment;
import net.quanebex.lnwmobile.fragment.IntroFragment;
import net.quanebex.lnwmobile.fragment.LoadingFragment;
import net.quanebex.lnwmobile.fragment.TutorialFragment;

/**
 * The start: `mvn -q test -Dtest=Start` starts the stand-in server and launches the app under
 * Robolectric as Android does, then goes from loading through the tutorial and the intro to the
 * contents screen, printing what each screen shows and saving a PNG of it under target/screens/.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws IOException {
        System.out.println("stand-in server at " + StandIn.server().httpBase());
        // The server holds its answers until the loading screen has been seen.
        StandIn.server().hold(true);
        AppDriver app = AppDriver.launch();
        show(app, app.waitFor(LoadingFragment.class), "1-loading");
        StandIn.server().hold(false);
        Dialog consent = app.waitForDialog();
        System.out.println("  dialog: " + AppDriver.texts(consent.getWindow().getDecorView()));
        ((android.app.AlertDialog) consent).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        TutorialFragment tutorial = app.waitFor(TutorialFragment.class);
        ViewPager pages = (ViewPager) tutorial.getView().findViewById(R.id.vp_tutorial);
        for (int page = 0; page < pages.getAdapter().getCount(); page++) {
            pages.setCurrentItem(page, false);
            app.idle();
            show(app, tutorial, "2-tutorial-" + (page + 1));
        }
        app.click(tutorial.getView().findViewById(R.id.btn_start));

        IntroFragment intro = app.waitFor(IntroFragment.class);
        show(app, intro, "3-intro");
        app.tap(intro.getView().findViewById(R.id.icon_k));

        app.waitFor(ContentsFragment.class);
        app.waitFor(ContentsListFragment.class);
        StandIn.pass(1500);
        show(app, app.waitFor(ContentsListFragment.class), "4-contents");
    }

    private static void show(AppDriver app, Fragment screen, String name) throws IOException {
        View root = app.activity.getWindow().getDecorView();
        System.out.println("== " + name + " (" + screen.getClass().getSimpleName() + ")");
        for (String text : AppDriver.texts(root)) {
            System.out.println("  " + text.replace('\n', ' '));
        }
        System.out.println("  saved " + AppDriver.capture(root, name));
    }
}
