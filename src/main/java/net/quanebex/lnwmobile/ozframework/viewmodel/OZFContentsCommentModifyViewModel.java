/*
 * Edits one existing comment through the shared comment model for its contents type. The
 * constructor registers this instance as that model's delegate. requestOriginalData asks the model
 * to read the comment, after which getContent and getPoint return what the model holds.
 * requestModifyWithContent sends the new text. Read and modify results from that same model are
 * forwarded to the view's delegate as error codes, while callbacks from other models are ignored.
 * After destroyInstance the model reference is null, so no further requests or getters should be
 * called.
 */
package net.quanebex.lnwmobile.ozframework.viewmodel;

import android.util.Log;

import net.quanebex.lnwmobile.ozframework.common.OZFModelManager;
import net.quanebex.lnwmobile.ozframework.constant.OZFListSectionType;
import net.quanebex.lnwmobile.ozframework.constant.OZFModelErrorType;
import net.quanebex.lnwmobile.ozframework.data.OZFCommentData;
import net.quanebex.lnwmobile.ozframework.data.OZFContentsElementData;
import net.quanebex.lnwmobile.ozframework.model.OZFContentsCommentModel;
import net.quanebex.lnwmobile.ozframework.model.OZFContentsCommentModelDelegate;
import net.quanebex.lnwmobile.ozframework.model.OZFListModel;

//---------------------------------
// 컨텐츠 댓글 수정 뷰 모델
//---------------------------------
public class OZFContentsCommentModifyViewModel extends OZFViewModel implements OZFContentsCommentModelDelegate {
    private final static String TAG = OZFContentsCommentModifyViewModel.class.getSimpleName();
    
    
    //---------------------------------
    // 멤버
    //---------------------------------
    // 기본
    private final OZFContentsElementData mContentsElementData;
    private final int mCommentSeq;
    
    // 모델
    private OZFContentsCommentModel mCommentModel;
    
    
    //---------------------------------
    // 초기화 & 해제
    //---------------------------------
    public static OZFContentsCommentModifyViewModel createInstanceWithContentsElementDataCommentSeq(OZFContentsElementData contentsElementData, int commentSeq) {
        OZFContentsCommentModifyViewModel contentsCommentModifyViewModel = new OZFContentsCommentModifyViewModel(contentsElementData, commentSeq);
        return contentsCommentModifyViewModel;
    }
    
    private OZFContentsCommentModifyViewModel(OZFContentsElementData contentsElementData, int commentSeq) {
        super();
        
        // 데이터
        mContentsElementData = contentsElementData;
        mCommentSeq = commentSeq;
        
        // 모델
        mCommentModel = OZFModelManager.sharedInstance().getCommentModelByContentsType(mContentsElementData.mContentsType);
        // Registering here means read and modify results reach this instance from construction
        // until destroyInstance.
        mCommentModel.addDelegate(this);
    }
    
    @Override
    public void destroyInstance() {
        // 모델
        mCommentModel.removeDelegate(this);
        mCommentModel = null;
        setDelegate(null);
    }
    
    
    //---------------------------------
    // Public 메소드
    //---------------------------------
    // 수정 요청
    public void requestModifyWithContent(String content) {
        // 체크
        if (content == null || content.isEmpty()) {
            // Null or empty text is rejected locally with a warning, and no request is sent and no
            // delegate update follows.
            Log.w(TAG, "Content is NULL or empty");
            return;
        }
        
        // 요청
        OZFCommentData commentData = OZFCommentData.createInstanceWithContentsTypeAndCommentSeqContentPoint(
            mContentsElementData.mContentsType,
            mCommentSeq,
            content,
            0
        );
        // The comment data carries the contents type, the comment sequence, the new text and a
        // point value of 0. The result comes back through
        // commentModelDidReceiveModifyWithErrorType.
        mCommentModel.requestModify(commentData);
    }
    
    
    // 원본 데이터 요청
    public void requestOriginalData() {
        // The result arrives in commentModelDidReceiveReadWithErrorType; getPoint and getContent
        // reflect it only after that.
        mCommentModel.requestRead(mCommentSeq);
    }
    
    
    public int getPoint() {
        // Returns 0 until the model holds read data.
        OZFCommentData readData = mCommentModel.getReadData();
        if (readData != null)
            return readData.getPoint();
        else
            return 0;
    }
    
    
    public String getContent() {
        // Returns null until the model holds read data.
        OZFCommentData readData = mCommentModel.getReadData();
        if (readData != null)
            return readData.getContent();
        else
            return null;
    }
    
    
    //---------------------------------
    // 오버라이드
    //---------------------------------
    // 갱신
    @Override public void refreshData() {}
    
    
    // 댓글 - 읽기 결과
    @Override public void commentModelDidReceiveReadWithErrorType(OZFContentsCommentModel commentModel, OZFModelErrorType errorType) {
        // 체크
        if (mCommentModel != commentModel)
            return;
        
        // 알림
        if (getDelegate() != null)
            getDelegate().didUpdateViewModelWithErrorCode(this, getErrorCodeByModelErrorType(errorType));
    }
    
    
    // 댓글 - 수정 결과
    @Override public void commentModelDidReceiveModifyWithErrorType(OZFContentsCommentModel commentModel, OZFModelErrorType errorType) {
        // 체크
        if (mCommentModel != commentModel)
            return;
        
        // 알림
        if (getDelegate() != null)
            getDelegate().didUpdateViewModelWithErrorCode(this, getErrorCodeByModelErrorType(errorType));
    }
    
    
    // 공통 - 읽기 결과
    @Override public void listModelDidReceiveDataOfSectionTypeWithErrorType(OZFListModel listModel, OZFListSectionType listSectionType, OZFModelErrorType errorType) {}
    // 댓글 - 쓰기 결과
    @Override public void commentModelDidReceiveWriteWithErrorType(OZFContentsCommentModel commentModel, OZFModelErrorType errorType) {}
    // 댓글 - 삭제 결과
    @Override public void commentModelDidReceiveDeleteWithCommentSeqErrorType(OZFContentsCommentModel commentModel, int commentSeq, OZFModelErrorType errorType) {}
}
