/*
 * Callbacks a schedule model fires for a schedule detail read and for its shared-users read, each
 * carrying the schedule seq and an error type, None on success.
 */
package net.quanebex.lnwmobile.ozframework.model;

import net.quanebex.lnwmobile.ozframework.constant.OZFModelErrorType;

public interface OZFContentsScheduleModelDelegate extends OZFContentsListModelDelegate {
    void scheduleModeldidReceiveScheduleDataOfScheduleSeqwithErrorType(OZFContentsScheduleModel contentsScheduleModel, int scheduleSeq, OZFModelErrorType errorCode);
    void scheduleModeldidReceiveScheduleSharedUsersOfScheduleSeqwithErrorType(OZFContentsScheduleModel contentsScheduleModel, int scheduleSeq, OZFModelErrorType errorCode);
}
