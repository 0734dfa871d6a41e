/*
 * Keeps one process-wide connection to the server through an OZFTwistedKnot and routes its
 * callbacks to per-request listeners. Callers take a request ID from getUniqueID, which registers
 * it with a 10-second expiry, then pass that ID to send with a listener. Stream callbacks from the
 * library look the ID up in mListenerMap and forward to that listener, and clearOverTimeout drops
 * expired IDs and reports them. Connection notifications drive a keep-alive timer and, when retry
 * is on, a reconnect timer. close() sets a flag that stops reconnects until connect() is called
 * again, and status changes are pushed to registered connection delegates.
 */
package net.quanebex.lnwmobile.ozframework.common;

import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.quanebex.lnwmobile.common.Global;
import net.quanebex.ozapi.OZFChain;
import net.quanebex.ozapi.OZFTwistedKnot;
import net.quanebex.ozapi.OZFTwistedKnotDelegate;
import net.quanebex.ozapi.OZFTwistedKnotPacket;
import net.quanebex.ozapi.OZFTwistedKnotStream;

public class OZFTKInterface extends OZFTwistedKnotDelegate {
    /**
     * Milliseconds without received data after which the keep-alive task closes the transport.
     */
    public static final int CONNECTION_TIMEOUT = 10*1000;
    /**
     * Used three ways, all in milliseconds: the keep-alive ping period, the delay before each
     * reconnect attempt, and the reachability probe timeout.
     */
    public static final int CONNECTION_PING_INTERVAL = 3*1000;
    public static final int REQUEST_TIMEOUT = 10*1000;
    private static final String TAG = OZFTKInterface.class.getSimpleName();

    /**
     * Created eagerly when the class loads, so the constructor's configuration from Global runs
     * once per process.
     */
    private static OZFTKInterface instance = new OZFTKInterface();
    private final OZFTwistedKnot mTwistedKnot;
    /**
     * Pending request IDs. Every access is synchronized on this map, which is a separate lock from
     * the one on this object used for connection state.
     */
    private final Map<Long,ListenerData> mListenerMap = new HashMap<>();
    /**
     * Last ID handed out, used by getUniqueID to continue the sequence within the same second.
     */
    private long mLastUniqueID;
    private Timer mKeepAliveTimer = null;
    private Timer mRetryTimer = null;
    /**
     * Set by close() and cleared by connect(). It is read under the object lock so a queued
     * reconnect does not reopen a connection the caller closed.
     */
    private boolean mConnectionClosed = false;
    private final List<OZFTKInterfaceConnectionDelegate> mConnectionDelegateList = Collections.synchronizedList(new ArrayList<OZFTKInterfaceConnectionDelegate>());
    private ConnectionStatus mConnectionStatus;
    private boolean mRetry;
    /**
     * Seconds; applied to each new ID and to the check timer started by send.
     */
    private int mDefaultTimeout = 10;

    public enum ConnectionStatus {Inactive, Connected, Continued, Disconnected};

    private OZFTKInterface() {
        mTwistedKnot = new OZFTwistedKnot();
        mTwistedKnot.setPublicKey(Global.SERVER_PUBLIC_KEY);
        mTwistedKnot.setHandler(this);
        mTwistedKnot.setAddress(Global.SERVER_HOST);
        mTwistedKnot.setPort(Global.SERVER_PORT);
        // Status starts as null, so this call passes the equality check and records Disconnected;
        // no delegates are registered yet.
        setConnectionStatus(ConnectionStatus.Disconnected);
    }

    private void setConnectionStatus(ConnectionStatus status) {
        // Repeated notifications with the same status are dropped, so delegates see only
        // transitions.
        if(mConnectionStatus == status) return;
        mConnectionStatus = status;
        // Delegates are called on whatever thread reports the change, such as the library callback
        // thread or a retry timer thread.
        for(OZFTKInterfaceConnectionDelegate delegate : mConnectionDelegateList) {
            delegate.tkInterfaceDidUpdatedConnectionStatus(this, status);
        }
    }

    public void addConnectionDelegate(OZFTKInterfaceConnectionDelegate delegate) {
        mConnectionDelegateList.add(delegate);
    }

    public void removeConnectionDelegate(OZFTKInterfaceConnectionDelegate delegate) {
        mConnectionDelegateList.remove(delegate);
    }

    public ConnectionStatus getConnectionStatus() {
        return mConnectionStatus;
    }

    public void setRetry(boolean enabled) {
        Log.w(TAG,"set retry flag=" + enabled);
        mRetry = enabled;
    }

