/*
 * Lists the user's bookmarks and adds or removes single bookmarks through one-shot network
 * requests, reporting each outcome to bookmark delegates. Paging uses one query for every section,
 * and every row becomes an OZFContentsListData of type MyBookmark. Add chooses its query ID from
 * the bookmarked content's type, while remove uses one query and sends the type value as an
 * argument. Each request gets its own unique ID and timeout, captured by its callback, and a
 * successful remove also drops the matching row from the Common section before delegates are told.
 */
package net.quanebex.lnwmobile.ozframework.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.quanebex.lnwmobile.ozframework.common.OZFTKInterface;
import net.quanebex.lnwmobile.ozframework.common.OZFTKReceiverProcessor;
import net.quanebex.lnwmobile.ozframework.constant.OZFContentsType;
import net.quanebex.lnwmobile.ozframework.constant.OZFListSectionType;
import net.quanebex.lnwmobile.ozframework.constant.OZFModelErrorType;
import net.quanebex.lnwmobile.ozframework.data.OZFContentsListData;
import net.quanebex.lnwmobile.ozframework.data.OZFListData;
import net.quanebex.ozapi.OZFDimension;
import net.quanebex.ozapi.OZFTwistedKnotStream;

/**
 * 북마크 모델
 */
public class OZFContentsBookmarkModel extends OZFContentsListModel
{
    private static final String TAG = OZFContentsBookmarkModel.class.getSimpleName();
    private static final OZFTKInterface mNetwork = OZFTKInterface.sharedInstance();
    private static final OZFContentsType mContentsType = OZFContentsType.MyBookmark;

    /* 생성자 */
    public static OZFContentsBookmarkModel createInstance()
    {
        return new OZFContentsBookmarkModel();
    }

    /*
    @see net.quanebex.lnwmobile.ozframework.model.OZFContentsListModel#getContentsType()
     */
    @Override
    public OZFContentsType getContentsType()
    {
        return mContentsType;
    }

    /*
    @see net.quanebex.lnwmobile.ozframework.model.OZFContentsListModel#getQueryIDOfListSectionType(net.quanebex.lnwmobile.ozframework.constant.OZFListSectionType)
     */
    @Override
    public String getQueryIDOfListSectionType(OZFListSectionType sectionType)
    {
        // Every section type, null included, maps to the same bookmark list query.
        return "LNWMOBI1SCT090";
    }

    /*
    @see net.quanebex.lnwmobile.ozframework.model.OZFContentsListModel#getArgumentsByQueryIDWithRowCountWithOffset(java.lang.String, int, int)
     */
    @Override
    public String[] getArgumentsByQueryIDWithRowCountWithOffset(String queryID, int rowCount, int offset)
    {
        // Arguments are an empty slot, the page size and the offset; e.g. rowCount 20 and offset 0
        // give {"", "20", "0"}.
        return new String[] { "", String.valueOf(rowCount), String.valueOf(offset) };
    }

    /*
    @see net.quanebex.lnwmobile.ozframework.model.OZFContentsListModel#createListDataByResultRowArray(java.lang.String[])
     */
    @Override
    public OZFListData createListDataByResultRowArray(String[] list)
    {
        return OZFContentsListData.createInstanceWithResultRowwithContentsType(list, mContentsType);
    }

    /**
     * Only TravelInformation and CampCompass content can be bookmarked; any other type reports
     * Undefined to delegates without sending. A null contentsType makes the enum switch throw
     * NullPointerException, which the catch turns into the same Undefined notice.
     */
    public void requestAddBookmarkWithContentsTypeContentSeq(OZFContentsType contentsType, final int contentSeq)
    {
        String queryID = null;

        try
        {
            switch (contentsType)
            {
            case TravelInformation:
                queryID = "LNWMOBI1ICT061";
                break;

            case CampCompass:
                queryID = "LNWMOBI1ICT052";
                break;

            default:
                break;
            }

            if (queryID == null || queryID.isEmpty() == true)
            {
                Log.d(TAG, "BOOKMARK ADD SKIP :: query id is null");
                notifyAdd(OZFModelErrorType.Undefined);
                return;
            }

            // 질의 정보 생성
            OZFDimension dimension = new OZFDimension();
            dimension.setQueryID(queryID);

            List<List<String>> table = new ArrayList<List<String>>();
            // One row: an empty slot, then the content sequence, e.g. seq 15 gives {"", "15"}; the
            // contents type reaches the server only through the chosen query ID.
            table.add(Arrays.asList(new String[] { "", String.valueOf(contentSeq) }));
            dimension.setTable(table);

            // The ID is final and captured by the callback, so each reply is checked against its
            // own request rather than a shared field.
            final long uniquieID = mNetwork.getUniqueID();
            // The timeout of 60, in the units OZFTKInterface uses, is registered for this ID
            // before send so it covers the whole request.
            mNetwork.setTimeoutForUniqueID(uniquieID, 60);
            mNetwork.send(dimension, uniquieID, 2305L, new OZFTKInterface.OZFTKInterfaceDelegate()
            {
                @Override
                public void receiveCompleted(OZFTwistedKnotStream twistedknot)
                {
                    // 유효한 수신 신호 체크
                    if (mNetwork.checkReceiverUniqueID(uniquieID, twistedknot) == false)
                    {
                        Log.w(TAG, "BOOKMARK ADD SKIP :: Receiver Unique ID is Old Request or Timeout");
                        return;
                    }

                    // 결과 에러 체크
                    if (OZFTKReceiverProcessor.isErrorOfTKReceiver(twistedknot) == true)
                    {
                        Log.w(TAG, "BOOKMARK ADD SKIP :: Receiver result error");
                        notifyAdd(OZFModelErrorType.Undefined);
                        return;
                    }

                    // A reply that passes both checks is reported as None.
                    OZFDimension dimension = (OZFDimension) OZFTKReceiverProcessor.getResponseFromTKReceiver(twistedknot);

                    // 결과 정상
                    notifyAdd(OZFModelErrorType.None);
                }
            });
        }
        catch (Exception e)
        {
            Log.w(TAG, "Network Request Error", e);
            notifyAdd(OZFModelErrorType.Undefined);
        }
    }

