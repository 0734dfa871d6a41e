/*
 * Shows one schedule entry in a WebView under a header panel holding the subject, date range and
 * shared users, and slides that header away as the page scrolls. onCreateView reads the arguments,
 * builds the view model, registers a broadcast receiver, wires up the WebView and calls refresh.
 * refresh starts a ReadRequest, and the view model reports back through its delegate. On success,
 * updateView fills the header and loads an asset HTML template with the rewritten content. Only
 * one request is tracked at a time, in mLastRequest, and read and delete requests check or cancel
 * it before starting. Floating-button states go out by broadcast, and the font size is a shared
 * global pushed to the page's changeFont script.
 */
package net.quanebex.lnwmobile.fragment;

import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.quanebex.lnwmobile.MainActivity;
import net.quanebex.lnwmobile.R;
import net.quanebex.lnwmobile.common.DateUtil;
import net.quanebex.lnwmobile.common.Global;
import net.quanebex.lnwmobile.common.LangUtil;
import net.quanebex.lnwmobile.common.NetworkRequest;
import net.quanebex.lnwmobile.common.OZFrameworkUtil;
import net.quanebex.lnwmobile.common.Popup;
import net.quanebex.lnwmobile.dialog.PromptDialog;
import net.quanebex.lnwmobile.lnwmobileApplication;
import net.quanebex.lnwmobile.ozframework.common.OZFModelManager;
import net.quanebex.lnwmobile.ozframework.constant.OZFViewModelErrorCode;
import net.quanebex.lnwmobile.ozframework.data.OZFContentsElementData;
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFContentsScheduleReadViewModel;
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFViewModel;
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFViewModelDelegate;
import net.quanebex.lnwmobile.widget.ObservableWebView;

public class ContentsScheduleReadFragment extends ContentsActionFragment{
	private static final String TAG = ContentsScheduleReadFragment.class.getSimpleName();
	
    //View
    private View mLayout;
    private View mLayoutLoading;
    /**
     * Header panel whose vertical scroll offset runs from 0 (fully shown) to its own height (fully
     * hidden). Its height also sets the HTML body's top padding.
     */
    private ViewGroup mLayoutReadInformation;
    private TextView mTvSubject;
    private ImageView mIvBack;
    private TextView mTvDate;
    private ObservableWebView mWvContents;
    /**
     * Content after parseLnWContent, kept for the second posted runnable in updateView. It is null
     * when the view model returned null, and then an empty string goes into the template.
     */
    private String mContent;
    private TextView mTvShareduser;
    
    private int mPostSeq;
    private OZFContentsElementData mContentsElementData;
    
    /**
     * Created in onCreateView and destroyed and nulled in onDestroy. Request delegates compare
     * callbacks against this exact instance.
     */
    private OZFContentsScheduleReadViewModel ozfContentsScheduleReadViewModel = null;
    private int mFromContents;
    /**
     * The one header slide animation in flight. It is cancelled before a new one starts and on
     * every scroll step, so an animation and a finger drag never move the header at the same time.
     */
    private ValueAnimator mReadInformationAnimation = null;
    /**
     * Most recent request started. It is used to skip duplicate requests, to cancel the previous
     * one and to cancel on destroy.
     */
    private NetworkRequest mLastRequest;

    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// The arguments must carry a non-null contentsElementData, because the log line below
    	// dereferences it.
    	Bundle args = getArguments();
        mContentsElementData = (OZFContentsElementData)args.getSerializable("contentsElementData");
        mPostSeq = args.getInt("postSeq");
        mFromContents = args.getInt("from", 0);
        OZFContentsElementData listContentsElementData = (OZFContentsElementData)args.getSerializable("listContentsElementData");
        
        Log.e("!!", "[ContentsScheduleReadFragment] mContentsElementData :: "+mContentsElementData.mContentsType);
        Log.e("!!", "[ContentsScheduleReadFragment] mPostSeq :: "+mPostSeq);
        
        // The view model must exist before refresh runs, since the requests and updateView both
        // read it.
        ozfContentsScheduleReadViewModel = OZFContentsScheduleReadViewModel.createInstanceWithContentsElementDataAndScheduleSeq(mContentsElementData, mPostSeq);
        ozfContentsScheduleReadViewModel.setListContentsElementData(listContentsElementData);
        