    public static OZFTKInterface sharedInstance() {
        return instance;
    }

    public boolean isConnected() {
        // Both the transport connection and the handshake must be done; a socket that is open but
        // not handshaked counts as not connected.
        return mTwistedKnot.getConnected() && mTwistedKnot.getHandshaked();
    }

    public void connect() {
        // Only asks the library to connect when not fully connected. The closed flag is cleared
        // either way, so later disconnects may retry again.
        if(!isConnected()) mTwistedKnot.connect();
        synchronized (this) {mConnectionClosed = false;}
    }

    public void close() {
        synchronized (this) {
            // Set inside the same lock that notify and reconnect use, so a reconnect check that
            // runs after this sees the flag and does nothing.
            mConnectionClosed = true;
            mTwistedKnot.close();
        }
    }

    @Override
    public void notify(int notification) {
        // 1 means connected and 2 means continued; both restart the keep-alive timer. 3 means
        // disconnected, and other values are ignored.
        switch (notification) {
            case 1:
                Log.i(TAG, "server connected...");
                setConnectionStatus(ConnectionStatus.Connected);
                keepAlive();
                break;
            case 2:
                Log.i(TAG, "server connection is continue...");
                setConnectionStatus(ConnectionStatus.Continued);
                keepAlive();
                break;
            case 3:
                Log.i(TAG, "server disconnected...");
                setConnectionStatus(ConnectionStatus.Disconnected);
                // With retry off, nothing is cancelled here; the keep-alive task keeps firing but
                // does nothing while isConnected() is false.
                if(mRetry) {
                    synchronized (this) {
                        if (mKeepAliveTimer != null) {
                            mKeepAliveTimer.cancel();
                            mKeepAliveTimer = null;
                        }
                        // The null check keeps one pending retry timer at a time, so repeated
                        // disconnect notifications do not stack reconnect attempts.
                        if (!mConnectionClosed && mRetryTimer == null) {
                            mRetryTimer = new Timer();
                            mRetryTimer.schedule(new ReconnectTimerTask(), OZFTKInterface.CONNECTION_PING_INTERVAL);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Runs on the retry timer's thread. Each run either reconnects or schedules a fresh copy of
     * itself on a new timer 3 seconds later, so probing repeats until the network check server
     * answers or retry is turned off.
     */
    private class ReconnectTimerTask extends TimerTask {
        @Override
        public void run() {
            // Turning retry off ends the loop: the timer is dropped and no new task is scheduled.
            if(!mRetry) {
                mRetryTimer.cancel();
                mRetryTimer = null;
                return;
            }
            Log.d(TAG, "check reachable");
            try {
                // The probe itself may wait up to CONNECTION_PING_INTERVAL, on top of the 3-second
                // schedule delay.
                if(InetAddress.getByName(Global.NETWORK_CHECK_SERVER).isReachable(OZFTKInterface.CONNECTION_PING_INTERVAL)) {
                    // The timer is cleared before reconnecting so a later disconnect notification
                    // can schedule a new one.
                    mRetryTimer.cancel();
                    mRetryTimer = null;
                    Log.i(TAG,"try to reconnect...");
                    reconnect();
                    return;
                } else {
                    Log.e(TAG, "fail");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // An unreachable check server and an IOException both end here. The status moves to
            // Inactive once and stays there while probing continues.
            if(mConnectionStatus != ConnectionStatus.Inactive) {
                Log.i(TAG, "server down...");
                setConnectionStatus(ConnectionStatus.Inactive);
            }
            // A cancelled Timer cannot take new tasks, so a new Timer is made for the next
            // attempt.
            mRetryTimer.cancel();
            mRetryTimer = new Timer();
            mRetryTimer.schedule(new ReconnectTimerTask(), OZFTKInterface.CONNECTION_PING_INTERVAL);
        }
    };

    /**
     * Per-request listener. Every callback has an empty default, so subclasses override only the
     * ones they need; canReceive accepts by default.
     */
    public static abstract class OZFTKInterfaceDelegate {
        public void sendStart(OZFTwistedKnotStream stream) {
        }

        public void sendCompleted(OZFTwistedKnotStream stream) {
        }

        /**
         * Ask to receive stream.
         * @param uniqueID uniqueID
         * @param from Sender address
         * @param length stream length
         * @return receive if return value true
         */
        public boolean canReceive(long uniqueID, long from, int length) {
            return true;
        }

        /**
         * stream receiving notification.
         * @param stream  stream recived by channel
         */
        public void receiveStart(OZFTwistedKnotStream stream){
        }

        /**
         * stream received notification.
         * @param stream  stream recived by channel
         */
        public void receiveCompleted(OZFTwistedKnotStream stream) {
        }

        /**
         * Notify that the request of the unique ID timed out.
         * @param uniqueID uniqueID of request
         */
        public void isTimeoutOfUniqueID(long uniqueID){
        }

        public void notify(int notification) {
        }
    }

    /**
     * Receives each connection status transition reported by setConnectionStatus.
     */
    public interface OZFTKInterfaceConnectionDelegate {
        void tkInterfaceDidUpdatedConnectionStatus(OZFTKInterface tkInterface, ConnectionStatus connectionStatus);
    }

    /**
     * Registration record for one request ID. requestTime is in whole seconds since the epoch, and
     * the entry expires once requestTime + timeoutSecond is reached.
     */
    private class ListenerData {
        long uniqueID;
        long requestTime;
        int timeoutSecond;
        OZFTKInterfaceDelegate listener;
    }

    private class TimeoutCheckTask extends TimerTask {
        private final Timer mTimer;

        TimeoutCheckTask(Timer timer) {
            mTimer = timer;
        }

        @Override
        public void run() {
            // A one-shot timer: its thread ends with this run.
            mTimer.cancel();
            Log.d(TAG,"check timeout on TimeoutCheckTask");
            // Expiry is only checked when this runs or when getUniqueID or one of the check
            // methods is called; there is no standing sweep.
            clearOverTimeout();
        }
    };

    /////////////////////////////////////////////////////////////////////////
    // OZFTwistedKnotDelegate
    /////////////////////////////////////////////////////////////////////////

    @Override
    public void sendStart(OZFTwistedKnotStream stream) {
        // If the ID is unknown or has no listener, the event is only logged.
        OZFTKInterfaceDelegate delegate = getDelegateByUniqueID(stream.getUniqueID());
        if (delegate != null) {
            delegate.sendStart(stream);
        } else {
            Log.i(TAG, "sendStart: id = " + stream.getUniqueID() + ", to = " + stream.getAddress());
        }
    }

    @Override
    public void sendCompleted(OZFTwistedKnotStream stream) {
        OZFTKInterfaceDelegate delegate = getDelegateByUniqueID(stream.getUniqueID());
        if (delegate != null) {
            delegate.sendCompleted(stream);
        } else {
            Log.i(TAG, "sendCompleted: " + stream.getLength() + " bytes");
        }
    }

    /**
     * Ask to receive stream.
     * @param uniqueID uniqueID
     * @param from Sender address
     * @param length stream length
     * @return receive if return value true
     */
    @Override
    public boolean canReceive(long uniqueID, long from, int length) {
        // Without a listener, incoming streams are accepted.
        OZFTKInterfaceDelegate delegate = getDelegateByUniqueID(uniqueID);
        if (delegate != null) {
            return delegate.canReceive(uniqueID, from, length);
        } else {
            Log.i(TAG, "canReceive: id = " + uniqueID + ", from = " + from);
        }
        return true;
    }

    /**
     * stream receiving notification.
     * @param stream  stream recived by channel
     */
    @Override
    public void receiveStart(OZFTwistedKnotStream stream) {
        OZFTKInterfaceDelegate delegate = getDelegateByUniqueID(stream.getUniqueID());
        if (delegate != null) {
            delegate.receiveStart(stream);
        } else {
            Log.i(TAG, "receiveStart: id = " + stream.getUniqueID() + ", from = " + stream.getAddress());
        }
    }

    /**
     * stream received notification.
     * @param stream  stream recived by channel
     */
    @Override
    public void receiveCompleted(OZFTwistedKnotStream stream) {
        // A stream from address 1 carries a chain whose server address has the form host:port. The
        // transport is pointed there and reconnected instead of the stream being passed to a
        // listener.
        if(stream.getAddress() == 1) {
            OZFChain chain = new OZFChain(stream.toByteArray());
            String[] tokens = chain.getServerAddress().split(":");
            mTwistedKnot.setAddress(tokens[0]);
            // An address without a colon leaves tokens with one element, so the tokens[1] lookup
            // throws ArrayIndexOutOfBoundsException; a non-numeric port throws
            // NumberFormatException.
            mTwistedKnot.setPort(Integer.parseInt(tokens[1]));
            mTwistedKnot.connect();
        } else {
            OZFTKInterfaceDelegate delegate = getDelegateByUniqueID(stream.getUniqueID());
            if (delegate != null) {
                delegate.receiveCompleted(stream);
            } else {
                Log.i(TAG, "receiveCompleted: " + stream.getLength() + " bytes");
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////
    // Custom Public Method
    /////////////////////////////////////////////////////////////////////////

    public long getUniqueID() {
        // Expired IDs are removed first, which can free slots for reuse in the current second.
        clearOverTimeout();
        SimpleDateFormat format = new SimpleDateFormat("ddkkmmss", Locale.getDefault());
        String s = format.format(Calendar.getInstance().getTime());
        // The pattern gives day of month, hour 1 to 24, minute and second as eight digits, and
        // multiplying by 100 leaves two digits for a sequence number. For example, the 15th at
        // 09:30:42 gives 15093042, so IDs run from 1509304200 to 1509304299.
        long timeFormatID = Long.parseLong(s, 10) * 100;

        synchronized (mListenerMap) {
            int seqID = 0;
            // If the last ID has the same prefix, numbering continues after it: a last ID of
            // 1509304203 makes seqID start at 4. Any other last ID starts the scan at 0.
            if (timeFormatID == Math.floor((double) (mLastUniqueID / 100)) * 100) {
                seqID = (int) (mLastUniqueID - timeFormatID) + 1;
            }
            for (; seqID < 100; seqID++) {
                // Slots still held in the map are skipped, so one second yields at most 100
                // distinct IDs.
                if (!mListenerMap.containsKey(timeFormatID + seqID)) {
                    ListenerData newListenerData = new ListenerData();
                    newListenerData.uniqueID = timeFormatID + seqID;
                    newListenerData.requestTime = System.currentTimeMillis() / 1000;
                    newListenerData.timeoutSecond = mDefaultTimeout;
                    // The listener is attached later by send; until then the ID still expires
                    // after mDefaultTimeout seconds.
                    newListenerData.listener = null;

                    mListenerMap.put(newListenerData.uniqueID, newListenerData);
                    Log.i(TAG, "Create UniqueID : " + newListenerData.uniqueID);
                    mLastUniqueID = newListenerData.uniqueID;
                    return newListenerData.uniqueID;
                }
            }
        }
        // All 100 slots for this second are taken, so wait and retry from the top, which gets a
        // new prefix once the clock has moved on.
        try {
            long now = System.currentTimeMillis();
            long secondStartMillis = (now / 1000) * 1000;
            long sleepTime = now - secondStartMillis + 10;
            Thread.sleep(sleepTime);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return getUniqueID();
    }

    public void send(OZFTwistedKnotPacket packet, long uniqueID, long to, OZFTKInterfaceDelegate listener) {
        synchronized (mListenerMap) {
            // The ID must still be registered, as returned by getUniqueID and not yet expired or
            // removed. Otherwise data is null and the next line throws NullPointerException.
            ListenerData data = mListenerMap.get(uniqueID);
            // An ID that already has a listener is rejected and nothing is sent, so one ID serves
            // one request.
            if (data.listener != null) {
                Log.e(TAG,uniqueID + " is used request!");
                return;
            }
            data.listener = listener;
            // A check timer is started only when a listener will be told about the timeout; it
            // fires after mDefaultTimeout plus one second.
            if (listener != null) addTimeoutCheckTimer(mDefaultTimeout);
        }
        mTwistedKnot.send(packet, uniqueID, to);
    }

    public void addTimeoutCheckTimer(int timeout) {
        // The extra second covers the truncation of requestTime to whole seconds. With timeout 10
        // the check runs after 11000 ms, when requestTime + 10 has passed.
        int timerDelay = (1 + timeout) * 1000;
        // Each call creates its own Timer thread, which TimeoutCheckTask cancels when it runs.
        Timer timer = new Timer();
        timer.schedule(new TimeoutCheckTask(timer), timerDelay);
        Log.d(TAG, "Register Timeout Checker (+" + timerDelay + ")");
    }

    public void setTimeoutForUniqueID(long uniqueID, int timeout) {
        synchronized (mListenerMap) {
            if (mListenerMap.containsKey(uniqueID)) {
                ListenerData listenerData = mListenerMap.get(uniqueID);
                // The new timeout still counts from requestTime, set when the ID was created, not
                // from this call.
                listenerData.timeoutSecond = timeout;
                addTimeoutCheckTimer(timeout);
            }
        }
    }

    /**
     * Check there is unique ID on the Listener List and remove it.
     */
    public boolean checkReceiverUniqueID(long acquiredUniqueID, OZFTwistedKnotStream stream) {
        clearOverTimeout();
        // Only removes the ID when the stream belongs to it. After removal, further library
        // callbacks for that ID find no listener and are just logged.
        if (stream.getUniqueID() == acquiredUniqueID) {
            synchronized (mListenerMap) {
                if (mListenerMap.containsKey(acquiredUniqueID)) {
                    Log.i(TAG, "Remove UnqiueID : " + acquiredUniqueID);
                    mListenerMap.remove(acquiredUniqueID);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Check acquired unique ID is sent request.(for send)
     */
    public boolean checkSentUniqueID(long acquiredUniqueID) {
        // Same removal as checkReceiverUniqueID but without matching a stream; true means the ID
        // was still pending and has now been released.
        clearOverTimeout();
        synchronized (mListenerMap) {
            if (mListenerMap.containsKey(acquiredUniqueID)) {
                Log.i(TAG, "Remove UnqiueID : " + acquiredUniqueID);
                mListenerMap.remove(acquiredUniqueID);
                return true;
            }
        }
        return false;
    }

    /////////////////////////////////////////////////////////////////////////
    // Custom Private Method
    /////////////////////////////////////////////////////////////////////////

    private OZFTKInterfaceDelegate getDelegateByUniqueID(long uniqueID) {
        synchronized (mListenerMap) {
            ListenerData listenerData = mListenerMap.get(uniqueID);
            if (listenerData != null) {
                // May be null when the ID was registered but send has not attached a listener.
                return listenerData.listener;
            }
        }
        return null;
    }

    private void reconnect() {
        synchronized (this) {
            // Checked under the same lock as close(), so a retry that fires after close() does
            // nothing.
            if(mConnectionClosed) return;
            mTwistedKnot.connect();
        }
    }

    private void keepAlive() {
        // Cancelling the old timer first keeps a single keep-alive timer when connected and
        // continued notifications arrive one after another.
        if(mKeepAliveTimer != null) mKeepAliveTimer.cancel();
        mKeepAliveTimer = new Timer();
        // 3초마다 핑을 보내고, 일정 시간 이상 수신이 없으면 연결을 종료한다.
        mKeepAliveTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if(isConnected()) {
                    // Holds the same lock as close() and reconnect(), so the timeout check and the
                    // close or ping are not interleaved with them.
                    synchronized (OZFTKInterface.this) {
                        long lastReceived = mTwistedKnot.getLastReceived();
                        if (System.currentTimeMillis() - lastReceived > OZFTKInterface.CONNECTION_TIMEOUT) {
                            Log.d(TAG, "connection timeout");
                            if (mTwistedKnot.getConnected()
                                    || getConnectionStatus() == ConnectionStatus.Connected
                                    || getConnectionStatus() == ConnectionStatus.Continued) {
                                mTwistedKnot.close();
                            }
                        } else {
                            mTwistedKnot.ping();
                        }
                    }
                }
            }
        }, OZFTKInterface.CONNECTION_PING_INTERVAL, OZFTKInterface.CONNECTION_PING_INTERVAL);
    }

    /**
     * Clear all over time out.
     */
    private void clearOverTimeout() {
        List<ListenerData> overTimeoutList = new ArrayList<>();
        synchronized (mListenerMap) {
            Iterator<Map.Entry<Long,ListenerData>> iterator = mListenerMap.entrySet().iterator();
            long now = System.currentTimeMillis() / 1000;
            while (iterator.hasNext()) {
                Map.Entry<Long,ListenerData> next = iterator.next();
                long uniqueID = next.getKey();
                ListenerData value = next.getValue();
                // Seconds left before expiry; used only in the log line below.
                long timeoutInterval = (value.requestTime + value.timeoutSecond) - now;
                Log.d(TAG, "Timeout Check :: uniqueID="+uniqueID+" , diff="+timeoutInterval+" , timeout="+(value.requestTime + value.timeoutSecond)+" , current="+now);
                long currentTime = System.currentTimeMillis() / 1000;
                // An entry expires when its deadline is reached or passed: requestTime 1000 with
                // timeout 10 is removed at 1010.
                if (value.requestTime + value.timeoutSecond <= currentTime) {
                    overTimeoutList.add(value);
                    // Removal goes through the iterator, which deletes from the map during
                    // iteration without ConcurrentModificationException.
                    iterator.remove();
                    Log.i(TAG, "Timeout UnqiueID Remove " + uniqueID + ", Listener=" + (value.listener == null ? "null" : "exist"));
                }
            }
        }
        // Listeners are told after the lock is released, so their code does not run while
        // mListenerMap is held. Entries without a listener are dropped silently.
        for (ListenerData item : overTimeoutList) {
            if (item != null && item.listener != null) {
                item.listener.isTimeoutOfUniqueID(item.uniqueID);
            }
        }
    }
}
