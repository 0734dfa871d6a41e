/*
 * Acts as the app's shared model for account data held on the server. Each public request method
 * builds either a query dimension or a function-ID interface, tags it with a fresh unique ID from
 * the shared network interface, sends it, and handles the reply in an anonymous callback. Each
 * callback first drops stale replies, then checks for a receiver error, then parses the reply and
 * stores results in fields that the getters expose. Most flows end by telling each registered
 * user-information delegate the outcome, and the stored values change only on a successful reply.
 */
package net.quanebex.lnwmobile.ozframework.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.quanebex.lnwmobile.ozframework.common.OZFTKInterface;
import net.quanebex.lnwmobile.ozframework.common.OZFTKReceiverProcessor;
import net.quanebex.lnwmobile.ozframework.constant.OZFModelErrorType;
import net.quanebex.lnwmobile.ozframework.data.OZFUserData;
import net.quanebex.ozapi.OZFDimension;
import net.quanebex.ozapi.OZFLNWInterface;
import net.quanebex.ozapi.OZFTwistedKnotStream;

import org.json.JSONArray;

/**
 * Inherits from OZFModel, whose getDelegates supplies the listeners that every notify method here
 * walks.
 */
public class OZFUserInformationModel extends OZFModel {
    /**
     * Only logs; stored user data, codes and flags keep their values after this call.
     */
    @Override
    public void destroy() {
        Log.i(TAG, "destroy");
    }

    private static final String TAG = "OZFUserInformationModel";
    // Singleton
    private static final OZFUserInformationModel instance = new OZFUserInformationModel();

    /**
     * One network interface shared by the class: every request draws its unique ID from it, sends
     * through it and checks replies with it.
     */
    private static final OZFTKInterface mNetwork = OZFTKInterface.sharedInstance();

    /**
     * Returns the eagerly built static instance and logs each call.
     */
    public static OZFUserInformationModel sharedInstance() {
        Log.i(TAG, "sharedInstance");
        return instance;
    }

    // REQUEST USER DATA
    private long mRequestUserDataUnqiueID;
    /**
     * Stays null until a user-data reply arrives with a non-empty table; a later failed request
     * leaves the previous value in place.
     */
    private OZFUserData mUserData = null;

    // REQUEST AUTHENTICATION CODE
    private long mRequestSMSUnqiueID;
    /**
     * Holds the first item of the latest successful email or SMS code reply, and is not cleared
     * when a later request fails.
     */
    private String mAuthenticationCode = null;

    // REQUEST EMAIL INFORMATION
    // REQUEST USABLE NICKNAME
    private long mRequestEmailUniqueID;
    /**
     * The nickname and email flags below are set only by their own successful replies and keep old
     * values otherwise.
     */
    private long mRequestNicknameUniqueID;
    private boolean mIsUsableNickname = false;
    private boolean mIsWebUserNickname = false;
    private boolean mIsWebUserEmail = false;
    /**
     * Starts as an empty string and goes back to "" when the email lookup returns no rows.
     */
    private String mNicknameByEmail = "";

    // REQUEST USER ACTIVATE
    private long mRequestUserActivate;

    // REQUEST UPDATE DEVICE
    private long mRequestUpdateDeviceUniqueID;

    // REQUEST CLEAR HISTORY
    private long mRequestClearUserLocationHistoryUniqueID;


