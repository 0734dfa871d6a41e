/*
 * Feeds a message bar with the server connection state and the newest notification. Creating an
 * instance subscribes it to connection-status changes on the shared TK interface. The notification
 * model is joined only in refreshData, so list replies arrive only after the first refresh. Each
 * list reply caches the Common-section count and its first entry, and the getters read these
 * cached values. Connection changes only tell the delegate to redraw; the status itself is read
 * when needed and mapped to three states.
 */
package net.quanebex.lnwmobile.ozframework.viewmodel;

import android.util.Log;

import net.quanebex.lnwmobile.ozframework.common.OZFModelManager;
import net.quanebex.lnwmobile.ozframework.common.OZFTKInterface;
import net.quanebex.lnwmobile.ozframework.constant.OZFListSectionType;
import net.quanebex.lnwmobile.ozframework.constant.OZFModelErrorType;
import net.quanebex.lnwmobile.ozframework.constant.OZFServerConnectionStatus;
import net.quanebex.lnwmobile.ozframework.constant.OZFViewModelErrorCode;
import net.quanebex.lnwmobile.ozframework.data.OZFNotificationListData;
import net.quanebex.lnwmobile.ozframework.model.OZFListModel;
import net.quanebex.lnwmobile.ozframework.model.OZFNotificationModel;
import net.quanebex.lnwmobile.ozframework.model.OZFNotificationModelDelegate;
import net.quanebex.lnwmobile.ozframework.model.OZFSystemModel;

public class OZFMessageBarViewModel extends OZFViewModel implements OZFTKInterface.OZFTKInterfaceConnectionDelegate, OZFNotificationModelDelegate {

    private static final String TAG = OZFMessageBarViewModel.class.getSimpleName();

    private static final OZFTKInterface mTKInterface = OZFTKInterface.sharedInstance();
    private static final OZFNotificationModel mNotificationModel = OZFModelManager.sharedInstance().getNotificationModel();
    private static final OZFSystemModel mSystemModel  = OZFModelManager.sharedInstance().getSystemModel();

    /**
     * Starts at 0, not -1 as in the main view model, so the bar shows no new messages before the
     * first reply.
     */
    private int mNewNotificationCount = 0;

    /**
     * The first row of the Common section from the latest reply, or null when that section is
     * empty.
     */
    private OZFNotificationListData mListData;

    // LifeCycle
    public static OZFMessageBarViewModel createInstance() {
    	
        return new OZFMessageBarViewModel();
    }

    private OZFMessageBarViewModel() {
        super();
    	
        mTKInterface.addConnectionDelegate(this);
    }

    @Override
    public void refreshData() {
        // Joining the model on each refresh means the registration begins only once the bar asks
        // for data.
        mNotificationModel.addDelegate(this);
        
        String deviceIdentify = mSystemModel.getDeviceIdentify();
        String pushService = mSystemModel.getPushService();
        String pushToken = mSystemModel.getPushToken();
        mNotificationModel.setPushServiceTokenDeviceIdentify(pushService, pushToken, deviceIdentify);
        
        // Same reload as the main view model's requestNotification: clear the Common section, then
        // fetch up to 999 rows from the start.
        mNotificationModel.removeListDataAllOfSectionType(OZFListSectionType.Common);
        mNotificationModel.requestNextListOfSectionTypeAndRowCount(OZFListSectionType.Common, 999);
    }

    @Override
    public void destroyInstance() {
    	
        mTKInterface.removeConnectionDelegate(this);
        mNotificationModel.removeDelegate(this); 
    }

    // OZFTKInterfaceConnectionDelegate
    @Override
    public void tkInterfaceDidUpdatedConnectionStatus(OZFTKInterface tkInterface, OZFTKInterface.ConnectionStatus status) {
        // No status is passed on; the delegate is expected to call getServerConnectionStatus.
        if (getDelegate() != null)
            getDelegate().didUpdateViewModelWithErrorCode(this, OZFViewModelErrorCode.None);
    }

    // OZFListModelDelegate
    @Override
    public void listModelDidReceiveDataOfSectionTypeWithErrorType(OZFListModel listModel, OZFListSectionType sectionType, OZFModelErrorType errType) {
        Log.d(TAG, "onReceive " + errType.toString());
        // An error is reported but does not stop processing. For the notification model the code
        // below also reports None, so the delegate receives two updates for one failed reply.
        if (errType != OZFModelErrorType.None) {
            if (getDelegate() != null)
                getDelegate().didUpdateViewModelWithErrorCode(this, getErrorCodeByModelErrorType(errType));
        }

        // Only notification-model replies change the cached count and row.
        if (listModel != mNotificationModel)
            return;

        mNewNotificationCount = mNotificationModel.getListDataCountOfSectionType(OZFListSectionType.Common);
        // Example: a reply with 0 rows sets mListData to null, so getLastReceivedMessage returns
        // "" and getLastReceivedNotificationValue returns null.
        if (mNewNotificationCount <= 0)
            mListData = null;
        else
            mListData = (OZFNotificationListData) listModel.getListDataOfSectionTypeDataIndex(OZFListSectionType.Common, 0);

        Log.d(TAG, "count=" + mNewNotificationCount + "(receive)");

        if (getDelegate() != null)
            getDelegate().didUpdateViewModelWithErrorCode(this, OZFViewModelErrorCode.None);
    }

    // OZFNotificationModelDelegate
    @Override
    public void notificationModelDidReceiveSendWithErrorType(OZFNotificationModel notificationModel, OZFModelErrorType errType) {

    }

    // OZFNotificationModelDelegate
    @Override
    public void notificationModelDidReceiveRemoveWithCodeValueErrorType(OZFNotificationModel notificationModel, String code, String value, OZFModelErrorType errType) {

    }

    // Method
    public OZFServerConnectionStatus getServerConnectionStatus() {
        OZFTKInterface.ConnectionStatus connectionStatus = mTKInterface.getConnectionStatus();
        Log.d(TAG, "ServerConnectionStatus = " + connectionStatus.name());
        OZFServerConnectionStatus resultStatus = null;
        // Connected and Continued both count as success, and Disconnected means a retry is in
        // progress. Any status not listed leaves the result null.
        switch (connectionStatus)
        {
            case Inactive:
                resultStatus = OZFServerConnectionStatus.Fail;
                break;
            case Connected:
            case Continued:
                resultStatus = OZFServerConnectionStatus.Success;
                break;
            case Disconnected:
                resultStatus = OZFServerConnectionStatus.Try;
                break;
        }

        return resultStatus;
    }

    /**
     * Returns "" when there is no row, while getLastReceivedNotificationValue returns null, so
     * callers must handle both cases.
     */
    public String getLastReceivedMessage() {
        if (mListData == null)
            return "";
        return mListData.getMessage();
    }

    public int getNewNotificationCount() {
        return mNewNotificationCount;
    }

    public String getLastReceivedNotificationCode() {
        if (mListData == null)
            return "";
        return mListData.getCode();
    }

	public String getLastReceivedNotificationValue() {
		if (mListData == null)
			return null;
		return mListData.getValue();
	}
}
