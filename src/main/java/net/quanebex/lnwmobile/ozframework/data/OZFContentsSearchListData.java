package net.quanebex.lnwmobile.ozframework.data;

import android.text.Html;
import android.util.Log;

import java.util.Date;

import net.quanebex.lnwmobile.ozframework.common.OZFUtils;
import net.quanebex.lnwmobile.ozframework.constant.OZFContentsType;

/***
 * 검색용 데이터
 */
public class OZFContentsSearchListData extends OZFListData {
	/** Log */
	private static final String TAG = "OZFContentsSearchListData";

	/** 글 번호. 클래스 내부에 이 정보를 가지는 것이 적절하지 않을 수도 있다. */
	private int mRowNumber = 0;

	/** 해당 게시물의 제목 */
	private String mSubject;

	/** 이미지 URL  */
	private String mSmallImageURL;

	private String mLargeImageURL;

	/** 게시물의 댓글 개수 */
	private int mCommentCount = 0;

	/** 조회수 */
	private int mViewCount;

	/** 해당 게시물에서 Summary에 해당하는 부분 */
	private String mContents;

	/** 해당 글의 종류(ContentsType) */
	private OZFContentsType mTargetContentsType = null;

	/** 해당 글의 토큰값 부분 */
	private int mTargetContentSeq;
	/** 해당 글의 작성일자 */
	private Date mTargetContentWriteDate;

	/** 해당 글의 작성자 부분 */
	/** 해당 글의 작성자의 닉네임 */
	private String mTargetContentWriterNickname;
	/** 해당 글의 작성자의 Point */
	private String mTargetContentWriterPoint;
	/** 해당 글의 작성자의 프로필 이미지 URL */
	private String mTargetContentWriterProfileImageURL;

	/**
	 * Private so that instances come only from the factory below.
	 */
	private OZFContentsSearchListData(){}

	/**
	 * 통신 결과인 array를 뽑아서 실제 객체로 생성하기 위한 factory 메서드
	 * @param targetContentsType
	 * @param row
	 * @return
	 */
	public static OZFContentsSearchListData createInstanceWithContentsTypeResultRow(OZFContentsType targetContentsType, String[] row){
		OZFContentsSearchListData instance = new OZFContentsSearchListData();
		instance.init(targetContentsType, row);

		return instance;
	}

	/**
	 * 실제 초기화 메서드.
	 * @param targetContentsType
	 * @param row
	 */
	private void init(OZFContentsType targetContentsType, String[] row){



		// Any row length other than 15 returns early and leaves every field at its default (row
		// number 0, null subject, null type), and the factory still hands that object back.
		if(15 != row.length){
			Log.w(TAG, targetContentsType.name() + " :: Unexpected Array Size");
			return;
		}

		/** ex. 'STORY::521' */
		String[] objectIDArray = row[0].split("::");

		// The prefix before "::" chooses the contents type. An unrecognised prefix leaves the type
		// null, so callers of getTargetContentsType must handle null.
		if("STORY".equals(objectIDArray[0])){
			mTargetContentsType = OZFContentsType.CampCompass;
		}else if("BLOG".equals(objectIDArray[0])){
			mTargetContentsType = OZFContentsType.TravelInformation;
		} else if("ACCUSATION".equals(objectIDArray[0])){
			mTargetContentsType = OZFContentsType.Report;
		} else if("FAQ".equals(objectIDArray[0])){
			mTargetContentsType = OZFContentsType.FAQ;
		} else if("SERVICEQNA".equals(objectIDArray[0])){
			mTargetContentsType = OZFContentsType.SiteQnA;
		} else if("NOTICE".equals(objectIDArray[0])){
			mTargetContentsType = OZFContentsType.Notice;
		} else {
			Log.w(TAG, "Unknown TypeID " + objectIDArray[0]);
			mTargetContentsType = null;
		}

		// Columns 1 and 2 must hold integer text. Integer.parseInt throws NumberFormatException
		// otherwise, and nothing here catches it.
		mRowNumber = Integer.parseInt(row[1]);
		mTargetContentSeq = Integer.parseInt(row[2]);

		mSubject = row[3];

		mContents = row[4];

		// mLargeImageURL, mViewCount and mTargetContentWriterPoint are never assigned in this
		// class, so their getters return null or 0.
		mSmallImageURL = row[5];

		mTargetContentWriteDate = OZFUtils.getDateByDBResult(row[7]);

		// A null or empty comment column keeps the count at 0 instead of failing the parse.
		if(null != row[9] && !"".equals(row[9])){
			mCommentCount = Integer.parseInt(row[9]);
		}

		mTargetContentWriterNickname = row[12];
		mTargetContentWriterProfileImageURL = row[14];

		// Only these three fields are converted from HTML to plain text. The image URLs and other
		// strings keep their raw form.
		mSubject = Html.fromHtml(mSubject).toString();
		mContents = Html.fromHtml(mContents).toString();
		mTargetContentWriterNickname = Html.fromHtml(mTargetContentWriterNickname).toString();

	}

	@Override
	public int getRowNumber(){
		return mRowNumber;
	}

	/**
	 * 해당 게시물의 제목을 가져오는 메서드
	 * @return
	 */
	public String getSubject(){
		return mSubject;
	}

	/** 이미지 URL  */
	public String getSmallImageURL(){
		return mSmallImageURL;
	}
	public String getLargeImageURL(){
		return mLargeImageURL;
	}

	/**
	 * 게시물의 댓글 개수를 가져오는 메서드
	 * @return
	 */
	public int getCommentCount(){
		return mCommentCount;
	}

	public int getViewCount(){
		return mViewCount;
	}

	/**
	 * 해당 게시물에서 Summary에 해당하는 부분을 사용해야 할 일이 있다면 이 메서드를 통해
	 * @return
	 */
	public String getContent(){
		return mContents;
	}

	/**
	 * 해당 글의 종류(줄여서 해당 ContentsType)를 가져오는 메서드
	 * @return
	 */
	public OZFContentsType getTargetContentsType(){
		return mTargetContentsType;
	}


	/** 해당 글의 토큰값 부분 */
	public int getTargetContentSeq(){
		return mTargetContentSeq;
	}

	/** 해당 글의 작성일자를 가져오는 메서드 */
	public Date getTargetContentWriteDate(){
		return mTargetContentWriteDate;
	}

	/** 해당 글의 작성자 부분 기본 정보 */
	/** 해당 글의 작성자의 닉네임을 가져오는 메서드 */
	public String getTargetContentWriterNickname(){
		return mTargetContentWriterNickname;
	}

	/** 해당 글의 작성자의 Point를 가져오는 메서드 */
	public String getTargetContentWriterPoint(){
		return mTargetContentWriterPoint;
	}

	/** 해당 글의 작성자의 프로필 이미지 URL을 가져오는 메서드 */
	public String getTargetContentWriterProfileImageURL(){
		return mTargetContentWriterProfileImageURL;
	}

}
