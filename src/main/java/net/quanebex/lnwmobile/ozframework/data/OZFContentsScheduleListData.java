/*
 * Parses the same ten-column schedule row as OZFContentsScheduleData, but as a subtype of
 * OZFContentsListData so it can be handled as a contents list item. It keeps its own private
 * fields, and the overridden row-number, seq, subject and content getters read them. Only this
 * class's init runs, and the parent's constructor is empty. As a result, inherited getters such as
 * getContentsType, getWriteDate and getCommentCount return null or 0.
 */
package net.quanebex.lnwmobile.ozframework.data;

import java.util.Date;

import net.quanebex.lnwmobile.ozframework.common.OZFUtils;

public class OZFContentsScheduleListData extends OZFContentsListData {
	//일정 리스트
	private int rowNumber;
	private int scheduleOriginalSeq;
	/**
	 * Separate from the parent's private fields of the same names, which stay unset.
	 */
	private int mSeq;
	private Date startDate;
	private Date endDate;
	private int scheduleDateOver;
	private String mSubject;
	private String mContents;
	private int sharedCount;
	private int haveFile;
	
	public static OZFContentsScheduleListData createInstanceWithResultRow(String[] resultArray) {		
		OZFContentsScheduleListData newInstance = new OZFContentsScheduleListData();
		newInstance.init(resultArray);
		return newInstance;
	}
	
	/**
	 * Performs no column-count check and no HTML decoding. Null subject or contents become empty
	 * strings, and non-numeric values in columns 0, 1, 2, 5, 8 or 9 throw NumberFormatException.
	 */
	private void init(String[] resultArray) {
		rowNumber= Integer.parseInt(resultArray[0]);		
		scheduleOriginalSeq = Integer.parseInt(resultArray[1]);
		mSeq= Integer.parseInt(resultArray[2]);
		startDate = OZFUtils.getDateByDBResult(resultArray[3]);		
		endDate = OZFUtils.getDateByDBResult(resultArray[4]);
		scheduleDateOver= Integer.parseInt(resultArray[5]);
		if (resultArray[6] != null ) {
			mSubject = resultArray[6];
		} else {
			mSubject = "";
		}
		
		if (resultArray[7] != null) {
			mContents = resultArray[7];
		} else {
			mContents = "";
		}
		
		sharedCount = Integer.parseInt(resultArray[8]);
		haveFile = Integer.parseInt(resultArray[9]);
		
	}	
	
	public int getScheduleOriginalSeq() {
		return scheduleOriginalSeq;
	}
	
	public Date getStartDate() {
		return startDate;
	}
	
	public Date getEndDate() {
		return endDate;
	}
			
	public boolean getScheduleDateOver() {
		return scheduleDateOver > 0;
	}
	
	public boolean getHaveFile() {
		return haveFile > 0;
	}
	
	/**
	 * Returns column 8, the same value OZFContentsScheduleData exposes as getSharedCount.
	 */
	public int getSharedUserDataCount() {
		return sharedCount;
	}
	
	@Override
	public int getRowNumber() {
		return rowNumber;
	}
	
	@Override
	public int getSeq() {
		return mSeq;
	}
	
	@Override
	public String getSubject() {
		return mSubject;
	}
	
	@Override
	public String getContent() {
		return mContents;
	}

}
