/*
 * Backs a paged comment list for one post. It looks up the shared comment model for the post's
 * contents type, points it at the post sequence, registers itself as that model's delegate and
 * asks for pages of rows. The model's list callback marks the section as answered, and once every
 * section has answered, the view's delegate gets one update carrying the first error seen. The
 * list data-source methods read counts and row numbers from the comment model rather than keeping
 * a copy. A positive request count must be set through setRequestCellCountOfSectionIndex before
 * refreshData sends anything, and destroyInstance undoes the delegate registration made in
 * refreshData.
 */
package net.quanebex.lnwmobile.ozframework.viewmodel;

import android.util.Log;

import java.util.Arrays;
import java.util.List;

import net.quanebex.lnwmobile.ozframework.common.OZFModelManager;
import net.quanebex.lnwmobile.ozframework.constant.OZFListSectionType;
import net.quanebex.lnwmobile.ozframework.constant.OZFModelErrorType;
import net.quanebex.lnwmobile.ozframework.constant.OZFViewModelErrorCode;
import net.quanebex.lnwmobile.ozframework.data.OZFContentsElementData;
import net.quanebex.lnwmobile.ozframework.data.OZFContentsMenuData;
import net.quanebex.lnwmobile.ozframework.data.OZFListData;
import net.quanebex.lnwmobile.ozframework.model.OZFContentsCommentModel;
import net.quanebex.lnwmobile.ozframework.model.OZFContentsCommentModelDelegate;
import net.quanebex.lnwmobile.ozframework.model.OZFContentsMenuModel;
import net.quanebex.lnwmobile.ozframework.model.OZFListModel;

//---------------------------------
// 컨텐츠 댓글 리스트 뷰 모델
//---------------------------------
public class OZFContentsCommentListViewModel extends OZFViewModel implements OZFContentsCommentModelDelegate {
    private final static String TAG = OZFContentsCommentListViewModel.class.getSimpleName();
    
    
    //---------------------------------
    // 멤버
    //---------------------------------
    // 기본
    private static OZFContentsMenuModel mContentsMenuModel = OZFModelManager.sharedInstance().getContentsMenuModel();
    
    // 섹션
    private static OZFListSectionType mSectionTypeArray[] = 
        new OZFListSectionType[] {
            OZFListSectionType.Common
    };
    private final String[] mSectionTitleArray = {""};
    /**
     * Per-section page size. The initializer's 20 is discarded because the constructor replaces
     * this with a zero-filled array, so nothing is requested until
     * setRequestCellCountOfSectionIndex stores a count of 1 or more.
     */
    private int[] mRequestCellCountArray = {20};
    /**
     * One flag per section. A flag is set when that section's list callback arrives, and all flags
     * are cleared together once every one is set, so one delegate update is sent per round.
     */
    private boolean[] mSectionIsResponsedArray = {false};
    
    // 발생여부
    private OZFViewModelErrorCode mWillResponseErrorCode = OZFViewModelErrorCode.None;
    
    // 부가
    private int mPostSeq = 0;
    /**
     * Supplies the contents type used on every lookup of the shared comment model, and the writer
     * ID used for the menu lookup in the constructor.
     */
    private OZFContentsElementData mContentsElementData = null;
    
    
    //---------------------------------
    // 초기화 & 해제
    //---------------------------------
    public static OZFContentsCommentListViewModel createInstanceWithContentsElementDatAndPostSeq(
        OZFContentsElementData contentsElementData,
        int postSeq
    ) {
        OZFContentsCommentListViewModel contentsCommentListViewModel = new OZFContentsCommentListViewModel(contentsElementData, postSeq);
        return contentsCommentListViewModel;
    }
    
