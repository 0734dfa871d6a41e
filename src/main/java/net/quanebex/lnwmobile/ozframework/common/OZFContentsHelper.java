/*
 * Looks up content metadata for a given OZFContentsType: the access permission comes from the menu
 * model's Common section, and the model class names and search list section are fixed per type.
 * The permission lookup scans the menu entries on each call. The other three methods are pure
 * switch tables. Types outside the listed cases are logged as a warning and get an empty string or
 * null, so callers must handle both. Passing a null type makes each switch throw
 * NullPointerException.
 */
package net.quanebex.lnwmobile.ozframework.common;

import android.content.Context;
import android.util.Log;

import net.quanebex.lnwmobile.lnwmobileApplication;
import net.quanebex.lnwmobile.ozframework.constant.OZFContentsType;
import net.quanebex.lnwmobile.ozframework.constant.OZFListSectionType;
import net.quanebex.lnwmobile.ozframework.data.OZFContentsMenuData;
import net.quanebex.lnwmobile.ozframework.data.OZFContentsPermissionData;
import net.quanebex.lnwmobile.ozframework.model.OZFContentsMenuModel;
import net.quanebex.lnwmobile.ozframework.model.OZFSystemModel;

public class OZFContentsHelper {
    private static final String TAG = OZFContentsHelper.class.getSimpleName();

    /**
     * These statics are resolved once, when the class is first used; the permission lookup reads
     * the menu model held here.
     */
    private static final OZFContentsMenuModel mContentsMenuModel = OZFContentsMenuModel.sharedInstance();
    private static final OZFSystemModel mSystemModel = OZFSystemModel.sharedInstance();
    private static final Context mContext = lnwmobileApplication.getInstance();

    public static OZFContentsPermissionData getPermissionByContentsType(OZFContentsType contentsType) {
        // The count is read once before the loop, so the menu list is expected not to change while
        // it is being scanned.
        int count = mContentsMenuModel.getListDataCountOfSectionType(OZFListSectionType.Common);
        for (int i=0; i < count; i++) {
            OZFContentsMenuData data = mContentsMenuModel.getListDataOfSectionTypeDataIndex(OZFListSectionType.Common, i);
            // Enum constants are singletons, so == is a valid match; the first entry of that type
            // wins, and later duplicates are never reached.
            if (data.getContentsType() == contentsType) {
                return data.getPermission();
            }
        }
        // Null means the Common section is empty or has no entry for this type, so callers must
        // handle a missing permission.
        return null;
    }

    /**
     * Returns a model class name as a String, which the caller must resolve itself; types without
     * a case yield "" after the warning, not null.
     */
    public static String getModelNameByContentsType(OZFContentsType contentsType) {
        String name = "";
        switch (contentsType) {
            case Notice: {
                name = "OZFContentsNoticeModel";
            } break;
            case SiteQnA: {
                name = "OZFContentsQnAModel";
            } break;
            case FAQ: {
                name = "OZFContentsFAQModel";
            } break;
            case Report: {

                name = "OZFContentsReportModel";
            } break;
            case CampCompass: {
                name = "OZFContentsCampCompassModel";
            } break;
            case TravelInformation: {
                // TravelInformation content is served by the blog model, the same pairing
                // OZFModelManager uses when it returns model instances.
                name = "OZFContentsBlogModel";
            } break;
            default: {
                Log.w(TAG, "CONTENTS MODEL NAME FAIL :: Unsupported Model " + contentsType.name());
            } break;
        }

        return name;
    }

    /**
     * Only Report, CampCompass and TravelInformation have a comment model name; every other type
     * yields "" and a warning.
     */
    public static String getCommentModelNameByContentsType(OZFContentsType contentsType) {
        String name = "";
        switch (contentsType) {
            case Report: {
                name = "OZFContentsReportCommentModel";
            } break;
            case CampCompass: {
                name = "OZFContentsReviewCommentModel";
            } break;
            case TravelInformation: {
                name = "OZFContentsBlogCommentModel";
            } break;
            default: {
                Log.w(TAG, "COMMENT MODEL NAME FAIL :: Unsupported Model " + contentsType.name());
            } break;
        }

        return name;
    }

    /**
     * Unlike the name lookups, an unsupported type returns null here rather than a placeholder.
     */
    public static OZFListSectionType getSearchSectionTypeByContentsType(OZFContentsType contentsType) {
        OZFListSectionType type;
        switch (contentsType) {
            case Notice: {
                // Notice maps to the plain Notice section, while every other case maps to a
                // Search-prefixed section.
                type = OZFListSectionType.Notice;
            } break;
            case SiteQnA: {
                type = OZFListSectionType.SearchSiteQnA;
            } break;
            case FAQ: {
                type = OZFListSectionType.SearchFAQ;
            } break;
            case Report: {
                type = OZFListSectionType.SearchReport;
            } break;
            case CampCompass: {
                type = OZFListSectionType.SearchCampCompass;
            } break;
            case TravelInformation: {
                type = OZFListSectionType.SearchAllTravelInfo;
            } break;
            default: {
                Log.w(TAG, "getSearchSectionTypeByContentsType SKIP :: Unsupported ContentsType -> " + contentsType.name());
                // The early return keeps type definitely assigned on every path that reaches the
                // final return.
                return null;
            }
        }

        return type;
    }

}
