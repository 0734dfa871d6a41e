/*
 * Turns one row of string columns from a network result into a list item for several content
 * types. Each factory creates an empty instance and runs init once, and the getters then read what
 * init stored. init stores the contents type, checks the row's column count for that type, and
 * then takes one of two routes. MyBookmark and ImageGallery rows fill their own fields and return
 * early. All other types are parsed by a shared column layout at the end of init. The "target"
 * fields describe the content an item points to, so screens can open its details the same way for
 * every layout.
 */
package net.quanebex.lnwmobile.ozframework.data;

import android.text.Html;
import android.util.Log;

import java.util.Date;

import net.quanebex.lnwmobile.ozframework.common.OZFUtils;
import net.quanebex.lnwmobile.ozframework.constant.OZFContentsType;

public class OZFContentsListData extends OZFListData {
	private static final String TAG = OZFContentsListData.class.getSimpleName();
	
	private int mRowNumber;
	private int mSeq;
	private String mIdentifier = null;
	private OZFContentsType mContentsType;
	private String mSubject;
	private String mContents;
	private int mCommentCount = 0;
	private int mViewCount;
	private boolean mIsEditingPermit;
	private boolean mSecret = false;
	/**
	 * Set only for SiteQnA rows: 1 when column 4 differs from column 3, otherwise it stays 0.
	 */
	private int mDepth;
		
	private Date mWriteDate;
	private String mSmallImageURL = null;
	private String mLargeImageURL = null;
	
	private int mFileSeq;
	
	/**
	 * MyBookmark and ImageGallery fill the target fields from their own columns, while the shared
	 * layout only copies seq and write date into them.
	 */
	private OZFContentsType mTargetContentsType = null;
	private int mTargetContentSeq;
	private Date mTargetContentWriteDate;	
	private String mTargetContentWriterNickname;
	private int mTargetContentWriterPoint;
	private String mTargetContentWriterProfileImageURL;
	private String mTargetContentLanguageCode;
	
	protected OZFContentsListData() { }
	
	/**
	 * Undefined is not among init's case labels, so it reaches the default branch. That branch
	 * logs the type as unsupported but still parses the shared layout, so the row needs at least
	 * 17 columns.
	 */
	public static OZFContentsListData createInstanceWithResultRow(String[] resultArray) {
		OZFContentsListData newInstance = new OZFContentsListData();
		newInstance.init(OZFContentsType.Undefined, resultArray);
		return newInstance;
	}
	
	public static OZFContentsListData createInstanceWithResultRowwithContentsType(String[] resultArray, OZFContentsType cType) {
		OZFContentsListData newInstance = new OZFContentsListData();
		newInstance.init(cType, resultArray);
		return newInstance;
	}
	
	/**
	 * Gives the same result as createInstanceWithResultRowwithContentsType; only the parameter
	 * order differs.
	 */
	public static OZFContentsListData initWithResultRowwithContentsType(OZFContentsType cType, String[] resultArray) {
		OZFContentsListData newInstance = new OZFContentsListData();
		newInstance.init(cType, resultArray);
		return newInstance;
	}
	
