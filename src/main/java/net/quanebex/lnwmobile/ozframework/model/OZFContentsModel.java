/*
 * Sends content posting, delete and editor-XML read requests through the shared network singleton,
 * and reports each outcome to the registered delegates. Each request method builds a payload and
 * takes a fresh unique ID from the network before sending. Its callback drops replies whose ID no
 * longer matches. Receiver errors, mismatched function or query IDs and empty results become
 * Undefined; otherwise the result fields are stored and delegates are notified with None.
 * Subclasses supply the request arguments and the delete query ID through the abstract methods.
 * Modify and reply write the same editor fields, so the getters return whichever reply arrived
 * last.
 */
package net.quanebex.lnwmobile.ozframework.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.quanebex.lnwmobile.ozframework.common.OZFTKInterface;
import net.quanebex.lnwmobile.ozframework.common.OZFTKReceiverProcessor;
import net.quanebex.lnwmobile.ozframework.constant.OZFModelErrorType;
import net.quanebex.lnwmobile.ozframework.data.OZFContentsContentData;
import net.quanebex.ozapi.OZFDimension;
import net.quanebex.ozapi.OZFLNWInterface;
import net.quanebex.ozapi.OZFTwistedKnotStream;

public abstract class OZFContentsModel extends OZFContentsListModel {

	/**
	 * Shared network singleton used for every request here; each callback checks the reply against
	 * the unique ID that this singleton issued for it.
	 */
	private static final OZFTKInterface mNetwork = OZFTKInterface.sharedInstance();

	/**
	 * Editor fields are filled only by the modify and reply callbacks, and stay null until one of
	 * them succeeds.
	 */
	private String mEditorSubject;
	private String mEditorData;
	private String mEditorNickname;

	/**
	 * Posting result fields, written by the posting callback just before delegates are notified
	 * with None.
	 */
	private String mPostingFunctionID = null;
	/**
	 * Stays -1 until a posting reply carries a parsable second item; it is set back to -1 when
	 * that item is missing or not an integer.
	 */
	private int mPostingContentSeq = -1;

	public abstract void requestContentDataOfContentSeq(int contentSeq);

	/**
	 * Returns the item list sent with the ReadContentXML function ID; its order must match what
	 * the server expects for that function.
	 */
	public abstract String[] getArgumentsOfModifyEditorXMLWithContentSeq(int contentSeq);

	public abstract String[] getArgumentsOfReplyEditorXMLWithContentSeq(int contentSeq);

	/**
	 * Looks up cached content by the language code it was stored under; the codes come from
	 * getContentDataLanguageCodes.
	 */
	public abstract OZFContentsContentData getContentDataOfLanguageCodes(String langunageCodes);

	public abstract String[] getContentDataLanguageCodes();

	public abstract void resetContentDataAndRequest();

	/**
	 * A null or empty value makes requestDeleteContentOfContentSeq report Undefined without
	 * sending anything.
	 */
	public abstract String getQueryIDOfDelete();

	/**
	 * The row order is country code, language code, hidden flag as "1" or "0", subject, then
	 * editor data; delegates learn the outcome through
	 * contentsModelDidReceivePostingContentDataWithErrorType.
	 */
	public void requestPostingContentWithCountryCodeLanguageCodeIsHiddenSubjectEditorXMLTags(final String countryCode,
																							 final String languageCode, boolean isHidden, final String subject, final String editData,
																							 final String[] tags) {
		try {
			OZFLNWInterface item = new OZFLNWInterface();
			item.setFunctionID(OZFLNWInterface.OZFLNWInterfaceFunctionIDWriteContentXML);

			String[] row = { countryCode, languageCode, isHidden ? "1" : "0", subject, editData };
			item.setItemList(Arrays.asList(row));

			// The ID ties this request to its callback, and a timeout of 60 is registered for it
			// on the network.
			final long uniquieID = mNetwork.getUniqueID();
			mNetwork.setTimeoutForUniqueID(uniquieID, 60);
			mNetwork.send(item, uniquieID, 2305L, new OZFTKInterface.OZFTKInterfaceDelegate() {
				@Override
				public void receiveCompleted(OZFTwistedKnotStream receiver) {
					// A stale or timed-out reply returns without notifying, so delegates hear
					// nothing for a superseded request.
					if (mNetwork.checkReceiverUniqueID(uniquieID, receiver) == false) {
						Log.w(TAG, "REQUEST POSTING :: Receiver Unique ID is Old Request or Timeout");
						return;
					} else if (OZFTKReceiverProcessor.isErrorOfTKReceiver(receiver)) {
						Log.w(TAG, "REQUEST POSTING :: Receiver result error");
						notifyPostingContent(OZFModelErrorType.Undefined);
						return;
					}
					OZFLNWInterface response = (OZFLNWInterface) OZFTKReceiverProcessor.getResponseFromTKReceiver(receiver);
					// The reply must carry the same function ID that was sent. Any other ID
					// is reported as Undefined.
					if (response.getFunctinoID() != OZFLNWInterface.OZFLNWInterfaceFunctionIDWriteContentXML) {
						Log.w(TAG, "REQUEST POSTING :: Receiver Function ID is NOT SAME");
						notifyPostingContent(OZFModelErrorType.Undefined);
						return;
					}
					List<String> itemList = response.getItemList();
					if (itemList == null || itemList.isEmpty()) {
						Log.w(TAG, "REQUEST POSTING :: no result");
						notifyPostingContent(OZFModelErrorType.Undefined);
						return;
					}
					Log.d(TAG, "RESULT=" + itemList.toString());

					// The first item is the function ID and the second the content sequence. For
					// example, ["F","42"] gives seq 42, while ["F"] makes get(1) throw inside the
					// try, so the seq becomes -1.
					mPostingFunctionID = itemList.get(0);
					try {
						mPostingContentSeq = Integer.parseInt(itemList.get(1));
					} catch (Exception e) {
						mPostingContentSeq = -1;
					}

					notifyPostingContent(OZFModelErrorType.None);
				}
			});
		} catch (Exception e) {
			// Failures while building or sending the request are reported through the same posting
			// callback as failed replies.
			Log.w(TAG, "Network Request Error", e);
			notifyPostingContent(OZFModelErrorType.Undefined);
		}
	}

