/*
 * Presents one row of a contents list. The constructor resolves the row's list item from the
 * shared contents list model once, and every getter reads from that cached item, falling back to
 * null, 0 or false when it could not be resolved. Bookmark removal is asynchronous:
 * requestRemoveBookmark registers this instance on the shared bookmark model, and the removal
 * callback filters for its own item, unregisters, and forwards the mapped error code to this view
 * model's delegate. destroyInstance unregisters from the bookmark model and clears the delegate.
 */
package net.quanebex.lnwmobile.ozframework.viewmodel;

import android.util.Log;

import java.util.Date;

import net.quanebex.lnwmobile.ozframework.common.OZFModelManager;
import net.quanebex.lnwmobile.ozframework.constant.OZFContentsType;
import net.quanebex.lnwmobile.ozframework.constant.OZFListSectionType;
import net.quanebex.lnwmobile.ozframework.constant.OZFModelErrorType;
import net.quanebex.lnwmobile.ozframework.data.OZFContentsElementData;
import net.quanebex.lnwmobile.ozframework.data.OZFContentsListData;
import net.quanebex.lnwmobile.ozframework.data.OZFContentsMenuData;
import net.quanebex.lnwmobile.ozframework.data.OZFListIndexData;
import net.quanebex.lnwmobile.ozframework.model.OZFContentsBookmarkModel;
import net.quanebex.lnwmobile.ozframework.model.OZFContentsBookmarkModelDelegate;
import net.quanebex.lnwmobile.ozframework.model.OZFContentsListModelDelegate;
import net.quanebex.lnwmobile.ozframework.model.OZFContentsMenuModel;
import net.quanebex.lnwmobile.ozframework.model.OZFListModel;

///////////////////////////////////////////////////////////////
// OZFContentsListCellViewModel
///////////////////////////////////////////////////////////////
public class OZFContentsListCellViewModel extends OZFViewModel implements OZFContentsListModelDelegate, OZFContentsBookmarkModelDelegate {
	
	private static final String TAG				= OZFContentsListCellViewModel.class.getSimpleName();
	/**
	 * Both models are fetched from the shared manager once, at class initialisation, so every cell
	 * instance uses the same menu and bookmark models; bookmark callbacks for other cells'
	 * requests can therefore reach this instance too.
	 */
	private static final OZFContentsMenuModel mContentsMenuModel = OZFModelManager.sharedInstance().getContentsMenuModel();
	private static final OZFContentsBookmarkModel mContentsBookmarkModel = OZFModelManager.sharedInstance().getContentsBookmarkModel();
	
	private OZFContentsElementData mContentsElementData;
	private OZFListIndexData mListIndexData;
	/**
	 * Cached list item for this row. It stays null when either constructor argument is null or no
	 * menu data exists for the contents type and writer ID, and each getter checks it first.
	 */
	private OZFContentsListData listData = null;

	/**
	 * Leaves all data null, so every getter returns its empty default.
	 */
	public OZFContentsListCellViewModel() {
	}
	
	public static OZFContentsListCellViewModel createInstanceWithContentsElementDataAndListIndexData(OZFContentsElementData contentsElementData, OZFListIndexData listIndexData)	{
		OZFContentsListCellViewModel newInstance = new OZFContentsListCellViewModel(contentsElementData, listIndexData);
		return newInstance;
	}

	private OZFContentsListCellViewModel(OZFContentsElementData contentsElementData,
										 OZFListIndexData listIndexData)	{
		super();
		listData = null;
		
		mContentsElementData = contentsElementData;
		mListIndexData = listIndexData;
		
		if ( mContentsElementData == null )
		{
			Log.w(TAG, "ContentsElementData is NULL");
			return;
		}
		
		if ( mListIndexData == null )
		{
			Log.w(TAG, "ListIndexData is NULL");
			return;
		}
		
		// Menu data decides whether the list has a notice section; without it no item is looked
		// up.
		OZFContentsMenuData mContentsMenuData = mContentsMenuModel.getMenuDataByContentsTypeAndWriterID(mContentsElementData.mContentsType,
																									    mContentsElementData.mWriterID);
		if(mContentsMenuData == null)
		{
			return;
		}
		
		// Setup Data Object
		OZFListSectionType sectionType = OZFListSectionType.Common;
		
		// Case of Notice Permission
		if ( mContentsMenuData.getPermission().hasNoticeList() && mListIndexData.sectionIndex == 0 )
		{
			// Only section 0 of a list with notice permission is the notice section; e.g.
			// sectionIndex 1 with cellIndex 4 in such a list keeps the Common default and reads
			// the fifth Common item.
			sectionType = OZFListSectionType.Notice;
		}
		
		// cellIndex is passed straight through as the data index within the chosen section.
		listData = OZFModelManager.sharedInstance().getContentsListModelByContentsType(mContentsElementData.mContentsType).getListDataOfSectionTypeDataIndex(
				sectionType,
				mListIndexData.cellIndex);
	}
	
	@Override
	public void destroyInstance()	{
		// Unregisters from the shared bookmark model so a removal answer still in flight is not
		// delivered to this destroyed cell.
		mContentsBookmarkModel.removeDelegate(this);
		setDelegate(null);
	}

	@Override
	public void refreshData() {
		
	}

