/*
 * Drives the detail screen for one ticket. Construction writes a view log entry for the ticket.
 * refreshData then looks up the ticket model and issues the read request, and the model answers
 * through the delegate callbacks. Each request registers this object on a model, and each ticket
 * callback removes it before forwarding a converted error code to the screen's delegate. The
 * read-date and sender getters read the ticket model's current ticket data, so they depend on
 * refreshData having assigned the model.
 */
package net.quanebex.lnwmobile.ozframework.viewmodel;

import android.util.Log;

import java.util.Date;
import java.util.Iterator;

import net.quanebex.lnwmobile.ozframework.common.OZFModelManager;
import net.quanebex.lnwmobile.ozframework.common.OZFUtils;
import net.quanebex.lnwmobile.ozframework.constant.OZFContentsFunctionButtonStatus;
import net.quanebex.lnwmobile.ozframework.constant.OZFModelErrorType;
import net.quanebex.lnwmobile.ozframework.constant.OZFViewModelErrorCode;
import net.quanebex.lnwmobile.ozframework.data.OZFContentsElementData;
import net.quanebex.lnwmobile.ozframework.model.OZFClientSessionModel;
import net.quanebex.lnwmobile.ozframework.model.OZFContentsLogModel;
import net.quanebex.lnwmobile.ozframework.model.OZFContentsModel;
import net.quanebex.lnwmobile.ozframework.model.OZFContentsModelDelegate;
import net.quanebex.lnwmobile.ozframework.model.OZFContentsTicketModel;
import net.quanebex.lnwmobile.ozframework.model.OZFContentsTicketModelDelegate;
import net.quanebex.lnwmobile.ozframework.model.OZFModelDelegate;
import net.quanebex.lnwmobile.ozframework.model.OZFSystemModel;

