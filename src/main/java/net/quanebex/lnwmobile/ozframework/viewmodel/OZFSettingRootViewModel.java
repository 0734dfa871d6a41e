/*
 * Backs the settings screen, covering content language choice, menu image display, notification
 * switches, deactivation and the device information update. Each of these passes straight through
 * to the shared client configure, client session, system and notification models. The language
 * list seen by the view has a leading "System Language" row, so view indexes are model indexes
 * plus one. Each instance is a client session delegate from construction until destroyInstance and
 * tells its view delegate whenever activation changes.
 */
package net.quanebex.lnwmobile.ozframework.viewmodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.quanebex.lnwmobile.ozframework.common.OZFModelManager;
import net.quanebex.lnwmobile.ozframework.common.OZFUtils;
import net.quanebex.lnwmobile.ozframework.constant.OZFListSectionType;
import net.quanebex.lnwmobile.ozframework.constant.OZFModelErrorType;
import net.quanebex.lnwmobile.ozframework.constant.OZFViewModelErrorCode;
import net.quanebex.lnwmobile.ozframework.model.OZFClientConfigureModel;
import net.quanebex.lnwmobile.ozframework.model.OZFClientSessionModel;
import net.quanebex.lnwmobile.ozframework.model.OZFClientSessionModelDelegate;
import net.quanebex.lnwmobile.ozframework.model.OZFNotificationModel;
import net.quanebex.lnwmobile.ozframework.model.OZFSystemModel;

public class OZFSettingRootViewModel extends OZFViewModel implements OZFClientSessionModelDelegate {
    private final static OZFClientConfigureModel mClientConfigureModel;
    private final static OZFClientSessionModel mClientSessionModel;
    private final static OZFSystemModel mSystemModel;
    private final static OZFNotificationModel mNotificationModel;

    static {
        mClientConfigureModel = OZFModelManager.sharedInstance().getClientConfigureModel();
        mClientSessionModel = OZFModelManager.sharedInstance().getClientSessionModel();
        mSystemModel = OZFModelManager.sharedInstance().getSystemModel();
        mNotificationModel = OZFModelManager.sharedInstance().getNotificationModel();
    }

    static public OZFSettingRootViewModel createInstance() {
        return new OZFSettingRootViewModel();
    }

    /**
     * Registration starts here, so destroyInstance must be called to release it.
     */
    protected OZFSettingRootViewModel() {
        mClientSessionModel.addDelegate(this);
    }

    public void destroyInstance() {
        mClientSessionModel.removeDelegate(this);
        // Also clears the view delegate, so no later callback reaches the view.
        setDelegate(null);
    }

    public void refreshData() {

    }

    @Override
    public void clientSessionModelDidChangedActivate(OZFClientSessionModel clientSessionModel, boolean isActivated) {
        // An activation change in either direction is reported as a plain update with no error.
        if (getDelegate() != null) {
            getDelegate().didUpdateViewModelWithErrorCode(this, OZFViewModelErrorCode.None);
        }
    }

    @Override
    public void clientSessionModelDidChangedLocationSendPermit(OZFClientSessionModel clientSessionModel, boolean isLocationSendAvilable) {

    }

    @Override
    public void clientSessionModelDidReceiveSessionWithErrorType(OZFClientSessionModel clientSessionModel, OZFModelErrorType errorType) {

    }

    public String[] getContentsShowLanguageArray() {
        // Builds display names in the model's code order, then inserts "System Language" at index
        // 0; with codes ["en", "ko"] the result has three entries.
        ArrayList<String> result  = new ArrayList<String>();
        String[] languageArray = mClientConfigureModel.usableLanguageCode();


        for (String languageCode : languageArray) {
            result.add(getLanguageStringOfCode(languageCode));
        }

        result.add(0, "System Language");

        return (String[])result.toArray(new String[result.size()]);
    }

    private String getLanguageStringOfCode(String code) {
        return OZFUtils.getNameByLanguageCode(code);
    }

