/*
 * Backs one cell of the contents menu list by mapping an OZFListIndexData (section index and cell
 * index) to one entry of the shared OZFContentsMenuModel. Event entries whose period does not
 * include today are skipped, so cell positions line up with the counts that
 * OZFContentsMenuListViewModel reports. refreshData asks the shared OZFWebImageModel for either
 * the entry's image or its icon, chosen by the client configuration's show-menu-image flag. The
 * matching image callback unregisters this object and passes an error code to this view model's
 * delegate. The getters expose the entry's colours, localized texts, file paths and access rule,
 * and most return null when no entry was found.
 */
package net.quanebex.lnwmobile.ozframework.viewmodel;

import android.util.Log;

import net.quanebex.lnwmobile.ozframework.common.OZFUtils;
import net.quanebex.lnwmobile.ozframework.constant.OZFContentsType;
import net.quanebex.lnwmobile.ozframework.constant.OZFListSectionType;
import net.quanebex.lnwmobile.ozframework.constant.OZFModelErrorType;
import net.quanebex.lnwmobile.ozframework.constant.OZFViewModelErrorCode;
import net.quanebex.lnwmobile.ozframework.data.OZFContentsElementData;
import net.quanebex.lnwmobile.ozframework.data.OZFContentsMenuData;
import net.quanebex.lnwmobile.ozframework.data.OZFListIndexData;
import net.quanebex.lnwmobile.ozframework.model.OZFClientConfigureModel;
import net.quanebex.lnwmobile.ozframework.model.OZFClientSessionModel;
import net.quanebex.lnwmobile.ozframework.model.OZFContentsMenuModel;
import net.quanebex.lnwmobile.ozframework.model.OZFSystemModel;
import net.quanebex.lnwmobile.ozframework.model.OZFWebImageModel;
import net.quanebex.lnwmobile.ozframework.model.OZFWebImageModelDelegate;

public class OZFContentsMenuListCellViewModel extends OZFViewModel implements OZFWebImageModelDelegate {

    private static final String TAG = "OZFContentsMenuListCellViewModel";

    private static final OZFClientConfigureModel mClientConfigureModel;
    private static final OZFClientSessionModel mClientSessionMode;
    private static final OZFContentsMenuModel mContentsMenuModel;
    private static final OZFSystemModel mSystemModel;
    private static final OZFWebImageModel mWebImageModel;

    /**
     * Maps section index 0, 1, 2 to Top, Middle and Menu, in the same order as the list view
     * model's array, so a section index from that list selects the same section here.
     */
    private static final OZFListSectionType[] mListSection;

    static {
        mClientConfigureModel = OZFClientConfigureModel.sharedInstance();
        mClientSessionMode = OZFClientSessionModel.sharedInstance();
        mContentsMenuModel = OZFContentsMenuModel.sharedInstance();
        mSystemModel = OZFSystemModel.sharedInstance();
        mWebImageModel = OZFWebImageModel.sharedInstance();

        mListSection = new OZFListSectionType[] {
                OZFListSectionType.MenuContainerTop,
                OZFListSectionType.MenuContainerMiddle,
                OZFListSectionType.MenuContainerMenu };
    }

    private OZFContentsMenuData mListData;
    private OZFListIndexData mListIndexData;
    private boolean mIsImageShow;


    /**
     * Returns null when the index matches no shown entry, so an instance from this factory always
     * has menu data.
     */
    public static OZFContentsMenuListCellViewModel createInstanceWithListIndexData(OZFListIndexData listIndexData) {
        OZFContentsMenuListCellViewModel newViewModel = new OZFContentsMenuListCellViewModel(listIndexData);
        return (newViewModel.mListData == null) ? null : newViewModel;
    }

    /**
     * mListIndexData must be set before getMenuItem runs, because getMenuItem reads it. The image
     * flag is read from the configuration only once, so a later change to the configuration does
     * not affect this cell.
     */
    private OZFContentsMenuListCellViewModel(OZFListIndexData listIndexData) {
        mListData = null;
        mIsImageShow = true;

        mListIndexData = listIndexData;
        mListData = getMenuItem();
        mIsImageShow = mClientConfigureModel.isShowMenuImage();
    }

