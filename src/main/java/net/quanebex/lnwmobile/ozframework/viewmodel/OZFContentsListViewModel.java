/*
 * Backs a whole contents list screen split into one or two sections: a notice section first when
 * the menu permission has one, then the common section. Callers set a per-section request size,
 * then refreshData or requestNextDataOfSectionIndex asks the shared contents list model for rows.
 * Each requested section is marked pending in mSectionIsResponsedArray and the list-model callback
 * marks it answered. Once every pending section has answered, the view model unregisters and
 * reports one error code, the first non-None one, to its delegate; cell counts and end-of-data
 * checks are read directly from the shared list model.
 */
package net.quanebex.lnwmobile.ozframework.viewmodel;

import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.quanebex.lnwmobile.ozframework.common.OZFModelManager;
import net.quanebex.lnwmobile.ozframework.constant.OZFContentsFunctionButtonStatus;
import net.quanebex.lnwmobile.ozframework.constant.OZFListSectionType;
import net.quanebex.lnwmobile.ozframework.constant.OZFModelErrorType;
import net.quanebex.lnwmobile.ozframework.constant.OZFViewModelErrorCode;
import net.quanebex.lnwmobile.ozframework.data.OZFContentsElementData;
import net.quanebex.lnwmobile.ozframework.data.OZFContentsListData;
import net.quanebex.lnwmobile.ozframework.data.OZFContentsMenuData;
import net.quanebex.lnwmobile.ozframework.model.OZFClientConfigureModel;
import net.quanebex.lnwmobile.ozframework.model.OZFClientSessionModel;
import net.quanebex.lnwmobile.ozframework.model.OZFContentsListModel;
import net.quanebex.lnwmobile.ozframework.model.OZFContentsListModelDelegate;
import net.quanebex.lnwmobile.ozframework.model.OZFContentsMenuModel;
import net.quanebex.lnwmobile.ozframework.model.OZFListModel;

public class OZFContentsListViewModel extends OZFViewModel implements OZFContentsListModelDelegate, OZFContentsFunctionButtonInterface
{
	/**
	 * Shared models are fetched once at class initialisation and used by every instance.
	 */
	private static final OZFClientConfigureModel mClientConfigModel = OZFModelManager.sharedInstance().getClientConfigureModel();
	private static final String TAG = OZFContentsListViewModel.class.getSimpleName();
	private static final OZFContentsMenuModel mContentsMenuModel = OZFModelManager.sharedInstance().getContentsMenuModel();
	private static final OZFClientSessionModel mClientSessionModel = OZFModelManager.sharedInstance().getClientSessionModel();
	private OZFListSectionType[] mSectionTypeArray = null;
	private String[] mSectionTitleArray = { null, null };
	private int[] mRequestCellCountArray = { 20, 20 };
	/**
	 * Keyed by section index; false means a request for that section is outstanding. Only
	 * requested sections are entered, so completion waits just for those.
	 */
	private final Map<Integer, Boolean> mSectionIsResponsedArray = new HashMap<>();
	/**
	 * Holds the first non-None error among the answers of the current round; reset whenever a new
	 * round starts.
	 */
	private OZFViewModelErrorCode mWillResponseErrorCode = OZFViewModelErrorCode.None;
	private OZFContentsElementData mContentsElementData = null;

	private OZFContentsListViewModel(OZFContentsElementData contentsElementData)
	{
		// Nulled first so that a null contentsElementData leaves both section and count arrays
		// null, making getSectionCount return 0.
		mRequestCellCountArray = null;
		mSectionIsResponsedArray.clear();

		if (contentsElementData == null)
		{
			Log.w(TAG, "contentsElementData is NULL");
			return;
		}
		mContentsElementData = contentsElementData;
		OZFContentsMenuData mContentsMenuData = mContentsMenuModel.getMenuDataByContentsTypeAndWriterID(mContentsElementData.mContentsType, mContentsElementData.mWriterID);

		if (mContentsMenuData != null && mContentsMenuData.getPermission().hasNoticeList())
		{
			OZFListSectionType[] sectionTypeArray = { OZFListSectionType.Notice, OZFListSectionType.Common };
			mSectionTypeArray = sectionTypeArray;
			// Counts start at 0, so no section is requested until
			// setRequestCellCountOfSectionIndex gives it a positive count.
			mRequestCellCountArray = new int[] { 0, 0 };
		}
		else
		{
			OZFListSectionType[] sectionTypeArray = { OZFListSectionType.Common };
			mSectionTypeArray = sectionTypeArray;
			mRequestCellCountArray = new int[] { 0 };
		}
	}

	public static OZFContentsListViewModel createInstanceWithContentsElementData(OZFContentsElementData contentsElementData)
	{
		OZFContentsListViewModel newInstance = new OZFContentsListViewModel(contentsElementData);
		return newInstance;
	}