    /**
     * Sends a query with no parameters and reports the outcome through
     * notifyClearUserLocationHistory.
     */
    public void requestClearUserLocationHistory() {

        Log.d(TAG, "requestClearUserLocationHistory");
        try {
            List<List<String>> newTable = new ArrayList<>();
            // The query table always carries one row holding a single empty string, even though
            // this query takes no input.
            newTable.add(new ArrayList<>(Arrays.asList("")));
            OZFDimension newDimension = new OZFDimension();
            newDimension.setQueryID("LNWMOBI1DST010");
            newDimension.setTable(newTable);


            // The ID is kept in a field so the callback can compare the reply with the most recent
            // clear request.
            mRequestClearUserLocationHistoryUniqueID = mNetwork.getUniqueID();

            // 2305L is passed unchanged by every request in this class.
            mNetwork.send(newDimension,
                    mRequestClearUserLocationHistoryUniqueID,
                    2305L,
                    new OZFTKInterface.OZFTKInterfaceDelegate() {
                        @Override
                        public void receiveCompleted(OZFTwistedKnotStream data) {
                            // A stale or timed-out reply returns without notifying, so no result
                            // at all is reported for that request.
                            if (!mNetwork.checkReceiverUniqueID(mRequestClearUserLocationHistoryUniqueID, data)) {
                                Log.w(TAG, "REQUEST CLEAR HISTORY :: Receiver Unique ID is Old Request or Timeout");
                                return;
                            }
                            // Response Validation Check
                            if (OZFTKReceiverProcessor.isErrorOfTKReceiver(data)) {
                                Log.w(TAG, "REQUEST CLEAR HISTORY :: Receiver result error");
                                notifyClearUserLocationHistory(OZFModelErrorType.Undefined);
                                return;
                            }

                            // Result Parsing
                            OZFDimension response = (OZFDimension) OZFTKReceiverProcessor.getResponseFromTKReceiver(data);
                            notifyClearUserLocationHistory(OZFModelErrorType.None);
                        }
                    }
            );
        } catch (Exception e) {
            Log.w(TAG, "Network Request Error", e);
            notifyClearUserLocationHistory(OZFModelErrorType.Undefined);
        }
    }

    private void notifyClearUserLocationHistory(OZFModelErrorType errorType) {
    }

    // Request User Data
    private void notifyUserData(OZFModelErrorType errorType) {
        // Walks every delegate from the base model, skips any that does not implement the
        // user-information delegate, and passes this model and the error type to the rest.
        for(OZFModelDelegate delegate : getDelegates()){
            if(!(delegate instanceof OZFUserInformationModelDelegate)){
                Log.w(TAG, "Wrong Delegate");
                continue;
            }
            ((OZFUserInformationModelDelegate)delegate).userInformationModelDidReceiveUserDataWithErrorType(this,errorType);
        }
    }

    /**
     * Fetches the signed-in user's record with a parameterless query; on success mUserData is
     * replaced before the delegates are told None.
     */
    public void requestUserData() {

        try {
            List<List<String>> newTable = new ArrayList<>();
            // One row with one empty cell, the same placeholder table used by the clear-history
            // query.
            newTable.add(new ArrayList<>(Arrays.asList("")));
            OZFDimension newDimension = new OZFDimension();
            newDimension.setQueryID("LNWMOBI1SST010");
            newDimension.setTable(newTable);


            // Overwritten by each call, so if requestUserData runs twice, the callback of the
            // first request checks its reply against the second request's ID.
            mRequestUserDataUnqiueID = mNetwork.getUniqueID();

            mNetwork.send(newDimension,
                    mRequestUserDataUnqiueID,
                    2305L,
                    new OZFTKInterface.OZFTKInterfaceDelegate() {
                        @Override
                        public void receiveCompleted(OZFTwistedKnotStream data) {
                            if (!mNetwork.checkReceiverUniqueID(mRequestUserDataUnqiueID, data)) {
                                Log.w(TAG, "REQUEST USER DATA :: Receiver Unique ID is Old Request or Timeout");
                                return;
                            }
                            // Response Validation Check
                            if (OZFTKReceiverProcessor.isErrorOfTKReceiver(data)) {
                                Log.w(TAG, "REQUEST USER DATA :: Receiver result error");
                                notifyUserData(OZFModelErrorType.Undefined);
                                return;
                            }

                            // Result Parsing
                            List<List<String>> table = ((OZFDimension) OZFTKReceiverProcessor.getResponseFromTKReceiver(data)).getTable();
                            // A missing or empty table is reported as Undefined and leaves
                            // mUserData unchanged.
                            if (table == null || table.size() == 0) {
                                Log.w(TAG, "REQUEST USER DATA :: no result");
                                notifyUserData(OZFModelErrorType.Undefined);
                                return;
                            }
                            // Only the first row is used; it is turned into a String array and
                            // handed to OZFUserData to build the record.
                            mUserData = OZFUserData.createInstanceWithResultRow((String[]) table.get(0).toArray(new String[table.size()]));
                            notifyUserData(OZFModelErrorType.None);
                        }
                    }
            );
        } catch (Exception e) {
            // Any exception thrown while building or sending the request is reported at once as
            // Undefined, from the calling thread.
            Log.w(TAG, "Network Request Error", e);
            notifyUserData(OZFModelErrorType.Undefined);
        }

    }

