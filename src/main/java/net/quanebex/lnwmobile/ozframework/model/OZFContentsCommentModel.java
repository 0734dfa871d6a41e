/*
 * Abstract base for comment lists that adds write, modify, delete and single-comment read requests
 * on top of the dimension list model. Subclasses supply every query ID and argument row. Each
 * request method builds a one-row table, sends it and reports the outcome to
 * OZFContentsCommentModelDelegate implementations. A successful write or delete is followed by a
 * point-refresh request for the seq given to setContentsSeq, so that seq should be set before
 * those calls. Write keeps the new comment seq and read keeps the fetched comment, both exposed
 * through getters.
 */
package net.quanebex.lnwmobile.ozframework.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.quanebex.lnwmobile.ozframework.common.OZFTKInterface;
import net.quanebex.lnwmobile.ozframework.common.OZFTKReceiverProcessor;
import net.quanebex.lnwmobile.ozframework.constant.OZFListSectionType;
import net.quanebex.lnwmobile.ozframework.constant.OZFModelErrorType;
import net.quanebex.lnwmobile.ozframework.data.OZFCommentData;
import net.quanebex.ozapi.OZFDimension;
import net.quanebex.ozapi.OZFTwistedKnotStream;

public abstract class OZFContentsCommentModel extends OZFDimensionListModel {

	private static final String TAG = "OZFContentsCommentModel";

	private static final OZFTKInterface mNetwork = OZFTKInterface.sharedInstance();
	
	// contents seq of comment model
	private int mContentsSeq = -1;
	
	public abstract String getQueryIDOfCommentWrite();
	public abstract String getQueryIDOfCommentModify();
	public abstract String getQueryIDOfCommentDelete();
	public abstract String getQueryIDOfCommentRead();
	/**
	 * May return null, in which case no point refresh is sent.
	 */
	public abstract String getQueryIDOfCommentPointRefresh();
	public abstract String[] getArgumentsOfCommentWriteWithCommentData(final OZFCommentData commentData);
	public abstract String[] getArgumentsOfCommentModifyWithCommentData(final OZFCommentData commentData);
	public abstract String[] getArgumentsOfCommentDeleteWithCommentSeq(int commentSeq);
	public abstract String[] getArgumentsOfCommentReadWithCommentSeq(int commentSeq);
	public abstract String[] getArgumentsOfCommentPointRefreshWithContentSeq(int contentSeq);
	
	public abstract boolean isExistsPoint();
	
	@Override
	public OZFCommentData getListDataOfSectionTypeDataIndex(OZFListSectionType sectionType, int index) {
		// Narrows the parent's return type; a list row that is not OZFCommentData throws
		// ClassCastException here.
		return (OZFCommentData)super.getListDataOfSectionTypeDataIndex(sectionType, index);
	}
	
	/**
	 * Seq parsed from the first cell of the last successful write response; stays -1 until a write
	 * succeeds.
	 */
	private int mLastWriteSeq = -1;
	/**
	 * Comment from the last successful read; null until then and left as it was when a read fails.
	 */
	private OZFCommentData mReadData = null;
	
	public OZFCommentData getReadData() {
		return this.mReadData;
	}
	
	public void setContentsSeq(int contentsSeq) {
		this.mContentsSeq = contentsSeq;
	}
	
	public int getContentsSeq() {
		// Falls back to 0 with a warning instead of failing, so a point refresh still sends a
		// request when the seq was never set.
		if(this.mContentsSeq < 0) {
			Log.w(TAG, "getContentsSeq Error :: did not set contents seq");
			return 0;
		}
		return this.mContentsSeq;
	}
	
	public int getLastWriteSeq() {
		return this.mLastWriteSeq;
	}
	
