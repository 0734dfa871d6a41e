/*
 * Backs the post editor for a new post or a reply. Each instance binds to the contents model for
 * its element's contents type and stays registered as that model's delegate until destroyInstance.
 * Posting, editor XML loading and reply base data all go through that model. The matching
 * callbacks forward an error code to the screen delegate only when the reporting model is the
 * bound one. Separate methods send notifications: new posts on one board type send a push, and
 * replies on two board types send a ticket and then a push to the original writer. Restaurant
 * place lookups use the shared map place model.
 */
package net.quanebex.lnwmobile.ozframework.viewmodel;

import android.util.Log;

import net.quanebex.lnwmobile.ozframework.common.OZFModelManager;
import net.quanebex.lnwmobile.ozframework.common.OZFUtils;
import net.quanebex.lnwmobile.ozframework.constant.OZFContentsType;
import net.quanebex.lnwmobile.ozframework.constant.OZFListSectionType;
import net.quanebex.lnwmobile.ozframework.constant.OZFModelErrorType;
import net.quanebex.lnwmobile.ozframework.data.OZFClipboardContentData;
import net.quanebex.lnwmobile.ozframework.data.OZFContentsElementData;
import net.quanebex.lnwmobile.ozframework.data.OZFContentsMenuData;
import net.quanebex.lnwmobile.ozframework.data.OZFMapPlaceData;
import net.quanebex.lnwmobile.ozframework.model.OZFClientSessionModel;
import net.quanebex.lnwmobile.ozframework.model.OZFContentsMenuModel;
import net.quanebex.lnwmobile.ozframework.model.OZFContentsModel;
import net.quanebex.lnwmobile.ozframework.model.OZFContentsModelDelegate;
import net.quanebex.lnwmobile.ozframework.model.OZFListModel;
import net.quanebex.lnwmobile.ozframework.model.OZFMapPlaceModel;
import net.quanebex.lnwmobile.ozframework.model.OZFNotificationModel;
import net.quanebex.lnwmobile.ozframework.model.OZFSystemModel;
import net.quanebex.lnwmobile.ozframework.model.OZFTicketModel;

import org.json.JSONException;
import org.json.JSONObject;

public class OZFContentsWriteViewModel extends OZFContentsEditorViewModel implements OZFContentsModelDelegate
{
	private static final String TAG = OZFContentsWriteViewModel.class.getName();

	private OZFContentsModel mContentsModel;
	 private static final OZFTicketModel mTicketModel;
	 private static final OZFNotificationModel mNotificationModel;
	 private static final OZFContentsMenuModel mContentsMenuModel;
	 private static final OZFSystemModel mSystemModel;
	 private static final OZFClientSessionModel mClientSession;
	 private static final OZFMapPlaceModel mMapPlaceModel;

	/**
	 * 0 means no parent. Only the reply factory sets it, and requestReplyBaseData reads it.
	 */
	private int mParentContentSeq = 0;


	private final OZFContentsElementData	mContentsElementData;

	static {
		mTicketModel = OZFModelManager.sharedInstance().getTicketModel();
		mNotificationModel = OZFModelManager.sharedInstance().getNotificationModel();
		mContentsMenuModel = OZFModelManager.sharedInstance().getContentsMenuModel();
		mSystemModel = OZFModelManager.sharedInstance().getSystemModel();
		mClientSession = OZFModelManager.sharedInstance().getClientSessionModel();
		mMapPlaceModel = OZFModelManager.sharedInstance().getMapPlaceModel();
	}

	private OZFContentsWriteViewModel(OZFContentsElementData contentsElementData) {
		mContentsElementData = contentsElementData;

		// Registering here means each instance must call destroyInstance to unregister. A null
		// model for the type throws NullPointerException.
		mContentsModel = OZFModelManager.sharedInstance().getContentsModelByContentsType(mContentsElementData.mContentsType);
		mContentsModel.addDelegate(this);
	}
	
	private OZFContentsWriteViewModel(OZFContentsElementData contentsElementData, int parentContentSeq) {
		mContentsElementData = contentsElementData;
		mParentContentSeq = parentContentSeq;
		
		// Same binding and registration as the single-argument constructor.
		mContentsModel = OZFModelManager.sharedInstance().getContentsModelByContentsType(mContentsElementData.mContentsType);
		mContentsModel.addDelegate(this);
	}