    /**
     * Walks the section's entries in model order and counts only the shown ones, returning the
     * entry whose shown position equals cellIndex. For example, with entries A, an expired Event
     * E, and B, cellIndex 1 gives B: A is position 0, E is skipped, and B is position 1. A
     * cellIndex at or past the shown count logs and returns null. A section index outside 0 to 2
     * throws an array index exception.
     */
    private OZFContentsMenuData getMenuItem() {
        int targetCellIndex = mListIndexData.cellIndex;
        int sectionDataCount = mContentsMenuModel.getListDataCountOfSectionType(mListSection[mListIndexData.sectionIndex]);
        int currentCellIndex = 0;
        for(int sectionDataIndex=0; sectionDataIndex != sectionDataCount; ++sectionDataIndex) {
            OZFContentsMenuData menuData =
                    mContentsMenuModel.getListDataOfSectionTypeDataIndex(mListSection[mListIndexData.sectionIndex], sectionDataIndex);
            if(menuData.getContentsType().equals(OZFContentsType.Event)) {
                if(!OZFUtils.isTodayDateBetweenFromDateToDate(menuData.getEventPeriodStartDate(), menuData.getEventPeriodEndDate())) {
                    continue;
                }
            }

            if(currentCellIndex == targetCellIndex) {
                return menuData;
            }
            ++currentCellIndex;
        }

        Log.e(TAG, "Not Found Menu Item cellIndex=" + mListIndexData.cellIndex);
        return null;
    }

    @Override
    public void refreshData() {
        if(mListData == null) {
            Log.w(TAG,
                    "MenuData is NULL " +
                    "sectionType=" + mListSection[mListIndexData.sectionIndex].name() + " " +
                    "cellIndex=" + mListIndexData.cellIndex);
        }

        // The same flag choice is repeated in the image callback, so the URL requested here is the
        // one that callback waits for.
        String imageURL;
        String imageMD5;
        if( mIsImageShow ) {
            imageURL = mListData.getImageURL();
            imageMD5 = mListData.getImageMD5();
        } else {
            imageURL = mListData.getIconURL();
            imageMD5 = mListData.getIconMD5();
        }

        // Image Request
        mWebImageModel.addDelegate(this);
        mWebImageModel.requestWithImageURLandMD5Hash(imageURL, imageMD5);
    }

    @Override
    public void destroyInstance() {
        // Unregistering stops image replies, which are shared by all cells, from reaching a
        // destroyed cell.
        mWebImageModel.removeDelegate(this);
        setDelegate(null);
    }

    public OZFListIndexData getListIndexData() {
        return mListIndexData;
    }

    public OZFContentsElementData getContentsElementData() {
        if(mListData == null) {
            return null;
        }
        return OZFContentsElementData.createInstanceWithContentsTypeAndWriterID(mListData.getContentsType(), mListData.getContentsWriterID());
    }

    public boolean isImageShow() {
        return mIsImageShow;
    }

    /**
     * Always uses the image URL, whatever the show flag says, and returns the local path that the
     * web image model keeps for it. getIconFilePath does the same for the icon URL.
     */
    public String getImageFilePath () {
        if(mListData == null) {
            return null;
        }
        return mWebImageModel.getImagePathOfImageURL(mListData.getImageURL());
    }
    public String getImageBackgroundRed() {
        if(mListData == null) {
            return null;
        }
        return mListData.getImageBackgroundRed();
    }
    public String getImageBackgroundGreen() {
        if(mListData == null) {
            return null;
        }
        return mListData.getImageBackgroundGreen();
    }
    public String getImageBackgroundBlue() {
        if(mListData == null) {
            return null;
        }
        return mListData.getImageBackgroundBlue();
    }
    public String getImageBackgroundOpacity() {
        if(mListData == null) {
            return null;
        }
        return mListData.getImageBackgroundOpacity();
    }

    public String getIconFilePath () {
        if(mListData == null) {
            return null;
        }
        return mWebImageModel.getImagePathOfImageURL(mListData.getIconURL());
    }
    public String getIconBackgroundRed() {
        if(mListData == null) {
            return null;
        }
        return mListData.getIconBackgroundRed();
    }
    public String getIconBackgroundGreen() {
        if(mListData == null) {
            return null;
        }
        return mListData.getIconBackgroundGreen();
    }
    public String getIconBackgroundBlue() {
        if(mListData == null) {
            return null;
        }
        return mListData.getIconBackgroundBlue();
    }
    public String getIconBackgroundOpacity() {
        if(mListData == null) {
            return null;
        }
        return mListData.getIconBackgroundOpacity();
    }

