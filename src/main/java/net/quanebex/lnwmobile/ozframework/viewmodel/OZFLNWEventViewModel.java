/*
 * Wraps the shared LNW event model for one screen. Creating an instance registers it as a listener
 * on that model. A scanned partner UUID is stored and then forwarded as a list request. The
 * model's completion callback becomes a view-model error code for this view model's delegate.
 * Event data is read straight from the shared model, so all instances see the same model state.
 * destroyInstance undoes the registration and clears the delegate.
 */
package net.quanebex.lnwmobile.ozframework.viewmodel;

import android.util.Log;

import net.quanebex.lnwmobile.ozframework.common.OZFModelManager;
import net.quanebex.lnwmobile.ozframework.constant.OZFModelErrorType;
import net.quanebex.lnwmobile.ozframework.data.OZFLNWEventData;
import net.quanebex.lnwmobile.ozframework.model.OZFLNWEventModel;
import net.quanebex.lnwmobile.ozframework.model.OZFLNWEventModelDelegate;

public class OZFLNWEventViewModel extends OZFViewModel implements OZFLNWEventModelDelegate{
    private static final OZFLNWEventModel mLNWEventModel  = OZFModelManager.sharedInstance().getLNWEventModel();
    private String qrReadID;

    // Do override methods
    @Override
    public void refreshData() {

    }

    @Override
    public void destroyInstance() {
        mLNWEventModel.removeDelegate(this);
        setDelegate(null);
    }

    // LifeCycle
    public static OZFLNWEventViewModel createInstance() {
        return new OZFLNWEventViewModel();
    }

    private OZFLNWEventViewModel(){
        super();
        mLNWEventModel.addDelegate(this);
    }

    public OZFLNWEventData[] getEventData(){
        return mLNWEventModel.getLNWEventData();
    }

    public String getQrReadID() {
        return qrReadID;
    }

    /**
     * The value is stored before the request is sent, so getQrReadID reports the partner of the
     * latest request even while its reply is still pending.
     */
    public void requestLNWEventListWithPartnerUUID(String result){
        qrReadID = result;
        mLNWEventModel.requestLNWEventListWithPartnerUUID(result);
    }

    @Override
    public void LNWEventModeldidReceiveListDataOfPartnerUUIDwithErrorType(OZFLNWEventModel model, String partnerUUID, OZFModelErrorType errType) {
        Log.e("!!!","LNWEventModeldidReceiveListDataOfPartnerUUIDwithErrorType :: "+model);
        if(getDelegate() != null)
            getDelegate().didUpdateViewModelWithErrorCode(this, getErrorCodeByModelErrorType(errType));
    }
}
