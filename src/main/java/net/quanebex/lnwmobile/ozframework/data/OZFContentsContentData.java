/*
 * Holds the full detail of one content item, filled from a database result row whose length and
 * extra columns depend on the contents type. The row factory runs init inside a catch-all and
 * returns null on any parse failure. The other factory only records the type and a content seq.
 * After parsing, the subject and writer nickname are HTML-decoded while the body stays raw, and
 * the bookmark flag, subject and content can still be changed through setters.
 */
package net.quanebex.lnwmobile.ozframework.data;

import android.text.Html;
import android.util.Log;

import java.util.Date;

import net.quanebex.lnwmobile.ozframework.common.OZFUtils;
import net.quanebex.lnwmobile.ozframework.constant.OZFContentsType;

public class OZFContentsContentData {
    private static final String TAG = OZFContentsContentData.class.getSimpleName();
    private OZFContentsType mContentsType;
    private boolean mIsEditingPermit;
    private boolean mIsBookmarked;
    /**
     * Both pointer fields default to 0. They keep that value when their column is not numeric, and
     * mPointerDataSeq also keeps it when the type does not read that column.
     */
    private int mPointerSeq = 0;
    private int mPointerDataSeq = 0;
    private int mSeq;
    private int mContentSeq = 0;
    private String mSubject;
    private String mContent;
    private int mCountView;
    private String mWriterNickname;
    private int mWriterPoint;
    private String mWriterProfileImageURL;
    private String mLanguageCode;
    private String mLanguageName;
    private Date mWriteDate;

    /**
     * Only SiteQnA and Report rows set this flag and mNoticeDate; other types keep false and null.
     */
    private boolean mIsHiddenContent = false;
    private Date mNoticeDate;

    /**
     * Any exception from init, such as NumberFormatException or an index past the end of the row,
     * is printed and turned into null, so callers must null-check. A row of the wrong size does
     * not throw: the factory returns an instance that carries only the contents type.
     */
    public static OZFContentsContentData createInstanceByContentsTypeResultRow(OZFContentsType contentsType, String[] resultRowArray) {
        OZFContentsContentData reVal = new OZFContentsContentData();
        try {
            reVal.init(contentsType, resultRowArray);
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }
        return reVal;
    }

