package net.quanebex.lnwmobile.ozframework.viewmodel;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.quanebex.lnwmobile.ozframework.common.OZFModelManager;
import net.quanebex.lnwmobile.ozframework.common.OZFUtils;
import net.quanebex.lnwmobile.ozframework.constant.OZFListSectionType;
import net.quanebex.lnwmobile.ozframework.constant.OZFModelErrorType;
import net.quanebex.lnwmobile.ozframework.constant.OZFViewModelErrorCode;
import net.quanebex.lnwmobile.ozframework.data.OZFClipboardContentData;
import net.quanebex.lnwmobile.ozframework.data.OZFCommentData;
import net.quanebex.lnwmobile.ozframework.data.OZFContentsContentData;
import net.quanebex.lnwmobile.ozframework.data.OZFContentsElementData;
import net.quanebex.lnwmobile.ozframework.data.OZFContentsMenuData;
import net.quanebex.lnwmobile.ozframework.data.OZFUserData;
import net.quanebex.lnwmobile.ozframework.model.OZFClientConfigureModel;
import net.quanebex.lnwmobile.ozframework.model.OZFClientSessionModel;
import net.quanebex.lnwmobile.ozframework.model.OZFContentsCommentModel;
import net.quanebex.lnwmobile.ozframework.model.OZFContentsCommentModelDelegate;
import net.quanebex.lnwmobile.ozframework.model.OZFContentsMenuModel;
import net.quanebex.lnwmobile.ozframework.model.OZFContentsModel;
import net.quanebex.lnwmobile.ozframework.model.OZFListModel;
import net.quanebex.lnwmobile.ozframework.model.OZFNotificationModel;
import net.quanebex.lnwmobile.ozframework.model.OZFNotificationModelDelegate;
import net.quanebex.lnwmobile.ozframework.model.OZFSystemModel;
import net.quanebex.lnwmobile.ozframework.model.OZFTicketModel;
import net.quanebex.lnwmobile.ozframework.model.OZFTicketModelDelegate;

import org.json.JSONException;
import org.json.JSONObject;

/*
/// @brief 내용 댓글 쓰기 뷰 모델
/// @details 내용 댓글 등록을 담당하는 뷰 모델입니다.
 */
