/*
 * Pages list rows per section type over the shared network interface, turning each returned row
 * into list data through the subclass hooks. requestNextListOfSectionTypeAndRowCount reserves a
 * unique ID both in the request map (ID to section) and in the section's ID list. It builds the
 * query from getQueryIDOfListSectionType and getArgumentsByQueryIDWithRowCountWithOffset and sends
 * it. The callback parks each returned table in the temporary map under its ID and merges only
 * when the section's receive count reaches its ID count. Delegates implementing
 * OZFListModelDelegate hear every success, error and timeout; resetListDataAndRequest empties all
 * three maps and notifies no one.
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
import net.quanebex.lnwmobile.ozframework.constant.OZFListSectionType;
import net.quanebex.lnwmobile.ozframework.constant.OZFModelErrorType;
import net.quanebex.lnwmobile.ozframework.data.OZFListData;
import net.quanebex.ozapi.OZFDimension;
import net.quanebex.ozapi.OZFTwistedKnotStream;

public abstract class OZFDimensionListModel extends OZFListModel {
	
	protected final String TAG = getClass().getSimpleName() + "(NetworkList)";
	
	/**
	 * One network interface shared by every instance; it issues unique IDs and routes replies to
	 * the delegate given with each send.
	 */
	private static final OZFTKInterface mNetwork = OZFTKInterface.sharedInstance();
	
	/**
	 * Per-section state, created on first use by getSectionData.
	 */
	private final Map<OZFListSectionType, SectionData> mSectionDataMap = new HashMap<OZFListSectionType, SectionData>();
	/**
	 * In-flight request ID to its section; the containsValue check in the request method keeps
	 * this to one pending entry per section.
	 */
	private final Map<Long, OZFListSectionType> mRequestSectionTypeMap = new HashMap<Long, OZFListSectionType>();
	/**
	 * Tables received but not yet merged, keyed by request ID, held until every ID listed for the
	 * section has answered.
	 */
	private final Map<Long, List<List<String>>> mTempData = new HashMap<Long, List<List<String>>>();
	
	protected OZFDimensionListModel() {
	}
	
	/**
	 * Called once per returned row; the merge calls getIdentifier on the result, so it must not
	 * return null.
	 */
	public abstract OZFListData createListDataByResultRowArray(String rowData[]);
	
	@Override
	public void destroy() {
	}
	
	/**
	 * The returned strings become the single argument row of the request; offset is the section's
	 * list size at its last merge.
	 */
	public abstract String[] getArgumentsByQueryIDWithRowCountWithOffset(String queryID, int rowCount, int offset);
	/**
	 * A null or empty result marks the section as unsupported, and the request is not sent.
	 */
	public abstract String getQueryIDOfListSectionType(OZFListSectionType sectionType);
	
	@Override
	public boolean requestNextListOfSectionTypeAndRowCount(final OZFListSectionType sectionType, int rowCount) {
		
		// 1. 연결 상태 확인
		if (mNetwork.isConnected() == false) {
			// Nothing has been reserved yet, so this early exit leaves no state behind.
			listModelDidReceiveDataOfSectionTypeWithErrorType(sectionType, OZFModelErrorType.NetworkNotConnected);
			return false;
		}
		
		final SectionData sectionData = getSectionData(sectionType);
		
		long currentUniqueID = 0;
		// Holding this lock across both the check and the reservation stops two callers from
		// passing the containsValue test for the same section.
		synchronized (mRequestSectionTypeMap) {
			// 1. 요청 시작
			if (mRequestSectionTypeMap.containsValue(sectionType) == true) {
				// 이미 요청이 있음
				return false;
			}
			
			// 2. Unique ID 발급 및 섹션에 등록
			synchronized (sectionData.uniqueIDListMap) {
				// Listing the ID in the section too lets the reply check that it still belongs to
				// the section after a reset or clear.
				sectionData.uniqueIDListMap.add((currentUniqueID = mNetwork.getUniqueID()));
			}
			
			// 3. 현재 요청 Unique ID 예약
			mRequestSectionTypeMap.put(currentUniqueID, sectionType);
		}
		
		OZFDimension siRequest = new OZFDimension();
		Log.e(TAG,"sectionType : " + sectionType);
		
		// 1. QUERY ID
		try {
			String queryID = getQueryIDOfListSectionType(sectionType);
			Log.e(TAG,"queryID : " + queryID);
			siRequest.setQueryID(queryID);
			
			if (queryID == null || "".equals(queryID)) {
				Log.w(TAG, "UNSUPPORT SECTION TYPE :: " + sectionType.name());
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.w(TAG, "Wrong Query ID");
			return false;
		}
		
		{
			List<List<String>> table = new ArrayList<List<String>>();
			// Example: with 20 rows merged so far, offset is 20 and the hook is asked for rows
			// from offset 20.
			table.add(Arrays.asList(getArgumentsByQueryIDWithRowCountWithOffset(siRequest.getQueryID(), rowCount, sectionData.offset)));
			siRequest.setTable(table);
		}
		
		try {
			// 4. 네트워크 요청
			mNetwork.send(siRequest, currentUniqueID, 2305L, new OZFTKInterface.OZFTKInterfaceDelegate() {

				@Override
				public void receiveCompleted(OZFTwistedKnotStream receiver) {
					
					// 1. Sent UniqueID 검증
					long receiverUniqueID = receiver.getUniqueID();
					// A reply the interface no longer counts as sent is reported as a timeout for
					// the section captured at request time.
					if (mNetwork.checkSentUniqueID(receiverUniqueID) == false) {
						Log.w(TAG, "RECEIVE LIST :: Receiver Unique ID is not Sent or Timeout");
						
						listModelDidReceiveDataOfSectionTypeWithErrorType(sectionType, OZFModelErrorType.NetworkTimeout);
						return;
					}
					
					// 2. Response 파싱
					OZFDimension response = (OZFDimension)OZFTKReceiverProcessor.getResponseFromTKReceiver(receiver);
					// 3. OZFListSectionType 확보
					OZFListSectionType sectionType = null;
					SectionData receivedSectionData;
					// Removing the entry here frees the section for its next request before the
					// merge runs.
					synchronized (mRequestSectionTypeMap) {
						sectionType = mRequestSectionTypeMap.get(receiverUniqueID);
						if (sectionType == null) {
							Log.w(TAG, "RECEIVE LIST :: RequestSectionTypeMap has not contains UniqueID");
							
							return;
						}
						
						mRequestSectionTypeMap.remove(receiverUniqueID);
					}
					
					receivedSectionData = getSectionData(sectionType);
					
					// 4. 버전 확인 : 요청 중간에 초기화된 경우(버전 변경) 예외 처리
					
					if (receivedSectionData.uniqueIDListMap.contains(receiverUniqueID) == false) {
						Log.w(TAG, "SKIP old Unique ID");
						return;
					}
					
					// Clearing the ID list and counter on error lets the next request for this
					// section start fresh.
					if (OZFTKReceiverProcessor.isErrorOfTKReceiver(receiver) == true) {
						clearRequestListOfSectionType(sectionType, receiverUniqueID);
						
						Log.w(TAG, "RECEIVE LIST :: Receiver result error");
						
						listModelDidReceiveDataOfSectionTypeWithErrorType(sectionType, OZFModelErrorType.Undefined);
						return;
					}
					
					List<List<String>> dataList = response.getTable();
					
					// A missing table counts as zero rows, so the merge still runs and delegates
					// still get None.
					if (dataList == null) {
						dataList = new ArrayList<List<String>>();
					}
					
					// 5. 임시 데이터로 보관
					synchronized (mTempData) {
						mTempData.put(receiverUniqueID, dataList);
					}

					// 6. 로딩 상태 종료 및 데이터 처리
					synchronized (receivedSectionData.uniqueIDListMap) {
						// 6-1. 응답 카운트 증가
						int receiveCount = (++receivedSectionData.receiveCount);
						
						// 6-2. 모든 요청 완료 되었는지 확인
						List<Long> uniqueIDListMap = receivedSectionData.uniqueIDListMap;
						
						// Example: two listed IDs; the first reply makes receiveCount 1, fewer
						// than 2, and waits; the second makes it 2 and merges both tables in
						// request order.
						if (uniqueIDListMap.size() > receiveCount) {
							Log.i(TAG, "RECEIVE LIST :: WAITING ANOTHER RESPOSNE (" + receiveCount + "/" + uniqueIDListMap.size() + ")");
							
							return;
						} else if (uniqueIDListMap.size() > 1) {
							Log.i(TAG, "RECEIVE LIST :: COMPLETE ALL RESPOSNE (" + receiveCount + "/" + uniqueIDListMap.size() + ")");
							
							
						}
						
						// 6-3. 모든 응답 처리
						while (uniqueIDListMap.size() > 0) {
							synchronized (mTempData) {
								long uniqueID = uniqueIDListMap.get(0);
								List<List<String>> tempData = mTempData.get(uniqueID);
								
								if (tempData != null) {
									// 3. 리스트 담기
									synchronized (receivedSectionData.list) {
										// Rows replace existing entries with an equal identifier
										// until the first row that is new or lacks an identifier;
										// from then on rows are appended unchecked. Example: list
										// A,B and reply A',C,B' gives A',B,C,B'.
										boolean hasIdentifier = true;
										for (List<String> rowData : tempData) {
											OZFListData listData = createListDataByResultRowArray(rowData.toArray(new String[rowData.size()]));
											
											// 리스트 데이터별 아이덴티티 확인 및 체크
											if (listData.getIdentifier() == null) {
												hasIdentifier = false;
											}
											
											if (hasIdentifier == true) {
												int receivedSectionDataSize = receivedSectionData.list.size();
												// 같은 아이덴티티의 데이터는 다시 담아줍니다.
												boolean isUpdateOrInsert = false;
												for (int i = 0; i < receivedSectionDataSize; i++) {
													OZFListData addedListData = receivedSectionData.list.get(i);
													if (listData.getIdentifier().equals(addedListData.getIdentifier()) == true) {
														isUpdateOrInsert = true;
														receivedSectionData.list.set(i, listData);
														break;
													}
												}
												
												if (isUpdateOrInsert == true) {
													continue;
												}
												
												// 새 데이터가 나오면 이후 데이터는 확인 없이 추가합니다.
												hasIdentifier = false;
											}
											
											receivedSectionData.list.add(listData);
										}
										
										// 오프셋 업데이트
										receivedSectionData.offset = receivedSectionData.list.size();
									}
								}
								
								mTempData.remove(uniqueID);
								uniqueIDListMap.remove(0);
							}
						}
						
						// 6-4. 리퀘스트 카운트 초기화
						receivedSectionData.receiveCount = 0;
					}
					
					// 7. 델리게이트에 결과 전달
					listModelDidReceiveDataOfSectionTypeWithErrorType(sectionType, OZFModelErrorType.None);
				}

				@Override
				public void isTimeoutOfUniqueID(long uniqueID) {
					
					OZFListSectionType sectionType;
					synchronized (mRequestSectionTypeMap) {
						// A timeout for an ID already answered, or cleared by a reset, is ignored.
						if (mRequestSectionTypeMap.containsKey(uniqueID) == false) {
							Log.w(TAG, "TIMEOUT SKIP :: RequestSectionTypeMap has not contains UniqueID");
							return;
						}
						
						if ((sectionType = mRequestSectionTypeMap.remove(uniqueID)) == null) {
							Log.w(TAG, "TIMEOUT SKIP :: RequestSectionTypeMap's value is NULL");
							return;
						}
					}
					
					// 1. 요청 완료 처리
					clearRequestListOfSectionType(sectionType, uniqueID);
					
					// 2. 델리게이트에 결과 전달
					
					listModelDidReceiveDataOfSectionTypeWithErrorType(sectionType, OZFModelErrorType.NetworkTimeout);
				}
				
			});
			
		} catch (Exception e) {
			// A send failure frees the section, notifies delegates and returns false.
			Log.w(TAG, "Network Request Error", e);
			// Frees the section so a later request can pass the duplicate check.
			synchronized (mRequestSectionTypeMap) {
				mRequestSectionTypeMap.remove(currentUniqueID);
			}
			clearRequestListOfSectionType(sectionType, currentUniqueID);
			listModelDidReceiveDataOfSectionTypeWithErrorType(sectionType, OZFModelErrorType.Undefined);
			return false;
		}
		
		return true;
	}
	
	/*
	 * 리스트
	 */
	@Override
	public int getListDataCountOfSectionType(OZFListSectionType sectionType) {
		// Asking about a section with no state creates an empty entry for it.
		SectionData sectionData = getSectionData(sectionType);
		if (sectionData == null) {
			Log.w(TAG, "getListDataCountOfSectionType SKIP :: Unknown Section Type -> " + sectionType.name());
			return 0;
		}
		synchronized (sectionData.list) {
			return sectionData.list.size();
		}
	}

	@Override
	public OZFListData getListDataOfSectionTypeDataIndex(OZFListSectionType sectionType, int dataIndex) {
		SectionData sectionData = getSectionData(sectionType);
		if (sectionData == null) {
			Log.w(TAG, "getListDataOfSectionTypeDataIndex SKIP :: Unknown Section Type -> " + sectionType.name());
			return null;
		}
		synchronized (sectionData.list) {
			// An index outside the list gives null rather than an exception.
			if (dataIndex < 0 || dataIndex >= sectionData.list.size()) {
				Log.d(TAG, "getListDataOfSectionTypeDataIndex SKIP :: Out Of Index"
						+ ", DataIndex=" + dataIndex
						+ ", Length=" + sectionData.list.size()
						+ ", SectionType=" + sectionType.name());
				return null;
			}
			
			return sectionData.list.get(dataIndex);
		}
	}

	@Override
	public void removeListDataAllOfSectionType(OZFListSectionType sectionType) {
		SectionData sectionData = getSectionData(sectionType);
		if (sectionData == null) {
			Log.w(TAG, "removeListDataAllOfSectionType SKIP :: Unknown Section Type -> " + sectionType.name());
			return;
		}
		synchronized (sectionData.list) {
			sectionData.list.clear();
		}
	}

	@Override
	public void removeListDataOfSectionTypeFromIndexRowCount(OZFListSectionType sectionType, int index, int rowCount) {
		SectionData sectionData = getSectionData(sectionType);
		if (sectionData == null) {
			Log.w(TAG, "removeListDataOfSectionTypeFromIndexRowCount SKIP :: Unknown Section Type -> " + sectionType.name());
			return;
		}
		synchronized (sectionData.list) {
			// An invalid index or a count below 1 leaves the list unchanged.
			if (index < 0 || index >= sectionData.list.size()) {
				return;
			}
			
			if (rowCount < 1) {
				return;
			}
			
			
			int rowEnds = index + rowCount;
			// Clamps the end. Example: size 5, index 3, rowCount 10 gives rowEnds 5 and removes
			// two items.
			if (sectionData.list.size() < rowEnds) {
				rowEnds = sectionData.list.size();
			}
			
			for (int i = index; i < rowEnds; i++) {
				// Always removes at index because each removal shifts the later items down one
				// place.
				sectionData.list.remove(index);
			}
		}
	}

	@Override
	public synchronized void resetListDataAndRequest() {
		synchronized (mRequestSectionTypeMap) {
			mRequestSectionTypeMap.clear();
		}
		
		synchronized (mSectionDataMap) {
			mSectionDataMap.clear();
		}
		
		synchronized (mTempData) {
			mTempData.clear();
		}
	}
	
	/**
	 * Clears only if the ID is still listed, so a stale ID cannot wipe a newer request's list.
	 */
	private void clearRequestListOfSectionType(OZFListSectionType sectionType, long uniqueID) {
		SectionData sectionData = getSectionData(sectionType);
		synchronized (sectionData.uniqueIDListMap) {
			if (sectionData.uniqueIDListMap.contains(uniqueID) == false) {
				Log.w(TAG, "CLEAR REQUEST SKIP :: UniqueIDListMap has not contains SectionType");
				return;
			}
			
			// 완료 처리
			sectionData.uniqueIDListMap.clear();
			sectionData.receiveCount = 0;
		}
	}
	
	/**
	 * Lazily creates and caches the state, so each section type keeps one SectionData until a
	 * reset.
	 */
	private synchronized SectionData getSectionData(OZFListSectionType sectionType) {
		synchronized (mSectionDataMap) {
			SectionData sectionData = mSectionDataMap.get(sectionType);
			if (sectionData == null) {
				sectionData = new SectionData();
				mSectionDataMap.put(sectionType, sectionData);
			}
			
			return sectionData;
		}
	}
	
	/**
	 * Rows, next offset and the IDs of the current round; list and uniqueIDListMap each serve as
	 * their own lock.
	 */
	private class SectionData {
		public int offset = 0;
		public final List<OZFListData> list = new ArrayList<OZFListData>();
		
		public final List<Long> uniqueIDListMap = new ArrayList<Long>();
		public int receiveCount = 0;
	}
	
	private void listModelDidReceiveDataOfSectionTypeWithErrorType(OZFListSectionType sectionType, OZFModelErrorType errorType) {
		// Delegates that are not list-model delegates are logged and skipped.
		for (OZFModelDelegate delegate : getDelegates()) {
			if (delegate instanceof OZFListModelDelegate) {
				((OZFListModelDelegate)delegate).listModelDidReceiveDataOfSectionTypeWithErrorType(this, sectionType, errorType);
			} else {
				Log.w(TAG, "Wrong Delegate");
			}
		}
	}
	
}
