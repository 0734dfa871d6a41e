/*
 * Models one comment on a content item, either parsed from a nine-column result row or assembled
 * for a new or edited comment. The row factory runs init, which records the contents type and
 * checks the row length for three types. It then reads the columns and HTML-decodes the content
 * and the nickname. The other two factories set the content and a point clamped to 0..5, and they
 * differ in which identifier they fill: the parent content seq or the comment's own seq.
 */
package net.quanebex.lnwmobile.ozframework.data;

import android.text.Html;
import android.util.Log;

import java.util.Date;

import net.quanebex.lnwmobile.ozframework.common.OZFUtils;
import net.quanebex.lnwmobile.ozframework.constant.OZFContentsType;

public class OZFCommentData extends OZFListData {
    private static final String TAG = OZFCommentData.class.getSimpleName();
    private int mRowNumber;
    private int mSeq;
    private boolean mIsEditingPermit;
    private Date mWriteDate;
    private String mContent;
    private int mPoint;
    private String mWriterNickname;
    private String mWriterPoint;
    private String mWriterProfileImageURL;

    private int mContentSeq;
    private OZFContentsType mContentsType;

    public static OZFCommentData createInstanceWithContentsTypeResultRow(OZFContentsType contentsType, String[] resultRowArray) {
        OZFCommentData reVal = new OZFCommentData();
        reVal.init(contentsType, resultRowArray);
        return reVal;
    }

    private OZFCommentData() {
    }

    /**
     * For a new comment: contentSeq is set and seq stays 0.
     */
    public static OZFCommentData createInstanceWithContentsTypeAndContentSeqContentPoint(OZFContentsType contentsType, int contentSeq, String comment, int point) {
        OZFCommentData reVal = new OZFCommentData();
        reVal.setContent(comment);
        reVal.setPoint(point);
        reVal.init(contentsType, contentSeq);
        return reVal;
    }

    /**
     * For an existing comment: contentSeq is 0 and seq carries the comment's number.
     */
    public static OZFCommentData createInstanceWithContentsTypeAndCommentSeqContentPoint(OZFContentsType contentsType, int commentSeq, String comment, int point) {
        OZFCommentData reVal = new OZFCommentData();
        reVal.init(contentsType, 0);
        reVal.setSeq(commentSeq);
        reVal.setContent(comment);
        reVal.setPoint(point);
        return reVal;
    }

    private void init(OZFContentsType contentsType, String[] resultRowArray) {
        // Runs first, so the contents type is kept even when the length check below returns early.
        init(contentsType, 0);
        // A null contents type makes this switch throw NullPointerException; types not listed skip
        // the length check but still need nine columns.
        switch(contentsType) {
            case CampCompass:
                if(resultRowArray.length != 9) {
                    Log.w(TAG, contentsType.name()+" :: Unexpected Array Size");
                    // Returning here leaves every parsed field at its default: 0, false or null.
                    return;
                }
                break;
            case TravelInformation:
                if(resultRowArray.length != 9) {
                    Log.w(TAG, contentsType.name()+" :: Unexpected Array Size");
                    return;
                }
                break;
            case Report:
                if(resultRowArray.length != 9) {
                    Log.w(TAG, contentsType.name()+" :: Unexpected Array Size");
                    return;
                }
                break;
        }
        // Column layout: 0 row number, 1 edit flag, 2 seq, 3 content, 4 write date, 5 point, 6
        // nickname, 7 writer point, 8 profile image URL. A non-numeric value in column 0, 2 or 5
        // throws NumberFormatException out of the factory.
        mRowNumber = Integer.parseInt(resultRowArray[0]);
        // Only the exact string "1" grants editing; "true", " 1" or null all give false.
        mIsEditingPermit = "1".equals(resultRowArray[1]);
        mSeq = Integer.parseInt(resultRowArray[2]);
        mContent = resultRowArray[3];
        mWriteDate = OZFUtils.getDateByDBResult(resultRowArray[4]);
        // This value from the row is not clamped, unlike the values passed to setPoint.
        mPoint = Integer.parseInt(resultRowArray[5]);
        mWriterNickname = resultRowArray[6];
        // The writer point is kept as text, while the comment's own point is parsed to an int.
        mWriterPoint = resultRowArray[7];
        mWriterProfileImageURL = resultRowArray[8];

        // Content and nickname arrive as HTML; decoding turns "&amp;" into "&" and drops the tags.
        mContent = Html.fromHtml(mContent).toString();
        mWriterNickname = Html.fromHtml(mWriterNickname).toString();
    }

    private void init(OZFContentsType contentsType, int contentSeq) {
        mContentsType = contentsType;
        mContentSeq = contentSeq;
    }

    @Override
    public int getRowNumber() { return mRowNumber; }

    public int getSeq() { return mSeq; }

    public boolean getEditingPermit() { return mIsEditingPermit; }

    public Date getWriteDate() { return mWriteDate; }

    public String getContent() { return mContent; }

    public OZFContentsType getContentsType() { return mContentsType; }

    public int getPoint() { return mPoint; }

    public String getWriterNickname() { return mWriterNickname; }

    public String getWriterPoint() { return mWriterPoint; }

    public String getWriterProfileImage() { return mWriterProfileImageURL; }

    public int getContentSeq() {return mContentSeq;}

    private void setContent(String content) {this.mContent = content;}

    /**
     * Clamps the point to 0..5: 7 becomes 5 and -2 becomes 0.
     */
    private void setPoint(int point) {this.mPoint = Math.max(Math.min(point, 5), 0);}

    private void setSeq(int seq) { this.mSeq = seq; }
}
