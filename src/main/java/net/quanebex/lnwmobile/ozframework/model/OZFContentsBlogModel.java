/*
 * Loads one blog post in every language the server returns, keeps the rows in a map keyed by
 * language code, and reports completion to content-model delegates. requestContentDataOfContentSeq
 * sends QUERY_READ with a callback; on a valid reply it rebuilds mContentData under the map's
 * lock, sends a read-count increment with no callback and notifies delegates through notifyRead.
 * mReadUniqueID ties a reply or timeout to the latest request, so answers to older requests are
 * dropped. The getters read the same map under the same lock, and the remaining overrides supply
 * list query IDs, argument arrays and row objects for blog listings.
 */
package net.quanebex.lnwmobile.ozframework.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.quanebex.lnwmobile.ozframework.common.OZFTKInterface;
import net.quanebex.lnwmobile.ozframework.common.OZFTKReceiverProcessor;
import net.quanebex.lnwmobile.ozframework.constant.OZFContentsType;
import net.quanebex.lnwmobile.ozframework.constant.OZFListSectionType;
import net.quanebex.lnwmobile.ozframework.constant.OZFModelErrorType;
import net.quanebex.lnwmobile.ozframework.data.OZFContentsContentData;
import net.quanebex.lnwmobile.ozframework.data.OZFContentsListData;
import net.quanebex.lnwmobile.ozframework.data.OZFListData;
import net.quanebex.ozapi.OZFDimension;
import net.quanebex.ozapi.OZFTwistedKnotStream;

/**
 * 블로그 콘텐츠 모델
 */
public class OZFContentsBlogModel extends OZFContentsModel
{
    private static final String TAG = OZFContentsBlogModel.class.getSimpleName();
    /**
     * Held once per class, so every instance of this model sends through the same OZFTKInterface.
     */
    private static final OZFTKInterface mNetwork = OZFTKInterface.sharedInstance();
    private static final OZFContentsType mContentsType = OZFContentsType.TravelInformation;

    /**
     * Reply dimensions are matched against QUERY_READ before parsing, so this constant also
     * decides which responses are accepted.
     */
    private final static String QUERY_READ = "LNWMOBI0SCT061";
    private final static String QUERY_INCREASE_READ_COUNT = "LNWMOBI0UCT060";

    /**
     * ID of the outstanding read: -1 after reset, 0 while a read is being prepared, then the value
     * from getUniqueID once sent; the callbacks compare against it to discard stale answers.
     */
    private long mReadUniqueID;
    /**
     * Sequence of the content being read, kept in a field because the callbacks use it for
     * notifications after this method has returned.
     */
    private int mContentSeq;
    /**
     * One content entry per language code; a row with a repeated code overwrites the earlier one.
     * Every access locks the map itself because it is written from the network callback and read
     * by the getters.
     */
    private final Map<String/*Language Code*/, OZFContentsContentData > mContentData =
            new HashMap<String, OZFContentsContentData>();

    /* 생성자 */
    public static OZFContentsBlogModel createInstance()
    {
        return new OZFContentsBlogModel();
    }

    /*
    @see net.quanebex.lnwmobile.ozframework.model.OZFContentsModel#resetContentDataAndRequest()
     */
    @Override
    public void resetContentDataAndRequest()
    {
        // Only the request ID is cleared; entries already in mContentData stay until the next
        // successful read replaces them.
        mReadUniqueID = -1;
    }