    private OZFContentsCommentListViewModel(OZFContentsElementData contentsElementData, int postSeq) {
        super();
        
        mRequestCellCountArray = null;
        mSectionIsResponsedArray = null;
        
        // 체크
        if (contentsElementData == null)
            return;
        
        // 기본
        mContentsElementData = contentsElementData;
        mPostSeq = postSeq;
        
        // The menu lookup only feeds the two warnings below; a missing menu or disabled commenting
        // does not stop construction or later requests.
        OZFContentsMenuData menuData = mContentsMenuModel.getMenuDataByContentsTypeAndWriterID(mContentsElementData.mContentsType, mContentsElementData.mWriterID);
        if (menuData == null)
            Log.w(TAG, "Menu Data is NULL");
        if (menuData != null && !menuData.getPermission().isCommentEnable())
            Log.w(TAG, "Comment is NOT Enable");
        
        // 섹션
        mSectionTypeArray = new OZFListSectionType[] {
            OZFListSectionType.Common
        };
        // The section type array is static, so this assignment is seen by every instance. The
        // count and flag arrays are sized from it, one slot per section, which here is one.
        mRequestCellCountArray = new int[mSectionTypeArray.length];
        mSectionIsResponsedArray = new boolean[mSectionTypeArray.length];
        Arrays.fill(mRequestCellCountArray, 0);
        Arrays.fill(mSectionIsResponsedArray, false);
    }
    
    @Override
    public void destroyInstance() {
        // Undoes the addDelegate of refreshData, so the shared comment model stops calling this
        // instance.
        if (mContentsElementData == null)
            return;
        // The model is found by the same contents-type key that refreshData used, so the same
        // shared instance is reached for removal.
        OZFContentsCommentModel commentModel = OZFModelManager.sharedInstance().getCommentModelByContentsType(mContentsElementData.mContentsType);
        if (commentModel != null)
            commentModel.removeDelegate(this);
    }
    
    
    //---------------------------------
    // Public 메소드
    //---------------------------------
    // 갱신
    @Override
    public void refreshData() {
        // 체크
        if (mSectionIsResponsedArray.length == 0) {
            // With no sections there is nothing to request, so the delegate is told the input was
            // invalid.
            if (getDelegate() != null)
                getDelegate().didUpdateViewModelWithErrorCode(this, OZFViewModelErrorCode.InvalidInput);
            return;
        }
        
        // 초기화
        mWillResponseErrorCode = OZFViewModelErrorCode.None;
        
        // 댓글 모델
        OZFContentsCommentModel commentModel = OZFModelManager.sharedInstance().getCommentModelByContentsType(mContentsElementData.mContentsType);
        // The model is shared per contents type, so it is pointed at this post's sequence before
        // the reset. The delegate must be registered before the request so the list callback
        // reaches this instance.
        commentModel.setContentsSeq(mPostSeq);
        commentModel.addDelegate(this);
        
        // 리스트 모델 요청
        commentModel.resetListDataAndRequest();
        // After the reset, one page is requested per section whose count is positive. A section
        // left at 0 gets no request, so it never marks itself answered and no update follows.
        for (int i = 0 ; i < mSectionTypeArray.length ; i++) {
            // 개수 체크
            final int requestCellCount = mRequestCellCountArray[i];
            if (requestCellCount <= 0)
                continue;
            
            commentModel.requestNextListOfSectionTypeAndRowCount(OZFListSectionType.Common, requestCellCount);
        }
    }
    
    
    // 공통 - 읽기 결과
    @Override
    public void listModelDidReceiveDataOfSectionTypeWithErrorType(OZFListModel listModel, OZFListSectionType listSectionType, OZFModelErrorType errorType) {
        // Maps the callback's section type to its index. Types not in this view model's list are
        // ignored and do not count as an answer.
        List<OZFListSectionType> sectionTypeList = Arrays.asList(mSectionTypeArray);
        int sectionIndex = sectionTypeList.indexOf(listSectionType);
        if (sectionIndex == -1)
            return;
        
        // 리턴 먼저 처리
        mSectionIsResponsedArray[sectionIndex] = true;
        // Only the first error of a round is kept, so later responses cannot overwrite it;
        // refreshData and requestNextDataOfSectionIndex reset it to None when a new round starts.
        if (mWillResponseErrorCode == OZFViewModelErrorCode.None)
            mWillResponseErrorCode = getErrorCodeByModelErrorType(errorType);
        
        // 응답 체크
        for (boolean responsed : mSectionIsResponsedArray)
            if (responsed == false)
                return;
        
        // 리턴 처리
        Arrays.fill(mSectionIsResponsedArray, false);
        // Flags are cleared before notifying so the next round starts fresh. With the single
        // Common section, every callback completes a round and triggers exactly one update.
        if (getDelegate() != null)
            getDelegate().didUpdateViewModelWithErrorCode(this, mWillResponseErrorCode);
    }
    
    
    // 댓글 - 읽기 결과
    @Override public void commentModelDidReceiveReadWithErrorType(OZFContentsCommentModel commentModel, OZFModelErrorType errorType) {}
    // 댓글 - 쓰기 결과
    @Override public void commentModelDidReceiveWriteWithErrorType(OZFContentsCommentModel commentModel, OZFModelErrorType errorType) {}
    // 댓글 - 수정 결과
    @Override public void commentModelDidReceiveModifyWithErrorType(OZFContentsCommentModel commentModel, OZFModelErrorType errorType) {}
    // 댓글 - 삭제 결과
    @Override public void commentModelDidReceiveDeleteWithCommentSeqErrorType(OZFContentsCommentModel commentModel, int commentSeq, OZFModelErrorType errorType) {}
    
    
    