public class OZFContentsCommentWriteViewModel extends OZFViewModel 
implements OZFContentsCommentModelDelegate, OZFTicketModelDelegate, OZFNotificationModelDelegate {
	private static final String TAG = "OZFContentsCommentWriteViewModel";
	
	private static final OZFTicketModel mTicketModel = OZFModelManager.sharedInstance().getTicketModel();
	private static final OZFNotificationModel mNotificationModel = OZFModelManager.sharedInstance().getNotificationModel();
	private static final OZFClientSessionModel mClientSessionModel = OZFModelManager.sharedInstance().getClientSessionModel();
	private static final OZFContentsMenuModel mContentsMenuModel = OZFModelManager.sharedInstance().getContentsMenuModel();
	private static final OZFSystemModel mSystemModel = OZFModelManager.sharedInstance().getSystemModel();
	
	private OZFContentsCommentModel mCommentModel;
	private final OZFContentsElementData mContentsElementData;
	private List<OZFUserData> mAutocompleteUserList;
	
	/**
	 * 내용 요소 데이터와 내용 일련 번호로 내용 댓글 쓰기 뷰 모델 초기화
	 * @param contentsElementData 내용 요소 데이터
	 * @param contentsSeq 내용 일련 번호
	 * @return 내용 댓글 쓰기 뷰 모델
	 */
	public static OZFContentsCommentWriteViewModel createInstanceWithContentsElementDataContentSeq(OZFContentsElementData contentsElementData, int contentsSeq) {
		return new OZFContentsCommentWriteViewModel(contentsElementData, contentsSeq);
	}
	
	/**
	 * 내용 요소 데이터와 내용 일련 번호로 내용 댓글 쓰기 뷰 모델 초기화
	 * @param contentsElementData
	 * @param contentsSeq
	 */
	private OZFContentsCommentWriteViewModel(OZFContentsElementData contentsElementData, int contentsSeq) {
		mContentsElementData = contentsElementData;
		
		// 내용 댓글 모델 초기화
		mCommentModel = OZFModelManager.sharedInstance().getCommentModelByContentsType(mContentsElementData.mContentsType);
		// The contents seq is set before the delegate is registered. The registration is undone in
		// destroyInstance.
		mCommentModel.setContentsSeq(contentsSeq);
		mCommentModel.addDelegate(this);
	}
	
	@Override
	public void destroyInstance() {
		// After this, mCommentModel is null, so getContentData returns null and getLastWriteSeq
		// returns -1.
		mCommentModel.removeDelegate(this);
		mCommentModel = null;
		
		setDelegate(null);
	}
	
	/**
	 * 댓글 쓰기 요청
	 * @param content 내용
	 * @param contentPoint 점수
	 */
	public void requestWriteWithContentPoint(String content, int contentPoint) {
		// Null or empty content is dropped with only a log line. No request is sent and no
		// delegate callback follows.
		if (content == null || content.isEmpty()) {
			Log.w(TAG, "Content is NULL or empty");
			return;
		}
		
		OZFCommentData data = OZFCommentData.createInstanceWithContentsTypeAndContentSeqContentPoint(mContentsElementData.mContentsType, mCommentModel.getContentsSeq(), content, contentPoint);
		
		mCommentModel.requestWrite(data);
	}
	
	/**
	 * 점수를 부여할수 있는지 확인
	 * @return
	 */
	public boolean isEnablePoint() {
		OZFContentsContentData contentsData = getContentData();
		boolean isPermit = false;
		if (contentsData != null) {
			isPermit = contentsData.isEditingPermit();
		}
		else {
			Log.d(TAG, "isEnablePoint :: contentData is NULL");
		}
		
		// Points can be given only when the comment model reports that points exist and the
		// content does not grant editing permission. Content that cannot be resolved counts as not
		// permitted, so the result then depends only on the comment model.
		return mCommentModel.isExistsPoint() && !isPermit ? true : false; 
	}
	
	/**
	 * 자동 완성 사용자 요청
	 */
	public void requestAutocompleteUser() {
		Map<String, OZFUserData> userMap = new HashMap<String, OZFUserData>();
		
		// 글쓴 사람 추가
		OZFContentsContentData contentsData = getContentData();
		if (contentsData != null) {
			OZFUserData contentsWriterUserData = OZFUserData.createInstanceWithNicknameProfileImageURL(contentsData.getWriterNickname(), contentsData.getWriterProfileImage());
			userMap.put(contentsWriterUserData.getNickname(), contentsWriterUserData);
		}
		
		// 기존 댓글에 있는 사람 추가
		synchronized (this) {
			int commentCount = mCommentModel.getListDataCountOfSectionType(OZFListSectionType.Common);
			
			for (int i = 0; i < commentCount; i++) {
				OZFCommentData commentData = mCommentModel.getListDataOfSectionTypeDataIndex(OZFListSectionType.Common, i);
				OZFUserData userData = OZFUserData.createInstanceWithNicknameProfileImageURL(commentData.getWriterNickname(), commentData.getWriterProfileImage());
				
				// 같은 닉네임은 하나만 유지
				userMap.put(userData.getNickname(), userData);
			}
		}
		
		// 본인 제거
		userMap.remove(mClientSessionModel.getNickname());
		
		synchronized (this) {
			// The list is swapped in one assignment under the same lock as the synchronized
			// getters. Readers therefore see either the old list or the complete new one.
			mAutocompleteUserList = new ArrayList<OZFUserData>(userMap.values());
		}
		
		if (getDelegate() != null) {
			// Listeners are notified with None even when the resulting list is empty.
			getDelegate().didUpdateViewModelWithErrorCode(this, OZFViewModelErrorCode.None);
		}
	}
	
	/**
	 * 자동 완성 사용자 수 확인
	 * @return 자동 완성 사용자 수
	 */
	public synchronized int getAutocompleteUserCount() {
		return (mAutocompleteUserList == null) ? 0 : mAutocompleteUserList.size();
	}
	
	/**
	 * 자동 완성 사용자 인덱스로 닉네임 확인
	 * @param index 인덱스
	 * @return 자동 완성 사용자 닉네임
	 */
	public synchronized String getAutocompleteUserNicknameOfIndex(int index) {
		// Out-of-range or negative indexes, and a list not yet built, return null instead of
		// throwing.
		if (mAutocompleteUserList != null && index >= 0 && mAutocompleteUserList.size() > index) {
			OZFUserData userData = mAutocompleteUserList.get(index);
			if (userData != null) {
				return userData.getNickname();
			}
		}
		
		return null;
	}
	
	/**
	 * 자동 완성 사용자 인덱스로 프로필 이미지 URL 확인
	 * @param index 인덱스
	 * @return 프로필 이미지 URL
	 */
	public synchronized String getAutocompleteUserProfileImageURLOfIndex(int index) {
		if (mAutocompleteUserList != null && index >= 0 && mAutocompleteUserList.size() > index) {
			OZFUserData userData = mAutocompleteUserList.get(index);
			if (userData != null) {
				return userData.getProfileImageURL();
			}
		}
		
		return null;
	}
	
	/**
	 * 내용 데이터 확인
	 * @return 내용 데이터
	 */
	private OZFContentsContentData getContentData() {
		// This returns null once destroyInstance has cleared the comment model.
		if (mCommentModel == null) {
			return null;
		}
		
		// 모델 확인
		OZFContentsModel contentsModel = OZFModelManager.sharedInstance().getContentsModelByContentsType(mContentsElementData.mContentsType);
		if (contentsModel == null) {
			Log.w(TAG, "getContentData Fail :: contentsModel is NULL");
			return null;
		}
		
		String languageCode = OZFClientConfigureModel.sharedInstance().getLanguageCode();
		OZFContentsContentData contentsData = contentsModel.getContentDataOfLanguageCodes(languageCode);
		if (contentsData == null) {
			Log.d(TAG, "getContentData Warn :: cannot load by languageCode=" + languageCode);
			
			// The lookup order is the client language, then English, then every language code the
			// contents model reports.
			contentsData = contentsModel.getContentDataOfLanguageCodes("en");
			if (contentsData == null) {
				Log.d(TAG, "getContentData Warn :: cannot load by languageCode=en");
				
				// 모든 언어로 조회하여 본문 데이터가 있으면 사용
				String[] languageCodes = contentsModel.getContentDataLanguageCodes();
				if (languageCodes != null && languageCodes.length > 0) {
					for (int i = 0; i < languageCodes.length; i++) {
						contentsData = contentsModel.getContentDataOfLanguageCodes(languageCodes[i]);
						
						// 데이터가 있는 본문
						if (contentsData.getPointerSeq() == 0) {
							break;
						}
					}
				}
				else {
					Log.w(TAG, "getContentData Fail :: no contentData");
				}
			}
		}
		
		// Content data is returned only if its seq, or its pointer data seq, equals the comment
		// model's contents seq. Data for another post is logged and dropped, so callers get null.
		if (contentsData != null && (contentsData.getSeq() == mCommentModel.getContentsSeq() || contentsData.getPointerDataSeq() == mCommentModel.getContentsSeq())) {
			return contentsData;
		}
		else if (contentsData != null) {
			Log.w(TAG, 
					"getContentData Fail :: contentsData is not match, contentsData.getSeq=" + contentsData.getSeq()
					+ " / contentsData.getPointerDataSeq=" + contentsData.getPointerDataSeq()
					+ " / commentmodel.getContentsSeq=" + mCommentModel.getContentsSeq());
		}
		else {
			Log.w(TAG, "getContentData Fail :: contentsData is NULL");
		}
		
		return null;
	}
	
	/**
	 * 가장 최근 글쓰기 일련 번호 확인
	 * @return 가장 최근 글 일련 번호 
	 */
	public int getLastWriteSeq() {
		if (mCommentModel == null) {
			// -1 means the view model has been destroyed.
			return -1;
		}
		
		return mCommentModel.getLastWriteSeq();
	}
	
	/**
	 * 내용 댓글 모델 Delegate
	 */
	@Override
	public void commentModelDidReceiveReadWithErrorType(OZFContentsCommentModel model, OZFModelErrorType error) {
	}

	/**
	 * 내용 댓글 모델 Delegate
	 */
	@Override
	public void commentModelDidReceiveWriteWithErrorType(OZFContentsCommentModel model, OZFModelErrorType error) {
		// Only write results from this view model's own comment model are reported. Read, modify
		// and delete results are ignored.
		if (mCommentModel != model) {
			return;
		}
		
		if (getDelegate() != null) {
			getDelegate().didUpdateViewModelWithErrorCode(this, getErrorCodeByModelErrorType(error));
		}
	}

	/**
	 * 내용 댓글 모델 Delegate
	 */
	@Override
	public void commentModelDidReceiveModifyWithErrorType(OZFContentsCommentModel model, OZFModelErrorType error) {
	}

	/**
	 * 내용 댓글 모델 Delegate
	 */
	@Override
	public void commentModelDidReceiveDeleteWithCommentSeqErrorType(OZFContentsCommentModel model, int commentSeq, OZFModelErrorType error) {
	}

	/**
	 * 알림 보내기 요청
	 * @param commentSeq 최근 댓글 일련 번호
	 * @param content 쪽지를 보낼때 글에 대한 글의 메시지 내용
	 */
	public void requestNotificationWriteWithCommentSeqContent(int commentSeq, String content) {
		// 쪽지 보낼 대상 확인
		String myNickname = mClientSessionModel.getNickname();
		// If the content cannot be resolved, nothing is sent: neither the writer notice nor any
		// mention message.
		OZFContentsContentData contentData = getContentData();
		if (contentData == null) {
			// 쪽지 보내기 불가능하므로 pass
			return;
		}
		
		// 알림
		String boardTitle = "LookAndWalk";
		OZFContentsMenuData contentsMenu = mContentsMenuModel.getMenuDataByContentsTypeAndWriterID(mContentsElementData.mContentsType, mContentsElementData.mWriterID);
		if (contentsMenu != null) {
			boardTitle = contentsMenu.getTitleOfLanguage(mSystemModel.getSystemLanguageCode());
		}
		
		// 글쓴사람에게 알림 보내기
		String contentsWriterNickname = contentData.getWriterNickname();
		// The writer is notified only when they are not the one commenting.
		if (!contentsWriterNickname.equals(myNickname)) {
			try {
				JSONObject msgInfoJsonObj = new JSONObject();
				msgInfoJsonObj.put("post_subject", contentData.getSubject());
				msgInfoJsonObj.put("writer_name", mClientSessionModel.getNickname());
				msgInfoJsonObj.put("url", OZFUtils.convertLinkTag(OZFClipboardContentData.createInstanceByContentData(contentData).getURL()));
				mTicketModel.requestSendWithReceiverNicknameInfoCodeData(contentsWriterNickname, "noti_ca_message", msgInfoJsonObj.toString());
				
				JSONObject msgInfoJsonObjForPush = new JSONObject();
				msgInfoJsonObjForPush.put("board_title", boardTitle);
				msgInfoJsonObjForPush.put("post_subject", contentData.getSubject());
				msgInfoJsonObjForPush.put("writer_name", mClientSessionModel.getNickname());
				
				// The push payload is "type||contentSeq||commentSeq". The type value is parsed in
				// base 10, so leading zeros are dropped: type "07", seq 120 and comment 45 give
				// "7||120||45".
				String appendData = Integer.parseInt(contentData.getContentsType().getValue(), 10) + "||"
						+ contentData.getSeq() + "||" + commentSeq;
				mNotificationModel.requestSendWithReceiverNicknameInfoCodeDataCodeValue(contentsWriterNickname, "msg_push_new_comment", msgInfoJsonObjForPush.toString(), "BB4", appendData);
				
				Log.d(TAG, "Send Write Comment To " + contentsWriterNickname);
			} catch (JSONException e) {
				Log.w(TAG, "ticket fail");
				e.printStackTrace();
			}
		}
		
		// 언급된 사람들에게 쪽지 보내기
		Set<String> mentionSet = new HashSet<String>();
    	// A mention ends at a space or at the end of the content. For "hi @kim @lee", both "kim"
    	// and "lee" are captured.
    	Pattern pattern = Pattern.compile("@([^ ]*)(?:[ ]|$)");
    	Matcher matcher = pattern.matcher(content);
    	
    	// set에 저장하므로 고유한 닉네임만 저장됨
		while (matcher.find()) {
			mentionSet.add(matcher.group(1));
		}
		
		// 본인과 글쓴이는 제외
		mentionSet.remove(myNickname);
		// The writer was already notified above. Removing the writer here keeps them from also
		// getting the mention message.
		mentionSet.remove(contentsWriterNickname);
		
		for (String mentionNickname : mentionSet) {
			try {
				JSONObject msgInfoJsonObj = new JSONObject();
				msgInfoJsonObj.put("post_subject", contentData.getSubject());
				msgInfoJsonObj.put("writer_name", mClientSessionModel.getNickname());
				msgInfoJsonObj.put("url", OZFUtils.convertLinkTag(OZFClipboardContentData.createInstanceByContentData(contentData).getURL()));
				mTicketModel.requestSendWithReceiverNicknameInfoCodeData(mentionNickname, "noti_cm_message", msgInfoJsonObj.toString());
				
				// 푸시 쪽지
				JSONObject msgInfoJsonObjForPush = new JSONObject();
				msgInfoJsonObjForPush.put("board_title", boardTitle);
				msgInfoJsonObjForPush.put("post_subject", contentData.getSubject());
				msgInfoJsonObjForPush.put("writer_name", mClientSessionModel.getNickname());
				
				String appendData = Integer.parseInt(contentData.getContentsType().getValue(), 10) + "||"
						+ contentData.getSeq() + "||" + commentSeq;
				mNotificationModel.requestSendWithReceiverNicknameInfoCodeDataCodeValue(mentionNickname, 
						"msg_push_cmt_mention",
						msgInfoJsonObjForPush.toString(), 
						"BB5", 
						appendData);
				
				Log.d(TAG, "Send Mention User To " + mentionNickname);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void refreshData() {
		
	}

	/**
	 * 알림 외 모델 Delegate 처리 안함
	 */
	@Override
	public void ticketModelDidReceiveSendWithErrorType(OZFTicketModel model, OZFModelErrorType error) {}

	/**
	 * 알림 외 모델 Delegate 처리 안함
	 */
	@Override
	public void notificationModelDidReceiveRemoveWithCodeValueErrorType(OZFNotificationModel model, String code, String value, OZFModelErrorType error) {}

	/**
	 * 알림 외 모델 Delegate 처리 안함
	 */
	@Override
	public void notificationModelDidReceiveSendWithErrorType(OZFNotificationModel model, OZFModelErrorType error) {}

	/**
	 * 알림 외 모델 Delegate 처리 안함
	 */
	@Override
	public void listModelDidReceiveDataOfSectionTypeWithErrorType(OZFListModel model, OZFListSectionType sectionType, OZFModelErrorType error) {}

}
