/*
 * Model error results, with None and Undefined as separate constants ahead of the specific
 * network, file, database and input errors.
 */
package net.quanebex.lnwmobile.ozframework.constant;

public enum OZFModelErrorType {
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
    WrongActivateType
}
