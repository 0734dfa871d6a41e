/*
 * Acts as the single registry through which callers get model objects, creating each one lazily on
 * first request and caching it for the manager's lifetime. Some fields hold a model's own
 * sharedInstance(); others hold an object from createInstance(), so repeated calls through the
 * manager return that same object instead of a fresh one. Most getters are synchronized on the
 * manager, which makes the null check and assignment atomic among them. Three lookup methods map
 * an OZFContentsType to a generic, list or comment model by calling the cached getters, so they
 * return the same objects as the direct getters. No shown method clears a cached field.
 */
package net.quanebex.lnwmobile.ozframework.common;

import android.util.Log;

import net.quanebex.lnwmobile.ozframework.constant.OZFContentsType;
import net.quanebex.lnwmobile.ozframework.model.OZFClientConfigureModel;
import net.quanebex.lnwmobile.ozframework.model.OZFClientSessionModel;
import net.quanebex.lnwmobile.ozframework.model.OZFContentsBlogCommentModel;
import net.quanebex.lnwmobile.ozframework.model.OZFContentsBlogModel;
import net.quanebex.lnwmobile.ozframework.model.OZFContentsBookmarkModel;
import net.quanebex.lnwmobile.ozframework.model.OZFContentsCampCompassCommentModel;
import net.quanebex.lnwmobile.ozframework.model.OZFContentsCampCompassModel;
import net.quanebex.lnwmobile.ozframework.model.OZFContentsCommentModel;
import net.quanebex.lnwmobile.ozframework.model.OZFContentsFAQModel;
import net.quanebex.lnwmobile.ozframework.model.OZFContentsGalleryModel;
import net.quanebex.lnwmobile.ozframework.model.OZFContentsListModel;
import net.quanebex.lnwmobile.ozframework.model.OZFContentsLocationModel;
import net.quanebex.lnwmobile.ozframework.model.OZFContentsMenuModel;
import net.quanebex.lnwmobile.ozframework.model.OZFContentsModel;
import net.quanebex.lnwmobile.ozframework.model.OZFContentsNoticeModel;
import net.quanebex.lnwmobile.ozframework.model.OZFContentsQnAModel;
import net.quanebex.lnwmobile.ozframework.model.OZFContentsReportCommentModel;
import net.quanebex.lnwmobile.ozframework.model.OZFContentsReportModel;
import net.quanebex.lnwmobile.ozframework.model.OZFContentsScheduleModel;
import net.quanebex.lnwmobile.ozframework.model.OZFContentsSearchListModel;
import net.quanebex.lnwmobile.ozframework.model.OZFContentsTicketModel;
import net.quanebex.lnwmobile.ozframework.model.OZFLNWEventModel;
import net.quanebex.lnwmobile.ozframework.model.OZFMapPlaceModel;
import net.quanebex.lnwmobile.ozframework.model.OZFNotificationModel;
import net.quanebex.lnwmobile.ozframework.model.OZFServerFileModel;
import net.quanebex.lnwmobile.ozframework.model.OZFSystemModel;
import net.quanebex.lnwmobile.ozframework.model.OZFTicketModel;
import net.quanebex.lnwmobile.ozframework.model.OZFUserInformationModel;
import net.quanebex.lnwmobile.ozframework.model.OZFWebImageModel;

public class OZFModelManager {
    private static final String TAG = OZFModelManager.class.getCanonicalName();
    /**
     * Created eagerly while the class initializes, so sharedInstance() needs no locking and always
     * returns this one object.
     */
    private static OZFModelManager ourInstance = new OZFModelManager();
    /**
     * Each model field stays null until its getter is first called; the getters are the only code
     * shown here that assigns them.
     */
    private OZFClientConfigureModel clientConfigureModel;

    // // ClientSession
    private OZFClientSessionModel clientSessionModel;