	public static OZFContentsWriteViewModel createInstanceWithContentsElementData(OZFContentsElementData contentsElementData) {
		OZFContentsWriteViewModel viewModel = new OZFContentsWriteViewModel(contentsElementData);
		return viewModel;
	}
	
	public static OZFContentsWriteViewModel createInstanceWithContentsElementDataParentContentSeq(OZFContentsElementData contentsElementData, int parentContentSeq) {
		OZFContentsWriteViewModel viewModel = new OZFContentsWriteViewModel(contentsElementData, parentContentSeq);
		return viewModel;
	}

	@Override
	public void destroyInstance() {
		super.destroyInstance();
		
		// Unregistering and clearing the screen delegate means a late model result is no longer
		// forwarded to a closed screen.
		mContentsModel.removeDelegate(this);
		setDelegate(null);
	}

	@Override
	public String getBoardID() {

		// The board ID is the raw string value of the bound model's contents type.
		return mContentsModel.getContentsType().getValue();
	}

	@Override
	public void contentsModelDidReceiveDataWithErrorType( OZFContentsModel contentsModel, OZFModelErrorType errorType ){
		
	}
	@Override
	public void contentsModelDidReceivePostingContentDataWithErrorType( OZFContentsModel contentsModel, OZFModelErrorType errorType ){
		// The model may have other delegates, and results from any other model instance are
		// ignored; only the bound model's posting result reaches the screen.
		if (contentsModel != mContentsModel) return;

		if (getDelegate() != null) {
			getDelegate().didUpdateViewModelWithErrorCode(this, getErrorCodeByModelErrorType(errorType));
		}
	}

	@Override
	public void contentsModelDidReceiveEditorXMLWithErrorType( OZFContentsModel contentsModel, OZFModelErrorType errorType ){
		// Same identity filter for editor XML results, which requestReplyBaseData triggers.
		if (contentsModel != mContentsModel) return;

		if (getDelegate() != null) {
			getDelegate().didUpdateViewModelWithErrorCode(this, getErrorCodeByModelErrorType(errorType));
		}
	}
	
	@Override
	public void contentsModelDidReceiveDeleteWithErrorType( OZFContentsModel contentsModel, OZFModelErrorType errorType ){
		
	}

	@Override
	public void listModelDidReceiveDataOfSectionTypeWithErrorType(
			OZFListModel listModel, OZFListSectionType sectionType,
			OZFModelErrorType modelErrorType) {

	}
	

	@Override
	public String getSubject() {
		// Subject and XML come from the model's editor state, filled when editor XML loads.
		return mContentsModel.getEditorSubject();
	}

	@Override
	public String getContentXML() {

		return mContentsModel.getEditorXML();
	}

	@Override
	public int getLastPostingSeq() {
		// Reads the seq the model stored for the latest post, once the posting callback has fired.
		return mContentsModel.getPostingContentSeq();
	}
	
	@Override
    public OZFMapPlaceData[] getRestaurantPlaceData() {
        return mMapPlaceModel.getRestaurantPlaceData();
    }
	
	@Override
    public void requestRestaurantPlaceFromCoordinates(String[] coordinates) {
        // The static map API key is taken from the menu model and passed with the coordinates.
        mMapPlaceModel.requestRestaurantPlaceFromCoordinateswithAPIURL(coordinates, mContentsMenuModel.getGoogleStaticmapAPIKey());
    }
	
