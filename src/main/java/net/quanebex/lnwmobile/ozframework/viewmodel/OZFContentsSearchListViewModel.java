/*
 * Drives a search screen over four fixed sections (travel info, camp compass, site Q&A, FAQ)
 * backed by one shared search list model. requestSearchAll() sets up all four sections with
 * localized titles, and requestSearchOfSectionIndex() narrows the arrays to one chosen section.
 * Both end in refreshData(), which resets the model with the keyword, registers this instance and
 * requests rows for each section. The model's callback marks sections as answered. Once all have
 * answered, or as soon as one answer fails, it unregisters and notifies the view delegate. The
 * section type, title and answered arrays run in parallel and must keep the same length and order.
 */
package net.quanebex.lnwmobile.ozframework.viewmodel;

import android.util.Log;

import java.util.Arrays;

import net.quanebex.lnwmobile.ozframework.common.OZFModelManager;
import net.quanebex.lnwmobile.ozframework.constant.OZFContentsType;
import net.quanebex.lnwmobile.ozframework.constant.OZFListSectionType;
import net.quanebex.lnwmobile.ozframework.constant.OZFModelErrorType;
import net.quanebex.lnwmobile.ozframework.constant.OZFViewModelErrorCode;
import net.quanebex.lnwmobile.ozframework.data.OZFContentsElementData;
import net.quanebex.lnwmobile.ozframework.data.OZFContentsMenuData;
import net.quanebex.lnwmobile.ozframework.data.OZFContentsSearchListData;
import net.quanebex.lnwmobile.ozframework.model.OZFContentsMenuModel;
import net.quanebex.lnwmobile.ozframework.model.OZFContentsSearchListModel;
import net.quanebex.lnwmobile.ozframework.model.OZFListModel;
import net.quanebex.lnwmobile.ozframework.model.OZFListModelDelegate;

public class OZFContentsSearchListViewModel extends OZFViewModel implements OZFListModelDelegate {
    private static final String TAG = OZFContentsSearchListViewModel.class.getSimpleName();

    // Model
    private static final OZFContentsSearchListModel mContentsSearchListModel = OZFModelManager.sharedInstance().getContentsSearchListModel();
    private static final OZFContentsMenuModel mContentsMenuModel = OZFModelManager.sharedInstance().getContentsMenuModel();

    // Data
    private OZFListSectionType[] mSectionTypeArray = null;   // 탭별 SectionType 배열
    private String[] mSectionTitleArray = {null, null, null, null}; // 각각 TravelInformation, CampCompass, SiteQnA, FAQ 순서임
    private boolean mShouldTitleAddRowCount = false;                // 전체검색에서만 로우카운트 수행

    // private values
    private String mSearchKeyword;                              // 검색어

    // 요청하는 Row 값
    private int mSearchAllRequestCellCount = 2;                 // 전체검색 요청시 ROW COUNT (Default 2??)
    /**
     * Used when only one section is active. The constructor sets both row counts to 0, so callers
     * must set them through the setters before searching, or no rows are requested.
     */
    private int mSearchDetailRequestCellCount = 20;

    // 섹션별 응답 수신 여부
    private boolean[] mSectionIsResponsedArray = { false, false, false, false };

    ////////////////////////////////////////////////////////////////////////////
    // 팩토리 메서드 및 생성자 //

    /** OZFContentsSearchListViewModel 인스턴스 생성 메소드 */
    static public OZFContentsSearchListViewModel createInstanceWithSearchKeyword(String searchString) {
        return new OZFContentsSearchListViewModel(searchString);
    }

    /** Constructor */
    private OZFContentsSearchListViewModel(String searchString) {
        super();
        mSearchKeyword = searchString;
        // Defaults to all four sections, so the section getters work before any search request.
        mSectionTypeArray = new OZFListSectionType[] { OZFListSectionType.SearchAllTravelInfo, OZFListSectionType.SearchCampCompass, OZFListSectionType.SearchSiteQnA, OZFListSectionType.SearchFAQ };
        mSectionIsResponsedArray = new boolean[] { false, false, false, false };
        // With both counts at 0, refreshData marks every section as answered and notifies the
        // delegate right away without sending a request.
        mSearchAllRequestCellCount = 0;
        mSearchDetailRequestCellCount = 0;
    }



