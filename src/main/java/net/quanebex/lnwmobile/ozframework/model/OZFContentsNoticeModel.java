/*
 * Notice variant of the contents model. It reads one notice's per-language content rows by
 * sequence number, caches them keyed by language code, and after a successful read sends a
 * read-count request. The read and timeout callbacks both compare against mReadUniqueID, so only
 * the latest ID is honoured. List queries use a fixed section query ID with arguments built from
 * row count, offset and the model's language code. Its delete query ID is null, so deletes from
 * this class report Undefined without sending.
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

public class OZFContentsNoticeModel extends OZFContentsModel {

	private static final String TAG = "OZFContentsNoticeModel";

	private static final OZFTKInterface mNetwork = OZFTKInterface.sharedInstance();
	private static final OZFContentsType mContentsType = OZFContentsType.Notice;
	private static final String QUERY_READ = "LNWMOBI0SCT011";
	private static final String QUERY_INCREASE_READ_COUNT = "LNWMOBI0UCT010";

	/**
	 * Cache of the last read, filled and cleared under its own lock. A later row with the same
	 * language code overwrites an earlier one.
	 */
	private final Map<String, OZFContentsContentData> mContentData = new HashMap<String, OZFContentsContentData>();
	private int mContentSeq = 0;
	/**
	 * Current request ID that callbacks are checked against. It is set to 0 at the start of a
	 * read, to -1 by resetContentDataAndRequest, and is also replaced by requestIncreaseReadCount.
	 */
	private long mReadUniqueID;

	public static OZFContentsNoticeModel createInstance() {
		return new OZFContentsNoticeModel();
	}

	@Override
	public void resetContentDataAndRequest() {
		mReadUniqueID = -1;
	}

	@Override
	public void requestContentDataOfContentSeq(int contentSeq) {
		mReadUniqueID = 0;
		// The sequence is kept in a field so the callbacks can pass it to notifyRead.
		mContentSeq = contentSeq;
		if (!mNetwork.isConnected()) {
			notifyRead(OZFModelErrorType.NetworkNotConnected, contentSeq);
			return;
		}
		// A negative sequence returns without notifying delegates, unlike the not-connected case
		// above.
		if (contentSeq < 0) {
			Log.w(TAG, "READ REQUEST SKIP :: wrong seq");
			return;
		}
		OZFDimension dimension = new OZFDimension();
		dimension.setQueryID(QUERY_READ);
		List<List<String>> table = new ArrayList<List<String>>();
		List<String> row = Arrays.asList(Integer.toString(contentSeq), "");
		table.add(row);
		dimension.setTable(table);

		mReadUniqueID = mNetwork.getUniqueID();
		try {
			// The callback reads mReadUniqueID when it runs, not the value it had at send time.
			mNetwork.send(dimension, mReadUniqueID, 2305L, new OZFTKInterface.OZFTKInterfaceDelegate() {
				@Override
				public void receiveCompleted(OZFTwistedKnotStream receiver) {
					if (mNetwork.checkReceiverUniqueID(mReadUniqueID, receiver) == false) {
						Log.w(TAG, "READ REQUEST SKIP :: Receiver Unique ID is Old Request or Timeout");
						return;
					} else if (OZFTKReceiverProcessor.isErrorOfTKReceiver(receiver)) {
						Log.w(TAG, "READ REQUEST SKIP :: Receiver result error");
						notifyRead(OZFModelErrorType.Undefined, mContentSeq);
						return;
					}
					OZFDimension response = (OZFDimension) OZFTKReceiverProcessor.getResponseFromTKReceiver(receiver);
					String responseQueryID = response.getQueryID();
					// Replies carrying any other query ID fall through with no notification.
					if (QUERY_READ.equals(responseQueryID)) {

						List<List<String>> table = response.getTable();
						// An empty table still clears the cache and reports None, so delegates see
						// success with no language codes.
						if (table == null || table.size() == 0) {
							Log.w(TAG, "READ REQUEST :: no result");
							synchronized (mContentData) {
								mContentData.clear();
							}
							notifyRead(OZFModelErrorType.None, mContentSeq);
							return;
						}
						synchronized (mContentData) {

							mContentData.clear();
							for (List<String> rowArray : table) {
								OZFContentsContentData contentData = OZFContentsContentData.createInstanceByContentsTypeResultRow(mContentsType,
										rowArray.toArray(new String[rowArray.size()]));
								mContentData.put(contentData.getLanguageCode(), contentData);
							}
							// The read-count request goes out before delegates are notified, and
							// it assigns its own ID to mReadUniqueID.
							requestIncreaseReadCount(mContentSeq);
							notifyRead(OZFModelErrorType.None, mContentSeq);
						}
					}
				}

				@Override
				public void isTimeoutOfUniqueID(long uniquieID) {
					// Timeouts for any ID other than the current one are logged and ignored.
					if (uniquieID != mReadUniqueID) {
						Log.w(TAG, "READ REQUEST SKIP :: Timeout of Old Request");
						return;
					}
					notifyRead(OZFModelErrorType.NetworkTimeout, mContentSeq);
				}
			});
		} catch (Exception e) {
			// A send failure is logged and reported to delegates as Undefined.
			Log.w(TAG, "Network Request Error", e);
			notifyRead(OZFModelErrorType.Undefined, contentSeq);
		}
	}

	@Override
	public String[] getArgumentsOfModifyEditorXMLWithContentSeq(int contentSeq) {
		// Arguments are the contents type value followed by the sequence, for example seq 5 gives
		// [type value,"5"].
		return new String[] { getContentsType().getValue(), Integer.toString(contentSeq) };
	}

	@Override
	public String[] getArgumentsOfReplyEditorXMLWithContentSeq(int contentSeq) {
		return new String[] { getContentsType().getValue(), Integer.toString(contentSeq) };
	}

	@Override
	public OZFContentsContentData getContentDataOfLanguageCodes(String languageCodes) {
		synchronized (mContentData) {
			OZFContentsContentData content = mContentData.get(languageCodes);
			return content;
		}
	}

	@Override
	public String[] getContentDataLanguageCodes() {
		synchronized (mContentData) {
			// Returns a copy of the keys taken under the lock, so callers can iterate it while the
			// cache changes.
			return mContentData.keySet().toArray(new String[mContentData.size()]);
		}
	}

	@Override
	public String getQueryIDOfDelete() {
		return null;
	}

	@Override
	public String getQueryIDOfListSectionType(OZFListSectionType section) {
		// Only the Common section has a query ID; any other section is logged and gets null.
		if (section == OZFListSectionType.Common) {
			return "LNWMOBI0SCT010";
		} else {
			Log.w(TAG, "getQueryIDOfListSectionType Warning :: Unknown Section Type");
		}
		return null;
	}

	@Override
	public String[] getArgumentsByQueryIDWithRowCountWithOffset(String queryID, int rowCount, int offset) {
		String languageCode = getLanguageCode();
		// For example, rowCount 20 and offset 40 give ["20","40",language code,""].
		return new String[] { Integer.toString(rowCount), Integer.toString(offset), languageCode, "" };
	}

	@Override
	public OZFListData createListDataByResultRowArray(String[] resultRowArray) {
		return OZFContentsListData.createInstanceWithResultRowwithContentsType(resultRowArray, mContentsType);
	}

	@Override
	public OZFContentsType getContentsType() {
		return mContentsType;
	}

	/**
	 * The request is sent with a null delegate, so no result reaches delegates and failures are
	 * only logged.
	 */
	private void requestIncreaseReadCount(int contentSeq) {
		if (!mNetwork.isConnected()) {
			Log.w(TAG, "INCREASE READ COUNT REQUEST SKIP :: network not connected");
			return;
		}
		if (contentSeq < 0) {
			Log.w(TAG, "INCREASE READ COUNT REQUEST SKIP :: wrong seq");
			return;
		}
		OZFDimension dimension = new OZFDimension();
		dimension.setQueryID(QUERY_INCREASE_READ_COUNT);
		List<List<String>> table = new ArrayList<List<String>>();
		List<String> row = Arrays.asList(Integer.toString(contentSeq));
		table.add(row);
		dimension.setTable(table);

		mReadUniqueID = mNetwork.getUniqueID();
		try {
			mNetwork.send(dimension, mReadUniqueID, 2305L, null);
		} catch (Exception e) {
			Log.w(TAG, "Network Request Error", e);
		}
	}

	/**
	 * Delegates receive only the error type and fetch the content through
	 * getContentDataLanguageCodes and getContentDataOfLanguageCodes.
	 */
	private void notifyRead(OZFModelErrorType errorType, int contentSeq) {
		List<OZFModelDelegate> delegates = getDelegates();
		for (OZFModelDelegate delegate : delegates) {
			if (delegate instanceof OZFContentsModelDelegate == false) {
				Log.w(TAG, "Wrong Delegate");
				continue;
			}
			((OZFContentsModelDelegate) delegate).contentsModelDidReceiveDataWithErrorType(this, errorType);
		}
	}
}