    /*
    @see net.quanebex.lnwmobile.ozframework.model.OZFContentsModel#requestContentDataOfContentSeq(int)
     */
    @Override
    public void requestContentDataOfContentSeq(int seq)
    {
        Log.d(TAG, "requestContentDataOfContentSeq seq=" + seq);
        // A new request is marked before any check, so even a skipped request stops the previous
        // ID from matching later replies or timeouts.
        mReadUniqueID = 0;
        mContentSeq = seq;

        // Connectivity is checked before the sequence, so an offline request with a bad sequence
        // still reports NetworkNotConnected.
        if (mNetwork.isConnected() == false)
        {
            notifyRead(OZFModelErrorType.NetworkNotConnected, seq);
            return;
        }

        // 콘텐츠 seq 검사
        if (seq < 0)
        {
            // A negative sequence returns without notifying delegates, so a listener waiting for
            // this read gets no callback at all.
            Log.w(TAG, "READ REQUEST SKIP :: wrong seq");
            return;
        }

        // 디멘션 쿼리 생성
        OZFDimension dimension = new OZFDimension();
        dimension.setQueryID(QUERY_READ);
        {
            List<List<String>> table = new ArrayList<List<String>>();
            // One argument row: the content sequence, then an empty slot. Example: seq 15 gives
            // {"15", ""}.
            table.add(Arrays.asList(new String[] { Integer.toString(seq), "" }));
            dimension.setTable(table);
        }

        // 네트워크 전송
        mReadUniqueID = mNetwork.getUniqueID();
        try
        {
            mNetwork.send(dimension, mReadUniqueID, 2305L, new OZFTKInterface.OZFTKInterfaceDelegate()
            {
                @Override
                public void receiveCompleted(OZFTwistedKnotStream twistedknot)
                {
                    // 시간 초과 또는 신호 고유 번호 이상시
                    if (mNetwork.checkReceiverUniqueID(mReadUniqueID, twistedknot) == false)
                    {
                        // Replies rejected by checkReceiverUniqueID against the current
                        // mReadUniqueID are dropped without notifying delegates.
                        Log.w(TAG, "READ REQUEST SKIP :: Receiver Unique ID is Old Request or Timeout");
                        return;
                    }

                    // 서버에서 에러 발생시
                    if (OZFTKReceiverProcessor.isErrorOfTKReceiver(twistedknot) == true)
                    {
                        Log.w(TAG, "READ REQUEST SKIP :: Receiver result error");
                        // A server error reports Undefined with the stored sequence and leaves
                        // mContentData as it was.
                        notifyRead(OZFModelErrorType.Undefined, mContentSeq);
                        return;
                    }

                    OZFDimension dimension = (OZFDimension) OZFTKReceiverProcessor.getResponseFromTKReceiver(twistedknot);
                    String queryID = dimension.getQueryID();
                    // A reply carrying any other query ID falls through without clearing data or
                    // notifying anyone.
                    if (QUERY_READ.equals(queryID) == true)
                    {
                        // 결과 리스트 처리
                        List<List<String>> rows = dimension.getTable();
                        // An empty or missing table counts as a successful read of nothing: the
                        // map is cleared, delegates get None, and no read-count increment is sent.
                        if (rows == null || rows.size() == 0)
                        {
                            Log.w(TAG, "READ REQUEST :: no result");
                            synchronized (mContentData)
                            {
                                mContentData.clear();
                            }
                            notifyRead(OZFModelErrorType.None, mContentSeq);
                            return;
                        }

                        synchronized (mContentData)
                        {
                            mContentData.clear();

                            for (List<String> row : rows)
                            {
                                // Each row list is copied into a String array because the row
                                // parser takes an array.
                                OZFContentsContentData cData =
                                        OZFContentsContentData.createInstanceByContentsTypeResultRow(mContentsType,
                                                row.toArray(new String[row.size()]));
                                mContentData.put(cData.getLanguageCode(), cData);
                            }

                            // The increment request goes out before delegates hear of the new
                            // data, and both run while the map lock is held; getters called on the
                            // same thread re-enter it, while other threads wait until notifyRead
                            // returns.
                            requestIncreaseReadCount(mContentSeq);
                            notifyRead(OZFModelErrorType.None, mContentSeq);
                        }
                    }
                }

                @Override
                public void isTimeoutOfUniqueID(long uniqueID)
                {
                    // Only a timeout for the current request ID is reported; timeouts of earlier
                    // IDs are ignored.
                    if (uniqueID != mReadUniqueID)
                    {
                        return;
                    }
                    notifyRead(OZFModelErrorType.NetworkTimeout, mContentSeq);
                    return;
                }
            });
        }
        catch (Exception e)
        {
            // A send failure is logged and delegates are notified with an undefined error.
            Log.w(TAG, "Network Request Error", e);
            notifyRead(OZFModelErrorType.Undefined, seq);
        }
    }

    /*
    @see net.quanebex.lnwmobile.ozframework.model.OZFContentsModel#getArgumentsOfModifyEditorXMLWithContentSeq(int)
     */
    @Override
    public String[] getArgumentsOfModifyEditorXMLWithContentSeq(int seq)
    {

        // Editor arguments are the contents type value and then the sequence; the reply variant
        // below builds the same array.
        return new String[] { getContentsType().getValue(), Integer.toString(seq) };
    }

    /*
    @see net.quanebex.lnwmobile.ozframework.model.OZFContentsModel#getArgumentsOfReplyEditorXMLWithContentSeq(int)
     */
    @Override
    public String[] getArgumentsOfReplyEditorXMLWithContentSeq(int seq)
    {

        return new String[] { getContentsType().getValue(), Integer.toString(seq) };
    }

