/*
 * Represents one notification list cell. At construction it looks up its row in the Common section
 * of the shared notification model by cell index and keeps that row. It exposes the row's fields
 * and can ask the model to remove the notification on all devices. It registers for the model's
 * remove replies and reports only those whose code and value match its own row. refreshData does
 * nothing, so the row is never looked up again after construction.
 */
package net.quanebex.lnwmobile.ozframework.viewmodel;

import android.text.TextUtils;
import android.util.Log;

import java.util.Date;

import net.quanebex.lnwmobile.ozframework.common.OZFModelManager;
import net.quanebex.lnwmobile.ozframework.constant.OZFListSectionType;
import net.quanebex.lnwmobile.ozframework.constant.OZFModelErrorType;
import net.quanebex.lnwmobile.ozframework.constant.OZFViewModelErrorCode;
import net.quanebex.lnwmobile.ozframework.data.OZFListIndexData;
import net.quanebex.lnwmobile.ozframework.data.OZFNotificationListData;
import net.quanebex.lnwmobile.ozframework.model.OZFListModel;
import net.quanebex.lnwmobile.ozframework.model.OZFNotificationModel;
import net.quanebex.lnwmobile.ozframework.model.OZFNotificationModelDelegate;

public class OZFNotificationListCellViewModel  extends OZFViewModel implements OZFNotificationModelDelegate {

    private static final String TAG = OZFNotificationListCellViewModel.class.getSimpleName();

    private static final OZFNotificationModel mNotificationModel  = OZFModelManager.sharedInstance().getNotificationModel();

    private OZFListIndexData mListIndexData;
    private OZFNotificationListData mListData;


    // LifeCycle

    public static OZFNotificationListCellViewModel createInstanceWithListIndexData(OZFListIndexData listIndexData) {
        return new OZFNotificationListCellViewModel(listIndexData);
    }

    /**
     * Null index data only logs a warning, leaving mListData null; every getter then returns null
     * and requestRemoveAllDevice reports Undefined.
     */
    private OZFNotificationListCellViewModel(OZFListIndexData listIndexData) {
        super();
        
        mNotificationModel.addDelegate(this);

        mListIndexData = listIndexData;
        if (mListIndexData == null) {
            Log.w(TAG, "ListIndexData is NULL");
        }
        else {
            // Only one section is supported: a higher section index is logged, but the row is
            // still read from the Common section by cell index.
            if (mListIndexData.sectionIndex > 0)
                Log.w(TAG, "Unsupported Section Index " + mListIndexData.sectionIndex);
            mListData = mNotificationModel.getListDataOfSectionTypeDataIndex(OZFListSectionType.Common, mListIndexData.cellIndex);

            if (mListData == null) {
                Log.w(TAG, "ListData is NULL");
                if (getDelegate() != null)
                    getDelegate().didUpdateViewModelWithErrorCode(this, OZFViewModelErrorCode.InvalidInput);
            }
        }
    }

    @Override
    public void refreshData() {

    }

    @Override
    public void destroyInstance() {
        mNotificationModel.removeDelegate(this);
        setDelegate(null);
    }

    // OZFNotificationModelDelegate
    @Override
    public void notificationModelDidReceiveSendWithErrorType(OZFNotificationModel notificationModel, OZFModelErrorType errType) {

    }

    @Override
    public void notificationModelDidReceiveRemoveWithCodeValueErrorType(OZFNotificationModel notificationModel, String code, String value, OZFModelErrorType errType) {
        // TextUtils.equals treats two nulls as equal. Example: removing code "A" with a null value
        // matches a row whose code is "A" and whose value is null.
        if (mListData != null && TextUtils.equals(code, mListData.getCode()) && TextUtils.equals(value, mListData.getValue())) {
            if (getDelegate() != null)
                getDelegate().didUpdateViewModelWithErrorCode(this, getErrorCodeByModelErrorType(errType));
        }
    }

    // OZFListModelDelegate
    @Override
    public void listModelDidReceiveDataOfSectionTypeWithErrorType(OZFListModel listModel, OZFListSectionType sectionType, OZFModelErrorType errType) {

    }

    // Method

    public String getMessage() {
        if (mListData == null)
            return null;
        return mListData.getMessage();
    }

    public Date getDate() {
        if (mListData == null)
            return null;
        return mListData.getDate();
    }

    public String getCode() {
        if (mListData == null)
            return null;
        return mListData.getCode();
    }

    public String getValue() {
        if (mListData == null)
            return null;
        return mListData.getValue();
    }

    /**
     * Without a row there is nothing to identify, so Undefined is reported and no request is sent.
     */
    public void requestRemoveAllDevice() {
        if (mListData == null) {
            Log.w(TAG, "Remove Fail :: listData is NULL");
            if (getDelegate() != null)
                getDelegate().didUpdateViewModelWithErrorCode(this, OZFViewModelErrorCode.Undefined);
            return;
        }
        // The outcome comes back through notificationModelDidReceiveRemoveWithCodeValueErrorType,
        // which matches on this same code and value.
        mNotificationModel.requestRemoveOfCodeValueIsAllDevice(mListData.getCode(), mListData.getValue(), true);
    }
}
