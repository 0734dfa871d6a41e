/*
 * Checks NetworkRequest's lifecycle and, at the end, the button-status numbers. Probe records when
 * the base class calls its request and cleanup hooks, and Recorder records the listener callbacks,
 * both into one shared event list. Each test drives start, dispatchResponse and cancel, advances
 * the main looper by one request timeout, and then compares the exact order of events. A plain
 * Application keeps the app's own Application from starting.
 */
package net.quanebex.lnwmobile.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import net.quanebex.lnwmobile.ozframework.common.OZFTKInterface;
import net.quanebex.lnwmobile.ozframework.constant.OZFContentsFunctionButtonStatus;
import net.quanebex.lnwmobile.ozframework.constant.OZFViewModelErrorCode;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetworkRequestTest {

    /**
     * Probe and Recorder both append here, so the order of entries is the order of calls. JUnit
     * makes a new test instance for each test, so the list starts empty every time.
     */
    private final List<String> events = new ArrayList<String>();

    /**
     * Only the two hooks are overridden. Whatever NetworkRequest itself does on start, timeout,
     * response or cancel is seen only through these entries.
     */
    private class Probe extends NetworkRequest {
        Probe(boolean retry, NetworkRequestListener listener) {
            super(retry, listener);
        }

        @Override
        protected void request() {
            events.add("request");
        }

        @Override
        protected void cleanup() {
            events.add("cleanup");
        }
    }

    private class Recorder implements NetworkRequest.NetworkRequestListener {
        int timeoutsBeforeRetryOff = Integer.MAX_VALUE;

        /**
         * Records isRunning at callback time, so the expected strings also show whether the
         * request had already ended when its listener heard back.
         */
        @Override
        public void onResponse(NetworkRequest request, OZFViewModelErrorCode errorCode) {
            events.add("response " + errorCode + " running=" + request.isRunning());
        }

        @Override
        public void onTimeout(NetworkRequest request) {
            events.add("timeout");
            // This is a pre-decrement. With a count of 2, the first timeout leaves 1 and retry
            // stays on; the second reaches 0 and turns retry off. The default of Integer.MAX_VALUE
            // never reaches 0 within a test.
            if (--timeoutsBeforeRetryOff == 0) {
                request.setRetry(false);
            }
        }

        @Override
        public void onCancel(NetworkRequest request) {
            events.add("cancel");
        }
    }

    private void waitForTimeout() {
        // Advances only the looper's clock, by exactly the request timeout. The tests expect one
        // timeout callback for each call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(OZFTKInterface.REQUEST_TIMEOUT));
    }

    /**
     * Everything after the first response (a second response, a cancel, an elapsed timeout) must
     * add no entries.
     */
    @Test
    public void aResponseEndsTheRequestOnceAndStopsItsTimeout() {
        Probe request = new Probe(true, new Recorder());
        request.start();
        request.dispatchResponse(OZFViewModelErrorCode.None);
        request.dispatchResponse(OZFViewModelErrorCode.FoundDatabaseError);
        request.cancel();
        waitForTimeout();

        // Cleanup comes before onResponse, and the request already reports not running inside the
        // callback.
        assertEquals(List.of("request", "cleanup", "response None running=false"), events);
    }

    @Test
    public void timeoutsRetryUntilTheListenerTurnsRetryOffThenTheRequestEndsWithoutCancel() {
        Recorder recorder = new Recorder();
        recorder.timeoutsBeforeRetryOff = 2;
        Probe request = new Probe(true, recorder);
        request.start();
        waitForTimeout();
        waitForTimeout();
        request.cancel();

        // The second timeout turns retry off, so there is no third request. There is also no
        // cancel entry, so the cancel before this finds the request already ended.
        assertEquals(List.of("request", "timeout", "request", "timeout", "cleanup"), events);
        assertFalse(request.isRunning());
    }

    @Test
    public void cancelCallsBackOnlyWhileRunningAndANullListenerIsAllowed() {
        Probe request = new Probe(false, new Recorder());
        request.start();
        assertTrue(request.isRunning());
        request.cancel();
        request.cancel();
        assertEquals(List.of("request", "cleanup", "cancel"), events);

        events.clear();
        Probe quiet = new Probe(false, null);
        quiet.start();
        waitForTimeout();
        quiet.dispatchResponse(OZFViewModelErrorCode.None);
        assertEquals(List.of("request", "cleanup"), events);
    }

    @Test
    public void buttonStatusesMapToTheFloatingButtonNumbers() {
        assertEquals(1, OZFrameworkUtil.convertContentsFunctionButtonStatusToNumber(OZFContentsFunctionButtonStatus.Enable));
        assertEquals(0, OZFrameworkUtil.convertContentsFunctionButtonStatusToNumber(OZFContentsFunctionButtonStatus.Disable));
        assertEquals(0, OZFrameworkUtil.convertContentsFunctionButtonStatusToNumber(OZFContentsFunctionButtonStatus.Undefined));
        assertEquals(-1, OZFrameworkUtil.convertContentsFunctionButtonStatusToNumber(OZFContentsFunctionButtonStatus.DisableNeedsActivate));
        assertEquals(-2, OZFrameworkUtil.convertContentsFunctionButtonStatusToNumber(OZFContentsFunctionButtonStatus.DisableNotPermit));
    }
}