    //---------------------------------
    // Getter & Setter
    //---------------------------------
    // 컨텐츠 데이터
    public OZFContentsElementData getContentsElementData() {
        return mContentsElementData;
    }
    
    
    // 게시넘버
    public int getPostSeq() {
        return mPostSeq;
    }
    
    
    //---------------------------------
    // 리스트 뷰 데이터 소스
    //---------------------------------
    // 섹션 개수
    public int getSectionCount() {
        // The section count comes from the flag array's length, which the constructor sizes from
        // the section type array.
        return mSectionIsResponsedArray.length;
    }
    
    
    // 셀 개수
    public int getCellCountOfSectionIndex(int sectionIndex) {
        // 체크
        OZFListSectionType listSectionType = mSectionTypeArray.length > sectionIndex ? mSectionTypeArray[sectionIndex] : null;
        // An index past the end yields null, reports InvalidInput to the delegate and gives a
        // count of 0.
        if (listSectionType == null) {
            if (getDelegate() != null)
                getDelegate().didUpdateViewModelWithErrorCode(this, OZFViewModelErrorCode.InvalidInput);
            return 0;
        }
        
        // 데이터 개수
        OZFContentsCommentModel commentModel = OZFModelManager.sharedInstance().getCommentModelByContentsType(mContentsElementData.mContentsType);
        // This is how many rows the shared model has loaded so far, which grows as pages arrive;
        // getAllDataCountOfSectionIndex gives the total instead.
        int count = commentModel.getListDataCountOfSectionType(listSectionType);
        return count;
    }
    
    
    // 섹션 타이틀
    public String getSectionTitleOfSectionIndex(int sectionIndex) {
        // 타이틀 없음
        return null;
    }
    
    
    // 요청 셀 개수 설정
    public void setRequestCellCountOfSectionIndex(int requestCellCount, int sectionIndex) {
        // 체크
        if (sectionIndex < 0 || sectionIndex >= mSectionTypeArray.length) {
            // The index must fall within the section list and the count must be at least 1;
            // otherwise the value is logged and the stored count is left unchanged.
            Log.w(TAG, "Wrong Section Index " + sectionIndex);
            return;
        }
        if (requestCellCount < 1) {
            Log.w(TAG, "Wrong RequestCellCount " +  + requestCellCount);
            return;
        }
        
        // 개수 설정
        mRequestCellCountArray[sectionIndex] = requestCellCount;
    }
    
    
    // 해당 셀이 섹션의 마지막 셀인지 여부
    public boolean isLastDataOfSectionIndex(int sectionIndex) {
        // 체크
        OZFListSectionType listSectionType = mSectionTypeArray.length > sectionIndex ? mSectionTypeArray[sectionIndex] : null;
        // An invalid section reports InvalidInput and answers true, treating it as the end of the
        // list.
        if (listSectionType == null) {
            if (getDelegate() != null)
                getDelegate().didUpdateViewModelWithErrorCode(this, OZFViewModelErrorCode.InvalidInput);
            return true;
        }
        
        // 길이 체크
        OZFContentsCommentModel commentModel = OZFModelManager.sharedInstance().getCommentModelByContentsType(mContentsElementData.mContentsType);
        int count = commentModel.getListDataCountOfSectionType(listSectionType);
        // An empty list also counts as the end.
        if (count == 0)
            return true;
        
        // 명수 체크
        OZFListData data = commentModel.getListDataOfSectionTypeDataIndex(mSectionTypeArray[sectionIndex], count - 1);
        // The code takes row numbers as counting down the list, so the end is reached when the
        // last loaded item's row is 1. Example: with 45 comments the first item is row 45; after a
        // page of 20 the last is row 26 and this returns false, and once all 45 are loaded the
        // last is row 1 and it returns true.
        int requestMinRowNumber = data.getRowNumber();
        boolean isMaxData = (requestMinRowNumber == 1);
        
        return isMaxData;
    }
    
    
    // 다음 데이터 요청
    public void requestNextDataOfSectionIndex(int sectionIndex) {
        // 체크
        OZFListSectionType listSectionType = mSectionTypeArray.length > sectionIndex ? mSectionTypeArray[sectionIndex] : null;
        if (listSectionType == null) {
            if (getDelegate() != null)
                getDelegate().didUpdateViewModelWithErrorCode(this, OZFViewModelErrorCode.InvalidInput);
            return;
        }
        
        // 개수 체크
        final int requestCellCount = mRequestCellCountArray[sectionIndex];
        // A zero count, as left by the constructor, sends no request and leaves the error code as
        // it was.
        if (requestCellCount > 0) {
            // 초기화
            mWillResponseErrorCode = OZFViewModelErrorCode.None;
            
            // 리스트 모델 요청
            OZFContentsCommentModel commentModel = OZFModelManager.sharedInstance().getCommentModelByContentsType(mContentsElementData.mContentsType);
            // Asks for the next page; the result arrives through
            // listModelDidReceiveDataOfSectionTypeWithErrorType, which then notifies the delegate.
            commentModel.requestNextListOfSectionTypeAndRowCount(listSectionType, requestCellCount);
        }
    }
    
    
    // 전체 데이터 개수
    public int getAllDataCountOfSectionIndex(int sectionIndex) {
        // 체크
        OZFListSectionType listSectionType = mSectionTypeArray.length > sectionIndex ? mSectionTypeArray[sectionIndex] : null;
        if (listSectionType == null) {
            if (getDelegate() != null)
                getDelegate().didUpdateViewModelWithErrorCode(this, OZFViewModelErrorCode.InvalidInput);
            return 0;
        }
        
        OZFContentsCommentModel commentModel = OZFModelManager.sharedInstance().getCommentModelByContentsType(mContentsElementData.mContentsType);
        // The first item's row number is taken as the total, matching the descending numbering
        // relied on in isLastDataOfSectionIndex. With nothing loaded, the total is 0.
        OZFListData data = commentModel.getListDataOfSectionTypeDataIndex(mSectionTypeArray[sectionIndex], 0);
        int count = data != null ? data.getRowNumber() : 0;
        return count;
    }
}
