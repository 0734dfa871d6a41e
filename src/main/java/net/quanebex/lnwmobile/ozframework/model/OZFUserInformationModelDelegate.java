/*
 * Callback contract for OZFUserInformationModel results. Each of its six methods receives the
 * model and an error type for one kind of reply: email information, authentication code, usable
 * nickname, user activation, user data and profile image update. Implementations extend
 * OZFModelDelegate and are reached like the other model delegates.
 */
package net.quanebex.lnwmobile.ozframework.model;

import net.quanebex.lnwmobile.ozframework.constant.OZFModelErrorType;

public interface OZFUserInformationModelDelegate extends OZFModelDelegate {
    public abstract void userInformationModelDidReceiveEmailInformationWithErrorType(OZFUserInformationModel model, OZFModelErrorType errorType);
    public abstract void userInformationModelDidReceiveAuthenticationCodeWithError(OZFUserInformationModel model, OZFModelErrorType errorType);
    public abstract void userInformationModelDidReceiveUsableNicknameCodeWithError(OZFUserInformationModel model, OZFModelErrorType errorType);
    public abstract void userInformationModelDidReceiveUserActivateWithError(OZFUserInformationModel model, OZFModelErrorType errorType);
    public abstract void userInformationModelDidReceiveUserDataWithErrorType(OZFUserInformationModel model, OZFModelErrorType errorType);
    public abstract void userInformationModelDidReceiveUpdateProfileImageWithErrorType(OZFUserInformationModel model, OZFModelErrorType errorType);
}