	public void requestWriteWithCountryCodeLanguageCodeIsHiddenSubjectEditorXML(String countryCode,
		                                                                        String languageCode,
		                                                                        boolean isHidden,
		                                                                        String subject,
		                                                                        String editorXML,
		                                                                        String[] tags) {
		 // The result arrives in contentsModelDidReceivePostingContentDataWithErrorType.
		 mContentsModel.requestPostingContentWithCountryCodeLanguageCodeIsHiddenSubjectEditorXMLTags
		    (countryCode, languageCode, isHidden, subject, editorXML, tags);
	}
	
	
	public void requestNotificationWriteContentWithContentSeqSubject(int contentSeq, String postSubject){
		
		if (mContentsElementData.mContentsType != OZFContentsType.CampCompass ) {  // CampCompass 게시판만 Push를 날린다.
			return;
		}
		
		// Fallback title used when there is no menu entry; otherwise the menu title in the system
		// language is used.
		String boardTitle = "LookAndWalk";

		OZFContentsMenuData menuData = mContentsMenuModel.getMenuDataByContentsTypeAndWriterID(mContentsElementData.mContentsType, mContentsElementData.mWriterID);
		if ( menuData != null) {
			boardTitle = menuData.getTitleOfLanguage( mSystemModel.getSystemLanguageCode() );
		}
		
		JSONObject data = new JSONObject();
		
		try {
			
			data.put("board_title", boardTitle);
			data.put("post_subject", postSubject);
			
			// The contents type value is parsed as a base-10 int and joined with the seq. For
			// example, value "07" and seq 42 give "7||42". A non-numeric value throws
			// NumberFormatException, which the JSONException handler does not catch.
			String contentsTypeString =  Integer.parseInt(mContentsElementData.mContentsType.getValue(), 10) + "||" + contentSeq;

			mNotificationModel.requestSendWithReceiverNicknameInfoCodeDataCodeValue("", 
																					"msg_push_new_post", 
																					data.toString(), 
																					"CB1", 
																					contentsTypeString);
			
		} catch (JSONException exception) {
			exception.printStackTrace();
		}
	}
	
	
	public void requestNotificationReplyContentWithContentSeqSubject(final int contentSeq, String postSubject){

		// Only SiteQnA and Report replies notify anyone; other types return at once.
		if ( mContentsElementData.mContentsType != OZFContentsType.SiteQnA &&
				mContentsElementData.mContentsType != OZFContentsType.Report ) { 
			return;
		}

		// The nickname comes from the model's editor state. equals throws NullPointerException if
		// the model holds none.
		String writerNickName = mContentsModel.getEditorNickname();
        
        if( writerNickName.equals( mClientSession.getNickname() ) ) {
        	return;  // 내가 쓴 글에 대한 reply라면, 자신에게 push를 날리지 않는다.
        }
        
		String boardTitle = "LookAndWalk";

		OZFContentsMenuData menuData = mContentsMenuModel.getMenuDataByContentsTypeAndWriterID(mContentsElementData.mContentsType, mContentsElementData.mWriterID);
		if ( menuData != null) {
			boardTitle = menuData.getTitleOfLanguage( mSystemModel.getSystemLanguageCode() );
		}
		
		// 원본 작성자에게 ticket 전송
		
		try {
			
			// The link points at contentSeq on the bound model's type and is converted before it
			// goes into the ticket.
			OZFClipboardContentData clipboardContentData = OZFClipboardContentData.createInstanceByContentsTypeContentSeq(mContentsModel.getContentsType(), contentSeq);
			
			JSONObject ticketMsgInfo = new JSONObject();
			ticketMsgInfo.put("board_title", boardTitle);
			ticketMsgInfo.put("url", OZFUtils.convertLinkTag(clipboardContentData.getURL()));
			
			// The ticket is sent before the push is built, so it goes out even if building the
			// push later fails.
			mTicketModel.requestSendWithReceiverNicknameInfoCodeData(writerNickName,"noti_reply_message", ticketMsgInfo.toString() );
			
			JSONObject data = new JSONObject();
		
			data.put("board_title", boardTitle);

			String contentsTypeString =  Integer.parseInt(mContentsElementData.mContentsType.getValue(), 10) + "||" + contentSeq;

			// Report uses BB1 and SiteQnA uses BB3.
			String codeinfo = "BB1";

			if (mContentsElementData.mContentsType == OZFContentsType.SiteQnA) {
				codeinfo = "BB3";
			}

			// Unlike the new-post push, the reply push data carries only board_title.
			mNotificationModel.requestSendWithReceiverNicknameInfoCodeDataCodeValue(
					writerNickName, 
					"msg_push_reply_post", 
					data.toString(), 
					codeinfo, 
					contentsTypeString);
			
	        Log.d(TAG, "Send Original Writer User To " + writerNickName );
	        
			
		} catch (JSONException exception) {
			exception.printStackTrace();
		}
	}

	public void requestReplyBaseData() {
		// For instances made by the single-argument factory this requests seq 0.
		mContentsModel.requestReplyEditorXMLOfContentSeq(mParentContentSeq);
	}
	
}
