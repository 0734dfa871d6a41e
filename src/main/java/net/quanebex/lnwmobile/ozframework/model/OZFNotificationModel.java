/*
 * Manages notification history over the OZFTKInterface network layer: it lists, clears, removes
 * and sends notifications. Each request method builds an OZFLNWInterface with a function ID and an
 * ordered item list, then sends it with a fresh unique ID. It handles the reply in an asynchronous
 * callback that checks the ID, the error state and the echoed function ID before acting. List
 * replies fill mNotificationList, which the list getters read under that list's lock, and clear
 * and remove replies edit it in place. setPushServiceTokenDeviceIdentify must be called first,
 * because list and clear requests fail with InvalidInput while the token or device identify is
 * null.
 */
package net.quanebex.lnwmobile.ozframework.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import net.quanebex.lnwmobile.ozframework.common.OZFTKInterface;
import net.quanebex.lnwmobile.ozframework.common.OZFTKReceiverProcessor;
import net.quanebex.lnwmobile.ozframework.constant.OZFListSectionType;
import net.quanebex.lnwmobile.ozframework.constant.OZFModelErrorType;
import net.quanebex.lnwmobile.ozframework.data.OZFNotificationListData;
import net.quanebex.ozapi.OZFLNWInterface;
import net.quanebex.ozapi.OZFTwistedKnotStream;

/**
 * OZ Framework Notification Model
 */

public class OZFNotificationModel extends OZFListModel {
    private static final String TAG = OZFNotificationModel.class.getName();
    
    /**
     * Eagerly created singleton shared by every caller of sharedInstance.
     */
    private static final OZFNotificationModel instance = new OZFNotificationModel();
    public static OZFNotificationModel sharedInstance() {
        return instance;
    }

    /**
     * Shared network interface used for every request and reply check in this class.
     */
    private static final OZFTKInterface mNetwork = OZFTKInterface.sharedInstance();

    /**
     * Cached rows from the last list reply. Every read and write locks this list, because reply
     * callbacks and callers can touch it from different threads.
     */
    private final List<OZFNotificationListData> mNotificationList = new ArrayList<>();
    /**
     * ID of the latest list request; replies carrying any other ID are dropped in the list
     * callback.
     */
    private long mRequestListUniqueID = 0;

    private String mPushService;
    private String mPushToken;
    private String mDeviceIdentify;

