/*
 * Turns a three-column row into a list item holding a nickname, a point value and a profile image
 * URL. The factory runs init once, and the getters expose the result.
 */
package net.quanebex.lnwmobile.ozframework.data;

public class OZFContentsScheduleSharedUserData extends OZFListData {
	private int rowNumber;
	private String mNickname;
	private int mPoint;	
	private String mProfileImageURL;
	
	public static OZFContentsScheduleSharedUserData createInstanceWithResultRow(String[] resultArray) {		
		OZFContentsScheduleSharedUserData newInstance = new OZFContentsScheduleSharedUserData();
		newInstance.init(resultArray);
		return newInstance;
	}
	
	private void init(String[] resultArray) {
		// No row-number column is read, so every instance reports 0.
		rowNumber= 0;
		
		// A null nickname or profile URL becomes an empty string. Column 1 must be an integer, or
		// parseInt throws NumberFormatException.
		if (resultArray[0] != null) {
			mNickname =  resultArray[0];
		} else {
			mNickname = "";
		}
		
		mPoint = Integer.parseInt(resultArray[1]);
		
		if (resultArray[2] != null) {
			mProfileImageURL = resultArray[2];
		} else {
			mProfileImageURL = "";
		}
		
	}
	
	
	@Override
	public int getRowNumber() {		
		return rowNumber;
	}
	
	public String getNickname() {
		return mNickname;
	}
	
	public int getPoint() {
		return mPoint;
	}
	
	public String getProfileImageURL() {
		return mProfileImageURL;
	}

}
