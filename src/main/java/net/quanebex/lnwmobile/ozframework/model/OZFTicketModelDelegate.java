/*
 * Callback contract through which OZFTicketModel reports the outcome of a ticket send as an error
 * type.
 */
package net.quanebex.lnwmobile.ozframework.model;

import net.quanebex.lnwmobile.ozframework.constant.OZFModelErrorType;

public interface OZFTicketModelDelegate extends OZFModelDelegate {
    abstract void ticketModelDidReceiveSendWithErrorType(OZFTicketModel model, OZFModelErrorType errorType);
}