    /**
     * Returns null before the first successful request, and the last good record after any
     * failures.
     */
    public OZFUserData getUserData() {
        return mUserData;
    }


    // REQUEST AUTHENTICATION CODE
    private void notifyAuthenticationCode(OZFModelErrorType errorType) {
        // Same delegate walk as notifyUserData, and both code requests, email and SMS, report
        // through it.
        for(OZFModelDelegate delegate : getDelegates()){
            if(!(delegate instanceof OZFUserInformationModelDelegate)){
                Log.w(TAG, "Wrong Delegate");
                continue;
            }
            ((OZFUserInformationModelDelegate)delegate).userInformationModelDidReceiveAuthenticationCodeWithError(this,errorType);
        }
    }

    /**
     * Asks the server to send a code by email; the name and language are sent as items in that
     * order.
     */
    public void requestSendAuthenticationCodeToEmailLanguageCode(String name, String language) {

        try {
            OZFLNWInterface newInterface = new OZFLNWInterface();
            newInterface.setFunctionID(OZFLNWInterface.OZFLNWInterfaceFunctionIDEmailAuthCodeRequest);
            newInterface.setItemList(Arrays.asList(new String[]{name, language}));

            // This ID field is shared with the SMS request, so starting either request makes any
            // pending reply to the other fail the unique-ID check.
            mRequestSMSUnqiueID = mNetwork.getUniqueID();

            mNetwork.send(newInterface,
                    mRequestSMSUnqiueID,
                    2305L,
                    new OZFTKInterface.OZFTKInterfaceDelegate() {
                        @Override
                        public void receiveCompleted(OZFTwistedKnotStream data) {
                            if (!mNetwork.checkReceiverUniqueID(mRequestSMSUnqiueID, data)) {
                                Log.w(TAG, "REQUEST AUTHENTICATION CODE :: Receiver Unique ID is Old Request or Timeout");
                                return;
                            }
                            // Response Validation Check
                            if (OZFTKReceiverProcessor.isErrorOfTKReceiver(data)) {
                                Log.w(TAG, "REQUEST AUTHENTICATION CODE :: Receiver result error");
                                notifyAuthenticationCode(OZFModelErrorType.Undefined);
                                return;
                            }

                            // Result Parsing
                            OZFLNWInterface response = (OZFLNWInterface) OZFTKReceiverProcessor.getResponseFromTKReceiver(data);

                            // The reply must carry the same function ID that was sent; a mismatch
                            // is reported as Undefined.
                            if (response.getFunctinoID() != OZFLNWInterface.OZFLNWInterfaceFunctionIDEmailAuthCodeRequest) {
                                Log.w(TAG, "REQUEST AUTHENTICATION CODE :: Receiver Function ID is NOT SAME");
                                notifyAuthenticationCode(OZFModelErrorType.Undefined);
                                return;
                            }

                            // Result Parsing
                            List<String> items = response.getItemList();
                            // A null or empty item list counts as an error; otherwise the first
                            // item becomes the stored code.
                            if (items == null || items.size() == 0) {
                                Log.w(TAG, "REQUEST AUTHENTICATION CODE :: no result");
                                notifyAuthenticationCode(OZFModelErrorType.Undefined);
                                return;
                            }
                            mAuthenticationCode = items.get(0);
                            notifyAuthenticationCode(OZFModelErrorType.None);
                        }
                    }
            );
        } catch (Exception e) {
            Log.w(TAG, "Network Request Error", e);
            notifyAuthenticationCode(OZFModelErrorType.Undefined);
        }
    }


