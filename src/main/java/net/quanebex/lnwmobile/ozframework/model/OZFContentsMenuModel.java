/*
 * Loads and holds the app's menu as one shared instance. requestMenu sends the cached menu hash
 * through the shared OZFTKInterface, mTKHandler filters replies by unique ID, and
 * handleRequestMenuResponse parses any changed XML. The parse fills three lists (top, middle,
 * menu) and several config values. List-model callers read each list by section type under that
 * list's own monitor, while parseMenuXML clears and refills all three under nested locks. Results
 * and errors reach listeners through notifyList, and a reply whose hash matches the cached one
 * skips parsing.
 */
package net.quanebex.lnwmobile.ozframework.model;

import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.quanebex.lnwmobile.common.Global;
import net.quanebex.lnwmobile.ozframework.common.OZFTKInterface;
import net.quanebex.lnwmobile.ozframework.common.OZFTKReceiverProcessor;
import net.quanebex.lnwmobile.ozframework.constant.OZFContentsType;
import net.quanebex.lnwmobile.ozframework.constant.OZFListSectionType;
import net.quanebex.lnwmobile.ozframework.constant.OZFModelErrorType;
import net.quanebex.lnwmobile.ozframework.data.OZFContentsMenuData;
import net.quanebex.lnwmobile.ozframework.data.OZFContentsPermissionData;
import net.quanebex.ozapi.OZFLNWInterface;
import net.quanebex.ozapi.OZFTwistedKnotStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class OZFContentsMenuModel extends OZFListModel {

    /**
     * Created eagerly when the class loads; the constructor is private, so sharedInstance is the
     * only way to reach it.
     */
    private static final OZFContentsMenuModel ourInstance = new OZFContentsMenuModel();

    /**
     * Parses the yyyy-MM-dd start and end values of event items. It is static and shared, so every
     * parse goes through this one formatter.
     */
    private final static SimpleDateFormat mDateFormat;

    /**
     * Shared transport used to check connection state, issue unique IDs, send requests and
     * validate reply IDs.
     */
    private final static OZFTKInterface mNetwork;

    private static final String TAG = OZFContentsMenuModel.class.getSimpleName();

    /**
     * Holds the row count from the last requestNextListOfSectionTypeAndRowCount call; no other
     * code shown reads it.
     */
    private int mRequestListRowCount;
    /**
     * Network callback for menu requests. A reply must pass four checks in order before its items
     * are handed to handleRequestMenuResponse: the ID was sent and has not timed out, it is the
     * latest request, the receiver reports no error, and the function ID is the menu one.
     */
    private final OZFTKInterface.OZFTKInterfaceDelegate mTKHandler = new OZFTKInterface.OZFTKInterfaceDelegate() {
        @Override
        public void receiveCompleted(OZFTwistedKnotStream stream) {
            // An ID the transport does not recognise as sent, or one that has timed out, is
            // reported to listeners as a network timeout.
            if(!mNetwork.checkSentUniqueID(stream.getUniqueID())){
                Log.w(TAG, "Receive Unique ID is not Sent or Timeout");
                notifyList(OZFModelErrorType.NetworkTimeout, OZFListSectionType.Common);
                return;
            }

            // Replies to older requests are dropped without notifying anyone, because a newer
            // requestMenu call has replaced mLastUniqueID.
            if(mLastUniqueID != stream.getUniqueID()) {
                Log.w(TAG, "Receive Unique ID is not Last Unique ID");
                return;
            }

            // Receiver-level errors become an Undefined error for the Common section, and the body
            // is never parsed.
            if(OZFTKReceiverProcessor.isErrorOfTKReceiver(stream)){
                Log.w(TAG, "Receiver result error");
                notifyList(OZFModelErrorType.Undefined, OZFListSectionType.Common);
                return;
            }

            OZFLNWInterface element = (OZFLNWInterface) OZFTKReceiverProcessor.getResponseFromTKReceiver(stream);

            // This is the same function ID that requestMenu sends. Replies with any other ID are
            // ignored.
            if(element.getFunctinoID() == OZFLNWInterface.OZFLNWInterfaceFunctionIDSendMenuXML) {
                List<String> list = element.getItemList();
                handleRequestMenuResponse(list);
            }
        }

        @Override
        public void isTimeoutOfUniqueID(long uniqueID) {
            if(mLastUniqueID == uniqueID){
                notifyList(OZFModelErrorType.NetworkTimeout, OZFListSectionType.Common);
            }
        }
    };

    static {
        mDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        mDateFormat.setTimeZone(Global.SERVER_TIMEZONE);
        mNetwork = OZFTKInterface.sharedInstance();
    }

    public static OZFContentsMenuModel sharedInstance() {
        return ourInstance;
    }

    private OZFContentsMenuModel() {
    }

    /**
     * Does nothing but log a warning. The singleton keeps its lists and network handler for the
     * life of the process.
     */
    @Override
    public void destroy() {
        Log.w(TAG, "Not Allow Destroy");
    }

    /**
     * Left empty: menu data is only refreshed by an explicit requestMenu call.
     */
    @Override
    public void resetListDataAndRequest() {
    }

    @Override
    public boolean requestNextListOfSectionTypeAndRowCount(OZFListSectionType sectionType, int rowCount) {
        if(sectionType != OZFListSectionType.MenuContainerTop && sectionType != OZFListSectionType.MenuContainerMiddle && sectionType != OZFListSectionType.MenuContainerMenu) {
            return false;
        }
        mRequestListRowCount = rowCount;
        notifyList(OZFModelErrorType.None, sectionType);
        return true;
    }

    @Override
    public int getListDataCountOfSectionType(OZFListSectionType sectionType) {
        if(sectionType == OZFListSectionType.MenuContainerMenu) {
            synchronized(mMenuList) {
                return mMenuList.size();
            }
        }

        if(sectionType == OZFListSectionType.MenuContainerTop) {
            synchronized(mTopMenuList) {
                return mTopMenuList.size();
            }
        }

        if(sectionType == OZFListSectionType.MenuContainerMiddle) {
            synchronized(mMiddleMenuList) {
                return mMiddleMenuList.size();
            }
        }

        return 0;
    }

    @Override
    public OZFContentsMenuData getListDataOfSectionTypeDataIndex(OZFListSectionType sectionType, int dataIndex) {
        if(sectionType == OZFListSectionType.MenuContainerMenu) {
            synchronized(mMenuList) {
                if( dataIndex < 0 || dataIndex >= mMenuList.size()) {
                    return null;
                }
                return mMenuList.get(dataIndex);
            }
        }

        if(sectionType == OZFListSectionType.MenuContainerTop) {
            synchronized(mTopMenuList) {
                if( dataIndex < 0 || dataIndex >= mTopMenuList.size()) {
                    return null;
                }
                return mTopMenuList.get(dataIndex);
            }
        }

        if(sectionType == OZFListSectionType.MenuContainerMiddle) {
            synchronized(mMiddleMenuList) {
                if( dataIndex < 0 || dataIndex >= mMiddleMenuList.size()) {
                    return null;
                }
                return mMiddleMenuList.get(dataIndex);
            }
        }

        return null;
    }

    @Override
    public void removeListDataAllOfSectionType(OZFListSectionType sectionType) {
        if(sectionType == OZFListSectionType.MenuContainerMenu) {
            synchronized(mMenuList) {
                mMenuList.clear();
            }
        }

        else if(sectionType == OZFListSectionType.MenuContainerTop) {
            synchronized(mTopMenuList) {
                mTopMenuList.clear();
            }
        }

        else if(sectionType == OZFListSectionType.MenuContainerMiddle) {
            synchronized(mMiddleMenuList) {
                mMiddleMenuList.clear();
            }
        }
    }

    @Override
    public void removeListDataOfSectionTypeFromIndexRowCount(OZFListSectionType sectionType, int index, int rowCount) {
        if(sectionType == OZFListSectionType.MenuContainerMenu) {
            synchronized(mMenuList) {
                if( index < 0 || index >= mMenuList.size()) {
                    return;
                }

                // A zero or negative count removes nothing.
                if(rowCount < 1) {
                    return;
                }

                // For example, with size 5, index 3 and rowCount 4, toIndex becomes 7 and is
                // clamped to 5, so two items are removed.
                int toIndex = index + rowCount;
                if(mMenuList.size() < toIndex) {
                    toIndex = mMenuList.size();
                }

                for( int i = index; i < toIndex; i++) {
                    // Each removal shifts the following items down, so removing at the fixed index
                    // repeatedly deletes the run from index to toIndex-1.
                    mMenuList.remove(index);
                }
            }
        }
        else if(sectionType == OZFListSectionType.MenuContainerTop) {
            synchronized(mTopMenuList) {
                if( index < 0 || index >= mTopMenuList.size()) {
                    return;
                }

                if(rowCount < 1) {
                    return;
                }

                int toIndex = index + rowCount;
                if(mTopMenuList.size() < toIndex) {
                    toIndex = mTopMenuList.size();
                }

                for( int i = index; i < toIndex; i++) {
                    mTopMenuList.remove(index);
                }
            }
        }
        else if(sectionType == OZFListSectionType.MenuContainerMiddle) {
            synchronized(mMiddleMenuList) {
                if( index < 0 || index >= mMiddleMenuList.size()) {
                    return;
                }

                if(rowCount < 1) {
                    return;
                }

                int toIndex = index + rowCount;
                if(mMiddleMenuList.size() < toIndex) {
                    toIndex = mMiddleMenuList.size();
                }

                for( int i = index; i < toIndex; i++) {
                    mMiddleMenuList.remove(index);
                }
            }
        }
    }

    /**
     * ID of the most recent menu request. Replies and timeouts carrying any other ID are treated
     * as stale.
     */
    private long mLastUniqueID = 0;

    /**
     * Sends a menu request carrying the current hash as its single item. When not connected it
     * reports NetworkNotConnected and sends nothing.
     */
    public void requestMenu() {
        Log.d(TAG, "requestMenu");

        if(!mNetwork.isConnected()){
            notifyList(OZFModelErrorType.NetworkNotConnected, OZFListSectionType.Common);
            return;
        }

        OZFLNWInterface ozflnwInterface = new OZFLNWInterface();
        ozflnwInterface.setFunctionID(OZFLNWInterface.OZFLNWInterfaceFunctionIDSendMenuXML);
        // The hash is an empty string before the first successful load or after a parse failure,
        // so the request carries no known version.
        String[ ] data = {
                mMenuXMLHash
        };
        List<String> list = Arrays.asList(data);
        ozflnwInterface.setItemList(list);

        try {
            // The ID is stored before sending so that a reply arriving at once already matches
            // mLastUniqueID in mTKHandler.
            mLastUniqueID = mNetwork.getUniqueID();
            mNetwork.send(ozflnwInterface, mLastUniqueID, 2305L, mTKHandler);
        }
        catch (Exception e) {
            // A send failure is only logged; no listener is notified for this case.
            Log.w(TAG, "Menu Request Error", e);
        }
    }

    /**
     * A single section with a null title, so index 0 is the only valid index in
     * getSectionTitleOfSectionIndex_.
     */
    private final String[] mSectionTitleArray = new String[] {
            null
    };

    /**
     * Filled from the android minimum-version config value. It is set to Integer.MAX_VALUE when
     * the menu spec version is not the expected one.
     */
    private int mMinimumVersion = 0;
    public int getMinimunVersion() {
        return mMinimumVersion;
    }

    private int mSearchIconShowProbability = 0;
    public int getSearchIconShowProbability() {
        return mSearchIconShowProbability;
    }

    private int mMenuItemFirstShowIndex = 0;
    public int getMenuItemFirstShowIndex() {
        return mMenuItemFirstShowIndex;
    }

    /**
     * Hash of the last menu XML that was accepted. It is compared with the hash in each reply and
     * reset to an empty string when parsing fails.
     */
    private String mMenuXMLHash = "";

    /**
     * Items from container-menu, plus any item with no top or middle container. Each of the three
     * lists is locked on itself when read or changed.
     */
    private final List<OZFContentsMenuData> mMenuList = new ArrayList<>();
    private final List<OZFContentsMenuData> mTopMenuList = new ArrayList<>();
    private final List<OZFContentsMenuData> mMiddleMenuList = new ArrayList<>();

    /**
     * Set directly from config text during parsing: the staticmap and geodata values.
     */
    private String staticmapAPIKey = "";
    private String restaurantAPIURL = "";

    /**
     * Parts of the comma-separated deactive-background-color config value, kept as the raw
     * strings.
     */
    private String menuDeActiveBackgroundRed = "";
    private String menuDeActiveBackgroundGreen = "";
    private String menuDeActiveBackgroundBlue = "";
    private String menuDeActiveBackgroundOpacity = "";

    /**
     * Finds the first item whose contents type and writer ID both match. It searches the menu
     * list, then the top list, then the middle list, locking each one in turn and skipping null
     * entries.
     */
    public OZFContentsMenuData getMenuDataByContentsTypeAndWriterID(OZFContentsType contentsType, String contentsWriterID) {
        // A null writer ID is matched as an empty string, which is the writer ID that event items
        // are given.
        if(contentsWriterID == null) {
            contentsWriterID = "";
        }

        synchronized(mMenuList) {
            for (OZFContentsMenuData data : mMenuList) {
                if (data == null) {
                    continue;
                }

                if (data.getContentsType().equals(contentsType)
                        && data.getContentsWriterID().equals(contentsWriterID)
                        ) {
                    return data;
                }
            }
        }

        synchronized(mTopMenuList) {
            for (OZFContentsMenuData data : mTopMenuList) {
                if (data == null) {
                    continue;
                }

                if (data.getContentsType().equals(contentsType)
                        && data.getContentsWriterID().equals(contentsWriterID)
                        ) {
                    return data;
                }
            }
        }

        synchronized(mMiddleMenuList) {
            for (OZFContentsMenuData data : mMiddleMenuList) {
                if (data == null) {
                    continue;
                }

                if (data.getContentsType().equals(contentsType)
                        && data.getContentsWriterID().equals(contentsWriterID)
                        ) {
                    return data;
                }
            }
        }

        return null;
    }

    /**
     * Returns the title for a section index. Any index other than 0 logs a warning and returns
     * null, and index 0 also returns null.
     */
    public String getSectionTitleOfSectionIndex_(int sectionIndex) {
        if( sectionIndex < 0 || sectionIndex >= mSectionTitleArray.length) {
            Log.w(TAG, "Wrong Section Index " + sectionIndex);
            return null;
        }

        return mSectionTitleArray[sectionIndex];
    }

    /**
     * Expects exactly two items: the menu hash at index 0 and the XML text at index 1. Any other
     * count is reported as Undefined for the Common section.
     */
    private void handleRequestMenuResponse(List<String> dataList) {
        if(dataList.size() != 2) {
            Log.w(TAG, "expected response of request Menu row count is 2. but actual size is " + dataList.size());
            notifyList(OZFModelErrorType.Undefined, OZFListSectionType.Common);
            return;
        }

        String prevMenuXMLHash = dataList.get(0);

        // When the hash matches, the XML is not parsed and the lists are kept. Listeners still
        // receive None below.
        if( mMenuXMLHash.equals(prevMenuXMLHash) ) {
            Log.w(TAG, "menu xml not changed");
        } else {
            // The hash is stored before parsing because parseMenuXML resets it to an empty string
            // on an XML or IO error.
            mMenuXMLHash = prevMenuXMLHash;
            String xmlData = dataList.get(1);
            parseMenuXML(xmlData);
            // This is true only after such a parse failure. The check then reports Undefined, and
            // the next request sends an empty hash.
            if(!mMenuXMLHash.equals(prevMenuXMLHash)) {
                notifyList(OZFModelErrorType.Undefined, OZFListSectionType.Common);
                return;
            }
        }

        notifyList(OZFModelErrorType.None, OZFListSectionType.Common);
    }

    /**
     * Parses the menu XML in two passes. A regex pass checks the spec version. A pull-parser pass
     * then builds one map per item and sets the config values. The maps are turned into
     * OZFContentsMenuData and split into the three lists. The lists change only if parsing
     * finishes without an XML or IO error.
     */
    protected void parseMenuXML(String xmlData) {
        String menuSpecVersion = "";

        // DOTALL lets the version text span line breaks, and trim removes the surrounding
        // whitespace before the comparison.
        Pattern pat = Pattern.compile("<specversion>(.*)?</specversion>",Pattern.DOTALL);
        Matcher info = pat.matcher(xmlData);
        if(info.find()) {
            menuSpecVersion = info.group(1).trim();
        }

        final String DEFINED_MENU_SPEC_VERSION = "MENUSPEC05";

        // Any other version leaves the lists and hash as they are. The minimum version becomes
        // Integer.MAX_VALUE, so getMinimunVersion reports the largest int.
        if(DEFINED_MENU_SPEC_VERSION.equals(menuSpecVersion)){
			/* proceed to update xml data */
        } else {
            mMinimumVersion = Integer.MAX_VALUE;
            return;
        }

        int minimumVersion = 0;
        int searchIconShowProbability = 0;
        int firstShowItemIndex = 0;

        // One map per item element. The key single-tag holds scalar fields; title, description and
        // link hold language maps; image and icon hold their child values.
        List<Map<String, Object>> columnDataArray = new ArrayList<>();

        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xmlData));

            int eventState = parser.getEventType();
            String tagName = null;
            Map<String, String> langMacro;
            Map<String, String> imageDict;
            Map<String, Object> rowDict;
            Map<String, Object> cellDict;
            boolean findConfig = false;
            boolean findMenu = false;
            boolean findTopContainer = false;
            boolean findMiddleContainer = false;
            boolean findMenuContainer = false;
            // Open element names from the root down. tagStack.get(tagLevel-2) is the parent of the
            // innermost open element, which lets start, end and minimum-version be checked by
            // their parent.
            List<String> tagStack = new ArrayList<>();

            rowDict = null;
            langMacro = null;
            imageDict = null;
            cellDict = null;
            int tagLevel = 0;

            // Whitespace-only text is skipped. tagName always holds the last start or end tag
            // seen, so a TEXT event is matched to the element it sits in.
            while(eventState != XmlPullParser.END_DOCUMENT) {
                String tagPath = "";
                switch(eventState) {
                    case XmlPullParser.START_TAG:
                        tagName = parser.getName();
                        tagStack.add(tagName);
                        ++tagLevel;

                        // config and menu are exclusive: one is opened only while neither is open.
                        // Their text is handled by separate branches in the TEXT case.
                        if(tagName.equals("config") && !findConfig && !findMenu) {
                            findConfig = true;
                        }

                        else if(tagName.equals("menu") && !findConfig && !findMenu) {
                            findMenu = true;
                        }

                        else if(tagName.equals("container-top") && !findTopContainer ) {
                            findTopContainer = true;
                        }

                        else if(tagName.equals("container-middle") && !findMiddleContainer) {
                            findMiddleContainer = true;
                        }

                        else if(tagName.equals("container-menu") && !findMenuContainer) {
                            findMenuContainer = true;
                        }

                        else if(tagName.equals("item") && rowDict == null) {
                            rowDict = new HashMap<>();
                            cellDict = new HashMap<>();

                            if(findTopContainer) {
                                cellDict.put("container", "top");
                            }

                            else if(findMiddleContainer) {
                                cellDict.put("container", "middle");
                            }

                            else if(findMenuContainer) {
                                cellDict.put("container", "menu");
                            }

                            rowDict.put("single-tag", cellDict);
                            // The row is added to the result list at once, and later events fill
                            // the same map object in place.
                            columnDataArray.add(rowDict);
                        }

                        else if(((findMenu || findTopContainer || findMiddleContainer || findMenuContainer) && rowDict != null && tagName.equals("image")) || tagName.equals("icon")) {
                            // Starts a map that collects the child values of image or icon, such
                            // as link and md5, keyed by child tag name.
                            imageDict = new HashMap<>();
                        }

                        else if(((findMenu || findTopContainer || findMiddleContainer || findMenuContainer) && rowDict != null && tagName.equals("title")) || tagName.equals("description")) {
                            // Starts a language map. Its child elements add entries keyed by their
                            // own tag name, which later become the language argument of the
                            // setters.
                            langMacro = new HashMap<>();
                        }

                        else if(imageDict == null && tagName.equals("link")) {
                            langMacro = new HashMap<>();
                        }

                        break;
                    case XmlPullParser.END_TAG:
                        tagName = parser.getName();
                        // Pops the innermost element. The counter is decremented first, so it
                        // indexes the last entry.
                        tagStack.remove(--tagLevel);

                        if(tagName.equals("config") && findConfig && !findMenu) {
                            findConfig = false;
                        }

                        else if(tagName.equals("menu") && !findConfig && findMenu) {
                            findMenu = false;
                        }

                        else if(tagName.equals("container-top") && findTopContainer) {
                            findTopContainer = false;
                        }

                        else if(tagName.equals("container-middle") && findMiddleContainer) {
                            findMiddleContainer = false;
                        }

                        else if(tagName.equals("container-menu") && findMenuContainer) {
                            findMenuContainer = false;
                        }

                        else if(tagName.equals("item") && rowDict != null) {
                            rowDict = null;
                            cellDict = null;
                        }

                        // Language-keyed values (title, description, link) are stored as a map per tag.
                        else if(((findMenu || findTopContainer || findMiddleContainer || findMenuContainer) && rowDict != null && tagName.equals("title")) || tagName.equals("description") || (imageDict == null && tagName.equals("link"))) {
                            // Stores the finished language map under the element name: title,
                            // description or link.
                            rowDict.put(tagName, langMacro);
                            langMacro = null;
                        }

                        // Image, Icon의 경우 하위 node의 정보를 한 dictionary에 담기 위함
                        else if(((findMenu || findTopContainer || findMiddleContainer || findMenuContainer) && rowDict != null && tagName.equals("image")) || tagName.equals("icon")) {
                            // Stores the collected child values under image or icon.
                            rowDict.put(tagName, imageDict);
                            imageDict = null;
                        }

                        break;
                    case XmlPullParser.TEXT:
                        String tagValue = parser.getText();
                        if( tagValue == null || tagValue.trim().equals("") ) {
                            break;
                        }

                        if(!findConfig) {
                            if(findMenu || findTopContainer || findMiddleContainer || findMenuContainer ){
                                // Text inside a container but outside any item is dropped.
                                if(rowDict == null) {
                                    break;
                                }
                                // An open language map or image map takes precedence. Only plain
                                // text directly in an item goes to cellDict under the names
                                // listed.
                                if(langMacro != null) {
                                    langMacro.put(tagName, tagValue);
                                } else if(imageDict != null) {
                                    imageDict.put(tagName, tagValue);
                                } else if(tagName.equals("type")
                                        || tagName.equals("writer-id")
                                        || tagName.equals("category")
                                        || tagName.equals("background-color")
                                        || tagName.equals("image-item-background-color")
                                        || tagName.equals("icon-item-background-color")
                                        ) {
                                    cellDict.put(tagName, tagValue);
                                } else if(tagName.equals("start")
                                        || tagName.equals("end")
                                        ) {
                                    // start/end are only taken from inside a date tag
                                    tagPath = tagStack.get(tagLevel-2);
                                    if(tagPath.equals("date")) {
                                        cellDict.put(tagName, tagValue);
                                    }
                                }
                            }
                        } else {
                            // minimum-version is used only when its parent element is android;
                            // siblings under other parents are skipped.
                            if(tagName.equals("minimum-version")) {
                                tagPath = tagStack.get(tagLevel-2);

                                if(tagPath != null ) {
                                    if( tagPath.equals("android")) {
                                        minimumVersion = Integer.parseInt(tagValue);
                                    }
                                }
                            }

                            else if(tagName.equals("staticmap")) {
                                staticmapAPIKey = tagValue;
                            }

                            else if(tagName.equals("icon-show-probability")) {
                                searchIconShowProbability = Integer.parseInt(tagValue);
                            }

                            else if(tagName.equals("first-show-item-index")) {
                                firstShowItemIndex = Integer.parseInt(tagValue);
                            }

                            else if(tagName.equals("geodata")) {
                                restaurantAPIURL = tagValue;
                            }

                            else if(tagName.equals("deactive-background-color")) {
                                // Expects at least four comma-separated parts, read as red, green,
                                // blue and opacity.
                                tagPath = tagValue;

                                String[ ] temp = tagPath.split(",");

                                menuDeActiveBackgroundRed = temp[0];
                                menuDeActiveBackgroundGreen = temp[1];
                                menuDeActiveBackgroundBlue = temp[2];
                                menuDeActiveBackgroundOpacity = temp[3];
                            }
                        }

                        break;
                }

                eventState = parser.next();
            }
        }
        catch (XmlPullParserException | IOException e)
        {
            e.printStackTrace();
            Log.w(TAG, "Menu Parsing Error");
            // Clearing the hash makes handleRequestMenuResponse report Undefined and forces a full
            // reload on the next request; the three lists are left as they were.
            mMenuXMLHash = "";
            return;
        }

        // The numeric config values are copied only after a clean parse, so a failed parse keeps
        // the previous values.
        mMinimumVersion = minimumVersion;
        mSearchIconShowProbability = searchIconShowProbability;
        mMenuItemFirstShowIndex = firstShowItemIndex;

        // All three locks are held together so that readers never see one list replaced while
        // another still holds old data. No other method shown holds two of these locks at once.
        synchronized(mMenuList) {
            synchronized (mTopMenuList) {
                synchronized (mMiddleMenuList) {
                    mMenuList.clear();
                    mTopMenuList.clear();
                    mMiddleMenuList.clear();

                    // Row numbers count down from the item total. For three items the rows are 3,
                    // 2 and 1, and a skipped item does not use up a number because the loop
                    // continues before the decrement.
                    int order = columnDataArray.size();

                    OZFContentsMenuData contentsMenuData;

                    for( Map<String,Object> dic : columnDataArray) {

                        if(dic.get("single-tag") == null) {
                            Log.w(TAG, "MENU SKIP :: Wrong Data");
                            continue;
                        }

                        String type = (String)((Map<String,Object>)dic.get("single-tag")).get("type");

                        if(type == null || type.equals("")) {
                            Log.w(TAG, "MENU SKIP :: Unknown Menu Type");
                            continue;
                        }

                        // Type 99 builds an Event item with an empty writer ID and takes its
                        // language links and date period. Other types are read as an int and
                        // mapped through OZFContentsType.parseByInt with the item's writer ID.
                        if(type.equals("99")) {
                            contentsMenuData = OZFContentsMenuData.createInstanceWithRowNumberAndContentsTypeAndWriterID( order, OZFContentsType.Event, "");

                            Map<String, String> linkDic = (Map<String, String>)dic.get("link");
                            if(linkDic != null) {
                                for (Map.Entry<String, String> entry : linkDic.entrySet()) {
                                    // setLinkURLOfLanguage takes the URL first and the language
                                    // key second, the reverse order of the map entry.
                                    contentsMenuData.setLinkURLOfLanguage(entry.getValue(), entry.getKey());
                                }
                            }

                            String strEventStart = (String)((Map<String,Object>)dic.get("single-tag")).get("start");
                            Date startDate = null;
                            if(!(strEventStart == null || strEventStart.trim().equals(""))) {
                                try {
                                    startDate = mDateFormat.parse(strEventStart);
                                } catch (ParseException e) {
                                    Log.d(TAG, "startdate dateformat parse error", e);
                                }
                            }
                            String strEventEnd = (String)((Map<String,Object>)dic.get("single-tag")).get("end");
                            Date endDate = null;
                            if(!(strEventEnd == null || strEventEnd.trim().equals(""))) {
                                try {
                                    // The end date is moved to one millisecond before the next day
                                    // starts, so the period covers all of the last day. A parse
                                    // failure leaves the date null.
                                    Calendar calendar = Calendar.getInstance(Locale.KOREA);
                                    calendar.setTime(mDateFormat.parse(strEventEnd));
                                    calendar.add(Calendar.DATE, 1);
                                    calendar.add(Calendar.MILLISECOND, -1);
                                    endDate = calendar.getTime();
                                } catch (ParseException e) {
                                    Log.d(TAG, "enddate dateformat parse error", e);
                                }
                            }

                            contentsMenuData.setPeriodStartDateEndDate(startDate, endDate);
                        } else {
                            String writerID = (String)((Map<String,Object>)dic.get("single-tag")).get("writer-id");
                            // The writer ID may be null when the item has no writer-id element.
                            contentsMenuData = OZFContentsMenuData.createInstanceWithRowNumberAndContentsTypeAndWriterID( order, OZFContentsType.parseByInt(Integer.parseInt(type)), writerID);
                        }

                        Map<String, String> titleDic = (Map<String, String>)dic.get("title");
                        if(titleDic != null) {
                            for (Map.Entry<String, String> entry : titleDic.entrySet()) {
                                contentsMenuData.setTitleOfLanguage(entry.getValue(), entry.getKey());
                            }
                        }

                        Map<String, String> desDic = (Map<String, String>)dic.get("description");
                        if(desDic != null) {
                            for (Map.Entry<String, String> entry : desDic.entrySet()) {
                                contentsMenuData.setDescriptionOfLanguage(entry.getValue(), entry.getKey());
                            }
                        }

                        String strCategory = (String)((Map<String,Object>)dic.get("single-tag")).get("category");
                        if(strCategory != null) {
                            // category text is passed as a permission string to build the item's
                            // permission data.
                            contentsMenuData.setPermission(OZFContentsPermissionData.createInstanceWithPermissionString(strCategory));
                        }

                        Map<String,String> iconDic = (Map<String,String>)((Map<String,Object>)dic).get("icon");
                        if(iconDic != null ) {
                            // Icon and image values are read from their collected child maps by
                            // the keys link, md5 and background-color; a missing key gives null.
                            contentsMenuData.setIconURLAndMD5AndBackgroundRGBA( iconDic.get("link"), iconDic.get("md5"), iconDic.get("background-color") );
                        }

                        Map<String,String> imageDic = (Map<String,String>)((Map<String,Object>)dic).get("image");
                        if(imageDic != null ) {
                            contentsMenuData.setImageURLAndMD5AndBackgroundRGBA( imageDic.get("link"), imageDic.get("md5"), imageDic.get("background-color") );
                        }

                        String imageItemBackgroundRGB = (String)( ((Map<String,Object>)dic.get("single-tag")).get("image-item-background-color") );
                        if(imageItemBackgroundRGB != null) {
                            contentsMenuData.setImageItemBackgroundRGBA(imageItemBackgroundRGB);
                        }

                        String iconItemBackgroundRGB = (String)( ((Map<String,Object>)dic.get("single-tag")).get("icon-item-background-color") );
                        if(iconItemBackgroundRGB != null) {
                            contentsMenuData.setIconItemBackgroundRGBA(iconItemBackgroundRGB);
                        }

                        // Items labelled top or middle, compared without case, go to those lists.
                        // Every other item, including one with no container label, goes to the
                        // menu list.
                        if( "top".equalsIgnoreCase((String)( ((Map<String,Object>)dic.get("single-tag")).get("container") )) ) {
                            mTopMenuList.add(contentsMenuData);
                        } else if( "middle".equalsIgnoreCase((String)( ((Map<String,Object>)dic.get("single-tag")).get("container") )) ) {
                            mMiddleMenuList.add(contentsMenuData);
                        } else {
                            mMenuList.add(contentsMenuData);
                        }

                        --order;
                    }
                }
            }
        }
    }

    /**
     * Sends the section and error to each registered delegate that is an
     * OZFContentsListModelDelegate. Other delegate types are skipped with a warning, and the call
     * runs on whatever thread called notifyList.
     */
    private void notifyList(OZFModelErrorType errorType, OZFListSectionType sectionType) {
        for (OZFModelDelegate o : getDelegates()) {
            if( !(o instanceof OZFContentsListModelDelegate)) {
                Log.w(TAG, "Wrong Delegate");
                continue;
            }

            OZFContentsListModelDelegate delegate = (OZFContentsListModelDelegate) o;
            delegate.listModelDidReceiveDataOfSectionTypeWithErrorType( this, sectionType, errorType);
        }
    }

    /**
     * Returns the staticmap value read from config, or an empty string before any config has been
     * parsed.
     */
    public String getGoogleStaticmapAPIKey() {
        return staticmapAPIKey;
    }

    public String getRestaurantAPIURL() {
        return restaurantAPIURL;
    }

    /**
     * Returns the red part of deactive-background-color as the raw string from the XML; the green,
     * blue and opacity getters below work the same way.
     */
    public String getDeactivateBackgroundRed() {
        return menuDeActiveBackgroundRed;
    }

    public String getDeactivateBackgroundGreen() {
        return menuDeActiveBackgroundGreen;
    }

    public String getDeactivateBackgroundBlue() {
        return menuDeActiveBackgroundBlue;
    }

    public String getDeactivateBackgroundOpacity() {
        return menuDeActiveBackgroundOpacity;
    }
}