    /**
     * Returns true once the request is handed to the network, and false when it is rejected up
     * front or sending throws. In each false case the delegates are also told the error. The rows
     * themselves arrive later through the list delegate callback.
     */
    @Override
    public boolean requestNextListOfSectionTypeAndRowCount(OZFListSectionType listSectionType, int rowCount) {
        // Only the Common section is served. mPushService is not checked, because the setter turns
        // a null service into "".
        if (listSectionType != OZFListSectionType.Common || mPushToken == null || mDeviceIdentify == null) {
            listModelDidReceiveDataOfSectionTypeWithErrorType(OZFListSectionType.Common, OZFModelErrorType.InvalidInput);
            return false;
        } else if (!mNetwork.isConnected()) {
            listModelDidReceiveDataOfSectionTypeWithErrorType(OZFListSectionType.Common, OZFModelErrorType.NetworkNotConnected);
            return false;
        }

        try {
            OZFLNWInterface ozflnwInterface = new OZFLNWInterface();
            ozflnwInterface.setFunctionID(OZFLNWInterface.OZFLNWInterfaceFunctionIDNotificationList);
            // Item order is part of the request: service first, then device identify.
            ozflnwInterface.setItemList(Arrays.asList(mPushService, mDeviceIdentify));

            // Recorded before sending, so the callback can tell this request's reply from an older
            // one.
            mRequestListUniqueID = mNetwork.getUniqueID();
            mNetwork.send(ozflnwInterface, mRequestListUniqueID, 0x901, new OZFTKInterface.OZFTKInterfaceDelegate() {
                @Override
                public void receiveCompleted(OZFTwistedKnotStream operatingStream) {
                    // A stale or timed-out reply returns without notifying any delegate, so the
                    // caller hears nothing for it.
                    if (!mNetwork.checkReceiverUniqueID(mRequestListUniqueID, operatingStream)) {
                        Log.w(TAG, "REQUEST LIST :: Receiver Unique ID is Old Request or Timeout");
                        return;
                    } else if (OZFTKReceiverProcessor.isErrorOfTKReceiver(operatingStream)) {
                        Log.w(TAG, "REQUEST LIST :: Receiver result error ");
                        listModelDidReceiveDataOfSectionTypeWithErrorType(OZFListSectionType.Common, OZFModelErrorType.Undefined);
                        return;
                    } else {
                        OZFLNWInterface ozflnwInterface = (OZFLNWInterface)OZFTKReceiverProcessor.getResponseFromTKReceiver(operatingStream);
                        // The reply must echo the list function ID, or it is treated as an error.
                        if (ozflnwInterface.getFunctinoID() != OZFLNWInterface.OZFLNWInterfaceFunctionIDNotificationList) {
                            Log.w(TAG, "REQUEST LIST :: Receiver Function ID is NOT SAME");
                            listModelDidReceiveDataOfSectionTypeWithErrorType(OZFListSectionType.Common, OZFModelErrorType.Undefined);
                            return;
                        }

                        // The list is cleared before filling, so each reply replaces the cached
                        // rows rather than appending to them.
                        synchronized (mNotificationList) {
                            mNotificationList.clear();

                            if (ozflnwInterface.getItemList() != null && ozflnwInterface.getItemList().size() > 0) {
                                int i = 0;
                                for (String temp : ozflnwInterface.getItemList()) {
                                    // Row numbers count down from the item count. With 3 items,
                                    // i++ yields 0, 1, 2, so the rows are numbered 3, 2, 1. Items
                                    // for which the factory returns null are skipped, which can
                                    // leave gaps in the numbering.
                                    OZFNotificationListData data = OZFNotificationListData.createInstanceWithRowNumberAndResultRow(ozflnwInterface.getItemList().size() - i++, temp);
                                    if (data != null) {
                                        mNotificationList.add(data);
                                    }
                                }
                            }
                        }
                        Log.d(TAG, "list="+mNotificationList.size());
                        // None is reported even when the reply held no items and the list is now
                        // empty.
                        listModelDidReceiveDataOfSectionTypeWithErrorType(OZFListSectionType.Common, OZFModelErrorType.None);
                    }
                }
            });
        } catch (Exception e) {
            Log.w(TAG, "Network Request Error", e);
            listModelDidReceiveDataOfSectionTypeWithErrorType(OZFListSectionType.Common, OZFModelErrorType.Undefined);
            return false;
        }

        return true;
    }

    /**
     * The section type is ignored; the count is always of the single cached list.
     */
    @Override
    public int getListDataCountOfSectionType(OZFListSectionType listSectionType) {
        synchronized (mNotificationList) {
            return mNotificationList.size();
        }
    }

    @Override
    public OZFNotificationListData getListDataOfSectionTypeDataIndex(OZFListSectionType listSectionType, int index) {
        synchronized (mNotificationList) {
            // Returns null for any section other than Common or for an index past the end.
            return (mNotificationList.size() > index && listSectionType == OZFListSectionType.Common) ? mNotificationList.get(index) : null;
        }
    }

    @Override
    public void resetListDataAndRequest() {
        synchronized (mNotificationList) {
            mNotificationList.clear();
            mRequestListUniqueID = 0;
        }
    }

    @Override
    public void removeListDataAllOfSectionType(OZFListSectionType listSectionType) {
        synchronized (mNotificationList) {
            mNotificationList.clear();
        }
    }

    @Override
    public void removeListDataOfSectionTypeFromIndexRowCount(OZFListSectionType listSectionType, int index, int rowCount) {
        throw new UnsupportedOperationException("substitute to requestRemoveAllDevice");
    }

