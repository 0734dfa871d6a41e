package net.quanebex.lnwmobile.common;

import android.os.Handler;
import android.os.Looper;

import net.quanebex.lnwmobile.ozframework.common.OZFTKInterface;
import net.quanebex.lnwmobile.ozframework.constant.OZFViewModelErrorCode;

/**
 * One request of a screen to its view model. start() runs request() at once and arms a timeout of
 * OZFTKInterface.REQUEST_TIMEOUT; the subclass hands the answer to dispatchResponse(). A request
 * ends once: by its answer, by cancel(), or by a timeout when retry is off. On a timeout with
 * retry on, request() runs again.
 */
public abstract class NetworkRequest {

    public interface NetworkRequestListener {
        void onResponse(NetworkRequest request, OZFViewModelErrorCode errorCode);

        void onTimeout(NetworkRequest request);

        void onCancel(NetworkRequest request);
    }

    private static final Handler mHandler = new Handler(Looper.getMainLooper());

    private final NetworkRequestListener mListener;
    private boolean mRetry;
    private boolean mRunning = false;

    private final Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isRunning()) {
                return;
            }
            if (mListener != null) {
                mListener.onTimeout(NetworkRequest.this);
            }
            if (!isRunning()) {
                return;
            }
            if (mRetry) {
                mHandler.postDelayed(this, OZFTKInterface.REQUEST_TIMEOUT);
                request();
            } else {
                finish();
            }
        }
    };

    public NetworkRequest(boolean retry, NetworkRequestListener listener) {
        mRetry = retry;
        mListener = listener;
    }

    protected abstract void request();

    protected abstract void cleanup();

    public void start() {
        synchronized (this) {
            mRunning = true;
        }
        mHandler.postDelayed(mTimeoutRunnable, OZFTKInterface.REQUEST_TIMEOUT);
        request();
    }

    public void cancel() {
        if (finish() && mListener != null) {
            mListener.onCancel(this);
        }
    }

    public void dispatchResponse(OZFViewModelErrorCode errorCode) {
        if (finish() && mListener != null) {
            mListener.onResponse(this, errorCode);
        }
    }

    public synchronized boolean isRunning() {
        return mRunning;
    }

    public void setRetry(boolean retry) {
        mRetry = retry;
    }

    /**
     * Ends a running request; false when it had already ended.
     */
    private boolean finish() {
        synchronized (this) {
            if (!mRunning) {
                return false;
            }
            mRunning = false;
        }
        mHandler.removeCallbacks(mTimeoutRunnable);
        cleanup();
        return true;
    }
}