    // // Contents
    private OZFContentsBlogCommentModel contentsBlogCommentModel;
    private OZFContentsBlogModel        contentsBlogModel;
    private OZFContentsCampCompassCommentModel contentsCampCompassCommentModel;
    private OZFContentsCampCompassModel        contentsCampCompassModel;
    private OZFContentsFAQModel         contentsFAQModel;
    private OZFContentsGalleryModel     contentsGalleryModel;
    private OZFContentsLocationModel    contentsLocationModel;
    private OZFContentsMenuModel        contentsMenuModel;
    private OZFContentsNoticeModel      contentsNoticeModel;
    private OZFContentsQnAModel         contentsQnAModel;
    private OZFContentsReportCommentModel contentsReportCommentModel;
    private OZFContentsReportModel        contentsReportModel;

    // // Contents Search
    private OZFContentsSearchListModel contentsSearchListModel;

    // // System
    private OZFSystemModel systemModel;
    
    // // WebImage
    private OZFWebImageModel webImageModel;

    // // User Information
    private OZFUserInformationModel mUserInformationModel;

    // // Server File
    private OZFServerFileModel mServerFileModel;

    // // Notification
    private OZFNotificationModel mNotificationModel;

    private OZFTicketModel mTicketModel;

    private OZFContentsBookmarkModel contentsBookmarkModel;


    public static OZFModelManager sharedInstance() {
        return ourInstance;
    }

    /**
     * Wraps the configure model's own singleton; caching it here only saves repeated
     * sharedInstance() calls.
     */
    public synchronized OZFClientConfigureModel getClientConfigureModel() {
        if (clientConfigureModel == null) { clientConfigureModel = OZFClientConfigureModel.sharedInstance(); }
        return clientConfigureModel;
    }

    public synchronized OZFClientSessionModel getClientSessionModel() {
        if (clientSessionModel == null) { clientSessionModel = OZFClientSessionModel.sharedInstance(); }
        return clientSessionModel;
    }

    /**
     * createInstance() is called at most once per field, because later calls find the cached
     * object; every caller therefore shares one blog comment model.
     */
    public synchronized OZFContentsBlogCommentModel getContentsBlogCommentModel() {
        if (contentsBlogCommentModel == null) { contentsBlogCommentModel = OZFContentsBlogCommentModel.createInstance(); }
        return contentsBlogCommentModel;
    }

    public synchronized OZFContentsBlogModel getContentsBlogModel() {
        // This is the object returned for TravelInformation by both the generic and the list
        // lookup.
        if (contentsBlogModel == null) { contentsBlogModel = OZFContentsBlogModel.createInstance(); }
        return contentsBlogModel;
    }

    public synchronized OZFContentsCampCompassCommentModel getContentsCampCompassCommentModel() {
        // Cached separately from the report and blog comment models; the comment lookup returns it
        // for CampCompass.
        if (contentsCampCompassCommentModel == null) { contentsCampCompassCommentModel = OZFContentsCampCompassCommentModel.createInstance(); }
        return contentsCampCompassCommentModel;
    }

    public synchronized OZFContentsCampCompassModel getContentsCampCompassModel() {
        if (contentsCampCompassModel == null) { contentsCampCompassModel = OZFContentsCampCompassModel.createInstance(); }
        return contentsCampCompassModel;
    }


    public synchronized OZFContentsFAQModel getContentsFAQModel() {
        if (contentsFAQModel == null) { contentsFAQModel = OZFContentsFAQModel.createInstance(); }
        return contentsFAQModel;
    }

    public synchronized OZFContentsGalleryModel getContentsGalleryModel() {
        // Only the list lookup returns this model, for the ImageGallery type.
        if (contentsGalleryModel == null) { contentsGalleryModel = OZFContentsGalleryModel.createInstance(); }
        return contentsGalleryModel;
    }
    public synchronized OZFContentsLocationModel getContentsLocationModel() {
        if (contentsLocationModel == null) { contentsLocationModel = OZFContentsLocationModel.createInstance(); }
        return contentsLocationModel;
    }

    /**
     * Caches the same sharedInstance() call that OZFContentsHelper stores in its static field when
     * it reads permissions.
     */
    public synchronized OZFContentsMenuModel getContentsMenuModel() {
        if (contentsMenuModel == null) { contentsMenuModel = OZFContentsMenuModel.sharedInstance(); }
        return contentsMenuModel;
    }