	public void requestDeleteContentOfContentSeq(int contentSeq) {
		try {
			final String queryID = getQueryIDOfDelete();
			if (queryID == null || queryID.isEmpty()) {
				Log.d(TAG, "DELETE SKIP :: query id is null");
				notifyDelete(OZFModelErrorType.Undefined);
				return;
			}

			OZFDimension dimension = new OZFDimension();
			dimension.setQueryID(queryID);
			List<List<String>> table = new ArrayList<List<String>>();
			// The row holds the sequence as a decimal string plus an empty second column, for
			// example ["17",""].
			List<String> row = Arrays.asList(Integer.toString(contentSeq), "");
			table.add(row);
			dimension.setTable(table);

			final long uniquieID = mNetwork.getUniqueID();
			mNetwork.setTimeoutForUniqueID(uniquieID, 60);
			mNetwork.send(dimension, uniquieID, 2305L, new OZFTKInterface.OZFTKInterfaceDelegate() {
				@Override
				public void receiveCompleted(OZFTwistedKnotStream receiver) {
					if (mNetwork.checkReceiverUniqueID(uniquieID, receiver) == false) {
						Log.w(TAG, "DELETE SKIP :: Receiver Unique ID is Old Request or Timeout");
						return;
					} else if (OZFTKReceiverProcessor.isErrorOfTKReceiver(receiver)) {
						Log.w(TAG, "DELETE SKIP :: Receiver result error");
						notifyDelete(OZFModelErrorType.Undefined);
						return;
					}
					OZFDimension response = (OZFDimension) OZFTKReceiverProcessor.getResponseFromTKReceiver(receiver);
					// getQueryIDOfDelete is called again at reply time, and the reply is accepted
					// only if its query ID equals that value.
					if (response.getQueryID().equals(getQueryIDOfDelete()) == false) {
						Log.w(TAG, "DELETE SKIP :: Receiver Query ID is NOT SAME");
						notifyDelete(OZFModelErrorType.Undefined);
						return;
					}

					notifyDelete(OZFModelErrorType.None);
				}
			});
		} catch (Exception e) {
			Log.w(TAG, "Network Request Error", e);
			notifyDelete(OZFModelErrorType.Undefined);
		}
	}

	public void requestModifyEditorXMLOfContentSeq(int contentSeq) {
		try {
			OZFLNWInterface item = new OZFLNWInterface();
			// Modify reads the existing content, so the request uses the ReadContentXML function
			// ID, and the reply must carry the same ID.
			item.setFunctionID(OZFLNWInterface.OZFLNWInterfaceFunctionIDReadContentXML);

			String[] row = getArgumentsOfModifyEditorXMLWithContentSeq(contentSeq);
			item.setItemList(Arrays.asList(row));

			final long uniquieID = mNetwork.getUniqueID();
			mNetwork.send(item, uniquieID, 2305L, new OZFTKInterface.OZFTKInterfaceDelegate() {
				@Override
				public void receiveCompleted(OZFTwistedKnotStream receiver) {
					if (mNetwork.checkReceiverUniqueID(uniquieID, receiver) == false) {
						Log.w(TAG, "REQUEST MODIFY EDITOR XML :: Receiver Unique ID is Old Request or Timeout");
						return;
					} else if (OZFTKReceiverProcessor.isErrorOfTKReceiver(receiver)) {
						Log.w(TAG, "REQUEST MODIFY EDITOR XML :: Receiver result error");
						notifyEditorXML(OZFModelErrorType.Undefined);
						return;
					}
					OZFLNWInterface response = (OZFLNWInterface) OZFTKReceiverProcessor.getResponseFromTKReceiver(receiver);
					if (response.getFunctinoID() != OZFLNWInterface.OZFLNWInterfaceFunctionIDReadContentXML) {
						Log.w(TAG, "REQUEST MODIFY EDITOR XML :: Receiver Function ID is NOT SAME");
						notifyEditorXML(OZFModelErrorType.Undefined);
						return;
					}
					List<String> itemList = response.getItemList();
					if (itemList == null || itemList.isEmpty()) {
						Log.w(TAG, "REQUEST MODIFY EDITOR XML :: no result");
						notifyEditorXML(OZFModelErrorType.Undefined);
						return;
					}
					// The first item is the subject and the second the editor XML. The nickname is
					// set to empty so that a nickname from an earlier reply does not remain.
					mEditorSubject = itemList.get(0);
					mEditorData = itemList.get(1);
					mEditorNickname = "";

					notifyEditorXML(OZFModelErrorType.None);
				}
			});
		} catch (Exception e) {
			Log.w(TAG, "Network Request Error", e);
			notifyEditorXML(OZFModelErrorType.Undefined);
		}
	}

