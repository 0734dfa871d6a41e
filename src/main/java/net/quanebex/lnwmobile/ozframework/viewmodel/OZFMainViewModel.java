/*
 * Drives the main screen from several shared models. When the session is active, refreshData loads
 * the menu, intro location, device information and notifications. Otherwise it first signs in with
 * a stored web user ID and password, or else a stored nickname and PIN. The session reply calls
 * refreshData again, so content loads after a successful sign-in. With no stored credentials it
 * loads anyway and broadcasts a request to check the server connection. Model callbacks are turned
 * into view-model error codes for the one delegate, and the notification count is cached here.
 */
package net.quanebex.lnwmobile.ozframework.viewmodel;

import android.content.Intent;
import android.util.Log;

import net.quanebex.lnwmobile.MainActivity;
import net.quanebex.lnwmobile.common.Global;
import net.quanebex.lnwmobile.ozframework.common.OZFModelManager;
import net.quanebex.lnwmobile.ozframework.common.OZFUtils;
import net.quanebex.lnwmobile.ozframework.constant.OZFListSectionType;
import net.quanebex.lnwmobile.ozframework.constant.OZFModelErrorType;
import net.quanebex.lnwmobile.ozframework.constant.OZFViewModelErrorCode;
import net.quanebex.lnwmobile.ozframework.model.OZFClientConfigureModel;
import net.quanebex.lnwmobile.ozframework.model.OZFClientSessionModel;
import net.quanebex.lnwmobile.ozframework.model.OZFClientSessionModelDelegate;
import net.quanebex.lnwmobile.ozframework.model.OZFContentsListModelDelegate;
import net.quanebex.lnwmobile.ozframework.model.OZFContentsLocationModel;
import net.quanebex.lnwmobile.ozframework.model.OZFContentsLocationModelDelegate;
import net.quanebex.lnwmobile.ozframework.model.OZFContentsMenuModel;
import net.quanebex.lnwmobile.ozframework.model.OZFListModel;
import net.quanebex.lnwmobile.ozframework.model.OZFNotificationModel;
import net.quanebex.lnwmobile.ozframework.model.OZFNotificationModelDelegate;
import net.quanebex.lnwmobile.ozframework.model.OZFSystemModel;
import net.quanebex.lnwmobile.ozframework.model.OZFUserInformationModel;

