/*
 * Loads one camp compass content item from the server, keyed by language code, and reports how the
 * load went to delegates. requestContentDataOfContentSeq sends the read query. Its response
 * callback fills mContentData with one entry per result row, then sends a read-count query before
 * notifying. Responses are matched to the latest request through mReadUniqueID, so answers
 * carrying another id are dropped. The remaining overrides supply query IDs and argument rows for
 * the list and editor logic in the parent classes.
 */
package net.quanebex.lnwmobile.ozframework.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.quanebex.lnwmobile.ozframework.common.OZFTKInterface;
import net.quanebex.lnwmobile.ozframework.common.OZFTKReceiverProcessor;
import net.quanebex.lnwmobile.ozframework.constant.OZFContentsType;
import net.quanebex.lnwmobile.ozframework.constant.OZFListSectionType;
import net.quanebex.lnwmobile.ozframework.constant.OZFModelErrorType;
import net.quanebex.lnwmobile.ozframework.data.OZFContentsContentData;
import net.quanebex.lnwmobile.ozframework.data.OZFContentsListData;
import net.quanebex.lnwmobile.ozframework.data.OZFListData;
import net.quanebex.ozapi.OZFDimension;
import net.quanebex.ozapi.OZFTwistedKnotStream;

public class OZFContentsCampCompassModel extends OZFContentsModel {

	private static final String TAG = "OZFContentsCampCompassModel";
	
	/**
	 * Every request in this class goes through this one shared network instance.
	 */
	private static final OZFTKInterface mNetwork = OZFTKInterface.sharedInstance();
	
	private static final OZFContentsType mContentsType = OZFContentsType.CampCompass;
	
	/**
	 * Id of the outstanding request; responses and timeouts are acted on only when they carry this
	 * value. resetContentDataAndRequest sets it to -1, and each read sets it to 0 before a real id
	 * is taken.
	 */
	private long mReadUniqueID;
	
	private static final String QUERY_READ = "LNWMOBI0SCT051";
	
	/**
	 * Maps a language code to its content row. Network callbacks write it while getters read it,
	 * so every access locks the map itself. A later row with the same language code replaces an
	 * earlier one.
	 */
	private final Map<String, OZFContentsContentData> mContentData = new HashMap<String, OZFContentsContentData>();
	
	public static OZFContentsCampCompassModel createInstance() {
		return new OZFContentsCampCompassModel();
	}
	
	@Override
	public void resetContentDataAndRequest() {
		// Only the request id is reset; mContentData keeps whatever the last read stored.
		this.mReadUniqueID = -1L;
	}

	/**
	 * Seq of the latest read request; the response callback reads this field, not its argument,
	 * when it asks for the read-count increase.
	 */
	private int mContentSeq = -1;
	@Override
	public void requestContentDataOfContentSeq(final int contentsSeq) {

		Log.d(TAG, "requestContentDataOfContentSeq seq=" + contentsSeq);
		// Zeroing first means the stored id stops matching the previous request, even when this
		// call returns before sending.
		this.mReadUniqueID = 0L;

		this.mContentSeq = contentsSeq;

		// check network state
		if(!mNetwork.isConnected()) {
			// The offline check runs before seq validation, so even a negative seq reports
			// NetworkNotConnected when offline.
			this.notifyRead(OZFModelErrorType.NetworkNotConnected, contentsSeq);
			return;
		}

		// check validation of request
		if(contentsSeq < 0) {
			Log.w(TAG, "READ REQUEST SKIP :: wrong seq");
			// A negative seq is dropped without notifying any delegate.
			return;
		}

		// SET QUERY
		OZFDimension request = new OZFDimension();
		request.setQueryID(QUERY_READ);
		List<List<String>> table = new ArrayList<List<String>>();
		// One row of two columns: the seq as decimal text and an empty string. For example, seq 42
		// sends ["42", ""].
		List<String> row = Arrays.asList(new String[]{
			Integer.toString(this.mContentSeq)
			,
			""
		});
		table.add(row);
		request.setTable(table);
		
		// RUN QUERY
		this.mReadUniqueID = mNetwork.getUniqueID(); 
		try {
			mNetwork.send(request, this.mReadUniqueID, 2305L, new OZFTKInterface.OZFTKInterfaceDelegate() {
				
				@Override
				public void receiveCompleted(OZFTwistedKnotStream stream) {
					// discard old data if data is outdated(not valid request number)
					if(!mNetwork.checkReceiverUniqueID(mReadUniqueID, stream)) {
						Log.w(TAG, "READ REQUEST SKIP :: Receiver Unique ID is Old Request or Timeout");
						return;
					}

					// A server-side error reaches delegates as Undefined, and the map is left
					// unchanged.
					if(OZFTKReceiverProcessor.isErrorOfTKReceiver(stream)) {
						Log.w(TAG, "READ REQUEST SKIP :: Receiver result error");
						notifyRead(OZFModelErrorType.Undefined, mContentSeq);
						return;
					}

					OZFDimension response = (OZFDimension)OZFTKReceiverProcessor.getResponseFromTKReceiver(stream);

					// A response carrying any other query ID falls through without notifying
					// delegates.
					if(QUERY_READ.equals(response.getQueryID())) {
						// received data is result of read query
						List<List<String>> table = response.getTable();
						// An empty table still counts as success: the map is cleared so the
						// getters find nothing, and delegates get None.
						if(table == null || table.size() == 0) {
							Log.w(TAG, "READ REQUEST :: no result");
							synchronized (mContentData) {
								mContentData.clear();
							}
							// notify empty result
							notifyRead(OZFModelErrorType.None, mContentSeq);
						} else {
							synchronized(mContentData) {
								mContentData.clear();
								for(final List<String> row : table) {
									// Each row is copied to an array and turned into content data
									// for this contents type.
									final OZFContentsContentData createdData = OZFContentsContentData.createInstanceByContentsTypeResultRow(mContentsType, row.toArray(new String[row.size()]));
									mContentData.put(createdData.getLanguageCode(), createdData);
								}
								
								// request contents read count increase
								requestIncreaseReadCount(mContentSeq);
								// notify data read
								notifyRead(OZFModelErrorType.None, mContentSeq);
							}
						}
					}
				}

				@Override
				public void isTimeoutOfUniqueID(long uniqueID) {
					// Timeouts for ids other than the current one are ignored.
					if(uniqueID != mReadUniqueID) {
						return;
					}
					// notify timeout
					notifyRead(OZFModelErrorType.NetworkTimeout, mContentSeq);
				}
			});
		} catch (Exception e) {
			// A send failure is logged and reported to delegates as Undefined, and mReadUniqueID
			// keeps the new id.
			Log.w(TAG, "Network Request Error", e);
			this.notifyRead(OZFModelErrorType.Undefined, contentsSeq);
		}
	}

