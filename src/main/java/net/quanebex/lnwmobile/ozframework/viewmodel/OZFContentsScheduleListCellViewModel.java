/*
 * Supplies one schedule list cell with the values of one entry from the shared schedule list
 * model, looked up once at construction. The constructor reads the MySchedule menu permissions to
 * decide whether section 0 is the notice section, then fetches the entry at the cell index within
 * that section. Every getter returns null, 0 or false when no entry was found. refreshData,
 * destroyInstance and the list callback are empty, so a cell never changes after it is built.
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
import net.quanebex.lnwmobile.ozframework.data.OZFContentsScheduleListData;
import net.quanebex.lnwmobile.ozframework.data.OZFListIndexData;
import net.quanebex.lnwmobile.ozframework.model.OZFContentsListModelDelegate;
import net.quanebex.lnwmobile.ozframework.model.OZFContentsMenuModel;
import net.quanebex.lnwmobile.ozframework.model.OZFContentsScheduleModel;
import net.quanebex.lnwmobile.ozframework.model.OZFListModel;

public class OZFContentsScheduleListCellViewModel extends OZFContentsListCellViewModel implements OZFContentsListModelDelegate {
    private static final String TAG = "OZFContentsScheduleListCellViewModel";
    /**
     * Resolved once, when the class loads, and shared by all cells.
     */
    private static final OZFContentsMenuModel mContentsMenuModel = OZFModelManager.sharedInstance().getContentsMenuModel();
    private OZFListIndexData mListIndexData;
    /**
     * The entry this cell shows. It stays null when the menu entry or the index data is missing.
     */
    private OZFContentsScheduleListData listData = null;

    private OZFContentsScheduleListCellViewModel(OZFListIndexData listIndexData) {
        super();

        this.mListIndexData = listIndexData;

        // Looked up with an empty writer ID. If there is no MySchedule menu entry, construction
        // stops and listData stays null.
        OZFContentsMenuData menuData = mContentsMenuModel.getMenuDataByContentsTypeAndWriterID(OZFContentsType.MySchedule, "");
        if (menuData == null) {
            return;
        }

        if (mListIndexData == null) {
            Log.w(TAG, "ListIndexData is NULL");
            return;
        }

        OZFListSectionType sectionType = OZFListSectionType.Common;
        // With a notice list, section 0 maps to the notice section and every other section maps to
        // the common one; for example, section 1, cell 3 reads common entry 3. Without a notice
        // list, every section is common.
        if (menuData.getPermission().hasNoticeList() && listIndexData.sectionIndex == 0) {
            sectionType = OZFListSectionType.Notice;
        }

        // The cast assumes the list model registered for MySchedule is a schedule model. The cell
        // index is used as the data index within the chosen section.
        OZFContentsScheduleModel model = (OZFContentsScheduleModel) OZFModelManager.sharedInstance().getContentsListModelByContentsType(OZFContentsType.MySchedule);
        this.listData = model.getListDataOfSectionTypeDataIndex(sectionType, listIndexData.cellIndex);
    }

    public static OZFContentsScheduleListCellViewModel createInstanceWithContentsElementDataAndListIndexData(OZFListIndexData listIndexData) {
        OZFContentsScheduleListCellViewModel newViewModel = new OZFContentsScheduleListCellViewModel(listIndexData);
        return newViewModel;
    }

    // Override. OZFContentsListCellViewModel

    @Override
    public OZFContentsElementData getTargetContentsElementData() {
        // Opening any cell targets MySchedule with a null writer ID, whichever entry the cell
        // shows.
        return OZFContentsElementData.createInstanceWithContentsTypeAndWriterID(OZFContentsType.MySchedule, null);
    }

    // Public Methods

    public int getScheduleOriginalSeq() {
        if (this.listData == null) {
            return 0;
        }
        return this.listData.getScheduleOriginalSeq();
    }

    @Override
    public int getPostSeq() {
        if (this.listData == null) {
            return 0;
        }
        return this.listData.getSeq();
    }

    @Override
    public String getSubject() {
        if (this.listData == null) {
            return null;
        }
        return this.listData.getSubject();
    }

    @Override
    public String getContent() {
        if (this.listData == null) {
            return null;
        }
        return this.listData.getContent();
    }

    public Date getStartDate() {
        if (this.listData == null) {
            return null;
        }
        return this.listData.getStartDate();
    }

    public Date getEndDate() {
        if (this.listData == null) {
            return null;
        }
        return this.listData.getEndDate();
    }

    public boolean getScheduleDateOver() {
        if (this.listData == null) {
            return false;
        }
        return this.listData.getScheduleDateOver();
    }

    public boolean getHaveFile() {
        if (this.listData == null) {
            return false;
        }
        return this.listData.getHaveFile();
    }

    public int getSharedUserDataCount() {
        if (this.listData == null) {
            return 0;
        }
        return this.listData.getSharedUserDataCount();
    }

    // Override. OZFViewModel

    @Override
    public void refreshData () {

    }
    @Override
    public void destroyInstance() {

    }

    // Override. OZFContentsListModelDelegate

    @Override
    public void listModelDidReceiveDataOfSectionTypeWithErrorType(OZFListModel theModel, OZFListSectionType theSectionType, OZFModelErrorType theErrorType) {

    }
}
