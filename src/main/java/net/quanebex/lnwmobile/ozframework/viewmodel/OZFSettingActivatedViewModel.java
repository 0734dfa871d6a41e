/*
 * Supplies the settings screen of an activated user with profile data, location-send settings and
 * profile image updates. requestUserData clears the cached user data, registers as a
 * user-information delegate and asks for the data. The callback stores the model's user data,
 * unregisters and notifies the view delegate. Profile image updates follow the same pattern:
 * register, request, unregister on the result. The profile getters read the cached user data, so
 * that callback must have run first. Location settings are read live from the shared session and
 * system models.
 */
package net.quanebex.lnwmobile.ozframework.viewmodel;

import java.util.Locale;

import net.quanebex.lnwmobile.ozframework.common.OZFModelManager;
import net.quanebex.lnwmobile.ozframework.constant.OZFModelErrorType;
import net.quanebex.lnwmobile.ozframework.data.OZFUserData;
import net.quanebex.lnwmobile.ozframework.model.OZFClientConfigureModel;
import net.quanebex.lnwmobile.ozframework.model.OZFClientSessionModel;
import net.quanebex.lnwmobile.ozframework.model.OZFSystemModel;
import net.quanebex.lnwmobile.ozframework.model.OZFUserInformationModel;
import net.quanebex.lnwmobile.ozframework.model.OZFUserInformationModelDelegate;

public class OZFSettingActivatedViewModel extends OZFSettingRootViewModel
        implements OZFUserInformationModelDelegate {
    private static final OZFClientConfigureModel mClientConfigModel;
    private static final OZFClientSessionModel mClientSessionModel;
    private static final OZFSystemModel mSystemModel;
    private static final OZFUserInformationModel mUserInformationModel;
    private static final OZFClientConfigureModel mClientConfigureModel;
    /**
     * Cached user data. requestUserData sets it to null, and it stays null until the user-data
     * callback fills it.
     */
    private OZFUserData mUserData;
    protected OZFSettingActivatedViewModel() {
    }
    public static OZFSettingActivatedViewModel createInstance() {
        return new OZFSettingActivatedViewModel();
    }
    static {
        mClientConfigModel = OZFModelManager.sharedInstance().getClientConfigureModel();
        mClientSessionModel = OZFModelManager.sharedInstance().getClientSessionModel();
        mSystemModel = OZFModelManager.sharedInstance().getSystemModel();
        mUserInformationModel = OZFModelManager.sharedInstance().getUserInformationModel();
        mClientConfigureModel = OZFModelManager.sharedInstance().getClientConfigureModel();
    }
    /**
     * Unregisters first, so each request yields one handled callback. The error type is mapped
     * before it reaches the view delegate.
     */
    public void userInformationModelDidReceiveUserDataWithErrorType(
            OZFUserInformationModel model,
            OZFModelErrorType errorType) {
        mUserInformationModel.removeDelegate(this);
        mUserData = model.getUserData();
        if (getDelegate() != null) {
            getDelegate().didUpdateViewModelWithErrorCode(
                    this, getErrorCodeByModelErrorType(errorType));
        }
    }
    /**
     * This view model does not use authentication, email, nickname or activation results.
     */
    public void userInformationModelDidReceiveAuthenticationCodeWithError(
            OZFUserInformationModel model,
            OZFModelErrorType errorType) {
    }
    public void userInformationModelDidReceiveEmailInformationWithErrorType(
            OZFUserInformationModel model,
            OZFModelErrorType errorType) {
    }
    public void userInformationModelDidReceiveUsableNicknameCodeWithError(
            OZFUserInformationModel model,
            OZFModelErrorType errorType) {
    }
    public void userInformationModelDidReceiveUserActivateWithError(
            OZFUserInformationModel model,
            OZFModelErrorType errorType) {
    }
    /**
     * Ends the delegate registration made by the image update request and reports the mapped
     * result.
     */
    public void userInformationModelDidReceiveUpdateProfileImageWithErrorType(
            OZFUserInformationModel model,
            OZFModelErrorType errorType) {
        mUserInformationModel.removeDelegate(this);
        if (getDelegate() != null) {
            getDelegate().didUpdateViewModelWithErrorCode(
                    this, getErrorCodeByModelErrorType(errorType));
        }
    }
    public String getProfileImageURL() {
        return mUserData.getProfileImageURL();
    }
    public String getUserID() {
        // Client-only users have no user ID to show, so a fixed label is returned instead.
        return mUserData.isClientOnly() ? "Active Now" : mUserData.getUserID();
    }
    public String getNickname() {
        return mUserData.getNickname();
    }
    public String getEmail() {
        return mUserData.getEmail();
    }
    public int getPoint() {
        return mUserData.getPoint();
    }
    /**
     * Builds a Locale from the country code alone and takes its English display name; for example,
     * code "TH" gives "Thailand". Any exception, such as one from a null code, yields null.
     */
    public String getUserCountryName() {
        String countryCode = mUserData.getUserCountryCode();
        try {
            return new Locale("", countryCode).getDisplayCountry(Locale.US);
        } catch (Exception e) {
            return null;
        }
    }
    /**
     * Returns the language code itself, not a display name.
     */
    public String getContentsLanguageName() {
        return mUserData.getContentsLanguageCode();
    }
    public int getSignInDaysCount() {
        return mUserData.getSignInDaysCount();
    }
    public int getLast30daysSignInCount() {
        return mUserData.getLast30daysSignInCount();
    }
    public boolean isEnableClientLocation() {
        return mSystemModel.isEnableLocation();
    }
    /**
     * True only when the session both permits location sending and has it running.
     */
    public boolean isLocationSendPermit() {
        return mClientSessionModel.isLocationSendPermit() &&
                mClientSessionModel.isLocationSendActivated();
    }
    /**
     * Enabling calls start only when sending is not already active. Disabling calls stop
     * unconditionally.
     */
    public void setLocationSendPermit(boolean permit) {
        if (permit) {
            if (!mClientSessionModel.isLocationSendActivated()) {
                mClientSessionModel.startLocationSend();
            }
        } else {
            mClientSessionModel.stopLocationSend();
        }
    }
    public void requestClearUserLocationHistory() {
        mUserInformationModel.requestClearUserLocationHistory();
    }
    public void requestUpdateProfileImagePathFileNameFileMimeType(
            String profileImagePath,
            String profileImageFileData, String profileImageMimeType) {
        // Registers before the request so that the result callback reaches this instance.
        mUserInformationModel.addDelegate(this);
        mUserInformationModel.requestUpdateProfileImagePathFileNameFileMimeType(profileImagePath,
                profileImageFileData, profileImageMimeType);
    }
    public void requestUserData() {
        // Drops the old data before the new request is sent.
        mUserData = null;
        mUserInformationModel.addDelegate(this);
        mUserInformationModel.requestUserData();
    }
}