	@Override
	public void refreshData()
	{
		// Starts a new response round, so an error from an earlier round is not reported again.
		mWillResponseErrorCode = OZFViewModelErrorCode.None;

		OZFContentsListModel listModel = OZFModelManager.sharedInstance().getContentsListModelByContentsType(mContentsElementData.mContentsType);
		listModel.addDelegate(this);
		listModel.setLanguageCode(mClientConfigModel.getLanguageCode());
		listModel.setOwnerID(mContentsElementData.mWriterID);
		// Clears loaded data before the per-section requests; if every count is still 0 nothing is
		// requested and the pending map stays empty.
		listModel.resetListDataAndRequest();

		for (int i = 0; i < mSectionTypeArray.length; i++)
		{
			OZFListSectionType sectionType = mSectionTypeArray[i];
			int requestCountForSection = mRequestCellCountArray[i];

			if (requestCountForSection > 0)
			{
				listModel.requestNextListOfSectionTypeAndRowCount(sectionType,
						requestCountForSection);

				// Only a requested section is marked pending; a section with count 0 gets no answer.
				synchronized (mSectionIsResponsedArray)
				{
					mSectionIsResponsedArray.put(i, false);
				}
			}
		}
	}

	@Override
	public void destroyInstance()
	{
		setDelegate(null);
	}

	@Override
	public void listModelDidReceiveDataOfSectionTypeWithErrorType(OZFListModel listModel, OZFListSectionType sectionType, OZFModelErrorType modelErrorCode)
	{
		// Maps the answered section type back to its index here; types this view model does not
		// show are ignored.
		int sectionIndex = Arrays.asList(mSectionTypeArray).indexOf(sectionType);
		if (sectionIndex == -1)
		{
			return;
		}

		synchronized (mSectionIsResponsedArray)
		{
			mSectionIsResponsedArray.put(sectionIndex, true);
		}

		// Keeps the first error: if Notice answers with an error and Common then answers without
		// one, the Notice error is still reported.
		if (mWillResponseErrorCode == OZFViewModelErrorCode.None)
		{
			mWillResponseErrorCode = getErrorCodeByModelErrorType(modelErrorCode);
		}

		// Any section still pending ends the call here; e.g. with {0: true, 1: false} nothing is
		// reported until section 1 answers.
		for (Boolean isReponsed : mSectionIsResponsedArray.values())
		{
			if (!isReponsed)
			{
				return;
			}
		}

		// Clearing the map and unregistering closes the round; the next request registers this
		// instance again.
		mSectionIsResponsedArray.clear();
		listModel.removeDelegate(this);

		if (getDelegate() != null)
		{
			getDelegate().didUpdateViewModelWithErrorCode(this, mWillResponseErrorCode);
		}
	}

	@Override
	public OZFContentsFunctionButtonStatus getURLCopyButtonStatus()
	{
		return OZFContentsFunctionButtonStatus.Disable;
	}

	@Override
	public OZFContentsFunctionButtonStatus getBookmarkButtonStatus()
	{
		return OZFContentsFunctionButtonStatus.Disable;
	}

	@Override
	public OZFContentsFunctionButtonStatus getReplyButtonStatus()
	{
		return OZFContentsFunctionButtonStatus.Disable;
	}

	@Override
	public OZFContentsFunctionButtonStatus getCommentButtonStatus()
	{
		return OZFContentsFunctionButtonStatus.Disable;
	}

	@Override
	public OZFContentsFunctionButtonStatus getDeleteButtonStatus()
	{
		return OZFContentsFunctionButtonStatus.Disable;
	}

	@Override
	public OZFContentsFunctionButtonStatus getModifyButtonStatus()
	{
		return OZFContentsFunctionButtonStatus.Disable;
	}

	@Override
	public OZFContentsFunctionButtonStatus getWriteButtonStatus()
	{
		// Write is offered only when menu data exists and permits writing; an inactive session
		// then yields DisableNeedsActivate instead of Enable.
		OZFContentsMenuData mContentsMenuData = mContentsMenuModel
				.getMenuDataByContentsTypeAndWriterID(
						mContentsElementData.mContentsType,
						mContentsElementData.mWriterID);

		if (mContentsMenuData != null
				&& mContentsMenuData.getPermission().isWriteEnable())
		{
			return (mClientSessionModel.isActivated() == true) ? OZFContentsFunctionButtonStatus.Enable
					: OZFContentsFunctionButtonStatus.DisableNeedsActivate;
		}
		else
		{
			return OZFContentsFunctionButtonStatus.Disable;
		}
	}

