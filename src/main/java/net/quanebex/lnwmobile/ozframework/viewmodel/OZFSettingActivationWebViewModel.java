/*
 * Activates a web user account by opening a client session with a web user ID and password, and
 * can also keep them on the device as activation information. Instances come only from
 * createInstance. The object registers as a client session delegate for each request and
 * unregisters either on the reply or in destroyInstance.
 */
package net.quanebex.lnwmobile.ozframework.viewmodel;

import net.quanebex.lnwmobile.ozframework.common.OZFModelManager;
import net.quanebex.lnwmobile.ozframework.constant.OZFModelErrorType;
import net.quanebex.lnwmobile.ozframework.model.OZFClientConfigureModel;
import net.quanebex.lnwmobile.ozframework.model.OZFClientSessionModel;
import net.quanebex.lnwmobile.ozframework.model.OZFClientSessionModelDelegate;
import net.quanebex.lnwmobile.ozframework.model.OZFNotificationModel;

public class OZFSettingActivationWebViewModel extends OZFViewModel implements OZFClientSessionModelDelegate {
    /**
     * Shared model references, fetched once at class initialization.
     */
    private static final OZFClientConfigureModel mClientConfigModel;
    private static final OZFClientSessionModel mClientSessionModel;
    private static final OZFNotificationModel mNotificationModel;

    static {
        mClientConfigModel = OZFModelManager.sharedInstance().getClientConfigureModel();
        mClientSessionModel = OZFModelManager.sharedInstance().getClientSessionModel();
        mNotificationModel = OZFModelManager.sharedInstance().getNotificationModel();
    }

    private OZFSettingActivationWebViewModel() {
    }

    static public OZFSettingActivationWebViewModel createInstance() {
        return new OZFSettingActivationWebViewModel();
    }

    public void destroyInstance() {
        OZFSettingActivationWebViewModel.mClientSessionModel.removeDelegate(this);
    }

    public void refreshData() {
    }

    @Override
    public void clientSessionModelDidReceiveSessionWithErrorType(OZFClientSessionModel clientSessionModel, OZFModelErrorType errorType) {
        // Unregisters on the first reply, then clears stored credentials on WrongSignInValue,
        // starts location sending when permitted, and forwards the mapped error code.
        clientSessionModel.removeDelegate(this);

        if (errorType == OZFModelErrorType.WrongSignInValue) {
            mClientConfigModel.removeActivateInformaiton();
        }

        if (clientSessionModel.isLocationSendPermit() == true) {
            mClientSessionModel.startLocationSend();
        }

        if (getDelegate() != null) {
            getDelegate().didUpdateViewModelWithErrorCode(this, getErrorCodeByModelErrorType(errorType));
        }
    }

    @Override
    public void clientSessionModelDidChangedActivate(OZFClientSessionModel clientSessionModel, boolean isActivated) {
    }

    @Override
    public void clientSessionModelDidChangedLocationSendPermit(OZFClientSessionModel clientSessionModel, boolean isLocationSendPermit) {
    }

    public void requestActivationWebUserIDPasswordIsSaveInDevice(String webUserID, String webUserPassword, boolean isSaveInDevice) {
        // Existing activation information is always removed first; with isSaveInDevice false
        // nothing new is stored, so the sign-in is not kept on the device.
        mClientConfigModel.removeActivateInformaiton();

        if (isSaveInDevice == true) {
            mClientConfigModel.setActivateWebUserIDAndPassword(webUserID, webUserPassword);
        }

        mClientSessionModel.addDelegate(this);

        mClientSessionModel.requestClientSessionOfWebUserIdAndPassword(webUserID, webUserPassword);
    }

    public void requestClearNotificationOnlyDevice() {
        // Only asks the server to clear history on this device; no local list section is removed
        // here.
        mNotificationModel.requestClearHistoryIsAllDevice(false);
    }
}
