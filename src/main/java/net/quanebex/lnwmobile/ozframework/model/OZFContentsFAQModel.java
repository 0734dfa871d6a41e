/*
 * Loads FAQ content for one content seq over the shared network interface and keeps it keyed by
 * language code. It also supplies the query id and arguments that the base list model uses to page
 * through FAQ entries. requestContentDataOfContentSeq sends a read query. Its callback drops
 * replies and timeouts that don't match mReadUniqueID, rebuilds mContentData under that map's
 * lock, sends a read-count increase and then notifies every OZFContentsModelDelegate. The modify
 * and reply argument methods return empty arrays, and the delete query id is null.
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

public class OZFContentsFAQModel extends OZFContentsModel {
	private static final String TAG = OZFContentsFAQModel.class.getSimpleName();
	
	@Override
	public String[] getArgumentsOfModifyEditorXMLWithContentSeq(
			int contentSeq) {
		return new String[0];
	}

	@Override
	public String[] getArgumentsOfReplyEditorXMLWithContentSeq(
			int contentSeq) {
		return new String[0];
	}

	@Override
	public String getQueryIDOfDelete() {
		return null;
	}

	/**
	 * Keyed by the language code each parsed row reports, so a later row with the same code
	 * replaces an earlier one. Every read and write locks the map itself, because the receive
	 * callback clears and refills it.
	 */
	private final Map<String, OZFContentsContentData> mContentData = new HashMap<String, OZFContentsContentData>();
	
	@Override
	public OZFContentsContentData getContentDataOfLanguageCodes(
			String languageCodes) {
		synchronized (mContentData) {
			return mContentData.get(languageCodes);
		}
	}

	@Override
	public String[] getContentDataLanguageCodes() {
		// The array is sized and filled while the lock is held, so the key count and the contents
		// agree.
		synchronized (mContentData) {
			return mContentData.keySet().toArray(new String[mContentData.size()]);
		}
	}

	@Override
	public void resetContentDataAndRequest() {
		// The timeout callback compares against this field, so after a reset the timeout of a
		// request sent earlier is skipped, unless that request's id was -1.
		mReadUniqueID = -1;
	}

	@Override
	public String getQueryIDOfListSectionType(
			OZFListSectionType listSectionType) {
		// Only the Common section has a list query; any other type logs a warning and falls
		// through to null.
		if(listSectionType == OZFListSectionType.Common)
			return "LNWMOBI0SCT030";
		else
			Log.w(TAG, "getQueryIDOfListSectionType Warning :: Unknown Section Type");
		
		return null;
	}

	@Override
	public String[] getArgumentsByQueryIDWithRowCountWithOffset(
			String queryID, int rowCount, int offset) {
		// The arguments are positional: row count, offset, current language code, then an empty
		// fourth value. For example, rowCount 20, offset 40 and language "en" give
		// {"20","40","en",""}.
		return new String[] { Integer.toString(rowCount), Integer.toString(offset), getLanguageCode(), "" };
	}

	@Override
	public OZFListData createListDataByResultRowArray(
			String[] listResultRowArray) {
		return OZFContentsListData.createInstanceWithResultRowwithContentsType(listResultRowArray, mContentsType);
	}

	public static OZFContentsFAQModel createInstance() {
		return new OZFContentsFAQModel();
	}
	
	
	@Override
	public OZFContentsType getContentsType() {
		return mContentsType;
	}
	
	@Override
	public void requestContentDataOfContentSeq(int contentSeq) {
		// Cleared before any check, so replies and timeouts of an earlier request stop matching
		// even when this call returns early.
		mReadUniqueID = 0;
		
		// Kept in a field so the callbacks can report the seq that was requested.
		mContentSeq = contentSeq;
		
		// The connection check runs before the seq check. A negative seq while offline still
		// reports NetworkNotConnected, but a negative seq while online returns with no
		// notification at all.
		if(!mNetwork.isConnected()) {
			notifyRead(OZFModelErrorType.NetworkNotConnected, contentSeq);
			return;
		}
		
		if(contentSeq < 0)
		{
			Log.w(TAG, "READ REQUEST SKIP :: wrong seq");
			return;
		}
		
		OZFDimension request = new OZFDimension();
		request.setQueryID(QUERY_READ);
		
		List<List<String>> table = new ArrayList<List<String>>();
		table.add(Arrays.asList(new String[] {Integer.toString(contentSeq), ""} ));
		
		request.setTable(table);
		
		// The id is stored before send so the callbacks can recognise replies and timeouts that
		// belong to this request.
		mReadUniqueID = mNetwork.getUniqueID();
		try {
			mNetwork.send(request, mReadUniqueID, 2305L, new OZFTKInterface.OZFTKInterfaceDelegate() {
				
				@Override
				public void isTimeoutOfUniqueID(long uniqueID) {
					if(uniqueID != mReadUniqueID) {
						Log.w(TAG, "READ REQUEST SKIP :: Timeout of Old Request");
						return;
					}
					notifyRead(OZFModelErrorType.NetworkTimeout, mContentSeq);
				}
				
				@Override
				public void receiveCompleted(OZFTwistedKnotStream receiveStream) {
					if(! mNetwork.checkReceiverUniqueID(mReadUniqueID, receiveStream)) {
						Log.w(TAG, "READ REQUEST SKIP :: Receiver Unique ID is Old Request or Timeout");
						return;
					}
					
					if(OZFTKReceiverProcessor.isErrorOfTKReceiver(receiveStream) == true)
					{
						Log.w(TAG, "READ REQUEST SKIP :: Receiver result error");
						notifyRead(OZFModelErrorType.Undefined, mContentSeq);
						return;
					}

					OZFDimension tmp = (OZFDimension) OZFTKReceiverProcessor.getResponseFromTKReceiver(receiveStream);
					// A response to a different query is dropped without notifying any delegate.
					if(! QUERY_READ.equals(tmp.getQueryID()))
					{
						return;
					}
					
					List<List<String>> table = tmp.getTable(); 
					// An empty result still clears old data and reports None, so delegates then
					// find no language codes.
					if(table == null || table.size() == 0) {
						Log.w(TAG, "READ REQUEST :: no result");
						
						synchronized (mContentData) {
							mContentData.clear();
						}
						notifyRead(OZFModelErrorType.None, mContentSeq);
						return;
					}
					
					synchronized (mContentData) {
						mContentData.clear();
						
						for(List<String> resultRow : table) {
							// Each row becomes one content entry for whatever language code it
							// carries.
							OZFContentsContentData tmpData = OZFContentsContentData.createInstanceByContentsTypeResultRow(mContentsType, resultRow.toArray(new String[resultRow.size()]));
							mContentData.put(tmpData.getLanguageCode(), tmpData);
						}
					
						// The read count is increased only when at least one row arrived. The
						// increase is sent, still under the map lock, before delegates are told.
						requestIncreaseReadCount(mContentSeq);
						
						notifyRead(OZFModelErrorType.None, mContentSeq);
					}
				}
			});
		}
		catch(Exception e) {
			Log.w(TAG, "Network Request Error", e);
			// Any exception from send is reported as Undefined, using the seq argument rather than
			// the field.
			notifyRead(OZFModelErrorType.Undefined, contentSeq);
		}
	}

	
	private long mReadUniqueID;
	private int mContentSeq = 0;

	private static final String QUERY_READ = "LNWMOBI0SCT031";
	private static final String QUERY_INCREASE_READ_COUNT = "LNWMOBI0UCT030";
	
	private static final OZFTKInterface mNetwork = OZFTKInterface.sharedInstance();
	
	private static final OZFContentsType mContentsType = OZFContentsType.FAQ;

	/**
	 * Fire-and-forget: it passes a null delegate, so no reply or timeout is handled. It returns
	 * silently when offline or when the seq is negative.
	 */
	private void requestIncreaseReadCount(int contentSeq) {
		if(! mNetwork.isConnected())
		{
			Log.w(TAG, "INCREASE READ COUNT REQUEST SKIP :: network not connected");
			return;
		}

		if(contentSeq < 0)
		{
			Log.w(TAG, "INCREASE READ COUNT REQUEST SKIP :: wrong seq");
			return;
		}

		OZFDimension request = new OZFDimension();
		request.setQueryID(QUERY_INCREASE_READ_COUNT);

		List<List<String>> table = new ArrayList<List<String>>();
		table.add(Arrays.asList(new String[] {Integer.toString(contentSeq)} ));

		request.setTable(table);

		mReadUniqueID = mNetwork.getUniqueID();
		try {
			mNetwork.send(request, mReadUniqueID, 2305L, null);
		}
		catch(Exception e) {
			Log.w(TAG, "Network Request Error", e);
		}

	}
	
	
	/**
	 * Only delegates that implement OZFContentsModelDelegate are called, and others are logged and
	 * skipped. The contentSeq argument is not forwarded; the delegate receives only this model and
	 * the error type.
	 */
	private void notifyRead(OZFModelErrorType modelErrorType, int contentSeq) {
		for(OZFModelDelegate listener : getDelegates()) {
			if(!(listener instanceof OZFContentsModelDelegate)) {
				Log.w(TAG, "Wrong Delegate");
				continue;
			}
			
			OZFContentsModelDelegate contentsModelDelegate = (OZFContentsModelDelegate)listener;
			contentsModelDelegate.contentsModelDidReceiveDataWithErrorType(this, modelErrorType);
		}
	}
	
	
	
}