    /**
     * Same flow as the email variant, but uses the SMS function ID and sends the phone number and
     * language, in that order.
     */
    public void requestSendAuthenticationCodeToPhoneNumberLanguageCode(String phoneNumber, String language) {

        try {
            OZFLNWInterface newInterface = new OZFLNWInterface();
            newInterface.setFunctionID(OZFLNWInterface.OZFLNWInterfaceFunctionIDSMSAuthCodeRequest);
            newInterface.setItemList(Arrays.asList(new String[]{phoneNumber, language}));

            mRequestSMSUnqiueID = mNetwork.getUniqueID();

            mNetwork.send(newInterface,
                    mRequestSMSUnqiueID,
                    2305L,
                    new OZFTKInterface.OZFTKInterfaceDelegate() {
                        @Override
                        public void receiveCompleted(OZFTwistedKnotStream data) {
                            if (!mNetwork.checkReceiverUniqueID(mRequestSMSUnqiueID, data)) {
                                Log.w(TAG, "REQUEST AUTHENTICATION CODE :: Receiver Unique ID is Old Request or Timeout");
                                return;
                            }
                            // Response Validation Check
                            if (OZFTKReceiverProcessor.isErrorOfTKReceiver(data)) {
                                Log.w(TAG, "REQUEST AUTHENTICATION CODE :: Receiver result error");
                                notifyAuthenticationCode(OZFModelErrorType.Undefined);
                                return;
                            }

                            // Result Parsing
                            OZFLNWInterface response = (OZFLNWInterface) OZFTKReceiverProcessor.getResponseFromTKReceiver(data);

                            // Checked against the SMS function ID, so a reply to an email request
                            // is rejected here.
                            if (response.getFunctinoID() != OZFLNWInterface.OZFLNWInterfaceFunctionIDSMSAuthCodeRequest) {
                                Log.w(TAG, "REQUEST AUTHENTICATION CODE :: Receiver Function ID is NOT SAME");
                                notifyAuthenticationCode(OZFModelErrorType.Undefined);
                                return;
                            }

                            // Result Parsing
                            List<String> items = response.getItemList();
                            if (items == null || items.size() == 0) {
                                Log.w(TAG, "REQUEST AUTHENTICATION CODE :: no result");
                                notifyAuthenticationCode(OZFModelErrorType.Undefined);
                                return;
                            }
                            mAuthenticationCode = items.get(0);
                            notifyAuthenticationCode(OZFModelErrorType.None);
                        }
                    }
            );
        } catch (Exception e) {
            Log.w(TAG, "Network Request Error", e);
            notifyAuthenticationCode(OZFModelErrorType.Undefined);
        }
    }

    /**
     * Returns null until a code request succeeds.
     */
    public String getAuthenticationCode() {
        return mAuthenticationCode;
    }

    // REQUEST EMAIL INFORMATION
    private void notifyUsableEmail(OZFModelErrorType errorType) {
        // Reports email lookups; every successful reply is reported as None, whether or not the
        // email was found.
        for(OZFModelDelegate delegate : getDelegates()){
            if(!(delegate instanceof OZFUserInformationModelDelegate)){
                Log.w(TAG, "Wrong Delegate");
                continue;
            }
            ((OZFUserInformationModelDelegate)delegate).userInformationModelDidReceiveEmailInformationWithErrorType(this,errorType);
        }
    }

