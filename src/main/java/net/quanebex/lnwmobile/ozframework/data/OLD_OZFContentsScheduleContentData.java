/*
 * Holds one schedule item's detail fields: start and end dates, a finished flag and an attachment
 * flag, each exposed through a read-only getter. Instances come from the static factory, which
 * builds a new object and passes the contents type and result row to the private init.
 */
package net.quanebex.lnwmobile.ozframework.data;

import java.util.Date;

import net.quanebex.lnwmobile.ozframework.constant.OZFContentsType;

/**
 * Extends OZFContentsContentData, so the inherited content getters are available alongside these
 * schedule fields.
 */
public class OLD_OZFContentsScheduleContentData extends OZFContentsContentData {
    private Date mStartDate;
    private Date mEndDate;
    private boolean mIsFinishedSchedule;
    private boolean mHasAttachFile;

    public static OLD_OZFContentsScheduleContentData createInstanceByContentsTypeResultRowArray(OZFContentsType contentsType, String[] resultRowArray) {
        OLD_OZFContentsScheduleContentData reVal = new OLD_OZFContentsScheduleContentData();
        reVal.init(contentsType, resultRowArray);
        return reVal;
    }

    private void init(OZFContentsType contentsType, String[] resultRowArray) {}

    public Date getStartDate() {return mStartDate;}

    public Date getEndDate() {return mEndDate;}

    public boolean isFinishedSchedule() {return mIsFinishedSchedule;}

    public boolean hasAttachFile() {return mHasAttachFile;}
}