	//Init with array of strings which are from web call result(network)
	private void init(OZFContentsType cType, String[] resultArray) {
		// The type is stored before the length check. A row rejected for its size still reports
		// its contents type, while every other field keeps its default of 0, null or false.
		mContentsType = cType;
		switch(mContentsType) {
		case Notice:
			// Each checked case compares the exact column count and returns before reading any
			// column, so a wrong-sized row is logged rather than throwing on an index.
			if (resultArray.length != 19) {
				Log.w(TAG, mContentsType.name() + " :: Unexpected Array Size");
				return;
			}
			break;
		case Report:
			if (resultArray.length != 20) {
				Log.w(TAG, mContentsType.name() + " :: Unexpected Array Size");
				return;
			}
			break;
		case FAQ:
			if (resultArray.length != 17) {
				Log.w(TAG, mContentsType.name() + " :: Unexpected Array Size");
				return;
			}
			break;
		case SiteQnA:
			if (resultArray.length != 19) {
				Log.w(TAG, mContentsType.name() + " :: Unexpected Array Size");
				return;
			}
			// If column 17 is exactly "1", the row is hidden. If column 3 is "10" and column 4 is
			// "12", the depth becomes 1; equal values leave the depth at 0.
			mSecret = resultArray[17].equals("1");
			if (!resultArray[4].equals(resultArray[3])) {
				mDepth = 1;
			}
			break;
		case CampCompass:
			if (resultArray.length != 20) {
				Log.w(TAG, mContentsType.name() + " :: Unexpected Array Size");
				return;
			}
			break;
		case TravelInformation:
			if (resultArray.length != 22) {
				Log.w(TAG, mContentsType.name() + " :: Unexpected Array Size");
				return;
			}
			break;
		case MyBookmark:
			if (resultArray.length != 7) {
				Log.w(TAG, "Unexpected Array Size");
				return;
			}
			
			// Only the part before the first "::" chooses the target type; a value with no "::" is
			// compared whole. An unrecognised prefix is logged and leaves the target type null.
			String[] myTypes = resultArray[3].split("::");
			mRowNumber = Integer.parseInt(resultArray[0]);
			mIdentifier = resultArray[1];
			
			if ("STORY".equals(myTypes[0])) {
				mTargetContentsType = OZFContentsType.CampCompass;
			} else if ("BLOG".equals(myTypes[0])) {
				mTargetContentsType = OZFContentsType.TravelInformation;
			} else if ("ACCUSATION".equals(myTypes[0])) {
				mTargetContentsType = OZFContentsType.Report;
			} else if ("FAQ".equals(myTypes[0])) {
				mTargetContentsType = OZFContentsType.FAQ;
			} else if ("SERVICEQNA".equals(myTypes[0])) {
				mTargetContentsType = OZFContentsType.SiteQnA;
			} else if ("NOTICE".equals(myTypes[0])){
				mTargetContentsType = OZFContentsType.Notice;
			} else {
				Log.w(TAG, "Unknown TypeID " + myTypes[0]);
				mTargetContentsType = null;
			}
			
			mWriteDate = OZFUtils.getDateByDBResult(resultArray[2]);
			mTargetContentSeq = Integer.parseInt(resultArray[4]);
			mTargetContentLanguageCode = resultArray[5];
			mSubject = resultArray[6];
			
			// Returns before the shared layout, so seq, contents, view count and comment count
			// keep their defaults, and isReadable reports true because the contents stay null.
			return;
			
		case ImageGallery:
			if (resultArray.length != 11) {
				Log.w(TAG, "Unexpected Array Size");
				return;
			}
			// Column 4 holds a type id in the same "::" form as the bookmark's column 3 and maps
			// to the same target types.
			String[] splittedTypeID = resultArray[4].split("::");
			
			mRowNumber = Integer.parseInt(resultArray[0]);
			mSmallImageURL = resultArray[1];
			mLargeImageURL = resultArray[2];
			mFileSeq = Integer.parseInt(resultArray[3]);
			
			if ("STORY".equals(splittedTypeID[0])) {
				mTargetContentsType = OZFContentsType.CampCompass;
			} else if ("BLOG".equals(splittedTypeID[0])) {
				mTargetContentsType = OZFContentsType.TravelInformation;
			} else if ("ACCUSATION".equals(splittedTypeID[0])) {
				mTargetContentsType = OZFContentsType.Report;
			} else if ("FAQ".equals(splittedTypeID[0])) {
				mTargetContentsType = OZFContentsType.FAQ;
			} else if ("SERVICEQNA".equals(splittedTypeID[0])) {
				mTargetContentsType = OZFContentsType.SiteQnA;
			} else if ("NOTICE".equals(splittedTypeID[0])){
				mTargetContentsType = OZFContentsType.Notice;
			} else {
				Log.w(TAG, "Unknown TypeID " + splittedTypeID[0]);
				mTargetContentsType = null;
			}
			
			mTargetContentSeq = Integer.parseInt(resultArray[5]);
			mSubject = resultArray[6];
			mTargetContentWriteDate = OZFUtils.getDateByDBResult(resultArray[7]);
			
			mTargetContentWriterNickname = splittedTypeID[1];
			mTargetContentWriterNickname = resultArray[8];
			mTargetContentWriterPoint = Integer.parseInt(resultArray[9]);
			mTargetContentWriterProfileImageURL = resultArray[10];
			
			// Decoding runs after every column is read, so the subject and nickname are exposed as
			// plain text with HTML tags and entities resolved.
			mSubject = Html.fromHtml(mSubject).toString();
			mTargetContentWriterNickname = Html.fromHtml(mTargetContentWriterNickname).toString();
			return;
			
		default:
			// After logging, this falls through to the shared layout, so an unsupported type is
			// still parsed and needs at least 17 columns.
			Log.w(TAG, mContentsType.name() + " :: Unsupported Contents Type");
			break;
		}
		
		// The shared layout reads columns 0, 1, 4 to 9, 15 and 16; columns 2, 3 and 10 to 14 are
		// not read here. A non-numeric value in 0, 4 or 9 makes parseInt throw
		// NumberFormatException.
		mRowNumber = Integer.parseInt(resultArray[0]);
		// Only the exact string "1" grants editing; null or any other value gives false.
		mIsEditingPermit = "1".equals(resultArray[1]);
		mSeq = Integer.parseInt(resultArray[4]);
		// The target seq mirrors the seq, so getTargetContentSeq works for shared-layout items as
		// well as for bookmark and gallery items.
		mTargetContentSeq = mSeq;
		mSubject = resultArray[5];
		mContents = resultArray[6];
		mSmallImageURL = resultArray[7];
		mLargeImageURL = resultArray[8];
		mViewCount = Integer.parseInt(resultArray[9]);
		mTargetContentWriteDate = OZFUtils.getDateByDBResult(resultArray[15]);
		// Only the MyBookmark branch sets mWriteDate, and it returns earlier, so here the write
		// date always comes from column 15.
		if (mWriteDate == null) mWriteDate = mTargetContentWriteDate;
		
		// A null or empty column 16 keeps the comment count at 0 instead of passing it to
		// parseInt.
		if (resultArray[16] != null && !"".equals(resultArray[16])) {
			mCommentCount = Integer.parseInt(resultArray[16]);
		}
		
		mSubject = Html.fromHtml(mSubject).toString();
		mContents = Html.fromHtml(mContents).toString();
	}
	