    /**
     * Looks up an email with a query whose table is one row holding only the email.
     */
    public void requestEmailInformation(String email) {

        try {
            List<List<String>> newTable = new ArrayList<>();
            newTable.add(new ArrayList<>(Arrays.asList(email)));
            OZFDimension newDimension = new OZFDimension();
            newDimension.setQueryID("LNWMOBI0SST002");
            newDimension.setTable(newTable);




            mRequestEmailUniqueID = mNetwork.getUniqueID();

            mNetwork.send(newDimension,
                    mRequestEmailUniqueID,
                    2305L,
                    new OZFTKInterface.OZFTKInterfaceDelegate() {
                        @Override
                        public void receiveCompleted(OZFTwistedKnotStream data) {
                            if (!mNetwork.checkReceiverUniqueID(mRequestEmailUniqueID, data)) {
                                Log.w(TAG, "REQUEST USABLE EMAIL :: Receiver Unique ID is Old Request or Timeout");
                                return;
                            }
                            // Response Validation Check
                            if (OZFTKReceiverProcessor.isErrorOfTKReceiver(data)) {
                                Log.w(TAG, "REQUEST USABLE EMAIL :: Receiver result error");
                                notifyUsableEmail(OZFModelErrorType.Undefined);
                                return;
                            }

                            // Result Parsing
                            OZFDimension response = (OZFDimension) OZFTKReceiverProcessor.getResponseFromTKReceiver(data);
                            List<List<String>> table = response.getTable();
                            // No rows is not an error: the email is treated as unknown, so the
                            // web-user flag is false and the nickname is empty.
                            if (table == null || table.size() == 0) {
                                mIsWebUserEmail = false;
                                mNicknameByEmail = "";
                            } else {
                                // The first cell "0" marks a web user and the second cell is the
                                // nickname; for a row of "0" and "kim", isWebUserEmail is true and
                                // getNicknameByEmail returns "kim".
                                mIsWebUserEmail = table.get(0).get(0).equals("0");
                                mNicknameByEmail = table.get(0).get(1);
                            }
                            notifyUsableEmail(OZFModelErrorType.None);
                        }
                    }
            );
        } catch (Exception e) {
            Log.w(TAG, "Network Request Error", e);
            notifyUsableEmail(OZFModelErrorType.Undefined);
        }
    }

    /**
     * Reflects the latest successful email lookup, and is false before any.
     */
    public boolean isWebUserEmail() {
        return mIsWebUserEmail;
    }

    public String getNicknameByEmail() {
        return mNicknameByEmail;
    }

    // REQUEST USABLE NICKNAME
    private void notifyReceiveUsableNicknameCode(OZFModelErrorType errorType) {
        // Reports nickname checks, including the blocked-word case.
        for(OZFModelDelegate delegate : getDelegates()){
            if(!(delegate instanceof OZFUserInformationModelDelegate)){
                Log.w(TAG, "Wrong Delegate");
                continue;
            }
            ((OZFUserInformationModelDelegate)delegate).userInformationModelDidReceiveUsableNicknameCodeWithError(this,errorType);
        }
    }