    /**
     * Unlike add, removal uses one query for every contents type and sends the type as a third
     * argument. Delegates get the type and sequence back on every path, failures included.
     */
    public void requestRemoveBookmarkWithContentsTypeContentSeq(final OZFContentsType contentsType, final int contentSeq)
    {
        try
        {
            // 질의 정보 생성
            OZFDimension dimension = new OZFDimension();
            dimension.setQueryID("LNWMOBI1DCT090");

            List<List<String>> table = new ArrayList<List<String>>();
            // The type value is parsed as a base-10 integer and reformatted, so "07" is sent as
            // "7"; a non-numeric value throws NumberFormatException, which the catch reports as
            // Undefined. For seq 15 and value "3" the row is {"", "15", "3"}.
            table.add(Arrays.asList(new String[] { "", String.valueOf(contentSeq), String.valueOf(Integer.parseInt(contentsType.getValue(), 10)) }));
            dimension.setTable(table);

            final long uniquieID = mNetwork.getUniqueID();
            mNetwork.setTimeoutForUniqueID(uniquieID, 60);
            mNetwork.send(dimension, uniquieID, 2305L, new OZFTKInterface.OZFTKInterfaceDelegate()
            {
                @Override
                public void receiveCompleted(OZFTwistedKnotStream twistedknot)
                {
                    // 유효한 수신 신호 체크
                    if (mNetwork.checkReceiverUniqueID(uniquieID, twistedknot) == false)
                    {
                        Log.w(TAG, "BOOKMARK REMOVE SKIP :: Receiver Unique ID is Old Request or Timeout");
                        return;
                    }

                    // 결과 에러 체크
                    if (OZFTKReceiverProcessor.isErrorOfTKReceiver(twistedknot) == true)
                    {
                        Log.w(TAG, "BOOKMARK REMOVE SKIP :: Receiver result error");
                        notifyRemove(OZFModelErrorType.Undefined, contentsType, contentSeq);
                        return;
                    }

                    OZFDimension dimension = (OZFDimension) OZFTKReceiverProcessor.getResponseFromTKReceiver(twistedknot);

                    // 결과 정상
                    notifyRemove(OZFModelErrorType.None, contentsType, contentSeq);
                }
            });
        }
        catch (Exception e)
        {
            Log.w(TAG, "Network Request Error", e);
            notifyRemove(OZFModelErrorType.Undefined, contentsType, contentSeq);
        }
    }

    /**
     * Informs each delegate that implements OZFContentsBookmarkModelDelegate; others are skipped
     * with a warning.
     */
    private void notifyAdd(OZFModelErrorType errorType)
    {
        List<OZFModelDelegate> delegates = getDelegates();

        for (OZFModelDelegate delegate : delegates)
        {
            // 델리게이트 타입 확인
            if ((delegate instanceof OZFContentsBookmarkModelDelegate) == false)
            {
                Log.w(TAG, "Wrong Delegate");
                continue;
            }

            // 추가 알림
            ((OZFContentsBookmarkModelDelegate) delegate).bookmarkModelDidReceiveAddBookmarkWithErrorType(this, errorType);
        }
    }

    private void notifyRemove(OZFModelErrorType errorType, OZFContentsType contentsType, int contentSeq)
    {
        List<OZFModelDelegate> delegates = getDelegates();

        for (OZFModelDelegate delegate : delegates)
        {
            // 델리게이트 타입 확인
            if ((delegate instanceof OZFContentsBookmarkModelDelegate) == false)
            {
                Log.w(TAG, "Wrong Delegate");
                continue;
            }

            // On success the Common section is scanned under this object's lock for a row with the
            // same target type and sequence, and that row is removed so the local list matches the
            // removal. This happens inside the delegate loop, before that delegate is notified.
            if (errorType == OZFModelErrorType.None)
            {
                synchronized (this)
                {
                    // 목록에서 데이터 삭제
                    int listDataCount = getListDataCountOfSectionType(OZFListSectionType.Common);
                    for (int i = 0; i < listDataCount; i++)
                    {
                        // Each Common row is cast to OZFContentsListData, the type
                        // createListDataByResultRowArray produces for this model.
                        OZFContentsListData cld = (OZFContentsListData) getListDataOfSectionTypeDataIndex(OZFListSectionType.Common, i);
                        if (cld.getTargetContentsType().equals(contentsType) == true
                                && cld.getTargetContentSeq() == contentSeq)
                        {
                            removeListDataOfSectionTypeFromIndexRowCount(OZFListSectionType.Common, i, 1);
                            // Stopping at the first match keeps the index loop valid after the
                            // removal shifts the later rows down.
                            break;
                        }
                    }
                }
            }

            // 삭제 알림
            ((OZFContentsBookmarkModelDelegate) delegate).bookmarkModelDidReceiveRemoveBookmarkWithContentsTypeContentSeqErrorType(this, contentsType, contentSeq, errorType);
        }
    }
}
