/*
 * Signs in and then runs the start command the app issued for PinocchioService, by binding the
 * service and calling onStartCommand on it. A notifications row and a push_queue row for
 * HostApplication.DEVICE are then inserted, and the service must post exactly one system
 * notification with that message. Handing the notification's content intent back to the activity
 * must open the read fragment on its post and empty the notifications table.
 */
package net.quanebex.lnwmobile.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import net.quanebex.lnwmobile.AppDriver;
import net.quanebex.lnwmobile.AppTestRunner;
import net.quanebex.lnwmobile.HostApplication;
import net.quanebex.lnwmobile.R;
import net.quanebex.lnwmobile.StandIn;
import net.quanebex.lnwmobile.fragment.ContentsReadFragment;
import net.quanebex.pinocchio.PinocchioService;
import standin.Store;

/** J16: a push queued for the device reaches PinocchioService and shows a notification; opening it reads its post and removes it on the server. */
@RunWith(AppTestRunner.class)
public class PushJobTest {
    @Test
    public void aQueuedPushIsShownAndOpeningItReadsItsPost() {
        AppDriver app = AppDriver.create().storeSignIn("Planner", "4321").resume();
        app.toContents();
        // Called after toContents, once the app has asked to start the service, so
        // getNextStartedService has a recorded intent to hand over.
        deliverStartedService();
        Store store = StandIn.server().store();
        store.insert("INSERT INTO notifications (device_id, message, datetime, code, val) VALUES (?, ?, ?, ?, ?)",
                HostApplication.DEVICE, "New post on Camp compass", System.currentTimeMillis() / 1000, "CB1", "05||11");
        store.insert("INSERT INTO push_queue (device_id, message, code, val) VALUES (?, ?, ?, ?)", HostApplication.DEVICE, "New post on Camp compass", "CB1", "05||11");

        NotificationManager manager = (NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        StandIn.waitFor("the notification", () -> shadowOf(manager).size() == 1);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("New post on Camp compass", shadowOf(notification).getContentText().toString());

        // getSavedIntent returns the intent inside the PendingIntent, and it is delivered as a new
        // intent, as a tap on the notification would.
        app.controller().newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        ContentsReadFragment read = app.waitFor(ContentsReadFragment.class);
        StandIn.waitFor("the post", () -> "Riverside Camp in spring".equals(((TextView) read.getView().findViewById(R.id.tv_subject)).getText().toString()));
        // The count covers the whole table, so every notification row must be gone.
        StandIn.waitFor("the removal", () -> "0".equals(store.value("SELECT COUNT(*) FROM notifications")));
    }

    /** Android runs the command the app started PinocchioService with on the service it bound. */
    private static void deliverStartedService() {
        // Robolectric records startService calls without running them, so the recorded intent is
        // taken here and given to onStartCommand by hand, with flags 0 and startId 1.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        RuntimeEnvironment.getApplication().bindService(started, new ServiceConnection() {
            // Casting the binder to PinocchioServiceBinder reaches the service instance, and the
            // command runs once, when the connection is made.
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                ((PinocchioService.PinocchioServiceBinder) service).getService().onStartCommand(started, 0, 1);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
    }
}
