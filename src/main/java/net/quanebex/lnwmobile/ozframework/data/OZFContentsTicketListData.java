/*
 * Turns one positional string row into a ticket list entry: the factory makes an empty object,
 * init copies columns 0 to 8 into fields, and the getters only read them back. The reported
 * content type is always Ticket and does not come from the row.
 */
package net.quanebex.lnwmobile.ozframework.data;

import java.util.Date;

import net.quanebex.lnwmobile.ozframework.common.OZFUtils;
import net.quanebex.lnwmobile.ozframework.constant.OZFContentsType;

public class OZFContentsTicketListData extends OZFContentsListData {

	/** 회원기본 정보 */
	private int senderSeq;
	private String senderId;
	private String senderName;
	private String senderNickName;

	private Date readDate;
	private Date mWriteDate;

	private int rowNumber;
	private int mSeq;
	private String mContents;

	public static OZFContentsTicketListData createInstanceWithResultRow(String[] row){
		OZFContentsTicketListData instance = new OZFContentsTicketListData();
		instance.init(row);

		return instance;
	}


	private void init(String[] row){
		// The row needs at least nine columns; columns 0, 1 and 5 go through Integer.parseInt, so
		// null or non-numeric text there throws NumberFormatException and the factory returns no
		// instance.
		rowNumber		= Integer.parseInt(row[0]);

		mSeq			= Integer.parseInt(row[1]);
		mWriteDate		= OZFUtils.getDateByDBResult(row[2]);
		readDate		= OZFUtils.getDateByDBResult(row[3]);


		// Null text in columns 4, 6, 7 and 8 is stored as an empty string, so getContent and the
		// sender string getters never return null.
		if(row[4] != null){
			mContents		= row[4];
		}else{
			mContents = "";
		}

		senderSeq		= Integer.parseInt(row[5]);

		if(row[6] != null){
			senderId		= row[6];
		}else{
			senderId = "";
		}

		if(row[7] != null) {
			senderName = row[7];
		}else{
			senderName = "";
		}

		if(row[8] != null) {
			senderNickName = row[8];
		}else{
			senderNickName = "";
		}

	}

	@Override
	public OZFContentsType getTargetContentsType(){
		return OZFContentsType.Ticket;
	}

	@Override
	public int getRowNumber(){
		return rowNumber;
	}

	public Date getReadDate() {
		return readDate;
	}

	public int getSenderSeq(){
		return senderSeq;
	}

	public String getSenderId(){
		return senderId;
	}

	public String getSenderName(){
		return senderName;
	}

	public String getSenderNickName(){
		return senderNickName;
	}

	@Override
	public String getContent(){return mContents;}

	public int getPostSeq(){return mSeq;}

	@Override
	public Date getWriteDate(){return mWriteDate;}
}
