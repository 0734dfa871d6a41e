/*
 * Callbacks for send and remove results. Through OZFListModelDelegate it also receives list, clear
 * and request-error results from OZFNotificationModel.
 */
package net.quanebex.lnwmobile.ozframework.model;

import net.quanebex.lnwmobile.ozframework.constant.OZFModelErrorType;

/**
 * OZ Framework Notification Model Delegate
 */

public interface OZFNotificationModelDelegate extends OZFListModelDelegate {
    void notificationModelDidReceiveSendWithErrorType(OZFNotificationModel model, OZFModelErrorType errorType);
    void notificationModelDidReceiveRemoveWithCodeValueErrorType(OZFNotificationModel model, String code, String value, OZFModelErrorType errorType);
}
