/*
 * Editor view model for changing an existing post, identified by its element data and content
 * sequence number. At construction it binds to the contents model that the model manager returns
 * for the element's contents type, and registers as that model's delegate. requestOriginalData
 * asks the bound model for the editor XML of the sequence. requestModify… posts the edited
 * content. Replies to both are forwarded to the delegate as error codes, but only when they come
 * from the bound model. Restaurant place lookups go to the shared map place model, using the
 * static map API key held by the menu model. destroyInstance cleans up the parent first and then
 * unregisters.
 */
package net.quanebex.lnwmobile.ozframework.viewmodel;

import net.quanebex.lnwmobile.ozframework.common.OZFModelManager;
import net.quanebex.lnwmobile.ozframework.constant.OZFListSectionType;
import net.quanebex.lnwmobile.ozframework.constant.OZFModelErrorType;
import net.quanebex.lnwmobile.ozframework.constant.OZFViewModelErrorCode;
import net.quanebex.lnwmobile.ozframework.data.OZFContentsElementData;
import net.quanebex.lnwmobile.ozframework.data.OZFMapPlaceData;
import net.quanebex.lnwmobile.ozframework.model.OZFContentsMenuModel;
import net.quanebex.lnwmobile.ozframework.model.OZFContentsModel;
import net.quanebex.lnwmobile.ozframework.model.OZFContentsModelDelegate;
import net.quanebex.lnwmobile.ozframework.model.OZFListModel;
import net.quanebex.lnwmobile.ozframework.model.OZFMapPlaceModel;

public class OZFContentsModifyViewModel extends OZFContentsEditorViewModel implements OZFContentsModelDelegate {

    private static final OZFContentsMenuModel mContentsMenuModel;
    private static final OZFMapPlaceModel mMapPlaceModel;

    static {
        OZFModelManager modelManager = OZFModelManager.sharedInstance();
        mContentsMenuModel = modelManager.getContentsMenuModel();
        mMapPlaceModel = modelManager.getMapPlaceModel();
    }

    private final OZFContentsElementData mContentsElementData;
    private final int mContentSeq;
    /**
     * Contents models are shared by contents type, so the callbacks compare against this reference
     * to ignore replies meant for other editors.
     */
    private OZFContentsModel mContentsModel;

    public static OZFContentsModifyViewModel createInstanceWithContentsElementDataContentSeq(OZFContentsElementData contentsElementData, int contentSeq) {
        return new OZFContentsModifyViewModel(contentsElementData, contentSeq);
    }

    private OZFContentsModifyViewModel(OZFContentsElementData contentsElementData, int contentSeq) {
        mContentsElementData = contentsElementData;
        mContentSeq = contentSeq;

        OZFModelManager modelManager = OZFModelManager.sharedInstance();
        mContentsModel = modelManager.getContentsModelByContentsType(mContentsElementData.mContentsType);
        mContentsModel.addDelegate(this);
    }

    @Override
    public void destroyInstance() {
        // Unlike the cell view model, this one stays registered across replies, so repeated load
        // and post requests keep reporting until it is destroyed.
        super.destroyInstance();

        mContentsModel.removeDelegate(this);
        setDelegate(null);
    }

    @Override
    public String getBoardID() {
        // The board ID is the string value of the bound model's contents type.
        return mContentsModel.getContentsType().getValue();
    }

    @Override
    public void contentsModelDidReceiveDataWithErrorType(OZFContentsModel model, OZFModelErrorType errorType) {
        // Not Implementation
    }

    @Override
    public void contentsModelDidReceiveDeleteWithErrorType(OZFContentsModel model, OZFModelErrorType errorType) {
        // Not Implementation
    }

    @Override
    public void contentsModelDidReceiveEditorXMLWithErrorType(OZFContentsModel model, OZFModelErrorType errorType) {
        // Ignores a reply from any contents model other than the bound one.
        if(model != mContentsModel) {
            return;
        }

        if(getDelegate() != null) {
            OZFViewModelErrorCode errorCode = getErrorCodeByModelErrorType(errorType);

            getDelegate().didUpdateViewModelWithErrorCode(this, errorCode);
        }
    }

    @Override
    public void contentsModelDidReceivePostingContentDataWithErrorType(OZFContentsModel model, OZFModelErrorType errorType) {
        // Applies the same rule to posting replies: only the bound model's reply is forwarded,
        // converted to an error code.
        if(model!=mContentsModel) {
            return;
        }

        if(getDelegate() != null) {
            OZFViewModelErrorCode errorCode = getErrorCodeByModelErrorType(errorType);
            getDelegate().didUpdateViewModelWithErrorCode(this, errorCode);
        }
    }

    @Override
    public void listModelDidReceiveDataOfSectionTypeWithErrorType(OZFListModel model, OZFListSectionType sectionType, OZFModelErrorType errorType) {
        // Not Implementation
    }

    @Override
    public String getSubject() {
        return mContentsModel.getEditorSubject();
    }

    @Override
    public String getContentXML() {
        return mContentsModel.getEditorXML();
    }

    /**
     * Reads the posting sequence that the bound model holds, so it reflects the last post that
     * model handled.
     */
    @Override
    public int getLastPostingSeq() {
        return mContentsModel.getPostingContentSeq();
    }

    @Override
    public OZFMapPlaceData[] getRestaurantPlaceData() {
        return mMapPlaceModel.getRestaurantPlaceData();
    }

    @Override
    public void requestRestaurantPlaceFromCoordinates(String[] coordinates) {
        // The API key is taken from the menu model at each call rather than stored here.
        mMapPlaceModel.requestRestaurantPlaceFromCoordinateswithAPIURL(coordinates,
                mContentsMenuModel.getGoogleStaticmapAPIKey());
    }

    public void requestModifyWithCountryCodeLanguageCodeIsHiddenSubjectEditorXMLTags(
            String countryCode,
            String languageCode,
            boolean isHidden,
            String subject,
            String editorXML,
            String[] tags) {
        mContentsModel.requestPostingContentWithCountryCodeLanguageCodeIsHiddenSubjectEditorXMLTags(
                countryCode,
                languageCode,
                isHidden,
                subject,
                editorXML,
                tags);
    }

    /**
     * Uses the sequence number fixed at construction. The reply arrives through
     * contentsModelDidReceiveEditorXMLWithErrorType.
     */
    public void requestOriginalData() {
        mContentsModel.requestModifyEditorXMLOfContentSeq(mContentSeq);
    }
}
