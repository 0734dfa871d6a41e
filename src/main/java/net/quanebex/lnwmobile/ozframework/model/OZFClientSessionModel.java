/*
 * Keeps one shared sign-in state for the app: requestSignIn builds a sign-in OZFMinions request
 * and sends it through the shared OZFTKInterface, and its reply or timeout becomes an
 * OZFModelErrorType reported to the delegates that implement OZFClientSessionModelDelegate. A
 * successful reply sets the nickname and flips the activation flag, which notifies those delegates
 * separately and only on a real change. Sign-out sends its request and drops the session locally
 * without waiting for a reply. The location-send flags are plain switches that deactivation
 * resets.
 */
package net.quanebex.lnwmobile.ozframework.model;

import android.util.Log;

import net.quanebex.lnwmobile.ozframework.common.OZFTKInterface;
import net.quanebex.lnwmobile.ozframework.common.OZFTKReceiverProcessor;
import net.quanebex.lnwmobile.ozframework.constant.OZFModelErrorType;
import net.quanebex.ozapi.OZFMinions;
import net.quanebex.ozapi.OZFTwistedKnotStream;

/**
 * The client's session on the current connection: sign-in by web user ID and password or by
 * nickname and PIN, and sign-out. A new connection loses the session (setActivate(false)).
 */
public class OZFClientSessionModel extends OZFModel {
    private static final String TAG = "OZFClientSessionModel";
    // Singleton
    private static final OZFClientSessionModel instance = new OZFClientSessionModel();

    private static final OZFTKInterface mNetwork = OZFTKInterface.sharedInstance();

    /**
     * ID of the latest sign-in request, overwritten by each attempt; timeouts for any other ID are
     * ignored, and replies are checked against it.
     */
    private long mRequestSessionUniqueID;
    private boolean mIsActivated = false;
    private String mNickname = null;

    // No transport for locations exists, so the permit is never given and nothing is sent.
    private boolean mIsLocationSendPermit = false;
    private boolean mIsLocationSendActivated = false;

    public static OZFClientSessionModel sharedInstance() {
        return instance;
    }

    @Override
    public void destroy() {
        Log.i(TAG, "destroy");
    }

    public boolean isActivated() {
        return mIsActivated;
    }

    public void setActivate(boolean activate) {
        // Deactivating always clears the nickname and stops location sending, even when the
        // session was already inactive; only the notification below depends on a change, so
        // setActivate(false) twice clears state both times but notifies once.
        if (!activate) {
            mNickname = null;
            stopLocationSend();
        }
        if (mIsActivated == activate) {
            return;
        }
        mIsActivated = activate;
        for (OZFModelDelegate delegate : getDelegates()) {
            if (delegate instanceof OZFClientSessionModelDelegate) {
                ((OZFClientSessionModelDelegate) delegate).clientSessionModelDidChangedActivate(this, activate);
            }
        }
    }

    public String getNickname() {
        return mNickname;
    }

    public void requestClientSessionOfWebUserIdAndPassword(String webUserID, String password) {
        requestSignIn(webUserID, password, false);
    }

    public void requestClientSessionOfClientUserNicknameAndPIN(String nickname, String pin) {
        requestSignIn(nickname, pin, true);
    }

    public void requestRemoveClientSession() {
        OZFMinions request = new OZFMinions();
        request.setFunctionID(OZFMinions.OZFMinionsFunctionIDSignOut);
        try {
            // Whether or not the send throws, the session is dropped locally right after, since
            // the exception is only logged.
            mNetwork.send(request, mNetwork.getUniqueID(), 2305L, null);
        } catch (Exception e) {
            Log.w(TAG, "Sign-out Request Error", e);
        }
        setActivate(false);
    }

    public boolean isLocationSendPermit() {
        return mIsLocationSendPermit;
    }

    public boolean isLocationSendActivated() {
        return mIsLocationSendActivated;
    }

    public void startLocationSend() {
        mIsLocationSendActivated = true;
    }

    public void stopLocationSend() {
        mIsLocationSendActivated = false;
    }

