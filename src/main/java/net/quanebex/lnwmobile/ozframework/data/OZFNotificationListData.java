/*
 * Parses one JSON string into a notification entry that holds a message, a date and a code/value
 * pair for push handling, plus the row number the caller passes in.
 */
package net.quanebex.lnwmobile.ozframework.data;

import java.util.Date;

import net.quanebex.lnwmobile.ozframework.common.OZFUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class OZFNotificationListData extends OZFListData{
	private String mMessage;
	private Date mDate;

	//... for push
	private String mCode;
	private String mValue;

	private int mRowNumber;

	public static OZFNotificationListData createInstanceWithRowNumberAndResultRow(int rowNumber, String resultRow){
		OZFNotificationListData instance = new OZFNotificationListData();
		// Any exception from init, such as malformed JSON or a missing key, is printed and becomes
		// a null return, so callers must check for null.
		try {
			instance.init(rowNumber, resultRow);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return instance;
	}

	@Override
	public int getRowNumber(){
		return mRowNumber;
	}

	public String getMessage(){
		return mMessage;
	}

	public Date getDate(){
		return mDate;
	}

	//푸시 관련 기능 ++
	public String getCode(){
		if(mCode == null ){
			mCode = "";
		}
		return mCode;
	}

	public String getValue(){
		if(mValue == null){
			mValue = "";
		}
		return mValue;
	}
	//... 푸시 관련 기능

	private void init(int rowNumber, String resultRow) throws JSONException{
		mRowNumber = rowNumber;

		// getString throws JSONException for a missing key, so message, datetime, code and value
		// must all be present for an instance to be built.
		JSONObject jsonObject = new JSONObject(resultRow);
		mMessage = jsonObject.getString("message");
		mDate = OZFUtils.getDateByServerTimestamp(jsonObject.getString("datetime"));

		mCode = jsonObject.getString("code");
		mValue = jsonObject.getString("value");
	}
}