	/**
	 * On success this stores the new comment seq, notifies, then refreshes points. A server error
	 * reports Undefined to delegates.
	 */
	public void requestWrite(OZFCommentData commentData) {
		try {
			// set QUERY
			List<List<String>> table = new ArrayList<List<String>>();
			// The list is fixed-size and backed by the array the subclass returns.
			List<String> row = Arrays.asList(this.getArgumentsOfCommentWriteWithCommentData(commentData));
			table.add(row);
			OZFDimension request = new OZFDimension();
			request.setQueryID(this.getQueryIDOfCommentWrite());
			request.setTable(table);
			
			// The lock is held for the send call itself; the callback body takes no lock of its
			// own.
			synchronized (this) {
				Log.i(TAG, "REQUEST::Comment Write");
				mNetwork.send(request, mNetwork.getUniqueID(), 2305L, new OZFTKInterface.OZFTKInterfaceDelegate() {
					
					@Override
					public void receiveCompleted(OZFTwistedKnotStream response) {
						// Responses whose id the network layer does not report as sent are dropped
						// without notifying anyone.
						if(!mNetwork.checkSentUniqueID(response.getUniqueID())) {	// check valid request
							return;
						}
						
						Log.i(TAG, "RECEIVE::Comment Write");
						
						if(OZFTKReceiverProcessor.isErrorOfTKReceiver(response)) {		// check result is error
							Log.w(TAG, "ERROR::Comment Write");
							// TODO :: write error result error code
							notifyWrite(OZFModelErrorType.Undefined);
							return;
						}
						
						OZFDimension result = (OZFDimension)OZFTKReceiverProcessor.getResponseFromTKReceiver(response);
				
						/*
						 * check result validation
						 */
						List<List<String>> table = result.getTable();
						// A missing table, no rows or an empty first row counts as failure,
						// because the new seq is read from the first cell.
						if(table == null || table.size() == 0 || table.get(0).size() == 0) {
							Log.w(TAG, "ERROR::Comment Write");
							notifyWrite(OZFModelErrorType.Undefined);
							return;
						}
						
						// For example, a first cell of "157" sets mLastWriteSeq to 157. A
						// non-numeric cell makes parseInt throw NumberFormatException before any
						// delegate is notified.
						mLastWriteSeq = Integer.parseInt(table.get(0).get(0));
						
						// Delegates hear of success before the point refresh is sent, so they may
						// act before points are recomputed.
						notifyWrite(OZFModelErrorType.None);
						
						// request comment point refresh
						requestPointRefresh();
					}
				});
			}
		}  catch (Exception e) {
			// Exceptions from building or sending the request are only logged; unlike a server
			// error, they reach no delegate.
			Log.e(TAG, "Comment Write faild");
			Log.e(TAG, e.toString());
			Log.e(TAG, Log.getStackTraceString(e));
		}
	}
	
	private void notifyWrite(OZFModelErrorType errorType) {
		// Only delegates implementing OZFContentsCommentModelDelegate are called; others are
		// logged and skipped.
		for (final OZFModelDelegate delegate : getDelegates()) {
			if (!(delegate instanceof OZFContentsCommentModelDelegate)) {
				Log.w(TAG, "Wrong Delegate");
				continue;
			}

			((OZFContentsCommentModelDelegate)delegate).commentModelDidReceiveWriteWithErrorType(this, errorType);
		}
	}
	
	/**
	 * On success this notifies None. A server error notifies Undefined, and no point refresh follows.
	 */
	public void requestModify(OZFCommentData commentData) {		
		try {
			// set QUERY
			List<List<String>> table = new ArrayList<List<String>>();
			List<String> row = Arrays.asList(this.getArgumentsOfCommentModifyWithCommentData(commentData));
			table.add(row);
			OZFDimension request = new OZFDimension();
			request.setQueryID(this.getQueryIDOfCommentModify());
			request.setTable(table);
			
			synchronized (this) {
				Log.i(TAG, "REQUEST::Comment Modify");
				mNetwork.send(request, mNetwork.getUniqueID(), 2305L, new OZFTKInterface.OZFTKInterfaceDelegate() {
					
					@Override
					public void receiveCompleted(OZFTwistedKnotStream response) {
						if(!mNetwork.checkSentUniqueID(response.getUniqueID())) {	// check valid request
							return;
						}
						
						Log.i(TAG, "RECEIVE::Comment Modify");

						if(OZFTKReceiverProcessor.isErrorOfTKReceiver(response)) {		// check result is error
							Log.w(TAG, "ERROR::Comment Modify");
							// TODO :: write error result error code
							notifyModify(OZFModelErrorType.Undefined);
							return;
						}
								
						// Modify does not inspect the response payload and sends no point refresh.
						notifyModify(OZFModelErrorType.None);
					}
				});
			}
		}  catch (Exception e) {
			Log.e(TAG, "Comment Modify faild");
			Log.e(TAG, e.toString());
			Log.e(TAG, Log.getStackTraceString(e));
		}
	}
	
