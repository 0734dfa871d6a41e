/*
 * Base of all view models. It holds the single view delegate that receives update notifications
 * and translates model error types into view model error codes. Subclasses implement
 * destroyInstance and refreshData and provide their own static createInstance, because the one
 * here returns null.
 */
package net.quanebex.lnwmobile.ozframework.viewmodel;

import net.quanebex.lnwmobile.ozframework.constant.OZFModelErrorType;
import net.quanebex.lnwmobile.ozframework.constant.OZFViewModelErrorCode;

public abstract class OZFViewModel {
    /**
     * Only one delegate per view model: setting a new one replaces the old, and null silences
     * notifications.
     */
    private OZFViewModelDelegate mDelegate;

    protected OZFViewModel() {
    }

    public static OZFViewModel createInstance() {
        return null;
    }

    public abstract void destroyInstance();

    public abstract void refreshData();

    /**
     * Maps each listed model error type to the view code of the same name, for example
     * NetworkTimeout to NetworkTimeout. A constant with no case returns null, and a null errorType
     * throws NullPointerException at the switch.
     */
    public static OZFViewModelErrorCode getErrorCodeByModelErrorType(OZFModelErrorType errorType) {
        OZFViewModelErrorCode result = null;

        switch (errorType) {
            case None:
                result = OZFViewModelErrorCode.None;
                break;
            case Undefined:
                result = OZFViewModelErrorCode.Undefined;
                break;
            case NetworkTimeout:
                result = OZFViewModelErrorCode.NetworkTimeout;
                break;
            case NetworkNotConnected:
                result = OZFViewModelErrorCode.NetworkNotConnected;
                break;
            case FailFileDownload:
                result = OZFViewModelErrorCode.FailFileDownload;
                break;
            case FailAccessFolder:
                result = OZFViewModelErrorCode.FailAccessFolder;
                break;
            case FoundDatabaseError:
                result = OZFViewModelErrorCode.FoundDatabaseError;
                break;
            case FoundBlockWord:
                result = OZFViewModelErrorCode.FoundBlockWord;
                break;
            case InvalidInput:
                result = OZFViewModelErrorCode.InvalidInput;
                break;
            case WrongSignInValue:
                result = OZFViewModelErrorCode.WrongSignInValue;
                break;
            case WrongSMSRequestPhonenumber:
                result = OZFViewModelErrorCode.WrongSMSRequestPhonenumber;
                break;
            case OverCountSMSRequest:
                result = OZFViewModelErrorCode.OverCountSMSRequest;
                break;
            case WrongActivateType:
                result = OZFViewModelErrorCode.WrongActivateType;
                break;
        }

        return result;
    }

    public void setDelegate(OZFViewModelDelegate viewModelDelegate) {
        mDelegate = viewModelDelegate;
    }

    public OZFViewModelDelegate getDelegate() {
        return mDelegate;
    }
}