    /**
     * Asks the server to clear history for this device, or for every device when allDevice is
     * true. On success the local list is emptied and the list delegate callback gets None. This
     * method returns nothing, so errors reach callers only through that callback.
     */
    public void requestClearHistoryIsAllDevice(boolean allDevice) {
        if (mPushToken == null || mDeviceIdentify == null) {
            listModelDidReceiveDataOfSectionTypeWithErrorType(OZFListSectionType.Common, OZFModelErrorType.InvalidInput);
        } else if (!mNetwork.isConnected()) {
            listModelDidReceiveDataOfSectionTypeWithErrorType(OZFListSectionType.Common, OZFModelErrorType.NetworkNotConnected);
        } else {
            try {
                OZFLNWInterface ozflnwInterface = new OZFLNWInterface();
                ozflnwInterface.setFunctionID(OZFLNWInterface.OZFLNWInterfaceFunctionIDNotificationClear);
                // The first item is the literal "YES" or "NO", followed by service and device
                // identify.
                ozflnwInterface.setItemList(Arrays.asList(allDevice?"YES":"NO", mPushService, mDeviceIdentify));

                mNetwork.send(ozflnwInterface, mNetwork.getUniqueID(), 0x901, new OZFTKInterface.OZFTKInterfaceDelegate() {
                    @Override
                    public void receiveCompleted(OZFTwistedKnotStream operatingStream) {
                        // Unlike list replies, this one is checked with checkSentUniqueID on the
                        // reply's own ID rather than against a stored field.
                        if (!mNetwork.checkSentUniqueID(operatingStream.getUniqueID())) {
                            Log.w(TAG, "REQUEST CLEAR :: Receiver Unique ID is Old Request or Timeout");
                            return;
                        } else if (OZFTKReceiverProcessor.isErrorOfTKReceiver(operatingStream)) {
                            Log.w(TAG, "REQUEST CLEAR :: Receiver result error ");
                            listModelDidReceiveDataOfSectionTypeWithErrorType(OZFListSectionType.Common, OZFModelErrorType.Undefined);
                            return;
                        } else {
                            OZFLNWInterface ozflnwInterface = (OZFLNWInterface)OZFTKReceiverProcessor.getResponseFromTKReceiver(operatingStream);
                            if (ozflnwInterface.getFunctinoID() != OZFLNWInterface.OZFLNWInterfaceFunctionIDNotificationClear) {
                                Log.w(TAG, "REQUEST CLEAR :: Receiver Function ID is NOT SAME");
                                listModelDidReceiveDataOfSectionTypeWithErrorType(OZFListSectionType.Common, OZFModelErrorType.Undefined);
                                return;
                            }

                            // The server confirmed the clear, so the cached rows are dropped to
                            // match.
                            synchronized (mNotificationList) {
                                mNotificationList.clear();
                            }
                            listModelDidReceiveDataOfSectionTypeWithErrorType(OZFListSectionType.Common, OZFModelErrorType.None);
                        }
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
                listModelDidReceiveDataOfSectionTypeWithErrorType(OZFListSectionType.Common, OZFModelErrorType.Undefined);
            }
        }
    }

    /**
     * Sends a notification built from the five given strings, in the order shown. No connection or
     * token check runs before sending, and the result is reported only through notifySend.
     */
    public void requestSendWithReceiverNicknameInfoCodeDataCodeValue(final String receiver, final String nickName, final String infoCode, final String dataCode, final String value) {
        try {
            OZFLNWInterface ozflnwInterface = new OZFLNWInterface();
            ozflnwInterface.setFunctionID(OZFLNWInterface.OZFLNWInterfaceFunctionIDNotificationSend);
            ozflnwInterface.setItemList(Arrays.asList(receiver, nickName, infoCode, dataCode, value));

            mNetwork.send(ozflnwInterface, mNetwork.getUniqueID(), 0x901, new OZFTKInterface.OZFTKInterfaceDelegate() {
                @Override
                public void receiveCompleted(OZFTwistedKnotStream operatingStream) {
                    if (!mNetwork.checkSentUniqueID(operatingStream.getUniqueID())) {
                        Log.w(TAG, "REQUEST SEND :: Receiver Unique ID is Old Request or Timeout");
                        return;
                    } else if (OZFTKReceiverProcessor.isErrorOfTKReceiver(operatingStream)) {
                        Log.w(TAG, "REQUEST SEND :: Receiver result error ");
                        notifySend(OZFModelErrorType.Undefined);
                        return;
                    } else {
                        OZFLNWInterface ozflnwInterface = (OZFLNWInterface)OZFTKReceiverProcessor.getResponseFromTKReceiver(operatingStream);
                        if (ozflnwInterface.getFunctinoID() != OZFLNWInterface.OZFLNWInterfaceFunctionIDNotificationSend) {
                            Log.w(TAG, "REQUEST SEND :: Receiver Function ID is NOT SAME");
                            notifySend(OZFModelErrorType.Undefined);
                            return;
                        }

                        notifySend(OZFModelErrorType.None);
                    }
                }
            });

        } catch (Exception e) {
            Log.w(TAG, "Network Request Error", e);
            notifySend(OZFModelErrorType.Undefined);
        }
    }

    /**
     * Reports a send result to each OZFNotificationModelDelegate; other delegate types are only
     * logged.
     */
    private void notifySend(OZFModelErrorType errorType) {
        for (OZFModelDelegate delegate : getDelegates()) {
            if (delegate instanceof OZFNotificationModelDelegate) {
                ((OZFNotificationModelDelegate) delegate).notificationModelDidReceiveSendWithErrorType(OZFNotificationModel.this, errorType);
            } else {
                Log.w(TAG, "Wrong Delegate");
            }
        }
    }

    /**
     * A null service is stored as "". The token and device identify are kept as given, so a null
     * here makes list and clear requests fail with InvalidInput.
     */
    public void setPushServiceTokenDeviceIdentify(String pushService, String pushToken, String deviceIdentify) {
        mPushService = (pushService==null)?"":pushService;
        mPushToken = pushToken;
        mDeviceIdentify = deviceIdentify;
    }

    /**
     * Only OZFNotificationModelDelegate instances receive this callback. The cast to
     * OZFListModelDelegate holds because that interface extends it.
     */
    private void listModelDidReceiveDataOfSectionTypeWithErrorType(OZFListSectionType section, OZFModelErrorType errorType) {
        for (OZFModelDelegate delegate : getDelegates()) {
            if (delegate instanceof OZFNotificationModelDelegate) {
                ((OZFListModelDelegate) delegate).listModelDidReceiveDataOfSectionTypeWithErrorType(OZFNotificationModel.this, section, errorType);
            } else {
                Log.w(TAG, "Wrong Delegate");
            }
        }
    }

    /**
     * Removes the server entries matching code and value for this device, or for all devices. Only
     * the network connection is checked before sending, so a null service or device identify goes
     * into the item list as is.
     */
    public void requestRemoveOfCodeValueIsAllDevice(final String code, final String value, boolean allDevice) {
        if (!mNetwork.isConnected()) {
            notifyRemove(OZFModelErrorType.NetworkNotConnected, code, value);
            return;
        }

        try {
            OZFLNWInterface ozflnwInterface = new OZFLNWInterface();
            ozflnwInterface.setFunctionID(OZFLNWInterface.OZFLNWInterfaceFunctionIDNotificationRemove);
            ozflnwInterface.setItemList(Arrays.asList(allDevice?"YES":"NO", mPushService, mDeviceIdentify, code, value));

            mNetwork.send(ozflnwInterface, mNetwork.getUniqueID(), 0x901, new OZFTKInterface.OZFTKInterfaceDelegate() {
                @Override
                public void receiveCompleted(OZFTwistedKnotStream operatingStream) {
                    if (!mNetwork.checkSentUniqueID(operatingStream.getUniqueID())) {
                        Log.w(TAG, "REQUEST REMOVE :: Receiver Unique ID is Old Request or Timeout");
                        return;
                    } else if (OZFTKReceiverProcessor.isErrorOfTKReceiver(operatingStream)) {
                        Log.w(TAG, "REQUEST REMOVE :: Receiver result error ");
                        notifyRemove(OZFModelErrorType.Undefined, code, value);
                        return;
                    } else {
                        OZFLNWInterface ozflnwInterface = (OZFLNWInterface)OZFTKReceiverProcessor.getResponseFromTKReceiver(operatingStream);
                        if (ozflnwInterface.getFunctinoID() != OZFLNWInterface.OZFLNWInterfaceFunctionIDNotificationRemove) {
                            Log.w(TAG, "REQUEST REMOVE :: Receiver Function ID is NOT SAME");
                            notifyRemove(OZFModelErrorType.Undefined, code, value);
                            return;
                        }

                        // Deletes every cached row whose code and value both match, not just the
                        // first one. The iterator's remove keeps the loop valid while the list
                        // shrinks.
                        synchronized (mNotificationList) {
                            for (Iterator<OZFNotificationListData> iter = mNotificationList.iterator(); iter.hasNext(); ) {
                                OZFNotificationListData data = iter.next();
                                if (data.getCode().equals(code) && data.getValue().equals(value)) {
                                    iter.remove();
                                }
                            }
                        }

                        // The code and value are passed back so a delegate can tell which removal
                        // finished.
                        notifyRemove(OZFModelErrorType.None, code, value);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            notifyRemove(OZFModelErrorType.Undefined, code, value);
        }
    }

    /**
     * Reports a remove result with its code and value to each OZFNotificationModelDelegate; other
     * delegate types are only logged.
     */
    private void notifyRemove(OZFModelErrorType errorType, String code, String value) {
        for (OZFModelDelegate delegate : getDelegates()) {
            if (delegate instanceof OZFNotificationModelDelegate) {
                ((OZFNotificationModelDelegate)delegate).notificationModelDidReceiveRemoveWithCodeValueErrorType(OZFNotificationModel.this, code, value, errorType);
            } else {
                Log.w(TAG, "Wrong Delegate");
            }
        }
    }

    @Override
    public void destroy() {

    }
}