	private void notifyModify(OZFModelErrorType errorType) {
		for (final OZFModelDelegate delegate : getDelegates()) {
			if (!(delegate instanceof OZFContentsCommentModelDelegate)) {
				Log.w(TAG, "Wrong Delegate");
				continue;
			}

			((OZFContentsCommentModelDelegate)delegate).commentModelDidReceiveModifyWithErrorType(this, errorType);
		}
	}
	
	/**
	 * The callback keeps commentSeq, so delegates learn which comment each result is for, on
	 * success or failure.
	 */
	public void requestDelete(final int commentSeq) {
		try {
			// set QUERY
			List<List<String>> table = new ArrayList<List<String>>();
			List<String> row = Arrays.asList(this.getArgumentsOfCommentDeleteWithCommentSeq(commentSeq));
			table.add(row);
			OZFDimension request = new OZFDimension();
			request.setQueryID(this.getQueryIDOfCommentDelete());
			request.setTable(table);
			
			synchronized (this) {
				Log.i(TAG, "REQUEST::Comment Delete");
				mNetwork.send(request, mNetwork.getUniqueID(), 2305L, new OZFTKInterface.OZFTKInterfaceDelegate() {
					
					@Override
					public void receiveCompleted(OZFTwistedKnotStream response) {
						if(!mNetwork.checkSentUniqueID(response.getUniqueID())) {	// check valid request
							return;
						}

						Log.i(TAG, "RECEIVE::Comment Delete");

						if(OZFTKReceiverProcessor.isErrorOfTKReceiver(response)) {		// check result is error
							Log.w(TAG, "ERROR::Comment Delete");
							// TODO :: write error result error code
							notifyDelete(OZFModelErrorType.Undefined, commentSeq);
							return;
						}
								
						// As with write, delegates are notified first and the point refresh
						// follows.
						notifyDelete(OZFModelErrorType.None, commentSeq);
						
						// request comment point refresh
						requestPointRefresh();
					}
				});
			}
		}  catch (Exception e) {
			Log.e(TAG, "Comment Delete faild");
			Log.e(TAG, e.toString());
			Log.e(TAG, Log.getStackTraceString(e));
		}
	}
	
	private void notifyDelete(OZFModelErrorType errorType, int commentSeq) {
		for (final OZFModelDelegate delegate : getDelegates()) {
			if (!(delegate instanceof OZFContentsCommentModelDelegate)) {
				Log.w(TAG, "Wrong Delegate");
				continue;
			}

			((OZFContentsCommentModelDelegate)delegate).commentModelDidReceiveDeleteWithCommentSeqErrorType(this, commentSeq, errorType);
		}
	}
	