    /**
     * Checks a nickname with a one-row, one-cell query table holding the nickname.
     */
    public void requestUsableNickname(String nickname) {

        try {

            List<List<String>> newTable = new ArrayList<>();
            newTable.add(new ArrayList<>(Arrays.asList(nickname)));
            OZFDimension newDimension = new OZFDimension();
            newDimension.setQueryID("LNWMOBI0SST001");
            newDimension.setTable(newTable);


            mRequestNicknameUniqueID = mNetwork.getUniqueID();

            mNetwork.send(newDimension,
                    mRequestNicknameUniqueID,
                    2305L,
                    new OZFTKInterface.OZFTKInterfaceDelegate() {
                        @Override
                        public void receiveCompleted(OZFTwistedKnotStream data) {
                            if (!mNetwork.checkReceiverUniqueID(mRequestNicknameUniqueID, data)) {
                                Log.w(TAG, "REQUEST USABLE NICKNAME :: Receiver Unique ID is Old Request or Timeout");
                                return;
                            }

                            // Error Parsing
                            OZFDimension response = (OZFDimension) OZFTKReceiverProcessor.getResponseFromTKReceiver(data);

                            // Response Validation Check
                            if (OZFTKReceiverProcessor.isErrorOfTKReceiver(data)) {
                                // Error code 31 becomes FoundBlockWord, and any other error stays
                                // Undefined.
                                OZFModelErrorType errorType = OZFModelErrorType.Undefined;
                                // 31: nickname contains a blocked word
                                if(response.getErrorCode() == 31)
                                    errorType = OZFModelErrorType.FoundBlockWord;


                                Log.w(TAG, "REQUEST USABLE NICKNAME :: Receiver result error");
                                notifyReceiveUsableNicknameCode(errorType);
                                return;
                            }

                            // Result Parsing
                            List<List<String>> table = response.getTable();
                            // An empty table means no match was found, so the nickname is usable;
                            // a non-empty one means it is taken, and the first cell "0" marks its
                            // owner as a web user.
                            if (table == null || table.size() == 0) {
                                mIsUsableNickname = true;
                                mIsWebUserNickname = false;
                            } else {
                                mIsUsableNickname = false;
                                mIsWebUserNickname = table.get(0).get(0).equals("0");
                            }

                            notifyReceiveUsableNicknameCode(OZFModelErrorType.None);
                        }
                    }
            );


        } catch (Exception e) {
            Log.w(TAG, "Network Request Error", e);
            notifyReceiveUsableNicknameCode(OZFModelErrorType.Undefined);
        }

    }

    /**
     * True only after the latest successful check found no matching rows.
     */
    public boolean isUsableNickname() {
        return mIsUsableNickname;
    }

    /**
     * Meaningful only when isUsableNickname is false; it reads the first cell of the match.
     */
    public boolean isWebUserNickname() {
        return mIsWebUserNickname;
    }

    // REQUEST USER ACTIVATE
    private void notifyReceiveUserActivate(OZFModelErrorType errorType) {
        // Reports activation outcomes, including the wrong sign-in case.
        for(OZFModelDelegate delegate : getDelegates()){
            if(!(delegate instanceof OZFUserInformationModelDelegate)){
                Log.w(TAG, "Wrong Delegate");
                continue;
            }
            ((OZFUserInformationModelDelegate)delegate).userInformationModelDidReceiveUserActivateWithError(this,errorType);
        }
    }

    /**
     * Sends seven items in a fixed order: the reactivate flag as "1" or "0", then nickname, PIN,
     * phone number, email, country code and language code.
     */
    public void requestUserActivateNicknamePINPhoneNumberEmailCountryCodeLanguageCodeIsReactivate(String nickname, String pin, String phoneNumber, String email, String countryCode, String languageCode, boolean isReactivate) {

        try {

            OZFLNWInterface newInterface = new OZFLNWInterface();
            newInterface.setFunctionID(OZFLNWInterface.OZFLNWInterfaceFunctionIDActivate);
            newInterface.setItemList(Arrays.asList(new String[]{
                    (isReactivate ? "1" : "0"),
                    nickname,
                    pin,
                    phoneNumber,
                    email,
                    countryCode,
                    languageCode
            }));



            // Only this field's current value passes the callback's ID check, so a second
            // activation makes the first one's reply stale.
            mRequestUserActivate = mNetwork.getUniqueID();

            mNetwork.send(newInterface,
                    mRequestUserActivate,
                    2305L,
                    new OZFTKInterface.OZFTKInterfaceDelegate() {
                        @Override
                        public void receiveCompleted(OZFTwistedKnotStream data) {
                            if (!mNetwork.checkReceiverUniqueID(mRequestUserActivate, data)) {
                                Log.w(TAG, "REQUEST USER ACTIVATE :: Receiver Unique ID is Old Request or Timeout");
                                return;
                            }

                            // Error Parsing
                            OZFLNWInterface response = (OZFLNWInterface) OZFTKReceiverProcessor.getResponseFromTKReceiver(data);

                            // Response Validation Check
                            if (OZFTKReceiverProcessor.isErrorOfTKReceiver(data)) {
                                // The sign-in error code is mapped to WrongSignInValue; any other
                                // error is Undefined.
                                OZFModelErrorType errorType = OZFModelErrorType.Undefined;
                                // wrong sign-in value
                                if (response.getErrorCode() == OZFLNWInterface.OZFLNWInterfaceErrorCodeSignin)
                                    errorType = OZFModelErrorType.WrongSignInValue;

                                Log.w(TAG, "REQUEST USER ACTIVATE :: Receiver result error");
                                notifyReceiveUserActivate(errorType);
                                return;
                            }

                            // Result Parsing
                            if (response.getFunctinoID() != OZFLNWInterface.OZFLNWInterfaceFunctionIDActivate) {
                                Log.w(TAG, "REQUEST USER ACTIVATE :: Receiver Function ID is NOT SAME");
                                notifyReceiveUserActivate(OZFModelErrorType.Undefined);
                                return;
                            }

                            // A successful activation stores nothing; delegates learn only the
                            // error type.
                            notifyReceiveUserActivate(OZFModelErrorType.None);
                        }
                    }
            );

        } catch (Exception e) {
            Log.w(TAG, "Network Request Error", e);
            notifyReceiveUserActivate(OZFModelErrorType.Undefined);
        }
    }

