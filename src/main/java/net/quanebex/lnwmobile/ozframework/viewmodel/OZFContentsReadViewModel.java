/*
 * Backs a screen that shows one post. The factory builds an instance for a contents type and post
 * sequence and records a view log; refreshData then registers with the contents model for that
 * type and asks it for the post. When the model reports back, the post's language codes are
 * matched against the application's usable codes to build parallel code and name arrays and pick a
 * selected index, and then the delegate is notified. Every content getter resolves the post
 * through getContentData using the selected language, so getters return null, 0 or false until a
 * load has succeeded. Button status methods combine menu permissions, session activation and the
 * post's own flags, while bookmark toggling and deletion go through shared models and report back
 * through the delegate callbacks.
 */
package net.quanebex.lnwmobile.ozframework.viewmodel;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.quanebex.lnwmobile.ozframework.common.OZFModelManager;
import net.quanebex.lnwmobile.ozframework.common.OZFUtils;
import net.quanebex.lnwmobile.ozframework.constant.OZFContentsFunctionButtonStatus;
import net.quanebex.lnwmobile.ozframework.constant.OZFContentsType;
import net.quanebex.lnwmobile.ozframework.constant.OZFListSectionType;
import net.quanebex.lnwmobile.ozframework.constant.OZFModelErrorType;
import net.quanebex.lnwmobile.ozframework.constant.OZFViewModelErrorCode;
import net.quanebex.lnwmobile.ozframework.data.OZFClipboardContentData;
import net.quanebex.lnwmobile.ozframework.data.OZFContentsContentData;
import net.quanebex.lnwmobile.ozframework.data.OZFContentsElementData;
import net.quanebex.lnwmobile.ozframework.data.OZFContentsMenuData;
import net.quanebex.lnwmobile.ozframework.model.OZFClientConfigureModel;
import net.quanebex.lnwmobile.ozframework.model.OZFClientSessionModel;
import net.quanebex.lnwmobile.ozframework.model.OZFContentsBookmarkModel;
import net.quanebex.lnwmobile.ozframework.model.OZFContentsBookmarkModelDelegate;
import net.quanebex.lnwmobile.ozframework.model.OZFContentsLogModel;
import net.quanebex.lnwmobile.ozframework.model.OZFContentsMenuModel;
import net.quanebex.lnwmobile.ozframework.model.OZFContentsModel;
import net.quanebex.lnwmobile.ozframework.model.OZFContentsModelDelegate;
import net.quanebex.lnwmobile.ozframework.model.OZFListModel;
import net.quanebex.lnwmobile.ozframework.model.OZFSystemModel;

