/*
 * Fetches the event list for one partner with a single query, keeps only events whose date window
 * includes now, and picks title and URL in the system language. Each request overwrites
 * lastUniqueID, so only the latest request's reply is used. A None notification to
 * OZFLNWEventModelDelegate delegates means eventData was rebuilt. eventData stays unset until the
 * first matching reply, so read the getters only after that notification.
 */
package net.quanebex.lnwmobile.ozframework.model;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.quanebex.lnwmobile.ozframework.common.OZFTKInterface;
import net.quanebex.lnwmobile.ozframework.common.OZFTKReceiverProcessor;
import net.quanebex.lnwmobile.ozframework.common.OZFUtils;
import net.quanebex.lnwmobile.ozframework.constant.OZFListSectionType;
import net.quanebex.lnwmobile.ozframework.constant.OZFModelErrorType;
import net.quanebex.lnwmobile.ozframework.data.OZFLNWEventData;
import net.quanebex.ozapi.OZFDimension;
import net.quanebex.ozapi.OZFTwistedKnotStream;

import org.json.JSONObject;

public class OZFLNWEventModel extends OZFModel {

    private static final String TAG = OZFLNWEventModel.class.getSimpleName();

    private static final OZFTKInterface network = OZFTKInterface.sharedInstance();
    
    private List<OZFModelDelegate> list;
    /**
     * ID of the most recent request; replies and timeouts for any other ID are ignored.
     */
    private long lastUniqueID = 0;
    private String partnerUUID;
    private List<OZFLNWEventData> eventData;


    public static OZFLNWEventModel createInstance() {
        return new OZFLNWEventModel();
    }

    @Override
    public void destroy() {

    }
    /**
     * Returns a new array, so later changes to the array do not touch the stored list.
     */
    public OZFLNWEventData[] getLNWEventData() {
        return eventData.toArray(new OZFLNWEventData[eventData.size()]);
    }

    public int getLNWEventDataCount() {
        return eventData.size();
    }

    public void requestLNWEventListWithPartnerUUID(String partnerUUID) {
        // Kept so every notification, including errors, reports the partner UUID of the latest
        // request.
        this.partnerUUID = partnerUUID;
        Log.e("!!!","requestEventList partnerUUID :: "+partnerUUID);
        OZFDimension request = new OZFDimension();
        request.setQueryID("LNWMOBI1SCT007");
        List<List<String>> table = new ArrayList<List<String>>();
        table.add(Arrays.asList(partnerUUID));
        request.setTable(table);

        // Send  를 진행합니다.
        try {
            // A new ID replaces the previous one, so a reply to an earlier request later fails the
            // equality check.
            this.lastUniqueID = network.getUniqueID();
            network.send(request, this.lastUniqueID, 2305L, this.ozfTKHandler);
        } catch (Exception e) {
            Log.w(TAG, "EventList Request Error", e);
            notifyList(OZFModelErrorType.Undefined, OZFListSectionType.Common);
        }
    }

