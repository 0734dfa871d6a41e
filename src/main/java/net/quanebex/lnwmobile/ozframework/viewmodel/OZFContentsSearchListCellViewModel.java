/*
 * Wraps one search-result row for a list cell. The factory maps the element's contents type to a
 * search section and takes the row at the index data's cellIndex from the shared search list
 * model. If no row is there, it returns null instead of a cell, so callers get either a populated
 * cell or nothing. The getters read fields of that row and return null or 0 when it is missing.
 * The cell neither requests nor listens for data: refreshData and the list callback are empty.
 */
package net.quanebex.lnwmobile.ozframework.viewmodel;

import android.util.Log;

import java.util.Date;

import net.quanebex.lnwmobile.ozframework.common.OZFModelManager;
import net.quanebex.lnwmobile.ozframework.constant.OZFContentsType;
import net.quanebex.lnwmobile.ozframework.constant.OZFListSectionType;
import net.quanebex.lnwmobile.ozframework.constant.OZFModelErrorType;
import net.quanebex.lnwmobile.ozframework.data.OZFContentsElementData;
import net.quanebex.lnwmobile.ozframework.data.OZFContentsSearchListData;
import net.quanebex.lnwmobile.ozframework.data.OZFListIndexData;
import net.quanebex.lnwmobile.ozframework.model.OZFContentsListModelDelegate;
import net.quanebex.lnwmobile.ozframework.model.OZFContentsMenuModel;
import net.quanebex.lnwmobile.ozframework.model.OZFContentsSearchListModel;
import net.quanebex.lnwmobile.ozframework.model.OZFListModel;

public class OZFContentsSearchListCellViewModel extends OZFViewModel implements OZFContentsListModelDelegate {
    private static final String TAG = OZFContentsSearchListCellViewModel.class.getSimpleName();

    // Model
    private static final OZFContentsMenuModel mContentsMenuModel = OZFModelManager.sharedInstance().getContentsMenuModel();
    /**
     * These static references come from the model manager once at class load and are shared by all
     * cells.
     */
    private static final OZFContentsSearchListModel mContentsSearchListModel = OZFModelManager.sharedInstance().getContentsSearchListModel();

    // Data
    private OZFContentsElementData mContentsElementData;
    private OZFListIndexData mListIndexData;
    private OZFContentsSearchListData mListData;

    ////////////////////////////////////////////////////////////////////////////
    // Factory Method //

    /** OZFContentsSearchListCellViewModel 인스턴스 생성 메소드 */
    public static OZFContentsSearchListCellViewModel createInstanceWithContentsElementDataAndListIndexData(OZFContentsElementData elementData,
                                                                                                           OZFListIndexData indexData)
    {
        // Instance 생성
        OZFContentsSearchListCellViewModel viewModel = new OZFContentsSearchListCellViewModel(elementData, indexData);

        // Instance 생성 실패시 null 반환
        if (viewModel.mListData == null) {
            // The null is returned whenever the model has no row for this section and cellIndex.
            return null;
        }
        return viewModel;
    }

    /** Constructor */
    private OZFContentsSearchListCellViewModel(OZFContentsElementData elementData, OZFListIndexData indexData) {
        super();

        // This must be assigned before getListSectionTypeByContentsType runs, because that method
        // switches on this field.
        this.mContentsElementData = elementData;
        this.mListIndexData = indexData;

        // 데이터 획득
        OZFListSectionType sectionType = getListSectionTypeByContentsType(elementData.mContentsType);
        // For an unsupported contents type the section type is null, and it is passed to the model
        // unchanged.
        mListData = mContentsSearchListModel.getListDataOfSectionTypeDataIndex(sectionType, mListIndexData.cellIndex);

        // 뷰모델 처리
        this.refreshData();
    }

    /** 컨텐츠타입에 해당하는 ListSectionType 반환 메소드 */
    private OZFListSectionType getListSectionTypeByContentsType(OZFContentsType contentsType) {
        // ListSectionType 생성
        OZFListSectionType sectionType = null;
        // The mapping works like this: TravelInformation gives SearchAllTravelInfo, CampCompass
        // gives SearchCampCompass, SiteQnA gives SearchSiteQnA and FAQ gives SearchFAQ. This is
        // the reverse of the list view model's section-to-contents mapping. Any other type falls
        // through to null.
        switch (mContentsElementData.mContentsType) {
            case SiteQnA:
                sectionType = OZFListSectionType.SearchSiteQnA;
                break;

            case FAQ:
                sectionType = OZFListSectionType.SearchFAQ;
                break;

            case CampCompass:
                sectionType = OZFListSectionType.SearchCampCompass;
                break;

            case TravelInformation:
                sectionType = OZFListSectionType.SearchAllTravelInfo;
                break;

            default:
                break;
        }

        if (sectionType == null) {
            Log.w(TAG, "Unsupported Contents Type " + mContentsElementData.mContentsType.name());
            return null;
        } else {
            return sectionType;
        }
    }



    ////////////////////////////////////////////////////////////////////////////
    // OZFViewModel override method 정의 //
    @Override
    public void refreshData() {

    }

    @Override
    public void destroyInstance() {
        // Only the view delegate is cleared; this cell never registers on a model, so there is
        // nothing to remove.
        this.setDelegate(null);
    }



    ////////////////////////////////////////////////////////////////////////////
    // Getter & Setter //
    public OZFListIndexData getListIndexData() {
        return mListIndexData;
    }

    public OZFContentsElementData getTargetContentsElementData() {
        return mContentsElementData;
    }

    public int getPostSeq() {
        // Cells made through the factory always hold a row, but the getters still guard it and
        // return 0 or null.
        if (mListData == null) {
            return 0;
        }
        // The post seq is the target content's sequence as stored in the search row.
        return mListData.getTargetContentSeq();
    }

    public String getSubject() {
        if (mListData == null) {
            return null;
        }
        return mListData.getSubject();
    }

    public String getContent() {
        if (mListData == null) {
            return null;
        }
        return mListData.getContent();
    }

    public String getNickname() {
        if (mListData == null) {
            return null;
        }
        return mListData.getTargetContentWriterNickname();
    }

    public String getWriterProfileImageURL() {
        if (mListData == null) {
            return null;
        }
        return mListData.getTargetContentWriterProfileImageURL();
    }

    public String getSmallImageURL() {
        if (mListData == null) {
            return null;
        }
        return mListData.getSmallImageURL();
    }

    public Date getWriteDate() {
        if (mListData == null) {
            return null;
        }
        return mListData.getTargetContentWriteDate();
    }

    public int getCommentCount() {
        if (mListData == null) {
            return 0;
        }
        return mListData.getCommentCount();
    }

    ////////////////////////////////////////////////////////////////////////////
    // OZFListModelDelegate 프로토콜 //
    @Override
    public void listModelDidReceiveDataOfSectionTypeWithErrorType(OZFListModel model, OZFListSectionType sectionType, OZFModelErrorType errorType) {

    }
}