	/**
	 * As with write, modify and delete, a server error here reports Undefined to delegates.
	 */
	public void requestRead(final int commentSeq) {
		try {
			// set QUERY
			List<List<String>> table = new ArrayList<List<String>>();
			List<String> row = Arrays.asList(this.getArgumentsOfCommentReadWithCommentSeq(commentSeq));
			table.add(row);
			OZFDimension request = new OZFDimension();
			request.setQueryID(this.getQueryIDOfCommentRead());
			request.setTable(table);
			
			synchronized (this) {
				Log.i(TAG, "REQUEST::Comment Read");
				mNetwork.send(request, mNetwork.getUniqueID(), 2305L, new OZFTKInterface.OZFTKInterfaceDelegate() {
					
					@Override
					public void receiveCompleted(OZFTwistedKnotStream response) {
						if(!mNetwork.checkSentUniqueID(response.getUniqueID())) {	// check valid request
							return;
						}
						
						Log.i(TAG, "RECEIVE::Comment Read");
						
						if(OZFTKReceiverProcessor.isErrorOfTKReceiver(response)) {		// check result is error
							Log.w(TAG, "ERROR::Comment Read");
							// TODO :: write error result error code
							notifyRead(OZFModelErrorType.Undefined);
							return;
						}
						
						OZFDimension result = (OZFDimension)OZFTKReceiverProcessor.getResponseFromTKReceiver(response);
				
						/*
						 * check result validation
						 */
						List<List<String>> table = result.getTable();
						// An empty result is reported as Undefined, and mReadData keeps its
						// earlier value.
						if(table == null || table.size() == 0) {
							Log.w(TAG, "ERROR :: no result");
							notifyRead(OZFModelErrorType.Undefined);
						} else {
							// Only the first row is used; any further rows are ignored.
							final List<String> row = table.get(0);
							// Uses createListDataByResultRowArray, the same row factory the list
							// uses, and casts the result to OZFCommentData.
							mReadData = (OZFCommentData)createListDataByResultRowArray(row.toArray(new String[row.size()]));
							notifyRead(OZFModelErrorType.None);
						}
					}
				});
			}
		}  catch (Exception e) {
			Log.e(TAG, "Comment Delete faild");
			Log.e(TAG, e.toString());
			Log.e(TAG, Log.getStackTraceString(e));
		}
	}
	
	private void notifyRead(OZFModelErrorType errorType) {
		for (final OZFModelDelegate delegate : getDelegates()) {
			if (!(delegate instanceof OZFContentsCommentModelDelegate)) {
				Log.w(TAG, "Wrong Delegate");
				continue;
			}

			((OZFContentsCommentModelDelegate)delegate).commentModelDidReceiveReadWithErrorType(this, errorType);
		}
	}
	
	/**
	 * Asks the server to refresh points for the current contents seq. No delegate is ever
	 * notified: a server error is only logged, and a successful response is not read.
	 */
	private void requestPointRefresh() {
		final String queryID = this.getQueryIDOfCommentPointRefresh();
		if(queryID == null) {
			return;
		}
		
		try {
			// set QUERY
			List<List<String>> table = new ArrayList<List<String>>();
			// Goes through getContentsSeq, so an unset seq sends 0.
			List<String> row = Arrays.asList(this.getArgumentsOfCommentPointRefreshWithContentSeq(this.getContentsSeq()));
			table.add(row);
			OZFDimension request = new OZFDimension();
			request.setQueryID(queryID);
			request.setTable(table);
			
			synchronized (this) {
				Log.i(TAG, "REQUEST::Comment Refresh Point");
				mNetwork.send(request, mNetwork.getUniqueID(), 2305L, new OZFTKInterface.OZFTKInterfaceDelegate() {
					
					@Override
					public void receiveCompleted(OZFTwistedKnotStream response) {
						if(!mNetwork.checkSentUniqueID(response.getUniqueID())) {	// check valid request
							return;
						}

						Log.i(TAG, "RECEIVE::Comment Refresh Point");

						if(OZFTKReceiverProcessor.isErrorOfTKReceiver(response)) {		// check result is error
							Log.w(TAG, "ERROR::Comment Refresh Point");
							// TODO :: write error result error code
							return;
						}
					}
				});
			}
		}  catch (Exception e) {
			Log.e(TAG, "Comment Refresh Point faild");
			Log.e(TAG, e.toString());
			Log.e(TAG, Log.getStackTraceString(e));
		}
	}
}
