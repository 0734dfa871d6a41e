package net.quanebex.lnwmobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import net.quanebex.lnwmobile.fragment.ContentsFragment;
import net.quanebex.lnwmobile.fragment.ContentsMenuListFragment;
import net.quanebex.lnwmobile.fragment.IntroFragment;
import net.quanebex.lnwmobile.fragment.TutorialFragment;
import net.quanebex.lnwmobile.ozframework.common.OZFModelManager;

/**
 * Drives the app the way a user and Android do: launches MainActivity from its launcher intent,
 * waits for screens while the stand-in answers, taps views, answers dialogs, and describes and
 * photographs what is shown.
 */
public final class AppDriver {
    public final MainActivity activity;
    private final ActivityController<MainActivity> controller;

    private AppDriver(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /** MainActivity from the launcher's intent, created and started but not yet resumed. */
    public static AppDriver create() {
        return create(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
    }

    public static AppDriver create(Intent intent) {
        return new AppDriver(Robolectric.buildActivity(MainActivity.class, intent).create().start().postCreate(null));
    }

    public static AppDriver launch() {
        return create().resume();
    }

    public static AppDriver launch(Intent intent) {
        return create(intent).resume();
    }

    /** Keeps a sign-in as an earlier activation leaves it, for the app to use when it connects. */
    public AppDriver storeSignIn(String nickname, String pin) {
        OZFModelManager.sharedInstance().getClientConfigureModel().setActivateClientNicknameAndPIN(nickname, pin);
        return this;
    }

    /** A user's way from the start to the contents: push consent, tutorial, intro. */
    public ContentsFragment toContents() {
        ((AlertDialog) waitForDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TutorialFragment tutorial = waitFor(TutorialFragment.class);
        ((ViewPager) tutorial.getView().findViewById(R.id.vp_tutorial)).setCurrentItem(6);
        click(tutorial.getView().findViewById(R.id.btn_start));
        tap(waitFor(IntroFragment.class).getView().findViewById(R.id.icon_k));
        ContentsFragment contents = waitFor(ContentsFragment.class);
        waitFor(ContentsMenuListFragment.class);
        return contents;
    }

    /** Taps the side menu's cell of that title, as a user scrolling to it would. */
    public void openMenu(String title) {
        ListView menu = (ListView) waitFor(ContentsMenuListFragment.class).getView().findViewById(R.id.lv_menu);
        StandIn.waitFor("the menu cell " + title, () -> {
            for (int i = menu.getHeaderViewsCount(); i < menu.getAdapter().getCount(); i++) {
                View cell = menu.getAdapter().getView(i, null, menu);
                List<View> labels = new ArrayList<>();
                cell.findViewsWithText((ArrayList<View>) labels, title, View.FIND_VIEWS_WITH_TEXT);
                for (View tapped = labels.isEmpty() ? null : labels.get(0); tapped != null; tapped = (View) tapped.getParent()) {
                    if (tapped.hasOnClickListeners()) {
                        tapped.performClick();
                        return true;
                    }
                }
            }
            return false;
        });
    }

    public AppDriver resume() {
        controller.resume().visible().windowFocusChanged(true);
        return this;
    }

    public ActivityController<MainActivity> controller() {
        return controller;
    }

    /** The shown fragment of a type, in the activity or nested in another fragment, once resumed. */
    public <T extends Fragment> T waitFor(final Class<T> type) {
        final List<T> found = new ArrayList<>();
        StandIn.waitFor(type.getSimpleName(), () -> {
            found.clear();
            collect(activity.getSupportFragmentManager(), type, found);
            return !found.isEmpty();
        });
        return found.get(0);
    }

    /** Whether a fragment of that type is shown now. */
    public <T extends Fragment> boolean shows(Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(activity.getSupportFragmentManager(), type, found);
        return !found.isEmpty();
    }

    @SuppressWarnings("unchecked")
    private static <T> void collect(FragmentManager manager, Class<T> type, List<T> found) {
        for (Fragment fragment : manager.getFragments()) {
            if (fragment == null || !fragment.isResumed()) {
                continue;
            }
            if (type.isInstance(fragment) && fragment.getView() != null) {
                found.add((T) fragment);
            }
            collect(fragment.getChildFragmentManager(), type, found);
        }
    }

    /** The latest dialog, once one is showing. */
    public Dialog waitForDialog() {
        StandIn.waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** The popup showing that message, once it shows. */
    public AlertDialog waitForPopup(int message) {
        String text = activity.getString(message);
        StandIn.waitFor("the popup \"" + text + "\"", () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView shown = dialog == null || !dialog.isShowing() ? null : (TextView) dialog.findViewById(android.R.id.message);
            return shown != null && text.equals(shown.getText().toString());
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    public void click(View view) {
        view.performClick();
        StandIn.waitFor("the click to be handled", () -> true);
    }

    /** A tap at the middle of a view, as a finger makes it: down, then up at once. */
    public void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        StandIn.waitFor("the tap to be handled", () -> true);
    }

    /** The texts a view shows, in order, one per visible text view (on screen, if it is attached). */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0 
                && (!view.isAttachedToWindow() || view.getGlobalVisibleRect(new android.graphics.Rect()))) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Saves what a view shows as target/screens/name.png. */
    public static File capture(View view, String name) throws IOException {
        File file = new File("target/screens", name + ".png");
        file.getParentFile().mkdirs();
        if (view.getWidth() == 0) {
            android.util.DisplayMetrics screen = view.getResources().getDisplayMetrics();
            view.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, screen.widthPixels, screen.heightPixels);
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    public void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
