/*
 * Drives activation of a nickname-and-PIN user account. It checks input lengths, asks the shared
 * user information model whether a nickname is free, sends the activation request, and opens a
 * client session from a stored nickname and PIN. Each request registers this object as a delegate
 * of the model just before the call. Each reply callback removes it again before forwarding the
 * mapped error code to the view delegate. The nickname accepted by requestUsableNickname is kept
 * in mNickname and must be set before requestConfirmNicknamePINisReactivate can send anything;
 * subclasses supply the phone number and email sent with the activation.
 */
package net.quanebex.lnwmobile.ozframework.viewmodel;

import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import net.quanebex.lnwmobile.ozframework.common.OZFModelManager;
import net.quanebex.lnwmobile.ozframework.constant.OZFListSectionType;
import net.quanebex.lnwmobile.ozframework.constant.OZFModelErrorType;
import net.quanebex.lnwmobile.ozframework.model.OZFClientConfigureModel;
import net.quanebex.lnwmobile.ozframework.model.OZFClientSessionModel;
import net.quanebex.lnwmobile.ozframework.model.OZFClientSessionModelDelegate;
import net.quanebex.lnwmobile.ozframework.model.OZFNotificationModel;
import net.quanebex.lnwmobile.ozframework.model.OZFSystemModel;
import net.quanebex.lnwmobile.ozframework.model.OZFUserInformationModel;
import net.quanebex.lnwmobile.ozframework.model.OZFUserInformationModelDelegate;

public abstract class OZFSettingActivationViewModel extends OZFViewModel implements OZFUserInformationModelDelegate, OZFClientSessionModelDelegate {
    private final static String TAG = OZFSettingActivationViewModel.class.getName();

    /**
     * Model references are looked up once, when the class is initialized, and shared by every
     * instance of every subclass.
     */
    private final static OZFClientConfigureModel mClientConfigModel;
    private final static OZFClientSessionModel mClientSessionModel;
    private final static OZFNotificationModel mNotificationModel;

    /**
     * Protected so that subclasses and other classes in this package can reach these models;
     * OZFSettingRootViewModel sends its device update through mUserInformationModel.
     */
    protected final static OZFSystemModel mSystemModel;
    protected final static OZFUserInformationModel mUserInformationModel;

    /**
     * Set only by a successful requestUsableNickname; null means no nickname has passed the length
     * checks.
     */
    protected String mNickname;
    /**
     * Inclusive bounds used by the request methods and exposed to the view through the getters
     * below.
     */
    final private int mMinimumNicknameLength = 4;
    final private int mMaximumNicknameLength = 20;
    final private int mMinimumPINLength = 4;
    final private int mMaximumPINLength = 10;

    static {
        mClientConfigModel = OZFModelManager.sharedInstance().getClientConfigureModel();
        mClientSessionModel = OZFModelManager.sharedInstance().getClientSessionModel();
        mNotificationModel = OZFModelManager.sharedInstance().getNotificationModel();
        mSystemModel = OZFModelManager.sharedInstance().getSystemModel();
        mUserInformationModel = OZFModelManager.sharedInstance().getUserInformationModel();
    }

    protected OZFSettingActivationViewModel() {
    }

    /**
     * Drops both delegate registrations, so a reply still pending from a request made here is no
     * longer delivered to this object.
     */
    public void destroyInstance() {
        OZFSettingActivationViewModel.mClientSessionModel.removeDelegate(this);
        OZFSettingActivationViewModel.mUserInformationModel.removeDelegate(this);
    }

    public void refreshData() {
    }

