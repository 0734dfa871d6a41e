/*
 * Loads one Report content by sequence number over the shared OZFTKInterface connection and keeps
 * each returned row as a separate record keyed by its language code. It also supplies query IDs
 * and argument arrays for list, editor and delete requests. requestContentDataOfContentSeq tags
 * the read with a unique ID in mReadUniqueID. The asynchronous callback checks that ID, rebuilds
 * the map, fires a read-count increase and notifies delegates. The map is guarded by its own
 * monitor, shared by the callback and the two getters, so a caller sees either the old or the
 * fully rebuilt set of records.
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

public class OZFContentsReportModel extends OZFContentsModel
{
    private static final String TAG = OZFContentsReportModel.class.getSimpleName();

    /**
     * One connection object for all instances; it hands out the unique IDs that tag each request
     * and its callbacks.
     */
    private static final OZFTKInterface mNetwork = OZFTKInterface.sharedInstance();

    /**
     * Tag of the wanted request: -1 after reset, 0 while preparing or after a skipped read,
     * otherwise the network's unique ID; requestIncreaseReadCount overwrites it too.
     */
    private long mReadUniqueID;
    /**
     * Last sequence passed to requestContentDataOfContentSeq; the callback uses it for the
     * read-count increase.
     */
    private int mContentSeq = 0;

    private static final String QUERY_READ = "LNWMOBI0SCT041";

    private static final String QUERY_INCREASE_READ_COUNT = "LNWMOBI0UCT040";

    private static final OZFContentsType mContentsType = OZFContentsType.Report;

    /**
     * Records keyed by language code; the field is final so every synchronized block locks the
     * same object.
     */
    private final Map<String, OZFContentsContentData> mContentData = new HashMap<String, OZFContentsContentData>();

    public static OZFContentsReportModel createInstance()
    {
        return new OZFContentsReportModel();
    }

    /**
     * Leaves the stored records in place; only the tag changes, so a later timeout callback for
     * the pending ID is dropped unless that ID is -1.
     */
    @Override
    public void resetContentDataAndRequest()
    {
        this.mReadUniqueID = -1;
    }

    /**
     * Sets the tag to 0 first, so on the early returns below a timeout of an earlier request no
     * longer matches. A missing connection notifies delegates with NetworkNotConnected, while a
     * negative seq returns with only a log line.
     */
    @Override
    public void requestContentDataOfContentSeq(final int contentSeq)
    {
        //request read
        this.mReadUniqueID = 0;

        this.mContentSeq = contentSeq;

        if(this.mNetwork.isConnected() == false)
        {
            this.notifyRead(OZFModelErrorType.NetworkNotConnected, contentSeq);
            return;
        }

        if(contentSeq < 0)
        {
            Log.w(TAG, "READ REQUEST SKIP :: wrong seq");
            return;
        }

        OZFDimension dimension = new OZFDimension();
        dimension.setQueryID(QUERY_READ);

        // One input row of the sequence as text plus an empty string, for example [["12", ""]] for
        // seq 12.
        List<List<String>> inputList = new ArrayList<List<String>>();
        inputList.add(Arrays.asList(Integer.toString(contentSeq)
                , ""));

        dimension.setTable(inputList);

        // Stored before send because both callbacks read the field to match this request.
        this.mReadUniqueID = this.mNetwork.getUniqueID();
        try
        {
            // If send throws, the error is logged and delegates are told Undefined.
            this.mNetwork.send(dimension, this.mReadUniqueID, 2305L, new OZFTKInterface.OZFTKInterfaceDelegate()
            {
                // Checks run in order: a stale ID returns quietly, a server error reports
                // Undefined, and a response for another query ID is ignored without notification.
                @Override
                public void receiveCompleted(OZFTwistedKnotStream stream)
                {
                    if(mNetwork.checkReceiverUniqueID(mReadUniqueID, stream) == false)
                    {
                        Log.w(TAG, "READ REQUEST SKIP :: Receiver Unique ID is Old Request or Timeout");
                        return;
                    }
                    if(OZFTKReceiverProcessor.isErrorOfTKReceiver(stream) == true)
                    {
                        Log.w(TAG, "READ REQUEST SKIP :: Receiver result error");
                        notifyRead(OZFModelErrorType.Undefined, mContentSeq);
                        return;
                    }

                    Object object = OZFTKReceiverProcessor.getResponseFromTKReceiver(stream);
                    OZFDimension dimension = (OZFDimension)object;
                    if(QUERY_READ.equals(dimension.getQueryID()))
                    {
                        List<List<String>> table = dimension.getTable();

                        // No rows clears the map and still reports None, so
                        // getContentDataLanguageCodes then returns an empty array.
                        if(table == null || table.size() == 0)
                        {
                            Log.w(TAG, "READ REQUEST :: no result");
                            synchronized (mContentData)
                            {
                                mContentData.clear();
                            }
                            notifyRead(OZFModelErrorType.None, mContentSeq);
                            return;
                        }

                        // Clear and refill happen in one block so the getters never see a
                        // half-built map. Each row becomes one record, and when two rows share a
                        // language code the later one is kept. Delegates are notified while the
                        // lock is held: Java monitors are reentrant, so a delegate on this thread
                        // may call the getters, but another thread calling them waits until
                        // notification ends.
                        synchronized (mContentData)
                        {
                            mContentData.clear();
                            for(List<String> result : table)
                            {
                                OZFContentsContentData data = OZFContentsContentData.createInstanceByContentsTypeResultRow(mContentsType
                                        , result.toArray(new String[result.size()]));
                                mContentData.put(data.getLanguageCode(), data);
                            }
                            // The increase goes out before delegates hear of success and replaces
                            // mReadUniqueID; its failure is only logged.
                            requestIncreaseReadCount(mContentSeq);
                            notifyRead(OZFModelErrorType.None, mContentSeq);
                        }

                    }
                }

                // Only a timeout of the current tag becomes NetworkTimeout.
                @Override
                public void isTimeoutOfUniqueID(long uniqueID)
                {
                    // Timeouts of superseded requests are not reported.
                    if(uniqueID != mReadUniqueID)
                    {
                        return;
                    }
                    notifyRead(OZFModelErrorType.NetworkTimeout, mContentSeq);
                }
            });
        }
        catch(Exception exception)
        {
            Log.w(TAG, "Network Request Error", exception);
            this.notifyRead(OZFModelErrorType.Undefined, contentSeq);
        }
    }

    /**
     * Editor arguments are the contents type value, then the sequence as text; the reply variant
     * below is identical.
     */
    @Override
    public String[] getArgumentsOfModifyEditorXMLWithContentSeq(int contentSeq)
    {
        return new String[]{getContentsType().getValue(), Integer.toString(contentSeq)};
    }

    @Override
    public String[] getArgumentsOfReplyEditorXMLWithContentSeq(int contentSeq)
    {
        return new String[]{getContentsType().getValue(), Integer.toString(contentSeq)};
    }

    /**
     * Exact key lookup under the map's lock; an unknown code gives null.
     */
    @Override
    public OZFContentsContentData getContentDataOfLanguageCodes(String languageCodes)
    {
        synchronized (this.mContentData)
        {
            return this.mContentData.get(languageCodes);
        }
    }

    /**
     * Copies the keys under the lock in HashMap iteration order, which is not necessarily the
     * order rows arrived; empty when nothing is stored.
     */
    @Override
    public String[] getContentDataLanguageCodes()
    {
        synchronized (this.mContentData)
        {
            return this.mContentData.keySet().toArray(new String[this.mContentData.size()]);
        }
    }

    /**
     * Common and Notice map to their list queries; any other type logs a warning and gives null.
     */
    @Override
    public String getQueryIDOfListSectionType(OZFListSectionType sectionType)
    {
        if(sectionType == OZFListSectionType.Common)
        {
            return "LNWMOBI0SCT040";
        }
        else if(sectionType == OZFListSectionType.Notice)
        {
            return "LNWMOBI0SCT043";
        }
        Log.w(TAG, "getQueryIDOfListSectionType Warning :: Unknown Section Type");
        return null;
    }

    /**
     * Arguments line up with getQueryIDOfListSectionType. Common takes row count, offset, model
     * language code and an empty string, so 10 rows from offset 30 gives {"10", "30", lang, ""}.
     * Notice takes only the language code, and other IDs give null.
     */
    @Override
    public String[] getArgumentsByQueryIDWithRowCountWithOffset(String queryID, int rowCount, int offset)
    {
        if("LNWMOBI0SCT040".equals(queryID))
        {
            return new String[]{Integer.toString(rowCount), Integer.toString(offset), this.getLanguageCode(), ""};
        }
        else if("LNWMOBI0SCT043".equals(queryID))
        {
            return new String[]{this.getLanguageCode()};
        }

        return null;
    }

    @Override
    public OZFListData createListDataByResultRowArray(String[] result)
    {
        return OZFContentsListData.createInstanceWithResultRowwithContentsType(result, mContentsType);
    }

    @Override
    public OZFContentsType getContentsType()
    {
        return mContentsType;
    }

    @Override
    public String getQueryIDOfDelete()
    {
        return "LNWMOBI1DCT041";
    }

    /**
     * Sent with no delegate, so no reply or timeout comes back here; when disconnected or given a
     * negative seq it skips with a log. Storing its ID in mReadUniqueID means a later timeout of
     * the read request no longer matches.
     */
    private void requestIncreaseReadCount(int contentSeq)
    {
        if(this.mNetwork.isConnected() == false)
        {
            Log.w(TAG, "INCREASE READ COUNT REQUEST SKIP :: network not connected");
            return;
        }

        if(contentSeq < 0)
        {
            Log.w(TAG, "INCREASE READ COUNT REQUEST SKIP :: wrong seq");
            return;
        }

        OZFDimension dimension = new OZFDimension();
        dimension.setQueryID(QUERY_INCREASE_READ_COUNT);

        List<List<String>> inputList = new ArrayList<List<String>>();
        inputList.add(Arrays.asList(Integer.toString(contentSeq)));
        dimension.setTable(inputList);

        this.mReadUniqueID = this.mNetwork.getUniqueID();
        try
        {
            this.mNetwork.send(dimension, this.mReadUniqueID, 2305L, null);
        }
        catch(Exception exception)
        {
            Log.w(TAG, "Network Request Error", exception);
        }
    }

    /**
     * Each delegate of type OZFContentsModelDelegate receives this model and the error type, in
     * getDelegates order; others are logged and skipped.
     */
    private void notifyRead(OZFModelErrorType errorType, int seq)
    {
        for(OZFModelDelegate delegate : this.getDelegates())
        {
            if(delegate instanceof OZFContentsModelDelegate == false)
            {
                Log.w(TAG, "Wrong Delegate");
                continue;
            }
            OZFContentsModelDelegate contentsDelegate = (OZFContentsModelDelegate)delegate;
            contentsDelegate.contentsModelDidReceiveDataWithErrorType(this
                    , errorType);
        }
    }
}