	@Override
	public int getRowNumber() {
		return mRowNumber;
	}
	
	@Override
	public String getIdentifier() {
		return mIdentifier;
	}
	
	public OZFContentsType getContentsType() {
		return mContentsType;
	}
	
	public int getSeq() {
		return mSeq;
	}
	
	public String getSubject() {
		return mSubject;
	}
	
	public String getSmallImageURL() {
		return mSmallImageURL;
	}
	
	public String getLargeImageURL() {
		return mLargeImageURL;
	}
	
	public int getDepth() {
		return mDepth;
	}
	
	public Date getWriteDate() {
		return mWriteDate;
	}
	
	public int getCommentCount() {
		return mCommentCount;
	}
	
	public int getViewCount() {
		return mViewCount;
	}
	
	public String getContent() {
		return mContents;
	}
	
	public boolean isEditingPermit() {
		return mIsEditingPermit;
	}
	
	/**
	 * Contents of exactly "***" mark an item unreadable; null contents, as in bookmark and gallery
	 * items, count as readable.
	 */
	public boolean isReadable() {
		return !"***".equals(mContents);
	}
	
	public boolean isHidden() {
		return mSecret;
	}
	
	//For details
	public OZFContentsType getTargetContentsType() {
		return mTargetContentsType;
	}
	
	public int getTargetContentSeq() {
		return mTargetContentSeq;
	}
	
	public Date getTargetContentWriteDate() {
		return mTargetContentWriteDate;
	}
	
	public String getTargetContentWriterNickname() {
		return mTargetContentWriterNickname;
	}
	
	public int getTargetContentWriterPoint() {
		return mTargetContentWriterPoint;
	}
	
	public String getTargetContentWriterProfileImageURL() {
		return mTargetContentWriterProfileImageURL;
	}
	
	public String getTargetContentLanguageCode() {
		return mTargetContentLanguageCode;
	}
}
