/*
 * Drives SMS activation. It normalises a phone number, validates it and asks the inherited
 * user-information model to send an authentication code to it in the system language. It returns
 * false when the input is rejected.
 */
package net.quanebex.lnwmobile.ozframework.viewmodel;

import net.quanebex.lnwmobile.ozframework.constant.OZFModelErrorType;
import net.quanebex.lnwmobile.ozframework.model.OZFUserInformationModel;

public class OZFSettingActivationSMSViewModel extends OZFSettingActivationViewModel {
    private String mPhoneNumber = "";
    public static OZFSettingActivationSMSViewModel createInstance() {
        return new OZFSettingActivationSMSViewModel();
    }
    private OZFSettingActivationSMSViewModel() {

    }
    public String getEmail() {
        return "";
    }
    public String getPhoneNumber() {
        return mPhoneNumber;
    }
    public synchronized boolean requestSendAuthenticationCodeToPhoneNumber(String phoneNumber) {
        // Cleared first, so a rejected number leaves getPhoneNumber returning null.
        mPhoneNumber = null;
        if (phoneNumber == null || phoneNumber.isEmpty()) return false;
        // remove empty space
        phoneNumber = phoneNumber.trim();
        // fix plus (+) before phone number
        if (!phoneNumber.startsWith("+")) phoneNumber = "+"+phoneNumber;
        // Validation runs after trimming and adding a leading plus; for example, " 12345 " becomes
        // "+12345". A number that already starts with + is kept as it is.
        if (!mSystemModel.isRightPhoneNumber(phoneNumber)) return false;
        String languageCode = mSystemModel.getSystemLanguageCode();
        // Stored only once the number passes validation. The normalised form is what gets sent and
        // returned by getPhoneNumber.
        mPhoneNumber = phoneNumber;
        mUserInformationModel.addDelegate(this);
        mUserInformationModel.requestSendAuthenticationCodeToPhoneNumberLanguageCode(phoneNumber,
                languageCode);
        return true;
    }

    public void userInformationModelDidReceiveUpdateProfileImageWithErrorType(OZFUserInformationModel model, OZFModelErrorType errorType) {

    }
}