    public synchronized OZFContentsNoticeModel getContentsNoticeModel() {
        if (contentsNoticeModel == null) { contentsNoticeModel = OZFContentsNoticeModel.createInstance(); }
        return contentsNoticeModel;
    }

    public synchronized OZFContentsQnAModel getContentsQnAModel() {
        if (contentsQnAModel == null) { contentsQnAModel = OZFContentsQnAModel.createInstance(); }
        return contentsQnAModel;
    }

    public synchronized OZFContentsReportModel getContentsReportModel() {
        // Reached directly or through the three Report cases of the lookup methods, and all of
        // them share this one object.
        if (contentsReportModel == null) { contentsReportModel = OZFContentsReportModel.createInstance(); }
        return contentsReportModel;
    }

    public synchronized OZFContentsReportCommentModel getContentsReportCommentModel() {
        if (contentsReportCommentModel == null) { contentsReportCommentModel = OZFContentsReportCommentModel.createInstance(); }
        return contentsReportCommentModel;
    }

    public synchronized OZFContentsSearchListModel getContentsSearchListModel() {
        // The search list model is not reachable through any type lookup, only through this
        // getter.
        if (contentsSearchListModel == null) { contentsSearchListModel = OZFContentsSearchListModel.createInstance(); }
        return contentsSearchListModel;
    }

    public synchronized OZFSystemModel getSystemModel() {
        if (systemModel == null) { systemModel = OZFSystemModel.sharedInstance(); }
        return systemModel;
    }
    
    public synchronized OZFWebImageModel getWebImageModel() {
    	if (webImageModel == null) { webImageModel = OZFWebImageModel.sharedInstance(); }
    	return webImageModel;
    }

    /**
     * Like the other sharedInstance-backed getters, this only caches the model's own singleton
     * accessor.
     */
    public synchronized OZFUserInformationModel getUserInformationModel() {
        if (mUserInformationModel == null) { mUserInformationModel = OZFUserInformationModel.sharedInstance(); }
        return mUserInformationModel;
    }

    public synchronized OZFServerFileModel getServerFileModel() {
        if (mServerFileModel == null) { mServerFileModel = OZFServerFileModel.sharedInstance(); }
        return mServerFileModel;
    }

    /**
     * Unlike most getters here, this one and getTicketModel are not declared synchronized, so they
     * do not take the manager's lock.
     */
    public OZFNotificationModel getNotificationModel() {
        if (mNotificationModel == null) { mNotificationModel = OZFNotificationModel.sharedInstance(); }
        return mNotificationModel;
    }

    /**
     * OZFTicketModel is a different class from the OZFContentsTicketModel that the list lookup
     * returns for the Ticket type.
     */
    public OZFTicketModel getTicketModel() {
        if (mTicketModel == null) { mTicketModel = OZFTicketModel.sharedInstance(); }
        return mTicketModel;
    }

    /**
     * Covers the six types whose models are OZFContentsModel; any other type, such as
     * ImageGallery, logs a warning and returns null, so callers must check the result.
     */
    public OZFContentsModel getContentsModelByContentsType(OZFContentsType contentsType) {
        OZFContentsModel contentsModel = null;
        // A null contentsType throws NullPointerException at this switch before the default case
        // can log anything.
        switch (contentsType) {
            case Notice: {
                contentsModel = getContentsNoticeModel();
            } break;
            case SiteQnA: {
                contentsModel = getContentsQnAModel();
            } break;
            case FAQ: {
                contentsModel = getContentsFAQModel();
            } break;
            case Report: {
                contentsModel = getContentsReportModel();
            } break;
            case CampCompass: {
                contentsModel = getContentsCampCompassModel();
            } break;
            case TravelInformation: {
                // TravelInformation is backed by the blog model, matching the class name
                // OZFContentsHelper reports for that type.
                contentsModel = getContentsBlogModel();
            } break;
            default: {
                Log.w(TAG, "Not Supported ContentsType " + contentsType.name());
            } break;
        }
        return contentsModel;
    }

