/*
 * Fetches a single map marker position for geo-location content and hands it out through
 * getMarkerOnce. The list overrides return null or an empty array, so this model supplies no list
 * query. requestMarkerOnce sends a fixed query, and its callback parses the first result row into
 * mDataMarkerOnce before notifying each OZFContentsLocationModelDelegate. Timeouts are matched
 * against mLastUniqueID, while replies are filtered through checkSentUniqueID.
 */
package net.quanebex.lnwmobile.ozframework.model;

import android.util.Log;

import java.util.List;

import net.quanebex.lnwmobile.ozframework.common.OZFTKInterface;
import net.quanebex.lnwmobile.ozframework.common.OZFTKReceiverProcessor;
import net.quanebex.lnwmobile.ozframework.constant.OZFContentsType;
import net.quanebex.lnwmobile.ozframework.constant.OZFListSectionType;
import net.quanebex.lnwmobile.ozframework.constant.OZFModelErrorType;
import net.quanebex.lnwmobile.ozframework.data.OZFListData;
import net.quanebex.lnwmobile.ozframework.data.OZFLocationData;
import net.quanebex.ozapi.OZFDimension;
import net.quanebex.ozapi.OZFTwistedKnotStream;

public class OZFContentsLocationModel extends
		OZFContentsListModel {
	private static final String TAG = OZFContentsLocationModel.class.getSimpleName();

	/**
	 * Null until a reply row with at least two columns arrives, and set back to null when a first
	 * row is shorter.
	 */
	private OZFLocationData mDataMarkerOnce = null;

	private long mLastUniqueID = 0;
	
	private static final OZFTKInterface mNetwork = OZFTKInterface.sharedInstance();
	
	public static OZFContentsLocationModel createInstance() {
		return new OZFContentsLocationModel();
	}

	@Override
	public String getQueryIDOfListSectionType(
			OZFListSectionType listSectionType) {
		
		return null;
	}

	@Override
	public String[] getArgumentsByQueryIDWithRowCountWithOffset(
			String queryID, int rowCount, int offset) {
		return new String[] { };
	}

	@Override
	public OZFListData createListDataByResultRowArray(
			String[] listResultRowArray) {
		return null;
	}

	@Override
	public OZFContentsType getContentsType() {
		return OZFContentsType.GeoLocations;
	}
	
	//////////////////////////////////////////////////////////////////////////////////
	//OZFContentsLocation Method 
	//////////////////////////////////////////////////////////////////////////////////
	public void requestMarkerOnce(){
		Log.d(TAG , "requestMarkerOnce");
		if(!mNetwork.isConnected()){
			notifyLocation(OZFModelErrorType.NetworkNotConnected);
			return;
		}
		OZFDimension request = new OZFDimension();
		request.setQueryID("LNWMOBI0SIT000");
		
		// Holding this model's lock keeps storing mLastUniqueID and sending with it together when
		// two calls overlap; the callbacks run outside this lock.
		synchronized (this) {
			try{
				Log.i(TAG , "REQUEST::Marker Once");
				mLastUniqueID = mNetwork.getUniqueID();
				mNetwork.send(request, mLastUniqueID, 2305L, new OZFTKInterface.OZFTKInterfaceDelegate() {
					
					@Override
					public void receiveCompleted(OZFTwistedKnotStream stream) {
						if (!mNetwork.checkSentUniqueID(stream.getUniqueID())) {
							return;
						}
						
						Log.i(TAG , "RECEIVE::Marker Once");
						if(OZFTKReceiverProcessor.isErrorOfTKReceiver(stream) == true){
							notifyLocation(OZFModelErrorType.Undefined);
							Log.w(TAG , "LOCATION SKIP :: Receiver Error");
							return;
						}
						// The reply is rebuilt straight from the stream bytes rather than through
						// OZFTKReceiverProcessor.
						OZFDimension dimension = new OZFDimension(stream.toByteArray());
						List<List<String>> table = dimension.getTable();
						
						// With a null or empty table the previous marker is kept, yet None is
						// still reported.
						if(table != null && table.size() > 0){
							List<String> row = table.get(0);
							
							// Columns are latitude, longitude and an optional flag. With exactly
							// three columns, any non-empty third value hides the marker:
							// {"37.5","127.0","Y"} gives hidden true, {"37.5","127.0",""} gives
							// false. With four or more columns the flag stays false.
							if(row.size() >= 2){
								String tLatitude = row.get(0);
								String tLongtitude = row.get(1);
								boolean tMarkerHidden = false;
								if(row.size() == 3){
									tMarkerHidden = row.get(2).equals("") ? false : true;
								}
								
								mDataMarkerOnce = OZFLocationData.createInstanceWithLatitudeAndLongtitudeAndMarkerHidden(tLatitude, tLongtitude,tMarkerHidden);
							}else{
								mDataMarkerOnce = null;
							}
						} 
						
						notifyLocation(OZFModelErrorType.None);
						
					}
					
					@Override
					public void isTimeoutOfUniqueID(long uniqueID) {
						// Only the most recent request's timeout reaches delegates.
						if(mLastUniqueID == uniqueID){
							notifyLocation(OZFModelErrorType.NetworkTimeout);
						}
					}
				});
			}catch(Exception e){
				// A send failure is only printed, and delegates get no notification.
				e.printStackTrace();
			}
		}
		
	}
	
	private void notifyLocation(OZFModelErrorType modelErrorType){
		// Delegates that don't implement OZFContentsLocationModelDelegate are logged and skipped.
		for(OZFModelDelegate listener  : getDelegates()){
			if(!(listener instanceof OZFContentsLocationModelDelegate)){
				Log.w(TAG , "Wrong Delegate");
				continue;
			}
			OZFContentsLocationModelDelegate contentsLocationModelDelegate = (OZFContentsLocationModelDelegate)listener;
			contentsLocationModelDelegate.locationModelDidReceiveMarkerOnceWithErrorType(this, modelErrorType);
		}
	}
	
	public OZFLocationData getMarkerOnce(){
		return mDataMarkerOnce;
	}
}