public class OZFMainViewModel extends OZFViewModel
        implements  OZFContentsListModelDelegate, OZFContentsLocationModelDelegate, OZFClientSessionModelDelegate, OZFNotificationModelDelegate {

    private static final String TAG = OZFMainViewModel.class.getSimpleName();

    private static final OZFSystemModel mSystemModel  = OZFModelManager.sharedInstance().getSystemModel();
    private static final OZFContentsMenuModel mContentsMenuModel  = OZFModelManager.sharedInstance().getContentsMenuModel();
    private static final OZFContentsLocationModel mContentsLocationModel  = OZFModelManager.sharedInstance().getContentsLocationModel();
    private static final OZFClientSessionModel mClientSessionModel = OZFModelManager.sharedInstance().getClientSessionModel();
    private static final OZFUserInformationModel mUserInformationModel = OZFModelManager.sharedInstance().getUserInformationModel();
    private static final OZFClientConfigureModel mClientConfigureModel = OZFModelManager.sharedInstance().getClientConfigureModel();
    private static final OZFNotificationModel mNotificationModel = OZFModelManager.sharedInstance().getNotificationModel();

    /**
     * Stays -1 until the first notification list reply, so getNewNotificationCount can tell "not
     * known yet" from an empty list.
     */
    private int mNewNotificationCount = -1;

    private OZFListSectionType[] sectionTypeArray = {OZFListSectionType.MenuContainerTop, OZFListSectionType.MenuContainerMiddle, OZFListSectionType.MenuContainerMenu };


    // LifeCycle

    public static OZFMainViewModel createInstance() {
        return new OZFMainViewModel();
    }

    /**
     * The location model is not joined here; requestIntroLocation joins it for each marker
     * request, and the reply callbacks leave it again.
     */
    private OZFMainViewModel(){
        super();
        mContentsMenuModel.addDelegate(this);
        mClientSessionModel.addDelegate(this);
        mNotificationModel.addDelegate(this);
    }

    @Override
    public void refreshData() {
        // The activated branch and the no-credentials branch issue the same four requests. The
        // no-credentials branch also sends the connection-status broadcast.
        if (mClientSessionModel.isActivated()) {
            requestMenuData();
            requestIntroLocation();
            requestUpdateDeviceInformation();
            requestNotification();
        } else {
            // A stored web user ID takes precedence over a stored nickname. The sign-in result
            // arrives in clientSessionModelDidReceiveSessionWithErrorType, which decides whether
            // to call refreshData again.
            String userID = mClientConfigureModel.getActivateWebUserID();
            if (userID != null && userID.isEmpty() == false) {
                mClientSessionModel.addDelegate(this);

                String userPassword = mClientConfigureModel.getActivatedWebPassword();
                mClientSessionModel.requestClientSessionOfWebUserIdAndPassword(userID, userPassword);
            }
            else {
                String nickname = mClientConfigureModel.getActivateClientNickname();
                if (nickname != null && nickname.isEmpty() == false) {
                    mClientSessionModel.addDelegate(this);

                    // The PIN is sent as stored, even if it is null or empty; only the nickname is
                    // checked.
                    String pin = mClientConfigureModel.getActivateClientPIN();
                    mClientSessionModel.requestClientSessionOfClientUserNicknameAndPIN(nickname, pin);
                } else {
                    requestMenuData();
                    requestIntroLocation();
                    requestUpdateDeviceInformation();
                    requestNotification();
                    //Check with the server about the connection status
                    Intent broadcastIntent = new Intent(Global.Broadcast.server_connection_status);
                    // Relies on MainActivity.mContext being set before refreshData runs; the same
                    // holds for the session callback below.
                    MainActivity.mContext.sendBroadcast(broadcastIntent);
                }
            }
        }
    }

    @Override
    public void destroyInstance() {
        // All four models are left here, including the location model, because a marker request
        // may still be waiting for its reply.
        mContentsMenuModel.removeDelegate(this);
        mContentsLocationModel.removeDelegate(this);
        mClientSessionModel.removeDelegate(this);
        mNotificationModel.removeDelegate(this);
    }


    // Method Callback

    @Override
    public void listModelDidReceiveDataOfSectionTypeWithErrorType(OZFListModel model, OZFListSectionType sectionType, OZFModelErrorType errType) {
        // One callback serves several list models, so the sender is identified by reference. For
        // the notification model, the Common-section count is cached and None is reported whatever
        // errType was.
        if (model == mNotificationModel) {
            mNewNotificationCount = mNotificationModel.getListDataCountOfSectionType(OZFListSectionType.Common);
            if (getDelegate() != null)
                getDelegate().didUpdateViewModelWithErrorCode(this, OZFViewModelErrorCode.None);
        }
        else {
            // A reply from the location model ends its one-shot registration, the same as in
            // locationModelDidReceiveMarkerOnceWithErrorType.
            if (model == mContentsLocationModel)
                mContentsLocationModel.removeDelegate(this);

            if (getDelegate() != null)
                getDelegate().didUpdateViewModelWithErrorCode(this, getErrorCodeByModelErrorType(errType));
        }
    }

    @Override
    public void locationModelDidReceiveMarkerOnceWithErrorType(OZFContentsLocationModel model, OZFModelErrorType errType) {
        mContentsLocationModel.removeDelegate(this);
        if(getDelegate() != null)
            getDelegate().didUpdateViewModelWithErrorCode(this, getErrorCodeByModelErrorType(errType));
    }

    // OZFClientSessionModelDelegate
    @Override
    public void clientSessionModelDidChangedActivate(OZFClientSessionModel model, boolean activate) {
        // Device information carries the session's activated flag, so it is sent again whenever
        // activation changes.
        requestUpdateDeviceInformation();
        if (getDelegate() != null)
            getDelegate().didUpdateViewModelWithErrorCode(this, OZFViewModelErrorCode.None);
    }

    // OZFClientSessionModelDelegate
    @Override
    public void clientSessionModelDidChangedLocationSendPermit(OZFClientSessionModel model, boolean permit) {
        if (permit)
            mClientSessionModel.startLocationSend();
        else
            mClientSessionModel.stopLocationSend();
    }

    // OZFClientSessionModelDelegate
    @Override
    public void clientSessionModelDidReceiveSessionWithErrorType(OZFClientSessionModel model, OZFModelErrorType errType) {
        // A rejected sign-in drops the stored credentials and is reported at once. It then also
        // reaches the refreshData call below, so the delegate can get a second update from the
        // requests that follow.
        if (errType == OZFModelErrorType.WrongSignInValue || errType == OZFModelErrorType.WrongActivateType) {
            mClientConfigureModel.removeActivateInformaiton();
            if (getDelegate() != null)
                getDelegate().didUpdateViewModelWithErrorCode(this, getErrorCodeByModelErrorType(errType));
        }
        // Returning here skips both the refresh and the connection-status broadcast.
        if (errType == OZFModelErrorType.NetworkNotConnected)
            return;
        // Also reached after a successful sign-in, where refreshData takes the activated branch
        // and loads the content. Other failures keep the stored credentials and go to the
        // delegate, which signs in again after 3 s.
        if (mClientSessionModel.isActivated() || errType == OZFModelErrorType.WrongSignInValue || errType == OZFModelErrorType.WrongActivateType)
            refreshData();
        else if (getDelegate() != null)
            getDelegate().didUpdateViewModelWithErrorCode(this, getErrorCodeByModelErrorType(errType));
        // Check with the server about the connection status
        Intent broadcastIntent = new Intent(Global.Broadcast.server_connection_status);
        MainActivity.mContext.sendBroadcast(broadcastIntent);
    }

    // OZFNotificationModelDelegate
    @Override
    public void notificationModelDidReceiveRemoveWithCodeValueErrorType(OZFNotificationModel model, String code, String value, OZFModelErrorType errType) {
        // Reloads the list after any remove reply, whatever errType was, so the cached count
        // catches up with the server.
        requestNotification();
    }


    // Method

    public boolean isMenuDataReceived() {
        // A positive minimum version is taken as proof that the menu reply arrived; zero or a
        // negative value counts as not received.
        if (mContentsMenuModel.getMinimunVersion() > 0)
            return true;
        return false;
    }

    public boolean isIntroLocationReceived() {
        if (mContentsLocationModel.getMarkerOnce() != null)
            return true;
        return false;
    }

    /**
     * The version string is turned into an integer so it can be compared with
     * getMinimumVersionNumber.
     */
    public int getCurrentVersionNumber() {
        String version = mSystemModel.getApplicationVersion();
        int version_number = OZFUtils.getIntegerValueFromVersionString(version);
        Log.d(TAG, "version="+version+" => "+version_number);
        return version_number;
    }

    public int getMinimumVersionNumber() {
        return mContentsMenuModel.getMinimunVersion();
    }

    public boolean isActivated() {
        return mClientSessionModel.isActivated();
    }


    /**
     * Stores the push values in the system model and hands them, with the device identifier, to
     * the notification model. The server hears of them only through
     * requestUpdateDeviceInformation.
     */
    public void setPushServiceToken(String pushService, String pushToken) {
        Log.i(TAG, "setPushServiceToken=" + pushService + " / " + pushToken);
        mSystemModel.setPushService(pushService);
        mSystemModel.setPushToken(pushToken);

        String deviceIdentify = mSystemModel.getDeviceIdentify();
        mNotificationModel.setPushServiceTokenDeviceIdentify(pushService, pushToken, deviceIdentify);
    }

    public void requestUpdateDeviceInformation() {
        Log.d(TAG, "requestUpdateDeviceInformation");
        String deviceIdentify = mSystemModel.getDeviceIdentify();
        String pushService = mSystemModel.getPushService();
        String pushToken = mSystemModel.getPushToken();
        boolean isDoNotSendPushAtNight = mClientConfigureModel.isDoNotSendNotificationAtNight();
        String[] permitPushCodes = mClientConfigureModel.getPermitPushNotificationCodes();
        String languageCode = mSystemModel.getSystemLanguageCode();
        boolean isActivated = mClientSessionModel.isActivated();

        // The update is sent only when the push service is "G" and a token exists. In every other
        // case the call does nothing.
        if (pushService.equals("G") && pushToken != null)
            mUserInformationModel.requestUpdateDeviceIdentifyPushServiceTokenLanguageCodePermitPushCodesIsDoNotSendAtNightIsActivated(deviceIdentify, pushService, pushToken, languageCode, permitPushCodes, isDoNotSendPushAtNight, isActivated);
    }

    private void requestMenuData() {
        mContentsMenuModel.requestMenu();
    }

    private void requestIntroLocation() {
        // Registering before the request makes sure the reply reaches this instance; the reply
        // callback removes the registration.
        mContentsLocationModel.addDelegate(this);
        mContentsLocationModel.requestMarkerOnce();
    }

    public void requestDeactivate() {
        mClientSessionModel.setActivate(false);
    }

    public void requestNotification() {
        String pushService = mSystemModel.getPushService();
        String pushToken = mSystemModel.getPushToken();
        String deviceIdentify = mSystemModel.getDeviceIdentify();
        mNotificationModel.setPushServiceTokenDeviceIdentify(pushService, pushToken, deviceIdentify);

        // Clearing the Common section first makes the next-list request start from an empty list,
        // not append to cached rows. A count of 999 asks for up to that many rows at once.
        mNotificationModel.removeListDataAllOfSectionType(OZFListSectionType.Common);
        mNotificationModel.requestNextListOfSectionTypeAndRowCount(OZFListSectionType.Common, 999);
    }

    public void requestRemoveAllDeviceNotificationCodeValue(String code, String value) {
        // The true flag asks for removal on all devices. The reply comes to
        // notificationModelDidReceiveRemoveWithCodeValueErrorType, which reloads the list.
        mNotificationModel.requestRemoveOfCodeValueIsAllDevice(code, value, true);
    }

    public int getNewNotificationCount() {
        return mNewNotificationCount;
    }

    public void setPushNotificationEnabled(boolean enabled) {
        mClientConfigureModel.setPushNotificationEnabled(enabled);
    }

    public String getGoogleStaticmapAPIKey() {
        return mContentsMenuModel.getGoogleStaticmapAPIKey();
    }

    @Override
    public void notificationModelDidReceiveSendWithErrorType(OZFNotificationModel model, OZFModelErrorType errType) {

    }
}