    /**
     * Looks up the title in the system language and falls back to "en". The result is still null
     * when neither language has a title.
     */
    public String getTitle() {
        if(mListData == null) {
            return null;
        }

        String languageCode = mSystemModel.getSystemLanguageCode();
        String title = mListData.getTitleOfLanguage(languageCode);
        if(title == null) {
            title = mListData.getTitleOfLanguage("en");
        }
        return title;
    }
    public String getDescription() {
        if(mListData == null) {
            return null;
        }

        String languageCode = mSystemModel.getSystemLanguageCode();
        String describe = mListData.getDescriptionOfLanguage(languageCode);
        if(describe == null) {
            describe = mListData.getDescriptionOfLanguage("en");
        }
        return describe;
    }

    public String getImageItemBackgroundRed() {
        if(mListData == null) {
            return null;
        }
        return mListData.getImageItemBackgroundRed();
    }
    public String getImageItemBackgroundGreen() {
        if(mListData == null) {
            return null;
        }
        return mListData.getImageItemBackgroundGreen();
    }
    public String getImageItemBackgroundBlue() {
        if(mListData == null) {
            return null;
        }
        return mListData.getImageItemBackgroundBlue();
    }
    public String getImageItemBackgroundOpacity() {
        if(mListData == null) {
            return null;
        }
        return mListData.getImageItemBackgroundOpacity();
    }

    public String getIconItemBackgroundRed() {
        if(mListData == null) {
            return null;
        }
        return mListData.getIconItemBackgroundRed();
    }
    public String getIconItemBackgroundGreen() {
        if(mListData == null) {
            return null;
        }
        return mListData.getIconItemBackgroundGreen();
    }
    public String getIconItemBackgroundBlue() {
        if(mListData == null) {
            return null;
        }
        return mListData.getIconItemBackgroundBlue();
    }
    public String getIconItemBackgroundOpacity() {
        if(mListData == null) {
            return null;
        }
        return mListData.getIconItemBackgroundOpacity();
    }

    /**
     * The deactivate colours come from the menu model, not from the entry, so every cell returns
     * the same values, even a cell without data.
     */
    public String getDeactivateBackgroundRed() {
        return mContentsMenuModel.getDeactivateBackgroundRed();
    }
    public String getDeactivateBackgroundGreen() {
        return mContentsMenuModel.getDeactivateBackgroundGreen();
    }
    public String getDeactivateBackgroundBlue() {
        return mContentsMenuModel.getDeactivateBackgroundBlue();
    }
    public String getDeactivateBackgroundOpacity() {
        return mContentsMenuModel.getDeactivateBackgroundOpacity();
    }

    /**
     * Unlike getTitle and getDescription, this takes the language from the client configuration
     * model, with the same "en" fallback.
     */
    public String getEventURL() {
        String languageCode = mClientConfigureModel.getLanguageCode();
        String url = mListData.getEventLinkURLofLanguage(languageCode);
        if(url == null) {
            url = mListData.getEventLinkURLofLanguage("en");
        }
        return url;
    }

    /**
     * Access is allowed when the entry's permission allows deactivated access, or else when the
     * session model reports the session as activated. A cell without an entry is never accessible.
     */
    public boolean isEnableAccess() {
        if(mListData == null) {
            return false;
        }

        boolean permission = false;
        if(mListData.getPermission().isDeactivateAccess()) {
            permission = true;
        } else if(mClientSessionMode.isActivated()) {
            permission = true;
        }
        return permission;
    }

    public int getNewPostCount() {
        return 0;
    }

    /**
     * The image model is shared, so replies for other cells' URLs arrive here too. Only a reply
     * for this cell's chosen URL is handled. The delegate is then removed, so later replies stop
     * arriving until refreshData runs again.
     */
    @Override
    public void webImageModelDidReceiveDataOfImageURLWithErrorType(OZFWebImageModel model,
                                                                   String imageURL,
                                                                   OZFModelErrorType errorType) {
        String imageURLOfList;
        if(mIsImageShow) {
            imageURLOfList = mListData.getImageURL();
        } else {
            imageURLOfList = mListData.getIconURL();
        }
        if(model != mWebImageModel || imageURL == null || !imageURL.equals(imageURLOfList)) {
            return;
        }

        model.removeDelegate(this);
        if(getDelegate() != null) {
            OZFViewModelErrorCode errorCode = getErrorCodeByModelErrorType(errorType);
            getDelegate().didUpdateViewModelWithErrorCode(this, errorCode);
        }
    }

    @Override
    public void webImageModelDidReceiveStatusOfImageURLWithErrorType(OZFWebImageModel model, String imageURL, OZFModelErrorType errorType) {
        // Do Nothing
    }
}