    public int getContentsShowLanguageSelectedIndex() {
        int result = 0;

        if (mClientConfigureModel.isSystemLanguage() == false) {
            String currentLanguageCode = mClientConfigureModel.getLanguageCode();
            List<String> languageArray = Arrays.asList(mClientConfigureModel.usableLanguageCode());

            // The row index is the code's position plus one: with codes ["en", "ko"] and current
            // "ko", indexOf gives 1 and the result is 2. A current code missing from the list
            // gives -1 + 1 = 0, which is the system language row.
            result = languageArray.indexOf(currentLanguageCode) + 1;
        }

        return result;
    }

    public void setContentsShowLanguageIndex(int index) {
        String languageCode = null;
        boolean isSystemLanguage = true;

        // Index 0 selects the system language with a null code, and index n picks code n-1, so the
        // index must lie between 0 and the code count inclusive.
        if (index > 0) {
            languageCode = mClientConfigureModel.usableLanguageCode()[index-1];
            isSystemLanguage = false;
        }

        mClientConfigureModel.setLanguageCodeIsSystemLanguage(languageCode, isSystemLanguage);
    }

    public void requestDeactivate() {
        // Asks the session model to remove the session, then drops the stored activation
        // information.
        mClientSessionModel.requestRemoveClientSession();
        mClientConfigureModel.removeActivateInformaiton();
    }

    public boolean isActivated() {
        return mClientSessionModel.isActivated();
    }

    public void setContentsMenuImageShow(boolean contentsMenuImageShow) {
        mClientConfigureModel.setShowMenuImage(contentsMenuImageShow);
    }

    public boolean isContentsMenuImageShow() {
        return mClientConfigureModel.isShowMenuImage();
    }

    public void requestClearNotificationOnlyDevice() {
        mNotificationModel.removeListDataAllOfSectionType(OZFListSectionType.Common);
        mNotificationModel.requestClearHistoryIsAllDevice(false);
    }

    /**
     * The notification getters and setters below read and write the client configure model
     * directly.
     */
    public boolean isPushNotificationEnabled() {
        return mClientConfigureModel.isPushNotificationEnabled();
    }

    public boolean isOperationNotificationEnabled() {
        return mClientConfigureModel.isOperationNotificationEnabled();
    }

    public boolean isPersonalNotificationEnabled() {
        return mClientConfigureModel.isPersonalNotificationEnabled();
    }

    public boolean isOtherNotificationEnabled() {
        return mClientConfigureModel.isOtherNotificationEnabled();
    }

    public boolean isDoNotSendNotificationAtNight() {
        return mClientConfigureModel.isDoNotSendNotificationAtNight();
    }

    public void setPushNotificationEnabled(boolean enabled) {
        mClientConfigureModel.setPushNotificationEnabled(enabled);
    }

    public void setOperationNotificationEnabled(boolean enabled) {
        mClientConfigureModel.setOperationNotificationEnabled(enabled);
    }

    public void setPersonalNotificationEnabled(boolean enabled) {
        mClientConfigureModel.setPersonalNotificationEnabled(enabled);
    }

    public void setOtherNotificationEnabled(boolean enabled) {
        mClientConfigureModel.setOtherNotificationEnabled(enabled);
    }

    public void setDoNotSendNotificationAtNight(boolean enabled) {
        mClientConfigureModel.setDoNotSendNotificationAtNight(enabled);
    }

    public void requestUpdateDeviceInformation() {
        // Collects device, push and language values from the system model, notification
        // permissions from the configure model, and activation state from the session model.
        String deviceIdentify = mSystemModel.getDeviceIdentify();
        String pushService = mSystemModel.getPushService();
        String pushToken = mSystemModel.getPushToken();
        String languageCode = mSystemModel.getSystemLanguageCode();
        String[] permitNotificationCodes = mClientConfigureModel.getPermitPushNotificationCodes();
        boolean isDoNotSendAtNight = mClientConfigureModel.isDoNotSendNotificationAtNight();
        boolean isActiveated = mClientSessionModel.isActivated();

        // Sent through the user information model held by OZFSettingActivationViewModel; reading
        // that static field initializes that class if needed. No delegate is registered, so the
        // reply is not reported to this view model.
        OZFSettingActivationViewModel.mUserInformationModel.requestUpdateDeviceIdentifyPushServiceTokenLanguageCodePermitPushCodesIsDoNotSendAtNightIsActivated(deviceIdentify, pushService, pushToken, languageCode, permitNotificationCodes, isDoNotSendAtNight, isActiveated);
    }
}