    @Override
    public void clientSessionModelDidReceiveSessionWithErrorType(OZFClientSessionModel clientSessionModel, OZFModelErrorType errorType) {
        // Registration is one-shot: it is added just before
        // requestClientSessionOfClientUserNicknameAndPIN and removed on the first reply.
        clientSessionModel.removeDelegate(this);

        // A rejected sign-in clears the stored nickname and PIN so they are not used again.
        if (errorType == OZFModelErrorType.WrongSignInValue) {
            mClientConfigModel.removeActivateInformaiton();
        }

        // Location sending starts whenever the session model permits it, whatever the error type.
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

    @Override
    public void userInformationModelDidReceiveEmailInformationWithErrorType(OZFUserInformationModel userInformationModel, OZFModelErrorType errorType) {

    }

    @Override
    public void userInformationModelDidReceiveUserDataWithErrorType(OZFUserInformationModel userInformationModel, OZFModelErrorType errorType) {
        // Only unregisters; no view notification is made for user data replies.
        userInformationModel.removeDelegate(this);
    }

    @Override
    public void userInformationModelDidReceiveAuthenticationCodeWithError(OZFUserInformationModel userInformationModel, OZFModelErrorType errorType) {
        // Unregisters before notifying, following the same one-shot pattern as the other replies.
        userInformationModel.removeDelegate(this);

        if (getDelegate() != null) {
            getDelegate().didUpdateViewModelWithErrorCode(this, getErrorCodeByModelErrorType(errorType));
        }
    }

    @Override
    public void userInformationModelDidReceiveUsableNicknameCodeWithError(OZFUserInformationModel userInformationModel, OZFModelErrorType errorType) {
        // The outcome itself is held by the user information model and read through
        // isUsableNickname and isWebUserNickname.
        userInformationModel.removeDelegate(this);

        if (getDelegate() != null) {
            getDelegate().didUpdateViewModelWithErrorCode(this, getErrorCodeByModelErrorType(errorType));
        }
    }

    @Override
    public void userInformationModelDidReceiveUserActivateWithError(OZFUserInformationModel userInformationModel, OZFModelErrorType errorType) {
        userInformationModel.removeDelegate(this);

        // Same handling as a failed session sign-in: wrong sign-in data discards the stored
        // activation information.
        if (errorType == OZFModelErrorType.WrongSignInValue) {
            mClientConfigModel.removeActivateInformaiton();
        }

        if (getDelegate() != null) {
            getDelegate().didUpdateViewModelWithErrorCode(this, getErrorCodeByModelErrorType(errorType));
        }
    }


    /**
     * Supplied by subclasses and sent with the activation request;
     * requestConfirmNicknamePINisReactivate refuses when both are empty.
     */
    abstract public String getPhoneNumber();
    abstract public String getEmail();

    public int getMinimumNicknameInputLength() {
        return mMinimumNicknameLength;
    }

    public int getMaximumNicknameInputLength() {
        return mMaximumNicknameLength;
    }

    public int getMinimumPINInputLength() {
        return mMinimumPINLength;
    }

    public int getMaximumPINInputLength() {
        return mMaximumPINLength;
    }

    public String getCountryDialCode() {
        return mSystemModel.getSystemCountryDialCode();
    }

    public boolean isRightAuthenticationCode(String authenticationCode) {
        boolean result = false;

        // Null or empty input is false without reading the model's stored code; otherwise the
        // match must be exact, including case.
        if (authenticationCode != null && authenticationCode.isEmpty() == false) {
           result =  mUserInformationModel.getAuthenticationCode().equals(authenticationCode);
        }

        return result;
    }

    /**
     * Nickname 의 사용 가능 여부를 체크 한다. 3자 이하나 21자 이상의 유저 네임은 자동 사용불가 처리 된다.
     */
    synchronized public boolean requestUsableNickname(String nickname) {
        boolean result = false;
        // Cleared first, so any rejected call also forgets a nickname accepted earlier.
        mNickname = null;

        // The raw length check rejects short input cheaply, and the length is checked again after
        // HTML decoding because entities and tags change it. For example, "&amp;abc" is 8
        // characters raw but decodes to "&abc", which is 4 characters and passes; "<b>ab</b>"
        // decodes to "ab" and fails.
        if (nickname != null && nickname.isEmpty() == false && nickname.length() >= mMinimumNicknameLength) {
            String checkNickName = Html.fromHtml(nickname).toString();

            if (checkNickName.length() >= mMinimumNicknameLength && checkNickName.length() <= mMaximumNicknameLength) {
                mNickname = checkNickName;
                result = true;

                // A true result means the request was sent, not that the nickname is free; the
                // answer arrives in userInformationModelDidReceiveUsableNicknameCodeWithError.
                mUserInformationModel.addDelegate(this);
                mUserInformationModel.requestUsableNickname(mNickname);
            }
        }

        return result;
    }

    /**
     * Nickname 의 사용 가능 여부를 반환한다.
     */
    public boolean isUsableNickname() {
        return mUserInformationModel.isUsableNickname();
    }

    public boolean isWebUserNickname() {
        return mUserInformationModel.isWebUserNickname();
    }

    /**
     * Nickname 과 PIN 번호를 확정하고 Activate 정보를 전송한다.
     */
    public boolean requestConfirmNicknamePINisReactivate(String pinNumber, boolean isReactivate) {
        boolean result = false;

        String countryCode = mSystemModel.getSystemCountryCode();
        // The language code is sent in upper case, so "en" becomes "EN".
        String languageCode = mSystemModel.getSystemLanguageCode().toUpperCase();

        try {
            // The PIN must parse as a base-10 number; a null or non-numeric PIN throws
            // NumberFormatException and returns false at once.
            Long.parseLong(pinNumber, 10);
            result = true;
        }
        catch(NumberFormatException e)
        {
            return false;
        }

        // A rejected address is held as null, so it counts as none.
        if (TextUtils.isEmpty(getPhoneNumber()) && TextUtils.isEmpty(getEmail())) {
            result = false;
        }

        // mNickname must come from an earlier successful requestUsableNickname. The PIN length
        // must be 4 to 10 characters: "12345" passes, while "12345678901" parses but is rejected
        // for having 11 characters.
        if (mNickname == null || pinNumber.length() < mMinimumPINLength || pinNumber.length() > mMaximumPINLength) {
            result = false;
        }

        if (result == true) {
            // Sent only if every check held; the reply arrives in
            // userInformationModelDidReceiveUserActivateWithError.
            mUserInformationModel.addDelegate(this);
            mUserInformationModel.requestUserActivateNicknamePINPhoneNumberEmailCountryCodeLanguageCodeIsReactivate(
                    mNickname, pinNumber, getPhoneNumber(), getEmail(), countryCode, languageCode, isReactivate);
        }

        return result;
    }

    public void requestActivationClientUserNicknamePIN(String nickname, String pinNumber) {
        if (nickname != null && pinNumber != null) {
            // Old activation data is removed before the new nickname and PIN are stored, so only
            // the latest pair is kept; a WrongSignInValue reply removes it again.
            mClientConfigModel.removeActivateInformaiton();
            mClientConfigModel.setActivateClientNicknameAndPIN(nickname, pinNumber);

            mClientSessionModel.addDelegate(this);
            mClientSessionModel.requestClientSessionOfClientUserNicknameAndPIN(nickname, pinNumber);
        }
        else {
            Log.w(TAG, "Wrong Nickname or PIN");
        }
    }

    public void requestClearNotificationOnlyDevice() {
        // Local Common section entries are removed at once, then the server is asked to clear
        // history for this device only (false meaning not all devices).
        mNotificationModel.removeListDataAllOfSectionType(OZFListSectionType.Common);
        mNotificationModel.requestClearHistoryIsAllDevice(false);
    }
}
