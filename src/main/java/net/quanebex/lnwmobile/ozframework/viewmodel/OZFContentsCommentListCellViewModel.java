/*
 * Wraps one comment row of a contents list for display and deletion. The constructor resolves the
 * row's comment data once, through the comment model for the element's contents type, at the cell
 * index of the Common section. The getters read that data, or fall back to 0, null or false when
 * the lookup failed. The permission checks combine a data or menu permission with the client
 * session's activation state. A delete sends the request through the same comment model and is
 * answered by the delete callback, which forwards the mapped error code to this view model's
 * delegate.
 */
package net.quanebex.lnwmobile.ozframework.viewmodel;

import android.util.Log;

import java.util.Date;

import net.quanebex.lnwmobile.ozframework.common.OZFModelManager;
import net.quanebex.lnwmobile.ozframework.constant.OZFListSectionType;
import net.quanebex.lnwmobile.ozframework.constant.OZFModelErrorType;
import net.quanebex.lnwmobile.ozframework.constant.OZFViewModelErrorCode;
import net.quanebex.lnwmobile.ozframework.data.OZFCommentData;
import net.quanebex.lnwmobile.ozframework.data.OZFContentsElementData;
import net.quanebex.lnwmobile.ozframework.data.OZFContentsMenuData;
import net.quanebex.lnwmobile.ozframework.data.OZFListIndexData;
import net.quanebex.lnwmobile.ozframework.model.OZFClientSessionModel;
import net.quanebex.lnwmobile.ozframework.model.OZFContentsCommentModel;
import net.quanebex.lnwmobile.ozframework.model.OZFContentsCommentModelDelegate;
import net.quanebex.lnwmobile.ozframework.model.OZFContentsMenuModel;
import net.quanebex.lnwmobile.ozframework.model.OZFListModel;

public class OZFContentsCommentListCellViewModel extends OZFViewModel implements OZFContentsCommentModelDelegate {

    private final static String TAG = OZFContentsCommentListCellViewModel.class.getSimpleName();

    // MAIN FEATURES
    // -------------

    public static OZFContentsCommentListCellViewModel createInstanceWithContentsElementDataAndListIndexData(
            OZFContentsElementData contentsElementData,
            OZFListIndexData listIndexData) {

        // The constructor is private, so this factory is the only way to build a cell view model.
        return new OZFContentsCommentListCellViewModel(contentsElementData, listIndexData);
    }

    // CORE VARIABLES
    // --------------

    private final static OZFClientSessionModel mClientSessionModel = OZFModelManager.sharedInstance().getClientSessionModel();

    /**
     * mListData stays null when either input is null or the lookup finds nothing, and every getter
     * checks for that case.
     */
    private OZFContentsElementData mContentsElementData   = null;
    private OZFListIndexData       mListIndexData         = null;
    private OZFCommentData         mListData              = null;

    /**
     * Static, so it is fetched from the model manager once, when the class is initialised, and
     * shared by all cells.
     */
    private static OZFContentsMenuModel mContentsMenuModel = OZFModelManager.sharedInstance().getContentsMenuModel();

    private OZFContentsCommentListCellViewModel(
            OZFContentsElementData contentsElementData,
            OZFListIndexData listIndexData){
        super();

        mContentsElementData = contentsElementData;
        mListIndexData = listIndexData;

        // These early returns skip the lookup, so the instance is still built and its getters
        // return their defaults.
        if(mContentsElementData == null) {
            Log.w(TAG, "ContentsElementData is NULL");
            return;
        }

        if(mListIndexData == null) {
            Log.w(TAG, "ListIndexData is NULL");
            return;
        }

        // Only section 0 is expected; a higher index is just logged, and the lookup below still
        // uses the Common section with cellIndex.
        if (mListIndexData.sectionIndex > 0) {
            Log.w(TAG, "Unsupported Section Index " + mListIndexData.sectionIndex);
        }

        mListData = OZFModelManager.sharedInstance()
                .getCommentModelByContentsType(mContentsElementData.mContentsType)
                .getListDataOfSectionTypeDataIndex(OZFListSectionType.Common, mListIndexData.cellIndex);

        if(mListData == null){
            Log.w(TAG, "ListData is NULL");

            // The error is reported only if a delegate is already set while the constructor is
            // running.
            if (getDelegate() != null) {
                getDelegate().didUpdateViewModelWithErrorCode(
                        this, OZFViewModelErrorCode.InvalidInput);
            }
        }

    }