	public OZFContentsElementData getContentsElementData()
	{
		return mContentsElementData;
	}

	public String getSectionTitleOfSectionIndex(int sectionIndex)
	{
		return null;
	}

	public int getSectionCount()
	{
		return (mSectionTypeArray == null) ? 0 : mSectionTypeArray.length;
	}

	public int getCellCountOfSectionIndex(int sectionIndex)
	{
		// An index past the last section reports InvalidInput to the delegate and yields 0 rows.
		OZFListSectionType sectionType = (mSectionTypeArray.length > sectionIndex) ? mSectionTypeArray[sectionIndex]
				: null;

		if (sectionType == null)
		{
			if (getDelegate() != null)
			{
				getDelegate().didUpdateViewModelWithErrorCode(
						this,
						OZFViewModelErrorCode.InvalidInput);
			}

			return 0;
		}

		// Reads the count from the shared list model, so it reflects whatever that model currently
		// holds for the section.
		return OZFModelManager
				.sharedInstance()
				.getContentsListModelByContentsType(
						mContentsElementData.mContentsType)
				.getListDataCountOfSectionType(sectionType);
	}

	public void setRequestCellCountOfSectionIndex(int cellCount, int sectionIndex)
	{
		// Rejects indices outside the section array and counts below 1; e.g. (20, 1) on a
		// two-section list turns the counts {0, 0} into {0, 20}, so only the common section is
		// requested afterwards.
		if (sectionIndex < 0 || sectionIndex >= mSectionTypeArray.length)
		{
			Log.w(TAG, "Wrong Section Index " + sectionIndex);
			return;
		}

		if (cellCount < 1)
		{
			Log.w(TAG, "Wrong RequestCellCount " + cellCount);
			return;
		}

		mRequestCellCountArray[sectionIndex] = cellCount;
	}

	public boolean isLastDataOfSectionIndex(int sectionIndex)
	{
		OZFListSectionType sectionType = (mSectionTypeArray.length > sectionIndex) ? mSectionTypeArray[sectionIndex]
				: null;

		// Out-of-range sections report InvalidInput and are treated as having no more data.
		if (sectionType == null)
		{
			if (getDelegate() != null)
			{
				getDelegate().didUpdateViewModelWithErrorCode(
						this,
						OZFViewModelErrorCode.InvalidInput);
			}

			return true;
		}

		OZFContentsListModel contentsListModel = OZFModelManager
				.sharedInstance().getContentsListModelByContentsType(
						mContentsElementData.mContentsType);
		int count = contentsListModel.getListDataCountOfSectionType(sectionType);

		// An empty section counts as finished.
		if (count == 0)
		{
			return true;
		}

		// Inspects the last loaded item: with 3 items loaded, index 2 is read, and the section is
		// finished when that item's row number is 1.
		OZFContentsListData lastContentsData = contentsListModel
				.getListDataOfSectionTypeDataIndex(sectionType, count - 1);

		if (lastContentsData.getRowNumber() == 1)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public void requestNextDataOfSectionIndex(int sectionIndex)
	{
		OZFListSectionType sectionType = (mSectionTypeArray.length > sectionIndex) ? mSectionTypeArray[sectionIndex]
				: null;

		if (sectionType == null)
		{
			if (getDelegate() != null)
			{
				getDelegate().didUpdateViewModelWithErrorCode(
						this,
						OZFViewModelErrorCode.InvalidInput);
			}

			return;
		}

		int requestCountForSection = mRequestCellCountArray[sectionIndex];

		// A section whose count was never set is skipped silently, without marking it pending or
		// notifying the delegate.
		if (requestCountForSection == 0)
		{
			return;
		}

		// Marked pending before the request is sent, so an answer cannot be overwritten by this
		// false afterwards and leave the round unfinished.
		synchronized (mSectionIsResponsedArray)
		{
			mSectionIsResponsedArray.put(sectionIndex, false);
		}

		mWillResponseErrorCode = OZFViewModelErrorCode.None;

		OZFContentsListModel contentsListModel = OZFModelManager
				.sharedInstance().getContentsListModelByContentsType(
						mContentsElementData.mContentsType);

		// Registers again because the completion callback unregisters this instance after each
		// round.
		contentsListModel.addDelegate(this);
		contentsListModel.requestNextListOfSectionTypeAndRowCount(sectionType,
				requestCountForSection);
	}

	public boolean enableHiddenPost()
	{
		OZFContentsMenuData menuData = mContentsMenuModel
				.getMenuDataByContentsTypeAndWriterID(
						mContentsElementData.mContentsType,
						mContentsElementData.mWriterID);

		// Hidden posts are enabled only when menu data exists and its permission allows them.
		return (menuData != null && menuData.getPermission().isHiddenEnable());
	}
}
