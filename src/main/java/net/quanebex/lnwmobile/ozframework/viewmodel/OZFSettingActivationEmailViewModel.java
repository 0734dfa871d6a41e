/*
 * Drives email-based activation. It validates an address and asks the user-information model to
 * send an authentication code to it in the system language. It can also look up email information
 * for the stored address. The email-information callback accepts only events from the inherited
 * model; it unregisters, stores the nickname found for the email and reports the mapped result.
 */
package net.quanebex.lnwmobile.ozframework.viewmodel;

import net.quanebex.lnwmobile.ozframework.constant.OZFModelErrorType;
import net.quanebex.lnwmobile.ozframework.model.OZFUserInformationModel;

public class OZFSettingActivationEmailViewModel extends OZFSettingActivationViewModel {
    private String mEmail = "";
    public static OZFSettingActivationEmailViewModel createInstance() {
        return new OZFSettingActivationEmailViewModel();
    }
    private OZFSettingActivationEmailViewModel() {
    }
    public String getEmail() {
        return mEmail;
    }
    public String getPhoneNumber() {
        return "";
    }
    public void userInformationModelDidReceiveEmailInformationWithErrorType(
            OZFUserInformationModel model,
            OZFModelErrorType errorType) {
        // Events from any other model are ignored and leave the registration in place.
        if (model != mUserInformationModel) return;
        model.removeDelegate(this);
        mNickname = model.getNicknameByEmail();
        if (getDelegate() != null) {
            getDelegate().didUpdateViewModelWithErrorCode(
                    this, getErrorCodeByModelErrorType(errorType));
        }
    }

    public void userInformationModelDidReceiveUpdateProfileImageWithErrorType(OZFUserInformationModel model, OZFModelErrorType errorType) {

    }

    public synchronized boolean requestSendAuthenticationCodeToEmail(
            String email) {
        // Cleared first, so after a rejected address getEmail returns null rather than the
        // previous address.
        mEmail = null;
        if (email == null || email.isEmpty()) return false;
        if (!mSystemModel.isValidEmail(email)) return false;
        mEmail = email;
        String languageCode = mSystemModel.getSystemLanguageCode();
        mUserInformationModel.addDelegate(this);
        mUserInformationModel.requestSendAuthenticationCodeToEmailLanguageCode(mEmail,
                languageCode);
        return true;
    }
    /**
     * Uses the address kept by the last accepted send request, which is null if the last one was
     * rejected.
     */
    public void requestEmailInformation() {
        mUserInformationModel.addDelegate(this);
        mUserInformationModel.requestEmailInformation(mEmail);
    }
    public boolean isWebUserEmail() {
        return mUserInformationModel.isWebUserEmail();
    }
    public String getNicknameByEmail() {
        return mUserInformationModel.getNicknameByEmail();
    }
}