public class OZFContentsReadViewModel extends OZFViewModel
        implements OZFContentsModelDelegate, OZFContentsBookmarkModelDelegate, OZFContentsFunctionButtonInterface
{
    private static final String TAG = OZFContentsReadViewModel.class.getSimpleName();
    /**
     * These models are resolved once, when the class loads, so every instance shares whatever
     * models the model manager held at that time.
     */
    private static final OZFClientConfigureModel mClientConfigureModel = OZFModelManager.sharedInstance().getClientConfigureModel();
    private static final OZFClientSessionModel mClientSessionModel = OZFModelManager.sharedInstance().getClientSessionModel();
    private static final OZFContentsMenuModel mContentsMenuModel = OZFModelManager.sharedInstance().getContentsMenuModel();
    private static final OZFContentsLogModel mContentsLogModel = OZFContentsLogModel.sharedInstance();
    private static final OZFSystemModel mSystemModel = OZFSystemModel.sharedInstance();

    /**
     * The post being shown. Its contents type selects the contents model, and together with its
     * writer ID it selects the menu permissions.
     */
    private OZFContentsElementData mContentsElementData;
    /**
     * Element data of the list the reader came from. The reply and write buttons are enabled only
     * when it equals the shown post's element data.
     */
    private OZFContentsElementData mListContentsElementData;
    /**
     * Sequence of the post to load and delete. The value 0 means there is no post, and
     * requestDelete refuses it.
     */
    private int mPostSeq = 0;

    /**
     * Parallel arrays rebuilt on each successful load: index i of the code array and of the name
     * array describe the same language. While they are empty, getContentData returns null.
     */
    private String[] mLanguageCodeArray = new String[] {};
    private String[] mLanguageNameArray = new String[] {};
    /**
     * Index into both language arrays. refreshData resets it to 0, and it is chosen again on every
     * successful load.
     */
    private int mSelectedLanguageNameIndex = 0;

    private boolean shouldAddLog = false;


    /**
     * Leaves the element data null and the post sequence 0, so refreshData only logs a warning and
     * returns without loading.
     */
    public OZFContentsReadViewModel()
    {
    }

    /**
     * The element data must not be null here, because its contents type is read for the view log.
     * One log entry is added per instance.
     */
    private OZFContentsReadViewModel(OZFContentsElementData theElementData, int thePostSeq)
    {
        mContentsElementData = theElementData;
        mPostSeq = thePostSeq;

        // The device identifier is sent as its MD5 hash rather than as the raw value.
        String hashedDeviceIdentification = OZFUtils.getMD5HashOfString(mSystemModel.getDeviceIdentify());
        // The info string takes the form bundleName/appVersion; deviceName; osName/osVersion; with
        // a trailing semicolon.
        String deviceInfo = mSystemModel.getBundleName() + "/" +mSystemModel.getApplicationVersion() + "; "
                + mSystemModel.getDeviceName() + "; " + mSystemModel.getSystemOSName() + "/" + mSystemModel.getSystemOSVersion() + ";";
        mContentsLogModel.addLogWithContentsTypePostSeqDeviceMD5DeviceInfo(mContentsElementData.mContentsType, thePostSeq, hashedDeviceIdentification, deviceInfo);
    }

    /**
     * Calls the logging constructor, so each call to this factory records one view of the post.
     */
    public static OZFContentsReadViewModel createInstanceWithContentsElementDataAndPostSeq (OZFContentsElementData theElementData, int thePostSeq)
    {
        OZFContentsReadViewModel newViewModel = new OZFContentsReadViewModel(theElementData, thePostSeq);
        return newViewModel;
    }

    //////////////////////////////////////////////////
    // Public Methods
    //////////////////////////////////////////////////

    @Override
    public void refreshData()
    {
        // The index is reset before reloading so that a stale index from an earlier language list
        // cannot outlive the reload. The arrays keep their old contents until the data callback
        // replaces them.
        this.mSelectedLanguageNameIndex = 0;

        if (mContentsElementData == null)
        {
            Log.w(TAG, "ContentsElementData is NULL");
            return;
        }

        OZFContentsModel model = OZFModelManager.sharedInstance().getContentsModelByContentsType(mContentsElementData.mContentsType);
        if (model == null)
        {
            Log.w(TAG, "Cannot Find Model By ContentsType " +  mContentsElementData.mContentsType.name());
            return;
        }

        // Registration comes before the request so the data callback can reach this instance. It
        // stays registered until destroyInstance removes it.
        model.addDelegate(this);
        model.requestContentDataOfContentSeq(mPostSeq);
    }

    @Override
    public void destroyInstance() {
        // The bookmark registration is removed first because that step needs no element data. The
        // contents model is looked up by the post's contents type and may be absent.
        OZFModelManager.sharedInstance().getContentsBookmarkModel().removeDelegate(this);
        if (getContentsElementData() == null)
        {
            return;
        }
        OZFContentsModel model = OZFModelManager.sharedInstance().getContentsModelByContentsType(this.getContentsElementData().mContentsType);
        if (model != null)
        {
            model.removeDelegate(this);
        }
    }

    //////////////////////////////////////////////////
    // Override - OZFContentsModelDelegate
    //////////////////////////////////////////////////

    @Override
    public void contentsModelDidReceiveDataWithErrorType(OZFContentsModel contentsModel, OZFModelErrorType errorType)
    {
        // The language arrays are rebuilt only on success. On an error the previous arrays and
        // index stay as they were, and only the delegate is told.
        if (errorType ==  OZFModelErrorType.None)
        {
            // Locked on the same monitor as getLanguageCodeArray and getLanguageNameArray, so
            // those getters wait until both arrays have been replaced.
            synchronized (this)
            {
                List<String> languageCodeList = new ArrayList<String>();
                List<String> languageNameList = new ArrayList<String>();

                mLanguageNameArray = new String[] {};

                String[] contentLanguageCodesArray = contentsModel.getContentDataLanguageCodes();
                List<String> contentLanguageCodesList = Arrays.asList(contentLanguageCodesArray);

                String[] applicationUsableLanguageCodeArray = mClientConfigureModel.usableLanguageCode();
                // The order follows the application's usable list, not the post's. For example,
                // usable {ko, en, ja} with post {en, ko} gives codes {ko, en} plus their display
                // names; codes the application cannot use are dropped.
                for (String languageCode : applicationUsableLanguageCodeArray)
                {
                    if (contentLanguageCodesList.contains(languageCode))
                    {
                        languageCodeList.add(languageCode);
                        languageNameList.add(OZFUtils.getNameByLanguageCode(languageCode));
                    }
                }

                // Selection falls back from the configured language to "en" and then to the first
                // entry. For example, configured ja with codes {ko, en} gives index 1. If no code
                // matches at all, the arrays end empty with index 0.
                mSelectedLanguageNameIndex = languageCodeList.indexOf(mClientConfigureModel.getLanguageCode());
                if (mSelectedLanguageNameIndex == -1) {
                    mSelectedLanguageNameIndex = languageCodeList.indexOf("en");
                    if (mSelectedLanguageNameIndex == -1) {
                        mSelectedLanguageNameIndex = 0;
                    }
                }

                mLanguageCodeArray = languageCodeList.toArray(new String[languageCodeList.size()]);
                mLanguageNameArray = languageNameList.toArray(new String[languageNameList.size()]);
            }
        }

        // The delegate is told on success and failure alike, with the model error mapped to a
        // view-model error code.
        if (getDelegate() != null)
            getDelegate().didUpdateViewModelWithErrorCode(this, getErrorCodeByModelErrorType(errorType));
    }

    @Override
    public void contentsModelDidReceiveDeleteWithErrorType(OZFContentsModel contentsModel, OZFModelErrorType errorType) {

        // The delete result is passed straight to the delegate; this view model keeps no state for
        // it.
        if (getDelegate() != null)
            getDelegate().didUpdateViewModelWithErrorCode(this, getErrorCodeByModelErrorType(errorType));
    }

    /**
     * These callbacks are required by the implemented interfaces, and this view leaves them empty.
     */
    @Override
    public void contentsModelDidReceivePostingContentDataWithErrorType(OZFContentsModel contentsModel, OZFModelErrorType errorType) { };
    @Override
    public void contentsModelDidReceiveEditorXMLWithErrorType(OZFContentsModel contentsModel, OZFModelErrorType errorType) { };
    @Override
    public void listModelDidReceiveDataOfSectionTypeWithErrorType(OZFListModel listModel, OZFListSectionType sectionType, OZFModelErrorType errorType) { };


    //////////////////////////////////////////////////
    // Override - OZFContentsBookmarkModelDelegate
    //////////////////////////////////////////////////

    @Override
    public void bookmarkModelDidReceiveAddBookmarkWithErrorType(OZFContentsBookmarkModel contentsBookmarkModel, OZFModelErrorType errorType) {
        // Unregisters on every add result, as on a remove result, so another screen's later add
        // does not reach this instance.
        contentsBookmarkModel.removeDelegate(this);

        // Reads the post in the current language. If nothing is loaded, the add result is dropped
        // and the delegate is not told.
        OZFContentsContentData contentData = getContentData();
        if (contentData == null)
        {
            return;
        }

        // Only a successful add marks the post; the delegate is told either way.
        if (errorType == OZFModelErrorType.None)
        {
            contentData.setIsBookmarked(true);
        }

        if (getDelegate() != null)
            getDelegate().didUpdateViewModelWithErrorCode(this, getErrorCodeByModelErrorType(errorType));

    }

    @Override
    public void bookmarkModelDidReceiveRemoveBookmarkWithContentsTypeContentSeqErrorType(OZFContentsBookmarkModel contentsBookmarkModel, OZFContentsType contentsType, int contentSeq, OZFModelErrorType errorType) {
        // Unregisters on every remove result, just as on an add result.
        contentsBookmarkModel.removeDelegate(this);

        OZFContentsContentData contentData = getContentData();
        if (contentData == null)
        {
            return;
        }

        // A remove result changes the bookmark flag and notifies the delegate only when it
        // succeeded and names this post's contents type and current-language sequence. Any other
        // remove result is dropped silently.
        int seq = contentData.getSeq();
        if (errorType == OZFModelErrorType.None && contentsType == mContentsElementData.mContentsType && contentSeq == seq)
        {
            contentData.setIsBookmarked(false);

            if (getDelegate() != null)
                getDelegate().didUpdateViewModelWithErrorCode(this, getErrorCodeByModelErrorType(errorType));
        }
    }


    //////////////////////////////////////////////////
    // Method - OZFContentsFunctionButtonInterface
    //////////////////////////////////////////////////

    @Override
    public OZFContentsFunctionButtonStatus getURLCopyButtonStatus()
    {
        // Copying the URL is enabled regardless of menu permission or session state.
        return OZFContentsFunctionButtonStatus.Enable;
    }
    @Override
    public OZFContentsFunctionButtonStatus getBookmarkButtonStatus()
    {
        // Permissions come from the menu entry for the post's contents type and writer ID, and a
        // missing entry counts as no permission. Every status method below that reads permissions
        // uses the same lookup and treats a null entry the same way.
        OZFContentsMenuData contentsMenuData = mContentsMenuModel.getMenuDataByContentsTypeAndWriterID(this.getContentsElementData().mContentsType, this.getContentsElementData().mWriterID);
        if (contentsMenuData == null || contentsMenuData.getPermission().isBookmarkEnable() == false)
        {
            return OZFContentsFunctionButtonStatus.Disable;
        }

        // Once permission is granted, the session decides: an inactive session gets
        // DisableNeedsActivate rather than plain Disable.
        return mClientSessionModel.isActivated() ? OZFContentsFunctionButtonStatus.Enable : OZFContentsFunctionButtonStatus.DisableNeedsActivate;
    }
    @Override
    public OZFContentsFunctionButtonStatus getReplyButtonStatus()
    {
        // Replying needs the shown post's element data to equal the list's. If
        // setListContentsElementData was never called, the field is null and the button stays
        // disabled.
        if (this.getContentsElementData().equals(mListContentsElementData) == false)
        {
            return OZFContentsFunctionButtonStatus.Disable;
        }

        OZFContentsMenuData contentsMenuData = mContentsMenuModel.getMenuDataByContentsTypeAndWriterID(this.getContentsElementData().mContentsType, this.getContentsElementData().mWriterID);
        if (contentsMenuData == null || contentsMenuData.getPermission().isReplyEnable() == false)
        {
            return OZFContentsFunctionButtonStatus.Disable;
        }

        OZFContentsContentData contentData = getContentData();
        if (contentData == null)
        {
            return OZFContentsFunctionButtonStatus.Disable;
        }

        // With a nonzero pointer sequence, pointerSeq becomes the pointer data sequence, so the
        // check below passes. Otherwise pointerSeq is the post's own sequence, and if that differs
        // from the pointer data sequence, a reply also needs a notice date. For example, pointer
        // 0, seq 12, pointer data 5 and no notice date gives Disable.
        int pointerSeq = contentData.getPointerSeq() != 0 ? contentData.getPointerDataSeq() : contentData.getSeq();
        if (pointerSeq != contentData.getPointerDataSeq())
        {
            if (contentData.getNoticeDate() == null)
            {
                return OZFContentsFunctionButtonStatus.Disable;
            }
        }

        return mClientSessionModel.isActivated() ? OZFContentsFunctionButtonStatus.Enable : OZFContentsFunctionButtonStatus.DisableNeedsActivate;
    }
    @Override
    public OZFContentsFunctionButtonStatus getCommentButtonStatus()
    {
        OZFContentsMenuData contentsMenuData = mContentsMenuModel.getMenuDataByContentsTypeAndWriterID(this.getContentsElementData().mContentsType, this.getContentsElementData().mWriterID);
        if (contentsMenuData == null || contentsMenuData.getPermission().isCommentEnable() == false)
        {
            return OZFContentsFunctionButtonStatus.Disable;
        }

        return mClientSessionModel.isActivated() ? OZFContentsFunctionButtonStatus.Enable : OZFContentsFunctionButtonStatus.DisableNeedsActivate;
    }
    @Override
    public OZFContentsFunctionButtonStatus getDeleteButtonStatus()
    {
        // Delete and modify follow one rule: write permission, then session activation, then
        // isEditable. By the last step activation is already known, so DisableNotPermit means only
        // the post's own editing permit is missing.
        OZFContentsMenuData contentsMenuData = mContentsMenuModel.getMenuDataByContentsTypeAndWriterID(this.getContentsElementData().mContentsType, this.getContentsElementData().mWriterID);
        if (contentsMenuData == null || contentsMenuData.getPermission().isWriteEnable() == false)
        {
            return OZFContentsFunctionButtonStatus.Disable;
        }

        if (mClientSessionModel.isActivated() == false)
        {
            return OZFContentsFunctionButtonStatus.DisableNeedsActivate;
        }

        return this.isEditable() ? OZFContentsFunctionButtonStatus.Enable : OZFContentsFunctionButtonStatus.DisableNotPermit;
    }

    @Override
    public OZFContentsFunctionButtonStatus getModifyButtonStatus()
    {
        OZFContentsMenuData contentsMenuData = mContentsMenuModel.getMenuDataByContentsTypeAndWriterID(this.getContentsElementData().mContentsType, this.getContentsElementData().mWriterID);
        if (contentsMenuData == null || contentsMenuData.getPermission().isWriteEnable() == false)
        {
            return OZFContentsFunctionButtonStatus.Disable;
        }

        if (mClientSessionModel.isActivated() == false)
        {
            return OZFContentsFunctionButtonStatus.DisableNeedsActivate;
        }

        return this.isEditable() ? OZFContentsFunctionButtonStatus.Enable : OZFContentsFunctionButtonStatus.DisableNotPermit;
    }
    @Override
    public OZFContentsFunctionButtonStatus getWriteButtonStatus()
    {
        // Writing uses the same list-equality gate as replying before it checks write permission.
        if (this.getContentsElementData().equals(mListContentsElementData) == false)
        {
            return OZFContentsFunctionButtonStatus.Disable;
        }

        OZFContentsMenuData contentsMenuData = mContentsMenuModel.getMenuDataByContentsTypeAndWriterID(this.getContentsElementData().mContentsType, this.getContentsElementData().mWriterID);
        if (contentsMenuData == null || contentsMenuData.getPermission().isWriteEnable() == false)
        {
            return OZFContentsFunctionButtonStatus.Disable;
        }

        return mClientSessionModel.isActivated() ? OZFContentsFunctionButtonStatus.Enable : OZFContentsFunctionButtonStatus.DisableNeedsActivate;
    }

    //////////////////////////////////////////////////
    // Getter, Setter Methods
    //////////////////////////////////////////////////

    public OZFContentsElementData getContentsElementData()
    {
        return mContentsElementData;
    }
    public int getPostSeq()
    {
        return mPostSeq;
    }

    public String getSubject()
    {
        // The content getters all read the selected language's data. They return null, 0 or false
        // before a successful load, or when no model exists for the contents type.
        OZFContentsContentData contentData = getContentData();
        if (contentData == null)
        {
            return null;
        }

        return contentData.getSubject();
    }
    public String getContent()
    {
        OZFContentsContentData contentData = getContentData();
        if (contentData == null)
        {
            return null;
        }

        return contentData.getContent();
    }
    public String getWriterNickname()
    {
        OZFContentsContentData contentData = getContentData();
        if (contentData == null)
        {
            return null;
        }

        return contentData.getWriterNickname();
    }
    public int getWriterUserPoint()
    {
        OZFContentsContentData contentData = getContentData();
        if (contentData == null)
        {
            return 0;
        }

        return contentData.getWriterPoint();
    }
    public String getWriterProfileImageURL()
    {
        OZFContentsContentData contentData = getContentData();
        if (contentData == null)
        {
            return null;
        }

        return contentData.getWriterProfileImage();
    }
    public Date getWriteDate()
    {
        OZFContentsContentData contentData = getContentData();
        if (contentData == null)
        {
            return null;
        }

        return contentData.getWriteDate();
    }
    public String getURL()
    {
        OZFContentsContentData contentData = getContentData();
        if (contentData == null)
        {
            return null;
        }

        // Builds clipboard data from the current language's post and returns that object's URL.
        OZFClipboardContentData clipboardContentData = OZFClipboardContentData.createInstanceByContentData(contentData);
        return clipboardContentData.getURL();
    }
    public boolean isEditable()
    {
        OZFContentsContentData contentData = getContentData();
        if (contentData == null)
        {
            return false;
        }

        // Editing needs both the post's own editing permit and an activated session.
        boolean isContentEditable = contentData.isEditingPermit();
        boolean isActivated = mClientSessionModel.isActivated();

        return isContentEditable && isActivated;
    }
    public boolean isBookmarked()
    {
        OZFContentsContentData contentData = getContentData();
        if (contentData == null)
        {
            return false;
        }

        return contentData.isBookmarked();
    }
    /**
     * Unlike getCommentButtonStatus, this check ignores session activation and logs a warning when
     * the menu entry is missing.
     */
    public boolean isEnableComment()
    {
        OZFContentsMenuData permissionData = mContentsMenuModel.getMenuDataByContentsTypeAndWriterID(mContentsElementData.mContentsType, mContentsElementData.mWriterID);
        if (permissionData == null)
        {
            Log.w(TAG, "Cannot Find Menu Data contentsType=" + mContentsElementData.mContentsType + " writerID=" + mContentsElementData.mWriterID);
            return false;
        }
        return permissionData.getPermission().isCommentEnable();
    }

    public String[] getLanguageCodeArray()
    {
        // Returns the stored array itself under the lock, not a copy.
        synchronized (this)
        {
            return mLanguageCodeArray;
        }
    }

    public String[] getLanguageNameArray()
    {
        synchronized (this)
        {
            return mLanguageNameArray;
        }
    }

    public int getSelectedLanguageNameIndex()
    {
        return mSelectedLanguageNameIndex;
    }

    /**
     * An index at or above the name count falls back to 0; for example, 3 names with index 5
     * selects 0. No new request is sent, because every language arrived with the load, and the
     * delegate is told with no error.
     */
    public void requestDataOfLanguageNameIndex(int selectedLanguageNameIndex)
    {
        if (selectedLanguageNameIndex < mLanguageNameArray.length)
        {
            mSelectedLanguageNameIndex = selectedLanguageNameIndex;
        }
        else
        {
            mSelectedLanguageNameIndex = 0;
        }

        if (getDelegate() != null)
            getDelegate().didUpdateViewModelWithErrorCode(this, getErrorCodeByModelErrorType(OZFModelErrorType.None));
    }

    private OZFContentsContentData getContentData()
    {
        if (mLanguageNameArray.length == 0 || mLanguageNameArray.length < mSelectedLanguageNameIndex)
        {
            return null;
        }

        String languageCode = mLanguageCodeArray[mSelectedLanguageNameIndex];
        if (languageCode == null || languageCode.isEmpty())
        {
            return null;
        }

        // The model is looked up on every call instead of being held. It returns null if the
        // contents type has no model, and otherwise hands back the post's data for the selected
        // language code.
        OZFContentsModel model = OZFModelManager.sharedInstance().getContentsModelByContentsType(getContentsElementData().mContentsType);
        if (model == null)
        {
            return null;
        }

        OZFContentsContentData contentData = model.getContentDataOfLanguageCodes(languageCode);
        return contentData;
    }

    //////////////////////////////////////////////////
    // Method - Service
    //////////////////////////////////////////////////

    public void requestDelete()
    {
        // A post sequence of 0 means there is no post: the delegate gets an Undefined error and no
        // request is sent.
        if (mPostSeq == 0)
        {
            if (getDelegate() != null)
                getDelegate().didUpdateViewModelWithErrorCode(this, OZFViewModelErrorCode.Undefined);

            Log.w(TAG, "DELETE SKIP :: seq is null");
            return;
        }

        // When no model exists the call only logs a warning; unlike the 0-sequence case, the
        // delegate is not told.
        OZFContentsModel model = OZFModelManager.sharedInstance().getContentsModelByContentsType(mContentsElementData.mContentsType);
        if (model == null)
        {
            Log.w(TAG, "Cannot Find Model By ContentsType " + mContentsElementData.mContentsType.name());
            return;
        }

        // Registers for the delete result, which arrives through
        // contentsModelDidReceiveDeleteWithErrorType.
        model.addDelegate(this);
        model.requestDeleteContentOfContentSeq(mPostSeq);
    }

    public void requestBookmarkToggle()
    {
        OZFContentsContentData contentData = getContentData();
        if (contentData == null)
        {
            return;
        }

        int seq = contentData.getSeq();

        // Registers on the shared bookmark model. Each result callback removes the registration,
        // and destroyInstance also removes it if no result has arrived.
        OZFContentsBookmarkModel newModel = OZFModelManager.sharedInstance().getContentsBookmarkModel();
        newModel.addDelegate(this);
        // The current bookmark flag picks the request: a bookmarked post is removed, any other is
        // added. Both requests use the contents type and the current language's post sequence.
        if (this.isBookmarked())
        {
            newModel.requestRemoveBookmarkWithContentsTypeContentSeq(mContentsElementData.mContentsType, seq);
        }
        else
        {
            newModel.requestAddBookmarkWithContentsTypeContentSeq(mContentsElementData.mContentsType, seq);
        }
    }

    public boolean isHiddenPost()
    {
        // A post that is not loaded is reported as not hidden.
        OZFContentsContentData contentContentData = getContentData();
        if ( contentContentData == null)
        {
            return false;
        }
        else
        {
            return contentContentData.isHiddenContent();
        }
    }

    /**
     * Sets the element data that the reply and write button checks compare against the shown post.
     */
    public void setListContentsElementData(OZFContentsElementData elementData)
    {
        mListContentsElementData = elementData;
    }
}