        // Init broadcast receiver
        // Register broadcast receiver
        IntentFilter filter = new IntentFilter();
        // Registered on the activity here and unregistered in onDestroy, so each fragment instance
        // registers exactly once.
        filter.addAction(Global.Broadcast.side_plus_action);
        filter.addAction(Global.Broadcast.side_minus_action);
        filter.addAction(Global.Broadcast.comment_on_updated);
        filter.addAction(Global.Broadcast.content_on_updated);
        filter.addAction(Global.Broadcast.activation_on_updated);
        filter.addAction(Global.Broadcast.content_delete);
        filter.addAction(Global.Broadcast.content_bookmark);
        filter.addAction(Global.Broadcast.content_share);
        filter.addAction(Global.Broadcast.content_sync_comment_count);
        getActivity().registerReceiver(mReceiver, filter);
        
        /*
         * View create
         */
        mLayout = inflater.inflate(R.layout.fragment_contents_schedule_read, container, false);
        mLayoutReadInformation = (ViewGroup)mLayout.findViewById(R.id.ll_read_information);
        mTvSubject = (TextView)mLayout.findViewById(R.id.tv_subject);
        mIvBack = (ImageView)mLayout.findViewById(R.id.iv_back);
        mTvDate = (TextView)mLayout.findViewById(R.id.tv_date);
        mWvContents = (ObservableWebView)mLayout.findViewById(R.id.wv_contents);
        mLayoutLoading = mLayout.findViewById(R.id.layout_loading);
        mTvShareduser = (TextView)mLayout.findViewById(R.id.tv_shareduser);
        
        // Consuming every touch on the root keeps taps from falling through to views behind this
        // fragment.
        mLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
        
        mIvBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The back icon does not navigate by itself. It only broadcasts contents_back for
				// whatever receiver handles navigation.
				Intent intent = new Intent(Global.Broadcast.contents_back);
				getActivity().sendBroadcast(intent);
			}
		});
        // Page alert, confirm and prompt calls are routed to app popups. Each returns true, so the
        // WebView waits for the JsResult to be confirmed or cancelled from the listener instead of
        // showing its own dialog.
        mWvContents.setWebChromeClient(new WebChromeClient() {
        	@Override
        	public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        		Popup.show(Popup.Catalog.PopupCustomMessage, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();
					}
				}, new String[]{ message });
        		return true;
        	}
        	@Override
        	public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        		Popup.show(Popup.Catalog.PopupCustomConfirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Any button other than the positive one cancels the confirm, including
						// the negative button.
						if (which==DialogInterface.BUTTON_POSITIVE) result.confirm();
						else result.cancel();
					}
				}, new String[]{ message });
        		return true;
        	}
        	@Override
        	public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
        	    Popup.showConfirm(message, defaultValue, new PromptDialog.OnPromptListener() {
					@Override
					public void onSubmit(String input) {
						result.confirm(input);
					}
					@Override
					public void onCancel() {
						result.cancel();
					}
				});
        		return true;
        	}
        });
        
        // Moves the header by the same delta as the page and clamps it to 0..height. Example with
        // header height 120 and offset 30: page top going from 100 to 150 gives diff 50 and offset
        // 80. A further 60 gives 140, clamped to 120, so the header is fully hidden. Scrolling
        // back up lowers the offset again.
        mWvContents.setOnScrollChangedCallback(new ObservableWebView.OnScrollChangedCallback() {
        	// Last page top seen. It starts at 0 for each new callback instance.
        	private int beforeTop = 0;
			@Override
        	@SuppressWarnings("deprecation")
        	public void onScroll(int l, int t) {
        		int diff = t - beforeTop;
        		if (mReadInformationAnimation!=null) mReadInformationAnimation.cancel();
        		int y = mLayoutReadInformation.getScrollY() + diff;
        		if (y > mLayoutReadInformation.getHeight()) y = mLayoutReadInformation.getHeight();
        		else if (y < 0) y = 0;
        		mLayoutReadInformation.scrollTo(0, y);
        		beforeTop = t;
        	}
        });
        mWvContents.setOnScrollStoppedListener(new ObservableWebView.OnScrollStoppedListener() {
			@Override
			public void onScrollStopped() {
				Log.d(TAG, "onScrollStopped " + mLayoutReadInformation.getScrollY());
				// Snaps at 80% of the header height. With a height of 100, an offset above 80
				// hides the header, while 80 or less shows it again.
				int threshold = (mLayoutReadInformation.getHeight()*80)/100;
				if (mLayoutReadInformation.getScrollY() > threshold) hideReadInformation();
				else showReadInformation();
			}
		});
        // Starts the web view's scroller task when the finger lifts. Returning false leaves the
        // touch to the WebView's own scrolling.
        mWvContents.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction()==MotionEvent.ACTION_UP) {
					mWvContents.startScrollerTask();
				}
				return false;
			}
		});
        // JavaScript is needed for the template scripts, the changeFont calls and the bridge
        // below.
        mWvContents.getSettings().setJavaScriptEnabled(true);
        // Exposed to page scripts as window.android, so the page can call onImageClickListener.
        mWvContents.addJavascriptInterface(new AndroidBridge(), "android");
		// Called last so every view field is assigned before showIndicator and updateView post
		// work that touches them.
		refresh();
		return mLayout;	
	}
    
    private class AndroidBridge {
    	@JavascriptInterface
    	public void onImageClickListener(String url) {
    		Intent intent = new Intent(Global.Broadcast.move);
    		intent.putExtra("serial", MainActivity.MOVE_IMAGEVIEW);
    		intent.putExtra("url", url);
			getActivity().sendBroadcast(intent);    		
        }
    }
    
    /**
     * Order matters: unregister first, then cancel the request so no callback arrives later, then
     * destroy the view model, then reset the floating buttons. Share, bookmark, reply, comment and
     * modify are sent as 0; delete and write are not included.
     */
    @Override
	public void onDestroy() {
		super.onDestroy();
		
		// UnRegister broadcast receiver
		getActivity().unregisterReceiver(mReceiver);

		if (mLastRequest!=null) mLastRequest.cancel();
		
		if (ozfContentsScheduleReadViewModel!=null)
			ozfContentsScheduleReadViewModel.destroyInstance();
		ozfContentsScheduleReadViewModel = null;
		// Locks the same activity monitor as updateGlobalButtonState, so the two button broadcasts
		// cannot interleave.
		synchronized (getActivity()) {
			Intent intent = new Intent(Global.Broadcast.contents_floating_button_update);
			intent.putExtra("share", 0);
			intent.putExtra("bookmark", 0);
			intent.putExtra("reply", 0);
			intent.putExtra("comment", 0);
			intent.putExtra("modify", 0);
			getActivity().sendBroadcast(intent);
		}
	}
	
	@Override
	public void refresh() {
		requestRead();
	}

	/**
	 * Republishes button states every time this fragment becomes the active one.
	 */
	@Override
	public void onActive() {
		super.onActive();
		updateGlobalButtonState();
	}
	
	@Override
	public boolean back() {
		return false;
	}
	
	/**
	 * Animates the header offset from its current value to 0 over 300 ms, decelerating.
	 */
	@SuppressWarnings("deprecation")
	private void showReadInformation() {
		if (mReadInformationAnimation!=null) mReadInformationAnimation.cancel();
		mReadInformationAnimation = ValueAnimator.ofInt(mLayoutReadInformation.getScrollY(), 0);
        mReadInformationAnimation.setInterpolator(new DecelerateInterpolator());
        mReadInformationAnimation.setDuration(300);
        mReadInformationAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				Integer value = (Integer) animation.getAnimatedValue();
				mLayoutReadInformation.scrollTo(0, value);
			}
		});
		mReadInformationAnimation.start();
	}
	
	/**
	 * Animates the header offset to its full height over 300 ms with ValueAnimator's default
	 * interpolator.
	 */
	@SuppressWarnings("deprecation")
	private void hideReadInformation() {
		if (mReadInformationAnimation!=null) mReadInformationAnimation.cancel();
		mReadInformationAnimation = ValueAnimator.ofInt(mLayoutReadInformation.getScrollY(), mLayoutReadInformation.getHeight());
		mReadInformationAnimation.setDuration(300);
		mReadInformationAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				Integer value = (Integer) animation.getAnimatedValue();
				mLayoutReadInformation.scrollTo(0, value);
			}
		});
		mReadInformationAnimation.start();
	}
	
	/**
	 * May be called from a request callback off the main thread, hence the post. Views are filled
	 * first, and the template load runs in a second post queued behind the about:blank load.
	 */
	public void updateView() {
		Log.e("!!!", "[requestRead] updateView");
		// UI update always on main thread
		mLayout.post(new Runnable() {
			@Override
			public void run() {
				// The fragment may have been detached before the runnable runs. A null activity
				// means nothing is updated.
				if (getActivity()==null) return;
				
				Intent intent = new Intent(Global.Broadcast.content_setdata);
				getActivity().sendBroadcast(intent);
				
				mTvSubject.setText(Html.fromHtml(ozfContentsScheduleReadViewModel.getSubject()));
				mTvDate.setText(DateUtil.getScheduleDateFormat(ozfContentsScheduleReadViewModel.getStartDate())
						+" ~ "+DateUtil.getScheduleDateFormat(ozfContentsScheduleReadViewModel.getEndDate()));
				
				// Names are joined with ", " and the trailing two characters dropped. Example:
				// names A and B build "A, B, ", which is cut to "A, B" and prefixed. A count of 0
				// shows the empty-shared message instead.
				int sharedUserCnt = ozfContentsScheduleReadViewModel.getSharedUserDataCount();
				String sharedUserInfo = ""; 
				if(sharedUserCnt>0) {
					String sharedUserNames = "";
					for (int i = 0; i < sharedUserCnt; i++) {
						sharedUserNames = sharedUserNames+ozfContentsScheduleReadViewModel.getSharedUserNickNameOfIndex(i)+", ";
					}
					sharedUserInfo = getResources().getString(R.string.MessagePrefixSharedUser) +
							sharedUserNames.substring(0, sharedUserNames.length() - 2);
				}
				else {
					sharedUserInfo = getResources().getString(R.string.MessageEmptySharedUser);
				}
				
				mTvShareduser.setText(sharedUserInfo);
				
				Log.e("!!!", "mTvDate :: "+mTvDate.getText());
				
				String content = ozfContentsScheduleReadViewModel.getContent();
				Log.e("!!!", "html :: "+content);
				// Only non-empty content is rewritten; null and empty content pass through
				// unchanged.
				if (content!=null && !content.isEmpty()) content = parseLnWContent(content);
				mContent = content;

				// Force stop web view
				mWvContents.stopLoading();
				mWvContents.setBackgroundColor(getResources().getColor(R.color.none_bg));
				mWvContents.loadUrl("about:blank");
				mLayoutReadInformation.invalidate();
				mLayout.post(new Runnable() {
					@Override
					public void run() {
						if (getActivity()==null) return;
						
						String template = null;
						try {
							// readLine drops line endings, so the template is joined into a single
							// line.
							InputStream inputStream = getActivity().getAssets().open("ContentsRead.html");
                            StringBuilder buf = new StringBuilder();
                            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
                            String str;
                            while ((str=in.readLine()) != null) buf.append(str);
                            in.close();
                            template = buf.toString();
                        } catch (IOException e) {
							e.printStackTrace();
						}
						// On a read failure this returns early, so the loading layout stays
						// visible and button states are not refreshed.
						if (template==null || template.isEmpty()) {
							Log.w(TAG, "cannot read template");
							return;
						}
						
						// Converts the header height from pixels to CSS pixels. Example: 168 px at
						// density 2.0 gives 84, so the body starts below the overlaid header.
						int padding = (int)(mLayoutReadInformation.getHeight()/getResources().getDisplayMetrics().density);
						mWvContents.setBackgroundColor(getResources().getColor(R.color.none_bg));
						// [CONTENT] is replaced last, so placeholder-looking text inside the
						// content is never substituted by the earlier replaces.
						String html = template.replace("[WWW_URL]", Global.WWW_URL)
											  .replace("[BODY_PADDING_TOP]", Integer.toString(padding))
											  .replace("[BODY_PADDING_BOTTOM]", Integer.toString(0))
						                      .replace("[FONT_SIZE]", Float.toString(Global.CONTENTS_FONT_SIZE))
				                              .replace("[CONTENT]", mContent==null?"":mContent);
						Log.d(TAG, html);
						mWvContents.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
						mWvContents.invalidate();
						// Page and header both return to the top, so new content starts with the
						// header fully shown.
						mWvContents.scrollTo(0, 0);
						mLayoutReadInformation.scrollTo(0, 0);
						mLayoutLoading.setVisibility(View.GONE);
						// Button states are published here because the view model now holds the
						// read data.
						updateGlobalButtonState();
					}
				});
			}
		});
	}
	
	/**
	 * Rewrites content in two passes. In the first, each img tag gets class "thumb lazy" and its
	 * URL moved into data-src. Example: <img src="a.png"> becomes <img src=""> after removing the
	 * URL, substring(4) strips "<img", and the result is <img class="thumb lazy" data-src="a.png"
	 * src="">. replace removes every copy of the URL inside that tag.
	 */
	private String parseLnWContent(String content) {
		/* 3rd Party Image */
		StringBuffer sb = new StringBuffer();
		Pattern thirdPartyPattern = Pattern.compile("<img[^>]*src=[\"']?([^>\"']+)[\"']?[^>]*>");
        Matcher thirdPartyMatcher = thirdPartyPattern.matcher(content);
        while (thirdPartyMatcher.find()) {
        	String url = thirdPartyMatcher.group(1);
        	String imgTag = thirdPartyMatcher.group();
        	thirdPartyMatcher.appendReplacement(sb, Matcher.quoteReplacement("<img class=\"thumb lazy\" data-src=\"" + url + "\"" + imgTag.replace(url, "").substring(4)));
        }
        thirdPartyMatcher.appendTail(sb);
        content = sb.toString();

        /* LnW Widget */
        sb = new StringBuffer();
    	// Second pass: {{{!NAME:body!}}} markers. DOTALL lets the body span lines, and the lazy
    	// group ends each marker at its first !}}}.
    	Pattern widgetPattern = Pattern.compile("\\{\\{\\{!([a-zA-Z0-9]+):(.*?)!\\}\\}\\}", Pattern.DOTALL);
        Matcher widgetMatcher = widgetPattern.matcher(content);
        while (widgetMatcher.find()) {
        	String tagName = widgetMatcher.group(1);
        	String tagContent = widgetMatcher.group(2);
        	// Uppercasing makes tag names case-insensitive. METRO and POLL become HTML, OUTLINE
        	// keeps only its body (so {{{!outline:Hi!}}} becomes Hi), and AD or any unknown tag is
        	// removed.
        	if(tagName!=null) tagName = tagName.toUpperCase();
        	if ("METRO".equals(tagName)) content = crateeMetroWidget(tagContent);
        	else if ("POLL".equals(tagName)) content = crateePollWidget(tagContent);
        	else if ("AD".equals(tagName)) content = "";
        	else if ("OUTLINE".equals(tagName)) content = tagContent;
        	else content = "";
        	// Reassigning content does not disturb matching, since the matcher keeps its own
        	// input. quoteReplacement keeps $ and \ in the generated HTML literal.
        	widgetMatcher.appendReplacement(sb, Matcher.quoteReplacement(content));
        }
        widgetMatcher.appendTail(sb);
        content = sb.toString();
        
        return content;
	}
	
	/**
	 * Builds a route list framed by start and end labels in the system language. Each non-empty
	 * [segment] adds a line item and a stop. A segment wrapped in double quotes is marked selected
	 * and unquoted. The first "::" splits title from text, so ["Stop A::Exit 3"] gives a selected
	 * stop titled Stop A with text Exit 3.
	 */
	private String crateeMetroWidget(String tagContent) {
		String sysLangCode = OZFModelManager.sharedInstance().getSystemModel().getSystemLanguageCode();
		String wayStartText = LangUtil.getStringOfLanguageCode(R.string.MessageWayStart, sysLangCode);
		String wayEndText = LangUtil.getStringOfLanguageCode(R.string.MessageWayEnd, sysLangCode);
		
		Pattern metroPattern = Pattern.compile("\\[([^\\]]*)\\]");
		Matcher metroMatcher = metroPattern.matcher(tagContent);
		
		StringBuilder sb = new StringBuilder();
		sb.append("<ul class=\"list-metro\">\n" + 
				"\t<li>\n" + 
				"\t  <div>\n" + 
				"\t    <span class=\"end\">").append(wayStartText).append("</span>\n" + 
				"\t  </div>\n" + 
				"\t</li>\n");
		while (metroMatcher.find()) {
			String content = metroMatcher.group(1);
			if(content!=null && !content.isEmpty()) {
				String clazz = "";
				// The length check keeps a lone quote character from being treated as a quoted
				// segment.
				if(content.startsWith("\"") && content.endsWith("\"") && content.length()>1) {
					content = content.substring(1, content.length()-1);
					clazz = " class=\"selected\"";
				}
				String[] split = content.split("::", 2);
				String title = split[0];
				String text = split.length==2?split[1]:"";
				sb.append("    <li class=\"line\">&nbsp;</li>\n" +
						"\t<li" + clazz + ">\n" + 
						"\t  <div>\n" + 
						"\t    <span class=\"point\">").append(title).append("</span><span class=\"text\">").append(text).append("</span>\n" +
						"\t  </div>\n" + 
						"\t</li>");
			}
		}
		sb.append("    <li class=\"line\">&nbsp;</li>\n" + 
				"\t<li>\n" + 
				"\t  <div>\n" + 
				"\t    <span class=\"end\">").append(wayEndText).append("</span>\n" + 
				"\t  </div>\n" + 
				"\t</li>\n" + 
				"</ul><div style=\"clear:both\"></div>");
		
		return sb.toString();
	}
	
	/**
	 * The body must be a plain decimal integer; anything else, including surrounding spaces,
	 * throws, and the poll is replaced by an empty string. r joins a random 0..99999 with the id,
	 * so random 4821 and id 12 give "482112". d is the device UUID, and the URL path uses the app
	 * locale's language.
	 */
	private String crateePollWidget(String tagContent) {
		String loc = lnwmobileApplication.getInstance().getResources().getConfiguration().locale.getLanguage().toLowerCase();
		Random r = new Random();
		try {
			int id = Integer.parseInt(tagContent, 10);
			String cb = r.nextInt(100000) + String.valueOf(id);
			String d = Global.getDeviceUUID(getContext());
			String baseUrl = Global.WWW_URL+loc+"/poll/vote/"+id+"?r="+cb+"&d="+d;
			StringBuilder sb = new StringBuilder();
			sb.append("<iframe src=\"").append(baseUrl).append("\" frameborder=\"0\" width=\"100%\" height=\"100\" scrolling=\"no\" class=\"poll poll-").append(id).append("\"></iframe>");
			return sb.toString();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
    * Show refresh indicator
    */
    public void showIndicator() {
		mLayout.post(new Runnable() {
			@Override
			public void run() {
				if (getActivity()==null) return;
				mWvContents.stopLoading();
				mWvContents.loadUrl("about:blank");
				mLayoutLoading.setVisibility(View.VISIBLE);
			}
		});
    }

    /*
     * Broadcast Receiver
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	if (intent.getAction().equals(Global.Broadcast.side_plus_action)) {
        		increaseContentFontSize();
            }
            else if (intent.getAction().equals(Global.Broadcast.side_minus_action)) {
            	decreaseContentFontSize();
            }
        	else if (intent.getAction().equals(Global.Broadcast.activation_on_updated)) {
        		// Cancels first, since requestRead returns early while the previous ReadRequest
        		// still reports running.
        		cancelLastRequest();
        		refresh();
        	}
        	else if (intent.getAction().equals(Global.Broadcast.content_on_updated)) {
        		boolean isModify = intent.getBooleanExtra("is_modify", false);
        		// Only a content update flagged is_modify triggers a re-read.
        		if(isModify) refresh();
        	}
        	else if (intent.getAction().equals(Global.Broadcast.content_delete)) {
        		requestDelete();
        	}
        	else if (intent.getAction().equals(Global.Broadcast.content_bookmark)) {
        	}
        	else if (intent.getAction().equals(Global.Broadcast.content_share)) {
        		requestShare();
        	}
        	else if (intent.getAction().equals(Global.Broadcast.content_sync_comment_count)) {
        	}
        }
    };
    
    /*
     * Increase Font Size
     */
    private void increaseContentFontSize() {
    	// Shared global in 0.1 steps, capped at 2.0, so 1.95 becomes 2.05 and is clamped to 2.0.
    	// The javascript: URL applies it without reloading, and later template fills read the same
    	// value.
    	Global.CONTENTS_FONT_SIZE += 0.1f;
		if (Global.CONTENTS_FONT_SIZE>2.0f)
			Global.CONTENTS_FONT_SIZE = 2.0f;
		Log.i(TAG, "chagneFontSize = " + Global.CONTENTS_FONT_SIZE);
		mWvContents.loadUrl("javascript:changeFont("+Global.CONTENTS_FONT_SIZE+");");
    };
    
    /*
     * Decrease Font Size
     */
    private void decreaseContentFontSize() {
    	// Same stepping downward with a floor of 0.5, so 0.55 becomes 0.45 and is raised to 0.5.
    	Global.CONTENTS_FONT_SIZE -= 0.1f;
		if (Global.CONTENTS_FONT_SIZE<0.5f)
			Global.CONTENTS_FONT_SIZE = 0.5f;
		Log.i(TAG, "chagneFontSize = " + Global.CONTENTS_FONT_SIZE);
		mWvContents.loadUrl("javascript:changeFont("+Global.CONTENTS_FONT_SIZE+");");
    };
    
    /*
     * Request
     */
    private void cancelLastRequest() {
		if (mLastRequest!=null)
			mLastRequest.cancel();
	}
    
    private void requestRead() {
    	Log.e("!!!", "ContentsScheduleReadFragment requestRead");
    	// A read already running is kept as is. Any other running request, such as a delete, is
    	// cancelled and replaced by this read.
    	if (mLastRequest!=null && mLastRequest.getClass()==ReadRequest.class && mLastRequest.isRunning()) return;
		if (mLastRequest!=null) mLastRequest.cancel();

		showIndicator();
		
    	ReadRequest request = new ReadRequest(true, new NetworkRequest.NetworkRequestListener() {
			@Override
			public void onResponse(NetworkRequest request, OZFViewModelErrorCode errorCode) {
				Log.e("!!!", "ContentsScheduleReadFragment ReadRequest onResponse errorCode :: "+errorCode);
				// On an error the popup is shown and the loading layout stays visible.
				if (errorCode!=OZFViewModelErrorCode.None) {
					Popup.show(Popup.Catalog.Error, null);
					return;
				}
				// Refresh-finished is broadcast only on success, before updateView posts its work.
				getActivity().sendBroadcast(new Intent(Global.Broadcast.contents_on_refresh_finished));
				updateView();
			}
			@Override
			public void onTimeout(NetworkRequest request) {
				Popup.show(Popup.Catalog.RequestTimeout, null);
			}
			@Override
			public void onCancel(NetworkRequest request) {
			}
		});
		request.start();
		mLastRequest = request;
    }
    
    private void requestShare() {
    	Log.w(TAG, "Share URL is NULL");
    }
    
    /**
     * Nothing happens while a delete or a read is running, so a delete asked for during a read is
     * dropped rather than queued.
     */
    private void requestDelete() {
    	if (mLastRequest!=null && mLastRequest.getClass()==DeleteRequest.class && mLastRequest.isRunning()) return;
    	if (mLastRequest!=null && mLastRequest.getClass()==ReadRequest.class && mLastRequest.isRunning()) return;
		if (mLastRequest!=null) mLastRequest.cancel();

    	DeleteRequest request = new DeleteRequest(true, new NetworkRequest.NetworkRequestListener() {
			@Override
			public void onResponse(NetworkRequest request, OZFViewModelErrorCode errorCode) {
				if (errorCode!=OZFViewModelErrorCode.None) {
					Popup.show(Popup.Catalog.Error, null);
					return;
				}
				// On success the host is told by broadcast. This fragment does not remove itself.
				getActivity().sendBroadcast(new Intent(Global.Broadcast.content_on_deleted));
			}
			@Override
			public void onTimeout(NetworkRequest request) {
				Popup.show(Popup.Catalog.RequestTimeout, null);
			}
			@Override
			public void onCancel(NetworkRequest request) {
				
			}
		});
		request.start();
		mLastRequest = request;
    }
    
    private void updateGlobalButtonState() {
		Log.e("!!!", "[requestRead] ContentsScheduleReadFragment updateGlobalButtonState");
		// Skipped when inactive or after onDestroy has nulled the view model.
		if (isActive() && ozfContentsScheduleReadViewModel!=null) {
			synchronized (getActivity()) {
				int bookmarkButtonStatus = OZFrameworkUtil.convertContentsFunctionButtonStatusToNumber(ozfContentsScheduleReadViewModel.getBookmarkButtonStatus()); 
				// A bookmark status that converts to 1 is sent as 2; all other values pass through
				// unchanged.
				if (bookmarkButtonStatus==1)
					bookmarkButtonStatus = 2;
				Intent intent = new Intent(Global.Broadcast.contents_floating_button_update);
				intent.putExtra("share", 
						OZFrameworkUtil.convertContentsFunctionButtonStatusToNumber(ozfContentsScheduleReadViewModel.getURLCopyButtonStatus()));
				intent.putExtra("bookmark", 
						bookmarkButtonStatus);
				intent.putExtra("reply", 
						OZFrameworkUtil.convertContentsFunctionButtonStatusToNumber(ozfContentsScheduleReadViewModel.getReplyButtonStatus()));
				intent.putExtra("comment", 
						OZFrameworkUtil.convertContentsFunctionButtonStatusToNumber(ozfContentsScheduleReadViewModel.getCommentButtonStatus()));
				intent.putExtra("modify", 
						OZFrameworkUtil.convertContentsFunctionButtonStatusToNumber(ozfContentsScheduleReadViewModel.getModifyButtonStatus()));
				intent.putExtra("delete", 
						OZFrameworkUtil.convertContentsFunctionButtonStatusToNumber(ozfContentsScheduleReadViewModel.getDeleteButtonStatus()));
				intent.putExtra("write", 
						OZFrameworkUtil.convertContentsFunctionButtonStatusToNumber(ozfContentsScheduleReadViewModel.getWriteButtonStatus()));
				getActivity().sendBroadcast(intent);
				/* 사이드 메뉴 확대 가능 */
				getActivity().sendBroadcast(new Intent(Global.Broadcast.side_zoom_enable));
				
			}
		}
	}
    
    
    /*
     * Inner class
     */
	private class ReadRequest extends NetworkRequest implements OZFViewModelDelegate {

		public ReadRequest(boolean showIndicator, NetworkRequest.NetworkRequestListener responseListener) {
			super(showIndicator, responseListener);
		}
		
		@Override
		protected void cleanup() {
			
		}
		/**
		 * Sets this request as delegate before refreshData, so the view model's completion
		 * callback reaches it.
		 */
		@Override
		protected void request() {
			ozfContentsScheduleReadViewModel.setDelegate(this);
			ozfContentsScheduleReadViewModel.refreshData();
		}
		
		/* ViewModelDelegate */
		@Override
		public void didUpdateViewModelWithErrorCode(OZFViewModel viewModel, OZFViewModelErrorCode error) {
			// Callbacks from another view model, or arriving after this request stopped running,
			// are ignored, so a cancelled read never reaches its listener.
			if (viewModel==ozfContentsScheduleReadViewModel && isRunning())
				dispatchResponse(error);
		}
	}
	
	private class DeleteRequest extends NetworkRequest implements OZFViewModelDelegate {
		public DeleteRequest(boolean showIndicator, NetworkRequest.NetworkRequestListener responseListener) {
			super(showIndicator, responseListener);
		}
		@Override
		protected void cleanup() {
			
		}
		@Override
		protected void request() {
			// Same delegate pattern as the read, calling requestDelete on the view model.
			ozfContentsScheduleReadViewModel.setDelegate(this);
			ozfContentsScheduleReadViewModel.requestDelete();
		}
		
		/* ViewModelDelegate */
		@Override
		public void didUpdateViewModelWithErrorCode(OZFViewModel viewModel, OZFViewModelErrorCode error) {
			if (viewModel==ozfContentsScheduleReadViewModel && isRunning())
				dispatchResponse(error);
		}
	}
	
	/**
	 * Same delegate pattern, toggling the bookmark through the view model.
	 */
	private class BookmarkToggleRequest extends NetworkRequest implements OZFViewModelDelegate {

		public BookmarkToggleRequest(boolean showIndicator, NetworkRequest.NetworkRequestListener responseListener) {
			super(showIndicator, responseListener);
		}
		@Override
		protected void cleanup() {
			
		}
		@Override
		protected void request() {
			ozfContentsScheduleReadViewModel.setDelegate(this);
			ozfContentsScheduleReadViewModel.requestBookmarkToggle();
		}
		
		/* ViewModelDelegate */
		@Override
		public void didUpdateViewModelWithErrorCode(OZFViewModel viewModel, OZFViewModelErrorCode error) {
			if (viewModel==ozfContentsScheduleReadViewModel && isRunning())
				dispatchResponse(error);
		}
	}
}