    ////////////////////////////////////////////////////////////////////////////
    // OZFViewModel override method 정의 //

    @Override
    public void refreshData() {
        // Data Count 초기화 검색어 설정
        mContentsSearchListModel.setSearchString(mSearchKeyword);
        // The model is reset with the new keyword before this instance registers, so earlier rows
        // are discarded first.
        mContentsSearchListModel.resetListDataAndRequest();

        // 검색 서비스 Model 등록 및 Next Data 요청
        mContentsSearchListModel.addDelegate(this);

        OZFListSectionType sectionType = null;
        boolean shouldRequest = false;
        int searchRowCount  = 0;

        int searchCount = mSectionTypeArray.length;

        // With four sections the search-all count is used, for example 2. After narrowing to one
        // section the detail count is used, for example 20.
        if( searchCount > 1)
            searchRowCount = mSearchAllRequestCellCount;
        else
            searchRowCount = mSearchDetailRequestCellCount;

        for(int i=0; i<searchCount; i++) {
            shouldRequest = false;

            sectionType = mSectionTypeArray[i];

            // 응답처리.. 0 일경우
            if(searchRowCount == 0) {
                // A section asked for 0 rows gets no model callback, so it is marked as answered
                // now to avoid blocking the all-answered check.
                mSectionIsResponsedArray[i] = true;
            }
            else
                shouldRequest = true;

            if(shouldRequest) {
                mContentsSearchListModel.requestNextListOfSectionTypeAndRowCount(sectionType, searchRowCount);
            }
        }

        // 요청 하지 않았다면.. 강제 응답
        if(!shouldRequest && getDelegate() != null) {
            // Every section uses the same row count, so shouldRequest after the last pass tells
            // whether any request went out. If none did, the delegate gets None synchronously.
            getDelegate().didUpdateViewModelWithErrorCode(OZFContentsSearchListViewModel.this, OZFViewModelErrorCode.None);
        }
    }

    @Override
    public void destroyInstance() {
        // Model에서 자신의 등록해지
        mContentsSearchListModel.removeDelegate(this);
    }


    ////////////////////////////////////////////////////////////////////////////
    // OZFListModelDelegate 프로토콜 //
    @Override
    public void listModelDidReceiveDataOfSectionTypeWithErrorType(OZFListModel model, OZFListSectionType sectionType, OZFModelErrorType errorType) {
        if (model != mContentsSearchListModel) // 검색 BL 에서 호출된 콜백이 아니라면..
            return;

        // The index is looked up in the current arrays, so after narrowing only the chosen section
        // matches, at index 0.
        int sectionIndex = Arrays.asList(mSectionTypeArray).indexOf(sectionType);
        if (sectionIndex == -1) {
            Log.w(TAG, "Not Found Response SectionType " + sectionType.name());
            return;
        }

        // Title 처리
        // 전체검색의 경우 Title ROW COUNT 표시..
        if(mShouldTitleAddRowCount) {
            String rowTitle;
            int rowCount = mContentsSearchListModel.getListDataCountOfSectionType(sectionType);

            // 검색 결과 있음..
            if(rowCount != 0) {
                // The total shown comes from the first row's row number, not from how many rows
                // are loaded. For example, title "FAQ" with a first row numbered 37 becomes
                // "FAQ(37)", and no results gives "FAQ(0)".
                OZFContentsSearchListData data = mContentsSearchListModel.getListDataOfSectionTypeDataIndex(sectionType, 0);
                rowCount = data.getRowNumber();
            }

            rowTitle = mSectionTitleArray[sectionIndex] + "(" + rowCount + ")";
            mSectionTitleArray[sectionIndex] = rowTitle;
        }

        mSectionIsResponsedArray[sectionIndex] = true;

        // 성공일 경우 모든 항목을 체크함..( 실패일경우는 그대로 보내도 됨  )
        if(errorType == OZFModelErrorType.None) {
            for(boolean bool : mSectionIsResponsedArray) {
                if(bool == false) // 하나라도 false면 반환함
                    return;
            }
        }

        // Cleared after completion so that later next-page callbacks do not append a second count,
        // such as "FAQ(37)(37)".
        mShouldTitleAddRowCount = false;

        // View에 반영
        // 검색 서비스 Model 등록해제
        mContentsSearchListModel.removeDelegate(this);

        OZFViewModelErrorCode errorCode = getErrorCodeByModelErrorType(errorType);
        getDelegate().didUpdateViewModelWithErrorCode(this, errorCode);
    }