    // REQUEST UPDATE DEVICE
    private void notifyUpdateDevice(OZFModelErrorType errorType) {
    }

    /**
     * Registers the device for push messages, sending the flags as "YES" or "NO" strings rather
     * than the "1" and "0" used by activation.
     */
    public void requestUpdateDeviceIdentifyPushServiceTokenLanguageCodePermitPushCodesIsDoNotSendAtNightIsActivated(
            String identify,
            String pushServiceToken,
            String languageCode,
            String pushService,
            String[] permitPushCodes,
            boolean isDoNotSendAtNight,
            boolean isActivated) {

        Log.d(TAG, "requestUpdateDeviceIdentifyPushTokenLanguageCodePermitPushCodesIsDoNotSendAtNight");

        // Null Check
        identify = identify == null ? "" : identify;
        // The identifier and the language code become "" when null, but pushService is passed
        // through as given.
        languageCode = languageCode == null ? "" : languageCode;
        // A null or blank token returns before any request is built, and no notification is made.
        if (pushServiceToken == null || pushServiceToken.trim().isEmpty()) {
            return;
        }

        try {

            OZFLNWInterface newInterface = new OZFLNWInterface();

            // The permit codes are sent as one JSON array string; for codes "A" and "B" the item
            // is ["A","B"]. A null array throws inside the try and lands in the catch.
            JSONArray jsonArray = new JSONArray(Arrays.asList(permitPushCodes));
            String jsonArrayString = jsonArray.toString();

            newInterface.setFunctionID(OZFLNWInterface.OZFLNWInterfaceFunctionIDNotificationPermit);
            // Item order: activated flag, token, push service, identifier, language code, codes
            // JSON, night flag.
            newInterface.setItemList(Arrays.asList(new String[]{
                    (isActivated ? "YES" : "NO"),
                    pushServiceToken,
                    pushService,
                    identify,
                    languageCode,
                    jsonArrayString,
                    (isDoNotSendAtNight ? "YES" : "NO")
            }));


            mRequestUpdateDeviceUniqueID = mNetwork.getUniqueID();

            mNetwork.send(newInterface,
                    mRequestUpdateDeviceUniqueID,
                    2305L,
                    new OZFTKInterface.OZFTKInterfaceDelegate() {
                        @Override
                        public void receiveCompleted(OZFTwistedKnotStream data) {
                            if (!mNetwork.checkReceiverUniqueID(mRequestUpdateDeviceUniqueID, data)) {
                                Log.w(TAG, "REQUEST UPDATE DEVICE :: Receiver Unique ID is Old Request or Timeout");
                                return;
                            }

                            // Response Validation Check
                            if (OZFTKReceiverProcessor.isErrorOfTKReceiver(data)) {
                                Log.w(TAG, "REQUEST UPDATE DEVICE :: Receiver result error");
                                notifyUpdateDevice(OZFModelErrorType.Undefined);
                                return;
                            }

                            notifyUpdateDevice(OZFModelErrorType.None);
                        }
                    }
            );

        } catch (Exception e) {
            Log.w(TAG, "Network Request Error", e);
            notifyUpdateDevice(OZFModelErrorType.Undefined);
        }
    }