    private final OZFTKInterface.OZFTKInterfaceDelegate ozfTKHandler = new OZFTKInterface.OZFTKInterfaceDelegate() {
        @Override
        public void receiveCompleted(OZFTwistedKnotStream receiver) {
            Log.e("!!!","[OZFLNWEventModel] receiveCompleted :: "+ receiver);
            // A reply the interface no longer counts as sent is reported as a timeout only if it
            // belongs to the current request.
            if (network.checkSentUniqueID(receiver.getUniqueID()) == false) {
                Log.w(TAG, "Receive Unique ID is not Sent or Timeout");
                if (lastUniqueID == receiver.getUniqueID()) {
                    notifyList(OZFModelErrorType.NetworkTimeout,OZFListSectionType.Common);
                }
                return;
            }

            if (lastUniqueID != receiver.getUniqueID()) {
                // 내가 보낸 UniqueID와 다르면 예외 처리 합니다.
                Log.w(TAG, "Receive Unique ID is not Last Unique ID");
                return;
            }

            if (OZFTKReceiverProcessor.isErrorOfTKReceiver(receiver) == true) {
                Log.w(TAG, "Receiver result error");
                notifyList(OZFModelErrorType.Undefined, OZFListSectionType.Common);
                return;
            }

            OZFDimension response = (OZFDimension) OZFTKReceiverProcessor.getResponseFromTKReceiver(receiver);
            Log.e("!!!","response.getQueryID() :: "+response.getQueryID());
            // Replies carrying any other query ID produce no notification.
            if("LNWMOBI1SCT007".equals(response.getQueryID())) {
                // evenlist
                List<List<String>> table = response.getTable();
                // Replaced on every matching reply, so events from earlier replies are dropped.
                eventData = new ArrayList<>();
                if(table != null && table.size() != 0) {
                    // Columns: 0 sequence number, 1 start and 2 end date, 3 title JSON and 4 URL
                    // JSON keyed by language; a row that fails to parse is skipped alone.
                    for(List<String> something : table) {
                        if(!isEventDateCheck(something.get(1),something.get(2))) {
                            continue;
                        }
                        try {
                            JSONObject title = new JSONObject(something.get(3));
                            JSONObject urlJson = new JSONObject(something.get(4));
                            String countryCode = OZFSystemModel.sharedInstance().getSystemLanguageCode();
                            // Falls back to "en" when the title lacks the system language; the URL
                            // JSON is read with the same key, and if it lacks it the row is
                            // skipped.
                            if (!title.has(countryCode)) {
                                countryCode = "en";
                            }

                            eventData.add(OZFLNWEventData.createInstanceWithEventSeqandEventTitleandEventURL
                                    ( Long.parseLong(something.get(0)),title.getString(countryCode),urlJson.getString(countryCode)));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // 리스트 응답 요청 처리 레코드 리스트만 담아주면 됩니다.
                handleRequestEventListResponse();
            }
        }

        @Override
        public void isTimeoutOfUniqueID(long uniqueID) {
            // Timeouts of superseded requests are ignored.
            if (lastUniqueID != uniqueID) return;
            // Network Timeout 에러 처리
            notifyList(OZFModelErrorType.NetworkTimeout, OZFListSectionType.Common);
        }
    };

    private void handleRequestEventListResponse() {
        Log.e("!!!","handleRequestEventListResponse :: "+eventData.size());
        // 에러처리 성공일때 리스트 업데이트
        notifyList(OZFModelErrorType.None,OZFListSectionType.Common);
    }

    // 리스트 업데이트 알림
    private void notifyList(OZFModelErrorType errorType, OZFListSectionType sectionType) {
        // Delegates that are not event-model delegates are logged and skipped.
        for (OZFModelDelegate delegate : getDelegates()) {
            if (delegate instanceof OZFLNWEventModelDelegate) {
                ((OZFLNWEventModelDelegate)delegate).LNWEventModeldidReceiveListDataOfPartnerUUIDwithErrorType(this,this.partnerUUID,errorType);
            } else {
                Log.w(TAG, "Wrong Delegate");
            }
        }
    }

    /**
     * An empty or unparseable date is passed on as null, leaving that bound to OZFUtils.
     */
    private boolean isEventDateCheck(String startDateString, String endDateString) {
        Date startDate = null;
        Date endDate = null;

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());


        if(startDateString != null && !startDateString.trim().equals("")) {
            try {

                startDate = dateFormat.parse(startDateString);

            } catch (ParseException e) {
                Log.d(TAG, "startdate dateformat parse error",e);
            }
        }

        if(endDateString != null && !endDateString.trim().equals("")) {
            try {

                // Extends the end to one millisecond before the same clock time next day, e.g. an
                // end of 10:00 becomes 09:59:59.999 the following day.
                Calendar c = Calendar.getInstance(Locale.KOREA);
                c.setTime(dateFormat.parse(endDateString));
                c.add(Calendar.DAY_OF_MONTH, 1);
                c.add(Calendar.MILLISECOND, -1);
                endDate = c.getTime();

            } catch (ParseException e) {
                Log.d(TAG, "enddate dateformat parse error",e);
            }
        }

        return OZFUtils.isTodayDateBetweenFromDateToDate(startDate,endDate);
    }

}