    ////////////////////////////////////////////////////////////////////////////
    // Getter & Setter //
    /** 아이콘 설정 확률값 메소드 */
    public int getShowIconPercentage() {
        // The value comes straight from the menu model's search icon setting.
        int percentage = mContentsMenuModel.getSearchIconShowProbability();
        return percentage;
    }

    ////////////////////////////////////////////////////////////////////////////
    // 섹션 및 셀 관련 Public Method 정의 //

    /** 섹션 개수 반환 메소드 */
    public int getSectionCount() {
        return mSectionTypeArray.length;
    }

    /** 지정된 섹션 인덱스의 셀 개수 반환 메소드 */
    public int getCellCountOfSectionIndex(int sectionIndex) {
        // SectionType 생성
        if (sectionIndex < 0 || sectionIndex >= mSectionTypeArray.length) {
            Log.w(TAG, "Wrong Section Index " + sectionIndex);
            return 0;
        }
        OZFListSectionType sectionType = mSectionTypeArray[sectionIndex];
        // This is the number of rows the model has loaded so far for the section, which grows with
        // each next-page request.
        int cellCount = mContentsSearchListModel.getListDataCountOfSectionType(sectionType);
        return cellCount;
    }

    /** 지정된 섹션 인덱스의 섹션 타이틀 반환 메소드 */
    public String getSectionTitleOfSectionIndex(int sectionIndex) {
        // SectionType 생성
        if (sectionIndex < 0 || sectionIndex >= mSectionTypeArray.length) {
            Log.w(TAG, "Wrong Section Index " + sectionIndex);
            return null;
        }

        // The titles stay null until requestSearchAll fills them; after narrowing, index 0 holds
        // the chosen section's title.
        String menuName = mSectionTitleArray[sectionIndex];
        return menuName;
    }

    /** 지정된 섹션 인덱스의 ContentsElementData 반환 메소드 */
    public OZFContentsElementData getContentsElementDataOfSectionIndex(int sectionIndex) {
        if (sectionIndex < 0 || sectionIndex >= mSectionTypeArray.length) {
            Log.w(TAG, "Wrong Section Index " + sectionIndex);
            return null;
        }
        OZFListSectionType sectionType = mSectionTypeArray[sectionIndex];
        OZFContentsType contentsType = null;
        // This maps section type back to contents type. SearchReport is handled too, although the
        // section arrays built here never contain it.
        switch (sectionType) {
            case SearchAllTravelInfo:
                contentsType = OZFContentsType.TravelInformation;
                break;

            case SearchCampCompass:
                contentsType = OZFContentsType.CampCompass;
                break;

            case SearchSiteQnA:
                contentsType = OZFContentsType.SiteQnA;
                break;

            case SearchFAQ:
                contentsType = OZFContentsType.FAQ;
                break;

            case SearchReport:
                contentsType = OZFContentsType.Report;
                break;

            default:
                Log.w(TAG, "Unsupported Section Type " + sectionType.name());
                return null;
        }

        // The writer ID is null, so the element describes the whole contents type rather than one
        // writer's posts.
        OZFContentsElementData contentsElementData = OZFContentsElementData.createInstanceWithContentsTypeAndWriterID(contentsType, null);
        return contentsElementData;
    }

    public void setSearchAllRequestCellCount(int cnt) {
        mSearchAllRequestCellCount = cnt;
    }

    public void setSearchDetailRequestCellCount(int cnt) {
        mSearchDetailRequestCellCount = cnt;
    }

