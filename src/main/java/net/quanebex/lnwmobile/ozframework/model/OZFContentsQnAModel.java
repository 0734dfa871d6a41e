/*
 * Loads one SiteQnA content record by sequence number over the shared OZFTKInterface connection
 * and keeps it as the single current record. It also supplies query IDs and positional argument
 * arrays for list, editor and delete requests. requestContentDataOfContentSeq sends the read query
 * tagged with a fresh unique ID stored in mReadUniqueID. The asynchronous callback checks that ID,
 * parses the first result row into mContentData, fires a separate read-count increase and then
 * tells delegates through notifyRead. Callers read the result afterwards with
 * getContentDataLanguageCodes and getContentDataOfLanguageCodes.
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
import net.quanebex.lnwmobile.ozframework.data.OZFContentsContentData;
import net.quanebex.lnwmobile.ozframework.data.OZFContentsListData;
import net.quanebex.lnwmobile.ozframework.data.OZFListData;
import net.quanebex.ozapi.OZFDimension;
import net.quanebex.ozapi.OZFTwistedKnotStream;

public class OZFContentsQnAModel extends OZFContentsModel
{
    private static final String TAG = OZFContentsQnAModel.class.getSimpleName();

    /**
     * One connection object for all instances; it hands out the unique IDs that tag each request
     * and its callbacks.
     */
    private static final OZFTKInterface mNetwork = OZFTKInterface.sharedInstance();

    /**
     * Tag of the request whose callbacks are still wanted: -1 after reset, 0 while a read is being
     * prepared or was skipped, otherwise the ID from getUniqueID; requestIncreaseReadCount also
     * overwrites it.
     */
    private long mReadUniqueID;
    /**
     * Last sequence passed to requestContentDataOfContentSeq, read by the callback when it
     * requests the read-count increase.
     */
    private int mContentSeq;

    private static final String QUERY_READ = "LNWMOBI0SCT021";

    private static final String QUERY_INCREASE_READ_COUNT = "LNWMOBI0UCT020";

    private static final OZFContentsType mContentsType = OZFContentsType.SiteQnA;

    /**
     * Row parsed from the latest successful read, written in receiveCompleted; set to null when
     * the server returns no rows or the row cannot be parsed.
     */
    private OZFContentsContentData mContentData = null;

    public static OZFContentsQnAModel createInstance()
    {
        return new OZFContentsQnAModel();
    }

    /**
     * Only changes the request tag: mContentData is left as it is, and afterwards a timeout
     * callback whose ID is not -1 is ignored.
     */
    @Override
    public void resetContentDataAndRequest()
    {
        this.mReadUniqueID = -1;
    }

    /**
     * Sets the tag to 0 first, so on the early returns below a timeout of an earlier request no
     * longer matches. A missing connection notifies delegates with NetworkNotConnected, but a
     * negative seq returns without notifying anyone.
     */
    @Override
    public void requestContentDataOfContentSeq(int contentSeq)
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

        // The query takes one input row of two columns, the sequence as decimal text and an empty
        // string; for seq 57 that is [["57", ""]].
        List<List<String>> inputList = new ArrayList<List<String>>();
        inputList.add(Arrays.asList(Integer.toString(contentSeq)
                , ""));

        dimension.setTable(inputList);

        // Stored before send because both callbacks read the field to match this request.
        this.mReadUniqueID = this.mNetwork.getUniqueID();
        try
        {
            // If send throws, the error is logged and delegates are notified with Undefined.
            this.mNetwork.send(dimension, this.mReadUniqueID, 2305L, new OZFTKInterface.OZFTKInterfaceDelegate()
            {
                // Checks run in order: a stale or timed-out response returns without notifying
                // delegates, a server error reports Undefined, and only then is the response
                // parsed.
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

                    // The response is cast to OZFDimension and handled only when its query ID is
                    // the read query; any other query ID falls through with no notification.
                    Object object = OZFTKReceiverProcessor.getResponseFromTKReceiver(stream);
                    OZFDimension dimension = (OZFDimension)object;
                    if(QUERY_READ.equals(dimension.getQueryID()))
                    {
                        List<List<String>> table = dimension.getTable();

                        // An empty result still counts as success: mContentData becomes null, so
                        // getContentDataLanguageCodes then returns an empty array.
                        if(table == null || table.size() == 0)
                        {
                            Log.w(TAG, "READ REQUEST :: no result");
                            mContentData = null;
                            notifyRead(OZFModelErrorType.None, mContentSeq);
                            return;
                        }

                        // Only the first row is used; any further rows are ignored.
                        List<String> result = table.get(0);
                        mContentData = OZFContentsContentData.createInstanceByContentsTypeResultRow(mContentsType
                                , result.toArray(new String[result.size()]));

                        if(mContentData == null)
                        {
                            Log.w(TAG, "READ REQUEST SKIP :: unknown result error");
                            mContentData = null;
                            notifyRead(OZFModelErrorType.None, mContentSeq);
                            return;
                        }

                        // The increase is sent before delegates hear of success and replaces
                        // mReadUniqueID with its own ID; its failure is only logged and never
                        // changes the reported result.
                        requestIncreaseReadCount(mContentSeq);

                        notifyRead(OZFModelErrorType.None, mContentSeq);
                    }
                }

                // Reports NetworkTimeout only for the ID currently held in mReadUniqueID.
                @Override
                public void isTimeoutOfUniqueID(long uniqueID)
                {
                    // Timeouts of a superseded request are ignored.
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
     * Editor arguments are the contents type value followed by the sequence as text; the reply
     * variant below builds the same array.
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
     * The argument is not consulted: with a single stored record, every language code yields
     * mContentData, which may be null.
     */
    @Override
    public OZFContentsContentData getContentDataOfLanguageCodes(String languageCodes)
    {
        return this.mContentData;
    }

    @Override
    public String[] getContentDataLanguageCodes()
    {
        // Returns either an empty array or one element, the stored record's language code.
        return this.mContentData == null ? new String[]{} : new String[]{this.mContentData.getLanguageCode()};
    }

    /**
     * Maps Common and Notice to their list query IDs; any other section type logs a warning and
     * yields null.
     */
    @Override
    public String getQueryIDOfListSectionType(OZFListSectionType sectionType)
    {
        if(sectionType == OZFListSectionType.Common)
        {
            return "LNWMOBI0SCT020";
        }
        else if(sectionType == OZFListSectionType.Notice)
        {
            return "LNWMOBI0SCT022";
        }
        Log.w(TAG, "getQueryIDOfListSectionType Warning :: Unknown Section Type");
        return null;
    }

    /**
     * Positions must match the IDs from getQueryIDOfListSectionType. The Common query takes row
     * count, offset, model language code and an empty string, so 20 rows from offset 40 gives
     * {"20", "40", lang, ""}. The Notice query takes only the language code, and other IDs give
     * null.
     */
    @Override
    public String[] getArgumentsByQueryIDWithRowCountWithOffset(String queryID, int rowCount, int offset)
    {
        if("LNWMOBI0SCT020".equals(queryID))
        {
            return new String[]{Integer.toString(rowCount), Integer.toString(offset), this.getLanguageCode(), ""};
        }
        else if("LNWMOBI0SCT022".equals(queryID))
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
        return "LNWMOBI1DCT020";
    }

    /**
     * Fire-and-forget update sent with no delegate, so neither a reply nor a timeout reaches this
     * model. It skips with a log when not connected or when seq is negative. Storing its new ID in
     * mReadUniqueID means that afterwards a timeout of the read request no longer matches.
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
     * Calls contentsModelDidReceiveDataWithErrorType with this model and the error type on each
     * delegate, in getDelegates order; delegates that are not OZFContentsModelDelegate are logged
     * and skipped.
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
