/*
 * Repeats the model error constants in the same order and adds UploadProgress last, so ordinals
 * match up to WrongActivateType.
 */
package net.quanebex.lnwmobile.ozframework.constant;

public enum OZFViewModelErrorCode {
    None,
    Undefined,
    NetworkTimeout,
    NetworkNotConnected,
    FailFileDownload,
    FailAccessFolder,
    FoundDatabaseError,
    FoundBlockWord,
    InvalidInput,
    WrongSignInValue,
    WrongSMSRequestPhonenumber,
    OverCountSMSRequest,
    WrongActivateType,
    UploadProgress
}