    /** 지정된 섹션 인덱스가 데이터 끝인지 판단 메소드 */
    public boolean isLastDataOfSectionIndex(int sectionIndex) {
        if (sectionIndex < 0 || sectionIndex >= mSectionTypeArray.length) {
            Log.w(TAG, "Wrong Section Index " + sectionIndex);
            return false;
        }

        OZFListSectionType sectionType = mSectionTypeArray[sectionIndex];
        // This is the index of the last loaded row. For an empty section it is -1, and a null
        // result there counts as the end.
        int cellCount = mContentsSearchListModel.getListDataCountOfSectionType(sectionType) -1;
        OZFContentsSearchListData data = mContentsSearchListModel.getListDataOfSectionTypeDataIndex(mSectionTypeArray[sectionIndex], cellCount);

        // A last loaded row numbered 1 or less counts as the end. For example, after loading rows
        // numbered 37 down to 18, the last row is 18, so more data remains.
        if(data == null || data.getRowNumber() <= 1) {
            return true;
        }

        return false;
    }


    /** 통합 검색 요청 */
    synchronized public  void requestSearchAll() {
        // 타이틀에 로우수 붙이기.
        mShouldTitleAddRowCount = true;

        // All four sections are restored even after an earlier narrowing to a single section.
        mSectionTypeArray = new OZFListSectionType[] { OZFListSectionType.SearchAllTravelInfo, OZFListSectionType.SearchCampCompass, OZFListSectionType.SearchSiteQnA, OZFListSectionType.SearchFAQ };
        mSectionTitleArray = new String[] { null, null, null, null };

            OZFContentsType[] contentsTypeArray = {OZFContentsType.TravelInformation, OZFContentsType.CampCompass, OZFContentsType.SiteQnA, OZFContentsType.FAQ};
        OZFContentsMenuData menuData = null;
        String menuName = "";
        // Each title falls back from the client language to "en" and then to an empty string. A
        // missing menu entry also gives an empty string.
        String languageCode = OZFModelManager.sharedInstance().getClientConfigureModel().getLanguageCode();

        for(int i = 0; i<contentsTypeArray.length; i++) {
            menuData = OZFModelManager.sharedInstance().getContentsMenuModel().getMenuDataByContentsTypeAndWriterID(contentsTypeArray[i], null);

            if(menuData != null) {
                menuName = menuData.getTitleOfLanguage(languageCode);

                if(menuName == null || menuName.isEmpty()) {
                    menuName = menuData.getTitleOfLanguage("en");
                }

                if((menuName == null || menuName.isEmpty())) {
                    menuName = "";
                }

            } else {
                menuName = "";
            }

            mSectionTitleArray[i] = menuName;
        }

        // All four answered flags are reset so that the callback waits for every section again.
        mSectionIsResponsedArray = new boolean[] { false, false, false, false };
        refreshData();
    }

    /** 지정된 섹션 인덱스의 통합 검색 요청 */
    synchronized public void requestSearchOfSectionIndex(int sectionIndex) {
        if (sectionIndex < 0 || sectionIndex >= mSectionTypeArray.length) {
            Log.w(TAG, "Wrong Section Index " + sectionIndex);
            return;
        }
        // From here on the arrays hold one element, so the chosen section is at index 0 and any
        // other index is rejected until requestSearchAll runs.
        mSectionTypeArray = new OZFListSectionType[] { mSectionTypeArray[sectionIndex] };
        mSectionTitleArray = new String[] { mSectionTitleArray[sectionIndex] };
        mSectionIsResponsedArray = new boolean[] { false };
        refreshData();
    }

    /** 지정된 섹션 인덱스의 다음 데이터 요청 메소드 */
    public void requestNextDataOfSectionIndex(int sectionIndex) {
        if (sectionIndex < 0 || sectionIndex >= mSectionTypeArray.length) {
            Log.w(TAG, "Wrong Section Index " + sectionIndex);
            return;
        }

        // 검색 서비스 Model 등록 및 Next Data 요청
        OZFListSectionType sectionType = mSectionTypeArray[sectionIndex];

        // Clearing this flag makes the all-answered check wait for the section's new page before
        // notifying the delegate.
        mSectionIsResponsedArray[sectionIndex] = false; // 요청을 했다면 응답을 리셋해주어야함..
        int requstCellCount = mSearchDetailRequestCellCount;

        // Registers again because the callback unregistered this instance after the previous round
        // finished.
        mContentsSearchListModel.addDelegate(this);
        mContentsSearchListModel.requestNextListOfSectionTypeAndRowCount(sectionType, requstCellCount);
    }
}
