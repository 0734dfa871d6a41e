/*
 * Drives the whole contents menu list from the shared OZFContentsMenuModel. refreshData registers
 * with the model and requests the menu. When the model reports a section, this view model
 * unregisters and forwards the converted error code to its own delegate. There are always three
 * sections, in the order Top, Middle, Menu. Cell counts leave out Event entries outside their date
 * period, which matches how the cell view model indexes entries. The menu image flag is read and
 * written through the client configuration model.
 */
package net.quanebex.lnwmobile.ozframework.viewmodel;

import net.quanebex.lnwmobile.ozframework.common.OZFUtils;
import net.quanebex.lnwmobile.ozframework.constant.OZFContentsType;
import net.quanebex.lnwmobile.ozframework.constant.OZFListSectionType;
import net.quanebex.lnwmobile.ozframework.constant.OZFModelErrorType;
import net.quanebex.lnwmobile.ozframework.constant.OZFViewModelErrorCode;
import net.quanebex.lnwmobile.ozframework.data.OZFContentsMenuData;
import net.quanebex.lnwmobile.ozframework.model.OZFClientConfigureModel;
import net.quanebex.lnwmobile.ozframework.model.OZFContentsListModelDelegate;
import net.quanebex.lnwmobile.ozframework.model.OZFContentsMenuModel;
import net.quanebex.lnwmobile.ozframework.model.OZFListModel;

public class OZFContentsMenuListViewModel extends OZFViewModel implements OZFContentsListModelDelegate {

    private static final OZFClientConfigureModel mClientConfigureModel;
    private static final OZFContentsMenuModel mContentsMenuModel;

    private static final String[] mSectionTitleArray;
    private static final OZFListSectionType[] mListSection;

    static {
        mClientConfigureModel = OZFClientConfigureModel.sharedInstance();
        mContentsMenuModel = OZFContentsMenuModel.sharedInstance();

        // Every section title is null, so getSectionTitleOfSectionIndex returns null for each of
        // the three indexes.
        mSectionTitleArray = new String[] {
                null,
                null,
                null,
        };

        mListSection = new OZFListSectionType[] {
                OZFListSectionType.MenuContainerTop,
                OZFListSectionType.MenuContainerMiddle,
                OZFListSectionType.MenuContainerMenu
        };
    }

    public static OZFContentsMenuListViewModel createInstance() {
        return new OZFContentsMenuListViewModel();
    }

    @Override
    public void refreshData() {
        mContentsMenuModel.addDelegate(this);
        mContentsMenuModel.requestMenu();
    }

    @Override
    public void destroyInstance() {
        mContentsMenuModel.removeDelegate(this);
    }

    @Override
    public void listModelDidReceiveDataOfSectionTypeWithErrorType(OZFListModel model, OZFListSectionType sectionType, OZFModelErrorType errorType) {
        // The view model unregisters on any section's reply, so another refreshData is needed
        // before this object hears from the model again.
        model.removeDelegate(this);
        OZFViewModelErrorCode errorCode = getErrorCodeByModelErrorType(errorType);
        if(getDelegate() != null) {
            getDelegate().didUpdateViewModelWithErrorCode(this, errorCode);
        }
    }

    public int getSectionCount() {
        return mListSection.length;
    }

    /**
     * The result is the section's total count minus its Event entries whose period does not
     * include today. For example, 5 entries, two of them Events with one expired, give 4. Calling
     * equals on the constant tolerates an entry with a null contents type.
     */
    public int getCellCountOfSectionIndex(int sectionIndex) {
        int sectionDataCount = mContentsMenuModel.getListDataCountOfSectionType(mListSection[sectionIndex]);
        int showDataCount = sectionDataCount;
        for(int sectionDataIndex=0; sectionDataIndex != sectionDataCount; ++sectionDataIndex) {
            OZFContentsMenuData menuData = mContentsMenuModel.getListDataOfSectionTypeDataIndex(mListSection[sectionIndex],sectionDataIndex);

            if(OZFContentsType.Event.equals(menuData.getContentsType())) {
                if( !OZFUtils.isTodayDateBetweenFromDateToDate(menuData.getEventPeriodStartDate(), menuData.getEventPeriodEndDate())) {
                    --showDataCount;
                }
            }
        }
        return showDataCount;
    }

    public String getSectionTitleOfSectionIndex(int sectionIndex) {
        return mSectionTitleArray[sectionIndex];
    }

    /**
     * Upper-bounds the model's first index by the shown count of the menu section (index 2) - 1,
     * and never by less than 0. For example, first index 7 with 4 shown entries gives 3.
     * Empty lists give 0. A negative first index is passed through unchanged.
     */
    public int getFirstShowMenuItemIndex() {
        int menuIndex = mContentsMenuModel.getMenuItemFirstShowIndex();
        // Index 2 is the MenuContainerMenu section.
        int showMenuItemCount = getCellCountOfSectionIndex(2);
        int lastShowMenuItemIndex = showMenuItemCount - 1;
        lastShowMenuItemIndex = Math.max(lastShowMenuItemIndex, 0);
        menuIndex = Math.min(lastShowMenuItemIndex, menuIndex);
        return menuIndex;
    }

    public boolean isMenuImageShow() {
        return mClientConfigureModel.isShowMenuImage();
    }
    public void setMenuImageShow(boolean isShow) {
        mClientConfigureModel.setShowMenuImage(isShow);
    }

    /**
     * Registers at construction, so model replies can arrive even before refreshData is called.
     */
    private OZFContentsMenuListViewModel() {
        mContentsMenuModel.addDelegate(this);
    }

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
}
