/*
 * Callback through which OZFLNWEventModel reports the partner UUID and outcome of its latest
 * event-list request.
 */
package net.quanebex.lnwmobile.ozframework.model;

import net.quanebex.lnwmobile.ozframework.constant.OZFModelErrorType;

public interface OZFLNWEventModelDelegate extends OZFModelDelegate {
    public void LNWEventModeldidReceiveListDataOfPartnerUUIDwithErrorType(OZFLNWEventModel model, String partnerUUID, OZFModelErrorType errorType);
}