    /*
    @see net.quanebex.lnwmobile.ozframework.model.OZFContentsModel#getContentDataOfLanguageCodes(java.lang.String)
     */
    @Override
    public OZFContentsContentData getContentDataOfLanguageCodes(String languageCode)
    {
        synchronized (mContentData)
        {
            // Returns null when no row for that language code was loaded.
            return mContentData.get(languageCode);
        }
    }

    /*
    @see net.quanebex.lnwmobile.ozframework.model.OZFContentsModel#getContentDataLanguageCodes()
     */
    @Override
    public String[] getContentDataLanguageCodes()
    {
        synchronized (mContentData)
        {
            // Copies the keys into a new array under the lock, so callers can iterate it while a
            // reply rebuilds the map; the order follows the HashMap and is not fixed.
            return mContentData.keySet().toArray(new String[mContentData.size()]);
        }
    }

    /*
    @see net.quanebex.lnwmobile.ozframework.model.OZFContentsListModel#getQueryIDOfListSectionType(net.quanebex.lnwmobile.ozframework.constant.OZFListSectionType)
     */
    @Override
    public String getQueryIDOfListSectionType(OZFListSectionType sectionType)
    {
        // Only the Common section has a list query; other sections log a warning and return null.
        if (sectionType == OZFListSectionType.Common)
        {
            return "LNWMOBI0SCT060";
        }
        else
        {
            Log.w(TAG, "getQueryIDOfListSectionType Warning :: Unknown Section Type");
        }

        return null;
    }

    /*
    @see net.quanebex.lnwmobile.ozframework.model.OZFContentsListModel#getArgumentsByQueryIDWithRowCountWithOffset(java.lang.String, int, int)
     */
    @Override
    public String[] getArgumentsByQueryIDWithRowCountWithOffset(String queryID, int rowCount, int offset)
    {
        // Unlike the comment models, these list arguments start with paging: rowCount, offset,
        // language code, owner ID, then an empty slot. Example: rowCount 20 and offset 40 put "20"
        // and "40" in the first two positions.
        return new String[] { Integer.toString(rowCount),
                    Integer.toString(offset),
                    getLanguageCode(),
                    getOwnerID(),
                    "" };
    }

    /*
    @see net.quanebex.lnwmobile.ozframework.model.OZFContentsListModel#createListDataByResultRowArray(java.lang.String[])
     */
    @Override
    public OZFListData createListDataByResultRowArray(String[] list)
    {
        return OZFContentsListData.createInstanceWithResultRowwithContentsType(list, mContentsType);
    }

    /*
    @see net.quanebex.lnwmobile.ozframework.model.OZFContentsModel#getContentsType()
     */
    @Override
    public OZFContentsType getContentsType()
    {
        return mContentsType;
    }

    @Override
    public String getQueryIDOfDelete()
    {
        return "LNWMOBI1DCT060";
    }

    /**
     * Sends the read-count update with no response handler, so its outcome is never reported; an
     * exception from send is only logged.
     */
    private void requestIncreaseReadCount(int seq)
    {
        // 콘텐츠 seq 검사
        if (seq < 0)
        {
            Log.w(TAG, "INCREASE READ COUNT REQUEST SKIP :: wrong seq");
            return;
        }

        // 디멘션 쿼리 생성
        OZFDimension dimension = new OZFDimension();
        dimension.setQueryID(QUERY_INCREASE_READ_COUNT);
        {
            List<List<String>> table = new ArrayList<List<String>>();
            // The table holds a single row with only the sequence, e.g. {"15"}.
            table.add(Arrays.asList(new String[] { Integer.toString(seq) }));
            dimension.setTable(table);
        }

        // 네트워크 전송
        mReadUniqueID = mNetwork.getUniqueID();
        try
        {
            mNetwork.send(dimension, mReadUniqueID, 2305L, null);
        }
        catch (Exception e)
        {
            Log.w(TAG, "Network Request Error", e);
        }
    }

    /**
     * Delivers the result to each registered delegate that implements OZFContentsModelDelegate;
     * other delegate types are skipped with a warning.
     */
    private void notifyRead(OZFModelErrorType errorType, int seq)
    {
        List<OZFModelDelegate> delegates = getDelegates();

        for (OZFModelDelegate delegate : delegates)
        {
            // 델리게이트 타입 확인
            if ((delegate instanceof OZFContentsModelDelegate) == false)
            {
                Log.w(TAG, "Wrong Delegate");
                continue;
            }

            // 데이터 수신 알림
            ((OZFContentsModelDelegate) delegate).contentsModelDidReceiveDataWithErrorType(this, errorType);
        }
    }
}
