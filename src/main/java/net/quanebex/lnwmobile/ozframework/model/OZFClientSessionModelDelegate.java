/*
 * Callbacks that OZFClientSessionModel sends to its delegates implementing this interface:
 * activation changes, made only on an actual flip, and the outcome of sign-in attempts.
 */
package net.quanebex.lnwmobile.ozframework.model;

import net.quanebex.lnwmobile.ozframework.constant.OZFModelErrorType;

public interface OZFClientSessionModelDelegate extends OZFModelDelegate {
    void clientSessionModelDidChangedActivate(OZFClientSessionModel clientSessionModel, boolean isActivated);

    void clientSessionModelDidChangedLocationSendPermit(OZFClientSessionModel clientSessionModel, boolean isLocationSendPermit);

    void clientSessionModelDidReceiveSessionWithErrorType(OZFClientSessionModel clientSessionModel, OZFModelErrorType errorType);
}
