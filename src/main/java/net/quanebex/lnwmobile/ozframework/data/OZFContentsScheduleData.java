/*
 * Holds one schedule row parsed by the static factory from ten string columns: row number,
 * original seq, seq, start and end dates, an over-date flag, subject, text, shared count and a
 * file flag. There are no setters, so values only change through init. The contents type is always
 * MySchedule. Unlike the list classes, it does not extend OZFListData.
 */
package net.quanebex.lnwmobile.ozframework.data;

import java.util.Date;

import net.quanebex.lnwmobile.ozframework.common.OZFUtils;
import net.quanebex.lnwmobile.ozframework.constant.OZFContentsType;

public class OZFContentsScheduleData {
	//일정 리스트
	private int rowNumber;
	private int scheduleOriginalSeq;
	private int scheduleSeq;
	private Date startDate;
	private Date endDate;
	private int scheduleDateOver;
	private String subject;
	private String text;
	private int sharedCount;
	
	private int haveFile;
	
	public static OZFContentsScheduleData createInstanceWithResultRow(String[] resultArray) {
		
		OZFContentsScheduleData newInstance = new OZFContentsScheduleData();
		newInstance.init(resultArray);
		return newInstance;
	}
	
	/**
	 * Columns 0, 1, 2, 5, 8 and 9 go through Integer.parseInt, so a null or non-numeric value
	 * there throws NumberFormatException. The row needs at least ten columns.
	 */
	private void init(String[] resultArray) {
		rowNumber= Integer.parseInt(resultArray[0]);		
		scheduleOriginalSeq = Integer.parseInt(resultArray[1]);
		scheduleSeq= Integer.parseInt(resultArray[2]);
		startDate = OZFUtils.getDateByDBResult(resultArray[3]);	
		endDate = OZFUtils.getDateByDBResult(resultArray[4]);
		scheduleDateOver= Integer.parseInt(resultArray[5]);
		
		// After the factory, a null subject or text becomes an empty string, so those getters do
		// not return null.
		if (resultArray[6] != null ) {
			subject = resultArray[6];
		} else {
			subject = "";
		}
		
		if (resultArray[7] != null) {
			text = resultArray[7];
		} else {
			text = "";
		}
		
		sharedCount = Integer.parseInt(resultArray[8]);
		haveFile = Integer.parseInt(resultArray[9]);
		
	}	
		
	public OZFContentsType getContentsType(){		
		return OZFContentsType.MySchedule;
	}
	
	public int getScheduleOriginalSeq() {
		return scheduleOriginalSeq;
	}
	
	public int getSeq() {
		return scheduleSeq;
	}
	
	public String getSubject() {
		return subject;
	}
	
	public String getContent() {	
		return text;
	}
	
	public Date getStartDate() {
		return startDate;
	}
	
	public Date getEndDate() {
		return endDate;
	}
			
	/**
	 * Any positive stored value counts as true; for example, 2 gives true, while 0 or a negative
	 * value gives false.
	 */
	public boolean getScheduleDateOver() {
		return scheduleDateOver > 0;
	}
	
	public boolean getHaveFile() {
		return haveFile > 0;
	}
	
	public int getRowNumber() {		
		return rowNumber;
	}
	public int getSharedCount() {		
		return sharedCount;
	}
	
}