	/**
	 * These getters are meant to be read after contentsModelDidReceiveEditorXMLWithErrorType
	 * reports None.
	 */
	public String getEditorSubject() {
		return mEditorSubject;
	}

	public String getEditorXML() {
		return mEditorData;
	}

	public String getEditorNickname() {
		return mEditorNickname;
	}

	public String getPostingFunctionID() {
		return mPostingFunctionID;
	}

	public int getPostingContentSeq() {
		return mPostingContentSeq;
	}

	public void requestReplyEditorXMLOfContentSeq(int contentSeq) {
		try {
			OZFLNWInterface item = new OZFLNWInterface();
			item.setFunctionID(OZFLNWInterface.OZFLNWInterfaceFunctionIDReplyContentXML);

			String[] row = getArgumentsOfReplyEditorXMLWithContentSeq(contentSeq);
			item.setItemList(Arrays.asList(row));

			final long uniquieID = mNetwork.getUniqueID();
			mNetwork.send(item, uniquieID, 2305L, new OZFTKInterface.OZFTKInterfaceDelegate() {
				@Override
				public void receiveCompleted(OZFTwistedKnotStream receiver) {
					if (mNetwork.checkReceiverUniqueID(uniquieID, receiver) == false) {
						Log.w(TAG, "REQUEST REPLY EDITOR XML :: Receiver Unique ID is Old Request or Timeout");
						return;
					} else if (OZFTKReceiverProcessor.isErrorOfTKReceiver(receiver)) {
						Log.w(TAG, "REQUEST REPLY EDITOR XML :: Receiver result error");
						notifyEditorXML(OZFModelErrorType.Undefined);
						return;
					}
					OZFLNWInterface response = (OZFLNWInterface) OZFTKReceiverProcessor.getResponseFromTKReceiver(receiver);
					if (response.getFunctinoID() != OZFLNWInterface.OZFLNWInterfaceFunctionIDReplyContentXML) {
						Log.w(TAG, "REQUEST REPLY EDITOR XML :: Receiver Function ID is NOT SAME");
						notifyEditorXML(OZFModelErrorType.Undefined);
						return;
					}
					List<String> itemList = response.getItemList();
					if (itemList == null || itemList.isEmpty()) {
						Log.w(TAG, "REQUEST REPLY EDITOR XML :: no result");
						notifyEditorXML(OZFModelErrorType.Undefined);
						return;
					}
					mEditorSubject = itemList.get(0);
					mEditorData = itemList.get(1);
					// Unlike modify, the reply result carries a third item, which is stored as the
					// nickname.
					mEditorNickname = itemList.get(2);

					notifyEditorXML(OZFModelErrorType.None);
				}
			});
		} catch (Exception e) {
			Log.w(TAG, "Network Request Error", e);
			notifyEditorXML(OZFModelErrorType.Undefined);
		}
	}

	/**
	 * Delegates that do not implement OZFContentsModelDelegate are logged and skipped, and the
	 * loop goes on to the rest; the same pattern is used by the two helpers below.
	 */
	private void notifyEditorXML(OZFModelErrorType errorType) {
		List<OZFModelDelegate> delegates = getDelegates();
		for (OZFModelDelegate delegate : delegates) {
			if (delegate instanceof OZFContentsModelDelegate == false) {
				Log.w(TAG, "Wrong Delegate");
				continue;
			}
			((OZFContentsModelDelegate) delegate).contentsModelDidReceiveEditorXMLWithErrorType(this, errorType);
		}
	}

	private void notifyPostingContent(OZFModelErrorType errorType) {
		List<OZFModelDelegate> delegates = getDelegates();
		for (OZFModelDelegate delegate : delegates) {
			if (delegate instanceof OZFContentsModelDelegate == false) {
				Log.w(TAG, "Wrong Delegate");
				continue;
			}
			((OZFContentsModelDelegate) delegate).contentsModelDidReceivePostingContentDataWithErrorType(this, errorType);
		}
	}

	private void notifyDelete(OZFModelErrorType errorType) {
		List<OZFModelDelegate> delegates = getDelegates();
		for (OZFModelDelegate delegate : delegates) {
			if (delegate instanceof OZFContentsModelDelegate == false) {
				Log.w(TAG, "Wrong Delegate");
				continue;
			}
			((OZFContentsModelDelegate) delegate).contentsModelDidReceiveDeleteWithErrorType(this, errorType);
		}
	}
}