public class OZFContentsTicketReadViewModel extends OZFContentsReadViewModel 
	implements OZFContentsModelDelegate, OZFContentsFunctionButtonInterface, OZFContentsTicketModelDelegate {
	
	private static final String TAG = OZFContentsTicketReadViewModel.class.getSimpleName();
	
	private static final OZFClientSessionModel mClientSessionModel = OZFModelManager.sharedInstance().getClientSessionModel();
	
	/**
	 * Shared singletons, resolved once at class initialization.
	 */
	private static final OZFContentsLogModel mContentsLogModel = OZFContentsLogModel.sharedInstance();
	private static final OZFSystemModel mSystemModel = OZFSystemModel.sharedInstance();
	
	private OZFContentsTicketModel ticketModel;
	
	private OZFContentsElementData mListContentsElementData;
	private int ticketSeq = 0;
	
	private boolean shouldAddLog = false;
	
	private OZFContentsElementData mContentsElementData;
	
	/**
	 * Every new instance adds one log entry for its contents type and seq, so re-creating the view
	 * model logs again. contentsElementData must be non-null because its type is read when the log
	 * entry is added.
	 */
	private OZFContentsTicketReadViewModel(OZFContentsElementData contentsElementData, int postSeq) {
		this.ticketSeq = postSeq;
		this.mContentsElementData = contentsElementData;
		
		String deviceId = mSystemModel.getDeviceIdentify();
		deviceId = OZFUtils.getMD5HashOfString(deviceId); // MD5 해시로 변환한다.
		
		// The pieces are joined as "bundle/version; device; os/osVersion;". For example, bundle b,
		// version 1.0, device d and OS Android 10 give "b/1.0; d; Android/10;".
		String deviceInfo = mSystemModel.getBundleName();
		deviceInfo += "/" ;
		deviceInfo += mSystemModel.getApplicationVersion();
		deviceInfo += "; ";
		deviceInfo += mSystemModel.getDeviceName();
		deviceInfo += "; ";
		deviceInfo += mSystemModel.getSystemOSName();
		deviceInfo += '/';
		deviceInfo += mSystemModel.getSystemOSVersion();
		deviceInfo += ';';
		
		mContentsLogModel.addLogWithContentsTypePostSeqDeviceMD5DeviceInfo(this.mContentsElementData.mContentsType, 
				this.ticketSeq, 
				deviceId, 
				deviceInfo);
	}
	
	public static OZFContentsTicketReadViewModel createInstanceWithContentsElementDataAndPostSeq(OZFContentsElementData contentsElementData,int postSeq) {
		OZFContentsTicketReadViewModel viewModel = new OZFContentsTicketReadViewModel(contentsElementData,postSeq);
		return viewModel;
	}
	
	@Override
	public void refreshData() {
		
		// Returns without sending any request when there is no element data.
		if (mContentsElementData == null) {
			Log.w(TAG, "ContentsElementData is NULL");
			return;
		}
		
		OZFModelManager modelManager = OZFModelManager.sharedInstance();
		// The model is looked up by the element's contents type, and the cast requires that model
		// to be a ticket model.
		ticketModel = (OZFContentsTicketModel)modelManager.getContentsListModelByContentsType(mContentsElementData.mContentsType);
		
		if (ticketModel == null) {
			Log.w(TAG, "Cannot Find Model By ContentsType " + mContentsElementData.mContentsType.name());
			return;
		}
		
		// ticketModel is assigned only on this path; getReadDate and getSenderNickName dereference
		// it.
		requestTicketReadWithTicketSeq(ticketSeq);
	}
	
	@Override
	public OZFContentsFunctionButtonStatus getURLCopyButtonStatus() {
		// URL copying is always disabled for tickets.
		return OZFContentsFunctionButtonStatus.Disable;
	}

	@Override
	public OZFContentsElementData getContentsElementData(){
		
		return mContentsElementData;
	}
	
	public Date getReadDate(){
		
		// Throws NullPointerException if called before refreshData has assigned ticketModel.
		return ticketModel.getContentsTicketData().getReadDate();
	}
	
	public String getSenderNickName(){
		
		return ticketModel.getContentsTicketData().getSenderNickName();
	}
	
	@Override
	public void requestDelete() {
		// A seq of 0 is treated as no ticket. The screen delegate gets Undefined, and no delete
		// request is sent.
		if (ticketSeq == 0) {
			if (getDelegate() != null) {
				getDelegate().didUpdateViewModelWithErrorCode(this, OZFViewModelErrorCode.Undefined);
			}
			Log.w(TAG, "DELETE SKIP :: seq is null");
			return;
		}
		OZFModelManager modelManager = OZFModelManager.sharedInstance();
		// Delete goes through the contents model for the type rather than ticketModel. The only
		// contents-model callback here just removes the delegate and does not notify the screen.
		OZFContentsModel contentsModel = modelManager.getContentsModelByContentsType(mContentsElementData.mContentsType);
		if (contentsModel == null) {
			Log.w(TAG, "Cannot Find Model By ContentsType " + mContentsElementData.mContentsType.name());
			return;
		}
		
		contentsModel.addDelegate(this);
		contentsModel.requestDeleteContentOfContentSeq(ticketSeq);
	}
	
	public void requestTicketReadWithTicketSeq(int seq){
		// Registration must come before the request so that the read callback reaches this object;
		// the callback removes it again. The loop that follows only logs each registered delegate.
		ticketModel.addDelegate(this);
		
		Iterator<OZFModelDelegate> delegateIter = ticketModel.getDelegates().iterator();
		while(delegateIter.hasNext()){
			OZFModelDelegate delegate = delegateIter.next();
			Log.e("!!!", "OZFModelDelegate :: " + delegate);
		}
		
		ticketModel.requestTicketReadWithTicketSeq(seq);
	}
	
	public void requestSaveTicketOfTicketSeq(int seq){
	}

	public void requestUnsaveTicketOfTicketSeq(int seq){
	}

	/*** Delegate Methods */
	
	@Override
	public void contentsModelDidReceiveDataWithErrorType(
			OZFContentsModel contentsModel, OZFModelErrorType type) {
		
		// Unregisters without forwarding anything to the screen delegate.
		contentsModel.removeDelegate(this);
	}

	@Override
	public void ticketModeldidTicketReadWithTicketSeqwithErrorType(
			OZFContentsTicketModel contentsTicketModel, int postSeq,
			OZFModelErrorType modelErrorType) {
		Log.e("!!!", "[ticketModeldidTicketReadWithTicketSeqwithErrorType] ticketSeq :: " + postSeq);
		
		// Removing first keeps one registration per request. The model error type is then mapped
		// to a view-model code for the screen.
		contentsTicketModel.removeDelegate(this);
		if (getDelegate() != null) {
			getDelegate().didUpdateViewModelWithErrorCode(this, getErrorCodeByModelErrorType(modelErrorType));
		}
	}

	@Override
	public void ticketModeldidSavedTicketOfTicketSeqwithErrorType(
			OZFContentsTicketModel contentsTicketModel, int postSeq,
			OZFModelErrorType modelErrorType) {
		Log.e("!!!", "[ticketModeldidSavedTicketOfTicketSeqwithErrorType] ticketSeq :: " + postSeq);
		
		// Same unregister-then-forward pattern as the read callback.
		contentsTicketModel.removeDelegate(this);
		if (getDelegate() != null) {
			getDelegate().didUpdateViewModelWithErrorCode(this, getErrorCodeByModelErrorType(modelErrorType));
		}
	}

	@Override
	public void ticketModeldidUnsavedTicketOfTicketSeqwithErrorType(
			OZFContentsTicketModel contentsTicketModel, int postSeq,
			OZFModelErrorType modelErrorType) {
		Log.e("!!!", "[ticketModeldidUnsavedTicketOfTicketSeqwithErrorType] ticketSeq :: " + postSeq);
		
		// Same unregister-then-forward pattern as the read callback.
		contentsTicketModel.removeDelegate(this);
		if (getDelegate() != null) {
			getDelegate().didUpdateViewModelWithErrorCode(this, getErrorCodeByModelErrorType(modelErrorType));
		}
	}
}
