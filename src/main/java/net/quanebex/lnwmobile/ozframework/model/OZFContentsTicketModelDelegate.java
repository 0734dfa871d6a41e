/*
 * Callbacks a ticket model can fire for a ticket read, a save and an unsave, each carrying the
 * ticket seq and an error type; it extends OZFContentsListModelDelegate, so implementers handle
 * the list callbacks too.
 */
package net.quanebex.lnwmobile.ozframework.model;

import net.quanebex.lnwmobile.ozframework.constant.OZFModelErrorType;

public interface OZFContentsTicketModelDelegate extends OZFContentsListModelDelegate {
    void ticketModeldidTicketReadWithTicketSeqwithErrorType(OZFContentsTicketModel ozfContentsTicketModel
            , int ticketSeq, OZFModelErrorType errorCode);

    void ticketModeldidSavedTicketOfTicketSeqwithErrorType(OZFContentsTicketModel ticketModel
            , int ticketSeq, OZFModelErrorType errorCode);
    void ticketModeldidUnsavedTicketOfTicketSeqwithErrorType(OZFContentsTicketModel ticketModel
            , int ticketSeq, OZFModelErrorType errorCode);
}
