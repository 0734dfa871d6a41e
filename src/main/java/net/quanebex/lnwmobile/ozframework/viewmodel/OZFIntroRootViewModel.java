/*
 * Supplies the intro screen with one map marker. refreshData registers with the shared location
 * model and requests the marker. The callback unregisters and forwards an error code. The getters
 * read whatever marker the model holds, fetching it anew on each call, so a missing marker yields
 * false or null.
 */
package net.quanebex.lnwmobile.ozframework.viewmodel;

import android.util.Log;

import net.quanebex.lnwmobile.ozframework.common.OZFModelManager;
import net.quanebex.lnwmobile.ozframework.constant.OZFListSectionType;
import net.quanebex.lnwmobile.ozframework.constant.OZFModelErrorType;
import net.quanebex.lnwmobile.ozframework.data.OZFLocationData;
import net.quanebex.lnwmobile.ozframework.model.OZFContentsLocationModel;
import net.quanebex.lnwmobile.ozframework.model.OZFContentsLocationModelDelegate;
import net.quanebex.lnwmobile.ozframework.model.OZFListModel;

public class OZFIntroRootViewModel extends OZFViewModel implements OZFContentsLocationModelDelegate {
	
	private static final String TAG = OZFIntroRootViewModel.class.getSimpleName();
	
	/**
	 * Static and shared by all instances, resolved at class initialization.
	 */
	private static final OZFContentsLocationModel mContentsLocationModel = OZFModelManager.sharedInstance().getContentsLocationModel();
	
	private OZFIntroRootViewModel() {
		super();
	}
	
	public static OZFIntroRootViewModel createInstance() {
		OZFIntroRootViewModel introRootViewModel = new OZFIntroRootViewModel();
		return introRootViewModel;
	}

	@Override
	public void refreshData() {

		mContentsLocationModel.addDelegate(this);
		// One request per registration; the callback removes the delegate.
		mContentsLocationModel.requestMarkerOnce();
	}
	
	@Override
	public void destroyInstance() {
	
		// Also covers a screen closing before the marker response arrives.
		mContentsLocationModel.removeDelegate(this);
		setDelegate(null);
	}

	@Override
	public void locationModelDidReceiveMarkerOnceWithErrorType(
			OZFContentsLocationModel contentsLocationModel, OZFModelErrorType modelErrorType) {

		mContentsLocationModel.removeDelegate(this);
		getDelegate().didUpdateViewModelWithErrorCode(this, getErrorCodeByModelErrorType(modelErrorType));
	}

	
	public boolean isShowMarker() {
		OZFLocationData marker = getMarker();
		if (marker == null) {
			return false;
		}
		
		// Shown only when a marker exists and is not flagged hidden.
		return !marker.isMarkerHidden;
	}
	
	public String getLatitude() {
		OZFLocationData marker = getMarker();
		if (marker == null) {
			return null;
		}
		
		return marker.latitude;
	}
	
	public String getLongitude() {
		OZFLocationData marker = getMarker();
		if (marker == null) {
			return null;
		}
		
		return marker.longitude;
	}
	
	
	private OZFLocationData getMarker() {
		
		// Each call asks the model again and logs a warning when there is no marker yet.
		OZFLocationData marker = mContentsLocationModel.getMarkerOnce();
		if(marker == null) {
			Log.w(TAG, "Marker is NULL");
		}
		
		return marker;
	}

	@Override
	public void listModelDidReceiveDataOfSectionTypeWithErrorType(
			OZFListModel listModel, OZFListSectionType sectionType,
			OZFModelErrorType modelErrorType) {

	}
}
