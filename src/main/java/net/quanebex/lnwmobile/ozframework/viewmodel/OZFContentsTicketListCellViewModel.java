/*
 * Builds a read-only view of one row in the ticket list. The constructor turns the supplied index
 * into a section type and row, then fetches that row's ticket entry once from the shared ticket
 * list model. Every getter reads from that cached entry. When the ticket menu entry or the index
 * is missing, listData stays null and the getters return 0 or null. The delegate and lifecycle
 * overrides do nothing.
 */
package net.quanebex.lnwmobile.ozframework.viewmodel;

import android.util.Log;

import java.util.Date;

import net.quanebex.lnwmobile.ozframework.common.OZFModelManager;
import net.quanebex.lnwmobile.ozframework.constant.OZFContentsType;
import net.quanebex.lnwmobile.ozframework.constant.OZFListSectionType;
import net.quanebex.lnwmobile.ozframework.constant.OZFModelErrorType;
import net.quanebex.lnwmobile.ozframework.data.OZFContentsElementData;
import net.quanebex.lnwmobile.ozframework.data.OZFContentsMenuData;
import net.quanebex.lnwmobile.ozframework.data.OZFContentsTicketListData;
import net.quanebex.lnwmobile.ozframework.data.OZFListIndexData;
import net.quanebex.lnwmobile.ozframework.model.OZFContentsListModelDelegate;
import net.quanebex.lnwmobile.ozframework.model.OZFContentsMenuModel;
import net.quanebex.lnwmobile.ozframework.model.OZFContentsTicketModel;
import net.quanebex.lnwmobile.ozframework.model.OZFListModel;

public class OZFContentsTicketListCellViewModel extends OZFContentsListCellViewModel implements OZFContentsListModelDelegate {
	
	private static final String TAG = OZFContentsTicketListCellViewModel.class.getSimpleName();
	
	/**
	 * Static, so it is resolved once at class initialization and shared by all instances.
	 */
	private static final OZFContentsMenuModel mContentsMenuModel = OZFModelManager.sharedInstance().getContentsMenuModel();
	
	private OZFListIndexData	mListIndexData;
	private OZFContentsTicketListData	listData = null;
	
	private OZFContentsTicketListCellViewModel(OZFListIndexData listIndexData) {
		mListIndexData = listIndexData;
		
		// The menu entry is fetched with an empty writer ID and used only for its permission. When
		// it is null, construction stops with listData left null.
		OZFContentsMenuData menuData = mContentsMenuModel.getMenuDataByContentsTypeAndWriterID(OZFContentsType.Ticket, "");
		if (menuData == null) {
			return;
		}

		if(mListIndexData == null){
			Log.w(TAG, "ListIndexData is NULL");
			return;
		}
		
		// section number
		int section = mListIndexData.sectionIndex;
		
		OZFListSectionType sectionType = OZFListSectionType.Common;
		
		// Section 0 maps to Notice only when the menu allows a notice list; otherwise every
		// section, including 0, reads from Common. For example, sectionIndex 0 with notices
		// allowed reads Notice row cellIndex, and sectionIndex 1 reads Common row cellIndex.
		if (menuData.getPermission().hasNoticeList() == true) {
			if (section == 0) {
				sectionType = OZFListSectionType.Notice;
			}
		}
		
		// cell number
		int row = mListIndexData.cellIndex;
		
		// The cast requires the model registered for Ticket to be an OZFContentsTicketModel; any
		// other type throws ClassCastException here.
		OZFContentsTicketModel contentsBoardModel = (OZFContentsTicketModel)OZFModelManager.sharedInstance().getContentsListModelByContentsType(OZFContentsType.Ticket);
		
		// The row is read only here. refreshData is empty, so later changes in the model are not
		// picked up by an existing cell.
		listData = contentsBoardModel.getListDataOfSectionTypeDataIndex(sectionType, row);
        
	}
	
	/**
	 * The only way to create an instance, since the constructor is private.
	 */
	public static OZFContentsTicketListCellViewModel createInstanceWithContentsElementDataAndListIndexData(OZFListIndexData listIndexData) {
		OZFContentsTicketListCellViewModel viewModel = new OZFContentsTicketListCellViewModel(listIndexData);
		return viewModel;
		
	}

	@Override
	public int getPostSeq() {
		if (listData == null) {
			return 0;
		}
		
		return listData.getPostSeq();
	}

	@Override
	public String getContent() {
		if (listData == null) {
			return null;
		}
		
		return listData.getContent();
	}

	@Override
	public Date getWriteDate() {
		if (listData == null) {
			return null;
		}
		
		return listData.getWriteDate();
	}

	@Override
	public void listModelDidReceiveDataOfSectionTypeWithErrorType(
			OZFListModel listModel, OZFListSectionType sectionType,
			OZFModelErrorType modelErrorType) {

	}

	@Override
	public void refreshData() {

	}

	@Override
	public void destroyInstance() {

	}
	
	@Override
	public OZFContentsElementData getTargetContentsElementData() {
		if (listData == null) {
			return null;
		}
		
		// Only the content type carries over from the row; the writer ID is passed as null.
		OZFContentsElementData contentsElement = OZFContentsElementData.createInstanceWithContentsTypeAndWriterID(listData.getTargetContentsType(), null);
		return contentsElement;
	}
	
	public Date getReadDate() {
		
		if (listData == null) {
			return null;
		}
		
		return listData.getReadDate();
	}
	
	public String getSenderNickName() {
		if (listData == null) {
			return null;
		}
		
		return listData.getSenderNickName();
	}

}
