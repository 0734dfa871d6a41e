/*
 * Represents one row of a schedule list. It extends OZFContentsListData and overrides its row,
 * type, seq, subject, image, depth, date and content getters with values kept in local fields.
 * Schedule-specific getters add the master seq, date range, finished flag, shared count and
 * attachment flag. The static factory builds an instance: it creates the object and hands the
 * contents type and raw row to init.
 */
package net.quanebex.lnwmobile.ozframework.data;

import java.util.Date;

import net.quanebex.lnwmobile.ozframework.constant.OZFContentsType;

public class OLD_OZFContentsScheduleListData extends OZFContentsListData {
    private int mMasterSeq;
    private Date mStartDate;
    private Date mEndDate;
    private boolean mIsFinishedSchedule;
    private int mSharedCount;
    private boolean mHasAttachFile;

    private String mContents;
    private int mSeq;
    private String mSubject;
    private String mSmallImageURL;
    private String mLargeImageURL;
    private Date mUpdateDate;
    private int mDepth;
    private int mRowNumber;
    private OZFContentsType mContentsType;

    public static OLD_OZFContentsScheduleListData createInstanceWithContentsTypeResultRowArray(OZFContentsType contentsType, String[] resultRowArray) {
        OLD_OZFContentsScheduleListData reVal = new OLD_OZFContentsScheduleListData();
        reVal.init(contentsType, resultRowArray);
        return reVal;
    }

    @Override
    public int getRowNumber() {return mRowNumber;}

    @Override
    public OZFContentsType getContentsType() {return mContentsType;}

    @Override
    public int getSeq() {return mSeq;}

    @Override
    public String getSubject() {return mSubject;}

    @Override
    public String getSmallImageURL() {return mSmallImageURL;}

    @Override
    public String getLargeImageURL() {return mLargeImageURL;}

    @Override
    public int getDepth() {return mDepth;}

    /**
     * Answers the write-date query with the update-date field, so any view that shows a write date
     * shows the last update instead.
     */
    @Override
    public Date getWriteDate() {return mUpdateDate;}

    @Override
    public String getContent() {return mContents;}

    public int getMasterSeq() {return mMasterSeq;}

    public Date getStartDate() {return mStartDate;}

    public Date getEndDate() {return mEndDate;}

    public boolean isFinishedSchedule() {return mIsFinishedSchedule;}

    public int getSharedCount() {return mSharedCount;}

    public boolean hasAttachFile() {return mHasAttachFile;}

    /**
     * Records the contents type, so getContentsType returns the type the factory was given.
     */
    private void init(OZFContentsType contentsType, String[] resultRowArray) {
        mContentsType = contentsType;
    }
}