	@Override
	public void listModelDidReceiveDataOfSectionTypeWithErrorType(
			OZFListModel listModel, OZFListSectionType sectionType,
			OZFModelErrorType modelErrorType) {
		
	}
	
	///////////////////////////////////////////////////////////////
	// public Function
	///////////////////////////////////////////////////////////////
	public OZFContentsElementData getContentsElementData()	{
		return mContentsElementData;
	}
	
	/**
	 * Builds a new element from the item's target contents type with a null writer ID, rather than
	 * returning this cell's own element data.
	 */
	public OZFContentsElementData getTargetContentsElementData()	{
		if ( listData == null )	{
			return null;
		}
		
		return OZFContentsElementData.createInstanceWithContentsTypeAndWriterID(
				listData.getTargetContentsType(),
				null);
	}
	
	public OZFListIndexData getListIndexData()	{
		return mListIndexData;
	}

	public String getSubject()	{
		if ( listData == null )	{
			return null;
		}
		
		return listData.getSubject();
	}
	
	public String getContent()	{
		if ( listData == null )	{
			return null;
		}
		
		return listData.getContent();
	}
	
	/**
	 * The target content's sequence number also identifies the item when its bookmark is removed;
	 * 0 when no item was resolved.
	 */
	public int getPostSeq()	{
		if ( listData == null )	{
			return 0;
		}
		
		return listData.getTargetContentSeq();
	}
	
	public String getWriterNickname()	{
		if ( listData == null )	{
			return null;
		}
		
		return listData.getTargetContentWriterNickname();
	}
	
	public String getTitleImageThumbnailURL()	{
		if ( listData == null )	{
			return null;
		}
		
		return listData.getSmallImageURL();
	}
	
	public String getTitleImageURL()	{
		if ( listData == null )	{
			return null;
		}
		
		return listData.getLargeImageURL();
	}
	
	public Date getWriteDate()	{
		if ( listData == null )	{
			return null;
		}
		
		// Image gallery items report the target content's write date; every other contents type
		// uses the item's own write date.
		if ( mContentsElementData.mContentsType == OZFContentsType.ImageGallery )
		{
			return listData.getTargetContentWriteDate();
		}
		else
		{
			return listData.getWriteDate();	
		}
	}
	
	public int getReadCount()	{
		if ( listData == null )	{
			return 0;
		}
		
		return listData.getViewCount();
	}
	
	public int getCommentCount()	{
		if ( listData == null )	{
			return 0;
		}
		
		return listData.getCommentCount();
	}
	
	public int getDepth()	{
		if ( listData == null )	{
			return 0;
		}
		
		return listData.getDepth();
	}
	
	public boolean isReadable()	{
		if ( listData == null )	{
			return false;
		}
		
		return listData.isReadable();
	}
	
	public String getTargetBoardName()	{
		if ( listData == null )	{
			return null;
		}
		
		// Looks up the menu of the item's target contents type with a null writer ID; with no menu
		// a fixed board name is returned, otherwise the menu title in the system language.
		OZFContentsMenuData menuData = mContentsMenuModel.getMenuDataByContentsTypeAndWriterID(listData.getTargetContentsType(),
																							   null);
		if ( menuData == null )	{
			return "LookAndWalk";
		}
		
		return menuData.getTitleOfLanguage(OZFModelManager.sharedInstance().getSystemModel().getSystemLanguageCode());
	}
	
	public String getTargetLanguageCode()	{
		if ( listData == null )	{
			return null;
		}
		
		return listData.getTargetContentLanguageCode();
	}

	public void requestRemoveBookmark()	{
		if ( listData == null )	{
			return;
		}
		
		// Registers before requesting so the answer can reach this instance; the callback removes
		// the registration again.
		mContentsBookmarkModel.addDelegate(this);
		mContentsBookmarkModel.requestRemoveBookmarkWithContentsTypeContentSeq(listData.getTargetContentsType(),
																			   getPostSeq());
	}

	///////////////////////////////////////////////////////////////
	// OZFContentsBookmarkModelDelegate
	///////////////////////////////////////////////////////////////
	@Override
	public void bookmarkModelDidReceiveRemoveBookmarkWithContentsTypeContentSeqErrorType( OZFContentsBookmarkModel bookmarkModel,
																						  OZFContentsType contentsType,
																						  int contentSeq,
																						  OZFModelErrorType modelErrorCode)	{
		// The bookmark model is shared, so answers for other items are ignored by matching
		// contents type and sequence. listData is set here when the answer belongs to
		// requestRemoveBookmark, which registers only after its own null check.
		if ( contentsType != listData.getTargetContentsType() || contentSeq != getPostSeq() )	{
			return;
		}
		
		mContentsBookmarkModel.removeDelegate(this);
		
		// The model error type is mapped by the inherited getErrorCodeByModelErrorType before it
		// reaches the delegate.
		if(getDelegate() != null) {
			getDelegate().didUpdateViewModelWithErrorCode(this,
														  getErrorCodeByModelErrorType(modelErrorCode));
		}
	}

	@Override
	public void bookmarkModelDidReceiveAddBookmarkWithErrorType(
			OZFContentsBookmarkModel bookmarkModel,
			OZFModelErrorType modelErrorCode) {
		
	}
}