	@Override
	public OZFContentsContentData getContentDataOfLanguageCodes(String languageCode) {
		synchronized(this.mContentData) {
			return this.mContentData.get(languageCode);
		}
	}

	@Override
	public String[] getContentDataLanguageCodes() {
		synchronized (this.mContentData) {
			// Returns a snapshot array in the map's iteration order; it is empty until a read
			// stores rows.
			return this.mContentData.keySet().toArray(new String[this.mContentData.size()]);
		}
	}

	@Override
	public String[] getArgumentsOfModifyEditorXMLWithContentSeq(final int contentsSeq) {
		// Modify and reply use the same arguments: the contents type value, then the seq as text.
		return new String[]{
			this.getContentsType().getValue()
			,
			Integer.toString(contentsSeq)
		};
	}


	@Override
	public String[] getArgumentsOfReplyEditorXMLWithContentSeq(final int contentsSeq) {
		return new String[]{
			this.getContentsType().getValue()
			,
			Integer.toString(contentsSeq)
		};
	}

	@Override
	public String getQueryIDOfListSectionType(OZFListSectionType listSectionType) {
		if(listSectionType == OZFListSectionType.Common) {
			return "LNWMOBI0SCT050";
		} else {
			Log.w(TAG, "getQueryIDOfListSectionType Warning :: Unknown Section Type");
			// Only the Common section has a list query; every other section gets null.
			return null;
		}
	}

	@Override
	public String[] getArgumentsByQueryIDWithRowCountWithOffset(String queryID, int rowCount, int offset) {
		// Ignores queryID. For example, 20 rows at offset 40 gives ["20", "40", current language
		// code, ""].
		return new String[]{
			Integer.toString(rowCount)
			,
			Integer.toString(offset)
			,
			this.getLanguageCode()
			,
			""
		};
	}

	@Override
	public OZFListData createListDataByResultRowArray(String[] resultRow) {
		return OZFContentsListData.createInstanceWithResultRowwithContentsType(resultRow, mContentsType);
	}

	@Override
	public OZFContentsType getContentsType() {
		return mContentsType;
	}
	
	@Override
	public String getQueryIDOfDelete() {
		return "LNWMOBI1DCT051";
	}
	
	/**
	 * Tells the server the content was read. Only a server error reaches delegates, as Undefined;
	 * success is silent and a send failure is only logged.
	 */
	private void requestIncreaseReadCount(final int contentsSeq) {
		// check validation of request
		if(contentsSeq < 0) {
			Log.w(TAG, "INCREASE READ COUNT REQUEST SKIP :: wrong seq");
			return;
		}

		// SET QUERY
		OZFDimension request = new OZFDimension();
		request.setQueryID("LNWMOBI0UCT050");
		List<List<String>> table = new ArrayList<List<String>>();
		List<String> row = Arrays.asList(new String[]{
			Integer.toString(contentsSeq)
		});
		table.add(row);
		request.setTable(table);
		
		// Overwrites mReadUniqueID, so from here on the read request's callback and timeout
		// compare against this new id.
		this.mReadUniqueID = mNetwork.getUniqueID();
		try {
			mNetwork.send(request, this.mReadUniqueID, 2305L, new OZFTKInterface.OZFTKInterfaceDelegate() {
				
				@Override
				public void receiveCompleted(OZFTwistedKnotStream stream) {
					// discard old data if data is outdated(not valid request number)
					if(!mNetwork.checkReceiverUniqueID(mReadUniqueID, stream)) {
						Log.w(TAG, "READ REQUEST SKIP :: Receiver Unique ID is Old Request or Timeout");
						return;
					}

					if(OZFTKReceiverProcessor.isErrorOfTKReceiver(stream)) {
						Log.w(TAG, "READ REQUEST SKIP :: Receiver result error");
						notifyRead(OZFModelErrorType.Undefined, mContentSeq);
						return;
					}
				}
			});
		} catch (Exception e) {
			Log.w(TAG, "Network Request Error", e);
		}
	}
	
	/**
	 * Only delegates implementing OZFContentsModelDelegate are called; others are logged and
	 * skipped.
	 */
	private void notifyRead(OZFModelErrorType errorType, int contentSeq) {
		for(final OZFModelDelegate delegate : this.getDelegates()) {
			// check delegate is right type
			if(!(delegate instanceof OZFContentsModelDelegate)) {
				Log.w(TAG, "Wrong Delegate");
				continue;
			}

			((OZFContentsModelDelegate)delegate).contentsModelDidReceiveDataWithErrorType(this, errorType);
		}
	}
}
