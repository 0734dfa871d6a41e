/*
 * Serves search results as a paged list: the section type picks which search query runs, and each
 * page request sends the current search text with its row count and offset. setSearchString stores
 * the text and calls resetListDataAndRequest, so changing the text restarts the list from the new
 * value. Every returned row is built as search list data tagged with the SiteQnA contents type,
 * whichever section it came from.
 */
package net.quanebex.lnwmobile.ozframework.model;

import android.util.Log;

import net.quanebex.lnwmobile.ozframework.constant.OZFContentsType;
import net.quanebex.lnwmobile.ozframework.constant.OZFListSectionType;
import net.quanebex.lnwmobile.ozframework.data.OZFContentsSearchListData;
import net.quanebex.lnwmobile.ozframework.data.OZFListData;

public class OZFContentsSearchListModel extends OZFDimensionListModel {
    private static final String TAG = "OZFContentsSearchListModel";

    /**
     * Starts empty, so pages requested before setSearchString send an empty search text.
     */
    private String mSearchString = "";

    private static final OZFContentsType mContentsType = OZFContentsType.SiteQnA;

    public static OZFContentsSearchListModel createInstance() {
        OZFContentsSearchListModel inst = new OZFContentsSearchListModel();
        return inst;
    }

    @Override
    public OZFContentsSearchListData getListDataOfSectionTypeDataIndex(OZFListSectionType listSectionType, int dataIndex) {
        // Narrows the inherited result to the search row type that createListDataByResultRowArray
        // builds; any other type would make the cast throw.
        return (OZFContentsSearchListData) super.getListDataOfSectionTypeDataIndex(listSectionType, dataIndex);
    }

    @Override
    public String getQueryIDOfListSectionType(OZFListSectionType listSectionType) {

        String queryID = null;

        // Each supported section maps to one fixed query ID; any other section logs a warning and
        // returns null.
        switch (listSectionType) {

            case SearchAllTravelInfo: // 전체 여행 정보 검색(OZTM)
                queryID = "LNWMOBI0SCT006";
                break;

            case SearchCampCompass: // 캠프 나침판 검색(SNP)
                queryID = "LNWMOBI0SCT005";
                break;

            case SearchSiteQnA: // 1:1 질의응답 검색(SP)
                queryID = "LNWMOBI0SCT002";
                break;

            case SearchFAQ: // FAQ 검색(FAQ)
                queryID = "LNWMOBI0SCT003";
                break;

            case SearchReport: // 신고사례 검색(REP)
                queryID = "LNWMOBI0SCT004";
                break;

            case Notice: // 공지사항 (Search)
                queryID = "LNWMOBI0SCT001";
                break;

            default:
                Log.w(TAG, "getQueryIDOfListSectionType Warning :: Unknown Section Type");
                return null;
        }

        return queryID;
    }

    @Override
    public String[] getArgumentsByQueryIDWithRowCountWithOffset(String queryID, int rowCount, int offset) {
        String languageCodes = "";

        // Order is text, row count, offset, language codes; e.g. text "tent", rowCount 10, offset
        // 20 gives {"tent", "10", "20", ""}.
        return new String[]{mSearchString, Integer.toString(rowCount), Integer.toString(offset), languageCodes};
    }

    @Override
    public OZFListData createListDataByResultRowArray(String[] resultRow) {
        return OZFContentsSearchListData.createInstanceWithContentsTypeResultRow(mContentsType, resultRow);
    }

    public void setSearchString(String searchString){
        // The text is stored before the reset, so any request the reset starts reads the new value
        // in getArgumentsByQueryIDWithRowCountWithOffset.
        this.mSearchString = searchString;
        resetListDataAndRequest();
    }
}