    @Override
    public void destroyInstance() {

        // Clearing the delegate stops later model callbacks from reaching a released view.
        setDelegate(null);
    }

    // PUBLIC PARSE FUNCTION
    // ---------------------

    public OZFContentsElementData getContentsElementData() { return mContentsElementData; }
    public OZFListIndexData getListIndexData()       { return mListIndexData; }
    /**
     * 0 is returned when there is no comment data.
     */
    public int    getCommentSeq() {
        if(this.mListData == null)
            return 0;
        else
            return this.mListData.getSeq();
    }
    public String getContent() {
        if (this.mListData == null ) {
            return null;
        } else {
            return this.mListData.getContent();
        }
    }
    public String getWriterNickname() {
        if (this.mListData == null ) {
            return null;
        } else {
            return this.mListData.getWriterNickname();
        }
    }
    public String getWriterProfileImageURL() {
        if (this.mListData == null ) {
            return null;
        } else {
            return this.mListData.getWriterProfileImage();
        }
    }
    public Date getWriteDate() {
        if (this.mListData == null) {
            return null;
        }
        else {
            return this.mListData.getWriteDate();
        }
    }
    public int getCommentPoint() {
        if(this.mListData == null)
            return 0;
        else
            return this.mListData.getPoint();
    }
    public boolean isEditable() {
        if(this.mListData == null){
            return false;
        }

        // Both the comment's own edit permission and an activated session are required; either one
        // being false denies editing.
        return mListData.getEditingPermit() && mClientSessionModel.isActivated();
    }

    public boolean isWritable() {

        // The menu is found by the element's contents type and writer ID, not by the comment's
        // writer.
        OZFContentsMenuData menuData = mContentsMenuModel
                .getMenuDataByContentsTypeAndWriterID(mContentsElementData.mContentsType,
                        mContentsElementData.mWriterID);

        // A missing menu counts as no permission to comment.
        if(menuData == null) return false;

        return menuData.getPermission().isCommentEnable() && mClientSessionModel.isActivated();
    }

    // CORE FUNCTION DEFINES
    // ---------------------

    public void requestDelete() {
        OZFContentsCommentModel commentModel = OZFModelManager.sharedInstance()
                .getCommentModelByContentsType(mContentsElementData.mContentsType);

        // Registering before the request is sent ensures the delete callback reaches this cell;
        // the callback removes it again.
        commentModel.addDelegate(this);
        commentModel.requestDelete(mListData.getSeq());
    }

    // DELEGATE
    // --------

    @Override
    public void commentModelDidReceiveModifyWithErrorType(OZFContentsCommentModel commentModel, OZFModelErrorType errorType) {}

    @Override
    public void commentModelDidReceiveWriteWithErrorType(OZFContentsCommentModel commentModel, OZFModelErrorType errorType) {}

    @Override
    public void commentModelDidReceiveDeleteWithCommentSeqErrorType(OZFContentsCommentModel commentModel, int commentSeq, OZFModelErrorType errorType) {

        // Several cells can listen to the same comment model, so results for other comment
        // sequence numbers are ignored here.
        if (commentSeq != mListData.getSeq()) return;

        // The cell unregisters once its own result arrives, so later deletes do not reach it.
        commentModel.removeDelegate(this);

        if (getDelegate() != null) {
            // The model error type is turned into a view model error code by
            // getErrorCodeByModelErrorType before it is passed to the delegate.
            getDelegate().didUpdateViewModelWithErrorCode(
                    this, getErrorCodeByModelErrorType(errorType));
        }
    }

    /**
     * Empty because this cell only reacts to delete results.
     */
    @Override
    public void commentModelDidReceiveReadWithErrorType(OZFContentsCommentModel commentModel, OZFModelErrorType errorType) {}

    @Override
    public void listModelDidReceiveDataOfSectionTypeWithErrorType(OZFListModel listModel, OZFListSectionType listSectionType, OZFModelErrorType errorType) {}

    /**
     * Empty because the comment data is fixed when the cell is built and is never reloaded here.
     */
    @Override
    public void refreshData() {

    }


}