    /**
     * Sends the profile image's file name, path and MIME type, each null replaced with "", and
     * reports through notifyUpdateProfileImagePath.
     */
    public void requestUpdateProfileImagePathFileNameFileMimeType(String imagePath, String imagePathName, String imageMimeType) {

        Log.d(TAG, "requestUpdateProfileImagePathFileNameFileMimeType");
        try {
            OZFLNWInterface newInterface = new OZFLNWInterface();
            newInterface.setFunctionID(OZFLNWInterface.OZFLNWInterfaceFunctionIDProfileImageUpdate);
            // The file name is placed before the path, which is the reverse of the parameter
            // order.
            newInterface.setItemList(Arrays.asList(new String[]{
                    imagePathName == null ? "" : imagePathName,
                    imagePath == null ? "" : imagePath,
                    imageMimeType == null ? "" : imageMimeType
            }));

            Log.d(TAG, newInterface.getItemList().toString());
            // The unique ID is not kept in a field, so a new upload does not make earlier uploads'
            // replies stale.
            mNetwork.send(newInterface,
                    mNetwork.getUniqueID(),
                    2305L,
                    new OZFTKInterface.OZFTKInterfaceDelegate() {
                        @Override
                        public void receiveCompleted(OZFTwistedKnotStream data) {
                            Log.d(TAG, "REQUEST UPDATE PROFILE :: response");
                            // Validation uses the ID carried in the reply, tested with
                            // checkSentUniqueID rather than compared with one stored request ID.
                            if (!mNetwork.checkSentUniqueID(data.getUniqueID())) {
                                Log.w(TAG, "REQUEST UPDATE PROFILE :: Receiver Unique ID is Old Request or Timeout");
                                return;
                            }
                            // Response Validation Check
                            OZFLNWInterface response = (OZFLNWInterface) OZFTKReceiverProcessor.getResponseFromTKReceiver(data);
                            if (OZFTKReceiverProcessor.isErrorOfTKReceiver(data)) {
                                Log.w(TAG, "REQUEST UPDATE PROFILE :: Receiver result error");
                                notifyUpdateProfileImagePath(OZFModelErrorType.Undefined);
                                return;
                            }

                            // Result Parsing
                            if (response.getFunctinoID() != OZFLNWInterface.OZFLNWInterfaceFunctionIDProfileImageUpdate) {
                                Log.w(TAG, "REQUEST UPDATE PROFILE :: Receiver Function ID is NOT SAME");
                                notifyUpdateProfileImagePath(OZFModelErrorType.Undefined);
                                return;
                            }
                            notifyUpdateProfileImagePath(OZFModelErrorType.None);
                        }
                    }
            );
        } catch (Exception e) {
            Log.w(TAG, "Network Request Error", e);
            notifyUpdateProfileImagePath(OZFModelErrorType.Undefined);
        }
    }

    private void notifyUpdateProfileImagePath(OZFModelErrorType errorType) {
        // Tells each user-information delegate the result of the profile image update, and skips
        // others with a warning.
        for(OZFModelDelegate delegate : getDelegates()){
            if(!(delegate instanceof OZFUserInformationModelDelegate)){
                Log.w(TAG, "Wrong Delegate");
                continue;
            }
            ((OZFUserInformationModelDelegate)delegate).userInformationModelDidReceiveUpdateProfileImageWithErrorType(this, errorType);
        }
    }
}
