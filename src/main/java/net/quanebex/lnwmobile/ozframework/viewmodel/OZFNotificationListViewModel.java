/*
 * Presents the common-section notification list of the shared notification model to a view, and
 * passes list load results to the view-model delegate as error codes. Both models are static,
 * taken once from the model manager and shared by every instance. The private constructor
 * registers the instance as a notification-model delegate and hands over the push service, token
 * and device identifier, so each createInstance needs a matching destroyInstance to unregister.
 * Refresh and clear both empty the common section before sending their request, so rows from
 * before the request are dropped.
 */
package net.quanebex.lnwmobile.ozframework.viewmodel;

import net.quanebex.lnwmobile.ozframework.common.OZFModelManager;
import net.quanebex.lnwmobile.ozframework.constant.OZFListSectionType;
import net.quanebex.lnwmobile.ozframework.constant.OZFModelErrorType;
import net.quanebex.lnwmobile.ozframework.constant.OZFViewModelErrorCode;
import net.quanebex.lnwmobile.ozframework.model.OZFListModel;
import net.quanebex.lnwmobile.ozframework.model.OZFNotificationModel;
import net.quanebex.lnwmobile.ozframework.model.OZFNotificationModelDelegate;
import net.quanebex.lnwmobile.ozframework.model.OZFSystemModel;

public class OZFNotificationListViewModel extends OZFViewModel
        implements OZFNotificationModelDelegate {
    /**
     * Shared by all instances and only read here, for the push service, token and device
     * identifier passed to the notification model.
     */
    private static final OZFSystemModel mSystemModel;
    private static final OZFNotificationModel mNotificationModel;
    static {
        mSystemModel = OZFModelManager.sharedInstance().getSystemModel();
        mNotificationModel = OZFModelManager.sharedInstance().getNotificationModel();
    }
    public static OZFNotificationListViewModel createInstance() {
        return new OZFNotificationListViewModel();
    }
    /**
     * Removes the cached common rows first, then asks for the next list with a row count of 999,
     * so the request runs against an empty section.
     */
    public void refreshData() {
        mNotificationModel.removeListDataAllOfSectionType(OZFListSectionType.Common);
        mNotificationModel.requestNextListOfSectionTypeAndRowCount(
                OZFListSectionType.Common, 999);
    }
    public void destroyInstance() {
        mNotificationModel.removeDelegate(this);
    }
    /**
     * Runs for any section type, since the section is not checked. The model error type is mapped
     * to a view-model error code before it reaches the delegate.
     */
    public void listModelDidReceiveDataOfSectionTypeWithErrorType(
            OZFListModel model,
            OZFListSectionType sectionType, OZFModelErrorType errorType) {
        if (getDelegate() != null) {
            getDelegate().didUpdateViewModelWithErrorCode(
                    this, getErrorCodeByModelErrorType(errorType));
        }
    }
    /**
     * The local rows are removed before the history clear request, with the all-devices flag set
     * to true.
     */
    public void requestClearAllDevice() {
        mNotificationModel.removeListDataAllOfSectionType(OZFListSectionType.Common);
        mNotificationModel.requestClearHistoryIsAllDevice(true);
    }
    private OZFNotificationListViewModel() {
        mNotificationModel.addDelegate(this);
        mNotificationModel.setPushServiceTokenDeviceIdentify(
                mSystemModel.getPushService(),
                mSystemModel.getPushToken(),
                mSystemModel.getDeviceIdentify());
    }
    /**
     * Only section index 0 exists, and it is backed by the common section. Any other index reports
     * InvalidInput to the delegate and yields 0 cells.
     */
    public int getCellCountOfSectionIndex(int sectionIndex) {
        switch (sectionIndex) {
            case 0:
                return mNotificationModel.getListDataCountOfSectionType(OZFListSectionType.Common);
            default:
                if (getDelegate() != null) {
                    getDelegate().didUpdateViewModelWithErrorCode(
                            this, OZFViewModelErrorCode.InvalidInput);
                }
                return 0;
        }
    }
    /**
     * This view model ignores send results and remove results.
     */
    @Override
    public void notificationModelDidReceiveSendWithErrorType(
            OZFNotificationModel model,
            OZFModelErrorType errorType) {
    }
    @Override
    public void notificationModelDidReceiveRemoveWithCodeValueErrorType(
            OZFNotificationModel model,
            String code, String value,
            OZFModelErrorType errorType) {
    }
}
