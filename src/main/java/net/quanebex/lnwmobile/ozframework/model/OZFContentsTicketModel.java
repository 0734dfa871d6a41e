/*
 * Requests a single ticket read over the shared network interface and serves a paged ticket list
 * through the inherited list methods. requestTicketReadWithTicketSeq records the seq, sends a
 * one-column request and reports the outcome to every OZFContentsTicketModelDelegate through
 * notifyRead. A reply counts only if it matches readUniqueID, which each new send replaces, and is
 * free of a result error; then delegates get None. getContentsTicketData and
 * getTicketListDataFromTicketSeq both return the ticketData field.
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
import net.quanebex.lnwmobile.ozframework.data.OZFContentsTicketListData;
import net.quanebex.lnwmobile.ozframework.data.OZFListData;
import net.quanebex.ozapi.OZFDimension;
import net.quanebex.ozapi.OZFTwistedKnotStream;

public class OZFContentsTicketModel extends OZFContentsListModel {
    private static final String TAG = "OZFContentsTicketModel";

    private static final String QUERY_TICKET_READ = "LNWMOBI1UCT120"; // 티켓

    private static final OZFTKInterface mNetwork = OZFTKInterface.sharedInstance();

    /**
     * Seq of the last read request; every callback reports this field as it stands when notifyRead
     * runs.
     */
    private int ticketSeq = 0;

    private OZFContentsTicketListData ticketData;

    /**
     * ID of the latest send; a reply is accepted only while it matches this value.
     */
    private long readUniqueID;

    private static final OZFContentsType mContentsType = OZFContentsType.Ticket;

    public static OZFContentsTicketModel createInstance() {
        OZFContentsTicketModel inst = new OZFContentsTicketModel();
        return inst;
    }

    @Override
    public OZFContentsType getContentsType() {
        return mContentsType;
    }

    public OZFContentsTicketListData getContentsTicketData() {
        return ticketData;
    }

    @Override
    public String getQueryIDOfListSectionType(OZFListSectionType listSectionType) {
        // Every section type maps to the same list query ID.
        return "LNWMOBI1SCT120";
    }

    @Override
    public String[] getArgumentsByQueryIDWithRowCountWithOffset(String queryID, int rowCount, int offset) {

        String uuid = "";
        // The array is {uuid, rowCount, offset} as strings; e.g. rowCount 10 and offset 0 give
        // {"", "10", "0"}.
        return new String[] {uuid, String.valueOf(rowCount), String.valueOf(offset)};
    }

    @Override
    public OZFListData createListDataByResultRowArray(String[] resultRow) {
        return OZFContentsTicketListData.createInstanceWithResultRow(resultRow);
    }

    public void requestTicketReadWithTicketSeq(int ticketSeq) {
        this.ticketSeq = ticketSeq;

        OZFDimension message = new OZFDimension();
        message.setQueryID(QUERY_TICKET_READ);

        List<List<String>> table = new ArrayList<List<String>>();
        // A single-column request row holding the seq as a decimal string, e.g. seq 42 gives
        // ["42"].
        table.add(Arrays.asList(
                ticketSeq + ""
        ));

        message.setTable(table);
        try {
            readUniqueID = mNetwork.getUniqueID();
            final long requestUniqueID = readUniqueID;
            mNetwork.send(message, readUniqueID, 2305L, new OZFTKInterface.OZFTKInterfaceDelegate() {
                @Override
                public void receiveCompleted(OZFTwistedKnotStream receiver) {
                    if (mNetwork.checkReceiverUniqueID(readUniqueID, receiver) == false) {
                        Log.w(TAG, "DELETE SKIP :: Receiver Unique ID is Old Request or Timeout");
                        // If no newer send has replaced readUniqueID, the mismatch belongs to this
                        // request and is reported as Undefined; a reply superseded by a newer send
                        // ends without a callback.
                        if (requestUniqueID == readUniqueID) {
                            notifyRead(OZFModelErrorType.Undefined);
                        }
                        return;
                    }

                    // A reply that passed the ID check but carries a result error is reported as
                    // Undefined.
                    if (OZFTKReceiverProcessor.isErrorOfTKReceiver(receiver)) {
                        Log.w(TAG, "DELETE SKIP :: Receiver result error");
                        notifyRead(OZFModelErrorType.Undefined);
                        return;
                    }
                    // Once both checks pass, delegates get None together with the recorded
                    // ticketSeq.
                    notifyRead(OZFModelErrorType.None);

                }
            });
        } catch (Exception e) {
            // A send failure is logged and reported to the delegates as an error.
            Log.w(TAG, "EventList Request Error", e);
            notifyRead(OZFModelErrorType.Undefined);
        }
    }

    public void requestUnsaveTicketOfTicketSeq(final int ticketSeq) {
        //Nothing
    }

    public void requestSaveTicketOfTicketSeq(final int ticketSeq) {
        //Nothing
    }


    @Override
    public OZFContentsTicketListData getListDataOfSectionTypeDataIndex(OZFListSectionType listSectionType, int dataIndex) {
        // Narrows the inherited result to the ticket row type that createListDataByResultRowArray
        // builds; any other type would make the cast throw.
        return (OZFContentsTicketListData) super.getListDataOfSectionTypeDataIndex(listSectionType, dataIndex);
    }

    /**
     * ticketSeq plays no part; this returns the same ticketData field as getContentsTicketData.
     */
    public OZFContentsTicketListData getTicketListDataFromTicketSeq(int ticketSeq) {
        return this.ticketData;
    }

    /**
     * Delivers the read result to each delegate from getDelegates that implements
     * OZFContentsTicketModelDelegate, in their order; others are skipped with a warning. Only the
     * read callback is fired from here.
     */
    private void notifyRead(OZFModelErrorType errorCode) {
        Log.e("!!!", "errorCode :: "+errorCode);
        List<OZFModelDelegate> modelDelegates = getDelegates();

        for (OZFModelDelegate modelDelegate : modelDelegates) {
            Log.e("!!!", "modelDelegate :: "+modelDelegate);
            if (modelDelegate instanceof OZFContentsTicketModelDelegate == false) {
                Log.w(TAG, "Wrong Delegate");
                continue;
            }

            OZFContentsTicketModelDelegate delegate = (OZFContentsTicketModelDelegate) modelDelegate;
            Log.e("!!!", "OZFContentsTicketModelDelegate :: "+delegate);
            delegate.ticketModeldidTicketReadWithTicketSeqwithErrorType(this, ticketSeq, errorCode);
        }
    }
}
