/*
 * Loads one schedule's detail and then its shared users over the shared network interface, and
 * serves a paged schedule list through the inherited list methods.
 * requestScheduleReadWithScheduleSeq sends the detail query; on a non-empty reply it pads the
 * first row, builds scheduleData and chains into requestScheduleSharedUsersOfScheduleSeq, which
 * fills scheduleSharedUserData. Both request methods store their send ID in the one readUniqueID
 * field, so any later send makes earlier replies stale. Results reach registered delegates through
 * notifyRead: failures of the detail step come back through the schedule-data callback, and the
 * shared-user step, success or failure, through the shared-users callback. The getters read the
 * stored results after those callbacks fire.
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
import net.quanebex.lnwmobile.ozframework.data.OZFContentsScheduleData;
import net.quanebex.lnwmobile.ozframework.data.OZFContentsScheduleListData;
import net.quanebex.lnwmobile.ozframework.data.OZFContentsScheduleSharedUserData;
import net.quanebex.lnwmobile.ozframework.data.OZFListData;
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFContentsScheduleReadViewModel;
import net.quanebex.ozapi.OZFDimension;
import net.quanebex.ozapi.OZFTwistedKnotStream;

public class OZFContentsScheduleModel extends OZFContentsListModel {
    private static final String TAG = "OZFContentsScheduleModel";

    private static final String QUERY_READ = "LNWMOBI1SCT101";
    private static final String QUERY_INCREASE_READ_COUNT = "LNWMOBI1SCT102";

    /**
     * Static, so every instance of this model sends through the same network interface object.
     */
    private static final OZFTKInterface mNetwork = OZFTKInterface.sharedInstance();

    /**
     * Seq of the most recent request; notifyRead reports whatever this holds when it runs, so
     * after the chained request it is the seq taken from scheduleData.
     */
    private int scheduleSeq = 0;

    /**
     * Null until the first successful shared-users reply, then replaced by a fresh list on each
     * one.
     */
    private List<OZFContentsScheduleSharedUserData> scheduleSharedUserData;

    private OZFContentsScheduleData scheduleData;

    /**
     * ID of the latest send by either request method; replies are checked against the value held
     * when they arrive.
     */
    private long readUniqueID;

    private static final OZFContentsType mContentsType = OZFContentsType.MySchedule;

    public static OZFContentsScheduleModel createInstance() {
        OZFContentsScheduleModel inst = new OZFContentsScheduleModel();
        return inst;
    }

    @Override
    public OZFContentsType getContentsType() {
        return mContentsType;
    }

    @Override
    public String[] getArgumentsByQueryIDWithRowCountWithOffset(String queryID, int rowCount, int offset) {
        // The array is {uuid, rowCount, offset} as strings; for example rowCount 20 and offset 40
        // give {"", "20", "40"}.
        String uuid = "";
        return new String[]{uuid, String.valueOf(rowCount), String.valueOf(offset)};
    }

    @Override
    public OZFListData createListDataByResultRowArray(String[] resultRow) {
        return OZFContentsScheduleListData.createInstanceWithResultRow(resultRow);
    }

    @Override
    public String getQueryIDOfListSectionType(OZFListSectionType listSectionType) {
        // Every section type maps to the same list query ID, so listSectionType plays no part.
        return "LNWMOBI1SCT100";
    }

    @Override
    public OZFContentsScheduleListData getListDataOfSectionTypeDataIndex(OZFListSectionType listSectionType, int dataIndex) {
        // Narrows the inherited result to the row type that createListDataByResultRowArray builds
        // here; a row of any other type would make the cast throw ClassCastException.
        return (OZFContentsScheduleListData) super.getListDataOfSectionTypeDataIndex(listSectionType, dataIndex);
    }

    // 일정 상세 읽기
    public void requestScheduleReadWithScheduleSeq(int scheduleSeq) {

        // 스케줄 시퀀스
        Log.e("!!!", "requestScheduleReadWithScheduleSeq scheduleSeq :: "+scheduleSeq);
        this.scheduleSeq = scheduleSeq;

        OZFDimension message = new OZFDimension();
        message.setQueryID("LNWMOBI1SCT101");

        List<List<String>> table = new ArrayList<>();
        // One request row: the seq as a decimal string and an empty second column, e.g. seq 57
        // gives ["57", ""].
        table.add(Arrays.asList(
                scheduleSeq + "",
                ""
        ));

        message.setTable(table);
        try {
            // Each send replaces readUniqueID, and the callback checks the receiver against the
            // value held at that moment. After a newer send from this model, an earlier response
            // is dropped.
            readUniqueID = mNetwork.getUniqueID();
            final long requestUniqueID = readUniqueID;
            mNetwork.send(message, readUniqueID, 2305L, new OZFTKInterface.OZFTKInterfaceDelegate() {
                @Override
                public void receiveCompleted(OZFTwistedKnotStream receiver) {
                    if (mNetwork.checkReceiverUniqueID(readUniqueID, receiver) == false) {
                        Log.w(TAG, "DELETE SKIP :: Receiver Unique ID is Old Request or Timeout");
                        // Reached when the reply does not match the current ID. If no newer send
                        // has replaced readUniqueID, the mismatch belongs to this request and is
                        // reported as Undefined; otherwise a newer request owns the callbacks and
                        // this reply ends without one.
                        if (requestUniqueID == readUniqueID) {
                            notifyRead(QUERY_READ, OZFModelErrorType.Undefined);
                        }
                        return;
                    }

                    // An error result is reported as Undefined and leaves scheduleData as it was,
                    // since the reset below has not run yet.
                    if (OZFTKReceiverProcessor.isErrorOfTKReceiver(receiver)) {
                        Log.w(TAG, "DELETE SKIP :: Receiver result error");
                        notifyRead(QUERY_READ, OZFModelErrorType.Undefined);
                        return;
                    }

                    List<List<String>> table = ((OZFDimension) OZFTKReceiverProcessor.getResponseFromTKReceiver(receiver)).getTable();

                    Log.e("!!!", "table :: "+table);

                    // Cleared before parsing so that a reply with no rows does not leave the
                    // previous schedule readable through getScheduleReadData.
                    scheduleData = null;

                    if (table != null && table.size() != 0) {
                        Log.e("!!!", "table.size() :: "+table.size());
                        // Only the first row is used. Two "0" columns shift it into the layout
                        // createInstanceWithResultRow reads: one at the front, then one at index 8
                        // of the already shifted row, so [a0..a9] becomes [0, a0..a6, 0, a7..a9].
                        // The row list must accept add and hold at least seven columns, or add
                        // throws.
                        table.get(0).add(0, "0");
                        table.get(0).add(8, "0");
                        scheduleData = OZFContentsScheduleData.createInstanceWithResultRow(table.get(0).toArray(new String[table.get(0).size()]));
                    }

                    // On success no QUERY_READ callback fires. The shared-user query is sent
                    // instead, and the caller hears back through the shared-users callback.
                    // An empty reply leaves scheduleData null and is reported as Undefined, since
                    // the read screen cannot show a schedule without its data.
                    if (scheduleData != null) {
                        // Chains with the seq from the parsed data, which overwrites scheduleSeq
                        // and readUniqueID; this reply's handling ends here, so nothing below
                        // depends on the old ID.
                        requestScheduleSharedUsersOfScheduleSeq(scheduleData.getSeq());
                    } else{
                        notifyRead(QUERY_READ, OZFModelErrorType.Undefined);
                    }
                }
            });
        } catch (Exception e) {
            // A failure to send is logged and reported to the delegates as an error.
            Log.w(TAG, "EventList Request Error", e);
            notifyRead(QUERY_READ, OZFModelErrorType.Undefined);
        }
    }

    // 일정 상세 공유 대상 사용자 정보
    public void requestScheduleSharedUsersOfScheduleSeq(int scheduleSeq) {

        // Overwrites the seq that notifyRead reports, both for direct calls and for the chain from
        // the detail read.
        this.scheduleSeq = scheduleSeq;
        OZFDimension message = new OZFDimension();
        // The literal equals QUERY_INCREASE_READ_COUNT, the key notifyRead uses to route every
        // result of this request to the shared-users callback.
        message.setQueryID("LNWMOBI1SCT102");

        List<List<String>> table = new ArrayList<>();
        table.add(Arrays.asList(
                scheduleSeq + "",
                ""
        ));

        message.setTable(table);

        try {
            // Replaces the ID set by any earlier detail or shared-users send, so their pending
            // replies become stale.
            readUniqueID = mNetwork.getUniqueID();
            final long requestUniqueID = readUniqueID;
            mNetwork.send(message, readUniqueID, 2305L, new OZFTKInterface.OZFTKInterfaceDelegate() {
                @Override
                public void receiveCompleted(OZFTwistedKnotStream receiver) {
                    if (mNetwork.checkReceiverUniqueID(readUniqueID, receiver) == false) {
                        Log.w(TAG, "DELETE SKIP :: Receiver Unique ID is Old Request or Timeout");
                        // Same rule as in the detail read: a mismatch is reported only while no
                        // newer send has replaced the ID; a superseded reply is dropped.
                        if (requestUniqueID == readUniqueID) {
                            notifyRead(QUERY_INCREASE_READ_COUNT, OZFModelErrorType.Undefined);
                        }
                        return;
                    }

                    if (OZFTKReceiverProcessor.isErrorOfTKReceiver(receiver)) {
                        Log.w(TAG, "DELETE SKIP :: Receiver result error");
                        notifyRead(QUERY_INCREASE_READ_COUNT, OZFModelErrorType.Undefined);
                        return;
                    }

                    List<List<String>> table = ((OZFDimension) OZFTKReceiverProcessor.getResponseFromTKReceiver(receiver)).getTable();

                    // A new list for each accepted reply, one entry per row in reply order; a null
                    // or empty table leaves it empty, the count becomes 0 and the result is still
                    // None.
                    scheduleSharedUserData = new ArrayList<>();

                    if (table != null && table.size() != 0) {
                        for (List<String> resultRow : table) {
                            scheduleSharedUserData.add(OZFContentsScheduleSharedUserData.createInstanceWithResultRow(resultRow.toArray(new String[resultRow.size()])));
                        }
                    }

                    notifyRead(QUERY_INCREASE_READ_COUNT, OZFModelErrorType.None);
                }
            });
        } catch (Exception e) {
            Log.w(TAG, "EventList Request Error", e);
            notifyRead(QUERY_INCREASE_READ_COUNT, OZFModelErrorType.Undefined);
        }
    }

    public OZFContentsScheduleData getScheduleReadData() {
        return this.scheduleData;
    }

    /**
     * index must lie in 0..getScheduleSharedDataCount()-1, otherwise get throws
     * IndexOutOfBoundsException.
     */
    public OZFContentsScheduleSharedUserData getScheduleSharedDataOfIndex(int index){
        return this.scheduleSharedUserData.get(index);
    }

    /**
     * Throws NullPointerException if called before the first successful shared-users reply, while
     * the list is still null.
     */
    public int getScheduleSharedDataCount() {
        return this.scheduleSharedUserData.size();
    }

    /**
     * Returns null; this model supplies no delete query ID.
     */
    public String getQueryIDOfDelete() {
        return null;
    }

    /**
     * Fans one result out to the delegates from getDelegates, in their order. Delegates that are
     * not OZFContentsScheduleReadViewModel are skipped with a warning; the rest get the callback
     * chosen by queryID, with the current scheduleSeq.
     */
    private void notifyRead(String queryID, OZFModelErrorType errorCode) {
        Log.e("!!!", "errorCode :: "+errorCode);
        List<OZFModelDelegate> modelDelegates = getDelegates();

        for (OZFModelDelegate modelDelegate : modelDelegates) {
            Log.e("!!!", "modelDelegate :: "+modelDelegate);
            if (modelDelegate instanceof OZFContentsScheduleReadViewModel == false) {
                Log.w(TAG, "Wrong Delegate");
                continue;
            }

            OZFContentsScheduleModelDelegate delegate = (OZFContentsScheduleModelDelegate) modelDelegate;
            Log.e("!!!", "OZFContentsScheduleModelDelegate :: "+delegate);
            // Only the two query constants select a callback; any other ID fires nothing for that
            // delegate.
            switch (queryID) {
                case QUERY_READ:
                    delegate.scheduleModeldidReceiveScheduleDataOfScheduleSeqwithErrorType(this, scheduleSeq, errorCode);
                    break;

                case QUERY_INCREASE_READ_COUNT:
                    delegate.scheduleModeldidReceiveScheduleSharedUsersOfScheduleSeqwithErrorType(this, scheduleSeq, errorCode);
                    break;
            }
        }
    }

    public OZFContentsContentData getContentDataOfLanguageCodes(String languageCode) {
        return null;
    }
}