    private void init(OZFContentsType contentsType, String[] resultRowArray) {
        init(contentsType);
        // Expected lengths: CampCompass 17, TravelInformation 19, Notice, SiteQnA and Report 16,
        // FAQ 14. A null type throws here, and the factory then yields null.
        switch(contentsType) {
            case CampCompass:
                if(resultRowArray.length != 17) {
                    Log.w(TAG, contentsType.name()+" :: Unexpected Array Size");
                    return;
                }
                break;
            case TravelInformation:
                if(resultRowArray.length != 19) {
                    Log.w(TAG, contentsType.name()+" :: Unexpected Array Size");
                    return;
                }
                break;
            case Notice:
                if(resultRowArray.length != 16) {
                    Log.w(TAG, contentsType.name()+" :: Unexpected Array Size");
                    return;
                }
                break;
            case SiteQnA:
                if(resultRowArray.length != 16) {
                    Log.w(TAG, contentsType.name()+" :: Unexpected Array Size");
                    return;
                }
                try {
                    // Column 3 is the pointer data seq; an empty or non-numeric value leaves it at
                    // 0.
                    this.mPointerDataSeq = Integer.parseInt(resultRowArray[3]);
                } catch(NumberFormatException e) {}

                // Column 14 equal to "1" marks the content hidden; column 15 holds the notice
                // date.
                mIsHiddenContent = "1".equals(resultRowArray[14]);
                mNoticeDate = OZFUtils.getDateByDBResult(resultRowArray[15]);
                break;
            case FAQ:
                if(resultRowArray.length != 14) {
                    Log.w(TAG, contentsType.name()+" :: Unexpected Array Size");
                    return;
                }
                break;
            case Report:
                if(resultRowArray.length != 16) {
                    Log.w(TAG, contentsType.name()+" :: Unexpected Array Size");
                    return;
                }
                try {
                    this.mPointerDataSeq = Integer.parseInt(resultRowArray[3]);
                } catch(NumberFormatException e) {}

                mIsHiddenContent = "1".equals(resultRowArray[14]);
                mNoticeDate = OZFUtils.getDateByDBResult(resultRowArray[15]);
                break;
            default:
                // Unsupported types fall through to the common parsing below instead of returning.
                // A row of at least 14 columns still fills the shared fields; a shorter one
                // throws, and the factory returns null.
                Log.w(TAG, contentsType.name()+" :: Unsupported Contents Type");
                break;
        }
        // Shared columns 0 to 13 hold the edit flag, bookmark flag, pointer seq, a type-specific
        // column 3, seq, subject, content, view count, nickname, writer point, profile image URL,
        // language code, language name and write date.
        mIsEditingPermit = "1".equals(resultRowArray[0]);
        mIsBookmarked = "1".equals(resultRowArray[1]);
        try {
            this.mPointerSeq = Integer.parseInt(resultRowArray[2]);
        } catch(NumberFormatException e) {}
        // Unlike the column 2 parse, these parseInt calls are not guarded, so a bad seq, view
        // count or writer point aborts parsing.
        this.mSeq = Integer.parseInt(resultRowArray[4]);
        this.mSubject = resultRowArray[5];
        this.mContent = resultRowArray[6];
        this.mCountView = Integer.parseInt(resultRowArray[7]);
        this.mWriterNickname = resultRowArray[8];
        this.mWriterPoint = Integer.parseInt(resultRowArray[9]);
        this.mWriterProfileImageURL = resultRowArray[10];
        this.mLanguageCode = resultRowArray[11];
        this.mLanguageName = resultRowArray[12];
        mWriteDate = OZFUtils.getDateByDBResult(resultRowArray[13]);

        // Decoding turns entities such as "&amp;" into "&" and drops tags, for the subject and
        // nickname only; mContent stays as stored.
        this.mSubject = Html.fromHtml(mSubject).toString();
        this.mWriterNickname = Html.fromHtml(mWriterNickname).toString();
    }

    /**
     * Builds an instance that carries just the type and the content seq, with every row field
     * unset.
     */
    public static OZFContentsContentData createInstanceByContentsTypeAndContentSeq(OZFContentsType contentsType, int contentSeq) {
        OZFContentsContentData reVal = new OZFContentsContentData();
        reVal.init(contentsType, contentSeq);
        return reVal;
    }

    private void init(OZFContentsType contentsType, int contentSeq) {
        init(contentsType);
        this.mContentSeq = contentSeq;
    }

    public OZFContentsType getContentsType() {return mContentsType;}

    public boolean isEditingPermit() {return mIsEditingPermit;}

    public boolean isBookmarked() {return mIsBookmarked;}

    /**
     * Lets callers change the bookmark state in place without parsing a row again.
     */
    public void setIsBookmarked(boolean isBookmarked) {this.mIsBookmarked = isBookmarked;}

    public int getPointerSeq() {return mPointerSeq;}

    public int getPointerDataSeq() {return mPointerDataSeq;}

    public int getSeq() {return mSeq;}

    public String getSubject() {return mSubject;}

    public void setSubject(String subject) {this.mSubject = subject;}

    public String getContent() {return mContent;}

    public void setContent(String content) {this.mContent = content;}

    public int getCountView() {return mCountView;}

    public String getWriterNickname() {return mWriterNickname;}

    public int getWriterPoint() {return mWriterPoint;}

    public String getWriterProfileImage() {return mWriterProfileImageURL;}

    public String getLanguageCode() {return mLanguageCode;}

    public String getLanguageName() {return mLanguageName;}

    public Date getWriteDate() {return mWriteDate;}

    public Date getNoticeDate() {return mNoticeDate;}

    private void init(OZFContentsType contentsType) {
        mContentsType = contentsType;
    }

    public boolean isHiddenContent() {return mIsHiddenContent;}
}