    private void requestSignIn(String identifier, String password, boolean useNickname) {
        // Connection is checked before the input, so an empty PIN while offline reports
        // NetworkNotConnected rather than WrongSignInValue.
        if (!mNetwork.isConnected()) {
            notifySession(OZFModelErrorType.NetworkNotConnected);
            return;
        }
        if (identifier == null || identifier.isEmpty() || password == null || password.isEmpty()) {
            notifySession(OZFModelErrorType.WrongSignInValue);
            return;
        }

        final OZFMinions request = new OZFMinions();
        request.setFunctionID(OZFMinions.OZFMinionsFunctionIDSignIn);
        request.setIdentifier(identifier);
        request.setPassword(password);
        request.setUseNickname(useNickname);

        try {
            mRequestSessionUniqueID = mNetwork.getUniqueID();
            mNetwork.send(request, mRequestSessionUniqueID, 2305L, new OZFTKInterface.OZFTKInterfaceDelegate() {
                @Override
                public void receiveCompleted(OZFTwistedKnotStream data) {
                    // Replies that checkReceiverUniqueID rejects for the stored latest ID are
                    // dropped without telling delegates anything.
                    if (!mNetwork.checkReceiverUniqueID(mRequestSessionUniqueID, data)) {
                        Log.w(TAG, "REQUEST SESSION :: Receiver Unique ID is Old Request or Timeout");
                        return;
                    }
                    Object response = OZFTKReceiverProcessor.getResponseFromTKReceiver(data);
                    // Anything that does not decode to an OZFMinions reply is reported as
                    // Undefined.
                    if (!(response instanceof OZFMinions)) {
                        notifySession(OZFModelErrorType.Undefined);
                        return;
                    }
                    OZFMinions minions = (OZFMinions) response;
                    // Server codes map to model errors: invalid value and not found both mean
                    // wrong credentials, method-not-allowed means the wrong activation type, and
                    // any other code is Undefined; only OZFMinionsErrorCodeNone goes on to sign
                    // in.
                    switch (minions.getErrorCode()) {
                        case OZFMinions.OZFMinionsErrorCodeNone:
                            break;
                        case OZFMinions.OZFMinionsErrorCodeInvalidValue:
                        case OZFMinions.OZFMinionsErrorCodeNotFound:
                            notifySession(OZFModelErrorType.WrongSignInValue);
                            return;
                        case OZFMinions.OZFMinionsErrorCodeMethodNotAllowed:
                            notifySession(OZFModelErrorType.WrongActivateType);
                            return;
                        default:
                            notifySession(OZFModelErrorType.Undefined);
                            return;
                    }

                    // A user-info reply supplies the nickname; otherwise a nickname sign-in keeps
                    // the entered nickname and a web user ID sign-in leaves it null.
                    if (minions.getFunctionID() == OZFMinions.OZFMinionsFunctionIDUserInfo) {
                        mNickname = minions.getUserNickname();
                    } else {
                        mNickname = request.getUseNickname() ? request.getIdentifier() : null;
                    }
                    // Activation is set before the success report, so delegates hearing None
                    // already see isActivated() true.
                    setActivate(true);
                    notifySession(OZFModelErrorType.None);
                }

                @Override
                public void isTimeoutOfUniqueID(long uniqueID) {
                    if (uniqueID != mRequestSessionUniqueID) return;
                    notifySession(OZFModelErrorType.NetworkTimeout);
                }
            });
        } catch (Exception e) {
            // A send that throws is reported to delegates as Undefined.
            Log.w(TAG, "Network Request Error", e);
            notifySession(OZFModelErrorType.Undefined);
        }
    }

    /**
     * Only delegates implementing OZFClientSessionModelDelegate hear the result; other model
     * delegates are skipped.
     */
    private void notifySession(OZFModelErrorType errorType) {
        for (OZFModelDelegate delegate : getDelegates()) {
            if (delegate instanceof OZFClientSessionModelDelegate) {
                ((OZFClientSessionModelDelegate) delegate).clientSessionModelDidReceiveSessionWithErrorType(this, errorType);
            }
        }
    }
}