    /**
     * Handles the same six types as the generic lookup plus ImageGallery, MyBookmark, MySchedule
     * and Ticket, returning null with a warning for anything else.
     */
    public OZFContentsListModel getContentsListModelByContentsType(OZFContentsType contentsType) {
        OZFContentsListModel contentsModel = null;
        switch (contentsType) {
            case Notice: {
                contentsModel = getContentsNoticeModel();
            } break;
            case SiteQnA: {
                contentsModel = getContentsQnAModel();
            } break;
            case FAQ: {
                contentsModel = getContentsFAQModel();
            } break;
            case Report: {
                contentsModel = getContentsReportModel();
            } break;
            case CampCompass: {
                contentsModel = getContentsCampCompassModel();
            } break;
            case TravelInformation: {
                contentsModel = getContentsBlogModel();
            } break;
            case ImageGallery: {
                contentsModel = getContentsGalleryModel();
            } break;
            case MyBookmark: {
                // The bookmark, schedule and ticket getters are declared further down but follow
                // the same synchronized lazy pattern.
                contentsModel = getContentsBookmarkModel();
            } break;
            case MySchedule: {
                contentsModel = getContentsScheduleModel();
            } break;
            case Ticket: {
                contentsModel = getContentsTicketModel();
            } break;
            default: {
                Log.w(TAG, "Not Supported ContentsType " + contentsType.name());
            } break;
        }
        return contentsModel;
    }

    /**
     * Only Report, CampCompass and TravelInformation have comment models; any other type returns
     * null after a warning, so comment features must check for null.
     */
    public OZFContentsCommentModel getCommentModelByContentsType(OZFContentsType contentsType) {
        OZFContentsCommentModel contentsModel = null;
        switch (contentsType) {
            case Report: {

                contentsModel = getContentsReportCommentModel();
            } break;
            case CampCompass: {
                contentsModel = getContentsCampCompassCommentModel();
            } break;
            case TravelInformation: {
                contentsModel = getContentsBlogCommentModel();
            } break;
            default: {
                Log.w(TAG, "Not Supported ContentsType " + contentsType.name());
            } break;
        }
        return contentsModel;
    }

    /**
     * Lazily creates the bookmark model on first use, and the MyBookmark list case returns this
     * cached object.
     */
    public synchronized OZFContentsBookmarkModel getContentsBookmarkModel() {
        if (contentsBookmarkModel == null) { contentsBookmarkModel = OZFContentsBookmarkModel.createInstance(); }
        return contentsBookmarkModel;
    }
    /**
     * The private constructor keeps ourInstance the only manager, so every cached model is shared
     * process-wide.
     */
    private OZFModelManager() {
    }

    private OZFMapPlaceModel mMapPlaceModel;
    /**
     * The map place model wraps a sharedInstance() and is not reachable through any type lookup.
     */
    public synchronized OZFMapPlaceModel getMapPlaceModel() {
        if (mMapPlaceModel == null) { mMapPlaceModel = OZFMapPlaceModel.sharedInstance(); }
        return mMapPlaceModel;
    }

    private OZFLNWEventModel mLNWEventModel;
    /**
     * The event model comes from createInstance(), so this cached object is the single one handed
     * out through the manager.
     */
    public synchronized OZFLNWEventModel getLNWEventModel() {
        if (mLNWEventModel == null) { mLNWEventModel = OZFLNWEventModel.createInstance(); }
        return mLNWEventModel;
    }

    private OZFContentsScheduleModel mContentsScheduleModel;
    /**
     * The MySchedule case of the list lookup returns this cached schedule model.
     */
    public synchronized OZFContentsScheduleModel getContentsScheduleModel() {
        if (mContentsScheduleModel == null) { mContentsScheduleModel = OZFContentsScheduleModel.createInstance(); }
        return mContentsScheduleModel;
    }

    private OZFContentsTicketModel mContentsTicketModel;
    /**
     * The Ticket case of the list lookup returns this model, not the OZFTicketModel from
     * getTicketModel.
     */
    public synchronized OZFContentsTicketModel getContentsTicketModel() {
        if (mContentsTicketModel == null) { mContentsTicketModel = OZFContentsTicketModel.createInstance(); }
        return mContentsTicketModel;
    }
}
